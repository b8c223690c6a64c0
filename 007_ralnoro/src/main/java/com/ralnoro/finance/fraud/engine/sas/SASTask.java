package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

/**
 * A request sent to a SAS process, together with the decoding of its reply.
 */
abstract public class SASTask extends Parkable {
    /**
     * The SAS that made the request
     */
    protected final SAS sas;

    /**
     * ScoreTask reads this SAS's metadata on every write, so the metadata must exist before a task
     * is serialized.
     */
    protected SASTask(SAS sas) {
        this.sas = sas;
    }

    /**
     * Deserialize the result
     * 
     * @param istream the byte source
     * @return true if the parse completed
     */
    abstract public boolean decode(AbstractInputStream istream, MessageCodec codec);

    /**
     * Serialize request
     * 
     * @param ostream the byte sink
     */
    abstract public void write(OutputStream ostream, TransactionCodec codec);

    /**
     * Return a hint for the size of the write buffer
     */
    abstract public int getMessageSize();
}
