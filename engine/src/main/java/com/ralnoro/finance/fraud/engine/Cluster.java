package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.ClusterInfo;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sas.DeploymentId;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The representation of a group of cooperating OSE servers.  The servers
 * in the cluster elect a leader, and listeners are told when the local role changes
 * or when a redeploy is requested.
 */
public abstract class Cluster {
    private static final Logger logger = Logger.getLogger(Cluster.class);
    
    /**
     * Describes a single member of the cluster.  Members implement equality by object identity.
     */
    public static final class Member implements Serializable {
        private static final long serialVersionUID = 1L;
        /** The IP address and port that the member listens on for messages from the rest of the cluster. */
        public final InetSocketAddress saddr;
        /** A unique id for this server in the cluster. */
        public final int memberId;
        /** SAS server number. */
        public final int sasPort;
        
        /**
         * Built once here so toString() allocates nothing; it shows only the memberId, for example
         * "[2]".
         */
        private final String asString;
        private final Cluster cluster;
        
        /**
         * The deployment id of the member.
         */
        volatile DeploymentId deploymentId;

        /**
         * The Python deployment id of the member.
         */
        public volatile DeploymentId pyDeploymentId = new DeploymentId();

        public void setpyDeploymentId(DeploymentId pyDeploymentId) {
            this.pyDeploymentId = pyDeploymentId;
        }
        
        /**
         * Constructs a new <q>member</q>.
         * @param cluster
         * @param saddr
         * @param memberId
         * @param sasPort
         */
        Member(Cluster cluster, InetSocketAddress saddr, int memberId, int sasPort) {
            this.cluster = cluster;
            this.saddr = saddr;
            this.memberId = memberId;
            this.sasPort = sasPort;
            asString = "[" + memberId + "]";
            // Starts every member at deployment (memberId, 0), so getDeploymentId() has a value
            // before the first setDeploymentId().
            deploymentId = new DeploymentId(memberId, 0);
        }
        
        /**
         * Get the role of this member.
         * @return the role of this member.
         */
        public Role getRole() {
            // Derived from leadership on each call, so it never yields BOTH.
            return isLeader() ? Role.PRIMARY : Role.SECONDARY;
        }
        
        /**
         * Get the memberId of this member.
         * @return the memberId of this member.
         */
        public int getMemberId() {
            return memberId;
        }
        
        /**
         * To query if this member is the leader of the cluster.
         * @return true if this member is the leader, otherwise false.
         */
        public boolean isLeader() {
            // Compares by reference. Only the exact object returned by getLeader() counts as
            // leader. A Member with the same memberId that a later setHosts call creates does not.
            return cluster.getLeader() == this;
        }
        
        /**
         * Set a new DeploymentId for this member.
         * @param deploymentId
         */
        void setDeploymentId(DeploymentId deploymentId) {
            this.deploymentId = deploymentId;
        }
        
        /**
         * Get the current DeploymentId for this member.
         * @return
         */
        public DeploymentId getDeploymentId() {
            // Checked only when assertions are enabled.
            assert deploymentId != null;
            return deploymentId;
        }
        
        @Override
        public String toString() {
            return asString;
        }
    }
    
    /**
     * A Role describes what role the OSE assumes.
     */
    public enum Role {
        /** The OSE acts as a primary. */ 
        PRIMARY, 
        /** The OSE acts as a secondary. */
        SECONDARY,
        /** The OSE acts as both primary and secondary. */
        BOTH,
    }
    
    /**
     * By implementing this interface the implementor gets callbacks when the cluster role changes
     * and when a redeploy is requested.
     */
    public interface Listener {
        /**
         * Callback for a change of the role.
         * 
         * @param newRole 
         * @param leader
         */
        void clusterRoleChanged(Role newRole, Member leader);
        /**
         * Triggers a redeploy with the given deployment id.
         */
        void redeployRequested(DeploymentId deploymentId);

        /**
         * Triggers a redeploy of the Python processes with the given deployment id.
         */
        default void redeployPythonRequested(DeploymentId deploymentId) {
        }
    }

    /** True when the cluster members talk over SSL (set with JMX SSL). */
    public volatile boolean useSSL;

