/*
 * Vendor handler that reads the serial from the Informix driver statement and maps driver errors
 * to broken-connection and locked-row exceptions by error code. Each check sets a flag and throws
 * only when the flag is set; otherwise it returns normally. A thrown exception carries the
 * original as cause plus the connection and pool name.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import com.informix.jdbc.IfmxStatement;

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

public class InformixRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor
{
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName)
		throws SQLException, DBMSVendorException
	{
		// Any statement that does not implement IfmxStatement is rejected with DBMSVendorException
		// before the cast.
		if (!(pStatement instanceof IfmxStatement))
		{
			throw new DBMSVendorException(new StringBuffer().append("Statement passed is not of type [")
					.append(IfmxStatement.class.getName()).append("]").toString());
		}
		return ((IfmxStatement) pStatement).getSerial();
	}
	
	public void checkExceptionForBrokenConnection(Exception pException, Connection pConnection, String pPoolName)
		throws BrokenConnectionException
	{
		boolean vBrokenConnection = false;

		// A SocketException counts as broken without any error code; because the flag is already
		// true, the SQLException cast below is skipped.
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
				// Five negative error codes count as broken. Any other code, such as -201, leaves
				// the flag false and the method returns normally.
				switch (((SQLException)pException).getErrorCode())
				{
					case -908: vBrokenConnection = true; break;
					case -907: vBrokenConnection = true; break;
					case -27002: vBrokenConnection = true; break;
					case -79716: vBrokenConnection = true; break;
					case -25599: vBrokenConnection = true; break;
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
		
		// Only SQLExceptions are examined; anything else, including null, returns normally because
		// instanceof is false for null.
		if (pException instanceof SQLException)
		{
			// Five codes mark a locked row: -233, -243, -271, -563 and -6022. For example, code
			// -243 sets the flag and leads to a LockedRowException, while a broken-connection code
			// such as -908 falls through and returns normally.
			switch (((SQLException)pException).getErrorCode())
			{
				case -233: vLockedRow = true; break;
				case -243: vLockedRow = true; break;
				case -271: vLockedRow = true; break;
				case -563: vLockedRow = true; break;
				case -6022: vLockedRow = true; break;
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
