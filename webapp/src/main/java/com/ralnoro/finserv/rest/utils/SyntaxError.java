/*
 * Wraps a REST error and, on construction, parses a row, column and warning flag from its message.
 */
package com.ralnoro.finserv.rest.utils;

import com.ralnoro.commons.rest.links.Links;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxError extends com.ralnoro.commons.rest.util.Error {

    // Matches messages of the form "<word> <row>:<column> <text>"
    private static final Pattern ERROR_PATTERN = Pattern.compile("^([a-zA-Z]+)\\s+([0-9]+):([0-9]+)\\s+(.*)");

    private int row;
    private int column;
    private boolean warning = false;

    public SyntaxError(final int statusCode, final int errorCode, @NonNull final String message) {
        super(statusCode, errorCode, message, null, null, new Links());

        setRow(message);
    }

    /**
     * Sets only the row; column and warning stay as parsed.
     */
    public SyntaxError setRow(int row) {
        this.row = row;
        return this;
    }

    /**
     * For "error 12:5 WARNING unused" this sets row 12, column 5 and warning true; a non-matching
     * message changes nothing, leaving 0, 0 and false. Digit runs too long for an int make
     * Integer.valueOf throw NumberFormatException.
     */
    public SyntaxError setRow(String errorMsg) {
        Matcher m;
        if ((m = ERROR_PATTERN.matcher(errorMsg)).find()) {
            row = Integer.valueOf(m.group(2));
            column = Integer.valueOf(m.group(3));
            warning = m.group(4).startsWith("WARNING");
        }

        return this;
    }

    public int getRow() {
        return row;
    }

    public boolean getWarning() {
        return warning;
    }

}
