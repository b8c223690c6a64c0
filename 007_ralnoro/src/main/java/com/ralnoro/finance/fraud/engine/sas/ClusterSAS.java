/*
 * Sends SCORE transactions from the cluster leader to minions over a socket server, and scores
 * everything else, including any failed minion hand-off, on the wrapped local SAS. start must run
 * first: it captures the OSE and this member's deployment id, starts the local SAS, the action and
 * the predicate, then opens the socket server that minions connect to. On a secondary,
 * clusterRoleChanged opens a ClusterSocketClient to the leader, and on a primary it drops that
 * client. Each incoming minion channel first passes through MetadataReader, which reads the
 * minion's DeploymentId and hands the channel to this SAS's server or to the server of the SAS
 * built by redeploy.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.action.SendReplyAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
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
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.socket.ServerChannelInitializer;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.field.Field;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The SAS component for a member of a SAS cluster. Implements three concerns:
 * <ol>
 * <li>a master controller (the leader) uses this class to interact with its
 * minions (the secondaries). The minions have {@link SocketSAS} wrapped with
 * this class as a Transaction sink, filling the same role
 * <code>SocketSAS</code> does by itself for a single, non-clustered SAS.</li>
 * <li>a minion wraps a {@link SocketSAS} with this class to connect to the
 * master and receive Transactions sent there by the master</li>
 * <li>after a failover in which a master dies and is replaced with a new
 * master, this class represents the "client" side of the failed over master to
 * the remaining minions of that master's cluster.</li>
 * </ol>
 * 
 */
public class ClusterSAS extends AbstractSAS {

	private static final Logger logger = Logger
			.getLogger(ClusterSAS.class);

	/**
	 * Wrapped SAS that scores locally; non-offloaded submits, every submitAll and the metadata all
	 * go to it.
	 */
	private final SAS localSAS;
	/** The config used to create socket connections to the leader */
	private final OSESocketClientConfig clientSocketConfig;
	/**
	 * Volatile because MetadataReader reads it on a channel thread; it is set from the cluster's
	 * self member on start and on each role change.
	 */
	private volatile DeploymentId deploymentId;
	/**
	 * Always created as the private Server subtype, which startSocketServer casts to and the
	 * channel initializer depends on.
	 */
	private final SocketSAS socketServer;
	/** The socket client connected to the leader */
	private ClusterSocketClient socketClient;
	/**
	 * Action given to transactions the socket client builds from leader traffic; by default it
	 * scores and then sends the reply.
	 */
	private Action minionAction;
	/**
	 * Decides per transaction whether the leader offloads it; FALSE by default, so nothing goes to
	 * minions until a predicate is set.
	 */
	private Predicate useMinionPredicate;
	/** The SAS created by the latest redeploy; this SAS until one happens. */
	private volatile ClusterSAS redeploySAS;
	/** Null until started. */
	private OSE ose;

	/**
	 * Pipeline length is set to 1 because startSocketServer rejects any other value. The client
	 * channel limit of -1 is a marker that start replaces with initialChannelCount. Setting
	 * redeploySAS to this means no redeploy is pending, which MetadataReader checks for
	 * generation-0 ids.
	 */
	public ClusterSAS(SAS sas) {
		this.localSAS = sas;
		this.socketServer = new Server();
		SocketSASConfig sscfg = socketServer.getConfig();
		sscfg.setName("Cluster Socket Server");
		sscfg.setPipelineLength(1);
		sscfg.replyMessageContent = MessageContent.ALL;
		this.clientSocketConfig = new OSESocketClientConfig();
		clientSocketConfig.setName("Cluster Socket Client");
		clientSocketConfig.setInitialChannelCount(4);
		clientSocketConfig.setChannelLimit(-1);
		this.minionAction = constructDefaultMinionAction();
		this.useMinionPredicate = Predicate.FALSE;
		redeploySAS = this;
	}

