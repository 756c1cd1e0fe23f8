/*
 * JUnit 3 tests for the transaction layer behind DBLayer: batches of SQL statements marked
 * critical or not at batch and at statement level, serial fields that pass a generated key from
 * one insert into a later one, submits that do not commit, failure entries, and MySQL error
 * classification. The constructor loads the configuration and stores the layer in mDBLayer, which
 * each test then uses against pool TestPool. The prep helpers clear test_table in a separate
 * transaction and then submit a batch or list of batches. The tests then count the rows left to
 * show which statements and batches the layer kept. Statements aimed at test_table1, test_table2,
 * test_table3 or nosuch are the ones each test expects to fail.
 */
package net.za.pwnconsulting.dblayer;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.trans.DBTransactionLayerException;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLFailureEntry;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.dblayer.trans.TransactionResult;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendor;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendorFactory;
import net.za.pwnconsulting.dblayer.trans.support.SerialField;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

public class DBTransactionLayerTest extends TestCase
{
    /**
     * A TestSuite builds one instance per test method, so every test gets a ready mDBLayer; a
     * configuration error fails construction instead of an assertion.
     */
    public DBTransactionLayerTest(String name)
        throws ApplicationContextLocatorException, BeanFactoryException, ConfigurationException
    {
        super( name );

        getDBLayer();
    }

