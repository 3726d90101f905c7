package com.ls.pf.base.common.persistence.service;

import com.ls.pf.base.exception.PlatformException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * 专门针对 Blob 类型 提供了一些简单的操作方法。
 * 
 */
public interface IOraBlobService {
	/**
	 * Returns a stream for writing binary content into the given Blob, and declares no checked
	 * exception, unlike readBlob. The overloads below without a connection name use a default
	 * fixed by the implementation; OraBlobService takes it from its constructor.
	 */
	OutputStream getBinaryOutputStream(Blob blob);

	/**
	 * 从Blob中获取二进制数据。
	 */
	byte[] readBlob(Blob blob) throws SQLException, IOException;

	/**
	 * 根据查询得到的 Blob 读取数据
	 */
	byte[] readBlob(String connectionName, String sql) throws PlatformException, SQLException, IOException;

	/**
	 * 根据带参数查询得到的 Blob 读取数据
	 */
	byte[] readBlob(String connectionName, String sql, Object[] objs) throws PlatformException, SQLException, IOException;

	/**
	 * update oracle Blob
	 */
	void writeBlob(String connectionName, String table, String column, String where, byte[] blobData)
			throws SQLException, PlatformException, IOException;

	/**
	 * update oracle Blob
	 */
	void writeBlob(String connectionName, String table, String column, String where, byte[] blobData, Object[] objs)
			throws SQLException, PlatformException, IOException;

	/**
	 * default 根据查询得到的 Blob 读取数据
	 */
	byte[] readBlob(String sql) throws PlatformException, SQLException, IOException;

	/**
	 * default 根据带参数查询得到的 Blob 读取数据
	 */
	byte[] readBlob(String sql, Object[] objs) throws PlatformException, SQLException, IOException;

	/**
	 * default update oracle Blob
	 */
	void writeBlob(String table, String column, String where, byte[] blobData) throws SQLException, PlatformException,
			IOException;

	/**
	 * default update oracle Blob
	 */
	void writeBlob(String table, String column, String where, byte[] blobData, Object[] objs) throws SQLException,
			PlatformException, IOException;
}
