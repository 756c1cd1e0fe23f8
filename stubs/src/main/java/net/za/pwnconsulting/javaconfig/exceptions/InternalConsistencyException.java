// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.exceptions;

public class InternalConsistencyException extends RuntimeNestedException {
    public InternalConsistencyException(String pMessage) {
        super(pMessage);
    }
}
