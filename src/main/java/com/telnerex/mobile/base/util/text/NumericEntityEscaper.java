package com.telnerex.mobile.base.util.text;

import java.io.IOException;
import java.io.Writer;

/**
 * Escapes code points inside or outside a range as numeric entities.
 */
public class NumericEntityEscaper extends CodePointTranslator {

    private final int below;
    private final int above;
    private final boolean between;

    /**
     * Super constructor for common cases.
     *
     * @param below escape values below this code point
     * @param above escape values above this code point
     * @param between escape values between this code point and the one above
     */
    private NumericEntityEscaper(final int below, final int above, final boolean between) {
        this.below = below;
        this.above = above;
        this.between = between;
    }

    /**
     * Constructs an <code>NumericEntityEscaper</code> for all characters.
     */
    public NumericEntityEscaper() {
        // Range 0 to Integer.MAX_VALUE in between mode, so every code point is escaped.
        this(0, Integer.MAX_VALUE, true);
    }

    /**
     * Constructs an <code>NumericEntityEscaper</code> for values between <code>below</code> and <code>above</code>.
     *
     * @param below lowest codepoint that should be escaped
     * @param above highest codepoint that should be escaped
     */
    public static NumericEntityEscaper between(final int below, final int above) {
        return new NumericEntityEscaper(below, above, true);
    }

    @Override
    public boolean translateCodePoint(final int codePoint, final Writer out) throws IOException {
        // Both bounds are inclusive in between mode; otherwise only values strictly outside them
        // escape. Output is decimal: code point 233 becomes "&#233;".
        if (between ? codePoint >= below && codePoint <= above : codePoint < below || codePoint > above) {
            out.write("&#");
            out.write(Integer.toString(codePoint, 10));
            out.write(';');
            return true;
        }
        return false;
    }

}
