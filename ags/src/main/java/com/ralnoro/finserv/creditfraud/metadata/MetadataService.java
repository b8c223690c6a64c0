/*
 * Loads field, segment, transaction-component, build and alert-type metadata once through the DAO
 * into in-memory maps, then answers lookups and reads or patches fixed-layout transaction byte
 * arrays using those definitions. setDAO must be called before init; init fills the maps and
 * caches several field definitions and the root multi-org, and later methods read them without
 * reloading. Some helpers read a field at its start position taken as an absolute index into the
 * message. Others first walk the message segment by segment, matching a 6-character segment id and
 * stepping by the segment's length, or by a parsed length plus 25 for variable-data segments. Each
 * message's character encoding comes from TransactionData.getEncoding.
 */
package com.ralnoro.finserv.creditfraud.metadata;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.EnvironmentProperties;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * Data access class for metadata.  Loads metadata into memory and provides
 * access to it.
 */
public class MetadataService implements Constants {
  public static final String BEAN_NAME = "metadataService";

  static final Logger log = LogManager.getLogger(MetadataService.class,
      LogManager.LogComponent.METADATA);
  /**
   * Segment id to its field definitions, kept in the order the getFieldDefinitionInOrder query
   * returned them; getFieldsForSegmentId and getFieldsForSegIdVersion return these lists directly.
   */
  Map<Integer,List<FieldDefinition>> segFieldsMap = new HashMap<>();
  /**
   * Keyed by the trimmed, upper-cased field name so lookups through getFieldForName ignore case;
   * if two definitions share a name, the one loaded last replaces the earlier one.
   */
  Map<String, FieldDefinition> fieldMap = new HashMap<>();
  /**
   * Keyed by only the first 6 characters of the segment id/version string, so ids that differ only
   * after the sixth character share one entry.
   */
  Map<String, SegmentDefinition> segIdVerSegmentMap = new HashMap<>();
  Map<String, SegmentDefinition> segAcronymSegmentMap = new HashMap<>();
  /**
   * Keyed by the trimmed acronym without case folding, so getTransaction lookups are case
   * sensitive, unlike segment and field lookups.
   */
  Map<String,TransactionComponent> tranComponentMap = new HashMap<>();
  List<Integer> builds;
  AlertMetadata alertMeta;
  List<AlertType> alertTypes;
  /**
   * These six definitions are looked up once at the end of init so the message helpers avoid
   * repeated map lookups; they stay null if the metadata lacks the name.
   */
  FieldDefinition smhMultiOrgIdField;
  FieldDefinition smhMultiOrgKeyField;
  FieldDefinition smhBuildNumField;
  FieldDefinition cmxTranIdField;
  FieldDefinition varDataLengthField;
  FieldDefinition varDataField;
  Map<String,Object> rootMultiOrg; // MULTI_ORG_ID and MULTI_ORG_NODE_KEY

  /**
   * Obtained from ServiceFactory on the thread that runs init and kept for every later DAO call
   * that does not pass its own connection.
   */
  protected Connection sorconn;

  protected BaseDao _dao;

  public void setDAO(BaseDao dao) {
    this._dao = dao;
  }

