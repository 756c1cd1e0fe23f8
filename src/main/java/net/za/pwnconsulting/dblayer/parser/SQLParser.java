package net.za.pwnconsulting.dblayer.parser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Date;

import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.beans.CoercionException;
import net.za.pwnconsulting.javaconfig.beans.StringCoercions;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;
import net.za.pwnconsulting.javaconfig.utils.StringUtils;
import net.za.pwnconsulting.javaconfig.utils.Utils;

/**
 * Class utility that has a static method for parsing SQL queries and SQL IN
 * statements. Class also performs single-quote tasks such as syntax-checking
 * or escaping any single-quotes that need to be in the text.
 */
public class SQLParser {

    /**
     * Constant character indicating the literal value being passed in is a
     * char or varchar (i.e. delimited by the quote char).
     */
    public static final char QUOTE_CHAR = '\'';

    /**
     * By default, placeholder characters inside quoted values are left as
     * they are and not replaced by parameters.
     */
    public static final boolean DEFAULT_PLACEHOLDERS_IN_PARAM = false;

    /**
     * The default placeholder character is the question mark symbol
     */
    public static final char DEFAULT_PLACEHOLDER_CHAR = '?';

    /**
     * The integrity check obtained from the DBLayer bean factory.
     */
    private static final QLIntegrityCheck mQLIntegrityCheck =
        ( QLIntegrityCheck ) new ApplicationContextLocator().
            getApplicationContext().getDBLayerBeanFactory(
                new ApplicationContextLocator().
                    getApplicationName() ).
                        getBean( QLIntegrityCheck.class );

    /**
     * Please note that the SQLParser constructor is marked *private* meaning
     * nobody can instantiate a SQLParser. You must always use the static
     * methods here!
     */
    private SQLParser() {

    }

