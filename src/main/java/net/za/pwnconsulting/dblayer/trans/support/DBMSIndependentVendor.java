/*
 * Contract for a database-specific handler: it reads the key generated by an insert, turns vendor
 * exceptions into broken-connection or locked-row exceptions, and takes its configuration from an
 * XML node through initIV.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

public interface DBMSIndependentVendor
{
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName)
		throws SQLException, DBMSVendorException;
	
	/**
	 * Implementations report a match by throwing and return normally when the exception is not
	 * recognised, so callers can run both checks in turn.
	 */
	public void checkExceptionForBrokenConnection(Exception pException, Connection pConnection, String pPoolName)
		throws BrokenConnectionException, DBMSVendorException;
	
	public void checkExceptionForLockedRow(Exception pException, Connection pConnection, String pPoolName)
		throws LockedRowException, DBMSVendorException;
	
	public void initIV(Node pConfig)
		throws ConfigurationException;
}
