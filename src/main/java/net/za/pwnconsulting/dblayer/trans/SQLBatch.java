package net.za.pwnconsulting.dblayer.trans;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;

/**
 * A collectuon of SQL Statements that will be executed later by the transactionlayer
 * in some order. We need a flexible datastructure we can extend as we go along.
 */
public class SQLBatch {
  private String mName;
  private boolean mCritical;
  private String  mPoolName;
  
  /**
   * Execution order is insertion order. The duplicate check in addSQLStatement scans this whole
   * list on every add.
   */
  private List    mSQLStatements;
  /**
   * Points at the next statement to hand out, not the one last returned.
   */
  private int     mCurrentSQLStatementIndex;
  
  private XLayerProperties mXLayerProperties;
  
  /**
   * Create a a batch and make sure it has a name and has a PoolName attached to it.
   * You can also provide your own set of XLayerProperties.
   * 
   * @param pName name of the batch
   * @param pCritical true/false whether the batch is critical
   * @param pPoolName the name of the pool that the batch will be submitted on
   * @param pXLayerProperties any leftover XLayerProperties have a home in here
   */
  public SQLBatch(String pName, boolean pCritical, String pPoolName, XLayerProperties pXLayerProperties) {
    mName = pName;
    mCritical = pCritical;
    mPoolName = pPoolName;
    
    mSQLStatements = new ArrayList();
    mCurrentSQLStatementIndex = 0;
    
    mXLayerProperties = pXLayerProperties;
  }
  
  /**
   * Create a a batch and make sure it has a name and has a PoolName attached to it
   * 
   * @param pName name of the batch
   * @param pCritical true/false whether the batch is critical
   * @param pPoolName the name of the pool that the batch will be submitted on
   */
  public SQLBatch(String pName, boolean pCritical, String pPoolName) {
    this(pName, pCritical, pPoolName, new XLayerProperties());
  }
  
  /**
   * Create a a batch and make sure it has a PoolName attached to it.
   * You can also provide your own set of XLayerProperties.
   * 
   * @param pCritical true/false whether the batch is critical
   * @param pPoolName the name of the pool that the batch will be submitted on
   * @param pXLayerProperties any leftover XLayerProperties have a home in here
   */
  public SQLBatch(boolean pCritical, String pPoolName, XLayerProperties pXLayerProperties) {
    // The "__UNKNOWN__" name matches the default name used by SQLStatement.
    this("__UNKNOWN__", pCritical, pPoolName, pXLayerProperties);
  }

  /**
   * Create a a batch and make sure it has a PoolName attached to it
   * 
   * @param pCritical true/false whether the batch is critical
   * @param pPoolName the name of the pool that the batch will be submitted on
   */
  public SQLBatch(boolean pCritical, String pPoolName) {
    this("__UNKNOWN__", pCritical, pPoolName);
  }
  
  /**
   * Sets the initial capacity if you have a fair idea how big this batch
   * will go
   * 
   * @param pInitialCapacity initial capacity
   */
  public void setInitialCapacity(int pInitialCapacity) {
    // This replaces the list, so any statements added earlier are lost. Call it before adding
    // anything.
    mSQLStatements = new ArrayList(pInitialCapacity);
  }
  
  /**
   * Add SQL Statements to the batch, when adding a SQL Statement to the batch
   * the names will be checked to make sure there are no dupes.
   * 
   * @param pSQLStatement SQL Statement to add to the batch
   * @throws SQLBatchException if another entry with the same name is already in the batch
   */
  public void addSQLStatement(SQLStatement pSQLStatement) throws SQLBatchException {
    // check if there is a duplicate, save against this
    for (int i = 0; i < mSQLStatements.size(); i++) {
      // Each add scans the whole list, so adding n statements this way costs about n squared
      // comparisons. The "Quickly" variants skip the scan.
      SQLStatement vSQL = (SQLStatement) mSQLStatements.get(i);
      // Only names already in the batch are checked against "__UNKNOWN__". Any number of unnamed
      // statements may be added.
      if (!vSQL.getName().equals("__UNKNOWN__") && vSQL.getName().equals(pSQLStatement.getName())) {
        throw new SQLBatchException("Could not add SQL Command as a duplicate SQL Command ["+vSQL.getName()+"] was found");
      }
    }
    
    // no match found, so good to go
    mSQLStatements.add(pSQLStatement);
  }

  /**
   * Adds a SQL Statement without looking for bad things
   * @param pSQLStatement the SQLStatement
   * @throws SQLBatchException been a crappy batch lately?
   */
  public void addSQLStatementQuicklyAndUnsafely(SQLStatement pSQLStatement) throws SQLBatchException {
    // Skips the name check, so the batch can end up holding several statements with the same name.
    mSQLStatements.add(pSQLStatement);
  }

