package net.za.pwnconsulting.dblayer;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import net.za.pwnconsulting.dblayer.cache.BasicDBDataCacheTest;
import net.za.pwnconsulting.dblayer.parser.SQLParserTest;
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
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
        System.out.println ("Started Up......");
    }

    public static void oneTimeTearDown() {
        System.out.println ("Shutting down......");
    }

    public static void main(String[] args){
        TestRunner.run(suite());
    }

}
