// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.exceptions;

public class RuntimeFailureException extends RuntimeNestedException {
    public RuntimeFailureException(String pMessage, Throwable pRootCause) {
        super(pMessage, pRootCause);
    }
}