    /**
     * Four good inserts in a critical batch, which testAllOK expects to leave exactly 4 rows.
     */
    private void prepDataCritBatchCritSQLOK()
        throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical",true,"TestPool");
        // The delete is its own transaction outside the batch, so it stays in effect even when the
        // batch fails; this is why the failing tests can expect 0 rows rather than leftover data.
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(2), "B", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(3), "C", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        mDBLayer.submitTransaction(vBatch);
    }

    /**
     * The second insert targets test_table1 and uses the three-argument constructor, so testOneBad
     * expects the whole critical batch to throw DBTransactionLayerException and roll back the row
     * with id 1, leaving 0 rows.
     */
    private void prepDataCritBatchCritSQLOneBad()
        throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical",true,"TestPool");
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",new Object[] { new Integer(2), "B", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(3), "C", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        mDBLayer.submitTransaction(vBatch);
    }

    /**
     * Same data, but the bad insert is built with a name and a false final flag;
     * testOneBadNonCritSQL expects only that statement to be skipped, leaving 3 of the 4 rows.
     */
    private void prepDataCritBatchNonCritSQLOneBad()
        throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical",true,"TestPool");
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",new Object[] { new Integer(2), "B", null },false,"NonCrit",false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(3), "C", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        mDBLayer.submitTransaction(vBatch);
    }

    /**
     * Three named non-critical failures among seven statements; the four good inserts have ids 1,
     * 3, 4 and 4, and testThreeBadNonCritSQL expects 4 rows, so both id-4 rows must be accepted by
     * test_table.
     */
    private void prepDataCritBatchNonCritSQLThreeBad()
        throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical",true,"TestPool");
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",new Object[] { new Integer(2), "B", null },false,"NonCrit1",false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table2 values (?,?,?)",new Object[] { new Integer(2), "B", null },false,"NonCrit2",false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(3), "C", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table3 values (?,?,?)",new Object[] { new Integer(2), "B", null },false,"NonCrit3",false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        mDBLayer.submitTransaction(vBatch);
    }

    /**
     * A non-critical batch holding a failing three-argument statement, followed by a critical
     * batch of five good inserts, all in one submit. testOneBadNonCritBatchCritSQLOneBad expects 5
     * rows: the first batch leaves nothing, not even id 1, and the second is still kept.
     */
    private void prepDataNonCritBatchCritSQLOneBad()
        throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("NonCritical",false,"TestPool");
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",new Object[] { new Integer(2), "B", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(3), "C", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        SQLBatch vBatch2 = new SQLBatch("Critical",true,"TestPool");
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(5), "E", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(6), "F", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(7), "G", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(8), "H", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(9), "I", null },false));
        mDBLayer.submitTransaction(Arrays.asList(new Object[] { vBatch, vBatch2 }));
    }

    /**
     * The bad statement is now non-critical inside the non-critical batch, so the expected count
     * is 3 rows from the first batch plus 5 from the second, 8 in all.
     */
    private void prepDataNonCritBatchNonCritSQLOneBad()
        throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("NonCritical",false,"TestPool");
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",new Object[] { new Integer(2), "B", null },false,"NonCritical",false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(3), "C", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        SQLBatch vBatch2 = new SQLBatch("Critical",true,"TestPool");
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(5), "E", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(6), "F", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(7), "G", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(8), "H", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(9), "I", null },false));
        mDBLayer.submitTransaction(Arrays.asList(new Object[] { vBatch, vBatch2 }));
    }

    /**
     * Here the failing batch is critical and comes first, so testTwoCritBatchCritSQLOneBad expects
     * an exception and 0 rows; the five inserts of the later non-critical batch are not kept
     * either.
     */
    private void prepDataTwoCritBatchCritSQLOneBad()
        throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical",true,"TestPool");
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",new Object[] { new Integer(2), "B", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(3), "C", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        SQLBatch vBatch2 = new SQLBatch("NonCritical",false,"TestPool");
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(5), "E", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(6), "F", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(7), "G", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(8), "H", null },false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(9), "I", null },false));
        mDBLayer.submitTransaction(Arrays.asList(new Object[] { vBatch, vBatch2 }));
    }

    public void testAllOK()
    {
        prepDataCritBatchCritSQLOK();
        String vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL,null,"TestPool");
        assertEquals(4,vRes.size());
    }

    public void testOneBad()
    {
        // Success here means the expected exception reached the catch; falling through to
        // assertTrue(false) means the batch was wrongly accepted.
        try {
            prepDataCritBatchCritSQLOneBad();
        }
        catch (DBTransactionLayerException e)
        {
            String vSQL = "select alpha,beta,gamma from test_table";
            List vRes = mDBLayer.queryDatabase(vSQL,null,"TestPool");
            assertEquals(0,vRes.size());
            return;
        }
        assertTrue(false);
    }

    public void testOneBadNonCritSQL()
    {
        prepDataCritBatchNonCritSQLOneBad();
        String vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL,null,"TestPool");
        assertEquals(3,vRes.size());
    }

    public void testThreeBadNonCritSQL()
    {
        prepDataCritBatchNonCritSQLThreeBad();
        String vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL,null,"TestPool");
        assertEquals(4,vRes.size());
    }

    public void testOneBadNonCritBatchCritSQLOneBad()
    {
        prepDataNonCritBatchCritSQLOneBad();
        String vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL,null,"TestPool");
        assertEquals(5,vRes.size());
    }

    public void testOneBadNonCritBatchNonCritSQLOneBad()
    {
        prepDataNonCritBatchNonCritSQLOneBad();
        String vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL,null,"TestPool");
        assertEquals(8,vRes.size());
    }

    /**
     * A good critical batch followed by a non-critical batch whose only insert fails; expecting 1
     * row shows the earlier batch survives a later non-critical failure in the same submit.
     */
    public void testGoodBatchThenNonCritBatchCritSQLOneBad()
    {
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        SQLBatch vGood = new SQLBatch("Good",true,"TestPool");
        vGood.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        SQLBatch vBad = new SQLBatch("NonCritical",false,"TestPool");
        vBad.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",new Object[] { new Integer(2), "B", null },false));
        mDBLayer.submitTransaction(Arrays.asList(new Object[] { vGood, vBad }));
        assertEquals(1,mDBLayer.queryDatabase("select alpha from test_table",null,"TestPool").size());
    }

    /**
     * Same shape as testOneBad: only the catch path passes.
     */
    public void testTwoCritBatchCritSQLOneBad()
    {
        try {
            prepDataTwoCritBatchCritSQLOneBad();
        }
        catch (DBTransactionLayerException e)
        {
            String vSQL = "select alpha,beta,gamma from test_table";
            List vRes = mDBLayer.queryDatabase(vSQL,null,"TestPool");
            assertEquals(0,vRes.size());
            return;
        }
        assertTrue(false);
    }

    /**
     * Links inserts by generated keys: a SerialField names a batch and a statement, and the test
     * expects it to become the serial that statement produced. The inserts into test_parent pass
     * true as the third argument, and their serials are then read from the results. test_parent is
     * never cleared, so ids grow from run to run and every check goes by the ids returned.
     */
    public void testSerialFields()
    {
        SQLBatch vParents = new SQLBatch("Parents",true,"TestPool");
        vParents.addSQLStatement(new SQLStatement("delete from test_child",null,false,"Clear",true));
        vParents.addSQLStatement(new SQLStatement("insert into test_parent (name) values (?)",new Object[] { "First" },true,"First",true));
        SQLBatch vChildren = new SQLBatch("Children",true,"TestPool");
        // Refers to a serial from the earlier batch Parents, so resolution must work across
        // batches of one submit.
        vChildren.addSQLStatement(new SQLStatement("insert into test_child values (?,?)",new Object[] { new SerialField("Parents","First"), "Of first" },false,"Child1",true));
        vChildren.addSQLStatement(new SQLStatement("insert into test_parent (name) values (?)",new Object[] { "Second" },true,"Second",true));
        // Refers to a statement in its own batch, placed two statements before it.
        vChildren.addSQLStatement(new SQLStatement("insert into test_child values (?,?)",new Object[] { new SerialField("Children","Second"), "Of second" },false,"Child2",true));
        TransactionResult[] vResults = mDBLayer.submitTransaction(Arrays.asList(new Object[] { vParents, vChildren }));

        // The Parents batch has the non-serial delete at position 0 and the insert at 1, so the
        // first valid serial is the id of First.
        Integer vFirst = vResults[0].getFirstValidSerial();
        // Index 1 picks the Second insert, the second statement of Children, so the serial array
        // follows statement positions within the batch.
        Integer vSecond = vResults[1].getSerials()[1];
        assertEquals("First",mDBLayer.queryDatabaseScalar("select name from test_parent where id = ?",new Object[] { vFirst },"TestPool"));
        assertEquals(vFirst,mDBLayer.queryDatabaseScalar("select parent_id from test_child where name = 'Of first'",null,"TestPool"));
        assertEquals(vSecond,mDBLayer.queryDatabaseScalar("select parent_id from test_child where name = 'Of second'",null,"TestPool"));
        // Expects Second's id to be First's plus one, which holds only when nothing else inserts
        // into test_parent between the two statements.
        assertEquals(vFirst.intValue() + 1,vSecond.intValue());
    }

    /**
     * A failing non-critical statement at position 0 must not shift or lose the serials of the
     * statements after it.
     */
    public void testSkippedNonCritSQLKeepsSerials()
    {
        mDBLayer.submitTransaction(new SQLStatement("delete from test_child",null,false),"TestPool");
        SQLBatch vBatch = new SQLBatch("Mixed",true,"TestPool");
        SQLStatement vOptional = new SQLStatement("insert into nosuch values (1)",null,false,"Optional",false);
        vBatch.addSQLStatement(vOptional);
        vBatch.addSQLStatement(new SQLStatement("insert into test_parent (name) values (?)",new Object[] { "Mixed" },true,"Parent",true));
        vBatch.addSQLStatement(new SQLStatement("insert into test_child values (?,?)",new Object[] { new SerialField("Mixed","Parent"), "Of mixed" },false,"Child",true));
        TransactionResult vResult = mDBLayer.submitTransaction(vBatch);

        // The child's parent_id, resolved through SerialField, must equal the first valid serial,
        // meaning the failed slot at position 0 is passed over.
        assertEquals(vResult.getFirstValidSerial(),mDBLayer.queryDatabaseScalar("select parent_id from test_child where name = 'Of mixed'",null,"TestPool"));
        // Failed statements are expected as a list the size of the batch, holding the failed
        // statement at its own position and null for each one that succeeded; here that is
        // [vOptional, null, null].
        assertEquals(Arrays.asList(new Object[] { vOptional, null, null }),vResult.getFailedSQLStatements());
    }

    /**
     * Calls submitTransaction with a true flag and expects the delete to report 4 affected rows
     * while all 4 rows are still there afterwards, so the delete runs but is not committed.
     */
    public void testNonCommitting()
    {
        prepDataCritBatchCritSQLOK();
        SQLBatch vBatch = new SQLBatch("RolledBack",true,"TestPool");
        vBatch.addSQLStatement(new SQLStatement("delete from test_table",null,false));
        assertEquals(new Integer(4),mDBLayer.submitTransaction(vBatch,true).getNumRowsAffected());
        assertEquals(4,mDBLayer.queryDatabase("select alpha from test_table",null,"TestPool").size());
    }

    /**
     * Passes in an empty SQLFailureEntry and expects the layer to fill it when the critical
     * statement fails. It should hold the failing statement object itself (assertSame), batch
     * index 0 and statement index 1, both counted from zero.
     */
    public void testFailureEntry()
    {
        SQLBatch vBatch = new SQLBatch("Critical",true,"TestPool");
        SQLStatement vBad = new SQLStatement("insert into test_table1 values (?,?,?)",new Object[] { new Integer(2), "B", null },false,"Bad",true);
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(vBad);
        SQLFailureEntry vFailureEntry = new SQLFailureEntry();
        try {
            mDBLayer.submitTransaction(vBatch,vFailureEntry);
            // Reached only if the failing batch is wrongly accepted.
            fail("The critical statement fails");
        }
        catch (DBTransactionLayerException e)
        {
            assertSame(vBad,vFailureEntry.getSQLStatement());
            assertEquals(0,vFailureEntry.getBatchID());
            assertEquals(1,vFailureEntry.getSQLStatementID());
        }
    }

    /**
     * Checks how the MySQL vendor sorts SQL errors. Vendor code 1205 must raise LockedRowException
     * and SQLState 08S01 must raise BrokenConnectionException, each carrying the pool name it was
     * given. Error 1146 must pass both checks without an exception; since the method declares
     * throws Exception, any exception from those last two calls fails the test.
     */
    public void testMySQLLockedRowAndBrokenConnection()
        throws Exception
    {
        DBMSIndependentVendor vVendor = new DBMSIndependentVendorFactory("MySQL").getCurrentRDBMSVendor();
        try {
            vVendor.checkExceptionForLockedRow(new SQLException("Lock wait timeout exceeded","HY000",1205),null,"TestPool");
            fail("A lock wait timeout is a locked row");
        }
        catch (LockedRowException e)
        {
            assertEquals("TestPool",e.getPoolName());
        }
        try {
            vVendor.checkExceptionForBrokenConnection(new SQLException("Communications link failure","08S01",0),null,"TestPool");
            fail("A lost connection is a broken connection");
        }
        catch (BrokenConnectionException e)
        {
            assertEquals("TestPool",e.getPoolName());
        }
        SQLException vOther = new SQLException("Table doesn't exist","42S02",1146);
        vVendor.checkExceptionForLockedRow(vOther,null,"TestPool");
        vVendor.checkExceptionForBrokenConnection(vOther,null,"TestPool");
    }

    /**
     * Adds the configuration file under the name Test, then fetches the DBLayer registered under
     * that same name.
     */
    void getDBLayer()
        throws ConfigurationException,BeanFactoryException,ApplicationContextLocatorException
    {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml","Test");
        mDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
    }

    /**
     * Set once per instance by the constructor and shared by every helper and test on it.
     */
    private DBLayer mDBLayer;

    /**
     * Collects every public test method of the class into one suite.
     */
    public static Test suite()
    {
        return new TestSuite( DBTransactionLayerTest.class );
    }

    /**
     * Runs the suite with the console runner, without an IDE or build tool.
     */
    public static void main(String[] args)
    {
        TestRunner.run(suite());
    }
}
