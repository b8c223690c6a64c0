package com.ralnoro.finance.fraud.engine.sas;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.action.SendReplyAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.OSESocketClientConfig;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.action.ActionList;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientMessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientSocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.PipelineLogger;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.io.socket.ServerChannelInitializer;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * @see Cluster
 */
public class ClusterSAS extends AbstractSAS {

  private static final Logger logger = Logger.getLogger(ClusterSAS.class);

  /**
   * The SAS that scores on this member; used when a transaction is not sent to a minion, and as
   * the fallback when sending to one fails.
   */
  private final SAS localSAS; 

  private final OSESocketClientConfig clientSocketConfig;

  /**
   * Volatile because MetadataReader reads it on channel event threads while start,
   * clusterRoleChanged and the redeploy constructor assign it.
   */
  private volatile DeploymentId deploymentId; 

  /** the socket server */
  private final Server socketServer;

  /** the socket client; connected to the leader while this member is secondary, otherwise null */
  private ClusterSocketClient socketClient;

  /**
   * Passed to each ClusterSocketClient when it connects, so replacing it affects only connections
   * made afterwards.
   */
  private Action minionAction;

  /**
   * Starts as Predicate.FALSE, so the leader keeps every transaction local until a predicate is
   * set.
   */
  private Predicate useMinionPredicate;

  /** 
   * The most recently redeployed instance; "this" until redeploy is called.
   */
  private volatile ClusterSAS redeploySAS;

  /**
   * Assigned in start(); clusterRoleChanged, redeploy, submit and prepareForShutdown dereference
   * it, so they need start() to have run first.
   */
  private OSE ose;

  public ClusterSAS(SAS sas) {
    localSAS = sas;
    socketServer = new Server();

    SocketSASConfig sscfg = socketServer.getConfig();
    sscfg.setName("Cluster Socket Server");

    // startSocketServer requires a pipeline length of 1
    sscfg.setPipelineLength(1);

    sscfg.messageContent = MessageContent.ALL_INTERNAL;

    clientSocketConfig = new OSESocketClientConfig();
    clientSocketConfig.setName("Cluster Socket Client");

    // The server's channel limit is derived from this count, e.g. 3 members × 4 = 12 channels.
    clientSocketConfig.setInitialChannelCount(4);

    // negative: start() replaces it with the initial channel count
    clientSocketConfig.setChannelLimit(-1);

    minionAction = constructDefaultMinionAction();  
    useMinionPredicate = Predicate.FALSE;
    redeploySAS = this;
  }

  /**
   * redeploy
   */
  private ClusterSAS(ClusterSAS that, DeploymentId deploymentId) throws IOException, InterruptedException {
    super(that);

    this.deploymentId = deploymentId;

    // The new instance gets its own local SAS and server; the previous ones stay with "that" until
    // they are shut down.
    localSAS = that.localSAS.redeploy(deploymentId);

    socketServer = that.socketServer.redeploy(deploymentId);

    // These are shared with the previous instance, not copied, so later changes made through
    // either instance reach both.
    clientSocketConfig = that.clientSocketConfig;
    minionAction = that.minionAction;
    useMinionPredicate = that.useMinionPredicate;
    ose = that.ose;
    redeploySAS = this;
  }

  /**
   * The default action a minion runs on transactions received from the leader:
   * score, then send the reply.
   */
  /** The action a minion runs on transactions received from the leader. */
  public Action getMinionAction() {
    return minionAction;
  }

  private static Action constructDefaultMinionAction() {
    return new ActionList(new SASAction(SASAction.Type.SCORE), new SendReplyAction());
  }


  /**
   * Sets the predicate that decides which scoring transactions the leader sends to a minion.
   */
  public void setUseMinionPredicate(Predicate p) {
    Configurations.ensureNotNull("useMinionPredicate", p);
    useMinionPredicate = p;
  }

  public OSESocketClientConfig getSocketClientConfig() {
    return clientSocketConfig;
  }

  /**
   * Exists -- we never replace this instance
   * @return The remoteSAS
   */
  public SocketSAS getSocketServer() {
    return socketServer;
  }

  /**
   * Stops the socket client from reconnecting, then waits for in-flight
   * transactions for the configured number of seconds.
   */
  public void prepareForShutdown() {
    if (socketClient != null) {
      socketClient.prepareForShutdown();

      try {
          // The wait only happens when a client exists; an interrupt ends it early.
          Thread.sleep(TimeUnit.SECONDS.toMillis(ose.config.clusterRedeployInFlightWaitSeconds));
      } catch (InterruptedException e) {
          // ignore
      }
    }
  }

