/*
 * Maps a fixed 128-byte record holding a 100-character lookup key at 8, an 8-digit variable data
 * length at 108 and a 12-character content id/version at 116. The byte-array constructors decode
 * each slice from the caller's array at offset plus the field start and hand it to a setter, which
 * stores it and re-encodes it into the inherited buffer at the same fixed position. refreshBuffer
 * replays the three setters, and the sort order and type come from the L00 entry of
 * Transaction.SEGMENT_TYPES.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

public class L00Segment extends Segment {

  public static final String ACRONYM = "L00";
  public static final String ID_VERSION = "12010000";

  /**
   * The last field ends at 116 + 12 = 128.
   */
  public static final int LENGTH = 128;

  public static final String[] FIELDS = {
    "0,8,l00_seg_id_version,$CHAR8.,$CHAR8.",
    "8,100,l00_lookup_key,$CHAR100.,$CHAR100.",
    "108,8,l00_variable_data_length,Z8.,F8.",
    "116,12,l00_content_id_version,$CHAR12.,$CHAR12."
    };

  private String lookupKey;
  private Long variableDataLength;
  private String contentIdVersion;

  public L00Segment() {
    this(Encoding.ASCII);
  }

  public L00Segment(Encoding encoding) {
    super(ID_VERSION, ACRONYM, LENGTH, encoding);
  }

  public L00Segment(byte[] buffer, Encoding encoding) {
    this(buffer, 0, encoding);
  }

  public L00Segment(byte[] buffer, int offset, Encoding encoding) {
    // The input array needs at least offset + 128 bytes; the 8 id/version bytes at offset are not
    // read.
    this(encoding);
    parseLookupKey(buffer, offset);
    parseVariableDataLength(buffer, offset);
    parseContentIdVersion(buffer, offset);
  }

  private void parseLookupKey(byte[] buffer, int offset) {
    byte[] input = new byte[100];
    System.arraycopy(buffer, 8 + offset, input, 0, 100);
    String value = InformatCHAR.parse(input, encoding);
    setLookupKey(value);
  }

  /**
   * InformatF yields a Double; null stays null, otherwise longValue() truncates, so 256.0 becomes
   * 256.
   */
  private void parseVariableDataLength(byte[] buffer, int offset) {
    byte[] input = new byte[8];
    System.arraycopy(buffer, 108 + offset, input, 0, 8);
    Double value = InformatF.parse(input, encoding);
    setVariableDataLength((value == null ? null : value.longValue()));
  }

  private void parseContentIdVersion(byte[] buffer, int offset) {
    byte[] input = new byte[12];
    System.arraycopy(buffer, 116 + offset, input, 0, 12);
    String value = InformatCHAR.parse(input, encoding);
    setContentIdVersion(value);
  }

  @Override
  protected void refreshBuffer() {
    setLookupKey(lookupKey);
    setVariableDataLength(variableDataLength);
    setContentIdVersion(contentIdVersion);
  }

  public String getLookupKey() {
    return lookupKey;
  }

  public void setLookupKey(String lookupKey) {
    this.lookupKey = lookupKey;
    byte[] value = FormatCHAR.format(getLookupKey(), 100, encoding);
    System.arraycopy(value, 0, buffer, 8, 100);
  }

  public Long getVariableDataLength() {
    return variableDataLength;
  }

  /**
   * FormatZ writes 8 bytes at 108 to 115, and the parse path reads them back through InformatF.
   */
  public void setVariableDataLength(Long variableDataLength) {
    this.variableDataLength = variableDataLength;
    byte[] value = FormatZ.format(getVariableDataLength(), 8, encoding);
    System.arraycopy(value, 0, buffer, 108, 8);
  }

  public String getContentIdVersion() {
    return contentIdVersion;
  }

  public void setContentIdVersion(String contentIdVersion) {
    this.contentIdVersion = contentIdVersion;
    byte[] value = FormatCHAR.format(getContentIdVersion(), 12, encoding);
    System.arraycopy(value, 0, buffer, 116, 12);
  }

  @Override
  protected int getSortOrder() {
    return Transaction.SEGMENT_TYPES.L00.getIndex();
  }

  @Override
  public Transaction.SEGMENT_TYPES getSegmentType() {
    return Transaction.SEGMENT_TYPES.L00;
  }
}
