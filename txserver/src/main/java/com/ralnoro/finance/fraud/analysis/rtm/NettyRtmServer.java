/*
 * Component that runs the RTM listener on Netty, with a one-thread accept group and a worker
 * group. A NettyRtmInitializer sets up each connection's pipeline from the actions, a new
 * ObjectMapper and the application's type model. Host and port come only from the configuration.
 * stop releases the channel and groups; it runs on bind failure and from a shutdown hook
 * registered once the bind succeeds.
 */
package com.ralnoro.finance.fraud.analysis.rtm;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.ASComponent;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Netty server receiving scored transactions in binary message format on the RTM port; each
 * connection is decoded by {@link NettyRtmInitializer}'s pipeline into rule metrics.
 */
public class NettyRtmServer extends ASComponent {

	private static final Logger log = LogManager.getLogger(NettyRtmServer.class);

	private final NettyRtmConfigAdapter configAdapter;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private Channel channel;

	public NettyRtmServer(ApplicationInitializer ai, List<AbstractAction> actions) {
		super(ai, actions);
		this.configAdapter = ai.getBean(NettyRtmConfigAdapter.class);
	}

	@Override
	public boolean isEnabled() {
		return configAdapter.isEnabled();
	}

	@Override
	protected void init() throws ASComponentException {
		configAdapter.init();
	}

	/**
	 * Binds the port and returns; the Netty threads keep serving.
	 */
	@Override
	public void startUp() throws ASComponentException {
		init();
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new NettyRtmInitializer(getActions(), new ObjectMapper(), null, getApplication().getTypeModel()));
		try {
			// sync blocks until the port is bound and rethrows a bind failure, such as a port
			// already in use.
			channel = b.bind(configAdapter.getHost(), configAdapter.getPort()).sync().channel();
		} catch (Exception e) {
			// Shuts down the groups created above before the failure is reported, so no event loop
			// threads are left behind.
			stop();
			throw new ASComponentException("RTM server failed to bind port " + configAdapter.getPort(), e);
		}
		log.info("RTM server listening on " + channel.localAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
	}

	@Override
	public void stop() {
		// Null checks with field resets turn a repeated call, such as the shutdown hook after an
		// explicit stop, into a no-op.
		if (channel != null) {
			channel.close();
			channel = null;
		}
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
			// The two groups are created together, so checking bossGroup covers workerGroup too.
			workerGroup.shutdownGracefully();
			bossGroup = null;
		}
	}
}
