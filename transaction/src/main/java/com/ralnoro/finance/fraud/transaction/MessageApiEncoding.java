package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.meta.SmhRespReq;
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.ByteMap;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;
import com.ralnoro.finance.fraud.transaction.util.LongMap;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.annotation.concurrent.ThreadSafe;

/**
 * MessageApiEncoding represents a {@link MessageAPI} and an {@link Encoding} together.
 * 
 * @see Transaction
 */
@ThreadSafe
public class MessageApiEncoding implements Comparable<MessageApiEncoding> {
    
    /** Per encoding, a ByteMap from the first byte of each {@link SmhRespReq}
     * string value to that value. */
    private static final ByteMap<SmhRespReq>[] responseRequiredMapsByEncoding = constructResponseRequiredMapsByEncoding();
    
    /** @return the response-required maps indexed by encoding ordinal. The keys of
     * each map are sorted by the first byte of the enum string values in that charset. */
    @SuppressWarnings("unchecked")
    private static ByteMap<SmhRespReq>[] constructResponseRequiredMapsByEncoding() {
        // One map per encoding, because the first byte of each SmhRespReq string depends on the
        // charset. Within each charset those first bytes serve as the keys.
        ByteMap<SmhRespReq>[] rv = (ByteMap<SmhRespReq>[]) new ByteMap[Encoding.VALUE_COUNT];

        for (final Encoding e : Encoding.values()) {
            final Charset charset = e.charset;
            // values() returns a copy, so it is safe to sort.
            SmhRespReq vals[] = SmhRespReq.values();
            Arrays.sort(vals, new Comparator<SmhRespReq>() {
                public int compare(SmhRespReq o1, SmhRespReq o2) {
                    // Bytes widen to short with their sign, so the order is by signed value: 0xF0
                    // (-16) sorts before 0x30.
                    short b1 = o1.stringValue.getBytes(charset) [0];
                    short b2 = o2.stringValue.getBytes(charset) [0];
                    return Utils.compare(b1, b2);
                }
            });

            // Enforce sorted invariant, using the first byte in charset.
            byte[] keys = new byte[vals.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = vals[i].stringValue.getBytes(charset) [0];
            }
            rv[e.ordinal()] = new ByteMap<SmhRespReq>(keys, vals) {

                // Any byte without an entry is reported as an illegal smh_resp_req. A negative
                // byte is sign-extended, so (byte)0xF1 prints as 0xfffffffffffffff1.
                public SmhRespReq defaultValue(byte key) {
                    String s = "smh_resp_req=0x" + Long.toHexString(key);
                    throw new ProtocolException.IllegalFieldValue(s);
                }

            };
        }
        return rv;
    }
    
    /**
     * Enabled by the system property "<this class name>.debug".
     */
    private final static boolean debug = Boolean.getBoolean(MessageApiEncoding.class.getName() + ".debug");

    /** alphabeticSegmentTypes are sorted to their name. */
    private final static SegmentType[] alphabeticSegmentTypes = SegmentType.values();
    
    static {
        // Sort segment types by name.
        Arrays.sort(alphabeticSegmentTypes, new Comparator<SegmentType>() {
            @Override
            public int compare(SegmentType o1, SegmentType o2) {
                    return o1.name().compareTo(o2.name());
            }
        });
    }

    /** LongMap{Identifier.getLong(encoding.charset), Segment}. */
    private final LongMap<Segment> segments;
    public final MessageAPI api;
    public final Encoding encoding;
    private final long messageAPIVersion;

    final int minimumSegmentLength;

    /** Map of the smh_resp_req byte to {@link SmhRespReq} for this encoding. */
    private final ByteMap<SmhRespReq> responseRequired;

    /** Field smh_resp_req. */
    public final Field smh_resp_req;
    
    /** Field smh_multi_org_name. */
    public final Field smh_multi_org_name;

    /** Field named by {@link SystemProperty#TRANSACTION_ID_FIELD}. */
    public final Field transactionIdentityField;
     
    /** Factory for segment byte arrays, one per encoding. */
    public final ByteArrayFactory segmentFactory = new ByteArrayFactory();
    
