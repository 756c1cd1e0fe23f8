/*
 * Keeps JDBC connections in two lists, free and in use, and moves each connection between them:
 * getConnection takes from the free list, releaseConnection puts it back, and removeConnection
 * drops and closes it. initPool must run first to read the settings of a <pool> node. After that,
 * start loads the driver, opens init_connections connections and reads the database product name
 * through one borrowed connection. When no free connection is left, connections are opened in
 * steps of connection_increment, up to max_connections. stop closes the connections in both lists
 * and marks the pool stopped; every method that touches the lists is synchronized on the pool.
 */
package net.za.pwnconsulting.dblayer.conn.pool.standard;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.conn.pool.AbstractDBConnectionPool;
import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.dom4j.Node;

/**
 * A pool of JDBC connections opened through the DriverManager, as described
 * by a &lt;pool&gt; node (see {@link net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPool#start()}).
 */
public class StandardDBConnectionPool
  extends AbstractDBConnectionPool
{
  private PoolParameters mPoolParameters;
  private Retries mPoolRetries;
  private int mInitConnections;
  private int mMaxConnections;
  private int mConnectionIncrement;
  private boolean mPreserveAutoCommit;
  private boolean mSupportsTransactions;
  private String mDateFormat;
  private String mTimeFormat;
  
  private List mFreeConnections = new ArrayList();
  private List mUsedConnections = new ArrayList();
  
  public void initPool(final Node pPool, final Retries pPoolRetries)
    throws ConfigurationException
  {
    // Set first because readInt puts the pool name into its error messages.
    mPoolName = pPool.valueOf("@name");
    // Driver and URL are trimmed; username and password are kept exactly as the node gives them.
    mPoolParameters = new PoolParameters(
      pPool.valueOf("JDBC_driver").trim(),
      pPool.valueOf("URL").trim(),
      pPool.valueOf("username"),
      pPool.valueOf("password"));
    mInitConnections = readInt(pPool, "init_connections", 0);
    // A default of -1 makes max_connections mandatory, since readInt returns its default only when
    // that default is zero or more.
    mMaxConnections = readInt(pPool, "max_connections", -1);
    mConnectionIncrement = readInt(pPool, "connection_increment", 1);
    // Both flags are set by the mere presence of the element, whatever its text.
    mPreserveAutoCommit = pPool.selectSingleNode("preserve_auto_commit_setting") != null;
    mSupportsTransactions = pPool.selectSingleNode("supports_transactions") != null;
    // An empty date_format or time_format is stored as null, not as an empty string.
    mDateFormat = Utils.isEmptyString(pPool.valueOf("date_format")) ? null : pPool.valueOf("date_format").trim();
    mTimeFormat = Utils.isEmptyString(pPool.valueOf("time_format")) ? null : pPool.valueOf("time_format").trim();
    mPoolRetries = pPoolRetries;
  }
  
  /**
   * Loads the driver, opens the initial connections and reads the database
   * product name.
   */
  public synchronized void start()
    throws DBConnectionPoolException
  {
    try
    {
      // An empty driver name skips Class.forName and leaves finding a driver for the URL to
      // DriverManager.
      if (!Utils.isEmptyString(mPoolParameters.getJDBCDriver()))
        Class.forName(mPoolParameters.getJDBCDriver());
      
      // Set before any connection is opened, because the getConnection call below refuses a pool
      // that is not started.
      mStarted = true;
      for (int i = 0; i < mInitConnections; i++)
        mFreeConnections.add(openConnection());
      
      // With init_connections of 0 the free list is still empty here, so this call opens
      // connection_increment connections itself; releaseConnection then returns the borrowed one
      // to the free list.
      final Connection vConnection = getConnection(false);
      mDatabaseProductName = vConnection.getMetaData().getDatabaseProductName();
      releaseConnection(vConnection);
      
      BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Started pool [" + mPoolName + "] on [" + mDatabaseProductName + "]");
    }
    catch (Exception e)
    {
      // stop closes whatever was opened before the failure and clears mStarted, so a failed start
      // leaves no connection open.
      stop();
      throw new DBConnectionPoolException("Could not start pool [" + mPoolName + "]: " + e.getMessage(), e);
    }
  }
  
  public synchronized void stop()
  {
    // Connections still held by callers are closed as well, so those callers can no longer use
    // them.
    mFreeConnections.addAll(mUsedConnections);
    for (int i = 0; i < mFreeConnections.size(); i++)
      close((Connection)mFreeConnections.get(i));
    
    mFreeConnections.clear();
    mUsedConnections.clear();
    mStarted = false;
  }
  
  /**
   * Hands out a free connection, or opens connection_increment more while
   * under max_connections. pForceNew always opens a new one.
   */
  public synchronized Connection getConnection(final boolean pForceNew)
    throws DBConnectionPoolException
  {
    if (!mStarted)
      throw new DBConnectionPoolException("Pool [" + mPoolName + "] is not started");
    
    try
    {
      // A forced request opens one connection even while free ones wait, but it still counts
      // against max_connections.
      if (pForceNew || mFreeConnections.isEmpty())
      {
        final int vOpen = mFreeConnections.size() + mUsedConnections.size();
        if (vOpen >= mMaxConnections)
          throw new DBConnectionPoolException("All [" + mMaxConnections + "] connections of pool [" + mPoolName + "] are in use");
        
        // Reaching this line means vOpen is below the maximum, so the pool never grows past
        // max_connections. Example: max 5, increment 3, with two open and both in use, gives
        // min(3, 5 - 2) = 3 new connections. An increment of 0 still gives 1 through Math.max.
        final int vCount = pForceNew ? 1 : Math.max(1, Math.min(mConnectionIncrement, mMaxConnections - vOpen));
        // New connections go to the front, so remove(0) below hands out a freshly opened one,
        // which for pForceNew is the forced connection. If opening fails partway, the connections
        // already opened stay in the free list.
        for (int i = 0; i < vCount; i++)
          mFreeConnections.add(0, openConnection());
      }
      
      final Connection vConnection = (Connection)mFreeConnections.remove(0);
      mUsedConnections.add(vConnection);
      return vConnection;
    }
    catch (SQLException e)
    {
      throw new DBConnectionPoolException("Could not open a connection in pool [" + mPoolName + "]: " + e.getMessage(), e);
    }
  }
  
  public synchronized void releaseConnection(final Connection pConnection)
  {
    // Only a connection now in use goes back; an unknown connection, or a second release of the
    // same one, is ignored, so it never enters the free list twice.
    if (mUsedConnections.remove(pConnection))
      mFreeConnections.add(pConnection);
  }
  
  public synchronized void removeConnection(final Connection pConnection)
  {
    // Closed whether or not the pool held it; taking it off either list frees its place under
    // max_connections.
    mUsedConnections.remove(pConnection);
    mFreeConnections.remove(pConnection);
    close(pConnection);
  }
  
  /**
   * Not synchronized: this and the getters below return values set by initPool and not changed
   * afterwards.
   */
  public Retries getPoolRetries()
  {
    return mPoolRetries;
  }
  
  public boolean supportsTransactions()
  {
    return mSupportsTransactions;
  }
  
  public PoolParameters getPoolParameters()
  {
    return mPoolParameters;
  }
  
  public String getDateFormat()
  {
    return mDateFormat;
  }
  
  public String getTimeFormat()
  {
    return mTimeFormat;
  }
  
  public String getURL()
  {
    return mPoolParameters.getURL();
  }
  
  /**
   * Connections are not in auto-commit unless preserve_auto_commit_setting is
   * given: the layers commit and roll back themselves.
   */
  private Connection openConnection()
    throws SQLException
  {
    final Connection vConnection = DriverManager.getConnection(
      mPoolParameters.getURL(), mPoolParameters.getUsername(), mPoolParameters.getPassword());
    if (!mPreserveAutoCommit)
      vConnection.setAutoCommit(false);
    return vConnection;
  }
  
  private void close(final Connection pConnection)
  {
    try
    {
      // A null connection is skipped, and a close failure is only logged, so stop goes on closing
      // the rest.
      if (pConnection != null)
        pConnection.close();
    }
    catch (SQLException e)
    {
      BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Could not close a connection of pool [" + mPoolName + "]: " + e.getMessage());
    }
  }
  
  /**
   * @param pDefault the value when the element is absent, or -1 when it must be given
   */
  private int readInt(final Node pPool, final String pElement, final int pDefault)
    throws ConfigurationException
  {
    final String vValue = pPool.valueOf(pElement);
    // An empty value takes the default only when the default is zero or more; otherwise it goes on
    // to the integer check.
    if (Utils.isEmptyString(vValue) && pDefault >= 0)
      return pDefault;
    if (!Utils.isValidInteger(vValue))
      throw new ConfigurationException("The pool [" + mPoolName + "] does not contain a valid " + pElement + " node");
    return Utils.getInt(vValue);
  }
}
