package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;

/**
 * Maps to 'yxx' Segment and has 'map' segment also. yXX means that ys can be y, y2, y3 etc...
 * 
 */
public final class YXXSegment extends Segment {

    private String yxxSegIdVersion; // first 2 digits includes the letter. ie y25 or y1...

    private Integer yxxBuildNum;

    // a free form String; see getEncodingEnum() for the typed form
    private String encoding;

    private String yxxId;

    private byte[] encodedBytes;

    private static final long serialVersionUID = 6598480807744981141L;

    public YXXSegment() {
        this(null);
    }

    /**
     * @param parent entity in the aggregation having a {{#crossLink "Segment"}}{{/crossLink}} association.
     */
    public YXXSegment(final Transaction parent) {
    }

    public String getYxxSegIdVersion() {
        return yxxSegIdVersion;
    }

    /**
     * The value is stored in yxxSegIdVersion despite the parameter name.
     */
    public void setYxxSegIdVersion(final String vxxSegIdVersion) {
        this.yxxSegIdVersion = vxxSegIdVersion;
    }

    public Integer getYxxBuildNum() {
        return yxxBuildNum;
    }

    /**
     * The value is stored in yxxBuildNum despite the parameter name.
     */
    public void setYxxBuildNum(final Integer vxxBuildNum) {
        this.yxxBuildNum = vxxBuildNum;
    }

    /**
     * Resolved from the label on every call. Returns null when no label is set.
     */
    public Encoding getEncodingEnum() {
        if (encoding != null) {
            return Encoding.withLabel(encoding);
        }
        return null;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /**
     * The class is final, so these protected accessors are reachable only within this package.
     */
    protected String getYxxId() {
        return yxxId;
    }

    protected void setYxxId(final String vxxUVRId) {
        this.yxxId = vxxUVRId;
    }

    /**
     * This is the encoded segment data.
     */
    protected byte[] getEncodedBytes() {
        return encodedBytes;
    }

    protected void setEncodedBytes(final byte[] encodedBytes) {
        this.encodedBytes = encodedBytes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("YXXSegment [yxxSegIdVersion=");
        builder.append(yxxSegIdVersion);
        builder.append(", yxxBuildNum=");
        builder.append(yxxBuildNum);
        builder.append(", encoding=");
        builder.append(encoding);
        builder.append("] - map");
        // The superclass output follows the "- map" marker.
        builder.append(super.toString());
        return builder.toString();
    }
}
