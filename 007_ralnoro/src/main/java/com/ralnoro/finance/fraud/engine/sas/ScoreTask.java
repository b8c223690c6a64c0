/*
 * Turns one ServerTransaction into a score request and writes the reply back into that same
 * object. write fetches the SAS metadata and temporarily fills in stub segments for required
 * segments the transaction lacks. It then encodes the transaction with the metadata's message
 * content and removes those stubs again in a finally block. decode hands the reply to the
 * MessageCodec to fill in the transaction. Both methods synchronize on the task, so encoding and
 * decoding of one transaction cannot overlap.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.sas.meta.SegmentReference;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Score request for a {@link ServerTransaction}: encodes the transaction for
 * the SAS process and decodes the reply back into it.
 */
public class ScoreTask extends SASTask {
    static private final Logger logger = Logger.getLogger(ScoreTask.class);
    /**
     * The decoded reply is written directly into this object
     */
    private final ServerTransaction transaction;

    public ScoreTask(SAS sas, ServerTransaction txn) {
        super(sas);
        this.transaction = txn;
    }

    @Override
    public synchronized boolean decode(AbstractInputStream istream, MessageCodec codec) {
        try {
            // Returns the codec's completion flag unchanged; an IOException is rethrown unchecked.
            return codec.decode(istream, transaction);
        } catch (IOException e) {
            throw new OSEAssertionException(e);
        }
    }

    private void addExtraWorkStubs(SegmentReference[] refs) {
        boolean trace = logger.isTraceEnabled();
        for (SegmentReference ref : refs) {
            SegmentType type = ref.type;
            // Only references that carry a stub and whose segment is absent get one, so segments
            // already present are never replaced.
            if (ref.stub != null && !transaction.hasSegment(type)) {
                if (trace)
                    logger.trace("adding OSE required segment (stub) " + ref.type + " length=" + ref.actualLen);
                transaction.addSegment(type, ref.stub);
            }
        }
    }

    private void removeExtraWorkStubs(SegmentReference[] refs) {
        boolean trace = logger.isTraceEnabled();
        for (SegmentReference ref : refs) {
            SegmentType type = ref.type;
            // The identity comparison clears a segment only if it is still the exact stub object,
            // so any other segment of that type stays.
            if (ref.stub != null && transaction.getSegment(type) == ref.stub) {
                transaction.addSegment(type, null);
                if (trace)
                    logger.trace("removed OSE required segment (stub) " + ref.type);
            }
        }
    }

    @Override
    synchronized public void write(OutputStream ostream, TransactionCodec transactionCodec) {
        // encode the transaction with stubs for any missing required segments,
        // removing the stubs afterwards
        SASMetadata meta = sas.getSASMetadata();
        SegmentReference[] types = meta.oseRequiredSegments;
        try {
            addExtraWorkStubs(types);
            transactionCodec.encode(ostream, transaction, meta.messageContent);
        } catch (IOException e) {
            throw new OSEAssertionException(e);
        } finally {
            // Runs whether or not encoding succeeds, so stubs added here are taken out of the
            // transaction again.
            removeExtraWorkStubs(types);
        }
    }

    @Override
    public int getMessageSize() {
        // Fixed hint of 32768 bytes (32 KiB), whatever the size of the transaction.
        return 32768;
    }
}
