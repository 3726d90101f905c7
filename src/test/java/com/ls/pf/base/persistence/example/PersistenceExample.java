/*
 * Registers one default connection built from environment variables, creates example_city, and in
 * a single transaction uses a JPADAO over City to clear the table, insert two cities, load city 1
 * by key, raise its population and update it. After the transaction commits, it reads the rows
 * back through DaoUtilService and prints them.
 */
package com.ls.pf.base.persistence.example;

import com.ls.pf.base.common.persistence.annotation.Column;
import com.ls.pf.base.common.persistence.annotation.Id;
import com.ls.pf.base.common.persistence.annotation.Table;
import com.ls.pf.base.common.persistence.dao.JPADAO;
import com.ls.pf.base.common.persistence.datasource.MultiDataSource;
import com.ls.pf.base.common.persistence.manager.DriverManagerConnection;
import com.ls.pf.base.common.persistence.service.impl.DaoUtilService;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.common.persistence.utils.TransactionCallback;
import com.ls.pf.base.common.persistence.utils.UserTransactionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The library's short example: run it through scripts/with-mariadb.sh (see README).
 */
public class PersistenceExample {

	/**
	 * Maps to example_city with id as the key, stored in column city_id.
	 */
	@Table(name = "example_city")
	public static class City {
		@Id
		@Column(name = "city_id")
		private Integer id;
		private String name;
		private Integer population;

		public City() {
		}

		City(int id, String name, int population) {
			this.id = id;
			this.name = name;
			this.population = population;
		}
	}

	public static void main(String[] args) throws Exception {
		String url = "jdbc:mariadb://" + System.getenv("PF_DB_HOST") + ":" + System.getenv("PF_DB_PORT") + "/"
				+ System.getenv("PF_DB_NAME") + "?useMysqlMetadata=true";
		Map<String, DataSource> connections = new HashMap<String, DataSource>();
		connections.put(DBConstant.DEFAULT_CONNECTION_NAME, new DriverManagerConnection("org.mariadb.jdbc.Driver", url,
				System.getenv("PF_DB_USER"), System.getenv("PF_DB_PASSWORD")));
		// The instance is not kept; later calls only name the connection.
		new MultiDataSource(connections);

		DBUtils.executeUpdate("create table if not exists example_city(city_id int primary key, name varchar(20), population int)", null);
		final JPADAO dao = new JPADAO(City.class);
		dao.setConnectionName(DBConstant.DEFAULT_CONNECTION_NAME);
		UserTransactionUtils.doInTransaction(new TransactionCallback() {
			public Object doInTransaction(int transactionStatus) {
				// Called with no condition to empty the table, so a rerun does not collide on the
				// primary keys.
				dao.deleteObjects((String) null, null);
				dao.insertObject(new City(1, "Hangzhou", 12200000));
				dao.insertObject(new City(2, "Suzhou", 12900000));
				City city = new City();
				city.id = 1;
				// Loads row 1 by its key into city, so population is set before the increment:
				// 12200000 + 100000 = 12300000.
				dao.findObject(city);
				city.population = city.population + 100000;
				dao.updateObject(city);
				return null;
			}
		});

		// Runs after doInTransaction returned, so it prints the committed rows: city 1 with
		// 12300000, then city 2 with 12900000.
		List rows = new DaoUtilService().queryForMapList("select city_id, name, population from example_city order by city_id", null);
		for (Object row : rows) {
			System.out.println(row);
		}
	}
}
