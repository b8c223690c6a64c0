/*
 * Runs a socket server that SAS processes connect back to, keeping each connected channel in a
 * shared pool that scoring borrows from and returns to. start takes the database from the context,
 * creates the listen and IO event loops, and, when both startCount and awaitFirstChannelNanos are
 * positive, waits for the first channel, asks it for metadata and then returns it to the pool. New
 * connections enter the pool through channelRegistered and publishDecoder, once or pipelineLength
 * times, and a close listener takes them out again. shutdown empties the pool, stops the server
 * and destroys every process in the processes set.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.io.IOThreadFactory;
import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.io.socket.ServerChannelInitializer;
import com.ralnoro.finance.fraud.engine.io.socket.SocketServer;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.internal.ConcurrentSet;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Starts a SAS process, and processes submitted records.<p>
 *
 */ 
public abstract class SocketSAS extends SocketServer implements SAS
{
    private static final Logger logger =Logger.getLogger(SocketSAS.class);

    private SASMetadata metadata;
    private ThreadGroup threadGroup;

    /**
     * Processes whose exit status is reported when the first channel never arrives, and which
     * shutdown destroys; the copy constructor gives each copy its own empty set.
     */
    protected final ConcurrentSet<Process> processes;
    /**
     * Pool of connected channels: available is polled with a timeout by awaitFirstChannel and
     * getAvailableChannel, and one channel can sit in it several times when pipelineLength is
     * above 1.
     */
    protected final SharedMemorySAS.Channels<OSESocketChannel> channels = new SharedMemorySAS.Channels<>();
    protected MEHDatabase database;

    /**
     * Default constructor providing a SASConfig
     */ 
    public SocketSAS()
    {
        super(new SocketSASConfig());
        processes = new ConcurrentSet<>();
    }

    @Override
    public void clusterRoleChanged(Cluster.Role role, Cluster.Member leader){};

    /**
     * The copy shares metadata, thread group and database with the original but starts with no
     * processes.
     */
    protected SocketSAS( final SocketSAS that )
    {
        super(that);
        this.metadata =that.metadata;
        this.threadGroup =that.threadGroup;
        this.database =that.database;
        this.processes =new ConcurrentSet<>();
    }

    public SocketSASConfig getConfig()
    {
        return (SocketSASConfig)config;
    }

    /**
     * Each event loop group is created only when the config does not already hold one, so groups
     * set beforehand are kept; the listen group has one thread, the IO group threadCount threads,
     * both in threadGroup.
     */
    protected void startListenChannel( final Class<?> clazz)
    {
        if (config.listenEventLoopGroup ==null)
            config.listenEventLoopGroup =new io.netty.channel.nio.NioEventLoopGroup(1,
                    new IOThreadFactory(config.name +" Listen", true, threadGroup));

        if (config.clientEventLoopGroup ==null)
            config.clientEventLoopGroup =new NioEventLoopGroup(config.threadCount,
                    new IOThreadFactory(config.name +" IO", false, threadGroup));

        super.startListenChannel(clazz);
    }

    @Override
    public void start( final ServerContext ctx) throws Exception
    {
        this.database =ctx.ose.meh.database;
        SocketSASConfig sCfg =getConfig();

        // The thread group must exist before startListenChannel, because both thread factories are
        // built with it.
        threadGroup =new ThreadGroup(config.name);
        startListenChannel(SASSocketChannel.class);
        // When either value is zero, start returns without metadata, and getSASMetadata and
        // createMessageCodec then depend on metadata being set some other way.
        if (sCfg.awaitFirstChannelNanos >0 && sCfg.startCount >0)
        {
            awaitFirstChannel();
        }
    }

    /**
     * Gives one entry per process: its exit code, or "R" when exitValue throws because the process
     * is still running.
     */
    private ArrayList<String> getStartedProcessExitValues()
    {
        ArrayList<String> rv =new ArrayList<>(processes.size());
        for (Process process : processes)
        {
            try
            {
                int rc =process.exitValue();
                rv.add(Integer.toString(rc));
            }
            catch (IllegalThreadStateException x)
            {
                rv.add("R");
            }
        }
        return rv;
    }

    private void awaitFirstChannel() throws InterruptedException
    {
        final SocketSASConfig sasConfig =(SocketSASConfig)config;
        // Blocks up to awaitFirstChannelNanos, one minute by default; null means no SAS connected
        // in time.
        final OSESocketChannel ch =channels.poll(sasConfig.awaitFirstChannelNanos);

        if (ch ==null)
        {
            if (sasConfig.startCount >0 && !sasConfig.loopback)
            {
                ArrayList<String> exitVals =getStartedProcessExitValues();
                logger.error("started processes' status: " +exitVals);
            }
            throw new SASTimeoutException("" +Utils.formatNanos(sasConfig.awaitFirstChannelNanos) +" expired waiting for SAS");
        }
        // The channel stays out of the pool while the metadata command runs and is added back only
        // after the metadata is stored.
        MetadataCommand cmd =new MetadataCommand(this.database, this);
        ch.submit(cmd);
        setSASMetadata(cmd.getSASMetadata());
        channels.add(ch);
    }

    /**
     * The first metadata stored is kept; with assertions enabled, any later value must equal it.
     */
    synchronized void setSASMetadata( final SASMetadata sasMetadata)
    {
        if (metadata ==null)
        {
            this.metadata =sasMetadata;
        }
        else assert metadata.equals(sasMetadata);
    }

    public SASMetadata getSASMetadata()
    {
        assert(metadata !=null);
        return metadata;
    }