	/**
	 * Copy used by redeploy: it shares the client config, action, predicate and OSE with that, but
	 * gets a redeployed local SAS and socket server for the new id. It has no socket client until
	 * redeploy starts one.
	 */
	private ClusterSAS(ClusterSAS that, DeploymentId deploymentId)
			throws IOException, InterruptedException {
		super(that);
		this.deploymentId = deploymentId;
		this.localSAS = that.localSAS.redeploy(deploymentId);
		this.socketServer = that.socketServer.redeploy(deploymentId);
		this.clientSocketConfig = that.clientSocketConfig;
		this.minionAction = that.minionAction;
		this.useMinionPredicate = that.useMinionPredicate;
		this.ose = that.ose;
		redeploySAS = this;
	}

	private static Action constructDefaultMinionAction() {
		Action[] actions = { new SASAction(SASAction.Type.SCORE),
				new SendReplyAction() };
		return new ActionList(actions);
	}

	public void setUseMinionPredicate(Predicate p) {
		Configurations.ensureNotNull("useMinionPredicate", p);
		this.useMinionPredicate = p;
	}

	public OSESocketClientConfig getSocketClientConfig() {
		return clientSocketConfig;
	}

	public SocketSAS getSocketServer() {
		return socketServer;
	}

	/**
	 * Stops only the socket client and the local SAS; the socket server, action and predicate keep
	 * running.
	 */
	public void stopOldSAS() {
		stopSocketClient();
		Services.shutdown(localSAS);
	}

	private void stopSocketClient() {
		if (socketClient != null) {
			Services.shutdown(socketClient);
			socketClient = null;
		}
	}

	/**
	 * Any existing client is shut down before the new one connects, so this SAS holds at most one
	 * client.
	 */
	private void startSocketClient(final Cluster.Member leader) {
		stopSocketClient();
		socketClient = connect(leader);
	}

	/**
	 * Works on a clone of the shared config, so the leader's deployment id appended to the name
	 * stays with this one client. Failures in start are rethrown unchecked as
	 * TransactionExecutionException.
	 */
	private ClusterSocketClient connect(Cluster.Member leader) {
		OSESocketClientConfig cfg = clientSocketConfig.clone();
		cfg.setName(cfg.name + ' ' + leader.getDeploymentId());
		ClusterSocketClient rv = new ClusterSocketClient(cfg,
				leader, ose, minionAction, deploymentId);
		rv.setMessageApiEncoding(getSASMetadata().apie);
		try {
			rv.start();
		} catch (Exception e) {
			throw new TransactionExecutionException(e);
		}
		return rv;
	}

	@Override
	public void clusterRoleChanged(Cluster.Role role, final Cluster.Member leader) {
		this.deploymentId = ose.cluster.getSelf().getDeploymentId();
		if (role == Cluster.Role.PRIMARY) {
			stopSocketClient();
		} else {
			assert role == Cluster.Role.SECONDARY;
			if (ose.isInitializationComplete()) {
				startSocketClient(leader);
			} else {
				ose.addListener(new OSE.Listener() {
					@Override
					public void initializationComplete(OSE ose) {
						startSocketClient(leader);
					}
				});
			}
		}
	}

	public SocketSAS getRemoteSAS() {
		return socketServer;
	}

	@Override
	public ClusterSAS redeploy(DeploymentId deploymentId) throws IOException, InterruptedException {
		redeploySAS = new ClusterSAS(this, deploymentId);
		if (deploymentId.memberId != ose.cluster.getSelf().memberId) {
			redeploySAS.startSocketClient(ose.cluster
					.getMember(deploymentId.memberId));
			// the redeployed SAS has its own connection to the leader
			socketClient.shutdown();
		}
		return redeploySAS;
	}

