/*
 * Sends transactions to one or more servers over Netty NIO sockets through a pool of channels.
 * start or a connect method builds one Bootstrap per target host, each with its own event-loop
 * group and a pipeline of optional logger, encoder and decoder. It hands the Bootstraps to a
 * ClientSocketChannelPool, which is started at once. send calls sendImpl and repeats on
 * RuntimeException up to sendRetryLimit extra times. sendImpl takes a valid channel from the pool,
 * submits, then recycles or discards it. The pool field is the shared state: connect creates it
 * only while it is null, and stopChannelPool shuts it down and clears it.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.engine.client.io.IOThreadFactory;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannelPool;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientMessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientSocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientSocketChannelPool;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageEncoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.PipelineLogger;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.Collection;

import org.apache.log4j.Logger;

public class OSESocketClient implements Shutdownable
{
	// ===============================================================

	private static final Logger logger = Logger.getLogger(OSESocketClient.class);

	// ===============================================================

	public final OSESocketClientConfig config;

	/**
	 * Null until a connect call and again after stopChannelPool; recycle reads it once to tolerate
	 * a concurrent stop.
	 */
	private OSEChannelPool<OSEChannel> channelPool;

	/**
	 * Read by every createBootstrap call, so subclasses must set it before connecting for it to
	 * take effect.
	 */
	protected InetSocketAddress localSocketAddress;

	/**
	 * Read whenever a channel pipeline is initialised, so it should be set before channels are
	 * created.
	 */
	private MessageApiEncoding messageAPIEncoding;

	// ===============================================================

	public OSESocketClient(){
		this(new OSESocketClientConfig());
	}

	public OSESocketClient(final OSESocketClientConfig config){
		this.config = config;
	}

	// ===============================================================

	public synchronized void connect(final String host, final int port){
		// Only the first connect takes effect; later calls with a different host are ignored until
		// stopChannelPool clears the pool.
		if(channelPool == null)
			channelPool = connectToSocket(host, port);
	}

	public synchronized void connect(final ClusterInfo info, final int port){
		if(channelPool == null){
			// One Bootstrap per member, all using the port argument; the members' jmxPort values
			// play no part here.
			final Bootstrap[] bootstraps = new Bootstrap[info.members.size()];
			for(int i=0; i<info.members.size(); ++i)
				bootstraps[i] = createBootstrap(info.members.get(i).host, port);

			channelPool = createChannelPool(bootstraps);
		}
	}

	public synchronized void connect(final Collection<String> hostnames, final int port){
		if(channelPool == null){
			final Bootstrap[] bootstraps = new Bootstrap[hostnames.size()];

			int i = 0;
			// Bootstrap order follows the collection's iteration order.
			for(final String hostname : hostnames)
				bootstraps[i++] = createBootstrap(hostname, port);

			channelPool = createChannelPool(bootstraps);
		}
	}

	// ---------------------------------------------------------------

	private OSEChannelPool<OSEChannel> connectToSocket(final String host, final int port){
		final Bootstrap b = createBootstrap(host, port);
		return createChannelPool(b);
	}

	// ===============================================================

	protected OSEChannelPool<OSEChannel> createChannelPool(final Bootstrap... b){
		// The pool is started before it is returned, so the caller stores an already running pool.
		final OSEChannelPool<OSEChannel> rv = new ClientSocketChannelPool(this, b);
		rv.start();
		return rv;
	}

	// ===============================================================

	protected MessageDecoder createMessageDecoder(final Channel ch){
		// The ClientSocketChannel and the decoder share this one codec instance, and each channel
		// gets its own.
		final MessageCodec codec = createMessageCodec();
		final ClientSocketChannel x = new ClientSocketChannel(ch, codec,
		config.submitTimeoutNanos, config.flush, true);

		return new ClientMessageDecoder(x, codec);
	}

	protected PipelineLogger createPipelineLogger(){
		return new PipelineLogger(ClientSocketChannel.class, config.logPipelineMessages);
	}

	// ===============================================================

	protected void initChannel(final Channel ch){
		// Handlers are added in order: the logger sits nearest the socket, so it sees inbound
		// bytes before decoding and outbound bytes after encoding.
		final ChannelPipeline p = ch.pipeline();

		if(config.logPipelineEvents)
			p.addLast(createPipelineLogger());

		p.addLast(new MessageEncoder(createTransactionCodec(), config.messageContent));

		p.addLast(createMessageDecoder(ch));
	}

	// ===============================================================

	protected Bootstrap createBootstrap(final String host, final int port){
		// A null or whitespace-only host and a port of zero or below are rejected as configuration
		// errors.
		if(host == null || host.trim().isEmpty())
			throw new ConfigurationException("\"host\" not set");

		if(port <= 0)
			throw new ConfigurationException("\"port\" not set");

		final Bootstrap b = new Bootstrap();

		// common options
		b.option(ChannelOption.SO_REUSEADDR, Boolean.TRUE);
		b.option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE);
		b.option(ChannelOption.SO_RCVBUF, config.recvBufferLength);
		b.option(ChannelOption.SO_SNDBUF, config.sendBufferLength);

		// The true argument makes the allocator prefer direct buffers.
		b.option(ChannelOption.ALLOCATOR, new PooledByteBufAllocator(true));

		b.localAddress(localSocketAddress);

		b.remoteAddress(host, port);

		// threads
		final IOThreadFactory f = new IOThreadFactory(config.name, true);

		b.channel(NioSocketChannel.class);

		// A negative threadCount picks a default; for example, channelLimit 10 with 8 processors
		// gives min(10, 16) = 10 threads, and with 4 processors gives min(10, 8) = 8.
		int threadCnt = config.threadCount;
		if(threadCnt < 0){
			// default: one thread per channel, at most twice the processor count
			final int max = 2 * Runtime.getRuntime().availableProcessors();
			threadCnt = Math.min(config.channelLimit, max);
		}

		// Each Bootstrap gets its own event-loop group, so three hosts mean three groups of
		// threadCnt threads.
		final NioEventLoopGroup lg = new NioEventLoopGroup(threadCnt, f);
		b.group(lg);

		b.handler(new ChannelInitializer<Channel>(){
			@Override
			public void initChannel(final Channel ch)
			throws Exception{
				// Delegates to the overridable instance method so subclasses can change the
				// pipeline.
				OSESocketClient.this.initChannel(ch);
			}
		});

		return b;
	}

	// ===============================================================

	/**
	 * Some other thread can call shutdown() which kills transmission.
	 */
	protected OSEChannel getAvailableChannel(){
		OSEChannel rv;
		// The loop returns only when next yields a valid channel; each invalid one is passed to
		// discard before asking again.
		for(rv=channelPool.next(); !rv.isValid(); rv=channelPool.next())
			channelPool.discard(rv);
		return rv;
	}

	/**
	 * Tries to send transaction. May fail if connection problems "just" started.
	 */
	protected void sendImpl(final ParkableTransaction txn){
		final OSEChannel ch = getAvailableChannel();
		try {
			ch.submit(txn);
		}
		catch(final RuntimeException x){
			// The failed channel is closed before the exception propagates, so send's retry
			// fetches a fresh valid channel.
			logger.error(x, x);

			ch.close();
			throw x;
		}
		catch(final InterruptedException e){
			// Restores the interrupt flag. ClientException is unchecked here, since
			// createBootstrap throws its subclass without a throws clause, so send counts this as
			// a failed attempt too.
			Thread.currentThread().interrupt();
			throw new ClientException("shutting down", e);
		}
		finally {
			// Runs on success and on both failure paths, after close in the RuntimeException case.
			recycle(ch);
		}
	}

	// ===============================================================

	protected void recycle(final OSEChannel ch){
		// do not recycle if shutting down
		final OSEChannelPool<OSEChannel> cp = channelPool;
		// Once stopChannelPool has cleared the field, a returned channel is neither recycled nor
		// discarded.
		if(cp != null){
			if(ch.isValid())
				cp.recycle(ch);
			else
				cp.discard(ch);
		}
	}

	// ===============================================================

	/**
	 * Makes a reasonable effort to send and receive a transaction, however, this class does not
	 * maintain enough state to detect duplicate processing on the server.
	 * 
	 * @throws RuntimeException Most likely this is a transport level problem indicating that the
	 * server is not available. A simple solution is to try again automatically a number of times.
	 * This may help for long bounces.
	 */
	public void send(final ParkableTransaction txn){
		// Retries happen at once with no delay; with sendRetryLimit 1, the first failure
		// decrements 1 to 0 and retries, the second sees 0 and rethrows, so there are at most two
		// attempts, and zero or a negative value gives a single attempt.
		for(int retriesAvail=config.sendRetryLimit;;){
			try {
				sendImpl(txn);

				return;
			}
			catch(final RuntimeException x){
				if(retriesAvail-- > 0)
					continue;

				throw x;
			}
		}
	}

	// ===============================================================

	public TransactionCodec createTransactionCodec(){
		// Builds a new codec on every call from the current config values.
		return new PrependLengthTransactionCodec(config.lengthCodec, config.segmentCodec);
	}

	public MessageCodec createMessageCodec(){
		return new MessageCodec(createTransactionCodec(), messageAPIEncoding);
	}

	// ===============================================================

	/**
	 * Most subclasses should override this method with a one-time init activity.
	 */
	public synchronized void start()
	throws Exception{
		// When clusterInfo is set it wins over host, and every member is contacted on config.port.
		if(config.clusterInfo != null)
			connect(config.clusterInfo, config.port);
		else
			connect(config.host, config.port);
	}

	public synchronized void stopChannelPool(){
		Services.shutdown(channelPool);
		// Clearing the field lets a later connect or start build a new pool.
		channelPool = null;
	}

	@Override
	public synchronized void shutdown(){
		stopChannelPool();
	}

	// ===============================================================

	public void setMessageApiEncoding(final MessageApiEncoding apie){
		messageAPIEncoding = apie;
	}

	// ===============================================================
}
