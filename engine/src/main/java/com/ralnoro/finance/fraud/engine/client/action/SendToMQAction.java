/*
 * Submits each transaction to an IBM MQ queue and, in send-and-reply mode, blocks the calling
 * thread while a reply is read back into the same transaction. The one-argument constructor uses a
 * prepared MessageQueue as given. The two-config constructor builds a WaitForReplyMessageQueue,
 * which sends on pooled channels and then reads the reply on a pooled reply connection, using the
 * transaction id bytes as both message and correlation ids. start must run before execute, because
 * it supplies the codec and id field that reply mode reads.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueue;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueChannel;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueConfig;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueException;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueInputStream;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SendToMQAction extends Action {
	
	private static final Logger logger = Logger.getLogger(SendToMQAction.class);

	private final MessageQueue messageQueue;
	
	/**
	 * Loaded unchanged into the get options of every reply read, together with replyTimeoutMillis
	 * as the wait interval.
	 */
	private int replyOptions = 8193;
	
	private int replyTimeoutMillis = 5000;

	@ConstructorProperties({"messageQueue"})
	public SendToMQAction(MessageQueue messageQueue) {
		this.messageQueue = messageQueue;
	}
	
	@ConstructorProperties({"sendQueueConfig", "replyQueueConfig"})
	public SendToMQAction(MessageQueueConfig messageQueueConfig, MessageQueueConfig replyQueueConfig) {
		this.messageQueue = new WaitForReplyMessageQueue(messageQueueConfig, replyQueueConfig);
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		if (messageQueue instanceof WaitForReplyMessageQueue) {
			// setup this messageQueue in Send And Reply Mode
			((WaitForReplyMessageQueue)messageQueue).codec = new MessageCodec(TransactionCodec.NAKED, ctx.getMessageApiEncoding());
			((WaitForReplyMessageQueue)messageQueue).field = ctx.getMessageApiEncoding().transactionIdentityField;
		}

		super.start(ctx);
		
		this.messageQueue.start(ctx);
	}
	
	public void setReplyOptions(int options) {
		this.replyOptions = options;
	}
	
	public void setReplyTimeoutMillis(int millis) {
		this.replyTimeoutMillis = millis;
	}
	
	@Override
	public void execute(Transaction txn) {
		try {
			// Any failure is logged and swallowed, so the caller carries on with a transaction
			// whose reply fields may be unset.
			messageQueue.submit(txn);
		} catch(Exception e) {
			logger.error("submit to "+messageQueue+" failed", e);
		}
	}

	@Override
	public void shutdown() {
		Services.shutdown(messageQueue);
	}
	
	/**
	 * Send and Wait for Reply Mode
	 */
	class WaitForReplyMessageQueue extends MessageQueue {
		
		private final Pool<MQReplyConnection> replyPool;
		MessageCodec codec;
		Field field;
		
		public WaitForReplyMessageQueue(MessageQueueConfig messageQueueConfig, final MessageQueueConfig replyQueueConf) {
			super(null, messageQueueConfig);

			// Each reply connection opens its own queue manager and reply queue; an MQException
			// there is rethrown unchecked.
			this.replyPool = new Pool<MQReplyConnection>(replyQueueConf.channelLimit, replyQueueConf.fairLock, replyQueueConf.concurrencyLevel, replyQueueConf.initialChannelCount) {
				@Override
				protected MQReplyConnection create() {
					try {
						MQQueueManager mgr = replyQueueConf.newQueueManager();
						MQQueue queue = mgr.accessQueue(replyQueueConf.queueName, replyQueueConf.options);
						return new MQReplyConnection(mgr, queue);
					}
					catch (MQException e) {
						throw new MessageQueueException(e);
					}
				}
			};
		}
		
		@Override
		public void start(StartContext ctx) throws Exception {
			super.start(ctx);
			replyPool.start();
		};
		
		@Override
		public void shutdown() {
			super.shutdown();
			replyPool.shutdown();
		}

		/**
		 * recycle turns true only after a clean send, so any exception, checked or not, discards
		 * the channel from the pool and shuts it down instead of reusing it.
		 */
		private void submit(Transaction txn, byte[] buf) throws MQException {
			MessageQueueChannel ch = channelPool.next();
			boolean recycle = false;
			try {
				ch.message.messageId = buf;
				ch.message.correlationId = buf;
				ch.submit(txn);
				recycle = true;
			}
			catch (IOException e) {
				throw new MessageQueueException(e);
			}
			finally {
				if (recycle) {
					channelPool.recycle(ch);
				}
				else {
					channelPool.discard(ch);
					Services.shutdown(ch);
				}
			}
		}

		private void awaitReply(ParkableTransaction txn, byte[] buf) throws MQException {
			boolean recycle = false;
			MQReplyConnection ch = replyPool.next();
			try {
				// The pooled message still holds the previous reply, so it is cleared before this
				// get's id bytes and options are loaded.
				ch.message.clearMessage();
				ch.message.messageId = buf;
				ch.message.correlationId = buf;
				ch.opts.options = replyOptions;
				ch.opts.waitInterval = replyTimeoutMillis;

				long t = System.nanoTime();
				ch.replyQueue.get(ch.message, ch.opts);
				// Records the time blocked in get; for example, a reply 12 ms later gives about
				// 12,000,000 ns. istream wraps the same message, so decode reads what get filled.
				txn.setParkedNanos(System.nanoTime()-t);
				codec.decode(ch.istream, txn);
				recycle = true;
			}
			catch (IOException e) {
				logger.error(e, e);
				throw new MessageQueueException(e);
			}
			finally {
				if (recycle) {
					replyPool.recycle(ch);
				}
				else {
					replyPool.discard(ch);
					ch.shutdown();
				}
			}
		}

		@Override
		public void submit(Transaction txn) throws MQException {
			byte[] buf = new byte[field.length];
			field.getByteArray(txn, buf, 0);

			submit(txn, buf);
			if (txn.responseRequired()) {
				// Only transactions that need a response wait, and they must be
				// ParkableTransaction instances for this cast.
				awaitReply((ParkableTransaction)txn, buf);
			}
		}
	}
	
	/**
	 * Holds one reply queue with a message, a stream over that message and get options, all reused
	 * on every get through this connection.
	 */
	private static final class MQReplyConnection {
		
		final MQQueueManager manager;
		final MQQueue replyQueue;
		final MQMessage message = new MQMessage();
		final MessageQueueInputStream istream = new MessageQueueInputStream(message);
		final MQGetMessageOptions opts = new MQGetMessageOptions();
		
		MQReplyConnection(MQQueueManager manager, MQQueue replyQueue) {
			this.manager = manager;
			this.replyQueue = replyQueue;
		}
		
		void shutdown() {
			try {
				// A failed disconnect is only logged, so discarding a broken connection never
				// throws.
				manager.disconnect();
			}
			catch (MQException e) {
				logger.info(this+" shutdown failed", e);
			}
		}
	}
}
