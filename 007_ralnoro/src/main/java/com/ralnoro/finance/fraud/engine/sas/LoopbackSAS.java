/*
 * Acts as a SAS that answers in-process. submit adds RRR and RRF segments to the transaction if
 * they are absent. start decodes SASMetadata from the bytes held in Loopback.Metadata against the
 * context's MEH database, then calls AbstractSAS.start. getSASMetadata relies on start having run
 * with a non-null context. redeploy returns this same instance, and shutdown and submitAll do
 * nothing.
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

/**
 * A SAS stand-in that never talks to a SAS process: it adds the reply segments
 * itself and reads its metadata from built-in bytes.
 */
public class LoopbackSAS extends AbstractSAS {
    private SASMetadata metadata;

    @Override
    public void submit(ServerTransaction txn, SASAction.Type type) throws InterruptedException {
        // The type argument is not used; every kind of submit gets the same two segments, and
        // segments already present are left as they are.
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
        // A null context skips both the metadata load and super.start, so metadata stays null and
        // the assertion in getSASMetadata fails when assertions are enabled.
        if (ctx == null) {
            return;
        }
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(Loopback.Metadata.byteValue);
            this.metadata = new SASMetadata(ctx.ose.meh.database, new DataInputStream(is));
        } catch (IOException e) {
            // An IOException from reading the in-memory bytes is rethrown unchecked as
            // OSEAssertionException.
            throw new OSEAssertionException(e);
        }
        super.start(ctx);
    }

    @Override
    public SAS redeploy(DeploymentId deploymentId) {
        return this;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void submitAll(ServerTransaction txn) throws InterruptedException {
    }

}
