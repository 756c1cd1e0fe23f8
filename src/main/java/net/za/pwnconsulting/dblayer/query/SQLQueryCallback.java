/*
 * Receives each result row as the cursor advances, then one finalisation call after the last row.
 */
package net.za.pwnconsulting.dblayer.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface SQLQueryCallback
{
	void handleRow(ResultSet pRow) throws SQLException;

	void finalisation();
}
