package net.za.pwnconsulting.dblayer.parser;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * This exception is thrown when a condition on an SQL statement triggers an
 * integrity violation. Exactly what this integrity violation consists of is
 * configuration-driven but usually an integrity violation will be:
 *
 * 1) The amount of quote characters in the supplied SQL statement does
 * not balance.
 * 2) The SQL statement contains a manually escaped quoted character (i.e:
 * \'). If this is 100% legitimate, you should either use a soft parameter
 * or the apache.commons.lang library which has a StringEscapeUtils static
 * class which escape things like this.
 */
public class IntegrityViolationException extends RuntimeNestedException {

    /**
     * Unchecked, since it extends RuntimeNestedException, so checkSQLIntegrity and parseSQL
     * callers need not catch or declare it.
     */
    public IntegrityViolationException( String pMessage ) {

        super( pMessage);

    }

    /**
     * Use this form when another exception led to the violation, so its cause stays attached.
     */
    public IntegrityViolationException( String pMessage, Throwable pRootCause ) {

        super( pMessage, pRootCause );

    }

}
