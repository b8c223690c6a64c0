package com.ralnoro.finance.fraud.engine.alert.meta;

import javax.annotation.CheckForNull;

/**
 * Confirmation state of a queue call result.
 */
public enum ResultType {
    Unconfirmed, // 0
    ConfirmedOK, // 1
    ConfirmedRisk; // 2

    /**
     * Maps an SQL result type code by its first letter: U, P or N.
     */
    @CheckForNull
    public static ResultType valueForSQL(String s) {
        if (s == null)
            return null;
        // Only the first character counts, case-insensitive, so "u" and "Unconfirmed" both map to
        // Unconfirmed. An empty string throws StringIndexOutOfBoundsException.
        char ch = Character.toUpperCase(s.charAt(0));
        if (ch == 'U')
            return Unconfirmed;
        if (ch == 'N')
            return ConfirmedRisk;
        if (ch == 'P')
            return ConfirmedOK;
        // Any other first letter is rejected rather than mapped to a default.
        throw new IllegalArgumentException(s);
    }
}