  /**
   * Transfers the SQL Statements from one Batch onto the other without being very careful
   * @param pSQLBatch whatever has been put here is probably meant for us anyway
   * @throws SQLBatchException nope we not into checking stuff today
   */
  public void addAllSQLStatementsQuicklyAndUnsafely(SQLBatch pSQLBatch) throws SQLBatchException {
    // Reads the other batch's list directly. Its cursor is neither used nor moved, and its
    // statements are shared, not copied.
    for (int i = 0; i < pSQLBatch.mSQLStatements.size(); i++) {
      addSQLStatementQuicklyAndUnsafely((SQLStatement) pSQLBatch.mSQLStatements.get(i));
    }
  }
 
  /**
   * Adds all the SQL Statements listed from pSQLBatch to self without removing them from pSQLBatch
   * 
   * @param pSQLBatch the SQL Batch containing all the required SQL Statements
   * @throws SQLBatchException if there was a naming conflict
   */
  public void addAllSQLStatements(SQLBatch pSQLBatch) throws SQLBatchException {
    // If a name clash is found partway through, the statements before it stay added to this batch.
    for (int i = 0; i < pSQLBatch.mSQLStatements.size(); i++) {
      addSQLStatement((SQLStatement) pSQLBatch.mSQLStatements.get(i));
    }
  }
  
  /**
   * The transactionlayer will use these method to step through each batch
   * as it gets submitted to the Backend Database Layer. Just make sure you
   * don't call hasNextSQLStatement() without calling nextSQLStatement()
   * otherwise you will enter an infinite loop.
   * 
   * @return boolean true/false as to whether there are more SQLStatements
   */
  public boolean hasNextSQLStatement() {
    // Does not move the cursor. Only nextSQLStatement advances it.
    return mCurrentSQLStatementIndex < mSQLStatements.size();
  }
  
  /**
   * The transactionlayer will use these method to step through each batch
   * as it gets submitted to the Backend Database Layer. Just make sure you
   * don't call hasNextSQLStatement() without calling nextSQLStatement()
   * otherwise you will enter an infinite loop.
   * 
   * @return SQLStatement the next SQLStatement in the List, or null if there are no more
   */
  public SQLStatement nextSQLStatement() {
    if (hasNextSQLStatement()) {
      // Post-increment returns the statement at the current index and then moves past it. Starting
      // at 0, the first call returns element 0 and leaves the index at 1.
      return (SQLStatement) mSQLStatements.get(mCurrentSQLStatementIndex++);
    }
    
    return null;
  }
  
  /**
   * Gets the number of SQL Statements in this batch, don't care where the
   * index is currently at
   * 
   * @return int total number of SQL Statements listed
   */
  public int getSQLStatementCount() {
    // Counts every statement, including those already stepped past.
    return mSQLStatements.size();
  }

  /**
   * Gets the current index, assuming that it is one higher than it really is
   * after calling nextSQLStatement().
   * 
   * @return int index of the SQL Statement last returned by nextSQLStatement()
   */
  public int getCurrentSQLStatementIndex() {
    // Returns -1 before the first nextSQLStatement call or after a rewind. After one call the
    // index is 1, so this returns 0.
    return mCurrentSQLStatementIndex-1;
  }
  
  /**
   * search through the batch to find a SQL Statement with a particular name
   * 
   * @param pSQLStatementName name of the SQL Statement to find
   * @return SQLStatement within the batch, or null if none matches
   */
  public SQLStatement findSQLStatementByName(String pSQLStatementName) {
    for (int i = 0; i < mSQLStatements.size(); i++) {
      // Returns the first match in insertion order. Later statements with the same name are never
      // found.
      if (((SQLStatement) mSQLStatements.get(i)).getName().equals(pSQLStatementName)) {
        return (SQLStatement) mSQLStatements.get(i);
      }
    }
    
    return null;
  }

  /**
   * search through the batch to find the index of a SQL Statement with a particular name
   * 
   * @param pSQLStatementName name of the SQL Statement to find
   * @return int index of the SQL Statement within the batch, or -1 if none matches
   */
  public int findSQLStatementIndexByName(String pSQLStatementName) {
    for (int i = 0; i < mSQLStatements.size(); i++) {
      // Uses the same first-match rule as findSQLStatementByName, so both agree on which statement
      // a name refers to.
      if (((SQLStatement) mSQLStatements.get(i)).getName().equals(pSQLStatementName)) {
        return i;
      }
    }
    
    return -1;
  }
  
  /**
   * jump back to the start of the list, next time nextSQLStatement()
   * is called things start over from scratch.
   */
  public void rewindSQLStatement() {
    // The statements are kept, so the same batch can be stepped through again.
    mCurrentSQLStatementIndex = 0;
  }
  
  /**
   * @return boolean whether the batch is critical or not
   */
  public boolean isCritical() {
    return mCritical;
  }
  
  /**
   * @return String batch name
   */
  public String getName() {
    return mName;
  }
  
  /**
   * @return String pool name of the SQLBatch
   */
  public String getPoolName() {
    return mPoolName;
  }
  
  /**
   * @return XLayerProperties containing any leftover properties
   */
  public XLayerProperties getXLayerProperties() {
    return mXLayerProperties;
  }

  public String toString() {
    return mSQLStatements.toString();
  }
}
