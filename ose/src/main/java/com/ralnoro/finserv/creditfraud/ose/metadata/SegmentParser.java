package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.BinaryUtil;
import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;

import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * <pre>
 * A parser for OSE Segment Content.
 * 
 * each instance describes a single segment within
 * a message being parsed. this class "wraps" a seg as a
 * byte[] with an offset and uses the metadata from the enclosed
 * SegmentDefinition instance to provide field-level access
 * (get/set of field value) semantics based on the metadata.
 * 
 * a SegmentParser instance may be for a Base segment, a
 * co-segment, a versioned segment, or a stub segment. 
 * </pre>
 */
public class SegmentParser extends BaseParser {

  private static final Logger log = Logger.getLogger(SegmentParser.class);

  // For Convert Time, Display, MMDDYY8, or yymmdd8 Fields
  private final DateFormat TIME11_2 = new SimpleDateFormat(Constants.strTIME11_2);
  private final DateFormat TIME8 = new SimpleDateFormat(Constants.strTIME8);
  private final DateFormat MMDDYY8 = new SimpleDateFormat(Constants.strMMDDYY8);
  private final DateFormat YYMMDD8 = new SimpleDateFormat(Constants.strYYMMDD8);
  /**
   * The date and number formats hold mutable parse state, so each parser has its own copies rather
   * than static ones.
   */
  private final DecimalFormat FORMAT_Z13_2 = new DecimalFormat(Constants.strFORMAT_Z13_2);


  /** the difference between 1970 and 1960 in milliseconds. */
  private static long MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970 = 315619200000L;

  /** the segment metadata. */
  private final SegmentDefinition def;

  /**
   * Default factory method for allocating a new SegmentParser based on metadata
   * and length.
   * 
   * @param segDef
   * @param org
   * @return a fully constructed SegmentParser
   * @throws OseCodedException
   */
  public static SegmentParser allocateSegment(OseErrorContextInterface errorContext, final SegmentDefinition segDef,
      MultiOrgDefinition org, Charset encoding, boolean trace) throws OseCodedException {
    // A null org means orgid 0.
    int orgid = 0;
    if (org != null) orgid = org.getId();
    return allocateSegment(errorContext, segDef, orgid, encoding, trace);
  }

  /**
   * Constructs a SegmentParser instance for given segment definition.
   * 
   * @param segDef the segment metadata
   * @param orgid orgid to use for setting.
   * @return a newly constructed SegmentParser.
   * 
   * @throws OseCodedException
   */
  public static SegmentParser allocateSegment(OseErrorContextInterface errorContext, final SegmentDefinition segDef, int orgid,
      Charset encoding, boolean trace) throws OseCodedException {
    return allocateSegment(errorContext, segDef, orgid, segDef.getLength(), encoding, trace);
  }

  /**
   * Constructs a SegmentParser for a new segment based on segDef with the specified length.
   * 
   * @param segDef the segment metadata
   * @param orgid orgid to use for setting.
   * @param length number of valid bytes
   * @return a newly constructed SegmentParser.
   * @throws OseCodedException
   */
  private static SegmentParser allocateSegment(OseErrorContextInterface errorContext, final SegmentDefinition segDef, int orgid,
      int length, Charset encoding, boolean trace) throws OseCodedException {

    // The new buffer starts as all spaces in the target encoding, so unset character fields read
    // as blanks and unset date fields read as null.
    byte[] newSeg = ByteUtils.createAndFillByteBuffer(length, " ", encoding);

    SegmentParser p = new SegmentParser(errorContext, segDef, newSeg, 0, length, encoding);
    if (trace) p.continueTracingInstance();
    if (trace) {
      final StringBuilder sb = new StringBuilder();
      sb.append(toStringNameVal("len", length));
      sb.append(toString(segDef));
      traceAcronym("   alloc seg ", segDef.getAcronym(), sb.toString());
    }

    // The orgid is set first. The seg_id_version is then written into the first 8 bytes of the
    // fresh buffer.
    p.setOrgId(orgid);

    String segIdVers = segDef.getSegIdVersion();
    p.setSegIdVersion(segIdVers);


    // Only variable-length segments have a vseg. Its data length is initialised after the buffer
    // and seg id are in place.
    if (segDef.isVariableLengthSegment()) {
      p.vseg.setVariableDataLength();
    }

    return p;
  }

  /**
   * creates a stub segment.
   * 
   * @return the stub segment
   * @throws OseCodedException
   */
  public static SegmentParser allocateSegmentStub(OseErrorContextInterface errorContext, TransactionMetadata meta, int org,
      String acronym, Charset encoding, boolean traceIt) throws OseCodedException {
    SegmentDefinition seg = meta.findSegByAcronym(acronym);
    if (seg == null) throw new OseCodedException("5357", "0005", acronym);
    if (!seg.isStub()) throw new OseCodedException("5356", "0005", seg.toString());
    SegmentParser sp = allocateSegment(errorContext, seg, org, encoding, traceIt);
    if (traceIt) sp.continueTracingInstance();

    // Marks the segment as a stub through its signature version. The call is ignored if the
    // definition is not versioned.
    sp.setMehSignatureVersion("STUB");

    return sp;
  }



  /** atomic reference to the encapsulated byte data values. */
  private final AtomicReference<byte[]> scope = new AtomicReference<byte[]>();

  /**
   * atomic reference to the current offset of this segment in encapsulated byte array. initially zero but
   * may be modified during processing to be some other value. See {@link SegmentParser#scope} for more.
   **/
  private final AtomicInteger offset = new AtomicInteger(0);

  /** atomic reference to the length of this segment in bytes. **/
  private final AtomicInteger length = new AtomicInteger(0);

  /** the encoding of the buffer that holds the segment. */
  private final Charset encoding;

  /** the current MEH info (or null if not a variable length segment). */
  private final VariableSegmentParser vseg;

