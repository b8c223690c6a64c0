/*
 * Connects a secondary member to the leader's cluster socket server and turns each message from
 * the leader into a ServerTransaction that is marked sentToMinion and processed with the given
 * action. Each channel first writes this member's DeploymentId once the connection is active; the
 * leader uses it to pick the SAS that owns the channel. start connects and opens
 * initialChannelCount channels up front. When a channel closes outside shutdown, a listener
 * invalidates and recycles it and, on the OSE executor, tries to obtain a replacement; if that
 * fails, a cluster election begins.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.OSETransactionFactory;
import com.ralnoro.finance.fraud.engine.ServerMessageDecoder;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.OSESocketClientConfig;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannelPool;
import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientSocketChannelPool;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.PipelineLogger;
import com.ralnoro.finance.fraud.engine.io.socket.ServerSocketChannel;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class ClusterSocketClient extends OSESocketClient {

  private static final Logger logger = Logger.getLogger(ClusterSocketClient.class);

  public final Cluster.Member leader;

  private final OSE ose;

  private final Factory<ServerTransaction> clusterTransactionFactory;
  
  private final DeploymentId deploymentId;

  /**
   * Volatile because close listeners read it on channel threads; it is set before the channels
   * close, so closes caused by shutdown skip reconnection.
   */
  private volatile boolean shutdown = false;

  ClusterSocketClient(OSESocketClientConfig config, Cluster.Member leader, OSE ose, Action action,
      DeploymentId deploymentId) {
    super(config);
    this.leader = leader;
    this.ose = ose;
    this.deploymentId = deploymentId;
    // Port 0 lets the operating system choose the local port, while outgoing connections are bound
    // to this member's own address.
    this.localSocketAddress = new InetSocketAddress(ose.cluster.getSelf().saddr.getAddress(), 0);
    clusterTransactionFactory = new OSETransactionFactory(ose, action) {
      @Override
      public ServerTransaction create() {
        ServerTransaction rv = super.create();
        // Every transaction built from leader traffic is flagged as sent to a minion.
        rv.sentToMinion = true;
        return rv;
      }
    };
  }

  @Override
  public void start() throws Exception {
    // Need to establish the connection to the leader.
    this.connect(leader.saddr.getAddress().getHostAddress(), leader.sasPort);
    // The returned channels are discarded; the loop runs initialChannelCount times only to open
    // channels through the pool.
    for (int i = 0; i < config.initialChannelCount; ++i) {
      getAvailableChannel();
    }
  }
  
  @Override
  protected OSEChannelPool<OSEChannel> createChannelPool(Bootstrap... b) {
    OSEChannelPool<OSEChannel> rv = new ClientSocketChannelPool(this, b) {
      @Override
      protected OSEChannel create() {
        // Each pooled channel is connected, given a codec built from the OSE's message API
        // encoding, and watched by a listener for closes.
        Channel ch = connect();
        MessageCodec codec = Cluster.newMessageCodec(ClusterSocketClient.this.ose.messageApiEncoding);
        ServerSocketChannel sch = new ServerSocketChannel(ch, codec,
            ClusterSocketClient.this.clusterTransactionFactory, flush);
        ch.closeFuture().addListener(new ClosedChannelFutureListener(sch));
        return sch;
      }
    };
    rv.start();
    return rv;
  }

  @Override
  protected MessageDecoder createMessageDecoder(Channel ch) {
    MessageCodec codec = createMessageCodec();
    ServerSocketChannel sch = new ServerSocketChannel(ch, codec, clusterTransactionFactory, true);
    return new ServerMessageDecoder(clusterTransactionFactory, sch, ose);
  }

  @Override
  protected PipelineLogger createPipelineLogger() {
    return new PipelineLogger(ClusterSocketClient.class, config.logPipelineMessages);
  }

  @Override
  protected void initChannel(Channel ch) {
    super.initChannel(ch);
    // Placed first in the pipeline, so the deployment id is written as soon as the connection
    // becomes active, before any other traffic.
    ch.pipeline().addFirst(new ChannelInboundHandlerAdapter() {
      @Override
      public void channelActive(ChannelHandlerContext ctx) throws Exception {
        sendMetadataId(ctx.channel());
      }
    });
  }

  @Override
  public synchronized void shutdown() {
    // The flag is set before the channels close, so their close listeners return without
    // reconnecting.
    shutdown = true;
    super.shutdown();
  }

  private void sendMetadataId(Channel ch) throws InterruptedException, ExecutionException {
    ByteBuf buf = ch.alloc().heapBuffer(8);
    deploymentId.write(buf);
    // Blocks until the write completes, so a failed write surfaces from channelActive as an
    // ExecutionException.
    ch.writeAndFlush(buf).get();
  }

  private final class ClosedChannelFutureListener implements ChannelFutureListener {

    private final OSESocketChannel oseChannel;

    ClosedChannelFutureListener(OSESocketChannel oseChannel) {
      this.oseChannel = oseChannel;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
      if (shutdown) {
        return;
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Connection to master was closed unexpectedly.");
      }
      // The broken channel is invalidated before it is recycled, so the pool does not hand it out
      // again.
      oseChannel.invalidate();
      recycle(oseChannel);
      // Reconnection runs on the OSE executor, not in this listener. Any throwable while obtaining
      // a channel, not only a failed connect, starts an election.
      ose.executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            getAvailableChannel();
            if (logger.isDebugEnabled()) {
              logger.debug("Connection to master recovered successfully.");
            }
          } catch (Throwable t) {
            logger.warn("Could not connect to master, commencing cluster election.");
            if (logger.isTraceEnabled()) {
              logger.trace("Failed to connect back to master", t);
            }
            ose.cluster.elect();
          }
        }
      });
    }

  }

}
