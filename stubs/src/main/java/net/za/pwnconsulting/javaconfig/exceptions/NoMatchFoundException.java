// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.exceptions;

public class NoMatchFoundException extends NestedException {
    public NoMatchFoundException(String pMessage) {
        super(pMessage);
    }
}
