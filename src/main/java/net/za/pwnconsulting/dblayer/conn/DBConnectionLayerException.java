package net.za.pwnconsulting.dblayer.conn;

import net.za.pwnconsulting.dblayer.DBLayerException;

/**
 * Exception thrown when the connection layer cannot serve a request.
 */
public class DBConnectionLayerException extends DBLayerException
{
  public DBConnectionLayerException(final String pMessage)
  {
    super(pMessage);
  }

  /**
   * pRootCause is passed on to DBLayerException, so the underlying failure stays attached.
   */
  public DBConnectionLayerException(final String pMessage, final Throwable pRootCause)
  {
    super(pMessage, pRootCause);
  }
}
