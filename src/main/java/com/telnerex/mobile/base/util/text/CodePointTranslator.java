package com.telnerex.mobile.base.util.text;

import java.io.IOException;
import java.io.Writer;

/**
 * Translates single code points.
 */
public abstract class CodePointTranslator extends CharSequenceTranslator {

    @Override
    public final int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        // Reads a full code point, so a valid surrogate pair arrives as one value. The result
        // becomes 1 or 0 so a composite can try the next translator.
        final int codePoint = Character.codePointAt(input, index);
        final boolean consumed = translateCodePoint(codePoint, out);
        return consumed ? 1 : 0;
    }

    /**
     * Translate the specified code point into another.
     *
     * @param codePoint int character input to translate
     * @param out Writer to optionally push the translated output to
     * @return boolean as to whether translation occurred or not
     * @throws IOException if and only if the Writer produces an IOException
     */
    public abstract boolean translateCodePoint(int codePoint, Writer out) throws IOException;

}
