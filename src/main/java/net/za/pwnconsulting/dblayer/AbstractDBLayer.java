/*
 * Forwards every query, transaction and stored-procedure call to a layer bean that it looks up
 * from a bean factory by the layer's interface. initDBLayer must run first: it builds the
 * configuration from XML and keeps that configuration's bean factory. Until then, each forwarding
 * call fails inside getCheckedBean. No bean is kept between calls, so every method asks the
 * factory again. Lookup failures from the factory come back as DBLayerException, so callers only
 * handle the layer's own exception type.
 */
package net.za.pwnconsulting.dblayer;

import java.util.List;

import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.query.QueryLayer;
import net.za.pwnconsulting.dblayer.query.SQLQueryCallback;
import net.za.pwnconsulting.dblayer.sproc.StoredProcCall;
import net.za.pwnconsulting.dblayer.sproc.StoredProcLayer;
import net.za.pwnconsulting.dblayer.sproc.StoredProcResult;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLFailureEntry;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.dblayer.trans.TransactionLayer;
import net.za.pwnconsulting.dblayer.trans.TransactionResult;
import net.za.pwnconsulting.javaconfig.beans.BeanFactory;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.exceptions.InternalConsistencyException;

import org.dom4j.Node;

/**
 * A helper class that provides a nominal DBLayer implementation that can be 
 * subclassed to provide decoration for your own needs, eg. extra return values, 
 * retry, etc.
 */
public abstract class AbstractDBLayer extends AbstractBaseDBLayerConfiguration implements DBLayer {
    /**
     * Null until initDBLayer sets it, and initDBLayer is the only place that assigns it;
     * getCheckedBean tests it on every call.
     */
    private BeanFactory mBeanFactory;

    /**
     * The QueryLayer bean is fetched for this call through getCheckedBean, so a failed lookup
     * raises DBLayerException before any SQL reaches the bean.
     */
    public Object queryDatabaseScalar(String pSQL, Object[] pParameters, String pPoolName) throws DBLayerException {
        return ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabaseScalar(pSQL, pParameters, pPoolName);
    }

    /**
     * List form of the query; every argument is passed to the QueryLayer bean unchanged.
     */
    public List queryDatabase(String pSQL, Object[] pParameters, String pPoolName) throws DBLayerException {
        return ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabase(pSQL, pParameters, pPoolName);
    }

    /**
     * Also forwards XLayerProperties. No default is filled in here, so a null value reaches the
     * bean as it is.
     */
    public List queryDatabase(String pSQL, Object[] pParameters, String pPoolName, XLayerProperties pXLayerProperties) throws DBLayerException {
        return ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabase(pSQL, pParameters, pPoolName, pXLayerProperties);
    }

    /**
     * Prepared-statement variant, handed to the QueryLayer bean's queryDatabasePrepared.
     */
    public List queryDatabasePrepared(String pSQL, Object[] pParameters, String pPoolName)  throws DBLayerException {
        return ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabasePrepared(pSQL, pParameters, pPoolName);
    }

    /**
     * Prepared-statement variant that also forwards XLayerProperties.
     */
    public List queryDatabasePrepared(String pSQL, Object[] pParameters, String pPoolName, XLayerProperties pXLayerProperties) throws DBLayerException {
        return ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabasePrepared(pSQL, pParameters, pPoolName, pXLayerProperties);
    }

    /**
     * pInParameters travels separately from pParameters, and both go to the bean untouched. Any
     * handling of the IN values therefore happens in QueryLayer, not here.
     */
    public List queryDatabaseUsingIn(String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName) throws DBLayerException {
        return ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabaseUsingIn(pSQL, pParameters, pInParameters, pPoolName);
    }

    /**
     * Scalar form of the IN-list query, with the same pass-through of both arrays.
     */
    public Object queryDatabaseScalarUsingIn(String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName) throws DBLayerException {
        return ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabaseScalarUsingIn(pSQL, pParameters, pInParameters, pPoolName);
    }

    /**
     * IN-list query that also forwards XLayerProperties.
     */
    public List queryDatabaseUsingIn(String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName, XLayerProperties pXLayerProperties) throws DBLayerException {
        return ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabaseUsingIn(pSQL, pParameters, pInParameters, pPoolName, pXLayerProperties);
    }

    /**
     * Runs one statement against the named pool through a TransactionLayer bean obtained for this
     * call.
     */
    public TransactionResult submitTransaction(SQLStatement pSQLStatement, String pPoolName) throws DBLayerException {
        return ((TransactionLayer) getCheckedBean(TransactionLayer.class))
                .submitTransaction(pSQLStatement, pPoolName);
    }

    public TransactionResult submitTransaction(SQLStatement pSQLStatement, String pPoolName, XLayerProperties pXLayerProperties) throws DBLayerException {
        return ((TransactionLayer) getCheckedBean(TransactionLayer.class))
                .submitTransaction(pSQLStatement, pPoolName, pXLayerProperties);
    }

    /**
     * Batch form, which takes no pool name argument here.
     */
    public TransactionResult submitTransaction(SQLBatch pSQLBatch) throws DBLayerException {
        return ((TransactionLayer) getCheckedBean(TransactionLayer.class))
                .submitTransaction(pSQLBatch);
    }

