/*
 * Loads transaction layout metadata once from the database, answers lookups against it, and walks
 * raw transaction byte arrays one segment at a time. setDAO must be called before init. init fills
 * the field, segment, component, build and alert caches, and resolves the fixed header fields and
 * the root multi org that later methods read without checking for null. Header fields are read or
 * written at their fixed start positions. Fields in other segments are found by scanning segment
 * ids from offset 0 and skipping each segment's length; a segment whose acronym contains V0 is
 * sized from its own length field. All text is decoded in the encoding that TransactionData
 * reports for the message.
 */
package com.ralnoro.finserv.creditfraud.metadata;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The maps and lists below are written only inside init, so after init every lookup reads caches
 * that no method changes again.
 */
public class MetadataService implements Constants
{
   public static final String BEAN_NAME = "metadataService";

   static final Logger log = LogManager.getLogger(MetadataService.class, LogManager.LogComponent.METADATA);

   /**
    * Segment id mapped to its fields, in the order the getFieldDefinitionInOrder query returns
    * them; getFieldsForSegmentId hands back these lists directly, so callers share them.
    */
   Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<Integer, List<FieldDefinition>>();

   /**
    * Trimmed, upper-cased field name mapped to its definition; a duplicate name keeps the last
    * row, and lookups upper-case their argument so matching ignores case.
    */
   Map<String, FieldDefinition> fieldMap = new HashMap<String, FieldDefinition>();

   /**
    * Keyed by only the first six characters of segIdVersion, so two versions of one segment id
    * share a key and the later row wins; segments with a blank segIdVersion are missing from this
    * map.
    */
   Map<String, SegmentDefinition> segIdVerSegmentMap = new HashMap<String, SegmentDefinition>();

   /**
    * Trimmed, upper-cased acronym mapped to its segment; getSegmentForAcronym upper-cases its
    * argument but does not trim it.
    */
   Map<String, SegmentDefinition> segAcronymSegmentMap = new HashMap<String, SegmentDefinition>();

   /**
    * Keyed by the trimmed acronym without case folding, so getTransaction needs the exact case and
    * spacing.
    */
   Map<String, TransactionComponent> tranComponentMap = new HashMap<String, TransactionComponent>();

   /**
    * Build ids in the order the getBuilds query returns them; getLatestBuild takes the first, so
    * that order decides which build counts as latest.
    */
   List<Integer> builds;

   AlertMetadata alertMeta;

   List<AlertType> alertTypes;

   /**
    * Cached at the end of init so that getSmhBuildNum, setRootMultiOrg and the segment scans skip
    * the name lookup; each stays null if its name is not in fieldMap.
    */
   FieldDefinition smhMultiOrgIdField;

   FieldDefinition smhMultiOrgKeyField;

   FieldDefinition smhBuildNumField;

   FieldDefinition varDataLengthField;

   FieldDefinition varDataField;

   /**
    * The single row from getRootMultiOrg; setRootMultiOrg reads its MULTI_ORG_ID and
    * MULTI_ORG_NODE_KEY columns.
    */
   Map<String, Object> rootMultiOrg;

   /**
    * Thread-local connection fetched in init and reused by getRootMultiOrg and by the
    * three-argument getSegmentForComponent.
    */
   protected Connection sorconn;

   protected BaseDao _dao;

   /**
    * Eight blanks in the JVM default charset here and in Cp1047 (an EBCDIC code page) below;
    * insertBuildNum copies one of them as the left padding of its eight-byte build number.
    */
   static byte[] BLANK_PAD_ASCII;

   static byte[] BLANK_PAD_EBCDIC;

   static
   {
      try
      {
         BLANK_PAD_ASCII = "        ".getBytes();
         BLANK_PAD_EBCDIC = "        ".getBytes("Cp1047");
      }
      catch (Exception ex)
      {
         // ignore - BLANK_PAD_ASCII/EBCDIC will remain null
      }
   }

   /**
    * Must run before init, because init and every query method go through _dao.
    */
   public void setDAO(BaseDao dao)
   {
      _dao = dao;
   }

