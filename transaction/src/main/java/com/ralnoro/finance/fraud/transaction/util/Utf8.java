/*
 * Provides the UTF-8 charset and the single-byte encodings of a few ASCII punctuation characters.
 */
package com.ralnoro.finance.fraud.transaction.util;

import java.nio.charset.Charset;

/**
 * UTF-8 constants
 * 
 */
public class Utf8 {

    /**
     * UTF-8
     */
    public static final Charset charset = Charset.forName("UTF-8");

    /**
     * Static fields initialize in order, so charset must stay above these constants or byteFor
     * fails.
     */
    public static final byte space = byteFor(" ");

    public static final byte doubleQuote = byteFor("\"");

    public static final byte colon = byteFor(":");

    public static final byte comma = byteFor(",");

    public static final byte openBrace = byteFor("{");
    
    public static final byte closeBrace = byteFor("}");

    private static byte byteFor(String ch) {
        // The asserts pass only a one-char string whose UTF-8 form is one byte.
        assert ch.length() == 1;
        byte[] bytes = ch.getBytes(charset);
        assert bytes.length == 1;
        return bytes[0];
    }
}
