package com.telnerex.mobile.base.util.text;

import java.io.Writer;

/**
 * Translate and remove unicode's unpaired surrogates - which if they appear
 * malformed will have a negative impact on parsing
 */
public class UnicodeUnpairedSurrogateRemover extends CodePointTranslator {

      /**
       * Constructs a {@link UnicodeUnpairedSurrogateRemover} instance.
       */
      public UnicodeUnpairedSurrogateRemover() { }
  
      /**
       * Consumes any code point in the surrogate range without writing it.
       */
      @Override
      public boolean translateCodePoint(final int codepoint, final Writer out) {
          // codePointAt joins valid pairs into one value above the surrogate range, so only lone
          // surrogates land here; returning true drops them without writing.
          if ((codepoint >= Character.MIN_SURROGATE) && (codepoint <= Character.MAX_SURROGATE)){
              return true;
          }
  
          return false;
      }
}
