/*
 * Reads the dblayer XML configuration document, rejecting it unless its version attribute matches
 * the supported major version and is not newer. It then builds each framework component named
 * under dblayer-framework: for every element present, the bean factory creates a bean from the
 * element's name and class attributes, and the element's parameters node is passed to that bean's
 * init method. Every element is optional and is read in a fixed order. Only the connection layer
 * is kept in a field: it is started after all other components are built and stopped again in
 * shutdown. Any failure while reading is logged and rethrown as a ConfigurationException.
 */
package net.za.pwnconsulting.dblayer.config;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.common.DBLayerConstants;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.parser.QLIntegrityCheck;
import net.za.pwnconsulting.dblayer.query.QueryLayer;
import net.za.pwnconsulting.dblayer.sproc.StoredProcLayer;
import net.za.pwnconsulting.dblayer.trans.TransactionLayer;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendor;
import net.za.pwnconsulting.javaconfig.core.AbstractConfiguration;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.utils.Utils;
import net.za.pwnconsulting.javaconfig.utils.encryption.Encryption;

import org.dom4j.Document;
import org.dom4j.Node;

public class DBLayerConfiguration extends AbstractConfiguration
{
	/**
	 * Set only when the dbconnectionlayer element exists, so it stays null otherwise and both
	 * initConfig and shutdown check for null before using it.
	 */
	private DBConnectionLayer	mDBConnectionLayer;

	//
	//	Private constants
	//
	private final static String	XML_DOCUMENT_NAME		= "dblayer";
	/**
	 * Both version checks compare the document's version against this value, so the accepted range
	 * is set here.
	 */
	private final static String	XML_DOCUMENT_VERSION	= "2.0";

	public DBLayerConfiguration(BasicConfiguration pBasicConfiguration) throws ConfigurationException
	{
		// The path to the dblayer document is taken from the configfile_path attribute of
		// /j2ee-app/dblayer in the basic configuration.
		init(pBasicConfiguration.getSpecificNode("/j2ee-app/dblayer/@configfile_path"));
	}

	@Override
	protected void initConfig(Document pDocument) throws ConfigurationException
	{
		try
		{
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "DBLayer v" + DBLayerConstants.DBLAYER_VERSION + " starting up...");

			//
			//	Ensure the document is not newer than the supported version and not at an older major version
			//
			String vVersionS = pDocument.valueOf("/dblayer/@version");
			// An empty string is tested as well as null, so a missing version attribute is
			// rejected here with a clear message before parseFloat is reached.
			if(vVersionS == null || vVersionS.equals(""))
			{
				throw new ConfigurationException("The XML configuration document does not contain a valid version for the application");
			}
			// A version that is not a number makes parseFloat throw NumberFormatException, which
			// the catch below wraps in a ConfigurationException.
			float vVersion = Float.parseFloat(vVersionS);

			if(vVersion > Float.parseFloat(XML_DOCUMENT_VERSION))
			{
				throw new ConfigurationException("Your " + XML_DOCUMENT_NAME + "-*.xml file is at a newer version [" + vVersionS
												+ "], it should be at version [" + XML_DOCUMENT_VERSION
												+ "] or lower for this release of DBLayer");
			}

			// The int casts drop the minor part, so only major versions are compared. For example,
			// "1.5" passes the newer-version check (1.5 <= 2.0) but fails here because 1 < 2.
			// Together the two checks allow only values equal to 2.0, such as "2.0" or "2".
			if((int) vVersion < (int) Float.parseFloat(XML_DOCUMENT_VERSION))
			{
				throw new ConfigurationException("Your " + XML_DOCUMENT_NAME + "-*.xml file is at an older major version ["
												+ vVersionS + "], it should be at version [" + XML_DOCUMENT_VERSION
												+ "] or newer for this release of DBLayer");
			}

			String vName;
			String vClass;
			Node vConfig;

			//
			// Encryption
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading Encryption node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/encryption") != null)
			{
				vName = pDocument.valueOf("/dblayer/dblayer-framework/encryption/@name");
				vClass = pDocument.valueOf("/dblayer/dblayer-framework/encryption/@class");
				BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, " -> Encryption is handled by [" + vClass + "]");
				getBeanFactory().createBean(vName, vClass, Encryption.class, true);
			}

