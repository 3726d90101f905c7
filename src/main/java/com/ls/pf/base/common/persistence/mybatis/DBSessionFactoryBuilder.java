package com.ls.pf.base.common.persistence.mybatis;

import java.lang.reflect.Field;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

public class DBSessionFactoryBuilder extends SqlSessionFactoryBuilder {

    private String connectionName;
    private String dbType;

    public DBSessionFactoryBuilder(String connectionName, String dbType) {
        this.connectionName = connectionName;
        this.dbType = dbType;
    }

    @Override
    public SqlSessionFactory build(Configuration config) {
        try {
            config.setCacheEnabled(false);
            Field f = config.getClass().getDeclaredField("mapperRegistry");
            f.setAccessible(true);
            Object fieldValue = f.get(config);
            if (!(fieldValue instanceof DBMapperRegistry)) {
                f.set(config, new DBMapperRegistry(config, dbType));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return new DBSessionFactory(config, connectionName);
    }
}
