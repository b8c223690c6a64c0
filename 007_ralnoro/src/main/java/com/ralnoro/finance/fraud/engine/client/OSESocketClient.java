/*
 * Sends ParkableTransactions to one or more socket servers through a Netty channel pool. start or
 * a connect variant builds one Bootstrap per host, each with socket options, its own NIO event
 * loop group and a pipeline initializer. The bootstraps go to createChannelPool, and channelPool
 * is assigned only while null, so repeated connects do nothing until shutdown clears it. send
 * retries sendImpl on runtime failures. sendImpl takes a valid pooled channel, submits the
 * transaction and then recycles or discards that channel. Codecs read the encoding field each time
 * a channel is initialised.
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
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A socket-based OSE server client.
 */
public class OSESocketClient implements Shutdownable
{
    private static final Logger logger = Logger.getLogger(OSESocketClient.class);

    public final OSESocketClientConfig config;
    /**
     * Null before the first connect and after shutdown. It is written only inside synchronized
     * methods.
     */
    private OSEChannelPool<OSEChannel> channelPool;
    /**
     * Passed to every Bootstrap as its local address. It is not assigned in this class, so a
     * subclass must set it before connecting.
     */
    protected InetSocketAddress localSocketAddress;
    private MessageApiEncoding messageAPIEncoding;

    /**
     * Makes YYY the second segment, directly after SMH. If YYY is already at index 1, the same
     * instance comes back. If YYY appears at any other index, a ConfigurationException is thrown;
     * otherwise a new MessageContent with YYY inserted is returned. The SMH-first check runs only
     * with assertions enabled.
     */
    public static MessageContent insertYyyIfAbsent(MessageContent mc)
    {
        SegmentType[] segs = mc.getSegmentTypes();
        assert segs[0] == SegmentType.SMH;
        for (int i = 0; i < segs.length; i++)
        {
            if (segs[i] == SegmentType.YYY)
            {
                if (i == 1)
                    return mc;
                else
                    throw new ConfigurationException(SegmentType.YYY + " must come after " + SegmentType.SMH);
            }
        }
        // Example: [SMH, A, B] grows to [SMH, A, B, null]. The shift copies indexes 1..2 to 2..3,
        // giving [SMH, A, A, B], and the write below makes it [SMH, YYY, A, B].
        segs = Arrays.copyOf(segs, segs.length + 1);
        System.arraycopy(segs, 1, segs, 2, (segs.length - 2));
        segs[1] = SegmentType.YYY;
        return new MessageContent(segs);
    }

    public OSESocketClient()
    {
        this(new OSESocketClientConfig());
    }

    public OSESocketClient(OSESocketClientConfig config)
    {
        this.config = config;
    }

    public synchronized void connect(String host, int port)
    {
        if (this.channelPool == null)
            this.channelPool = connectToSocket(host, port);
    }

    /**
     * Builds one bootstrap per cluster member, in list order, and every member uses the same port.
     */
    private synchronized void connect(ClusterInfo info, int port)
    {
        if (this.channelPool == null)
        {
            Bootstrap[] bootstraps = new Bootstrap[info.members.size()];
            for (int i = 0; i < info.members.size(); i++)
            {
                bootstraps[i] = createBootstrap(info.members.get(i).host, port);
            }
            this.channelPool = this.createChannelPool(bootstraps);
        }
    }

    /**
     * The collection's iteration order fixes the bootstrap order. An empty collection passes an
     * empty array to the pool.
     */
    public synchronized void connect(Collection<String> hostnames, int port)
    {
        if (this.channelPool == null)
        {
            Bootstrap[] bootstraps = new Bootstrap[hostnames.size()];
            int i = 0;
            for (String hostname : hostnames)
                bootstraps[i++] = createBootstrap(hostname, port);

            this.channelPool = this.createChannelPool(bootstraps);
        }
    }

