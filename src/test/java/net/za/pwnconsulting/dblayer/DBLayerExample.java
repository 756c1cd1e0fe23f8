/*
 * Runs the DB layer end to end on pool TestPool. It registers the configuration, creates
 * test_table if it is missing, replaces the table's rows with three new ones in a single batch,
 * and then prints three reads of them.
 */
package net.za.pwnconsulting.dblayer;

import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

/**
 * Loads the test configuration, writes a few rows with one batch, and prints
 * a query, a cached query and a scalar. See the README for how to run it.
 */
public class DBLayerExample {
    public static void main(String[] args) {
        // Registers the configuration under the name Example, the name that getDBLayer asks for on
        // the next line.
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Example");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Example");

        vDBLayer.submitTransaction(new SQLStatement("create table if not exists test_table (alpha int, beta varchar(255), gamma double)", null, false), "TestPool");
        SQLBatch vBatch = new SQLBatch("Example", true, "TestPool");
        // The delete comes first in the same batch, so each run ends with only rows 1 to 3, whose
        // gamma values are 1.5, 3.0 and 4.5.
        vBatch.addSQLStatement(new SQLStatement("delete from test_table", null, false));
        for (int i = 1; i <= 3; i++) {
            vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)", new Object[] { new Integer(i), "Row " + i, new Double(i * 1.5) }, false));
        }
        vDBLayer.submitTransaction(vBatch);

        System.out.println("Query:        " + vDBLayer.queryDatabase("select alpha, beta from test_table order by alpha", null, "TestPool"));
        // Only rows 2 and 3 match alpha > 1.
        System.out.println("Cached query: " + vDBLayer.queryDatabaseCached("select * from test_table where alpha > ?", new Object[] { new Integer(1) }, "TestPool"));
        // The expected sum is 1.5 + 3.0 + 4.5 = 9.0.
        System.out.println("Scalar:       " + vDBLayer.queryDatabaseScalar("select sum(gamma) from test_table", null, "TestPool"));
    }
}
