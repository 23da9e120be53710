package com.telnerex.mobile.base.util.text;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

/**
 * Translates a value using a lookup table.
 */
public class LookupTranslator extends CharSequenceTranslator {

    private final HashMap<String, CharSequence> lookupMap;
    private final int shortest;
    private final int longest;
    
    /**
     * Define the lookup table to be used in translation
     *
     * The key to the lookup table is converted to a java.lang.String so that
     * it can serve as a HashMap key.
     *
     * @param lookup CharSequence[][] table of size [*][2]
     */
    public LookupTranslator(final CharSequence[]... lookup) {
        lookupMap = new HashMap<>();
        // With an empty or null table, shortest stays Integer.MAX_VALUE, so translate never looks
        // anything up and returns 0.
        int _shortest = Integer.MAX_VALUE;
        int _longest = 0;
        if (lookup != null) {
            for (final CharSequence[] seq : lookup) {
                // Keys become Strings because CharSequence types do not share equals and hashCode;
                // a repeated key keeps the last value.
                lookupMap.put(seq[0].toString(), seq[1]);
                final int sz = seq[0].length();
                if (sz < _shortest) {
                    _shortest = sz;
                }
                if (sz > _longest) {
                    _longest = sz;
                }
            }
        }
        shortest = _shortest;
        longest = _longest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        // check if translation exists for the input at position index
        int max = longest;
        // Caps the attempt near the end of input: with longest 3 and two chars left, lengths 2
        // then 1 are tried.
        if (index + longest > input.length()) {
            max = input.length() - index;
        }
        // implement greedy algorithm by trying maximum match first
        for (int i = max; i >= shortest; i--) {
            final CharSequence subSeq = input.subSequence(index, index + i);
            final CharSequence result = lookupMap.get(subSeq.toString());

            if (result != null) {
                out.write(result.toString());
                // The matched key length tells the caller how many chars were consumed.
                return i;
            }
        }
        return 0;
    }
}
