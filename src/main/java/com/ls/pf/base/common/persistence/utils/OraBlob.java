/*
 * Reads and writes BLOB columns over connections that DBUtils looks up by name. Reading runs a
 * query, takes column 1 of the first row and copies the blob into a byte array. Writing first sets
 * the column to EMPTY_BLOB(), then selects it for update and streams the bytes through the
 * driver's own getBinaryOutputStream, which it finds by reflection. Both operations fill the same
 * optional parameters into every statement they run, and writeBlob commits or rolls back only when
 * it switched auto-commit off itself.
 */
package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.common.persistence.manager.JDBCSQLExcute;
import com.ls.pf.base.exception.PlatformException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OraBlob {

	/**
	 * Empty argument arrays for the reflective lookup and call of the no-argument stream method.
	 */
	private static Object[] nullObject= new Object[0]; 
	private static Class[] nullClass= new Class[0];   
	
	/**
	* 取得OutputStream对象，向Blob的流中写值
	* @param Blob blob
	* @return OutputStream
	*/               
	public static OutputStream getBinaryOutputStream(Blob blob){
		 OutputStream stream = null;
		  if(blob!= null){   
		   // The method is looked up on the blob's runtime class, so only driver classes with a
		   // public getBinaryOutputStream() work. Any failure becomes a PlatformException with
		   // code BASE_PERSISTENCE_ERROR, and a null blob gives null.
		   Class blobClass = blob.getClass();   
		   try{
		    //反射BLOB中得到getBinaryOutputStream方法   
		    Method method= blobClass.getMethod("getBinaryOutputStream",nullClass);   
		    //执行BLOB对象中的getBinaryOutputStream方法得到写入流   
		    stream=(OutputStream)method.invoke(blob,nullObject);   
		   } catch (Exception ex) {   
		    throw new PlatformException("BASE_PERSISTENCE_ERROR", ex, OraBlob.class);
		   }
		  } 
		return stream;
	}

	public static byte[] readBlob(Blob blob) throws SQLException, IOException{
		// A null blob yields an empty array, not null.
		byte[] result= new byte[0];
		InputStream inStream = null;
		if (blob != null) {
			 try {
				inStream = blob.getBinaryStream();
				// The array is sized from blob.length() cast to int. If the stream ends early, the
				// unread tail stays zero.
				byte[] c = new byte[(int) blob.length()];
				// 循环读取，直到读满或流结束
				int offset = 0;
				while (offset < c.length) {
					int count = inStream.read(c, offset, c.length - offset);
					if (count < 0) {
						break;
					}
					offset += count;
				}
				result= c;
			} finally {
				if (inStream != null) {
					inStream.close();
				}
			}			
		}
		return result;
	}
	
	

	public static byte[] readBlob(String connectionName,String sql) 
		throws PlatformException, SQLException, IOException{
		return readBlob(connectionName, sql, null);
	}
	
	public static byte[] readBlob(String connectionName,String sql,Object[] params) 
		throws PlatformException, SQLException, IOException {
		byte[] result= new byte[0];
		Connection conn= null;
		PreparedStatement stmt= null;
		ResultSet rs= null; 
		try {
			conn= DBUtils.getConnection(connectionName);
			stmt= conn.prepareStatement(sql);
			//用对应的参数值替换sql语句中的所有问号
			JDBCSQLExcute.fillStatement(stmt, params);
			rs= stmt.executeQuery();
			// Only the first row counts; no row gives an empty array.
			if (rs.next()) {
				result= readBlob(rs.getBlob(1));
			} 
		} finally {
			DBUtils.close(conn, stmt, rs);
		} 
		return result;
	}
	
	
	
	public static void writeBlob(String connectionName,String table,String columnName,String where,byte[] value)
		throws SQLException, PlatformException, IOException{
		writeBlob(connectionName, table, columnName, where, value, null);
	}
	public static void writeBlob(String connectionName,String table,String columnName,String where,byte[] value,Object[] params)
		throws SQLException, PlatformException, IOException{
		Connection conn= null;
		PreparedStatement stmt= null;
		ResultSet rs= null; 
		boolean isCommit= false;
		where= where.trim();
		// A clause like "id = ?" becomes "where id = ?". A clause that already starts with WHERE
		// and a space, in any case, is kept as it is.
		if (!where.toUpperCase().startsWith("WHERE ")) {
			where= "where "+ where;
		}
		try {
			conn= DBUtils.getConnection(connectionName);
			// This method owns the transaction only if auto-commit was on. Otherwise the caller's
			// transaction is left for the caller to commit or roll back.
			if (conn.getAutoCommit()) {
				conn.setAutoCommit(false);
				isCommit= true;
			} 
			String sql= new StringBuffer("update ").append(table).append(" set ")
					.append(columnName).append(" = EMPTY_BLOB() ")
					.append(where).toString();
			stmt= conn.prepareStatement(sql);
			//用对应的参数值替换sql语句中的所有问号
			JDBCSQLExcute.fillStatement(stmt, params);
			stmt.executeUpdate();
			// The update statement is closed here because the variable is reused and the finally
			// block closes only the last statement.
			DBUtils.close(stmt);
			// Selecting FOR UPDATE locks the emptied row and returns a blob that can be written
			// within this transaction.
			sql= new StringBuffer(" select ").append(columnName)
				.append(" from ").append(table).append(" ").append(where)
				.append(" for update").toString();
			stmt= conn.prepareStatement(sql);
			JDBCSQLExcute.fillStatement(stmt, params);
			rs= stmt.executeQuery();
			//取得需要写入的BLOB字段
			if (rs.next()) {
				OutputStream writer = getBinaryOutputStream(rs.getBlob(1));
				writer.write(value);
				writer.flush();
				writer.close();
			} 
			if (isCommit) {
				DBUtils.commit(conn);
			} 
			// Cleared after a successful commit so the finally block does not roll back. If
			// anything threw earlier, isCommit is still true and the work is rolled back.
			isCommit= false;
		} finally {
			if (isCommit) {
				DBUtils.rollback(conn);
			} 
			DBUtils.close(conn, stmt, rs);
		} 
	}
	
	
}
