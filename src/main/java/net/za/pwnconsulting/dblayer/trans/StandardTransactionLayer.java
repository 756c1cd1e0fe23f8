package net.za.pwnconsulting.dblayer.trans;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.parser.SQLParser;
import net.za.pwnconsulting.dblayer.parser.SQLParserParams;
import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.trans.support.AbstractStreamField;
import net.za.pwnconsulting.dblayer.trans.support.AsciiStreamField;
import net.za.pwnconsulting.dblayer.trans.support.BinaryStreamField;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendor;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendorFactory;
import net.za.pwnconsulting.dblayer.trans.support.DBMSVendorException;
import net.za.pwnconsulting.dblayer.trans.support.SerialField;
import net.za.pwnconsulting.dblayer.trans.support.SerialFieldException;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.NestedException;
import net.za.pwnconsulting.javaconfig.exceptions.ProgrammerMistakeException;
import net.za.pwnconsulting.javaconfig.exceptions.RuntimeFailureException;
import net.za.pwnconsulting.javaconfig.utils.MutableInteger;
import net.za.pwnconsulting.javaconfig.utils.Utils;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

/**
 * Extends AbstractTransactionLayer, from which it takes getConfiguration() and mLogger; it holds
 * no fields of its own, so all per-call state lives in locals passed between the private methods.
 */
