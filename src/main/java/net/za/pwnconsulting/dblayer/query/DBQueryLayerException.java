/*
 * General query-layer failure, raised for errors that are not retried and once retries run out.
 */
package net.za.pwnconsulting.dblayer.query;

import net.za.pwnconsulting.dblayer.DBLayerException;

public class DBQueryLayerException extends DBLayerException
{
	public DBQueryLayerException(String pMessage)
	{
		super(pMessage);
	}

	public DBQueryLayerException(String pMessage, Throwable pRootCause)
	{
		super(pMessage, pRootCause);
	}
}
