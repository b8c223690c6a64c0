package com.ralnoro.finance.fraud.engine;

import com.google.common.util.concurrent.RateLimiter;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import javax.naming.ConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The base class for per connection configuration. Connectors provide
 * connection specific settings such as priority, throttle, and reply.
 */
public abstract class Connector implements Shutdownable,
        Stat.Visitable, ActionPrinter.Printable {

    /**
     * BOTH keeps the connector running whatever the node's role.
     */
    private Cluster.Role clusterRole = Cluster.Role.BOTH;
    protected OSE ose;
    protected RateLimiter throttle;
    protected Factory<ServerTransaction> transactionFactory;
    protected Action executeAction;
    private String name;
    protected MessageContent replyMessageContent;
    protected final CountStatistic recvStat = //
            new CountStatistic(" Received");
    protected final ElapsedTimeStats replyStat = //
            new ElapsedTimeStats(" Reply");
    protected int priority;
    protected final Logger logger = LogManager.getLogger(getClass());
    private SequentialBatch[] sequentialBatches;

    {
        // No rate limit until setTpsLimit is called.
        this.throttle = RateLimiter.create(Double.POSITIVE_INFINITY);
    }

    @Override
    public void print(ActionPrinter p) {
        final String s = this + " " + getClass().getName() + ".executeAction";
        p.print(s, executeAction);
    }

    /**
     * Set the content of the reply messages.
     */
    public void setReplyMessageContent(final MessageContent c) {
        replyMessageContent = c;
    }

    /***
     * set the sequential batches the transactions from this connector will use
     */
    public void setSequentialBatch(final SequentialBatch[] x) {
        sequentialBatches = x;
    }

    /**
     * Submit the transaction to the first sequential batch that applies to it,
     * or to the executor if there is none or the batch does not accept it.
     */
    protected void submitToExecutor(final ServerTransaction txn) {
        assert txn.connector == this;
        // Counts every received transaction, including those taken by a sequential batch.
        recvStat.increment();
        if (sequentialBatches != null) {
            for (final SequentialBatch st : sequentialBatches) {
                if (st.appliesTo(txn)) {
                    if (st.offer(txn)) {
                        return; // offer will do the completion
                    }
                    break; // only the first matching batch is tried
                }
            }
        }
        // Only transactions that go to the executor get their start time set here.
        txn.setStartTime();
        ose.executor.execute(txn);
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        visitor.visit(executeAction);
        visitor.visit(recvStat);
        visitor.visit(replyStat);
    }

    /**
     * Get the user provided or default name for this instance.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the user provided or default name of this instance.
     */
    public void setName(final String s) {
        name = s;
    }

    @Override
    public String toString() {
        return "[" + name + "]";
    }

    /**
     * The execution {@link Action} used by this instance.
     */
    public Action getExecutionAction() {
        return executeAction;
    }

    public void setExecuteAction(final Action action) {
        executeAction = action;
    }

    /**
     * Set the priority.
     */
    public void setPriority(final int x) {
        priority = x;
    }

    public void setTpsLimit(final int limit) {
        // Guava's RateLimiter rejects a rate of zero or below with IllegalArgumentException.
        throttle.setRate(limit);
    }

    public void setClusterRole(final Cluster.Role role) {
        clusterRole = role;
    }

    /**
     * Synchronized so that start and stop from concurrent role changes do not interleave.
     */
    public final synchronized void clusterRoleChanged(final Cluster.Role role) {
        try {
            // A connector configured as PRIMARY stops when this node becomes SECONDARY and starts
            // again when it becomes PRIMARY. start() runs on every change that does not stop it,
            // including repeated ones.
            if (clusterRole != Cluster.Role.BOTH && role != clusterRole) {
                stop();
            } else {
                start();
            }
        } catch (final Throwable t) {
            logger.error(this + " clusterRoleChanged(" + role
                    + ") callback failed", t);
        }
    }

    protected void start() {
        if (ose.enabled)
            enable();
        logger.info(this + " started");
    }

    protected void stop() {
        disable();
        logger.info(this + " stopped");

    }

    /**
     * Update the statistic names.
     */
    protected void updateStatNames() {
        recvStat.setName(getName() + " Received");
        replyStat.setName(getName() + " Reply");
    }

    /**
     * Start this connector, its sequential batches and its execute action.
     */
    public void start(final ServerContext ctx) throws Exception {
        // The reply content is checked before anything is started. ose and transactionFactory stay
        // unset until batches and the action have started, so transactions cannot be created
        // before this returns.
        updateStatNames();
        if (replyMessageContent == null) {
            throw new ConfigurationException(getClass().getSimpleName()
                    + ".replyMessageContent is not set");
        }
        if (sequentialBatches != null) {
            for (final SequentialBatch st : sequentialBatches) {
                st.start(ctx);
            }
        }
        executeAction.start(ctx);

        ose = ctx.ose;
        transactionFactory = new Factory<ServerTransaction>() {

            @Override
            public ServerTransaction next() {
                final ServerTransaction rv = new ServerTransaction(ose,
                        executeAction);
                // Sets the connector that submitToExecutor asserts.
                rv.connector = Connector.this;
                rv.context = new com.ralnoro.finance.fraud.transaction.TransactionContext();
                return rv;
            }
        };
    }

    public abstract void prepareToShutdown();

    @Override
    public void shutdown() {
        // The execute action is shut down before the sequential batches.
        executeAction.shutdown();
        Services.shutdown(sequentialBatches);
    }

    /**
     * called when the engine is enabled or disabled.
     */
    protected void engineEnabledStateChanged(boolean enabled) {
        if (enabled)
            enable();
        else
            disable();
    }

    /** Starts accepting transactions. */
    protected abstract void enable();

    /** Stops accepting transactions. */
    protected abstract void disable();
}
