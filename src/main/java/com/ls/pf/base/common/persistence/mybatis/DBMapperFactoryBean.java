package com.ls.pf.base.common.persistence.mybatis;

import org.mybatis.spring.mapper.MapperFactoryBean;

public class DBMapperFactoryBean<T> extends MapperFactoryBean<T>{
	
    /** 
     * Creates an instance of {@link DBMapperFactoryBean}. 
     */ 
    public DBMapperFactoryBean() { 
    } 
}
