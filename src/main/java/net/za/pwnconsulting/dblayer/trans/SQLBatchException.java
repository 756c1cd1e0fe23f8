package net.za.pwnconsulting.dblayer.trans;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * For Exceptions wrapping during batch executions and the creation of
 * the batch itself
 */
public class SQLBatchException extends RuntimeNestedException {
    public SQLBatchException(String pMessage) {
        // Thrown by SQLBatch when a statement name clashes with one already in the batch.
        super(pMessage);
    }
    
    public SQLBatchException(String pMessage, Throwable pRootCause) {
        // Keeps the root cause when a failure is wrapped during batch execution.
        super(pMessage, pRootCause);
    }
}
