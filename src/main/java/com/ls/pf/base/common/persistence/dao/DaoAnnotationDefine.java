/*
 * Reads Table, Column, Id and GeneratedValue annotations from a bean class into the table name,
 * column/property pairs, key columns and sequence generator pairs that DBDAO's abstract methods
 * expect. Results are cached per class, and instances are only created through
 * getAnnotationDefine.
 */
package com.ls.pf.base.common.persistence.dao;

import com.ls.pf.base.common.persistence.annotation.Column;
import com.ls.pf.base.common.persistence.annotation.GeneratedValue;
import com.ls.pf.base.common.persistence.annotation.GenerationType;
import com.ls.pf.base.common.persistence.annotation.Id;
import com.ls.pf.base.common.persistence.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaoAnnotationDefine {
	/**
	 * Shared by all callers, keyed by bean class.
	 */
	static ConcurrentHashMap<Class<?>,DaoAnnotationDefine> cachedMap=new ConcurrentHashMap<Class<?>,DaoAnnotationDefine>();
	private String tableName;
	private String[][] columnPropertyMap;
	private String[] primeKeys;
	private String[][] idGeneratorMap;
	@SuppressWarnings("unused")
	private Class beansClass;
	
	private String getDefaultColumnName(String fieldName){
		return fieldName;
	}
	
	public String getTableName() {
		return tableName;
	}


	public void setTableName(String tableName) {
		this.tableName = tableName;
	}


	public String[][] getColumnPropertyMap() {
		return columnPropertyMap;
	}


	public void setColumnPropertyMap(String[][] columnPropertyMap) {
		this.columnPropertyMap = columnPropertyMap;
	}


	public String[] getPrimeKeys() {
		return primeKeys;
	}


	public void setPrimeKeys(String[] primeKeys) {
		this.primeKeys = primeKeys;
	}


	public String[][] getIdGeneratorMap() {
		return idGeneratorMap;
	}


	public void setIdGeneratorMap(String[][] idGeneratorMap) {
		this.idGeneratorMap = idGeneratorMap;
	}


	/**
	 * Fields left without a matching annotation keep these members null: no Table leaves tableName
	 * null, no Id leaves primeKeys null, and a class with no declared fields leaves
	 * columnPropertyMap null.
	 */
	private DaoAnnotationDefine(Class<?> beansClass) {
		Table tab = beansClass.getAnnotation(Table.class);
		this.beansClass = beansClass;
		if (tab != null) {
			this.tableName = tab.name();
		}
		List<String> ids = new ArrayList<String>();
		Map<String, String> colMap = new HashMap<String, String>();
		Map<String, String> genMap = new HashMap<String, String>();

		// Only fields declared on this class are read, not inherited ones, and every field becomes
		// a column, named after the field when it has no Column annotation.
		for (Field f : beansClass.getDeclaredFields()) {
			Column column = f.getAnnotation(Column.class);
			Id id = f.getAnnotation(Id.class);
			GeneratedValue gen = f.getAnnotation(GeneratedValue.class);
			String columnName;
			if (column != null) {
				columnName = column.name();
			} else {
				columnName = getDefaultColumnName(f.getName());
			}
			if (id != null) {
				ids.add(columnName);
			}
			// Two fields with the same column name share one map entry, and the later field
			// overwrites the earlier.
			colMap.put(columnName, f.getName());
			// Only the SEQUENCE strategy records its generator name, which DBDAO.generateId then
			// reads as a sequence unless it begins with a digit.
			if (gen != null
					&& gen.strategy().equals(GenerationType.SEQUENCE)) {
				genMap.put(columnName, gen.generator());
			}
		}

		if (genMap.size() > 0) {
			this.idGeneratorMap = new String[genMap.size()][2];
			int index = 0;
			for (Map.Entry<String, String> e : genMap.entrySet()) {
				idGeneratorMap[index][0] = e.getKey();
				idGeneratorMap[index][1] = e.getValue();
				index++;
			}
		}
		// The arrays are filled from HashMaps, so row order does not follow field declaration
		// order.
		if (colMap.size() > 0) {
			this.columnPropertyMap = new String[colMap.size()][2];
			int index = 0;
			for (Map.Entry<String, String> e : colMap.entrySet()) {
				columnPropertyMap[index][0] = e.getKey();
				columnPropertyMap[index][1] = e.getValue();
				index++;
			}
		}
		if (ids.size() > 0) {
			this.primeKeys = new String[ids.size()];
			ids.toArray(this.primeKeys);
		}

	}
	
	/**
	 * A class missing from the cache is parsed and stored, and later calls reuse that same
	 * instance.
	 */
	public static DaoAnnotationDefine getAnnotationDefine(Class beansClass) {
		DaoAnnotationDefine def = cachedMap.get(beansClass);
		if( def != null){
			return def;
		}
		def = new DaoAnnotationDefine(beansClass);
		cachedMap.put(beansClass, def);
		return def;
	}
}
