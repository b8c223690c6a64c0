/*
 * Frames each transaction as a length header from the LengthCodec followed by that many message
 * bytes from the segment codec. Decoding can resume: pendingLength holds the bytes still owed by
 * the current message across calls, so an instance carries state for one stream and must not be
 * shared between threads. encodeCommand frames raw bytes the same way, and getMessageOffset
 * reports the header size.
 */
package com.ralnoro.finance.fraud.transaction.util;

import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Serializes a transaction as (length,message) where the length is followed by a message of that length. The length
 * codec and segment codec are both configurable.
 * 
 * @see SegmentCodec
 */
@NotThreadSafe
public class PrependLengthTransactionCodec extends TransactionCodec {

    private final LengthCodec lengthCodec;

    private int pendingLength;

    public PrependLengthTransactionCodec(LengthCodec lengthCodec,
            SegmentCodec segmentCodec) {
        super(segmentCodec);
        this.lengthCodec = lengthCodec;
    }

    @Override
    public boolean decode(Transaction txn, InputStream istream) throws IOException {

        // Zero means no message is in progress, so a header is read only once all its bytes are
        // available; otherwise nothing is consumed.
        if (pendingLength == 0) {
            if (istream.available() < lengthCodec.size) {
                return false;
            }
            pendingLength = lengthCodec.readLength(istream);
        }
        for (;;) {
            int bytesRead = segmentCodec.decode(istream, txn);
            // When the segment codec makes no progress, false is returned and pendingLength is
            // kept, so the next call resumes mid-message.
            if (bytesRead == 0) {
                return false;
            }
            // A header of 10 followed by segments of 4 and 6 bytes leaves 6, then 0, and returns
            // true.
            pendingLength -= bytesRead;
            if (pendingLength == 0) {
                return true;
            }
            assert pendingLength > 0;
        }
    }

    @Override
    public void encode(OutputStream ch, Transaction txn, MessageContent content) throws IOException {
        final int len = content.getLength(txn);
        lengthCodec.writeLength(ch, len);
        content.write(ch, txn, segmentCodec);
    }

    @Override
    public void encodeCommand(OutputStream ostream,
            byte[] command,
            int offset,
            int length) throws IOException {

        lengthCodec.writeLength(ostream, length);
        ostream.write(command, offset, length);
    }

    @Override
    public int getMessageOffset() {
        return lengthCodec.size;
    }
}
