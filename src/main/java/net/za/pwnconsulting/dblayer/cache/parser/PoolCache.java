/*
 * Keeps named lists of rows for one pool name, each row a Map from column name to value, and
 * answers a parsed SELECT from them. applySQLSelectToList runs fixed stages in order: gather table
 * data by alias, filter with WHERE, reduce to a single row list, apply aggregates, then remove
 * duplicates when DISTINCT is set. Entries live in a synchronized map, and findCacheEntry also
 * counts hits and misses.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.dblayer.cache.CacheMissException;
import net.za.pwnconsulting.javaconfig.utils.Pair;

public class PoolCache
{
    /**
     * Maps entry name to CacheEntry; Collections.synchronizedMap makes each single get, put and
     * remove call synchronized.
     */
    private Map mCacheEntry;
    private String mPoolName;
    private int mCacheHits;
    private int mCacheMisses;

    public PoolCache(String pPoolName)
    {
        mCacheEntry = Collections.synchronizedMap(new HashMap());
        mPoolName = pPoolName;

        mCacheHits = 0;
        mCacheMisses = 0;
    }

    public int getCacheHits()
    {
        return mCacheHits;
    }

    public int getCacheMisses()
    {
        return mCacheMisses;
    }

    public String getPoolName()
    {
        return mPoolName;
    }

    /**
     * Throws CacheMissException and counts a miss for an unknown name; otherwise counts a hit.
     */
    public CacheEntry findCacheEntry(String pCacheEntryName) throws CacheMissException
    {
        if (!mCacheEntry.containsKey(pCacheEntryName))
        {
            mCacheMisses++;
            throw new CacheMissException("Could not find the cache entry [" + pCacheEntryName + "] in the cache for pool [" + mPoolName + "]");
        }
        mCacheHits++;
        return (CacheEntry)mCacheEntry.get(pCacheEntryName);
    }

    /**
     * Checks presence without touching the hit or miss counters.
     */
    public boolean existsCacheEntry(String pCacheEntryName) throws CacheMissException
    {
        return mCacheEntry.containsKey(pCacheEntryName);
    }

    public List findCacheEntryData(String pCacheEntryName) throws CacheMissException
    {
        return findCacheEntry(pCacheEntryName).getCacheEntryData();
    }

    /**
     * Replaces any entry of the same name. Field names come from the first row's key set, so an
     * empty list yields no fields.
     */
    public void addCacheEntry(String pCacheEntryName, List pCacheData)
    {
        List vFields = new ArrayList();

        if (pCacheData.size() > 0)
        {
            Iterator vI = ((Map)pCacheData.get(0)).keySet().iterator();
            while (vI.hasNext())
            {
                vFields.add(vI.next());
            }
        }

        mCacheEntry.put(pCacheEntryName, new CacheEntry(pCacheEntryName, pCacheData, vFields));
    }

    public void removeCacheEntry(String pCacheEntryName)
    {
        mCacheEntry.remove(pCacheEntryName);
    }

    /**
     * Each stage takes the previous stage's output. The order matters because aggregates must see
     * rows already filtered by WHERE, and DISTINCT then runs on either the aggregate result or the
     * plain rows.
     */
    public List applySQLSelectToList(ParsedSQLSelect pParsedSQLSelect) throws InvalidOrUnsupportedSQLSyntaxException
    {
        Map vFilteredData = applyJoinsToList(pParsedSQLSelect);
        vFilteredData = applyWhereConditionToData(vFilteredData, pParsedSQLSelect);
        List vFilteredList = transformList(vFilteredData, pParsedSQLSelect);
        vFilteredList = applyColumnOperationsToList(vFilteredList, pParsedSQLSelect);
        return applyDistinctOperationToList(vFilteredList, pParsedSQLSelect);
    }

    /**
     * Returns the row list under the first key of the map, or an empty list for an empty map. With
     * the single FROM table that applyJoinsToList allows, the map has at most one key.
     */
    private List transformList(Map pFilteredData, ParsedSQLSelect pParsedSQLSelect)
    {
        List vRes = new ArrayList();
        Iterator vI = pFilteredData.keySet().iterator();
        if (vI.hasNext()) {
            String vKey = (String) vI.next();
            List vData = (List) pFilteredData.get(vKey);
            return vData;
        }
        return vRes;
    }

    private Map applyJoinsToList(ParsedSQLSelect pParsedSQLSelect) throws InvalidOrUnsupportedSQLSyntaxException
    {
        Map vData = new HashMap();

        // Joins across several tables are not supported yet
        if (pParsedSQLSelect.getFromTables().size() > 1)
        {
            throw new InvalidOrUnsupportedSQLSyntaxException("Currently joins are not supported");
        }

        for (int i = 0; i < pParsedSQLSelect.getFromTables().size(); i++)
        {
            FromTable vFT = (FromTable)pParsedSQLSelect.getFromTables().get(i);
            // Rows are stored under the table's alias but looked up by table name, so the table
            // must already have been added with addCacheEntry.
            vData.put(vFT.getTableReference().getTableAlias(), ((CacheEntry)mCacheEntry.get(vFT.getTableReference().getTableName())).getCacheEntryData());
            if (vFT.getJoinType() != FromTable.JOIN_TYPE_NO_JOIN)
            {
                throw new InvalidOrUnsupportedSQLSyntaxException("Currently joins are not supported");
            }
        }

        for (int i = 0; i < pParsedSQLSelect.getFromTables().size(); i++)
        {
            FromTable vFT = (FromTable)pParsedSQLSelect.getFromTables().get(i);
            if (vFT.getJoinType() != FromTable.JOIN_TYPE_NO_JOIN)
            {
                vFT.applyJoin(vData, pParsedSQLSelect.getFromTables());
            }
        }

        return vData;
    }

    private Map applyWhereConditionToData(Map pFilteredData, ParsedSQLSelect pParsedSQLSelect) throws InvalidOrUnsupportedSQLSyntaxException
    {
        if (pParsedSQLSelect.hasWhereClause())
        {
            // WHERE runs with NO_JOIN as its join type, over the map keyed by alias.
            return pParsedSQLSelect.getWhereCommand().applyWhereCommand(pFilteredData, pParsedSQLSelect.getFromTables(), FromTable.JOIN_TYPE_NO_JOIN);
        }
        return pFilteredData;
    }

    private List applyColumnOperationsToList(List pFilteredData, ParsedSQLSelect pParsedSQLSelect) throws InvalidOrUnsupportedSQLSyntaxException
    {
        if (pParsedSQLSelect.hasColumnCommand())
        {
            return pParsedSQLSelect.getColumnCommand().applyColumnCommand(pFilteredData);
        }
        return pFilteredData;
    }

    /**
     * Keeps the first occurrence of each distinct row by comparing every incoming row against all
     * rows kept so far, so the work grows with the square of the row count.
     */
    private List applyDistinctOperationToList(List pFilteredData, ParsedSQLSelect pParsedSQLSelect) throws InvalidOrUnsupportedSQLSyntaxException
    {
        if (pParsedSQLSelect.isDistinct())
        {
            List vFilteredList = new ArrayList();
            for (int i = 0; i < pFilteredData.size(); i++)
            {
                Map vEntryOriginal = (Map)pFilteredData.get(i);
                boolean vFound = false;
                for (int j = 0; j < vFilteredList.size(); j++)
                {
                    Map vEntryNew = (Map)vFilteredList.get(j);
                    boolean vOneOrMoreFieldsDiffer = false;
                    // The keys compared are the original aggregate texts when aggregates exist,
                    // and otherwise the first value of each field pair, which addFieldName sets to
                    // the alias.
                    for (int k = 0; k < (pParsedSQLSelect.hasColumnCommand()?pParsedSQLSelect.getColumnCommand().getColumnCommandOperations().size():pParsedSQLSelect.getFieldNames().size()); k++)
                    {
                        String vFieldName = "";
                        if (pParsedSQLSelect.hasColumnCommand())
                        {
                            vFieldName = ((ColumnCommandOperation)pParsedSQLSelect.getColumnCommand().getColumnCommandOperations().get(k)).getOriginalColumnCommand();
                        }
                        else
                        {
                            vFieldName = (String)((Pair)pParsedSQLSelect.getFieldNames().get(k)).getValue1();
                        }

                        // Two nulls count as equal. A field differs when the kept value is null
                        // and the new one is not, or when a non-null kept value is not equal to
                        // the new one. Rows {a=1}, {a=1}, {a=2} reduce to {a=1}, {a=2}.
                        if ((vEntryNew.get(vFieldName) == null) && (vEntryOriginal.get(vFieldName) != null))
                        {
                            vOneOrMoreFieldsDiffer = true;
                            break;
                        }
                        else
                        {
                            if ((vEntryNew.get(vFieldName) != null) && !vEntryNew.get(vFieldName).equals(vEntryOriginal.get(vFieldName)))
                            {
                                vOneOrMoreFieldsDiffer = true;
                                break;
                            }
                        }
                    }
                    if (!vOneOrMoreFieldsDiffer)
                    {
                        vFound = true;
                        break;
                    }
                }
                if (!vFound)
                {
                    vFilteredList.add(vEntryOriginal);
                }
            }
            return vFilteredList;
        }
        return pFilteredData;
    }
}