    /**
     * Parses the supplied SQL statement, substituting the parameters for
     * their placeholders. The SQL statement is checked for integrity before
     * substitution when no parameters are supplied, and the parsed statement
     * is checked afterwards, unless the paranoia level is PARANOIA_DISABLED.
     * <p>
     * parseSQL
     * @param pSQLParserParams The SQL Parameters that are to go into the
     * new SQL Parser.
     * @see SQLParserParams
     * @return Returns a parsed SQL Statement with all the
     * parameters substituted for their coercions, or the original SQL
     * statement passed in if no substitutions are available.
     * @throws IntegrityViolationException Throws an
     * IntegrityViolationException if one or the other of the integrity
     * conditions about the SQL statement are violated.
     * @throws SQLParserException Throws an SQLParserException if any parsing
     * exceptions occur - i.e. if at any stage during parsing of a parameter
     * an exception occurs or a ConfigurationException is thrown from a
     * functional code path.
     */
    public static String parseSQL( SQLParserParams pSQLParserParams )
                throws IntegrityViolationException, SQLParserException {

        // Coercion, configuration and bean lookup failures are wrapped in SQLParserException
        // below. IntegrityViolationException and SQLParserException propagate unchanged.
        try {

            if ( pSQLParserParams == null ) {

                throw new SQLParserException(
                    "No SQL Parameters object was passed" );

            }

            // The String buffer that contains our SQL so far
            StringBuffer vParsedSQL = new StringBuffer();


            // If the SQL to be parsed is null or empty, we need to throw
            // a SQLParserException.
            if ( Utils.isEmptyString( pSQLParserParams.getSQL() ) ) {

                throw new SQLParserException(
                    "No SQL statement was specified to be parsed" );

            }

            StringCoercions vSC =
                new StringCoercions( pSQLParserParams.getDateFormat(),
                    pSQLParserParams.getTimeFormat() );

            // Check if there's a QLIntegrity violation if there are no
            // parameters. If this is due to a condition on the data storage
            // medium that SQL statements are run in, an
            // IntegrityViolationException gets thrown. If the get method
            // returns PARANOIA_DISABLED we're not interested in QLIntegrity
            // checks.

            if ( ( ( pSQLParserParams.getParameters() == null ) ||
                   ( pSQLParserParams.getParameters().length <= 0 ) ) &&
                 ( pSQLParserParams.getParanoidSQLIntegrityLevel() !=
                    QLIntegrityCheck.PARANOIA_DISABLED ) ) {

                // With no parameters, the statement is checked before placeholders are counted. An
                // integrity failure is therefore reported ahead of a placeholder-count mismatch.
                // PARANOIA_UNASSIGNED is passed on and resolved by the check itself.
                mQLIntegrityCheck.checkSQLIntegrity(
                        pSQLParserParams.getSQL(),
                        pSQLParserParams.getParanoidSQLIntegrityLevel() );

            }

            // Here, we need to count the number of placeholders we need to
            // coerce in the SQL statement. If the amount of parameters they
            // supplied doesn't equal the amount of parameters to coerce,
            // complain by throwing a SQLParserException.
            int vParamsToReplaceCount =
                countParamPlaceholders( pSQLParserParams.getSQL(),
                    pSQLParserParams.getPlaceholderCharacter(),
                    pSQLParserParams.isPlaceholdersInParam() );

            // Three mismatches are rejected: placeholders with a null array, a count that differs
            // from the array length, and no placeholders with a non-empty array. Null and empty
            // arrays both count as zero parameters. For example, "a = ? and b = ?" with one
            // parameter fails (2 vs 1).
            if ( ( ( vParamsToReplaceCount > 0 ) &&
                    ( pSQLParserParams.getParameters() == null ) ) ||
                 ( ( vParamsToReplaceCount > 0 ) &&
                   ( vParamsToReplaceCount !=
                        pSQLParserParams.getParameters().length ) ) ||
                 ( ( vParamsToReplaceCount == 0 ) &&
                   ( ( pSQLParserParams.getParameters() != null ) &&
                     ( pSQLParserParams.getParameters().length > 0 ) ) ) ) {

                throw new SQLParserException(
                    "The amount of placeholders to replace [" +
                        vParamsToReplaceCount +
                    "] does not equal the amount of parameters in the list [" +
                        ( pSQLParserParams.getParameters() == null ? 0 :
                        pSQLParserParams.getParameters().length ) +
                    "]" );

            }

            // The position of the next parameter that should be parsed
            int vParamIndex = 0;

            int vSQLLength = pSQLParserParams.getSQL().length();

            // There may not be any placeholders, in which case the SQL is
            // left intact. Otherwise the placeholders are replaced one after
            // the other with their respective coerced values.
            boolean vInQuotes = false;

            // Quote tracking here must stay in step with countParamPlaceholders. The check above
            // guarantees vParamIndex stays within the array only while both loops agree on which
            // placeholders count.
            for ( int i = 0; i < vSQLLength; i++ ) {

                char vSQLChar = pSQLParserParams.getSQL().charAt( i );

                if ( vSQLChar == QUOTE_CHAR ) {

                    // Every quote toggles the state, including doubled or backslash-escaped
                    // quotes.
                    vInQuotes = !vInQuotes;

                }

                if ( vSQLChar == pSQLParserParams.getPlaceholderCharacter() ) {

                    // If the placeholders in params isn't allowed and we're
                    // in quotes, just leave the ? as is.
                    if ( ( pSQLParserParams.isPlaceholdersInParam() == false ) &&
                         ( vInQuotes == true ) ) {

                        // With placeholders in params disabled, "a = '?' and b = ?" substitutes
                        // only the second ? and keeps the first as text.
                        vParsedSQL.append( vSQLChar );

                    } else {

                        // Coerce value safely to the vParamIndexth field in
                        // the parameters array with escaped single-quotes.
                        vParsedSQL.append( quoteIfNeeded(
                            vSC.coerceValueToString(
                                pSQLParserParams.getParameters()[ vParamIndex ] ),
                                    pSQLParserParams.getParameters()[ vParamIndex ] ) );

                        // Advanced only when a value was consumed, so parameters map to counted
                        // placeholders in order.
                        vParamIndex++;

                    }

                } else {

                    vParsedSQL.append( vSQLChar );

                }

            }

            // Check the parsed SQL to make sure that that conforms to
            // any QLIntegrity rules that may have been configured.
            String vParsedQuery = vParsedSQL.toString();

            // The substituted values are checked together with the template. For example, a value
            // inserted without quotes that contains "--" fails here at PARANOIA_MEDIUM.
            if ( pSQLParserParams.getParanoidSQLIntegrityLevel() !=
                    QLIntegrityCheck.PARANOIA_DISABLED ) {

                mQLIntegrityCheck.checkSQLIntegrity( vParsedQuery,
                        pSQLParserParams.getParanoidSQLIntegrityLevel() );

            }

            return vParsedQuery;

        } catch ( CoercionException ex ) {

            // All four wrapped causes get the same message prefix. The original exception is kept
            // as the cause.
            throw new SQLParserException(
                "Could not parse one of the parameters: " + ex.getMessage(),
                    ex );

        } catch ( ConfigurationException ex ) {

            throw new SQLParserException(
                "Could not parse one of the parameters: " + ex.getMessage(),
                    ex );

        } catch ( BeanFactoryException ex ) {

            throw new SQLParserException(
                "Could not parse one of the parameters: " + ex.getMessage(),
                    ex );

        } catch ( ApplicationContextLocatorException ex ) {

            throw new SQLParserException(
                "Could not parse one of the parameters: " + ex.getMessage(),
                    ex );

        }

    }

