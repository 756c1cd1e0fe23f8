/*
 * Runs a stored procedure over a pooled JDBC connection and gathers its result sets, update counts
 * and out parameters into a StoredProcResult. Every public executeStoredProcedure form builds or
 * passes a StoredProcCall to a retry wrapper, which calls the single-attempt method in a loop.
 * Broken connections and locked rows come back as their own exception types and are retried after
 * a wait, up to per-pool limits, while other failures end the call. Each attempt takes a
 * connection, binds parameters, executes, reads every result, then commits and releases. On
 * failure it rolls back and runs vendor-specific checks on the error.
 */
package net.za.pwnconsulting.dblayer.sproc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.InternalSQLQueryCallback;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.query.SQLQueryCallback;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendorFactory;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.InternalConsistencyException;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

public class StandardStoredProcLayer extends AbstractStoredProcLayer
{
	/**
	 * Rows the driver is asked to fetch per round trip for every statement; setFetchSize is only a
	 * hint to the driver.
	 */
	private final static int DEFAULT_ROW_FETCH_SIZE = 100;


    /**
     * Runs a call with no parameters and default XLayerProperties; the result is discarded, so use
     * the StoredProcCall form to read rows or out parameters.
     */
    public void executeStoredProcedure(String pStoredProcCall,
                                       String pPoolName)
                                throws DBStoredProcLayerException
    {
        executeStoredProcedure(pStoredProcCall,
                               pPoolName,
                               new XLayerProperties());
    }

    /**
     * The properties given here set the isolation level and the result set type and concurrency of
     * the prepared statement.
     */
    public void executeStoredProcedure(String pStoredProcCall,
                                       String pPoolName,
                                       XLayerProperties pXLayerProperties)
                                throws DBStoredProcLayerException
    {
        executeStoredProcedureInternalExceptionWrapper(new StoredProcCall(pStoredProcCall,
                                                                          pPoolName,
                                                                          pXLayerProperties));
    }

    public StoredProcResult executeStoredProcedure(StoredProcCall pStoredProcCall)
                                            throws DBStoredProcLayerException
    {
        return (executeStoredProcedureInternalExceptionWrapper(pStoredProcCall));
    }