  /**
   * if mixed orgids in a transaction.. each segment gets its orgid multi-org
   * messages. for single org messages all segs take the orgid from the
   * enclosing TransactionParser.
   **/
  private int myOrgId = -1;

  private int myHashBucket = -1;

  private String keyval;

  public SegmentParser(OseErrorContextInterface errorContext, SegmentDefinition segDef, byte[] segBytes, int scopeOffset,
      int len, Charset enc) {
    super(errorContext);
    def = segDef;
    scope.set(segBytes);
    offset.set(scopeOffset);
    encoding = enc;
    length.set(len);
    // vseg is non-null exactly when the definition is variable length. The MEH accessors below
    // fall back to false, "" or null when it is absent.
    if (segDef.isVariableLengthSegment()) {
      vseg = new VariableSegmentParser(this, segDef.getSegIdVersion());
    } else {
      vseg = null;
    }
  }

  /**
   * builds a description of the Segment's field metadata.
   * 
   * @param filter
   * @param apiOnly
   * @return the description
   */
  public StringBuilder dumpFieldMetadata(String filter, boolean apiOnly) {
    StringBuilder sb = new StringBuilder();
    FieldDefinition fld = null;
    int count = 0;
    Iterator<FieldDefinition> fieldIter = def.getFieldIterator();
    while (fieldIter.hasNext()) {
      fld = fieldIter.next();
      sb.append("FIELD#" + count++ + " name= " + fld.getName());
      sb.append(" metadata " + fld.toString());
    }
    return sb;
  }

  /**
   * builds a description of the Segment's non-null Field Values.
   * 
   * @param f Filter
   * @param apiOnly boolean
   * @return the description
   */
  public StringBuilder dumpFieldValues(String f, boolean apiOnly) {
    StringBuilder sb = new StringBuilder();
    Object val;
    FieldDefinition fld = null;

    Iterator<FieldDefinition> fieldIter = def.getFieldIterator();
    while (fieldIter.hasNext()) {
      fld = fieldIter.next();
      val = null;
      try {
        // A field that fails to decode is logged at trace level and left out, as are null values.
        val = getFieldValue(fld);
      } catch (OseCodedException e) {
        log.trace(e);
      }
      if (val != null) {
        sb.append(toStringNameVal(fld, val.toString().trim()));
      }
    }
    return sb;
  }


  /**
   * readonly property.
   * 
   * @return this.def.getAcronym();
   */
  public String getAcronym() {
    return def.getAcronym();
  }


  public SegmentDefinition getDef() {
    return this.def;
  }

  /**
   * readonly access to currently set encoding property.
   * 
   * @return encoding
   */
  public Charset getEncoding() {
    return encoding;
  }


  /**
   * Translate the byte buffer (i.e. the current state of this segment) for the field into either an instance of
   * Integer, Long, Date or String depending on the FMT,LEN in the metadata for the field.
   * 
   * @param f the Field we need a value for
   * @return value of Field f
   * @throws OseCodedException
   */
  public synchronized Object getFieldValue(FieldDefinition f) throws OseCodedException {
    return _getFieldValue(f);
  }

  /**
   * the implementation behind {@link #getFieldValue(FieldDefinition)}.
   * 
   * @param f
   * @return value of Field f
   * @throws OseCodedException
   */
  public synchronized Object _getFieldValue(FieldDefinition f) throws OseCodedException {
    Object oValue = null;

    if (log.isTraceEnabled()) traceAcronym(" get fld val ", f.getSegAcronym(), toString(f));

    final byte[] bValue = new byte[f.getLength()];

    // The field is read at segment offset plus field start. A field reaching past the buffer
    // throws IndexOutOfBoundsException.
    System.arraycopy(getScope(), getOffset(f), bValue, 0, f.getLength());

    // a blank Date/Time/Datetime field has no value
    boolean isBlank = ByteUtils.isByteBufferBlank(bValue, encoding);
    // Only date, time and datetime fields treat an all-blank field as null. Other kinds decode the
    // blank bytes as they are.
    if (isBlank && (f.isDate() || f.isDateTime() || f.isTime())) {
      return null;
    } else if (f.isNumeric()) {
      // The binary numeric type is chosen only by field length: 4 gives Integer, 8 gives Long, 2
      // gives a sign-extended Integer. Any other length throws 5351.
      if (f.getLength() == 4) {
        oValue = new Integer(BinaryUtil.toInt(bValue));
      } else if (f.getLength() == 8) {
        oValue = new Long(BinaryUtil.toLong(bValue));
      } else if (f.getLength() == 2) {
        // best guess is this is the "int" case
        oValue = new Integer(BinaryUtil.toShort(bValue));
      } else {
        throw new OseCodedException("5351", "0002", f.toString());
      }
    } else if (f.isDateTime()) {
      if (f.getFormat().trim().equalsIgnoreCase("z13.2")) {
        String datetime = new String(bValue, encoding);
        Number num = null;
        try {
          // Parsing with a ParsePosition does not throw ParseException. Unparseable text gives a
          // null Number, which the check below turns into a null value.
          num = FORMAT_Z13_2.parse(datetime, new ParsePosition(0));
        } catch (java.lang.NumberFormatException nfe) {
          if (SystemContext.getCountAllErrors()) {
            throttleException(log, nfe, "9203", "0002",
                toStringNameVal(f, datetime), false);
          }
        } catch (java.lang.ArrayIndexOutOfBoundsException nfe) {
          if (SystemContext.getCountAllErrors()) {
            throttleException(log, nfe, "9203", "0002",
                toStringNameVal(f, datetime), false);
          }
        }

        if (num == null) return null;
        // The text holds seconds counted from 1960, so it is scaled to milliseconds and shifted to
        // the Java epoch. For example, 315619200 seconds gives 315619200000 ms, and minus the
        // constant (3653 days of 86,400,000 ms) that is 0.
        double dnum = num.doubleValue();
        // convert seconds to milliseconds
        dnum = dnum * 1000;
        // and adjust the Ose (1960-based) Time
        dnum = ((dnum) - MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970);
        oValue = new Date((long) (dnum));


      } else {
        long datetime = ((BinaryUtil.toLong(bValue) / 1000L) - MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970);
        oValue = new Date(datetime);
      }
    } else if (f.isDate() || f.isTime()) {
      String strVal = null;
      strVal = new String(bValue, encoding);
      strVal = strVal.trim();
      String informat = f.getInformat();
      try {
        // Reads dispatch on the informat prefix. An informat matching none of these returns null,
        // and a parse failure is counted only when all errors are counted.
        if (informat.startsWith("time11.2")) {
          oValue = TIME11_2.parse(strVal);
        } else if (informat.startsWith("time8")) {
          oValue = TIME8.parse(strVal);
        } else if (informat.startsWith("MMDDYY8")) {
          oValue = MMDDYY8.parse(strVal);
        } else if (informat.startsWith("YYMMDD8")) {
          oValue = YYMMDD8.parse(strVal);
        }
      } catch (ParseException e) {
        if (SystemContext.getCountAllErrors()) throttleException(log, e, "9203",
            "0002", toStringNameVal(f, strVal));
      }
    } else {
      oValue = new String(bValue, encoding);
    }


    if (log.isTraceEnabled()) {
      ByteUtils.infoAsHexDump(bValue, 0, bValue.length, log, encoding);
    }

    return oValue;
  }


