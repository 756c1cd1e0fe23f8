package net.za.pwnconsulting.dblayer.parser;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.dom4j.Node;

/**
 * This class checks a supplied SQL statement for a number of things
 * (see {@link #checkSQLIntegrity} for a more detailed description). The idea
 * of this class is to counter possibilities of SQL injection but it is no
 * magic bullet, meaning it will not make your application invulnerable to
 * SQL injection. However, it should pick up many common, well-known snags
 * that should take care of many of your SQL injection woes.
 * <p>
 * Example impact of not using this class:
 * <pre>
 * Select * from table where field = ? and x = y
 *
 * Select * from table where field = &lt;val&gt; and x = y
 * Select * from table where field = someval or something = somethingelse and x = y
 * </pre>
 */
public class SQLIntegrityCheck extends AbstractBaseDBLayerConfiguration
                               implements QLIntegrityCheck {

    /**
     * The character used to escape a character
     */
    private static final char ESCAPE_CHAR = '\\';

    /**
     * The configured paranoia level. It is static, so it is shared by all
     * instances of this class.
     */
    private static int PARANOIA_LEVEL = PARANOIA_UNASSIGNED;

    /**
     * Reads the optional ParanoiaLevel setting, matched case-insensitively. The level is static,
     * so the most recently initialised instance decides it for every instance.
     */
    protected void initFramework( Node pXMLNode )
                throws ConfigurationException {

        super.initFramework( pXMLNode );

        // Retrieve the paranoia level. If none is assigned, it stays
        // PARANOIA_UNASSIGNED.
        String vParanoiaLevel =
                    getSettings().
                        getParameterByNameSilent(
                            "ParanoiaLevel" );

        // If the vParanoiaLevel is null, we need not do anything.
        if ( Utils.isEmptyString( vParanoiaLevel ) == false ) {

            if ( vParanoiaLevel.equalsIgnoreCase( "PARANOIA_DISABLED" ) ) {

                PARANOIA_LEVEL = PARANOIA_DISABLED;

            } else if ( vParanoiaLevel.equalsIgnoreCase( "PARANOIA_HIGH" ) ) {

                PARANOIA_LEVEL = PARANOIA_HIGH;

            } else if ( vParanoiaLevel.equalsIgnoreCase( "PARANOIA_MEDIUM" ) ) {

                PARANOIA_LEVEL = PARANOIA_MEDIUM;

            } else if ( vParanoiaLevel.equalsIgnoreCase( "PARANOIA_LOW" ) ) {

                PARANOIA_LEVEL = PARANOIA_LOW;

            } else {

                // Any other non-empty value is rejected, including "PARANOIA_UNASSIGNED", so a
                // misspelt level fails configuration instead of being ignored.
                throw new ConfigurationException(
                    "ParanoiaLevel set to unknown value [" +
                        vParanoiaLevel +
                    "]" );

            }

        }

    }

    /**
     * Checks a supplied SQL Statement for balanced single quotes. At
     * PARANOIA_MEDIUM and above a search is also done on the SQL statement to see if
     * any of the comment markers are in the text outside of quotes, and at
     * PARANOIA_HIGH manually escaped quotes are rejected.
     * <p>
     * @param pSQL The SQL to check for integrity
     * @param pParanoidLevel The paranoia level to run the SQL Integrity
     * check at.
     * @throws IntegrityViolationException throws an
     * IntegrityViolationException when the SQL statement has an incorrect
     * amount of quotes, or when a comment has been detected.
     */
    public void checkSQLIntegrity( String pSQL, int pParanoidLevel )
                throws IntegrityViolationException {

        // Resolves PARANOIA_UNASSIGNED to the configured level, or to PARANOIA_HIGH when none was
        // configured.
        int vParanoiaLevel = getParanoiaLevel( pParanoidLevel );

        // Any level above -1 runs the checks, so an unnamed value acts like its nearest lower
        // level. For example, 3 behaves as PARANOIA_LOW, and 7 or 15 as PARANOIA_MEDIUM, because
        // only exactly 10 gets the PARANOIA_HIGH test.
        if ( vParanoiaLevel > PARANOIA_DISABLED ) {

            // A null or empty statement is a violation only when checks run. At PARANOIA_DISABLED
            // it passes.
            if ( Utils.isEmptyString( pSQL ) ) {

                throw new IntegrityViolationException(
                    "The SQL statement is either null or empty" );

            }

            // Only unescaped quotes are counted. For example, "a = 'x' and b = 'it\'s'" counts 4,
            // because the quote after the backslash is skipped, so it passes the balance test.
            int vQuoteCount = 0;
            int vQueryLength = pSQL.length();

            for ( int i = 0; i < vQueryLength; i++ ) {

                char vQueryChar = pSQL.charAt( i );

                // Find the previous char - if we're on the first
                // character, set the previous char to an invalid
                // character (specifically, null). We use the
                // previous character to determine if a quote
                // has been escaped with a backslash.
                char vPreviousQueryChar =
                    ( i == 0 ) ? '\0' : pSQL.charAt( i - 1 );

                // Do we have a single quote? If so, only count it if it
                // is not escaped with a backslash.
                if ( vQueryChar == SQLParser.QUOTE_CHAR ) {

                    if ( i > 0 ) {

                        // We have a single quote, which is preceded by
                        // any character at all.
                        if ( ( i > 0 ) &&
                             ( vPreviousQueryChar != ESCAPE_CHAR ) ) {

                            // The character before a single quote is
                            // not a backslash, so it must mean that this
                            // single quote is a normal single-quote.
                            vQuoteCount++;

                        }

                    } else {

                        // A quote at the very start of the query is
                        // always counted.
                        vQuoteCount++;

                    }

                }

                // Handle PARANOIA_HIGH-specific tests - escaped
                // single quotes are a big NO NO!
                if ( ( vParanoiaLevel == PARANOIA_HIGH ) &&
                     ( vQueryChar == SQLParser.QUOTE_CHAR ) &&
                     ( vPreviousQueryChar == ESCAPE_CHAR ) ) {

                    // Tested per character, so at PARANOIA_HIGH the first escaped quote fails
                    // before the balance test is reached.
                    throw new IntegrityViolationException(
                        "The SQL statement [" +
                            pSQL +
                        "] has manually escaped quote characters and " +
                        "the paranoia level is PARANOIA_HIGH" );

                }

            }

            // The quotes must balance.
            if ( ( vQuoteCount % 2 ) != 0 ) {

                // Runs at every enabled level, including PARANOIA_LOW. For example, "name =
                // 'O'Brien'" has three quotes and fails here.
                throw new IntegrityViolationException(
                    "The SQL statement [" + pSQL + "] has an uneven " +
                    "amount of quote characters" );

            }

            // The medium-level (and higher) paranoia search for comments in our
            // string: search for each comment marker and determine if it
            // lies inside a quoted string. If it does, our comment
            // marker isn't a real comment marker.
            if ( vParanoiaLevel >= PARANOIA_MEDIUM ) {

                // After each marker's loop ends, vPos is -1. String.indexOf treats a negative
                // start as 0, so every marker is searched from the start of the statement.
                int vPos = 0;

                String[] vCommentStrings = {
                    "--",
                    "#",
                    "/*"
                };

                // Markers are tried in this order, and the first one found outside quotes raises
                // the exception. A marker inside a quoted value, such as 'a--b', is allowed.
                for ( int i = 0; i < vCommentStrings.length; i++ ) {

                    // Search across the whole SQL
                    while ( ( vPos =
                                pSQL.indexOf( vCommentStrings[ i ], vPos ) )
                                    != -1 ) {

                        // See if we're in quotes
                        if ( 
                                SQLParser.isInQuotes(
                                    pSQL, 
                                    vPos,
                                    SQLParser.QUOTE_CHAR  ) == false ) {

                            throw new IntegrityViolationException(
                                "Illegal comment character [" +
                                vCommentStrings[ i ] + "] found in SQL " +
                                "statement [" + pSQL + "] and the " +
                                "paranoia level is PARANOIA_MEDIUM or higher" );

                        }

                        // Moves past the current match so indexOf finds the next one. Without this
                        // the loop would keep finding the same position.
                        vPos++;

                    }

                }

            }

        }

    }

    /**
     * Returns the paranoia level supplied, or, if that is set to
     * PARANOIA_UNASSIGNED, returns the settings-specified paranoia level.
     *
     * @param pParanoiaLevel The supplied paranoia level to check.
     * @return Returns the paranoia level to use.
     */
    private int getParanoiaLevel( int pParanoiaLevel ) {

        // The try only catches the ConfigurationException raised inside it. A missing configured
        // level therefore falls back to PARANOIA_HIGH rather than failing the check.
        try {

            // An explicit level is returned without validation. For example, -5 is then treated as
            // disabled, because it is not above -1.
            if ( pParanoiaLevel != PARANOIA_UNASSIGNED ) {

                return( pParanoiaLevel );

            } else if ( PARANOIA_LEVEL == PARANOIA_UNASSIGNED ) {

                throw new ConfigurationException( "ParanoiaLevel never " +
                    "assigned" );

            } else {

                return( PARANOIA_LEVEL );

            }

        } catch ( ConfigurationException ex ) {

            // If the PARANOIA_LEVEL didn't get intialised properly and
            // pParanoidLevel isn't set sensibly, just return the highest
            // level of paranoia.
            return( PARANOIA_HIGH );

        }

    }

}
