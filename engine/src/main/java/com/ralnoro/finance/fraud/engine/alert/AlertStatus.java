/*
 * Alert status values; sqlLiteralValue wraps the name in single quotes, so CLOSED gives 'CLOSED'.
 */
package com.ralnoro.finance.fraud.engine.alert;

/**
 * Alert statuses.
 */
public enum AlertStatus {
    ACTIVE, CHECKOUT, CLOSED;

    public final String sqlLiteralValue;

    private AlertStatus() {
        sqlLiteralValue = "'" + name() + "'";
    }
}
