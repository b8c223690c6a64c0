/*
 * Sends transactions over a Netty channel. When a reply is required, it blocks the caller until
 * ClientMessageDecoder completes the reply or the timeout elapses. Waiting transactions go into a
 * concurrent map keyed by themselves before they are written. The decoder reads that same map, so
 * it can look them up by key when the response arrives. If notifyInterrupt is set, closing the
 * channel interrupts every transaction still waiting.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SystemProperty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class ClientSocketChannel extends OSESocketChannel {
	private static final Logger logger = Logger.getLogger(ClientSocketChannel.class);

	/**
	 * Shared with ClientMessageDecoder, which removes each entry when its response starts
	 * decoding.
	 */
	final ConcurrentMap<ParkableTransaction, ParkableTransaction> pendingTransactions;

	/**
	 * When true, each write is flushed at once. Otherwise the bytes wait in Netty's outbound
	 * buffer until something flushes the channel.
	 */
	private final boolean flush;
	private final long timeoutNanos;

	public ClientSocketChannel(Channel channel, MessageCodec codec, long timeoutNanos, boolean flush, boolean notifyInterrupt) {
		super(codec, channel);
		this.timeoutNanos = timeoutNanos;
		this.flush = flush;
		this.pendingTransactions = new ConcurrentHashMap<>();
		if (notifyInterrupt) {
			// interrupt every waiting transaction once the channel closes
			channel.closeFuture().addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					for (ParkableTransaction txn : pendingTransactions.keySet()) {
						txn.interrupt();
					}
				}
			});
		}
	}

	@Override
	public void submit(Object o) throws InterruptedException {
		ParkableTransaction txn = (ParkableTransaction) o;
		boolean awaitReply = txn.responseRequired();
		if (awaitReply) {
			// Registration comes before the write. A fast reply could otherwise arrive before the
			// entry exists, and the decoder would reject it.
			txn.setPendingThread();
			ParkableTransaction prev = this.pendingTransactions.putIfAbsent(txn, txn);
			// Two transactions with equal ids cannot be pending at the same time. The second one
			// fails before anything is sent.
			if (prev != null) throw new ClientException("a pending transaction already exists with the transactionId in field " + SystemProperty.TRANSACTION_ID_FIELD.value + ": " + txn);
		}
		try {
			ChannelFuture f = flush ? channel.writeAndFlush(txn) : channel.write(txn);
			// await waits for the write to finish, and get rethrows the write's failure cause if
			// there is one.
			f.await().get();
			// Blocks this thread for up to timeoutNanos while the decoder fills the transaction
			// and unparks it.
			if (awaitReply) txn.parkThreadInterruptibly(this, timeoutNanos);
		} catch (Throwable e) {
			logger.debug("", e);
			// Conditional removal only drops this transaction's own entry. If the decoder already
			// took it, nothing changes.
			if (awaitReply) this.pendingTransactions.remove(txn, txn);
			throw new ClientException("", e);
		}
	}

	@Override
	public void close() {
		channel.close();
	}
}
