package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.util.UserType;

/**
 * Settings bean. The engine reads the fields directly, and the setters allow bean-style
 * configuration.
 */
public class OSEConfig {

    public static enum MODE {
        PROD, TEST, DEV;
    }

    //  executors internal config
    public boolean daemon = false;
    public String name = "Engine";
    /**
     * Twice the processor count, e.g. 16 on an 8-CPU host. OSETransactionFactory also passes it to
     * its pool.
     */
    public int threadCoreCount = 2* Runtime.getRuntime().availableProcessors();
    public int threadKeepAliveSeconds = 60;
    // JMX connector config
    public int jmxPort = 1099;
    public String jmxHost = "localhost";
    public boolean jmxSSLEnabled = false;

    // transaction pool and MBean config
    public boolean transactionFactoryFairLock = false;
    /**
     * Given to OSETransactionFactory as its pool capacity.
     */
    public int transactionFactoryCapacity = 0;
    public String mbeanName = "com.ralnoro.finance.fraud.jmx:type=OSEMXBeanImpl";

    /** Service mode: PROD (default), TEST, or DEV. */
    public MODE serverMode = MODE.PROD;

    /** Extra seconds to wait during a cluster redeploy. */
    public long clusterRedeployExtraWaitSeconds = 5;

    /** Seconds to wait for in-flight work during a cluster redeploy. */
    public int clusterRedeployInFlightWaitSeconds = 5;

    /** Whether a multiorg is required; defaults to true. */
    public boolean multiOrgRequired = true;

    public UserType sslUser = UserType.SSL;

    /** How long to wait for executor termination at shutdown, in seconds. */
    public int executorTerminationTimeoutSeconds = 60;

    /** Maximum thread pool size under contention. */
    int threadMaximumPoolSizeUnderContention = 500;

    /** Maximum size of the engine thread pool; at least threadCoreCount. */
    public int threadMaximumPoolSize = 4 * Runtime.getRuntime().availableProcessors();
    /** Start all core threads of the pool at start-up. */
    public boolean prestartCoreThreads = false;
    /** The first message on a socket must carry the JMX user's password in scc_cmd_info. */
    public boolean enableSocketAuthentication = false;

    public void setThreadMaximumPoolSize(int x) {
        this.threadMaximumPoolSize = x;
    }

    public void setPrestartCoreThreads(boolean b) {
        this.prestartCoreThreads = b;
    }

    public void setEnableSocketAuthentication(boolean b) {
        this.enableSocketAuthentication = b;
    }

    public OSEConfig() {
    }

    public void setClusterRedeployInFlightWaitSeconds(int secs) {
        this.clusterRedeployInFlightWaitSeconds = secs;
    }

    public void setExecutorTerminationTimeoutSeconds(int secs) {
        this.executorTerminationTimeoutSeconds = secs;
    }

    public void setMultiOrgRequired(boolean b) {
        this.multiOrgRequired = b;
    }

    /**
     * The int argument is widened to the long field.
     */
    public void setClusterRedeployExtraWaitSeconds(int secs) {
        this.clusterRedeployExtraWaitSeconds = secs;
    }

    public void setMbeanName(String name) {
        this.mbeanName = name;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThreadCoreCount(int threadCoreCount) {
        this.threadCoreCount = threadCoreCount;
    }

    public void setThreadKeepAliveSeconds(int threadKeepAliveSeconds) {
        this.threadKeepAliveSeconds = threadKeepAliveSeconds;
    }

    public void setThreadMaximumPoolSizeUnderContention(int x) {
        this.threadMaximumPoolSizeUnderContention = x;
    }

    public void setTransactionFactoryCapacity(int transactionFactoryCapacity) {
        this.transactionFactoryCapacity = transactionFactoryCapacity;
    }

    public void setTransactionFactoryFairLock(boolean transactionFactoryFairLock) {
        this.transactionFactoryFairLock = transactionFactoryFairLock;
    }

    public void setJmxPort(int port) {
        this.jmxPort = port;
    }

    public void setJmxHost(String host) {
        this.jmxHost = host;
    }

    public void setJmxSslEnabled(boolean enabled) {
        this.jmxSSLEnabled = enabled;
    }

    public void setSslUser(UserType sslUser) {
        this.sslUser = sslUser;
    }

    /**
     * The string must match a MODE name exactly, e.g. "TEST". Any other value makes valueOf throw
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public void setServerMode(String  mode) {
        this.serverMode = OSEConfig.MODE.valueOf(mode);
    }
}
