// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.utils;

import java.util.NoSuchElementException;

/**
 * Like java.util.StringTokenizer, but a delimiter inside a quoted part does not
 * split a token, and the quote characters are not part of it. White space
 * outside quotes at either end of a token is dropped.
 */
public class IntelligentStringTokenizer {
    private static final String DEFAULT_DELIMITERS = " \t\n\r\f";
    private static final String DEFAULT_QUOTES = "'\"";

    private String mString;
    private String mDelimiters;
    private String mOpenQuotes;
    private String mCloseQuotes;
    private int mCurrentPosition;
    private int mPreviousPosition;

    public IntelligentStringTokenizer(String pString) {
        this(pString, DEFAULT_DELIMITERS, DEFAULT_QUOTES, DEFAULT_QUOTES);
    }

    /**
     * @param pOpenQuotes the characters that open a quoted part
     * @param pCloseQuotes the characters that close it, at the same positions
     */
    public IntelligentStringTokenizer(String pString, String pDelimiters, String pOpenQuotes, String pCloseQuotes) {
        mString = pString;
        mDelimiters = pDelimiters;
        mOpenQuotes = pOpenQuotes;
        mCloseQuotes = pCloseQuotes;
    }

    public boolean hasMoreTokens() {
        return skipDelimiters(mCurrentPosition) < mString.length();
    }

    public String nextToken() {
        int vPosition = skipDelimiters(mCurrentPosition);
        if (vPosition >= mString.length()) {
            throw new NoSuchElementException("No more tokens in [" + mString + "]");
        }
        mPreviousPosition = vPosition;
        StringBuffer vToken = new StringBuffer();
        int vKeptLength = 0;
        int vCloseQuote = -1;
        for (; vPosition < mString.length(); vPosition++) {
            char vChar = mString.charAt(vPosition);
            if (vCloseQuote != -1) {
                if (vChar == vCloseQuote) {
                    vCloseQuote = -1;
                } else {
                    vToken.append(vChar);
                }
                vKeptLength = vToken.length();
            } else if (mDelimiters.indexOf(vChar) != -1) {
                break;
            } else if (mOpenQuotes.indexOf(vChar) != -1) {
                vCloseQuote = mCloseQuotes.charAt(mOpenQuotes.indexOf(vChar));
            } else if (!Character.isWhitespace(vChar)) {
                vToken.append(vChar);
                vKeptLength = vToken.length();
            } else if (vToken.length() > 0) {
                vToken.append(vChar);
            }
        }
        mCurrentPosition = vPosition;
        vToken.setLength(vKeptLength);
        return vToken.toString();
    }

    /**
     * @return the text after the last token, or null when nothing is left
     */
    public String getPartialStringFromCurrentPosition() {
        String vRest = mString.substring(mCurrentPosition);
        return vRest.trim().length() == 0 ? null : vRest;
    }

    /**
     * @return the text from the start of the last token
     */
    public String getPartialStringFromPreviousPosition() {
        return mString.substring(mPreviousPosition);
    }

    private int skipDelimiters(int pPosition) {
        while (pPosition < mString.length() && mDelimiters.indexOf(mString.charAt(pPosition)) != -1) {
            pPosition++;
        }
        return pPosition;
    }
}