    /**
     * Parses the supplied SQL statement using the default parser settings.
     * <p>
     * The SQL Statement passed in has any of its ? elements substituted
     * in the order in which they are placed. The substitutions are
     * determined by the parameters passed in, in the order in which
     * they are passed in. String, StringBuffer and Date values are
     * quoted and have their single quotes escaped; placeholders inside
     * quoted values are left as they are.
     *
     * @param pSQL The SQL Statement with the ? values that
     * need the pParameters substituted into them.
     * @param pParameters An array of the coerced pParameters
     * objects to paste back into the SQL Statement. This may be 'null', in
     * which case a SQLParserException gets thrown if there are ?'s in
     * the query.
     * @return Returns a parsed SQL Statement with all the
     * parameters substituted for their coercions, or the original SQL
     * statement passed in if no substitutions are available.
     * @throws IntegrityViolationException Throws an IntegrityViolationException if
     * one or the other of the integrity conditions about the SQL statement are
     * violated.
     * @throws SQLParserException Throws an SQLParserException if any parsing
     * exceptions occur - i.e. if at any stage during parsing of a parameter
     * an exception occurs.
     */
    public static String parseSQL( String pSQL, Object[] pParameters )
                throws IntegrityViolationException, SQLParserException {

            // Defaults apply: PARANOIA_UNASSIGNED (resolved to the configured level), '?'
            // placeholders, placeholders inside quotes left alone, and null date and time formats.
            return( parseSQL( new SQLParserParams( pSQL, pParameters ) ) );

    }

