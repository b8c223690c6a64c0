package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;

/**
 * Maps to 'vxx' Segment and has 'map' segment also. vXX means that vs can be v, v2, v3 etc...
 * 
 */
public final class VXXSegment extends Segment {

  private String vxxSegIdVersion; // first 2 digits includes the letter. ie v25 or p1...

  private Integer vxxBuildNum;

  private String encoding; // a free form String; see getEncodingEnum() for the typed form

  private String vxxUVRId;

  private byte[] encodedBytes;

  private static final long serialVersionUID = 6598480807744981141L;

  /**
   * The no-arg form leaves the segment attached to no transaction.
   */
  public VXXSegment() {
    this(null);
  }

  /**
   * @param parent entity in the aggregation having a {{#crossLink "Segment"}}{{/crossLink}} association.
   */
  public VXXSegment(final Transaction parent) {
    // bi-directional aggregation.
    if (parent != null) {
      // Registers this segment with the parent so the aggregation can be navigated both ways.
      // Doing it here means a segment created with a parent is never left out of it.
      parent.addVXXSegment(this);
    }
  }
  
    /**
     * Version of Segment
     */
    public String getVxxSegIdVersion() {
        return vxxSegIdVersion;
    }

    public void setVxxSegIdVersion(final String vxxSegIdVersion) {
        this.vxxSegIdVersion = vxxSegIdVersion;
    }

    public Integer getVxxBuildNum() {
        return vxxBuildNum;
    }

    public void setVxxBuildNum(final Integer vxxBuildNum) {
        this.vxxBuildNum = vxxBuildNum;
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
    
    /**
     * Encoding label
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /**
     * The class is final, so these protected accessors are reachable only within this package.
     */
    protected String getVxxUVRId() {
        return vxxUVRId;
    }

    protected void setVxxUVRId(final String vxxUVRId) {
        this.vxxUVRId = vxxUVRId;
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
    builder.append("VXXSegment [vxxSegIdVersion=");
    builder.append(vxxSegIdVersion);
    builder.append(", vxxBuildNum=");
    builder.append(vxxBuildNum);
    builder.append(", encoding=");
    builder.append(encoding);
    // The superclass output follows the "- map" marker.
    builder.append("] - map");
    builder.append(super.toString());
    return builder.toString();
  }
}
