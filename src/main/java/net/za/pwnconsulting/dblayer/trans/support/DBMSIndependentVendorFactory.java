/*
 * Looks up the vendor handler bean named by a database vendor string in the application's DB-layer
 * bean factory. The name is stored at construction. Each getCurrentRDBMSVendor call builds a fresh
 * ApplicationContextLocator and asks the factory again, so no handler is cached. Three kinds of
 * lookup failure are wrapped in DBMSVendorException, with the vendor name in the message and the
 * original kept as the cause.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

import org.apache.log4j.Logger;

public class DBMSIndependentVendorFactory
{
	protected final Logger mLogger = Logger.getLogger( this.getClass().getName() );
	private String mDatabaseVendorName;
	
	public DBMSIndependentVendorFactory(String pDatabaseVendorName)
	{
		mDatabaseVendorName = pDatabaseVendorName;
		
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER,
				new StringBuffer().append("Got Database Vendor Name [").append(pDatabaseVendorName).append("] from JDBC driver").toString());
		
		// Resolving the handler here only feeds a debug message, so it runs only when debug
		// logging is on. A failed lookup is logged and swallowed, so construction still succeeds
		// and the error surfaces only on a later getCurrentRDBMSVendor call.
		if (BasicLogger.getBasicLogger().isDebugEnabled(mLogger))
		{
			try
			{
				BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER,
						new StringBuffer().append("Using DBMS class [").append(this.getCurrentRDBMSVendor().getClass().getName())
							.append("] for current pool's queries").toString());
			}
			catch (DBMSVendorException e)
			{
				BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER,
						"Could not detect the DBMS class to use for current pool's queries");
			}
		}
	}
	
	public DBMSIndependentVendor getCurrentRDBMSVendor()
		throws DBMSVendorException
	{
		try
		{
			// The locator supplies both the context and the application name, and the name selects
			// which DB-layer bean factory to ask.
			ApplicationContextLocator vAC = new ApplicationContextLocator();
			// The bean is requested by the stored vendor name, with DBMSIndependentVendor as the
			// expected type.
			return (DBMSIndependentVendor)
				vAC
					.getApplicationContext()
					.getDBLayerBeanFactory(vAC.getApplicationName())
						.getBean(mDatabaseVendorName, DBMSIndependentVendor.class);
		}
		catch (ConfigurationException e)
		{
			throw new DBMSVendorException(new StringBuffer().append("Could retrieve the handler for the database [").append(mDatabaseVendorName)
					.append("] because of a configuration problem: ").append(e.getMessage()).toString(), e);
		}
		catch (BeanFactoryException e)
		{
			// An unknown or unspecified vendor name surfaces from the bean factory as a
			// BeanFactoryException and gets this message.
			throw new DBMSVendorException(new StringBuffer().append("Could retrieve the handler for the database [").append(mDatabaseVendorName)
					.append("] because it might be unknown or unspecified: ").append(e.getMessage()).toString(), e);
		}
		catch (ApplicationContextLocatorException e)
		{
			throw new DBMSVendorException(new StringBuffer().append("Could retrieve the handler for the database [").append(mDatabaseVendorName)
					.append("] because of a configuration problem: ").append(e.getMessage()).toString(), e);
		}
	}
}
