package net.za.pwnconsulting.dblayer.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.DBLayerException;
import net.za.pwnconsulting.dblayer.cache.parser.BasicSQLCacheParser;
import net.za.pwnconsulting.dblayer.cache.parser.FromTable;
import net.za.pwnconsulting.dblayer.cache.parser.InvalidOrUnsupportedSQLSyntaxException;
import net.za.pwnconsulting.dblayer.cache.parser.ParsedSQLSelect;
import net.za.pwnconsulting.dblayer.cache.parser.PoolCache;
import net.za.pwnconsulting.dblayer.cache.parser.SQLCacheParser;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.parser.IntegrityViolationException;
import net.za.pwnconsulting.dblayer.parser.SQLParser;
import net.za.pwnconsulting.dblayer.parser.SQLParserException;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.dom4j.Node;

/**
 * Caches whole tables per pool and answers selects in memory from those copies.
 */
public class BasicDBDataCache extends AbstractDBDataCache {
    /**
     * Maps pool name to PoolCache. Guarded by this object's lock; only lookups and removals are
     * synchronized, not table loading.
     */
    private Map mPoolsCache = new HashMap();
    /**
     * A daemon timer, so it never keeps the JVM alive. It is only scheduled when the invalidation
     * interval is positive.
     */
    private Timer mCacheInvalidator = new Timer(true);
    /**
     * Set to false once by initFramework when the interval is zero. Nothing here sets it back.
     */
    private boolean mCacheData = true;
    private static final int DEFAULT_CACHED_TABLE_MAX_ROW_COUNT = 2000;
    /**
     * A table with more rows than this is never cached. The limit can be overridden by
     * CachedTableMaxRowCount.
     */
    private int mCachedTableMaxRowCount = DEFAULT_CACHED_TABLE_MAX_ROW_COUNT;

