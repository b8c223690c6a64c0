/*
 * Reads transactions from an IBM MQ request queue on several reader threads, decodes each into a
 * ServerTransaction and submits it for execution, and can send responses back on a reply queue
 * through pooled channels. start builds the codec and thread factory, so it must run before
 * enable. enable creates the reply pool, but only when a reply queue name is set, and starts the
 * readers. Each reader owns its own queue manager connection, and each pooled reply channel owns
 * another. disable and prepareToShutdown stop the readers, and shutdown closes the reply pool.
 */
package com.ralnoro.finance.fraud.engine;

import com.google.common.util.concurrent.RateLimiter;
import com.ibm.mq.MQC;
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
import com.ralnoro.finance.fraud.engine.meta.ProcessIndicator;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MQConnector extends Connector {
  private static final Logger logger = Logger.getLogger(MQConnector.class);

  private NamedThreadFactory readerThreadFactory;

  /** Contexts for the transactions of subclasses that build their own transaction factory. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected final com.ralnoro.finance.fraud.transaction.util.Factory<com.ralnoro.finance.fraud.transaction.TransactionContext> contextFactory =
      (com.ralnoro.finance.fraud.transaction.util.Factory) new com.ralnoro.finance.fraud.transaction.TransactionContext.Factory();

  /**
   * Null until enable runs, and it stays null when no reply queue name is configured; readers then
   * attach no client channel to transactions.
   */
  protected Pool<MQSubmitChannel> channelPool = null;

  private MessageAPIEncoding messageApiEncoding;

  protected MessageCodec codec;

  private MQTransactionReader[] runnables;

  protected final MQConnectorConfig config;
  /**
   * Request-queue connection settings; each reader and each reply channel opens its own queue
   * manager from these.
   */
  final MessageQueueConfig queueConfig;

  /**
   * When true, readers skip connecting in their constructors and connect from run instead, so
   * enable does not fail while the queue manager is unreachable.
   */
  private boolean pollMQAtStartup = false;

  public MQConnector() {
    config = new MQConnectorConfig();

    queueConfig = new MessageQueueConfig();
  }

  private MQQueueManager createQueueManager() throws MQException {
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

  @Override
  public void prepareToShutdown() {
    Services.shutdown(runnables);
    runnables = null;
  }

  @Override
  public synchronized void shutdown() {
    Services.shutdown(channelPool);
    channelPool = null;

    super.shutdown();
  }

  @Override
  public synchronized void start(ServerContext ctx) throws Exception {
    super.start(ctx);

    OSE ose = ctx.ose;

    this.messageApiEncoding = ose.messageApiEncoding;
    // Readers and reply channels both take this codec, which is why start has to run before
    // enable.
    this.codec = new MessageCodec(TransactionCodec.NAKED, messageApiEncoding);

    String nm = getName();
    ThreadGroup tg = new ThreadGroup(nm);
    this.readerThreadFactory = new NamedThreadFactory(nm, true, tg);
  }

  /**
   * Attached to each incoming transaction. On submit it borrows a reply channel from the pool,
   * points it at the original request MQMessage, and lets that channel send the response in the
   * same message object.
   */
  public class MQClientChannel extends OSEChannel {
    public final MQMessage mqMessage;

    public MQClientChannel(MQMessage msg) {
      this.mqMessage = msg;
    }

    @Override
    public void submit(Object message) throws InterruptedException {
      MQSubmitChannel channel = channelPool.next();
      channel.message = mqMessage;
      channel.submit(message);
    }

    @Override
    public void close() {}

    @Override
    public boolean isValid() {
      return true;
    }

  }

  /**
   * Pooled reply sender that owns one queue manager connection and the opened reply queue; after
   * each submit it returns itself to the pool, or discards itself after an MQ failure.
   */
  public class MQSubmitChannel extends OSEChannel implements Shutdownable {
    MQMessage message;
    private final MQQueueManager queueManager;
    private final MQQueue responseQueue;

    MQSubmitChannel(MessageCodec codec, MQQueueManager queueManager, MQQueue responseQueue) {
      super(codec);
      this.queueManager = queueManager;
      this.responseQueue = responseQueue;
    }

    @Override
    public void close() {
      try {
        if (queueManager != null) {
          queueManager.disconnect();
        }
      } catch (MQException e) {
        logger.warn("Could not disconnect queue manager cleanly", e);
      }
    }

    @Override
    public void submit(Object o) {
      final Transaction currentTransaction = (Transaction) o;
      // An encoding IOException still recycles the channel because its connection is untouched;
      // only an MQException, after which the connection is closed, leads to discarding.
      boolean recycleChannel = true;
      try {
        if (responseQueue == null) {
          throw new MessageQueueException("A response queue has not been configured for this connector");
        }
        // Wipes the request data from the reused MQMessage so the encoded response is the only
        // content sent.
        message.clearMessage();
        codec.transactionCodec.encode(new MessageQueueOutputStream(message), currentTransaction, MessageContent.CLIENT);
        responseQueue.put(message);
      } catch (IOException e) {
        throw new MessageQueueException("Error encountered returning response", e);
      } catch (MQException mqException) {
        // Dont recycle this channel since the queues closed.
        recycleChannel = false;
        this.close();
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
      this.close();
    }

    @Override
    public boolean isValid() {
      return queueManager.isConnected();
    }
  }

  /**
   * One reader loop per thread. Each reader holds its own queue manager and request queue and is
   * throttled to config.tpsLimit gets per second.
   */
  class MQTransactionReader implements Runnable, Shutdownable {
    private MQQueueManager queueManager = null;
    private MQQueue requestQueue = null;
    private final MessageCodec codec;
    boolean running = true;
    private final RateLimiter throttle;

    protected MQTransactionReader(MessageCodec codec) throws MQException {
      this.codec = codec;
      if (!pollMQAtStartup) {
        reconnect();
      }
      // The rate is read once here, so later changes to tpsLimit do not affect a reader that
      // already exists.
      this.throttle = RateLimiter.create(config.tpsLimit);
    }

    /**
     * A failure to disconnect the old manager is only logged so that a fresh connection is still
     * attempted; a failure to connect propagates to the caller.
     */
    private void reconnect() throws MQException {
      try {
        if (queueManager != null) {
          queueManager.disconnect();
        }
      } catch (MQException e) {
        logger.warn("Could not close queue manager cleanly", e);
      }
      queueManager = createQueueManager();
      requestQueue = queueManager.accessQueue(queueConfig.queueName, queueConfig.options);
    }

    protected void setClientChannel(ServerTransaction txn, MQMessage msg) {
      if (channelPool != null) {
        txn.clientChannel = new MQClientChannel(msg);
      }
    }

    @Override
    public void run() {
      int waitCounter = 0;
      int timeoutsBeforeLogging = 10;
      final int timeoutLoggingScaleFactor = config.waitLoggingBackoffFactor;
      while (this.running) {
        try {
          this.throttle.acquire();

          if (this.queueManager == null) {
            assert (pollMQAtStartup);
            reconnect();
          }

          MQMessage message = new MQMessage();
          MQGetMessageOptions mqOptions = new MQGetMessageOptions();
          mqOptions.options = MQC.MQGMO_WAIT | MQC.MQGMO_FAIL_IF_QUIESCING;
          // waitInterval is in seconds and the MQ wait interval in milliseconds, so the default 5
          // becomes 5000.
          mqOptions.waitInterval = config.waitInterval * 1000;

          requestQueue.get(message, mqOptions);

          // Any received message resets the timeout count and the logging threshold to the first
          // interval.
          waitCounter = 0;
          timeoutsBeforeLogging = 10;

          ServerTransaction txn = transactionFactory.next();

          // A false result becomes an exception; the Throwable handler below logs it and the loop
          // moves on to the next message.
          if (!codec.decode(new MessageQueueInputStream(message), txn)) {
            throw new TransactionExecutionException("Could not parse transaction");
          }
          this.setClientChannel(txn, message);

          // addSegmentIfMissing keeps an existing RRR segment, but its process indicator is
          // overwritten either way.
          if (!txn.hasSegment(SegmentType.SCC)) {
            txn.addSegmentIfMissing(SegmentType.RRR);
            txn.getMessageApiEncoding().rrrProcessInd.setString(txn, ProcessIndicator.RQ_OD_PR_SYNC.stringValue);
          }

          submitToExecutor(txn);
        } catch (MQException t) {
          // Reason code 2033: no message arrived within the wait interval
          if (!this.running) // If attempting to shut down handle error gracefully
          {
            continue;
          }
          if (t.reasonCode == 2033) {
            waitCounter++;

            // With factor 2 and a 5-second wait, the first log comes at 10 timeouts (50 seconds),
            // the next at 20 (100 seconds), then at 40 (200 seconds).
            if (waitCounter % timeoutsBeforeLogging == 0) {
              timeoutsBeforeLogging *= timeoutLoggingScaleFactor;
              // If multiplying wraps the threshold to zero or below, or the factor is under 1, the
              // threshold is pinned at Integer.MAX_VALUE, which also avoids a modulo by zero.
              if (timeoutsBeforeLogging < 1) {
                timeoutsBeforeLogging = Integer.MAX_VALUE;
              }
              if (logger.isInfoEnabled()) {
                logger.info("MQConnector has not received a message in " + (waitCounter * config.waitInterval) + " seconds.");
              }
            }
          } else {
            // A null manager means the failure came from the first connection attempt made in run,
            // so nothing is logged here for that case.
            if (queueManager != null) {
              logger.warn("Encountered an error in JMS, closing this channel", t);
            }

            // Retries until a connection succeeds or shutdown clears running, sleeping
            // failoverManagerPollIntervalMillis between attempts; an interrupt during the sleep is
            // swallowed.
            while (running) {
              try {
                reconnect();
                break;
              } catch (MQException e) {
                try {
                  Thread.sleep(queueConfig.failoverManagerPollIntervalMillis);
                } catch (InterruptedException e1) {
                  // ignore
                }
                if (!pollMQAtStartup) {
                  logger.warn("Encountered error connecting to queue manager", e);
                }
              }
            }
          }
        } catch (Throwable t) {
          // Any other failure, including decode and submission errors, is logged, and the loop
          // keeps reading.
          logger.warn("Encountered an unexpected exception", t);
        }
      }
    }

    @Override
    public void shutdown() {
      if (!this.running) {
        return;
      }

      // running is cleared before disconnecting so that the loop treats the resulting MQException
      // as shutdown and does not reconnect.
      this.running = false;
      try {
        if (this.queueManager != null) {
          this.queueManager.disconnect();
        }
      } catch (MQException e) {
        logger.warn("Could not close queue manager cleanly", e);
      }
    }

  }

  private Pool<MQSubmitChannel> createReplyChannelPool() {
    if (config.replyQueueName.isEmpty()) {
      return null;
    }

    // Each channel the pool creates opens its own queue manager and opens the reply queue with
    // replyQueueOptions; an MQ failure there is logged and rethrown unchecked.
    return new Pool<MQSubmitChannel>(config.channelLimit, config.fairLock, config.concurrencyLevel, config.initialChannelCount) {
      protected MQSubmitChannel create() {
        try {
          MQQueueManager queueManager = null;
          MQQueue responseQueue = null;
          if (!MQConnector.this.config.replyQueueName.isEmpty()) {
            queueManager = createQueueManager();
            responseQueue = queueManager.accessQueue(MQConnector.this.config.replyQueueName, MQConnector.this.config.replyQueueOptions);
          }
          return new MQSubmitChannel(codec, queueManager, responseQueue);
        } catch (MQException e) {
          logger.error("Could not get an MQQueue channel", e);
          throw new MessageQueueException("Could not get an MQQueue channel", e);
        }
      }
    };
  }

  MQTransactionReader createReader() throws MQException {
    return new MQTransactionReader(this.codec);
  }

  /**
   * Builds and starts the readers one at a time. If building one fails, the readers already
   * started are shut down and their threads leave the loop. With threadCount at its default of 0,
   * no reader runs.
   */
  MQTransactionReader[] startReaderThreads() {
    int cnt = config.threadCount;
    MQTransactionReader[] rv = new MQTransactionReader[cnt];

    for (int i = 0; i < cnt; ++i) {
      try {
        rv[i] = createReader();
      } catch (MQException e) {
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
    // The pool outlives disable, so a later enable reuses it while starting fresh readers.
    if (channelPool == null) {
      channelPool = createReplyChannelPool();
      // no pool is created when no reply queue is configured
      if (channelPool != null) {
        channelPool.start();
      }
    }
    runnables = startReaderThreads();
  }

  @Override
  public synchronized void disable() {
    // Only the readers stop here; reply channels stay open until shutdown.
    Services.shutdown(runnables);
    runnables = null;
  }

}