  /**
   * Stops the socket client and shuts down the local SAS.
   */
  public void stopOldSAS() {
    // The client is stopped first so no more transactions arrive from the leader after the local
    // SAS is shut down.
    stopSocketClient();

    Services.shutdown(localSAS);
  }

  public void stopSocketClient() {
    if (socketClient != null) {
      Services.shutdown(socketClient);
      socketClient = null;
    }
  }

  private void startSocketClient(Cluster.Member leader) {
    // At most one client is connected at a time; any previous one is shut down before the new one
    // connects.
    stopSocketClient();
    socketClient = connect(leader);
  }

  private ClusterSocketClient connect(Cluster.Member leader) {
    // A clone, so the per-leader name does not change the shared config.
    OSESocketClientConfig cfg = clientSocketConfig.clone();
    cfg.setName(cfg.name + " " + leader.getDeploymentId());
    ClusterSocketClient rv = new ClusterSocketClient(cfg, leader, ose, minionAction, deploymentId);
    
    rv.setMessageApiEncoding(getSASMetadata().apie);

    try {
      rv.start();
    }  catch (Exception e) {
      // Start failures become unchecked. socketClient has already been cleared by stopSocketClient
      // and stays null.
      throw new TransactionExecutionException(e);
    }

    return rv;
  }

  @Override public void clusterRoleChanged(Cluster.Role role, final Cluster.Member leader) {
    // Refreshed on every role change, so channels from the new leader are matched against this
    // member's current id.
    deploymentId = ose.cluster.getSelf().getDeploymentId();

    if (role == Cluster.Role.PRIMARY) {
      stopSocketClient();
    } else {
      assert role == Cluster.Role.SECONDARY;
      // Before initialization completes, connecting is deferred to a listener that uses the leader
      // passed to this call.
      if (ose.isInitializationComplete()) {
        startSocketClient(leader);
      } else {
        ose.addListener(new OSE.Listener() {
          @Override public void initializationComplete(OSE ose) {
            startSocketClient(leader);
          }
        });
      }
    }
  }

  public SocketSAS getRemoteSAS() { return socketServer; }

  /**
   * Creates the redeployed instance. If the deployment belongs to another
   * member, the new instance connects a socket client to that member.
   */
  @Override
  public ClusterSAS redeploy(DeploymentId deploymentId) throws IOException, InterruptedException {
    // Assigned before the client starts so MetadataReader already sees the new instance. The new
    // instance's own redeploySAS points to itself.
    redeploySAS = new ClusterSAS(this, deploymentId);

    if (deploymentId.memberId != ose.cluster.getSelf().memberId) {
      redeploySAS.startSocketClient(ose.cluster.getMember(deploymentId.memberId));
    }

    return redeploySAS;
  }

  private void startSocketServer(ServerContext ctx) throws Exception {
    socketServer.database = ose.meh.database;
    socketServer.setSASMetadata(localSAS.getSASMetadata());
    SocketSASConfig c = socketServer.getConfig();

    // One channel per initial client channel of each member, e.g. 3 × 4 = 12.
    c.setChannelLimit(ose.cluster.size()*clientSocketConfig.initialChannelCount);
    c.awaitFirstChannelNanos = 0L;
    c.startCount = 0;
    c.listenPort = ose.cluster.getSelf().sasPort; 
    // isChannelAllowed checks new channels against this pattern of member addresses.
    c.whiteListRegex = ose.cluster.getMemberListRegex();
    if (c.pipelineLength != 1) { 
        throw new ConfigurationException("pipeline must be 1 (for now)");
    }

    // The server waits for channels with the same timeout the clients use for submits.
    socketServer.timeoutNanos = clientSocketConfig.submitTimeoutNanos;

    socketServer.start(ctx);
  }

  private void sendToMinion( ServerTransaction txn, SASAction.Type type) throws InterruptedException {

    // make sure a YYY segment carrying the transaction id exists
    final boolean addedYYY = txn.getSegment(SegmentType.YYY) == null;
    if (addedYYY) {
      // cmxTranId becomes the transaction id; without CMX this throws before YYY is added, and the
      // transaction is scored locally. The API's YYY segment builds it with its seg_id_version.
      long cmxTranId = txn.getMessageApiEncoding().cmxTranId.getLong(txn);
      txn.getApi().getSegment(SegmentType.YYY).addSegment(txn);
      txn.getMessageApiEncoding().yyyTransactionId.setRawBytesAsLong(txn, cmxTranId);
    }

    txn.disableStats = true; // turn off server submitted stats
    try {
      socketServer.submit(txn, type);
    } finally {
      txn.disableStats = false;
      // the client's reply carries no YYY that the client did not send
      if (addedYYY) txn.removeSegment(SegmentType.YYY);
    }
  }