  /**
   * The load order matters: fields and segments must be in the maps before the getFieldForName
   * calls at the end, and rootMultiOrg is still null there, so getRootMultiOrg runs its query. Any
   * failure, including a DAO error or a null value being trimmed, is logged as fatal and rethrown
   * unchecked, which leaves the maps partly filled.
   */
  public void init() {
    sorconn = ServiceFactory.getThreadLocalConnection("sor");

    try {
      List<FieldDefinition> fields =
          _dao.retrieveList("getFieldDefinitionInOrder", new HashMap(),
                                     sorconn);
      // Each field is added to its segment's list and to the name map; the name is trimmed in
      // place on the definition, so callers see the trimmed name.
      for (FieldDefinition field : fields) {
        Integer segmentId = field.getSegmentId();
        List<FieldDefinition> segFields = segFieldsMap.get(segmentId);
        if (segFields == null) {
          segFields = new ArrayList<>();
          segFieldsMap.put(segmentId, segFields);
        }
        segFields.add(field);

        // field name may have trailing space
        String fieldName = field.getName();
        fieldName = fieldName.trim();
        field.setName(fieldName);

        fieldMap.put(fieldName.toUpperCase(), field);
      }

      List<SegmentDefinition> segments =
          _dao.retrieveList("getSegmentDefinition", new HashMap(),
                                     sorconn);
      for (SegmentDefinition segment : segments) {
        String acronym = segment.getAcronym().trim();
        segAcronymSegmentMap.put(acronym.toUpperCase(), segment);

        String segIdVersion = segment.getSegIdVersion();
        // Segments with a blank id/version are reachable only by acronym; a non-blank id shorter
        // than 6 characters makes substring throw and aborts init.
        if (!StringUtil.isEmptyIgnoreSpace(segIdVersion)) {
          segIdVersion = segIdVersion.substring(0, 6);
          segIdVerSegmentMap.put(segIdVersion, segment);
        }
      }

      List<TransactionComponent> tranComps =
          _dao.retrieveList("getTransactionComponent",
                                     new HashMap(), sorconn);
      for (TransactionComponent tran : tranComps) {
        String acronym = tran.getAcronym().trim();
        tranComponentMap.put(acronym, tran);
      }

      builds = new ArrayList<>();
      List<Map<String,Object>> buildMap =
          _dao.retrieveList("getBuilds", new HashMap(), sorconn);
      for (Map<String,Object> build : buildMap) {
        // latest build is first
        Integer buildId = (Integer)build.get("BUILD_ID");
        builds.add(buildId);
      }

      alertMeta = new AlertMetadata(_dao);

      alertTypes = new ArrayList<>();
      List<Map<String,String>> alertTypeMap =
          _dao.retrieveList("getAlertTypes", new HashMap(),
                                     sorconn);
      // PARENT_ALERT_TYPE is the only optional column; the other four are trimmed directly, so a
      // null in any of them ends init with an exception.
      for (Map<String,String> temp : alertTypeMap) {
        AlertType alertType = new AlertType(temp.get("ALERT_TYPE_NAME").trim(),
            temp.get("FIELD_NAME").trim(),
            temp.get("ALERT_TYPE").trim(),
            temp.get("CONTACT_TYPE").trim(),
            temp.get("PARENT_ALERT_TYPE") != null ? temp.get("PARENT_ALERT_TYPE").trim() : null);
        alertTypes.add(alertType);
      }

      // Runs after fieldMap is complete; these lookups are case-insensitive, so the lower-case
      // names match the upper-cased keys.
      smhMultiOrgIdField = getFieldForName("smh_multi_org_id");
      smhMultiOrgKeyField = getFieldForName("smh_multi_org_node_key");
      smhBuildNumField = getFieldForName("smh_build_num");
      cmxTranIdField = getFieldForName("cmx_tran_id");
      varDataLengthField = getFieldForName("v00_variable_data_length");
      varDataField = getFieldForName("v00_variable_data");
      rootMultiOrg = getRootMultiOrg();
    } catch(Throwable e) {
      log.fatal("Unable to initialize transaction metadata", e);
      throw new RuntimeException(e);
    }
  }

  /**
     * Retrieve all alert types from database metadata, ordered from parent
     * to child.
     *
     * @return list of alert types
     */
  public List<AlertType> getAlertTypes() {
    return alertTypes;
  }

  public AlertMetadata getAlertMetadata() {
    return alertMeta;
  }

  /**
   * Retrieve all builds from database metadata, ordered latest first.
   *
   * @return build list
   */
  public List<Integer> getBuilds() {
    return builds;
  }

  /**
   * Retrieve latest build from database metadata.
   *
   * @return latest build
   */
  public Integer getLatestBuild() {
    // Returns null rather than throwing when the builds query returned no rows; before init,
    // builds is null and this call throws.
    return (builds.isEmpty() ? null : builds.get(0));
  }

  /**
   * Retrive field definition for specified field.
   *
   * @param fieldName field name
   * @return definition
   */
  public FieldDefinition getFieldForName(String fieldName) {
    // Blank or null names give null without touching the map; otherwise the name is upper-cased
    // but not trimmed, so surrounding spaces make the lookup miss.
    return (StringUtil.isEmptyIgnoreSpace(fieldName) ? null : fieldMap.get(fieldName.toUpperCase()));
  }

  /**
   * Retrieve all fields for given segment ID.
   *
   * @param segmentId
   * @return fields
   */
  public List<FieldDefinition> getFieldsForSegmentId(Integer segmentId) {
    return segFieldsMap.get(segmentId);
  }

  /**
   * Retrieve all fields for given segment identifier.
   *
   * @param segIdVersion
   * @return fields
   */
  public List<FieldDefinition> getFieldsForSegIdVersion(String segIdVersion) {
    SegmentDefinition seg = getSegmentForSegId(segIdVersion);
    // Two-step lookup: the segment id/version resolves to a SegmentDefinition, whose numeric
    // segment id then selects the field list; null when the segment is unknown.
    return (seg != null ? segFieldsMap.get(seg.getSegmentId()) : null);
  }

