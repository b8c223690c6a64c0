/*
 * Moves segments between a transaction and a byte stream. The base codec, NAKED, writes segment
 * bytes as they are. When reading, it peeks the segment header to learn the segment's type and
 * length. PrependLength, used by PREPEND4, writes a length prefix before each segment and reads
 * that prefix to learn how much to take. Each decode returns the bytes taken for one segment, or 0
 * while the stream does not yet hold a whole segment, so a caller can retry once more data
 * arrives.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;

import org.apache.log4j.Logger;

public class SegmentCodec
{

    private static final Logger logger = Logger.getLogger(SegmentCodec.class);

    public static final SegmentCodec PREPEND4 = new PrependLength(LengthCodec.PREPEND4);
    public static final SegmentCodec NAKED = new SegmentCodec();

    ////////////////////////////////////////////////////////////////////////////

    public static class PrependLength extends SegmentCodec {

        private final LengthCodec lengthCodec;

        protected PrependLength(final LengthCodec codec) {
            this.lengthCodec = codec;
        }

        @Override
        public void decode(final InputStream ch, final byte [] bytes, int length)
        throws IOException
        {
            // Puts the length at the front of bytes and reads the segment body in after the
            // prefix.
            lengthCodec.putLength(bytes, length);
            readFully(ch, bytes, lengthCodec.size, length);
        }

        @Override
        public int decode(final InputStream ch, final Transaction txn)
        throws IOException
        {
            // Needs prefix plus body in the stream; with a prefix size of 4 and len 100, at least
            // 104 bytes must be available. Otherwise it returns 0, and the prefix is skipped only
            // once the whole segment is there.
            final int readable = ch.available();
            final int len = lengthCodec.peekLength(ch);
            if (readable >= len + lengthCodec.size) {
                // Consume the length bytes.
                InputStreamUtils.skip(ch, lengthCodec.size);
                txn.updateSegment(ch, len);
                return len;
            } else {
                return 0;
            }
        }

        @Override
        public int encode(final OutputStream ch, final Transaction txn, final SegmentType type)
        throws IOException
        {
            final int length = txn.getSegmentLength(type);
            // The prefix holds the segment length without its own size, and the return value
            // leaves the prefix out as well.
            lengthCodec.writeLength(ch, length);
            txn.writeSegment(ch, type);
            return length;
        }

    }

    ////////////////////////////////////////////////////////////////////////////

    public final int size;

    public int decodeLength(final byte[] bytes, final Segment seg, final Encoding encoding)
    {
        return seg.getLength(bytes, encoding);
    }

    public void decode(final InputStream ch, final byte [] bytes, final int length)
    throws IOException
    {
        readFully(ch, bytes, size, length);
    }

    private static void readFully(final InputStream ch, final byte [] bytes, final int offset, final int length)
    throws IOException
    {
        // Loops because read may return fewer bytes than asked. An EOFException signals that the
        // stream ended first.
        int done = 0;
        while (done < length) {
            final int n = ch.read(bytes, offset + done, length - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
        }
    }

    protected int decode(final InputStream ch, final Transaction txn, final Segment seg, final int rlen)
    throws IOException
    {
        txn.updateSegment(ch, seg, rlen);
        if (logger.isTraceEnabled()) {
            logger.trace("read " + seg + " " + rlen);
        }
        return rlen;
    }

    public int decode(final InputStream ch, final Transaction txn)
    throws IOException
    {
        final MessageApiEncoding apie = txn.getMessageApiEncoding();
        final int avail = ch.available();
        // Too few bytes to hold even the smallest segment header, so nothing is peeked.
        if (avail < apie.minimumSegmentLength) {
            return 0;
        }

        try {
            final Segment seg = apie.peekSegment(ch, 0);

            final int rlen = seg.getLength(ch, txn.getEncoding());
            // Compared against the count taken before peeking, so the whole segment must already
            // be buffered.
            if (avail < rlen) {
                return 0;
            }

            return decode(ch, txn, seg, rlen);
        } catch (final BufferUnderflowException recoverable) {
            return 0;
        }

    }

    /**
     * Returns true so it can sit inside an assert, which means it runs only when assertions are
     * enabled. It checks the written count against the length found in the stored segment bytes.
     */
    private static boolean assertSegmentLength(Transaction txn, SegmentType seg, int len) {
        final Segment apiSegment = txn.getApi().getSegment(seg);
        final int actualLength = apiSegment.getLength(txn.getSegment(seg), txn.getEncoding());
        assert actualLength == len : actualLength + " != " + len;
        return true;
    }

    public int encode(final OutputStream ch, final Transaction txn, final SegmentType seg)
    throws IOException
    {
        final int rv = txn.writeSegment(ch, seg);

        // A result of 0 skips the length check and the trace message.
        if (rv != 0) {
            assert assertSegmentLength(txn, seg, rv);

            if (logger.isTraceEnabled()) {
                logger.trace("write " + seg + " " + rv);
            }
        }

        return rv;
    }

    protected SegmentCodec() {
        this.size = 0;
    }

}
