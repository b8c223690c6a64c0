/*
 * Keeps a key set in a replicated Ignite set named "AlertSet" that all cluster members share.
 * start takes the cluster from the server context, creates the set and registers listeners. Once
 * engine initialization completes, a Loader copies initialValues into the set, unless they come
 * from SQL, in which case loading waits on database connectivity. When updateValues is given, a
 * one-thread scheduler runs an Updater at a fixed rate, started and stopped as database
 * connectivity and this member's cluster role change.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.IgniteCluster;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.KeySet;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.sas.DeploymentId;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.IgniteSet;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CollectionConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IgniteClusterSet extends KeySet
{
	private static final Logger logger = LogManager.getLogger(IgniteClusterSet.class);

	private Cluster cluster;
	private int keySize = 0;
	private long entryCountLimit = 10000000L;
	private int heartbeatIntervalSeconds = 10;
	private int updaterPollIntervalSeconds = 10;
	private int startReplicationDelayMillis = 500;
	private Cluster.Role reloadOnClusterRole = Cluster.Role.PRIMARY;
	private Iterable<String> initialValues = Collections.emptyList();
	private Iterable<String> updateValues = null;
	private Runnable loader;
	private Runnable updater;
	public ScheduledFuture<?> updaterFuture = null;
	private ScheduledExecutorService updateExecutor;

	@Override
	public boolean add(final CharSequence key)
	{
		// The size is that of the whole shared set, so keys added by other members count too. The
		// check comes before the add, so with the default limit of 10,000,000 a full set rejects
		// even a key already present.
		final long sz = set.size();
		if (sz >= entryCountLimit)
			throw new IllegalStateException();

		return super.add(key);
	}

	public void setReloadOnClusterRole(Cluster.Role role)
	{
		reloadOnClusterRole = role;
	}

	public void setReplicationDelayMillis(int millis)
	{
		startReplicationDelayMillis = millis;
	}

	public void setInitialValues(final Iterable<String> initialValues)
	{
		this.initialValues = initialValues;
	}

	public void setUpdateValues(final Iterable<String> updateValues)
	{
		this.updateValues = updateValues;
	}

	public void setHeartbeatIntervalSeconds(final int secs)
	{
		assert secs > 0;
		heartbeatIntervalSeconds = secs;
	}

	public void setUpdaterPollIntervalSeconds(final int secs)
	{
		assert secs > 0;
		updaterPollIntervalSeconds = secs;
	}

	public void setEntryCountLimit(final long limit)
	{
		assert limit > 1 : limit;
		entryCountLimit = limit;
	}

	public void setKeySize(final int keySize)
	{
		this.keySize = keySize;
	}

	public int getKeySize()
	{
		return keySize;
	}

	private boolean clusterIsLocal()
	{
		// Returns true only when every member has this member's IP address; the assertions expect
		// co-located members to differ in both ports.
		final Cluster.Member self = cluster.getSelf();
		final InetAddress selfAddr = self.saddr.getAddress();
		for (Cluster.Member m : cluster.members())
		{
			if (!m.saddr.getAddress().equals(selfAddr))
				return false;

			assert m == self || m.saddr.getPort() != self.saddr.getPort();
			assert m == self || m.sasPort != self.sasPort;
		}
		return true;
	}

	boolean roleWarrantsReload(final Cluster.Role role)
	{
		final Cluster.Role r = reloadOnClusterRole;
		// BOTH matches any role; otherwise the role must match exactly.
		return r == Cluster.Role.BOTH || r == role;
	}

	public synchronized boolean started()
	{
		return set != null;
	}

	@Override
	public synchronized void start(StartContext ctx) throws Exception
	{
		// A non-null cluster means start already ran, so a second call creates no second set or
		// listeners.
		if (cluster != null)
			return;

		cluster = ((ServerContext) ctx).ose.cluster;
		set = createIgniteSet();

		final ServerContext svrCtx = (ServerContext) ctx;
		// SQL-backed initial values load through DatabaseListener once the database connects, not
		// when initialization completes.
		if (initialValues instanceof SqlStringSet)
		{
			final SqlDatabase db = ((SqlStringSet) initialValues).database;
			db.addListener(new DatabaseListener());
			db.start(svrCtx);
		}

		svrCtx.ose.addListener(new OseInitListener());

		if (updateValues != null)
		{
			final NamedThreadFactory tf = new NamedThreadFactory("ClusterSetUpdater", true);
			updateExecutor = Executors.newScheduledThreadPool(1, tf);

			if (updateValues instanceof UpdateSqlStringSet)
			{
				// A missing user name is taken from the alert service.
				final UpdateSqlStringSet updateSSS = (UpdateSqlStringSet) updateValues;
				if (updateSSS.getUserName() == null)
					updateSSS.setUserName(svrCtx.ose.getAlertService().getUserName());
			}
		}
	}

	private IgniteSet<CharSequence> createIgniteSet()
	{
		final int id = cluster.getSelf().memberId + 1;
		// The member id plus one must fit in a byte.
		assert id == (byte) id;

		final CollectionConfiguration colCfg = new CollectionConfiguration();
		colCfg.setCacheMode(CacheMode.REPLICATED);

		final IgniteSet<CharSequence> rv = ((IgniteCluster) cluster).ignite.set("AlertSet", colCfg);

		// With more than one member, start pauses startReplicationDelayMillis (default 500 ms)
		// before returning the set; an interrupt restores the flag instead of failing start.
		if (cluster.size() > 1)
			try
			{
				Thread.sleep(startReplicationDelayMillis);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}

		return rv;
	}

	private class OseInitListener implements OSE.Listener
	{
		@Override
		public void initializationComplete(OSE ose)
		{
			// loader and updater stay null until this callback runs.
			loader = new Loader();
			updater = new Updater();

			if (!(initialValues instanceof SqlStringSet))
				loader.run();
		}
	}

	synchronized void startScheduledUpdates()
	{
		// Repeated calls keep one schedule: the first run comes 1 second later, then one every
		// updaterPollIntervalSeconds.
		if (updaterFuture == null)
			updaterFuture = updateExecutor.scheduleAtFixedRate(updater, 1, updaterPollIntervalSeconds, TimeUnit.SECONDS);
	}

	synchronized void stopScheduledUpdates()
	{
		if (updaterFuture != null)
		{
			// cancel(true) may interrupt a run in progress; clearing the field lets a later start
			// schedule again.
			updaterFuture.cancel(true);
			updaterFuture = null;
		}
	}

	private class DatabaseListener extends Loader implements SqlDatabase.Listener
	{
		private boolean firstConnect = true;

		@Override
		public synchronized void databaseConnectivityChanged(boolean connected)
		{
			if (connected)
			{
				// When a role is configured, the first connection only registers ClusterListener
				// and returns, so the first load comes from role-change notices; later reconnects
				// reload here if the current role allows.
				if (firstConnect)
				{
					firstConnect = false;
					if (reloadOnClusterRole != null)
					{
						cluster.addListener(new ClusterListener());
						return;
					}
				}

				if (reloadOnClusterRole == null || roleWarrantsReload(cluster.getSelf().getRole()))
					if (updateExecutor != null)
						startScheduledUpdates();
					else
						loader.run();
			}
			else
			{
				// Losing the database only stops polling; values already in the set stay.
				if (updateExecutor != null)
					stopScheduledUpdates();
			}
		}
	}

	private class Loader implements Runnable
	{
		boolean purge = false;

		@Override
		public synchronized void run()
		{
			// A purge empties the whole shared set, not just keys this member loaded.
			if (purge)
			{
				final int sz = set.size();
				set.clear();
				logger.info(String.format("%,d existing values purged", sz));
			}

			int added = 0;
			for (String key : initialValues)
			{
				// Keys go straight into the Ignite set, so the entry limit in add does not apply;
				// keys already present do not raise the count.
				if (set.add(key))
					added++;

				if (logger.isTraceEnabled())
					logger.trace("'" + key + "' added");
			}

			logger.info(String.format("%,d initial values added", added));
		}
	}

	private class Updater implements Runnable
	{
		@Override
		public synchronized void run()
		{
			try
			{
				int added = 0;
				for (String key : updateValues)
				{
					if (set.add(key))
						added++;

					if (logger.isTraceEnabled())
						logger.trace("'" + key + "' added");
				}

				if (added > 0)
					logger.info(String.format("%,d values added", added));
			}
			catch (final Throwable t)
			{
				logger.warn("Error occurred when trying to update ClusterSet", t);
			}

		}
	}

	private class ClusterListener implements Cluster.Listener
	{
		@Override
		public void redeployRequested(DeploymentId deploymentId)
		{
		}

		@Override
		public void redeployPythonRequested(DeploymentId deploymentId)
		{
		}

		@Override
		public synchronized void clusterRoleChanged(Cluster.Role role, Cluster.Member leader)
		{
			// Without an updater, a role that does not allow reloading leaves loaded values in
			// place.
			if (roleWarrantsReload(role))
				if (updateExecutor != null)
					startScheduledUpdates();
				else
					loader.run();
			else
				if (updateExecutor != null)
					stopScheduledUpdates();
		}
	}

	@Override
	public void clear()
	{
		// The shared set is emptied first; initial values are reloaded only when there is no
		// updater and the role allows it, and polling is stopped when the role does not allow it.
		final int sz = set.size();
		set.clear();
		logger.info(String.format("%,d existing values cleared", sz));

		if (reloadOnClusterRole == null || roleWarrantsReload(cluster.getSelf().getRole()))
		{
			if (updateExecutor == null)
				loader.run();
		}
		else
			if (updateExecutor != null)
				stopScheduledUpdates();
	}
}
