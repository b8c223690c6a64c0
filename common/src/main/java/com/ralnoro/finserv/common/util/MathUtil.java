package com.ralnoro.finserv.common.util;

/**
 * General utilities for applying mathematics.                    
 */
public class MathUtil {
    
    // No instances are permitted.
    private MathUtil() { super(); }
    
    /** 
     * The greatest common factor of two positive longs. 
     * 
     * @param x
     * @param y
     * @return the positive integer that equally divides x and y.
     */
    public static final long gcm(long x, long y) {
        // Euclid's algorithm, e.g. gcm(12, 18) -> gcm(18, 12) -> gcm(12, 6) -> gcm(6, 0) = 6.
        // gcm(0, 0) is 0. With a negative input the result can be negative: gcm(4, -6) is -2.
        return (y == 0) ? x : gcm(y, x % y);
    }

    /** 
     * The fraction longs of two positive longs. 
     * 
     * @param x
     * @param y
     * @return An array of 2 elements containing a fraction of two longs.
     */
    public static final long[] fraction(long x, long y) {
        long[] ret = new long[2];
        long gcm = gcm(x, y);
        // gcm is 0 only when both inputs are 0. That case yields {0, 0} instead of dividing by
        // zero. Example: fraction(10, 100) uses gcm 10 and gives {1, 10}.
        ret[0] = (gcm == 0) ? 0 : x / gcm;
        ret[1] = (gcm == 0) ? 0 : y / gcm;

        return ret;
    }

    /** 
     * The fraction String of two positive longs. 
     * 
     * @param x
     * @param y
     * @return An fraction String of two longs: ex "1/10".
     */
    public static final String strFraction(long x, long y) {
        return strFraction(x, y, null);
    }

    /** 
     * The fraction String of two positive longs. 
     * 
     * @param x
     * @param y
     * @param delimeter A string that delimits the fraction items. ie: "/"
     * @return An fraction String of two longs: ex "1/10".
     */
    public static final String strFraction(long x, long y, String delimeter) {
        // A null delimiter means "/", so strFraction(10, 100) gives "1/10".
        delimeter = (delimeter == null) ? "/" : delimeter;

        long[] ret = fraction(x, y);
        return ret[0] + delimeter + ret[1];
    }

}
