package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class FixedWidthTransactionCodec extends TransactionCodec {

    private final int recordLength;

    public FixedWidthTransactionCodec(int recordLength) {
        super(SegmentCodec.NAKED);
        this.recordLength = recordLength;
    }

    /**
     * Decodes one fixed width record from istream into txn. A run of spaces
     * ends the record early; the rest of the record is skipped.
     * 
     * @return False if no data is available or a segment decoded no bytes.
     *         True if a record was decoded.
     * @exception ProtocolException
     *                If the decoded segments exceed the record length.
     * @exception IOException
     *                Propagated exception for problems with istream.
     */
    @Override
    public boolean decode(Transaction txn, InputStream istream)
        throws IOException {

        if (istream.available() == 0) { return false; }

        int len;
        long spacesAsLong = txn.getEncoding().spacesAsLong;

        // Segments are read until exactly recordLength bytes are consumed or the next eight bytes
        // are all spaces. For example, with recordLength 100, segments of 40 and 30 followed by
        // spaces skip the last 30 bytes.
        for (int bytesRead = 0;;) {
            len = segmentCodec.decode(istream, txn);

            // Bytes already consumed for this record are not restored.
            if (len == 0) {
                return false;
            }

            bytesRead += len;

            if (bytesRead > recordLength) { throw new ProtocolException(
                bytesRead + ">" + recordLength); }

            if (bytesRead == recordLength) {
                return true;
            }

            if (InputStreamUtils.peekLong(istream, 0) == spacesAsLong) {
                assert recordLength > 0;
                InputStreamUtils.skip(istream, recordLength - bytesRead);
                return true;
            }
        }
    }
}
