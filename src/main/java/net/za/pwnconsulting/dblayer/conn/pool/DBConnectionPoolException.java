package net.za.pwnconsulting.dblayer.conn.pool;

import net.za.pwnconsulting.dblayer.DBLayerException;

/**
 * Exception thrown when a connection pool operation fails.
 */
public class DBConnectionPoolException
  extends DBLayerException
{
  /**
   * The default constructor
   *
   * @param pMessage The message to represent this Exception.
   */
  public DBConnectionPoolException(final String pMessage)
  {
    // Keeps the message only; no cause is attached.
    super(pMessage);
  }

  /**
   * Create an exception based on another exception.<br>
   * By doing this one can chain exceptions.
   *
   * @param pMessage The message to represent this Exception.
   * @param pRootCause The root cause Exception.
   */
  public DBConnectionPoolException(final String pMessage, final Throwable pRootCause)
  {
    // Keeps pRootCause so the failure can be chained further, as the connection layer does when it
    // wraps this exception.
    super(pMessage, pRootCause);
  }
}
