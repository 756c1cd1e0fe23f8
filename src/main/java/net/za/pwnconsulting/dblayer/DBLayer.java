package net.za.pwnconsulting.dblayer;

import java.util.List;

import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.query.QueryLayer;
import net.za.pwnconsulting.dblayer.sproc.StoredProcLayer;
import net.za.pwnconsulting.dblayer.trans.TransactionLayer;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * This interface exposes all functionality of the DBLayer to end users.
 */
public interface DBLayer extends QueryLayer, TransactionLayer, StoredProcLayer{

    /** 
     * Executes a cached query using the specified SQL and Object[] for the '?'
     * positions
     *
     * @param pSQL
     * @param pParameters
     * @param pPoolName
     *
     * @return List of query results
     *
     * @throws DBLayerException
     */
    List queryDatabaseCached(String pSQL, Object [] pParameters, String pPoolName) throws DBLayerException;

    /**
     * Called to initialize the DBLayer from the given configuration.
     *
     * @param pConfig Node containing the XML configuration for DBLayer 
     * @throws net.za.pwnconsulting.javaconfig.core.ConfigurationException
     */
    public void initDBLayer(Node pConfig) throws ConfigurationException;

    /**
     * Returns the data cache. Unlike the query, transaction and stored procedure methods, it is
     * declared here rather than inherited from a layer interface, and in AbstractDBLayer it is
     * looked up from the bean factory on each call.
     */
    DBDataCache getDBDataCache() throws DBLayerException;
}