  /**
   * Retrieve segment definition for given segment identifier.
   *
   * @param segIdVersion segment identifier; only the first 6 characters are used
   * @return segment definition
   */
  public SegmentDefinition getSegmentForSegId(String segIdVersion) {
    // The argument is trimmed before the length check and the cut, so "  ABCDEF12" resolves with
    // key "ABCDEF"; fewer than 6 non-blank characters yields null instead of an exception.
    return (!StringUtil.isEmptyIgnoreSpace(segIdVersion) &&
            segIdVersion.trim().length() >= 6) ?
        segIdVerSegmentMap.get(segIdVersion.trim().substring(0, 6)) : null;
  }

  /**
   * Retrieve segment definition for given acronym.
   *
   * Case insensitive.
   *
   * @param acronym
   * @return segment definition
   */
  public SegmentDefinition getSegmentForAcronym(String acronym) {
    // The acronym is upper-cased but not trimmed, and a null argument throws NullPointerException.
    return segAcronymSegmentMap.get(acronym.toUpperCase());
  }

  /**
   * Retrieve transaction component from account and activity type.
   *
   * @param acctComp
   * @param activityComp
   * @return transaction component
   */
  public TransactionComponent getTransaction(String acctComp,
                                                   String activityComp) {
    // The key is the plain concatenation, so "AB" and "CD" look up "ABCD", the same form
    // getTransactionType builds.
    return getTransaction(acctComp + activityComp);
  }

  /**
   * Retrive transaction component from transaction type.
   *
   * @param tranType
   * @return transaction component
   */
  public TransactionComponent getTransaction(String tranType) {
    return tranComponentMap.get(tranType);
  }

  /**
   * Return transaction type for given byte array.
   *
   * @param transaction
   * @return tran type (acronym)
   */
  public String getTransactionType(byte[] transaction) throws ServiceException,
                                                       UnsupportedEncodingException {
    // Combines the account and activity types read at fixed positions; a blank account type
    // becomes "NA" so the key never starts with spaces, for example an all-blank account with
    // activity "CD" gives "NACD".
    if (transaction == null) {
      return null;
    }

    String acctType = getAccountType(transaction);
    String activityType = getActivityType(transaction);
    if (StringUtil.isEmptyIgnoreSpace(acctType)) { // make sure not empty so we get "NA"
      acctType = "NA";
    }
    return acctType + activityType;
  }

  /**
   * Return channel type from smh segment
   *
   * @param transaction
   * @return smh_channel_type from smh segment
   * @throws UnsupportedEncodingException
   */
  public String getChannelType(byte[] transaction) throws UnsupportedEncodingException {
    // The start position is used as an absolute index into the message, not relative to a segment
    // offset. The field must exist in the metadata, and the message must be long enough for the
    // copy, or an exception is thrown. The decoded value is upper-cased but not trimmed.
    if (transaction == null) {
      return null;
    }

    FieldDefinition field = getFieldForName("smh_channel_type");
    Integer smhChanTypeOffset = field.getStartPosition();
    Integer smhChanTypeLen = field.getLength();
    byte[] smhChanTypeBytes = new byte[smhChanTypeLen];
    System.arraycopy(transaction, smhChanTypeOffset, smhChanTypeBytes, 0,
        smhChanTypeBytes.length);
    String smhChanType = new String(smhChanTypeBytes,
        TransactionData.getEncoding(transaction)).toUpperCase();
    return smhChanType;
  }

  /**
   * Return customer type from smh segment
   *
   * @param transaction
   * @return smh_cust_type from smh segment
   * @throws UnsupportedEncodingException
   */
  public String getCustomerType(byte[] transaction) throws UnsupportedEncodingException {
    // Same absolute-position read as getChannelType, for smh_cust_type; upper-cased, untrimmed,
    // and requires the field definition to exist.
    if (transaction == null) {
      return null;
    }

    FieldDefinition field = getFieldForName("smh_cust_type");
    Integer smhCustTypeOffset = field.getStartPosition();
    Integer smhCustTypeLen = field.getLength();
    byte[] smhCustTypeBytes = new byte[smhCustTypeLen];
    System.arraycopy(transaction, smhCustTypeOffset, smhCustTypeBytes, 0,
        smhCustTypeBytes.length);
    String smhCustType = new String(smhCustTypeBytes,
        TransactionData.getEncoding(transaction)).toUpperCase();
    return smhCustType;
  }

