package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;

/**
 * A Segment carrying IXX metadata. Map keys go through Segment.put and are upper-cased.
 */
public final class IXXSegment extends Segment {

    private String ixxSegIdVersion;
    private Integer ixxBuildNum;
    /** Encoding is is a String. It can be obtained in an ENUM format with getEncodingEnum(). */
    private String encoding;

    // For internal use only.
    private String ixxId;
    private byte[] encodedBytes;

    private static final long serialVersionUID = 6598480807744981141L;

    public IXXSegment() {
        // Creates a segment with no parent transaction.
        this(null);
    }

    /**
     * Adds this segment to the given parent transaction, if any.
     *
     * @param parent
     */
    public IXXSegment(Transaction parent) {
        // The implicit super() is Segment(), which passes null, so this segment is registered only
        // as an IXX segment, never as a fixed one.
        if (parent != null) {
            parent.addIXXSegment(this);
        }
    }

    public String getIxxSegIdVersion() {
        return ixxSegIdVersion;
    }

    public void setIxxSegIdVersion(String ixxSegIdVersion) {
        this.ixxSegIdVersion = ixxSegIdVersion;
    }

    public Integer getIxxBuildNum() {
        return ixxBuildNum;
    }

    public void setIxxBuildNum(Integer ixxBuildNum) {
        this.ixxBuildNum = ixxBuildNum;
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
    protected String getIxxId() {
        return ixxId;
    }

    // internal use only.
    protected void setIxxId(String ixxId) {
        this.ixxId = ixxId;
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
        return "IXXSegment [ixxSegIdVersion=" + ixxSegIdVersion +
                ", ixxBuildNum=" + ixxBuildNum + ", encoding=" + encoding + "] - map" + super.toString();
    }
}
