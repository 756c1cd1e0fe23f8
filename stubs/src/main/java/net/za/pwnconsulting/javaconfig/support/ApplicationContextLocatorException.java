// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.support;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

public class ApplicationContextLocatorException extends RuntimeNestedException {
    public ApplicationContextLocatorException(String pMessage) {
        super(pMessage);
    }
}
