/*
 * Failure raised by the message-queue code; the channel pool's create method throws it to carry an
 * MQException cause.
 */
package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

public class MessageQueueException extends TransactionExecutionException {
    private static final long serialVersionUID = 1L;
    public MessageQueueException(String msg) {
        super(msg);
    }
    public MessageQueueException(Throwable cause) {
        super(cause);
    }
    public MessageQueueException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
