/*
 * Serves a read query from the cached data bean when it can, and otherwise runs it directly
 * through the inherited queryDatabase with the same SQL, parameters and pool. Three cache-side
 * failures are logged and turned into that fallback: a cache miss, SQL the cache cannot parse, and
 * a configuration problem. Any other exception propagates to the caller.
 */
package net.za.pwnconsulting.dblayer;

import java.util.List;

import net.za.pwnconsulting.dblayer.cache.CacheMissException;
import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.cache.parser.InvalidOrUnsupportedSQLSyntaxException;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;

public class StandardDBLayer
    extends AbstractDBLayer
{
	public List queryDatabaseCached(String pSQL,Object[] pParameters,String pPoolName)
		throws DBLayerException
	{
		BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_DBLAYER,"Locating data in the cache for the specified SQL query ["+pSQL+"] in pool ["+pPoolName+"]...");
		// The bean lookup sits outside the try, so anything it throws propagates instead of
		// leading to the fallback query.
		DBDataCache vDBDataCache = (DBDataCache)getCheckedBean(DBDataCache.class);
		try {
			// On success the rows come back from the cache alone and the database is not touched.
			List vData = vDBDataCache.queryDatabase(pSQL,pParameters,pPoolName);
			// The guard avoids building the list's string form, up to three times, when debug
			// logging is off.
			if (BasicLogger.getBasicLogger().isDebugEnabled(mLogger)) {
				// Logs at most the first 1024 characters of the list text and adds "..." only when
				// it was longer; a 3000-character text logs 1024 characters plus "...", while a
				// 200-character one logs whole.
				BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_DBLAYER,"Successfully located the data in the cache for the specified SQL query ["+pSQL+"] -> ["+vData.toString().substring(0,Math.min(1024,vData.toString().length()))+(vData.toString().length() > 1024 ? "..." : "" )+"]");
			}
			return vData;
		}
		catch (CacheMissException e)
		{
			BasicLogger.getBasicLogger().debug(mLogger,LMS.OWNER_DBLAYER,"Could not locate the data in the cache for the specified SQL query: "+e.getMessage());
		}
		catch (InvalidOrUnsupportedSQLSyntaxException e)
		{
			BasicLogger.getBasicLogger().warn(mLogger,LMS.OWNER_DBLAYER,"Could not locate the data in the cache for the specified SQL query as it could not be parsed: "+e.getMessage());
		}
		catch (ConfigurationException e)
		{
			BasicLogger.getBasicLogger().warn(mLogger,LMS.OWNER_DBLAYER,"Could not locate the data in the cache for the specified SQL query as there was a configuration problem: "+e.getMessage());
		}
		// Reached only after one of the three catches, since a cache hit has already returned.
		BasicLogger.getBasicLogger().warn(mLogger,LMS.OWNER_DBLAYER,"Executing cached query request as a non-cached query because of previous errors");
		return queryDatabase(pSQL,pParameters,pPoolName);
	}
}
