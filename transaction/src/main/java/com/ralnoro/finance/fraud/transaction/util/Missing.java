/*
 * Holds a sentinel long bit pattern and the double with the same bits, and tests whether text
 * counts as missing.
 */
package com.ralnoro.finance.fraud.transaction.util;

public class Missing {

    public static final long longValue = 0xffff_fe00_0000_0000L;
    public static final double doubleValue = Double.longBitsToDouble(longValue);

    /**
     * True for empty or all-whitespace text, or a single '.' among whitespace: " . " is missing,
     * but ".." and "1" are not.
     */
    public static boolean isMissing(CharSequence text) {
        for (int i = 0, e = text.length(); i < e; i++) {
            char c = text.charAt(i);
            if (c <= ' ') {
                continue;
            }
            if (c != '.') {
                return false;
            }
            while (++i < e) {
                if (text.charAt(i) > ' ') {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

}
