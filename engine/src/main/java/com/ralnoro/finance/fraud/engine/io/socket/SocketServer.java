package com.ralnoro.finance.fraud.engine.io.socket;

import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageEncoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.PipelineLogger;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.oio.OioServerSocketChannel;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * The idea here is that instances of this class are used in a protocol fashion.  Think a TCP tutorial
 * where you see the client and server independently implemented in the same address space.
 * Subclasses must implement createMessageDecoder to adopt the tuple of a MessageCodec impl and
 * TransactionFactory to interpret compressed data into Transactions.
 */
public abstract class SocketServer implements Shutdownable {
    static final Logger logger = Logger.getLogger(SocketServer.class);

    /**
     * Shut down an EventLoopGroup if it's not null.
     */
    private static void shutdownGracefully(EventExecutorGroup grp) {
        if (grp != null) {
            try {
                grp.shutdownGracefully().await();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @param elv
     * @return the right server channel class given the EventLoopGroup. If a
     * reasonable class cannot be determined then null is returned.
     */
    private static Class <? extends ServerChannel> deriveServerChannelClass(EventLoopGroup elv) {
        if (elv instanceof NioEventLoopGroup) {
            return NioServerSocketChannel.class;
        }
        if (elv instanceof OioEventLoopGroup) {
            return OioServerSocketChannel.class;
        }

        return null;
    }

    protected final DefaultChannelGroup children;
    protected final SocketServerConfig config;
    protected ChannelFuture listenChannelCloseFuture;
    /**
     * Tracked separately from children: it counts channels that passed registerChannel and have
     * not yet closed.
     */
    private final AtomicInteger registeredChannelCount = new AtomicInteger();

    /**
     * Add the message encoder and decoder to the channel pipeline and register a listener for
     * channel closure to track the number of connected clients.
     * @param ctx
     */
    public final void registerChannel(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        ChannelPipeline pipeline = ch.pipeline();

        pipeline.addLast(createMessageEncoder());
        pipeline.addLast(createMessageDecoder(ch));

        ctx.channel().closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                registeredChannelCount.decrementAndGet();
                logger.info("client connection " + future.channel().remoteAddress() + " closed");
            }
        });

        registeredChannelCount.incrementAndGet();
        logger.info("client connection " + ctx.channel().remoteAddress() + " opened");
    }

    /**
     * Test if any channels are still connected.
     * @return True if registered channels exist.
     */
    public final boolean hasRegisteredChannels() {
        return registeredChannelCount.get() > 0;
    }

    protected SocketServer(SocketServerConfig config) {
        this.config = config;

        // Channels in this group are notified through GlobalEventExecutor rather than an event
        // loop.
        children = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    }

    protected SocketServer(SocketServer that) {
        this(that.config);
    }

    @Override
    public synchronized void shutdown() {
        shutdownEventGroups();
        children.close();
    }

    public synchronized void shutdownEventGroups() {
        shutdownGracefully(config.listenEventLoopGroup);
        shutdownGracefully(config.clientEventLoopGroup);
    }

    /**
     * Begin listening for inbound requests from a client.
     */
    protected void startListenChannel() {
        // ServerSocketChannel.class only names the logger category used by PipelineLogger.
        startListenChannel(ServerSocketChannel.class);
    }

    public void stopListenEventLoopGroup() {
        shutdownGracefully(config.listenEventLoopGroup);
    }

    /**
     * Begin listening for inbound requests from a client.
     */
    protected void startListenChannel(Class<?> clazz) {
        // Only the first successful call binds; later calls return once the close future is set.
        if (listenChannelCloseFuture != null) {
            // already opened
            return;
        }

		// The bootstrap is the config's shared instance, so group, channel and handlers are set on
		// it here.
		ServerBootstrap b = config.getBootstrap();

        b.group(config.listenEventLoopGroup, config.clientEventLoopGroup);
        b.channel(deriveServerChannelClass(config.listenEventLoopGroup));

        // We only have to add the handler if do our own logging.
        if (config.eventLoggingEnabled) {
            b.handler(new ChannelInitializer<Channel>() {
                @Override
                public void initChannel(Channel ch) throws Exception {
                    ch.pipeline().addLast(new PipelineLogger(SocketServer.this.getClass(),config.messageLoggingEnabled));
                }
            });
        }

        //
        // Using an extra handler in this channel to allow nuances like listing allowable/preventable
        // client connections.  Such logic is invoked when the channel is registered.
        //
        b.childHandler(createSocketServerChannelInitializer(clazz));

        InetSocketAddress addr = config.getLocalSocketAddress();
        ChannelFuture cf = null;
        try {
        	// syncUninterruptibly rethrows a bind failure; cf then stays null, the finally logs
        	// it, and the exception propagates.
        	cf = b.bind(addr).syncUninterruptibly();
		} finally {
			if (cf == null) {
				logger.error("Could not bind \"" + config.name + "\" to " + addr);
			}
		}

        // Set only after a successful bind, so a failed start leaves the server able to try again.
        listenChannelCloseFuture = cf.channel().closeFuture();

        logger.info("\"" + config.name + "\" listening at " + getListenAddress());
    }

    /**
     * Create the channel initializer for child channels.
     * @param clazz
     * @return non-null instance
     */
    protected ServerChannelInitializer createSocketServerChannelInitializer(Class<?> clazz) {
        return new ServerChannelInitializer(this,clazz);
    }

    protected InetSocketAddress getListenAddress() {
        // Valid only after startListenChannel has bound; before that listenChannelCloseFuture is
        // null. With port 0 this reports the port actually bound.
        return (InetSocketAddress) listenChannelCloseFuture.channel().localAddress();
    }

    protected abstract MessageDecoder createMessageDecoder(Channel ch);

    protected ChannelOutboundHandler createMessageEncoder() {
        return new MessageEncoder(createTransactionCodec(), config.messageContent);
    }

    @CheckForNull
    public TransactionCodec createTransactionCodec() {
        return new PrependLengthTransactionCodec(config.lengthCodec, config.segmentCodec);
    }

    @CheckForNull
    public abstract MessageCodec createMessageCodec();
}  //end SocketServer class
