// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

public class ConfigurationException extends RuntimeNestedException {
    public ConfigurationException(String pMessage) {
        super(pMessage);
    }

    public ConfigurationException(String pMessage, Throwable pRootCause) {
        super(pMessage, pRootCause);
    }
}