  /**
   * Return account type from smh segment
   *
   * @param transaction
   * @return smh_acct_type from smh segment
   * @throws UnsupportedEncodingException
   */
  public String getAccountType(byte[] transaction) throws UnsupportedEncodingException {
    // Same absolute-position read, for smh_acct_type; getTransactionType relies on this value
    // being untrimmed, checking only whether it is blank.
    if (transaction == null) {
      return null;
    }

    FieldDefinition field = getFieldForName("smh_acct_type");
    Integer smhAcctTypeOffset = field.getStartPosition();
    Integer smhAcctTypeLen = field.getLength();
    byte[] smhAcctTypeBytes = new byte[smhAcctTypeLen];
    System.arraycopy(transaction, smhAcctTypeOffset, smhAcctTypeBytes, 0,
        smhAcctTypeBytes.length);
    String smhAcctType = new String(smhAcctTypeBytes,
        TransactionData.getEncoding(transaction)).toUpperCase();
    return smhAcctType;
  }

  /**
   * Return activity type from smh segment
   *
   * @param transaction
   * @return smh_activity_type from smh segment
   * @throws UnsupportedEncodingException
   */
  public String getActivityType(byte[] transaction) throws UnsupportedEncodingException {
    // Same absolute-position read, for smh_activity_type; its untrimmed value is appended to the
    // account type to form the transaction type key.
    if (transaction == null) {
      return null;
    }

    FieldDefinition field = getFieldForName("smh_activity_type");
    Integer smhActivityTypeOffset = field.getStartPosition();
    Integer smhActivityTypeLen = field.getLength();
    byte[] smhActivityTypeBytes = new byte[smhActivityTypeLen];
    System.arraycopy(transaction, smhActivityTypeOffset, smhActivityTypeBytes, 0,
        smhActivityTypeBytes.length);
    String smhActivityType = new String(smhActivityTypeBytes,
        TransactionData.getEncoding(transaction)).toUpperCase();
    return smhActivityType;
  }

  /**
   * Return multi org id from smh segment
   *
   * @param transaction
   * @return smh_multi_org_id from smh segment
   * @throws UnsupportedEncodingException
   * @throws SegmentNotFoundException
   * @throws FieldNotFoundException
   */
  public String getSmhMultiOrgId(byte[] transaction)
      throws UnsupportedEncodingException, SegmentNotFoundException, FieldNotFoundException {
    // Unlike the other smh readers, a missing definition yields null instead of a
    // NullPointerException, and the value is neither trimmed nor upper-cased.
    if (transaction == null) {
      return null;
    }

    String fieldName = "smh_multi_org_id";
    FieldDefinition field = getFieldForName(fieldName);
    if (field == null) {
      return null;
    }

    int length = field.getLength();
    int offset = field.getStartPosition();
    byte[] byteVal = new byte[length];
    System.arraycopy(transaction, offset, byteVal, 0, byteVal.length);
    return new String(byteVal, TransactionData.getEncoding(transaction));
  }

  /**
   * Returns the raw bytes without decoding. Its position comes from walking the segments, so the
   * smc segment need not sit at a fixed offset. Null for a null message or an unknown field name.
   */
  public byte[] getSmcMsgCount(byte[] transaction)
      throws UnsupportedEncodingException, SegmentNotFoundException, FieldNotFoundException, ServiceException {
    if (transaction == null) {
      return null;
    }

    String fieldName = "smc_msg_cnt";
    FieldDefinition field = getFieldForName(fieldName);
    if (field == null) {
      return null;
    }

    int smcMsgCntLength = field.getLength();
    int smcMsgCntOffset = getFieldPosInTransaction(fieldName, transaction);
    byte[] smcMsgCnt = new byte[smcMsgCntLength];
    System.arraycopy(transaction, smcMsgCntOffset, smcMsgCnt, 0, smcMsgCntLength);
    return smcMsgCnt;
  }

  /**
   * Return build number from smh segment
   *
   * @param message
   * @return smh_build_num from smh segment
   * @throws UnsupportedEncodingException
   */
  public Integer getSmhBuildNum(byte[] message) throws ServiceException, UnsupportedEncodingException {
    // Reads at the absolute position of the cached smh_build_num definition, so init must have
    // run. Text that fails Integer parsing after trimming becomes a ServiceException without the
    // original cause attached.
    Integer buildNum = null;
    byte[] buildNumBytes = new byte[smhBuildNumField.getLength()];
    System.arraycopy(message, smhBuildNumField.getStartPosition(),
        buildNumBytes, 0, buildNumBytes.length);
    String buildNumStr = new String(buildNumBytes,
        TransactionData.getEncoding(message));
    try {
      if (!StringUtil.isEmpty(buildNumStr)) {
        buildNum = new Integer(buildNumStr.trim());
      }
    } catch(Exception e) {
      throw new ServiceException("Transaction error: smh_build_num not set or has invalid value");
    }

    return buildNum;
  }

