/*
 * Static helpers around the UserTransaction returned by
 * UserTransactionImpl.getCurrentUserTransaction. doInTransaction begins a transaction only when
 * none is active, runs the callback, and commits. It rolls back when the callback or the commit
 * throws. Inside an outer transaction it runs the callback only and leaves commit and rollback to
 * the outer caller.
 */
package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.common.persistence.transaction.UserTransaction;
import com.ls.pf.base.common.persistence.transaction.UserTransactionImpl;
import com.ls.pf.base.exception.PlatformError;
import com.ls.pf.base.exception.PlatformException;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

public class UserTransactionUtils {

	private static ILogger logger = LoggerHelper.getLogger(DBQueryContext.class);
	
	public static UserTransaction getUserTransaction() throws PlatformException {
		return getUserTransaction(DBConstant.DEFAULT_CONNECTION_NAME);
	}
	
	private static UserTransaction getUserTransaction(String connectionName) throws PlatformException {
		return UserTransactionImpl.getCurrentUserTransaction();
	}
	
	public static void begin(UserTransaction uts) throws Exception {
		uts.begin();
	}
	
	public static void commit(UserTransaction uts) {
		try {
			uts.commit();
		} catch (Exception e) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, UserTransactionUtils.class);
		}

	}
	
	/**
	 * Rollback failures are only logged at debug level, so a rollback in a finally block does not
	 * hide the original exception.
	 */
	public static void rollback(UserTransaction uts) {
		try {
			uts.rollback();
		} catch (Exception e) {
			logger.debug("UserTransaction rollback", e);
		}
	}
	
	public static Object doInTransaction(TransactionCallback callback)
			throws Exception {
		UserTransactionImpl userTransaction = null;
		try {
			UserTransactionImpl currentTransaction = (UserTransactionImpl) getUserTransaction();
			userTransaction = currentTransaction;
			// 已处于事务中时，提交和回滚交由外层事务处理
			if (!userTransaction.isInTransaction()) {
				begin(userTransaction);
			} else {
				// Clearing the local reference marks the joined case, so neither commit nor
				// rollback happens here.
				userTransaction = null;
			}
			// The status comes from the current transaction even when it belongs to an outer
			// caller.
			Object result = callback.doInTransaction(currentTransaction.getStatus());
			if (userTransaction != null) {
				userTransaction.setTransactionCount(1);
				commit(userTransaction);
			}
			// Reached only after a successful commit or in the joined case; clearing it stops the
			// finally block from rolling back.
			userTransaction = null;
			return result;
		}
		finally {
			if (userTransaction != null) {
				userTransaction.setTransactionCount(1);
				rollback(userTransaction);
			}
		}
	}
	
	/**
	 * True when the current UserTransaction reports no active transaction.
	 */
	public static boolean isNoTransaction() {
		return !getUserTransaction().isInTransaction();
	}
	
}
