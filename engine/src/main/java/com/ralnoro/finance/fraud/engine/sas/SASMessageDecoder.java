/*
 * Matches replies to requests in order. The oldest task in the channel's pending queue receives
 * incoming bytes until its decode reports completion, and then its waiting thread is unparked.
 * When the channel is unregistered, every still-waiting thread is interrupted, which makes
 * Parkable.await return.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufInputStream;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;

import io.netty.channel.ChannelHandlerContext;

public class SASMessageDecoder extends MessageDecoder {

    protected final SASSocketChannel channel;
    protected SASTask pendingTask;

    public SASMessageDecoder(SASSocketChannel ch) {
        super(ch);
        this.channel = ch;
    }

    @Override
    public SASSocketChannel channel() {
        return this.channel;
    }

    @Override
    protected boolean decode(ByteBufInputStream istream) {
        SASTask task = this.pendingTask;
        if (task == null) {
            // No bytes means no reply has started, so no task is taken from the queue yet.
            if (istream.available() == 0)
                return false;
            task = this.pendingTask = (SASTask) channel.pendingQueue.remove();
        }

        if (task.decode(istream, socketChannel.codec)) {
            pendingTask = null;
            task.unpark();
            return true;
        }
        return false;
    }

    private void interrupt(SASTask task) {
        if (task != null) {
            Thread t = task.pendingThread;
            if (t != null)
                t.interrupt();
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        super.channelUnregistered(ctx);

        interrupt(pendingTask);
        this.pendingTask = null;
        // Drains repeatedly until a drain returns nothing, so tasks queued during the loop are
        // interrupted too.
        for (;;) {
            Object[] pending = this.channel.pendingQueue.drain();
            if (pending.length == 0)
                break;
            for (Object o : pending)
                interrupt((SASTask) o);
        }
    }
}
