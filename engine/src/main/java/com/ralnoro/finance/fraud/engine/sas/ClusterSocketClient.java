/*
 * Runs on a secondary member as the client side of the cluster link. It opens channels from this
 * member's cluster address to the leader's SAS port, and each new channel first sends this
 * member's DeploymentId so the leader's MetadataReader can route it. Transactions from the leader
 * are built by clusterTransactionFactory, marked sentToMinion, and run on ose.executor with the
 * action passed in. Closed channels are recycled and reopened, and a failed reopen starts a
 * cluster election. The shutdown flag, set by prepareForShutdown or shutdown, stops reconnection
 * and makes channels disconnect after their next submit.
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
import com.ralnoro.finance.fraud.transaction.TransactionContext;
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

/**
 * Client a secondary member uses to connect to the leader's cluster socket server.
 * Transactions received from the leader are executed locally. If a closed
 * connection cannot be restored, a cluster election is started.
 */
public class ClusterSocketClient extends OSESocketClient {

  private static final Logger logger = Logger.getLogger(ClusterSocketClient.class);

  public final Cluster.Member leader;

  private final OSE ose;

  private Factory<TransactionContext> contextFactory;

  private final Factory<ServerTransaction> clusterTransactionFactory;
  private final DeploymentId deploymentId;

  /**
   * Volatile because channel close listeners and channel submits read it on I/O threads, while the
   * synchronized shutdown methods write it.
   */
  private volatile boolean shutdown = false;
  
  ClusterSocketClient(OSESocketClientConfig config, Cluster.Member leader, OSE ose, Action action, DeploymentId deploymentId) {
    super(config);
    this.leader = leader;
    this.ose = ose;
    this.deploymentId = deploymentId;
    // Outgoing connections leave from this member's own cluster address; port 0 lets the system
    // choose the local port.
    this.localSocketAddress = new InetSocketAddress(ose.cluster.getSelf().saddr.getAddress(), 0);
    contextFactory = (Factory) new TransactionContext.Factory();
    clusterTransactionFactory = new OSETransactionFactory(contextFactory, ose, action) {
      @Override public ServerTransaction create() {
        ServerTransaction rv = super.create();
        // Every transaction created for a leader request carries sentToMinion = true, the same
        // flag ClusterSAS.submit sets on the leader after a minion handles a transaction.
        rv.sentToMinion = true;
        return rv;
      }
    };
  }

  /**
   * Connects to the leader and opens the initial channels.
   */
  @Override public void start() throws Exception {
    connect(leader.saddr.getAddress().getHostAddress(), leader.sasPort);
    // Opens initialChannelCount channels up front (4 unless changed, from the ClusterSAS
    // constructor), so the leader sees this minion's channels before any transaction needs one.
    for (int i = 0; i < this.config.initialChannelCount; i++) {
      getAvailableChannel();
    }
  }

  /**
   * Creates the channel pool; each channel watches for an unexpected close.
   */
  @Override protected OSEChannelPool<OSEChannel> createChannelPool(Bootstrap ...b) {
    OSEChannelPool<OSEChannel> rv = new ClientSocketChannelPool(this, b) {

      @Override protected OSEChannel create( ) {
        Channel ch = this.connect();
        
        MessageCodec codec = Cluster.newMessageCodec(ClusterSocketClient.this.ose.messageApiEncoding);
        ServerSocketChannel sch = new ServerSocketChannel(ch, codec, clusterTransactionFactory, flush);
        // The listener fires on every close of this channel, whether expected or not; the shutdown
        // flag tells the two apart.
        ch.closeFuture().addListener(new ClosedChannelFutureListener(sch));
        return sch;
      }
      
    };
    rv.start();
    return rv;
  }

  private final class ClosedChannelFutureListener implements ChannelFutureListener {
    private final OSESocketChannel oseChannel;

    ClosedChannelFutureListener(OSESocketChannel oseChannel) {
      this.oseChannel = oseChannel;
    }

    @Override public void operationComplete(ChannelFuture future) throws Exception {
      // Closes during shutdown are expected, so no recovery or election is attempted.
      if (shutdown) {
        return;
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Connection to master was closed unexpectedly.");
      }

      oseChannel.invalidate();
      // The dead channel is invalidated before it goes back to the pool so the pool drops it
      // rather than handing it out again.
      recycle(oseChannel);

      // The reconnect attempt runs on ose.executor, not inside the close callback itself.
      ose.executor.execute(new Runnable() {

        @Override public void run() {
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
            // Any failure to open a replacement channel, not only a refused connection, leads to
            // an election.
            ose.cluster.elect();
          }
        }

      });

    }
  }

  @Override protected MessageDecoder createMessageDecoder(Channel ch) {
    MessageCodec codec = createMessageCodec();
    ServerSocketChannel sch = new ServerSocketChannel(ch, codec, clusterTransactionFactory, true) { 
      @Override public void submit(Object txn) {
          super.submit(txn);
          // The transaction is still submitted first; only afterwards is the channel disconnected
          // once shutdown has been requested.
          if (ClusterSocketClient.this.shutdown) {
              ClusterSocketClient.logger.info("closing channel due to shutdown request");
              this.channel().disconnect();
          }
      }
    };

    return new ServerMessageDecoder(clusterTransactionFactory, sch, ose) {
      @Override protected void execute(ServerTransaction t) {
        // Clearing pendingTransaction lets the decoder start a fresh transaction for the next
        // message while this one runs.
        pendingTransaction = null;
        // The start time is stamped before queuing, so measured time includes any wait in the
        // executor.
        t.setStartTime();
        ose.executor.execute(t);
      }
    };
  }

  @Override protected PipelineLogger createPipelineLogger() {
    return new PipelineLogger(ClusterSocketClient.class, config.logPipelineMessages);
  } 

  @Override protected void initChannel(Channel ch) {
    super.initChannel(ch);
    // Added first so that, when the channel becomes active, the deployment id is written before
    // any transaction traffic; the leader's MetadataReader waits for exactly DeploymentId.LENGTH
    // bytes before anything else.
    ch.pipeline().addFirst(new ChannelInboundHandlerAdapter() {
      @Override public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ClusterSocketClient.this.sendMetadataId(ctx.channel());
      }
    });
  }


  /**
   * Marks the client as shutting down: closed channels are no longer
   * reconnected and channels disconnect after their next submit.
   */
  public synchronized void prepareForShutdown() { this.shutdown = true; }

  @Override public synchronized void shutdown(){
    // The flag is set before super.shutdown so that closes caused by the shutdown hit the early
    // return in ClosedChannelFutureListener instead of reconnecting or electing.
    this.shutdown = true;
    super.shutdown();
  }

  private void sendMetadataId(Channel ch) throws InterruptedException, ExecutionException {
    ByteBuf buf = ch.alloc().heapBuffer(DeploymentId.LENGTH);
    deploymentId.write(buf);
    // Blocks until the write completes; a failed write surfaces as ExecutionException.
    ch.writeAndFlush(buf).get();
  }
}