  /**
   * Gets the field value if it is a String.
   * 
   * @param flddef the field to get the value of.
   * @return the String value, or null if the value is null or not a String
   * @throws OseCodedException
   */
  public String getFieldValueAsString(FieldDefinition flddef) throws OseCodedException {

    Object val = getFieldValue(flddef);
    if (val == null) return null;
    // Non-String values such as Integer or Date give null here, not their text.
    if (String.class.isInstance(val)) return (String) val;

    return null;
  }

  /**
   * Translate the byte buffer (i.e. the current state of this segment) for the named field into either an
   * instance of Integer, Long, Date or String ... as per the FMT,LEN in the metadata for the matching field.
   * 
   * @param fieldName the name of field to get.
   * @return value of the named field
   * @throws FieldNotFoundException
   * 
   * @throws OseCodedException
   */
  public Object getFieldValue(String fieldName) throws FieldNotFoundException, OseCodedException {
    // The name is trimmed here. setFieldBytes(String, byte[]), setFieldValueBlank and
    // setFieldValueZero pass it untrimmed.
    FieldDefinition f = def.getField(fieldName.trim());
    if (f == null) {
      throw new FieldNotFoundException("0002", fieldName);
    }
    return getFieldValue(f);
  }

  /**
   * Returns number of valid bytes in internal byte buffer. this is <= than the
   * associated scope.length. the most common implementation of a segment
   * parser is for "fixed-length" segments so the value returned by this method
   * is typically the same as scope.length. However, if the meta data for this
   * segement indicates it is "variable-length" (or a "stub" segment)
   * then the buffer may be larger than this seglen, which is the valid
   * length as opposed to the allocated length.
   * 
   * @return seglen
   */
  public int getDataBufferLength() {
    return length.get();
  }


  /**
   * the length the segment is truncated to, or zero if not truncated.
   */
  public AtomicInteger truncateTo = new AtomicInteger(0);

  /**
   * computes the length for truncating any trailing binary-values from the segment parser scope buffer.
   * sets the truncateTo property with the calculated segment length.
   * 
   * @return the number of bytes truncated, or zero
   * @throws OseCodedException
   */
  public int truncateDataBufferLengthIfNecessary() throws OseCodedException {
    if (!isCQV() && !isZ00Segment()) return 0;

    final int len = length.get();
    int segfldlen = -1;

    final VariableSegmentParser vsp = getVariableSegmentParser();

    // Only CQV and Z00 segments are ever truncated. For a CQV, the kept length is stub plus
    // variable data. For example, stub 40, data 100 and length 200 give truncateTo 140 and a
    // return of 60.
    if (isCQV()) {
      // for the CQV variable cq data field the
      // truncate value is computed as the CQ stub len + variable data len.
      segfldlen = vsp.getVariableDataLength() + getStubLength();

    } else {
      // the Zxx segment: the co-segment is determined from the sigver
      final String cver = vsp.getMehSignatureVersion();
      // With an empty signature version segfldlen stays -1, and with no matching co-segment the
      // method returns 0. In both cases nothing is truncated.
      if (!StringUtil.isEmpty(cver)) {
        SegmentDefinition segdef = def.getCoSegment(cver);
        if (segdef == null) return 0;
        segfldlen = segdef.getLength();

        if (this.isTraceInstance()) {
          traceAcronym("found verseg ", getAcronym(), segdef.toString());
          traceAcronym("   found for ", getAcronym(), def.toString());
        }
      }
    }

    // Truncation only shrinks. A computed length equal to or above the current length leaves
    // truncateTo as it is and returns 0.
    if (segfldlen > -1 && segfldlen < len) {
      final int trunc = len - segfldlen;
      if (this.isTraceInstance()) {
        StringBuilder sb = new StringBuilder();
        sb.append(toStringNameVal("trunc bytes", trunc));
        sb.append(" ");
        sb.append(def.toString());
        traceAcronym("   trunc seg ", getAcronym(), sb.toString());
      }

      getVariableSegmentParser().getStats().isSegTruncated.set(trunc);
      // From now on getLength reports this value, while getDataBufferLength still reports the
      // untruncated length.
      truncateTo.set(segfldlen);
      return trunc;
    }
    return 0;
  }

  /**
   * the length of the segment, or the truncated length if one is set.
   * 
   * @return length
   **/
  public int getLength() {
    // Zero means "not truncated", so a truncation to length 0 can never be expressed.
    if (truncateTo.get() > 0) return truncateTo.get();

    return length.get();
  }


