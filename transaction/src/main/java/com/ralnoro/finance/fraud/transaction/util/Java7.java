package com.ralnoro.finance.fraud.transaction.util;

/**
 * Annotates Java 7 features.
 *
 */
public @interface Java7 {
}