	/**
	 * Sizes the server for every member's initial client channels: with 3 members and an
	 * initialChannelCount of 4, the channel limit is 12. Only addresses matching the cluster's
	 * member-list regex may connect, on this member's sasPort, and the reply content gets YYY
	 * added. The client submit timeout becomes the per-channel timeout; it must be set before
	 * start because Server.createMessageDecoder asserts it is non-negative.
	 */
	private void startSocketServer(ServerContext ctx) throws Exception {
		socketServer.database = ose.meh.database;
		socketServer.setSASMetadata(localSAS.getSASMetadata());
		SocketSASConfig c = socketServer.getConfig();
		c.setChannelLimit(ose.cluster.size() * clientSocketConfig.initialChannelCount);
		c.awaitFirstChannelNanos = 0L; // don't wait
		c.startCount = 0;
		c.listenPort = ose.cluster.getSelf().sasPort;
		c.whiteListRegex = ose.cluster.getMemberListRegex();
		c.replyMessageContent = OSESocketClient
				.insertYyyIfAbsent(c.replyMessageContent);
		if (c.pipelineLength != 1) {
			throw new ConfigurationException("pipeline must be 1 (for now)");
		}
		((Server) socketServer).timeoutNanos = clientSocketConfig.submitTimeoutNanos;
		socketServer.start(ctx);
	}

	/* adds the YYY segment, carrying the CMX transaction id, when it is absent */
	private void sendToMinion(ServerTransaction txn, SASAction.Type type)
			throws InterruptedException {
		// The CMX transaction id is copied as a long into the YYY transaction id; a transaction
		// that already has YYY keeps its value.
		if (txn.getSegment(SegmentType.YYY) == null) {
			txn.addSegment(SegmentType.YYY);
			MessageAPIEncoding apie = txn.getMessageApiEncoding();
			long cmxTranId = apie.cmxTranId.decodeLong(txn);
			apie.yyyTransactionId.setRawBytesAsLong(txn, cmxTranId);
		}
		// Stats are disabled only for the remote submit and are restored in finally, even when
		// submit throws.
		txn.disableStats = true;
		try {
			socketServer.submit(txn, type);
		} finally {
			txn.disableStats = false;
		}
	}

	/**
	 * @return true when the minion did not return code "00".
	 */
	private boolean sendToMinionFailed(ServerTransaction txn) {
		// Only the return code "00" counts as success; any other value, or none, is a failure.
		Field f = txn.getMessageApiEncoding().smhRtnCode;
		return !f.hasValue(txn, "00");
	}

	@Override
	public void submit(ServerTransaction txn, SASAction.Type type)
			throws InterruptedException {
		// Offloads only when all four conditions hold: the type is SCORE, this member leads, at
		// least one minion channel is registered, and the predicate accepts the transaction.
		// Everything else is scored locally.
		if (type == SASAction.Type.SCORE
				&& ose.cluster.isLeader()
				&& socketServer.hasRegisteredChannels()
				&& useMinionPredicate.evaluate(txn)) {

			try {
				sendToMinion(txn, type);
				// The flag is set before the return code is checked; if scoring then falls back to
				// local, the line after localSAS.submit resets it to false.
				txn.sentToMinion = true;
				if (sendToMinionFailed(txn)) {
					// The minion's failure is cleared so the local scoring below starts without
					// it.
					txn.clearFailure();
					throw new TransactionExecutionException("exception on minion");
				}
				return;
			} catch (RuntimeException e) {
				Throwable x = Throwables.getRootCause(e);
				if (x instanceof InterruptedException && logger.isDebugEnabled()) {
					logger.debug("an in-use minion channel closed");
				} else if (x instanceof SASTimeoutException) {
					logger.warn("timeout awaiting a minion channel: "
							+ x.getMessage());
				} else {
					logger.error("an error occurred working with a minion channel",
							e);
				}
			}
		}

		// Reached when offload was not chosen or did not succeed.
		localSAS.submit(txn, type);
		txn.sentToMinion = false;
	}

