/*
 * JUnit 3 tests for DBLayer, run against the "Test" configuration loaded from
 * /properties/j2ee-app.xml. Most tests first call prepData3, which rebuilds test_table through the
 * "TestPool" pool. They then query the table through one of DBLayer's query methods and check row
 * counts and values against that known data. The getDBLayer helper does not register the
 * configuration itself, so tests that use it rely on prepData3 having done so first. One test
 * instead checks that DBLayerConfiguration rejects a document that declares a newer version.
 */
package net.za.pwnconsulting.dblayer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.dblayer.query.DBQueryLayerException;
import net.za.pwnconsulting.dblayer.query.SQLQueryCallback;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

public class DBLayerTest extends TestCase {

	public DBLayerTest(String s) throws ConfigurationException {
		super(s);
	}

	/**
	 * Registers the "Test" configuration, then returns the DBDataCache bean from that
	 * configuration's DBLayer bean factory.
	 */
	DBDataCache getBasicDBDataCache() throws ConfigurationException, BeanFactoryException, ApplicationContextLocatorException {

		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");

		return (DBDataCache) new ApplicationContextLocator().getApplicationContext().getDBLayerBeanFactory("Test").getBean(DBDataCache.class);
	}

	/**
	 * Empties test_table and inserts 205 rows: alpha 0 to 198 with beta "Something", three rows
	 * with null alpha, and the rows (1222, "BBB"), (11122, null) and (2, "AAA"). alpha 2 therefore
	 * occurs twice, which testQueryDatabaseScalar relies on, and every expected value below is
	 * derived from this exact set.
	 */
	private void prepData3() throws DBLayerException {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");

		vDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");

		for (int i = 0; i < 199; i++) {
			vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[] { new Integer(i), "Something", new Double(3453434) },
					false), "TestPool");
		}

		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[] { null, "Something", new Double(345333434) }, false),
				"TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[] { null, null, new Double(3453434) }, false), "TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[] { null, "AAA", new Double(345322434) }, false),
				"TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[] { new Integer(1222), "BBB", new Double(34534434) }, false),
				"TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[] { new Integer(11122), null, new Double(34513434) }, false),
				"TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[] { new Integer(2), "AAA", new Double(4.0) }, false),
				"TestPool");

	}

	public void testDBLayerSimpleQuery() throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
		prepData3();

		List vRes = vDBLayer.queryDatabase("select count(*) as cnt from test_table", null, "TestPool");
		assertEquals(1, vRes.size());
		// count(*) comes back as a Long inside a row map keyed by the column alias.
		assertEquals(205, ((Long) ((Map) vRes.get(0)).get("cnt")).intValue());
	}

	public void testDBLayerSimpleQueryAndWait() throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
		prepData3();

		List vRes = vDBLayer.queryDatabase("select * from test_table", null, "TestPool");
		assertEquals(205, vRes.size());
		// Each row is a HashMap with one entry per column of test_table, three in all.
		assertEquals(3, ((HashMap) (vRes.get(0))).keySet().size());
	}

	public void testQueryDatabasePrepared() throws DBLayerException {
		prepData3();
		// Only the (1222, "BBB") row matches.
		List vRes = getDBLayer().queryDatabasePrepared("select beta from test_table where alpha = ?", new Object[] { new Integer(1222) }, "TestPool");
		assertEquals(1, vRes.size());
		assertEquals("BBB", ((Map) vRes.get(0)).get("beta"));
	}

	public void testQueryDatabaseScalar() throws DBLayerException {
		prepData3();
		DBLayer vDBLayer = getDBLayer();
		assertEquals("BBB", vDBLayer.queryDatabaseScalar("select beta from test_table where alpha = ?", new Object[] { new Integer(1222) }, "TestPool"));
		// No row matches, and the scalar query yields null rather than an error.
		assertNull(vDBLayer.queryDatabaseScalar("select beta from test_table where alpha = -1", null, "TestPool"));
		try {
			// alpha = 2 matches both the loop row and the "AAA" row, and two rows make the scalar
			// call throw.
			vDBLayer.queryDatabaseScalar("select beta from test_table where alpha = 2", null, "TestPool");
			fail("More than one row is an error");
		} catch (DBQueryLayerException e) {
			assertTrue(e.getMessage().indexOf("vector data") != -1);
		}
	}

	public void testQueryDatabaseUsingIn() throws DBLayerException {
		prepData3();
		DBLayer vDBLayer = getDBLayer();
		// The expected count assumes the empty "()" is filled with the in-list values 2 and 3. Of
		// the rows with beta "AAA" (null alpha and alpha 2), only alpha 2 qualifies, giving one
		// row.
		List vRes = vDBLayer.queryDatabaseUsingIn("select alpha from test_table where beta = ? and alpha in ()", new Object[] { "AAA" },
				new Object[] { new Integer(2), new Integer(3) }, "TestPool");
		assertEquals(1, vRes.size());
		// Only alpha 1222 has beta "BBB" and no row has "CCC", so the scalar is 1222.
		assertEquals(new Integer(1222), vDBLayer.queryDatabaseScalarUsingIn("select alpha from test_table where beta in ()", null, new Object[] { "BBB", "CCC" }, "TestPool"));
	}

	public void testQueryDatabaseUsingCallback() throws DBLayerException {
		prepData3();
		final List vBetas = new ArrayList();
		// The rows with alpha above 1000 are 1222 and 11122 in that order, so handleRow adds "BBB"
		// and then null (the 11122 row has no beta). The expected list also requires finalisation
		// to run once, after the last row.
		getDBLayer().queryDatabaseUsingCallback("select beta from test_table where alpha > ? order by alpha", new Object[] { new Integer(1000) }, "TestPool",
				new SQLQueryCallback() {
					public void handleRow(ResultSet pRow) throws SQLException {
						vBetas.add(pRow.getString("beta"));
					}

					public void finalisation() {
						vBetas.add("finalised");
					}
				});
		assertEquals(Arrays.asList(new Object[] { "BBB", null, "finalised" }), vBetas);
	}

	public void testPoolAlias() throws DBLayerException {
		prepData3();
		// TestAlias must reach the same table as TestPool, since it sees all 205 rows.
		assertEquals(new Long(205), getDBLayer().queryDatabaseScalar("select count(*) from test_table", null, "TestAlias"));
		try {
			getDBLayer().queryDatabase("select count(*) from test_table", null, "NoSuchPool");
			fail("An unknown pool is refused");
		} catch (DBQueryLayerException e) {
			// The error message must name the unknown pool.
			assertTrue(e.getMessage().indexOf("NoSuchPool") != -1);
		}
	}

	public void testNewerConfigurationIsRefused() {
		try {
			new DBLayerConfiguration(new BasicConfiguration("/properties/j2ee-app-newer.xml"));
			fail("A newer dblayer document is refused");
		} catch (ConfigurationException e) {
			// Passing the message as the first argument shows the actual text if the check fails.
			assertTrue(e.getMessage(), e.getMessage().indexOf("newer version [2.1]") != -1);
		}
	}

	/**
	 * Only looks the DBLayer up; the "Test" configuration must already be registered, as prepData3
	 * does.
	 */
	private DBLayer getDBLayer() {
		return new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
	}

	public static Test suite() {
		return new TestSuite(DBLayerTest.class);
	}

}