    /**
     * Works similar to {@link #parseSQL( String, Object[] )} except in this
     * method, each of the elements in the IN () condition is inserted into the
     * SQL Statement. <code>pInParameters</code> is expected to be an array of
     * all the elements that need to be in the in clause.
     * <p>
     * The following transformations occur on the SQL Statement:
     * <pre>
     *    select * from a where id in () -&gt; select * from a where id in ('val1','val2','val3')
     *    select * from a where id in () -&gt; select * from a where id in (123,456,789)
     * </pre>
     * Only the *first* <code>()</code> token found in the query is replaced.
     *
     * @param pSQL The SQL to expand out.
     * @param pInParameters The in parameters to expand out
     * @param pDateFormat A DateFormat pattern as specified in the API documentation
     *          for {@link java.text.SimpleDateFormat}, used to coerce dates.
     * @param pTimeFormat <i>pDateFormat</i>'s counterpart, used to coerce times.
     * @return Returns the expanded IN clause.
     * @throws SQLParserException Thrown if anything at all goes wrong. It has only
     *          one type of parsing exception, with root causes stipulated in its
     *          error message.
     *
     */
    public static String expandIn( String pSQL, Object[] pInParameters,
                String pDateFormat, String pTimeFormat )
                    throws SQLParserException {

        try {

            // Unlike parseSQL, no integrity check is run on either the input or the expanded
            // statement.
            if ( Utils.isEmptyString( pSQL ) ) {

                throw new SQLParserException(
                    "No SQL statement was specified to be parsed" );

            }

            if ( pInParameters == null ) {

                throw new SQLParserException(
                    "No valid In Parameters object was specified" );

            }

            // Find the first position token
            int vIndexInSQLofBraces = pSQL.indexOf( "()" );

            // The first "()" anywhere in the text is taken, whether or not it follows IN.
            if ( vIndexInSQLofBraces == -1 ) {

                throw new SQLParserException(
                    "No valid IN () token was specified to be replaced" );

            }

            StringCoercions vSC =
                new StringCoercions( pDateFormat, pTimeFormat );

            StringBuffer vParsedSQL = new StringBuffer( pSQL );

            // Build the comma-separated list of coerced values
            StringBuffer vExpandedInClause = new StringBuffer();

            int vLength = pInParameters.length;

            for ( int i = 0; i < vLength; i++ ) {

                // Values are joined with a bare comma. For example, {"a", 2} expands to ('a',2).
                if ( i > 0 ) {

                    vExpandedInClause.append( "," );

                }

                vExpandedInClause.append(
                        quoteIfNeeded(
                                vSC.coerceValueToString(
                                        pInParameters[ i ] ), 
                                            pInParameters[ i ] ) );

            }

            // An empty parameter array expands to IN (null)
            if ( vLength <= 0 ) {

                // An empty array gives "in (null)", which keeps the clause valid SQL. A comparison
                // with NULL is never true, so no row matches.
                vExpandedInClause = new StringBuffer( "null" );

            }

            // Replaces exactly the two characters "()" with the parenthesised list.
            vParsedSQL.replace(
                    // No check is necessary, as vIndexInSQLofBraces was
                    // checked for -1.
                    vIndexInSQLofBraces,
                    vIndexInSQLofBraces + 2,
                    new StringBuffer().
                        append( "(" ).
                        append( vExpandedInClause ).
                        append( ")" ).
                        toString() );

            return( vParsedSQL.toString() );

        } catch ( CoercionException ex ) {

            throw new SQLParserException(
                "Could not parse one of the parameters: " +
                    ex.getMessage(),
                        ex );

        }

    }

    /**
     * Overloaded method pointing to
     * {@link #expandIn( String, Object[], String, String )} except in this
     * method, pDateFormat and pTimeFormat aren't needed; null is passed for
     * both.
     *
     * @param pSQL The SQL to expand out.
     * @param pInParameters The in parameters to expand out
     * @return Returns the expanded IN clause.
     * @throws SQLParserException Thrown if anything at all goes wrong. It has
     *          only one type of exception, with root causes stipulated in
     *          its error message.
     */
    public static String expandIn( String pSQL, Object[] pInParameters )
                throws SQLParserException {

        // Null formats are passed straight through to StringCoercions.
        return( expandIn( pSQL, pInParameters, null, null ) );

    }

    /**
     * Reads and returns the contents of a supplied Clob object, line by line.
     * Line separators are not kept.
     *
     * @param pClob The Clob object that has its character stream read
     * @return Returns the contents of the supplied clob
     */
    public static String readClob( Clob pClob ) {

        // The reader is closed by try-with-resources even when reading fails. SQL and IO failures
        // surface as unchecked SQLParserException.
        try ( BufferedReader vReader =
                    new BufferedReader(
                            pClob.getCharacterStream() ) ) {

            StringBuffer vBuffer = new StringBuffer();

            String vLine = null;

            while ( ( vLine = vReader.readLine() ) != null ) {

                // Lines are joined with no separator, so "a\nb" is returned as "ab".
                vBuffer.append( vLine );

            }

            return( vBuffer.toString() );

        } catch ( SQLException ex ) {

            // Throw an exception stating that the database went boom
            // someplace
            throw new SQLParserException(
                ex.getMessage(), ex );

        } catch ( IOException ex ) {

            throw new SQLParserException(
                ex.getMessage(), ex );

        }

    }

