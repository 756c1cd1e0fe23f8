// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.utils;

public class StringUtils {
    /**
     * @return the string with every quote character doubled
     */
    public static String escapeQuotesInString(String pString, char pQuote) {
        String vQuote = String.valueOf(pQuote);
        return pString.replace(vQuote, vQuote + vQuote);
    }
}