    /**
     * Connect to the server.
     *
     * @param host Hostname.
     * @param port Port number.
     */
    private OSEChannelPool<OSEChannel> connectToSocket(String host, int port)
    {
        Bootstrap b = createBootstrap(host, port);
        return createChannelPool(b);
    }


    /**
     * Produce a channel pool that uses the Bootstraps to make new channels.
     * Subclasses may override to change the channel pool used.
     *
     * @param b Provides new channels on as-needed basis
     * @return A pool of channels.
     */
    @SuppressWarnings("unchecked")
    protected OSEChannelPool<OSEChannel> createChannelPool(Bootstrap... b)
    {
        // The pool is started before it is returned, so callers receive a running pool.
        OSEChannelPool<OSEChannel> rv = new ClientSocketChannelPool(this, b);
        rv.start();
        return rv;
    }

    protected MessageDecoder createMessageDecoder(Channel ch)
    {
        // Every new channel gets its own codec and its own ClientSocketChannel wrapper. Both use
        // submitTimeoutNanos and flush from the config.
        MessageCodec codec = this.createMessageCodec();
        ClientSocketChannel x =
            new ClientSocketChannel(ch, codec, this.config.submitTimeoutNanos, this.config.flush);
        return new ClientMessageDecoder(x, codec);
    }

    protected PipelineLogger createPipelineLogger()
    {
        return new PipelineLogger(ClientSocketChannel.class, this.config.logPipelineMessages);
    }

    protected void initChannel(Channel ch)
    {
        ChannelPipeline p = ch.pipeline();
        if (this.config.logPipelineEvents)
            p.addLast(new ChannelHandler[]{this.createPipelineLogger()});
        // Handlers are appended in order: optional logger, then encoder, then decoder. The encoder
        // is built with the request content as it stands when the channel is initialised.
        p.addLast(new ChannelHandler[]{new MessageEncoder(this.createTransactionCodec(), this.config.requestMessageContent)});
        p.addLast(new ChannelHandler[]{this.createMessageDecoder(ch)});
    }

    /**
     * @param host Hostname.
     * @param port Port number.
     * @return A new Bootstrap
     */
    private Bootstrap createBootstrap(String host, int port)
    {
        // Host and port are checked before any Netty object or thread group is created.
        if (host == null || host.trim().isEmpty())
            throw new ConfigurationException("\"host\" not set");

        if (port <= 0)
            throw new ConfigurationException("\"port\" not set");

        Bootstrap b = new Bootstrap();
        b.option(ChannelOption.SO_REUSEADDR, Boolean.TRUE);
        b.option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE);
        b.option(ChannelOption.SO_RCVBUF, this.config.recvBufferLength);
        b.option(ChannelOption.SO_SNDBUF, this.config.sendBufferLength);
        // The Netty pooled allocator with preferDirect set to true.
        b.option(ChannelOption.ALLOCATOR, new PooledByteBufAllocator(true));
        b.localAddress(localSocketAddress);
        b.remoteAddress(host, port);

