package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.util.ConcurrentArrayQueue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * SAS Channel on top of a pipelined socket connection to a SAS process.
 */
public class SASSocketChannel extends OSESocketChannel {
    static private final Logger logger = Logger.getLogger(SASSocketChannel.class);
    final SocketSAS sas;
    /**
     * Ensures order of response blocks matches order of request blocks to
     * support pipelining.
     */
    final ConcurrentArrayQueue<Object> pendingQueue;
    /**
     * Synchronizes writes to the Socket so that the order of requests passed
     * to netty matches the order of tasks in the pendingQueue.
     */
    private final ReentrantLock writeLock;

    SASSocketChannel(SocketSAS sas, Channel channel) {
        super(sas.createMessageCodec(), channel);
        this.sas = sas;
        // Fairness of the write lock comes from configuration.
        this.writeLock = new ReentrantLock(sas.getConfig().pipelineWriteFairLock);
        // The queue is backed by an array of pipelineLength slots.
        SASTask[] p = new SASTask[sas.getConfig().pipelineLength];
        pendingQueue = new ConcurrentArrayQueue<Object>(p);
    }

    @Override
    public void submit(Object o) {
        submit(o, (int) TimeUnit.NANOSECONDS.toMillis(sas.getConfig().awaitReplyNanos));
    }

    @Override
    public void submit(Object o, int timeoutMillis) {
        SASTask t = (SASTask) o;
        long millis = System.currentTimeMillis();
        // Registered before the request is sent, so a reply that arrives before await is reached
        // can still find the waiting thread.
        t.setPendingThread();
        writeLock.lock();
        try {
            // Enqueue and write happen under one lock, so the queue order matches the order on the
            // wire and replies pair with tasks first in, first out.
            pendingQueue.add(t);
            channel.writeAndFlush(t);
        } finally {
            writeLock.unlock();
        }
        // Waits outside the lock so other threads can pipeline their requests meanwhile.
        t.await(this, TimeUnit.MILLISECONDS.toNanos(timeoutMillis));
        long elapsed = System.currentTimeMillis()-millis;
        logger.debug("response time: "+elapsed+"ms");
    }

    @Override
    public void close() {
        writeLock.lock();
        try {
            // Sends a four-byte zero after any request already written, since the lock is held;
            // the buffer grows past its initial capacity of 2.
            ByteBuf shutdownBuf = Unpooled.buffer(2);
            shutdownBuf.writeInt(0);
            channel.writeAndFlush(shutdownBuf);
            channel.close();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public String toString() {
        return channel.toString();
    }

}