    /** Asks every member to redeploy Python; a single member does it at once. */
    public void sendRedeployPython(DeploymentId deploymentId) {
        notifyListenersRedeployPythonRequested(deploymentId);
    }

    protected void notifyListenersRedeployPythonRequested(IgniteCluster.Value value) {
        notifyListenersRedeployPythonRequested((DeploymentId) value.value);
    }

    /** Notify listeners that a Python redeploy has been requested. */
    protected void notifyListenersRedeployPythonRequested(DeploymentId deploymentId) {
        for (Listener listener : listeners) {
            try {
                listener.redeployPythonRequested(deploymentId);
            }
            catch (RuntimeException e) {
                logger.error("callback failed", e);
            }
            catch (Error e) {
                logger.error("callback failed", e);
            }
        }
    }
    
    /**
     * The members that are currently in the cluster, indexed by memberId. 
     */
    protected final HashMap<Integer,Member> membersById;
    /**
     * The listeners of the cluster, this is volatile so that it can be safely iterated outside of synchronization.
     */
    protected volatile Listener[] listeners = new Listener[0];
    /**
     * The de-facto leader of the cluster: the lowest member id among the current members.
     */
    protected int defactoLeader;
    /**
     * The memberId of the local member.
     */
    protected int memberId = -1;
    /**
     * The port that clustering communication occurs on between the members.
     */
    protected int port = 3333;
    /**
     * The base port number of the first local sas process of the local OSE member.
     */
    protected int sasPort = 4444;
    /**
     * The regular expression for determining if an IP address is in the cluster. 
     * Initialized by init().
     */
    protected String memberListRegex;
    /**
     * The local member.
     */
    protected Member self;
    /** Prefix for log statements, identifies the {@link #memberId} */
    protected String logId = "";

    protected Cluster() {
        membersById = new HashMap<Integer,Member>();
    }

    /** Notify listeners that a model redeploy has been requested. */
    protected void notifyListenersRedeployRequested(DeploymentId deploymentId) {
        // Iterates the array snapshot read once from the volatile field. A listener added during
        // the loop is not called this time. A RuntimeException or Error from one listener is
        // logged and swallowed, so the rest are still called.
        for (Listener listener : listeners)  {
            try {
                listener.redeployRequested(deploymentId);
            }
            catch (RuntimeException e) {
                logger.error("callback failed", e);
            }
            catch (Error e) {
                logger.error("callback failed", e);
            }
        }
    }
    
    /** Notify the listeners that the role has changed. */
    protected void notifyListenersRoleChanged(Role newRole, Member leader) {
        // Same snapshot and isolation rules as notifyListenersRedeployRequested.
        for (Listener listener : listeners) {
            try {
                listener.clusterRoleChanged(newRole, leader);
            }
            catch (RuntimeException e) {
                logger.error("callback failed", e);
            }
            catch (Error e) {
                logger.error("callback failed", e);
            }
        }
    }
    
    /** The de facto leader member id based on the current hosts list. */
    private int createDefactoLeader() {
        // Stays Integer.MAX_VALUE when there are no members, which is why init() asserts size() >
        // 0. For ids {0, 1, 2} the result is 0.
        int rv = Integer.MAX_VALUE;
        for (Member member : membersById.values()) {
            if (member.memberId < rv) { rv = member.memberId; }
        }
        return rv;
    }
    
    /** Convert the host addresses of the other members into a regular expression. */
    private String createMemberListRegex() {
        Member self = getSelf();
        StringBuilder sb = new StringBuilder();
        for (Member member : membersById.values()) {
            if (member == self) {
                continue;
            }
            if (sb.length() != 0) {
                sb.append("|");
            }
            sb.append(member.saddr.getAddress().getHostAddress()); 
        }
        return sb.toString();
    }

    /**
     * Elect a new leader if the de-facto leader is unavailable.
     */
    public abstract void elect();

