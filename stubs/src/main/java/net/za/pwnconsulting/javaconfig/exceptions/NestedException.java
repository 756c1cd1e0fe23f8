// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.exceptions;

public class NestedException extends Exception {
    public NestedException(String pMessage) {
        super(pMessage);
    }

    public NestedException(String pMessage, Throwable pRootCause) {
        super(pMessage, pRootCause);
    }
}
