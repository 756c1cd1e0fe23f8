/*
 * Tests a DBDataCache, fetched from the bean factory of the "Test" configuration, against the
 * database pool "TestPool". Each test rebuilds test_table with a prep helper and clears the cache.
 * It then runs SQL through the cache and checks row counts, column values and error messages. The
 * shared mDBLayer field is set when the instance is built and writes straight to the database. The
 * tests expect the cache to keep returning rows it already loaded until invalidateAllCaches or
 * invalidateSpecificCaches is called. checkIfEquals compares returned rows with hand-built maps of
 * expected column values.
 */
package net.za.pwnconsulting.dblayer.cache;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.DBLayerException;
import net.za.pwnconsulting.dblayer.cache.parser.BasicSQLCacheParser;
import net.za.pwnconsulting.dblayer.cache.parser.FromTable;
import net.za.pwnconsulting.dblayer.cache.parser.InvalidOrUnsupportedSQLSyntaxException;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.exceptions.NoMatchFoundException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

/**
 * JUnit 3 style test case: the runner builds one instance per test method through the String
 * constructor, and suite() collects every public test method by reflection.
 */
public class BasicDBDataCacheTest extends TestCase {

    /**
     * Direct database access that bypasses the cache; assigned only inside getBasicDBDataCache and
     * used by the prep helpers and by tests that query the cache owned by the layer or compare
     * against an uncached query.
     */
    private DBLayer mDBLayer;

    /**
     * Calls getBasicDBDataCache only for its side effects and drops the returned cache; this
     * registers the "Test" configuration and sets mDBLayer before any test or prep helper runs, so
     * tests that never call getBasicDBDataCache themselves still have a layer.
     */
    public BasicDBDataCacheTest(String s) throws ApplicationContextLocatorException, BeanFactoryException, ConfigurationException {
        super(s);
        getBasicDBDataCache();
    }