    /**
     * @return the member id whose address is local, -1 if none is, -2 if more than one is
     */
    private int findSelf() {
        // Matches on address only, not port. Two members configured on the same machine return -2,
        // and the local id must then be given with setMemberId(int).
        Set<InetAddress> localAddrs = Utils.getLocalInetAddresses();
        
        int rv = -1;
        for (Member m : membersById.values()) {
            InetSocketAddress saddr = m.saddr;
            if (localAddrs.contains(saddr.getAddress())) { 
                if (rv >= 0) {
                    /* 
                     * more than one member is local, so the
                     * local member is ambiguous
                     */
                    return -2;
                }
                rv = m.memberId;
            }
        }
        return rv;
    }

    /**
     * @return the current leader or null if no leader exists
     */
    public abstract Member getLeader();
    
    /**
     * Get a member by memberId.
     * @param memberId The memberId of the member.
     * @return the member requested.
     */
    public final Member getMember(int memberId) {
        // Returns null for an id that is not in the cluster.
        return membersById.get(memberId);
    }

    /**
     * Get the regular expression the matches the addresses of members in the cluster.
     * @return
     */
    public final String getMemberListRegex() {
        assert memberListRegex != null;
        return memberListRegex;
    }
    
    /**
     * Initialize the clustering subsystem.
     * @throws IOException
     */
    public synchronized void init() throws IOException {
        assert size() > 0;
        
        // Called first so a missing local member fails before the regex and leader are computed.
        getSelf();
        memberListRegex = createMemberListRegex();
        defactoLeader = createDefactoLeader();
    }
    
    /**
     * is this OSE the leader in the cluster?
     * 
     * @return boolean
     */
    public final boolean isLeader() {
        // Unlike getSelf(), this does not check that self is set.
        return self.isLeader();
    }
    
    /**
     * @param hosts a comma and/or whitespace separated list of <pre>[hostname or ip]:[optional negotiation port number]:[optional sas port number]</pre>
     * @param port
     * @param sasPort
     * @return the List of parsed members.
     */
    private Member[] parseMembers(String hosts, int port, int sasPort) {
        
        // Splits on a comma with any surrounding whitespace, or on a run of whitespace. Leading
        // whitespace or ",," produces an empty element, which is rejected below. Trailing
        // separators are dropped by split().
        String[] parts = hosts.split("(\\s*,\\s*|\\s+)");
        Member[] rv = new Member[parts.length];
        
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i].trim();
            if (s.isEmpty()) {
                throw new ConfigurationException("empty host");
            }
            
            String host = s;
            
            // The port and sasPort parameters are overwritten and carried forward. In "a:5000 b",
            // host b also gets port 5000. Non-numeric ports throw NumberFormatException.
            int colon = s.indexOf(":");
            if (colon >= 0) {
                int c2 = s.indexOf(":", colon + 1);
                host = s.substring(0, colon);
                if (c2 < 0) {
                    port = Integer.parseInt(s.substring(colon + 1));
                } else {
                    port = Integer.parseInt(s.substring(colon + 1, c2));
                    sasPort = Integer.parseInt(s.substring(c2 + 1));
                }
            }

            InetSocketAddress saddr = new InetSocketAddress(host, port);
            
            InetAddress addr = saddr.getAddress();

            if (!host.equals(addr.getHostAddress()) &&
                !host.equalsIgnoreCase(addr.getHostName())) {
                throw new ConfigurationException("The host \"" + host + "\" did not resolve intuitively" + " (" + addr + ")");
            }
            
