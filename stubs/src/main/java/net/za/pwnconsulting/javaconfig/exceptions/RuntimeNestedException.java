// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.exceptions;

public class RuntimeNestedException extends RuntimeException {
    public RuntimeNestedException(String pMessage) {
        super(pMessage);
    }

    public RuntimeNestedException(String pMessage, Throwable pRootCause) {
        super(pMessage, pRootCause);
    }
}
