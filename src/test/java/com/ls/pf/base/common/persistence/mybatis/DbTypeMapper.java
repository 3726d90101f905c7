package com.ls.pf.base.common.persistence.mybatis;

/** its SQL stands in DbTypeMapper.<dbType>.xml */
public interface DbTypeMapper {
	/**
	 * The tests expect mysql or oracle, following the session factory's database type.
	 */
	String dbType();
}
