package net.za.pwnconsulting.dblayer.conn.pool;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.apache.log4j.Logger;
import org.dom4j.Node;

/**
 * Abstract base class for a DBConnection Pool
 *
 * @see java.sql.Connection
 */
public abstract class AbstractDBConnectionPool
  extends AbstractBaseDBLayerConfiguration
  implements DBConnectionPool
{
  /**
   * Null until a subclass assigns it.
   */
  protected String mPoolName;
  /**
   * False until the pool is started; isStarted reports this flag.
   */
  protected boolean mStarted;
   
  protected String mDatabaseProductName;
  
  /**
   * Default broken connection retry count. Default of 0 means no retries.
   */
  private static final int DEFAULT_BROKEN_CON_RETRY_COUNT = 0;
  
  /**
   * Default broken connection retry wait time. Default of 0 means no wait.
   */
  private static final int DEFAULT_BROKEN_CON_RETRY_WAIT = 0;
  
  /**
   * Default locked resource retry count. Default of 0 means no retries.
   */
  private static final int DEFAULT_LOCKED_ROW_RETRY_COUNT = 0;
  
  /**
   * Default locked resource retry wait time. Default of 0 means no wait.
   */
  private static final int DEFAULT_LOCKED_ROW_RETRY_WAIT = 0;
  
  /**
   * The package logger
   */
  protected final Logger mLogger = Logger.getLogger(this.getClass().getName());
  
  /**
   * Default constructor
   */
  protected AbstractDBConnectionPool()
  {
    super();
    
    mStarted = false;
    
    // Stays "Unknown" until a subclass assigns the real product name.
    mDatabaseProductName = "Unknown";
  }
  
  /**
   * <pre>
   * e.g.
   *
   * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
   * &lt;net.za.pwnconsulting.dblayer.conn.pool retries="true"&gt;
   *   &lt;broken_conn retry_count="3" retry_delay="2000" /&gt;
   *   &lt;locked_row retry_count="5" retry_delay="100" /&gt;
   * &lt;/net.za.pwnconsulting.dblayer.conn.pool&gt;
   * </pre>
   *
   * @param pRetries A
   * &lt;pool&gt;
   *   &lt;broken_conn retry_count="3" retry_delay="2000" /&gt;
   *   &lt;locked_row retry_count="5" retry_delay="100" /&gt;
   * &lt;/pool&gt;
   * XML node, or null for the default settings.
   * @return A Retries object.
   * @throws ConfigurationException Thrown if a retry attribute is not a valid integer.
   */
  public static Retries loadRetries(final Node pRetries)
    throws ConfigurationException
  {
    // A null node gives all-zero settings: no retries and no wait for either case.
    if (pRetries != null)
    {
      // The four attributes are read relative to pRetries, from its broken_conn and locked_row
      // children. With dom4j, a missing attribute yields an empty string.
      final String vBrokenConRetryCount = pRetries.valueOf("./broken_conn/@retry_count");
      final String vBrokenConRetryWait = pRetries.valueOf("./broken_conn/@retry_delay");
      
      final String vLockedRowRetryCount = pRetries.valueOf("./locked_row/@retry_count");
      final String vLockedRowRetryWait = pRetries.valueOf("./locked_row/@retry_delay");
      
      // All four values must be valid integers. Any failure throws before a Retries object is
      // built, so no partial settings are returned.
      if (!Utils.isValidInteger(vBrokenConRetryCount))
        throw new ConfigurationException("The XML configuration document does not contain a valid broken_conn node");
      
      if (!Utils.isValidInteger(vBrokenConRetryWait))
        throw new ConfigurationException("The XML configuration document does not contain a valid broken_conn node");
      
      if (!Utils.isValidInteger(vLockedRowRetryCount))
        throw new ConfigurationException("The XML configuration document does not contain a valid locked_row node");
      
      if (!Utils.isValidInteger(vLockedRowRetryWait))
        throw new ConfigurationException("The XML configuration document does not contain a valid locked_row node");
      
      // Argument order must match the Retries constructor. For example, broken_conn
      // retry_count="3" retry_delay="2000" gives 3 broken-connection retries with a wait of 2000.
      final Retries vRetries = 
        new Retries(
          Utils.getInt(vBrokenConRetryCount), 
          Utils.getInt(vBrokenConRetryWait), 
          Utils.getInt(vLockedRowRetryCount), 
          Utils.getInt(vLockedRowRetryWait));
      
      return vRetries;
    }
    else
      return new Retries(
        DEFAULT_BROKEN_CON_RETRY_COUNT,
        DEFAULT_BROKEN_CON_RETRY_WAIT,
        DEFAULT_LOCKED_ROW_RETRY_COUNT,
        DEFAULT_LOCKED_ROW_RETRY_WAIT);
  }
  
  /**
   * Returns a boolean indicating if a connection pool has been started.
   * @return A boolean indicating whether the pool has been started ok.
   */
  public boolean isStarted()
  {
    return mStarted;
  }
  
  /**
   * Return the connection pool name.
   * @return The connection pool name.
   */
  public String getPoolName()
  {
    return mPoolName;
  }
  
  /**
   * Return the type of database that these connections are connected to. This can
   * be used to check two datasources, potentially different pools, to check if
   * cross server operations are available.
   * @return The database product name, or "Unknown" if it has not been set.
   */
  public String getDatabaseProductName()
  {
    return mDatabaseProductName;
  }
}
