/*
 * Requests and parses the peer's metadata: write sends the two ASCII bytes "??" through the codec,
 * and decode builds an SASMetadata from the reply. decode is all-or-nothing. When the reply is not
 * yet complete, it rewinds the stream and returns false, so SASMessageDecoder keeps this task
 * pending and calls decode again once more bytes arrive.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;

import org.apache.log4j.Logger;

public class MetadataCommand extends SASTask {

    private static final Logger logger = Logger.getLogger(MetadataCommand.class);

    private static final byte[] command = "??".getBytes(Encoding.ASCII.charset);

    private final MEHDatabase database;
    private SASMetadata metadata;

    protected MetadataCommand(MEHDatabase db, SAS sas) {
        super(sas);
        this.database = db;
    }

    public SASMetadata getSASMetadata() {
        assert metadata != null;
        return metadata;
    }

    @Override
    public boolean decode(AbstractInputStream istream, MessageCodec codec) {
        try {
            // Marks the start of the reply so that a partial parse can be undone with reset().
            istream.mark(0);
            this.metadata = new SASMetadata(this.database, new DataInputStream(istream));
            return true;
        } catch (BufferUnderflowException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("SASMetadata spans buffers");
            }

            try {
                istream.reset();
            } catch (IOException e1) {
                logger.error("reset() failed", e1);
            }
            return false;
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("insufficient bytes", e);
            }

            try {
                istream.reset();
            } catch (IOException e1) {
                logger.error("reset() failed", e1);
            }
            return false;
        }
    }

    @Override
    public void write(OutputStream ostream, TransactionCodec codec, MessageContent messageContent) {

        try {
            codec.encodeCommand(ostream, command, 0, command.length);
        } catch (IOException e) {
            throw new OSEAssertionException(e);
        }
    }

    /**
     * @return buffer size for message
     */
    @Override
    public int getMessageSize() {
        // Two bytes, the length of the "??" command.
        return command.length;
    }
}