			//
			//	DBConnectionLayer(s)
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading DBConnectionLayer node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/dbconnectionlayer") != null)
			{
				vName = pDocument.valueOf("/dblayer/dblayer-framework/dbconnectionlayer/@name");
				vClass = pDocument.valueOf("/dblayer/dblayer-framework/dbconnectionlayer/@class");
				// The instance is cast and kept, unlike the other components, because it is
				// started and stopped later.
				mDBConnectionLayer = (DBConnectionLayer) getBeanFactory().createBean(vName, vClass, DBConnectionLayer.class, true);

				vConfig = pDocument.selectSingleNode("/dblayer/dblayer-framework/dbconnectionlayer/parameters");
				// The connection layer is given both its own parameters node and the whole
				// document. The parameters node is null when the element has none.
				mDBConnectionLayer.init(vConfig);
				mDBConnectionLayer.init(pDocument);
			}

			//
			//	DBDataCache 
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading DBDataCache node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/dbdatacache") != null)
			{
				vName = pDocument.valueOf("/dblayer/dblayer-framework/dbdatacache/@name");
				vClass = pDocument.valueOf("/dblayer/dblayer-framework/dbdatacache/@class");

				DBDataCache vDBDataCache = (DBDataCache)getBeanFactory().createBean(vName, vClass, DBDataCache.class, true);

				vConfig = pDocument.selectSingleNode("/dblayer/dblayer-framework/dbdatacache/parameters");
				vDBDataCache.init(vConfig);
			}

			//
			//	QLIntegrityCheck 
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading QLIntegrityCheck node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/qlintegritycheck") != null)
			{
				vName = pDocument.valueOf("/dblayer/dblayer-framework/qlintegritycheck/@name");
				vClass = pDocument.valueOf("/dblayer/dblayer-framework/qlintegritycheck/@class");

				QLIntegrityCheck vQLIntegrityCheck = (QLIntegrityCheck) getBeanFactory().createBean(vName, vClass, QLIntegrityCheck.class, true);

				vConfig = pDocument.selectSingleNode("/dblayer/dblayer-framework/qlintegritycheck/parameters");
				vQLIntegrityCheck.init(vConfig);
			}

			//
			//	QueryLayer 
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading QueryLayer node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/querylayer") != null)
			{
				vName = pDocument.valueOf("/dblayer/dblayer-framework/querylayer/@name");
				vClass = pDocument.valueOf("/dblayer/dblayer-framework/querylayer/@class");

				QueryLayer vQueryLayer = (QueryLayer) getBeanFactory().createBean(vName, vClass, QueryLayer.class, true);

				vConfig = pDocument.selectSingleNode("/dblayer/dblayer-framework/querylayer/parameters");
				vQueryLayer.init(vConfig);
			}

			//
			//	TransactionLayer 
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading TransactionLayer node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/transactionlayer") != null)
			{
				vName = pDocument.valueOf("/dblayer/dblayer-framework/transactionlayer/@name");
				vClass = pDocument.valueOf("/dblayer/dblayer-framework/transactionlayer/@class");

				TransactionLayer vTransactionLayer = (TransactionLayer) getBeanFactory().createBean(vName, vClass, TransactionLayer.class, true);

				vConfig = pDocument.selectSingleNode("/dblayer/dblayer-framework/transactionlayer/parameters");
				vTransactionLayer.init(vConfig);
			}

			//
			//	StoredProcLayer 
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading StoredProcLayer node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/storedproclayer") != null)
			{
				vName = pDocument.valueOf("/dblayer/dblayer-framework/storedproclayer/@name");
				vClass = pDocument.valueOf("/dblayer/dblayer-framework/storedproclayer/@class");

				StoredProcLayer vStoredProcLayer = (StoredProcLayer) getBeanFactory().createBean(vName, vClass, StoredProcLayer.class, true);

				vConfig = pDocument.selectSingleNode("/dblayer/dblayer-framework/storedproclayer/parameters");
				vStoredProcLayer.init(vConfig);
			}

