package net.za.pwnconsulting.dblayer.trans;

import java.util.List;

/**
 * holds all details relating to the completion of the SQLBatch
 */
public class TransactionResult {
  /**
   * Integer rather than int, so an entry can be null. getFirstValidSerial treats null as "no
   * value".
   */
  private Integer mNumRowsAffected[];
  private Integer mSerials[];
  
  private List    mFailedSQLStatements;
  
  /**
   * Creating a new TransactionResult to hold all the numbers received from the transaction
   * 
   * @param pSerials list of serials against the SQL Statements that returned serials
   * @param pNumRowsAffected number of rows affected by a certain query
   * @param pFailedSQLStatements list of SQL Statements that failed on the batch
   */
  public TransactionResult(Integer[] pSerials, Integer[] pNumRowsAffected, List pFailedSQLStatements) {
    // The arrays and the list are kept as given, not copied, and may be null. The getters return
    // these same objects.
    mNumRowsAffected     = pNumRowsAffected;
    mSerials             = pSerials;
    mFailedSQLStatements = pFailedSQLStatements;
  }

  /**
   * Gets the first serial number from array, usually the main one if only one
   * is requested
   * @return Integer (or null) of serial value
   */
  public Integer getSerial() {
    // Returns element 0 even when it is null. For serials {null, 42} this gives null, while
    // getFirstValidSerial gives 42.
    return (mSerials != null && mSerials.length > 0) ? mSerials[0] : null;
  }
  
  /**
   * Gets serial number closest to the front of the SQLStatement list that is valid
   * @return Integer (or null) of serial value
   */
  public Integer getFirstValidSerial() {
    Integer vSerial;
    
    // A null array and an all-null array both give null.
    if (mSerials == null) {
      return null;
    }
    
    for (int i = 0; i < mSerials.length; i++) {
      vSerial = mSerials[i];
      
      if (vSerial != null) {
        return vSerial;
      }
    }
    
    return null;
  }
  
  /**
   * Gets all of the affected rows against any of the INSERTS, UPDATES or DELETES
   * @return Integers array of numRows
   */
  public Integer[] getAllNumRowsAffected() {
    return mNumRowsAffected;
  }

  /**
   * Gets the first numRows number from the array if applicable to the SQLStatement
   * @return Integer (or null) of numRows
   */
  public Integer getNumRowsAffected() {
    // Gives null when the array is null or empty.
    return (mNumRowsAffected != null && mNumRowsAffected.length > 0) ? mNumRowsAffected[0] : null;
  }
  
  /**
   * Gets all the serial numbers of the SQLStatements
   * @return Serials
   */
  public Integer[] getSerials() {
    return mSerials;
  }
  
  /**
   * Gets all SQL Statements that have failed.
   * If this has any entries on it your transaction was not completed
   * 
   * @return whatever is in the list (if anything)
   */
  public List getFailedSQLStatements() {
    return mFailedSQLStatements;
  }
}
