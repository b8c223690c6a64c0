package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;

import org.apache.log4j.Logger;

/**
 * SASTask that asks the SAS process for its metadata and decodes the reply.
 */
public class MetadataCommand extends SASTask {
    static private final Logger logger = Logger.getLogger(MetadataCommand.class);
    /**
     * The whole request is these ASCII bytes, and getMessageSize reports their length.
     */
    static private final byte[] command = "??".getBytes(Encoding.ASCII.charset);
    private final MEHDatabase database;
    private SASMetadata metadata;

    /**
     * Constructor
     * @param db the MEHDatabase used to build the decoded metadata
     * @param sas the SAS this command is sent to
     */
    protected MetadataCommand(MEHDatabase db, SAS sas) {
        super(sas);
        this.database = db;
    }

    /**
     * Set only by a decode that completes.
     */
    public SASMetadata getSASMetadata() {
        assert metadata != null;
        return metadata;
    }

    @Override
    public boolean decode(AbstractInputStream istream, MessageCodec codec) {
        // on an incomplete parse the stream is reset so it can be retried later
        try {
            // Marks the start of the reply so that a partial parse can rewind to it and be retried
            // once more bytes arrive.
            istream.mark(0);
            metadata = new SASMetadata(database, new DataInputStream(istream));
            return true;
        } catch (BufferUnderflowException e) {
            // the metadata spills across buffers
            if (logger.isDebugEnabled())
                logger.debug("SASMetadata spans buffers");
            try {
                // If the rewind fails, only an error is logged, and false is still returned.
                istream.reset();
            } catch (IOException e1) {
                logger.error("reset() failed", e1);
            }
            return false;
        } catch (IOException e) {
            // not enough bytes available yet
            if (logger.isDebugEnabled())
                logger.debug("insufficient bytes", e);
            try {
                istream.reset();
            } catch (IOException e1) {
                logger.error("reset() failed", e1);
            }
        }
        // Reached only after an IOException; like the underflow case, it reports an incomplete
        // parse.
        return false;
    }

    @Override
    public void write(OutputStream ostream, TransactionCodec codec) {
        try {
            codec.encodeCommand(ostream, command, 0, command.length);
        } catch (IOException e) {
            throw new OSEAssertionException(e);
        }
    }

    @Override
    public int getMessageSize() {
        return command.length;
    }
}