   /**
    * Caches are built in a set order: fields, then segments, components, builds and alert data,
    * and only then the cached header fields, which need fieldMap to be filled. Any failure, such
    * as a null name or acronym from the database, is logged as fatal and rethrown unchecked, so
    * startup fails rather than going on with partly filled maps. A second call would add every
    * field to the segFieldsMap lists again, because those maps are not cleared, while builds and
    * alertTypes are replaced.
    */
   public void init()
   {
      sorconn = ServiceFactory.getThreadLocalConnection("sor");
      // get all the segments and fields and set up the maps fieldMap and segFieldsMap
      try
      {
         // Each per-segment list keeps the query's row order, so getFieldsForSegmentId returns
         // fields in that order.
         List<FieldDefinition> fields = _dao.retrieveList("getFieldDefinitionInOrder", new HashMap(), sorconn);
         for (FieldDefinition field : fields)
         {
            Integer segmentId = field.getSegmentId();
            List<FieldDefinition> segFields = segFieldsMap.get(segmentId);
            if (segFields == null)
            {
               segFields = new ArrayList<FieldDefinition>();
               segFieldsMap.put(segmentId, segFields);
            }
            segFields.add(field);

            // The trimmed name is written back onto the definition, so later getName calls see it
            // without padding.
            String fieldName = field.getName();
            fieldName = fieldName.trim();
            field.setName(fieldName);
            fieldMap.put(fieldName.toUpperCase(), field);
         }

         List<SegmentDefinition> segments = _dao.retrieveList("getSegmentDefinition", new HashMap(), sorconn);
         for (SegmentDefinition segment : segments)
         {
            // populate the map of segAcronyms to segments - used in app public API
            String acronym = segment.getAcronym().trim();
            segAcronymSegmentMap.put(acronym.toUpperCase(), segment);

            String segIdVersion = segment.getSegIdVersion();
            // Rows with a blank segIdVersion can be found only by acronym.
            if (!StringUtil.isEmptyIgnoreSpace(segIdVersion))
            {
               segIdVersion = segIdVersion.substring(0, 6); // truncate the version - we only care about the id,
               // keys are only 'SegId'
               segIdVerSegmentMap.put(segIdVersion, segment);
            }
         }

         // map the transaction components by acronym
         List<TransactionComponent> tranComps = _dao.retrieveList("getTransactionComponent", new HashMap(), sorconn);
         for (TransactionComponent tran : tranComps)
         {
            String acronym = tran.getAcronym().trim();
            // Unlike segment acronyms, this key is not upper-cased.
            tranComponentMap.put(acronym, tran);
         }

         builds = new ArrayList<Integer>();
         List<Map<String, Object>> buildMap = _dao.retrieveList("getBuilds", new HashMap(), sorconn);
         for (Map<String, Object> build : buildMap)
         {
            // BUILD_ID must come back as an Integer; any other numeric type fails the cast and
            // aborts init.
            Integer buildId = (Integer) build.get("BUILD_ID");
            builds.add(buildId);
         }

         alertMeta = new AlertMetadata(_dao);

         alertTypes = new ArrayList<AlertType>();
         List<Map<String, String>> alertTypeMap = _dao.retrieveList("getAlertTypes", new HashMap(), sorconn);
         for (Map<String, String> temp : alertTypeMap)
         {
            // All three columns are trimmed, so a null in any of them throws and aborts init.
            AlertType alertType = new AlertType(temp.get("ALERT_TYPE_NAME").trim(), temp.get("FIELD_NAME").trim(),
                  temp.get("ALERT_TYPE").trim());
            alertTypes.add(alertType);
         }

         // These lookups must stay after the field loop; a name that is not defined leaves its
         // cached field null.
         smhMultiOrgIdField = getFieldForName("smh_multi_org_id");
         smhMultiOrgKeyField = getFieldForName("smh_multi_org_node_key");
         smhBuildNumField = getFieldForName("smh_build_num");
         varDataLengthField = getFieldForName("v00_variable_data_length");
         varDataField = getFieldForName("v00_variable_data");

         // Throws when there is no root row or more than one, and the catch turns that into a
         // startup failure.
         rootMultiOrg = getRootMultiOrg();
      }
      catch (Throwable t)
      {
         String errorMessage = "Unable to initialize transaction metadata";
         log.fatal(errorMessage, t);
         throw new RuntimeException(t);
      }
   }

   public List<AlertType> getAlertTypes()
   {
      return alertTypes;
   }

   public AlertMetadata getAlertMetadata()
   {
      return alertMeta;
   }

   public List<Integer> getBuilds()
   {
      return builds;
   }