	@Override
	public void shutdown() {
		// The socket server's event groups are shut down last and separately, because
		// Server.shutdown leaves them running.
		stopSocketClient();
		Services.shutdown(minionAction);
		Services.shutdown(useMinionPredicate);
		Services.shutdown(localSAS);
		socketServer.shutdown();
		socketServer.shutdownEventGroups();
	}

	public void setMinionAction(Action action) {
		this.minionAction = action;
	}

	@Override
	public SASMetadata getSASMetadata() {
		return localSAS.getSASMetadata();
	}

	@Override
	public void start(ServerContext ctx) throws Exception {
		// The OSE is captured first because the deployment id, the socket server and later the
		// socket client all read it. A negative client channel limit, as set by the constructor,
		// is replaced by initialChannelCount before the server starts.
		this.ose = ctx.ose;
		this.deploymentId = ose.cluster.getSelf().getDeploymentId();
		localSAS.start(ctx);
		super.start(ctx);
		minionAction.start(ctx);
		useMinionPredicate.start(ctx);
		if (clientSocketConfig.channelLimit < 0)
			clientSocketConfig.setChannelLimit(clientSocketConfig.initialChannelCount);
		startSocketServer(ctx);
	}

	public void setEventLoggingEnabled(boolean enabled) {
		clientSocketConfig.setLogPipelineEvents(enabled);
		socketServer.getConfig().setEventLoggingEnabled(enabled);
	}

	public void setMessageLoggingEnabled(boolean enabled) {
		clientSocketConfig.setLogPipelineMessages(enabled);
		socketServer.getConfig().setMessageLoggingEnabled(enabled);
	}

	/**
	 * A {@link SocketSAS}, exclusively for this ClusterSAS, that holds onto
	 * individual channels as {@link OSESocketChannel} and submits one
	 * transaction at a time on a channel, without a pipeline.
	 */
	private static class Server extends SocketSAS {

		/**
		 * Set in start; the channel initializer reads its sas and casts it to ClusterSAS.
		 */
		private OSE ose;
		/**
		 * Per-channel timeout: -1 until startSocketServer copies the client submit timeout into
		 * it; the copy constructor carries it over.
		 */
		long timeoutNanos = -1L;

		public Server(Server server) {
			super(server);
			timeoutNanos = server.timeoutNanos;
		}

		public Server() {
		}

		@Override
		public void start(ServerContext ctx) throws Exception {
			this.ose = ctx.ose;
			super.start(ctx);
		}

		/** releases the channels and processes, leaving the event groups running */
		@Override
		public void shutdown() {
			if (availableChannels != null) {
				availableChannels.clear();
			}
			children.close();
			for (Process process : processes) {
				process.destroy();
			}
		}

		/**
		 * Replaces the redeploy of SocketSAS with a copy of this server.
		 */
		@Override
		public SocketSAS redeploy(DeploymentId deploymentId) throws IOException,
				InterruptedException {
			// Asserts a non-zero generation and returns a copy that keeps timeoutNanos.
			assert deploymentId.generation != 0 : deploymentId;
			return new Server(this);
		}

		@Override
		public void submit(ServerTransaction txn, SASAction.Type type)
				throws InterruptedException {
			// Each request borrows a channel exclusively for the whole exchange. On success the
			// channel goes back to availableChannels; on TransactionExecutionException it is
			// closed instead of reused, and the exception is rethrown to ClusterSAS.submit.
			OSESocketChannel ch = getAvailableChannel();
			TransactionExecutionException ex = null;
			try {
				ch.submit(txn);
			} catch (TransactionExecutionException t) {
				ex = t;
			} finally {
				if (ex == null) {
					availableChannels.add(ch);
				} else {
					ch.channel().close();
					throw ex;
				}
			}
		}

		@Override
		public synchronized void submitAll(ServerTransaction txn)
				throws InterruptedException {
			// Not supported here; ClusterSAS.submitAll sends to the local SAS instead.
			throw new UnsupportedOperationException();
		}

