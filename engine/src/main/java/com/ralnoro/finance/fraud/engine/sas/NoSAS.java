/*
 * Disables scoring. Every operation does nothing except three: start sets the default message API
 * encoding on the context, redeploy returns this same instance, and getSASMetadata returns null,
 * so callers must handle null metadata.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;

import java.io.IOException;

public class NoSAS implements SAS {

    @Override
    public void start(ServerContext ctx) throws Exception {
        // The context is dereferenced here, so start needs a non-null context, unlike LoopbackSAS.
        ctx.setMessageApiEncoding(MessageAPIEncoding.getDefault());
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void clusterRoleChanged(Cluster.Role role, Cluster.Member leader) {

    }

    @Override
    public SAS redeploy(DeploymentId deploymentId) throws IOException,
                    InterruptedException {
        return this;
    }

    @Override
    public void submit(ServerTransaction txn, SASAction.Type type)
                    throws InterruptedException {
    }

    @Override
    public SASMetadata getSASMetadata() {
        return null;
    }

    @Override
    public void accept(Stat.Visitor visitor) {

    }

}
