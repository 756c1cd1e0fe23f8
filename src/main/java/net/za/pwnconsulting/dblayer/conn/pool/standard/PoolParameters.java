/*
 * Holds the driver class name, URL, username and password that a pool opens its connections with.
 * They are set once in the constructor and then only read, since there are no setters.
 * StandardDBConnectionPool trims the driver and URL but passes the username and password exactly
 * as read.
 */
package net.za.pwnconsulting.dblayer.conn.pool.standard;

/**
 * What the connections of a pool are opened with.
 */
public class PoolParameters
{
  private String mJDBCDriver;
  private String mURL;
  private String mUsername;
  private String mPassword;
  
  public PoolParameters(final String pJDBCDriver, final String pURL, final String pUsername, final String pPassword)
  {
    mJDBCDriver = pJDBCDriver;
    mURL = pURL;
    mUsername = pUsername;
    mPassword = pPassword;
  }
  
  public String getJDBCDriver()
  {
    return mJDBCDriver;
  }
  
  public String getURL()
  {
    return mURL;
  }
  
  public String getUsername()
  {
    return mUsername;
  }
  
  public String getPassword()
  {
    return mPassword;
  }
}
