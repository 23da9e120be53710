package com.telnerex.mobile.base.util.text;

/**
 * <code>null</code> safe operations on {@link CharSequence}.
 */
public class StringUtils {

    /**
     * Case insensitive check if a CharSequence contains a CharSequence.
     * 
     * @param str the CharSequence to check, may be null
     * @param searchStr the CharSequence to find, may be empty or null
     * @return true if the CharSequence contains the search term,
     *  case insensitive and handles <code>null</code> inputs
     */
    public static boolean containsIgnoreCase(final CharSequence str, final CharSequence searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        // An empty searchStr matches at index 0, giving true. A searchStr longer than str makes
        // max negative, so the loop is skipped and false is returned.
        final int len = searchStr.length();
        final int max = str.length() - len;
        for (int i = 0; i <= max; i++) {
            if (CharSequenceUtils.regionMatches2(str, true, i, searchStr, 0, len)) {
                return true;
            }
        }
        return false;
    }

}
