// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

public interface ConfigurationAware {
    void setConfiguration(Configuration pConfiguration) throws ConfigurationException;
}
