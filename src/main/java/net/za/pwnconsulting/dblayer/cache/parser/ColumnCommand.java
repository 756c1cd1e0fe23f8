/*
 * Collects column operations in insertion order and applies them all to one data list, merging
 * their results into a single map row.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColumnCommand {
	private List mColumnCommandOperations = new ArrayList();
	
	public void addColumnCommandOperation(ColumnCommandOperation pOperation)  {
		mColumnCommandOperations.add(pOperation);
	}
	
	/**
	 * Returns a one-element list holding a map keyed by each operation's original column command
	 * text. With no operations the map is empty. An operation with the same text as an earlier one
	 * overwrites its entry.
	 */
	public List applyColumnCommand(List pData) throws InvalidOrUnsupportedSQLSyntaxException {
		List vCalculatedList = new ArrayList();
		Map vResults = new HashMap();
		for (int i = 0; i < mColumnCommandOperations.size(); i++) {
			ColumnCommandOperation vCCO = (ColumnCommandOperation)mColumnCommandOperations.get(i);
			Map vData = (Map)vCCO.applyColumnCommand(pData).get(0);
			Iterator vI = vData.keySet().iterator();
			// Only the first value of each operation's result is kept
			vResults.put(vCCO.getOriginalColumnCommand(), vData.get(vI.next()));
		}
		vCalculatedList.add(vResults);
		return vCalculatedList;
	}
	
	public int count() {
		return mColumnCommandOperations.size();
	}
	
	public List getColumnCommandOperations() {
		return mColumnCommandOperations;
	}
}