        // Daemon I/O threads do not keep the JVM alive.
        IOThreadFactory f = new IOThreadFactory(this.config.name, /*daemon*/true);
        b.channel(NioSocketChannel.class);
        int threadCnt = this.config.threadCount;
        // A negative count selects min(channelLimit, 2 × CPUs). For example, 8 CPUs with the
        // default limit of 10 gives min(10, 16) = 10, and 4 CPUs gives 8. Each bootstrap gets its
        // own group, so with three hosts up to three times that many threads exist.
        if (threadCnt < 0)
        {
            int max = 2 * Runtime.getRuntime().availableProcessors(); // Netty's default limit
            threadCnt = Math.min(this.config.channelLimit, max); // we don't want more threads than channels
        }
        NioEventLoopGroup lg = new NioEventLoopGroup(threadCnt, f);
        b.group(lg);
        // This overwrites the shared config. After the first bootstrap, YYY sits at index 1, so
        // later calls return the content unchanged.
        this.config.requestMessageContent = insertYyyIfAbsent(this.config.requestMessageContent);
        b.handler(new ChannelInitializer<Channel>()
        {
            @Override
            public void initChannel(Channel ch) throws Exception
            {
                // Delegates to the instance method so that subclasses can override how a channel's
                // pipeline is built.
                OSESocketClient.this.initChannel(ch);
            }
        });
        return b;
    }


    protected OSEChannel getAvailableChannel()
    {
        // Discard closed or inactive channels until a valid one is found.
        OSEChannel rv = this.channelPool.next();
        // Each invalid channel is discarded from the pool before the next one is requested, so
        // only a valid channel is returned.
        while (!rv.isValid()) {
            this.channelPool.discard(rv);
            rv = this.channelPool.next();
        }
        return rv;
    }

    protected void sendImpl(ParkableTransaction txn) {
        OSEChannel ch = getAvailableChannel();

        try {
            ch.submit(txn);
        }
        catch(RuntimeException x)
        {
            logger.error(x, x);
            // The failed channel is closed before the finally block runs, and recycle then keeps
            // it only if it still reports itself valid.
            ch.close();
            throw x;
        }
        catch(InterruptedException e)
        {
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ClientException("shutting down", e);
        }
        finally
        {
            this.recycle(ch);
        }
    }

    protected void recycle(OSEChannel ch)
    {
        // The field is read once because shutdown may null it concurrently. After shutdown the
        // channel is neither recycled nor discarded.
        OSEChannelPool<OSEChannel> cp = this.channelPool;
        if (cp != null)
        {
            if (ch.isValid())
                cp.recycle(ch);
            else
                cp.discard(ch);
        }
    }

    /**
     * Sends the parkable message to the smh server.
     * If an error in communication occurs, retries a configured number of times
     * before throwing exception. This means that the server may receive duplicate messages.
     * @param txn The transaction to send.
     */
    public void send(ParkableTransaction txn) {
        // Example with the default limit of 1: the first failure sees 1 > 0, decrements to 0 and
        // retries. The second failure sees 0 > 0 as false and rethrows, so there are two attempts
        // in total. Zero or a negative value means a single attempt.
        int retriesAvail = this.config.sendRetryLimit;

        while (true) {
            try {
                sendImpl(txn);
                break;
            }
            catch(RuntimeException x) {
                if (retriesAvail-- > 0)
                    continue;
                throw x;
            }
        }
    }

    private TransactionCodec createTransactionCodec()
    {
        // The encoder in each pipeline and every message codec are built from the same length and
        // segment codecs.
        return new PrependLengthTransactionCodec(this.config.lengthCodec, this.config.segmentCodec);
    }

    public MessageCodec createMessageCodec()
    {
        return new MessageCodec(this.createTransactionCodec(), messageAPIEncoding);
    }

    /**
     * Connects to the OSE socket. If {@link OSESocketClientConfig#clusterInfo} is not
     * present, the server and port value from the config are used to connect to a single
     * live OSE socket server. If a clusterInfo is present, the port value from the config is used
     * to connect to all the servers in the list.
     *
     * @throws Exception From {@link #connect(String, int)}
     */
    public synchronized void start() throws Exception
    {
        // When clusterInfo is set it takes precedence, and config.host is ignored.
        if (this.config.clusterInfo != null)
            connect(this.config.clusterInfo, this.config.port);
        else
            connect(this.config.host, this.config.port);
    }

    /**
     * Shutdown this client.
     */
    @Override
    public synchronized void shutdown()
    {
        Services.shutdown(this.channelPool);
        // Clearing the field lets a later start or connect build a fresh pool.
        this.channelPool = null;
    }

    public void setMessageApiEncoding(MessageApiEncoding apie) {
        this.messageAPIEncoding = apie;
    }
}
