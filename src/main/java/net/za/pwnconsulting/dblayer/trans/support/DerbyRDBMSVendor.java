/*
 * Vendor handler that uses JDBC generated keys for inserted serials and classifies broken
 * connections by SQL state. Both exception checks first log the exception at error level, so every
 * exception passed in is logged whether or not it is classified. The locked-row check only logs
 * and never throws. initIV passes configuration to the inherited init.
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
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

import org.dom4j.Node;

public class DerbyRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor
{

	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName)
		throws SQLException, DBMSVendorException
	{
		// A null result set and an empty one both end in RuntimeNestedException; otherwise the
		// first column of the first row is read as an int.
		ResultSet vR = pStatement.getGeneratedKeys();
		if (vR == null)
		{
			throw new RuntimeNestedException("Could not retrieve the auto generated key from the DB");
		}
		if (vR.next())
		{
			return vR.getInt(1);
		}
		throw new RuntimeNestedException("Could not retrieve the auto generated key from the DB");
	}

	public void checkExceptionForBrokenConnection( Exception pException, Connection pConnection, String pPoolName )
		throws BrokenConnectionException
    {
		// pException must not be null, because its message is read here before any test.
		BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, pException.getMessage(), pException);
    	// The conditions short-circuit in order, so the cast runs only after the instanceof test,
    	// and a null message or SQL state gives false rather than a NullPointerException. The
    	// state matches when it contains XSDA4 anywhere, not only when it equals it.
    	boolean vBrokenConnection =
	    		(pException.getMessage() != null)
	    		&&
	    		(pException instanceof SQLException)
	    		&&
	    		(((SQLException)pException).getSQLState() != null)
	    		&&
	    		(((SQLException)pException).getSQLState().indexOf("XSDA4") != -1)
	    	;

	    	if (vBrokenConnection)
	    	{
	    		BrokenConnectionException vBC = new BrokenConnectionException(new StringBuffer().append("Connection is broken: ")
	    				.append(pException.getMessage()).toString(), pException);
	    		// The connection and pool name are attached so that whoever catches the exception
	    		// knows which connection and pool it concerns.
	    		vBC.setConnection(pConnection);
	    		vBC.setPoolName(pPoolName);
	    		throw vBC;
	    	}
    }

	public void checkExceptionForLockedRow( Exception pException, Connection pConnection, String pPoolName )
		throws LockedRowException
	{
		BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, pException.getMessage(), pException);
	}

    public void initIV( Node pConfig ) throws ConfigurationException
    {
		init(pConfig);
    }

	
}
