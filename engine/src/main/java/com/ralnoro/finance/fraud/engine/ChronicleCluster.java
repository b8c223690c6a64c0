/*
 * Elects one cluster leader through a single entry, STATE, in a Chronicle map that is replicated
 * over TCP between members. The entry holds either an Election, a sorted list of voter ids whose
 * lowest id is leading, or the leader's DeploymentId. Every put to the map is made by a task on
 * one daemon-thread executor. The map listener sends each change back to onPut, which either
 * records a new leader or adds this member's vote and starts an election timeout. start() must run
 * first: it builds the map and then waits for a leader to appear or to be elected.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.utils.LoggingThread;
import com.ralnoro.finance.fraud.engine.sas.DeploymentId;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finserv.common.util.ObjectUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckForNull;
import javax.annotation.concurrent.ThreadSafe;

import net.openhft.chronicle.hash.replication.ReplicationChannel;
import net.openhft.chronicle.hash.replication.ReplicationHub;
import net.openhft.chronicle.hash.replication.TcpTransportAndNetworkConfig;
import net.openhft.chronicle.map.ChronicleMap;
import net.openhft.chronicle.map.ChronicleMapBuilder;
import net.openhft.chronicle.map.MapEventListener;
import net.openhft.chronicle.map.UnaryOperator;
import net.openhft.lang.io.Bytes;
import net.openhft.lang.io.serialization.BytesMarshallable;

import org.apache.log4j.Logger;

/**
 * Cluster leader election over a replicated Chronicle map.
 */
@ThreadSafe
public class ChronicleCluster extends Cluster
{
	private static final Logger logger = Logger.getLogger(ChronicleCluster.class);
	private static final String KEY = "STATE";
	/**
	 * Holds at most one pending election timeout; scheduling a new one cancels the one it
	 * replaces.
	 */
	private final AtomicReference<ScheduledFuture<Void>> electionScheduledFuture;
	/**
	 * Last leader seen in the map; null until one is seen, which is what pollForLeader waits for.
	 */
	private final AtomicReference<DeploymentId> leader;
	/**
	 * Has one thread, so elections, votes and leader changes run one at a time in the order they
	 * were queued.
	 */
	private final ScheduledThreadPoolExecutor executorService;
	private int electionNoQuorumTimeoutMillis = 3000;
	private int electionQuorumTimeoutMillis = 1000;
	private int replicationStartTimeoutMillis = 500;
	private int tcpHeartbeatIntervalSeconds = 60;
	private int voteIntervalMillis = 50;
	private int pollForLeaderSleepMillis = 500;
	private ChronicleMap<String,Value> map;
	/**
	 * Position of this member's id among the sorted member ids; it stays -1 until start() runs,
	 * and start() uses it to tell whether it has already run.
	 */
	private int memberIndex = -1;
	public ReplicationHub replicationHub;
	public short replicationChannel = 1;
	private boolean chronicleMapInitialized = false;

	public ChronicleCluster() { super();
		ThreadFactory tf=new ThreadFactory()
		{
			@Override public Thread newThread(Runnable r)
			{
				ThreadGroup tg=Thread.currentThread().getThreadGroup();
				Thread rv=new LoggingThread(tg,r,"Cluster");
				rv.setDaemon(true);
				return rv;
			}
		};
		// A single core thread that never times out, so the tasks below never run concurrently.
		executorService=new ScheduledThreadPoolExecutor(1,tf);
		executorService.allowCoreThreadTimeOut(false);
		electionScheduledFuture=new AtomicReference<>();
		leader=new AtomicReference<>();
	}

	public void setLeaderPollMillis(int millis) { pollForLeaderSleepMillis=millis; }

	public void setVoteIntervalMillis(int millis) { voteIntervalMillis=millis; }

	public void setElectionQuorumTimeoutMillis(int millis) { electionQuorumTimeoutMillis=millis; }

	public void setElectionNoQuorumTimeoutMillis(int millis) { electionNoQuorumTimeoutMillis=millis; }

	public void setReplicationStartTimeoutMillis(int millis) { replicationStartTimeoutMillis=millis; }

