// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.beans;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns strings into values of a given class.
 */
public class Coercions {
    private String mDateFormat;

    public Coercions(String pDateFormat) {
        mDateFormat = pDateFormat == null ? StringCoercions.DEFAULT_DATE_FORMAT : pDateFormat;
    }

    public Object coerceString(String pValue, Class pClass) throws CoercionException {
        try {
            String vValue = pValue.trim();
            if (pClass == String.class) return pValue;
            if (pClass == Integer.class) return Integer.valueOf(vValue);
            if (pClass == Long.class) return Long.valueOf(vValue);
            if (pClass == Short.class) return Short.valueOf(vValue);
            if (pClass == Byte.class) return Byte.valueOf(vValue);
            if (pClass == Double.class) return Double.valueOf(vValue);
            if (pClass == Float.class) return Float.valueOf(vValue);
            if (pClass == BigDecimal.class) return new BigDecimal(vValue);
            if (pClass == BigInteger.class) return new BigInteger(vValue);
            if (pClass == Boolean.class) return Boolean.valueOf(vValue);
            if (Date.class.isAssignableFrom(pClass)) {
                long vTime = new SimpleDateFormat(mDateFormat).parse(vValue).getTime();
                return pClass.getConstructor(new Class[] { long.class }).newInstance(new Object[] { Long.valueOf(vTime) });
            }
        } catch (NumberFormatException e) {
            throw new CoercionException("[" + pValue + "] is not a valid " + pClass.getName());
        } catch (ParseException e) {
            throw new CoercionException("[" + pValue + "] is not a date of the format [" + mDateFormat + "]");
        } catch (ReflectiveOperationException e) {
            throw new CoercionException("Could not make a " + pClass.getName() + ": " + e);
        }
        throw new CoercionException("Cannot coerce a string to a " + pClass.getName());
    }
}
