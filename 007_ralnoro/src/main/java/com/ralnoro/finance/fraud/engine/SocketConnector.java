/*
 * Serves client transactions over a Netty socket server. Each accepted channel gets a
 * ConnectorDecoder, which wraps the channel, decodes with the shared transaction factory and the
 * encoding captured in start, and waits on the throttle before submitting each transaction.
 * Shutdown runs in two steps. prepareToShutdown stops decoding and new channels through
 * decodeEnabled and stops the listen loop; shutdown then stops the server and the base connector.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.io.IOThreadFactory;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.socket.ServerChannelInitializer;
import com.ralnoro.finance.fraud.engine.io.socket.ServerSocketChannel;
import com.ralnoro.finance.fraud.engine.io.socket.SocketServer;
import com.ralnoro.finance.fraud.engine.io.socket.SocketServerConfig;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;

import java.util.List;
import java.util.concurrent.ThreadFactory;

public final class SocketConnector extends Connector
{
	private final Server socketServer;
	/**
	 * With the default of 0, blocking OIO groups are never chosen for a non-negative channel
	 * limit; with a threshold of 100 and a limit of 50, both groups use OIO.
	 */
	private int nioChannelThreshold = 0;
	/**
	 * Volatile because the shutdown caller clears it while IO threads read it for each channel and
	 * each decode.
	 */
	private volatile boolean decodeEnabled = true;
	private MessageAPIEncoding messageApiEncoding; 

	public SocketConnector()
	{
		SocketServerConfig cfg = new SocketServerConfig();
		cfg.name = "Socket Connector";

		socketServer = new Server(cfg);
	}

	@Override
	public void setReplyMessageContent(MessageContent c)
	{
		super.setReplyMessageContent(c);
		socketServer.getConfig().replyMessageContent = c;
	}

	@Override
	public void setName(String name)
	{
		super.setName(name);
		getConfig().setName(name);
	}

	public Factory<ServerTransaction> getTransactionFactory()
	{
		return transactionFactory;
	}

	public void setNioChannelThreshold(int threshold)
	{
		this.nioChannelThreshold = threshold;
	}

	public SocketServerConfig getConfig()
	{
		return socketServer.getConfig();
	}
	
	@Override
	protected void enable()
	{
		socketServer.start(null);
	}

	@Override
	protected void disable()
	{
		Services.shutdown(this);
	}

	@Override
	public synchronized void start(ServerContext ctx) throws Exception
	{
		super.start(ctx);
		messageApiEncoding = ctx.getMessageApiEncoding();
		SocketServerConfig cfg = socketServer.getConfig(); 
		// Runs after the base start, so the server replies with the configured content passed
		// through insertYyyIfAbsent.
		cfg.setReplyMessageContent(OSESocketClient.insertYyyIfAbsent(cfg.replyMessageContent));
	}

	@Override
	public void prepareToShutdown()
	{
		// Clearing the flag first makes decoders ignore incoming data and refuses new channels
		// while the listen loop stops.
		decodeEnabled = false;
		socketServer.stopListenEventLoopGroup();
	}

	@Override
	public void shutdown()
	{
		socketServer.shutdown();
		super.shutdown();
	}

	private class Server extends SocketServer
	{
		private ThreadGroup threadGroup;

		Server(SocketServerConfig config)
		{
			super(config);
		}

		@Override
		protected ServerChannelInitializer createSocketServerChannelInitializer(Class<?> clazz)
		{
			return new ServerChannelInitializer(this, clazz)
			{
				@Override
				protected boolean isChannelAllowed(Channel ch)
				{
					return decodeEnabled && super.isChannelAllowed(ch);
				}
			};
		}

		public SocketServerConfig getConfig()
		{
			return config;
		}

		@Override
		protected void startListenChannel(Class<?> clazz)
		{
			boolean useOIO = config.channelLimit < nioChannelThreshold;
			// Groups already set in the configuration are kept and only missing ones are created:
			// the listen group with one thread, the client group with threadCount threads.
			if (config.listenEventLoopGroup == null)
			{
				ThreadFactory tf = new IOThreadFactory(config.name + " Listen", false, threadGroup);
				config.listenEventLoopGroup = (EventLoopGroup) (useOIO ? new OioEventLoopGroup(1, tf) : newNioEventLoopGroup(1, tf));
			}
			if (config.clientEventLoopGroup == null)
			{
				ThreadFactory tf = new IOThreadFactory(config.name + " IO", true, threadGroup);
				config.clientEventLoopGroup = (EventLoopGroup) (useOIO ? new OioEventLoopGroup(config.threadCount, tf): newNioEventLoopGroup(config.threadCount, tf));
			}
			super.startListenChannel(clazz);
		}

		@Override
		public MessageCodec createMessageCodec()
		{
			// Uses messageApiEncoding, which only start assigns, so codecs get the context's
			// encoding only once start has run.
			return new MessageCodec(createTransactionCodec(), messageApiEncoding);
		}

		@Override
		protected MessageDecoder createMessageDecoder(Channel ch)
		{
			return new ConnectorDecoder(createMessageCodec(), ch);
		}

		protected NioEventLoopGroup newNioEventLoopGroup(int threadCnt, ThreadFactory tf)
		{
			NioEventLoopGroup lg = new NioEventLoopGroup(threadCnt, tf);
			lg.setIoRatio(config.ioRatio);
			return lg;
		}

		public void start(ServerContext ctx)
		{
			// The thread group is created once and reused by every thread factory of this server.
			if (threadGroup == null)
				this.threadGroup = new ThreadGroup(config.name);
			startListenChannel();
		}
	}

	private final class ConnectorDecoder extends ServerMessageDecoder
	{
		ConnectorDecoder(MessageCodec codec, Channel ch)
		{
			super(transactionFactory, new ServerSocketChannel(ch, codec, transactionFactory, getConfig().flush), ose);
		}

		@Override
		protected void execute(ServerTransaction t)
		{
			// Blocks the IO thread until the throttle grants a permit, before the transaction
			// reaches the executor.
			throttle.acquire();
			super.execute(t);
		}

		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> list)
		{
			// While disabled, input is left undecoded, so no new transaction starts during
			// shutdown.
			if (decodeEnabled)
				super.decode(ctx, buf, list);
		}
	}
}
