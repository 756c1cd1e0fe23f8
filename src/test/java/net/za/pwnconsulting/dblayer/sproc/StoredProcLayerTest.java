/*
 * JUnit 3 tests of stored procedure calls through the DB layer named Test on pool TestPool. setUp
 * recreates two procedures and empties test_table, so each test starts from an empty table. The
 * tests cover OUT and INOUT parameters together with a result set, a call given as a plain string,
 * and whether the insert of a failing procedure remains afterwards.
 */
package net.za.pwnconsulting.dblayer.sproc;

import java.util.Collections;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

public class StoredProcLayerTest extends TestCase
{
	private DBLayer mDBLayer;

	public StoredProcLayerTest(String pName)
	{
		super(pName);
	}

	protected void setUp()
	{
		mDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
		mDBLayer.submitTransaction(new SQLStatement("create or replace procedure test_proc(in pIn int, out pOut int, inout pInOut int) "
				+ "begin insert into test_table values (pIn, 'proc', null); set pOut = pIn * 2; set pInOut = pInOut + pIn; "
				+ "select beta from test_table where alpha = pIn; end", null, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("create or replace procedure test_insert_proc(in pIn int) "
				+ "insert into test_table values (pIn, 'proc', null)", null, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
	}

	public void testStoredProcCall()
	{
		// The three placeholders take, in order, the IN, OUT and INOUT parameters added below.
		StoredProcCall vCall = new StoredProcCall("call test_proc(?,?,?)", "TestPool");
		vCall.addParameter(new StoredProcParameter(new Integer(21), StoredProcParameter.SP_PARAM_TYPE_IN));
		vCall.addParameter(new StoredProcParameter(new Integer(0), StoredProcParameter.SP_PARAM_TYPE_OUT));
		vCall.addParameter(new StoredProcParameter(new Integer(100), StoredProcParameter.SP_PARAM_TYPE_INOUT));
		StoredProcResult vResult = mDBLayer.executeStoredProcedure(vCall);

		// getOutParameters holds the OUT and INOUT parameters in call order: pOut = 21 * 2 = 42
		// and pInOut = 100 + 21 = 121.
		assertEquals(new Integer(42), ((StoredProcParameter) vResult.getOutParameters().get(0)).getParameterValue());
		assertEquals(new Integer(121), ((StoredProcParameter) vResult.getOutParameters().get(1)).getParameterValue());
		assertEquals(1, vResult.getResultSets().size());
		// The select inside the procedure finds the row it inserted for alpha 21; each row comes
		// back as a map from column name to value.
		assertEquals(Collections.singletonMap("beta", "proc"), ((List) vResult.getResultSets().get(0)).get(0));
	}

	public void testStoredProcString()
	{
		// The argument is written into the call text, so no parameter objects are added.
		mDBLayer.executeStoredProcedure("call test_insert_proc(7)", "TestPool");
		assertEquals("proc", mDBLayer.queryDatabaseScalar("select beta from test_table where alpha = 7", null, "TestPool"));
	}

	public void testStoredProcFailureRollsBack()
	{
		mDBLayer.submitTransaction(new SQLStatement("create or replace procedure test_failing_proc() "
				+ "begin insert into test_table values (8, 'proc', null); signal sqlstate '45000' set message_text = 'failed'; end", null, false), "TestPool");
		try
		{
			// fail throws an AssertionFailedError, which the catch below does not take, so a call
			// that succeeds fails the test.
			mDBLayer.executeStoredProcedure("call test_failing_proc()", "TestPool");
			fail("The procedure fails");
		}
		catch (DBStoredProcLayerException e)
		{
			// Row 8 was inserted before the signal, so a null scalar shows that the insert was
			// rolled back with the failed call.
			assertNull(mDBLayer.queryDatabaseScalar("select beta from test_table where alpha = 8", null, "TestPool"));
		}
	}

	public static Test suite()
	{
		return new TestSuite(StoredProcLayerTest.class);
	}
}
