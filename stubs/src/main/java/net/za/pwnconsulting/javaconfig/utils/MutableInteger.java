// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.utils;

public class MutableInteger {
    private int mInteger;

    public MutableInteger(int pInteger) {
        mInteger = pInteger;
    }

    public Integer getInteger() {
        return Integer.valueOf(mInteger);
    }

    public void setInteger(int pInteger) {
        mInteger = pInteger;
    }
}
