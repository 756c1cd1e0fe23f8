/*
 * Records which batch and statement caused a failure; its setters are package-private, so only
 * this package's classes, such as a TransactionLayer given the entry, can fill it.
 */
package net.za.pwnconsulting.dblayer.trans;

/**
 * Holds details of the SQL Statement that failed
 */
public class SQLFailureEntry {

  private int mBatchID;
  private int mSQLStatementID;
  
  private SQLStatement mSQLStatement;
  
  /**
   * create a new SQLFailureEntry object
   */
  public SQLFailureEntry() {
    // -1 and null mean nothing has been recorded yet.
    mBatchID        = -1;
    mSQLStatementID = -1;
    
    mSQLStatement = null;
  }
  
  public int getBatchID() {
    return mBatchID;
  }

  void setBatchID(int pBatchID) {
    mBatchID = pBatchID;
  }

  public int getSQLStatementID() {
    return mSQLStatementID;
  }

  void setSQLStatementID(int pSQLStatementID) {
    mSQLStatementID = pSQLStatementID;
  }

  public SQLStatement getSQLStatement() {
    return mSQLStatement;
  }

  void setSQLStatement(SQLStatement pSQLStatement) {
    mSQLStatement = pSQLStatement;
  }
}
