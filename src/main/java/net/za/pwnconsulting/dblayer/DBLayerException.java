package net.za.pwnconsulting.dblayer;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * Wraps every DBLayer failure. Use the two-argument constructor when there is an underlying
 * exception, so it is kept as the root cause.
 */
public class DBLayerException extends RuntimeNestedException {
    /**
     * Create a new exception with the given message
     *
     * @param pMessage Message to tie to exception
     */
    public DBLayerException(String pMessage) {
        super(pMessage);
    }

    /**
     * Create a new exception with the given message
     *
     * @param pMessage    Message to tie to exception
     * @param pRootCause Throwable that is the root cause
     */
    public DBLayerException(String pMessage, Throwable pRootCause) {
        super(pMessage, pRootCause);
    }

}
