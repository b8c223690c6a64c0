/*
 * Accepts client socket connections through Netty and hands each decoded message to the
 * connector's executor as a ServerTransaction. The inner Server creates its listen and client
 * event loop groups on first start. It picks blocking OIO groups when the configured channel limit
 * is below nioChannelThreshold, and NIO groups otherwise. Each channel gets a ConnectorDecoder
 * whose MessageCodec uses the encoding captured in start. Shutdown has two steps:
 * prepareToShutdown stops decoding and stops the listen loop, and shutdown then stops the server.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.io.IOThreadFactory;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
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

public final class SocketConnector extends Connector {
	private final Server socketServer;
	/**
	 * With the default 0, OIO is chosen only for a negative channel limit; the threshold must be
	 * set before the listen channel starts to have any effect.
	 */
	private int nioChannelThreshold = 0;
	/**
	 * Volatile because the shutdown caller writes it while Netty event loop threads read it in
	 * decode and isChannelAllowed.
	 */
	private volatile boolean decodeEnabled = true;
	/**
	 * Captured in start and read by createMessageCodec for every new channel.
	 */
	MessageAPIEncoding messageApiEncoding;

	public SocketConnector() {
		SocketServerConfig cfg = new SocketServerConfig();
		cfg.name = "Socket Connector";
		cfg.messageContent = MessageContent.CLIENT_INTERNAL;
		socketServer = new Server(cfg);
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		// Keeps the server config name in step with the connector name, because it names the IO
		// threads and the thread group.
		getConfig().setName(name);
	}

	public Factory<ServerTransaction> getTransactionFactory() {
		return transactionFactory;
	}

	public void setNioChannelThreshold(int threshold) {
		this.nioChannelThreshold = threshold;
	}

	public SocketServerConfig getConfig() {
		return socketServer.getConfig();
	}

	@Override
	protected void enable() {
		socketServer.start(null);
	}

	@Override
	protected void disable() {
		socketServer.shutdown();
	}

	@Override
	public synchronized void start(ServerContext ctx) throws Exception {
		super.start(ctx);
		messageApiEncoding = ctx.getMessageApiEncoding();
	}

	@Override
	public void prepareToShutdown() {
		decodeEnabled = false;
		socketServer.stopListenEventLoopGroup();
	}

	@Override
	public void shutdown() {
		socketServer.shutdown();
		super.shutdown();
	}

	private final class ConnectorDecoder extends ServerMessageDecoder {

		ConnectorDecoder(MessageCodec codec, Channel ch) {
			super(SocketConnector.this.transactionFactory,
					new ServerSocketChannel(ch, codec, SocketConnector.this.transactionFactory,
							SocketConnector.this.getConfig().flush), SocketConnector.this.ose);
		}

		@Override
		protected void execute(ServerTransaction t) {
			// Acquires from the connector's throttle before submitting, which holds this event
			// loop thread for as long as the acquire takes.
			SocketConnector.this.throttle.acquire();
			pendingTransaction = null;
			SocketConnector.this.submitToExecutor(t);
		}

		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> list) {
			// When decoding is disabled, received bytes stay in the buffer and produce no
			// transactions.
			if (SocketConnector.this.decodeEnabled) {
				super.decode(ctx, buf, list);
			}
		}
	}

	private class Server extends SocketServer {
		private ThreadGroup threadGroup;

		Server(SocketServerConfig config) {
			super(config);
		}

		@Override
		protected ServerChannelInitializer createSocketServerChannelInitializer(Class<?> clazz) {
			return new ServerChannelInitializer(this, clazz) {
				@Override
				protected boolean isChannelAllowed(Channel ch) {
					// Refuses new channels after prepareToShutdown, even when the base rules would
					// allow them.
					return SocketConnector.this.decodeEnabled && super.isChannelAllowed(ch);
				}
			};
		}

		public SocketServerConfig getConfig() {
			return config;
		}

		@Override
		protected void startListenChannel(Class<?> clazz) {
			// Example: with a threshold of 100, a channelLimit of 20 selects OIO and a
			// channelLimit of 500 selects NIO.
			boolean useOIO = config.channelLimit < SocketConnector.this.nioChannelThreshold;
			// Groups already present in the config are kept as they are; the OIO/NIO choice
			// applies only to groups created here.
			if (config.listenEventLoopGroup == null) {
				ThreadFactory tf = new IOThreadFactory(config.name + " Listen", false, threadGroup);
				config.listenEventLoopGroup = (EventLoopGroup) (useOIO ? new OioEventLoopGroup(1, tf) :
						newNioEventLoopGroup(1, tf));
			}
			if (config.clientEventLoopGroup == null) {
				ThreadFactory tf = new IOThreadFactory(config.name + " IO", true, threadGroup);
				config.clientEventLoopGroup = (EventLoopGroup) (useOIO ?
						new OioEventLoopGroup(config.threadCount, tf) :
						newNioEventLoopGroup(config.threadCount, tf));
			}
			super.startListenChannel(clazz);
		}

		@Override
		public MessageCodec createMessageCodec() {
			return new MessageCodec(createTransactionCodec(), SocketConnector.this.messageApiEncoding);
		}

		@Override
		protected MessageDecoder createMessageDecoder(Channel ch) {
			return new ConnectorDecoder(createMessageCodec(), ch);
		}

		protected NioEventLoopGroup newNioEventLoopGroup(int threadCnt, ThreadFactory tf) {
			NioEventLoopGroup lg = new NioEventLoopGroup(threadCnt, tf);
			lg.setIoRatio(config.ioRatio);
			return lg;
		}

		public void start(ServerContext ctx) {
			// Created once and shared by the listen and IO thread factories.
			if (threadGroup == null) {
				threadGroup = new ThreadGroup(config.name);
			}
			startListenChannel();
		}
	}
}
