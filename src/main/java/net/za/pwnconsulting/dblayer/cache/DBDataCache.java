/*
 * Declares how SQL selects are answered from per-pool cached tables and how those caches are
 * dropped: all at once, per pool or per table.
 */
package net.za.pwnconsulting.dblayer.cache;

import java.util.List;

import net.za.pwnconsulting.dblayer.cache.parser.InvalidOrUnsupportedSQLSyntaxException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

public interface DBDataCache
{
    /**
     * BasicDBDataCache throws CacheMissException when caching is off or a referenced table has
     * more rows than its configured cap.
     */
    public List queryDatabase(String pSQL,Object[] pParameters, String pPoolName)
        throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException,ConfigurationException;
    public void invalidateAllCaches();
    public void invalidateAllCaches(String pPoolName);
    public void invalidateSpecificCaches(String pTableName,String pPoolName)
        throws InvalidOrUnsupportedSQLSyntaxException;
    public void init(Node pConfig)
        throws ConfigurationException;
}
