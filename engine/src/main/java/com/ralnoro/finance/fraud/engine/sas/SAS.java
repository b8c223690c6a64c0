package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;

import java.io.IOException;

/**
 * Back end that transactions are submitted to, with start, redeploy and shutdown lifecycle.
 */
public interface SAS extends Shutdownable, Stat.Visitable {

    void clusterRoleChanged(Cluster.Role role, Cluster.Member leader);

    /**
     * Callers must use the returned instance. Implementations here return this.
     */
    SAS redeploy(DeploymentId deploymentId) throws IOException, InterruptedException;

    void start(ServerContext ctx) throws Exception;

    void submit(ServerTransaction txn, SASAction.Type type) throws InterruptedException;

    /**
     * May return null, as NoSAS does.
     */
    SASMetadata getSASMetadata();

    /**
     * Sends a command transaction (SMH + SCC) to the scoring host, which applies it to all of its
     * processes.
     */
    default void submitAll(ServerTransaction txn) throws InterruptedException {
        submitAll(txn, false);
    }

    /**
     * @param wait true when the caller waits for the reply (the transaction is scored
     *        synchronously either way here)
     */
    default void submitAll(ServerTransaction txn, boolean wait) throws InterruptedException {
        submit(txn, SASAction.Type.SCORE);
    }

    @Override
    void accept(Stat.Visitor visitor);
}
