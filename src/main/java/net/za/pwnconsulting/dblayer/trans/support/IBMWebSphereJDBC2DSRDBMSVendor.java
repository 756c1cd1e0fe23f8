/*
 * Vendor handler for a data source wrapper. It forwards serial retrieval and locked-row checks to
 * the handler of the real database, whose bean name comes from the RealDBMSName setting. Only
 * broken connections are recognised here, by the exception's class name. Each forwarding call
 * builds a new factory and looks the handler up again.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

public class IBMWebSphereJDBC2DSRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor
{
	/**
	 * Settings key whose value is the bean name of the underlying database's handler, passed to
	 * DBMSIndependentVendorFactory.
	 */
	public static final String REAL_DBMS_NAME = "RealDBMSName";
	
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName)
		throws SQLException, DBMSVendorException
	{
		DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(getSettings().getParameterByNameSilent(REAL_DBMS_NAME));
		// If the named handler cannot be found, the factory's DBMSVendorException propagates to
		// the caller of getSerial.
		return vRDBMS.getCurrentRDBMSVendor().getSerial(pStatement, pSQLStatement, pPoolName);
	}
	
	public void checkExceptionForBrokenConnection(Exception pException, Connection pConnection, String pPoolName)
		throws BrokenConnectionException, DBMSVendorException
	{
		// Comparing the class name as a string lets this compile without that class present. Only
		// that exact class matches, not subclasses. A null exception returns normally.
		if (
				(pException != null)
				&&
				(pException.getClass().getName().equals("com.ibm.websphere.ce.cm.StaleConnectionException"))
		)
		{
			BrokenConnectionException vBC = new BrokenConnectionException(new StringBuffer().append("Connection is broken: ").append(pException.getMessage()).toString(), pException);
			vBC.setConnection(pConnection);
			vBC.setPoolName(pPoolName);
			throw vBC;
		}
	}
	
	public void checkExceptionForLockedRow(Exception pException, Connection pConnection, String pPoolName)
		throws LockedRowException, DBMSVendorException
	{
		// Delegates to the vendor of the underlying database
		DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(getSettings().getParameterByNameSilent(REAL_DBMS_NAME));
		vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(pException, pConnection, pPoolName);
	}

	public void initIV( Node pConfig ) throws ConfigurationException
	{
		init(pConfig);
	}
}
