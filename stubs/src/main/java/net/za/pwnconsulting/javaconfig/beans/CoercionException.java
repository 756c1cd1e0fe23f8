// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.beans;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

public class CoercionException extends NestedException {
    public CoercionException(String pMessage) {
        super(pMessage);
    }
}
