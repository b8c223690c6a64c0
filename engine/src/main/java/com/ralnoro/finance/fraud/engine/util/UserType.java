package com.ralnoro.finance.fraud.engine.util;

/**
 * The kinds of users whose credentials are held by a credentials store.
 */
public enum UserType {
    /**
     * Ordinals index the credential array in OmrCredentialsStore, so reordering changes the slots.
     */
    JMX, MEH, SOR, SSL, TDR, JMS
}