    /**
     * Answers the given SQL select from the cached tables of the specified pool,
     * loading every referenced table into the cache first if needed.
     * @param pSQL String
     * @param pParameters Object[]
     * @param pPoolName java.lang.String
     * @return java.util.List
     * @throws InvalidOrUnsupportedSQLSyntaxException
     * @throws CacheMissException
     * @throws ConfigurationException
     */
    public List queryDatabase(String pSQL,
                              Object[] pParameters,
                              String pPoolName)
                       throws InvalidOrUnsupportedSQLSyntaxException,
                              CacheMissException,
                              ConfigurationException
    {
        // Disabled caching is reported as a miss, the same exception an oversized table gives.
        if ( !mCacheData )
            throw new CacheMissException("Caching is disabled.");
            
        try
        {
            DBLayer vDBLayer = (DBLayer)getConfiguration().getBeanFactory().getBean(DBLayer.class);

            /*
             *  We basically reference cache everything that is in the 'from' clause.
             *  I.e cache entire tables and not just the columns and joins....
             *  Init the poolCache....
             */
            PoolCache vPoolCache = null;
            // Get-or-create under the lock, so concurrent first queries for a pool share one
            // PoolCache. If an invalidation removes the pool afterwards, this call keeps using the
            // detached instance.
            synchronized (this)
            {
                if ( mPoolsCache.containsKey(pPoolName) )
                    vPoolCache = (PoolCache)mPoolsCache.get(pPoolName);
                else
                {
                    vPoolCache = new PoolCache(pPoolName);
                    mPoolsCache.put(pPoolName,vPoolCache);
                }
            }

            /*
             *  Determine the current DBLayer's date format and time format...
             */
            DBConnectionLayer vDBConnectionLayer = 
                getConfiguration().getDBConnectionLayer();

            // Formats are per pool, so the parser reads literals the way that pool's database
            // would.
            String vDateFormat = vDBConnectionLayer.getDateFormat(pPoolName);
            String vTimeFormat = vDBConnectionLayer.getTimeFormat(pPoolName);

            /*
             *  Construct a SQL Cache Parser with the default date and time formats
             *  of the current DBLayer...
             */
            SQLCacheParser vBSP = new BasicSQLCacheParser(vDateFormat, vTimeFormat);
            // Parameters are applied by SQLParser.parseSQL before the cache parser sees the
            // statement.
            ParsedSQLSelect vPSS = vBSP.parseSQLSelect(
                SQLParser.parseSQL(pSQL,pParameters));

            /*
             *  Determine what is not cached already...
             */
            List vFromTables = vPSS.getFromTables();
            // Each referenced table is loaded whole and keyed by its table name alone, whatever
            // columns or aliases the query uses.
            for (int i = 0; i < vFromTables.size(); i++)
            {
                FromTable vFT = (FromTable)vFromTables.get(i);
                if ( !vPoolCache.existsCacheEntry(vFT.getTableReference().getTableName()) )
                {
                    String vSQL  = "select * from " + vFT.getTableReference().getTableName();
                    // The full table is fetched before the size check. An oversized table is never
                    // stored, so every later query that names it fetches it again and fails again.
                    // Tables loaded earlier in this loop stay cached.
                    List   vData = vDBLayer.queryDatabase(vSQL,null,pPoolName);
                    /*  Check if the number of rows in the data is not more than the configured maximum...
                     *  If it is, do not even bother caching the data ...and throw an exception instead ...*/
                    if ( vData.size() > mCachedTableMaxRowCount )
                        throw new CacheMissException(
                            "Could not cache the data for the reference table ["
                            + vFT.getTableReference().getTableName() 
                            + "] as it contains ["
                            + vData.size() 
                            + "] rows of data, which is more than the maximum allowed value of ["
                            + mCachedTableMaxRowCount
                            + "]"
                        );
                    // At the default limit a 2000-row table is cached and a 2001-row table is not.
                    vPoolCache.addCacheEntry(vFT.getTableReference().getTableName(),vData);
                }
                // Now lets tackle the joins...
                if ( vFT.getJoinType() != FromTable.JOIN_TYPE_NO_JOIN )
                {
                    // The joined table follows the same load and size rules as the from table.
                    if ( !vPoolCache.existsCacheEntry(vFT.getJoinTableReference().getTableName()) )
                    {
                        String vSQL  = "select * from " + vFT.getJoinTableReference().getTableName();
                        List   vData = vDBLayer.queryDatabase(vSQL,null,pPoolName);
                        /*  Check if the number of rows in the data is not more than the configured maximum...
                         *  If it is, do not even bother caching the data ...and throw an exception instead ...*/
                        if ( vData.size() > mCachedTableMaxRowCount )
                            throw new CacheMissException(
                                "Could not cache the data for the reference table ["
                                + vFT.getJoinTableReference().getTableName() 
                                + "] as it contains ["
                                + vData.size() 
                                + "] rows of data, which is more than the maximum allowed value of ["
                                + mCachedTableMaxRowCount
                                + "]"
                            );
                        vPoolCache.addCacheEntry(vFT.getJoinTableReference().getTableName(),vData);
                    }
                }
            }    
            // Every referenced table has been loaded at this point; the select is evaluated in
            // memory.
            List vRes = vPoolCache.applySQLSelectToList(vPSS);
            return vRes;
        } catch (DBConnectionLayerException e) {
            // Raised by the per-pool date and time format lookups.
            throw new ConfigurationException("Could not determine the default date format from the dblayer configuration file: " + e.getMessage(),e);
        } catch (BeanFactoryException e) {
            throw new ConfigurationException("Could not locate the DBLayer: " + e.getMessage(),e);
        } catch (DBLayerException e) {
            // Failures while loading tables surface as configuration errors, not as misses.
            throw new ConfigurationException("Could not load the data into the cache: " + e.getMessage(),e);
        } catch (IntegrityViolationException e) {
            // Parse and integrity problems are both reported as unsupported syntax.
            throw new InvalidOrUnsupportedSQLSyntaxException("Integrity violation in SQL: " + e.getMessage(),e);
        } catch ( SQLParserException e ) {
            throw new InvalidOrUnsupportedSQLSyntaxException("Could not parse SQL: " + e.getMessage(),e);
        }    
       
    }
    