	/**
	 * cancel(false) lets a timeout that is already running finish rather than interrupting it.
	 */
	private void cancelElectionTimer()
	{
		ScheduledFuture<Void> f=electionScheduledFuture.getAndSet(null);
		if(f == null) { return; }
		f.cancel(false);
	}

	@Override public void elect() { vote(); }

	/**
	 * Runs when an Election is written to the map; the vote is added only to the received copy,
	 * which tells whether this member still has to write its own vote.
	 */
	void electionChanged(Value value)
	{
		assert memberId >= 0;
		Election e=value.getElection();
		boolean update=e.vote(memberId);
		if(e.getLeadingMemberId() == memberId)
		{
			// While this member leads, it takes leadership at once if it already leads or if every
			// member has voted; otherwise it waits for ElectionTimeout.
			if(self.isLeader() || e.votes.length == size())
			{
				executorService.submit(new BecomeLeader(false));
				return;
			}
		}
		else
		{
			// Another member is leading, so this member's pending timeout must not make it take
			// leadership.
			cancelElectionTimer();
		}
		// update is true only when this member's id was missing from the votes, so a member votes
		// at most once per election it sees.
		if(update==true) vote();
	}

	@Override @CheckForNull public Member getLeader()
	{
		DeploymentId ldr=leader.get();
		return ldr==null ? null : getMember(ldr.memberId);
	}

	/**
	 * Replaces any earlier pending timeout, so only the latest vote's deadline can fire.
	 */
	private void scheduleElectionTimeout(long delay,TimeUnit timeUnit,Runnable r)
	{
		ScheduledFuture<Void> f=(ScheduledFuture<Void>)executorService.schedule(r,delay,timeUnit);
		ScheduledFuture<Void> prev=electionScheduledFuture.getAndSet(f);
		if(prev != null) { prev.cancel(false); }
	}

	/**
	 * Called only on the leader with a nonzero generation; the assertion on prev requires that
	 * this member is already the recorded leader.
	 */
	@Override public void sendRedeploySAS(final DeploymentId deploymentId)
	{
		assert deploymentId.memberId==memberId : deploymentId;
		assert deploymentId.generation!=0 : deploymentId;
		executorService.submit(new Runnable()
		{
			@Override public void run()
			{
				logger.info(logId+"Notifying cluster of deployment generation "+deploymentId.generation+" activation.");
				map.putMapped(KEY,new UnaryOperator<Value>()
				{
					@Override public Value update(Value val)
					{
						val.value=deploymentId;
						self.setDeploymentId(deploymentId);
						if(logger.isDebugEnabled()) logger.debug(logId+"put "+KEY+"="+deploymentId);
						// The leader is set directly here, so the listener's LeaderChanged later
						// sees an equal value and returns without notifying anyone.
						DeploymentId prev=leader.getAndSet(deploymentId);
						assert prev.memberId==memberId;
						return val;
					}
				});
			}
		});
	}

	public void setHeartbeatIntervalSeconds(int seconds) { tcpHeartbeatIntervalSeconds=seconds; }

	/**
	 * Applies a leader value read from the map and tells listeners whether this member is now
	 * primary, secondary, or must redeploy.
	 */
	private class LeaderChanged implements Runnable
	{
		private DeploymentId newLdr;

		LeaderChanged(DeploymentId newLdr)
		{
			this.newLdr=newLdr;
		}

