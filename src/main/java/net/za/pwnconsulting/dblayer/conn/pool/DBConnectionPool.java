package net.za.pwnconsulting.dblayer.conn.pool;

import java.sql.Connection;

import net.za.pwnconsulting.dblayer.conn.pool.standard.PoolParameters;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * Configuration, Startup and Shutdown interface for database connection pools.
 */
public interface DBConnectionPool
{

  /**
   * Initialise the connection pool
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
   * @param pPool The database connection pool XML that describes the pool
   * @param pPoolRetries The retry settings for the pool.
   *
   * @throws ConfigurationException If the pool configuration is invalid in any way.
   */
  void initPool(final Node pPool, final Retries pPoolRetries)
    throws ConfigurationException;


  /**
   * Start the pool (initialise connections)
   * <pre>
   * e.g.
   *
   * &lt;pool name="foo32"&gt;
   *   &lt;JDBC_driver&gt;oracle.jdbc.driver.OracleDriver&lt;/JDBC_driver&gt;
   *   &lt;URL&gt;jdbc:oracle:thin:@127.0.0.1:1521:FOO32&lt;/URL&gt;
   *   &lt;username&gt;DBUSER&lt;/username&gt;
   *   &lt;password&gt;PASSWORD&lt;/password&gt;
   *   &lt;init_connections&gt;3&lt;/init_connections&gt;
   *   &lt;max_connections&gt;5&lt;/max_connections&gt;
   *   &lt;connection_increment&gt;1&lt;/connection_increment&gt;
   *   &lt;preserve_auto_commit_setting/&gt;
   *   &lt;supports_transactions /&gt;
   *   &lt;date_format&gt;YYYY-MM-DD&lt;/date_format&gt;
   *   &lt;time_format&gt;HH24:MI:SS&lt;/time_format&gt;
   *   &lt;retries&gt;
   *     &lt;broken_conn retry_count="3" retry_delay="2000" /&gt;
   *     &lt;locked_row retry_count="5" retry_delay="100" /&gt;
   *   &lt;/retries&gt;
   * &lt;/pool&gt;
   *
   * or a minimal version
   *
   * &lt;pool&gt;
   *   &lt;max_connections&gt;50&lt;/max_connections&gt;
   * &lt;/pool&gt;
   * </pre>
   * @throws DBConnectionPoolException If the pool fails to start
   */
  void start() throws DBConnectionPoolException;

  /**
   * Stop the pool.
   * Closes all of the connections and closes down the connection pool.
   *
   * @throws DBConnectionPoolException If the pool cannot be stopped.
   */
  void stop() throws DBConnectionPoolException;

  /**
   * Get the next free connection available.
   * @param pForceNew If true, force the creation of a new connection even if a free connection is available.
   * @return java.sql.Connection A Connection
   * @throws DBConnectionPoolException If an error occurs retrieving a connection.
   */
  Connection getConnection(final boolean pForceNew)
    throws DBConnectionPoolException;

  /**
   * Return a connection to the available connection pool.
   * 
   * @param pConnection A Connection object that will be returned to the pool
   * @throws DBConnectionPoolException If the connection cannot be returned to the pool.
   */
  void releaseConnection(final Connection pConnection)
    throws DBConnectionPoolException;

  /**
   * Remove a connection from the pool.
   *
   * @param pConnection A Connection object to be removed from the connection pool
   * @throws DBConnectionPoolException If the connection cannot be removed from the pool.
   */
  void removeConnection(final Connection pConnection)
    throws DBConnectionPoolException;

  /**
   * Returns a boolean indicating if a connection pool has been started.
   * A pool is started by calling the start() method.
   * @return A boolean indicating whether the pool has been started ok.
   */
  boolean isStarted();

  /**
   * Return the connection pool name.
   * @return The connection pool name.
   */
  String getPoolName();

  /**
   * Return the retry settings configured for this pool.
   * @return The retry settings configured for this pool.
   */
  Retries getPoolRetries();

  /**
   * Return the supportsTransactions setting for this pool.
   * @return The supportsTransactions setting for this pool.
   */
  boolean supportsTransactions();

  /**
   * Initialise the pool.
   * <pre>
   * e.g.
   * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
   * &lt;net.za.pwnconsulting.dblayer.conn.pool&gt;
   *
   *   &lt;pool name="foo32"&gt;
   *     &lt;JDBC_driver&gt;oracle.jdbc.driver.OracleDriver&lt;/JDBC_driver&gt;
   *     &lt;URL&gt;jdbc:oracle:thin:@127.0.0.1:1521:FOO32&lt;/URL&gt;
   *     &lt;username&gt;DBUSER&lt;/username&gt;
   *     &lt;password&gt;PASSWORD&lt;/password&gt;
   *     &lt;init_connections&gt;3&lt;/init_connections&gt;
   *     &lt;max_connections&gt;5&lt;/max_connections&gt;
   *     &lt;connection_increment&gt;1&lt;/connection_increment&gt;
   *     &lt;preserve_auto_commit_setting/&gt;
   *     &lt;supports_transactions /&gt;
   *     &lt;date_format&gt;YYYY-MM-DD&lt;/date_format&gt;
   *     &lt;time_format&gt;HH24:MI:SS&lt;/time_format&gt;
   *     &lt;retries&gt;
   *       &lt;broken_conn retry_count="3" retry_delay="2000" /&gt;
   *       &lt;locked_row retry_count="5" retry_delay="100" /&gt;
   *     &lt;/retries&gt;
   *   &lt;/pool&gt;
   * .
   * </pre>
   * @param pPool A pool node
   * @throws ConfigurationException Thrown if the configuration fails.
   */
  void init(final Node pPool)
    throws ConfigurationException;

  /**
   * Return the connections creation parameters. In other words what creation parameters were used to
   * create connections in this pool.
   * @return A PoolParameters object.
   */
  PoolParameters getPoolParameters();

  /**
   * Return the type of database that the connections in this pool are connected to.
   * @return The database product name for this pool.
   */
  String getDatabaseProductName();

  /**
   * Return the date format [database specific] for a date_format attribute retrieval.
   * @return The date format configured for this pool.
   */
  String getDateFormat();

  /**
   * Return the time format [database specific] for a time_format attribute retrieval.
   * @return The time format configured for this pool.
   */
  String getTimeFormat();

  /**
   * Return the URL for this pool. The pool XML examples give it in the URL element.
   */
  String getURL();
}
