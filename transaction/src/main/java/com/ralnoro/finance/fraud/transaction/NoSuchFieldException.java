/*
 * Unchecked error for a field name that cannot be resolved. The name is kept in fieldName, and the
 * two-argument form uses a separate message.
 */
package com.ralnoro.finance.fraud.transaction;

public class NoSuchFieldException extends IllegalArgumentException
{

    private static final long serialVersionUID = 1L;
    public final String fieldName;

    public NoSuchFieldException(String fieldName)
    {
        super(fieldName);
        this.fieldName = fieldName;
    }

    public NoSuchFieldException(String fieldName, String message)
    {
        super(message);
        this.fieldName = fieldName;
    }

}
