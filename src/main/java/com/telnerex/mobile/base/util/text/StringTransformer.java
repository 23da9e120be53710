package com.telnerex.mobile.base.util.text;

/**
 * Escapes text for an XML 1.0 document or attribute value: the five markup characters become
 * entities, characters XML 1.0 does not allow are dropped and C1 controls become numeric entities.
 */
public class StringTransformer {

    private static final CharSequenceTranslator ESCAPE_XML10 = new CompositeTranslator(
            new LookupTranslator(
                    new String[]{"&", "&amp;"},
                    new String[]{"<", "&lt;"},
                    new String[]{">", "&gt;"},
                    new String[]{"\"", "&quot;"},
                    new String[]{"'", "&apos;"}),
            new LookupTranslator(disallowedControls()),
            NumericEntityEscaper.between(0x7f, 0x84),
            NumericEntityEscaper.between(0x86, 0x9f),
            new UnicodeUnpairedSurrogateRemover());

    private static String[][] disallowedControls() {
        String[][] table = new String[32 - 3 + 2][];
        int row = 0;
        for (char c = 0; c < 32; c++) {
            if (c != '\t' && c != '\n' && c != '\r') {
                table[row++] = new String[]{String.valueOf(c), ""};
            }
        }
        table[row++] = new String[]{"\ufffe", ""};
        table[row] = new String[]{"\uffff", ""};
        return table;
    }

    /**
     * Escapes text for XML 1.0; null stays null.
     */
    public static String transform(String text) {
        return ESCAPE_XML10.translate(text);
    }
}
