/*
 * Exception for stored-procedure layer failures, carrying a message and, when it wraps another
 * failure, the original cause.
 */
package net.za.pwnconsulting.dblayer.sproc;

import net.za.pwnconsulting.dblayer.DBLayerException;

public class DBStoredProcLayerException extends DBLayerException
{
	public DBStoredProcLayerException(String pMessage)
	{
		super(pMessage);
	}

	public DBStoredProcLayerException(String pMessage, Throwable pRootCause)
	{
		super(pMessage, pRootCause);
	}
}