    /**
     * pNonCommitting is passed straight through; its effect on commit is decided by the
     * TransactionLayer bean.
     */
    public TransactionResult submitTransaction(SQLBatch pSQLBatch, boolean pNonCommitting) throws DBLayerException {
        return ((TransactionLayer) getCheckedBean(TransactionLayer.class))
                .submitTransaction(pSQLBatch, pNonCommitting);
    }

    /**
     * Several batches in one call. The result array is returned exactly as the TransactionLayer
     * bean produced it.
     */
    public TransactionResult [] submitTransaction(List pSQLBatches) throws DBLayerException {
        return ((TransactionLayer) getCheckedBean(TransactionLayer.class))
                .submitTransaction(pSQLBatches);
    }

    /**
     * The SQLFailureEntry is forwarded with the batch for the bean to use.
     */
    public TransactionResult submitTransaction(SQLBatch pSQLBatch, SQLFailureEntry pSQLFailureEntry) throws DBLayerException {
        return ((TransactionLayer) getCheckedBean(TransactionLayer.class))
        .submitTransaction(pSQLBatch, pSQLFailureEntry);    
    }

    public TransactionResult [] submitTransaction(List pSQLBatches, SQLFailureEntry pSQLFailureEntry) throws DBLayerException {
        return ((TransactionLayer) getCheckedBean(TransactionLayer.class))
        .submitTransaction(pSQLBatches, pSQLFailureEntry);    
    }

    /**
     * Returns nothing; rows reach pCallback through the QueryLayer bean instead of coming back as
     * a List.
     */
    public void queryDatabaseUsingCallback(String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback) throws DBLayerException {
        ((QueryLayer) getCheckedBean(QueryLayer.class))
        .queryDatabaseUsingCallback(pSQL, pParameters, pPoolName, pCallback);
    }

    public void queryDatabaseUsingCallback(String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback,  XLayerProperties pXLayerProperties) 
            throws DBLayerException {
        ((QueryLayer) getCheckedBean(QueryLayer.class))
                .queryDatabaseUsingCallback(pSQL, pParameters, pPoolName, pCallback, pXLayerProperties);
    }

    /**
     * The procedure is given as a call string, and nothing is returned to the caller.
     */
    public void executeStoredProcedure(String pStoredProcCall, String pPoolName) throws DBLayerException {
        ((StoredProcLayer) getCheckedBean(StoredProcLayer.class))
                .executeStoredProcedure(pStoredProcCall, pPoolName);
    }

    public void executeStoredProcedure(String pStoredProcCall, String pPoolName, XLayerProperties pXLayerProperties) throws DBLayerException {
        ((StoredProcLayer) getCheckedBean(StoredProcLayer.class))
                .executeStoredProcedure(pStoredProcCall, pPoolName, pXLayerProperties);
    }

    /**
     * Of the stored-procedure overloads shown, this is the only one that returns a
     * StoredProcResult.
     */
    public StoredProcResult executeStoredProcedure(StoredProcCall pStoredProcCall) throws DBLayerException {
        return ((StoredProcLayer) getCheckedBean(StoredProcLayer.class))
                .executeStoredProcedure(pStoredProcCall);
    }

    /**
     * The cache is looked up like the layers, so it has the same initDBLayer precondition and the
     * same error wrapping.
     */
    public DBDataCache getDBDataCache() throws DBLayerException {
        return (DBDataCache) getCheckedBean(DBDataCache.class);
    }

    /**
     * Every forwarding method uses this single lookup. For example, calling queryDatabase before
     * initDBLayer reaches this point with a null factory and throws InternalConsistencyException
     * instead of running the query.
     */
    protected Object getCheckedBean(Class pClass) throws DBLayerException {
        try {
            if(mBeanFactory == null) {
                throw new InternalConsistencyException("initDBLayer() should have been called before this method call");
            }
            // DBLayer.class is passed as the second argument whichever interface is asked for.
            return mBeanFactory.getBean(
                    pClass, DBLayer.class
            );
        } catch(BeanFactoryException e) {
            // The message names the requested class and includes the factory's message, for
            // example "Could not get the class [...QueryLayer] from the bean factory because:
            // ...". The original exception is kept as the root cause.
            throw new DBLayerException(
                    new StringBuffer()
                            .append("Could not get the class [")
                            .append(pClass.getName())
                            .append("] from the bean factory because: ")
                            .append(e.getMessage())
                            .toString(), e
            );
        }
    }

    /**
     * Called to initialize the DBLayer from the given configuration and to
     * obtain the bean factory used to look up the layers.
     *
     * @param pConfig Node containing the XML configuration for DBLayer 
     * @throws net.za.pwnconsulting.javaconfig.core.ConfigurationException
     */
    public void initDBLayer(Node pConfig) throws ConfigurationException {
        // Must come first, because the bean factory is read from the configuration that init
        // builds.
        this.init(pConfig);
        // After this, lookups can succeed. A second initDBLayer call replaces the factory with the
        // one from the new configuration.
        mBeanFactory = this.getConfiguration().getBeanFactory();
    }
}
