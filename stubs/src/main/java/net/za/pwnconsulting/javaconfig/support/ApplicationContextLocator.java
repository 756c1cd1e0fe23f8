// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.support;

/**
 * Locates the one application context of the JVM.
 */
public class ApplicationContextLocator {
    private static final ApplicationContext mApplicationContext = new ApplicationContext();

    public ApplicationContext getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * @return the name of the first application whose configuration was added
     */
    public String getApplicationName() throws ApplicationContextLocatorException {
        if (mApplicationContext.mApplicationName == null) {
            throw new ApplicationContextLocatorException("No application configuration has been added");
        }
        return mApplicationContext.mApplicationName;
    }
}
