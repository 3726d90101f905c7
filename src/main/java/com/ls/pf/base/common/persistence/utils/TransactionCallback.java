/*
 * A unit of work run by UserTransactionUtils.doInTransaction, given the transaction status.
 */
package com.ls.pf.base.common.persistence.utils;

public interface TransactionCallback {


	public Object doInTransaction(int transactionStatus)throws Exception;
}
