/*
 * A NestedException built from a message alone, with no root cause.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

public class SerialFieldException extends NestedException
{
	public SerialFieldException(String pMessage)
	{
		super(pMessage);
	}
}
