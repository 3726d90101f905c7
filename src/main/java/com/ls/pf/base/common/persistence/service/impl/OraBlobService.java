/*
 * Implements the Blob operations by forwarding each call to the matching static OraBlob method.
 * The object holds one piece of state, a connection name fixed at construction, which the
 * overloads without a connection name pass in its place. The operations are reading bytes from a
 * fetched Blob or from the Blob a query selects (with or without parameters), writing byte data
 * given a table, column and where text, and obtaining an output stream for a Blob.
 */
package com.ls.pf.base.common.persistence.service.impl;

import com.ls.pf.base.common.persistence.service.IOraBlobService;
import com.ls.pf.base.common.persistence.utils.OraBlob;
import com.ls.pf.base.exception.PlatformException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class OraBlobService implements IOraBlobService {
	/**
	 * Stored as given, with no null check here; DaoUtilService passes a name it has already
	 * resolved.
	 */
	private String defaultConnectionName;

	public OraBlobService(String defaultConnectionName) {
		this.defaultConnectionName = defaultConnectionName;
	}

	/**
	 * This class keeps no reference to the stream, so its lifetime is up to the caller.
	 */
	public OutputStream getBinaryOutputStream(Blob blob){
		return OraBlob.getBinaryOutputStream(blob);
	}

	/**
	 * 从Blob中获取二进制数据。
	 */
	public byte[] readBlob(Blob blob) throws SQLException, IOException {
		return OraBlob.readBlob(blob);
	}

	/**
	 * 根据查询得到的 Blob 读取数据
	 */
	public byte[] readBlob(String connectionName, String sql)
			throws PlatformException, SQLException, IOException {
		return OraBlob.readBlob(connectionName, sql);
	}

	/**
	 * 根据带参数查询得到的 Blob 读取数据
	 */
	public byte[] readBlob(String connectionName, String sql, Object[] objs)
			throws PlatformException, SQLException, IOException {
		return OraBlob.readBlob(connectionName, sql, objs);
	}

	/**
	 * update oracle Blob
	 */
	public void writeBlob(String connectionName, String table, String column,
			String where, byte[] blobData) throws SQLException,
			PlatformException, IOException {
		OraBlob.writeBlob(connectionName, table, column, where, blobData);
	}

	/**
	 * update oracle Blob
	 */
	public void writeBlob(String connectionName, String table, String column,
			String where, byte[] blobData, Object[] param) throws SQLException,
			PlatformException, IOException {
		OraBlob.writeBlob(connectionName, table, column, where, blobData, param);
	}

	/**
	 * default 根据查询得到的 Blob 读取数据
	 */
	public byte[] readBlob(String sql) throws PlatformException, SQLException,
			IOException {
		// Uses the constructor's connection name; the forms above it take an explicit one.
		return OraBlob.readBlob(defaultConnectionName, sql);
	}

	/**
	 * default 根据带参数查询得到的 Blob 读取数据
	 */
	public byte[] readBlob(String sql, Object[] objs)
			throws PlatformException, SQLException, IOException {
		return OraBlob.readBlob(defaultConnectionName, sql, objs);
	}

	/**
	 * default update oracle Blob
	 */
	public void writeBlob(String table, String column, String where,
			byte[] blobData) throws SQLException, PlatformException,
			IOException {
		// Same write as the five-argument form, using the constructor's connection name.
		OraBlob.writeBlob(defaultConnectionName, table, column, where, blobData);
	}

	/**
	 * default update oracle Blob
	 */
	public void writeBlob(String table, String column, String where,
			byte[] blobData, Object[] param) throws SQLException,
			PlatformException, IOException {
		OraBlob.writeBlob(defaultConnectionName, table, column, where,
				blobData, param);
	}
}
