/*
 * Reads and writes character large objects over JDBC on a named connection. Reading runs a query
 * and drains the first column of the first row into a String. Writing first sets the column to
 * EMPTY_CLOB() with an update, then selects the same row "for update" and writes through the
 * CLOB's character output stream, which is obtained by reflection. Both statements of a write run
 * on one connection, which is committed at the end or rolled back on failure when this method
 * switched auto-commit off.
 */
package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.common.persistence.manager.JDBCSQLExcute;
import com.ls.pf.base.exception.PlatformException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OraClob {

	/**
	 * Empty argument and parameter-type arrays for looking up and invoking the no-argument method
	 * by reflection.
	 */
	private static Object[] nullObject= new Object[0]; 
	private static Class[] nullClass= new Class[0];   
	
	/**
	* 取得Writer对象，向Clob的流中写值
	* @param Clob clob
	* @return Writer
	*/               
	public static Writer getCharacterOutputStream(Clob clob){
		 // Returns null for a null clob; any reflective failure is rethrown as PlatformException.
		 Writer writer = null;
		  if(clob!= null){   
		   Class clobClass = clob.getClass();   
		   try{
		    //反射CLOB中得到getCharacterOutputStream方法   
		    Method method= clobClass.getMethod("getCharacterOutputStream",nullClass);   
		    //执行CLOB对象中的getCharacterOutputStream方法得到写入流   
		    writer=(Writer)method.invoke(clob,nullObject);   
		   } catch (Exception ex) {   
		    throw new PlatformException("BASE_PERSISTENCE_ERROR", ex, OraClob.class);
		   }
		  } 
		return writer;
	}

	/**
	 * Returns an empty string for a null clob rather than null.
	 */
	public static String readClob(Clob clob) throws SQLException, IOException{
		String result= "";
		Reader inStream = null;
		if (clob != null) {
			 try {
				inStream = clob.getCharacterStream();
				// The buffer is sized from the CLOB length, so the resulting string always has
				// that length.
				char[] c = new char[(int) clob.length()];
				// 循环读取，直到读满或流结束
				int offset = 0;
				// One read may return fewer characters than asked for, so reading repeats. If the
				// stream ends early, for example after 7 of 10 characters, the last 3 slots stay
				// '\0' and are kept in the string.
				while (offset < c.length) {
					int count = inStream.read(c, offset, c.length - offset);
					if (count < 0) {
						break;
					}
					offset += count;
				}
				result= new String(c);
			} finally {
				if (inStream != null) {
					inStream.close();
				}
			}			
		}
		return result;
	}
	
	

	public static String readClob(String connectionName,String sql) 
		throws PlatformException, SQLException, IOException{
		return readClob(connectionName, sql, null);
	}
	
	/**
	 * Only the first column of the first row is read; with no rows the result is an empty string.
	 */
	public static String readClob(String connectionName,String sql,Object[] params) 
		throws PlatformException, SQLException, IOException {
		String result= "";
		Connection conn= null;
		PreparedStatement stmt= null;
		ResultSet rs= null; 
		try {
			conn= DBUtils.getConnection(connectionName);
			stmt= conn.prepareStatement(sql);
			//用对应的参数值替换sql语句中的所有问号
			JDBCSQLExcute.fillStatement(stmt, params);
			rs= stmt.executeQuery();
			if (rs.next()) {
				result= readClob(rs.getClob(1));
			} 
		} finally {
			DBUtils.close(conn, stmt, rs);
		} 
		return result;
	}
	
	
	
	public static void writeClob(String connectionName,String table,String columnName,String where,String value)
		throws SQLException, PlatformException, IOException{
		writeClob(connectionName, table, columnName, where, value, null);
	}
	public static void writeClob(String connectionName,String table,String columnName,String where,String value,Object[] params)
		throws SQLException, PlatformException, IOException{
		Connection conn= null;
		PreparedStatement stmt= null;
		ResultSet rs= null; 
		boolean isCommit= false;
		where= where.trim();
		// A bare condition such as "id = ?" becomes "where id = ?"; " WHERE id = ?" is only
		// trimmed.
		if (!where.toUpperCase().startsWith("WHERE ")) {
			where= "where "+ where;
		}
		try {
			conn= DBUtils.getConnection(connectionName);
			// Auto-commit is switched off only when it was on. isCommit records this, so commit
			// and rollback happen only then and otherwise stay with the caller.
			if (conn.getAutoCommit()) {
				conn.setAutoCommit(false);
				isCommit= true;
			} 
			// Both statements share the same where clause, so the same params are bound to each.
			String sql= new StringBuffer("update ").append(table).append(" set ")
					.append(columnName).append(" = EMPTY_CLOB() ")
					.append(where).toString();
			stmt= conn.prepareStatement(sql);
			//用对应的参数值替换sql语句中的所有问号
			JDBCSQLExcute.fillStatement(stmt, params);
			stmt.executeUpdate();
			// Closes the update statement before the variable is reused, because the finally block
			// only closes the last one.
			DBUtils.close(stmt);
			// "for update" locks the row while the new text is written through its CLOB.
			sql= new StringBuffer(" select ").append(columnName)
				.append(" from ").append(table).append(" ").append(where)
				.append(" for update").toString();
			stmt= conn.prepareStatement(sql);
			JDBCSQLExcute.fillStatement(stmt, params);
			rs= stmt.executeQuery();
			//取得需要写入的CLOB字段
			if (rs.next()) {
				// When no row matches, nothing is written and no error is raised.
				Writer writer = getCharacterOutputStream(rs.getClob(1));
				writer.write(value);
				writer.flush();
				writer.close();
			} 
			if (isCommit) {
				DBUtils.commit(conn);
			} 
			// Cleared after a successful commit so the finally block does not roll back; any
			// earlier exception leaves it set and triggers the rollback.
			isCommit= false;
		} finally {
			if (isCommit) {
				DBUtils.rollback(conn);
			} 
			DBUtils.close(conn, stmt, rs);
		} 
	}
	
	
}
