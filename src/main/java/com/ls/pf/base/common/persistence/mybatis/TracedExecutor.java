package com.ls.pf.base.common.persistence.mybatis;

import com.ls.pf.base.common.persistence.transaction.UserTransactionImpl;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.Transaction;

public class TracedExecutor implements Executor{

	private static ILogger logger = LoggerHelper.getLogger( TracedExecutor.class);

	private Executor delegate;

	public TracedExecutor( Executor delegate ) {
		this.delegate = delegate;
		
	}

	public Transaction getTransaction() {
		return delegate.getTransaction();
	}

	public void close( boolean forceRollback ) {
		delegate.close( forceRollback );
	}

	public boolean isClosed() {
		return delegate.isClosed();
	}

	public CacheKey createCacheKey( MappedStatement mappedStatement, Object parameterObject, RowBounds rowBounds ) {
		return delegate.createCacheKey( mappedStatement, parameterObject, rowBounds );
	}

    public List query( MappedStatement ms, Object parameterObject, RowBounds rowBounds, ResultHandler resultHandler ) throws SQLException {
        printMappedStatement("query", ms, parameterObject);
        try {
        	return delegate.query(ms, parameterObject, rowBounds, resultHandler);
        } catch (SQLException e) {
        	logger.error(getTraceInfo("query", ms, parameterObject), e);
        	throw e;
		}
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.ibatis.executor.Executor#update(org.apache.ibatis.mapping.MappedStatement,
     * java.lang.Object)
     */
    public int update( MappedStatement ms, Object parameterObject ) throws SQLException {
        printMappedStatement("update", ms, parameterObject);
        try {
        	return delegate.update(ms, parameterObject);
        } catch (SQLException e) {
        	logger.error(getTraceInfo("update", ms, parameterObject), e);
        	throw e;
		}
	}

    public List<BatchResult> flushStatements() throws SQLException {
		return delegate.flushStatements();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.apache.ibatis.executor.Executor#commit(boolean)
     */
    public void commit( boolean required ) throws SQLException {
        delegate.commit(required);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.ibatis.executor.Executor#rollback(boolean)
     */
    public void rollback( boolean required ) throws SQLException {
    	try {
			delegate.rollback(required);
		} catch (SQLException e) {
			throw e;
		}
    }

    //TODO 未实现缓存
    public boolean isCached( MappedStatement ms, CacheKey key ) {
    	printMappedStatement("isCached",ms, null);
        throw new UnsupportedOperationException( "The CachingExecutor should not be used by result loaders and thus isCached() should never be called." );
    }

    public void deferLoad( MappedStatement ms, MetaObject resultObject, String property, CacheKey key ) {
    	printMappedStatement("deferLoad", ms, null);
    	throw new UnsupportedOperationException( "The CachingExecutor should not be used by result loaders and thus deferLoad() should never be called." );
    }

	public void clearLocalCache() {
		delegate.clearLocalCache();
	}

	public void printMappedStatement(String method, MappedStatement ms, Object parameterObject) {
		if(logger.isDebugEnabled()){
			logger.debug(getTraceInfo(method, ms, parameterObject));
		}
	}
	
	private String getTraceInfo(String method, MappedStatement ms, Object parameterObject){
		StringBuilder sb = new StringBuilder();
		
		String bundleName = UserTransactionImpl.getCurrentUserTransaction().getModuleName();
    	sb.append("\tbundelName=").append(bundleName);
		sb.append("\ttmethod=").append(method);
		sb.append("\tmethod=").append(method);
		
    	sb.append("\n\tId=").append(ms.getId());
    	sb.append("\n\tSqlCommandType=").append(ms.getSqlCommandType());
    	BoundSql sql=ms.getBoundSql(parameterObject);
    	sb.append("\n\tsql=").append(sql.getSql());
    	return sb.toString();
    }

}
