package net.za.pwnconsulting.dblayer.trans;

/**
 * Encapsulates an String based SQL Statement and it's required
 * value is such a way that the database layer can sort of unwrap
 * it all, but still keep extraneous information flexible. Also
 * tracks the name of the SQL so any Exceptions arising might leave
 * some sort of orientation.
 */
public class SQLStatement {

  private String mName;
  private boolean mCritical;
  private boolean mReturningSerial;
  private String mSQL;
  /**
   * The array is stored as given and returned as is, so later changes by the caller show through.
   */
  private Object[] mParameters;
  private boolean mUsePreparedStatements;
  private String mSequenceName;
  
  /**
   * Creating a new SQL Statement
   * 
   * @param pSQL the SQL statement
   * @param pParameters its parameters
   * @param pReturningSerial signify whether we need a serial value returned
   * @param pName the name of the statement
   * @param pSequenceName the name of the sequence that the serial is retrieved from
   * @param pCritical signify whether or not if the statement fails the batch must fail too
   * @param pUsePreparedStatements uses dynamically generated prepared statements when set to true, does not use them if set to false
   */
  public SQLStatement(String pSQL, Object[] pParameters, boolean pReturningSerial, String pName, boolean pCritical, String pSequenceName, boolean pUsePreparedStatements) {
    mName = pName;
    mCritical = pCritical;
    mReturningSerial = pReturningSerial;
    mSQL = pSQL;
    mParameters = pParameters;
    mSequenceName = pSequenceName;
    mUsePreparedStatements = pUsePreparedStatements;
  }

  /**
   * Creating a new SQL Statement
   * 
   * @param pSQL the SQL statement
   * @param pParameters its parameters
   * @param pReturningSerial signify whether we need a serial value returned
   * @param pName the name of the statement
   * @param pSequenceName the name of the sequence that the serial is retrieved from
   * @param pCritical signify whether or not if the statement fails the batch must fail too
   */
  public SQLStatement(String pSQL, Object[] pParameters, boolean pReturningSerial, String pName, boolean pCritical, String pSequenceName) {
    // Prepared statements are off unless the full constructor is used.
    this(pSQL, pParameters, pReturningSerial, pName, pCritical, pSequenceName, false);
  }

  /**
   * Creating a new SQL Statement
   * 
   * @param pSQL the SQL statement
   * @param pParameters its parameters
   * @param pReturningSerial signify whether we need a serial value returned
   * @param pName the name of the statement
   * @param pCritical signify whether or not if the statement fails the batch must fail too
   */
  public SQLStatement(String pSQL, Object[] pParameters, boolean pReturningSerial, String pName, boolean pCritical) {
    // With no sequence name, nothing says where a requested serial should come from.
    this(pSQL, pParameters, pReturningSerial, pName, pCritical, null);
  }

  /**
   * Use when a serial is requires but the exception for the SQL Statement should result
   * in a critical error
   * 
   * @param pSQL the SQL statement
   * @param pParameters its parameters
   * @param pReturningSerial signify whether we need a serial value returned
   * @param pSequenceName the name of the sequence that the serial is retrieved from
   */
  public SQLStatement(String pSQL, Object[] pParameters, boolean pReturningSerial, String pSequenceName) {
    // Unnamed statements get "__UNKNOWN__", which SQLBatch leaves out of its duplicate-name check.
    // They are always critical.
    this(pSQL, pParameters, pReturningSerial, "__UNKNOWN__", true, pSequenceName);
  }

  /**
   * Use when no sequence name is needed but the exception for the SQL Statement should result
   * in a critical error
   * 
   * @param pSQL the SQL statement
   * @param pParameters its parameters
   * @param pReturningSerial signify whether we need a serial value returned
   */
  public SQLStatement(String pSQL, Object[] pParameters, boolean pReturningSerial) {
    // Gets the same unnamed, critical defaults as above, but with no sequence name.
    this(pSQL, pParameters, pReturningSerial, "__UNKNOWN__", true, null);
  }
  
  public String getName() {
    return mName;
  }
  
  public boolean isCritical() {
    return mCritical;
  }
  
  public boolean isReturningSerial() {
    return mReturningSerial;
  }
  
  public String getSQL() {
    return mSQL;
  }
  
  public Object[] getParameters() {
    return mParameters;
  }
  
  public String getSequenceName() {
    return mSequenceName;
  }
  
  public boolean isUsePreparedStatements() {
    return mUsePreparedStatements;
  }

  public String toString() {
    // Only the SQL text is shown, without the name or parameters. SQLBatch.toString prints this
    // for each statement.
    return mSQL;
  }
}
