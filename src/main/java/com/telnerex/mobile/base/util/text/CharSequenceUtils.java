package com.telnerex.mobile.base.util.text;

/**
 * Operations on {@link CharSequence}.
 */
public class CharSequenceUtils {

    /**
     * <p>Checks whether a region of <code>cs</code> matches a region of
     * <code>substring</code>, optionally ignoring case. Two Strings are
     * compared with {@link String#regionMatches(boolean, int, String, int, int)}.</p>
     *
     * @param cs  the CharSequence to check
     * @param ignoreCase  whether to compare irrespective of case
     * @param thisStart  start offset in <code>cs</code>
     * @param substring  the CharSequence to compare against
     * @param start  start offset in <code>substring</code>
     * @param length  number of characters to compare
     * @return true if the regions match
     */
    
    static boolean regionMatches2(final CharSequence cs, final boolean ignoreCase, final int thisStart,
                                         final CharSequence substring, final int start, final int length)    {
        // Strings use the library method directly; the loop below handles other CharSequence types
        // such as StringBuilder.
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        }
        int index1 = thisStart;
        int index2 = start;
        int tmpLen = length;
        // Chars left after each start; a region longer than either fails below, while a zero
        // length with valid offsets matches.
        final int srcLen = cs.length() - thisStart;
        final int otherLen = substring.length() - start;
        
        // Extract these first so we detect NPEs the same as the java.lang.String version
        if (thisStart < 0 || start < 0 || length < 0)
        {
        	return false;
        }
            
        // Check for invalid parameters
        if (srcLen < length || otherLen < length)
        {
            return false;
        }
        
        while (tmpLen-- > 0) {
        	char c1 = cs.charAt(index1++);
            char c2 = substring.charAt(index2++);
            
            if (c1 == c2)
            {
                continue;
            }
            
            // Without ignoreCase any difference fails. With it, chars match if equal after
            // upper-casing or after lower-casing, since some letters match only one way.
            if (!ignoreCase)
            {
                return false;
            }
            
            // The same check as in String.regionMatches():
            if ((Character.toUpperCase(c1) != Character.toUpperCase(c2)) && (Character.toLowerCase(c1) != Character.toLowerCase(c2)))
            {
            	return false;
            }
        }
        return true;

    }

}