  /**
   * Return transaction ID from cmx segment
   *
   * @param message
   * @return cmx_tran_id from cmx segment, or null if it cannot be read
   */
  public Double getCmxTranId(byte[] message) {
    // Locates the cmx segment by walking the message, then parses the trimmed text as a Double.
    // The exceptions caught below all leave tranId null, so a message without a cmx segment simply
    // yields null.
    Double tranId = null;
    byte[] tranIdBytes = new byte[cmxTranIdField.getLength()];
    try {
      int cmxTranIdOffset = getFieldPosInTransaction("cmx_tran_id", message);
      System.arraycopy(message, cmxTranIdOffset, tranIdBytes, 0,
          tranIdBytes.length);
      String tranIdStr = new String(tranIdBytes,
          TransactionData.getEncoding(message));
      tranId = new Double(tranIdStr.trim());
    } catch (UnsupportedEncodingException e) {
      // ignore; return null
    } catch (FieldNotFoundException fnfe) {
      // expected; return null
    } catch (SegmentNotFoundException snfe) {
      // expected; return null
    } catch (ServiceException fnfe) {
      // expected; return null
    }

    return tranId;
  }

  /**
   * Segment-walk read of smc_usc_inst_id returned untrimmed; unlike getSmcMsgCount, a missing
   * definition is not checked and throws NullPointerException.
   */
  public String getSmcUscInstId(byte[] transaction)
      throws UnsupportedEncodingException, SegmentNotFoundException, FieldNotFoundException, ServiceException {
    if (transaction == null) {
      return null;
    }

    String fieldName = "smc_usc_inst_id";
    FieldDefinition field = getFieldForName(fieldName);
    int smcUscInstIdLen = field.getLength();
    int smcUscInstIdOffset = getFieldPosInTransaction(fieldName, transaction);
    byte[] smcUscInstId = new byte[smcUscInstIdLen];
    System.arraycopy(transaction, smcUscInstIdOffset, smcUscInstId, 0, smcUscInstIdLen);
    return new String(smcUscInstId, TransactionData.getEncoding(transaction));
  }

  /**
   * Retrieve field position in given transaction.
   *
   * @param fieldName
   * @param transaction
   * @return field position
   */
  public int getFieldPosInTransaction(String fieldName, byte[] transaction) throws FieldNotFoundException,
      SegmentNotFoundException, UnsupportedEncodingException, ServiceException {
    // Walks segments from offset 0 and returns the offset of the first segment whose 6-character
    // id matches the field's segment, plus the field's start position. Only the first occurrence
    // counts. Unknown segment ids raise SegmentNotFoundException, and bad variable lengths raise
    // ServiceException. Reaching the end without a match raises FieldNotFoundException.
    FieldDefinition field = getFieldForName(fieldName);
    if (field == null) {
      throw new FieldNotFoundException("Unknown field " + fieldName);
    }
    // The field's own segment id/version must have at least 6 characters, or substring throws
    // before the walk starts.
    String segIdVersion = field.getSegIdVersion().substring(0, 6);

    // TODO make sure transaction actually contains segment for field - if field is part of segment that can appear > 1x,
    // may need to scan for 2nd occurrence of segment
    String encoding = TransactionData.getEncoding(transaction);
    int fieldPos = 0, offset = 0;
    boolean found = false;
    SegmentDefinition prev = null;
    while(!found && offset < transaction.length) {
      byte[] segIdBytes = new byte[6];
      // If fewer than 6 bytes remain at offset, arraycopy throws IndexOutOfBoundsException instead
      // of ending the walk cleanly.
      System.arraycopy(transaction, offset, segIdBytes, 0, segIdBytes.length);
      String curSegId = new String(segIdBytes, encoding);
      SegmentDefinition segment = getSegmentForSegId(curSegId);
      if (segment == null) {
        String tranType = "";
        try {
          // The transaction type only enriches the error text; failure to compute it is swallowed
          // so the SegmentNotFoundException is still thrown.
          tranType = getTransactionType(transaction);
        } catch (Exception e) {
          // ignore
        }
        throw new SegmentNotFoundException(" Transaction " + tranType + ": unable to find segment for segid " + curSegId + " prev segment " + (prev != null ? prev.getAcronym() : null));
      }

      if (segIdVersion.equals(curSegId)) {
        // Field start positions are relative to their segment, so with the segment at offset 120
        // and a start position of 10, the field begins at byte 130.
        fieldPos = offset + field.getStartPosition();
        found = true;
        break;
      }

      // Segments whose acronym contains "V0" have no fixed length; their length field is read at
      // its start position relative to this segment's offset.
      if (segment.getAcronym().indexOf("V0") !=
          -1) // Variable data segment - need to check length field to determine segment end
      {
        byte[] varDataLenBytes = new byte[varDataLengthField.getLength()];
        System.arraycopy(transaction,
            offset + varDataLengthField.getStartPosition(),
            varDataLenBytes, 0, varDataLenBytes.length);
        String varDataLenStr =
            new String(varDataLenBytes, encoding).trim();
        try {
          int varDataLength = Integer.parseInt(varDataLenStr);
          // The upper bound keeps offset + varDataLength + 25 from overflowing int; for example,
          // at offset 100 a parsed length of 40 moves the next segment to 165.
          if (varDataLength < 0 || varDataLength > Integer.MAX_VALUE - 25 - offset) {
            throw new NumberFormatException("length out of range");
          }
          offset += (varDataLength + 25);
        } catch (Exception e) {
          throw new ServiceException("Error parsing " +
              segment.getAcronym() +
              " variable data length value " +
              varDataLenStr, e);
        }
      } else {
        offset += segment.getLength();
      }

      // Kept only so an unknown-segment error can name the segment that preceded it.
      prev = segment;
    }

    if (!found) {
      throw new FieldNotFoundException("Field " + fieldName + " not found in transaction");
    }
    return fieldPos;
  }

