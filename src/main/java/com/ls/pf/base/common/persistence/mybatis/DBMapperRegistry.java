/*
 * Registers MyBatis mapper interfaces, first looking beside the interface for SQL written for one
 * database type and otherwise using the standard registration. When such a file exists, the XML
 * builder parses it and binds the interface itself, which reaches the parent registration through
 * a nested call.
 */
package com.ls.pf.base.common.persistence.mybatis;

import java.io.InputStream;

import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;

/**
 * 按数据库类型加载Mapper的SQL：优先加载接口旁的 Mapper.<dbType>.xml，否则按MapperRegistry加载 Mapper.xml
 */
public class DBMapperRegistry extends MapperRegistry {

	private Configuration config;
	private String dbType;

	public DBMapperRegistry(Configuration config, String dbType) {
		super(config);
		this.config = config;
		this.dbType = dbType;
	}

	@Override
	public void addMapper(Class<?> type) {
		// Once the XML has been bound, the namespace is marked loaded, so the nested call skips
		// this lookup and goes straight to the parent.
		if (dbType != null && !config.isResourceLoaded("namespace:" + type.getName())) {
			// For example, com.a.UserMapper with dbType oracle becomes
			// com/a/UserMapper.oracle.xml, loaded through the interface's class loader.
			String resource = type.getName().replace('.', '/') + "." + dbType + ".xml";
			InputStream inputStream = type.getClassLoader().getResourceAsStream(resource);
			if (inputStream != null) {
				// 解析时按namespace绑定接口，再次进入addMapper
				new XMLMapperBuilder(inputStream, config, resource, config.getSqlFragments(), type.getName()).parse();
				return;
			}
		}
		super.addMapper(type);
	}
}
