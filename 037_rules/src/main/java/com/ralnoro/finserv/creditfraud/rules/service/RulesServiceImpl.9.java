package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.FreeBucket;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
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
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService  {
	private Boolean allowSmhAsSegmentKey = null;

    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Always 18 digits with leading zeros, e.g. 42 gives "000000000000000042". The random business
     * name stays within this width, because Math.round(Math.random() * 987654321987654321) is at
     * most 987654321987654321, which has 18 digits.
     */
    private static final DecimalFormat Z18 = new DecimalFormat("000000000000000000");
    private static final Integer WILDCARD_VALUE = new Integer(-9999999);

    /**
     * This finds legal prefix characters for segments -- alphas except for 'r' and 'u'.
     */
    private static final Pattern LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN = Pattern.compile("[a-q,s-t,v-z]");


    /**
     * The maximum length for all currently defined user variable segments.  30,000 by default.
     */
    private static int MAX_USER_SEGMENTS_TOTAL_LENGTH = 30000;

    /**
     * The maximum length for a single user variable segment. 30,000 by default.
     */
    private static int MAX_USER_SEGMENT_LENGTH = 30000;

    /**
     * Static caches shared by all instances. userVariableSegmentCount of -1 means not yet counted.
     * Once counted it is never refreshed.
     */
    private static boolean loaded = false;
    private static int userVariableSegmentCount = -1;




    /*
     * DELETE a segment, provided there are no active variables in it.
     * Deletion logically deletes the segment and deletes its segment key associations.
     * @param segmentId  id of the segment to be deleted
     * @param lstUpdtNbr  lstUpdtNbr of the segment when it was displayed to user
     */
    public void deleteSegment(String segmentId, String lstUpdtNbr)
            throws SegmentNotAvailableException, OptimisticLockException, ServiceException {
        if (log.isDebugEnabled()) {
            log.info("entering deleteSegment: " + segmentId + " " + lstUpdtNbr);
        }

        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        // A non-numeric segmentId throws NumberFormatException before any check runs.
        UserSegment segment = getUserSegment(new Integer(Integer.parseInt(segmentId)));

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        // The business unit test comes before the lstUpdtNbr comparison, so a foreign segment is
        // reported as foreign even when it is also stale.
        if (segment != null && !segment.getSegmentBusinessUnitId().equals(businessUnit.getBuId())) {
            throw new SegmentNotAvailableException
                    (msgs.getMessage("rules.segments.foreign.business.unit.txt",
                            segment.getSegmentAcronym(),
                            segment.getSegmentBusinessUnitName(),
                            businessUnit.getBuName()));
        }
        if ((segment == null)   || (segment.getLstUpdtNbr() != Integer.parseInt(lstUpdtNbr))) {
            throw new SegmentNotAvailableException(
                        msgs.getMessage("rules.segments.no.delete.changed.segment.txt"));
        }

        if (log.isDebugEnabled()) {
            log.info("segment to delete: " + segment);
        }

        // Template segments are skipped without an exception, so the method returns normally with
        // nothing deleted.
        if (!segment.isSegmentTemplate()) {
            // Template segments cannot be deleted.

            Map params = new HashMap();
            // Any variable in the segment blocks deletion. The query gets WILDCARD_VALUE as
            // businessUnitId, and the count found is shown in the message.
            params.put("segmentId", segmentId);
            params.put("businessUnitId", WILDCARD_VALUE);
            params.put("segmentMultiOrgId", segment.getSegmentMultiOrgId());
            List variables =_dao.retrieveList("getPerishableVariable", params);
            if (variables.size() != 0) {
                throw new SegmentNotAvailableException(
                            msgs.getMessage("rules.segments.no.delete.segment.with.vars.txt",
                                    Integer.toString(variables.size())));
            }


            // Key associations are removed before the logical delete, stamped with the current
            // user.
            params.clear();
            params.put("segmentId", segment.getSegmentId());
            params.put("lstUpdtUser", getUser());
            _dao.updateMultiple("deleteUserVariableSegmentKeyAssociations", params);


            Map deleteParams = new HashMap();
            deleteParams.put("segmentId", segmentId);
            deleteParams.put("lstUpdtNbr", lstUpdtNbr);
            deleteParams.put("userName", getUser());
            Integer updateCount = _dao.updateMultiple("logicallyDeleteSegment", deleteParams);
            if (updateCount != 1) {
                // Update failed due to optimistic locking; segment has changed since it was displayed to user.
                throw new SegmentNotAvailableException(
                            msgs.getMessage("rules.segments.no.delete.changed.segment.txt"));
            }
        }
    }

    /**
     * Counts the segment templates on the first call only. Later template changes are not
     * reflected while this class stays loaded.
     */
    public int getUserVariableSegmentCount() throws ServiceException {
        if (userVariableSegmentCount < 0) {
            userVariableSegmentCount = getUserSegmentTemplates().size();
        }
        return userVariableSegmentCount;
    }





    /**
     * Saves without requiring the segment to belong to the working business unit.
     */
    public void saveSegment(UserSegment newSegment) throws SegmentNotAvailableException, ServiceException {
        saveSegment(newSegment, false);
    }



    /*
     * SAVE an ACTIVE segment, updating the SEGMENT row.
     * Case 1: The segment has no active fields.  The keys can be changed arbitrarily, as long as the new
     * key combination produces at least one legal transaction.  Changed keys cause the segment to be
     * cloned with the new keys.
     *
     * Case 2: The segment has active fields, and the selected keys or prefix are different from the ones
     * currently associated with the segment.  This is not allowed, and the user will get an error message.
     *
     * Case 3: The segment has active fields, and the selected keys are the same as the keys currently
     * associated with the segment.  The segment row is simply updated.
     *
     * @param newSegment is the segment as the user has modified it (and optionally chosen keys for it)
     * @param requireBusinessUnitMatch if true, the segment must belong to the working business unit
     * @throws SegmentNotAvailableException if the segment cannot be saved
     * @throws ServiceException if anything unexpected happens
     */
    public void saveSegment(UserSegment newSegment, boolean requireBusinessUnitMatch) throws SegmentNotAvailableException, ServiceException {
        if (log.isDebugEnabled()) {
            log.info("entering saveSegment: "  +  newSegment);
        }
        Map params = new HashMap();
        String newSegmentId = Integer.toString(newSegment.getSegmentId());
        params.put("segmentId", newSegmentId);
        params.put("businessUnitId", WILDCARD_VALUE);
        params.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());
        List variables = _dao.retrieveList("getPerishableVariable", params);
        String newPrefix = newSegment.getSegmentPrefixChar();
        String newAcronym = newSegment.getSegmentAcronym();
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

        // matches() needs the whole string to match one character, so an empty or multi-character
        // prefix is rejected.
        if (!LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN.matcher(newPrefix).matches()) {
            throw new SegmentNotAvailableException
                        (msgs.getMessage("rules.segments.bad.prefix.txt",
                                newSegment.getSegmentAcronym(),
                                newPrefix));
        }

        // Complete the new segment by filling in values not available from the user interface.
        String fieldMetadataVintage = (String)_dao.retrieve("getFieldMetadataVintage", null);
        String segmentMetadataVintage = (String)_dao.retrieve("getSegmentMetadataVintage", null);
        newSegment.setSegmentMetadataVintage(segmentMetadataVintage);


        // Find the old version of the segment, and any other segment already using the new prefix.
        UserSegment oldSegment = null;
        int newId = newSegment.getSegmentId();
        // Stays empty unless another segment in the same multi-org already uses the new prefix.
        // When several do, the last one found is reported.
        String duplicateSegmentAcronym = "";

        // Only the segments of the new segment's multi-org are retrieved.
        Map allSegParams = new HashMap();
        allSegParams.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());

        List allUserSegments = _dao.retrieveList("getUserSegment", allSegParams);
        UserSegment seg;

        for (Iterator it = allUserSegments.iterator(); it.hasNext();) {
            seg = (UserSegment)it.next();
            int segId = seg.getSegmentId();
            if (segId == newId){
                oldSegment = seg;
            }
            if (seg.getSegmentPrefixChar().equals(newPrefix)) {
                if (segId != newId) {
                    duplicateSegmentAcronym = seg.getSegmentAcronym();
                }
            }
        }

        if (!StringUtil.isEmptyIgnoreSpace(duplicateSegmentAcronym)) {
            throw new SegmentNotAvailableException
                        ( msgs.getMessage("rules.segments.duplicate.prefix.txt",
                                newAcronym, newPrefix, duplicateSegmentAcronym));
        }


        // A segment id missing from this multi-org and a changed lstUpdtNbr both report "updated
        // elsewhere". The check runs after the prefix check, so a prefix clash is reported first.
        if (oldSegment == null || oldSegment.getLstUpdtNbr() != newSegment.getLstUpdtNbr()) {
            throw new SegmentNotAvailableException
                        (msgs.getMessage("rules.segments.updated.elsewhere.txt",
                                newAcronym, newPrefix, duplicateSegmentAcronym));
        }


        if (requireBusinessUnitMatch) {
            BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
            Long  oldBusinessUnitId = oldSegment.getSegmentBusinessUnitId();
            // A segment with no business unit passes the check even when a match is required.
            if ((oldBusinessUnitId != null) && (!oldBusinessUnitId.equals(businessUnit.getBuId()))) {
                    throw new SegmentNotAvailableException
                                (msgs.getMessage("rules.segments.foreign.business.unit.txt",
                                        oldSegment.getSegmentAcronym(),
                                        oldSegment.getSegmentBusinessUnitName(),
                                        businessUnit.getBuName()));
            }
        }

        if (newSegment.getSegmentDesc().length() > 250) {
            throw new SegmentNotAvailableException
                        (msgs.getMessage("rules.segments.desc.too.long.txt", newAcronym, Integer.toString(250)));
        }


        // Verify that each segment key id selected by the user is one of the legal key fields.
        List newKeyIds = newSegment.getSegmentKeyFieldIds();

        // At most 10 keys. The count is checked before any key is validated.
        if (newKeyIds.size() > 10) {
            throw new SegmentNotAvailableException
                        (msgs.getMessage("rules.segments.too.many.keys.txt",
                                new Integer(10), new Integer(newKeyIds.size())));
        }

        // Get a list of all fields allowed as segment keys
        List keyFields = getKeyFields();
        // Each chosen id must equal, as a string, a value in getKeyFields(). An id of 0 is shown
        // as empty in the error.
        for (Iterator it = newKeyIds.iterator(); it.hasNext();) {
            Integer newKeyId = (Integer)it.next();
            String newKeyIdStr = newKeyId.toString();
            boolean keyFound = false;
            for (Iterator it1 = keyFields.iterator(); it1.hasNext() && !keyFound;) {
                LabelValueBean lvb = (LabelValueBean)it1.next();
                if (lvb.getValue().equals(newKeyIdStr)) {
                    keyFound = true;
                    break;
                }
            }
            if (!keyFound) {
                throw new SegmentNotAvailableException(
                            msgs.getMessage("rules.segments.bad.key.txt", newAcronym,
                                  (newKeyId.intValue() == 0 ? "" : newKeyId)));
            }
        }


        // Count the transactions that contain all the selected keys.
        Map<String, Object> tranKeyParams = new HashMap<String, Object>();
        tranKeyParams.put("count", newKeyIds.size());
        tranKeyParams.put("fieldIds", newKeyIds);
        Integer tranCount = (Integer)_dao.retrieve("getTransactionCountForKeys", tranKeyParams);
        // A null count and a zero count are both refused.
        if (tranCount == null || (tranCount.intValue() == 0)) {
            throw new SegmentNotAvailableException
                        ("No legal transactions contain all the selected keys");
        }

        if (log.isDebugEnabled()) {
            log.info("tranCount: " + tranCount + " newKeyIds: " + newKeyIds);
        }


        // Keys are compared as space-joined strings, so order counts: ids [3, 7] and [7, 3] give
        // "3 7" and "7 3", which differ. That is treated as a key change, which is refused for
        // occupied segments and clones empty ones.
        String oldKeyIdsStr = oldSegment.getSegmentKeyFieldIds(" ");
        String newKeyIdsStr = StringUtils.join(newKeyIds, " ");
        if (log.isDebugEnabled()) {
            log.info(variables.size() + " variables in segment " + newSegmentId
                    + "\n"+ StringUtils.toString(variables, "\n"));
        }

        String oldPrefix = oldSegment.getSegmentPrefixChar();
        // Occupied segment: the prefix and the key set must both stay unchanged.
        if (variables.size() > 0) {
            if (!newPrefix.equals(oldPrefix)) {
                throw new SegmentNotAvailableException
                            (msgs.getMessage("rules.segments.no.change.prefix.txt",
                                    newAcronym, newPrefix, oldSegment.getSegmentPrefixChar(), Integer.toString(variables.size())));
            }
            if (!(newKeyIdsStr.equals(oldKeyIdsStr))) {
                // Attempted segment key change is not allowed, when the segment contains variables.
                // Any legal key change is allowed when no variables are in the old segment.
                throw new SegmentNotAvailableException
                            (msgs.getMessage("rules.segments.no.change.key.txt",
                                    newAcronym, newKeyIdsStr, oldKeyIdsStr, Integer.toString(variables.size())));
            }
        }



        // If user has chosen different keys, then we must clone the segment, to create a 'new' segment
        // with the new keys.


        boolean needClone = !(newKeyIdsStr.equals(oldKeyIdsStr));
        // Every exception from the writes below, including the count mismatch thrown inside, is
        // logged and rethrown as a SegmentNotAvailableException carrying the update-failed
        // message.
        try {
            if (variables.size() > 0) {
                // Occupied segment whose prefix and keys were just shown to be unchanged: the row
                // is updated in place.
                _dao.update("updateOccupiedUserSegment", newSegment);
            } else if (needClone) {

                // Clone the old segment, deactivate old segment and activate clone.

                Map actParams = new HashMap();
                actParams.put("segmentId", new Integer(newSegment.getSegmentId()));
                actParams.put("lstUpdtNbr", new Integer(newSegment.getLstUpdtNbr()));
                // The clone is made from the old id and lstUpdtNbr. Its new id comes back under
                // "SEGMENT_ID".
                Map newClonedSegment = (Map)_dao.retrieve("cloneEmptyUserSegment", actParams);

                Map deactParams = new HashMap();
                deactParams.put("newSegmentId", newClonedSegment.get("SEGMENT_ID"));
                deactParams.put("oldSegmentId", new Integer(newSegment.getSegmentId()));
                deactParams.put("oldLstUpdtNbr", new Integer(newSegment.getLstUpdtNbr()));
                deactParams.put("segmentMetadataVintage", newSegment.getSegmentMetadataVintage());
                deactParams.put("segmentDesc", newSegment.getSegmentDesc());
                deactParams.put("segmentPrefixChar", newSegment.getSegmentPrefixChar());
                deactParams.put("segmentKeySortOrder", newSegment.getSegmentKeySortOrder());
                deactParams.put("createUser", getUser());
                deactParams.put("lstUpdtUser", getUser());
                deactParams.put("businessUnitId", newSegment.getSegmentBusinessUnitId());
                deactParams.put("segmentMultiOrgId",  newSegment.getSegmentMultiOrgId());

                int updateCount = _dao.updateMultiple("updateClonedEmptyUserSegments", deactParams);

                // Template swaps must update exactly one row and other swaps exactly two. Any
                // other count aborts before the key associations are touched.
                int expected = 1;
                if (!oldSegment.isSegmentTemplate().booleanValue()) {
                    expected = 2;
                }
                if (updateCount != expected) {
                    throw new SegmentNotAvailableException("UpdateCount=" + updateCount +
                            " attempting to swap cloned user variable segments but should be " + expected);
                }
                // Have to copy old segment keys to new segment.
                _dao.updateMultiple("deleteUserVariableSegmentKeyAssociations", deactParams);
                _dao.updateMultiple("insertUserVariableSegmentKeyAssociations", deactParams);
            } else {
                // Empty segment with unchanged keys: a plain row update.
                _dao.update("updateEmptyUserSegment", newSegment);
            }
        } catch (Exception ex) {
            String msg = msgs.getMessage("rules.segments.update.failed.txt", newSegment, ex);
            log.error(msg);
            ex.printStackTrace();
            throw new SegmentNotAvailableException(msg);
        }

    }  // end saveSegment





    public List getKeyFields() throws ServiceException {

        // First, get a list of all the possible key segments from the application metadata
        Set possibleKeySegments = new HashSet((List<String>)_dao.retrieveList("getPossibleSegmentKeySegments", new HashMap()));

        if (log.isDebugEnabled()) {
            log.info("possibleKeySegments=" + StringUtils.join(possibleKeySegments, " "));
        }

        // Now, retrieve the labels of all fields.
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps();
        Map fieldLabelMap = StringUtils.escapeKeysAndValuesForJavascript
        			(((Map)sasEditorSelectorMaps.get("fieldLabelMap")));
        List sortedFields = new ArrayList();

        for (Iterator it = fieldLabelMap.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            String label = (String)fieldLabelMap.get(key);
            int charTypePos = label.indexOf("(Character");
            // Every label must be at least three characters long, or substring(0,3) throws. Its
            // first three characters are matched against the possible key segments, unless the
            // label starts with "_u_" or with "smh" when allowSmhAsSegmentKey() allows it.
            boolean isLegalSegment = possibleKeySegments.contains(label.substring(0,3)) || label.startsWith("_u_") ||
      			  ( label.startsWith("smh") && allowSmhAsSegmentKey() )  ;

            if (log.isDebugEnabled()) {
                log.info("possibleKeySegments.contains=" +  possibleKeySegments.contains(label.substring(0,3))
                        + " OR label.startsWith(_u_)=" + label.startsWith("_u_")
                        + " OR label.startsWith(smh)=" + label.startsWith("smh")
                        + " AND allowSmhAsSegmentKey=" + allowSmhAsSegmentKey()
                        + " AND charTypePos=" + charTypePos + " AND " + label.substring(charTypePos+10).split("\\)")[0]);
            }

            // Only character fields of at most 50 characters can be keys.
            if (!isLegalSegment || charTypePos < 0 || (Integer.parseInt(label.substring(charTypePos+10).split("\\)")[0]) > 50) ) {
                if (log.isDebugEnabled()) {
                    log.info("NOT key=" + key + " charTypePos=" + charTypePos + " label=" + label);
                }

            } else {

                if (log.isDebugEnabled()) {
                    log.info("Yes key=" + key + " charTypePos=" + charTypePos + " label=" + label);
                }
                // Only the text before the first ':' is uppercased, so "abc:Name" becomes
                // "ABC:Name". split drops trailing empty strings, so "abc:" becomes "ABC".
                String[] labelParts= label.split(":");
                labelParts[0] = labelParts[0].toUpperCase();
                // The bean value is the field map key. saveSegment matches user-chosen key ids
                // against this value as strings.
                LabelValueBean bean = new LabelValueBean(StringUtils.join(labelParts, ":"), key);
                sortedFields.add(bean);
          }
        }

        // Sort by label, null labels first.
        Collections.sort(sortedFields, new Comparator() {
            // Null labels sort first. Others use case-sensitive compareTo, applied after the
            // uppercasing above.
            public int compare(Object o1, Object o2) {
                String lab1 = ((LabelValueBean)o1).getLabel();
                String lab2 = ((LabelValueBean)o2).getLabel();
                if (lab1 == null) {
                    if (lab2 == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (lab2 == null) {
                        return 1;
                    } else {
                        return (lab1.compareTo(lab2));
                    }
                }
            }
        });

        return sortedFields;
    } // end getKeyFields



    /*
     *  @param segmentAcronym name of segment to write
     *  @param segmentMultiOrgId is the multi-tenancy organization id associated with the segment,
     *  needed  to locate the segment in the case where user has chosen multi-org mode.
     * @param fieldLength the length of the field representing the variable
     * @param variableType the user variable data type
     * @param nameForMessage name of the kind of variable, for possible error messages
     * @return ListableVariable representing the variable that was just created
     * @throws UnlikelyUserVariableException if the variable could not be written.
     * @throws VariableTypeNotAvailableException if no room for a variable of the given type is
     * available in the segment.
     */

    public ListableVariable addVariable(String segmentAcronym
            , int fieldLength
            , String variableType
            , String nameForMessage
            , Integer segmentMultiOrgId)

            throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, ServiceException  {

        if (log.isDebugEnabled()) {
            log.info("entering addVariable: segmentAcronym=" + segmentAcronym + " fieldLength=" + fieldLength +
                    " variableType="  + variableType + " nameForMessage=" + nameForMessage +
                    " segmentMultiOrgId=" + segmentMultiOrgId);
        }

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        UserSegment segmentInfo  = null;
        // An acronym starting with "_" is read as "_" plus a prefix character, so "_A..." looks up
        // prefix "a" in this multi-org. It must be at least two characters long. The acronym is
        // then replaced by the segment's real one, so the RUA check below also catches the "_"
        // form.
        if (segmentAcronym.startsWith("_")) {
            Map params = new HashMap();
            params.put("segmentPrefixChar", segmentAcronym.substring(1,2).toLowerCase());
            params.put("segmentMultiOrgId",  segmentMultiOrgId);
            segmentInfo = (UserSegment)_dao.retrieve("getUserSegment", params);
            segmentAcronym = segmentInfo.getSegmentAcronym();
        }

        // Trailing spaces are ignored, so "RUA " is blocked too.
        if (StringUtil.equalsIgnoreTrailingSpaces(segmentAcronym, "RUA")) {
            // We block adding variables to the RUA segment.
            BadOperationException bvx = new BadOperationException("Add variable is illegal for the RUA segment");
            bvx.setSegmentAcronym(segmentAcronym);
            throw bvx;
        }


        FreeBucket freeBucket = getFreeBucket(segmentAcronym, fieldLength, -1, 0, nameForMessage, segmentMultiOrgId);
        if (log.isDebugEnabled()) {
            log.info("addVariable: fieldLength=" + fieldLength +
                " variableType=" + variableType +
                " segmentAcronym=" + segmentAcronym + " " + freeBucket);
        }


        // The segment is lengthened before the variable is inserted, so the new field fits in the
        // recorded length.
        if (freeBucket.getSegmentLengthMustChange()) {
            updateUserSegmentLength(freeBucket);
        }

        // Absolute position is the offset in the data area plus the header. With offset 40 and
        // header 16 it is 56. getUserVarFieldName gets startingPos minus the header, which is the
        // data-area offset again.
        int startingPos = freeBucket.getOffsetOfFieldInArea() + getUserSegmentHeaderSize();

        // A second lookup, by acronym, is needed only when the "_" path has not already loaded the
        // segment.
        if (segmentInfo == null) {
	        Map params = new HashMap();
	        params.put("segmentAcronym", segmentAcronym);
	        params.put("segmentMultiOrgId",  segmentMultiOrgId);
	        segmentInfo = (UserSegment)_dao.retrieve("getUserSegment", params);
        }

        UserVariable variableInfo = new UserVariable();

        variableInfo.setFieldStartingPos(startingPos);
        variableInfo.setFieldMetadataVintage(freeBucket.getFieldMetadataVintage());
        variableInfo.setVariableType(variableType);
        variableInfo.setDesc("Variable in " + segmentInfo.getSegmentDesc());
        variableInfo.setFieldLength(fieldLength);
        // Character variables get $CHARn. formats, e.g. length 12 gives "$CHAR12.". Numeric
        // variables always get RB8.0, whatever fieldLength is.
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



        // Generate a random business name from the segment prefix.
        variableInfo.setFieldBusinessName("_" + segmentInfo.getSegmentPrefixChar() + "_" +
                Z18.format(Math.round(Math.random() * 987654321987654321d)));

        variableInfo.setFieldName(getUserVarFieldName
                (segmentInfo.getSegmentAcronym(), variableInfo.isNumeric(),
                        startingPos - getUserSegmentHeaderSize(), fieldLength));


        variableInfo.setBusinessUnitId(businessUnit.getBuId());
        variableInfo.setSegmentMultiOrgId( segmentMultiOrgId);
        // A missing or non-positive key is treated as a failed insert: it is logged and thrown.
        Key key = _dao.create("addUserVariable", variableInfo);

        // Re-retrieve the just-created variable, so that caller has full information on it, especially
        // the database-generated primary key
        if (key != null && key.longValue() > 0) {
            Map params = new HashMap();
            params.put("segmentFieldId", new Long(key.longValue()));
            params.put("businessUnitId", variableInfo.getBusinessUnitId());
            params.put("segmentMultiOrgId", segmentMultiOrgId);

            // The caller receives the row read back, not the object built above.
            variableInfo = (UserVariable)_dao.retrieve("getPerishableVariable", params);
        } else {
            UnlikelyUserVariableException uvx = new UnlikelyUserVariableException
                    ("Add variable failed: segment=" + segmentAcronym + ", fieldLength=" + fieldLength + ", variableType=" + variableType +
                            ",variableInfo=" + variableInfo);
            log.error(uvx);
            throw uvx;
        }
        return variableInfo;
    } // end addVariable






    private void updateUserSegmentLength(FreeBucket freeBucket) throws ServiceException {
        Map params = new HashMap();
        // The stored segment length includes the header. A data area of 200 with a header of 16
        // stores 216.
        params.put("segmentLength", new Integer(freeBucket.getDataAreaTotalLength() + getUserSegmentHeaderSize()));
        params.put("lstUpdtUser", getUser());
        params.put("segmentId", new Integer(freeBucket.getSegmentId()));
        params.put("lstUpdtNbr", new Integer(freeBucket.getSegmentLstUpdtNbr()));

        _dao.update("updateUserSegmentLength", params);
    }

    public int getMaxUserSegmentLength() {

        loadMaxUserSegmentLength();

        return MAX_USER_SEGMENT_LENGTH;
    }
    /**
     * Reads both length limits from properties on first use. Only getMaxUserSegmentLength triggers
     * this.
     */
    private void loadMaxUserSegmentLength(){

        // Runs once per class. loaded is set even when the lookup fails, so a failed read is never
        // retried and the 30000 defaults stay. A non-numeric length throws NumberFormatException
        // into the generic catch, and when it is the first property the total-length property is
        // then never read. A blank or null value keeps the default.
        if (!loaded) {

            try {
                String lengthValue = getProperty("max_user_segment_length");

                if ( lengthValue != null && !lengthValue.trim().equals("") ) {
                    MAX_USER_SEGMENT_LENGTH = Integer.parseInt(lengthValue);
                }

                String toltalLengthValue = getProperty("max_user_segments_total_length");
                if ( toltalLengthValue != null && !toltalLengthValue.trim().equals("") ) {
                    MAX_USER_SEGMENTS_TOTAL_LENGTH = Integer.parseInt(toltalLengthValue);
                }

            } catch (ServiceException se) {
                log.error("Exception looking up max_user_segment_length and max_user_segments_total_length properties: \n" +
                        se.getMessage());
                se.printStackTrace();
            } catch (Exception e) {
                log.error("Exception looking up max_user_segment_length and max_user_segments_total_length properties: \n" +
                        e.getMessage());
            }

            loaded = true;
            log.info("MAX_USER_SEGMENT_LENGTH: " + MAX_USER_SEGMENT_LENGTH);
            log.info("MAX_USER_SEGMENTS_TOTAL_LENGTH: " + MAX_USER_SEGMENTS_TOTAL_LENGTH);

        }

    }

}
