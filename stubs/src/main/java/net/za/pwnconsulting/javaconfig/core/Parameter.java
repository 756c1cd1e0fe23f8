// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

public class Parameter {
    private String mName;
    private String mValue;

    public Parameter(String pName, String pValue) {
        mName = pName;
        mValue = pValue;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
