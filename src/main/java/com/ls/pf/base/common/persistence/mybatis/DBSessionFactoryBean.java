package com.ls.pf.base.common.persistence.mybatis;

import com.ls.pf.base.common.persistence.datasource.MultiDataSource;
import com.ls.pf.base.common.persistence.dialect.Dialect;
import com.ls.pf.base.common.persistence.utils.DBUtils;

import org.mybatis.spring.SqlSessionFactoryBean;

public class DBSessionFactoryBean extends SqlSessionFactoryBean{
	
	private String defaultDataSource;
	private MultiDataSource mDataSource = new MultiDataSource();
	private String dbType;

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public DBSessionFactoryBean() {
		super();
		setDataSource(mDataSource);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		updateConnectionName();
		super.afterPropertiesSet();
	}
	
	private void updateConnectionName() {
		try {
			if ( defaultDataSource != null ) {

				Dialect dialect = DBUtils.getDialect(defaultDataSource);
				if ( dialect != null )
					dbType = dialect.getDbTypeName();
			}
		}
		catch ( Exception e ) {
		}

		setSqlSessionFactoryBuilder(new DBSessionFactoryBuilder(defaultDataSource, dbType));
	}


    /**
     * @return the defaultDataSource
     */
    public String getDefaultDataSource() {
        return defaultDataSource;
    }

    /**
     * @param defaultDataSource the defaultDataSource to set
     */
    public void setDefaultDataSource(String defaultDataSource) {
        this.defaultDataSource = defaultDataSource;
        mDataSource.setDefaultDataSource(defaultDataSource);
    }
	
	

}
