package net.za.pwnconsulting.dblayer.conn;

import java.sql.Connection;

import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Hands out the connections of a set of named connection pools, by pool name
 * or pool alias.
 */
public interface DBConnectionLayer
{
  /**
   * Initialises the layer from its parameters node.
   */
  void init(Node pConfig)
    throws ConfigurationException;

  /**
   * Initialises the pools and pool aliases from the whole dblayer document.
   */
  void init(Document pDocument)
    throws ConfigurationException;

  /**
   * Starts every pool; stop() stops every one.
   */
  void start()
    throws DBConnectionPoolException;

  void stop()
    throws DBConnectionPoolException;

  /**
   * pPoolName here and in the methods below may be a pool name or an alias.
   */
  void start(String pPoolName)
    throws DBConnectionLayerException, DBConnectionPoolException;

  void stop(String pPoolName)
    throws DBConnectionLayerException, DBConnectionPoolException;

  Connection getConnection(String pPoolName)
    throws DBConnectionLayerException;

  /**
   * pForceNew asks for a newly opened connection instead of a free one.
   */
  Connection getConnection(String pPoolName, boolean pForceNew)
    throws DBConnectionLayerException;

  /**
   * Hands the connection back for reuse. removeConnection instead closes it and drops it from the
   * pool.
   */
  void releaseConnection(Connection pConnection, String pPoolName)
    throws DBConnectionLayerException;

  void removeConnection(Connection pConnection, String pPoolName)
    throws DBConnectionLayerException;

  Retries getPoolRetries(String pPoolName)
    throws DBConnectionLayerException;

  boolean supportsTransactions(String pPoolName)
    throws DBConnectionLayerException;

  String getDatabaseProductName(String pPoolName)
    throws DBConnectionLayerException;

  /**
   * May be null when the pool configures no format, as StandardDBConnectionPool allows.
   */
  String getDateFormat(String pPoolName)
    throws DBConnectionLayerException;

  String getTimeFormat(String pPoolName)
    throws DBConnectionLayerException;
}
