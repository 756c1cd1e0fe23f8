// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.beans;

import java.math.BigInteger;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns values into their SQL text.
 */
public class StringCoercions {
    static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    private String mDateFormat;
    private String mTimeFormat;

    public StringCoercions(String pDateFormat, String pTimeFormat) {
        mDateFormat = pDateFormat == null ? DEFAULT_DATE_FORMAT : pDateFormat;
        mTimeFormat = pTimeFormat == null ? DEFAULT_TIME_FORMAT : pTimeFormat;
    }

    public String coerceValueToString(Object pValue) throws CoercionException {
        if (pValue == null) {
            return "null";
        }
        if (pValue instanceof Integer || pValue instanceof Long || pValue instanceof Short
                || pValue instanceof Byte || pValue instanceof BigInteger) {
            return pValue.toString();
        }
        if (pValue instanceof Number) {
            return String.valueOf(((Number) pValue).doubleValue());
        }
        if (pValue instanceof java.sql.Date) {
            return new SimpleDateFormat(mDateFormat).format((Date) pValue);
        }
        if (pValue instanceof Time) {
            return new SimpleDateFormat(mTimeFormat).format((Date) pValue);
        }
        if (pValue instanceof Date) {
            return new SimpleDateFormat(mDateFormat + " " + mTimeFormat).format((Date) pValue);
        }
        return pValue.toString();
    }
}