  /**
   * just returns the current meh key value as a String, or null if no key value
   * has been set yet.
   * 
   * @return keyval or null if one hasnt been set yet.
   * 
   * @see #setMehKeyValue(String)
   */
  public String getMehKeyValue() {
    return this.keyval;
  }

  /**
   * Field value as a String.
   * 
   * @param flddef the flddef to use when looking up the field and formatting the output
   * @return masked String value of Field f
   * @throws OseCodedException
   */

  public String getFieldValueAsStringForLog(FieldDefinition flddef) throws OseCodedException {

    if (flddef == null) return null;
    Object val = getFieldValue(flddef);
    if (val == null) return null;

    String strval = null;
    // Unlike getFieldValueAsString, any value type is converted with toString before masking.
    if (String.class.isInstance(val)) strval = (String) val;
    else strval = val.toString();

    return mask(flddef, strval);
  }

  /**
   * Convenience method for getting the value of a field by Name.
   * 
   * @param fieldName
   * @return the value or null, with default masking applied.
   * @throws FieldNotFoundException
   * @throws OseCodedException
   */
  public Object getFieldValueAsStringForLog(String fieldName) throws FieldNotFoundException, OseCodedException {
    FieldDefinition f = def.getField(fieldName.trim());
    if (f == null) {
      throw new FieldNotFoundException("0002", fieldName);
    }
    return getFieldValueAsStringForLog(f);
  }



  /**
   * provide the FldDef for whatever field is the key for this segment.
   * 
   * @return a FldDef or null
   */
  public FieldDefinition getMehKeyFieldDef() {
    return getDef().getMehKeyFieldDef();
  }

  /**
   * the hash bucket computed from the meh key value.
   * 
   * @return myHashBucket, or -1 if no key has been set
   */
  public int getMehHashValue() {
    return myHashBucket;
  }

  /**
   * if mixed org mode, gets the orgid that has been set on the segment.
   * 
   * @return myOrgId
   **/
  public int getOrgId() {
    return myOrgId;
  }

  /**
   * readonly property.
   * 
   * @return def.getMehSegIdx()
   */
  public String getMehSegIdx() {
    return def.getMehSegIdx();
  }

  /**
   * the MEH persist indicator.
   * 
   * @return vseg.isMehPersistInd(), or false if not a vseg
   * @throws OseCodedException
   */
  public boolean isMehPersistInd() throws OseCodedException {
    if (vseg != null) {
      return vseg.isMehPersistInd();
    }
    return false;
  }

  /**
   * convenience method to dig down into the meh for the delete indicator.
   * 
   * @return vseg.isMehDeleteInd(), or false if not a vseg
   * 
   * @throws OseCodedException
   */
  public boolean isMehDeleteInd() throws OseCodedException {
    if (vseg != null) {
      return vseg.isMehDeleteInd();
    }
    return false;
  }

  /**
   * the MEH persist indicator as a String.
   * 
   * @return MEH_PERSIST_IND, or an empty string if not a vseg
   * @throws OseCodedException
   */
  public String getMehPersistInd() throws OseCodedException {
    if (vseg != null) {
      return vseg.getMehPersistInd();
    }
    return "";
  }

  /**
   * signature version of a variable length segment.
   * 
   * @return the signature version, or null if not a vseg
   * @throws OseCodedException
   */
  public String getMehSignatureVersion() throws OseCodedException {
    if (vseg != null) {
      return vseg.getMehSignatureVersion();
    }
    return null;
  }

  /**
   * provide the column name for where the buffer should be stored in the RDB.
   * 
   * @return actual column name, or null if there is no meh table definition
   */
  public String getMehDataColumnName() {
    if (def.getMehTableDefinition() != null) {
      return def.getMehTableDefinition().getDatacol();
    } else {
      return null;
    }
  }

  /**
   * provide the column name for where the sig version should be stored in the RDB.
   * 
   * @return actual column name, or null if there is no meh table definition
   */
  public String getMehSigVersionColumnName() {
    if (def.getMehTableDefinition() != null) {
      return def.getMehTableDefinition().getVercol();
    } else {
      return null;
    }
  }

  /**
   * <pre>
   * readonly.
   * 
   * represents the current offset of this segment in encapsulated
   * byte array. this will initially zero but may be modified during
   * processing to be some other value. See scope for more.
   * convenience method for {@link AtomicInteger#get()}.
   * </pre>
   * 
   * @return offset
   **/
  public int getOffset() {
    return offset.get();
  }

  /**
   * gets the offset of a field in the encapsulated byte array.
   * 
   * @return segment offset plus the field's start position
   **/
  int getOffset(FieldDefinition f) {
    return getOffset() + f.getStartPosition();
  }

  public byte[] getScope() {
    return scope.get();
  }


  /**
   * get the value of the SEG_ID_VERSION field.
   * 
   * @return the seg_id_version value, or null if blank is not a String.
   * @throws OseCodedException
   */
  public String getSegIdVersion() throws OseCodedException {
    FieldDefinition f = getSEGIDVERSION();
    // The synthetic field is Character, so the value comes back as a String with any trailing
    // spaces kept.
    return (String) getFieldValue(f);
  }

  /**
   * internal dummy fld definition to represent SEG_ID_VERSION.
   * 
   * @return a ref
   */
  private FieldDefinition getSEGIDVERSION() {
    FieldDefinition segId;

    // A synthetic field covering bytes 0 to 7 as 8 characters. It is built fresh on every call and
    // is not looked up in the definition.
    segId = new FieldDefinition(this.getErrorContext(), getAcronym(), "seg_id_version", "Character", 0, 8,
        "$char8.", "$char8.");

    return segId;
  }


  /**
   * provide readonly access to the segment type for this segments metadata
   * 
   * @return type
   */
  public Constants.OseSegType getSegType() {
    return def.seginstance.getType();
  }

  /**
   * @return def.getSortOrder()
   */
  public Integer getSortOrder() {
    return def.getSortOrder();
  }

