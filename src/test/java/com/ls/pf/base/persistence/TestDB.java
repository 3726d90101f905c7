package com.ls.pf.base.persistence;

import com.ls.pf.base.common.persistence.datasource.MultiDataSource;
import com.ls.pf.base.common.persistence.manager.DriverManagerConnection;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The test MariaDB that scripts/with-mariadb.sh starts, read from its settings.
 */
public class TestDB {
	/**
	 * The MariaDB JDBC driver is used for both the MySQL side and the Oracle side.
	 */
	public static final String DRIVER = "org.mariadb.jdbc.Driver";
	public static final String MYSQL = "pf";
	public static final String ORACLE = "ora";

	/**
	 * Fails at once when a variable is unset, rather than building a URL or login that contains
	 * "null".
	 */
	public static String env(String name) {
		String value = System.getenv(name);
		if (value == null) {
			throw new IllegalStateException(name + " not set: run the tests through scripts/with-mariadb.sh");
		}
		return value;
	}

	public static String url(String database) {
		// useMysqlMetadata=true makes the driver's metadata report MySQL rather than MariaDB.
		return "jdbc:mariadb://" + env("PF_DB_HOST") + ":" + env("PF_DB_PORT") + "/" + database + "?useMysqlMetadata=true";
	}

	public static DriverManagerConnection mysql() {
		return new DriverManagerConnection(DRIVER, url(env("PF_DB_NAME")), env("PF_DB_USER"), env("PF_DB_PASSWORD"));
	}

	/** MariaDB in sql_mode=ORACLE over the database that stubs/oracle-standin.sql filled */
	public static DriverManagerConnection oracle() {
		DriverManagerConnection conn = new DriverManagerConnection(DRIVER, url(env("PF_DB_ORACLE_NAME")),
				env("PF_DB_USER"), env("PF_DB_PASSWORD"));
		// sql_mode is a per-session setting, so it has to be applied to each connection this
		// source opens.
		conn.setInitSQL("SET sql_mode=ORACLE");
		conn.setDriveType("oracle");
		return conn;
	}

	/** registers "pf" (MySQL side, also the default connection) and "ora" (Oracle stand-in) */
	public static void register() {
		Map<String, DataSource> map = new HashMap<String, DataSource>();
		map.put(MYSQL, mysql());
		map.put(ORACLE, oracle());
		// This is a second, separate instance over the same database, so the default name and "pf"
		// share no connections.
		map.put(DBConstant.DEFAULT_CONNECTION_NAME, mysql());
		// The constructor is kept for its effect, and the new object is discarded.
		new MultiDataSource(map);
	}

	/** rows as another connection, outside the library, sees them */
	public static int committedRows(String table) throws Exception {
		// A fresh DriverManager connection on each call is outside any library transaction and
		// holds no earlier snapshot, so it sees only committed rows.
		Connection c = outside();
		try {
			ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table);
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	/** drops the server side of the library's current connection to "pf", as a lost link would */
	public static void killCurrentConnection() {
		// The id is read through the library, so it names the session the library currently holds
		// for "pf".
		Object id = DBUtils.queryForScalar(MYSQL, "select connection_id()", null, 1);
		try {
			Connection c = outside();
			try {
				c.createStatement().execute("kill " + id);
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Connection outside() throws SQLException {
		return DriverManager.getConnection(url(env("PF_DB_NAME")), env("PF_DB_USER"), env("PF_DB_PASSWORD"));
	}
}
