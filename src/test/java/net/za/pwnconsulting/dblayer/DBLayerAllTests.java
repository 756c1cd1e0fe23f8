/*
 * Gathers five test suites into one JUnit 3 suite and wraps it in a TestSetup, so the one-time
 * setup runs once before all of them and the teardown once after. Setup registers configuration
 * "Test" and takes its DBLayer. It then creates four tables in "TestPool" with "if not exists", so
 * repeated runs don't fail on existing tables. main runs the suite with the text runner.
 */
package net.za.pwnconsulting.dblayer;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import net.za.pwnconsulting.dblayer.cache.BasicDBDataCacheTest;
import net.za.pwnconsulting.dblayer.parser.SQLParserTest;
import net.za.pwnconsulting.dblayer.sproc.StoredProcLayerTest;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

public class DBLayerAllTests {
    protected static BasicConfiguration mBC;

    public static Test suite()
    {
        TestSuite suite = new TestSuite() ;
        suite.addTest(BasicDBDataCacheTest.suite());
        suite.addTest(DBLayerTest.suite());
        suite.addTest(DBTransactionLayerTest.suite());
        suite.addTest(SQLParserTest.suite());
        suite.addTest(StoredProcLayerTest.suite());

        // Without this wrapper each suite would lack the shared configuration and tables that
        // oneTimeSetUp provides.
        TestSetup wrapper = new TestSetup(suite) {
            protected void setUp() throws ConfigurationException {
                oneTimeSetUp();
            }
            protected void tearDown() {
                oneTimeTearDown();
            }

        };
        return wrapper;
    }

    public static void oneTimeSetUp() throws ConfigurationException {
        System.out.println ("Starting up........");
        // This registration has to happen before getDBLayer("Test"), which looks the layer up by
        // that same name.
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
        vDBLayer.submitTransaction(new SQLStatement("create table if not exists test_table (alpha int, beta varchar(255), gamma double)", null, false), "TestPool");
        vDBLayer.submitTransaction(new SQLStatement("create table if not exists test_table2 (alpha2 int, beta2 varchar(255), gamma2 double)", null, false), "TestPool");
        // test_child refers to test_parent only through parent_id and declares no foreign key, so
        // these two creates can run in either order.
        vDBLayer.submitTransaction(new SQLStatement("create table if not exists test_parent (id int auto_increment primary key, name varchar(255))", null, false), "TestPool");
        vDBLayer.submitTransaction(new SQLStatement("create table if not exists test_child (parent_id int, name varchar(255))", null, false), "TestPool");
        System.out.println ("Started Up......");
    }

    /**
     * Only prints a message; no tables are dropped, so rows remain for the next run.
     */
    public static void oneTimeTearDown() {
        System.out.println ("Shutting down......");
    }

    public static void main(String[] args){
        TestRunner.run(suite());
    }

}
