/*
 * Component that runs an HTTP server on Netty. startUp initialises the configuration and creates a
 * one-thread accept group and a worker group. Each accepted connection gets an HTTP codec followed
 * by a handler for the component's actions. stop releases the bound channel and the two groups; it
 * runs on bind failure and from a shutdown hook registered after a successful bind.
 */
package com.ralnoro.finance.fraud.analysis.http;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.ASComponent;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Netty HTTP server answering the action URLs (/search, /counts, /facets, ...). Each connection
 * gets its own {@link HttpServerHandler}, which runs every registered action. Port 0 takes the
 * port of the REST server configuration.
 */
public class NettyHttpServer extends ASComponent {

	private static final Logger log = LogManager.getLogger(NettyHttpServer.class);

	private final NettyHttpConfigAdapter configAdapter;
	/**
	 * One mapper, shared by the handlers of all connections.
	 */
	private final ObjectMapper mapper = new ObjectMapper();
	private int port;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private Channel channel;

	public NettyHttpServer(ApplicationInitializer ai, Integer port, List<AbstractAction> actions) {
		super(ai, actions);
		this.configAdapter = ai.getBean(NettyHttpConfigAdapter.class);
		// A null, zero or negative argument falls back to the configured port. For example,
		// passing 0 binds configAdapter.getPort(), while passing 8081 binds 8081.
		this.port = (port != null && port > 0) ? port : configAdapter.getPort();
	}

	@Override
	public boolean isEnabled() {
		return configAdapter.isEnabled();
	}

	@Override
	protected void init() throws ASComponentException {
		configAdapter.init();
	}

	public int getPort() {
		return port;
	}

	/**
	 * Binds the port and returns; the Netty threads keep serving.
	 */
	@Override
	public void startUp() throws ASComponentException {
		init();
		// One thread is enough to accept connections; the worker group, with Netty's default
		// thread count, does the I/O of each accepted channel.
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		final List<AbstractAction> actions = getActions();
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ChannelPipeline p = ch.pipeline();
						// The codec turns bytes into HTTP messages before the handler sees them,
						// so it must come first in the pipeline.
						p.addLast(new HttpServerCodec());
						p.addLast(new HttpServerHandler(actions, mapper));
					}
				});
		try {
			// sync blocks until the bind completes and rethrows its failure, which is caught
			// below.
			channel = b.bind(configAdapter.getHost(), port).sync().channel();
		} catch (Exception e) {
			// Releases the event loop groups already created, so a failed bind leaves no threads
			// running.
			stop();
			throw new ASComponentException("HTTP server failed to bind port " + port, e);
		}
		log.info("HTTP server listening on " + channel.localAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
	}

	@Override
	public void stop() {
		// Each step is guarded and its field reset, so a second call, such as the shutdown hook
		// after an explicit stop, does nothing.
		if (channel != null) {
			channel.close();
			channel = null;
		}
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
			// workerGroup is created together with bossGroup, so the bossGroup check covers both.
			workerGroup.shutdownGracefully();
			bossGroup = null;
		}
	}
}
