/*
 * Carries a REST error whose message may begin with a word, a row:column position and text. The
 * constructor parses that prefix into row, column and a warning flag.
 */
package com.ralnoro.finserv.rest.utils;

import com.ralnoro.commons.rest.links.Links;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * SyntaxError class extends the REST Error to include the row and column parsed from the message
 *
 */
public class SyntaxError extends com.ralnoro.commons.rest.util.Error
{
    // "<word> <row>:<column> <text>"
    private static final Pattern p = Pattern.compile("^([a-zA-Z]+)\\s+([0-9]+):([0-9]+)\\s+(.*)");
    private int row;
    private int column;
    private boolean warning = false;

    public SyntaxError(int statusCode, int errorCode, @NonNull String message)
    {
        super(statusCode, errorCode, message, null, null, new Links());
        // This runs after super, so the message is parsed once at construction. A message that
        // does not match the pattern leaves row and column at 0 and warning false.
        setRow(message);
    }

    public SyntaxError setRow(int row)
    {
       this.row = row;
       return this;
    }

    public SyntaxError setRow(String errorMsg)
    {
       Matcher m = p.matcher(errorMsg);
       if (m.find())
       {
           // For "Error 12:5 WARNING unused" this sets row 12, column 5 and warning true. A digit
           // run too long for an int makes Integer.valueOf throw NumberFormatException.
           row = Integer.valueOf(m.group(2));
           column = Integer.valueOf(m.group(3));
           warning = m.group(4).startsWith("WARNING");
       }

       return this;
    }

    public int getRow()
    {
        return row;
    }

    public boolean getWarning()
    {
        return warning;
    }
}
