/*
 * Collects each result row into a caller-supplied List as a HashMap from column name to value; the
 * list-returning query methods use it.
 */
package net.za.pwnconsulting.dblayer.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternalSQLQueryCallback implements SQLQueryCallback
{
	private String[] mColumnNames;

	private List mResult;

	public InternalSQLQueryCallback(List pResult)
	{
		mResult = pResult;
	}

	public void handleRow(ResultSet pRow) throws SQLException
	{
		// Column names come from the first row's metadata only and are reused for later rows, so
		// one instance serves one result set.
		if (mColumnNames == null)
		{
			ResultSetMetaData vRSMD = pRow.getMetaData();

			// determine column names to use in HashMap
			int vNumCols = vRSMD.getColumnCount();
			mColumnNames = new String[vNumCols];
			for (int i = 1; i <= vNumCols; i++)
			{
				String vColName = vRSMD.getColumnName(i);

				mColumnNames[i - 1] = vColName;
			}
		}

		// Capacity n + 1 with load factor 1.0 keeps the map from resizing; for 3 columns the
		// capacity and threshold are both 4. If two columns share a name, the later one overwrites
		// the earlier one.
		Map vRow = new HashMap(mColumnNames.length + 1, 1.0f);
		int vSize = mColumnNames.length;
		for (int i = 0; i < vSize; i++)
		{
			String vColName = mColumnNames[i];
			vRow.put(vColName, pRow.getObject(i + 1));
		}

		mResult.add(vRow);
	}

	public void finalisation()
	{
	}
}