    /**
     * Adds rows on top of the current data without deleting anything: alpha 10, alpha 22 and a row
     * of all nulls. After prepData, rows with alpha > 5 rise from one (alpha 6) to three (6, 10,
     * 22). The caching tests rely on this change staying invisible until the cache is invalidated.
     */
    private void addData() throws DBLayerException {
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(10), "Something", new Double(3453434)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(22), "Other", new Double(334)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{null, null, null}, false), "TestPool");
    }

    /**
     * Base data set of four rows: (6, Something, 3453434), (2, Other, 334), an all-null row, and
     * (-34324, Cat, 3.54). The aggregate, LIKE and BETWEEN tests work out their expected numbers
     * from exactly these values.
     */
    private void prepData() throws DBLayerException {
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(6), "Something", new Double(3453434)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(2), "Other", new Double(334)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{null, null, null}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(-34324), "Cat", new Double(3.54)}, false), "TestPool");
    }

    /**
     * Fills test_table with 2005 rows whose alpha runs from 0 to 2004, for the test that expects
     * the cache to refuse a table with too many entries.
     */
    private void prepData3() throws DBLayerException {
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
        for (int i = 0; i < 2005; i++) {
            mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                    new Object[]{new Integer(i), "Something", new Double(3453434)}, false), "TestPool");
        }
    }

    /**
     * Same four test_table rows as prepData, plus two rows in test_table2 that share alpha 6.
     * test_table2 is not cleared here, so its row count depends on what earlier runs left behind.
     * The table alias test relies only on its first row having an alpha2 column.
     */
    private void prepData2() throws DBLayerException {
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(6), "Something", new Double(3453434)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(2), "Other", new Double(334)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{null, null, null}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(-34324), "Cat", new Double(3.54)}, false), "TestPool");

        mDBLayer.submitTransaction(new SQLStatement("insert into test_table2 values (?,?,?)",
                new Object[]{new Integer(6), "Something", new Double(3453434)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table2 values (?,?,?)",
                new Object[]{new Integer(6), "Something2", new Double(3453434)}, false), "TestPool");
    }

    /**
     * Five rows built so that alpha repeats. The alpha values are 6, 2, null, 6 and 6, which gives
     * three distinct values if null counts as one. The (alpha, beta) pairs are (6, Something), (2,
     * Other), (null, null), (6, Other) and (6, Something), which gives four distinct pairs. The
     * alpha values sum to 6 + 2 + 6 + 6 = 20.
     */
    private void prepDuplicateData() throws DBLayerException {
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(6), "Something", new Double(3453434)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(2), "Other", new Double(334)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{null, null, null}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(6), "Other", new Double(3.54)}, false), "TestPool");
        mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(6), "Something", new Double(3.54)}, false), "TestPool");
    }

    /**
     * Registers "/properties/j2ee-app.xml" under the name "Test", stores that configuration's
     * DBLayer in mDBLayer, and returns the DBDataCache bean from the same configuration's bean
     * factory. Callers get the cache as declared in configuration; the specific-cache and alias
     * tests instead use the cache held by the layer itself.
     */
    DBDataCache getBasicDBDataCache() throws ConfigurationException, BeanFactoryException,
            ApplicationContextLocatorException {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        mDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        DBDataCache vBD = (DBDataCache) new ApplicationContextLocator().getApplicationContext().getDBLayerBeanFactory(
                "Test").getBean(DBDataCache.class);
        return vBD;
    }

    public void testBasicDBDataCacheInitialWhere() throws InvalidOrUnsupportedSQLSyntaxException, NoMatchFoundException,
            ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException,
            CacheMissException {
        // The data is loaded before the first cached query, so the cache is filled from prepData's
        // rows whether invalidation comes before or after the prep step, as long as no query runs
        // in between.
        prepData();
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        String vSQL = "select alpha,beta, gamma from test_table where alpha > ?";
        // Of 6, 2, null and -34324, only 6 is greater than 5, so one row.
        List vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
        assertEquals(1, vRes.size());
        // Exactly one row has a null beta, so IS NULL finds one and IS NOT NULL finds the other
        // three.
        assertEquals(1, vBD.queryDatabase("select * from test_table where beta IS NULL", null, "TestPool").size());
        assertEquals(3, vBD.queryDatabase("select * from test_table where beta IS NOT NULL", null, "TestPool").size());
    }

    public void testBasicDBDataCacheComplex() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        // Invalidating before prepData works too, because prepData writes through mDBLayer and the
        // cache is filled only by the first queryDatabase call that follows.
        vBD.invalidateAllCaches("TestPool");
        prepData();
        String vSQL =
                "select alpha,gamma from test_table where alpha < ? and gamma " +
                "between ? and ?";
        // alpha < 5 keeps 2 and -34324; gamma between 300 and 400 then keeps only the row with
        // gamma 334, whose beta is "Other".
        List vData = vBD.queryDatabase(vSQL, new Object[]{new Integer(5),
            new Double(300), new Double(400)}, "TestPool");
        System.out.println(">>>>>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 1 entry", vData.size() == 1);
        assertTrue("List entry has a beta field with name \"Other\"", ((Map) vData.get(0)).get("beta").equals("Other"));
        // alpha not between 0 and 5 keeps 6 and -34324. The null row fails both the test and its
        // negation, and 2 lies inside the range, so the count is 2.
        assertEquals(2, vBD.queryDatabase("select * from test_table where alpha not between ? and ?", new Object[]{new Integer(0),
            new Integer(5)}, "TestPool").size());
    }

    public void testBasicDBDataCacheComplex2() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData();
        String vSQL =
                "select alpha from test_table where alpha = ? and gamma  " +
                "not in (4,5,8) and beta like ?";
        // Only the row with alpha -34324 matches: its gamma 3.54 is not 4, 5 or 8, and "Cat"
        // matches the pattern "Ca%".
        List vData = vBD.queryDatabase(vSQL, new Object[]{new Integer(-34324),
            "Ca%"}, "TestPool");
        System.out.println(">>>>>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 1 entry", vData.size() == 1);
        assertTrue("List entry has a beta field with name \"Cat\"", ((Map) vData.get(0)).get("beta").equals("Cat"));
    }

    public void testBasicDBDataCacheLike() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            ConfigurationException, DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData();
        String vSQL = "select * from test_table where beta like ?";
        // "%at" matches only "Cat"; "%th%" matches "Something" and "Other"; a pattern with no
        // wildcard behaves like equality; and of the non-null betas, only "Cat" lacks an "e", so
        // NOT LIKE "%e%" returns one row.
        assertEquals(1, vBD.queryDatabase(vSQL, new Object[]{"%at"}, "TestPool").size());
        assertEquals(2, vBD.queryDatabase(vSQL, new Object[]{"%th%"}, "TestPool").size());
        assertEquals(1, vBD.queryDatabase(vSQL, new Object[]{"Other"}, "TestPool").size());
        assertEquals(1, vBD.queryDatabase("select * from test_table where beta not like ?", new Object[]{"%e%"}, "TestPool").size());
    }

    public void testBasicDBDataCacheComplex3() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData();
        String vSQL =
                "select alpha from test_table where alpha = ? and gamma  " +
                "not in (4,5,8) and beta like ? or beta is not null";
        // AND binds tighter than OR, so the WHERE reads (alpha = -34324 and gamma not in (...) and
        // beta like 'Ca%') or beta is not null. That picks Cat, Something and Other, three rows.
        // The asserts below also fix the order -34324, 6, 2.
        List vData = vBD.queryDatabase(vSQL, new Object[]{new Integer(-34324),
            "Ca%"}, "TestPool");
        System.out.println(">>>>>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 3 entries failed, it contains ["
                + vData.size() + "]", vData.size() == 3);
        assertTrue(((Map) vData.get(0)).get("alpha").equals(new Integer(-34324)));
        assertTrue(((Map) vData.get(1)).get("alpha").equals(new Integer(6)));
        assertTrue(((Map) vData.get(2)).get("alpha").equals(new Integer(2)));
    }

    public void testBasicDBDataCacheAverage() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData();
        String vSQL = "select avg(alpha) from test_table";
        // Each aggregate result comes back as a single row whose map key is the expression text as
        // written, here "avg(alpha)".
        List vData = vBD.queryDatabase(vSQL, null, "TestPool");
        System.out.println(">>>>>Cac" + vData.toString() + "<<<<<<");
        assertTrue("List contains 1 entry", vData.size() == 1);
        // The expected average skips the null alpha: (6 + 2 - 34324) / 3 = -34316 / 3, rounded
        // half-up to 17 decimal places. compareTo ignores scale, so a result with a different
        // number of decimals still passes as long as the value is equal.
        assertTrue("List average value of ",
                new BigDecimal((-34316D)).divide(new BigDecimal(3D),
                17, BigDecimal.ROUND_HALF_UP).compareTo(((BigDecimal) ((Map) vData.
                get(0)).get("avg(alpha)"))) == 0);
    }

    public void testBasicDBDataCacheAverageAs() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData();
        String vSQL = "select avg(alpha) as average from test_table";
        // fail throws an AssertionFailedError, which the catch below does not trap, so the test
        // fails if the aliased query is accepted. The test passes only if the cache rejects "as"
        // with a message about aliasing.
        try {
            vBD.queryDatabase(vSQL, null, "TestPool");
            fail("Aliasing is refused");
        } catch (InvalidOrUnsupportedSQLSyntaxException e) {
            assertTrue(e.getMessage().indexOf("Aliasing is not yet supported") != -1);
        }
    }

    public void testBasicDBDataCacheColOpAll() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData();
        String vSQL =
                "select count(*),avg(alpha),sum(alpha),sum(beta),sum(gamma),count(beta)," +
                "min(alpha),min(beta),max(alpha),max(beta) from test_table";
        // Summing the text column beta is expected to be rejected. The assert sits in the catch,
        // so it checks the message only if the exception is thrown; if the query succeeds, its
        // result is just printed.
        try {
            List vData = vBD.queryDatabase(vSQL, null, "TestPool");
            System.out.println(">>>>>Cac" + vData.toString() + "<<<<<<");
        } catch (InvalidOrUnsupportedSQLSyntaxException e) {
            assertTrue(e.getMessage()
                    .indexOf("Cannot determine the average or sum of a non numeric value") != -1);
        }

        vSQL =
                "select count(*),avg(alpha),sum(alpha),sum(gamma),count(beta)," +
                "min(alpha),min(beta),max(alpha),max(beta) from test_table";
        // Nine expressions are selected, so the single row's map must hold nine keys. With
        // prepData's rows: count(*) = 4, count(beta) = 3 (the null beta is skipped), min and max
        // alpha = -34324 and 6, and min and max beta compare as strings, Cat < Other < Something.
        List vData = vBD.queryDatabase(vSQL, null, "TestPool");
        System.out.println(">>>>>Cac" + vData.toString() + "<<<<<<");
        assertTrue("List contains 1 entry", vData.size() == 1);
        assertTrue("Map contains 9 entries", ((Map) vData.get(0)).size() == 9);
        Map vMap = (Map) vData.get(0);
        // count results are read back as Long, sums and averages as BigDecimal, and min and max as
        // the column's own type, Integer or String. A different result type would fail with a
        // ClassCastException.
        assertTrue("count(*) = 4", ((Long) vMap.get("count(*)")).intValue() == 4);
        assertTrue("avg(alpha) = "
                + new BigDecimal((-34316D)).divide(new BigDecimal(3D),
                17, BigDecimal.ROUND_HALF_UP).toString(), new BigDecimal((-34316D)).
                divide(new BigDecimal(3D), 17, BigDecimal.ROUND_HALF_UP).compareTo(
                (BigDecimal) vMap.get("avg(alpha)")) == 0);
        assertTrue("sum(alpha) = -34316", ((BigDecimal) vMap.get("sum(alpha)")).
                longValue() == -34316L);
        // 3453434 + 334 + 3.54 = 3453771.54. new BigDecimal(double) carries the double's exact
        // binary value, so both sides are rounded half-up to 8 decimals before comparing.
        assertTrue("sum(gamma) = 3453771.54",
                new BigDecimal(3453771.54D).setScale(8,
                BigDecimal.ROUND_HALF_UP).compareTo(
                ((BigDecimal) vMap.get("sum(gamma)")).setScale(8,
                BigDecimal.ROUND_HALF_UP)) == 0);
        assertTrue("count(beta) = 3", ((Long) vMap.get("count(beta)")).intValue() == 3);
        assertTrue("min(alpha) = -34324", ((Integer) vMap.get("min(alpha)")).
                intValue() == -34324);
        assertTrue("min(beta) = Cat", ((String) vMap.get("min(beta)")).equals(
                "Cat"));
        assertTrue("max(alpha) = 6", ((Integer) vMap.get("max(alpha)")).intValue() == 6);
        assertTrue("max(beta) = Something", ((String) vMap.get("max(beta)")).
                equals("Something"));
    }

    public void testBasicDBDataCacheDistinct1() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepDuplicateData();
        String vSQL = "select alpha from test_table";
        // Without DISTINCT, all five rows come back, duplicates included.
        List vData = vBD.queryDatabase(vSQL, null, "TestPool");
        System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 5 entries", vData.size() == 5);
        vSQL = "select distinct alpha from test_table";
        // DISTINCT over alpha leaves 6, 2 and null, so the null alpha counts as one distinct
        // value.
        vData = vBD.queryDatabase(vSQL, null, "TestPool");
        System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 3 entries", vData.size() == 3);
    }

    public void testBasicDBDataCacheDistinct2() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepDuplicateData();
        String vSQL = "select alpha,beta from test_table";
        List vData = vBD.queryDatabase(vSQL, null, "TestPool");
        System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 5 entries", vData.size() == 5);
        vSQL = "select distinct alpha,beta from test_table";
        // Of the five (alpha, beta) pairs, (6, Something) appears twice, so DISTINCT leaves four.
        vData = vBD.queryDatabase(vSQL, null, "TestPool");
        System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 4 entries", vData.size() == 4);
    }

    public void testBasicDBDataCacheDistinct3() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepDuplicateData();
        String vSQL = "select sum(alpha) from test_table";
        List vData = vBD.queryDatabase(vSQL, null, "TestPool");
        System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 1 entry", vData.size() == 1);
        // Nulls are skipped, so the sum is 6 + 2 + 6 + 6 = 20.
        assertTrue("sum(alpha) = 20", ((BigDecimal) ((Map) vData.get(0)).get(
                "sum(alpha)")).compareTo(new BigDecimal(20D)) == 0);
        vSQL = "select distinct sum(alpha) from test_table";
        // An aggregate without GROUP BY gives one row, so DISTINCT leaves both the row count and
        // the value unchanged.
        vData = vBD.queryDatabase(vSQL, null, "TestPool");
        System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
        assertTrue("List contains 1 entry", vData.size() == 1);
        assertTrue("sum(alpha) = 20", ((BigDecimal) ((Map) vData.get(0)).get(
                "sum(alpha)")).compareTo(new BigDecimal(20D)) == 0);
    }

    public void testBasicDBDataCacheWhereAndJoin() throws InvalidOrUnsupportedSQLSyntaxException, NoMatchFoundException,
            ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException,
            CacheMissException {
        prepData2();
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        // A comma-separated FROM list is a join, which the cache refuses with a message saying
        // joins are not supported; fail is outside the catch, so accepting the query fails the
        // test.
        String vSQL = "select * from test_table, test_table2 where alpha = alpha2 and alpha > ?";
        try {
            vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
            fail("Joins are refused");
        } catch (InvalidOrUnsupportedSQLSyntaxException e) {
            assertTrue(e.getMessage().indexOf("Currently joins are not supported") != -1);
        }
        // Explicit JOIN syntax is checked at the parser level only: BasicSQLCacheParser reports
        // the join type on the first FromTable, inner for a plain JOIN and right outer for RIGHT
        // OUTER JOIN.
        assertEquals(FromTable.JOIN_TYPE_INNER_JOIN, ((FromTable) new BasicSQLCacheParser().parseSQLSelect(
                "select * from test_table join test_table2 on alpha = alpha2").getFromTables().get(0)).getJoinType());
        assertEquals(FromTable.JOIN_TYPE_RIGHT_OUTER_JOIN, ((FromTable) new BasicSQLCacheParser().parseSQLSelect(
                "select * from test_table right outer join test_table2 on alpha = alpha2").getFromTables().get(0)).getJoinType());
    }

    public void testBasicDBDataCacheWhereAndEnsureCaching() throws InvalidOrUnsupportedSQLSyntaxException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException, CacheMissException {
        prepData();
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        String vSQL = "select * from test_table where alpha > ?";
        // This first query fills the cache for test_table from prepData's rows, where only alpha 6
        // passes alpha > 5.
        List vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
        assertEquals(1, vRes.size());
        // addData writes through mDBLayer and bypasses the cache, so the database now has three
        // rows with alpha > 5 while the cached copy still has one.
        addData();
        vSQL = "select alpha, beta, gamma from test_table where alpha > ?";
        // A different column list over the same table and condition still returns one row. The
        // test expects it to be served from the rows cached by the select-star query rather than
        // read again.
        vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
        assertEquals(1, vRes.size());
        // After a full invalidation the next query reloads the table, so the rows from addData
        // (alpha 10 and 22) appear along with 6, giving 3.
        vBD.invalidateAllCaches("TestPool");
        vSQL = "select * from test_table where alpha > ?";
        vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
        assertEquals(3, vRes.size());
    }

    public void testBasicDBDataCacheInvalidateSpecificCaches() throws InvalidOrUnsupportedSQLSyntaxException,
            ConfigurationException, DBLayerException, CacheMissException {
        prepData();
        // Uses the cache held by mDBLayer instead of the bean-factory lookup, and only works
        // because the constructor has already set mDBLayer.
        DBDataCache vBD = mDBLayer.getDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        String vSQL = "select * from test_table where alpha > ?";
        assertEquals(1, vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool").size());
        addData();
        // Invalidating a different table must leave test_table's cached rows in place, so the
        // count stays at 1 even though the database now holds three matches.
        vBD.invalidateSpecificCaches("test_table2", "TestPool");
        assertEquals(1, vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool").size());
        // Invalidating test_table by name makes the next query reload it, bringing the count up to
        // 3.
        vBD.invalidateSpecificCaches("test_table", "TestPool");
        assertEquals(3, vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool").size());
    }

    public void testBasicDBDataCacheTableAlias() throws InvalidOrUnsupportedSQLSyntaxException,
            ConfigurationException, DBLayerException, CacheMissException {
        prepData2();
        DBDataCache vBD = mDBLayer.getDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        // A table alias is accepted, and the rows come from the aliased table: prepData2 leaves
        // four rows in test_table.
        assertEquals(4, vBD.queryDatabase("select * from test_table t", null, "TestPool").size());
        // The first row of test_table2 must carry an alpha2 key, so the cache keeps each table's
        // own column names.
        assertTrue(((Map) vBD.queryDatabase("select * from test_table2 t", null, "TestPool").get(0)).containsKey("alpha2"));
        addData();
        vBD.invalidateSpecificCaches("test_table", "TestPool");
        // prepData2's four rows plus addData's three make seven, once test_table's cache is
        // dropped.
        assertEquals(7, vBD.queryDatabase("select * from test_table t", null, "TestPool").size());
    }

    public void testBasicDBDataTooManyEntries() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException,
            DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData3();
        // Loading the 2005 rows from prepData3 may raise CacheMissException; if it does, the
        // message must mention exceeding a maximum. If the query succeeds, no assert runs.
        try {
            String vSQL = "select count(*) from test_table";
            vBD.queryDatabase(vSQL, null, "TestPool");
        } catch (CacheMissException e) {
            assertTrue(e.getMessage().indexOf("more than the maximum") != -1);
        }
    }

    public void testBasicDBDataCacheWhereWithIn() throws InvalidOrUnsupportedSQLSyntaxException, NoMatchFoundException,
            ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException,
            CacheMissException {
        prepData();
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        String vSQL = "select * from test_table where alpha in (?,?)";
        // alpha in (6, 2) matches the two rows with those values; the null and -34324 rows do not
        // match.
        List vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(6), new Integer(2)}, "TestPool");
        assertEquals(2, vRes.size());
        vSQL = "select * from test_table where alpha in (?,?)";
        // The same SQL and parameters again, after the first call has filled the cache, must give
        // the same two rows.
        vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(6), new Integer(2)}, "TestPool");
        assertEquals(2, vRes.size());
        // Literal values in the IN list must give the same result as bound parameters.
        assertEquals(2, vBD.queryDatabase("select * from test_table where alpha in (6, 2)", null, "TestPool").size());
    }

    /**
     * Builds its own DBLayer from the "Test" configuration instead of using mDBLayer. It creates
     * 15 rows: alpha 0 to 8 with beta "Something" and gamma 3453434, then (null, Something,
     * 345333434), (null, null, 3453434), (null, AAA, 345322434), (1222, BBB, 34534434), (11122,
     * null, 34513434) and (2, AAA, 4).
     */
    private void prepData10() throws DBLayerException {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        vDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
        for (int i = 0; i < 9; i++) {
            vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                    new Object[]{new Integer(i), "Something", new Double(3453434)}, false), "TestPool");
        }
        vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{null, "Something", new Double(345333434)}, false), "TestPool");
        vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{null, null, new Double(3453434)}, false), "TestPool");
        vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{null, "AAA", new Double(345322434)}, false), "TestPool");
        vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(1222), "BBB", new Double(34534434)}, false), "TestPool");
        vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(11122), null, new Double(34513434)}, false), "TestPool");
        vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)",
                new Object[]{new Integer(2), "AAA", new Double(4)}, false), "TestPool");
    }

    public void testDBLayerCachedQuery() throws ApplicationContextLocatorException, ConfigurationException,
            DBLayerException {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData10();
        // queryDatabaseCached goes through the DBLayer. Each row must be a HashMap with the three
        // columns alpha, beta and gamma, and all 15 rows of prepData10 come back.
        List vRes = vDBLayer.queryDatabaseCached("select * from test_table", null, "TestPool");
        assertEquals(15, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        // Extra spaces and, below, a newline between tokens must not change the result: each
        // spelling still returns all 15 rows.
        vRes = vDBLayer.queryDatabaseCached("select *  from  test_table", null, "TestPool");
        assertEquals(15, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        vRes = vDBLayer.queryDatabaseCached("select *  from  test_table", null, "TestPool");
        assertEquals(15, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        assertEquals(15, vDBLayer.queryDatabaseCached("select *\nfrom test_table", null, "TestPool").size());
    }

    public void testDBLayerCachedQueryOR() throws ApplicationContextLocatorException, ConfigurationException,
            DBLayerException {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData10();
        // The first group matches alpha 1, a null alpha, or alpha 2; the second keeps beta 'AAA'
        // or a null beta. Alpha 1 and the loop's alpha 2 both have "Something", so they drop out.
        // That leaves (null, AAA), (null, null) and (2, AAA, 4).
        List vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "(alpha = 1 or alpha is null or alpha = 2) and (beta = 'AAA' or beta is null)",
                null, "TestPool");
        System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
        assertEquals(3, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        Map[] vRequiredRes = new HashMap[3];
        vRequiredRes[0] = new HashMap();
        vRequiredRes[0].put("alpha", null);
        vRequiredRes[0].put("beta", "AAA");
        vRequiredRes[0].put("gamma", new Double(345322434));
        vRequiredRes[1] = new HashMap();
        vRequiredRes[1].put("alpha", null);
        vRequiredRes[1].put("beta", null);
        vRequiredRes[1].put("gamma", new Double(3453434));
        vRequiredRes[2] = new HashMap();
        vRequiredRes[2].put("alpha", new Integer(2));
        vRequiredRes[2].put("beta", "AAA");
        vRequiredRes[2].put("gamma", new Double(4));
        // Each returned row matches exactly one expected map, so the pair count equals the number
        // of expected rows.
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
        vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "(alpha = 1 or alpha is null or alpha = 2) and (beta = 'AAA' or beta is null)",
                null, "TestPool");
        assertEquals(3, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
        // Listing the three columns explicitly must give the same rows as select star.
        vRes = vDBLayer.queryDatabaseCached(
                "select alpha,beta, gamma from test_table where " +
                "(alpha = 1 or alpha is null or alpha = 2) and (beta = 'AAA' or beta is null)",
                null, "TestPool");
        assertEquals(3, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
    }

    /**
     * Null-safe equality: two nulls are equal, one null is not equal to a value, and otherwise the
     * left value's equals decides. A Double gamma therefore matches only an equal Double, not an
     * Integer or BigDecimal.
     */
    private boolean isEquals(Object A, Object B) {
        if (A == null && B == null) {
            return true;
        } else if (A == null && B != null) {
            return false;
        } else if (A != null && B == null) {
            return false;
        } else {
            return A.equals(B);
        }
    }

    /**
     * Counts every (returned row, expected map) pair that agrees on alpha, beta and gamma. For
     * example, three returned rows that each equal a different expected map give 3. The callers
     * also assert the row count, and then compare this total with the number of expected maps.
     */
    private int checkIfEquals(Map[] pRequiredRes, List pActualRes) {
        int vEqCount = 0;
        for (int i = 0; i < pActualRes.size(); i++) {
            Map vRow = (Map) pActualRes.get(i);
            for (int j = 0; j < pRequiredRes.length; j++) {
                Map vRR = pRequiredRes[j];
                if (isEquals(vRR.get("alpha"), vRow.get("alpha")) && isEquals(vRR.get("beta"), vRow.get("beta")) && isEquals(vRR.get("gamma"), vRow.get("gamma"))) {
                    vEqCount++;
                }
            }
        }
        return vEqCount;
    }

    public void testDBLayerCachedQueryOperatorPrecedence1() throws ApplicationContextLocatorException,
            ConfigurationException, DBLayerException {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData10();
        // AND binds tighter than OR, so this reads alpha = 1 or (alpha is null and beta = 'AAA').
        // That gives (1, Something, 3453434) and (null, AAA, 345322434), two rows.
        List vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "alpha = 1 or alpha is null and beta = 'AAA'",
                null, "TestPool");
        System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
        assertEquals(2, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        Map[] vRequiredRes = new HashMap[2];
        vRequiredRes[0] = new HashMap();
        vRequiredRes[0].put("alpha", new Integer(1));
        vRequiredRes[0].put("beta", "Something");
        vRequiredRes[0].put("gamma", new Double(3453434));
        vRequiredRes[1] = new HashMap();
        vRequiredRes[1].put("alpha", null);
        vRequiredRes[1].put("beta", "AAA");
        vRequiredRes[1].put("gamma", new Double(345322434));
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
        // The same query a second time must return the same two rows.
        vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "alpha = 1 or alpha is null and beta = 'AAA'",
                null, "TestPool");
        assertEquals(2, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
    }

    public void testDBLayerCachedQueryOperatorPrecedence2() throws ApplicationContextLocatorException,
            ConfigurationException, DBLayerException {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData10();
        // The parentheses change the grouping: a null alpha or alpha 1 must also have beta 'AAA'.
        // Alpha 1 has "Something", so only (null, AAA, 345322434) remains.
        List vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "(alpha = 1 or alpha is null) and beta = 'AAA'",
                null, "TestPool");
        System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
        assertEquals(1, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        Map[] vRequiredRes = new HashMap[1];
        vRequiredRes[0] = new HashMap();
        vRequiredRes[0].put("alpha", null);
        vRequiredRes[0].put("beta", "AAA");
        vRequiredRes[0].put("gamma", new Double(345322434));
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
        vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "(alpha = 1 or alpha is null) and beta = 'AAA'",
                null, "TestPool");
        assertEquals(1, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
    }

    public void testBasicDBDataCacheLongWhere() throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,
            ConfigurationException, DBLayerException {
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData10();
        // Two WHERE clauses that mix AND and OR without full bracketing. For each one, the row
        // count from the cache must equal the count from mDBLayer.queryDatabase run straight
        // against the database, and the SQL is used as the assert message.
        String[] vWhere = new String[]{
            "gamma < 50 and (beta = 'AAA' or alpha = 2) or alpha > 5 or alpha > 7 or alpha = 3",
            "alpha = 7 or alpha > 5 and alpha < 1000 and gamma < 50000000 or beta = 'BBB'"};
        for (int i = 0; i < vWhere.length; i++) {
            String vSQL = "select * from test_table where " + vWhere[i];
            assertEquals(vSQL, mDBLayer.queryDatabase(vSQL, null, "TestPool").size(),
                    vBD.queryDatabase(vSQL, null, "TestPool").size());
        }
    }

    public void testDBLayerCachedQueryComplexBraces1() throws ApplicationContextLocatorException,
            ConfigurationException, DBLayerException {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData10();
        // The bracketed AND branch needs a null alpha and a null beta, but then needs alpha to be
        // 2 or 3 or beta to be 'AAA', which such a row cannot satisfy. Only alpha = 1 and the
        // final "beta is null" select rows: (1, Something), (null, null) and (11122, null).
        List vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "(alpha = 1 or (alpha is null and beta is null) and ((alpha = 2 and gamma < 10000 or beta = 'AAA') or (alpha = 3 and gamma > 100000))) or ((((beta is null))))",
                null, "TestPool");
        System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
        assertEquals(3, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        Map[] vRequiredRes = new HashMap[3];
        vRequiredRes[0] = new HashMap();
        vRequiredRes[0].put("alpha", new Integer(11122));
        vRequiredRes[0].put("beta", null);
        vRequiredRes[0].put("gamma", new Double(34513434));
        vRequiredRes[1] = new HashMap();
        vRequiredRes[1].put("alpha", null);
        vRequiredRes[1].put("beta", null);
        vRequiredRes[1].put("gamma", new Double(3453434));
        vRequiredRes[2] = new HashMap();
        vRequiredRes[2].put("alpha", new Integer(1));
        vRequiredRes[2].put("beta", "Something");
        vRequiredRes[2].put("gamma", new Double(3453434));
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
        // Repeating the query, after the first call has filled the cache, must give the same three
        // rows.
        vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "(alpha = 1 or (alpha is null and beta is null) and ((alpha = 2 and gamma < 10000 or beta = 'AAA') or (alpha = 3 and gamma > 100000))) or ((((beta is null))))",
                null, "TestPool");
        assertEquals(3, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
    }

    public void testDBLayerCachedQueryComplexBraces2() throws ApplicationContextLocatorException,
            ConfigurationException, DBLayerException {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        DBDataCache vBD = getBasicDBDataCache();
        vBD.invalidateAllCaches("TestPool");
        prepData10();
        // Unbracketed, the clause splits at each OR. The null-alpha term also needs alpha = 2, so
        // it never matches. The other terms pick alpha 1; the two 'AAA' rows; alpha 3, since
        // 3453434 > 100000; and the two rows with a null beta. That makes six rows.
        List vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "alpha = 1 or alpha is null and beta is null and alpha = 2 and gamma < 10000 or beta = 'AAA' or alpha = 3 and gamma > 100000 or beta is null",
                null, "TestPool");
        System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
        assertEquals(6, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        Map[] vRequiredRes = new HashMap[6];
        vRequiredRes[0] = new HashMap();
        vRequiredRes[0].put("alpha", new Integer(11122));
        vRequiredRes[0].put("beta", null);
        vRequiredRes[0].put("gamma", new Double(34513434));
        vRequiredRes[1] = new HashMap();
        vRequiredRes[1].put("alpha", null);
        vRequiredRes[1].put("beta", null);
        vRequiredRes[1].put("gamma", new Double(3453434));
        vRequiredRes[2] = new HashMap();
        vRequiredRes[2].put("alpha", new Integer(1));
        vRequiredRes[2].put("beta", "Something");
        vRequiredRes[2].put("gamma", new Double(3453434));
        vRequiredRes[3] = new HashMap();
        vRequiredRes[3].put("alpha", null);
        vRequiredRes[3].put("beta", "AAA");
        vRequiredRes[3].put("gamma", new Double(345322434));
        vRequiredRes[4] = new HashMap();
        vRequiredRes[4].put("alpha", new Integer(2));
        vRequiredRes[4].put("beta", "AAA");
        vRequiredRes[4].put("gamma", new Double(4));
        vRequiredRes[5] = new HashMap();
        vRequiredRes[5].put("alpha", new Integer(3));
        vRequiredRes[5].put("beta", "Something");
        vRequiredRes[5].put("gamma", new Double(3453434));
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
        // A second run of the same query must return the same six rows.
        vRes = vDBLayer.queryDatabaseCached(
                "select * from test_table where " +
                "alpha = 1 or alpha is null and beta is null and alpha = 2 and gamma < 10000 or beta = 'AAA' or alpha = 3 and gamma > 100000 or beta is null",
                null, "TestPool");
        assertEquals(6, vRes.size());
        assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
        assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
    }

    /**
     * Builds a suite from every public method whose name starts with test; each method runs on its
     * own instance, so each gets its own constructor call and configuration setup.
     */
    public static Test suite() {
        return new TestSuite(BasicDBDataCacheTest.class);
    }

    /**
     * Runs the suite with the text-mode JUnit runner when the class is started directly.
     */
    public static void main(String[] args) {
        TestRunner.run(suite());
    }
}
