/*
 * Error subtype that keeps a row number taken from its message when the message starts with
 * letters, whitespace, then digits. For example, "Row 12: unexpected token" gives row 12;
 * otherwise row stays 0 unless the int setter is called.
 */
package com.ralnoro.finserv.rest.utils;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Error that carries the row number parsed from its message.
 */
public class SyntaxError extends Error {
    
    /**
     * Group 2 holds the digits.
     */
    private static final Pattern ROW_PATTERN = Pattern.compile("^([a-zA-Z]+)\\s+([0-9]+)(.*)");
    private int row;
    
    public SyntaxError(final int statusCode, final int errCode, @NonNull String message) {
        super(statusCode, errCode, message, null, null, new Links());
        setRow(message);
    }
    
    public SyntaxError setRow(final int row) {
        this.row = row;
        return this;
    }
    
    /**
     * When there is no match, the previous row value is kept.
     */
    public SyntaxError setRow(final String errorMsg) {
        Matcher matcher = ROW_PATTERN.matcher(errorMsg);
        if (matcher.find()){
            row = Integer.valueOf(matcher.group(2));
        }
        return this;
    }
    
    public int getRow() {
        return row;
    }
}