  /**
   * gets the length of a segment stub base on the metadata for this instance.
   * 
   * @return value
   */
  public int getStubLength() {
    return (int) def.getStubLength();
  }

  /**
   * gets the length of a segment alloted for the data payload.
   * 
   * @return value
   */
  public int getVariableFieldLength() {
    // This uses getLength, so a truncated segment reports a smaller payload. Zero here is what
    // isStub treats as a stub.
    return (int) (getLength() - def.getStubLength());
  }

  /**
   * the variable data of the segment without the stub.
   * 
   * @return variable field, or an empty array if not a vseg.
   * @throws OseCodedException
   */
  public byte[] getVariableFieldValue() throws OseCodedException {
    if (vseg == null) return new byte[0];
    int len = vseg.getVariableDataLength();
    return getVariableFieldValue(len);
  }

  /**
   * gets up to datalen bytes of the variable data after the stub.
   * 
   * @param datalen
   * @return value
   * @throws OseCodedException
   */
  public byte[] getVariableFieldValue(int datalen) throws OseCodedException {
    int len = datalen;
    byte[] result = new byte[0];

    if (!isVariableLengthSegment()) return result;

    if (len <= 0) return result;

    final int stublen = getStubLength();
    final int curlen = getDataBufferLength();
    // The request is clamped to the bytes available after the stub. For example, with buffer
    // length 100, stub 30 and datalen 90, only 70 bytes are returned.
    if (len > (curlen - stublen)) {
      len = (curlen - stublen);
    }

    result = new byte[len];
    System.arraycopy(getScope(), getOffset() + stublen, result, 0, len);

    return result;
  }

  /**
   * convenience provider to get the variable segment parser.
   * 
   * @return the vsegParser, or null if not a variable length segment.
   */
  public VariableSegmentParser getVariableSegmentParser() {
    return this.vseg;
  }

  /**
   * convenience method for {@link SegmentDefinition#hasComplexKey()}.
   * 
   * @return def.hasComplexKey();
   */
  public boolean hasComplexKey() {
    return def.hasComplexKey();
  }

  /**
   * true iff this SegParser has a non-null, non-empty key value.
   * 
   * @return if keyval is !StringUtil.isEmpty
   */
  public boolean hasKeyValue() {
    return !StringUtil.isEmpty(this.keyval);
  }


  /**
   * delegate to {@link SegmentDefinition#isCQV()}.
   * 
   * @return def.isCQV();
   */
  public boolean isCQV() {
    return def.isCQV();
  }


  /**
   * delegate to {@link SegmentDefinition#isVariableLengthSegment()}.
   * 
   * @return def.isVariableLengthSegment();
   */
  public boolean isVariableLengthSegment() {
    return def.isVariableLengthSegment();
  }


  /**
   * conveneince method to determine if this is a L00 segment.
   * 
   * @return def.isL00Segment();
   */
  public boolean isL00Segment() {
    return def.isL00Segment();
  }



  /**
   * indicates if a load generated a new SIG_VERSION and buffer data. initially false until set(s) detected.
   * 
   * @return vseg.isSigVersionChanged();
   */
  public boolean isSigVersionChanged() {
    if (vseg == null) return false;
    return vseg.isSigVersionChanged();
  }

  /**
   * determines if a segment is a stub segment.
   * 
   * @return true iff the variable field length is zero
   */
  public boolean isStub() {
    return getVariableFieldLength() == 0;
  }

  /**
   * delegate to {@link SegmentDefinition#isUseBlobData()}.
   * 
   * @return def.isUseBlobData()
   */
  public boolean isUseBlobData() {
    return def.isUseBlobData();
  }

  /**
   * delegate to {@link SegmentDefinition#isV00Segment()}.
   * 
   * @return def.isV00Segment();
   */
  public boolean isV00Segment() {
    return def.isV00Segment();
  }


  /**
   * if the metadata indicates that its versioned
   * 
   * @return {@link SegmentDefinition#isVersionedSegment()}.
   */
  public boolean isVersionedSegment() {
    return def.isVersionedSegment();
  }


  /**
   * gets the runtime value of isZ00Segment based on the metadata for the
   * associated segment definition.
   * 
   * @return def.isZ00Segment();
   */
  public boolean isZ00Segment() {
    return def.isZ00Segment();
  }

  /**
   * <pre>
   * dumps information about this segment to log
   * </pre>
   */
  public void logFieldValues() {
    log.info(dumpFieldValues("", true));
  }

  /**
   * <pre>
   * dumps information about this segment to log
   * </pre>
   */
  public void logFieldMetadata() {
    log.info(dumpFieldMetadata("", true));
  }

  /**
   * <pre>
   * dumps information about this segment to log
   * </pre>
   */
  public void logSegmentBytes(int chunk, int maxlen, String note) {

    // show seg basic details
    TraceHelper.trace(log, note, this.toString());

    // if there are no bytes, then just return.
    if (this.isStub()) return;

    int uselen = maxlen;
    // The dump is capped at maxlen or the segment length, whichever is smaller, and starts at the
    // segment offset.
    if (this.length.get() < maxlen) uselen = this.length.get();

    ByteUtils.infoAsHexDump(note, chunk, this.scope.get(), this.offset.get(), uselen, log, encoding);

  }


  /**
   * sets the bytes for the named field without logging warnings.
   * 
   * @param name  the name of the field to change the value of
   * @param val the new value
   * @throws FieldNotFoundException 
   */
  public synchronized void setFieldBytes(String name, byte[] val) throws FieldNotFoundException {
    FieldDefinition f = def.getField(name);
    if (f == null) throw new FieldNotFoundException("0003", name);
    setFieldBytes(f, val, false);
  }

  /**
   * <pre>
   * sets the bytes for a field
   * </pre>
   * @param f  the field to change the value of
   * @param val the new value
   */
  private synchronized void setFieldBytes(FieldDefinition f, byte[] val) {
    setFieldBytes(f, val, true);
  }

