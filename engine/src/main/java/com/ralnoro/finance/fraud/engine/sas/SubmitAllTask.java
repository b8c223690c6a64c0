/*
 * SubmitAllTask sends a server transaction that must hold an SCC segment, and collects the reply
 * in a separate response transaction. write encodes the original request, decode fills the
 * response, and getTaskException turns the response's scc_cmd_code into an exception.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;

import javax.annotation.CheckForNull;

public class SubmitAllTask extends SASTask {

    private final ServerTransaction transaction;
    private final ServerTransaction responseTransaction;
    private final Field scc_cmd_code;

    public SubmitAllTask(SAS sas, ServerTransaction txn) {
        super(sas);

        // Checked only when assertions are enabled; otherwise a transaction without SCC gets
        // through.
        assert txn.hasSegment(SegmentType.SCC);

        // The response shares the request's ose and executeAction but starts with no segments of
        // its own.
        this.responseTransaction = new ServerTransaction(txn.ose, txn.executeAction);

        // For each request segment, a zero-filled array of the same type and length is added, so
        // the response matches the request's segment layout before decoding.
        Segment.Visitor visitor = new Segment.Visitor() {
            @Override
            public void visitSegment(Segment segment, Transaction txn) {
                byte[] arr = txn.getSegment(segment.type);

                //just put them in as a place holder until decode
                SubmitAllTask.this.responseTransaction.addSegment(segment.type, new byte[arr.length]);
            }
        };
        txn.visitSegments(visitor);

        this.transaction = txn;
        // Looked up once from the response's API; getTaskException reads it from the response.
        this.scc_cmd_code = responseTransaction.getApi().getField("scc_cmd_code");
    }

    @Override
    public synchronized boolean decode(AbstractInputStream istream, MessageCodec codec) {
        try {
            return codec.decode(istream, responseTransaction);
        } catch ( IOException e ) {
            throw new OSEAssertionException(e);
        }
    }

    @Override
    public void write(OutputStream ostream, TransactionCodec transactionCodec, MessageContent messageContent) {
        try {
            transactionCodec.encode(ostream, transaction, messageContent);
        } catch ( IOException e ) {
            throw new OSEAssertionException(e);
        }
    }

    @Override
    public int getMessageSize() {
        // Same buffer size as a score message.
        return 32 * 1024;
    }

    public ServerTransaction getResponseTransaction() {
        return responseTransaction;
    }

    /**
     * @return null if scc_cmd_code is 0, otherwise an exception carrying the code
     */
    @CheckForNull
    public SubmitAllTaskException getTaskException() {
        // A code of 0 gives null; a code of 5 gives an exception whose getReturnStatus is 5.
        int rc = scc_cmd_code.decodeInt(responseTransaction);

        return rc == 0 ? null : new SubmitAllTaskException(rc);
    }
}
