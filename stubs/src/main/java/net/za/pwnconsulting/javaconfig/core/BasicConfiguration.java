// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * An XML document read from a class-path resource.
 */
public class BasicConfiguration {
    private Document mDocument;

    public BasicConfiguration(String pResource) throws ConfigurationException {
        mDocument = AbstractConfiguration.readDocument(pResource);
    }

    public Node getSpecificNode(String pXPath) {
        return mDocument.selectSingleNode(pXPath);
    }
}