   /**
    * Returns null when no builds were loaded, otherwise the first row's id; for example, rows 42
    * then 41 give 42.
    */
   public Integer getLatestBuild()
   {
      return builds.isEmpty() ? null : builds.get(0);
   }

   /**
    * Names that StringUtil.isEmptyIgnoreSpace treats as blank return null without a lookup;
    * otherwise the name is upper-cased but not trimmed, so a trailing space makes the lookup miss.
    */
   public FieldDefinition getFieldForName(String fieldName)
   {
      return StringUtil.isEmptyIgnoreSpace(fieldName) ? null : fieldMap.get(fieldName.toUpperCase());
   }

   /**
    * Returns the shared cached list itself, or null for an unknown id.
    */
   public List<FieldDefinition> getFieldsForSegmentId(Integer segmentId)
   {
      return segFieldsMap.get(segmentId);
   }

   /**
    * Goes through the six-character segment id, so any version suffix in the argument is ignored.
    */
   public List<FieldDefinition> getFieldsForSegIdVersion(String segIdVersion)
   {
      SegmentDefinition seg = getSegmentForSegId(segIdVersion);
      return (seg != null) ? segFieldsMap.get(seg.getSegmentId()) : null;
   }

   /**
    * Trims the id and then uses only its first six characters, so "ABC123 1" and "ABC123" find the
    * same segment; a value shorter than six characters after trimming returns null.
    */
   public SegmentDefinition getSegmentForSegId(String segIdVersion)
   {
      if (StringUtil.isEmptyIgnoreSpace(segIdVersion) || segIdVersion.trim().length() < 6)
         return null;
      return segIdVerSegmentMap.get(segIdVersion.trim().substring(0, 6));
   }

   /**
    * Upper-cases the argument but does not trim it, and a null acronym throws
    * NullPointerException.
    */
   public SegmentDefinition getSegmentForAcronym(String acronym)
   {
      return segAcronymSegmentMap.get(acronym.toUpperCase());
   }

   /**
    * Get transaction component with components as account type and activity type.
    * 
    * @param acctComp
    * @param activityComp
    * @return the TransactionComponent
    */
   public TransactionComponent getTransaction(String acctComp, String activityComp)
   {

      // The key is the plain concatenation with no separator or trimming; for example, "AB" and
      // "CD" look up "ABCD".
      return getTransaction(acctComp + activityComp);
   }

   /**
    * Get transaction component with string transaction type (which is concatenation of account type and activity type).
    * 
    * @param tranType
    * @return the TransactionComponent
    */
   public TransactionComponent getTransaction(String tranType)
   {
      // Exact, case-sensitive lookup that returns null for an unknown type.
      return tranComponentMap.get(tranType);
   }

   /**
    * Reads the account and activity header fields at their fixed positions. A blank account type
    * becomes "NA", so a blank account with activity "XY" gives "NAXY". The activity part is never
    * defaulted.
    */
   public String getTransactionType(byte[] transaction) throws ServiceException, UnsupportedEncodingException
   {
      if (transaction == null)
      {
         return null;
      }

      String acctType = getAccountType(transaction);
      String activityType = getActivityType(transaction);
      if (StringUtil.isEmptyIgnoreSpace(acctType))
      {
         acctType = "NA";
      }

      return acctType + activityType;
   }

   /**
    * getChannelType and the three type readers below work the same way: copy the field's length in
    * bytes from its fixed start position, decode with the message's encoding and upper-case the
    * text. Nothing is trimmed, so padding bytes stay in the result.
    */
   public String getChannelType(byte[] transaction) throws UnsupportedEncodingException
   {
      if (transaction == null)
      {
         return null;
      }

      FieldDefinition field = getFieldForName("smh_channel_type");
      Integer smhChanTypeOffset = field.getStartPosition();
      Integer smhChanTypeLen = field.getLength();

      byte smhChanTypeBytes[] = new byte[smhChanTypeLen];

      System.arraycopy(transaction, smhChanTypeOffset, smhChanTypeBytes, 0, smhChanTypeBytes.length);
      String smhChanType = new String(smhChanTypeBytes, TransactionData.getEncoding(transaction)).toUpperCase();
      return smhChanType;
   }

