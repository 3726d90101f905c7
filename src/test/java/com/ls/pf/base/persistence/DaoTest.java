/*
 * Tests the DAO classes. PersonDAO maps t_dao columns to Person properties through
 * getColumnPropertyMap, with id as key, and covers lookups, updates, lists and deletes. ChangeData
 * and the ChangedCheck wrapper limit updates to properties set since loading. JPADAO is driven by
 * the annotations on Item against the ORACLE connection, XMLDAO keeps people in an XML file under
 * a path, and IdAutoGenter must give increasing, unique ids. setUp recreates t_dao with three rows
 * before each test, the third with a null age.
 */
package com.ls.pf.base.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ls.pf.base.common.persistence.annotation.Column;
import com.ls.pf.base.common.persistence.annotation.GeneratedValue;
import com.ls.pf.base.common.persistence.annotation.GenerationType;
import com.ls.pf.base.common.persistence.annotation.Id;
import com.ls.pf.base.common.persistence.annotation.Table;
import com.ls.pf.base.common.persistence.dao.ChangeData;
import com.ls.pf.base.common.persistence.dao.ChangedCheck;
import com.ls.pf.base.common.persistence.dao.DBDAO;
import com.ls.pf.base.common.persistence.dao.IdAutoGenter;
import com.ls.pf.base.common.persistence.dao.JPADAO;
import com.ls.pf.base.common.persistence.dao.XMLDAO;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class DaoTest {

	/**
	 * A null typed as Object[] so calls pick the overloads that take a parameter array.
	 */
	private static final Object[] NONE = null;

	public static class Person {
		private Integer id;
		private String userName;
		private Integer age;
		/**
		 * born has no setter, yet the tests expect it to be written and read back.
		 */
		private Date born;

		public Person() {
		}

		Person(int id, String userName, Integer age) {
			this.id = id;
			this.userName = userName;
			this.age = age;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public void setAge(Integer age) {
			this.age = age;
		}
	}

	/**
	 * Its setters call change with the property name to mark that property as changed. id has no
	 * setter, so setting it directly marks nothing.
	 */
	public static class TrackedPerson extends ChangeData {
		private static final long serialVersionUID = 1L;
		private Integer id;
		private String userName;
		private Integer age;
		private Date born;

		public void setUserName(String userName) {
			this.userName = userName;
			change("userName");
		}

		public void setAge(Integer age) {
			this.age = age;
			change("age");
		}
	}

	public static class PersonDAO extends DBDAO {
		public String getTableName() {
			return "t_dao";
		}

		public String[] getPrimeKeys() {
			return new String[] { "id" };
		}

		/**
		 * Each pair is a column name followed by a property name.
		 */
		public String[][] getColumnPropertyMap() {
			return new String[][] { { "id", "id" }, { "user_name", "userName" }, { "age", "age" }, { "born", "born" } };
		}
	}

	@Table(name = "t_jpa")
	public static class Item {
		@Id
		@Column(name = "item_id")
		@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "s_item")
		private Integer itemId;
		@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "0")
		private String guid;
		@Column(name = "raw_guid")
		@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "1")
		private String rawGuid;
		@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "2")
		private Integer stamp;
		@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "3")
		private Date created;
		@Column(name = "db_date")
		@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "4")
		private Date dbDate;
		private String title;
	}

	private PersonDAO dao;

	@Before
	public void setUp() {
		TestDB.register();
		DBUtils.executeUpdate(TestDB.MYSQL, "drop table if exists t_dao", NONE);
		DBUtils.executeUpdate(TestDB.MYSQL, "create table t_dao(id int primary key, user_name varchar(20), age int, born datetime)", NONE);
		dao = new PersonDAO();
		dao.setConnectionName(TestDB.MYSQL);
		dao.insertObject(new Person(1, "ann", 30));
		dao.insertObject(new Person(2, "bob", 40));
		dao.insertObject(new Person(3, "cid", null));
	}

	/**
	 * Fills a key-only Person through a fresh DAO and returns it, or null when no row has that id.
	 */
	private static Person find(int id) {
		Person p = new Person();
		p.id = id;
		PersonDAO reader = new PersonDAO();
		reader.setConnectionName(TestDB.MYSQL);
		return reader.findObject(p) ? p : null;
	}

	@Test
	public void dbDaoCrud() throws Exception {
		Person ann = find(1);
		assertEquals("ann", ann.userName);
		assertEquals(Integer.valueOf(30), ann.age);
		assertNull(find(3).age);
		assertNull(find(9));
		// Mapping user_name to a property Person lacks is expected to make findObject throw
		// PlatformError.
		PersonDAO unmapped = new PersonDAO() {
			public String[][] getColumnPropertyMap() {
				return new String[][] { { "id", "id" }, { "user_name", "nickName" } };
			}
		};
		unmapped.setConnectionName(TestDB.MYSQL);
		try {
			unmapped.findObject(new Person(1, null, null));
			fail();
		} catch (PlatformError e) {
		}

		Person bob = find(2);
		bob.userName = "bea";
		bob.age = null;
		// A plain update skips null properties: age stays 40 while the name changes.
		dao.updateObject(bob);
		assertEquals("bea", find(2).userName);
		assertEquals(Integer.valueOf(40), find(2).age);

		Person newer = find(2);
		newer.age = 41;
		newer.born = new Date(0);
		// Comparing the old and new objects, the changed age and born are written.
		dao.updateObject(find(2), newer);
		assertEquals(Integer.valueOf(41), find(2).age);
		assertEquals(0, find(2).born.getTime());

		Person fifty = new Person();
		fifty.age = 50;
		// Sets the example's non-null properties, here age 50, on rows matching the clause; only
		// row 3 has no age.
		dao.update(fifty, "where age is null");
		assertEquals(Integer.valueOf(50), find(3).age);

		Connection c = DBUtils.getConnection(TestDB.MYSQL);
		PersonDAO byConnection = new PersonDAO();
		byConnection.setConnection(c);
		// The DAO uses the caller's connection; the delete is expected to be visible after that
		// connection is closed.
		byConnection.deleteObject(new Person(3, null, null));
		c.close();
		assertNull(find(3));
	}

	@Test
	public void dbDaoListsAndBulkDeletes() throws Exception {
		Person forty = new Person();
		forty.age = 40;
		// The example's non-null properties become conditions: age 40 finds only bob.
		List list = dao.findObjectList(forty);
		assertEquals(1, list.size());
		assertEquals("bob", ((Person) list.get(0)).userName);
		try {
			// An example with no property set is expected to be refused.
			dao.findObjectList(new Person());
			fail();
		} catch (PlatformError e) {
		}
		// A bare condition is used as the where clause. age >= 30 matches ann and bob, while cid's
		// null age matches nothing.
		assertEquals(2, dao.findObjectList(Person.class, "age >= ? order by id", new Object[] { 30 }).size());
		// A full select may name only some columns, and the rest stay null. With id > 1 ordered by
		// id, index 1 is cid.
		List selected = dao.findObjectList(Person.class, "select user_name, id from t_dao where id > ? order by id", new Object[] { 1 });
		assertEquals("cid", ((Person) selected.get(1)).userName);
		assertNull(((Person) selected.get(1)).age);
		assertEquals(3, dao.findObjects(Person.class, null, NONE).length);
		// Once the value object class is set, overloads without a class argument build Person
		// objects.
		dao.setValueObjectClass(Person.class);
		assertEquals(3, dao.findObjectList((Object) null).size());
		assertEquals(1, dao.findObjectList("user_name = ?", new Object[] { "ann" }).size());
		assertEquals(3, dao.fetchObjectList(DBUtils.executeQuery(TestDB.MYSQL, "select * from t_dao", NONE)).size());

		Person example = new Person();
		example.userName = "ann";
		// Deletes every row matching the example's non-null properties.
		dao.deleteObjects(example);
		assertNull(find(1));
		dao.deleteObjects("age is null", NONE);
		assertNull(find(3));
		assertNotNull(find(2));
	}

	@Test
	public void changeTrackingWritesOnlyChangedProperties() throws Exception {
		TrackedPerson tracked = new TrackedPerson();
		tracked.id = 1;
		// Loading through findObject is expected to mark no property as changed.
		dao.findObject(tracked);
		assertNull(tracked.getChangedSet());
		dao.updateObject(tracked);
		dao.updateObject(find(1), find(1));
		// born is set outside the DAO, and the tracked update must not overwrite it with the
		// tracked object's null born.
		DBUtils.executeUpdate(TestDB.MYSQL, "update t_dao set born = ? where id = 1", new Object[] { new Date(0) });
		tracked.setUserName("amy");
		tracked.setAge(null);
		// Only userName and age are marked, so only they are written, and age is written as null,
		// unlike in a plain update.
		dao.updateObject(tracked);
		Person row = find(1);
		assertEquals("amy", row.userName);
		assertNull(row.age);
		assertEquals(0, row.born.getTime());

		// The wrapper is a Person that also implements ChangedCheck and records setter calls.
		Person wrapped = (Person) dao.getChangedWrapObject(Person.class);
		assertTrue(wrapped instanceof ChangedCheck);
		wrapped.setId(2);
		dao.findObject(wrapped);
		assertEquals("bob", wrapped.userName);
		// Values loaded by findObject do not count as changes.
		assertFalse(((ChangedCheck) wrapped).getChanged().isChanged("userName"));
		wrapped.setUserName("ben");
		wrapped.setAge(null);
		dao.updateObject(wrapped);
		assertEquals("ben", find(2).userName);
		assertNull(find(2).age);
	}

	@Test
	public void jpaDaoGeneratesIdsFromAnnotations() throws Exception {
		DBUtils.executeUpdate(TestDB.ORACLE, "drop table if exists t_jpa", NONE);
		DBUtils.executeUpdate(TestDB.ORACLE, "drop sequence if exists s_item", NONE);
		// Item ids come from this sequence, so the first insert gets 100.
		DBUtils.executeUpdate(TestDB.ORACLE, "create sequence s_item start with 100", NONE);
		DBUtils.executeUpdate(TestDB.ORACLE, "create table t_jpa(item_id number(10) primary key, guid varchar2(36), raw_guid varchar2(32), "
				+ "stamp number(12), created date, db_date date, title varchar2(20))", NONE);
		JPADAO jpa = new JPADAO(Item.class);
		jpa.setConnectionName(TestDB.ORACLE);
		Item item = new Item();
		item.title = "first";
		jpa.insertObject(item);
		// Each generated field is expected to be filled on insert: the id from s_item, guid with
		// 36 characters, rawGuid as 32 upper-case hex digits, stamp set, and both dates within a
		// minute of now.
		assertEquals(Integer.valueOf(100), item.itemId);
		assertEquals(36, item.guid.length());
		assertTrue(item.rawGuid.matches("[0-9A-F]{32}"));
		assertNotNull(item.stamp);
		assertTrue(Math.abs(item.created.getTime() - System.currentTimeMillis()) < 60000);
		assertTrue(Math.abs(item.dbDate.getTime() - System.currentTimeMillis()) < 60000);

		Item found = new Item();
		found.itemId = 100;
		// Found by the @Id field, stored as item_id.
		assertTrue(jpa.findObject(found));
		assertEquals(item.guid, found.guid);
		assertEquals("first", found.title);
		found.title = "renamed";
		jpa.updateObject(found);
		Item second = new Item();
		jpa.insertObject(second);
		// The sequence gives 101 to the next insert.
		assertEquals(Integer.valueOf(101), second.itemId);
		assertEquals("renamed", DBUtils.queryForScalar(TestDB.ORACLE, "select title from t_jpa where item_id = 100", null, 1));
		jpa.deleteObject(found);
		// Deleting the first item leaves only the second.
		assertEquals(1, DBUtils.queryForMapList(TestDB.ORACLE, "select * from t_jpa", null).size());
	}

	public static class PersonXmlDAO extends XMLDAO {
		public PersonXmlDAO(String file, String path) {
			// parse runs in the constructor, so an existing file is loaded before any query and a
			// malformed one makes construction fail.
			super(file, path, "person");
			setValueObjectClass(Person.class);
			parse();
		}

		public String[] getPrimeKeys() {
			return new String[] { "id" };
		}

		public String[][] getColumnPropertyMap() {
			// The XML name "name" holds userName.
			return new String[][] { { "id", "id" }, { "name", "userName" }, { "age", "age" } };
		}
	}

	@Test
	public void xmlDaoRoundTripsThroughItsFile() throws Exception {
		// The file does not exist yet, so the DAO starts empty.
		File file = new File(Files.createTempDirectory("xmldao").toFile(), "people.xml");
		PersonXmlDAO xml = new PersonXmlDAO(file.getPath(), "root/people");
		xml.insertObject(new Person(1, "ann", 30));
		xml.insertObject(new Person(2, "bob", 40));
		xml.insertObject(new Person(3, "cid", 40));
		xml.insertObject(new Person(4, "dan", null));
		Person bob = new Person();
		bob.id = 2;
		assertTrue(xml.findObject(bob));
		assertEquals("bob", bob.userName);
		assertFalse(xml.findObject(new Person(9, null, null)));
		// Updating a missing id is expected to add nothing; the saved file later holds two people.
		xml.updateObject(new Person(9, "nobody", null));
		bob.userName = "bea";
		xml.updateObject(bob);
		xml.deleteObject(new Person(1, null, null));
		// The condition names columns that are matched, in order, against the values; bea and cid
		// are both 40.
		assertEquals(2, xml.findObjectList(Person.class, "age", new Object[] { 40 }).size());
		Person example = new Person();
		example.userName = "bea";
		assertEquals(Integer.valueOf(40), ((Person) xml.findObjectList(example).get(0)).age);
		// Deletes cid only, since name cid and age 40 must both match.
		xml.deleteObjects("name,age", new Object[] { "cid", 40 });
		// Changes stay in memory until saved.
		xml.saveXMLFile();

		// A fresh DAO reads the saved file back in insertion order: bea aged 40, then dan with no
		// age.
		List saved = new PersonXmlDAO(file.getPath(), "root/people").findObjectList(Person.class, null, null);
		assertEquals(2, saved.size());
		assertEquals("bea", ((Person) saved.get(0)).userName);
		assertEquals(Integer.valueOf(40), ((Person) saved.get(0)).age);
		assertEquals("dan", ((Person) saved.get(1)).userName);
		assertNull(((Person) saved.get(1)).age);

		File stars = new File(file.getParentFile(), "stars.xml");
		// A path with a leading slash is accepted too.
		PersonXmlDAO absolute = new PersonXmlDAO(stars.getPath(), "/catalog/stars");
		absolute.insertObject(new Person(1, "vega", 1));
		absolute.insertObject(new Person(2, "deneb", 2));
		absolute.saveXMLFile();
		assertEquals(2, new PersonXmlDAO(stars.getPath(), "/catalog/stars").findObjectList(Person.class, null, null).size());

		// Unclosed XML is expected to make construction fail with PlatformError.
		Files.write(stars.toPath(), "<catalog><stars>".getBytes("UTF-8"));
		try {
			new PersonXmlDAO(stars.getPath(), "/catalog/stars");
			fail();
		} catch (PlatformError e) {
		}
	}

	@Test
	public void idAutoGenterGivesIncreasingIds() throws Exception {
		final IdAutoGenter gen = new IdAutoGenter();
		long last = gen.nextId();
		for (int i = 0; i < 100; i++) {
			long next = gen.nextId();
			// Each id must exceed the previous one.
			assertTrue(next > last);
			last = next;
		}
		long host = InetAddress.getLocalHost().getAddress()[3] & 0xFF;
		// The top 24 bits hold the amber_udp_process_Id property shifted left by 8, plus the last
		// octet of the local address. A property of 5 and an octet of 10 give 5 * 256 + 10 = 1290.
		assertEquals((Long.parseLong(System.getProperty("amber_udp_process_Id")) << 8) + host, last >>> 40);

		final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 30000; i++) {
						ids.add(gen.nextId());
					}
				}
			};
			threads[t].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		// 60000 distinct ids from two threads means no id was handed out twice.
		assertEquals(60000, ids.size());
		// the counter stays below the seed
		for (int i = 0; i < 70000; i++) {
			// 70000 calls exceed the 65536 values of 16 bits, yet bits 16 and up must not change,
			// so the low part wraps instead of carrying upward.
			assertEquals(last >>> 16, gen.nextId() >>> 16);
		}
	}
}
