/*
 * Prints lines stamped with the time of day to milliseconds, to standard output only when the
 * caller passes true, and error lines to standard error every time.
 */
package com.ralnoro.finserv.common.ags.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Funnel for optional log activity
 */
public class Tracer {
    private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");

    public static void log(String line, boolean showMessage) {
        if (showMessage) {
            System.out.println(formatter.format(new Date()) + " " + line);
        }
    }

    public static void err(String line) {
        System.err.println(formatter.format(new Date()) + " ERROR: " + line);
    }

    public static void log(String line, Object obj, int len, boolean showMessage) {
        log(line, obj, 0, len, showMessage);
    }

    public static void log(String line, Object obj, int offset, int len, boolean showMessages) {
        // The dump is built even when showMessages is false, and it is appended straight after the
        // text with no separator.
        String hexDump = StringUtils.toHex(obj, offset, len);
        line+=hexDump;

        log(line, showMessages);
    }
}