  private boolean sendToMinionFailed(ServerTransaction txn) {
    // any return code other than "00" from the minion is a failure
    StringBuilder sb = txn.context.getStringBuilder();
    txn.getMessageApiEncoding().smhRtnCode.decodeWide(txn, sb);
    // Assumes the decoded return code has at least two characters.
    return sb.charAt(0) != '0' || sb.charAt(1) != '0';
  }

  @Override
  public void submit(ServerTransaction txn, SASAction.Type type)
      throws InterruptedException {
    // only scoring transactions are sent to minions; on failure they run locally
    if (type == SASAction.Type.SCORE && ose.cluster.isLeader() 
          && socketServer.hasRegisteredChannels() && useMinionPredicate.evaluate(txn)) {
      try {
        sendToMinion(txn, type);
        // Stays true only when the minion's result is kept; the local fallback below resets it to
        // false.
        txn.sentToMinion = true;
        if (sendToMinionFailed(txn)) {
          // The minion's failure is cleared before the exception, so the local rescoring below
          // starts without it.
          txn.clearFailure();
          throw new TransactionExecutionException("exception on minion");  
        }
        return;
      } catch (RuntimeException e) {
        // The root cause only chooses the log level. Every RuntimeException falls through to local
        // scoring, while an InterruptedException thrown directly propagates.
        Throwable x = Throwables.getRootCause(e);
        if (x instanceof InterruptedException || x instanceof ClosedChannelException) {
          logger.warn("an in-use minion channel closed");
        } else if (x instanceof SASTimeoutException) {
          logger.warn("timeout awaiting a minion channel: " + x.getMessage());
        } else {
          logger.error("an error occurred working with a minion channel", e);
        }
      }
    }
    localSAS.submit(txn, type);
    txn.sentToMinion = false;
  }

  @Override
  public void shutdown() {
      // The client is stopped first, then the actions, the local SAS, and last the server's event
      // groups.
      stopSocketClient();
      Services.shutdown(this.minionAction);
      Services.shutdown(this.useMinionPredicate);
      Services.shutdown(this.localSAS);
      socketServer.shutdown();
      socketServer.shutdownEventGroups();
  }

  public void setMinionAction(Action action) {
    minionAction = action;
  }

  /**
   * Exists, never changes.
   * @return the sas metadata
   */
  @Override public SASMetadata getSASMetadata() {
    return localSAS.getSASMetadata();
  }

  @Override
  public void start(ServerContext ctx) throws Exception {
    ose = ctx.ose;
    deploymentId = ose.cluster.getSelf().getDeploymentId();
    localSAS.start(ctx);
    super.start(ctx);
    minionAction.start(ctx);
    useMinionPredicate.start(ctx);
    // A negative limit becomes the initial channel count, e.g. -1 becomes 4.
    if (clientSocketConfig.channelLimit < 0) {
      clientSocketConfig.setChannelLimit(clientSocketConfig.initialChannelCount);
    }    
    // The server starts last, after the local SAS, the minion action and the predicate are
    // started.
    startSocketServer(ctx);
  }

  /**
   * <p>Set the event logging to enabled/disabled 
   * for both the client and server. Be sure and set any one-off settings
   * after you invoke this method
   * @param enabled
   */
  public void setEventLoggingEnabled(boolean enabled) {
      clientSocketConfig.setLogPipelineEvents(enabled);
      socketServer.getConfig().setEventLoggingEnabled(enabled);
  }

  /**
   * <p>Set the message logging to enabled/disabled 
   * for both the client and server. Be sure and set any one-off settings
   * after you invoke this method
   * @param enabled
   */
  public void setMessageLoggingEnabled(boolean enabled) {
      clientSocketConfig.setLogPipelineMessages(enabled);
      socketServer.getConfig().setMessageLoggingEnabled(enabled);
  }


  /**
   * Create a private ClusterSAS SocketServer class so we can get a reference to Ose
   */
  private static class Server extends SocketSAS {
    private OSE ose;
    /**
     * Stays -1 until startSocketServer sets it; createMessageDecoder asserts it is not negative.
     */
    long timeoutNanos = -1L;

    public Server(Server server) {
      super(server);
      this.timeoutNanos = server.timeoutNanos;
    }

    @Override public void start(ServerContext ctx) throws Exception {
      this.ose = ctx.ose;
      super.start(ctx);
    }

    public Server() { }

    /**
     * Shuts down the channels, closes the children and destroys any processes.
     */
    @Override public void shutdown() {
      // channels can be null when the server never started.
      if (channels != null) {
        channels.shutdown();
      }

      children.close();
      for (Process process : processes) {
        process.destroy();
      }
    }

