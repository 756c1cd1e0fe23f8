package net.za.pwnconsulting.dblayer.conn;

import java.sql.Connection;
import java.util.Iterator;

import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPool;
import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.dom4j.Document;

/**
 * Connection layer that manages a set of named connection pools and resolves
 * pool aliases to the real pool names.
 */
public class StandardDBConnectionLayer extends AbstractDBConnectionLayer
{
  
  public StandardDBConnectionLayer() 
  { 
    super(); 
  }  
  
  /**
   * Initialise the configuration..
   */
  protected void initConfig(final Document pDocument)
    throws ConfigurationException
  {
    // No additional configuration is needed
  }
  
  /**
   * Start all of the pools.
   */
  public void start()
    throws DBConnectionPoolException
  {
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Starting All Pools...");
    
    // Starts every real pool in the key set's iteration order. Aliases are not keys of mPools, so
    // no pool is started a second time through an alias. The first pool that throws ends the loop:
    // pools before it stay started and pools after it are never started.
    final Iterator vI = mPools.keySet().iterator();
    while (vI.hasNext())
    {
      final DBConnectionPool vPool = (DBConnectionPool)mPools.get(vI.next());
      vPool.start();
    }
    
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "All Pools Started.");
  }
  
  /**
   * Stop all of the pools
   */
  public void stop()
    throws DBConnectionPoolException
  {
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Stopping All Pools...");
    
    // Stops every pool in the same way. The first failure ends the loop, so the remaining pools
    // keep running.
    final Iterator vI = mPools.keySet().iterator();
    while (vI.hasNext())
    {
      final DBConnectionPool vPool = (DBConnectionPool)mPools.get(vI.next());
      vPool.stop();
    }
    
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "All Pools Stopped.");
  }
  
  /**
   * Start a specified connection pool.
   * @param pPoolName The name of the connection pool.
   */
  public void start(final String pPoolName)
    throws DBConnectionLayerException, DBConnectionPoolException
  {
    // Only real pool names are accepted here. Unlike getConnection, this method does not resolve
    // an alias name, so an alias gives an exception.
    if (!mPools.containsKey(pPoolName))
      throw new DBConnectionLayerException("Could not start pool [" + pPoolName + "] because it was not found");
    
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Starting Pool [" + pPoolName + "]...");
    ((DBConnectionPool)mPools.get(pPoolName)).start();
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Started Pool [" + pPoolName + "]...");
  }
  
  /**
   * Stop a specified connection pool.
   * @param pPoolName The name of the connection pool.
   */
  public void stop(final String pPoolName)
    throws DBConnectionLayerException, DBConnectionPoolException
  {
    // As in start, an alias name is not resolved and gives an exception.
    if (!mPools.containsKey(pPoolName))
      throw new DBConnectionLayerException("Could not stop pool [" + pPoolName + "] because it was not found");
    
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Stopping Pool [" + pPoolName + "]...");
    ((DBConnectionPool)mPools.get(pPoolName)).stop();
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Stopped Pool [" + pPoolName + "]...");
  }
  
  /**
   * Get a connection from the specified pool.
   * @param pPoolName The name of the connection pool.
   * @param pForceNew If true, force the creation of a new connection even if a free connection is available.
   * @return A database connection
   */
  public Connection getConnection(final String pPoolName, final boolean pForceNew)
    throws DBConnectionLayerException
  {
    // We may receive a requested pool name which is actually aliased to a real
    // pool name. Let's see if that is the case...
    String vPoolName = pPoolName;
    // A real pool name wins over an alias with the same name. An alias is resolved one level only:
    // its target is used directly as the key into mPools.
    if (!mPools.containsKey(pPoolName))
    {
      // This could be an aliased Pool
      if (mPoolAliases.containsKey(pPoolName))
      {
        vPoolName = (String)mPoolAliases.get(pPoolName);
        
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, 
          "Requested pool [" + pPoolName + "] is aliased to pool [" + vPoolName + "]");
      }
      else
        throw new DBConnectionLayerException("Could not locate pool [" + pPoolName + "]");
    }
    
    // Logs the requested name, which may be an alias, not the resolved pool name.
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Retrieving [" + ((pForceNew) ? "new" : "cached") + "] connection in pool [" + pPoolName + "]...");
    
    try
    {
      final DBConnectionPool vPool = (DBConnectionPool)mPools.get(vPoolName);
      return vPool.getConnection(pForceNew);
    }
    catch (DBConnectionPoolException e)
    {
      // Pool failures are logged at error level and rethrown as DBConnectionLayerException with
      // the original as the cause. Callers then only need to catch the layer exception.
      final String vMessage = "Problem in DBLayer: " + e.getMessage();
      BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
      throw new DBConnectionLayerException(vMessage, e);
    }
  }
  
  /**
   * Get a connection from the specified pool.
   * @param pPoolName The name of the connection pool.
   * @return A database connection
   */
  public Connection getConnection(final String pPoolName)
    throws DBConnectionLayerException
  {
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Retrieving connection in pool [" + pPoolName + "]...");
    
    // Passes false, so a free connection is reused when one is available. The debug line above and
    // the one in the two-argument form are both written.
    return getConnection(pPoolName, false);
  }
  
  /**
   * Release a connection to the specified pool.
   * @param pConnection A java.sql.Connection object
   * @param pPoolName The name of the connection pool.
   */
  public void releaseConnection(final Connection pConnection, final String pPoolName)
    throws DBConnectionLayerException
  {
    // We may receive a requested pool name which is actually aliased to a real
    // pool name. Let's see if that is the case...
    String vPoolName = pPoolName;
    // Resolves aliases exactly as getConnection does. A connection taken through an alias can be
    // released through the same alias and goes back to the pool that issued it.
    if (!mPools.containsKey(pPoolName))
    {
      // This could be an aliased pool
      if (mPoolAliases.containsKey(pPoolName))
      {
        vPoolName = (String)mPoolAliases.get(pPoolName);
        
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, 
          "Requested pool [" + pPoolName + "] is aliased to pool [" + vPoolName + "]");
      }
      else
        throw new DBConnectionLayerException("Could not locate pool [" + pPoolName + "]");
    }
    
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Releasing connection in pool [" + pPoolName + "]...");
    
    try
    {
      final DBConnectionPool vPool = (DBConnectionPool)mPools.get(vPoolName);
      vPool.releaseConnection(pConnection);
    }
    catch (DBConnectionPoolException e)
    {
      final String vMessage = "Problem in DBLayer: " + e.getMessage();
      BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
      throw new DBConnectionLayerException(vMessage, e);
    }
  }
  
  /**
   * Close and remove a connection from the specified pool.
   * @param pConnection   A java.sql.Connection object
   * @param pPoolName     The name of the connection pool.
   */
  public void removeConnection(final Connection pConnection, final String pPoolName)
    throws DBConnectionLayerException
  {
    // We may receive a requested pool name which is actually aliased to a real
    // pool name. Let's see if that is the case...
    String vPoolName = pPoolName;
    // Same alias resolution as getConnection. The name passed must resolve to the pool that issued
    // the connection.
    if (!mPools.containsKey(pPoolName))
    {
      // This could be an aliased pool
      if (mPoolAliases.containsKey(pPoolName))
      {
        vPoolName = (String)mPoolAliases.get(pPoolName);
        
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, 
          "Requested pool [" + pPoolName + "] is aliased to pool [" + vPoolName + "]");
      }
      else
        throw new DBConnectionLayerException("Could not locate pool [" + pPoolName + "]");
    }
    
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Removing connection from pool [" + pPoolName + "]...");
    
    try
    {
      final DBConnectionPool vPool = (DBConnectionPool)mPools.get(vPoolName);
      vPool.removeConnection(pConnection);
    }
    catch (DBConnectionPoolException e)
    {
      final String vMessage = "Problem in DBLayer: " + e.getMessage();
      BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
      throw new DBConnectionLayerException(vMessage, e);
    }
  }
  
  /**
   * Return the retry settings configured for the specified pool.
   * @param pPoolName The name of the connection pool.
   */
  public Retries getPoolRetries(final String pPoolName)
    throws DBConnectionLayerException
  {
    // We may receive a requested pool name which is actually aliased to a real
    // pool name. Let's see if that is the case...
    String vPoolName = pPoolName;
    // Same lookup as getConnection. The pool getter declares no checked exception, so there is no
    // wrapping here.
    if (!mPools.containsKey(pPoolName))
    {
      // This could be an aliased pool
      if (mPoolAliases.containsKey(pPoolName))
      {
        vPoolName = (String)mPoolAliases.get(pPoolName);
        
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, 
          "Requested pool [" + pPoolName + "] is aliased to pool [" + vPoolName + "]");
      }
      else
        throw new DBConnectionLayerException("Could not locate pool [" + pPoolName + "]");
    }
    
    return ((DBConnectionPool)mPools.get(vPoolName)).getPoolRetries();
  }
  
  /**
   * Return the supportsTransactions setting for the specified pool.
   * @param pPoolName The name of the connection pool.
   */
  public boolean supportsTransactions(final String pPoolName)
    throws DBConnectionLayerException
  {
    // We may receive a requested pool name which is actually aliased to a real
    // pool name. Let's see if that is the case...
    String vPoolName = pPoolName;
    // Resolves aliases like getConnection; the value is read from the resolved pool.
    if (!mPools.containsKey(pPoolName))
    {
      // This could be an aliased pool
      if (mPoolAliases.containsKey(pPoolName))
      {
        vPoolName = (String)mPoolAliases.get(pPoolName);
        
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, 
          "Requested pool [" + pPoolName + "] is aliased to pool [" + vPoolName + "]");
      }
      else
        throw new DBConnectionLayerException("Could not locate pool [" + pPoolName + "]");
    }
    
    return ((DBConnectionPool)mPools.get(vPoolName)).supportsTransactions();
  }
  
  /**
   * Return the type of database that this connection is connected to. This can
   * be used to check two datasources, potentially different pools, to check if
   * cross server operations are available.
   * @param pPoolName The name of the connection pool.
   * @return The database product name reported by the pool.
   */
  public String getDatabaseProductName(final String pPoolName)
    throws DBConnectionLayerException
  {
    // We may receive a requested pool name which is actually aliased to a real
    // pool name. Let's see if that is the case...
    String vPoolName = pPoolName;
    // Two names aliased to one pool report the same product name, because the value is read from
    // the resolved pool.
    if (!mPools.containsKey(pPoolName))
    {
      // This could be an aliased pool
      if (mPoolAliases.containsKey(pPoolName))
      {
        vPoolName = (String)mPoolAliases.get(pPoolName);
        
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, 
          "Requested pool [" + pPoolName + "] is aliased to pool [" + vPoolName + "]");
      }
      else
        throw new DBConnectionLayerException("Could not locate pool [" + pPoolName + "]");
    }
    
    return ((DBConnectionPool)mPools.get(vPoolName)).getDatabaseProductName();
  }
  
  /**
   * Return the date format configured for the specified pool.
   * @param pPoolName The name of the connection pool.
   * @return The date format configured for the pool.
   */
  public String getDateFormat(final String pPoolName)
    throws DBConnectionLayerException
  {
    // We may receive a requested pool name which is actually aliased to a real
    // pool name. Let's see if that is the case...
    String vPoolName = pPoolName;
    // Resolves aliases like getConnection; the format is read from the resolved pool.
    if (!mPools.containsKey(pPoolName))
    {
      // This could be an aliased pool
      if (mPoolAliases.containsKey(pPoolName))
      {
        vPoolName = (String)mPoolAliases.get(pPoolName);
        
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, 
          "Requested pool [" + pPoolName + "] is aliased to pool [" + vPoolName + "]");
      }
      else
        throw new DBConnectionLayerException("Could not locate pool [" + pPoolName + "]");
    }
    
    return ((DBConnectionPool)mPools.get(vPoolName)).getDateFormat();
  }
  
  /**
   * Return the time format configured for the specified pool.
   * @param pPoolName The name of the connection pool.
   * @return The time format configured for the pool.
   */
  public String getTimeFormat(final String pPoolName)
    throws DBConnectionLayerException
  {
    // We may receive a requested pool name which is actually aliased to a real
    // pool name. Let's see if that is the case...
    String vPoolName = pPoolName;
    // Resolves aliases like getConnection; the format is read from the resolved pool.
    if (!mPools.containsKey(pPoolName))
    {
      // This could be an aliased pool
      if (mPoolAliases.containsKey(pPoolName))
      {
        vPoolName = (String)mPoolAliases.get(pPoolName);
        
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, 
          "Requested pool [" + pPoolName + "] is aliased to pool [" + vPoolName + "]");
      }
      else
        throw new DBConnectionLayerException("Could not locate pool [" + pPoolName + "]");
    }
    
    return ((DBConnectionPool)mPools.get(vPoolName)).getTimeFormat();
  }
  
}
