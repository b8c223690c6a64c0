/*
 * Pools client channels. Each new connection tries the configured Bootstraps in order and uses the
 * first that connects. Every connected channel is tracked in a ChannelGroup so shutdown can close
 * them together. The pooled object is the OSESocketChannel exposed by the MessageDecoder in the
 * new channel's pipeline.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannelPool;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.ImmediateEventExecutor;

public class ClientSocketChannelPool extends OSEChannelPool<OSEChannel> {
	private final Bootstrap[] bootstraps;
	private final ChannelGroup channels;

	public ClientSocketChannelPool(OSESocketClient sc, Bootstrap... bootstrap) {
		super(sc.config.channelLimit, sc.config.channelPoolFairLock, sc.config.channelPoolConcurrencyLevel, sc.config.initialChannelCount);
		this.bootstraps = bootstrap;
		this.channels = new DefaultChannelGroup(ImmediateEventExecutor.INSTANCE);
	}

	protected Channel connect() {
		Throwable connectFailure = null;
		for (Bootstrap bootstrap : bootstraps) {
			// Blocks the calling thread until this connect attempt succeeds or fails.
			ChannelFuture cf = bootstrap.connect().awaitUninterruptibly();
			if (!cf.isCancelled() && cf.isSuccess()) {
				Channel ch = cf.channel();
				channels.add(ch);
				return ch;
			}
			// Only the last failure's cause is reported. With no bootstraps configured, the
			// exception carries a null cause.
			connectFailure = cf.cause();
		}
		throw new ClientException("Could not connect to OSE server", connectFailure);
	}

	@Override
	protected OSEChannel create() {
		Channel ch = connect();
		MessageDecoder decoder = ch.pipeline().get(MessageDecoder.class);
		// The assert runs only when assertions are enabled. Otherwise a missing decoder fails with
		// NullPointerException on the next line.
		assert (decoder != null) : "MessageDecoder not found in pipeline";
		return decoder.channel();
	}

	@Override
	public void shutdown() {
		try {
			for (Bootstrap bootstrap : bootstraps) {
				// Event loop groups are stopped before the tracked channels are closed.
				bootstrap.group().shutdownGracefully().await();
			}
			channels.close().await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the base shutdown still runs afterwards.
			Thread.currentThread().interrupt();
		}
		super.shutdown();
	}
}