		@Override
		public void run()
		{
			DeploymentId oldLdr=leader.getAndSet(newLdr);
			// A value equal to the current leader is ignored, which covers replicated echoes of
			// this member's own writes.
			if(newLdr.equals(oldLdr)) { return; }
			getMember(newLdr.memberId).setDeploymentId(newLdr);
			logger.info(logId+"Deployment generation "+newLdr.generation+" is now active on cluster leader ("+newLdr.memberId+").");
			if(oldLdr != null)
			{
				// Same member with a new generation: the leader stays and only a redeploy is
				// announced.
				if(oldLdr.memberId==newLdr.memberId)
				{
					self.setDeploymentId(newLdr);
					notifyListenersRedeployRequested(newLdr);
					return;
				}
				// A different member now leads; this member records that leader's id with
				// generation 0 as its own deployment id.
				if(newLdr.memberId != memberId)
				{
					newLdr=new DeploymentId(newLdr.memberId,0);
					self.setDeploymentId(newLdr);
				}
			}
			if(newLdr.memberId==memberId)
			{
				notifyListenersRoleChanged(Role.PRIMARY,self);
				return;
			}
			Member ldr=getMember(newLdr.memberId);
			notifyListenersRoleChanged(Role.SECONDARY,ldr);
		}
	}

	void leaderChanged(DeploymentId newLdr)
	{
		executorService.submit(new LeaderChanged(newLdr));
	}

	@Override public void shutdown()
	{
		if(map != null) { map.close(); }
	}

	/**
	 * Example: member ids {2,5,9} with memberId 5 sort to [2,5,9] and give index 1, which vote()
	 * uses as this member's time slot.
	 */
	private int findMemberIndex()
	{
		Integer[] keys=new Integer[membersById.size()];
		membersById.keySet().toArray(keys);
		Arrays.sort(keys);
		return Arrays.binarySearch(keys,memberId);
	}

	/**
	 * Builds the map only once; a map of five entries with one entry per segment is enough for the
	 * single STATE key.
	 */
	public synchronized void initChronicleMap() throws IOException
	{
		if(chronicleMapInitialized) { return; }
		ChronicleMapBuilder<String,Value> b=ChronicleMapBuilder.of(String.class,Value.class);
		b=b.entries(5);
		b=b.entriesPerSegment(1);
		b=b.averageValueSize(100);
		b=b.eventListener(new MapListener(this));
		// Defines the value seen when STATE has no entry: the defacto leader offers its own
		// deployment, every other member offers an election holding only its own vote.
		Value dfltVal=new Value(memberId==defactoLeader ? self.getDeploymentId() : new Election(memberId));
		b=b.defaultValue(dfltVal);
		if(membersById.size() > 1)
		{
			// Listens on this member's port and dials only lower-id members, as endpoints()
			// explains.
			TcpTransportAndNetworkConfig tcp=TcpTransportAndNetworkConfig.of(getSelf().saddr.getPort(),endpoints());
			tcp=tcp.heartBeatInterval(tcpHeartbeatIntervalSeconds,TimeUnit.SECONDS)
				.autoReconnectedUponDroppedConnection(true);
			// The hub id is memberId+1 narrowed to a byte; e.g. memberId 3 gives 4, while memberId
			// 127 would wrap to -128 and fail the assertion.
			byte id=(byte)(memberId+1);
			assert id==(memberId+1);
			replicationHub=ReplicationHub.builder().tcpTransportAndNetwork(tcp).createWithId(id);
			// Uses the current channel number and then increments it, so the first map is on
			// channel 1.
			ReplicationChannel channel=replicationHub.createChannel(replicationChannel++);
			map=b.instance().replicatedViaChannel(channel).create();
		}
		else
		{
			map=b.create();
		}
		chronicleMapInitialized=true;
	}

	/**
	 * Runs at most once; it first waits for a leader to arrive from replicated members, and only
	 * if none arrives does it claim or start an election.
	 */
	@Override
	public synchronized void start() throws IOException
	{
		if(memberIndex >= 0) return;
		super.start();
		memberIndex=findMemberIndex();
		initChronicleMap();
		if(pollForLeader(replicationStartTimeoutMillis)==null)
		{
			// The defacto leader claims only if no leader is recorded, while every other member
			// starts voting.
			if(memberId==defactoLeader) executorService.submit(new BecomeLeader(true));
			else elect();
			// Waits twice the no-quorum timeout (6000 ms by default), which leaves time for a
			// leader elected without quorum.
			DeploymentId ldr=pollForLeader(2*electionNoQuorumTimeoutMillis);
			assert ldr != null : "no leader!?";
		}
		logger.info(toString());
	}

