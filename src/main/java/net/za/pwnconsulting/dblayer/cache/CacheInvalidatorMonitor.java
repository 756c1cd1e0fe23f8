package net.za.pwnconsulting.dblayer.cache;

import java.util.TimerTask;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.apache.log4j.Logger;

/**
 * Timer task that invalidates all caches periodically.
 */

public class CacheInvalidatorMonitor extends TimerTask 
{
    /**
     * Everything in this cache is cleared on each run, across all pools.
     */
    private DBDataCache mDBDataCache;
    
    /**
     * Creates the task for the given data cache.
     * @param pDBDataCache DBDataCache
     */
    public CacheInvalidatorMonitor(DBDataCache pDBDataCache)
    {
        mDBDataCache = pDBDataCache;
        // mLogger is already set here, because field initializers run before the constructor body.
        BasicLogger.getBasicLogger().info(
            mLogger, 
            LMS.OWNER_DBLAYER,
            "Cache invalidator started");
    }
    
    /**
     *  Invalidates all caches of the monitored data cache.
     */
    public void run()
    {
        BasicLogger.getBasicLogger().debug(
            mLogger, 
            LMS.OWNER_DBLAYER,
            "Cache invalidator is invalidating all caches...."
        );
        // Runs on the Timer thread and clears every pool, not just expired entries.
        mDBDataCache.invalidateAllCaches();
        BasicLogger.getBasicLogger().debug(
            mLogger, 
            LMS.OWNER_DBLAYER,
            "Cache invalidator invalidated all caches."
        );
    }

    /**
     * The logger is named after the runtime class, so subclasses log under their own name.
     */
    protected final Logger mLogger = Logger.getLogger(getClass().getName());
}
