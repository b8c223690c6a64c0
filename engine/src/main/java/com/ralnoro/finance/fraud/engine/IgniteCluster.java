/*
 * Runs cluster membership and leader election on top of an Ignite node, using one replicated cache
 * entry as the shared state. init starts the node with static TCP discovery over the member
 * endpoints and optional SSL. start then creates the cache, subscribes to its put events and waits
 * for a leader. The "STATE" entry holds either an Election (the sorted ids of members that have
 * voted) or the leader's DeploymentId, and each put of it goes through onPut to electionChanged or
 * a queued LeaderChanged. Vote, timeout and leader-change tasks are queued on one single-threaded
 * scheduler, so those tasks run one at a time.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.LoggingThread;
import com.ralnoro.finance.fraud.engine.sas.DeploymentId;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finserv.common.util.ObjectUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckForNull;
import javax.annotation.concurrent.ThreadSafe;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.openhft.lang.io.Bytes;
import net.openhft.lang.io.serialization.BytesMarshallable;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteEvents;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.CacheEvent;
import org.apache.ignite.failure.FailureContext;
import org.apache.ignite.failure.StopNodeFailureHandler;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.ignite.ssl.SslContextFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class IgniteCluster extends Cluster {

	private static final Logger logger = LogManager.getLogger(IgniteCluster.class);
	/**
	 * Cache key of the shared entry, which holds either an Election or the current leader's
	 * DeploymentId.
	 */
	private static final String KEY = "STATE";
	/**
	 * Cache key whose puts go straight to Python redeploy listeners instead of the election logic.
	 */
	private static final String PYKEY = "PYSTATE";
	/**
	 * At most one pending election timeout: scheduleElectionTimeout swaps in the new future and
	 * cancels the old one, and cancelElectionTimer clears it.
	 */
	private final AtomicReference<ScheduledFuture<Void>> electionScheduledFuture;
	/**
	 * Leader DeploymentId as last applied by LeaderChanged or sendRedeploySAS; null until a leader
	 * is known, which is what pollForLeader waits for.
	 */
	private final AtomicReference<DeploymentId> leader;
	private final ScheduledThreadPoolExecutor executorService;
	/**
	 * Total wait, counted from the last vote, before a member that leads an election without a
	 * majority claims leadership anyway; start waits twice this for a leader.
	 */
	private int electionNoQuorumTimeoutMillis = 3000;
	/**
	 * Delay after a vote before ElectionTimeout checks for a majority; the no-quorum check is then
	 * scheduled for the difference between the two timeouts.
	 */
	private int electionQuorumTimeoutMillis = 1000;
	/**
	 * How long start waits for an existing leader before starting its own election.
	 */
	private int replicationStartTimeoutMillis = 500;
	private int tcpHeartbeatIntervalSeconds = 60;
	/**
	 * Width of each member's voting slot; see vote.
	 */
	private int voteIntervalMillis = 50;
	private int pollForLeaderSleepMillis = 500;
	private IgniteCache<String, Value> map;
	/**
	 * Position of this member among the sorted member ids; stays -1 until start sets it, which
	 * also marks start as done.
	 */
	private int memberIndex = -1;
	/**
	 * Ignite work directory; it must be set before init to take effect.
	 */
	protected String directory = System.getProperty("user.dir") + "/ignite";
	public Ignite ignite;
	public short replicationChannel = 1;
	
	/**
	 * Guards initIgniteMap against running twice.
	 */
	private boolean igniteMapInitialized = false;
	
	public IgniteCluster() {

		// Daemon threads, so the scheduler never keeps the JVM alive; each thread joins the
		// creating thread's group.
		ThreadFactory tf = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				ThreadGroup tg = Thread.currentThread()
						.getThreadGroup();
				Thread rv = new LoggingThread(tg, r, "Cluster");
				rv.setDaemon(true);
				return rv;
			}
		};
		this.executorService = new ScheduledThreadPoolExecutor(1, tf);
		this.executorService.allowCoreThreadTimeOut(false);
		
		this.electionScheduledFuture = new AtomicReference<ScheduledFuture<Void>>();
		this.leader = new AtomicReference<DeploymentId>();
	}
	
	@Override
	public synchronized void init() throws IOException {
		super.init();
		
		IgniteConfiguration igniteCfg = new IgniteConfiguration();
		// With peer class loading off, every node must already have Value, Election and
		// DeploymentId on its own classpath.
		igniteCfg.setPeerClassLoadingEnabled(false);
		igniteCfg.setMetricsLogFrequency(0);
		// Cache object put events only
		igniteCfg.setIncludeEventTypes(new int[] { 63 });
		igniteCfg.setWorkDirectory(this.directory);
		
		// Discovery uses a fixed list of every configured member as host:port, with this member
		// listening on its own port.
		TcpDiscoverySpi spi = new TcpDiscoverySpi();
		spi.setLocalPort(this.port);
		TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
		ipFinder.setAddresses(this.endpoints());
		spi.setIpFinder(ipFinder);
		igniteCfg.setDiscoverySpi(spi);
		
		// A critical Ignite failure stops the node and then exits the whole JVM with status -1.
		igniteCfg.setFailureHandler(new StopOdeFailureHandler());
		
		// SSL needs a key store path and password in system properties; missing either throws
		// ConfigurationException before the node starts.
		if (this.useSSL) {
			
			SslContextFactory factory = new SslContextFactory();
			String keyStoreFileName = System.getProperty("javax.net.ssl.keyStore");
			if (keyStoreFileName == null) {
				throw new ConfigurationException("The system property javax.net.ssl.keyStore needs to be set when using cluster with SSL");
			}
			String keyStorePW = System.getProperty("javax.net.ssl.keyStorePassword");
			if (keyStorePW == null) {
				throw new ConfigurationException("The server was not setup for SSL operations, the SSL credentials were not found in the credential store.");
			}
	
			factory.setKeyStorePassword(keyStorePW.toCharArray());
			factory.setKeyStoreFilePath(keyStoreFileName);
			
			// Verify peers against the configured trust store when one is given
			String trustStoreFileName = System.getProperty("javax.net.ssl.trustStore");
			if (trustStoreFileName != null) {
				factory.setTrustStoreFilePath(trustStoreFileName);
				String trustStorePW = System.getProperty("javax.net.ssl.trustStorePassword");
				if (trustStorePW != null) {
					factory.setTrustStorePassword(trustStorePW.toCharArray());
				}
			}
			else {
				// Without a trust store property, peers are checked against the JVM's default
				// trust managers.
				factory.setTrustManagers(defaultTrustManagers());
			}

			igniteCfg.setSslContextFactory(factory);
		}
		
		this.ignite = Ignition.start(igniteCfg);
		
	}
	
	/**
	 * Initialising with a null KeyStore makes the factory use the JVM's default trust anchors;
	 * algorithm errors are rethrown as IOException to match init's signature.
	 */
	private static TrustManager[] defaultTrustManagers() throws IOException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Extends the stock stop-node handler: after stopping the node it logs and ends the process.
	 */
	private static class StopOdeFailureHandler extends StopNodeFailureHandler{

		@Override public boolean handle(Ignite ignite, FailureContext failureCtx) {
			super.handle(ignite, failureCtx);
			logger.error("Ignite Fatal Error, shutting down ODE..");
			System.exit(-1);
			return true;
		}
	}

	
	public final void setDirectory(String dir){
		this.directory = dir;
	}
	
	public void setLeaderPollMillis(int millis) {
		this.pollForLeaderSleepMillis = millis;
	}

	public void setVoteIntervalMillis(int millis) {
		this.voteIntervalMillis = millis;
	}

	public void setElectionQuorumTimeoutMillis(int millis) {
		this.electionQuorumTimeoutMillis = millis;
	}

	public void setElectionNoQuorumTimeoutMillis(int millis) {
		this.electionNoQuorumTimeoutMillis = millis;
	}

	public void setReplicationStartTimeoutMillis(int millis) {
		this.replicationStartTimeoutMillis = millis;
	}

	/**
	 * Cancels without interrupting, so a timeout already running completes; getAndSet(null) makes
	 * a second call a no-op.
	 */
	private void cancelElectionTimer() {
		ScheduledFuture<Void> f = this.electionScheduledFuture.getAndSet(null);
		if (f != null) {
			f.cancel(false);
		}
	}

	@Override
	public void elect() {
		vote();
	}

	/**
	 * Called from onPut with an Election read from the cache. It adds this member's vote to that
	 * local copy only and does not write it back. Leading means having the lowest voting id,
	 * because votes are kept sorted. If this member leads and is already the leader, or every
	 * member has voted, BecomeLeader is queued. If another member leads, the pending timeout is
	 * cancelled so this member will not claim. If the vote was new, vote() schedules a Vote task
	 * to write it.
	 */
	void electionChanged(Value value) {
		assert memberId >= 0;
		Election e = value.getElection();
		boolean update = e.vote(this.memberId);
		
		if (e.getLeadingMemberId() == this.memberId) {
			// E.g. size 3 with votes [1,4,6] and memberId 1: every member has voted, so this
			// member claims at once without waiting for the timeout.
			if (this.self.isLeader() || e.votes.length == this.size()) {
				this.executorService.submit(new BecomeLeader(false));
				return;
			}
		}
		else {
			this.cancelElectionTimer();
		}
		
		if (update) {
			vote();
		}
	}
	
	/**
	 * Returns null while no leader is known, otherwise the member whose id the leader's
	 * DeploymentId names.
	 */
	@Override
	@CheckForNull
	public Cluster.Member getLeader() {
		DeploymentId ldr = this.leader.get();
		return (ldr == null) ? null : this.getMember(ldr.memberId);
	}

	/**
	 * Arms r after the delay; the earlier timeout is cancelled, so only the latest one fires.
	 */
	private void scheduleElectionTimeout(long delay, TimeUnit timeUnit, Runnable r) {
		ScheduledFuture<Void> f = (ScheduledFuture<Void>) this.executorService.schedule(r, delay, timeUnit);
		ScheduledFuture<Void> prev = this.electionScheduledFuture.getAndSet(f);
		if (prev != null) {
			prev.cancel(false);
		}
	}

	/**
	 * Must be called on the leader, with its own memberId and a non-zero generation. On the
	 * scheduler it first updates the local self and leader state, then rewrites "STATE". Other
	 * members see the same leader with a new generation, and LeaderChanged notifies their redeploy
	 * listeners. When the put event comes back to this member, LeaderChanged finds the ID already
	 * set and does nothing.
	 */
	@Override
	public void sendRedeploySAS(final DeploymentId deploymentId) {
		assert deploymentId.memberId == this.memberId : deploymentId;
		assert deploymentId.generation != 0 : deploymentId;
	
		this.executorService.submit(new Runnable() {
			@Override
			public void run() {
				logger.info(logId + "Notifying cluster of deployment generation " + deploymentId.generation + " activation.");
				self.setDeploymentId(deploymentId);
				if (logger.isDebugEnabled()) {
					logger.debug(logId + "put " + KEY + "=" + deploymentId);
				}
				DeploymentId prev = leader.getAndSet(deploymentId);
				assert prev.memberId == memberId;
				// The cached value is read, changed and written back with replace, which writes
				// only if "STATE" already exists.
				Value val = map.get(KEY);
				val.value = deploymentId;
				map.replace(KEY, val);
				
			}
		});

	}
	
	/**
	 * Writes the Python deployment under "PYSTATE", whose put events the initIgniteMap callback
	 * passes to Python redeploy listeners; the first call creates the entry and later calls
	 * replace it.
	 */
	@Override
	public void sendRedeployPython(final DeploymentId deploymentId) {
		
		this.executorService.submit(new Runnable() {
			@Override
			public void run() {
				logger.info(logId + "Notifying cluster of Python deployment.");
				Value val = map.get(PYKEY);
				if(val == null){
					map.put(PYKEY, new Value(deploymentId));
				}
				else{
					val.value = deploymentId;
					map.replace(PYKEY, val);
				}
			}
		});

	}

	public void setHeartbeatIntervalSeconds(int seconds) {
		this.tcpHeartbeatIntervalSeconds = seconds;
	}

	/**
	 * Applies a leader DeploymentId seen in the cache: swaps it into leader, updates that member's
	 * record and notifies listeners. An ID equal to the previous one has no effect, so repeated
	 * events are harmless. The same member with a new ID means a redeploy was requested. A first
	 * or changed leader makes this member PRIMARY if it is the new leader, or SECONDARY under the
	 * new leader otherwise.
	 */
	private class LeaderChanged implements Runnable {

		private DeploymentId newLdr;

		LeaderChanged(DeploymentId newLdr) {
			this.newLdr = newLdr;
		}

		@Override
		public void run() {
			DeploymentId oldLdr = IgniteCluster.this.leader.getAndSet(this.newLdr);
			if (this.newLdr.equals(oldLdr)) {
				return;
			}

			IgniteCluster.this.getMember(this.newLdr.memberId).setDeploymentId(this.newLdr);

			logger.info(logId + "Deployment generation " + this.newLdr.generation + " is now active on " +
				"cluster leader (" + this.newLdr.memberId + ").");

			if (oldLdr != null) {
				if (oldLdr.memberId == this.newLdr.memberId) {
					// Same leader, new generation: update our view of the deployment ID
					// and notify listeners that a redeploy has been requested.
					IgniteCluster.this.self.setDeploymentId(this.newLdr);
					IgniteCluster.this.notifyListenersRedeployRequested(this.newLdr);
					return;
				}

				// Only followers reset to generation zero; a new leader that is this member keeps
				// its own ID.
				if (this.newLdr.memberId != IgniteCluster.this.memberId) {
					// Adopt the new leader with generation zero as our own deployment ID
					this.newLdr = new DeploymentId(this.newLdr.memberId, 0);
					IgniteCluster.this.self.setDeploymentId(this.newLdr);
				}
			}

			// Reached for the first leader or for a change of leader member.
			if (this.newLdr.memberId == IgniteCluster.this.memberId) {
				IgniteCluster.this.notifyListenersRoleChanged(Role.PRIMARY, IgniteCluster.this.self);
				return;
			}

			Cluster.Member ldr = IgniteCluster.this.getMember(this.newLdr.memberId);
			IgniteCluster.this.notifyListenersRoleChanged(Role.SECONDARY, ldr);
		}
	}

	/**
	 * Queued rather than run inline, so it runs on the scheduler thread after earlier election
	 * tasks.
	 */
	void leaderChanged(DeploymentId newLdr) {
		this.executorService.submit(new LeaderChanged(newLdr));
	}

	/**
	 * Closes the Ignite node if init started one.
	 */
	@Override
	public void shutdown() {
		if (this.ignite != null)
			this.ignite.close();
	}

	/**
	 * Position of memberId in the ascending member ids, e.g. ids {3,7,9} and memberId 7 give 1;
	 * vote uses it to pick this member's slot. Arrays.binarySearch gives a negative value if
	 * memberId is not among the keys.
	 */
	private int findMemberIndex() {
		Integer[] keys = new Integer[this.membersById.size()];
		this.membersById.keySet().toArray(keys);
		Arrays.sort(keys);
		return Arrays.binarySearch(keys, this.memberId);
	}
	
	/**
	 * Creates the replicated "clusterMap" cache, subscribes to its put events, publishes this
	 * member's first state and arms the first election timeout. It needs init to have started
	 * ignite; later calls return at once.
	 */
	public synchronized void initIgniteMap() throws IOException{
		
		if(this.igniteMapInitialized){
			return;
		}
		
		CacheConfiguration<String, Value> cacheCfg = new CacheConfiguration<String, Value>("clusterMap");
		cacheCfg.setIndexedTypes(String.class, Value.class);
		// REPLICATED keeps a full copy of the entries on each cache node.
		cacheCfg.setCacheMode(CacheMode.REPLICATED);
		
		this.ignite.addCacheConfiguration(cacheCfg);
		this.map = this.ignite.getOrCreateCache(cacheCfg);
		// Events come from every node that hosts "clusterMap", so puts made by any member reach
		// this node.
		IgniteEvents events = this.ignite.events(this.ignite.cluster().forCacheNodes("clusterMap"));
		
		// The wrapper hands back this same instance; it serves as a final local name for the
		// callback.
		final IgniteCluster cluster = new MapListener(this).getCluster();
		
		/*
		 * Remotely subscribe to put events on all nodes on which the
		 * "clusterMap" cache is running.
		 */
		IgniteBiPredicate<UUID, CacheEvent> filter = new IgniteBiPredicate<UUID, CacheEvent>() {
			@Override
			public boolean apply(UUID uuid, CacheEvent e) {
					// Returning true keeps the subscription alive; "PYSTATE" puts go only to
					// Python listeners and never reach onPut.
					if(e.key().equals(PYKEY)){
						notifyListenersRedeployPythonRequested((Value)e.newValue());
						return true;
					}
					
					cluster.onPut((String)e.key(), (Value)e.newValue(), (Value)e.oldValue(), true);
				
				return true;
			}
		};
		
		events.remoteListen(filter, null, new int[] { 63 });

		// The de facto leader writes its DeploymentId unconditionally; the resulting put event
		// drives leaderChanged on each member that receives it.
		if (this.memberId == this.defactoLeader) {
			this.map.put(KEY, new Value(this.self.getDeploymentId()));
		}
		else {
			// Other members store an Election holding only themselves unless an entry already
			// exists, then pass what is stored to onPut directly, so they react without waiting
			// for their own put event.
			Value val = new Value(new Election(this.memberId));
			Value prev = this.map.getAndPutIfAbsent(KEY, val);
			cluster.onPut(KEY, (prev != null) ? prev : val, null, true);
		}

		// If nothing settles within the quorum timeout, ElectionTimeout decides whether this
		// member claims leadership.
		this.scheduleElectionTimeout(this.electionQuorumTimeoutMillis, TimeUnit.MILLISECONDS, new ElectionTimeout());
		
		this.igniteMapInitialized = true;
		
	}

	/**
	 * Runs once; memberIndex >= 0 marks it as done. memberIndex must be set before initIgniteMap,
	 * because onPut can reach vote, which uses it. It then waits briefly for an existing leader.
	 * If none appears, the de facto leader claims only while "STATE" holds no leader ID, others
	 * start voting, and it waits up to twice the no-quorum timeout.
	 */
	@Override
	public synchronized void start() throws IOException {
		if (this.memberIndex >= 0) {
			return;
		}

		super.start();
		
		this.memberIndex = this.findMemberIndex();
		this.initIgniteMap();
		if (this.pollForLeader(this.replicationStartTimeoutMillis) == null) {
			if (this.memberId == this.defactoLeader) {
				this.executorService.submit(new BecomeLeader(true));
			}
			else {
				this.elect();
			}

			// Wait up to twice the no-quorum election timeout for a leader.
			DeploymentId ldr = this.pollForLeader(2 * this.electionNoQuorumTimeoutMillis);
			// With assertions disabled, start returns even if no leader appeared.
			assert ldr != null : "no leader!?";
		}

		logger.info(toString());
	}

	/**
	 * Returns the leader once one is known, or null after the deadline. The check comes before
	 * each sleep, so with 1000 ms and 500 ms sleeps it checks at about 0 and 500 ms and returns
	 * null at about 1000 ms.
	 */
	private DeploymentId pollForLeader(int millis) throws InterruptedIOException {
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
		do {
			DeploymentId rv = this.leader.get();
			if (rv != null) {
				return rv;
			}

			try {
				Thread.sleep(this.pollForLeaderSleepMillis);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag before converting to the IOException type start
				// declares.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		while (System.nanoTime() < end);

		return null;
	}

	/**
	 * Staggers votes so members take turns. Time is split into cycles of size ×
	 * voteIntervalMillis, and this member votes at offset memberIndex × voteIntervalMillis in each
	 * cycle. E.g. size 3, interval 50: p = 150 and d = 50; at now % 150 = 120 the raw delay is
	 * −70, wrapped to 80, landing on the next cycle's 50 ms slot.
	 */
	private void vote() {
		long p = this.size() * this.voteIntervalMillis;
		long d = this.memberIndex * this.voteIntervalMillis;
		long delay = d - System.currentTimeMillis() % p;
		if (delay < 0) {
			delay += p;
		}
		this.executorService.schedule(new Vote(), delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * One host:port per configured member, in membersById iteration order; init uses the list as
	 * the discovery addresses.
	 */
	public List<String> endpoints() {
		List<String> rv = new ArrayList<String>(this.membersById.size());

		for (Map.Entry<Integer, Cluster.Member> e : this.membersById.entrySet()) {
			Cluster.Member mbr = e.getValue();
			rv.add(mbr.saddr.getHostString() + ":" + mbr.saddr.getPort());
		}

		return rv;
	}

	/**
	 * Claims leadership by writing this member's DeploymentId to "STATE". A missing entry is
	 * created and applied at once. With onlyIfAbsent, an existing leader ID is left alone; this is
	 * checked on the putIfAbsent result and again on a fresh read. Otherwise whatever is stored,
	 * election or leader, is overwritten.
	 */
	private class BecomeLeader implements Runnable {

		private final boolean onlyIfAbsent;

		BecomeLeader(boolean ifAbsent) {
			this.onlyIfAbsent = ifAbsent;
		}

		@Override
		public void run() {

			// Cancelled first, so a pending timeout cannot start a second claim after this one.
			cancelElectionTimer();

			Value prev = map.getAndPutIfAbsent(KEY, new Value(self.deploymentId));
			if (prev == null) {
				new LeaderChanged(self.deploymentId).run();
				return;
			}

			if (this.onlyIfAbsent && prev.isDeploymentId()) {
				return;
			}

			try {
				Value val = map.get(KEY);
				if (this.onlyIfAbsent && val.isDeploymentId()) {
					throw new LeaderException();
				}

				DeploymentId id = self.deploymentId;
				// If self's ID still names another leader, as LeaderChanged sets for followers, a
				// new DeploymentId for this member replaces it.
				if (id.memberId != memberId) {
					id = new DeploymentId(memberId);
					self.setDeploymentId(id);
				}
				val.value = id;

				logger.debug(logId + "put " + KEY + "=" + id);
				
				// Local state and listeners are updated before the replace, so when this member's
				// own put event arrives, LeaderChanged sees the same ID and does nothing.
				new LeaderChanged(id).run();
				
				map.replace(KEY, val);
			}
			catch (LeaderException e) {
				
				return;
			}
		}
	}

	/**
	 * Used only to leave BecomeLeader and Vote early; returning this from fillInStackTrace skips
	 * capturing a stack trace, which keeps each throw cheap.
	 */
	private static class LeaderException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		@Override
		public Throwable fillInStackTrace() {
			return this;
		}
	}

	/**
	 * The ballot kept in "STATE": ids of members that have voted, in ascending order without
	 * duplicates, so votes[0] is the lowest voter and the leading candidate. It is marshalled as a
	 * count followed by that many ints.
	 */
	private static class Election implements BytesMarshallable {

		public int[] votes;

		public Election(Bytes instr) {
			this(readIntArray(instr));
		}

		public Election(int memberId) {
			this(new int[] { memberId });
		}

		public Election(int[] votes) {
			this.votes = votes;
		}

		int getLeadingMemberId() {
			return this.votes[0];
		}

		@Override
		public void readMarshallable(Bytes bytes) throws IllegalStateException {
			int cnt = bytes.readInt();
			this.votes = new int[cnt];
			for (int i = 0; i < cnt; i++) {
				this.votes[i] = bytes.readInt();
			}
		}

		@Override
		public String toString() {
			return "Election" + Arrays.toString(this.votes);
		}

		/**
		 * Inserts memberId at its sorted place and reports whether it was new. E.g. votes [2,5,9]
		 * and member 7: binarySearch returns −3, giving insertion point 2 and [2,5,7,9]; member 5
		 * returns false and leaves the votes unchanged.
		 */
		boolean vote(int memberId) {
			
			int voteCnt = this.votes.length;
			if (voteCnt == 0) {
				this.votes = new int[] { memberId };
			}
			else {
				int x = Arrays.binarySearch(this.votes, memberId);
				if (x >= 0) {
					return false;
				}

				x = -x - 1;
				int[] v = new int[voteCnt + 1];
				copy(this.votes, v, 0, 0, x);
				v[x] = memberId;
				copy(this.votes, v, x, x + 1, voteCnt - x);
				this.votes = v;
			}

			return true;
		}

		@Override
		public void writeMarshallable(Bytes bytes) {
			bytes.writeInt(this.votes.length);
			for (int vote : this.votes) {
				bytes.writeInt(vote);
			}
		}

		private static void copy(int[] src, int[] tgt, int srcIdx, int tgtIdx, int len) {
			int s = srcIdx;
			int t = tgtIdx;
			int e = srcIdx + len;
			while (s < e) {
				tgt[t] = src[s];
				s++;
				t++;
			}
		}

		/**
		 * Reads the same count-prefixed layout that writeMarshallable writes.
		 */
		static int[] readIntArray(Bytes bytes) {
			int cnt = bytes.readInt();
			int[] rv = new int[cnt];
			for (int i = 0; i < cnt; i++) {
				rv[i] = bytes.readInt();
			}
			return rv;
		}
	}

	/**
	 * Runs a quorum timeout after a vote; it acts only while no leader ID is stored and this
	 * member still leads the ballot.
	 */
	private class ElectionTimeout implements Runnable {

		@Override
		public void run() {

			Value v = map.get(KEY);
			if (v.isDeploymentId()) {
				return;
			}

			Election e = v.getElection();
			if (e.getLeadingMemberId() != memberId) {
				return;
			}

			// Quorum is a majority of votes; a cluster of exactly two
			// members is treated as having reached quorum.
			int sz = size();
			// E.g. sz 5 needs 3 votes (5/2 = 2), sz 4 also needs 3, and sz 2 passes with one vote.
			if (e.votes.length > sz / 2 || sz == 2) {

				logger.info(logId + "election timed out (" + Utils.format(electionQuorumTimeoutMillis, TimeUnit.MILLISECONDS) + 
						"), leading, quorum reached (" + e.votes.length + "/" + sz + ")");

				new BecomeLeader(false).run();
				return;
			}

			// No quorum yet: become leader anyway once the remaining
			// no-quorum timeout expires, if still leading the election.
			Runnable r = new Runnable() {
				
				@Override
				public void run() {

					// Rechecked, since the entry may have changed during the wait.
					Value v = map.get(KEY);
					if (v.isDeploymentId()) {
						return;
					}

					Election e = v.getElection();
					if (e.getLeadingMemberId() != memberId) {
						return;
					}

					logger.info(logId + "election timed out (" + Utils.format(electionNoQuorumTimeoutMillis, TimeUnit.MILLISECONDS) + 
							"), leading, no quorum (" + e.votes.length + '/' + size() + ')');

					new BecomeLeader(false).run();
				}
			};
			
			// With the defaults, 3000 − 1000 = 2000 ms, so 3000 ms in all since the vote; going
			// through scheduleElectionTimeout lets a later vote or cancelElectionTimer drop it.
			int t = electionNoQuorumTimeoutMillis - electionQuorumTimeoutMillis;
			scheduleElectionTimeout(t, TimeUnit.MILLISECONDS, r);
		}

	}
	
	/**
	 * Takes each non-"PYSTATE" put seen by this member, from the event callback or directly from
	 * initIgniteMap. A put that replaces a leader ID with an equal one is dropped. Any other
	 * leader ID is queued for LeaderChanged, and an election goes to electionChanged;
	 * replicationEvent is only logged.
	 */
	void onPut(String key, Value newValue, Value replacedValue, boolean replicationEvent){

		// Election values are never duplicates here, so every ballot update is reconsidered.
		boolean duplicate = (replacedValue != null) && replacedValue.isDeploymentId() && (newValue.isDeploymentId()) &&
			(newValue.getDeploymentId().equals(replacedValue.getDeploymentId()));
		
		if (logger.isDebugEnabled()) {
			logger.debug(logId + "onPut " + KEY + "=" + newValue + "  oldVal=" + replacedValue +
				"  remote=" + replicationEvent + (duplicate ? "  (DUPLICATE)" : ""));
		}

		if (duplicate) {
			return;
		}

		if (newValue.isDeploymentId()) {
			leaderChanged(newValue.getDeploymentId());
		}
		else {
			assert newValue.value instanceof Election : newValue.value;
			electionChanged(newValue);
		}
	}
	
	/**
	 * Holds a cluster reference and hands it back unchanged.
	 */
	private static class MapListener{
		
		private final transient IgniteCluster cluster;
		
		MapListener(IgniteCluster cluster){
			this.cluster = cluster;
			
		}
		
		public IgniteCluster getCluster(){
			return this.cluster;
		}
	}
	
	/**
	 * Cache value wrapping an Election, a DeploymentId or null; Vote sets it to null to clear a
	 * leader before voting. Its marshalled form starts with a one-byte tag: 'E' for election, 'L'
	 * for leader DeploymentId, 'V' for null. equals compares the wrapped values with
	 * ObjectUtil.equals.
	 */
	public static class Value implements BytesMarshallable {
		
		BytesMarshallable value;
		
		public Value(BytesMarshallable value){this.value = value;}
		
        @Override
        public boolean equals(Object o){
        	if(o == null){return false;}
        	Value v = (Value)o;
        	return ObjectUtil.equals(v.value, value);
        }
		
		DeploymentId getDeploymentId() {
			return (DeploymentId)this.value;
		}

		Election getElection() {
			return (Election)this.value;
		}

		boolean isDeploymentId() {
			return this.value instanceof DeploymentId;
		}

		@Override
		public void readMarshallable(Bytes bytes) throws IllegalStateException {
			// Tags read here must match the ones writeMarshallable writes.
			int type = bytes.readByte();
			if (type == 'E') {
				value = new Election(bytes);
			}
			else if (type == 'L') {
				value = new DeploymentId(bytes);
			}
			else if(type == 'V'){
				value = null;
			}
			else {
				assert false;
			}
		}

		@Override
		public String toString() {
			return String.valueOf(this.value);
		}

		@Override
		public void writeMarshallable(Bytes bytes) {
			if(value == null){
				bytes.writeByte('V');
				return;
			}
			if (value instanceof Election) {
				bytes.writeByte('E');
			}
			else if (value instanceof DeploymentId) {
				bytes.writeByte('L');
			}
			else {
				assert false;
			}
			
			value.writeMarshallable(bytes);
		}
	}

	/**
	 * Writes this member's vote to "STATE", keeping the leader seen when the task was created. If
	 * the stored leader ID still equals that leader, the entry is cleared and a new election
	 * starts with this vote. If it differs, or no leader was known, the vote is dropped. An
	 * existing ballot gains this member's id, and a vote already present is dropped. Each vote
	 * that is written rearms ElectionTimeout.
	 */
	private class Vote implements Runnable {

		private final DeploymentId before;

		Vote() {
			this.before = IgniteCluster.this.leader.get();
		}

		@Override
		public void run() {
			try {
				Value val = map.get(KEY);
				if (val.isDeploymentId()) {
					if (this.before == null || !val.getDeploymentId().equals(this.before)) {
						throw new LeaderException();
					}
					val.value = null;
				}

				Election e = val.getElection();
				if (e == null) {
					val.value = e = new Election(memberId);
				}
				else if (!e.vote(memberId)) {
					throw new LeaderException();
				}

				scheduleElectionTimeout(electionQuorumTimeoutMillis, TimeUnit.MILLISECONDS, new ElectionTimeout());

				logger.debug(logId + "put " + KEY + "=" + e);
				
				// replace writes only if "STATE" exists; its put event reaches the onPut of each
				// member that receives it.
				map.replace(KEY, val);
			}
			catch (LeaderException e) {
			}
		}
	}
}
