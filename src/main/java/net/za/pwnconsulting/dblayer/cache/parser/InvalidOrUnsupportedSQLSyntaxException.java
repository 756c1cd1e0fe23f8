/*
 * Raised when SQL or an aggregate over cached rows cannot be handled; the second constructor also
 * carries the underlying cause.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

public class InvalidOrUnsupportedSQLSyntaxException extends RuntimeNestedException
{
    public InvalidOrUnsupportedSQLSyntaxException(String pMessage)
    {
        super(pMessage);
    }

    public InvalidOrUnsupportedSQLSyntaxException(String pMessage, Throwable pRootCause)
    {
        super(pMessage, pRootCause);
    }
}
