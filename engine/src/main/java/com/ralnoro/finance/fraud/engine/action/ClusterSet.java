/*
 * A key set held in a Chronicle set and replicated over TCP between cluster members. start creates
 * the set and registers listeners. When OSE initialization completes, the loader and updater are
 * built and non-SQL initial values are loaded. SQL initial values are loaded instead on database
 * connect, optionally gated by this member's cluster role. If updateValues is set, a single-thread
 * scheduler polls it at a fixed rate. Database connectivity and role changes start and cancel that
 * polling, which is tracked in updaterFuture.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.KeySet;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.sas.DeploymentId;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.openhft.chronicle.hash.replication.SingleChronicleHashReplication;
import net.openhft.chronicle.hash.replication.TcpTransportAndNetworkConfig;
import net.openhft.chronicle.set.ChronicleSet;
import net.openhft.chronicle.set.ChronicleSetBuilder;

import org.apache.log4j.Logger;

public class ClusterSet extends KeySet {
	private static final Logger logger = Logger.getLogger(ClusterSet.class);

	private Cluster cluster;
	private int port;
	/**
	 * Used as the Chronicle average key size; it is 0 until set here or raised by AddToKeySet
	 * before start.
	 */
	private int keySize = 0;
	private int entryCountLimit = 10000000;
	private int heartbeatIntervalSeconds = 10;
	private int updaterPollIntervalSeconds = 10;
	private int startReplicationDelayMillis = 500;
	@SuppressWarnings("null") private Cluster.Role reloadOnClusterRole = Cluster.Role.PRIMARY;
	private Iterable<String> initialValues = Collections.<String>emptyList();
	/**
	 * Stays null when no updates are wanted, and then no update executor is created.
	 */
	private Iterable<String> updateValues  = null;
	private Runnable loader;
	private Runnable updater;
	
	/** null to disable */
	public void setReloadOnClusterRole(final Cluster.Role role) {
		this.reloadOnClusterRole = role;
	}

	public void setPort(final int port) {
		this.port = port;
	}
	
	public void setReplicationDelayMillis(final int millis) {
		this.startReplicationDelayMillis = millis;
	}
	
	public void setInitialValues(final Iterable<String> initialValues) {
		this.initialValues = initialValues;
	}

	public void setUpdateValues(final Iterable<String> updateValues) {
		this.updateValues = updateValues;
	}
	
	public void setHeartbeatIntervalSeconds(final int secs) {
		assert secs > 0;
		this.heartbeatIntervalSeconds = secs;
	}
	
	public void setUpdaterPollIntervalSeconds(final int secs) {
		assert secs > 0;
		this.updaterPollIntervalSeconds = secs;
	}
	
	public void setEntryCountLimit(final int limit) {
		assert limit > 1;
		this.entryCountLimit = limit;
	}
	
	public void setKeySize(final int keySize) {
		this.keySize = keySize;
	}

	public int getKeySize() {
		return keySize;
	}

	/**
	 * True only when every member shares this member's host address. The asserts require the
	 * members to have distinct ports there.
	 */
	private boolean clusterIsLocal() {
		Cluster.Member self = cluster.getSelf();
		InetAddress selfAddr = self.saddr.getAddress();
		for(Cluster.Member m : cluster.members()) {
			if(!m.saddr.getAddress().equals(selfAddr))
				return false;
			assert m == self || m.saddr.getPort() != self.saddr.getPort();
			assert m == self || m.sasPort != self.sasPort;
		}
		return true;
	}

	boolean roleWarrantsReload(final Cluster.Role role) {
		Cluster.Role r = this.reloadOnClusterRole;
		// BOTH matches every role. A null setting matches none, because r is then never equal to a
		// real role.
		return r == Cluster.Role.BOTH || r == role;
	}
	
	public synchronized boolean started() {
		return this.set != null;
	}
	
	@SuppressWarnings("null")
	@Override
	public synchronized void start(final StartContext ctx) throws Exception {
		// A non-null cluster marks the set as started, so a second call returns at once.
		if(this.cluster != null) // already started
			return;
		cluster = ((ServerContext)ctx).ose.cluster;
		if(this.port <= 0)
			throw new ConfigurationException("port not set");
		set = createChronicleSet();
		ServerContext svrCtx = (ServerContext)ctx;
		// SQL-backed initial values are loaded on database connect rather than at OSE
		// initialization.
		if(initialValues instanceof SqlStringSet) {
			SqlDatabase db = ((SqlStringSet)initialValues).database;
			db.addListener(new DatabaseListener());
			db.start(svrCtx);
		}
		svrCtx.ose.addListener(new OseInitListener());
		if(updateValues != null) {
			final NamedThreadFactory tf = new NamedThreadFactory("ClusterSetUpdater", true);
			updateExecutor = Executors.newScheduledThreadPool(1, tf);
			if(updateValues instanceof UpdateSqlStringSet) {
				final UpdateSqlStringSet updateSSS = (UpdateSqlStringSet) updateValues;
				// An update source without a user name takes the alert service's user name.
				if(updateSSS.getUserName() == null) {
					updateSSS.setUserName(svrCtx.ose.getAlertService().getUserName());
				}
			}
		}
	}
	
	@SuppressWarnings("null")
	private ChronicleSet<CharSequence> createChronicleSet() {		
		Collection<Cluster.Member> members = this.cluster.members();
		Cluster.Member self = this.cluster.getSelf();
		boolean clusterIsLocal = this.clusterIsLocal();
		
		// On a local cluster each member uses the base port plus its position in members(). With
		// base 9000, members A (id 0), B (id 1) and C (id 2), and self B, B listens on 9001 and
		// connects to A at 9000. Otherwise every member uses the base port.
		int port = this.port;
		int thisPort = port;
		
		final HashSet<InetSocketAddress> ep = new HashSet<InetSocketAddress>(members.size());
		for(Cluster.Member m : members) {
			if(	m != self &&
					self.memberId > m.memberId) // connect only to members with a lower memberId, one direction suffices
				ep.add(new InetSocketAddress(m.saddr.getAddress(), port));
			if(clusterIsLocal) {
				if(m == self)
					thisPort = port;
				++port;
			}
		}
		final TcpTransportAndNetworkConfig tcp = TcpTransportAndNetworkConfig.of(thisPort, ep)
				.heartBeatInterval(heartbeatIntervalSeconds, TimeUnit.SECONDS).autoReconnectedUponDroppedConnection(true);
		// Replication ids start at 1 and must fit in a byte, so member 0 gets id 1.
		int id = cluster.getSelf().memberId + 1;
		assert id == ((byte)id);

		final SingleChronicleHashReplication rep = SingleChronicleHashReplication.builder()
			.tcpTransportAndNetwork(tcp).createWithId((byte)id);
		
		final ChronicleSet<CharSequence> rv = ChronicleSetBuilder.of(CharSequence.class)
			.averageKeySize(keySize)
			.entries(entryCountLimit)
			.replication(rep)
			.create();
		// The pause happens only when the cluster has more than one member. An interrupt ends it
		// early and the interrupt flag is restored.
		if(cluster.size() > 1)
			try {
				Thread.sleep(this.startReplicationDelayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		return rv;
	}
	
	private class OseInitListener implements OSE.Listener {
		@SuppressWarnings("null") @Override public void initializationComplete(final OSE ose) {
			loader = new Loader();
			updater = new Updater();
			//note: initial loading must occur only after loader has been instantiated
			if(!(initialValues instanceof SqlStringSet)) {
				loader.run();
			}
		}		
	}
	
	public ScheduledFuture<?> updaterFuture = null;
	private ScheduledExecutorService updateExecutor;
	private class DatabaseListener extends Loader implements SqlDatabase.Listener {
		private boolean firstConnect = true;
		@Override public synchronized void databaseConnectivityChanged(boolean connected) {
			if(connected) {
				// On the first connect with role gating, a ClusterListener is registered and
				// nothing loads yet. Role notifications then decide when loading happens.
				if(this.firstConnect) {
					this.firstConnect = false;
					if(reloadOnClusterRole != null) {
						cluster.addListener(new ClusterListener());
						return;
					}
				}
				// Later connects, or every connect without gating, load again and start polling
				// only if polling is not already scheduled.
				if(reloadOnClusterRole == null || roleWarrantsReload(cluster.getSelf().getRole())) {
					loader.run();
					if(updateExecutor != null && updaterFuture == null) {
						updaterFuture = updateExecutor.scheduleAtFixedRate(updater, updaterPollIntervalSeconds, updaterPollIntervalSeconds, TimeUnit.SECONDS);
					}
				}
			} else {
				// Losing the database cancels polling and interrupts any update in progress.
				if(updaterFuture != null) {
					updaterFuture.cancel(true);
					updaterFuture = null;
				}
			}
		}
	}
	
	private class Loader implements Runnable {
		/**
		 * When purge is true, run empties the set before reloading.
		 */
		boolean purge = false;
		@Override public synchronized void run() {
			if(this.purge) {
				int sz = set.size();
				set.clear();
				logger.info(sz+" values purged");
			}
			int added = 0;
			for(String key : initialValues) {
				// Only keys not already present are counted, so a repeated load of the same values
				// reports 0 added.
				if(set.add(key)) {
					++added;
				}
				if(logger.isTraceEnabled()) {
					logger.trace("'"+key+"' added");
				}
			}
			logger.info(added+" values added");
		}
	}
	
	private class Updater implements Runnable {
		@Override public synchronized void run() {
			try {
				int added = 0;
				for(String key : updateValues) {
					if(set.add(key)) {
						++added;
					}
					if(logger.isTraceEnabled()) {
						logger.trace("'"+key+"' added");
					}
				}
				if(added > 0) {
					logger.debug(added+" values added");					
				}
			} catch(Throwable t) {
				logger.warn("Error occured when trying to update ClusterSet", t);
			}
		}
	}
	
	private class ClusterListener implements Cluster.Listener {
		@Override public void redeployRequested(DeploymentId deploymentId) { }

		/**
		 * A warranting role loads values and starts polling unless it is already scheduled.
		 * Any other role stops polling, interrupting a running update.
		 */
		@Override public synchronized void clusterRoleChanged(Cluster.Role role, Cluster.Member leader) {
			if(roleWarrantsReload(role)) {
				loader.run();
				if(updateExecutor != null && updaterFuture == null) {
					assert updaterFuture == null;
					updaterFuture = updateExecutor.scheduleAtFixedRate(updater, updaterPollIntervalSeconds, updaterPollIntervalSeconds, TimeUnit.SECONDS);
				}
			} else if(updaterFuture != null) {
				updaterFuture.cancel(true);
				updaterFuture = null;
			}
		}
	}
}