  /**
   * See if transaction contains the specified segment.
   *
   * @param segId 6-digit version of segment identifier
   * @param transaction
   * @return true if segment found; false if not
   */
  public boolean containsSegment(String segId, byte[] transaction) throws BadTransactionException, UnsupportedEncodingException {
    // Same walk as getFieldPosInTransaction, but 8 bytes are read per step and trimmed before the
    // first 6 are compared. The id argument must have at least 6 characters after trimming. A
    // match stops the walk before the matching segment is resolved; an unknown id or bad variable
    // length raises BadTransactionException.
    String encoding = TransactionData.getEncoding(transaction);
    String segIdTrimmed = segId.trim().substring(0, 6);
    List<SegmentDefinition> segments =
        new ArrayList<>();
    int offset = 0;
    boolean found = false;
    while(offset < transaction.length) {
      byte[] segIdBytes = new byte[8];
      System.arraycopy(transaction, offset, segIdBytes, 0,
          segIdBytes.length);
      String curSegId = new String(segIdBytes, encoding);
      // Trimming first means leading blanks shift the comparison window, and fewer than 6
      // characters left after trimming makes substring throw.
      String curSegIdTrimmed = curSegId.trim().substring(0, 6);

      if (segIdTrimmed.equals(curSegIdTrimmed)) {
        found = true;
        break;
      } else {
        SegmentDefinition segment = getSegmentForSegId(curSegId);
        if (segment == null) {
          throw new BadTransactionException("No segment found for segid: " +
              curSegId, null, transaction);
        } else if (segment.getAcronym().indexOf("V0") !=
                   -1) // Variable data segment - need to check length field to determine segment end
        {
          byte[] varDataLenBytes =
            new byte[varDataLengthField.getLength()];
          System.arraycopy(transaction,
                                    offset + varDataLengthField.getStartPosition(), varDataLenBytes, 0,
                                    varDataLenBytes.length);
          String varDataLenStr =
            new String(varDataLenBytes, encoding).trim();
          try {
            int varDataLength = Integer.parseInt(varDataLenStr);
            if (varDataLength < 0 || varDataLength > Integer.MAX_VALUE - 25 - offset) {
              throw new NumberFormatException("length out of range");
            }
            // Uses the same overflow guard and plus-25 step as getFieldPosInTransaction, so both
            // walks agree on segment boundaries.
            offset += (varDataLength + 25);
          } catch (Exception e) {
            throw new BadTransactionException("Error parsing " +
                segment.getAcronym() +
                " variable data length value " +
                varDataLenStr +
                e.getMessage(), segments,
                                                     transaction);
          }
        } else {
          offset += segment.getLength();
        }

        segments.add(segment);
      }
    }

    return found;
  }