    @Override
    public Server redeploy(DeploymentId deploymentId)
        throws IOException, InterruptedException {
      // Redeployed servers always carry a nonzero generation; generation 0 is left for the first
      // deployment.
      assert deploymentId.generation != 0 : deploymentId;
      return new Server(this);
    }

    @Override 
    public void submit(ServerTransaction txn, SASAction.Type type) throws InterruptedException {
      OSESocketChannel ch = getAvailableChannel();

      // A channel whose submit failed is closed instead of being returned to the pool
      TransactionExecutionException ex = null;
      try {
        ch.submit(txn);
      } catch (TransactionExecutionException t) {
        ex = t;
      } catch (Throwable e) {
        // Any other failure returns the channel to the pool and rethrows.
        channels.add(ch);
        throw e;
      }
      if (ex != null) {
        // The failed channel is closed rather than returned to the pool.
        ch.channel().close();
        throw ex;
      }

      channels.add(ch);
    }


    /**
     * Adds a MetadataReader that assigns each accepted channel to the
     * SocketSAS of its deployment id.
     */
    @Override
    protected ServerChannelInitializer createSocketServerChannelInitializer(final Class<?> clazz) {
      return new ServerChannelInitializer(this, clazz) {
        @Override public final void channelRegistered(ChannelHandlerContext ctx) {
          if (isChannelAllowed(ctx.channel())) {
            ChannelPipeline p = ctx.pipeline();
            // A pipeline logger is added at most once, at the front of the pipeline.
            if (Server.this.config.eventLoggingEnabled && p.get(PipelineLogger.class) == null) {
              p.addFirst(new PipelineLogger(clazz, Server.this.config.messageLoggingEnabled));
            }

            // Requires the OSE's current SAS to be a ClusterSAS.
            ClusterSAS sas = (ClusterSAS) Server.this.ose.sas;
            p.addLast(new MetadataReader(sas));
            // The initializer removes itself, so it runs once per channel.
            p.remove(this);
          } else {
            ctx.close();
          }
        }
      };
    }

    @Override
    protected MessageDecoder createMessageDecoder(Channel channel) {
      MessageCodec codec = this.createMessageCodec();
      assert timeoutNanos >= 0L;
      
      ClientSocketChannel ch = new ClientSocketChannel(channel, codec, timeoutNanos, true, false);
      return new ClientMessageDecoder(ch, codec);
    }
  }

  /**
   * Reads the deployment id a cluster member sends first on a new channel,
   * uses it to find the owning SocketSAS, registers the channel there and
   * then removes itself from the pipeline.
   */
  private static class MetadataReader extends ByteToMessageDecoder {
    final ClusterSAS clusterSAS;

    MetadataReader(ClusterSAS clusterSAS) {
      this.clusterSAS = clusterSAS;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
      // Waits until all 8 bytes of the deployment id have arrived.
      if (in.readableBytes() < DeploymentId.LENGTH) {
        return;
      }

      final DeploymentId did = new DeploymentId(in);

      SocketSAS owner;
      ClusterSAS csas = this.clusterSAS;
      // The current deployment's channels belong to this server. Others need generation 0 with no
      // redeploy pending, or must match the redeployed instance's id.
      if (did.equals(csas.deploymentId)) {
        owner = csas.getRemoteSAS();
      } else {
        final ClusterSAS r = csas.redeploySAS;

        if (did.generation == 0) {
          if (r != csas) {
            logger.error("redeploy in progress, deploymentId " + did + " Closing channel " + ctx.channel());
            ctx.close();
            return;
          }
        } else  if (!did.equals(r.deploymentId)) {
          logger.error("Unknown deploymentId: " + did + " Closing channel " + ctx.channel());
          ctx.close();
          return;
        }

        owner = r.getRemoteSAS();
      }

      logger.info("channel " + ctx.channel() + " connected with deploymentId " + did);

      // The close listener always comes from this instance's server, whichever server owns the
      // channel.
      ctx.channel().closeFuture().addListener(this.clusterSAS.socketServer.channelCloseListener);
      owner.registerChannel(ctx);

      // Removal comes before publishing the decoder; ByteToMessageDecoder passes any bytes it
      // still holds to the next handler when removed.
      ctx.pipeline().remove(this);
      owner.publishDecoder(ctx.pipeline().get(MessageDecoder.class));
      ctx.fireChannelRegistered();
    }
  }

  @Override
  public void accept(Stat.Visitor v) {
      // Visits this SAS's own stats, then the local SAS's, then the minion action's.
      super.accept(v);
      localSAS.accept(v);
      minionAction.accept(v);
  }

}
