package net.za.pwnconsulting.dblayer.trans;

import java.util.List;

import net.za.pwnconsulting.dblayer.DBLayerException;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * The transactionlayer is the interim layer between the logical layers in
 * the core business model and the actual database.
 */
public interface TransactionLayer {

  /**
   * Dealing with single SQL DMLs where the initial application uses a poolName.
   *
   * @param pSQLStatement SQL Statement to execute
   * @param pPoolName Pool of the SQL Statement
   * @return TransactionResult contains all the details of the transaction
   * @throws DBLayerException shit hit the fan
   */
  public TransactionResult submitTransaction(SQLStatement pSQLStatement, String pPoolName)
      throws DBLayerException;

  /**
   * Dealing with single SQL DMLs where the initial application uses a poolName.
   *
   * @param pSQLStatement SQL Statement to execute
   * @param pPoolName Pool of the SQL Statement
   * @param pXLayerProperties leftover XLayerProperties go here
   * @return TransactionResult contains all the details of the transaction
   * @throws DBLayerException shit hit the fan
   */
  public TransactionResult submitTransaction(SQLStatement pSQLStatement, String pPoolName, XLayerProperties pXLayerProperties)
      throws DBLayerException;

  /**
   * Go via the SQLBatch object where both a poolname and SQLBatch name must exist
   *
   * @param pSQLBatch SQLBatch to execute, make sure pool names exist at this stage
   * @return TransactionResult contains all the details of the transaction
   * @throws DBLayerException shit hit the fan
   */
  public TransactionResult submitTransaction(SQLBatch pSQLBatch)
      throws DBLayerException;

  /**
   * Go via the SQLBatch object where both a poolname and SQLBatch name must exist
   *
   * @param pSQLBatch SQLBatch to execute, make sure pool names exist at this stage
   * @param pNonCommitting true to roll back when done, false to commit if successful
   * @return TransactionResult contains all the details of the transaction
   * @throws DBLayerException shit hit the fan
   */
  public TransactionResult submitTransaction(SQLBatch pSQLBatch, boolean pNonCommitting)
      throws DBLayerException;

  /**
   * Go via the SQLBatch object where both a poolname and SQLBatch name must exist
   *
   * @param pSQLBatch SQLBatch to execute, make sure pool names exist at this stage
   * @param pFailureEntry additional details of the SQL Statement that caused the batch to fail
   * @return TransactionResult contains all the details of the transaction
   * @throws DBLayerException shit hit the fan
   */
  public TransactionResult submitTransaction(SQLBatch pSQLBatch, SQLFailureEntry pFailureEntry)
      throws DBLayerException;

  /**
   * Go via the SQLBatch object where both a poolname and SQLBatch name must exist
   *
   * @param pSQLBatch SQLBatches to execute, make sure pool names exist at this stage
   * @return TransactionResult[] contains all the details of the transactions
   * @throws DBLayerException shit hit the fan
   */
  public TransactionResult[] submitTransaction(List pSQLBatch)
      throws DBLayerException;

  /**
   * Go via the SQLBatch object where both a poolname and SQLBatch name must exist
   *
   * @param pSQLBatch SQLBatches to execute, make sure pool names exist at this stage
   * @param pFailureEntry additional details of the SQL Statement that caused the batch to fail
   * @return TransactionResult[] contains all the details of the transactions
   * @throws DBLayerException shit hit the fan
   */
  public TransactionResult[] submitTransaction(List pSQLBatch, SQLFailureEntry pFailureEntry)
      throws DBLayerException;

  /**
   * Subclasses of AbstractTransactionLayer inherit this from AbstractBaseDBLayerConfiguration,
   * where it is final, so their setup goes in initFramework.
   */
  public void init(Node pConfig) throws ConfigurationException;
}
