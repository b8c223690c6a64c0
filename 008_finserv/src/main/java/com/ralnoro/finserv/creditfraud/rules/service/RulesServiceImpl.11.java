/*
 * Adds and saves user-defined variables held in fixed-length user segments. addVariable resolves
 * the segment, gets a free slot from getFreeBucket and grows the stored segment length when the
 * bucket asks for it. It then inserts a placeholder variable and reads the stored row back.
 * saveVariable with a repeat count saves one variable and, for counts above one, makes copies with
 * consecutive numeric name suffixes by calling addVariable and then saveVariable for each. Segment
 * length limits are read from properties once into static fields shared by every instance, with a
 * static loaded flag.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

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
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on the inherited _dao, _authorizationManager and helpers such as getFreeBucket,
 * getUserSegmentHeaderSize, getProperty and getUser.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
	
  private final Log log = LogFactory.getLog(getClass().getName());

  /**
   * Pads to exactly 18 digits with leading zeros, so 42 becomes sixteen zeros followed by 42; the
   * largest random value used below has 18 digits and still fits.
   */
  private static final DecimalFormat Z18 = new DecimalFormat("000000000000000000");
  /**
   * Both limits default to 30000 and are overwritten only by loadMaxUserSegmentLength.
   */
  private static int MAX_USER_SEGMENTS_TOTAL_LENGTH = 30000;
  private static int MAX_USER_SEGMENT_LENGTH = 30000;
  /**
   * Once true, the properties are never read again, even if the first read failed.
   */
  private static boolean loaded = false;

  @Override
  public ListableVariable addVariable(String segmentAcronym, int fieldLength, String variableType, String nameForMessage, Integer segmentMultiOrgId) throws VariableTypeNotAvailableException, UnlikelyUserVariableException,
                                                                                                                                                          BadOperationException, ServiceException {
    // The message is built only when debug is enabled but is written at info level.
    if (log.isDebugEnabled())
      log.info("entering addVariable: segmentAcronym=" + segmentAcronym + " fieldLength=" + fieldLength + " variableType=" + variableType + " nameForMessage=" + nameForMessage + " segmentMultiOrgId="
          + segmentMultiOrgId);

    BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
    UserSegment segmentInfo = null;

    // check for user segment prefix character, then look up the segment acronym
    if (segmentAcronym.startsWith("_")) {
      Map params = new HashMap();
      // The prefix character is the second character of the acronym, lower-cased; an acronym of
      // "_" alone makes substring throw.
      params.put("segmentPrefixChar", segmentAcronym.substring(1, 2).toLowerCase());
      params.put("segmentMultiOrgId", segmentMultiOrgId);
      segmentInfo = (UserSegment) _dao.retrieve("getUserSegment", params);
      // The real acronym replaces the prefixed form for the RUA check and the bucket search, and
      // the kept segmentInfo lets the later lookup be skipped.
      segmentAcronym = segmentInfo.getSegmentAcronym();
    }
    // variables cannot be added to the RUA segment
    if (StringUtil.equalsIgnoreTrailingSpaces(segmentAcronym, "RUA")) {
      BadOperationException bvx = new BadOperationException(new ResourceEntry("rules.ruleAction.ruleService.illegalAddVariableInRua.txt"));
      bvx.setSegmentAcronym(segmentAcronym);
      throw bvx;
    }

    // The bucket gives the free slot's offset in the data area and says whether the segment record
    // must grow to hold fieldLength more bytes.
    FreeBucket freeBucket = getFreeBucket(segmentAcronym, fieldLength, -1, 0, nameForMessage, segmentMultiOrgId);

    if (log.isDebugEnabled())
      log.info("addVariable: fieldLength=" + fieldLength + " variableType=" + variableType + " segmentAcronym=" + segmentAcronym + " " + freeBucket);

    // The stored segment length is raised to cover the new field before the variable row is
    // inserted.
    if (freeBucket.getSegmentLengthMustChange()) {
      updateUserSegmentLength(freeBucket);
    }

    // create new variable having found a "free" block
    // adjust offset to include segment header
    int startingPos = freeBucket.getOffsetOfFieldInArea() + getUserSegmentHeaderSize();

    if (segmentInfo == null) { // else segmentInfo was already looked up by prefix character
      Map params = new HashMap();
      params.put("segmentAcronym", segmentAcronym);
      params.put("segmentMultiOrgId", segmentMultiOrgId);
      segmentInfo = (UserSegment) _dao.retrieve("getUserSegment", params);
    }
    UserVariable variableInfo = new UserVariable();

    variableInfo.setFieldStartingPos(startingPos);
    variableInfo.setFieldMetadataVintage(freeBucket.getFieldMetadataVintage());
    variableInfo.setVariableType(variableType);
    variableInfo.setDesc("Variable in " + segmentInfo.getSegmentDesc());
    variableInfo.setFieldLength(fieldLength);
    // Character variables get a width-specific format, so fieldLength 12 gives "$CHAR12."; numeric
    // ones use RB8.0 whatever their length.
    if (variableInfo.isCharacter()) {
      variableInfo.setSasFormat("$CHAR" + fieldLength + ".");
      variableInfo.setSasInformat("$CHAR" + fieldLength + ".");
    }
    else {
      variableInfo.setSasFormat("RB8.0");
      variableInfo.setSasInformat("RB8.0");
    }
    variableInfo.setSegmentId(segmentInfo.getSegmentId());
    variableInfo.setSegmentIdVersion(segmentInfo.getSegmentIdVersion());
    variableInfo.setSegmentAcronym(segmentInfo.getSegmentAcronym());
    // generated placeholder business name built from the segment prefix and a random number
    variableInfo.setFieldBusinessName("_" + segmentInfo.getSegmentPrefixChar() + "_" + Z18.format(Math.round(Math.random() * 987654321987654321D)));
    // The field name is built from the acronym, the numeric flag, the area offset and the length.
    variableInfo.setFieldName(getUserVarFieldName(segmentInfo.getSegmentAcronym(), variableInfo.isNumeric(), startingPos - getUserSegmentHeaderSize(), fieldLength));
    variableInfo.setBusinessUnitId(businessUnit.getBuId());
    variableInfo.setSegmentMultiOrgId(segmentMultiOrgId);

    // Zero rows means the insert stored nothing, which is logged and reported as
    // UnlikelyUserVariableException.
    int rows = _dao.create("addUserVariable", variableInfo);

    if (rows == 0) {
      UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(new ResourceEntry("rules.ruleAction.ruleService.addVariableFailed.fmt.txt", new String[] { segmentAcronym, fieldLength + "",
          variableType, variableInfo.toString() }));
      log.error(uvx);
      throw uvx;
    }

    // The row is read back by the segmentFieldId carried on variableInfo after create, so the
    // caller gets the stored row, not the object built above.
    Map params = new HashMap();
    params.put("segmentFieldId", variableInfo.getSegmentFieldId());
    params.put("businessUnitId", variableInfo.getBusinessUnitId());
    params.put("segmentMultiOrgId", segmentMultiOrgId);
    variableInfo = (UserVariable) _dao.retrieve("getPerishableVariable", params);

    return variableInfo;
  }

  @Override
  public int getMaxUserSegmentLength() {
    // The limits are loaded lazily on the first call.
    loadMaxUserSegmentLength();
    return MAX_USER_SEGMENT_LENGTH;
  }
  private void loadMaxUserSegmentLength() {
    if (!loaded ) {
      try {
        String lengthValue = getProperty("max_user_segment_length");
        if (lengthValue != null && !lengthValue.trim().equals("")) {
          // A non-numeric value throws NumberFormatException, caught by the general catch, so the
          // defaults stay and the total length is then not read either.
          MAX_USER_SEGMENT_LENGTH = Integer.parseInt(lengthValue);
        }
        String toltalLengthValue = getProperty("max_user_segments_total_length");
        if (toltalLengthValue != null && !toltalLengthValue.trim().equals("")) {
          MAX_USER_SEGMENTS_TOTAL_LENGTH = Integer.parseInt(toltalLengthValue);
        }
      } catch (ServiceException se) {
           log.error("Exception looking up max_user_segment_length and max_user_segments_total_length properties: \n" + se.getMessage());
           se.printStackTrace();
        } catch (Exception e) {
           log.error("Exception looking up max_user_segment_length and max_user_segments_total_length properties: \n" + e.getMessage());
          }
      // Set after any failure as well, so a bad property is not retried and the defaults stand.
      loaded = true;
      log.info("MAX_USER_SEGMENT_LENGTH: " + MAX_USER_SEGMENT_LENGTH);
      log.info("MAX_USER_SEGMENTS_TOTAL_LENGTH: " + MAX_USER_SEGMENTS_TOTAL_LENGTH);
    }

  }

  private void updateUserSegmentLength(FreeBucket freeBucket) throws ServiceException {

    Map params = new HashMap();
    // The new length is the data area's total length plus the header, so an area of 200 with a
    // header of 10 stores 210.
    params.put("segmentLength", new Integer(freeBucket.getDataAreaTotalLength() + getUserSegmentHeaderSize()));
    params.put("lstUpdtUser", getUser());
    params.put("segmentId", new Integer(freeBucket.getSegmentId()));
    // The segment's last-update number from the bucket is sent together with its id and the
    // current user.
    params.put("lstUpdtNbr", new Integer(freeBucket.getSegmentLstUpdtNbr()));

    _dao.update("updateUserSegmentLength", params);
  }
  
  @Override
  public int saveVariable(UserVariable newVariable, String repCountStr) throws OptimisticLockException, VariableTypeNotAvailableException, DuplicateNameException, BadUserVariableNameException,
                                                                      VariableInUseException, UnlikelyUserVariableException, VariableAlreadyDeployedException,
                                                                      BadUserVariableNumericValueException, UserVariableValueTooLongException, ServiceException, BadOperationException, UserVariableDescTooLongException, ModelingVariableInUseException {

    if (log.isDebugEnabled())
      log.info("entering saveVariable newVariable: repCount=" + repCountStr + " newVariable=" + newVariable);

    // Exactly "1" goes straight to the single-variable save and returns its result; "01" takes the
    // parsing path instead.
    if ("1".equals(repCountStr)) {
      return saveVariable(newVariable);
    }

    int repCount = 1;
    try {
      repCount = Integer.parseInt(repCountStr);
    }
    catch (NumberFormatException nfx) {
      throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.notInteger.fmt.txt", new String[] { repCountStr }), nfx);
    }
    // Zero and negative counts are rejected before any variable is saved.
    if (repCount < 1) {
      throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.notPositiveInteger.fmt.txt", new String[] { repCountStr }));
    }

    String originalBusinessName = newVariable.getFieldBusinessName().trim();
    // The numeric suffix is whatever follows the last underscore, so "LIMIT_5" gives stem "LIMIT_"
    // and start 5; a name like "ABC_" loses its trailing empty part, leaves "ABC" as suffix and
    // fails to parse.
    String[] parts = originalBusinessName.split("_");
    String originalSuffix = parts[parts.length - 1];
    int startingRep;
    try {
      startingRep = Integer.parseInt(originalSuffix);
    }
    catch (NumberFormatException nfx) {
      throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidVariableName.fmt.txt", new String[] { originalBusinessName }), nfx);
    }
    String originalBusinessNameStem = originalBusinessName.substring(0, originalBusinessName.length() - originalSuffix.length());
    // The check uses the last name to be made: start 5 with count 10 ends at 14, two digits, so
    // "LIMIT_" (6) plus 2 is 8, within the limit.
    int maxSuffixLength = Integer.toString(startingRep + repCount - 1).length();
    if (originalBusinessNameStem.length() + maxSuffixLength > 30) { // 30 is the maximum business name length
      throw new BadUserVariableNameException(originalBusinessNameStem + (startingRep + repCount - 1));
    }

    // The original is saved first and its return value is ignored.
    saveVariable(newVariable);
    // add and save the repeated copies with consecutive numeric suffixes
    for (int i = 1; i < repCount; ++i) {
      String repName = originalBusinessNameStem + (startingRep + i);
      // Each copy gets its own free slot through addVariable, which may grow the segment, and then
      // takes the original's attributes in place of the placeholder values before being saved.
      UserVariable repVar = (UserVariable) addVariable(newVariable.getSegmentAcronym(), newVariable.getFieldLength(), newVariable.getVariableType(), repName, newVariable.getSegmentMultiOrgId());
      repVar.setFieldBusinessName(repName);
      repVar.setVariableType(newVariable.getVariableType());
      repVar.setFieldLength(newVariable.getFieldLength());
      repVar.setInitialValue(newVariable.getInitialValue());
      repVar.setDesc(newVariable.getDesc());
      repVar.setExposedForReporting(newVariable.isExposedForReporting());
      repVar.setExposedForModeling(newVariable.getExposedForModeling());
      saveVariable(repVar);
    }
    // The result is the count of variables saved, not the return value of any single save.
    return repCount;
  }

}
