/*
 * Transaction contract for this layer in JTA style, plus an in-transaction check and a module
 * name; it also types the proxy around the container's java:comp/UserTransaction.
 */
package com.ls.pf.base.common.persistence.transaction;

public interface UserTransaction {
	public abstract void begin() throws Exception;

	public abstract void commit() throws Exception;

	public abstract void rollback() throws Exception;

	public abstract void setRollbackOnly() throws Exception;

	public abstract int getStatus() throws Exception;

	public abstract void setTransactionTimeout(int timeout) throws Exception;

	public boolean isInTransaction();
	
	public String getModuleName();
}