            // The memberId is the position in the list, starting at 0.
            rv[i] = new Member(this, saddr, i, sasPort);
        }

        return rv;
    }

    /**
     * Get the local member of this cluster.
     * @return the local member of this cluster.
     */
    public final Member getSelf() {
        // self stays null until setMemberId finds a member. The local addresses and member list
        // are logged to show why.
        if (self == null) {
            String s = "Can't find a local unique address in the cluster (and memberId is not set).";
            logger.error(s);
            logger.error("local addresses: " + Utils.getLocalInetAddresses());
            logger.error(this);
            throw new ConfigurationException(s);
        }
        return self;
    }
    
    /**
     * Requests the entire cluster to redeploy. 
     * @param deploymentId The deployment id for this particular redeploy attempt.
     */
    public abstract void sendRedeploySAS(DeploymentId deploymentId);

    /**
     * Set the cluster members from the given cluster info.
     * @param info The cluster info.
     */
    public final void setClusterInfo(ClusterInfo info) {
        // Every member gets the current port field, so setPort() must come first. List order
        // decides the member ids.
        ArrayList<InetSocketAddress> addrs = new ArrayList<InetSocketAddress>(info.members.size());
        for (ClusterInfo.Member member : info.members) {
            InetSocketAddress iaddr = new InetSocketAddress(member.host, port);
            addrs.add(iaddr);
        }
        setHosts(addrs);
    }
    
    /**
     * Set the hosts list, the entire hosts list is taken as definitive as opposed to a list of 
     * hosts to be amended to the existing list.
     * 
     * @param addrs a List of {@link InetSocketAddress}
     */
    private void setHosts(ArrayList<InetSocketAddress> addrs) {
        // Replaces the whole membership. Ids restart at 0 and earlier Member objects are dropped.
        membersById.clear();
        int i = 0;
        for (InetSocketAddress addr : addrs) {
            Member mbr = new Member(this, addr, i, sasPort);
            membersById.put(i++, mbr);
        }
        setMemberId();
    }

    /** Find this member's member id in the current hosts. */
    private void setMemberId() {
        // On -1 or -2, memberId and self keep their previous values.
        int self = findSelf();
        if (self >= 0) {
            setMemberId(self);
        }
    }
    
    /**
     * @param hosts a comma or whitespace separated list of <pre>host:port</pre>
     */
    public final void setHosts(String hosts) {
        // Does not clear membersById. Equal ids are replaced, but higher ids left from an earlier,
        // longer list remain.
        Member[] members = parseMembers(hosts, port, sasPort);
        for (Member member : members) {
            membersById.put(member.memberId, member);
        }
        setMemberId();
    }
    
    /**
     * Adds a listener.
     * @param listener the listener to add, must not be null.
     */
    public final synchronized void addListener(Listener listener) {
        assert listener != null;
        // Copy-on-write: the notify loops read the old array without locking, and synchronized
        // serializes writers. The same listener may be added twice.
        Listener[] copy = Arrays.copyOf(listeners, listeners.length + 1);
        copy[listeners.length] = listener;
        listeners = copy;
    }
    
    /**
     * Sets the local memberId.
     * @param memberId
     */
    public final void setMemberId(int memberId) {
        this.memberId = memberId;
        logId = "[" + memberId + "] ";
        // self becomes null if the id is unknown, and getSelf() then throws. Set the hosts first.
        self = getMember(memberId);
    }

    /**
     * Sets the port on which cluster communications takes place.
     * @param port
     */
    public final void setPort(int port) {
        this.port = port;
    }
    
    /**
     * Sets the first SAS port number.
     * @param sasPort
     */
    public final void setSasPort(int sasPort) {
        this.sasPort = sasPort;
    }
    
    public abstract void shutdown();
    /**
     * @return the number of members in the cluster
     */
    public final int size() {
        return membersById.size();
    }
    
    /**
     * Start the clustering subsystem.
     * @throws IOException
     */
    public void start() throws IOException {}
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Member ldr = getLeader();
        for (Member m : membersById.values()) {
            sb.append("\n");
            sb.append(m);
            sb.append(" ").append(m.saddr);
            sb.append(" ").append(m.sasPort);
            if (m.memberId == memberId) {
                sb.append(" (self)");
            }
            if (m == ldr) {
                sb.append(" (leader)");
            }
        }
        return sb.toString();
    }

    /**
     * Get the members of the cluster.
     * @return members of the cluster.
     */
    public Collection<Member> members() {
        // A live view of the map, not a copy, so it reflects later setHosts calls.
        return membersById.values();
    }
    
    /**
     * Creates a message codec with a length-prepending transaction codec and the specified API encoding.
     * 
     * @param apie
     */
    public static MessageCodec newMessageCodec(MessageAPIEncoding apie) {
        // A new codec on each call. Only the API encoding varies; the transaction framing is fixed
        // here.
        TransactionCodec transactionCodec = new PrependLengthTransactionCodec(LengthCodec.PREPEND2, SegmentCodec.NAKED);
        return new MessageCodec(transactionCodec, apie);
    }
}