	/**
	 * Checks the leader at least once and sleeps between checks, so it can return up to one sleep
	 * after the deadline; returns null on timeout and turns an interrupt into
	 * InterruptedIOException after restoring the flag.
	 */
	private DeploymentId pollForLeader(int millis) throws InterruptedIOException
	{
		long end=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(millis);
		do
		{
			DeploymentId rv=leader.get();
			if(rv != null) return rv;
			try { Thread.sleep(pollForLeaderSleepMillis); }
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		} while(System.nanoTime()<end);
		return null;
	}

	private void vote()
	{
		// Each member votes in its own time slot of a shared cycle,
		// which reduces colliding vote updates.
		long p=size()*voteIntervalMillis;
		long d=memberIndex*voteIntervalMillis;
		// Example: 3 members at 50 ms give p=150; index 1 gives d=50; at time%150=120 the delay is
		// -70, plus 150 gives 80, so the vote lands when time%150 is 50.
		long delay=d-(System.currentTimeMillis()%p);
		if(delay < 0) { delay+=p; }
		executorService.schedule(new Vote(),delay,TimeUnit.MILLISECONDS);
	}

	/**
	 * The lowest-id member gets an empty list and only accepts connections.
	 */
	public ArrayList<InetSocketAddress> endpoints()
	{
		// Only connect to members with a lower id, so each pair of
		// members is connected once.
		ArrayList<InetSocketAddress> rv=new ArrayList<>(membersById.size());
		for(Map.Entry<Integer,Member> e: membersById.entrySet())
		{
			Member mbr=e.getValue();
			if(mbr == self) { continue; }
			if(memberId > mbr.memberId) { rv.add(mbr.saddr); }
		}
		return rv;
	}

	/**
	 * Claims leadership; with onlyIfAbsent it gives up if another member's deployment is already
	 * in the map.
	 */
	private class BecomeLeader implements Runnable
	{
		private final boolean onlyIfAbsent;

		BecomeLeader(boolean ifAbsent)
		{
			onlyIfAbsent=ifAbsent;
		}

		@Override
		public void run()
		{
			cancelElectionTimer();
			// If the key was absent, the put itself made this member leader, so the change is
			// applied directly.
			Value prev=map.putIfAbsent(KEY,new Value(ChronicleCluster.this.self.deploymentId));
			if(prev==null)
			{
				new LeaderChanged(ChronicleCluster.this.self.deploymentId).run();
				return;
			}
			if(onlyIfAbsent && prev.isDeploymentId()) { return; }
			try
			{
				map.putMapped(KEY,new UnaryOperator<Value>()
				{
					@Override public Value update(Value val)
					{
						// Checked again inside the mapping function because the value may have
						// changed since putIfAbsent; the exception ends the task through the catch
						// below.
						if(onlyIfAbsent && val.isDeploymentId()) { throw new LeaderException(); }
						DeploymentId id=self.deploymentId;
						// If this member's deployment id names another member (as LeaderChanged
						// sets it), a new id for this member is made.
						if(id.memberId != memberId)
						{
							id=new DeploymentId(memberId);
							self.setDeploymentId(id);
						}
						val.value=id;
						logger.debug(logId+"put "+KEY+"="+id);
						new LeaderChanged(id).run();
						return val;
					}
				});
			}
			catch(LeaderException e) { return; }
		}
	}

	// No stack trace: thrown and caught often as control flow
	private static class LeaderException extends RuntimeException
	{
		private static final long serialVersionUID=1;

		@Override public Throwable fillInStackTrace() { return this; }
	}

	/**
	 * The votes are kept in ascending order, so votes[0] is the lowest voting id and that member
	 * is leading.
	 */
	private static class Election implements BytesMarshallable
	{
		public int[] votes;

		private static void copy(int[] src,int[] tgt,int srcIdx,int tgtIdx,int len)
		{
			int s=srcIdx,t=tgtIdx,e=srcIdx+len;
			while(s < e) { tgt[t++]=src[s++]; }
		}