  /**
   * Retrieve segments in given transaction.
   *
   * @param transaction
   * @return segments in order of appearance
   */
  public List<SegmentDefinition> getSegmentsInTransaction(byte[] transaction) throws BadTransactionException, UnsupportedEncodingException {
    // Walks the whole message and returns every segment definition in order of appearance,
    // including repeats. On an unknown id or an unparseable variable length, the
    // BadTransactionException carries the segments parsed so far. An empty array gives an empty
    // list.
    String encoding = TransactionData.getEncoding(transaction);
    List<SegmentDefinition> segments =
      new ArrayList<>();
    int offset = 0;
    while(offset < transaction.length) {
      // Reads 8 bytes but getSegmentForSegId trims and keeps the first 6, so the match uses the
      // same key as init's map; a segment ending fewer than 8 bytes before the array's end makes
      // arraycopy throw.
      byte[] segIdBytes = new byte[8];
      System.arraycopy(transaction, offset, segIdBytes, 0,
          segIdBytes.length);
      String curSegId = new String(segIdBytes, encoding);
      SegmentDefinition segment = getSegmentForSegId(curSegId);
      if (segment == null) {
        throw new BadTransactionException("No segment found for segid: " +
                                                    curSegId, segments,
                                                    transaction);
      } else if (segment.getAcronym().indexOf("V0") !=
                 -1) // Variable data segment - need to check length field to determine segment end
      {
        byte[] varDataLenBytes = new byte[varDataLengthField.getLength()];
        System.arraycopy(transaction,
                                  offset + varDataLengthField.getStartPosition(),
                                  varDataLenBytes, 0,
            varDataLenBytes.length);
        String varDataLenStr =
          new String(varDataLenBytes, encoding).trim();
        try {
          int varDataLength = Integer.parseInt(varDataLenStr);
          if (varDataLength < 0 || varDataLength > Integer.MAX_VALUE - 25 - offset) {
            throw new NumberFormatException("length out of range");
          }
          offset += (varDataLength + 25);
        } catch (Exception e) {
          throw new BadTransactionException("Error parsing " +
                                                      segment.getAcronym() +
                                                      " variable data length value " +
                                                      varDataLenStr +
                                                      e.getMessage(),
                                                      segments,
                                                      transaction);
        }
      } else {
        offset += segment.getLength();
      }

      segments.add(segment);
    }

    return segments;
  }

  /**
   * Obtain database timezone.
   *
   * @return database timezone
   * @throws ServiceException
   */
  public String getDatabaseTimezoneHms() throws ServiceException {
    // The Oracle query is chosen only when the configured engine name equals "oracle" ignoring
    // case; every other engine uses the DB2 query.
    EnvironmentProperties ep = Controller.getProperties();
    String query = "getDatabaseTimeZoneDB2";
    if("oracle".equalsIgnoreCase(ep.getSorEngine())){
      query = "getDatabaseTimeZoneOracle";
    }

    Map<String,Object> dbTimeZone =
      (Map<String,Object>)_dao.retrieve(query, new HashMap(), sorconn);

    // The driver may return TIMEZONEHMS as a BigDecimal or as a String, and both become a String;
    // any other type makes the cast throw ClassCastException.
    Object obj = dbTimeZone.get("TIMEZONEHMS");
    String dbTimeZoneHms = null;
    if(obj instanceof BigDecimal){
      dbTimeZoneHms = ((BigDecimal)obj).toString();
    }else{
      dbTimeZoneHms = (String)dbTimeZone.get("TIMEZONEHMS");
    }
      
    return dbTimeZoneHms;
  }

  /**
   * Obtain the database application user root multi-org.
   *
   * @return root multi org
   * @throws ServiceException
   */
  public Map<String,Object> getRootMultiOrg() throws ServiceException {
    // Cached after the first successful query, so init pays for the lookup once and later calls
    // return the same map.
    if (rootMultiOrg != null) {
      return rootMultiOrg;
    }

    // Get root user's multi org
    List<Map<String,Object>> multiOrgs =
      _dao.retrieveList("getRootMultiOrg", new HashMap(),
                                 sorconn);
    // The query must return exactly one row; zero rows and more than one row each raise a
    // ServiceException with its own message.
    if (multiOrgs == null || multiOrgs.size() == 0) {
      throw new ServiceException("No root multi org found.");
    } else if (multiOrgs.size() != 1) // should be only 1 for root user
    {
      throw new ServiceException("Multiple root multi orgs found.");
    }

    rootMultiOrg = multiOrgs.get(0);
    return rootMultiOrg;
  }

  /**
   * Set SMH segment multi-org values to root multi-org.
   *
   * @param message
   * @throws UnsupportedEncodingException
   */
  public void setRootMultiOrg(byte[] message) throws ServiceException, UnsupportedEncodingException {
    // init sets rootMultiOrg, so this only fails if init did not run or left it null; the check
    // comes before any bytes are written.
    if (rootMultiOrg == null) {
      throw new ServiceException("Unable to obtain root multi org - possible application/db error");
    }

    String encoding = TransactionData.getEncoding(message);

    // The id is written through its string form, so a BigDecimal 42 is written as "42"
    // left-aligned and blank-padded in smh_multi_org_id.
    Number rootId = (Number)rootMultiOrg.get("MULTI_ORG_ID");
    setSmhField(message, smhMultiOrgIdField, rootId, encoding);
    setSmhField(message, smhMultiOrgKeyField, rootMultiOrg.get("MULTI_ORG_NODE_KEY"), encoding);
  }

