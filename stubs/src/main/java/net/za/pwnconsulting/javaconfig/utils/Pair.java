// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.utils;

public class Pair {
    private Object mValue1;
    private Object mValue2;

    public Pair(Object pValue1, Object pValue2) {
        mValue1 = pValue1;
        mValue2 = pValue2;
    }

    public Object getValue1() {
        return mValue1;
    }

    public Object getValue2() {
        return mValue2;
    }
}
