package com.ralnoro.finserv.creditfraud.rules.expression;

/**
 * Exception class for usage with expressions.
 *
 */
public class ExpressionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construct an expression exception,
     * @param msg The message to create
     */
    public ExpressionException(String msg) {
        super(msg);
    }
    
    /**
     * Construct an expression exception,
     * @param msg The message to create
     * @param th The nested exception
     */
    public ExpressionException(String msg, Throwable th) {
        super(msg, th);
    }
    
    /**
     * Construct an expression exception,
     * @param th The nested exception
     */
    public ExpressionException(Throwable th) {
        super(th);
    }
}
