// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.utils;

public class Utils {
    /**
     * @return the whole number that the string holds; XPath counts may come as "3.0"
     */
    public static int getInt(String pValue) {
        return (int) Double.parseDouble(pValue.trim());
    }

    public static boolean isValidInteger(String pValue) {
        try {
            Integer.parseInt(pValue.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isEmptyString(String pValue) {
        return pValue == null || pValue.trim().length() == 0;
    }

    public static Integer[] toIntegerArray(Object[] pArray) {
        Integer[] vArray = new Integer[pArray.length];
        System.arraycopy(pArray, 0, vArray, 0, pArray.length);
        return vArray;
    }
}
