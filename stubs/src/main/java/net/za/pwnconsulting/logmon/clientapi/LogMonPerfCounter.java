// Stand-in for the maker's logmon client library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.logmon.clientapi;

/**
 * One measured value for the performance log.
 */
public class LogMonPerfCounter {
    private String mName;
    private Long mValue;
    private String mUnit;
    private String mDetail;

    public LogMonPerfCounter(String pName, Long pValue, String pUnit) {
        this(pName, pValue, pUnit, null);
    }

    public LogMonPerfCounter(String pName, Long pValue, String pUnit, String pDetail) {
        mName = pName;
        mValue = pValue;
        mUnit = pUnit;
        mDetail = pDetail;
    }

    public String toString() {
        return mName + "=" + mValue + " " + mUnit + (mDetail == null ? "" : " " + mDetail);
    }
}
