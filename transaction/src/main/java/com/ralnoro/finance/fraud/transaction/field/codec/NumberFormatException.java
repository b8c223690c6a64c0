/*
 * Subclass of java.lang.NumberFormatException whose message names the codec and the offending
 * text, with either its length or the failing index and character.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

public class NumberFormatException extends java.lang.NumberFormatException {
  private static final long serialVersionUID = 1L;
  
  NumberFormatException(FieldCodec codec, CharSequence text) {
    super(codec + " length=" + text.length() + " '" + text + "'");
  }
  
  NumberFormatException(FieldCodec codec, CharSequence text, int i) {
    super(codec + ", index=" + i + ", character='" + text.charAt(i) + "'" + ": '" + text + "'");
  }
}