  /**
   * Fills the field with the encoding's blank byte, then copies the value's text over the left
   * end, giving left-aligned, blank-padded output at the field's absolute start position. A null
   * value is written as the text "null", and text longer than the field makes arraycopy throw.
   */
  private void setSmhField(byte[] message, FieldDefinition field,
                                    Object value, String encoding) throws UnsupportedEncodingException {
    byte[] fieldBytes = new byte[field.getLength()];
    byte blank = " ".getBytes(encoding)[0];
    for (int i = 0; i < fieldBytes.length; i++) {
      fieldBytes[i] = blank;
    }
    byte[] temp = (value + "").getBytes(encoding);
    System.arraycopy(temp, 0, fieldBytes, 0, temp.length);
    System.arraycopy(fieldBytes, 0, message, field.getStartPosition(),
        fieldBytes.length);
  }

  /**
   * Eight blanks in each encoding, matching the 8-byte build number slots written by
   * insertBuildNum; if Cp1047 is unavailable the exception is swallowed and BLANK_PAD_EBCDIC stays
   * null.
   */
  static byte[] BLANK_PAD_ASCII;
  static byte[] BLANK_PAD_EBCDIC;
  static {
    try{
      BLANK_PAD_ASCII = "        ".getBytes(); // 8 spaces in default encoding
      BLANK_PAD_EBCDIC = "        ".getBytes("Cp1047");
    }catch(Exception e){
      // ignore
    }
  }

  /**
   * Writes the same right-aligned, blank-padded 8-byte build number into both smh_build_num, at
   * its absolute start position, and rrf_build_num, at the position found by the segment walk. For
   * example, 1234 becomes four blanks followed by "1234". Both offsets are resolved before any
   * byte is written, so a missing rrf segment leaves the message unchanged.
   */
  public void insertBuildNum(byte[] message, final int buildNum)
      throws UnsupportedEncodingException, ServiceException {

    int smhBuildNumOffset =
      getFieldForName("smh_build_num").getStartPosition();
    int rrfBuildNumOffset =
      getFieldPosInTransaction("rrf_build_num", message);

    byte[] buildNumBytes = null;
    byte[] buildNumPadded = new byte[8];

    // Digits and padding must use the message's own encoding; mixing ASCII digits into an EBCDIC
    // message would corrupt the field.
    if(TransactionData.isEbcdic(message)){
      buildNumBytes = (buildNum + "").getBytes("Cp1047");
      System.arraycopy(BLANK_PAD_EBCDIC, 0, buildNumPadded, 0, BLANK_PAD_EBCDIC.length);
    }else{
      buildNumBytes = (buildNum + "").getBytes("ascii");
      System.arraycopy(BLANK_PAD_ASCII, 0, buildNumPadded, 0, BLANK_PAD_ASCII.length);
    }

    // The destination index is 8 minus the digit count, so a number with more than 8 characters,
    // including a minus sign, makes it negative and arraycopy throws.
    System.arraycopy(buildNumBytes, 0, buildNumPadded, buildNumPadded.length -  buildNumBytes.length, buildNumBytes.length);

    // update smh build num
    System.arraycopy(buildNumPadded, 0, message, smhBuildNumOffset,
                              buildNumPadded.length);
    // update rrf build num
    System.arraycopy(buildNumPadded, 0, message, rrfBuildNumOffset, buildNumPadded.length);
  }

  public Map<String,String> getSegmentForComponent(String compType,
                                                         String compValue,
                                                         String segAcro) {
    // Convenience overload that runs the query on the connection captured by init.
    return getSegmentForComponent(compType, compValue, segAcro, sorconn);
  }

  public Map<String,String> getSegmentForComponent(String compType,
                                                         String compValue,
                                                         String segAcro,
                                                         Connection conn) {
    // The map keys are the parameter names the getSegmentForComponent DAO query receives; the
    // result is the single row the DAO returns, cast to a String-valued map.
    Map<String,String> params = new HashMap<>();
    params.put("componentType", compType);
    params.put("componentValue", compValue);
    params.put("acronym", segAcro);
    return (Map<String,String>)_dao.retrieve("getSegmentForComponent",
                                              params,
                                              conn);
  }
}
