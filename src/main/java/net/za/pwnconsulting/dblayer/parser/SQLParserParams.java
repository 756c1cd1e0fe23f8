package net.za.pwnconsulting.dblayer.parser;

/**
 * The parameters used when parsing an SQL query.
 */
public class SQLParserParams {

    /**
     * There are no setters, so every value is fixed once a constructor returns.
     */
    private String mSQL;

    private Object[] mParameters;

    /**
     * PARANOIA_UNASSIGNED defers to the level configured on the integrity check. PARANOIA_DISABLED
     * skips both integrity checks in parseSQL.
     */
    private int mParanoidSQLIntegrityLevel;

    private boolean mPlaceholdersInParam;

    private char mPlaceholderCharacter;

    private String mDateFormat;

    private String mTimeFormat;

    /**
     * Basic constructor for the SQLParser Parameters
     * @param pSQL The SQL upon which to perform the {@link SQLParser#parseSQL(String, Object[])}
     * method.
     * @param pParameters The parameters to bind to the supplied query based on the placeholders in the supplied
     * query
     */
    public SQLParserParams( String pSQL, Object[] pParameters ) {

        // The array reference is kept, not copied, so later changes to the caller's array are seen
        // when parsing.
        mSQL = pSQL;
        mParameters = pParameters;

        // From here on in, default values are assigned
        mParanoidSQLIntegrityLevel = QLIntegrityCheck.PARANOIA_UNASSIGNED;
        mPlaceholdersInParam = SQLParser.DEFAULT_PLACEHOLDERS_IN_PARAM;
        mPlaceholderCharacter = SQLParser.DEFAULT_PLACEHOLDER_CHAR;

        // Null formats are handed to StringCoercions as they are.
        mDateFormat = null;
        mTimeFormat = null;

    }

    /**
     * Constructor that also sets the paranoia level and the placeholder
     * settings.
     * @param pSQL The SQL query to parse
     * @param pParameters The parameters to map onto the query
     * @param pParanoidSQLIntegrityLevel The paranoia level of the SQL parser
     * @param pPlaceholdersInParam If a placeholder will be considered even if it is in a parameter within the query
     * @param pPlaceholderCharacter The character to use as the placeholder character in the query statement
     */
    public SQLParserParams( String pSQL, Object[] pParameters,
                int pParanoidSQLIntegrityLevel,
                boolean pPlaceholdersInParam,
                char pPlaceholderCharacter ) {

        // Chaining through the two-argument constructor keeps its defaults for anything not set
        // here, such as the null date and time formats.
        this( pSQL, pParameters );

        mParanoidSQLIntegrityLevel = pParanoidSQLIntegrityLevel;
        mPlaceholdersInParam = pPlaceholdersInParam;
        mPlaceholderCharacter = pPlaceholderCharacter;

    }

    /**
     * Constructor that sets a paranoia level.
     * @param pSQL The SQL to parse
     * @param pParameters The parameters that get mapped to the SQL
     * @param pParanoidSQLIntegrityLevel The paranoid level to use in the parser
     */
    public SQLParserParams( String pSQL, Object[] pParameters,
                int pParanoidSQLIntegrityLevel ) {

        // The placeholder stays '?', and placeholders inside quoted values stay unsubstituted.
        this( pSQL, pParameters );

        mParanoidSQLIntegrityLevel = pParanoidSQLIntegrityLevel;

    }

    /**
     * Constructor for parameters with Date and Time
     * @param pSQL The SQL query to parse
     * @param pParameters The parameters to map onto the query
     * @param pParanoidSQLIntegrityLevel The paranoia level of the SQL parser
     * @param pDateFormat The format of date coercions
     * @param pTimeFormat The format of time coercions
     */
    public SQLParserParams( String pSQL, Object[] pParameters,
                int pParanoidSQLIntegrityLevel,
                String pDateFormat,
                String pTimeFormat ) {

        // Chains through the three-argument form, so the placeholder settings remain the defaults.
        this( pSQL, pParameters, pParanoidSQLIntegrityLevel );

        mDateFormat = pDateFormat;
        mTimeFormat = pTimeFormat;

    }

    /**
     * Constructor for parameters with Date and Time
     * @param pSQL The SQL query to parse
     * @param pParameters The parameters to map onto the query
     * @param pParanoidSQLIntegrityLevel The paranoia level of the SQL parser
     * @param pPlaceholdersInParam If a placeholder will be considered even if it is in a parameter within the query
     * @param pPlaceholderCharacter The character to use as the placeholder character in the query statement
     * @param pDateFormat The format of date coercions
     * @param pTimeFormat The format of time coercions
     */
    public SQLParserParams( String pSQL, Object[] pParameters,
                int pParanoidSQLIntegrityLevel,
                boolean pPlaceholdersInParam,
                char pPlaceholderCharacter,
                String pDateFormat,
                String pTimeFormat ) {

        // The only constructor that sets all seven values. The date and time formats are applied
        // after the placeholder settings.
        this( pSQL, pParameters, pParanoidSQLIntegrityLevel, pPlaceholdersInParam,
                pPlaceholderCharacter );

        mDateFormat = pDateFormat;
        mTimeFormat = pTimeFormat;

    }

    /**
     * Getter method
     * @return Returns the SQL from the SQL parser parameters object
     */
    public String getSQL() {

        return( mSQL );

    }

    /**
     * Getter method
     * @return Returns the Parameters from the SQL parser parameters object
     */
    public Object[] getParameters() {

        // Returns the stored array itself, so changes made through it affect later parsing.
        return( mParameters );

    }

    /**
     * Getter method
     * @return Returns the Paranoia level the SQL parser parameters object
     */
    public int getParanoidSQLIntegrityLevel() {

        return( mParanoidSQLIntegrityLevel );

    }

    /**
     * Getter method
     * @return Returns whether placeholders will be checked for in the parameters
     */
    public boolean isPlaceholdersInParam() {

        return( mPlaceholdersInParam );

    }

    /**
     * Getter method
     * @return Returns the character to check for in the statement
     */
    public char getPlaceholderCharacter() {

        return( mPlaceholderCharacter );

    }

    /**
     * Getter method
     * @return Returns the date format to use
     */
    public String getDateFormat() {

        return( mDateFormat );

    }

    /**
     * Getter method
     * @return Returns the time format to use
     */
    public String getTimeFormat() {

        return( mTimeFormat );

    }

}