   /**
    * Same fixed-position read as getChannelType, applied to the customer type field.
    */
   public String getCustomerType(byte[] transaction) throws UnsupportedEncodingException
   {
      if (transaction == null)
      {
         return null;
      }

      FieldDefinition field = getFieldForName("smh_cust_type");
      Integer smhCustTypeOffset = field.getStartPosition();
      Integer smhCustTypeLen = field.getLength();

      byte smhCustTypeBytes[] = new byte[smhCustTypeLen];

      System.arraycopy(transaction, smhCustTypeOffset, smhCustTypeBytes, 0, smhCustTypeBytes.length);
      String smhCustType = new String(smhCustTypeBytes, TransactionData.getEncoding(transaction)).toUpperCase();
      return smhCustType;
   }

   /**
    * getTransactionType uses this value, so its padding ends up inside the transaction type
    * string.
    */
   public String getAccountType(byte[] transaction) throws UnsupportedEncodingException
   {
      if (transaction == null)
      {
         return null;
      }

      FieldDefinition field = getFieldForName("smh_acct_type");
      Integer smhAcctTypeOffset = field.getStartPosition();
      Integer smhAcctTypeLen = field.getLength();

      byte smhAcctTypeBytes[] = new byte[smhAcctTypeLen];

      System.arraycopy(transaction, smhAcctTypeOffset, smhAcctTypeBytes, 0, smhAcctTypeBytes.length);
      String smhAcctType = new String(smhAcctTypeBytes, TransactionData.getEncoding(transaction)).toUpperCase();
      return smhAcctType;
   }

   /**
    * Same fixed-position read as getChannelType, applied to the activity type field.
    */
   public String getActivityType(byte[] transaction) throws UnsupportedEncodingException
   {
      if (transaction == null)
      {
         return null;
      }

      FieldDefinition field = getFieldForName("smh_activity_type");
      Integer smhActivityTypeOffset = field.getStartPosition();
      Integer smhActivityTypeLen = field.getLength();
      byte smhActivityTypeBytes[] = new byte[smhActivityTypeLen];

      System.arraycopy(transaction, smhActivityTypeOffset, smhActivityTypeBytes, 0, smhActivityTypeBytes.length);
      String smhActivityType = new String(smhActivityTypeBytes, TransactionData.getEncoding(transaction))
            .toUpperCase();
      return smhActivityType;
   }

   /**
    * Returns null when the field is not defined. The value is decoded but, unlike the type
    * readers, neither upper-cased nor trimmed.
    */
   public String getSmhMultiOrgId(byte[] transaction) throws UnsupportedEncodingException, SegmentNotFoundException,
         FieldNotFoundException
   {
      if (transaction == null)
      {
         return null;
      }

      String fieldName = "smh_multi_org_id";
      FieldDefinition field = getFieldForName(fieldName);
      if (field == null)
         return null;
      int length = field.getLength();
      int offset = field.getStartPosition();
      byte[] byteVal = new byte[length];
      System.arraycopy(transaction, offset, byteVal, 0, byteVal.length);
      return new String(byteVal, TransactionData.getEncoding(transaction));
   }

   /**
    * The offset comes from a segment scan, so the field may sit in any segment. The bytes are
    * returned raw, without decoding, and a missing definition returns null.
    */
   public byte[] getSmcMsgCount(byte[] transaction) throws UnsupportedEncodingException, SegmentNotFoundException,
         FieldNotFoundException, ServiceException
   {
      if (transaction == null)
      {
         return null;
      }

      String fieldName = "smc_msg_cnt";

      FieldDefinition field = getFieldForName(fieldName);
      if (field == null)
         return null;
      int smcMsgCntLength = field.getLength();
      int smcMsgCntOffset = getFieldPosInTransaction(fieldName, transaction);

      byte[] smcMsgCnt = new byte[smcMsgCntLength];
      System.arraycopy(transaction, smcMsgCntOffset, smcMsgCnt, 0, smcMsgCntLength);

      return smcMsgCnt;
   }

   /**
    * Uses the field cached by init at its fixed position. Text that StringUtil.isEmpty treats as
    * empty gives null. Otherwise the text is trimmed and parsed, so " 1234" gives 1234, and any
    * parse failure becomes a ServiceException.
    */
   public Integer getSmhBuildNum(byte[] message) throws ServiceException, UnsupportedEncodingException
   {
      Integer buildNum = null;
      byte[] buildNumBytes = new byte[smhBuildNumField.getLength()];
      System.arraycopy(message, smhBuildNumField.getStartPosition(), buildNumBytes, 0, buildNumBytes.length);
      String buildNumStr = new String(buildNumBytes, TransactionData.getEncoding(message));
      try
      {
         if (!StringUtil.isEmpty(buildNumStr))
            buildNum = new Integer(buildNumStr.trim());
         return buildNum;
      }
      catch (Exception ex)
      {
         throw new ServiceException("Transaction error: smh_build_num not set or has invalid value");
      }
   }

