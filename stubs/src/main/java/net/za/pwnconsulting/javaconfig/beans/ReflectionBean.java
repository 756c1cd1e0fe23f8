// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.beans;

import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * A bean that the bean factory makes by reflection, names and configures.
 */
public interface ReflectionBean {
    void init(Node pConfig) throws ConfigurationException;

    void setName(String pName);

    String getName();
}
