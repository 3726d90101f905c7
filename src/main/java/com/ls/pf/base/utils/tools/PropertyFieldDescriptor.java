/*
 * Reads and writes one reflected field on any bean, converting incoming values to the field type
 * through ConvertUtil.
 */
package com.ls.pf.base.utils.tools;

import com.ls.pf.base.utils.tools.convert.ConvertUtil;

import java.lang.reflect.Field;

/**
 * 一个属性(字段)的描述
 */
public class PropertyFieldDescriptor {

	private Field field;

	public PropertyFieldDescriptor(Field field) {
		this.field = field;
		// Made accessible once here so get and set can reach private fields.
		field.setAccessible(true);
	}

	public String getPropertyName() {
		return field.getName();
	}

	public Object get(Object bean) {
		try {
			return field.get(bean);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 按属性类型转换后赋值，基本类型不接受null */
	public void set(Object bean, Object value) {
		value = ConvertUtil.CovertObject(field.getType(), value);
		// A null, including one ConvertUtil produces from a blank string, cannot go into a
		// primitive, so the field keeps its current value.
		if (value == null && field.getType().isPrimitive()) {
			return;
		}
		try {
			field.set(bean, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
