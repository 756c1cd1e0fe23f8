/*
 * Runs SELECT queries against a named connection pool and returns rows either as a List of
 * column-name-to-value Maps or one at a time to a caller's callback. Every public query method
 * ends in queryDatabaseInternalExceptionWrapper, which reads the pool's retry limits and calls
 * queryDatabaseInternal until it succeeds, a retry limit is exceeded, or a failure that is not
 * retried occurs. queryDatabaseInternal takes a connection, sets isolation, runs the query as a
 * plain or prepared statement, streams rows to the callback, optionally commits, and hands the
 * connection back. Overloads without XLayerProperties pass a fresh default instance.
 */
package net.za.pwnconsulting.dblayer.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.parser.SQLParser;
import net.za.pwnconsulting.dblayer.parser.SQLParserException;
import net.za.pwnconsulting.dblayer.parser.SQLParserParams;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendorFactory;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

public class StandardQueryLayer extends AbstractQueryLayer
{
	/**
	 * Passed to setFetchSize as a hint for how many rows the driver pulls per round trip; it does
	 * not cap how many rows come back.
	 */
	private final static int DEFAULT_ROW_FETCH_SIZE = 100;

	/**
	 * Reads the whole result into memory and then accepts at most one row; a second row is
	 * rejected only after every row has been read. Zero rows and a single null value both return
	 * null. Each row is a HashMap, so with several columns the value returned is whichever the map
	 * iterates first, not necessarily the first column.
	 */
	public Object queryDatabaseScalar(String pSQL, Object pParameters[], String pPoolName) throws DBQueryLayerException
	{
		List vResult = queryDatabase(pSQL, pParameters, pPoolName, new XLayerProperties());
		if (vResult.size() <= 0)
			return null;
		if (vResult.size() > 1)
			throw new DBQueryLayerException("This method cannot be used on SELECT queries that return vector data");
		Iterator vIterator = ((Map)vResult.get(0)).values().iterator();
		if (!vIterator.hasNext())
			return null;
		return vIterator.next();
	}

	public List queryDatabase(String pSQL, Object pParameters[], String pPoolName) throws DBQueryLayerException
	{
		return queryDatabase(pSQL, pParameters, pPoolName, new XLayerProperties());
	}

	/**
	 * Every row is stored in a new ArrayList, unlike queryDatabaseUsingCallback, which hands rows
	 * on without storing them here. Passing false selects the plain-statement path, where
	 * SQLParser.parseSQL writes pParameters into the SQL text.
	 */
	public List queryDatabase(String pSQL, Object pParameters[], String pPoolName, XLayerProperties pXLayerProperties)
			throws DBQueryLayerException
	{
		List vResult = new ArrayList();
		SQLQueryCallback vInternalSQLQueryCallback = new InternalSQLQueryCallback(vResult);
		queryDatabaseInternalExceptionWrapper(pSQL, pParameters, pPoolName, vInternalSQLQueryCallback,
				false, pXLayerProperties);
		return vResult;
	}

	public List queryDatabasePrepared(String pSQL, Object pParameters[], String pPoolName)
			throws DBQueryLayerException
	{
		return queryDatabasePrepared(pSQL, pParameters, pPoolName, new XLayerProperties());
	}

	/**
	 * Passes true, so pSQL is prepared and pParameters are bound in order with setObject instead
	 * of being written into the SQL text.
	 */
	public List queryDatabasePrepared(String pSQL, Object pParameters[], String pPoolName,
			XLayerProperties pXLayerProperties) throws DBQueryLayerException
	{
		List vResult = new ArrayList();
		SQLQueryCallback vInternalSQLQueryCallback = new InternalSQLQueryCallback(vResult);
		queryDatabaseInternalExceptionWrapper(pSQL, pParameters, pPoolName, vInternalSQLQueryCallback,
				true, pXLayerProperties);
		return vResult;
	}

	public List queryDatabaseUsingIn(String pSQL, Object pParameters[], Object pInParameters[], String pPoolName)
			throws DBQueryLayerException
	{
		return queryDatabaseUsingIn(pSQL, pParameters, pInParameters, pPoolName, new XLayerProperties());
	}