		static int[] readIntArray(Bytes bytes)
		{
			int cnt=bytes.readInt();
			int[] rv=new int[cnt];
			for(int i=0; i < cnt; ++i) { rv[i]=bytes.readInt(); }
			return rv;
		}

		public Election(Bytes bytes) { this(readIntArray(bytes)); }

		public Election(int memberId) { this(new int[] {
			memberId
		}); }

		public Election(int[] votes) { this.votes=votes; }

		int getLeadingMemberId() { return votes[0]; }

		@Override public void readMarshallable(Bytes bytes) throws IllegalStateException
		{
			int cnt=bytes.readInt();
			votes=new int[cnt];
			for(int i=0; i < cnt; ++i) { votes[i]=bytes.readInt(); }
		}

		@Override public String toString()
		{
			return "Election"+Arrays.toString(votes);
		}

		/**
		 * Inserts memberId in sorted order; e.g. votes [1,4] and memberId 3: binarySearch gives
		 * -2, x becomes 1, and the result is [1,3,4]; an id already present returns false and
		 * changes nothing.
		 */
		boolean vote(int memberId)
		{
			int x, voteCnt=votes.length, v[];
			if(voteCnt==0) { votes=new int[] {
				memberId
			}; }
			else
			{
				x=Arrays.binarySearch(votes,memberId);
				if(x >= 0) { return false; }
				x=-x-1;
				v=new int[voteCnt+1];
				copy(votes,v,0,0,x);
				v[x]=memberId;
				copy(votes,v,x,x+1,voteCnt-x);
				votes=v;
			}
			return true;
		}

		@Override public void writeMarshallable(Bytes bytes)
		{
			bytes.writeInt(votes.length);
			for(int vote: votes) { bytes.writeInt(vote); }
		}
	}

	/**
	 * Fires electionQuorumTimeoutMillis after this member's vote; only the leading member acts,
	 * and only while no leader is recorded.
	 */
	private class ElectionTimeout implements Runnable
	{
		@Override
		public void run()
		{
			Value v=map.get(KEY);
			if(v.isDeploymentId()) { return; }
			Election e=v.getElection();
			if(e.getLeadingMemberId() != memberId) { return; }
			int sz=ChronicleCluster.this.size();
			// Quorum means more than half voted; e.g. 5 members need 3 votes. With 2 members one
			// vote is enough, and a single member's own vote gives quorum.
			if((e.votes.length <= sz/2) && (sz!=2))
			{
				Runnable r=new Runnable()
				{
					@Override
					public void run()
					{
						Value v=map.get(KEY);
						if(v.isDeploymentId()) { return; }
						Election e=v.getElection();
						if(e.getLeadingMemberId() != memberId) { return; }
						logger
							.info(logId+"election timed out ("+Utils.format(electionNoQuorumTimeoutMillis,TimeUnit.MILLISECONDS)+"), leading, no quorum ("+e.votes.length+'/'+ChronicleCluster.this.size()+")");
						new BecomeLeader(false).run();
					}
				};
				// Leading without quorum: wait a while longer.  If still leading
				// when that timeout expires, take leadership anyway.  With only
				// 2 members this branch is skipped and self is elected at once.
				int t=electionNoQuorumTimeoutMillis-electionQuorumTimeoutMillis;
				scheduleElectionTimeout(t,TimeUnit.MILLISECONDS,r);
				return;
			}
			logger
				.info(logId+"election timed out ("+Utils.format(electionQuorumTimeoutMillis,TimeUnit.MILLISECONDS)+"), leading, quorum reached ("+e.votes.length+'/'+sz+")");
			// quorum reached, elect self
			new BecomeLeader(false).run();
		}
	}