public class StandardTransactionLayer extends
        AbstractTransactionLayer {

    /**
     * Submits one statement with default XLayerProperties and commits on success.
     */
    public TransactionResult submitTransaction(SQLStatement pSQLStatement,
            String pPoolName) throws DBTransactionLayerException {
        return submitTransaction(pSQLStatement, pPoolName, new XLayerProperties());
    }

    public TransactionResult submitTransaction(SQLStatement pSQLStatement,
            String pPoolName, XLayerProperties pXLayerProperties) throws DBTransactionLayerException {
        return submitTransaction(pSQLStatement, pPoolName, pXLayerProperties, false);
    }

    /**
     * Wraps the statement in a new one-statement SQLBatch for the named pool and runs it as a
     * one-element list, so the result array has exactly one entry and [0] is its result. An
     * SQLBatchException from building the batch is logged and rethrown as
     * DBTransactionLayerException.
     */
    private TransactionResult submitTransaction(SQLStatement pSQLStatement,
            String pPoolName, XLayerProperties pXLayerProperties, boolean pNonCommitting) throws DBTransactionLayerException {
        try {
            List vSQLBatches = new ArrayList();
            SQLBatch vSQLBatch = new SQLBatch(true, pPoolName, pXLayerProperties);
            vSQLBatch.addSQLStatement(pSQLStatement);
            vSQLBatches.add(vSQLBatch);
            return submitTransactionInternalExceptionWrapper(vSQLBatches, null, pNonCommitting)[0];
        } catch (SQLBatchException e) {
            String vMessage = "Could not add SQL Batch: "+e.getMessage();
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
            throw new DBTransactionLayerException(vMessage, e);
        }
    }

    /**
     * Passing null resolves to the SQLFailureEntry overload, so no failure details are reported
     * back to the caller.
     */
    public TransactionResult submitTransaction(SQLBatch pSQLBatch)
    throws DBTransactionLayerException {
        return submitTransaction(pSQLBatch, null);
    }

    /**
     * With pNonCommitting true every statement runs, but the connection is rolled back instead of
     * committed at the end, so nothing persists; no failure entry is filled.
     */
    public TransactionResult submitTransaction(SQLBatch pSQLBatch, boolean pNonCommitting)
    throws DBTransactionLayerException {
        List vSQLBatches = new ArrayList();
        vSQLBatches.add(pSQLBatch);
        return submitTransactionInternalExceptionWrapper(vSQLBatches, null, pNonCommitting)[0];
    }

    /**
     * Runs all batches of the list as one unit of work; null selects the SQLFailureEntry overload
     * with no entry.
     */
    public TransactionResult[] submitTransaction(List pSQLBatches)
    throws DBTransactionLayerException {
        return submitTransaction(pSQLBatches, null);
    }

    /**
     * When pFailureEntry is non-null, a failing statement's batch index, statement index and
     * statement are written into it before the error is raised or the batch is rerun.
     */
    public TransactionResult submitTransaction(SQLBatch pSQLBatch,
            SQLFailureEntry pFailureEntry) throws DBTransactionLayerException {
        List vSQLBatches = new ArrayList();
        vSQLBatches.add(pSQLBatch);
        return submitTransactionInternalExceptionWrapper(vSQLBatches, pFailureEntry, false)[0];
    }

    public TransactionResult[] submitTransaction(List pSQLBatches,
            SQLFailureEntry pFailureEntry) throws DBTransactionLayerException {
        return submitTransactionInternalExceptionWrapper(pSQLBatches, pFailureEntry, false);
    }

    /**
     * Retry loop around submitTransactionInternal. Broken connections and locked rows are counted
     * separately, and after each one both counters are compared with the pool's Retries limits;
     * the loop sleeps and tries again only while neither is exceeded. With a broken-connection
     * limit of 3, failures one to three each wait and retry, and the fourth gives 4 > 3 and fails,
     * so at most four attempts run. Every DBConnectionLayerException, including the ones built
     * here, leaves as DBTransactionLayerException.
     */
    private TransactionResult[] submitTransactionInternalExceptionWrapper(
            List pSQLBatches, SQLFailureEntry pSQLFailureEntry, boolean pNonCommitting) throws DBTransactionLayerException {
        try {
            int vBrokenConnectionRetryCount = 0;
            int vLockedRowRetryCount = 0;
            boolean vBrokenConnectionRetryCountExceeded = false;
            boolean vLockedRowRetryCountExceeded = false;
            String vPoolName = "Undefined";
            // Number of batches committed so far. submitTransactionInternal increments it once per
            // successful commit and starts each attempt at this index, so committed batches are
            // not run again.
            MutableInteger vLastSuccessfulBatch = new MutableInteger(0);
            // Results persist across attempts, so batches committed in an earlier attempt keep
            // their results and serials for later SerialField lookups.
            List vTransactionResults = new ArrayList();
            // submitTransactionInternal iterates this grouped order, and unGroupTransactionResults
            // maps the results back to the caller's order.
            List vGroupedSQLBatches = groupSQLBatches(pSQLBatches);
            Exception vReason = null;
            while (true) {
                try {
                    // Drops the results of batches that ran but were not committed in the failed
                    // attempt, so the list again matches the committed batches before the rerun
                    // appends new entries. Example: with three batches, the first committed and
                    // the second broken, the counter is 1, so entries from index 1 on are cleared
                    // and the attempt restarts at batch 1.
                    vTransactionResults.subList(vLastSuccessfulBatch.getInteger().intValue(), vTransactionResults.size()).clear();
                    // Timed per attempt; performance is logged only for the attempt that succeeds.
                    long vStart = System.currentTimeMillis();
                    // The fifth argument becomes true after the first broken connection and
                    // selects the two-argument getConnection overload for all later attempts.
                    TransactionResult[] vTR = submitTransactionInternal(pSQLBatches, vLastSuccessfulBatch, vTransactionResults, vGroupedSQLBatches, vBrokenConnectionRetryCount>0, pSQLFailureEntry, pNonCommitting);
                    BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER, new LogMonPerfCounter[] {
                            new LogMonPerfCounter("JDBCTransactionExecutionTime",
                                    new Long(System.currentTimeMillis()-vStart),
                                    "milliseconds",
                                    pSQLBatches.toString())});
                    return vTR;
                } catch (BrokenConnectionException e) {
                    vReason = e;
                    // The failing connection is removed from the pool rather than returned to it;
                    // when the failure happened while acquiring a connection, the exception
                    // carries a null connection.
                    getConfiguration().getDBConnectionLayer().removeConnection(e.getConnection(), e.getPoolName());
                    vBrokenConnectionRetryCount++;
                    Retries vRetries = getConfiguration().getDBConnectionLayer().getPoolRetries(e.getPoolName());
                    // Both limits are checked in either catch, so a run that has already passed
                    // the locked-row limit also stops on a broken connection.
                    if (vBrokenConnectionRetryCount > vRetries.getBrokenConnectionRetryCount()) {
                        vBrokenConnectionRetryCountExceeded = true;
                        vPoolName = e.getPoolName();
                    } else if (vLockedRowRetryCount > vRetries.getLockedRowRetryCount()) {
                        vLockedRowRetryCountExceeded = true;
                        vPoolName = e.getPoolName();
                    } else {
                    	BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Broken connection while executing submitTransaction in pool [").append(e.getPoolName()).append("], retry [").append(vBrokenConnectionRetryCount).append("/").append(vRetries.getBrokenConnectionRetryCount()).append("] ").toString());
                    	try {
                    	    // The wait is configured in seconds and multiplied to milliseconds.
                    	    // Because the interrupt flag is set again, any later sleep in this
                    	    // loop throws at once and the retry goes ahead without waiting.
                    	    Thread.sleep(vRetries.getBrokenConnectionRetryWait()*1000);
                    	} catch (InterruptedException e1) {
                    	    // Retry regardless of the interruption, but keep it for the caller
                    	    Thread.currentThread().interrupt();
                    	}
                    	continue;
                    }
                } catch (LockedRowException e) {
                    vReason = e;
                    // A locked row leaves the connection in the pool; the failure handlers have
                    // already rolled it back and released it.
                    vLockedRowRetryCount++;
                    Retries vRetries = getConfiguration().getDBConnectionLayer().getPoolRetries(e.getPoolName());
                    if (vBrokenConnectionRetryCount > vRetries.getBrokenConnectionRetryCount()) {
                        vBrokenConnectionRetryCountExceeded = true;
                        vPoolName = e.getPoolName();
                    } else if (vLockedRowRetryCount > vRetries.getLockedRowRetryCount()) {
                        vLockedRowRetryCountExceeded = true;
                        vPoolName = e.getPoolName();
                    } else {
                    	BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Locked row while executing submitTransaction in pool [").append(e.getPoolName()).append("], retry [").append(vLockedRowRetryCount).append("/").append(vRetries.getLockedRowRetryCount()).append("] ").toString());
                    	try {
                    	    Thread.sleep(vRetries.getLockedRowRetryWait()*1000);
                    	} catch (InterruptedException e1) {
                    	    // Retry regardless of the interruption, but keep it for the caller
                    	    Thread.currentThread().interrupt();
                    	}
                    	continue;
                    }
                }
                
                // Reached only after a catch block set an exceeded flag; vReason holds the last
                // retryable exception and is attached as the cause.
                if (vBrokenConnectionRetryCountExceeded) {
                    throw new DBConnectionLayerException("Broken connection retry count exceeded in submitTransaction in pool ["+vPoolName+"] - failing because of ["+vReason.getMessage()+"]", vReason);
                } else if (vLockedRowRetryCountExceeded) {
                    throw new DBConnectionLayerException("Locked row retry count exceeded in submitTransaction in pool ["+vPoolName+"] - failing because of ["+vReason.getMessage()+"]", vReason);
                } else throw new DBConnectionLayerException("Internal Exception: Assert failed in submitTransactionInternalExceptionWrapper()");
            }
        } catch (DBConnectionLayerException e) {
            String vMessage = "Could not execute transaction: "+e.getMessage();
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
            throw new DBTransactionLayerException(vMessage, e);
        }
    }

    /**
     * Gets a connection from the pool given in each batch, sets the
     * transaction isolation level where supported and executes each SQL
     * statement in the batch, keeping track of the results.
     * When all the batches have been executed, the pending connections are
     * committed (or rolled back when non-committing), and the
     * TransactionResult is returned for each batch.
     * On error, the behavior depends on whether the SQL Statement is
     * marked critical. If it is critical, this method fails. If it is
     * non critical, the batch is rolled back and retried without it.
     */
    private TransactionResult[] submitTransactionInternal(List pSQLBatches, MutableInteger pLastSuccessfulBatch,
            List pTransactionResults, List pGroupedSQLBatches, boolean pHasFailedConnection, SQLFailureEntry pSQLFailureEntry, boolean pNonCommitting)
            throws DBTransactionLayerException, BrokenConnectionException, LockedRowException {
        // A null or empty list is refused before any connection is taken.
        if (pSQLBatches == null || pSQLBatches.size() <= 0) throw new DBTransactionLayerException("No SQL Batches were specified to be executed");
        
        try {
            
            DBConnectionLayer vDBConLayer = getConfiguration().getDBConnectionLayer();
            
            // List of SQLStatements which have already failed.
            // We do not run these statements again
            List vPersistentFailedSQLStatements = new ArrayList();
            
            // Connections of the batches executed so far in this attempt, in execution order. The
            // failure handlers take the last entry as the current batch, and nothing is committed
            // until every batch has run.
            List vPendingConnections = new ArrayList();
            
            // Starts at the committed-batch count so a retried attempt resumes after the committed
            // batches; the non-critical handler decrements i to rerun the same batch.
            for (int i = pLastSuccessfulBatch.getInteger().intValue(); i<pGroupedSQLBatches.size(); i++) {
                // Populate serials lookup table
                List vSerials = new ArrayList();
                // These per-batch lists stay aligned with the batch's statements, one entry per
                // statement and null where there is no count or serial. A serial's statement index
                // can therefore be used directly into vSerials.
                List vNumRowsAffected = new ArrayList();
                SQLBatch vBatch = (SQLBatch)pGroupedSQLBatches.get(i);
                // Resets the batch's statement cursor, which a previous attempt or a non-critical
                // rerun may have left at the end.
                vBatch.rewindSQLStatement();
                
                // One entry per statement: null on success, the statement itself when it was
                // skipped; it becomes the TransactionResult's failure list.
                List vFailedSQLStatements = new ArrayList();
                
                try {
                    // Text used in error messages. It starts as a placeholder for failures that
                    // happen before any statement is read, then holds the raw SQL and, for plain
                    // statements, the SQL with parameters substituted.
                    String vSQLQueryDetails = "<<Unavailable>>";
                    Connection vCon;
                    try {
                        if (pHasFailedConnection) {
	                        vCon = vDBConLayer.getConnection(
	                                vBatch.getPoolName(),
	                                true);
                        } else {
	                        vCon = vDBConLayer.getConnection(
	                                vBatch.getPoolName());
                        }
                    } catch (DBConnectionLayerException e) {
                        // Any failure to obtain a connection becomes a BrokenConnectionException
                        // with a null connection, so the retry loop treats it like a dropped
                        // connection.
                        BrokenConnectionException vBCE = new BrokenConnectionException("Connection could not be made: "+e.getMessage(), e);
                        vBCE.setConnection(null);
                        vBCE.setPoolName(vBatch.getPoolName());
                        throw vBCE;
                    }
                    
                    // Registered before any further JDBC call, so every later failure path finds
                    // this connection as the last pending entry and can roll it back and release
                    // it.
                    vPendingConnections.add(new WrappedActiveBatch(vBatch, vCon));
                    
                    // The isolation level is set only when the connection layer reports
                    // transaction support for the pool.
                    if (vDBConLayer.supportsTransactions(vBatch.getPoolName()))
                        vCon.setTransactionIsolation(vBatch.getXLayerProperties().getTransactionIsolationLevel());
                    
                    // The pool's formats are read once per batch and are used only when parameters
                    // are substituted into plain SQL text.
                    String vDateFormat = vDBConLayer.getDateFormat(vBatch.getPoolName());
                    String vTimeFormat = vDBConLayer.getTimeFormat(vBatch.getPoolName());
                    
                    while (vBatch.hasNextSQLStatement()) {
                        SQLStatement vSQLStatement = vBatch.nextSQLStatement();
                        vSQLQueryDetails = vSQLStatement.getSQL();
                        // These statements failed in an earlier pass over this same batch; the
                        // list is reset once the batch finishes.
                        if (vPersistentFailedSQLStatements.contains(vSQLStatement)) {
                            // Only non-critical failures reach the skip list, because a critical
                            // failure ends the batch through handleFailedBatch instead of a rerun.
                            if (vSQLStatement.isCritical()) throw new ProgrammerMistakeException("Only non-critical SQL Statements may be skipped in a retry.  There is a bug in the code.");
                            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Skipping SQL statement [").append(vSQLQueryDetails).append("] since it is non-critical and failed on the previous attempt...").toString());
                            vFailedSQLStatements.add(vSQLStatement);
                            // The null placeholders keep the count and serial lists aligned with
                            // statement positions.
                            vNumRowsAffected.add(null);
                            vSerials.add(null);
                            continue; // Skip statements that have already failed.
                        }
                        try {
                            
                            Statement vStatement;
                            if (vSQLStatement.isUsePreparedStatements()) {
                                
                                // Generated keys are requested only when the batch properties ask
                                // for them and this statement returns a serial; in that case the
                                // configured result set type and concurrency are not applied.
                                if (vBatch.getXLayerProperties().isGeneratedKeys() && vSQLStatement.isReturningSerial()) {
                                    vStatement = vCon.prepareStatement(vSQLStatement.getSQL(), Statement.RETURN_GENERATED_KEYS);
                                } else {
	                                vStatement =
	                                    vCon.prepareStatement(vSQLStatement.getSQL(),
	                                            vBatch.getXLayerProperties().getResultSetType(),
	                                            vBatch.getXLayerProperties().getResultSetConcurrency());
                                }
                            } else {
                                // A plain statement gets its SQL only at execute time, after the
                                // parameters have been substituted into the text.
                                vStatement =
                                    vCon.createStatement(vBatch.getXLayerProperties().getResultSetType(),
                                            vBatch.getXLayerProperties().getResultSetConcurrency());
                            }
                            
                            try {
                            // With transactions off, each statement commits on its own. The
                            // finally below turns auto-commit off again, so the connection is back
                            // in manual mode for the commit or rollback at the end.
                            if (!vBatch.getXLayerProperties().isUseTransactions()) vCon.setAutoCommit(true);
                            
                            try {
                                
                                int vRowCount = 0;
                                if (vSQLStatement.isUsePreparedStatements()) {
                                    PreparedStatement vPreparedStatement = (PreparedStatement)vStatement;
                                    if (vSQLStatement.getParameters()!=null) {
	                                    // JDBC parameter indexes start at 1, hence p-1 into the
	                                    // zero-based array.
	                                    for (int p = 1; p <= vSQLStatement.getParameters().length; p++) {
	                                        // A SerialField parameter is replaced by a serial
	                                        // generated earlier in this batch or in a previous
	                                        // one; other values pass through unchanged.
	                                        Object vParam = getRealParameter(vSQLStatement.getParameters()[p-1], pTransactionResults, vSerials, pGroupedSQLBatches, vBatch);
	                                        // Stream fields are bound with their declared length.
	                                        // Every java.util.Date, including its java.sql
	                                        // subclasses, matches the first date check and is
	                                        // bound as TIMESTAMP.
	                                        if (vParam instanceof AsciiStreamField)
	                                            vPreparedStatement.setAsciiStream(p, ((AbstractStreamField)vParam).getInputStream(), ((AbstractStreamField)vParam).getLength());
	                                        else if (vParam instanceof BinaryStreamField)
	                                            vPreparedStatement.setBinaryStream(p, ((AbstractStreamField)vParam).getInputStream(), ((AbstractStreamField)vParam).getLength());
	                                        else if (vParam instanceof java.util.Date)
	                                            vPreparedStatement.setObject(p, vParam, Types.TIMESTAMP);
	                                        else if (vParam instanceof java.sql.Date)
	                                            vPreparedStatement.setObject(p, vParam, Types.TIMESTAMP);
	                                        else if (vParam instanceof java.sql.Timestamp)
	                                            vPreparedStatement.setObject(p, vParam, Types.TIMESTAMP);
	                                        else
	                                            vPreparedStatement.setObject(p, vParam);
	                                    }
                                    }
                                    vSQLQueryDetails = vSQLStatement.getSQL();
                                    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL, new StringBuffer().append("Received [PreparedStatement] SQL Command: [").append(vSQLStatement.getSQL()).append("]").toString());
                                    vRowCount = vPreparedStatement.executeUpdate();
                                } else {
                                    List vRealParameters = new ArrayList();
                                    if (vSQLStatement.getParameters()!=null) {
	                                    for (int z = 0; z < vSQLStatement.getParameters().length; z++)
	                                        vRealParameters.add(getRealParameter(vSQLStatement.getParameters()[z], pTransactionResults, vSerials, pGroupedSQLBatches, vBatch));
                                    }
                                    vSQLQueryDetails = vSQLStatement.getSQL();
                                    // Builds the final SQL text by substituting the resolved
                                    // parameters into the statement, using the batch's paranoia
                                    // level and the pool's date and time formats.
                                    String vSQLQuery = SQLParser.parseSQL(
                                            new SQLParserParams(
                                            		vSQLStatement.getSQL(),
                                                    vRealParameters.toArray(),
                                                    vBatch.getXLayerProperties().getParanoiaLevel(),
                                                    vDateFormat,
                                                    vTimeFormat));
                                    vSQLQueryDetails = vSQLQuery;
                                    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL, new StringBuffer().append("Received [Normal] SQL Command [").append(vSQLQuery).append("]").toString());
                                    if (vBatch.getXLayerProperties().isGeneratedKeys() && vSQLStatement.isReturningSerial()) {
                                        vRowCount = vStatement.executeUpdate(vSQLQuery, Statement.RETURN_GENERATED_KEYS);
                                    } else vRowCount = vStatement.executeUpdate(vSQLQuery);
                                }
                                // Failed set entry to null
                                vFailedSQLStatements.add(null);
                                // Recorded only after executeUpdate returns, so a statement that
                                // throws adds no count here.
                                vNumRowsAffected.add(new Integer(vRowCount));
                                
                                // Set serial if serial is desired
                                
                                if (vSQLStatement.isReturningSerial()) {
                                    // The vendor helper is chosen from the pool's product name and
                                    // reads the serial from the statement just executed, so this
                                    // must run before the finally below closes the statement.
                                    String vDBProductName = 
                                        vDBConLayer.getDatabaseProductName(
                                                vBatch.getPoolName());
                                    DBMSIndependentVendor vRDBMS = (new DBMSIndependentVendorFactory(vDBProductName)).getCurrentRDBMSVendor();
                                    vSerials.add(new Integer(vRDBMS.getSerial(vStatement, vSQLStatement, vBatch.getPoolName())));
                                } else {
                                    vSerials.add(null);
                                }
                            } finally {
                                if (!vBatch.getXLayerProperties().isUseTransactions()) vCon.setAutoCommit(false);
                            }
                        } finally {
                            // The statement is closed even when execution fails, before the catch
                            // below handles the error.
                            vStatement.close();
                        }
                    } catch (Exception e) {
                        // This call never returns normally. It throws a retryable exception, or a
                        // critical or non-critical failure exception, after it has rolled back and
                        // released the current batch's connection.
                        handleFailedSQLStatement(vSQLStatement, vBatch,
                                vPendingConnections, vDBConLayer,
                                e, vFailedSQLStatements, pSQLFailureEntry, i, vBatch.getCurrentSQLStatementIndex(),
                                vSQLQueryDetails);
                    }
                    }
                } catch (NonCriticalSQLStatementFailedException e) {
                    // Retry the same batch, skipping the failed non-critical statements
                    i--;
                    // Adds the failed statement to the skip list; the nulls from successful
                    // statements are harmless, because contains is only asked about real
                    // statements. Continue then increments i back to this batch, which takes a
                    // fresh connection and reruns every statement except the skipped ones.
                    vPersistentFailedSQLStatements.addAll(vFailedSQLStatements);
                    continue;
                } catch (Exception e) {
                    // Critical statement failures, connection failures and retryable exceptions
                    // arrive here. For a non-critical batch, handleFailedBatch returns normally
                    // and the batch still gets a TransactionResult built from what was collected.
                    handleFailedBatch(vBatch, vPendingConnections, vDBConLayer, e);
                }
                // The skip list applies only to the batch it came from.
                vPersistentFailedSQLStatements.clear();
                pTransactionResults.add(new TransactionResult(
                        Utils.toIntegerArray(vSerials.toArray()),
                        Utils.toIntegerArray(vNumRowsAffected.toArray()),
                        vFailedSQLStatements));
            }
            
            // Copied because handleFailedBatch may clear the pending list; the copy lets
            // dumpAllBatchSQL log every batch of the attempt.
            List vBackupPendingConnections = new ArrayList(vPendingConnections);
            // Commits, or rolls back when non-committing, in execution order. Each success
            // increments the committed-batch count before the connection is released, so a later
            // retry skips that batch. Earlier commits are not undone if a later one fails.
            while (vPendingConnections.size()>0) {
                WrappedActiveBatch vWAB = (WrappedActiveBatch)vPendingConnections.get(0);
                try {
                    if (pNonCommitting) vWAB.getConnection().rollback();
                    else vWAB.getConnection().commit();
                    // Counted as soon as the commit or rollback succeeds, even if releasing the
                    // connection fails below.
                    pLastSuccessfulBatch.setInteger(pLastSuccessfulBatch.getInteger().intValue()+1);
                    try {
                        vDBConLayer.releaseConnection(vWAB.getConnection(), vWAB.getSQLBatch().getPoolName());
                    } catch (DBConnectionLayerException e1) {
                        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Could not release connection back to pool [" + vWAB.getSQLBatch().getPoolName() + "]: " + e1.getMessage());
                    }
                    vPendingConnections.remove(0);
                } catch (SQLException e) {
                    try {
                     	// A failed commit goes through the batch handler. Retryable errors roll
                     	// back the remaining connections and go up to the retry loop, and a
                     	// non-critical batch is rolled back and removed so the loop moves on. A
                     	// critical batch raises SQLBatchException, which is logged with a full
                     	// batch dump before being rethrown.
                     	handleFailedBatch(vWAB.getSQLBatch(), vPendingConnections, vDBConLayer, e);
                    } catch (SQLBatchException e1) {
                    	dumpAllBatchSQL(vBackupPendingConnections, vWAB);
                    	throw e1;
                    }
                }
            }
            

            // Runs after all commits and maps the results back to the caller's batch order.
            List vTransactionResults = unGroupTransactionResults(pSQLBatches, pGroupedSQLBatches, pTransactionResults);
            
            return toTransactionResultArray(vTransactionResults.toArray());
        } catch (SQLBatchException e) {
            // Critical batch failures are logged here and rethrown as DBTransactionLayerException.
            String vMessage = "Could not execute SQL Transaction because: "+e.getMessage();
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
            throw new DBTransactionLayerException(vMessage, e);
        }
    }

    /**
     * Copies the Object array from List.toArray into a typed array; null gives null. Each element
     * must be a TransactionResult, or the cast throws ClassCastException.
     */
    private TransactionResult[] toTransactionResultArray(Object[] pArray) {
        if (pArray==null) return null;
        TransactionResult[] vArray = new TransactionResult[pArray.length];
        for (int i = 0; i < pArray.length; i++) {
            vArray[i] = (TransactionResult)pArray[i];
        }
        return vArray;
    }

    /**
     * Resolves a SerialField by scanning the batches in grouped order for one with the field's
     * batch name that also contains the named statement; the first match wins. Example: a field
     * naming statement X at index 1 of batch A, which sits at position 0 and is used from batch 2,
     * returns results.get(0).getSerials()[1].
     */
    private Object getRealParameter(Object pParameter,
            List pTransactionResults, List pSerials, List pGroupedSQLBatches, SQLBatch pBatch) throws SerialFieldException {

        if (!(pParameter instanceof SerialField))
            return pParameter;
        
        SerialField vSerialField = (SerialField)pParameter;
        for (int i = 0; i < pGroupedSQLBatches.size(); i++) {
            SQLBatch vSQLBatch = (SQLBatch)pGroupedSQLBatches.get(i);
            // Batches with another name, or without a statement of that name, are skipped.
            if (!vSQLBatch.getName().equals(vSerialField.getBatchName())) continue;
            int vSQLStatementIndex = vSQLBatch.findSQLStatementIndexByName(
                    vSerialField.getSQLCommandName());
            if (vSQLStatementIndex==-1) continue;
            // Use the correct SERIAL
            if (pGroupedSQLBatches.indexOf(pBatch)==i) {
                // We are still executing the batch owning the SerialField - so
                // we use the locally computed serial field
                return pSerials.get(vSQLStatementIndex);
            } else {
                // The owning batch has already been executed - hence we use
                // the serial field from its TransactionResult
                 return ((TransactionResult)pTransactionResults.get(i))
                                        .getSerials()[vSQLStatementIndex]; 
            }
        }
        // Thrown when no batch and statement pair matches; the statement's catch then handles it
        // like any other execution error.
        throw new SerialFieldException("Could not locate the serial number for the SQL request ["+vSerialField.getSQLCommandName()+"] in batch ["+vSerialField.getBatchName()+"]");
    }

    
    /**
     * Logs every statement of every batch of the attempt, with its parameters substituted into the
     * SQL. Batches before pWAB come under the passed heading and those from pWAB on under the
     * failed heading; if pWAB is first, only the failed heading appears. A parse error is logged
     * in place of the SQL, so the dump continues.
     */
    private void dumpAllBatchSQL(List pBackupPendingConnections, WrappedActiveBatch pWAB) {
        int vIndexOfFirstCriticalFailure = pBackupPendingConnections.indexOf(pWAB);
        BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "========== START OF BATCH DUMP ==========");
        for (int i = 0; i < pBackupPendingConnections.size(); i++) {
            // The passed heading is printed once, at i == 0, and only when the failed batch is not
            // the first.
            if (i < vIndexOfFirstCriticalFailure && i == 0) {
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "========== DUMP OF PASSED BATCHES ==========");
            } else if (i == vIndexOfFirstCriticalFailure) {
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "========== DUMP OF FAILED BATCHES ==========");
            }
            
            WrappedActiveBatch vWAB = (WrappedActiveBatch)pBackupPendingConnections.get(i);
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("---------- BATCH START [").append(vWAB.getSQLBatch().getName()).append("] ----------").toString());
            
            // Rewinds each batch's cursor before walking it, which leaves the cursor at the end
            // afterwards.
            vWAB.getSQLBatch().rewindSQLStatement();
            while (vWAB.getSQLBatch().hasNextSQLStatement()) {
                SQLStatement vSQLStatement = vWAB.getSQLBatch().nextSQLStatement();
                try {
                    // Uses the parameters as stored, without the SerialField resolution done at
                    // execution.
                    BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("SQL Statement [").append(vSQLStatement.getName()).append("]: [").append(SQLParser.parseSQL(vSQLStatement.getSQL(), vSQLStatement.getParameters())).append("]").toString());
                } catch (Exception e) {
                    BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("SQL Statement [").append(vSQLStatement.getName()).append("]: [Failed to parse SQL: ").append(e.getMessage()).append("]").toString());
                }
            }
                        
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("---------- BATCH END [").append(vWAB.getSQLBatch().getName()).append("] ----------").toString());
        }
        BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "========== END OF BATCH DUMP ==========");
    }

    /**
     * Handles the exception of a single statement. It first asks the pool's vendor helper whether
     * the exception signals a broken connection or a locked row. If so, the current batch's
     * connection is rolled back, released and removed, and that exception is rethrown for the
     * retry loop. Otherwise it logs, rolls back and releases the same connection, records the
     * failure, and throws the critical or non-critical exception.
     */
    private void handleFailedSQLStatement(SQLStatement pSQLStatement,
    		SQLBatch pBatch, List pPendingConnections,
            DBConnectionLayer pDBConnectionLayer, Exception pException,
            List pFailedSQLStatements,
            SQLFailureEntry pSQLFailureEntry,
            int pBatchIndex,
            int pSQLStatementIndex,
            String pSQLQueryDetails)
        throws CriticalSQLStatementFailedException, NonCriticalSQLStatementFailedException, BrokenConnectionException, LockedRowException {
        
        try {
            // The current batch was added to the pending list last, so its connection is the one
            // checked.
            Connection vCon = ((WrappedActiveBatch)pPendingConnections.get(pPendingConnections.size()-1)).getConnection();
            DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(pDBConnectionLayer.getDatabaseProductName(pBatch.getPoolName()));
            // The vendor checks signal by throwing BrokenConnectionException or
            // LockedRowException, which the generic catch below handles; returning normally means
            // neither applies.
            vRDBMS.getCurrentRDBMSVendor().checkExceptionForBrokenConnection(pException, vCon, pBatch.getPoolName());
            vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(pException, vCon, pBatch.getPoolName());
        } catch (DBMSVendorException e) {
        	// If the vendor or product name cannot be determined, the error is only logged and the
        	// exception is then handled as an ordinary statement failure.
        	BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Could not determine whether there is a locked row or broken connection in pool [").append(pBatch.getPoolName()).append("]: ").append(e.getMessage()).toString());
        } catch (DBConnectionLayerException e) {
        	BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Could not determine whether there is a locked row or broken connection in pool [").append(pBatch.getPoolName()).append("]: ").append(e.getMessage()).toString());
        } catch (Exception e) {
            // Retryable exceptions: release the batch connection and rethrow
            if (e instanceof BrokenConnectionException || e instanceof LockedRowException) {
                // Removed here so that handleFailedBatch, which receives the rethrown exception,
                // rolls back only the remaining batches.
                int vIndex = pPendingConnections.size()-1;
                rollbackBatch((WrappedActiveBatch)pPendingConnections.get(vIndex), pDBConnectionLayer);
                pPendingConnections.remove(vIndex);
                if (e instanceof BrokenConnectionException) {
                    throw (BrokenConnectionException)e;
                } else if (e instanceof LockedRowException) {
                	throw (LockedRowException)e;
                }
            } else {
                // Any other exception from the checks is logged with its stack trace, then handled
                // as an ordinary failure below.
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Internal Error: Should catch all non-retry exceptions and handle them before catching Exception in handleFailedSQLStatement() [").append(e.getClass().getName()).append("]: ").append(e.getMessage()).toString());
                ByteArrayOutputStream vBOS = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(vBOS));
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Stack Trace: ").append(vBOS.toString()).toString());
            }
        }
        
        String vErrorMessage = "";
        
        // The critical message includes the executed query text and, for an SQLException, the
        // message of the chained next exception; the non-critical message uses the raw SQL.
        if (pSQLStatement.isCritical()) {
            vErrorMessage =
                "Error in executing critical SQL statement ["+pSQLQueryDetails+
                "] in pool ["+pBatch.getPoolName()+"]: "+pException.getMessage()+
                ((pException instanceof SQLException) ? 
                    "(Detail: "+((((SQLException)pException).getNextException()==null) ?
                            "<<Unavailable>>" : ((SQLException)pException).getNextException().getMessage())+")" :
                            "");
        } else {
            vErrorMessage =
                "Error in executing non-critical SQL statement ["+pSQLStatement.getSQL()+
                "] in pool ["+pBatch.getPoolName()+"]: "+pException.getMessage()+
                ". Will roll back current batch and retry it without the problematic "+
                "SQL statement since it is non-critical";
        }
        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, vErrorMessage);
        
        // Rolls back the whole current batch, not only the failed statement, since all its
        // statements share this connection.
        int vIndex = pPendingConnections.size()-1;
        rollbackBatch(((WrappedActiveBatch)pPendingConnections.get(vIndex)), pDBConnectionLayer);
        pPendingConnections.remove(vIndex);
        
        // The indexes are the position in the grouped list and the statement's position as
        // reported by getCurrentSQLStatementIndex.
        if (pSQLFailureEntry!=null) {
            pSQLFailureEntry.setBatchID(pBatchIndex);
            pSQLFailureEntry.setSQLStatementID(pSQLStatementIndex);
            pSQLFailureEntry.setSQLStatement(pSQLStatement);
        }
        pFailedSQLStatements.add(pSQLStatement);
        if (pSQLStatement.isCritical())
            throw new CriticalSQLStatementFailedException(vErrorMessage, pException);
        throw new NonCriticalSQLStatementFailedException(vErrorMessage, pException);
    }

    
    /**
     * Handles the failure of a whole batch, either during execution or at commit. A retryable
     * exception, passed in directly or detected by the vendor helper on the last pending
     * connection, rolls back and releases every pending connection and is rethrown. Any other
     * failure of a critical batch rolls back everything and raises SQLBatchException. For a
     * non-critical batch, only that batch's connection is rolled back and the method returns.
     */
    private void handleFailedBatch(SQLBatch pBatch, List pPendingConnections,
            DBConnectionLayer pDBConnectionLayer, Exception pException)
        throws SQLBatchException, BrokenConnectionException, LockedRowException {
        
        try {
            // Determine whether broken connection
            if (pException instanceof BrokenConnectionException) {
                throw (BrokenConnectionException)pException;
            } else if (pException instanceof LockedRowException)
                throw (LockedRowException)pException;
            else if (pPendingConnections.size()>0) {
                // For a failure that came through handleFailedSQLStatement, the current batch has
                // already been removed, so this is the previous batch's connection.
                Connection vCon = ((WrappedActiveBatch)pPendingConnections.get(pPendingConnections.size()-1)).getConnection();
                DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(pDBConnectionLayer.getDatabaseProductName(pBatch.getPoolName()));
                vRDBMS.getCurrentRDBMSVendor().checkExceptionForBrokenConnection(pException, vCon, pBatch.getPoolName());
                vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(pException, vCon, pBatch.getPoolName());
            }
        } catch (DBMSVendorException e) {
        	BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Could not determine whether there is a locked row or broken connection in pool [").append(pBatch.getPoolName()).append("]: ").append(e.getMessage()).toString());
        } catch (DBConnectionLayerException e) {
        	BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Could not determine whether there is a locked row or broken connection in pool [").append(pBatch.getPoolName()).append("]: ").append(e.getMessage()).toString());
        } catch (Exception e) {
            if (e instanceof BrokenConnectionException || e instanceof LockedRowException) {
                // Every pending connection is rolled back and released before the exception goes
                // up, so the retry loop starts its next attempt holding none.
                for (int p = 0; p<pPendingConnections.size(); p++) {
                    rollbackBatch(((WrappedActiveBatch)pPendingConnections.get(p)), pDBConnectionLayer);                
                }
                pPendingConnections.clear();
                if (e instanceof BrokenConnectionException) {
                    throw (BrokenConnectionException)e;
                } else if (e instanceof LockedRowException)
                	throw (LockedRowException)e;
            } else {
                // Unexpected exceptions become an unchecked RuntimeFailureException that carries
                // the logged message.
                String vMessage = new StringBuffer().append("Internal Error: Should catch all non-retry exceptions and handle them before catching Exception in handleFailedBatch() [").append(e.getClass().getName()).append("]: ").append(e.getMessage()).toString();
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
                ByteArrayOutputStream vBOS = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(vBOS));
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Stack Trace: ").append(vBOS.toString()).toString());
                throw new RuntimeFailureException(vMessage, e);
            }
        }

        
        // Batch criticality is separate from statement criticality: a critical statement in a
        // non-critical batch ends up in the else branch.
        if (pBatch.isCritical()) {
            String vErrorMessage =
                "Error in executing/committing critical Batch ["+pBatch.getName()+
                "] in pool ["+pBatch.getPoolName()+"]: "+pException.getMessage();
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, vErrorMessage);
            // All pending connections are rolled back, including those of batches that already ran
            // without error, so the attempt leaves no open work behind.
            for (int p = 0; p<pPendingConnections.size(); p++) {
                rollbackBatch(((WrappedActiveBatch)pPendingConnections.get(p)), pDBConnectionLayer);                
            }
            pPendingConnections.clear();
            throw new SQLBatchException(vErrorMessage, pException);
        } else {
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Error in executing/committing non-critical Batch [").append(pBatch.getName()).append("] in pool [").append(pBatch.getPoolName()).append("]: ").append(pException.getMessage()).toString());
            // Searches backwards by identity for this batch's entry. When handleFailedSQLStatement
            // has already removed it, vIndex ends at -1 and nothing more is rolled back.
            int vIndex = pPendingConnections.size()-1;
            while (vIndex>=0 && ((WrappedActiveBatch)pPendingConnections.get(vIndex)).getSQLBatch()!=pBatch) vIndex--;
            if (vIndex>=0) {
                rollbackBatch(((WrappedActiveBatch)pPendingConnections.get(vIndex)), pDBConnectionLayer);
                pPendingConnections.remove(vIndex);
            }
        }
        
    }

    /**
     * Rollback and release are attempted independently and each failure is only logged, so cleanup
     * of the other batches goes on.
     */
    private void rollbackBatch(WrappedActiveBatch pWrappedBatch,
            DBConnectionLayer pDBConnectionLayer) {
        try {
            pWrappedBatch.getConnection().rollback();
        } catch (SQLException e1) {
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Could not roll back transaction in pool [").append(pWrappedBatch.getSQLBatch().getPoolName()).append("]: ").append(e1.getMessage()).toString());
        }
        try {
            pDBConnectionLayer.releaseConnection(pWrappedBatch.getConnection(), pWrappedBatch.getSQLBatch().getPoolName());
        } catch (DBConnectionLayerException e1) {
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, new StringBuffer().append("Could not release connection back to pool [").append(pWrappedBatch.getSQLBatch().getPoolName()).append("]: ").append(e1.getMessage()).toString());
        }
    }

    /**
     * Maps each result from grouped position i back to the caller's position through indexOf,
     * which compares with equals. Since groupSQLBatches returns the same list, every index maps to
     * itself. The size check rejects results that do not hold one entry per batch.
     */
    private List unGroupTransactionResults(List pSQLBatches,
            List pGroupedSQLBatches, List pTransactionResults) throws DBTransactionLayerException {
        
        // The copy gives a list of the right size to set into; every slot is overwritten when the
        // mapping is a permutation.
        List vUnGroupedTransactionResults = new ArrayList(pTransactionResults);
        
        if (pSQLBatches.size()!=pGroupedSQLBatches.size() ||
                pSQLBatches.size()!=pTransactionResults.size()) throw new DBTransactionLayerException("Internal Consistency Error: The dimensions of SQLBatches, GroupedSQLBatches and TransactionResults are different");

        // Reshuffle the TransactionResults into the original batch order
        
        for (int i = 0; i<pTransactionResults.size(); i++) {
            int vOriginalIndex = pSQLBatches.indexOf(pGroupedSQLBatches.get(i));
            vUnGroupedTransactionResults.set(vOriginalIndex, pTransactionResults.get(i));
        }
        return vUnGroupedTransactionResults;
    }

    /**
     * Returns the SQL batches unchanged; no regrouping is done.
     */
    private List groupSQLBatches(List pSQLBatches) {
        return pSQLBatches;
    }


    /**
     * Pairs a batch with the connection it runs on, from acquisition until its commit or rollback
     * and release; the pending list of these pairs drives all cleanup.
     */
    class WrappedActiveBatch {
        private SQLBatch mSQLBatch;
        private Connection mConnection;

        public WrappedActiveBatch(SQLBatch pSQLBatch, Connection pConnection) {
            super();
            mSQLBatch = pSQLBatch;
            mConnection = pConnection;
        }

        public SQLBatch getSQLBatch() {
            return mSQLBatch;
        }

        public Connection getConnection() {
            return mConnection;
        }
    }
    
    /**
     * Signals that a critical statement failed; the batch loop passes it on to handleFailedBatch.
     */
    static class CriticalSQLStatementFailedException extends NestedException {

        public CriticalSQLStatementFailedException(String pMessage) {
            super(pMessage);
        }
        public CriticalSQLStatementFailedException(String pMessage, Throwable pRootCause) {
            super(pMessage, pRootCause);
        }
    }
    
    /**
     * Signals that a non-critical statement failed after its batch was rolled back; the batch loop
     * catches it and reruns the batch without that statement.
     */
    static class NonCriticalSQLStatementFailedException extends NestedException {

        public NonCriticalSQLStatementFailedException(String pMessage) {
            super(pMessage);
        }
        public NonCriticalSQLStatementFailedException(String pMessage, Throwable pRootCause) {
            super(pMessage, pRootCause);
        }
    }
}