  /**
   * <pre>
   * sets the bytes for a field
   * </pre>
   * @param f  the field to change the value of
   * @param val the new value
   * @param logwarnings if true, then write out warnings.
   */
  private synchronized void setFieldBytes(FieldDefinition f, byte[] val, boolean logwarnings) {
    int useLen = f.getLength();
    // if equal .. do nothing
    // if not = ... 2 cases.. smaller -or- larger.
    if (val.length != f.getLength()) {
      if (val.length < f.getLength()) {
        useLen = val.length;
        if (logwarnings) {
          StringBuilder sb = new StringBuilder();
          sb.append(toStringFldBufInfo(val));
          sb.append(toString(f));
          throttleWarn(log, new OseCodedException("5349"), sb.toString());
        }
      } else if (logwarnings) {
        StringBuilder sb = new StringBuilder();
        sb.append(toStringFldBufInfo(val));
        sb.append(toString(f));
        throttleWarn(log, new OseCodedException("5348"), sb.toString());
      }
    }
    if (log.isTraceEnabled()) {
      traceAcronym(" set fld val ", f.getSegAcronym(), toString(f));
      ByteUtils.infoAsHexDump(val, 0, val.length, log, encoding);
    }
    System.arraycopy(val, 0, this.getScope(), getOffset(f), useLen);
  }

  /**
   * <pre>
   * inserts the field and its value into this Segment's byte buffer
   * </pre>
   * @param f the field
   * @param obj the value
   * @throws OseCodedException 
   */
  public void setFieldValue(FieldDefinition f, Object obj) throws OseCodedException {
    _setFieldValue(f, obj);
  }

  /**
   * Inserts the field and its value into this Segment's byte buffer
   * 
   * @param f
   * @param obj
   * @throws OseCodedException
   */
  public void _setFieldValue(FieldDefinition f, Object obj) throws OseCodedException {

    // Null is rejected with 5353. To clear a field, use setFieldValueBlank or setFieldValueZero.
    if (obj == null) throw new OseCodedException("5353", "0003", f.getName());

    if (isTraceInstance()) {
      StringBuilder sb = new StringBuilder();
      sb.append(toStringNameVal(f, obj.toString()));
      sb.append(toString(f));
      traceAcronym(" set fld val ", f.getSegAcronym(), sb.toString());
    }

    if (f.isNumeric()) {
      if (f.getLength() == 4) {
        setFieldBytes(f, BinaryUtil.toByteArray(((Integer) obj).intValue()));
      } else if (f.getLength() == 8) {
        setFieldBytes(f, BinaryUtil.toByteArray(((Long) obj).longValue()));
      } else if (f.getLength() == 2) {
        // A 2-byte field takes an Integer and keeps only its low 16 bits. For example, 70000 is
        // stored as 4464. 4- and 2-byte fields require an Integer and 8-byte fields a Long, or the
        // cast throws ClassCastException.
        setFieldBytes(f, BinaryUtil.toByteArray(((Integer) obj).shortValue()));
      } else {
        throw new OseCodedException("5351", "0003", f.toString());
      }
    } else if (f.isDateTime()) {
      if (f.getFormat().trim().equalsIgnoreCase("z13.2")) {
        Date d = (Date) obj;
        long t = d.getTime();
        // This is the inverse of the z13.2 read path. For example, a Date at the Java epoch (t =
        // 0) becomes (0 + 315619200000) / 1000 = 315619200 seconds, formatted with FORMAT_Z13_2.
        String nowInSeconds = FORMAT_Z13_2.format(((t + MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970) / 1000.0d));
        byte[] byteVal = nowInSeconds.getBytes(encoding);

        setFieldBytes(f, byteVal);
      } else {
        Date d = (Date) obj;
        long t = d.getTime();
        setFieldBytes(f, BinaryUtil.toByteArray((t + MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970) * 1000L));
      }
    } else if (f.isDate() || f.isTime()) {
      String format = f.getFormat().trim();
      // convert the value to text (depending on format)
      // and then convert to bytes from text.
      String value = null;
      // Writes dispatch on the trimmed format with its own prefixes. A format matching none of
      // them leaves value null, and the field bytes stay unchanged.
      if (format.startsWith("time11.2")) {
        value = TIME11_2.format((Date) obj);
      } else if (format.startsWith("time8")) {
        value = TIME8.format((Date) obj);
      } else if (format.startsWith("MMDDYYN8")) {
        value = MMDDYY8.format((Date) obj);
      } else if (format.startsWith("YYMMDDN8")) {
        value = YYMMDD8.format((Date) obj);
      }
      if (value != null) {
        setFieldBytes(f, value.getBytes(encoding));
      }

    } else {
      String value = (String) obj;
      // needchars counts characters, not encoded bytes. Padding happens only when the string is
      // shorter; a longer one is cut to the field length by setFieldBytes without a warning.
      int needchars = f.getLength() - value.length();
      if (needchars > 0) {
        value = ByteUtils.padString(value, f.getLength(), encoding);
      }
      setFieldBytes(f, value.getBytes(encoding), false);
    }
  }


  /**
   * Inserts the field and its value into this Segment's byte buffer.
   * 
   * @param fname the field name.
   * @param obj the new value to roll into the field.
   * @throws OseCodedException 
   */
  public void setFieldValue(String fname, Object obj) throws FieldNotFoundException, OseCodedException {
    String name = fname;
    // A null name is passed on to getField as it is.
    if (fname != null) name = fname.trim();
    FieldDefinition f = def.getField(name);
    if (f == null) throw new FieldNotFoundException("0003", name, this.toString());

    setFieldValue(f, obj);
  }