    /**
     * Reads and returns the contents of a supplied Blob object. The binary
     * stream in the supplied Blob is copied into a new byte array, which is
     * returned.
     * @param pBlob The Blob which has its binary stream read
     * @return Returns the contents of the supplied Blob
     */
    public static byte[] readBlob( Blob pBlob ) {

        try ( BufferedInputStream vBIS =
                    new BufferedInputStream(
                            pBlob.getBinaryStream() ) ) {

            ByteArrayOutputStream vBOS =
                    new ByteArrayOutputStream();

            // Copy the bytes from BIS to BOS
            byte[] vBuf = new byte[ 4096 ];

            // Length of the last set of bytes read
            int vLen = 0;

            // read returns -1 at end of stream and may fill less than the buffer. Only vLen bytes
            // are written each pass.
            while ( ( vLen = vBIS.read( vBuf, 0, vBuf.length ) ) != -1 ) {

                vBOS.write( vBuf, 0, vLen );

            }

            return( vBOS.toByteArray() );

        } catch ( SQLException ex ) {

            // Throw an exception stating that the database went boom
            // someplace
            throw new SQLParserException(
                ex.getMessage(), ex );

        } catch ( IOException ex ) {

            throw new SQLParserException(
                ex.getMessage(), ex );

        }

    }

    /**
     * Surrounds the value with quotes, escaping any quotes within it, if the
     * value type requires it.
     *
     * @param pValue The value to quote if needed
     * @param pValueType The Type of the value. Only {@link String},
     * {@link StringBuffer} and {@link Date} (including its subclasses such as
     * {@link java.sql.Timestamp}) result in quotes being inserted.
     * @return Returns the value with quotes around it if the value was either
     * of the aforementioned types, it returns the value passed in if it wasn't.
     */
    private static String quoteIfNeeded( String pValue, Object pValueType ) {

        // The decision uses the original object's type, not the coerced text. A String "5" becomes
        // '5' while an Integer 5 stays 5, and a LiteralField or number is inserted unquoted.
        if ( ( pValueType instanceof String ) ||
             ( pValueType instanceof StringBuffer ) ||
             ( pValueType instanceof Date ) ) {

            return( QUOTE_CHAR +
                StringUtils.escapeQuotesInString(
                    pValue, QUOTE_CHAR ) +
                QUOTE_CHAR );

        }

        return( pValue );

    }

    /**
     * Returns whether a given character position exists after an uneven amount
     * of quotes.
     * @param pSQL The SQL which we're reviewing, passed in as it is
     * @param pPlaceholderCharPos At this int position, does the char exist
     * within quotes
     * @param pQuoteChar The quote character by which to search
     * @return Returns true if the character at pPlaceholderCharPos is contained
     * within an uneven amount of quotes
     */
    static boolean isInQuotes( String pSQL, int pPlaceholderCharPos, char pQuoteChar ) {

        // Every quote toggles the state, escaped or not, and the character at the position itself
        // is included. For "x = 'a' -- c", the "--" follows two quotes and returns false. A
        // position past the end scans the whole string.
        boolean vInQuotes = false;
        int vLength = pSQL.length();

        for ( int i = 0; i < vLength; i++ ) {

            if ( pSQL.charAt( i ) == pQuoteChar ) {
                
                vInQuotes = !vInQuotes;
                
            }
            
            if ( i == pPlaceholderCharPos ) {
                
                break;
                
            }
        
        }

        return( vInQuotes );
        
    }
    
    /**
     * Returns the amount of parameter placeholders in a Statement
     * @param pSQL The SQL to check for parameter placeholders.
     * @param pPlaceholder The placeholder character used to check for
     * replacements in the query
     * @param pPlaceholdersInParams If placeholders can be inside quoted parameters
     * @return The amount of Statement parameters in the SQL Statement passed in.
     */
    private static int countParamPlaceholders( String pSQL,
            char pPlaceholder, boolean pPlaceholdersInParams ) {

        boolean vInQuotes = false;

        int vPlaceholderCount = 0;

        int vLength = pSQL.length();

        for ( int i = 0; i < vLength; i++ ) {

            char vChar = pSQL.charAt( i );

            // If we see the quote char, toggle whether we're in quotes or not
            if ( vChar == QUOTE_CHAR ) {

                // The else-if means a quote character is never counted as a placeholder.
                vInQuotes = !vInQuotes;

            } else if ( vChar == pPlaceholder ) {

                // If placeholders in params is allowed or we're not in a
                // quote, increase the placeholder count
                if ( ( pPlaceholdersInParams == true ) ||
                     ( vInQuotes == false ) ) {

                    vPlaceholderCount++;

                }

            }

        }

        return( vPlaceholderCount );

    }

}
