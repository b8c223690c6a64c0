package com.ralnoro.finance.fraud.engine.client.io;

import com.ralnoro.finance.fraud.transaction.MessageCodec;

/**
 * The base for channels that write transactions through a MessageQueueCodec.
 */
public abstract class OSEChannel {

    public MessageCodec codec;

    /**
     * The assert runs only when assertions are enabled; otherwise a null codec is stored as is.
     */
    protected OSEChannel(MessageCodec codec) {
        assert codec != null;
        this.codec = codec;
    }
    /**
     * Leaves codec null; subclasses using this constructor must set it before encoding.
     */
    protected OSEChannel() {
    }

    /**
     * Submits a transaction to be written on the connected channel.
     * 
     * @param transaction to be executed
     */
    public abstract void submit(Object transaction) throws InterruptedException;

    /**
     * Closes the channel.
     */
    public abstract void close();

    public abstract boolean isValid();
}