	/**
	 * Applies the same single-row rules as queryDatabaseScalar to the query after its IN list has
	 * been expanded.
	 */
	public Object queryDatabaseScalarUsingIn(String pSQL, Object pParameters[], Object pInParameters[],
			String pPoolName) throws DBQueryLayerException
	{
		List vResult = queryDatabaseUsingIn(pSQL, pParameters, pInParameters, pPoolName, new XLayerProperties());
		if (vResult.size() <= 0)
			return null;
		if (vResult.size() > 1)
			throw new DBQueryLayerException("This method cannot be used on SELECT queries that return vector data");
		Iterator vIterator = ((Map)vResult.get(0)).values().iterator();
		if (!vIterator.hasNext())
			return null;
		return vIterator.next();
	}

	/**
	 * SQLParser.expandIn writes pInParameters into the IN clause, using the pool's date and time
	 * formats. The expanded text then runs on the plain-statement path, where pParameters are
	 * substituted as in queryDatabase.
	 */
	public List queryDatabaseUsingIn(String pSQL, Object pParameters[], Object pInParameters[], String pPoolName,
			XLayerProperties pXLayerProperties) throws DBQueryLayerException
	{
		try
		{
			List vResult = new ArrayList();

			// The formats are looked up before any query runs; a lookup failure is rewrapped
			// below. A DBQueryLayerException from the wrapper is not caught here and passes
			// through unchanged.
			String vDateFormat = getConfiguration().getDBConnectionLayer().getDateFormat(pPoolName);
			String vTimeFormat = getConfiguration().getDBConnectionLayer().getTimeFormat(pPoolName);

			SQLQueryCallback vInternalSQLQueryCallback = new InternalSQLQueryCallback(vResult);
			queryDatabaseInternalExceptionWrapper(SQLParser.expandIn(
					pSQL, pInParameters, vDateFormat, vTimeFormat),
					pParameters, pPoolName, vInternalSQLQueryCallback, false, pXLayerProperties);
			return vResult;
		}
		catch (SQLParserException vSPE)
		{
			throw new DBQueryLayerException("Could not parse SQL statement: " + vSPE.getMessage(), vSPE);
		}
		catch (DBConnectionLayerException vDBCLE)
		{
			throw new DBQueryLayerException("Could not determine default date/time format: " + vDBCLE.getMessage(), vDBCLE);
		}

	}

	public void queryDatabaseUsingCallback(String pSQL, Object pParameters[], String pPoolName,
			SQLQueryCallback pCallback) throws DBQueryLayerException
	{
		queryDatabaseUsingCallback(pSQL, pParameters, pPoolName, pCallback, new XLayerProperties());
	}

	/**
	 * Rows go straight to pCallback as they are read; nothing is collected here.
	 */
	public void queryDatabaseUsingCallback(String pSQL, Object pParameters[], String pPoolName,
			SQLQueryCallback pCallback, XLayerProperties pXLayerProperties) throws DBQueryLayerException
	{
		queryDatabaseInternalExceptionWrapper(pSQL, pParameters, pPoolName, pCallback, false, pXLayerProperties);
	}

