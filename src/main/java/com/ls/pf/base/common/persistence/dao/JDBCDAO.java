/*
 * Extends DAO with choosing a connection by object or by name, and with updating a row from an old
 * and a new object.
 */
package com.ls.pf.base.common.persistence.dao;

import com.ls.pf.base.exception.PlatformException;

import java.sql.Connection;

public interface JDBCDAO extends DAO {

	public void setConnection(Connection connection);

	public void setConnectionName(String connectionName);
	
	public void updateObject(Object oldValueObject, Object newValueObject)
	throws PlatformException;
	public Connection getConnection() ;
	public String getConnectionName() ;
}