    protected OSESocketChannel getAvailableChannel() throws InterruptedException
    {
        final SocketSASConfig sasConfig =getConfig();
        // Waits up to awaitSASChannelNanos, 10 ms by default, and turns a null result into
        // ChannelWaitTimeout.
        final OSESocketChannel ch =channels.poll(sasConfig.awaitSASChannelNanos);

        if (ch ==null)
            throw new SharedMemorySAS.ChannelWaitTimeout("" +Utils.formatNanos(sasConfig.awaitSASChannelNanos) +" passed waiting for a SAS channel");

        return ch;
    }

    /**
     * Scores the transaction on an available SAS channel, then returns the channel to the pool.
     */
    @Override
    public void submit( final ServerTransaction txn, final SASAction.Type actionType) throws InterruptedException
    {
        // The finally block puts the channel back even when scoring throws, so a failed submit
        // does not shrink the pool.
        final OSESocketChannel ch =getAvailableChannel();
        try
        {
            ch.submit(new ScoreTask(this, txn));
        }
        finally
        {
            channels.add(ch);
        }
    }

    /**
     * Creates the SAS message decoder that is added to the pipeline once a new connection is established.
     * @return The decoder that is added to the pipeline once a new connection is established.
     */
    @Override
    protected MessageDecoder createMessageDecoder( final Channel channel)
    {
        // Each new connection is wrapped for the decoder, and the close listener is attached so
        // the channel leaves the pool when the connection closes.
        final SASSocketChannel sasChnl =new SASSocketChannel(this, channel);
        final SASMessageDecoder rv =new SASMessageDecoder(sasChnl);
        channel.closeFuture().addListener(channelCloseListener);
        return rv;
    }
 
    @Override
    protected ChannelOutboundHandler createMessageEncoder()
    {
        return new SASMessageEncoder(createTransactionCodec(), config.messageContent);
    }

    private final Object sprinkleLock =new Object();

    /**
     * Adds the new channel pipelineLength times, spreading the already available channels between its entries.
     */
    private void sprinkleDecoder( final OSESocketChannel sas)
    {
        // The lock keeps two registrations from draining and refilling the pool at the same time.
        // Example: pipelineLength 3 and pooled A, B, C, D give per = max(4/3, 1) = 1 and a new
        // order of S A S B S C D; with an empty pool the new channel is simply added three times.
        synchronized (sprinkleLock)
        {
            ArrayList<OSESocketChannel> prev =new ArrayList<>();
            int sz =channels.available.drainTo(prev);
            final int pipelineLen =((SocketSASConfig)config).pipelineLength;
            int remaining =pipelineLen;
            Iterator<OSESocketChannel> itr =prev.iterator();
            final int per =Math.max(sz /pipelineLen, 1);

            while (remaining-- >0)
            {
                channels.add(sas);
                int i =0;

                while (i++ <per)
                {
                    if (itr.hasNext())
                        channels.add(itr.next());
                    else
                    {
                        while (remaining-- >0)
                            channels.add(sas);
                        return;
                    }
                }
            }
            while (itr.hasNext())
                channels.add(itr.next());
        }
    }

    @Override
    public synchronized void shutdown()
    {
        // Clearing the pool first leaves waiting submit callers nothing to take, so they time out
        // while the server stops.
        if (channels !=null)
            channels.available.clear();
        super.shutdown();

        for (Process process : processes)
            process.destroy();
    }

    protected void channelRegistered( final ChannelHandlerContext ctx)
    {
        publishDecoder(ctx.pipeline().get(MessageDecoder.class));
    }

    protected ServerChannelInitializer createSocketServerChannelInitializer( final Class<?> clazz)
    {
        // Forwards to SocketSAS.channelRegistered, and so publishes the channel, only when it is
        // already active, then passes the event on down the pipeline.
        return new ServerChannelInitializer(this, clazz)
        {
            @Override
            public final void channelRegistered( final ChannelHandlerContext ctx) throws Exception
            {
                super.channelRegistered(ctx);
                if (ctx.channel().isActive())
                {
                    SocketSAS.this.channelRegistered(ctx);
                    ctx.fireChannelRegistered();
                }
            }
        };
    }

    /**
     * Finds the closed connection's channel through its decoder and removes it from both the
     * available and the valid collections.
     */
    protected final ChannelFutureListener channelCloseListener =new ChannelFutureListener()
    {
        public void operationComplete( final ChannelFuture future) throws Exception
        {
            MessageDecoder decoder =future.channel().pipeline().get(MessageDecoder.class);
            channels.available.remove(decoder.channel());
            channels.valid.remove(decoder.channel());
        }
    };

    protected void publishDecoder( final MessageDecoder handler)
    {
        final OSESocketChannel ch =handler.channel();
        // A depth of 1 adds the channel once; any other depth spreads it through the pool with
        // sprinkleDecoder.
        final int depth =getConfig().pipelineLength;
        if (depth ==1)
            channels.add(ch);
        else
            sprinkleDecoder(ch);
        logger.info("new channel available (pipeline=" +depth +"): " +ch);
    }

    @Override
    public MessageCodec createMessageCodec()
    {
        // Reads metadata.apie, so metadata must be set before any codec is created.
        TransactionCodec transactionCodec =new PrependLengthTransactionCodec(config.lengthCodec, config.segmentCodec);
        return new MessageCodec(transactionCodec, metadata.apie);
    }

    /**
     * Gives the visitor no statistics.
     */
    @Override
    public void accept( final Stat.Visitor visitor)
    {

    }
}
