/*
 * Vendor handler that reads the last insert id from the MySQL driver statement and classifies
 * socket failures and selected error codes as broken connections or locked rows. The two checks
 * have the same shape: each sets a flag, and only a set flag leads to an exception that carries
 * the original as cause plus the connection and pool name. Unmatched exceptions return normally.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

public class MySQL2RDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor
{
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName)
		throws SQLException, DBMSVendorException
	{
		// Statements that do not implement the driver's own Statement interface are rejected with
		// DBMSVendorException before the cast.
		if (!(pStatement instanceof com.mysql.jdbc.Statement))
		{
			throw new DBMSVendorException(new StringBuffer().append("Statement passed is not of type [")
					.append(com.mysql.jdbc.Statement.class.getName()).append("]").toString());
		}
		// getLastInsertID returns a long, which is narrowed to int, so only the low 32 bits
		// survive.
		return (int) ((com.mysql.jdbc.Statement)pStatement).getLastInsertID();
	}
	
	public void checkExceptionForBrokenConnection(Exception pException, Connection pConnection, String pPoolName)
		throws BrokenConnectionException
	{
		boolean vBrokenConnection = false;

		// A socket failure counts as broken on its own and skips the error-code switch below.
		if (pException instanceof SocketException)
		{
			vBrokenConnection = true;
		}

		if (
				(vBrokenConnection)
				||
				(pException instanceof SQLException)
		)
		{
			if (!vBrokenConnection)
			{
				// Codes 1203 and 0 count as broken. Because 0 is included, an SQLException built
				// with only a message, whose vendor code is therefore 0, is also reported as a
				// broken connection.
				switch (((SQLException)pException).getErrorCode())
				{
					case 1203: vBrokenConnection = true; break;
					case 0: vBrokenConnection = true; break;
					default: break;
				}
			}

			if (vBrokenConnection)
			{
				BrokenConnectionException vBC = new BrokenConnectionException(new StringBuffer().append("Connection is broken: ").append(pException.getMessage()).toString(), pException);
				vBC.setConnection(pConnection);
				vBC.setPoolName(pPoolName);
				throw vBC;
			}
		}
	}
	
	public void checkExceptionForLockedRow(Exception pException, Connection pConnection, String pPoolName)
		throws LockedRowException
	{
		boolean vLockedRow = false;
		
		if (pException instanceof SQLException)
		{
			// Four codes mark a locked row: 1015, 1205, 1206 and 1192. For example, 1205 leads to
			// a LockedRowException, while 1203 falls to default here and the method returns
			// normally.
			switch (((SQLException)pException).getErrorCode())
			{
				case 1015: vLockedRow = true; break;
				case 1205: vLockedRow = true; break;
				case 1206: vLockedRow = true; break;
				case 1192: vLockedRow = true; break;
				default: break;
			}
			
			if (vLockedRow)
			{
				LockedRowException vLR = new LockedRowException(new StringBuffer().append("Row is locked: ").append(pException.getMessage()).toString(), pException);
				vLR.setConnection(pConnection);
				vLR.setPoolName(pPoolName);
				throw vLR;
			}
		}
	}

	public void initIV( Node pConfig ) throws ConfigurationException
	{
		init(pConfig);
	}
}
