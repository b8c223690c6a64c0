package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

/**
 * L03Segment holds a lookup key, a variable data length and a content ID version in a fixed-length record.
 */
public class L03Segment extends Segment {

  /** The segment ID version for this <code>L03Segment</code> (12010300). */
  public static final String ID_VERSION = "12010300";

  /** The segment length for this <code>L03Segment</code> (128 bytes). */
  public static final int LENGTH = 128;

  /** The field layout of this <code>L03Segment</code>. */
  public static final String[] FIELDS = new String[] {
      "0,8,l03_seg_id_version,$CHAR8.,$CHAR8.",
      "8,100,l03_lookup_key,$CHAR100.,$CHAR100.",
      "108,8,l03_variable_data_length,Z8.,F8.",
      "116,12,l03_content_id_version,$CHAR12.,$CHAR12.",
  };

  /** The acronym for this <code>L03Segment</code> (L03). */
  public static final String ACRONYM = "L03";

  /* An in-memory copy of the lookup key. */
  private String lookupKey;

  /* An in-memory copy of the variable data length. */
  private Long variableDataLength;

  /* An in-memory copy of the content ID version. */
  private String contentIdVersion;

  /**
   * Constructs a new, empty, <code>L03Segment</code> instance.
   */
  public L03Segment() {
    // Every in-memory field starts out null until a setter or the parsing constructor fills it.
    this(Encoding.ASCII);
  }

  /**
   * Constructs a new, empty, <code>L03Segment</code> instance with the specified encoding style.
   *
   * @param encoding <code>Encoding</code>
   */
  public L03Segment(Encoding encoding) {
    super(ID_VERSION, ACRONYM, LENGTH, encoding);
  }

  /**
   * Constructs a new, populated, <code>L03Segment</code> instance based upon the provided byte array using the
   * specified encoding style.
   *
   * @param input a <code>byte</code> array to create a parsed segment from
   * @param encoding an <code>Encoding</code> style, determines how the byte buffer is to be interpreted
   */
  public L03Segment(byte[] input, Encoding encoding) {
    this(input, 0, encoding);
  }

  /**
   * Constructs a new, populated, <code>L03Segment</code> instance based upon the provided array of bytes at the
   * specified offset using the specified encoding style.
   *
   * @param input a byte array to create the parsed segment from
   * @param offset an integer indicating from what offset the buffer should be read
   * @param encoding an <code>Encoding</code> style, determines how the byte buffer is to be interpreted
   */
  public L03Segment(byte[] input, int offset, Encoding encoding) {
    // This must run first, because the setters called below write into this.buffer and read
    // this.encoding.
    this(encoding);

    // Each field is read at a fixed position relative to offset, so input needs at least offset +
    // 128 bytes; a shorter array makes System.arraycopy throw IndexOutOfBoundsException. The first
    // 8 bytes, the segment ID version, are not read here.
    this.parseLookupKey(input, offset);
    this.parseVariableDataLength(input, offset);
    this.parseContentIdVersion(input, offset);
  }

  /* Parses the lookup key from the input buffer. */
  private void parseLookupKey(byte[] input, int offset) {
    byte[] buffer = new byte[100];

    // The lookup key occupies bytes 8 to 107, right after the 8-byte ID version; with offset 256
    // it is copied from input[264..363].
    System.arraycopy(input, 8 + offset, buffer, 0, buffer.length);
    String value = InformatCHAR.parse(buffer, this.encoding);
    this.setLookupKey(value);
  }

  /* Parses the variable data length from the input buffer. */
  private void parseVariableDataLength(byte[] input, int offset) {
    byte[] buffer = new byte[8];

    System.arraycopy(input, 108 + offset, buffer, 0, buffer.length);
    Double value = InformatF.parse(buffer, this.encoding);
    // A null parse result stays null rather than becoming zero; otherwise longValue() drops any
    // fraction toward zero, so 12.9 becomes 12.
    this.setVariableDataLength(value == null ? null : Long.valueOf(value.longValue()));
  }

  /* Parses the content ID version from the input buffer. */
  private void parseContentIdVersion(byte[] input, int offset) {
    byte[] buffer = new byte[12];

    System.arraycopy(input, 116 + offset, buffer, 0, buffer.length);
    String value = InformatCHAR.parse(buffer, this.encoding);
    this.setContentIdVersion(value);
  }

  /* Updates the internal buffer with all local values. */
  @Override
  protected void refreshBuffer() {
    // Each setter is replayed to rewrite its field's bytes from the in-memory value. The byte
    // ranges do not overlap, so the order of these calls does not matter.
    this.setLookupKey(this.lookupKey);
    this.setVariableDataLength(this.variableDataLength);
    this.setContentIdVersion(this.contentIdVersion);
  }

  /**
   * Returns the lookup key.
   *
   * @return lookup key as String
   */
  public String getLookupKey() {
    return this.lookupKey;
  }

  /**
   * Updates the lookup key.
   *
   * @param lookupKey String value for lookup key
   */
  public void setLookupKey(String lookupKey) {
    this.lookupKey = lookupKey;
    // Exactly 100 bytes are copied, so the formatted result must be at least that long or the copy
    // throws.
    byte[] buffer = FormatCHAR.format(this.getLookupKey(), 100, this.encoding);
    // Destination offset 8 and length 100 must match the lookup key entry in FIELDS and the
    // position parseLookupKey reads from.
    System.arraycopy(buffer, 0, this.buffer, 8, 100);
  }

  /**
   * Returns the variable data length.
   *
   * @return variable data length as Long
   */
  public Long getVariableDataLength() {
    return this.variableDataLength;
  }

  /**
   * Updates the variable data length.
   *
   * @see #getVariableDataLength()
   *
   * @param variableDataLength a Long (or null)
   */
  public void setVariableDataLength(Long variableDataLength) {
    this.variableDataLength = variableDataLength;
    byte[] buffer = FormatZ.format(this.getVariableDataLength(), 8, this.encoding);
    // The value goes to bytes 108 to 115 (8 + 100), and FormatZ must return at least 8 bytes for
    // this copy.
    System.arraycopy(buffer, 0, this.buffer, 108, 8);
  }

  /**
   * Returns the content ID version.
   *
   * @return content ID version as String
   */
  public String getContentIdVersion() {
    return this.contentIdVersion;
  }

  /**
   * Updates the content ID version.
   *
   * @param contentIdVersion String content ID version
   */
  public void setContentIdVersion(String contentIdVersion) {
    this.contentIdVersion = contentIdVersion;
    byte[] buffer = FormatCHAR.format(this.getContentIdVersion(), 12, this.encoding);
    // Bytes 116 to 127 end exactly at LENGTH (116 + 12 = 128), so this is the last field in the
    // record.
    System.arraycopy(buffer, 0, this.buffer, 116, 12);
  }

  /**
   * Returns the sort order of the <code>L03Segment</code>.
   *
   * @see Transaction.SEGMENT_TYPES#L03
   */
  @Override
  protected int getSortOrder() {
    // Ordering within a transaction comes from the enum index, not from ID_VERSION.
    return Transaction.SEGMENT_TYPES.L03.getIndex();
  }

  /**
   * Returns the segment type for this <code>L03Segment</code> (L03).
   */
  @Override
  public Transaction.SEGMENT_TYPES getSegmentType() {
    return Transaction.SEGMENT_TYPES.L03;
  }

}
