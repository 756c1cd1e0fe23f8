package net.za.pwnconsulting.dblayer.parser;

import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * Concrete Implementations of this knows the idiosyncracies of the underlying
 * SQL-query language of the supported data store.
 * <p>
 * It determines if the SQL statement that is to be executed from the
 * DBLayer is clean enough to pass to the data store without throwing invalid query exceptions.
 */
public interface QLIntegrityCheck
{
    // Paranoia levels:
    //
    // +) PARANOIA_DISABLED performs no integrity checks at all.
    // +) PARANOIA_LOW checks that the SQL statement has balanced quotes.
    // +) PARANOIA_MEDIUM checks for balanced quotes and additionally
    //    rejects comment markers (--, # and /*) found outside of a
    //    quoted string value.
    // +) PARANOIA_HIGH does the PARANOIA_MEDIUM checks and also rejects any
    //    manually escaped quote (\'), whether it is legitimate or
    //    malicious. In MySQL, for instance, a backslash before a quote
    //    escapes it, so a value like
    //
    //    select * from table where username = 'Testing\' and name = '
    //
    //    could swallow the closing quote of a string value.
    // +) PARANOIA_UNASSIGNED means no level was supplied and the
    //    configured level is to be used.

    int PARANOIA_HIGH        = 10;
    /**
     * Callers compare these levels with > and >=, so their numeric order matters: DISABLED < LOW <
     * MEDIUM < HIGH.
     */
    int PARANOIA_MEDIUM      = 5;
    int PARANOIA_LOW         = 0;
    int PARANOIA_DISABLED    = -1;
    /**
     * A marker meaning "use the configured level", not a level itself. SQLIntegrityCheck resolves
     * it before comparing. It sits below PARANOIA_DISABLED, so any comparison made without
     * resolving it would treat it as disabled.
     */
    int PARANOIA_UNASSIGNED  = -100;

    /**
     * Does a integrity check on the supplied SQLQuery supplied using
     * criteria determined by the data storage medium.
     * @param pSQL The supplied SQL to check.
     * @param pParanoidLevel The paranoia level that determines how
     * paranoid the SQL integrity checks will be.
     * @throws IntegrityViolationException Throws an
     * IntegrityViolationException when the supplied statement violates
     * one of the criteria and looks like it could be malicious.
     */
    void checkSQLIntegrity( String pSQL, int pParanoidLevel )
                throws IntegrityViolationException;

    /**
     * An XML Node (directly from the JavaConfig configuration file) is
     * passed into this object which configures how this class will
     * operate.
     */
    void init( Node pXMLNode )
                throws ConfigurationException;

}
