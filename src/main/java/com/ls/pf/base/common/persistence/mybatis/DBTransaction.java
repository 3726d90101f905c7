package com.ls.pf.base.common.persistence.mybatis;

import com.ls.pf.base.common.persistence.transaction.UserTransactionImpl;
import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.ibatis.transaction.Transaction;

class DBTransaction implements Transaction{
    
	private String connectionName;
	private Connection connection;
	private UserTransactionImpl impl;
	
	/**
	 * @param connectionName
	 */
	public DBTransaction( String connectionName ) {
		this.connectionName = connectionName;
		impl = (UserTransactionImpl) UserTransactionImpl.getCurrentUserTransaction();
    }

    public void close() throws SQLException {
		if ( connection != null && !impl.isInTransaction() ) {
			connection.close();
		}
    }

    public void commit() throws SQLException {
		if ( connection != null && !impl.isInTransaction() ) {
			connection.commit();
		}
	}

    public Connection getConnection(){
		if ( connection ==null ) {
			System.out.println("DBTransaction ------ connectionName:"+connectionName+" isInTransaction:"+impl.isInTransaction());
			connection = DBUtils.getConnection( connectionName );
		}
		return connection;
    }

    public void rollback() throws SQLException {
		if ( !impl.isInTransaction() ) {
			if ( connection != null )
				connection.rollback();
		}
		else {
			try {
				impl.setRollbackOnly();
			}
			catch ( Exception e ) {
				e.printStackTrace();
				throw new SQLException(e.getMessage());
				}
    }

	}
   
    
}