	/**
	 * Runs {@link #queryDatabaseInternal} and retries it on
	 * {@link net.za.pwnconsulting.dblayer.query.BrokenConnectionException}s and
	 * {@link net.za.pwnconsulting.dblayer.query.LockedRowException}s, up to the retry counts of the pool
	 *
	 * @throws DBQueryLayerException
	 *             if the query fails or the retries are exhausted
	 */
	private void queryDatabaseInternalExceptionWrapper(String pSQL, Object pParameters[], String pPoolName,
			SQLQueryCallback pCallback, boolean pUsePreparedStatement, XLayerProperties pXLayerProperties)
			throws DBQueryLayerException
	{
		try
		{
			// The two counters are independent, so limits B and L allow up to B + L + 1 attempts.
			// With limits 2 and 1, the sequence broken, locked, broken, broken ends after four
			// attempts, when the broken count reaches 3.
			int vBrokenConnectionRetryCount = 0;
			int vLockedRowRetryCount = 0;

			Retries vRetries = getConfiguration().getDBConnectionLayer().getPoolRetries(pPoolName);
			Exception vReason = null;

			// A limit of N allows N retries after the first attempt. With N = 2 the counter is 0,
			// 1 and 2 inside the loop, and the third broken-connection failure raises it to 3 and
			// ends the loop.
			while (
					(vBrokenConnectionRetryCount <= vRetries.getBrokenConnectionRetryCount()) &&
					(vLockedRowRetryCount <= vRetries.getLockedRowRetryCount()))
			{
				try
				{
					// After any broken connection, later attempts call getConnection with true;
					// locked-row retries alone keep the plain call.
					queryDatabaseInternal(pSQL, pParameters, pPoolName, pCallback,
							pUsePreparedStatement, (vBrokenConnectionRetryCount > 0), pXLayerProperties);
					// Reaching here means the callback has already received every row and its
					// finalisation has run.
					return;
				}
				catch (BrokenConnectionException vBCE)
				{
					vBrokenConnectionRetryCount++;
					vReason = vBCE;

					BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER,
							"Broken connection while executing queryDatabase in pool [" + pPoolName + "], retry [" +
							vBrokenConnectionRetryCount + "/" + vRetries.getBrokenConnectionRetryCount() + "] ");
					// The connection was not released before this exception was thrown, so it goes
					// to removeConnection instead. It is null when getConnection itself failed.
					getConfiguration().getDBConnectionLayer().removeConnection(vBCE.getConnection(), vBCE.getPoolName());

					try
					{
						// Wait values are in seconds and are scaled to milliseconds for sleep; a
						// wait of 0 retries at once.
						Thread.sleep(vRetries.getBrokenConnectionRetryWait() * 1000);
					}
					catch (InterruptedException vIE)
					{
						// Restores the interrupt flag and keeps retrying. With the flag set, later
						// sleeps throw at once, so the remaining retries run without waiting.
						Thread.currentThread().interrupt();
					}
				}
				catch (LockedRowException vLRE)
				{
					// No connection handling is needed here, because queryDatabaseInternal
					// released the connection before raising the locked-row exception.
					vLockedRowRetryCount++;
					vReason = vLRE;

					BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER,
							"Locked row while executing queryDatabase in pool [" + pPoolName + "], retry [" +
							vLockedRowRetryCount + "/" + vRetries.getLockedRowRetryCount() + "] ");

					try
					{
						Thread.sleep(vRetries.getLockedRowRetryWait() * 1000);
					}
					catch (InterruptedException vIE)
					{
						Thread.currentThread().interrupt();
					}
				}
			}

			// vReason holds the exception from the last failed attempt and becomes the cause.
			if (vBrokenConnectionRetryCount > vRetries.getBrokenConnectionRetryCount())
			{
				throw new DBConnectionLayerException("Broken connection retry count exceeded in queryDatabase in pool [" +
						pPoolName + "] - [" + vBrokenConnectionRetryCount + "/" + vRetries.getBrokenConnectionRetryCount() +
						"] - " + "failing because of [" + vReason.getMessage() + "]", vReason);
			}

			if (vLockedRowRetryCount > vRetries.getLockedRowRetryCount())
			{
				throw new DBConnectionLayerException("Locked row retry count exceeded in queryDatabase in pool [" +
						pPoolName + "] - [" + vLockedRowRetryCount + "/" + vRetries.getLockedRowRetryCount() +
						"] - " + "failing because of [" + vReason.getMessage() + "]", vReason);
			}