   /**
    * Found by segment scan, like getSmcMsgCount, but returned as text decoded in the message's
    * encoding.
    */
   public String getSmcUscInstId(byte[] transaction) throws UnsupportedEncodingException, SegmentNotFoundException,
         FieldNotFoundException, ServiceException
   {
      if (transaction == null)
      {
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
    * Return the field position for a field with field name in a particular transaction.
    * 
    * @param fieldName
    * @param transaction
    * @return int - position of field in the transaction.
    */
   public int getFieldPosInTransaction(String fieldName, byte[] transaction) throws FieldNotFoundException,
         SegmentNotFoundException, UnsupportedEncodingException, ServiceException
   {
      FieldDefinition field = getFieldForName(fieldName);
      if (field == null)
      {
         throw new FieldNotFoundException("Unknown field " + fieldName);
      }

      String segIdVersion = field.getSegIdVersion().substring(0, 6); // truncate, the version, compare seg id only
      String encoding = TransactionData.getEncoding(transaction);

      int fieldPos = 0;
      int offset = 0;
      boolean found = false;
      SegmentDefinition prev = null;
      while (!found && offset < transaction.length)
      {
         byte[] segIdBytes = new byte[6];
         System.arraycopy(transaction, offset, segIdBytes, 0, segIdBytes.length);
         String curSegId = new String(segIdBytes, encoding);
         SegmentDefinition segment = getSegmentForSegId(curSegId);
         // An id with no definition ends the walk. The exception names the segment before it to
         // help find where the message went wrong.
         if (segment == null)
         {
            String tranType = "";
            // The transaction type only feeds the error text, so failures while building it are
            // swallowed and the segment error is still thrown.
            try
            {
               tranType = getTransactionType(transaction);
            }
            catch (Exception ignored)
            {
            }
            throw new SegmentNotFoundException(" Transaction " + tranType + ": unable to find segment for segid "
                  + curSegId + " prev segment " + (prev != null ? prev.getAcronym() : null));
         }
         else if (segIdVersion.equals(curSegId))
         {
            fieldPos = offset + field.getStartPosition();
            found = true;
            break;
         }
         // This is a substring test, so any acronym containing V0 is treated as variable length.
         if (segment.getAcronym().indexOf("V0") != -1)
         {
            byte[] varDataLenBytes = new byte[varDataLengthField.getLength()];
            System.arraycopy(transaction, offset + varDataLengthField.getStartPosition(), varDataLenBytes, 0,
                  varDataLenBytes.length);
            String varDataLenStr = new String(varDataLenBytes, encoding).trim();
            try
            {
               // parseVarDataLength rejects negative values, so a V0 step always moves at least 25
               // bytes forward; parse and range errors both surface as ServiceException.
               int varDataLength = parseVarDataLength(varDataLenStr, transaction);
               offset += (25 + varDataLength); // segment length = 25 fixed bytes + variable data length
            }
            catch (Exception e)
            {
               throw new ServiceException("Error parsing " + segment.getAcronym() + " variable data length value "
                     + varDataLenStr, e);
            }
         }
         else
         {
            offset += segment.getLength();
         }
         prev = segment;
      }

      // Reached when the scan passes the end of the message without meeting the field's segment.
      if (!found)
      {
         throw new FieldNotFoundException("Field " + fieldName + " not found in transaction");
      }

      return fieldPos;
   }

   /**
    * Determine if segId is contained in transaction.
    * 
    * @param segId
    * @param transaction
    * @throws BadTransactionException
    * @throws UnsupportedEncodingException
    */
   public boolean containsSegment(String segId, byte[] transaction) throws BadTransactionException,
         UnsupportedEncodingException
   {
      String encoding = TransactionData.getEncoding(transaction);
      String segIdTrimmed = segId.trim().substring(0, 6); // truncate segid to 6 chars (from 8) - don't care about the version
      List<SegmentDefinition> segments = new ArrayList<SegmentDefinition>();

      int offset = 0;
      boolean found = false;
      while (offset < transaction.length)
      {
         byte[] segIdBytes = new byte[8];
         System.arraycopy(transaction, offset, segIdBytes, 0, segIdBytes.length);
         String curSegId = new String(segIdBytes, encoding);
         String curSegIdTrimmed = curSegId.trim().substring(0, 6);
         // The id is compared before its definition is looked up, so the target segment does not
         // need to exist in the metadata.
         if (segIdTrimmed.equals(curSegIdTrimmed))
         {
            found = true;
            break;
         }
         SegmentDefinition segment = getSegmentForSegId(curSegId);
         if (segment == null)
         {
            throw new BadTransactionException("No segment found for segid: " + curSegId, null, transaction);
         }
         if (segment.getAcronym().indexOf("V0") != -1)
         {
            byte[] varDataLenBytes = new byte[varDataLengthField.getLength()];
            System.arraycopy(transaction, offset + varDataLengthField.getStartPosition(), varDataLenBytes, 0,
                  varDataLenBytes.length);
            String varDataLenStr = new String(varDataLenBytes, encoding).trim();
            try
            {
               int varDataLength = parseVarDataLength(varDataLenStr, transaction);
               offset += (25 + varDataLength); // segment length = 25 fixed bytes + variable data length
            }
            catch (Exception e)
            {
               throw new BadTransactionException("Error parsing " + segment.getAcronym()
                     + " variable data length value " + varDataLenStr + e.getMessage(), segments, transaction);
            }
         }
         else
         {
            offset += segment.getLength();
         }
         segments.add(segment);
      }
      return found;
   }

   /**
    * Get the list of segments in the transaction.
    * 
    * @param transaction
    * @return the segments in the order they occur in the transaction
    * @throws BadTransactionException
    * @throws UnsupportedEncodingException
    */
   public List<SegmentDefinition> getSegmentsInTransaction(byte[] transaction) throws BadTransactionException,
         UnsupportedEncodingException
   {
      String encoding = TransactionData.getEncoding(transaction);
      List<SegmentDefinition> segments = new ArrayList<SegmentDefinition>();
      int offset = 0;
      while (offset < transaction.length)
      {
         byte[] segIdBytes = new byte[8];
         System.arraycopy(transaction, offset, segIdBytes, 0, segIdBytes.length);
         String curSegId = new String(segIdBytes, encoding);
         SegmentDefinition segment = getSegmentForSegId(curSegId);
         if (segment == null)
         {
            throw new BadTransactionException("No segment found for segid: " + curSegId, segments, transaction);
         }
         if (segment.getAcronym().indexOf("V0") != -1)
         {
            byte[] varDataLenBytes = new byte[varDataLengthField.getLength()];
            System.arraycopy(transaction, offset + varDataLengthField.getStartPosition(), varDataLenBytes, 0,
                  varDataLenBytes.length);
            String varDataLenStr = new String(varDataLenBytes, encoding).trim();
            try
            {
               int varDataLength = parseVarDataLength(varDataLenStr, transaction);
               offset += (25 + varDataLength); // segment length = 25 fixed bytes + variable data length
            }
            catch (Exception e)
            {
               throw new BadTransactionException("Error parsing " + segment.getAcronym()
                     + " variable data length value " + varDataLenStr + e.getMessage(), segments, transaction);
            }
         }
         else
         {
            offset += segment.getLength();
         }
         segments.add(segment);
      }
      return segments;
   }

   /**
    * Integer.parseInt throws NumberFormatException for text such as "" or "12x". Range errors are
    * thrown as the same exception type, so callers handle both in one catch. The upper bound is
    * the whole message length, so "0040" in a 30-byte message is rejected.
    */
   private static int parseVarDataLength(String varDataLenStr, byte[] transaction)
   {
      int varDataLength = Integer.parseInt(varDataLenStr);
      if (varDataLength < 0 || varDataLength > transaction.length)
      {
         throw new NumberFormatException("Variable data length out of range: " + varDataLength);
      }
      return varDataLength;
   }

   /**
    * Runs the query on sorconn at every call and requires exactly one row; no rows or several rows
    * raise ServiceException. Only init stores the result.
    */
   public Map<String, Object> getRootMultiOrg() throws ServiceException
   {
      List<Map<String, Object>> multiOrgs = _dao.retrieveList("getRootMultiOrg", new HashMap(), sorconn);
      if ((multiOrgs == null) || (multiOrgs.size() == 0))
         throw new ServiceException("No root multi org found.");
      if (multiOrgs.size() != 1)
         throw new ServiceException("Multiple root multi orgs found.");
      return multiOrgs.get(0);
   }

   /**
    * Overwrites the two multi org header fields in place with the root org cached by init; the id
    * is written as its string form followed by blanks.
    */
   public void setRootMultiOrg(byte[] message) throws ServiceException, UnsupportedEncodingException
   {
      if (rootMultiOrg == null)
      {
         throw new ServiceException("Unable to obtain root multi org - possible application/db error");
      }
      String encoding = TransactionData.getEncoding(message);
      Number rootId = (Number) rootMultiOrg.get("MULTI_ORG_ID");
      setSmhField(message, smhMultiOrgIdField, rootId, encoding);
      setSmhField(message, smhMultiOrgKeyField, rootMultiOrg.get("MULTI_ORG_NODE_KEY"), encoding);
   }

   /**
    * Builds a blank-filled buffer of the field's length, left-aligns the value's text in it, then
    * copies the buffer over the message at the field's fixed start. A null value is written as the
    * text "null". Text longer than the field makes the first arraycopy throw before the message is
    * touched.
    */
   private void setSmhField(byte[] message, FieldDefinition field, Object value, String encoding)
         throws UnsupportedEncodingException
   {
      byte[] fieldBytes = new byte[field.getLength()];
      // blank fill
      byte blank = " ".getBytes(encoding)[0];
      for (int i = 0; i < fieldBytes.length; i++)
      {
         fieldBytes[i] = blank;
      }

      byte[] temp = (value + "").getBytes(encoding);
      System.arraycopy(temp, 0, fieldBytes, 0, temp.length);
      System.arraycopy(fieldBytes, 0, message, field.getStartPosition(), fieldBytes.length);
   }

   /**
    * Writes one eight-byte, right-aligned, blank-padded build number to both smh_build_num and
    * rrf_build_num, where rrf_build_num is found by segment scan. Both offsets are resolved before
    * any byte is written, so a failed scan leaves the message unchanged. For example, 1234 becomes
    * four blanks followed by "1234".
    */
   public void insertBuildNum(byte[] message, int buildNum) throws UnsupportedEncodingException, ServiceException
   {
      int smhBuildNumOffset = getFieldForName("smh_build_num").getStartPosition();
      int rrfBuildNumOffset = getFieldPosInTransaction("rrf_build_num", message);
      byte[] buildNumBytes = null;
      byte[] buildNumPadded = new byte[8];
      // Picks Cp1047 or ASCII bytes to match the encoding that TransactionData detects in the
      // message.
      if (TransactionData.isEbcdic(message))
      {
         buildNumBytes = (buildNum + "").getBytes("Cp1047");
         System.arraycopy(BLANK_PAD_EBCDIC, 0, buildNumPadded, 0, BLANK_PAD_EBCDIC.length);
      }
      else
      {
         buildNumBytes = (buildNum + "").getBytes("ascii");
         System.arraycopy(BLANK_PAD_ASCII, 0, buildNumPadded, 0, BLANK_PAD_ASCII.length);
      }
      System.arraycopy(buildNumBytes, 0, buildNumPadded, buildNumPadded.length - buildNumBytes.length,
            buildNumBytes.length);
      System.arraycopy(buildNumPadded, 0, message, smhBuildNumOffset, buildNumPadded.length);
      System.arraycopy(buildNumPadded, 0, message, rrfBuildNumOffset, buildNumPadded.length);
   }

   /**
    * Uses the connection fetched in init; the overload below takes a caller-supplied connection.
    */
   public Map<String, String> getSegmentForComponent(String compType, String compValue, String segAcro)
   {
      return getSegmentForComponent(compType, compValue, segAcro, sorconn);
   }

   /**
    * Single-row lookup by component type, component value and segment acronym; the DAO's result is
    * cast to a string map without checking.
    */
   public Map<String, String> getSegmentForComponent(String compType, String compValue, String segAcro, Connection conn)
   {
      Map<String, String> params = new HashMap<String, String>();
      params.put("componentType", compType);
      params.put("componentValue", compValue);
      params.put("acronym", segAcro);
      return (Map<String, String>) _dao.retrieve("getSegmentForComponent", params, conn);
   }

}
