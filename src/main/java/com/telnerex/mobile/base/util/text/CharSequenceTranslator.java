package com.telnerex.mobile.base.util.text;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Translates text a piece at a time: each step reads at an index, writes the translation and
 * tells how many chars it consumed; where a step consumes none, the code point is copied as it is.
 */
public abstract class CharSequenceTranslator {

    /**
     * Translates the input at index into out.
     *
     * @return the number of chars consumed, 0 where nothing was translated
     */
    public abstract int translate(CharSequence input, int index, Writer out) throws IOException;

    /**
     * Translates the whole input; null stays null.
     */
    public final String translate(final CharSequence input) {
        if (input == null) {
            return null;
        }
        final StringWriter out = new StringWriter(input.length() * 2);
        try {
            int index = 0;
            while (index < input.length()) {
                final int consumed = translate(input, index, out);
                if (consumed == 0) {
                    final int codePoint = Character.codePointAt(input, index);
                    out.write(Character.toChars(codePoint));
                    index += Character.charCount(codePoint);
                } else {
                    for (int i = 0; i < consumed && index < input.length(); i++) {
                        index += Character.charCount(Character.codePointAt(input, index));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
