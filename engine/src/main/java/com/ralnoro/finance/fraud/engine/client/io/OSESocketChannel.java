/*
 * Binds the channel base class to one Netty Channel and tracks whether it is still usable;
 * toString delegates to the Netty channel, so that channel must not be null.
 */
package com.ralnoro.finance.fraud.engine.client.io;

import com.ralnoro.finance.fraud.transaction.MessageCodec;

import io.netty.channel.Channel;

public abstract class OSESocketChannel extends OSEChannel {

    protected final Channel channel;

    /**
     * Volatile, so an invalidate on one thread is seen by others at once; nothing sets it back to
     * true.
     */
    private volatile boolean isValid = true;

    public OSESocketChannel(MessageCodec codec, Channel channel) {
        super(codec);
        this.channel = channel;
    }

    public final Channel channel() {
        return channel;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    public void invalidate() {
        isValid = false;
    }

    @Override
    public String toString() {
        return channel.toString();
    }
}