			//
			//	DBLayer 
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading DBLayer node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/db_layer") != null)
			{
				vName = pDocument.valueOf("/dblayer/dblayer-framework/db_layer/@name");
				vClass = pDocument.valueOf("/dblayer/dblayer-framework/db_layer/@class");

				DBLayer vDBLayer = (DBLayer) getBeanFactory().createBean(vName, vClass, DBLayer.class, true);

				vConfig = pDocument.selectSingleNode("/dblayer/dblayer-framework/db_layer/parameters");
				vDBLayer.initDBLayer(vConfig);
			}

			//
			//	DBMSIndependentVendor's
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading DBMSIndependentVendor node...");
			if(pDocument.selectSingleNode("/dblayer/dblayer-framework/dbmsindependentvendor") != null)
			{
				// This loop counts from 1 because XPath positional predicates are 1-based: with
				// two dbms elements, the loop reads dbms[1] and then dbms[2].
				int vCnt = Utils.getInt(pDocument.valueOf("count(/dblayer/dblayer-framework/dbmsindependentvendor/dbms)"));
				List vDBMSIndependentVendors = new ArrayList();
				for(int i = 1; i <= vCnt; i++)
				{
					vName = pDocument.valueOf("/dblayer/dblayer-framework/dbmsindependentvendor/dbms[" + i + "]/@name");
					vClass = pDocument.valueOf("/dblayer/dblayer-framework/dbmsindependentvendor/dbms[" + i + "]/@class");

					DBMSIndependentVendor vDBMSIndependentVendor = (DBMSIndependentVendor) getBeanFactory().createBean(vName, vClass,
						DBMSIndependentVendor.class, true);

					vConfig = pDocument.selectSingleNode("/dblayer/dblayer-framework/dbmsindependentvendor/dbms[" + i + "]/parameters");
					// Vendors are set up through initIV rather than init, each with the parameters
					// node of its own dbms element.
					vDBMSIndependentVendor.initIV(vConfig);

					vDBMSIndependentVendors.add(vDBMSIndependentVendor);
				}
			}

			//
			//	Now start things up now that we've read everything
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Starting DBLayerConfiguration....");
			// The connection layer is started only after every component has been created and
			// initialised. Nothing is started when no dbconnectionlayer element was configured.
			if(mDBConnectionLayer != null)
			{
				mDBConnectionLayer.start();
			}

			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Starting DBLayerConfiguration....");

			//
			//	All done
			//
			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Completed DBLayerConfiguration initialisation");
		}
		catch(Exception e)
		{
			// ConfigurationExceptions raised by the version checks above are also caught here, so
			// they are rethrown with this prefix and chained as the cause. If the caught exception
			// has no message, the text ends in "null".
			String vMessage = "Internal Configuration Error: " + e.getMessage();
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
			throw new ConfigurationException(vMessage, e);
		}
	}

	/**
	 * Returns null when the document has no dbconnectionlayer element.
	 */
	public DBConnectionLayer getDBConnectionLayer()
	{
		return mDBConnectionLayer;
	}

	@Override
	protected void setDocumentName()
	{
		// Sets the inherited document name to the same constant that appears in the version error
		// messages.
		mDocumentName = XML_DOCUMENT_NAME;
	}

	@Override
	public void shutdown()
	{
		try
		{
			// A failure while stopping is only logged and not rethrown. The finally block still
			// calls the base class shutdown either way.
			if(mDBConnectionLayer != null)
			{
				mDBConnectionLayer.stop();
			}

			BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "DBLayer v" + DBLayerConstants.DBLAYER_VERSION + " shut down.");
		}
		catch(Exception e)
		{
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "Could not shut down DBConnectionLayer: " + e.getMessage());
		}
		finally
		{
			super.shutdown();
		}
	}
}
