/*
 * Serves transactions locally without any connection: submit only adds the RRR and RRF segments
 * when a transaction lacks them, and metadata is parsed from the bytes Loopback.Metadata loads.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class LoopbackSAS extends AbstractSAS {

    private SASMetadata metadata;

    @Override
    public void shutdown() {

    }

    @Override
    public void submit(ServerTransaction txn, SASAction.Type type) throws InterruptedException {
        txn.addSegmentIfMissing(SegmentType.RRR);
        txn.addSegmentIfMissing(SegmentType.RRF);
    }

    @Override
    public SASMetadata getSASMetadata() {
        assert metadata != null;
        return metadata;
    }

    @Override
    public void start(ServerContext ctx) throws Exception {

        // With a null context the metadata stays null, so getSASMetadata fails its assertion when
        // assertions are enabled and returns null otherwise.
        if (ctx == null)
            return;

        try {
            // First access to Loopback.Metadata runs its static loader, so a missing or unreadable
            // resource surfaces here.
            ByteArrayInputStream is = new ByteArrayInputStream(
                            Loopback.Metadata.byteValue);
            this.metadata = new SASMetadata(ctx.ose.meh.database,
                            new DataInputStream(is));
        } catch (IOException e) {
            throw new OSEAssertionException(e);
        }
        super.start(ctx);
    }

    @Override
    public SAS redeploy(DeploymentId deploymentId) {
        return this;
    }
}
