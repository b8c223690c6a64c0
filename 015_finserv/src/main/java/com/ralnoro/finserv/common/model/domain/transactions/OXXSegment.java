package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;

/**
 * A Segment carrying OXX metadata. Map keys go through Segment.put and are upper-cased.
 */
public final class OXXSegment extends Segment {

    private String oxxSegIdVersion;
    private Integer oxxBuildNum;
    /** Encoding is is a String. It can be obtained in an ENUM format with getEncodingEnum(). */
    private String encoding;

    // For internal use only.
    private String oxxId;
    private byte[] encodedBytes;

    private static final long serialVersionUID = 6598480807744981141L;

    public OXXSegment() {
        // Creates a segment with no parent transaction.
        this(null);
    }

    /**
     * Adds this segment to the given parent transaction, if any.
     *
     * @param parent
     */
    public OXXSegment(Transaction parent) {
        // The implicit super() is Segment(), which passes null, so this segment is registered only
        // as an OXX segment, never as a fixed one.
        if (parent != null) {
            parent.addOXXSegment(this);
        }
    }

    public String getOxxSegIdVersion() {
        return oxxSegIdVersion;
    }

    public void setOxxSegIdVersion(String oxxSegIdVersion) {
        this.oxxSegIdVersion = oxxSegIdVersion;
    }

    public Integer getOxxBuildNum() {
        return oxxBuildNum;
    }

    public void setOxxBuildNum(Integer oxxBuildNum) {
        this.oxxBuildNum = oxxBuildNum;
    }

    public Encoding getEncodingEnum() {
        if (encoding != null) {
            // A null encoding gives null without a lookup.
            return Encoding.withLabel(encoding);
        }
        return null;
    }

    public String getEncoding() {
        return encoding;
    }
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    // Internal use only.
    protected String getOxxId() {
        return oxxId;
    }

    // internal use only.
    protected void setOxxId(String oxxId) {
        this.oxxId = oxxId;
    }

    // Internal use only.
    protected byte[] getEncodedBytes() {
        return encodedBytes;
    }
    // Internal use only.
    protected void setEncodedBytes(byte[] encodedBytes) {
        // The array reference is stored as given, with no copy.
        this.encodedBytes = encodedBytes;
    }

    @Override
    public String toString() {
        // super.toString() appends the map entries.
        return "OXXSegment [oxxSegIdVersion=" + oxxSegIdVersion +
                ", oxxBuildNum=" + oxxBuildNum + ", encoding=" + encoding + "] - map" + super.toString();
    }
}
