package net.za.pwnconsulting.dblayer.trans;

import net.za.pwnconsulting.dblayer.DBLayerException;

/**
 * Exception raised by the TransactionLayer, optionally wrapping
 * the underlying cause.
 */
public class DBTransactionLayerException extends DBLayerException {

  /**
   * Use this when there is no underlying exception to wrap.
   */
  public DBTransactionLayerException(String pMessage) {
    super(pMessage);
  }  

  /**
   * Keeps the root cause so callers can see the original failure.
   */
  public DBTransactionLayerException(String pMessage, Throwable pRootCause) {
    super(pMessage, pRootCause);
  }
}
