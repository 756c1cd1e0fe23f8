// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.beans;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

public class BeanFactoryException extends RuntimeNestedException {
    public BeanFactoryException(String pMessage) {
        super(pMessage);
    }

    public BeanFactoryException(String pMessage, Throwable pRootCause) {
        super(pMessage, pRootCause);
    }
}
