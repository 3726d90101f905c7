/*
 * Gets and sets bean fields by name, for a given instance or for a class alone. getClassPropMap
 * builds a name-to-PropertyFieldDescriptor map once per class and keeps it in a static cache
 * shared by every PropertyFieldUtils. The get and set methods look the name up there and delegate
 * to the descriptor with the current instance.
 */
package com.ls.pf.base.utils.tools;

import com.ls.pf.base.utils.tools.convert.ConvertUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按字段名读写对象属性
 */
public class PropertyFieldUtils {

	/**
	 * Per-class field maps, keyed by the bean class.
	 */
	private static ConcurrentHashMap<Class, HashMap> classPropCache = new ConcurrentHashMap<Class, HashMap>();

	private Object instance;

	private Class beanClass;

	/**
	 * @param object 实例，或其Class
	 */
	public PropertyFieldUtils(Object object) {
		// A Class argument leaves instance null, so only getClassPropMap can be used until
		// setInstance is called.
		if (object instanceof Class) {
			beanClass = (Class) object;
		} else {
			setInstance(object);
		}
	}

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
		this.beanClass = instance.getClass();
	}

	/** 属性名到PropertyFieldDescriptor(含父类字段) */
	public HashMap getClassPropMap() {
		HashMap map = classPropCache.get(beanClass);
		if (map == null) {
			map = new HashMap();
			// Walks from the class up to, but not including, Object; since a name already in the
			// map is skipped, a subclass field hides a superclass field of the same name.
			for (Class c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
				Field[] fields = c.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					int mod = fields[i].getModifiers();
					if (!Modifier.isStatic(mod) && !fields[i].isSynthetic() && !map.containsKey(fields[i].getName())) {
						map.put(fields[i].getName(), new PropertyFieldDescriptor(fields[i]));
					}
				}
			}
			classPropCache.put(beanClass, map);
		}
		return map;
	}

	private PropertyFieldDescriptor getDescriptor(String name) {
		PropertyFieldDescriptor desc = (PropertyFieldDescriptor) getClassPropMap().get(name);
		if (desc == null) {
			// An unknown name fails here rather than being ignored.
			throw new IllegalArgumentException("no property " + name + " in " + beanClass.getName());
		}
		return desc;
	}

	public Object getPropertyField(String name) {
		return getDescriptor(name).get(instance);
	}

	public void setPropertyField(String name, Object value) {
		getDescriptor(name).set(instance, value);
	}

	public static Object coverTo(Object value, Class type) {
		return ConvertUtil.CovertObject(type, value);
	}
}
