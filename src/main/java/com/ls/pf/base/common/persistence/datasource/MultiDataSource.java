/*
 * Acts as a DataSource that hands out connections by name through DBUtils. Each constructor except
 * the no-argument one registers an AbstractConnection for each source with ConnectionManager,
 * keyed by the name plus "." plus DBConstant.DEFAULT_CONNECTION_TYPE. Plain DataSources are
 * wrapped in DataSourceConnection for this. getConnection picks the name from a fixed name, else
 * the calling thread's name, else the default, so one of these must be set before connections are
 * requested.
 */
package com.ls.pf.base.common.persistence.datasource;

import com.ls.pf.base.common.persistence.manager.AbstractConnection;
import com.ls.pf.base.common.persistence.manager.ConnectionManager;
import com.ls.pf.base.common.persistence.manager.DataSourceConnection;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * @Description:多数据源实现类
 * @ClassName: MultiDataSource
 * 
 */
public class MultiDataSource implements DataSource {

    /**
     * Static, so a name chosen on a thread applies to every MultiDataSource used on that thread.
     */
    private static ThreadLocal<String> connectionNameLocal = new ThreadLocal<>();

    /**
     * When non-null, this wins over the thread-local and default names and leaves the thread-local
     * untouched.
     */
    private String fixedConnectionName;

    public String getFixedConnectionName() {
        return fixedConnectionName;
    }

    public void setFixedConnectionName(String fixedConnectionName) {
        this.fixedConnectionName = fixedConnectionName;
    }


    private Map<String, DataSource> dataSourceMap = new HashMap<>();
    /**
     * 缺省数据源
     */
    private String defaultDataSource;


    public void setDefaultDataSource(String defaultDataSource) {
        this.defaultDataSource = defaultDataSource;
    }

    public MultiDataSource() {
        super();
    }

    public MultiDataSource(DataSource dataSource) {
        super();
        dataSourceMap = new HashMap<>();
        // A single source is registered under DBConstant.DEFAULT_CONNECTION_NAME.
        dataSourceMap.put(DBConstant.DEFAULT_CONNECTION_NAME, dataSource);
        setDataSourceMap();
    }

    public static String getConnectionName() {
        return connectionNameLocal.get();
    }

    public static void setConnectionName(String connectionName) {
        connectionNameLocal.set(connectionName);
    }

    /**
     * Registers the given connections under their own names; dataSourceMap stays empty here, so
     * toString shows an empty map.
     */
    public MultiDataSource(List<AbstractConnection> list) {

        Map<String, AbstractConnection> connectionSrcMap = new HashMap<>();

        for (AbstractConnection regSource : list) {
            String regType = regSource.getConnectionName() + "." + DBConstant.DEFAULT_CONNECTION_TYPE;
            connectionSrcMap.put(regType, regSource);
        }
        ConnectionManager.getConnectionManager().setConnectionSrcMap(connectionSrcMap);
    }

    public MultiDataSource(Map<String, DataSource> dataSourceMap) {

        this.dataSourceMap = dataSourceMap;
        setDataSourceMap();
    }

    /**
     * Gives each source its map key as its connection name, overwriting any name an
     * AbstractConnection already had, then hands the whole new map to ConnectionManager.
     */
    private void setDataSourceMap() {

        Map<String, AbstractConnection> connectionSrcMap = new HashMap<>();

        Iterator<Entry<String, DataSource>> iter = dataSourceMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DataSource> e = iter.next();
            String name = e.getKey();
            DataSource source = e.getValue();
            String regType = name + "." + DBConstant.DEFAULT_CONNECTION_TYPE;

            if (AbstractConnection.class.isInstance(source)) {
                AbstractConnection regSource = (AbstractConnection) source;
                regSource.setConnectionName(name);
                connectionSrcMap.put(regType, regSource);
            } else {
                AbstractConnection regSource = new DataSourceConnection(source);
                regSource.setConnectionName(name);
                connectionSrcMap.put(regType, regSource);
            }
        }
        ConnectionManager.getConnectionManager().setConnectionSrcMap(connectionSrcMap);
    }

    public Connection getConnection() throws SQLException {
        String ds = null;

        if (fixedConnectionName != null) {
            ds = fixedConnectionName;
        } else {
            // The chosen name is written back to the thread, so later calls on this thread keep it
            // even if the default changes; with nothing set, ds is null when passed to DBUtils.
            ds = getConnectionName() == null ? defaultDataSource : getConnectionName();
            setConnectionName(ds);
        }
        return DBUtils.getConnection(ds);
    }

    public Connection getConnection(String username, String password) throws SQLException {
        // The credentials are ignored; the connection comes from the named source.
        return getConnection();
    }

    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    public void setLoginTimeout(int seconds) throws SQLException {

    }

    public PrintWriter getLogWriter() throws SQLException {

        return null;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {

    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwraps only to types this object itself implements.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    @Override
    public String toString() {

        return "MultiDataSource:" + dataSourceMap;
    }

}