			// Reached only if the loop ends with neither counter past its limit.
			throw new DBConnectionLayerException("Internal Exception: Assert failed in queryDatabaseInternalExceptionWrapper()");
		}
		catch (DBConnectionLayerException vDBCLE)
		{
			// Catches connection-layer failures, including the retry-exhaustion ones thrown above
			// and any from getPoolRetries or removeConnection. A DBQueryLayerException from
			// queryDatabaseInternal is not caught here and is not retried.
			String vMessage = "Could not execute query: " + vDBCLE.getMessage();
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
			throw new DBQueryLayerException(vMessage, vDBCLE);
		}
	}

	/**
	 * Executes the query once and passes each row of the result to <code>pCallback</code>
	 *
	 * @param pHasFailedConnection
	 *            <code>true</code> when retrying after a broken connection
	 * @throws DBQueryLayerException
	 *             if the query fails for any other reason
	 * @throws BrokenConnectionException
	 *             exception thrown on a broken connection.
	 * @throws LockedRowException
	 *             exception thrown on a locked row.
	 */
	private void queryDatabaseInternal(String pSQL, Object pParameters[], String pPoolName, SQLQueryCallback pCallback,
			boolean pUsePreparedStatement, boolean pHasFailedConnection, XLayerProperties pXLayerProperties)
			throws DBQueryLayerException, BrokenConnectionException, LockedRowException
	{
		// This is checked before any connection is taken, so a missing callback never holds a pool
		// connection.
		if (pCallback == null)
			throw new DBQueryLayerException("No Callback was specified to handle the result set rows");
		try
		{
			// Only parseSQL on the plain path uses these formats, but they are fetched for both
			// paths.
			String vDateFormat = getConfiguration().getDBConnectionLayer().getDateFormat(pPoolName);
			String vTimeFormat = getConfiguration().getDBConnectionLayer().getTimeFormat(pPoolName);

			DBConnectionLayer vDBConLayer = getConfiguration().getDBConnectionLayer();
			Connection vCon = null;
			try
			{
				if (pHasFailedConnection)
					vCon = vDBConLayer.getConnection(pPoolName, true);
				else
					vCon = vDBConLayer.getConnection(pPoolName);
			}
			catch (DBConnectionLayerException vDBCLE)
			{
				// A failure to get a connection is treated as a broken connection so the wrapper
				// retries it; the exception carries a null connection.
				BrokenConnectionException vBCE = new BrokenConnectionException("Connection could not be made: " +
						vDBCLE.getMessage(), vDBCLE);
				vBCE.setConnection(null);
				vBCE.setPoolName(pPoolName);
				throw vBCE;
			}
			try
			{
				// Isolation from pXLayerProperties is applied only on pools that report
				// transaction support.
				if (vDBConLayer.supportsTransactions(pPoolName))
					vCon.setTransactionIsolation(pXLayerProperties.getTransactionIsolationLevel());
				try
				{
					Statement vStatement;
					if (pUsePreparedStatement)
					{
						vStatement = vCon.prepareStatement(pSQL, pXLayerProperties.getResultSetType(),
								pXLayerProperties.getResultSetConcurrency());
					}
					else
					{
						vStatement = vCon.createStatement(pXLayerProperties.getResultSetType(),
								pXLayerProperties.getResultSetConcurrency());
					}

					String vSQLForLogging = pSQL;
					try
					{
						// fetch rows from the database in batches
						vStatement.setFetchSize(DEFAULT_ROW_FETCH_SIZE);

						ResultSet vResultSet;
						if (pUsePreparedStatement)
						{
							// A null array binds nothing. Otherwise element i - 1 goes to
							// placeholder i, because JDBC parameter indexes start at 1.
							if (pParameters != null)
							{
								for (int i = 1; i <= pParameters.length; i++)
								{
									Object vParam = pParameters[i - 1];
									((PreparedStatement)vStatement).setObject(i, vParam);
								}
							}

							BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL,
									"Received [PreparedStatement] SQL Query: [" + pSQL + "]");
							long vStart = System.currentTimeMillis();
							vResultSet = ((PreparedStatement)vStatement).executeQuery();
							BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER, new LogMonPerfCounter[] {
									new LogMonPerfCounter("JDBCQueryExecutionTimePStmt", new Long(System
									.currentTimeMillis() - vStart), "milliseconds", vSQLForLogging) });

						}
						else
						{
							// Parameters are written into the SQL text, checked at the properties'
							// paranoia level, using the pool's date and time formats. The
							// resulting text, not pSQL, is executed and logged.
							String vParsedSQL = SQLParser.parseSQL(new SQLParserParams(pSQL, pParameters,
									pXLayerProperties.getParanoiaLevel(), vDateFormat, vTimeFormat));
							vSQLForLogging = vParsedSQL;

							BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL,
									"Received [Normal] SQL Query: [" + vParsedSQL + "]");
							long vStart = System.currentTimeMillis();
							vResultSet = vStatement.executeQuery(vParsedSQL);
							BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER, new LogMonPerfCounter[] {
									new LogMonPerfCounter("JDBCQueryExecutionTime", new Long(System
									.currentTimeMillis() - vStart), "milliseconds", vSQLForLogging) });

						}
						try
						{
							// vIncTime adds up only the gaps between one callback finishing and
							// the next row arriving, so it separates next() time from handleRow
							// time. For example, 3 rows taking 5 ms each to fetch and 20 ms each
							// to handle give about 15 ms here, against 75 ms or more for the
							// cumulative counter.
							long vStart = System.currentTimeMillis();
							long vIncTime = 0;
							long vPrev = vStart;
							int vCounter = 0;
							while (vResultSet.next())
							{
								vIncTime += System.currentTimeMillis() - vPrev;
								pCallback.handleRow(vResultSet);
								vPrev = System.currentTimeMillis();
								vCounter++;
							}
							// Runs only when every row was read without an exception; if next() or
							// handleRow throws, it is skipped.
							pCallback.finalisation();
							BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER, new LogMonPerfCounter[] {
									new LogMonPerfCounter("QueryCallbackCumulativeTime", new Long(System
									.currentTimeMillis() - vStart), "milliseconds"),
									new LogMonPerfCounter("QueryCallbackCumulativeResultSet.next()", new Long(vIncTime),
											"milliseconds", "[" + vCounter + "] iterations for SQL [" + vSQLForLogging +
											"]") });

						}
						finally
						{
							// Closing the result set here, and the statement below, happens even
							// when reading rows fails.
							vResultSet.close();
						}
					}
					finally
					{
						vStatement.close();
					}
				}
				finally
				{
					// This finally also runs after a failed query, so a commit may be attempted
					// then too; the query's exception continues once this block ends.
					try
					{
						// Commits only when pXLayerProperties asks for it.
						if (pXLayerProperties.isCommitAfterSelect())
							vCon.commit();
					}
					catch (Exception vE)
					{
						try
						{
							// A failed commit is rolled back; if the rollback also fails, the
							// connection is removed from the pool.
							vCon.rollback();
						}
						catch (Exception vE2)
						{
							// rollback failed, throw the connection away
							vDBConLayer.removeConnection(vCon, pPoolName);
							// Nulling vCon stops the release below from handing a removed
							// connection back to the pool.
							vCon = null;
							BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER,
									"Failed committing connection in QL - removing from pool...");
						}
					}
				}

				// Release happens here only on the success path; failures release inside the catch
				// below.
				if (vCon != null)
					vDBConLayer.releaseConnection(vCon, pPoolName);
			}
			catch (Exception vE)
			{
				// throws LockedRowExceptions or BrokenConnectionExceptions
				DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(vDBConLayer.getDatabaseProductName(pPoolName));
				// The broken-connection check runs before the release, so a broken connection is
				// not handed back and the wrapper removes it instead. The locked-row check runs
				// after the release, so that connection is back in the pool before the retry.
				vRDBMS.getCurrentRDBMSVendor().checkExceptionForBrokenConnection(vE, vCon, pPoolName);
				vDBConLayer.releaseConnection(vCon, pPoolName);
				vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(vE, vCon, pPoolName);

				// Neither check matched, so the original exception is rethrown for the outer catch
				// to wrap.
				throw vE;
			}
		}
		catch (Exception vE)
		{
			// broken connections and locked rows are rethrown unlogged so the caller can retry
			if (vE instanceof BrokenConnectionException)
				throw ((BrokenConnectionException)vE);
			if (vE instanceof LockedRowException)
				throw ((LockedRowException)vE);

			// Every other failure, such as SQL and parse errors, is logged with the unsubstituted
			// pSQL and wrapped; it is not retried.
			String vMessage = "Could not execute SQL query [" + pSQL + "] in pool [" + pPoolName + "] because: "
					+ vE.getMessage();
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
			throw new DBQueryLayerException(vMessage, vE);
		}
	}
}
