/*
 * Sends SAS tasks over a Netty channel and allows several requests in flight at once. submit
 * records the calling thread on the task, then under writeLock appends the task to pendingQueue
 * and writes it, so queue order matches write order. The caller then waits in await, outside the
 * lock, up to awaitReplyNanos. close writes a zero integer under the same lock, so it cannot
 * interleave with a request, and then closes the channel.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.util.ConcurrentArrayQueue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class SASSocketChannel extends OSESocketChannel {
	private static final Logger logger = Logger.getLogger(SASSocketChannel.class);

	final SocketSAS sas;
	final ConcurrentArrayQueue<Object> pendingQueue;
	private final ReentrantLock writeLock;

	SASSocketChannel(final SocketSAS sas, final Channel channel) {
		super(sas.createMessageCodec(), channel);
		this.sas = sas;
		// With pipelineWriteFairLock set, waiting submitters get the lock in arrival order.
		writeLock = new ReentrantLock(sas.getConfig().pipelineWriteFairLock);
		// pipelineLength sets the queue capacity, and so how many tasks can be pending.
		Object[] pendingArray = new SASTask[sas.getConfig().pipelineLength];
		pendingQueue = new ConcurrentArrayQueue<Object>(pendingArray);
	}

	@Override
	public void submit(Object o) {
		SASTask t = (SASTask) o;
		final long millis = System.currentTimeMillis();
		// Recorded before the write, so a reply arriving quickly still finds the thread to wake.
		t.setPendingThread();
		writeLock.lock();

		try {
			pendingQueue.add(t);
			channel.writeAndFlush(t);
		} finally {
			writeLock.unlock();
		}

		// Waiting outside the lock lets other threads pipeline their requests meanwhile.
		t.await(this, sas.getConfig().awaitReplyNanos);
		final long elapsed = System.currentTimeMillis() - millis;
		logger.debug("response time: " + elapsed + "ms");
	}

	@Override
	public void close() {
		writeLock.lock();
		try {
			final ByteBuf shutdownBuf = Unpooled.buffer(2);
			// A zero length is the shutdown signal, the same one the shared-memory channel sends.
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
