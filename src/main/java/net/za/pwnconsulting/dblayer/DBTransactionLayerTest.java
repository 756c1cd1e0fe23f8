package net.za.pwnconsulting.dblayer;

import java.util.Arrays;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import net.za.pwnconsulting.dblayer.trans.DBTransactionLayerException;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

public class DBTransactionLayerTest extends TestCase
{
    public DBTransactionLayerTest(String name)
        throws ApplicationContextLocatorException, BeanFactoryException, ConfigurationException
    {
        super( name );

        getDBLayer();
    }

    private void prepDataCritBatchCritSQLOK()
        throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical",true,"TestPool");
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",null,false),"TestPool");
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(1), "A", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(2), "B", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(3), "C", null },false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",new Object[] { new Integer(4), "D", null },false));
        mDBLayer.submitTransaction(vBatch);
    }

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

    void getDBLayer()
        throws ConfigurationException,BeanFactoryException,ApplicationContextLocatorException
    {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml","Test");
        mDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
    }

    private DBLayer mDBLayer;

    public static Test suite()
    {
        return new TestSuite( dbTransactionLayerTestClass == null ? (dbTransactionLayerTestClass = DBTransactionLayerTest.classForName("net.za.pwnconsulting.dblayer.DBTransactionLayerTest")) : dbTransactionLayerTestClass );
    }

    public static void main(String[] args)
    {
        TestRunner.run(suite());
    }

    static Class dbTransactionLayerTestClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
