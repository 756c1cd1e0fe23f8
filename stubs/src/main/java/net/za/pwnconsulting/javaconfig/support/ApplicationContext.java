// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.support;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.beans.BeanFactory;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

/**
 * Holds the DBLayer configuration of each application, built from its j2ee-app
 * document, and shuts them down when the JVM exits.
 */
public class ApplicationContext {
    private Map mConfigurations = new HashMap();
    String mApplicationName;

    ApplicationContext() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                synchronized (ApplicationContext.this) {
                    Iterator vI = mConfigurations.values().iterator();
                    while (vI.hasNext()) {
                        ((DBLayerConfiguration) vI.next()).shutdown();
                    }
                }
            }
        });
    }

    /**
     * Builds the DBLayer configuration that the j2ee-app document names; an
     * application that was added already is left as it is.
     */
    public synchronized void addBasicConfiguration(String pResource, String pApplicationName) throws ConfigurationException {
        if (mConfigurations.containsKey(pApplicationName)) {
            return;
        }
        mConfigurations.put(pApplicationName, new DBLayerConfiguration(new BasicConfiguration(pResource)));
        if (mApplicationName == null) {
            mApplicationName = pApplicationName;
        }
    }

    public synchronized BeanFactory getDBLayerBeanFactory(String pApplicationName) throws ApplicationContextLocatorException {
        DBLayerConfiguration vConfiguration = (DBLayerConfiguration) mConfigurations.get(pApplicationName);
        if (vConfiguration == null) {
            throw new ApplicationContextLocatorException("No configuration was added for the application [" + pApplicationName + "]");
        }
        return vConfiguration.getBeanFactory();
    }

    public DBLayer getDBLayer(String pApplicationName) throws ApplicationContextLocatorException {
        return (DBLayer) getDBLayerBeanFactory(pApplicationName).getBean(DBLayer.class);
    }
}
