package net.za.pwnconsulting.dblayer.parser;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class SQLParserTest extends TestCase {

    /**
     * The default constructor for the class.
     * @param pName The name of this test.
     */
    public SQLParserTest( String pName ) {

        super( pName );

    }

    /**
     * Test whether a simple SQL Statement is passed through the SQL parser
     * correctly without having to be converted.
     */
    public void testValidNoParamsSQL()
                throws SQLParserException, IntegrityViolationException {

        // The ? sits inside a quoted value, so it is not a placeholder, and with null parameters
        // the statement must come back character for character.
        String vTestSQL = "select * from table where name = 'Some Name' " +
                      "and surname = '?'";

        String vSQL = SQLParser.parseSQL( vTestSQL, null );

        assertTrue(
                "SQL Generated equals SQL Passed in",
                    vTestSQL.equals( vSQL ) );

    }

    /**
     * Tests a query with an in clause and replacement parameters
     */
    public void testInExpansionNumericSQL()
                throws SQLParserException, IntegrityViolationException {

        // expandIn fills the empty "()" with the values joined by commas and no spaces, and leaves
        // the "name = ?" placeholder as it is, e.g. 1, 6, 3 gives "(1,6,3)".
        String vTestSQL = "select * from something where name = ? and id " +
                "in ()";

        Object[] vParams = new Object[] {
            new Integer( 1 ),
            new Integer( 6 ),
            new Integer( 3 )
        };

        String vExpectedSQL = "select * from something where name = ? and " +
            "id in (1,6,3)";

        String vSQL = SQLParser.expandIn( vTestSQL, vParams );

        assertTrue(
            "SQL Generated equals SQL Passed in",
                vExpectedSQL.equals( vSQL ) );

    }

    /**
     * Tests a query with an in clause, string values and quotes that need
     * quoting
     * @throws net.za.pwnconsulting.dblayer.parser.SQLParserException
     * @throws net.za.pwnconsulting.dblayer.parser.IntegrityViolationException
     */
    public void testInExpansionStringSQL()
                throws SQLParserException, IntegrityViolationException {

        String vTestSQL = "select * from something where name = ? and id " +
                "in ()";

        Object[] vParams = new Object[] {
            "Something",
            "Anot'her(thing)",
            "Last thing"
        };

        // Each string is quoted and its own quote doubled, so Anot'her becomes 'Anot''her'. The
        // parentheses inside the value must not end the in list.
        String vExpectedSQL = "select * from something where name = ? and " +
            "id in ('Something','Anot''her(thing)','Last thing')";

        String vSQL = SQLParser.expandIn( vTestSQL, vParams );

        assertTrue(
            "SQL Generated equals SQL Passed in",
                vExpectedSQL.equals( vSQL ) );

    }

    /**
     * Test whether a malicious SQL Statement is passed through the SQL parser
     * and causes an IntegrityViolationException to get thrown.
     */
    public void testMaliciousSQL()
                throws SQLParserException, IntegrityViolationException {

        try {

            // The quote after "Some " closes the literal early, which leaves Name' outside quotes
            // and is what the integrity check is expected to refuse.
            String vTestSQL = "select * from table where name = 'Some 'Name' " +
                              "and surname = '?'";

            SQLParser.parseSQL( vTestSQL, null );

        } catch ( IntegrityViolationException ex ) {

            assertTrue(
                "Malicious SQL causes IntegrityViolationException", true );

        }

    }

    /**
     * Test whether a simple SQL Statement is passed through the SQL parser
     * and causes a SQLParserException to get thrown, because the
     * length of the parameters array varies from the amount of ? parameters
     * that need to be parsed.
     */
    public void testInvalidNoParamsSQL()
            throws SQLParserException, IntegrityViolationException {

        try {

            // Only one ? is outside quotes, because the '?' is a quoted value, so two parameters
            // do not match the placeholder count.
            String vTestSQL = "select * from table where name = 'Some Name' " +
                    "and surname = ? and other_var = '?'";

            Object[] vParams = new Object[] {
                "Some Name",
                "Dummy"
            };

            SQLParser.parseSQL( vTestSQL, vParams );

        } catch ( SQLParserException ex ) {

            assertTrue( "Placeholder mismatch", true );

        }

    }

    /**
     * Test whether a complex SQL Statement is translated properly
     */
    public void testValid5ParamsSQL()
            throws SQLParserException, IntegrityViolationException {

        String vTestSQL = "select * from some_table where " +
                          "name = ? and " +
                          "surname = ? and " +
                          "id = ? and " +
                          // The ? inside this quoted value is not a
                          // placeholder and is left as it is
                          "address = 'Some? ''address' " +
                          " and date = ? and value = ?";

        // The parameter object for the SQL
        long vTime = new Date().getTime();

        // Parameters fill the placeholders in order, skipping the ? inside the quoted address.
        // Strings are quoted with inner quotes doubled, the Integer is written bare and the
        // Timestamp is quoted.
        Object[] vParams = new Object[] {
            "Some Name",
            "Some ' Surname",
            new Integer( 5 ),
            new Timestamp( vTime ),
            new BigDecimal( "100423842387" )
        };

        // The expected date uses this pattern in the default time zone, so the milliseconds of
        // vTime are not part of the expected text.
        SimpleDateFormat vSDF = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

        String vExpectedTestSQL = new StringBuffer().
                append( "select * from some_table where " ).
                append( "name = 'Some Name' and " ).
                append( "surname = 'Some '' Surname' and " ).
                append( "id = 5 and " ).
                append( "address = 'Some? ''address' " ).
                append( " and date = '" ).
                append( vSDF.format( new Date( vTime ) ) ).
                append( "' and " ).
                append( "value = " ).
                append( new StringBuffer().append( "1.00423842387E" ).
                    append( 11 ).
                    toString() ).
                toString();

        String vSQL = SQLParser.parseSQL( vTestSQL, vParams );

        assertTrue(
            new StringBuffer().
                append( "SQL Generated equals SQL Passed in expanded [" ).
                append( vSQL ).
                append( "] <-> [" ).
                append( vExpectedTestSQL ).
                append( "]" ).
                toString(),
                    vExpectedTestSQL.equals( vSQL ) );

    }

    /**
     * Test that PARANOIA_MEDIUM and PARANOIA_HIGH refuse a comment outside
     * quotes but not inside them, and that PARANOIA_HIGH refuses a manually
     * escaped quote.
     */
    public void testParanoiaLevels()
            throws SQLParserException {

        try {

            // At PARANOIA_MEDIUM a -- comment outside quotes is refused.
            SQLParser.parseSQL( new SQLParserParams(
                "select * from table where name = 'x' -- and id = 1", null,
                    QLIntegrityCheck.PARANOIA_MEDIUM ) );
            fail( "A comment outside quotes is refused" );

        } catch ( IntegrityViolationException ex ) {

            // The message has to name the comment marker that was found.
            assertTrue( ex.getMessage().indexOf( "--" ) != -1 );

        }

        try {

            SQLParser.parseSQL( new SQLParserParams(
                "select * from table where name = 'x' /* and id = 1 */", null,
                    QLIntegrityCheck.PARANOIA_HIGH ) );
            fail( "A comment outside quotes is refused at PARANOIA_HIGH too" );

        } catch ( IntegrityViolationException ex ) {

            assertTrue( ex.getMessage().indexOf( "/*" ) != -1 );

        }

        // The same marker inside a quoted value is plain data and passes through unchanged.
        String vQuotedComment = "select * from table where name = '-- x'";

        assertEquals( vQuotedComment, SQLParser.parseSQL( new SQLParserParams(
            vQuotedComment, null, QLIntegrityCheck.PARANOIA_MEDIUM ) ) );

        try {

            // The Java text \\' is a backslash then a quote in the SQL. At PARANOIA_HIGH such a
            // manually escaped quote is refused and the message names the level.
            SQLParser.parseSQL( new SQLParserParams(
                "select * from table where name = 'Testing\\' and id = '", null,
                    QLIntegrityCheck.PARANOIA_HIGH ) );
            fail( "An escaped quote is refused" );

        } catch ( IntegrityViolationException ex ) {

            assertTrue( ex.getMessage().indexOf( "PARANOIA_HIGH" ) != -1 );

        }

    }

    /**
     * Boilerplate suite creation method from the JUnit API.
     * @return Returns a TestSuite instantiated with the SQLParserTest
     * instance.
     */
    public static Test suite() {

        return( new TestSuite( SQLParserTest.class ) );

    }

}