    /**
     * Create the a structure that uses a MessageAPI in a particular encoding. This may be expensive.
     */
    protected MessageApiEncoding(MessageAPI api, Encoding encoding) {
        this.api = api;
        this.encoding = encoding;
        String v = api.getVersionString();
        byte[] b = v.getBytes(encoding.charset);
        // Needs the encoded version to be at least 8 bytes. The normalized "dd.dd.dd" form has
        // exactly 8 characters.
        messageAPIVersion = Bytes.getLong(b, 0);
        
        // Segments sorted by type name, mapped by their encoded identifier.
        Segment[] segs = constructSegments();
        segments = constructSegmentsMap(segs);
        
        // MessageAPI always adds YYY and ZZZ, so segs is never empty and the result is never
        // Integer.MAX_VALUE.
        minimumSegmentLength = getMinimumSegmentLength(segs);

        // Look up the response-required map for this encoding.
        responseRequired = responseRequiredMapsByEncoding[encoding.ordinal()];
        
        // getField throws if the API lacks any of these fields, so every API used here must define
        // all three.
        smh_resp_req = api.getField("smh_resp_req");
        smh_multi_org_name = api.getField("smh_multi_org_name");
        transactionIdentityField = api.getField(SystemProperty.TRANSACTION_ID_FIELD.value);
        
        // The configured transaction id field must lie in YYY or SMH, or construction fails.
        if (!transactionIdentityField.segmentType.equals(SegmentType.YYY) &&
            !transactionIdentityField.segmentType.equals(SegmentType.SMH) )
            throw new IllegalArgumentException("Invalid transaction identity field (must be in the SMH segment): " + SystemProperty.TRANSACTION_ID_FIELD.value);
    }
    
    /** @return the sorted array of the segments of this message api. */
    private Segment[] constructSegments() {
        ArrayList<Segment> segs = new ArrayList<Segment>(SegmentType.SEGMENT_TYPE_COUNT);
        // Iterating the name-sorted types makes segs sorted by type name rather than by ordinal.
        for (SegmentType type : alphabeticSegmentTypes) {
            Segment seg = api.getSegment(type);
            if (seg != null) {
                segs.add(seg);
            }
        }
        return segs.toArray(new Segment[segs.size()]);
    }
    
    /**
     * Map identifier to segment. Note the charset is in the closure.
     * @param segs the segments to map
     */
    private LongMap<Segment> constructSegmentsMap(Segment[] segs) {
        // The key is the first 8 bytes of the identifier in this encoding's charset, the same
        // bytes peekSegment reads from the stream. Identifiers must therefore differ within those
        // 8 encoded bytes.
        LongMap.Function<Segment> fn = new LongMap.Function<Segment>() {
                public long getLongValue(Segment seg) {
                    String id = seg.getIdentifier();
                    byte[] bytes = id.getBytes(encoding.charset);
                    return Bytes.getLong(bytes, 0);
                }
            };
        if (debug) {
            for (Segment seg : segs) {
                String id = seg.getIdentifier();
                byte[] bytes = id.getBytes(encoding.charset);
                System.out.println(toString() + seg.type + " " + id + " " + Utils.toHex(bytes) + " " + fn.getLongValue(seg));
            }
        }
        return new LongMap<Segment>(segs, fn);
    }

    @Override
    public String toString() {
        return api + "-" + encoding;
    }
    
    private int getMinimumSegmentLength(Segment[] segs) {
        int min = Integer.MAX_VALUE;
        for (Segment seg : segs)
            min = Math.min(min, seg.getInvariantLength());
        return min;
    }

    @Override
    public int compareTo(MessageApiEncoding o) {
        // Only the encoded version takes part; the encoding itself does not. The same API in two
        // encodings with identical version bytes compares equal.
        return Utils.compare(messageAPIVersion, o.messageAPIVersion);
    }
    
    /**
     * Peek to segment.
     * @param ch the stream to peek into.
     * @param offset where segmentId starts.
     * @return the segment whose identifier is found in the stream at offset.
     * @throws IOException on read errors
     */
    public Segment peekSegment(InputStream ch, int offset) throws IOException {
        // Reads the 8 id bytes at offset without consuming them. An unknown id throws rather than
        // returning null.
        long segId = InputStreamUtils.peekLong(ch, offset);
        Segment rv = segments.get(segId);
        if (rv != null) 
            return rv;
        throw new NoSuchSegmentException(this, segId);
    }
    
    /** 
     * @return whether smh_resp_req of txn is other than {@link SmhRespReq#NONE}.
     */
    public boolean responseRequired(Transaction txn) {
        byte b = smh_resp_req.getByte(txn);
        SmhRespReq rr = responseRequired.get(b);
        // Enum constants are singletons, so identity comparison is enough.
        return rr != SmhRespReq.NONE;
    }


    /** Returns the default API and ENCODING. */
    public static MessageApiEncoding getDefault() {
        return MessageApiEncodingFactory.getDefault().get(MessageAPI.getDefault(), Encoding.DEFAULT);
    }
    
}
