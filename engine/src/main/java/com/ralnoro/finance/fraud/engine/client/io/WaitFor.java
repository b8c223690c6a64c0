/*
 * Wait modes for a submit; pending is true only for ACK and REPLY.
 */
package com.ralnoro.finance.fraud.engine.client.io;

enum WaitFor {
    NONE(false), WRITE(false), ACK(true), REPLY(true);

    public final boolean pending;

    WaitFor(boolean acceptsPendingAck) {
        this.pending = acceptsPendingAck;
    }
}
