package com.ralnoro.finserv.creditfraud.transactions;

/**
 * Base of the exceptions thrown when a transaction file holds a malformed transaction.
 */
public class TransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransactionException(String message) {
        super(message);
    }
}