	/**
	 * Retries the single attempt until it returns or a failure counter passes its pool limit. Each
	 * counter allows its limit plus one failure; e.g. with limits 2 and 1 there are at most 4
	 * attempts, and three broken connections in a row end the call. Other exceptions leave the
	 * loop at once, without retry.
	 */
	private StoredProcResult executeStoredProcedureInternalExceptionWrapper(StoredProcCall pStoredProcCall)
			                                            throws DBStoredProcLayerException
	{
		try
		{
			int vBrokenConnectionRetryCount = 0;
			int vLockedRowRetryCount = 0;
			Retries vRetries = getConfiguration().getDBConnectionLayer().getPoolRetries(pStoredProcCall.getPoolName());
			Exception vReason = null;
			while (vBrokenConnectionRetryCount <= vRetries.getBrokenConnectionRetryCount()
					&& vLockedRowRetryCount <= vRetries.getLockedRowRetryCount())
			{
				try
				{
					// Passes true once any broken connection has been seen in this call, and keeps
					// passing it for later attempts, even those following a locked row.
					return (executeStoredProcedureInternal(pStoredProcCall, (vBrokenConnectionRetryCount > 0)));
				}
			catch (BrokenConnectionException e)
			{
				++vBrokenConnectionRetryCount;
				vReason = e;
				BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER,
						"Broken connection while executing executeStoredProcedure in pool ["
								+ pStoredProcCall.getPoolName() + "], retry ["
								+ vBrokenConnectionRetryCount + "/"
								+ vRetries.getBrokenConnectionRetryCount()
								+ "] ");
				// Hands the failed connection to the connection layer for removal; when getting
				// the connection failed, the single-attempt method set that connection to null.
				getConfiguration().getDBConnectionLayer().removeConnection(e.getConnection(), e.getPoolName());
				try
				{
					// Wait values are in seconds and converted to milliseconds here; e.g. a wait
					// of 5 sleeps 5000 ms.
					Thread.sleep(vRetries.getBrokenConnectionRetryWait() * 1000);
				}
				catch (InterruptedException e1)
				{
					// Restores the interrupt flag and goes on retrying; with the flag set, later
					// sleeps throw at once, so the remaining retries run without waiting.
					Thread.currentThread().interrupt();
				}
			}
			catch (LockedRowException e)
			{
				++vLockedRowRetryCount;
				vReason = e;
				BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER,
						"Locked row while executing executeStoredProcedure in pool ["
								+ pStoredProcCall.getPoolName() + "], retry ["
								+ vLockedRowRetryCount + "/"
								+ vRetries.getLockedRowRetryCount()
								+ "] ");
				try
				{
					// Unlike the broken-connection path, no connection is removed before waiting.
					Thread.sleep(vRetries.getLockedRowRetryWait() * 1000);
				}
				catch (InterruptedException e1)
				{
					Thread.currentThread().interrupt();
				}
			}
			}
			// With non-negative limits the loop runs at least once and ends only when a counter
			// passes its limit, so vReason then holds the last failure.
			if (vBrokenConnectionRetryCount > vRetries.getBrokenConnectionRetryCount())
			{
				throw (new DBConnectionLayerException("Broken connection retry count exceeded in executeStoredProcedure"
						+ " in pool [" + pStoredProcCall.getPoolName() + "] - [" + vBrokenConnectionRetryCount + "/"
						+ vRetries.getBrokenConnectionRetryCount() + "] - "
						+ "failing because of [" + vReason.getMessage() + "]",
						vReason));
			}
			if (vLockedRowRetryCount > vRetries.getLockedRowRetryCount())
			{
				throw (new DBConnectionLayerException("Locked row retry count exceeded in executeStoredProcedure"
						+ " in pool [" + pStoredProcCall.getPoolName() + "] - [" + vLockedRowRetryCount + "/"
						+ vRetries.getLockedRowRetryCount() + "] - "
						+ "failing because of [" + vReason.getMessage() + "]",
						vReason));
			}
			// The loop condition leaves no way to get here with both counters in range, so this
			// acts as an assertion.
			throw (new DBConnectionLayerException("Internal Exception: Assert failed in executeStoredProcedureInternalExceptionWrapper()"));
		}
		catch (DBConnectionLayerException e)
		{
			// Wrap the exception in a DBStoredProcLayerException, and re-raise:
			String vMessage = "Could not execute stored procedure: " + e.getMessage();

			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);

			throw (new DBStoredProcLayerException(vMessage, e));
		}
	}

    /**
     * Makes one attempt; broken connections and locked rows are thrown as their own types for the
     * wrapper to retry, and every other failure is logged and wrapped with the call text and pool
     * name.
     */
    private StoredProcResult executeStoredProcedureInternal(StoredProcCall pStoredProcCall,
    													    boolean pHasFailedConnection)
	    							throws DBStoredProcLayerException, BrokenConnectionException, LockedRowException
	{
		// Thrown outside the try below, before any connection is taken, so it passes straight out
		// of the wrapper's loop unwrapped.
		if (pStoredProcCall == null)
		{
			throw (new DBStoredProcLayerException("No StoredProcCall was specified"));
		}
		try
		{
			DBConnectionLayer vDBConLayer = getConfiguration().getDBConnectionLayer();

			Connection vCon;
			try
			{
				if (pHasFailedConnection)
				{
					vCon = vDBConLayer.getConnection(pStoredProcCall.getPoolName(), true);
				}
				else
				{
					vCon = vDBConLayer.getConnection(pStoredProcCall.getPoolName());
				}
			}
			catch (DBConnectionLayerException e)
			{
				// A failure to get a connection becomes a broken-connection failure with no
				// connection attached, so the wrapper retries it too.
				BrokenConnectionException vBCE = new BrokenConnectionException("Connection could not be made: " + e.getMessage(), e);
				vBCE.setConnection(null);
				vBCE.setPoolName(pStoredProcCall.getPoolName());
				throw (vBCE);
			}

			try
			{
				// Isolation is set only for pools that support transactions.
				if (vDBConLayer.supportsTransactions(pStoredProcCall.getPoolName()))
				{
					vCon.setTransactionIsolation(pStoredProcCall.getXLayerProperties().getTransactionIsolationLevel());
				}
				try
				{

					// The braces put the call text in JDBC escape syntax; e.g. call
					// update_stock(?, ?) is prepared as {call update_stock(?, ?)}, and each ?
					// matches one list entry by position.
					CallableStatement vStatement = vCon.prepareCall("{" + pStoredProcCall.getStoredProcCall() + "}",
																    pStoredProcCall.getXLayerProperties().getResultSetType(),
																	pStoredProcCall.getXLayerProperties().getResultSetConcurrency());
					StoredProcResult vStoredProcResult = new StoredProcResult();
					try
					{
						// Set up the fetch size for the results.
						vStatement.setFetchSize(DEFAULT_ROW_FETCH_SIZE);

						// Set up the parameters:
						for (int i = 1; i <= pStoredProcCall.getParameters().size(); i++)
						{
							// JDBC indexes start at 1 and the list at 0, hence i - 1; every entry
							// must be a StoredProcParameter or the cast fails.
							StoredProcParameter vSPP = (StoredProcParameter) pStoredProcCall.getParameters().get(i - 1);
							Object vParam = vSPP.getParameterValue();
							switch (vSPP.getType())
							{
								case StoredProcParameter.SP_PARAM_TYPE_IN	:
								{
									vStatement.setObject(i, vParam);
								}
								break;
								case StoredProcParameter.SP_PARAM_TYPE_OUT	:
								{
									// For an OUT parameter the value is only a type hint: an
									// Integer registers INTEGER and null registers NULL, while an
									// unmapped class throws and the attempt is rolled back.
									vStatement.registerOutParameter(i, MapJavaJDBCTypes
											.getJDBCTypeForJavaType(vSPP.getParameterValue()));
								}
								break;
								case StoredProcParameter.SP_PARAM_TYPE_INOUT :
								{
									vStatement.setObject(i, vParam);
									vStatement.registerOutParameter(i, MapJavaJDBCTypes
											.getJDBCTypeForJavaType(vSPP.getParameterValue()));
								}
								break;
								default	:
								{
									// Any type besides the three constants stops the attempt, and
									// it is rolled back and wrapped like other failures.
									throw (new InternalConsistencyException("An unknown parameter type was specified ["
											+ vSPP.getType() + "]"));
								}
							}
						}

                        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL,"Received Stored Procedure SQL: [" +
                                                                                          pStoredProcCall.getStoredProcCall() + "]");

						// Timing covers only execute(), not the reading of results below.
						long vStart = System.currentTimeMillis();

						// True means the first result is a result set; false means an update count
						// or no result at all.
						boolean vResultSetAvailable = vStatement.execute();

						BasicLogger.getBasicLogger().performance(
								mLogger,
								LMS.OWNER_DBLAYER,
								new LogMonPerfCounter[]{new LogMonPerfCounter(
																"JDBCStoredProcExecutionTime",
																new Long(System.currentTimeMillis()
																		- vStart), "milliseconds",
																pStoredProcCall
																		.getStoredProcCall())});

						// Cycle through the resultsets and update counts:
						while (true)
						{
							// No resultset: record the update count, or stop once there are none left.
							if (!vResultSetAvailable)
							{
								// Per JDBC, -1 with no result set means every result has been
								// read; out parameters are fetched only then, the order JDBC gives
								// for portable access to them.
								int vUpdateCount = vStatement.getUpdateCount();
								if (vUpdateCount == -1)
								{
									// Collect the out parameters here:
									for (int i = 1; i <= pStoredProcCall.getParameters()
											.size(); i++)
									{
										// Only OUT and INOUT entries are collected, in parameter
										// order; e.g. parameters IN, OUT, INOUT give two out
										// entries, read from indexes 2 and 3.
										StoredProcParameter vSPP = (StoredProcParameter) pStoredProcCall
												.getParameters().get(i - 1);
										switch (vSPP.getType())
										{
											case StoredProcParameter.SP_PARAM_TYPE_OUT	:
											{
												vStoredProcResult
														.addOutParameter(new StoredProcParameter(
																vStatement.getObject(i),
																vSPP.getType()));
											}
											break;
											case StoredProcParameter.SP_PARAM_TYPE_INOUT :
											{
												vStoredProcResult
														.addOutParameter(new StoredProcParameter(
																vStatement.getObject(i),
																vSPP.getType()));
											}
											break;
											default	:
											{
												// Do nothing:
											}
											break;
										}
									}
									// Leaves the while (true) loop; the breaks inside the switch
									// only end their case.
									break;
								}
								// Update counts and result sets go into separate lists, so how the
								// two kinds were interleaved is not recorded.
								vStoredProcResult.addUpdateCount(new Integer(vUpdateCount));
							}
							else
							{
								// We have found a resultset:
								if (vResultSetAvailable)
								{
									// Each result set is read to the end and becomes one list of
									// rows built by InternalSQLQueryCallback.
									ResultSet vResultSet = vStatement.getResultSet();
									List vResultSetList = new ArrayList();
									SQLQueryCallback vCallback = new InternalSQLQueryCallback(
											vResultSetList);
									while (vResultSet.next())
									{
										vCallback.handleRow(vResultSet);
									}
									vStoredProcResult.addResultSet(vResultSetList);
								}
							}
							// Per JDBC, this closes the current result set, and false again means
							// an update count or the end.
							vResultSetAvailable = vStatement.getMoreResults();
						}
					}
					finally
					{
						vStatement.close();
					}
					// Commit and release run only when every result was read; a failure in commit
					// is caught below and rolled back.
					vCon.commit();
					vDBConLayer.releaseConnection(vCon, pStoredProcCall.getPoolName());
					return (vStoredProcResult);
				}
				catch (Exception e)
				{
					// Undoes the attempt's work before the error is checked below.
					vCon.rollback();
					throw (e);
				}
			}
			catch (Exception e)
			{
				DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(
						vDBConLayer.getDatabaseProductName(pStoredProcCall.getPoolName()));
				// This check runs before the release, so if it throws a BrokenConnectionException
				// this connection is not released here, and the wrapper passes that exception's
				// connection for removal.
				vRDBMS.getCurrentRDBMSVendor().checkExceptionForBrokenConnection(e, vCon, pStoredProcCall.getPoolName());
				vDBConLayer.releaseConnection(vCon, pStoredProcCall.getPoolName());
				// The locked-row check runs after the release, so the connection has already been
				// released when a locked-row retry waits.
				vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(e, vCon, pStoredProcCall.getPoolName());
				throw (e);
			}
		}
		catch (Exception e)
		{
			// Passed through unwrapped so the wrapper's catch blocks can retry them.
			if (e instanceof BrokenConnectionException)
			{
				throw ((BrokenConnectionException) e);
			}
			if (e instanceof LockedRowException)
			{
				throw ((LockedRowException) e);
			}
			// Wrap the exception in a DBStoredProcLayerException, and re-raise:
			String vMessage = "Could not execute stored procedure ["
					+ pStoredProcCall.getStoredProcCall() + "] in pool ["
					+ pStoredProcCall.getPoolName() + "] because: " + e.getMessage();

			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);

			throw (new DBStoredProcLayerException(vMessage, e));
		}
	}
}
