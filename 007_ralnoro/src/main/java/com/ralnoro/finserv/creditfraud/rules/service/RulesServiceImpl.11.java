package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNameException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNumericValueException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateNameException;
import com.ralnoro.finserv.creditfraud.rules.ModelingVariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableValueTooLongException;
import com.ralnoro.finserv.creditfraud.rules.VariableAlreadyDeployedException;
import com.ralnoro.finserv.creditfraud.rules.VariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.FreeBucket;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.LabelValueBean;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

 private Boolean allowSmhAsSegmentKey = null;
 private final Log log = LogFactory.getLog(this.getClass().getName());
 private static final DecimalFormat Z18 = new DecimalFormat("000000000000000000");
 /**
  * These limits are static, so values read from properties apply to every instance.
  */
 private static int MAX_USER_SEGMENTS_TOTAL_LENGTH = 30000; // default length (can override via configuration)
 private static int  MAX_USER_SEGMENT_LENGTH = 30000; // default length (can override via configuration)
 private static int MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH = 22000; // default length (can override via configuration)
 private static int  MAX_CLIENT_INPUT_SEGMENT_LENGTH = 22000; // default length (can override via configuration)
 private static boolean loaded = false;

 /**
  * @see RulesService#getKeyFields()
  */
 public List getKeyFields() throws ServiceException {
  Set<String> possibleKeySegments = new HashSet<String>(_dao.getAll("getPossibleSegmentKeySegments", new HashMap(), String.class));
  if (log.isDebugEnabled()) log.info("possibleKeySegments=" + StringUtils.join(possibleKeySegments, " "));
  Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
  Map fieldLabelMap = StringUtils.escapeKeysAndValuesForJavascript((Map) sasEditorSelectorMaps.get("fieldLabelMap"));
  List/*<LabelValueBean>*/ sortedFields = new ArrayList();
  for (Iterator it = fieldLabelMap.keySet().iterator(); it.hasNext();) {
   String key = (String) it.next();
   String label = (String) fieldLabelMap.get(key);
   int charTypePos = label.indexOf("(Character");
   // Only the first three characters of the label are matched against the key segments, so every
   // label must be at least three characters long.
   boolean isLegalSegment = possibleKeySegments.contains(label.substring(0,3))
    || label.startsWith("_u_")
    || (label.startsWith("smh") && allowSmhAsSegmentKey());
   if (log.isDebugEnabled()) log.info("possibleKeySegments.contains=" + possibleKeySegments.contains(label.substring(0,3)) + " OR label.startsWith(_u_)=" + label.startsWith("_u_") + " OR label.startsWith(smh)=" + label.startsWith("smh") + " AND allowSmhAsSegmentKey=" + allowSmhAsSegmentKey() + " AND charTypePos=" + charTypePos + " AND " + label.substring(charTypePos + 10).split("\\)")[0]);
   // The text right after "(Character" (10 characters) up to the next ")" must parse as an
   // integer. Character fields longer than 100 are not offered as keys. charTypePos < 0 is tested
   // first, so non-character labels never reach the parse.
   if (! isLegalSegment || charTypePos < 0 || Integer.parseInt(label.substring(charTypePos + 10).split("\\)")[0]) > 100 ) {
    if (log.isDebugEnabled()) log.info("NOT key=" + key + " charTypePos=" + charTypePos + " label=" + label);
    continue;
   }
   if (log.isDebugEnabled()) log.info("Yes key=" + key + " charTypePos=" + charTypePos + " label=" + label);
   // Only the text before the first ":" is upper-cased, e.g. "abc:Rate" becomes "ABC:Rate". split
   // drops trailing empty parts, so a trailing ":" is lost.
   String[] labelParts = label.split(":");
   labelParts[0] = labelParts[0].toUpperCase();
   LabelValueBean bean = new LabelValueBean(StringUtils.join(labelParts, ":"), key);
   sortedFields.add(bean);
  }
  // Null labels sort first. All others use plain String order, which is case-sensitive.
  Collections.sort(sortedFields, new Comparator() {
   public int compare(Object o1, Object o2) {
    String lab1 = ((LabelValueBean) o1).getLabel();
    String lab2 = ((LabelValueBean) o2).getLabel();
    if (lab1 == null) {
     return lab2 == null ? 0 : -1;
    } else return lab2 == null ? 1 : lab1.compareTo(lab2);
   }
  });
  return sortedFields;
 }
 /**
  * @see RulesService#addVariable(String, int, String, String, Integer, String)
  */
 public ListableVariable addVariable(String segmentAcronym, int fieldLength, String variableType, String nameForMessage, Integer segmentMultiOrgId, String definer) throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, ServiceException {
  if (log.isDebugEnabled()) log.info("entering addVariable: segmentAcronym=" + segmentAcronym + " fieldLength=" + fieldLength + " variableType=" + variableType + " nameForMessage=" + nameForMessage
    + " segmentMultiOrgId=" + segmentMultiOrgId);
  BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
  // This is built from the argument as passed, before any prefix lookup: "abc" gives "A##" and
  // "_u" gives "_##". The header-size map must hold that key, because staticHeaderSize.intValue()
  // is called below.
  String templateAcronym = segmentAcronym.toUpperCase().charAt(0) + "##";
  Map<String,Integer> m = getSegmentHeaderSizes();
  Integer staticHeaderSize = (Integer) m.get(templateAcronym);
  // We need the user segment info
  // Note that our segmentAcronym might be a prefix in the case where user
  // wants a unique segment. Find the real acronym if it is.
  UserSegment segmentInfo = null;
  // A leading "_" means the second character is a segment prefix character. The real acronym is
  // looked up from that prefix, the multi-org id and the definer.
  if (segmentAcronym.startsWith("_")) {
   // Get real acronym
   Map params = new HashMap();
   params.put("segmentPrefixChar", segmentAcronym.substring(1,2).toLowerCase());
   params.put("segmentMultiOrgId", segmentMultiOrgId);
   params.put("definer", definer);
   segmentInfo = (UserSegment) _dao.get("getUserSegment", params, UserSegment.class);
   segmentAcronym = segmentInfo.getSegmentAcronym();
  }
  // The check runs after the prefix lookup, so a prefix that resolves to RUA is rejected too.
  // Trailing spaces are ignored, so "RUA  " also matches.
  if (StringUtil.equalsIgnoreTrailingSpaces(segmentAcronym, "RUA")) {
   BadOperationException bvx = new BadOperationException(new ResourceEntry("rules.ruleAction.ruleService.illegalAddVariableInRua.txt"));
   bvx.setSegmentAcronym(segmentAcronym);
   throw bvx;
  }
  FreeBucket freeBucket = getFreeBucket(segmentAcronym, fieldLength, -1, 0, nameForMessage, segmentMultiOrgId, definer);
  if (log.isDebugEnabled()) log.info("addVariable: fieldLength=" + fieldLength + " variableType=" + variableType + " segmentAcronym=" + segmentAcronym + " " + freeBucket);
  // If segment has to increase in total size, do it now
  if(freeBucket.getSegmentLengthMustChange())
      updateUserSegmentLength(freeBucket, staticHeaderSize);
  
  // The bucket offset is relative to the data area, so the header size is added to get the
  // absolute position. For example, offset 40 with a header of 20 gives 60. The field name below
  // subtracts the header again and uses 40.
  int startingPos =
   freeBucket.getOffsetOfFieldInArea() + staticHeaderSize.intValue();
  // The lookup by acronym is needed only when the prefix path did not already load the segment.
  if (segmentInfo == null) {
   Map params = new HashMap();
   params.put("segmentAcronym", segmentAcronym);
   params.put("segmentMultiOrgId", segmentMultiOrgId);
   params.put("definer", definer);
   segmentInfo = (UserSegment) _dao.get("getUserSegment", params, UserSegment.class);
  }
  UserVariable variableInfo = new UserVariable();
  // Set all variable properties
  variableInfo.setFieldStartingPos(startingPos);
  variableInfo.setFieldMetadataVintage(freeBucket.getFieldMetadataVintage());
  variableInfo.setVariableType(variableType);
  variableInfo.setDesc("Variable in " + segmentInfo.getSegmentDesc());
  variableInfo.setFieldLength(fieldLength);
  // A character field of length 12 gets "$CHAR12.". Any other field gets RB8.0 whatever its
  // length.
  if (variableInfo.isCharacter()) {
   variableInfo.setSasFormat("$CHAR" + fieldLength + ".");
   variableInfo.setSasInformat("$CHAR" + fieldLength + ".");
  } else {
   variableInfo.setSasFormat("RB8.0");
   variableInfo.setSasInformat("RB8.0");
  }
  variableInfo.setSegmentId(segmentInfo.getSegmentId());
  variableInfo.setSegmentIdVersion(segmentInfo.getSegmentIdVersion());
  variableInfo.setSegmentAcronym(segmentInfo.getSegmentAcronym());
  // Generate a business name
  // Must be unique, valid sas variable name, and fit the segment prefix
  // convention.
  variableInfo.setFieldBusinessName( "_" + segmentInfo.getSegmentPrefixChar() + "_" + Z18.format((Math.round(Math.random() * 987654321987654321.))));
  variableInfo.setFieldName( getUserVarFieldName(segmentInfo.getSegmentAcronym(), variableInfo.isNumeric(), startingPos - staticHeaderSize.intValue(), fieldLength));
  // A null definer or "V" marks a user variable tied to the working business unit. Other definers
  // get no business unit, matching getMaxSegmentLength.
  if (definer == null || "V".equals(definer)) {
   variableInfo.setBusinessUnitId(businessUnit.getBuId());
  } else {
   variableInfo.setBusinessUnitId(null);
  }
  variableInfo.setSegmentMultiOrgId(segmentMultiOrgId);
  int rows = _dao.create("addUserVariable", variableInfo);
  // Zero inserted rows is logged and turned into an exception instead of returning a half-built
  // variable.
  if (rows == 0) {
   UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(new ResourceEntry("rules.ruleAction.ruleService.addVariableFailed.fmt.txt",
     new String[] { segmentAcronym, fieldLength + "", variableType, variableInfo.toString()}));
   log.error(uvx);
   throw uvx;
  }
  Map params = new HashMap();
  params.put("segmentFieldId", variableInfo.getSegmentFieldId());
  params.put("businessUnitId", variableInfo.getBusinessUnitId());
  params.put("segmentMultiOrgId", segmentMultiOrgId);
  params.put("definer", definer);
  // Get it again to pick up vintage and any other null columns
  variableInfo = (UserVariable) _dao.get("getPerishableVariable", params, UserVariable.class);
  return variableInfo;
 }
 
 /**
  * gets the maximum allowed length for the segment.
  * This can be configured via properties.
  * 
  * @param definer
  * @return maximum allowed segment length in bytes
  */
 public int getMaxSegmentLength(String definer) {
     int segLength;
     if(definer ==null || "V".equals(definer))  {
         loadMaxUserSegmentLength();
         segLength = MAX_USER_SEGMENT_LENGTH;
     } else {
         loadMaxClientSegmentLength();
         segLength = MAX_CLIENT_INPUT_SEGMENT_LENGTH;
     }
     return segLength;
 }
 
 /**
  * Load segment size settings from properties, if any
  *
  */
 private void loadMaxUserSegmentLength() {
     if(loaded)
         return; //loaded already, 
     try {        
         String lengthValue = getProperty("max_user_segment_length");
         if(lengthValue !=null && !lengthValue.trim().equals("")) {
             // A non-numeric value lands in the generic catch and keeps the default. A value
             // already parsed before the failure stays in place.
             MAX_USER_SEGMENT_LENGTH = Integer.parseInt(lengthValue);          
         } 
         
         String toltalLengthValue = getProperty("max_user_segments_total_length");
         if(toltalLengthValue !=null && !toltalLengthValue.trim().equals("")) {
             MAX_USER_SEGMENTS_TOTAL_LENGTH = Integer.parseInt(toltalLengthValue);          
         }         
     } catch (ServiceException se){
         log.error("Exception looking up max_user_segment_length and max_user_segments_total_length properties: \n"+se.getMessage());
         se.printStackTrace();
     } catch (Exception e ) {
         log.error("Exception looking up max_user_segment_length and max_user_segments_total_length properties: \n" + e.getMessage());
     }
     
     loaded = true; //doesn't matter whether it worked or not - only try looking up once
     
     log.info("MAX_USER_SEGMENT_LENGTH: "+MAX_USER_SEGMENT_LENGTH);
     log.info("MAX_USER_SEGMENTS_TOTAL_LENGTH: "+MAX_USER_SEGMENTS_TOTAL_LENGTH);
 }
 
 /**
  * Loads max segment length for a client segment from properties, if defined
  */
 private void loadMaxClientSegmentLength() {
     if(loaded)
         return; //loaded already, 
     try {
         String lengthValue = getProperty("max_client_input_segment_length");
         if(lengthValue !=null && !lengthValue.trim().equals("")) {
             MAX_CLIENT_INPUT_SEGMENT_LENGTH = Integer.parseInt(lengthValue);          
         }         
         
         String toltalLengthValue = getProperty("max_client_input_segments_total_length");
         if(toltalLengthValue !=null && !toltalLengthValue.trim().equals("")) {
             MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH = Integer.parseInt(toltalLengthValue);          
         }         
     } catch (ServiceException se){
         log.error("Exception looking up max_client_segment_length and max_client_segments_total_length properties: \n"+se.getMessage());
         se.printStackTrace();
     } catch (Exception e ) {
         log.error("Exception looking up max_client_segment_length and max_client_segments_total_length properties: \n" + e.getMessage());
     }
     
     loaded = true; //doesn't matter whether it worked or not - only try looking up once
     
     log.info("MAX_CLIENT_SEGMENT_LENGTH: "+MAX_CLIENT_INPUT_SEGMENT_LENGTH);
     log.info("MAX_CLIENT_SEGMENTS_TOTAL_LENGTH: "+MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH);
 }

 /**
  * Stores the segment's new length: the bucket's total data length plus the static header size.
  */
 private void updateUserSegmentLength(FreeBucket freeBucket, Integer staticHeaderSize) throws ServiceException {
  Map params = new HashMap();
  // New length = data area total + header, e.g. 500 + 20 = 520. The last-update number read with
  // the bucket is passed along with it.
  params.put("segmentLength", new Integer(freeBucket.getDataAreaTotalLength() + staticHeaderSize.intValue()));
  params.put("lstUpdtUser", getUser());
  params.put("segmentId", new Integer(freeBucket.getSegmentId()));
  params.put("lstUpdtNbr", new Integer(freeBucket.getSegmentLstUpdtNbr()));
  _dao.update("updateUserSegmentLength", params);
 }
 /**
  * @see RulesService#saveVariable(UserVariable, String, String)
  */
 public int saveVariable(UserVariable newVariable, String repCountStr, String definer)
   throws
   OptimisticLockException,
   VariableTypeNotAvailableException,
   DuplicateNameException,
   BadUserVariableNameException,
   VariableInUseException,
   UnlikelyUserVariableException,
   VariableAlreadyDeployedException,
   BadUserVariableNumericValueException,
   UserVariableValueTooLongException,
   ServiceException,
   BadOperationException, UserVariableDescTooLongException, ModelingVariableInUseException {
  if (log.isDebugEnabled()) log.info("entering saveVariable newVariable: repCount=" + repCountStr + " newVariable=" + newVariable);
  // Only the exact string "1" takes this path. "01" or " 1" go through the general path, which
  // still saves just the original but also requires a numeric name suffix.
  if ("1".equals(repCountStr)) {
   // Normal case: shortcut
   return saveVariable(newVariable, definer);
  }
  // Handle repetition count > 1
  int repCount;
  try {
   repCount = Integer.parseInt(repCountStr);
  } catch (NumberFormatException nfx) {
   throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.notInteger.fmt.txt", new String[] { repCountStr}), nfx);
  }
  // Zero and negative counts are rejected before anything is saved.
  if (repCount < 1) {
   throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.notPositiveInteger.fmt.txt", new String[] { repCountStr}));
  }
  // Compute the repeated business names from the original name's numeric suffix
  String originalBusinessName = newVariable.getFieldBusinessName().trim();
  // The suffix is whatever follows the last "_". For "_u_rate_5" the stem is "_u_rate_" and the
  // first repetition is 5. A name with no "_" is treated as all suffix, with an empty stem.
  String[] parts = originalBusinessName.split("_");
  String originalSuffix = parts[parts.length - 1];
  int startingRep;
  try {
   startingRep = Integer.parseInt(originalSuffix);
  } catch (NumberFormatException nfx) {
   throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidVariableName.fmt.txt", new String[] { originalBusinessName}), nfx);
  }
  String originalBusinessNameStem = originalBusinessName.substring(0, originalBusinessName.length() - originalSuffix.length());
  // Only the largest suffix can be the longest. For example, start 5 and count 10 give a last
  // suffix of 14, which is two digits. Leading zeros are not kept, so a suffix of "007" continues
  // as 8, 9 and so on.
  int maxSuffixLength = Integer.toString(startingRep + repCount - 1).length();
  if (originalBusinessNameStem.length() + maxSuffixLength > 30) {
   // This is thrown before anything is saved, so an over-long name leaves no variables behind.
   throw new BadUserVariableNameException( originalBusinessNameStem + (startingRep + repCount - 1) );
  }
  // Save the original variable
  saveVariable(newVariable, definer);
  // Now create the rest
  for (int i = 1; i < repCount; i++) {
   String repName = originalBusinessNameStem + (startingRep + i);
   // Each repetition gets its own bucket in the same segment. The fields copied below come from
   // the original, but not the business unit, which addVariable sets.
   UserVariable repVar = (UserVariable)addVariable(newVariable.getSegmentAcronym(), newVariable.getFieldLength(), newVariable.getVariableType(), repName, newVariable.getSegmentMultiOrgId(), definer);
   repVar.setFieldBusinessName(repName);
   repVar.setVariableType(newVariable.getVariableType());
   repVar.setFieldLength(newVariable.getFieldLength());
   repVar.setInitialValue(newVariable.getInitialValue());
   repVar.setDesc(newVariable.getDesc());
   repVar.setExposedForModeling(newVariable.getExposedForModeling());
   repVar.setMaskingType(newVariable.getMaskingType());
   repVar.setDataPopValue(newVariable.getDataPopValue());
   // Business unit ID already set
   // Don't copy in ruleIfpart, ruleId, etc.
   saveVariable(repVar, definer);
  }
  // The count includes the original variable.
  return repCount;
 }

}