  /**
   * for a single field, or a multi-valued field ... this is given the name of
   * the field to blank.
   * 
   * @param fieldname the name of the field to blank in the buffer
   * @throws OseCodedException 
   */
  public void setFieldValueBlank(String fieldname) throws OseCodedException {
    FieldDefinition f = def.getField(fieldname);
    if (f == null) throw new FieldNotFoundException("0003", fieldname);

    ByteUtils.fillByteBuffer(getScope(), " ", getOffset() + f.getStartPosition(), f.getLength(),
        this.getEncoding());
  }

  /**
   * blanks all bytes of the segment after the 8-byte seg_id_version prefix.
   * 
   * @throws OseCodedException
   * 
   */
  public void setFieldValuesBlank() throws OseCodedException {

    // Skips the 8-byte seg_id_version prefix and blanks up to getLength, which is the truncated
    // length when one is set.
    ByteUtils.fillByteBuffer(getScope(), " ", getOffset() + 8, getLength() - 8, encoding);
  }

  public void setFieldValueZero(String fieldname) throws OseCodedException {
    FieldDefinition f = def.getField(fieldname);
    if (f == null) throw new FieldNotFoundException("0003", fieldname);
    int len = f.getLength();
    byte[] newSeg = new byte[len];
    // Binary zeros rather than spaces. Lengths always match the field, so no size warning is
    // logged.
    Arrays.fill(newSeg, (byte) 0);
    setFieldBytes(f, newSeg);
  }


  /**
   * sets the meh lookup key and computes its hash bucket.
   * 
   * @param val the key value
   * @throws OseCodedException
   */
  public void setMehKeyValue(String val) throws OseCodedException {
    // keyval is read back from vseg rather than taken from val, so the hash bucket is computed
    // from the key as the vseg stores it.
    vseg.setLookupKey(val);
    keyval = vseg.getLookupKey();

    // myHashBucket stays -1 until a key is set; toString shows it only when it is positive.
    myHashBucket = SystemContext.computHashBucketValue(keyval);
    if (this.isTraceInstance()) {
      StringBuilder sb = new StringBuilder();
      sb.append(toStringNameVal("hash", myHashBucket));
      sb.append(toStringNameVal("key", getMehKeyFieldDef(), keyval));
      traceAcronym(" set meh key ", getAcronym(), sb.toString());
    }
  }

  /**
   * read-write.
   * 
   * byte 1 of MEH prefix
   * 
   * @param val the new persist indicator
   * @throws OseCodedException if the passed value was invalid or something bad happened on top.
   */
  public void setMehPersistInd(String val) throws OseCodedException {
    // only valid for a vseg.. if its not a vseg then disregard the set
    // request
    if (!isVersionedSegment()) return;
    // Ignored for segments that are not versioned.
    vseg.setMehPersistInd(val);
  }


  /**
   * sets the MEH signature version of a versioned segment.
   * 
   * @param val
   * @throws OseCodedException
   */
  public void setMehSignatureVersion(String val) throws OseCodedException {
    // only valid for a vseg.. if its not a vseg then disregard the set request
    if (!isVersionedSegment()) return;

    vseg.setMehSignatureVersion(val);

  }

  /**
   * setter for the org value.
   * 
   * @param val the new value
   **/
  public void setOrgId(int val) {
    myOrgId = val;
  }

  /**
   * <pre>
   * sets the scope for this parser instance.
   * 
   * Caution: using this method bypasses setting the offset and length.
   * use #setScope(byte[], int, int)  with utmost care ! 
   * 
   * @param newScope  the buffer to use as the encapsulated buffer instance.
   * </pre>
   */
  void setScope(byte[] newScope) {
    // Only the buffer changes; offset and length keep their old values and must still fit the new
    // buffer.
    scope.set(newScope);
  }

  /**
   * <pre>
   * sets the scope, offset and length for a parser instance
   * 
   * @param newScope  the buffer to use as the encapsulated buffer instance.
   * @param offset  the offset of this segment in the buffer.
   * @param len  the length of this segment.
   * </pre>
   */
  void setScope(byte[] newScope, int offset, int len) {
    // Buffer, offset and length are three separate atomic sets, so a reader can observe them
    // between updates.
    scope.set(newScope);
    this.offset.set(offset);
    this.length.set(len);
  }

  /**
   * Inserts the field value information into this Segment
   * <p/>
   * 
   * @param val the seg_id_version value to use.
   * @throws OseCodedException
   */
  public void setSegIdVersion(String val) throws OseCodedException {
    FieldDefinition f = getSEGIDVERSION();
    setFieldValue(f, val);
  }

  // blob related

  private Blob readBlobObject = null;

  /**
   * reads the blob and remembers it for a later {@link #writeBlob(byte[])}.
   * 
   * @param blob the blob to read.
   * @return the data that the blob contained.
   * @throws OseCodedException
   */
  public synchronized byte[] readBlob(Blob blob) throws OseCodedException {

    if (this.isTraceInstance()) traceAcronym(" readingblob ", def.getAcronym(), blob.toString());

    // The blob is kept so that writeBlob can replace its content later. writeBlob needs a readBlob
    // on this instance first.
    readBlobObject = blob;
    long bloblength = 0;
    try {
      bloblength = blob.length();
    } catch (SQLException e) {
      e.printStackTrace();
      throw new OseCodedException("5688", "0003", this.toString(), e);
    }
    byte[] blobbytes = null;
    try {
      // JDBC blob positions start at 1. The length is cast to int, and a length of 0 yields an
      // empty array.
      if (bloblength > 0) blobbytes = blob.getBytes(1, (int) bloblength);
      else blobbytes = new byte[] {};
    } catch (SQLException e) {
      // If getBytes fails, the read fails instead of returning no data.
      e.printStackTrace();
      throw new OseCodedException("5688", "0003", this.toString(), e);
    }

    return blobbytes;
  }