	/**
	 * Skips a DeploymentId equal to the one it replaces; a new leader is handed to the executor,
	 * and an election written locally starts this member's timeout before its vote is checked.
	 */
	void onPut(String key,Value newValue,Value replacedValue,boolean replicationEvent)
	{
		boolean duplicate=(replacedValue != null) && replacedValue.isDeploymentId() && newValue.isDeploymentId() && newValue.getDeploymentId().equals(replacedValue.getDeploymentId());
		if(logger.isDebugEnabled())
			logger
				.debug(logId+"onPut "+KEY+"="+newValue+"  oldVal="+replacedValue+"  remote="+replicationEvent+(duplicate ? "  (DUPLICATE)" : ""));
		if(duplicate) { return; }
		if(newValue.isDeploymentId())
		{
			leaderChanged(newValue.getDeploymentId());
		}
		else
		{
			assert newValue.value instanceof Election : newValue.value;
			if(replicationEvent == false)
			{
				// If this put was local (i.e., due to us voting),
				// then schedule a timer to expire.
				// Hopefully by then some other node has taken
				// leadership.  This prevents a standoff as a result
				// of a lost election update from another node.
				scheduleElectionTimeout(electionQuorumTimeoutMillis,TimeUnit.MILLISECONDS,new ElectionTimeout());
			}
			electionChanged(newValue);
		}
	}

	/**
	 * Passes every map put to the cluster's onPut; it adds no logic of its own.
	 */
	private static class MapListener extends MapEventListener<String,Value>
	{
		private final transient ChronicleCluster cluster;

		MapListener(ChronicleCluster cluster) { this.cluster=cluster; }

		@Override public void onPut(String key,Value newValue,Value replacedValue,boolean replicationEvent)
		{
			cluster.onPut(key,newValue,replacedValue,replicationEvent);
		}
	}

	/**
	 * Wraps the STATE value; on the wire a tag byte, E for Election, L for DeploymentId or V for
	 * null, comes first and the wrapped object follows it.
	 */
	public static class Value implements BytesMarshallable
	{
		BytesMarshallable value;

		public Value(BytesMarshallable value) { this.value=value; }

		@Override public boolean equals(Object o)
		{
			if(o==null)
			{
				return false;
			}
			Value v=(Value)o;
			return ObjectUtil.equals(v.value,value);
		}

		DeploymentId getDeploymentId() { return (DeploymentId)value; }

		Election getElection() { return (Election)value; }

		boolean isDeploymentId() { return value instanceof DeploymentId; }

		@Override public void readMarshallable(Bytes bytes) throws IllegalStateException
		{
			int type=bytes.readByte();
			if(type=='E') { value=new Election(bytes); }
			else if(type=='L') { value=new DeploymentId(bytes); }
			else if(type=='V') { value=null; }
			else { assert false; }
		}

		@Override public String toString()
		{
			return String.valueOf(value);
		}

		@Override public void writeMarshallable(Bytes bytes)
		{
			if(value==null)
			{
				bytes.writeByte('V');
				return;
			}
			if(value instanceof Election) { bytes.writeByte('E'); }
			else if(value instanceof DeploymentId) { bytes.writeByte('L'); }
			else { assert false; }
			value.writeMarshallable(bytes);
		}
	}

	/**
	 * Adds this member's vote; the leader seen when the vote was scheduled is captured so that a
	 * leader chosen later is not overwritten.
	 */
	private class Vote implements Runnable
	{
		private final DeploymentId before;

		Vote()
		{
			before=leader.get();
		}

		@Override
		public void run()
		{
			try
			{
				map.putMapped(KEY,new UnaryOperator<Value>()
				{
					@Override public Value update(Value val)
					{
						// The same leader as before is cleared so a new election can start; a
						// different leader means a newer result, so the vote is dropped.
						if(val.isDeploymentId())
						{
							if(val.getDeploymentId().equals(before)==false) { throw new LeaderException(); }
							val.value=null;
						}
						Election e=val.getElection();
						// A cleared value has no election, so a new one starts with this vote
						// alone; a vote already present aborts the write.
						if(e == null) { val.value=e=new Election(memberId); }
						else if(e.vote(memberId)==false) { throw new LeaderException(); }
						scheduleElectionTimeout(electionQuorumTimeoutMillis,TimeUnit.MILLISECONDS,new ElectionTimeout());
						logger.debug(logId+"put "+KEY+"="+e);
						return val;
					}
				});
			}
			catch(LeaderException x) { }
		}
	}
}
