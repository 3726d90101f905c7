/*
 * Adapts the per-thread UserTransactionImpl to Spring's AbstractPlatformTransactionManager
 * template. doGetTransaction fetches the thread's transaction object and tags it with this
 * manager's OSGi bundle. isExistingTransaction tells Spring whether a transaction is already
 * running, and doBegin, doCommit and doRollback forward to that same object.
 * doCleanupAfterCompletion then detaches it from the thread. Suspend and resume do nothing, so
 * nesting is counted inside UserTransactionImpl. The bundle comes from the injected application
 * context and gives the module name used in the debug logs.
 */
package com.ls.pf.base.common.persistence.spring;

import com.ls.pf.base.common.persistence.transaction.UserTransactionImpl;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.lang.reflect.Method;

import org.osgi.framework.Bundle;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.ResourceTransactionManager;

public class DBTransactionManager extends AbstractPlatformTransactionManager
		implements ResourceTransactionManager, InitializingBean,ApplicationContextAware{
	private static ILogger logger = LoggerHelper
			.getLogger(DBTransactionManager.class);
	private static final long serialVersionUID = 1L;

	public DBTransactionManager() {
		// Lets Spring accept nested propagation, which the template rejects by default.
		setNestedTransactionAllowed(true);
	}

	/**
	 * Set once by setApplicationContext and copied onto the thread's transaction on every
	 * doGetTransaction; it stays null outside OSGi.
	 */
	private Bundle bundle;
	
	@Override
	protected Object doGetTransaction() {
		// Returns the thread's existing object, or creates it on first use, so a call made during
		// a running transaction gets the active one.
		UserTransactionImpl trans = (UserTransactionImpl) UserTransactionImpl.getCurrentUserTransaction();
		trans.setBundle(this.bundle);
		return trans;
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		// True only while the status is the one set by begin or by setRollbackOnly.
		return ((UserTransactionImpl) transaction).isInTransaction();
	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
		try {
			logger.debug(((UserTransactionImpl) transaction).getModuleName() + " DBTransactionManager.doBegin");
			((UserTransactionImpl) transaction).begin();
		} catch (Exception e) {
			// Any failure, including one from XA begin, becomes Spring's exception, so
			// getTransaction fails before the transactional method runs.
			throw new CannotCreateTransactionException("Could not begin transaction", e);
		}
	}

	@Override
	protected Object doSuspend(Object transaction) {
		// Nothing is detached from the thread, so a transaction begun after a suspend reuses the
		// same UserTransactionImpl and only raises its begin counter.
		return null;
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		try {
			logger.debug(((UserTransactionImpl) status.getTransaction()).getModuleName() + " DBTransactionManager.doCommit");
			((UserTransactionImpl) status.getTransaction()).commit();
		} catch (Exception e) {
			throw new TransactionSystemException("Could not commit transaction", e);
		}
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		try {
			logger.debug(((UserTransactionImpl) status.getTransaction()).getModuleName() + " DBTransactionManager.doRollback");
			((UserTransactionImpl) status.getTransaction()).rollback();
		} catch (Exception e) {
			throw new TransactionSystemException("Could not roll back transaction", e);
		}
	}

	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
		try {
			// An exception here, such as when the status is not the one begin sets, is ignored,
			// and the rollback-only mark is then lost.
			logger.debug(((UserTransactionImpl) status.getTransaction()).getModuleName() + " DBTransactionManager.doSetRollbackOnly");
			((UserTransactionImpl) status.getTransaction()).setRollbackOnly();
		} catch (Exception e) {
		}
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		// Lets the next doGetTransaction create a fresh object; cleanCurrentUserTransaction throws
		// if the status still counts as in a transaction.
		UserTransactionImpl.cleanCurrentUserTransaction();
	}

	@Override
	public Object getResourceFactory() {
		// No single resource factory is exposed, because connections are tracked by name inside
		// UserTransactionImpl.
		return null;
	}

	public void afterPropertiesSet() throws Exception {
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		try{
			//通过反射动态调用getBundle，关联bundle和对应的context
			Method m = applicationContext.getClass().getMethod("getBundle");
			// If getBundle is absent or fails, bundle keeps its previous value.
			this.bundle = (Bundle)m.invoke(applicationContext);
		}catch(Exception e){
			// 非OSGi的context没有bundle，事务以unknownComponent记录
			logger.debug("no bundle in " + applicationContext.getClass().getName(), e);
		}
	}
}