    /**
     * Invalidates all caches in all pools.
     */
    public synchronized void invalidateAllCaches() {
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_DBLAYER,
            "Invalidating all caches....."
        );
        // Drops every pool; the next query recreates its PoolCache and reloads tables lazily.
        mPoolsCache.clear();
    }
    
    /**
     * Invalidates all caches in the specified pool.
     * @param pPoolName java.lang.String
     */
    public synchronized void invalidateAllCaches(String pPoolName) {
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_DBLAYER,
            "Invalidating all caches in pool ["
            +
            pPoolName
            +
            "].....");
        // An unknown pool name is a silent no-op.
        mPoolsCache.remove(pPoolName);
    }
    
    /**
     * Invalidates any caches (if any) for the specified table 
     * name in the specified pool.
     * @param pTableName java.lang.String
     * @param pPoolName java.lang.String
     * @throws InvalidOrUnsupportedSQLSyntaxException
     */
    public synchronized void invalidateSpecificCaches(String pTableName, String pPoolName)
        throws InvalidOrUnsupportedSQLSyntaxException {
        
        BasicLogger.getBasicLogger().debug(
            mLogger,
            LMS.OWNER_DBLAYER,
            "Invalidating cache in pool ["
            +
            pPoolName
            +
            "] for table ["
            +
            pTableName
            +
            "].....");
        // No PoolCache is created just to invalidate it.
        if ( !mPoolsCache.containsKey(pPoolName) ) return;
        PoolCache vPoolCache = (PoolCache)mPoolsCache.get(pPoolName);
        vPoolCache.removeCacheEntry(pTableName);
    }
    
    /**
     * initFramework method implementation.
     * If the 'CacheInvalidationInterval' param is less than zero:
     *  - data will be cached indefinitly...
     * If the 'CacheInvalidationInterval' param is equal to zero:
     *  - No cache invalidator will be started...
     *  - no data caching will be performed....
     * If the 'CacheInvalidationInterval' param is is greater than zero:
     *  - a cache invalidator is started that clears all caches every interval seconds...
     * @param pConfig org.dom4j.Node
     * @throws ConfigurationException
     */
    protected void initFramework(Node pConfig)
        throws ConfigurationException {
            
        // Optional. A non-numeric value throws NumberFormatException from parseInt.
        if ( getSettings().existsParameterByName("CachedTableMaxRowCount") )
            mCachedTableMaxRowCount =
                Integer.parseInt(
                    getSettings().getParameterByName("CachedTableMaxRowCount")
                );

        // The value is in seconds. Its sign selects the caching mode described above.
        int vCacheInvalidationInterval =
            Integer.parseInt(
                getSettings().getParameterByName("CacheInvalidationInterval")
            );
        if ( vCacheInvalidationInterval > 0 )
        {
            BasicLogger.getBasicLogger().info(
                mLogger, 
                LMS.OWNER_DBLAYER,
                "Starting cache invalidator timer with interval ["
                + 
                vCacheInvalidationInterval 
                + 
                "] seconds..."
            );
            // The task calls invalidateAllCaches, which locks this object, so it waits for lookups
            // and invalidations in progress.
            CacheInvalidatorMonitor vCIM = new CacheInvalidatorMonitor(this);
            // Seconds are converted to milliseconds. For example, 300 gives a first run after
            // 300000 ms and then one every 300000 ms.
            mCacheInvalidator.schedule(
                vCIM,vCacheInvalidationInterval*1000,vCacheInvalidationInterval*1000
            );
            BasicLogger.getBasicLogger().info(
                mLogger, 
                LMS.OWNER_DBLAYER,
                "Started cache invalidator timer..."
            );
        } else if ( vCacheInvalidationInterval == 0 ) {
            BasicLogger.getBasicLogger().info(
                mLogger, 
                LMS.OWNER_DBLAYER,
                "Not starting cache invalidator, and no data will be cached"
            );
            mCacheData = false;
        } else if ( vCacheInvalidationInterval < 0 ) {
            BasicLogger.getBasicLogger().info(
                mLogger, 
                LMS.OWNER_DBLAYER,
                "Not starting cache invalidator - data will be cached indefinitly"
            );
        }
    }
}
