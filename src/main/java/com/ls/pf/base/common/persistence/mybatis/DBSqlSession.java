package com.ls.pf.base.common.persistence.mybatis;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.defaults.DefaultSqlSession;

 class DBSqlSession extends  DefaultSqlSession{
    
    /**
     * @param configuration
     * @param executor
     */
    public DBSqlSession(Configuration configuration, Executor executor) {
        super(configuration, executor, true);
        
    }

}
