/*
 * Screens each newly accepted client channel before it joins the server. On registration it checks
 * two things: that the server's channel group is below the configured limit, and that the client
 * address matches the allow-list regex. An accepted channel may get a PipelineLogger at the front
 * of its pipeline. This handler then removes itself, and the channel is added to the server's
 * children and passed to SocketServer.registerChannel for codec setup. A refused channel, or one
 * whose setup throws, is closed.
 */
package com.ralnoro.finance.fraud.engine.io.socket;

import com.ralnoro.finance.fraud.engine.client.io.netty.PipelineLogger;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.net.InetSocketAddress;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One instance serves every child channel, so it holds only shared, read-only state: the server,
 * the compiled pattern and the logging class.
 */
@ChannelHandler.Sharable
public class ServerChannelInitializer extends ChannelInboundHandlerAdapter {
    private static final Logger logger = Logger.getLogger(ServerChannelInitializer.class);

    private final SocketServer server;
    private final Pattern whitePattern;
    private final Class<?> clazz;

    public ServerChannelInitializer(SocketServer server,Class<?> clazz) {
        this.server = server;
        this.clazz=clazz;
        whitePattern = Pattern.compile(server.config.whiteListRegex);
    }

    /**
     * Determines if registration and(or) execution should be allowed for a particular channel.
     * @param ch
     * @return boolean true if allowed, false otherwise.
     */
    protected boolean isChannelAllowed(Channel ch) {
        InetSocketAddress addr = (InetSocketAddress) ch.remoteAddress();

        // Counts channels already in the server group, so with channelLimit 1 and one client
        // connected, a second client is refused because 1 >= 1.
        if (server.children.size() >= server.config.channelLimit) {
            if (logger.isEnabledFor(Level.WARN)) {
                logger.warn(ch.localAddress() + ": Channel limit prevents client connection from " + addr);
            }

            return false;
        }

        if (!matchesAllowableClient(addr)) {
            if (logger.isEnabledFor(Level.WARN)) {
                logger.warn(ch.localAddress() + ": Allowable clients prevents connection from " + addr);
            }

            return false;
        }

        return true;
    }

    /**
     * The base implementation removes this handler from the pipeline and hands the channel to the
     * SocketServer for registration.
     * @param ctx
     */
    protected void registerChannel(ChannelHandlerContext ctx) {
        ChannelPipeline p = ctx.pipeline();

        // The logger is added only if none is present, and placed first so it sees events before
        // the codec handlers.
        if (server.config.eventLoggingEnabled && (p.get(PipelineLogger.class) == null)) {
            p.addFirst(new PipelineLogger(clazz,server.config.messageLoggingEnabled));
        }

        // Removing itself first means the checks run once per channel. The next two calls then
        // record the channel and add the encoder and decoder.
        p.remove(this);
        server.children.add(ctx.channel());
        server.registerChannel(ctx);
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        Channel ch = ctx.channel();

        try {
            if (isChannelAllowed(ch)) {
                registerChannel(ctx);
                // Propagated only after the codecs are installed, so later handlers see a fully
                // built pipeline.
                ctx.fireChannelRegistered();
                return;
            }
        }
        catch (Throwable t) {
            logger.warn("Channel registration failed, closing client connection from " + ch, t);
        }

        // Reached when the channel is refused or when any Throwable escapes the checks or setup.
        ctx.close();
    }

    /**
     * Tests whether the client address, alone or with its port, matches the set of acceptable
     * clients.
     * @param addr
     */
    private boolean matchesAllowableClient(InetSocketAddress addr) {
        String s = addr.getAddress().getHostAddress();

        if(whitePattern.matcher(s).matches()) {
            return true;
        }

        s += ":" + addr.getPort();

        if(whitePattern.matcher(s).matches()) {
            return true;
        }

        return false;
    }
}
