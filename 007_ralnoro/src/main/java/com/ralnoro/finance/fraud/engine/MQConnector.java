/*
 * Reads transactions from an IBM MQ request queue on several reader threads, decodes each into a
 * pooled ServerTransaction and submits it to the engine executor. Replies go through a pool of
 * MQSubmitChannel objects, each owning its own queue manager connection and response queue. start
 * must run first, since it builds the codec and thread factory; enable then builds the reply pool
 * and starts the readers, and disable stops the readers before closing the pool. Each transaction
 * carries an MQClientChannel holding its request message, which borrows a submit channel only when
 * the reply is sent.
 */
package com.ralnoro.finance.fraud.engine;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueConfig;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueException;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueInputStream;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueOutputStream;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MQConnector extends Connector {

	static final Logger logger = Logger.getLogger(MQConnector.class);

	/**
	 * Created in start; startReaderThreads uses it, so enable fails if start has not run.
	 */
	private NamedThreadFactory readerThreadFactory;
	/**
	 * A pool of reply channels, used to send responses back to clients.
	 * Null when no reply queue name is configured.
	 */
	protected Pool<MQSubmitChannel> channelPool = null;

    private MessageAPIEncoding messageApiEncoding;
    protected MessageCodec codec;

	private MQTransactionReader[] runnables;
	protected final MQConnectorConfig config;
	final MessageQueueConfig queueConfig;

	/**
	 * When true, readers connect lazily inside run and keep retrying silently until the queue
	 * manager is reachable.
	 */
	private boolean pollMQAtStartup = false;

	public MQConnector() {
		config = new MQConnectorConfig();
		queueConfig = new MessageQueueConfig();
	}

	/**
	 * Creates a new message queue manager from the queue configuration.
	 *
	 * @return connected queue manager
	 * @throws MQException
	 *             on errors connecting to the queue manager
	 */
	private MQQueueManager createQueueManager() throws MQException {
		// Each call opens a separate connection; every reader and every reply channel gets its
		// own.
		return queueConfig.newQueueManager();
	}

	public MQConnectorConfig getConfig() {
		return config;
	}

	public MessageQueueConfig getMessageQueueConfig() {
		return queueConfig;
	}

	public void setPollMQAtStartup(boolean pollMQAtStartup) {
		this.pollMQAtStartup = pollMQAtStartup;
	}

	public void prepareToShutdown() {
		// Setting each reader's running flag false and disconnecting makes a blocked get fail, and
		// that failure is then ignored, so the reader loops exit.
		Services.shutdown(runnables);
		runnables = null;
	}

	public synchronized void shutdown() {
		Services.shutdown(channelPool);
		// Nulling the pool makes later setClientChannel calls attach no reply channel.
		channelPool = null;
		super.shutdown();
	}

	@Override
	public synchronized void start(ServerContext ctx) throws Exception {
		super.start(ctx);
        OSE ose = ctx.ose;
        messageApiEncoding = ose.messageApiEncoding;
        this.codec = new MessageCodec(TransactionCodec.NAKED, messageApiEncoding);
        
		String nm = getName();
		ThreadGroup tg = new ThreadGroup(nm);
		readerThreadFactory = new NamedThreadFactory(nm, true, tg);
	}

	/**
	 * A mq client channel that keeps track of the incoming message to be
	 * replied to.
	 */
	private class MQClientChannel extends OSEChannel {

		private final MQMessage mqMessage;

		private MQClientChannel(MQMessage msg) {
			this.mqMessage = msg;
		}

		public void submit(Object message) throws InterruptedException {
			// No recycle here; MQSubmitChannel.submit returns itself to the pool in its finally
			// block.
			MQSubmitChannel channel = channelPool.next();
			// The request message object is reused as the reply: submit clears it and encodes the
			// response into it.
			channel.message = mqMessage;
			channel.submit(message);
		}

		public void close() {
		}

		public boolean isValid() {
			return true;
		}
	}

	class MQSubmitChannel extends OSEChannel implements Shutdownable {
		MQMessage message;
		// The queue manager must remain open as long as the queue
		private final MQQueueManager queueManager;
		private final MQQueue responseQueue;

		private MQSubmitChannel(MessageCodec codec, MQQueueManager queueManager, MQQueue responseQueue) {
			super(codec);
			this.queueManager = queueManager;
			this.responseQueue = responseQueue;
		}

		public void close() {
			try {
				if (queueManager != null) {
					this.queueManager.disconnect();
				}
			} catch (MQException e) {
				logger.warn("Could not disconnect queue manager cleanly", e);
			}
		}

		public void submit(Object o) {
			Transaction currentTransaction = (Transaction) o;
			// Encoding errors keep the channel; MQ errors close its connection and discard it so
			// the pool does not hand out a broken one.
			boolean recycleChannel = true;
			try {
				if (responseQueue == null) {
					throw new MessageQueueException("A response queue has not been configured for this connector");
				}
				message.clearMessage();
				codec.transactionCodec.encode(new MessageQueueOutputStream(message), currentTransaction, replyMessageContent);
				responseQueue.put(message);
			} catch (IOException e) {
				throw new MessageQueueException("Error encountered returning response", e);
			} catch (MQException mqException) {
				recycleChannel = false;
				close();
				throw new MessageQueueException("Error encountered returning response", mqException);
			} finally {
				if (recycleChannel) {
					channelPool.recycle(this);
				} else {
					channelPool.discard(this);
				}
			}
		}

		@Override
		public void shutdown() {
			close();

		}

		@Override
		public boolean isValid() {
			// Validity follows the live connection state of this channel's queue manager.
			return queueManager.isConnected();
		}
	}

	class MQTransactionReader implements Runnable, Shutdownable {

		private MQQueueManager queueManager = null;
		private MQQueue requestQueue = null;
		private final MessageCodec codec;
		/**
		 * Cleared by shutdown; the loop and its error handling read it to tell a deliberate
		 * disconnect from a real failure.
		 */
		boolean running = true;

		protected MQTransactionReader(MessageCodec codec) throws MQException {
		    this.codec = codec;
			// Eager connection makes startReaderThreads fail at enable time when the queue cannot
			// be opened.
			if (!pollMQAtStartup) {
				reconnect();
			}
		}

		/**
		 * The old connection is dropped first; a failed disconnect is only logged so a new
		 * connection is still attempted.
		 */
		private void reconnect() throws MQException {
			try {
				if (queueManager != null) {
					queueManager.disconnect();
				}
			} catch (MQException e) {
				logger.warn("Could not close queue manager cleanly", e);
			}
			this.queueManager = createQueueManager();
			this.requestQueue = queueManager.accessQueue(queueConfig.queueName, queueConfig.options);
		}

		protected void setClientChannel(ServerTransaction txn, final MQMessage msg) {
			if (channelPool != null) {
				txn.clientChannel = new MQClientChannel(msg);
			}
		}
		
		public void run() {	
			// Backoff example with waitInterval 5 and factor 2: a log at 10 timeouts (50 s),
			// threshold becomes 20, next log at 20 (100 s), then 40 (200 s); a factor of 1 logs
			// every 10 timeouts.
			int waitCounter = 0;
			int timeoutsBeforeLogging = 10;
			int timeoutLoggingScaleFactor = config.waitLoggingBackoffFactor;
			while (running) {
				try {
					throttle.acquire();
					if (queueManager == null) {
						assert pollMQAtStartup;
						reconnect();
					}
					MQMessage message = new MQMessage();
					MQGetMessageOptions mqOptions = new MQGetMessageOptions();
					// MQGMO_WAIT | MQGMO_FAIL_IF_QUIESCING
					mqOptions.options = 8193;
					// waitInterval is in seconds; the MQ wait interval is in milliseconds.
					mqOptions.waitInterval = config.waitInterval * 1000;
					requestQueue.get(message, mqOptions);
					// A received message resets the idle count and the logging threshold.
					waitCounter = 0;
					timeoutsBeforeLogging = 10;
					ServerTransaction txn = (ServerTransaction) transactionFactory.next();

					// A decode failure is thrown and caught by the Throwable handler below, so it
					// is logged and the loop carries on.
					if (!codec.decode(new MessageQueueInputStream(message), txn)) {
						throw new TransactionExecutionException("Could not parse transaction");
					}

					// A reply channel is attached only when a reply pool exists.
					setClientChannel(txn, message);
					ose.submitToExecutor(txn);

				} catch (MQException t) {
					if (running) {
						// MQRC_NO_MSG_AVAILABLE
						if ((t.reasonCode == 2033)) {
							// This just means we've waited for
							// wait_interval seconds with no
							// message, just loop around
							waitCounter++;
							if ((waitCounter % timeoutsBeforeLogging) == 0) {
								// Recalc the next point in time we
								// will log, according to a
								// logarithmic scale
								timeoutsBeforeLogging *= timeoutLoggingScaleFactor;
								// Multiplying can wrap to a negative value; clamping to
								// Integer.MAX_VALUE keeps the modulo test valid and makes further
								// logs practically stop.
								if (timeoutsBeforeLogging < 1) { // Integer overflow check
									timeoutsBeforeLogging = Integer.MAX_VALUE;
								}
								// OK, if it has been timeoutsBeforeLogging * wait_interval,
								// we have been waiting a significant
								// amount of time, so log
								if (logger.isInfoEnabled()) {
									// The reported time is the timeout count times waitInterval,
									// not a measured duration.
									logger.info("MQConnector has not received a message in "
											+ (waitCounter * config.waitInterval) + " seconds.");
								}
							}
							continue;
						} else {
							// We've received some sort of error, so
							// log the exception, and try to open the
							// connection again
							if (queueManager != null) {
								// Only log when a connection had been established
								logger.warn("Encountered an error in JMS, closing this channel", t);
							}
							// Retries until a connection succeeds or shutdown clears running,
							// pausing failoverManagerPollIntervalMillis between tries; an
							// interrupted sleep just moves on to the next attempt.
							while (running) {
								try {
									reconnect();
									break;
								} catch (MQException e) {
									try {
										Thread.sleep(queueConfig.failoverManagerPollIntervalMillis);
									} catch (InterruptedException e1) {
									}
									// Just log the error message if not at startup
									if (!pollMQAtStartup) {
										logger.warn("Encountered error connecting to queue manager", e);
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					// Any other error, including parse failures, is logged and the reader keeps
					// polling.
					logger.warn("Encountered an unexpected exception", t);
				}
			}
		}

		public void shutdown() {
			// Repeat calls do nothing, so prepareToShutdown and cleanup after a failed start can
			// both call it.
			if (!running) {
				return;
			} else {
				// If running is set to false, we ignore the next
				// exception
				running = false;
			}
			try {
				if (queueManager != null) {
					queueManager.disconnect();
				}
			} catch (MQException e) {
				logger.warn("Could not close queue manager cleanly", e);
			}
		}
	}

	/**
	 * Build a pool of mq reply channels.
	 */
	private Pool<MQSubmitChannel> createReplyChannelPool() {
		// An empty name turns replies off entirely: the pool is null and transactions get no
		// client channel.
		if (config.replyQueueName.isEmpty()) {
			return null;
		}

		return new Pool<MQSubmitChannel>(config.channelLimit,
				config.fairLock, config.concurrencyLevel,
				config.initialChannelCount) {
			@Override
			protected MQSubmitChannel create() {
				try {
					MQQueueManager queueManager = null;
					MQQueue responseQueue = null;
					if (!config.replyQueueName.isEmpty()) {
						queueManager = createQueueManager();
						responseQueue = queueManager.accessQueue(config.replyQueueName, config.replyQueueOptions);
					}
					// Uses the connector's codec, so channels can only be created after start.
					return new MQSubmitChannel(codec, queueManager, responseQueue);
				} catch (MQException e) {
					logger.error("Could not get an MQQueue channel", e);
					// Connection failures surface to the pool caller as an unchecked
					// MessageQueueException.
					throw new MessageQueueException("Could not get an MQQueue channel", e);
				}
			}
		};
	}

	MQTransactionReader createReader() throws MQException {
		return new MQTransactionReader(codec);
	}

	MQTransactionReader[] startReaderThreads() {
		// threadCount has no default, so an unset value of 0 starts no readers.
		int cnt = config.threadCount;
		MQTransactionReader[] rv = new MQTransactionReader[cnt];
		for (int i = 0; i < cnt; i++) {
			try {
				rv[i] = createReader();
			} catch (MQException e) {
				// Readers built so far are shut down before rethrowing; their threads were already
				// started and exit once running is false.
				for (int j = 0; j < i; ++j) {
					rv[j].shutdown();
				}
				logger.error("Could not initialize MQConnector", e);
				throw new MessageQueueException("Could not initialize MQConnector", e);
			}
			readerThreadFactory.newThread(rv[i]).start();
		}
		return rv;
	}

	@Override
	public synchronized void enable() {
		// The pool is built before the readers so the first decoded transactions can already get a
		// reply channel.
		channelPool = createReplyChannelPool();
		if (channelPool != null) {
			channelPool.start();
		}
		runnables = startReaderThreads();
	}

	@Override
	public synchronized void disable() {
		// Readers stop first so none hands a reply channel to a transaction while the pool is
		// being shut down.
		prepareToShutdown();
		shutdown();
	}
}
