package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/** Pairs a {@link TransactionCodec} with a {@link MessageApiEncoding}, which
 * can be sniffed from a stream. MessageCodec reads a Transaction from a stream.*/
public class MessageCodec {
    private final static Logger logger = Logger.getLogger(MessageCodec.class);
    
    private final static Encoding[] encodings = Encoding.values();
    
    /** Get and trim a segment id from stream at offset with charset.*/
    private static String getSegmentId(InputStream istream, int offset, Encoding encoding) throws IOException {
        StringBuilder sb = new StringBuilder(8);
        // The id is 8 characters, trimmed, starting at offset.
        encoding.decoder.peekTrim(sb, istream, offset, 8);
        return sb.toString();
    }
    
    public static class SniffException extends ProtocolException { 
        private static final long serialVersionUID = 1L;
        public SniffException() {
            super("");
        }
    }
    
    /** 
     * Sniff the SMH segment, finding its API and encoding, yielding a 
     * compatible {@link MessageApiEncoding}. The current implementation
     * assumes that the first segment is the SMH.
     */
    public static MessageCodec sniff(InputStream istream) throws IOException {
        return sniff(istream, MessageApiEncodingFactory.getDefault());
    }
        
    /** Sniff generating a MessageAPIEncoding from the argument factory. */
    public static MessageCodec sniff(InputStream istream, MessageApiEncodingFactory factory) throws IOException {
        
        StringBuilder sb = new StringBuilder();
        // Offset 0 means an unprefixed SMH; 2 and 4 mean a length prefix of that width, matching
        // LengthCodec.getLengthCodec(i). The version sits 8 bytes after the segment id. Each
        // encoding is tried at each offset, and the first match wins.
        for (int i = 0; i <= 4; i += 2) {
            for (Encoding encoding : encodings) {
                sb.setLength(0);
                encoding.decoder.peekTrim(sb, istream, i + 8, 8);
                MessageAPI api;
                try {
                    // Any runtime failure means this offset and encoding do not match, including a
                    // failure while loading a valid-looking version.
                    api = MessageAPI.getMessageAPI(sb.toString());
                } catch (RuntimeException e) {
                    // Ignore; fails to match API number
                    continue;
                }
                // Checked only when assertions are enabled.
                assert api.getSegment(SegmentType.SMH).identifier.equals(getSegmentId(istream, i, encoding));
                TransactionCodec transactionCodec;
                // A non-zero offset means the transaction is prefixed by its length.
                if (i == 0)
                    transactionCodec = TransactionCodec.NAKED;
                else 
                    transactionCodec = new PrependLengthTransactionCodec(LengthCodec.getLengthCodec(i), SegmentCodec.NAKED);
                MessageApiEncoding apie  = factory.get(api, encoding);
                logger.info("'" + apie + "' identified" + (i == 0 ? "": " at offset " + i));
                return new MessageCodec(transactionCodec, apie);
            }
        }
        // Reached only when no offset and encoding pair yielded a loadable version.
        throw new SniffException();
    }

    /** Codec used to decode transactions. */
    public final TransactionCodec transactionCodec;

    public final MessageApiEncoding apie;
             
    public MessageCodec(TransactionCodec transactionCodec,
            MessageApiEncoding apie) {
        assert transactionCodec != null;
        assert apie != null;
        this.transactionCodec = transactionCodec;
        this.apie = apie;
    }
    
    /**
     * Decode a transaction from istream.
     * @param t Transaction may be changed.
     * @throws IOException on read or protocol errors.
     * @return the result of {@link TransactionCodec#decode}.
     */
    public boolean decode(InputStream istream, Transaction t) throws IOException {
        return transactionCodec.decode(t, istream);
    }
}
