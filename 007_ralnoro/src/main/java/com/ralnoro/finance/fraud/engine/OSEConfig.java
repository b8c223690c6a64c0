package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.util.UserType;

/**
 * Configuration properties of an engine.
 *
 */
public class OSEConfig {
    /**
     * setServerMode parses with valueOf, so the string must be exactly PROD or DEV. Any other
     * value throws IllegalArgumentException.
     */
    public static enum MODE {
        /**
         * The server is in production mode. This is the default mode.
         */
        PROD,
        /**
         * The server is in development or QA.
         */
        DEV
    }

    public String backgroundQueueFile = "";

    /**
     * When "false" (default) the engine is non daemon , when "true" it is a daemon.
     */
    public boolean daemon = false;

    /**
     * A recognizable name for the engine.
     */
    public String name = "Engine";

    /**
     * When "true" (default) the background queue uses a fair lock.
     */
    public boolean queueFairLock = true;

    /**
     * The pause before a realtime transaction is resubmitted.
     */
    public int realtimeResubmitPause = 5;

    /**
     * The number of threads to use in the executor by default. Defaults to 2 times the processor count.
     */
    public int threadCoreCount = 2 * Runtime.getRuntime().availableProcessors();

    /**
     * The number of seconds an idle thread is kept alive.
     */
    public int threadKeepAliveSeconds = 60;

    /**
     * The jmx port used for remote jmx connections
     */
    public int jmxPort = 1099;
    
    /**
     * The jmx hostname used for remote jmx connections
     */
    public String jmxHost = "localhost";
    
    /**
     * True if SSL should be used with remote jmx connections.
     */
    public boolean jmxSSLEnabled;

    /**
     * True if the transaction object factory should be a fair (but slower) lock.
     */
    public boolean transactionFactoryFairLock;

    /**
     * The capacity of the transaction object factory.
     */
    public int transactionFactoryCapacity = 0;

    /**
     * The mbean name used for the engine.
     */
    public String mbeanName = "com.ralnoro.finance.fraud.jmx:type=OSEMXBeanImpl";

    /**
     * PROD mode by default
     */
    public MODE serverMode = MODE.PROD;

    /**
     * Extra wait, in seconds, after a cluster redeploy.
     */
    public long clusterRedeployExtraWaitSeconds = 5;
    /**
     * The maximum wait time in seconds for in-flight requests to complete during a cluster redeploy.
     */
    public int clusterRedeployInFlightWaitSeconds = 5;

    /**
     * Whether multi-org is required. Defaults to true.
     */
    public boolean multiOrgRequired = true;

    public UserType sslUser = UserType.SSL;

    public int executorTerminationTimeoutSeconds = 60;

    public void setClusterRedeployInFlightWaitSeconds(int secs) {
        clusterRedeployInFlightWaitSeconds = secs;
    }
    public void setExecutorTerminationTimeoutSeconds(int secs) {
        executorTerminationTimeoutSeconds = secs;
    }

    public void setMultiOrgRequired(boolean b) {
        multiOrgRequired = b;
    }

    /**
     * The field is long but the setter takes int, so larger values cannot be configured here.
     */
    public void setClusterRedeployExtraWaitSeconds(int secs) {
        clusterRedeployExtraWaitSeconds = secs;
    }

    public void setMbeanName(String name) {
        mbeanName = name;
    }

    public void setBackgroundQueueFile(String backgroundQueueFile) {
        this.backgroundQueueFile = backgroundQueueFile;
    }
    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setQueueFairLock(boolean queueFairLock) {
        this.queueFairLock = queueFairLock;
    }
    public void setRealtimeResubmitPause(int realtimeResubmitPause) {
        this.realtimeResubmitPause = realtimeResubmitPause;
    }
    /**
     * The default is computed when the config is constructed. OSETransactionFactory also passes it
     * as its pool concurrency level.
     */
    public void setThreadCoreCount(int threadCoreCount) {
        this.threadCoreCount = threadCoreCount;
    }
    public void setThreadKeepAliveSeconds(int threadKeepAliveSeconds) {
        this.threadKeepAliveSeconds = threadKeepAliveSeconds;
    }
    /**
     * Passed as the capacity argument of the OSETransactionFactory pool; the default is 0.
     */
    public void setTransactionFactoryCapacity(int transactionFactoryCapacity) {
        this.transactionFactoryCapacity = transactionFactoryCapacity;
    }
    /**
     * Passed as the lock fairness of the OSETransactionFactory pool.
     */
    public void setTransactionFactoryFairLock(boolean transactionFactoryFairLock) {
        this.transactionFactoryFairLock = transactionFactoryFairLock;
    }

    /**
     * 1099 is the default RMI registry port.
     */
    public void setJmxPort(int port) {
        this.jmxPort = port;
    }

    public void setJmxHost(String host) {
        this.jmxHost = host;
    }

    /**
     * The Spring property name is jmxSslEnabled, following the setter rather than the field name.
     */
    public void setJmxSslEnabled(boolean enabled) {
        this.jmxSSLEnabled = enabled;
    }

    public void setSslUser(UserType sslUser) {
        this.sslUser = sslUser;
    }

    public void setServerMode(String mode) {
        this.serverMode = MODE.valueOf(mode);
    }
}
