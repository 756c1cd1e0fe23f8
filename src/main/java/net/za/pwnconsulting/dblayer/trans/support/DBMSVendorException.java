/*
 * Exception carrying a message and, optionally, a cause; vendor lookup and vendor-specific
 * operations raise it.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

public class DBMSVendorException extends NestedException
{
	public DBMSVendorException( String pMessage )
	{
		super(pMessage);
	}
	
	public DBMSVendorException( String pMessage, Throwable pThrowable )
	{
		super(pMessage, pThrowable);
	}
}
