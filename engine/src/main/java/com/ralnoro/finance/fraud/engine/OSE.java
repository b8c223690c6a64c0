/*
 * Runs the fraud engine process. Main loads the configured OSE bean and calls start, which brings
 * up a thread pool, the cluster, SAS, the optional Python runtime, MEH, JMX, the connectors, the
 * metadata service and the alert service in a fixed order. start then notifies listeners and
 * records the start time. SAS redeploys and the lookup-list commands all take redeployLock, so
 * only one of them runs at a time, and the commands reuse three command transactions that are
 * built at the end of start. shutdown stops these parts in dependency order and then wakes the
 * thread waiting in Main.run0.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.action.IgniteClusterSet;
import com.ralnoro.finance.fraud.engine.action.SendToTransactionTables;
import com.ralnoro.finance.fraud.engine.alert.AlertService;
import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.action.ActionVisitor;
import com.ralnoro.finance.fraud.engine.client.action.KeySet;
import com.ralnoro.finance.fraud.engine.client.jmx.LookupListException;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.LoggingThread;
import com.ralnoro.finance.fraud.engine.client.utils.Packages;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.io.mq.MqUtils;
import com.ralnoro.finance.fraud.engine.jmx.Authenticator;
import com.ralnoro.finance.fraud.engine.jmx.OSEMXBeanImpl;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.python.Python;
import com.ralnoro.finance.fraud.engine.python.PythonController;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.ClusterSAS;
import com.ralnoro.finance.fraud.engine.sas.DeploymentId;
import com.ralnoro.finance.fraud.engine.sas.SAS;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.util.CredentialsStore;
import com.ralnoro.finance.fraud.engine.util.UserType;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import io.netty.bootstrap.Bootstrap;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OSE implements Cluster.Listener, Stat.Visitable, Shutdownable {
    /**
     * Command codes written into scc_cmd_code of the prebuilt command transactions.
     * RELOAD_LOOKUP_LIST is the reload transaction's standing code, and updateRulesStatus puts it
     * back after it sends its own code.
     */
    public static final String RELOAD_LOOKUP_LIST = "12";
    private static final String UPDATE_LOOKUP_LIST_ENTRY = "13";
    private static final String DELETE_LOOKUP_LIST_ENTRY = "14";
    private static final String EXPORT_LOOKUP_LIST = "15";
    @SuppressWarnings({"UnusedDeclaration"})
    private static final String RELOAD_RULES_STATUS = "16";
    /**
     * Prepended to every scc_cmd_info value, so the lookup-list name or tenant id follows a blank
     * eight-character prefix.
     */
    private static final String OSE_INSTANCE_NAME = "        ";  //Exactly 8 spaces.

    private final Logger logger = LogManager.getLogger(OSE.class);

    public static void main(String[] args) {
        new Main(args).run();
    }


    private final Connector[] connectors;


    public final MetadataService metadataService;
    public final OSEConfig config = new OSEConfig();
    /**
     * Work queue handed to the ThreadPoolExecutor in start. getQueue exposes the same instance.
     */
    private final PrioritySynchronousQueue<Runnable> queue = new PrioritySynchronousQueue<Runnable>(200);
    public MessageAPIEncoding messageApiEncoding;
    public MEH meh;
    /**
     * Read afresh by each lookup-list command and by stats visits, so they act on whichever SAS
     * the last redeploy installed.
     */
    public volatile SAS sas; //Replaced on redeploy.
    public volatile Python python;
    volatile AlertService alertService;
    public ThreadPoolExecutor executor;
    public Stats stats;
    private CredentialsStore credentialsStore;
    private JMXConnectorServer jmxConnectorServer;
    private ShutdownHook shutdownHook;
    private Main main;
    private final ReentrantLock redeployLock = new ReentrantLock();
    private final Object maximumThreadPoolSizeLock = new Object();


    /**
     * Notified once initialization is complete.
     */
    private Listener[] listeners = new Listener[0];

    /**
     * Set to a standalone cluster on start if no cluster was configured.
     */
    public Cluster cluster;

    /**
     * Stays 0 until the last step of start. A nonzero value is what isInitializationComplete,
     * accept and shutdown's final statistics dump test for.
     */
    private volatile long startMilliTime;
    public volatile long startNanoTime;
    /** True when the message API is a 04.02 one (set by ServerContext). */
    public boolean is42M1;

    /**
     * Built by initializeLookupListTransactions near the end of start and null before that. They
     * are mutated only while redeployLock is held.
     */
    private ServerTransaction reloadLookupListTrans;
    private ServerTransaction updateLookupListTrans;
    private ServerTransaction exportLookupListTrans;
    /**
     * Field handles taken from the reload transaction's API and reused to encode into all three
     * command transactions.
     */
    private Field scc_cmd_code;
    private Field scc_cmd_info;
    private Field l00_variable_data_length;
    private Field l00_content_id_version;

    /**
     * L00 segment stub from the message encoding. updateLookupList appends the entry's fixed-width
     * fields after it.
     */
    private byte[] lSegmentHdr;


    public Authenticator authenticator;


    /**
     * Regex alternation built by setStatisticPrintOrder. The default ".*" matches every statistic
     * name.
     */
    public String statOrder = ".*";

    private final OSEMXBeanImpl jmx = new OSEMXBeanImpl(this);


    public OSEMXBeanImpl getMxBean() {
        return jmx;
    }

    /**
     * Wraps each pattern in parentheses and joins them with '|'. For example, ["engine.*", "SAS"]
     * becomes "(engine.*)|(SAS)". An empty list leaves an empty string.
     */
    public void setStatisticPrintOrder(List<String> namePatterns) {
        StringBuilder sb = new StringBuilder();
        for (String s : namePatterns) {
            if (sb.length() != 0) sb.append('|');
            sb.append('(').append(s).append(')');
        }
        statOrder = sb.toString();
    }

    public void setAlertService(AlertService alertSvc) {
        this.alertService = alertSvc;
    }

    public AlertService getAlertService() {
        return alertService;
    }

    public OSEConfig getConfig() {
        return config;
    }

    public void setConfig(OSEConfig config) {
        assert config != null;
        throw new OSEAssertionException();
    }

    public void setCredentialsStore(CredentialsStore store) {
        this.credentialsStore = store;
    }

    /**
     * @return the credentialsStore
     */
    public CredentialsStore getCredentialsStore() {
        return credentialsStore;
    }

    public Connector[] getConnectors() {
        return connectors;
    }


    /**
     * JVM shutdown hook that calls OSE.shutdown. start registers it, and shutdown removes it so a
     * later JVM exit does not run shutdown a second time.
     */
    private class ShutdownHook extends LoggingThread {
        ShutdownHook() {
            super(Thread.currentThread().getThreadGroup(), new Runnable() {
                @Override
                public void run() {
                    OSE.this.shutdown();
                }
            }, OSE.this.config.name + " Shutdown");
        }
    }

    public PrioritySynchronousQueue<Runnable> getQueue() {
        return queue;
    }

    public MEH getMeh() {
        return meh;
    }

    /**
     * Delegates with a null Python. Every other use of python checks for null, so the runtime is
     * optional.
     */
    @ConstructorProperties({"meh", "sas", "connectors", "metadataService"})
    public OSE(MEH meh, SAS sas, Connector[] connectors, MetadataService svc) {
        this(meh, sas, null, connectors, svc);
    }


    @ConstructorProperties({"meh", "sas", "python", "connectors", "metadataService"})
    public OSE(MEH meh, SAS sas, Python python, Connector[] connectors, MetadataService svc) {
        this.connectors = connectors;
        this.meh = meh;
        this.sas = sas;
        this.python = python;
        this.metadataService = svc;
    }

    /**
     * Synchronized with shutdown, so a shutdown hook that fires mid-start waits until start
     * returns or fails. The order of the steps below matters, because later parts use state that
     * earlier ones set up.
     */
    synchronized void start(Main main) throws Exception {
        this.main = main;
        this.stats = new Stats();
        shutdownHook = new ShutdownHook();
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        // With no cluster configured, the engine runs as a standalone cluster, so later code can
        // always call cluster methods.
        if (cluster==null) {
            cluster = new StandaloneCluster();
        }

        logger.info(Packages.implementationInfo(OSE.class));
        logger.info(Packages.implementationInfo(Transaction.class));
        logger.info(Packages.implementationInfo(Bootstrap.class));

        ThreadFactory tf = EngineThread.newThreadFactory(config.name, config.daemon);
        // Core, maximum and keep-alive values come from configuration. The maximum can later move
        // between threadCoreCount and threadMaximumPoolSizeUnderContention through the increment
        // and decrement methods.
        executor = new ThreadPoolExecutor(config.threadCoreCount, config.threadMaximumPoolSize, config.threadKeepAliveSeconds, TimeUnit.SECONDS,
                queue, tf);
        if (config.prestartCoreThreads)
            executor.prestartAllCoreThreads();

        // Registers this engine as a listener before init, so role and redeploy notifications
        // raised during init or start reach the connectors and SAS.
        cluster.addListener(this);
        cluster.init();

        ServerContext ctx = new ServerContext(this);
        sas.start(ctx);
        // messageApiEncoding is expected to be filled in through the ServerContext during
        // sas.start. The lookup-list transactions built later depend on it.
        assert messageApiEncoding != null;
        if (python != null) python.start(ctx);
        meh.start(ctx);

        startJMX();

        // Connectors start only after SAS, MEH and JMX are up.
        for (Connector c : connectors)
            c.start(ctx);
        // On every metadata change, replaces the alert service with a new one built from the
        // database, the new view and the previous service. If no alert service was configured, it
        // stays null.
        metadataService.addListener(new MetadataService.Listener() {
            @Override
            public void metadataChanged(MetadataService.View view) throws SQLException {
                if (alertService != null) {
                    alertService = new AlertService(
                            metadataService.database,
                            view,
                            alertService);
                }
            }
        });
        metadataService.start(ctx);
        //metadata service is started before the alert service
        if (alertService != null)
            alertService.start(ctx);
        // Listeners run before startMilliTime is set, so isInitializationComplete is still false
        // inside their callbacks.
        for (Listener listener : listeners)
            listener.initializationComplete(this);
        // Built only after every component has started. Until this runs, updateLookupList and
        // updateRulesStatus refuse with COULD_NOT_OBTAIN_LOCK.
        initializeLookupListTransactions();
        cluster.start();
        // Setting the start time last marks initialization complete for accept, shutdown and
        // addListener.
        startMilliTime = System.currentTimeMillis();
        startNanoTime = System.nanoTime();
        logger.info("ready");
    }

    /**
     * Only the leader may start a redeploy, and it tags the deployment with its own member id. The
     * non-blocking path returns false once the new SAS is live and true when another redeploy or
     * lookup-list command holds the lock.
     */
    public boolean redeploySAS() {
        boolean leader = cluster.isLeader();
        if (leader) {
            DeploymentId d = new DeploymentId(cluster.getSelf().memberId);
            return redeploySAS(false, d);
        } else {
            throw new IllegalStateException("Redeploy has to be done from the leader.");
        }
    }

    /**
     * block is true for cluster-initiated requests, which wait interruptibly for the lock, and
     * false for API or command requests, which give up at once. Both return true when the redeploy
     * was skipped.
     */
    private boolean redeploySAS(boolean block, final DeploymentId deploymentId) {
        if (block) {
            //blocking for intra-cluster communication:
            try {
                redeployLock.lockInterruptibly();
            } catch (InterruptedException e) {
                logger.debug("redeploy interrupted");
                Thread.currentThread().interrupt();
                return true;
            }
        } else {
            //non-blocking for API/CMD initiated redeploys:
            boolean b = redeployLock.tryLock();
            if (!b) {
                logger.info("Can not redeploy: Redeploy or updating of a lookup list already in progress.");
                return true;
            }
        }
        logger.debug("redeploy(" + block + ", " + deploymentId + ")");
        try {
            final long st = System.currentTimeMillis();

            SAS newSAS;
            try {
                // A failed redeploy leaves the current SAS in place. The finally block still
                // releases the lock, and the caller receives a ClientException.
                newSAS = sas.redeploy(deploymentId);
            } catch (Throwable e) {
                logger.error("redeploy " + deploymentId + " failed", e);
                throw new ClientException("Could not redeploy SAS: " + e.getMessage());
            }
            //notify other members about the redeploy request received for the generation. After the notification
            //every member will redeploy the given generation
            boolean leader = cluster.isLeader();
            if (leader) {
                cluster.sendRedeploySAS(deploymentId);
                //wait some for the other members to deploy:
                long millis = System.currentTimeMillis() - st + TimeUnit.SECONDS.toMillis(config.clusterRedeployExtraWaitSeconds);
                sleep(millis);
            }
            // The Python side receives the new SAS metadata before the swap, so scoring on either
            // runtime does not see mismatched metadata after the switch.
            PythonController.updateMetadata(newSAS);

            SAS oldSAS = sas;
            // The volatile write publishes the new SAS to worker threads. Transactions already
            // running keep the old one until the in-flight wait below has passed.
            sas = newSAS;

            //wait for in-flight traffic to switch over to the new SAS:
            sleep(TimeUnit.SECONDS.toMillis(config.clusterRedeployInFlightWaitSeconds));
            // A ClusterSAS stops only its old session, and any failure there is logged rather than
            // thrown, so the deploy still counts as done. Any other SAS is shut down completely.
            if (oldSAS instanceof ClusterSAS) {
                try {
                    ((ClusterSAS) oldSAS).stopOldSAS();
                } catch (Throwable t) {
                    logger.warn("Old SAS session did not shutdown cleanly", t);
                }
            } else
                oldSAS.shutdown(); //close the old sas.
            // This timestamp is reported to JMX clients through getClientStats.
            final long et = stats.lastDeployMilliTime = System.currentTimeMillis();
            logger.info("Deployed generation " + deploymentId.generation + " in " + Utils.format(et - st, TimeUnit.MILLISECONDS));
            return false;
        } finally {
            redeployLock.unlock();
        }
    }

    /**
     * The leader only broadcasts a new Python generation, tagged with member id -1. It does not
     * redeploy locally here, and a non-leader gets IllegalStateException.
     */
    public void redeployPython() {
        //notify other members about the redeploy request received for the generation.
        //After the notification every member will redeploy the given generation
        boolean leader = cluster.isLeader();
        if (leader) {
            DeploymentId pd = new DeploymentId(-1, DeploymentId.getNewPyGeneration());
            cluster.sendRedeployPython(pd);
        } else {
            throw new IllegalStateException("Redeploy must be done from the leader.");
        }
    }

    /**
     * An interrupt ends the wait early but re-sets the flag, so the redeploy continues and callers
     * can still see the interrupt.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.debug(e, e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates the RMI registry on jmxPort. If the port cannot be exported, a registry that can be
     * located on the same port is taken as already running. Any other failure becomes a
     * ConfigurationException that wraps the original error.
     */
    private void startRmiRegistry(RMIClientSocketFactory rmiClientSocketFactory, RMIServerSocketFactory rmiServerSocketFactory) {
        try {
            LocateRegistry.createRegistry(config.jmxPort, rmiClientSocketFactory, rmiServerSocketFactory);
            logger.info("RMI registry (port " + config.jmxPort + ") started");
        } catch (RemoteException e) {
            try {
                //assume an rmiregistry is already running in this jvm
                if (e instanceof ExportException) {
                    Registry registry = LocateRegistry.getRegistry(config.jmxPort);
                    if (registry != null) {
                        logger.info("RMI registry (port " + config.jmxPort + ") already running");
                        return;
                    }
                }
            } catch (RemoteException e1) {
                //ignore, reported below.
            }
            throw new ConfigurationException("Can't create RMI registry (port " + config.jmxPort + ").", e);
        }
    }

    /**
     * Naming errors and a duplicate registration are reported as ConfigurationException.
     * Registration and compliance failures are reported as OSEAssertionException.
     */
    private void registerMBean(MBeanServer mbs) {
        try {
            ObjectName name = new ObjectName(config.mbeanName);
            mbs.registerMBean(jmx, name);
            logger.info("'" + name + "' registered with platform MBeanServer");
        } catch (MalformedObjectNameException e) {
            throw new ConfigurationException(e);
        } catch (InstanceAlreadyExistsException e) {
            throw new ConfigurationException(e);
        } catch (MBeanRegistrationException e) {
            throw new OSEAssertionException(e);
        } catch (NotCompliantMBeanException e) {
            throw new OSEAssertionException(e);
        }
    }

    /**
     * Failures are swallowed, so the rest of stopJMX and shutdown still runs.
     */
    private void unregisterMBean() {
        ObjectName name;
        try {
            name = new ObjectName(config.mbeanName);
            jmxConnectorServer.getMBeanServer().unregisterMBean(name);
        } catch (MBeanRegistrationException e) {
        } catch (InstanceNotFoundException e) {
        } catch (MalformedObjectNameException e) {
        }
    }

    /**
     * Builds an authenticating RMI connector server for the JMX credentials and keeps the
     * Authenticator in the public field. The same socket factories serve RMI exports and the JNDI
     * binding, and rebind lets the binding replace an existing entry.
     */
    private JMXConnectorServer startJMXConnectorServer(MBeanServer mbs
            , RMIClientSocketFactory rmiClientSocketFactory
            , RMIServerSocketFactory rmiServerSocketFactory) throws IOException {
        JMXServiceURL url = OSEJMXClient.getJMXServiceURL(config.jmxHost, config.jmxPort);
        Map<String, Object> env = new HashMap<String, Object>();

        // Throws if the credentials store was never set, so setCredentialsStore must be called
        // before start.
        final OmrHelper.Credential creds = credentialsStore.getCredentials(UserType.JMX);
        authenticator = new Authenticator(creds._username, creds._decodedPasswd);
        env.put(JMXConnectorServer.AUTHENTICATOR, authenticator);

        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, rmiClientSocketFactory);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, rmiServerSocketFactory);
        env.put("com.sun.jndi.rmi.factory.socket", rmiClientSocketFactory);
        env.put("jmx.remote.jndi.rebind", "true");
        JMXConnectorServer rv = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
        rv.start();
        logger.info("MBeanServer bound to '" + url + "'");
        return rv;
    }

    private void startJMX() throws IOException {
        String s = "java.rmi.server.randomIDs";
        String p = System.getProperty(s);
        // Sets random object ids only when the property is unset, so an explicit setting given on
        // the command line wins.
        if (p == null) System.setProperty(s, "true");

        RMIClientSocketFactory rmiClientSocketFactory;
        RMIServerSocketFactory rmiServerSocketFactory;
        if (config.jmxSSLEnabled) {
            // Enabling SSL for JMX also switches the cluster to SSL. The key store password is
            // placed in the system properties before the SSL socket factories are created, because
            // they read it from there.
            cluster.useSSL = true;
            String keyStore = System.getProperty("javax.net.ssl.keyStore");
            if (keyStore == null) {
                throw new ConfigurationException("JMX with SSL is requested but the system property javax.net.ssl.keyStore is not set.");
            }
            final OmrHelper.Credential sslCred = credentialsStore.getCredentials(config.sslUser);
            System.setProperty("javax.net.ssl.keyStorePassword", sslCred._decodedPasswd);
            rmiClientSocketFactory = new SslRMIClientSocketFactory();
            rmiServerSocketFactory = new SslRMIServerSocketFactory();
        } else {
            RMISocketFactory f = RMISocketFactory.getSocketFactory();
            rmiClientSocketFactory = f;
            rmiServerSocketFactory = f;
        }

        MBeanServer mbeanSvr = ManagementFactory.getPlatformMBeanServer();
        registerMBean(mbeanSvr);

        // A local registry is created only when JMX binds to localhost. For any other host, a
        // registry is expected to be reachable already.
        if (config.jmxHost.equals("localhost"))
            startRmiRegistry(rmiClientSocketFactory, rmiServerSocketFactory);

        jmxConnectorServer = startJMXConnectorServer(mbeanSvr, rmiClientSocketFactory, rmiServerSocketFactory);
    }

    private void stopJMX() {
        unregisterMBean();
        try {
            jmxConnectorServer.stop();
        } catch (IOException e) {
            logger.warn("Exception during shutdown of JMX", e);
        }
    }


    public volatile boolean enabled = true;

    /**
     * Synchronized with start, shutdown and role changes, so connectors see these state changes
     * one at a time.
     */
    public final synchronized void setEnabled(boolean b) {
        this.enabled = b;
        for (Connector c : connectors)
            c.engineEnabledStateChanged(b);
    }

    @Override
    public synchronized void clusterRoleChanged(Cluster.Role role, Cluster.Member leader) {
        for (Connector c : connectors)
            c.clusterRoleChanged(role);
        if (sas instanceof ClusterSAS) ((ClusterSAS) sas).clusterRoleChanged(role, leader);
    }

    @Override
    public synchronized void shutdown() {
        logger.info("shutting down");
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException e) {
            //shutdown in progress
        }
        // Cleared before anything else, so connectors and engines stop taking new work while the
        // teardown runs.
        enabled = false; //must disable sas engines now

        for (Connector c : connectors)
            c.prepareToShutdown(); //must be called before shutting down the MEH and SAS

        if (sas instanceof ClusterSAS) ((ClusterSAS) sas).prepareForShutdown();

        if (executor != null) {
            // Lets queued tasks finish for up to executorTerminationTimeoutSeconds. Tasks still
            // running after that are not interrupted here.
            executor.shutdown();
            try {
                int secs = config.executorTerminationTimeoutSeconds;
                executor.awaitTermination(secs, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        for (Connector c : connectors)
            c.shutdown(); //must be called before shutting down the MEH and SAS
        if (cluster != null) cluster.shutdown(); //must be shutdown before sas


        // SAS, MEH and Python close only after the connectors and the cluster are down, as the
        // comments above require.
        Services.shutdown(sas);
        Services.shutdown(meh);
        if (python != null) Services.shutdown(python);
        Services.shutdown(alertService);
        Services.shutdown(metadataService);

        // jmxConnectorServer is null when start failed before JMX came up, so that step is
        // skipped.
        if (jmxConnectorServer != null) stopJMX();

        // Final statistics are logged only if start completed, because accept visits nothing
        // before that.
        if (startMilliTime != 0) {
            OSEStats.Collector c = new OSEStats.Collector();
            accept(c);
            logger.info("\n" + c.stats);
        }

        // The flag is set before notify, so the loop in run0 sees it when it wakes and exits.
        main.terminated = true;
        synchronized (main) {
            main.notify();
        }
    }

    /**
     * Command-line entry point, a ConfiguredTool for the "ose" tool with the ose.xml
     * configuration. run0 starts the engine and then blocks until shutdown marks it terminated.
     */
    public static final class Main extends ConfiguredTool {
        private OSE ose;
        volatile boolean terminated = false;

        public Main(String... args) {
            super(args, "ose", "ose.xml");
            MqUtils.disableStderr();
            // Integer.valueOf returns the same cached instance only for values inside the Integer
            // cache, whose upper bound defaults to 127. Two calls for 1000 are the same object
            // only when java.lang.Integer.IntegerCache.high is at least 1000.
            if (Integer.valueOf(1000) != Integer.valueOf(1000)) {
                //the Integer cache must cover values up to 1000
                throw new ConfigurationException("System property \"java.lang.Integer.IntegerCache.high\" is not set. It must be >=1000.");
            }
        }

        @Override
        public void run0() throws Exception {
            try {
                ose = getBean(beanName, OSE.class);
                ose.start(this);
                synchronized (this) {
                    // Loops so that a wakeup without terminated set goes back to waiting.
                    do {
                        wait();
                    } while (!terminated);
                }
            } catch (Throwable e) {
                // Any failure during start or the wait is logged as fatal, and whatever part of
                // the engine was built is shut down.
                fatal(e);
                Services.shutdown(ose);
            }
        }

        /**
         * If logging the throwable itself throws, the cause chain is logged as text joined by " ::
         * ", for example "A :: B :: C". The walk stops at a cause that is the throwable itself, so
         * the loop cannot spin.
         */
        void fatal(Throwable t) {
            try {
                logger.fatal("", t);
            } catch (Throwable e) {
                //fall back to logging the chain of causes as text
                StringBuilder sb = new StringBuilder();
                sb.append(t.toString());
                for (; ; ) {
                    Throwable cause = t.getCause();
                    if (cause == null) break;
                    if (cause == t) break;
                    t = cause;
                    sb.append(" :: ").append(t.toString());
                }
                logger.fatal(sb);
            }
        }
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    //- - - - - - - - - -  JMX Methods - - - - - -

    public void clearCache() {
        // Refused outside DEV mode, because clearing the MEH cache drops stored state that live
        // traffic uses.
        if (config.serverMode != OSEConfig.MODE.DEV)
            throw new IllegalStateException("Clear cache allowed only in DEV mode, current mode:" + config.serverMode);
        meh.cache.clear();
    }

    @Override
    public void redeployRequested(final DeploymentId deploymentId) {
    	Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    redeploySAS(true, deploymentId);
                } catch (RuntimeException e) {
                    logger.error("redeploy " + deploymentId + " failed", e);
                } catch (Error e) {
                    logger.error("redeploy " + deploymentId + " failed", e);
                }
            }
        };

        Thread t = new Thread(r, "Redeploy");

        t.setDaemon(true);
        t.start();
    }

    @Override
    public void redeployPythonRequested(final DeploymentId deploymentId) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                logger.debug("Redeploy python(" + deploymentId.generation + ")");
                try {
                    python.redeploy();
                } catch (Error e) {
                    logger.error("Redeploy python failed", e);
                }
            }
        };

        //skip if this member already has the requested deployment:
        Cluster.Member member = cluster.getSelf();
        if (member.pyDeploymentId.equals(deploymentId)) {
            return;
        }
        member.setpyDeploymentId(deploymentId);

        Thread t = new Thread(r, "RedeployPython");

        t.setDaemon(true);
        t.start();
    }


    public void exportMEHData(String path) {
        meh.exportMEHData(path);
    }

    public void importMEHData(String path) {
        meh.importMEHData(path);
    }

    @Override
    public void accept(Stat.Visitor visitor) {
        if (!isInitializationComplete())
            return;//Some visited objects are only available after start
        visitor.visit(stats);
        visitor.visit(meh);
        visitor.visit(sas);
        if (python != null) visitor.visit(python);
        visitor.visit(cluster);
        visitor.visit(connectors);
        visitor.visit(alertService);
        visitor.visit(metadataService);
        visitor.clearVisited();
    }

    /**
     * Prints the connectors first, then the SAS if it supports printing, then each SQL database
     * found among the connectors' actions.
     */
    public void print(ActionPrinter p) {
        for (Connector c : getConnectors())
            c.print(p);
        if (sas instanceof ActionPrinter.Printable)
            ((ActionPrinter.Printable) sas).print(p);
        for (SqlDatabase db : findSqlDatabases())
            db.print(p);
    }

    /**
     * Walks each connector's executeAction tree and collects the databases of
     * SendToTransactionTables actions. The IdentityHashMap counts each database object once by
     * reference, however many actions use it.
     */
    public Set<SqlDatabase> findSqlDatabases() {
        final IdentityHashMap<SqlDatabase, Void> dbs = new IdentityHashMap<SqlDatabase, Void>();
        ActionVisitor v = new ActionVisitor() {
            @Override
            public void visit0(Action a) {
                if (a instanceof SendToTransactionTables)
                    dbs.put(((SendToTransactionTables) a).database, null);
                // Calls the default traversal so that nested actions are visited too.
                super.visit0(a);
            }
        };
        for (Connector c : getConnectors())
            c.executeAction.accept(v);
        return dbs.keySet();
    }

    public int purgeMEH(String arguments) {
        return meh.purgeMEH(arguments);
    }


    /**
     * True once start has set the start time, which is its last step.
     */
    public boolean isInitializationComplete() {
        return startMilliTime != 0;
    }

    /**
     * Listeners may be added only before start completes, because start notifies them once. The
     * array grows by one copy per call.
     */
    public void addListener(Listener listener) {
        assert !isInitializationComplete();
        int prevLen = listeners.length;
        listeners = Arrays.copyOf(listeners, prevLen + 1);
        listeners[prevLen] = listener;
    }

    public long getStartupMilliTime() {
        return startMilliTime;
    }

    /**
     * Raises the executor maximum by one while a worker waits on a key lock, but never above
     * threadMaximumPoolSizeUnderContention. For example, with a maximum of 20 and a limit of 22,
     * two calls return true and a third returns false. The shared lock keeps the read-modify-write
     * on the pool size consistent across threads.
     */
    public boolean incrementMaximumThreadPoolSize(MEHSegment seg) {
        synchronized (maximumThreadPoolSizeLock) {
            //its possible that this thread was blocked on a key lock.
            //check that we can increase the maximum size under a limit set by the user's configuration.
            int sz = executor.getMaximumPoolSize() + 1;
            if (sz <= config.threadMaximumPoolSizeUnderContention) {

                executor.setMaximumPoolSize(sz);
                if (logger.isDebugEnabled()) {
                    logger.debug(seg + " Waiting for lock. Incrementing threadPoolMaximumSize to " + sz + '.');
                }
                return true;
            }

            //can't increment higher: the contention limit has been reached
            if (logger.isInfoEnabled()) {
                logger.info(seg + " Waiting for lock. Can't increment threadPoolMaximumSize because it has reached the limit imposed by threadMaximumPoolSizeUnderContention (" + config.threadMaximumPoolSizeUnderContention + ").");
            }
            return false;
        }
    }

    /**
     * Pairs with a successful increment and lowers the maximum by one. It never goes below
     * threadCoreCount, and reaching that bound only trips an assertion.
     */
    public void decrementMaximumThreadPoolSize(MEHSegment seg) {
        synchronized (maximumThreadPoolSizeLock) {
            int sz = executor.getMaximumPoolSize() - 1;
            if (sz >= config.threadCoreCount) {
                executor.setMaximumPoolSize(sz);
                if (logger.isDebugEnabled()) {
                    logger.debug(seg + " Locked. Decrementing threadPoolMaximumSize to " + sz + '.');
                }
            } else {
                assert false;
            }
        }
    }

    //Purposely not static
    public class Stats implements Stat.Visitable {
        public final long createMilliTime = System.currentTimeMillis();
        public volatile long lastDeployMilliTime;

        public final ElapsedTimeStats engineRun; //Tracks calls to EngineRun and the time spent in it

        /**
         * Reports calls per second spent inside EngineRun. For example, 5000 runs in 2.5e9 ns
         * gives 2000. Before any run, 0/0 is NaN, which Math.round turns into 0.
         */
        private final CountStatistic engineRunTps = new CountStatistic("Engine Run Thread TPS", true, null) {
            @Override
            protected long value() {
            	double sec = engineRun.totalNanos() / 1e9;
                double d = engineRun.count() / sec;
                return Math.round(d);
            }
        };

        public Stats() {
            this.lastDeployMilliTime = createMilliTime;
            engineRun = new ElapsedTimeStats(OSEStats.WellKnownName.ENGINE_RUN.name);
        }

        private final CountStatistic failedTransactions = new CountStatistic("Failed Transactions", true, null);

        /** Transactions that failed in the engine. */
        public final AtomicLong failedTransactionCount = failedTransactions.value;

        /**
         * Resets only the EngineRun timing. The failed-transaction count keeps its value.
         */
        public void resetStats() {
            engineRun.reset();
        }

        /** @return the stats of the whole engine, as a JMX client sees them */
        public OSEStats getClientStats() {
            // Fills in the creation and last-deploy times, then lets the engine's accept add every
            // component's statistics.
            final OSEStats rv = new OSEStats();
            rv.startedMilliTime = createMilliTime;
            rv.lastDeployMilliTime = lastDeployMilliTime;
            OSE.this.accept(rv);
            return rv;
        }

        @Override
        public void accept(Stat.Visitor visitor) {
            visitor.visit(engineRun);
            visitor.visit(engineRunTps);
            visitor.visit(failedTransactions);
        }
    }

    public interface Listener {
        void initializationComplete(OSE ose);
    }

    /**
     * Builds three CMD transactions, each with SMH and SCC segments. Only the reload and export
     * transactions get a fixed command code. The update transaction's code is set on each call,
     * and its L00 stub is kept as the header for entry segments. Field handles from the reload
     * transaction are reused on the other two, which share the same message API.
     */
    private void initializeLookupListTransactions() {
        reloadLookupListTrans = new ServerTransaction(this, null);
        reloadLookupListTrans.messageApiEncoding = messageApiEncoding;
        reloadLookupListTrans.context = new com.ralnoro.finance.fraud.transaction.TransactionContext();
        reloadLookupListTrans.addSegment(SegmentType.SMH);
        Field smh_tran_type = reloadLookupListTrans.getApi().getField("smh_tran_type");
        smh_tran_type.encodeText(reloadLookupListTrans, "CMD");
        reloadLookupListTrans.addSegment(SegmentType.SCC);
        scc_cmd_code = reloadLookupListTrans.getApi().getField("scc_cmd_code");
        scc_cmd_code.encodeText(reloadLookupListTrans, RELOAD_LOOKUP_LIST);
        scc_cmd_info = reloadLookupListTrans.getApi().getField("scc_cmd_info");

        updateLookupListTrans = new ServerTransaction(this, null);
        updateLookupListTrans.context = new com.ralnoro.finance.fraud.transaction.TransactionContext();
        updateLookupListTrans.addSegment(SegmentType.SMH);
        smh_tran_type.encodeText(updateLookupListTrans, "CMD");
        updateLookupListTrans.addSegment(SegmentType.SCC);
        l00_variable_data_length = updateLookupListTrans.getApi().getField("l00_variable_data_length");
        l00_content_id_version = updateLookupListTrans.getApi().getField("l00_content_id_version");
        lSegmentHdr = updateLookupListTrans.getMessageApiEncoding().getSegmentStub(SegmentType.L00);

        exportLookupListTrans = new ServerTransaction(this, null);
        exportLookupListTrans.context = new com.ralnoro.finance.fraud.transaction.TransactionContext();
        exportLookupListTrans.addSegment(SegmentType.SMH);
        smh_tran_type.encodeText(exportLookupListTrans, "CMD");
        exportLookupListTrans.addSegment(SegmentType.SCC);
        scc_cmd_code.encodeText(exportLookupListTrans, EXPORT_LOOKUP_LIST);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean reloadLookupList(String lookupListName) {
        boolean b = redeployLock.tryLock();
        if (!b) {
            logger.info("Can not reloadLookupList: Redeploy or updating of a lookup list already in progress.");
            throw new LookupListException(LookupListException.LookupListErrorCode.COULD_NOT_OBTAIN_LOCK);
        }
        try {
            reloadLookupListTrans.sas = sas;
            scc_cmd_info.encodeText(reloadLookupListTrans, OSE_INSTANCE_NAME + lookupListName);
            sas.submitAll(reloadLookupListTrans, true);
            return true;
        } catch (Throwable t) {
            logger.warn("Could not reload lookup list:'" + lookupListName + "'", t);
            throw new LookupListException(t);
        } finally {
            redeployLock.unlock();
        }
    }

    /**
     * Packs the entry into an L00 segment: the stub followed by each value padded with spaces to
     * its field width. For example, widths [3,5] with values "AB" and "XYZ" add "AB XYZ  ", and
     * the variable data length is "8". A value whose encoded bytes exceed its width fails the copy
     * and surfaces as LookupListException.
     */
    public boolean updateLookupList(String lookupListName, String contentIdVersion, boolean delete, String[] values, Integer[] fieldLengths) {
        //the transaction is null until initialization is complete:
        boolean b = updateLookupListTrans != null && redeployLock.tryLock();
        if (!b) {
            logger.info("Can not updateLookupList: Redeploy or updating of a lookup list already in progress.");
            throw new LookupListException(LookupListException.LookupListErrorCode.COULD_NOT_OBTAIN_LOCK);
        }
        try {
            updateLookupListTrans.sas = sas;
            //scc segment:
            scc_cmd_info.encodeText(updateLookupListTrans, OSE_INSTANCE_NAME + lookupListName);
            // delete selects the delete-entry code, and otherwise the update-entry code is sent.
            // The code is rewritten on every call because the transaction is reused.
            String cmdCode = delete ? DELETE_LOOKUP_LIST_ENTRY : UPDATE_LOOKUP_LIST_ENTRY;
            scc_cmd_code.encodeText(updateLookupListTrans, cmdCode);

            //l_segment header setup
            int nBytes = 0;
            for (Integer fieldLength : fieldLengths) {
                nBytes += fieldLength;
            }

            // copyOfRange extends the stub with zero bytes, and the loop below overwrites all of
            // them.
            byte[] lSegment = Arrays.copyOfRange(lSegmentHdr, 0, lSegmentHdr.length + nBytes);

            //Now there are lSegment fields added starting at the offset of the end of the segment stub
            Charset trxCharset = updateLookupListTrans.getEncoding().charset;
            int offset = lSegmentHdr.length;
            for (int ii = 0; ii < fieldLengths.length; ii++) {
                byte[] bytes = new byte[fieldLengths[ii]];
                String blank = " ";
                Arrays.fill(bytes, blank.getBytes(trxCharset)[0]);
                byte[] valueBytes = values[ii].getBytes(trxCharset);
                System.arraycopy(valueBytes, 0, bytes, 0, valueBytes.length);
                System.arraycopy(bytes, 0, lSegment, offset, bytes.length);
                offset += fieldLengths[ii];
            }
            updateLookupListTrans.addSegment(SegmentType.L00, lSegment);
            l00_variable_data_length.encodeText(updateLookupListTrans, Integer.toString(nBytes));
            l00_content_id_version.encodeText(updateLookupListTrans, contentIdVersion);
            sas.submitAll(updateLookupListTrans);
            return true;
        } catch (Throwable t) {
            logger.warn("Could not update lookup list:'" + lookupListName + "'", t);
            throw new LookupListException(t);
        } finally {
            redeployLock.unlock();
        }
    }

    /** The entry's fields already encoded: they are sent as one field of that width. */
    public boolean updateLookupList(String lookupListName, String contentIdVersion, boolean delete, byte[] bytes) {
        final Charset cs = messageApiEncoding.encoding.charset;
        return updateLookupList(lookupListName, contentIdVersion, delete,
                new String[] { new String(bytes, cs) }, new Integer[] { bytes.length });
    }

    /** Sends the reload-rules-status command (16) for a tenant to the scoring host. */
    public void updateRulesStatus(int tenantMultiOrgId) {
        // Reuses the reload transaction with the rules-status code and the tenant id as text after
        // the blank prefix. The finally block restores the reload code, so later reloadLookupList
        // calls send the right command.
        boolean b = reloadLookupListTrans != null && redeployLock.tryLock();
        if (!b) {
            logger.info("Can not updateRulesStatus: Redeploy or updating of a lookup list already in progress.");
            throw new LookupListException(LookupListException.LookupListErrorCode.COULD_NOT_OBTAIN_LOCK);
        }
        try {
            reloadLookupListTrans.sas = sas;
            scc_cmd_code.encodeText(reloadLookupListTrans, RELOAD_RULES_STATUS);
            scc_cmd_info.encodeText(reloadLookupListTrans, OSE_INSTANCE_NAME + tenantMultiOrgId);
            sas.submitAll(reloadLookupListTrans, true);
        } catch (Throwable t) {
            logger.warn("Could not update rules status of tenant " + tenantMultiOrgId, t);
            throw new LookupListException(t);
        } finally {
            scc_cmd_code.encodeText(reloadLookupListTrans, RELOAD_LOOKUP_LIST);
            redeployLock.unlock();
        }
    }

    /** @return the rule package version of the tenant's multi-org in the scoring metadata, or -1 */
    public long getBuildId(int tenantMultiOrgId) {
        // Linear scan of the current SAS metadata for the multi-org whose id matches. It returns
        // the first match's rule package version, or -1 when none matches.
        for (MultiOrg m : sas.getSASMetadata().multiOrgByKey.values()) {
            if (m.id == tenantMultiOrgId) {
                return m.rulePackageVersion;
            }
        }
        return -1;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean exportDiagnosticAnalystLookupList(String lookupListName) {
        boolean b = redeployLock.tryLock();
        if (!b) {
            logger.info("Can not exportDiagnositcLookupLists: Redeploy or updating of a lookup list already in progress.");
            throw new LookupListException(LookupListException.LookupListErrorCode.COULD_NOT_OBTAIN_LOCK);
        }
        try {
            exportLookupListTrans.sas = sas;
            scc_cmd_info.encodeText(exportLookupListTrans, OSE_INSTANCE_NAME + lookupListName);
            sas.submitAll(exportLookupListTrans);
            return true;
        } catch (Throwable t) {
            logger.warn("Could not exportDiagnosticLookupLists", t);
            throw new LookupListException(t);
        } finally {
            redeployLock.unlock();
        }
    }

    /**
     * The command is matched case-insensitively against "print" and "clear". Unknown commands and
     * missing services produce a message instead of an exception.
     */
    public String alertCache(String command) {
        if (alertService != null) {
            KeySet cache = alertService.getAlertedEntities();
            //cache may be null
            if (cache != null) {
                if (command.equalsIgnoreCase("print")) {
                    return cache.print();
                } else if (command.equalsIgnoreCase("clear")){
                    if(cache instanceof IgniteClusterSet){
                        ((IgniteClusterSet)cache).clear();
                    }else{
                        cache.clear();
                    }
                    return "Alert Cache cleared";
                } else
                    return command + " is undefined";
            } else {
                return "Alerted Entities are unavailable";
            }
        } else {
            return "Alert Service is unavailable";
        }
    }
}
