/*
 * Runs a socket server that SAS workers connect back to, either external processes it launches
 * with the listen port in their environment or in-process loopback clients, and hands out those
 * connections for scoring. Each connection that is active when it registers is placed on a bounded
 * blocking queue pipelineLength times, spread among existing entries, so several requests can be
 * in flight per connection. Callers poll a channel, submit a task and put the channel back; close
 * events and invalid channels take it out. start must run before submissions: it builds the queue,
 * opens the listener, launches workers and, when configured, waits for the first connection to
 * fetch the SAS metadata that codecs and redeploy depend on.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.io.IOThreadFactory;
import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.PipelineLogger;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.io.socket.ServerChannelInitializer;
import com.ralnoro.finance.fraud.engine.io.socket.SocketServer;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.sas.meta.SORMetadata;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SocketSAS extends SocketServer implements SAS {

	private static final Logger logger = Logger.getLogger(SocketSAS.class);
	/**
	 * Started SAS processes.
	 */
	protected final ConcurrentSet<Process> processes;
	/**
	 * My metadata.
	 */
	private SASMetadata metadata;
	/**
	 * The queue of available channels. A channel is taken from the queue to
	 * submit a task and added back when done. Each channel appears in the
	 * queue up to pipelineLength times.
	 */
	protected BlockingQueue<OSESocketChannel> availableChannels;
	/**
	 * A thread-safe set of valid, and available, channels.
	 */
	private final ConcurrentHashMap<OSESocketChannel, OSESocketChannel> validChannels = new ConcurrentHashMap<OSESocketChannel, OSESocketChannel>();
	/**
	 * A thread-safe collection of channels that are desired to be used during a SubmitAll task
	 */
	private final ConcurrentHashMap<OSESocketChannel, OSESocketChannel> desiredChannels = new ConcurrentHashMap<OSESocketChannel, OSESocketChannel>();
	/**
	 * Indicates whether we are in the middle of a submitAll task.
	 */
	private volatile boolean submitAllInProcess = false;
	/**
	 * Thread running the current submitAll; the queue's poll lets only this thread keep a channel
	 * that submitAll still needs.
	 */
	private volatile Thread submitAllThread;

	@Override
	public void clusterRoleChanged(Cluster.Role newRole, Cluster.Member leader) {
	}
	
	/**
	 * The available-channel queue is built later by start or the copy constructor, because its
	 * capacity and fairness come from config that can still be changed through getConfig.
	 */
	public SocketSAS() {
		super(new SocketSASConfig());
		this.processes = new ConcurrentSet<Process>();
	}
	/**
	 * Sends one SubmitAllTask to every valid channel, one channel at a time, while holding this
	 * object's lock so only one submitAll runs at once. Each channel is taken through
	 * AllChannelIterator, used with a wait of submitAllTimeoutMillis, and returned to the queue in
	 * the finally even if the task threw.
	 */
	@Override
	public synchronized void submitAll(ServerTransaction txn) throws InterruptedException {
		SubmitAllTaskException exceptionOccured = null;
		try {
			// While set, other threads put desired channels back on the queue
			submitAllInProcess = true;
			submitAllThread = Thread.currentThread();
			// The iterator can return null once every desired channel has been dropped as invalid,
			// hence the check; a SASTimeoutException from it leaves the loop.
			for (OSESocketChannel channel : getAllChannels()) {
				if (channel != null) {
					try {
						SubmitAllTask task = new SubmitAllTask(this, txn);
						channel.submit(task, getConfig().submitAllTimeoutMillis);
						// getTaskException is given the exception collected so far and its result
						// replaces it, so failures across channels end up as one exception.
						exceptionOccured = task.getTaskException(exceptionOccured);
					} catch (Throwable t) {
						logger.warn("Unexpected error when submitting submitAll task", t);
						exceptionOccured = new SubmitAllTaskException();
					} finally {
						availableChannels.add(channel);
					}
				}
			}
		} finally {
			// Cleared before any throw so other threads stop re-queuing desired channels; a stored
			// SubmitAllTaskException thrown here takes the place of any exception already leaving
			// the loop.
			submitAllInProcess = false;
			submitAllThread = null;
			if (exceptionOccured != null) {
				throw exceptionOccured;
			}
		}
	}
	/**
	 * A utility class to iterate over all channels.
	 * 
	 * This class provides an iterator used for preempting all of the channels
	 * and sending something to all of the channels. 
	 */
	private class AllChannelIterator implements Iterable<OSESocketChannel> {
		
		/**
		 * Snapshots the currently valid channels as the set still to visit; poll removes a channel
		 * from this set when it turns out invalid, which is how iteration can end early.
		 */
		AllChannelIterator() {
			assert submitAllInProcess;
			desiredChannels.clear();
			desiredChannels.putAll(validChannels);
		}
		@Override
		public Iterator<OSESocketChannel> iterator() {
			return new Iterator<OSESocketChannel>() {
				@Override
				public boolean hasNext() {
					return desiredChannels.size() > 0;
				}
				@Override
				public OSESocketChannel next() {
					// Counts poll timeouts within this call; each getAvailableChannel waits
					// awaitSASChannelNanos, and the sixth timeout is rethrown. An interrupt is
					// only logged and the wait resumes.
					int timeout = 0;
					while (desiredChannels.size() > 0) {
						try {
							OSESocketChannel channel = getAvailableChannel();
							// Only a channel still in the desired set is taken, and removing it
							// marks it visited. Any other channel, including another pipeline copy
							// of one already visited, goes straight back on the queue.
							if (desiredChannels.remove(channel) != null) {
								return channel;
							}
							availableChannels.add(channel);
							continue;
						} catch (SASTimeoutException e) {
							if (++timeout > 5) {
								throw e;
							}
						} catch (InterruptedException e) {
							logger.warn("Unexpected exception while getting channel", e);
						}
					}
					// Reached when the desired set empties while waiting, for example when its
					// last channel closed; submitAll skips the null.
					return null;
				}
				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}
	private Iterable<OSESocketChannel> getAllChannels() {
		return new AllChannelIterator();
	}

	/**
	 * Constructs the available channels queue.
	 */
	private ArrayBlockingQueue<OSESocketChannel> constructAvailableChannels() {
		SocketSASConfig cfg = getConfig();
		// Each channel is queued pipelineLength times for up to channelLimit channels, e.g. 8
		// channels × 3 = 24 slots.
		int capacity = cfg.channelLimit * cfg.pipelineLength;
		
		/*
		 * add() only queues valid channels and records them as valid.
		 * poll() skips invalid channels, dropping them from validChannels and
		 * desiredChannels. While a submitAll task is running, other threads
		 * put the channels it wants back on the queue and poll again.
		 */
		return new ArrayBlockingQueue<OSESocketChannel>(
			capacity, 
			cfg.fair) {

			private static final long serialVersionUID = 1L;
			/**
			 * Adds the channel only if it is still valid.
			 */
			@Override
			public boolean add(OSESocketChannel ch) {
				// Invalid channels are dropped, yet true is still returned, so callers returning a
				// channel never need to check the result.
				if (ch.isValid()) {
					super.add(ch);
					validChannels.put(ch, ch);
				}
				return true;
			}
			
			/**
			 * Loops through polling until it finds a valid channel.
			 */
			@Override
			public OSESocketChannel poll(long timeout, TimeUnit unit) throws InterruptedException {
				// Loops while hasRegisteredChannels() holds; each retry waits up to the full
				// timeout again, so the total wait can exceed it.
				while (hasRegisteredChannels()) {
					OSESocketChannel rv = super.poll(timeout, unit);
					if (rv == null) {
						return null;
					}
					// During submitAll, any other thread that gets a channel submitAll still wants
					// re-queues it and polls again, so the submitAll thread can reach it.
					if (submitAllInProcess 
						&& desiredChannels.contains(rv) 
						&& Thread.currentThread() != submitAllThread) {
						// Since we're in the middle of a submitAll task, we
						// want to try again
						add(rv);
						continue;
					}
					// An invalid channel is not returned; it is dropped from both tracking maps so
					// AllChannelIterator stops waiting for it, and polling continues.
					if (rv.isValid()) {
						return rv;
					}
					// Channel turned out to be invalid, remove it from memory
					validChannels.remove(rv);
					desiredChannels.remove(rv);
				}
				return null;
			}

			@Override
			public boolean remove(Object ch) {
				// ArrayBlockingQueue.remove takes out only one occurrence, so other pipeline
				// copies of a closed channel stay queued until poll finds them invalid.
				validChannels.remove(ch);
				desiredChannels.remove(ch);
				return super.remove(ch);
			}
			
		};
	}
	
	@Override
    public void accept(Stat.Visitor visitor) {
    }
	
	public SocketSASConfig getConfig() { return (SocketSASConfig) config; }

	/**
	 * Copy for redeploy: shares metadata, thread group, database and SOR metadata with the old
	 * instance but gets its own process set and a new, empty channel queue.
	 */
	protected SocketSAS(SocketSAS that) {
		super(that);
		this.metadata = that.metadata;
		this.threadGroup = that.threadGroup;
		this.database = that.database;
		this.processes = new ConcurrentSet<Process>();
		this.availableChannels = constructAvailableChannels();
		this.sorMeta = that.sorMeta;
	}

	private SORMetadata sorMeta;
	private ThreadGroup threadGroup;
	private volatile NioEventLoopGroup loopbackGroup;
	protected MEHDatabase database;
	
	@Override
	protected void startListenChannel(Class<?> channelType) {
		// Event loop groups are created only when config lacks them, and their threads join
		// threadGroup, so start must set threadGroup first. The listen group has one thread, the
		// IO group threadCount threads.
		if (config.listenEventLoopGroup == null) {
			IOThreadFactory named = new IOThreadFactory(config.name + " Listen", true, threadGroup);
			config.listenEventLoopGroup = new NioEventLoopGroup(1, named);
		}
		if (config.clientEventLoopGroup == null) {
			IOThreadFactory named = new IOThreadFactory(config.name + " IO", false, threadGroup);
			config.clientEventLoopGroup = new NioEventLoopGroup(config.threadCount, named);
		}
		super.startListenChannel(channelType);
	}

	@Override 
	public void start(ServerContext ctx) throws Exception {
		this.database = ctx.ose.meh.database;
		SocketSASConfig c = getConfig();
		this.threadGroup = new ThreadGroup(config.name);
        // The queue must exist before listening starts, because channels that register are
        // published into it at once.
        this.availableChannels = constructAvailableChannels();
		startListenChannel(SASSocketChannel.class);
		// startSasProcess passes sorMeta to the process builder, so it is set before workers
		// start.
		sorMeta = new SORMetadata(ctx.ose);
		startSAS(c.startCount);
		// Waiting is skipped when awaitFirstChannelNanos is zero or no workers are started;
		// metadata then stays unset.
		if (c.awaitFirstChannelNanos > 0 && c.startCount > 0) {
			awaitFirstChannel();
		}
	}

	// Exit value of each started process, or "R" if it is still running
	private ArrayList<String> getStartedProcessExitValues() {
		ArrayList<String> rv = new ArrayList<String>(processes.size());
		for (Process process : processes) {
			try {
				// exitValue throws IllegalThreadStateException while the process runs, which maps
				// to "R"; one process exited with 1 and one running gives [1, R].
				int rc = process.exitValue();
				rv.add(Integer.toString(rc));
			} catch (IllegalThreadStateException x) {
				rv.add("R");
			}
		}
		return rv;
	}
	
	private void awaitFirstChannel() throws InterruptedException {
		SocketSASConfig c = (SocketSASConfig) config;
        OSESocketChannel ch = availableChannels.poll(c.awaitFirstChannelNanos, TimeUnit.NANOSECONDS);
        // Exit values are logged only for real processes, since loopback mode launches none.
        if (ch == null) {
        	if (c.startCount > 0 && !c.loopback) {
        		ArrayList<String> exitVals = getStartedProcessExitValues();
            	logger.error("started processes' status: " + exitVals);
        	}
        	throw new SASTimeoutException(Utils.formatNanos(c.awaitFirstChannelNanos) + " expired waiting for SAS");
        }
        // Now I have a channel, get the SAS metadata so the ruleset processing 
        // can proceed.
	    MetadataCommand cmd = new MetadataCommand(database, this);
	    // The first channel fetches the SAS metadata that createMessageCodec needs and is then put
	    // back for scoring.
	    ch.submit(cmd);
		setSASMetadata(cmd.getSASMetadata());
		// Put the channel back for another request
		availableChannels.add(ch);
	}
	
	/**
	 * The first metadata set wins; later values, as in redeploy where metadata was already copied,
	 * are only compared when assertions are enabled.
	 */
	synchronized void setSASMetadata(SASMetadata md) {
		if (this.metadata == null) {
			this.metadata = md;
		} else {
			assert this.metadata.equals(md);
		}
	}

	@Override
	public SASMetadata getSASMetadata() {
		assert metadata != null;
		return metadata;
	}

	protected OSESocketChannel getAvailableChannel() throws InterruptedException {
		SocketSASConfig c = getConfig();
		OSESocketChannel ch = availableChannels.poll(c.awaitSASChannelNanos, TimeUnit.NANOSECONDS);
		// A null from poll, after its own retries, becomes SASTimeoutException, so callers never
		// receive null.
		if (ch == null) {
			throw new SASTimeoutException(Utils.formatNanos(c.awaitSASChannelNanos) + " passed waiting for a SAS channel");
		}
		return ch;
	}

    /**
     * Submits a score task on an available channel.
     */
    @Override 
    public void submit(ServerTransaction txn, SASAction.Type type) throws InterruptedException {
    	OSESocketChannel ch = getAvailableChannel();
    	try {
    		// The channel goes back in the finally, so a failing ScoreTask does not shrink the
    		// pool.
    		ch.submit(new ScoreTask(this, txn));
        } finally {
			availableChannels.add(ch);
        }
    }	

    private void startLoopbackSAS(int cnt) {
		// Created once per instance with channelLimit threads; later loopback starts reuse it.
		if (loopbackGroup == null) {
			NamedThreadFactory f = new NamedThreadFactory(config.name + " Loopback", false, threadGroup);
			loopbackGroup = new NioEventLoopGroup(config.channelLimit,f);
		}
		Bootstrap b = new Bootstrap();
		// Each loopback client connects to this server's own listen address, so it registers and
		// is published like an external SAS process. connect() is not awaited; completion shows up
		// as a published channel.
		b.remoteAddress(getListenAddress());
		b.group(loopbackGroup);
		b.channel(NioSocketChannel.class);
		b.option(ChannelOption.SO_KEEPALIVE, true);
		b.option(ChannelOption.SO_RCVBUF, getConfig().loopbackRecvBufferLength);
		b.option(ChannelOption.SO_SNDBUF, getConfig().loopbackSendBufferLength);
		b.handler(new ChannelInitializer<Channel>() {
			public void initChannel(Channel ch) throws Exception {
				SocketSASConfig c = getConfig();
				if (c.loopbackEventLoggingEnabled) {
					ch.pipeline().addLast(new PipelineLogger(Loopback.class, c.loopbackMessageLoggingEnabled));
				}
		    	// Replies are length-prefixed with a naked segment codec, and Loopback answers
		    	// after spinning loopbackSpinMillis.
		    	TransactionCodec mf = new PrependLengthTransactionCodec(c.lengthCodec, SegmentCodec.NAKED);
				ch.pipeline().addLast(new SASMessageEncoder(mf, config.replyMessageContent));
				ch.pipeline().addLast(new Loopback(c.loopbackSpinMillis));
			}
		});
		while (cnt-->0) {
			b.connect();
		}
	}

	private void startSAS(int cnt) throws IOException {
		if (cnt > 0) {
			if (getConfig().loopback) {
				startLoopbackSAS(cnt);
			} else {
				startSasProcess(cnt);
			}
		}
	}

    private void startSasProcess(int cnt) throws IOException {
    	SocketSASConfig cfg = getConfig();
        SASProcessBuilder spb = cfg.processBuilder;
        Map<String,String> env = spb.getEnv();
        // Workers learn from the environment how to reach this server: TCP, the listen port and
        // the message charset. Each one gets its own ProcessBuilder by index i.
        env.put("METHOD", "TCP");
        env.put("PORT", Integer.toString(getListenAddress().getPort()));
        env.put("OSE_MSG_ENCODING", Encoding.DEFAULT.charsetName);
        for (int i=0; i < cnt; i++) {
            ProcessBuilder pb = spb.getProcessBuilder(i, sorMeta);
            processes.add( pb.start() );
        }
    }

	@Override
	public SocketSAS redeploy(DeploymentId deploymentId) throws IOException, InterruptedException {
	    // Starts one worker and waits for its channel before starting the rest, so a deployment
	    // whose first worker never connects fails before all are launched; startCount 4 gives 1
	    // then 3.
	    assert deploymentId.generation != 0 : deploymentId;
		SocketSAS rv = new SocketSAS(this);
        int start = getConfig().startCount;
		if (start > 0) {
			// Start one process and fetch its metadata before starting the rest.
			rv.startSAS(1);
			rv.awaitFirstChannel();
			rv.startSAS(start-1);
		}
		return rv;
    }

	@Override
    protected MessageDecoder createMessageDecoder(Channel channel) {
		SASSocketChannel sasChnl = new SASSocketChannel(this, channel);
		SASMessageDecoder rv = new SASMessageDecoder(sasChnl);
		// The close listener removes a closed connection from the queue and the tracking maps.
		channel.closeFuture().addListener(channelCloseListener);
		return rv;
    }
    protected final ChannelFutureListener channelCloseListener = new ChannelFutureListener() {
		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			// Finds the decoder from createMessageDecoder in the closed pipeline to reach its
			// wrapped OSESocketChannel.
			MessageDecoder d = future.channel().pipeline().get(MessageDecoder.class);
			availableChannels.remove(d.channel());
		}
    };

	@Override
	protected ChannelOutboundHandler createMessageEncoder() {
		return new SASMessageEncoder(createTransactionCodec(), config.replyMessageContent);
	}
	
	private final Object sprinkleLock = new Object();
	
	// Spreads the new channel's pipeline slots evenly among the queued channels
	private void sprinkleDecoder(OSESocketChannel sas) {
		synchronized (sprinkleLock) {
			// Drains the queue and rebuilds it with the new channel's copies spaced out, per =
			// max(queued / pipelineLength, 1). With pipelineLength 3 and entries a..g queued, per
			// is 2 and the result is N a b N c d N e f g. If old entries run out, the remaining
			// copies go in together, so an empty queue gives N N N.
			int sz = availableChannels.size();
			ArrayList<OSESocketChannel> prev = new ArrayList<OSESocketChannel>(sz);
			// drainTo's own count is used, since entries may be taken between size() and the
			// drain.
			sz = availableChannels.drainTo(prev);
			int pipelineLen = ((SocketSASConfig)config).pipelineLength;
			int remaining = pipelineLen;
			Iterator<OSESocketChannel> itr = prev.iterator();
			int per = Math.max(sz/pipelineLen, 1);
			while (remaining-->0) {
				availableChannels.add(sas);
				int i=0;
				while (i < per) {
					if (itr.hasNext()) {
						availableChannels.add(itr.next());
						i++;
					} else {
						while (remaining-->0) {
							availableChannels.add(sas);
						}
						break;
					}
				}
			}
			while (itr.hasNext()) {
				availableChannels.add(itr.next());
			}
		}
	}
	
	@Override
	public void shutdown() {
		// Clearing first means pollers find nothing while the server closes; loopback threads are
		// then stopped and launched processes destroyed.
		if (availableChannels != null) {
			availableChannels.clear();
		}
		super.shutdown();
		if (loopbackGroup != null) {
			loopbackGroup.shutdownGracefully();
		}
		for (Process process : processes) {
			process.destroy();
		}
	}

	protected void channelRegistered(ChannelHandlerContext ctx) {
		publishDecoder( ctx.pipeline().get(MessageDecoder.class) );
	}
	
	@Override
	protected ServerChannelInitializer createSocketServerChannelInitializer(final Class<?> channelType) {
		return new ServerChannelInitializer(this, channelType) {
			@Override
			public final void channelRegistered(ChannelHandlerContext ctx) throws Exception {
				super.channelRegistered(ctx);
				// Only a channel that is active at registration is published and has the event
				// passed on.
				if( ctx.channel().isActive() ) {
					SocketSAS.this.channelRegistered(ctx);
					ctx.fireChannelRegistered();
				}
			}
		};
	}
	
	protected void publishDecoder(MessageDecoder handler) {
    	OSESocketChannel ch = handler.channel();
    	int depth = getConfig().pipelineLength;
		// Spreading does nothing with depth 1, so the channel is queued once.
		if (depth == 1) {
			availableChannels.add(ch);
		} else {
			sprinkleDecoder(ch);
		}
		logger.info("new channel available (pipeline=" + depth + "): " + ch);
	}

	/**
	 * Create a new message codec for communication with SAS
	 */
	@Override
	public MessageCodec createMessageCodec() {
    	// Reads metadata, which stays null until awaitFirstChannel has run.
    	TransactionCodec mf = new PrependLengthTransactionCodec(config.lengthCodec, config.segmentCodec);
    	return new MessageCodec(mf, metadata.apie);
	}
}
