/*
 * Unchecked error for an unrecognised version string, which becomes both the message and the
 * version field.
 */
package com.ralnoro.finance.fraud.transaction;

public class NoSuchVersionException extends IllegalArgumentException
{
    private static final long serialVersionUID = 1L;
    public final String version;

    public NoSuchVersionException(String unknown)
    {
        super(unknown);
        this.version = unknown;
    }

}