		@Override
		protected ServerChannelInitializer createSocketServerChannelInitializer(
				final Class<?> clazz) {
			return new ServerChannelInitializer(this, clazz) {
				@Override
				public final void channelRegistered(ChannelHandlerContext ctx) {
					if (isChannelAllowed(ctx.channel())) {
						ChannelPipeline p = ctx.pipeline();
						if (Server.this.config.eventLoggingEnabled
								&& p.get(PipelineLogger.class) == null) {
							p.addFirst(new PipelineLogger(clazz,
									Server.this.config.messageLoggingEnabled));
						}
						ClusterSAS sas = (ClusterSAS) Server.this.ose.sas;
						p.addLast(new MetadataReader(sas));
						p.remove(this);
					} else {
						ctx.close();
					}
				}
			};
		}

		@Override
		protected MessageDecoder createMessageDecoder(Channel channel) {
			// The leader wraps its accepted channel as a client channel, so it can submit
			// transactions to the minion, with each exchange bounded by timeoutNanos.
			MessageCodec codec = createMessageCodec();
			assert timeoutNanos >= 0L;
			ClientSocketChannel ch = new ClientSocketChannel(channel, codec, timeoutNanos,
					true);
			return new ClientMessageDecoder(ch, codec);
		}
	}

	/**
	 * When a minion connects to a leader, the first thing it sends is the
	 * deploymentId of the {@link ClusterSAS} on the minion. The channel is
	 * registered with the SAS whose deploymentId matches, or closed when none
	 * does.
	 */
	private static class MetadataReader extends ByteToMessageDecoder {
		/**
		 * The ClusterSAS from ose.sas at the time the channel registered; the SAS built by
		 * redeploy is reached through its redeploySAS field.
		 */
		final ClusterSAS clusterSAS;

		MetadataReader(ClusterSAS clusterSAS) {
			this.clusterSAS = clusterSAS;
		}

		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf in,
				List<Object> out) throws Exception {
			// Returns until at least 4 bytes are readable; decode is called again as more data
			// arrives.
			if (in.readableBytes() < 4) {
				return;
			}
			DeploymentId did = new DeploymentId(in);
			final ClusterSAS csas = clusterSAS;
			SocketSAS owner;
			// An id equal to this SAS's id goes to this SAS's server. Otherwise a generation-0 id
			// is accepted only when no redeploy is pending, and any other id must equal
			// redeploySAS's id; any other case closes the channel.
			if (did.equals(csas.deploymentId)) {
				owner = csas.getRemoteSAS();
			} else {
				ClusterSAS r = csas.redeploySAS;
				if (did.generation == 0) {
					if (r == csas) {
						// OK, the normal case
					} else {
						logger.error("redeploy in progress, deploymentId " + did
								+ " Closing channel " + ctx.channel());
						ctx.close();
						return;
					}
				} else {
					if (did.equals(r.deploymentId) == false) {
						logger.error("Unknown deploymentId: " + did
								+ " Closing channel " + ctx.channel());
						ctx.close();
						return;
					}
				}
				owner = r.getRemoteSAS();
			}
			logger.info("channel " + ctx.channel() + " connected with deploymentId "
					+ did);
			// The close listener always comes from the original SAS's server, even when a
			// redeployed server owns the channel.
			ctx.channel().closeFuture().addListener(clusterSAS.socketServer.channelCloseListener);
			owner.registerChannel(ctx);
			// The reader removes itself before the decoder is published and the registration event
			// is fired, so later bytes go to the message decoder.
			ctx.pipeline().remove(this);
			owner.publishDecoder((MessageDecoder) ctx.pipeline().get(MessageDecoder.class));
			ctx.fireChannelRegistered();
		}

	}

	@Override
	public void accept(Stat.Visitor v) {
		super.accept(v);
		localSAS.accept(v);
		minionAction.accept(v);
	}

	@Override
	public void submitAll(ServerTransaction txn) throws InterruptedException {
		localSAS.submitAll(txn);
	}

}
