package com.ralnoro.finserv.common.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a suite of general purpose debugging utility methods.               
 */
public final class DebugUtil {

    /**
     * Built with the default pattern and the default locale in effect when the class loads.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat();

    // no instances may be constructed
    private DebugUtil() {
        super();
    }

    /**
     * Prints the string representation of a Date
     * object to <code>System.out</code>.
     * 
     * @param date a <code>Date</code> object
     */
    public static void printDate(Date date) {
        printDate(date, System.out);
    }

    /**
     * Prints the string representation of a <code>Date</code>
     * object to an arbitrary output stream.
     * 
     * @param date a <code>Date</code> object
     * @param stream a <code>PrintStream</code> object
     */
    public static void printDate(Date date, PrintStream stream) {
        // A null date or a null stream prints nothing, with no error.
        if (null != date && null != stream) {
            final String str = DATE_FORMAT.format(date);
            stream.println(str);
        }
    }

    /**
     * Logs a representation of an int array
     * to the global logger at INFO level.
     * 
     * @param array the int array to print
     */
    public static void printIntArray(int[] array) {
        final StringBuffer buf = new StringBuffer();
        // The separator goes only between elements: {1, 2, 3} logs "1 ,2 ,3". An empty array logs
        // an empty string, and a null array throws NullPointerException.
        for (int i = 0; i < array.length; i++) {
            buf.append(array[i] + "");
            buf.append((i + 1 < array.length ? " ," : ""));
        }

        Logger.global.log(Level.INFO, buf.toString());
    }
}
