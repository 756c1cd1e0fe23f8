// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

import java.io.File;
import java.net.URL;

import net.za.pwnconsulting.javaconfig.beans.BeanFactory;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * A configuration read from an XML document, with the bean factory that holds
 * the beans it creates.
 */
public abstract class AbstractConfiguration implements Configuration {
    protected final Logger mLogger = Logger.getLogger(getClass().getName());
    protected String mDocumentName;
    private BeanFactory mBeanFactory;

    protected abstract void initConfig(Document pDocument) throws ConfigurationException;

    protected abstract void setDocumentName();

    public synchronized BeanFactory getBeanFactory() {
        if (mBeanFactory == null) {
            mBeanFactory = new BeanFactory(this);
        }
        return mBeanFactory;
    }

    /**
     * Reads the XML document whose path is the value of the given node (a
     * class-path resource, else a file) and hands it to initConfig().
     */
    public void init(Node pDocumentPath) throws ConfigurationException {
        setDocumentName();
        if (pDocumentPath == null || Utils.isEmptyString(pDocumentPath.getText())) {
            throw new ConfigurationException("No path was given for the [" + mDocumentName + "] document");
        }
        initConfig(readDocument(pDocumentPath.getText().trim()));
    }

    public void shutdown() {
        mBeanFactory = null;
    }

    static Document readDocument(String pPath) throws ConfigurationException {
        try {
            URL vResource = AbstractConfiguration.class.getResource(pPath);
            SAXReader vReader = new SAXReader();
            return vResource != null ? vReader.read(vResource) : vReader.read(new File(pPath));
        } catch (DocumentException e) {
            throw new ConfigurationException("Could not read the XML document [" + pPath + "]: " + e.getMessage(), e);
        }
    }
}
