package com.telnerex.mobile.base.util.text;

import java.io.IOException;
import java.io.Writer;

/**
 * Executes a sequence of translators one after the other. Execution ceases
 * as soon as one of the translators returns a non zero responce
 */
public class CompositeTranslator extends CharSequenceTranslator {

    private final CharSequenceTranslator[] translators;
    
    /**
     * Create a CompositeTranslator from an array of CharSequnceTranslators.
     * 
     * The translators will be called in the order they are specified.
     * 
     * @param translators CharSequnceTranslator array to use
     */
    public CompositeTranslator(final CharSequenceTranslator... translators) {
      // Copied so later changes to the caller's array do not alter the sequence.
      this.translators = ArrayUtils.cloneArray(translators);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        // The first translator that consumes input wins, so earlier translators take priority at
        // the same position. 0 means none of them matched.
        for (final CharSequenceTranslator translator : translators) {
            final int consumed = translator.translate(input, index, out);
            if(consumed != 0) {
                return consumed;
            }
        }
        return 0;
    }

}