  /**
   * replaces the content of the blob last read with {@link #readBlob(Blob)}.
   * 
   * @param v the bytes to write
   * @return the written blob
   * @throws SQLException
   */
  public synchronized java.sql.Blob writeBlob(byte[] v) throws java.sql.SQLException {
    if (this.isTraceInstance()) traceAcronym(" writingblob ", def.getAcronym(), readBlobObject.toString());

    java.sql.Blob blob = readBlobObject;

    // Truncating to zero before writing at position 1 makes the blob hold exactly v, even when v
    // is shorter than the old content.
    blob.truncate(0);
    int w = blob.setBytes(1, v);

    if (this.isTraceInstance()) log.info(" writingblob " + w + " bytes written ");
    return blob;
  }

  /**
   * <pre>
   * sets "variabledata" for a variable length segment.
   * 
   * v may be more or less than the current variable data length.
   * if more, the segment is reallocated with a larger buffer,
   * unless it is a V00 segment.
   * 
   * returns the number of bytes the seg was expanded.
   * </pre>
   * 
   * @param v what the new payload should be, without the stub
   * @return the number of bytes that were added to the segment scope
   * @throws OseCodedException
   */
  public synchronized int setVariableFieldValue(byte[] v) throws OseCodedException {

    if (!this.isVariableLengthSegment()) return 0;

    VariableSegmentParser vsp = getVariableSegmentParser();
    if (vsp == null) return 0;
    int growbytes = 0;

    int start = this.getStubLength();
    int len = this.length.get() - getStubLength();


    // A payload shorter than the current data area overwrites only its own length. The bytes after
    // it keep their old content, and the stats record how many were left. For example, with length
    // 120, stub 20 and a 60-byte payload, 40 bytes are left untouched.
    if (v.length < len) {
      // flag that we only updated part of this segment
      vsp.getStats().isDataTruncated.set(len - v.length);
    } else if (v.length > len) {
      // A longer payload grows the segment. For example, with stub 20, length 120 and a 150-byte
      // payload, growbytes is 50 and a non-V00 segment gets a new 170-byte buffer.
      growbytes = v.length - len;
      vsp.getStats().isSegExpanded.set(growbytes);
      // V00 segments are never reallocated here; len is taken from the current variable field
      // length instead.
      if (isV00Segment()) {
        len = getVariableFieldLength();
      } else {
        // get a new seg and set the len and the offset around
        // the new buffer instead.
        SegmentParser np =
            allocateSegment(getErrorContext(), getDef(), getOrgId(), v.length + getStubLength(), getEncoding(),
                false);

        // The parser is repointed at the freshly allocated buffer. Offset becomes 0 because that
        // buffer holds only this segment, and length becomes stub plus payload.
        System.arraycopy(getScope(), getOffset(), np.getScope(), 0, getStubLength());
        this.scope.set(np.getScope());
        this.offset.set(0);
        this.length.set(np.getLength());
        vsp.setVariableDataLength();
      }
    }

    // From here len is the payload size, whatever branch ran above. An empty payload logs 5355,
    // copies nothing and returns 0.
    len = v.length;
    if (len <= 0) {
      throttleError(log, new OseCodedException("5355", "0003", this.toString()), "");
      return 0;
    }
    // The payload always starts right after the stub, relative to the segment offset.
    System.arraycopy(v, 0, getScope(), getOffset() + start, len);

    return growbytes;
  }

  /**
   * just logs out toString.
   */
  public void log() {
    def.log();
    log.info(this.toString());
    if (vseg != null) log.info(vseg.toString());
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(toStringNameVal("acro", getAcronym()));
    // The scope may be null, so its length is reported as "null" rather than dereferenced.
    if (scope.get() != null) sb.append(toStringNameVal("buflen", scope.get().length));
    else sb.append(toStringNameVal("buflen", "null"));
    // segment bits
    sb.append(toStringNameVal("bufoffset", getOffset()));
    sb.append(toStringNameVal("seglen", getDataBufferLength()));
    sb.append(toStringNameVal("len", getLength()));
    // mostly meh bits
    sb.append(toStringNameValOptional("segidx", getMehSegIdx()));
    sb.append(toStringNameVal("orgid", getOrgId()));

    if (truncateTo.get() > 0) sb.append(toStringNameVal("trunc", truncateTo.get()));

    if (getMehHashValue() > 0) sb.append(toStringNameVal("hash", getMehHashValue()));
    if (def.hasComplexKey()) sb.append("(complex)");
    sb.append(toStringNameValOptional("key", getMehKeyFieldDef(), getMehKeyValue()));
    sb.append(toString(def));
    return sb.toString();
  }

  /**
   * toString with vseg info for versioned segments.
   * 
   * @return self+vseg
   */
  public String toLongString() {
    StringBuilder sb = new StringBuilder();
    sb.append(toString());
    if (this.isVersionedSegment()) {
      sb.append(toMehString());
      sb.append(toMehFlagString());
    }
    return sb.toString();
  }

  /**
   * <pre>
   * dumps out MEH prefix info.
   * </pre>
   */
  public String toMehString() {
    StringBuilder sb = new StringBuilder();
    // sig
    String sig = null;
    try {
      sig = getMehSignatureVersion();
    } catch (OseCodedException e) {
      throttleError(log, e, "");
    }
    sb.append(toStringNameValOptional("sigver", sig));

    // len
    sb.append(toStringNameVal("datalen", this.getVariableFieldLength()));
    // flag
    String s = null;
    try {
      s = getMehPersistInd();
    } catch (OseCodedException e) {
      throttleError(log, e, "");
    }
    sb.append(toStringNameVal("persist", s));
    return sb.toString();
  }

  /**
   * <pre>
   * dumps out MEH flag info.
   * </pre>
   */
  public String toMehFlagString() {
    StringBuilder sb = new StringBuilder();
    if (vseg == null) return sb.toString();
    sb.append(vseg.toMehFlagString());
    return sb.toString();
  }

  public static void traceAcronym(String msg, String acro, String string) {
    BaseParser.traceAcronym(log, msg, acro, string);
  }

  

  @Override
  public Logger getLog() {
    return log;
  }

}
