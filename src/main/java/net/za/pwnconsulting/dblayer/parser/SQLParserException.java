package net.za.pwnconsulting.dblayer.parser;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * This exception is thrown when an error occurs whilst SQLParser parsing an
 * isssue that it cannot feasibly resolve.
 */
public class SQLParserException extends RuntimeNestedException {

    /**
     * Unchecked, so readClob and readBlob can throw it without declaring it.
     */
    public SQLParserException( String pMessage ) {

        super( pMessage);

    }

    public SQLParserException( String pMessage, Throwable pRootCause ) {

        super( pMessage, pRootCause );

    }

}
