/*
 * Holds a named cache entry with its data list and its table's field list; all three are set only
 * in the constructor and returned as the same references.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.List;

public class CacheEntry {
	private List mCacheEntryData;
	private List mFieldsInTable;
	private String mCacheEntryName;
	
	public CacheEntry(String pCacheEntryName, List pCacheEntryData, List pFieldsInTable) {
		mCacheEntryName = pCacheEntryName;
		mCacheEntryData = pCacheEntryData;
		mFieldsInTable = pFieldsInTable;
	}
	
	public List getCacheEntryData() {
		return mCacheEntryData;
	}
	
	public List getFieldsInTable() {
		return mFieldsInTable;
	}
	
	public String getCacheEntryName() {
		return mCacheEntryName;
	}
}
