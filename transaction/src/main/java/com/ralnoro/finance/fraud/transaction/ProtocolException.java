/*
 * Unchecked base for protocol errors. IllegalFieldValue and NoSuchSegmentException extend it, so
 * callers can catch the narrower or the general case.
 */
package com.ralnoro.finance.fraud.transaction;

public class ProtocolException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProtocolException(final String msg)
    {
        super(msg);
    }

    public static class IllegalFieldValue extends ProtocolException
    {
        private static final long serialVersionUID = 1L;

        public IllegalFieldValue(final String msg)
        {
            super(msg);
        }
    }
}
