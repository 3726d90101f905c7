/*
 * Maps one table to value objects through a subclass-supplied table name, key column list and
 * column/property pairs, and builds parameterized SQL from them. Property values are read and
 * written through PropertyFieldUtils, and every statement runs through executeUpdate or
 * executeQuery. Rows are read by fetchObjectList and fetchValueObject, which share the
 * per-instance datamap of result-set column indexes. Objects implementing ChangedCheck have change
 * recording paused while they are filled, and only their changed properties are written by
 * updates. insertObject calls autoGenerateId first, which fills properties listed by
 * getIdGeneratorMap.
 */
package com.ls.pf.base.common.persistence.dao;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;
import com.ls.pf.base.exception.PlatformException;
import com.ls.pf.base.utils.tools.GUID;
import com.ls.pf.base.utils.tools.PropertyFieldDescriptor;
import com.ls.pf.base.utils.tools.PropertyFieldUtils;
import com.ls.pf.base.utils.tools.objectweb.util.AsmProxyClassFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DBDAO implements JDBCDAO {
	/**
	 * These codes are matched by the cases in generateId and go in the second slot of
	 * getIdGeneratorMap entries.
	 */
	public static String GUID = "0";
	public static String GUID_RAW = "1";
	public static String TIME_STAMP = "2";
	public static String CURRENT_TIME = "3";
	public static String SYS_DATE = "4";

	// result set column index per mapped column, -1 when the column is absent
	private int datamap[] = null;

	/**
	 * When set, this connection is used in preference to connectionName by executeUpdate and
	 * executeQuery.
	 */
	private Connection conn;

	private String connectionName;

	private Class valueObjectClass = null;

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public void setConnection(Connection connection) {
		this.conn = connection;
	}

	public abstract String getTableName();

	public abstract String[] getPrimeKeys();

	/**
	 * Each row is {column name, property name}; every SQL builder below reads index 0 as the
	 * column and index 1 as the property.
	 */
	public abstract String[][] getColumnPropertyMap();

	public Connection getConnection() {
		return conn;
	}

	/**
	 * Case-insensitive lookup from a column name to its property, so a key "ID" finds the row for
	 * column "id"; returns null when no row matches.
	 */
	public String getColumnPropName(String keyName) {
		String[][] columnNames = getColumnPropertyMap();
		for (int i = 0; i < columnNames.length; i++) {
			if (keyName.compareToIgnoreCase(columnNames[i][0]) == 0) {
				return columnNames[i][1];
			}
		}
		return null;
	}

	public String booleanToString(boolean b) {
		if (b){
			return "T";
		}else{
			return "F";
		}
	}

	/**
	 * Any failure, including one from setPropertyField, is rethrown as a PlatformError.
	 */
	public void fetchValueObject(ResultSet rs, PropertyFieldUtils prop) {
		String[][] columnNames = getColumnPropertyMap();
		ChangeData changeData = null;
		if (ChangedCheck.class.isInstance(prop.getInstance())) {
			changeData = ((ChangedCheck) prop.getInstance()).getChanged();
		}
		try {
			// The map is built once from the result set's metadata and reused for every later row;
			// callers reset it to null before reading a new result set.
			if (datamap == null) {
				getDataMap(rs, columnNames);
			}
			// Recording is switched off so values loaded from the database are not reported as
			// user changes, then switched back on after the copy.
			if (changeData != null) {
				changeData.setRecordChange(false);
			}
			for (int i = 0; i < datamap.length; i++) {
				// A -1 entry means the result set lacks that column, so the property keeps its
				// current value.
				if (datamap[i] != -1){
					prop.setPropertyField(columnNames[i][1], rs.getObject(datamap[i]));
				}
			}
			if (changeData != null) {
				changeData.setRecordChange(true);
			}
		} catch (Exception e) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, getClass());
		}
	}

	/**
	 * Deletes the single row whose key columns equal the object's key properties; keys {A,B} give
	 * "delete from T where A= ?  and B= ? ".
	 */
	public void deleteObject(Object valueObject)
			throws PlatformException {
		String[] keys = getPrimeKeys();
		Object params[] = new Object[keys.length];
		PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
		StringBuffer buf = new StringBuffer();
		buf.append("delete from ");
		buf.append(getTableName());
		buf.append(" where ");
		for (int i = 0; i < keys.length; i++) {
			if (i != 0){
				buf.append(" and ");
			}
			buf.append(keys[i]);
			buf.append("= ? ");
		}
		for (int i = 0; i < keys.length; i++) {
			params[i] = prop.getPropertyField(getColumnPropName(keys[i]));
		}
		executeUpdate(buf.toString(), params);
	}

	/**
	 * whereSql is appended verbatim after a space, so it must contain its own "where" keyword and
	 * may not use placeholders, because the parameter array holds only the set values. Unlike
	 * updateObject, key columns are written as well.
	 */
	public void update(Object valueObject, String whereSql)
			throws PlatformException {
		String[][] columnNames = getColumnPropertyMap();
		ArrayList values = new ArrayList();
		StringBuffer buf = new StringBuffer();
		PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
		ChangeData changeData = null;
		if (ChangedCheck.class.isInstance(valueObject)) {
			changeData = ((ChangedCheck) valueObject).getChanged();
		}
		buf.append("update ");
		buf.append(getTableName());
		buf.append(" ");
		for (int i = 0; i < columnNames.length; i++) {
			Object v = prop.getPropertyField(columnNames[i][1]);
				boolean isIgnored = true;
				// With change tracking, a changed property is written even if it is null; without
				// it, only non-null values are written, so this path cannot set a column to null.
				if (changeData != null) {
					isIgnored = !changeData.isChanged(columnNames[i][1]);
				} else {
					isIgnored = (v == null);
				}
				if (!isIgnored) {
					if (!values.isEmpty()){
						buf.append(" ,");
					}else{
						buf.append("set ");
					}
					buf.append(columnNames[i][0]);
					buf.append("= ?");
					values.add(v);
				}
		}
		// When nothing qualifies, no statement is run at all.
		if (values.isEmpty()) {
			return; // nothing to set
		}

		buf.append(" ");
		buf.append(whereSql);
		executeUpdate(buf.toString(), values.toArray());
	}
	
	/**
	 * Same selection as update, but key columns are never set and the where clause is built from
	 * the key properties.
	 */
	public void updateObject(Object valueObject)
			throws PlatformException {
		String[][] columnNames = getColumnPropertyMap();
		String[] keys = getPrimeKeys();
		ArrayList values = new ArrayList();
		StringBuffer buf = new StringBuffer();
		PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
		ChangeData changeData = null;
		if (ChangedCheck.class.isInstance(valueObject)) {
			changeData = ((ChangedCheck) valueObject).getChanged();
		}
		buf.append("update ");
		buf.append(getTableName());
		buf.append(" ");
		for (int i = 0; i < columnNames.length; i++) {
			boolean isKey = false;
			for (int j = 0; j < keys.length; j++) {
				if (keys[j].compareToIgnoreCase(columnNames[i][0]) == 0) {
					isKey = true;
				}
			}
			Object v = prop.getPropertyField(columnNames[i][1]);
			if (!isKey) {
				boolean isIgnored = true;
				if (changeData != null) {
					isIgnored = !changeData.isChanged(columnNames[i][1]);
				} else {
					isIgnored = (v == null);
				}
				if (!isIgnored) {
					if (!values.isEmpty()){
						buf.append(" ,");
					}else{
						buf.append("set ");
					}
					buf.append(columnNames[i][0]);
					buf.append("= ?");
					values.add(v);
				}
			}
		}
		if (values.isEmpty()) {
			return; // nothing to set
		}
		buf.append(" where ");
		for (int i = 0; i < keys.length; i++) {
			if (i != 0){
				buf.append(" and ");
			}
			buf.append(keys[i]);
			buf.append("= ? ");
			// Key values are appended after the set values, so the parameter order matches the
			// placeholder order.
			values.add(prop.getPropertyField(getColumnPropName(keys[i])));
		}
		executeUpdate(buf.toString(), values.toArray());
	}

	/**
	 * Writes only the columns whose values differ, comparing with equals and treating null to null
	 * as unchanged. The where clause uses the old object's keys, so a key column can itself be
	 * changed. Old {id=1,name="a"} and new {id=1,name="b"} give "update T  set name = ?  where id=
	 * ? " with params ["b",1].
	 */
	public void updateObject(Object oldValueObject, Object newValueObject)
			throws PlatformException {
		String[][] columnNames = getColumnPropertyMap();
		String[] keys = getPrimeKeys();
		ArrayList values = new ArrayList();
		PropertyFieldUtils oldprop = new PropertyFieldUtils(oldValueObject);
		PropertyFieldUtils newprop = new PropertyFieldUtils(newValueObject);
		StringBuffer buf = new StringBuffer();
		buf.append("update ");
		buf.append(getTableName());
		buf.append(" ");
		for (int i = 0; i < columnNames.length; i++) {
			Object nobj = newprop.getPropertyField(columnNames[i][1]);
			Object oobj = oldprop.getPropertyField(columnNames[i][1]);
			boolean isChanged;
			if (oobj != null) {
				isChanged = !oobj.equals(nobj);
			} else {
				isChanged = (nobj != null);
			}
			if (isChanged) {
				if (!values.isEmpty()){
					buf.append(" , ");
				}else{
					buf.append(" set ");
				}
				buf.append(columnNames[i][0]);
				buf.append(" = ? ");
				values.add(nobj);
			}
		}
		if (values.isEmpty()) {
			return; // nothing to set
		}
		buf.append(" where ");
		for (int i = 0; i < keys.length; i++) {
			if (i != 0){
				buf.append(" and ");
			}
			buf.append(keys[i]);
			buf.append("= ? ");
			values.add(oldprop.getPropertyField(getColumnPropName(keys[i])));
		}
		executeUpdate(buf.toString(), values.toArray());
	}

	public void insertObject(Object valueObject)
			throws PlatformException {
		String[][] columnNames = getColumnPropertyMap();
		ArrayList values = new ArrayList();
		StringBuffer buf = new StringBuffer();
		PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
		// Generated values are assigned before columns are collected, so they count as non-null
		// and are inserted.
		autoGenerateId(valueObject);
				
		buf.append("insert into ");
		buf.append(getTableName());
		for (int i = 0; i < columnNames.length; i++) {
			Object v = prop.getPropertyField(columnNames[i][1]);
			// Null properties are left out of the column list, so the database defaults apply to
			// them; {id=5,name=null} gives "insert into T( id) values (?)".
			if (v != null) {
				if (values.isEmpty()){
					buf.append("( ");
				}else{
					buf.append(" ,");
				}
				buf.append(columnNames[i][0]);
				values.add(v);
			}
		}
		buf.append(") values ");
		
		int len=values.size();
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				buf.append("("); 
			} else {
				buf.append(",");
			}
			buf.append("?");
		}

		buf.append(")");

		executeUpdate(buf.toString(), values.toArray());

	}

	/**
	 * Query by example: every non-null property becomes an equality condition joined by "and". A
	 * null argument selects every row into instances of getValueObjectClass; otherwise rows are
	 * built as instances of the argument's class.
	 */
	public List findObjectList(Object valueObject)
			throws PlatformException {
		ResultSet rs = null;
		StringBuffer buf = new StringBuffer();
		PropertyFieldUtils prop = valueObject == null ? null : new PropertyFieldUtils(valueObject);
		String[][] columnNames = getColumnPropertyMap();
		buf.append("select ");
		for (int i = 0; i < columnNames.length; i++) {
			if (i != 0){
				buf.append(",");
			}
			buf.append(columnNames[i][0]);
		}
		buf.append(" from ");
		buf.append(getTableName());
		ArrayList values = new ArrayList();
		if (valueObject != null) {
			buf.append(" where ");
			for (int i = 0; i < columnNames.length; i++) {
				Object v = prop.getPropertyField(columnNames[i][1]);
				if (v != null) {
					if (!values.isEmpty()){
						buf.append(" and ");
					}
					buf.append("( ");
					buf.append(columnNames[i][0]);
					buf.append("=?)");
					values.add(v);
				}
			}
			// An example with no non-null property is rejected rather than turned into an empty
			// where clause.
			if (values.isEmpty()){
				throw new PlatformError("BASE_PERSISTENCE_ERROR_NULL_LIST",
						getClass());
			}
		}

		try {
			rs = executeQuery(buf.toString(), values.toArray());
			return fetchObjectList(valueObject == null ? getValueObjectClass() : valueObject.getClass(), rs);
		}  finally {
			// The result set is closed only after fetchObjectList has read every row into the
			// list.
			DBUtils.close(rs);
		}

	}

	/**
	 * Loads the first row matching the object's key properties into that same object and returns
	 * false when no row matches. Keys {A,B} give "where (A= ? ) and (B= ?)".
	 */
	public boolean findObject(Object valueObject)
			throws PlatformException {
		
		String[] keys = getPrimeKeys();
		String[][] columnNames = getColumnPropertyMap();
		Object params[] = new Object[keys.length];
		PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
		StringBuffer buf = new StringBuffer();
		ResultSet rs = null;

		buf.append("select ");
		for (int i = 0; i < columnNames.length; i++) {
			if (i != 0){ 
				buf.append(",");
			}
			buf.append(columnNames[i][0]);
		}
		buf.append(" from ");
		buf.append(getTableName());
		buf.append(" where (");
		for (int i = 0; i < keys.length; i++) {
			buf.append(keys[i]);
			if (i == (keys.length - 1)){
				buf.append("= ?)");
			}else{
				buf.append("= ? ) and (");
			}
		}
		for (int i = 0; i < keys.length; i++) {
			params[i] = prop.getPropertyField(getColumnPropName(keys[i]));
		}
		try {
			rs = executeQuery(buf.toString(), params);
			if (!rs.next()){
				return false;
			}
			// Cleared so the column indexes are rebuilt for this result set.
			datamap = null;
			fetchValueObject(rs, prop);
			return true;
		} catch (Exception e) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, getClass());
		}  finally {
			DBUtils.close(rs);
		}
	}
	
	/**
	 * Delete by example with the same condition building as findObjectList; an object with no
	 * non-null property throws instead of deleting the whole table.
	 */
	public void deleteObjects(Object valueObject) throws PlatformException {
		StringBuffer buf = new StringBuffer();
		PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
		String[][] columnNames = getColumnPropertyMap();
		buf.append("delete from ");
		buf.append(getTableName());
		buf.append(" where ");
		ArrayList values = new ArrayList();
		for (int i = 0; i < columnNames.length; i++) {
			Object v = prop.getPropertyField(columnNames[i][1]);
			if (v != null) {
				if (!values.isEmpty()){
					buf.append(" and ");
				}
				buf.append("( ");
				buf.append(columnNames[i][0]);
				buf.append("=?)");
				values.add(v);
			}
		}
		if (values.isEmpty()){
			throw new PlatformError("BASE_PERSISTENCE_ERROR_NULL_LIST",
					getClass());
		}
		executeUpdate(buf.toString(), values.toArray());

	}

	public void deleteObjects(String filter, Object params[])
			throws PlatformException {
		StringBuffer buf = new StringBuffer();
		buf.append("delete from ");
		buf.append(getTableName());
		// A null or empty filter leaves out the where clause, so every row of the table is
		// deleted.
		if (filter != null && filter.length()!=0) {
			buf.append(" where ");
			buf.append(filter);
		}
		executeUpdate(buf.toString(), params);
	}

	/**
	 * Builds one object per row with objClass.newInstance, so the class needs an accessible
	 * no-argument constructor. A single PropertyFieldUtils is re-pointed at each new row object.
	 * The result set is not closed here; callers close it.
	 */
	public List fetchObjectList(Class objClass, ResultSet rs)
			throws PlatformException {
		ArrayList objList = new ArrayList();
		PropertyFieldUtils prop = new PropertyFieldUtils(objClass);
		datamap = null; // columns of this result set
		try {
			while (rs.next()) {
				Object rowValue = objClass.newInstance();
				prop.setInstance(rowValue);
				fetchValueObject(rs, prop);
				objList.add(rowValue);
			}
			return objList;
		} catch ( Exception e) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, getClass());
		}
	}
	
	public List fetchObjectList(ResultSet rs) 
	throws PlatformException{
		return fetchObjectList(getValueObjectClass(), rs);
	}

	public List findObjectList(Class objClass, String filter, Object params[])
			throws PlatformException {
		ResultSet rs = null;
		String[][] columnNames = getColumnPropertyMap();
		StringBuffer buf = new StringBuffer();
		// A filter starting with "select" in any case is used as the whole query; its columns are
		// then matched to the mapping by name, and unmatched properties stay unset.
		if (filter != null && filter.toLowerCase().startsWith("select")) {
			buf.append(filter);
		} else {
			buf.append("select ");
			for (int i = 0; i < columnNames.length; i++) {
				if (i != 0){
					buf.append(",");
				}
				buf.append(columnNames[i][0]);
			}
			buf.append(" from ");
			buf.append(getTableName());
			if (filter != null && filter.length()!=0) {
				buf.append(" where ");
				buf.append(filter);
			}
		}
		try {
			rs = executeQuery(buf.toString(), params);
			return fetchObjectList(objClass, rs);
		}  finally {
			DBUtils.close(rs);
		}
	}
	
	public List findObjectList(String filter, Object params[])
	throws PlatformException{
		return findObjectList(this.getValueObjectClass(),filter,params);
	}
	
	public Object[] findObjects(Class objClass, String filter, Object params[])
	throws PlatformException{
		return findObjectList(objClass,filter,params).toArray();
	}
	
	/**
	 * For each result column, stores its 1-based index in the slot of the first mapping row with
	 * the same name, ignoring case. Result columns (NAME, ID) against map rows id, name, age give
	 * [2,1,-1].
	 */
	private void getDataMap(ResultSet rs, String[][] columnNames)
			throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		datamap = new int[columnNames.length];
		for (int j = 0; j < columnNames.length; j++) {
			datamap[j] = -1;
		}
		for (int i = 1, len=meta.getColumnCount() + 1; i < len; i++) {
			String columnName = meta.getColumnName(i);
			for (int j = 0; j < columnNames.length; j++) {
				if (columnName.compareToIgnoreCase(columnNames[j][0]) == 0) {
					datamap[j] = i;
					break;
				}
			}
		}
	}
	
	/**
	 * Both helpers use the explicit connection when one is set and otherwise pass connectionName
	 * to DBUtils.
	 */
	protected int executeUpdate(String sql, Object[] params)
			throws PlatformException {
		Connection connection = getConnection();
		if (connection != null) {
			return DBUtils.executeUpdate(connection, sql, params);
		}
		return DBUtils.executeUpdate(connectionName, sql, params);
	}

	protected ResultSet executeQuery(String sql, Object[] params)
			throws PlatformException {
		Connection connection = getConnection();
		if (connection != null) {
			return DBUtils.executeQuery(connection, sql, params);
		}
		return DBUtils.executeQuery(connectionName, sql, params);
	}

	public void setValueObjectClass(Class valueObjectClass) {
		this.valueObjectClass = valueObjectClass;
	}

	public Class getValueObjectClass() {
		return valueObjectClass;
	}

	private Integer generateSequenceNextVal(String sequenceName)
			throws PlatformException {

		String sql = "select  " + sequenceName + ".NextVal from dual";
		ResultSet rs = null;
		try {
			rs = executeQuery(sql, new Object[] {});
			// A sequence that yields no row gives null rather than an error.
			if (!rs.first()){
				return null;
			}
			return new Integer(rs.getInt(1));
		} catch (SQLException e) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, getClass());
		} finally {
			DBUtils.close(rs);
		}
	}

	// a leading digit selects a built-in generator, anything else is a sequence name
	private Object generateId(String generatorName) {
		// The name must be non-empty because its first character is read. Digits 0 to 4 pick a
		// built-in value; any other digit falls through and the name is used as a sequence, for
		// example "SEQ_X" runs "select  SEQ_X.NextVal from dual".
		char generatorSign = generatorName.charAt(0);
		if (Character.isDigit(generatorSign)) {
			switch (generatorSign) {
			case '0':
				return new GUID().toString();
			case '1':
				return (new GUID()).toRawString();
			case '2':
				// The mask keeps the low 31 bits of the clock, so the Integer is never negative.
				return new Integer((int) (System.currentTimeMillis() & 0x7FFFFFFF));
			case '3':
				return new Date();
			case '4':
				return DBUtils.getConnectionDate(connectionName);
			}
		}
		return generateSequenceNextVal(generatorName);
	}

	/**
	 * Each entry is {name, generator}. The name is tried first as a property name, then as a
	 * column mapped to a property; entries matching neither are skipped. A matching property is
	 * overwritten even if it already holds a value.
	 */
	public void autoGenerateId(Object valueObject) {
		String[][] idGeneratorMap = getIdGeneratorMap();
		if (idGeneratorMap != null) {
			PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
			for (int i = 0; i < idGeneratorMap.length; i++) {
				PropertyFieldDescriptor idField = (PropertyFieldDescriptor) prop.getClassPropMap().get(
						idGeneratorMap[i][0]);
				if (idField == null) {
					idField = (PropertyFieldDescriptor) prop.getClassPropMap()
							.get(getColumnPropName(idGeneratorMap[i][0]));
				}
				if (idField != null) {
					idField.set(valueObject, generateId(idGeneratorMap[i][1]));
				}
			}
		}
	}

	/**
	 * Returning null disables generation; subclasses override this to list generated columns.
	 */
	public String[][] getIdGeneratorMap() {
		return null;
	}

	/**
	 * A class already assignable to ChangeData is instantiated directly; any other class is
	 * replaced by the class AsmProxyClassFactory returns from getWarpClass, and an instance of
	 * that class is returned.
	 */
	public Object getChangedWrapObject(Class voClass) throws Exception {
		if (ChangeData.class.isAssignableFrom(voClass)) {
			return voClass.newInstance();
		}
		return AsmProxyClassFactory.getInstance().getWarpClass(voClass)
				.newInstance();
	}
	public String getConnectionName() {
		return this.connectionName;
	}
}
