/*
 * Vendor handler that reads inserted keys through the standard JDBC generated-keys result set.
 * Both exception checks return without doing anything, so no exception is ever classified as a
 * broken connection or a locked row. initIV hands its configuration node to the inherited init.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

import org.dom4j.Node;

public class DaffodilRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor
{
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName)
		throws SQLException, DBMSVendorException
	{
		// The statement must have run an insert that returned generated keys. The first column of
		// the first row is read as a long and narrowed to int, which keeps only the low 32 bits,
		// e.g. 4294967297 becomes 1. With no row, a RuntimeNestedException is thrown instead of a
		// DBMSVendorException.
		ResultSet vR = pStatement.getGeneratedKeys();
		if (vR.next())
		{
			return (int) vR.getLong(1);
		}
		throw new RuntimeNestedException("Could not retrieve the auto generated key from the DB");
	}
	
	public void checkExceptionForBrokenConnection(Exception pException, Connection pConnection, String pPoolName)
		throws BrokenConnectionException
	{
		//TODO We need to check for Daffodil's broken connection.
		//So far, so good...
	}
	
	public void checkExceptionForLockedRow(Exception pException, Connection pConnection, String pPoolName)
		throws LockedRowException
	{
		//TODO We need to check for Daffodil's locked row.
		//So far, so good...
	}

	public void initIV(Node pConfig) throws ConfigurationException
	{
		init(pConfig);
	}
}
