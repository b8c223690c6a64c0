/*
 * Stand-in for the vendor platform's com.ralnoro.text.SASFormat (not in the first commit, not
 * to be had): only the scientific-notation format "Ew.d" that the E field codec calls.
 */
package com.ralnoro.text;

import java.util.Locale;

public class SASFormat {
    private final int width;

    private SASFormat(int width) {
        this.width = width;
    }

    /** A format by name; only "Ew." and "Ew.d" are known. */
    public static SASFormat getInstance(String name) {
        if (!name.matches("E\\d+\\.\\d*")) {
            throw new IllegalArgumentException("unknown format " + name);
        }
        return new SASFormat(Integer.parseInt(name.substring(1, name.indexOf('.'))));
    }

    /** The value in scientific notation, right-aligned in the format's width. */
    public String format(double value) {
        // sign or blank, one digit, point, "E", exponent sign and two digits take 7 characters
        int digits = Math.max(0, width - 7);
        String text = String.format(Locale.ROOT, "%." + digits + "E", value);
        if (digits == 0) {
            text = text.replace(".", "");
        }
        while (text.length() < width) {
            text = " " + text;
        }
        return text;
    }
}
