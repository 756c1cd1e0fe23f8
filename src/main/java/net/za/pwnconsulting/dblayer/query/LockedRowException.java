/*
 * Signals that a query hit a locked row and may be retried after a wait. Like the
 * broken-connection case, it carries the connection and pool name of the failed attempt, set
 * through setters after construction.
 */
package net.za.pwnconsulting.dblayer.query;

import java.sql.Connection;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

public class LockedRowException extends NestedException
{
	private Connection mConnection;

	private String mPoolName;

	public LockedRowException(String pMessage)
	{
		super(pMessage);
	}

	public LockedRowException(String pMessage, Throwable pRootCause)
	{
		super(pMessage, pRootCause);
	}

	public Connection getConnection()
	{
		return mConnection;
	}

	public void setConnection(Connection pConnection)
	{
		mConnection = pConnection;
	}

	public String getPoolName()
	{
		return mPoolName;
	}

	public void setPoolName(String pPoolName)
	{
		mPoolName = pPoolName;
	}
}
