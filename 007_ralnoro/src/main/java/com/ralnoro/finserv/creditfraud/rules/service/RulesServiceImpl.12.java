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
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
    private RuleRepositoryService _ruleRepositoryService;
    private final Log log = LogFactory.getLog(getClass().getName());
    private static final DecimalFormat Z3 = new DecimalFormat("000");
    private static final DecimalFormat Z5 = new DecimalFormat("00000");
    private static final Pattern VARIABLE_NUMERIC_VALUE_PATTERN = Pattern.compile("^[+-]?\\d{1,32}(\\.\\d*)?$");
    private static final Integer WILDCARD_VALUE = -9999999;
    private static int MAX_USER_SEGMENTS_TOTAL_LENGTH = 30000;
    private static int MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH = 22000;

    private int saveVariable(UserVariable newVariable, String definer) throws 
        OptimisticLockException, VariableTypeNotAvailableException, DuplicateNameException, BadUserVariableNameException, 
        VariableInUseException, UnlikelyUserVariableException, VariableAlreadyDeployedException, BadUserVariableNumericValueException,
        UserVariableValueTooLongException, ServiceException, BadOperationException, UserVariableDescTooLongException, ModelingVariableInUseException {
    	if (log.isDebugEnabled()) log.info("entering saveVariable newVariable: " + newVariable);
        String newAcronym = newVariable.getSegmentAcronym().trim();
        boolean isAuthorizationVariable = StringUtil.equalsIgnoreTrailingSpaces("RUA", newAcronym);
        if (isAuthorizationVariable && _multiOrgService.getIsTenantInstall())
        	checkForPrivilege("UPDTRUAS", "RulesService.saveVariable");
        if (newVariable.getFieldBusinessName() == null || newVariable.getFieldBusinessName().isEmpty())
            throw new BadUserVariableNameException(" ");
        String newBusName = newVariable.getFieldBusinessName().toLowerCase().trim();
        String newPrefix = isAuthorizationVariable ? "_u_" : "_"+newVariable.getSegmentPrefixChar()+"_";
        // After lowercasing and trimming, the name must be the prefix plus 1 to 27 word characters
        // and must not end in "_". For example, with prefix char x, "_x_amount" passes, while
        // "_x_amount_" and "_y_amount" fail.
        Pattern namePattern = Pattern.compile("^"+newPrefix+"\\w{1,27}$");
        if ( !namePattern.matcher(newBusName).matches() || newBusName.endsWith("_") ) {
        	throw new BadUserVariableNameException(newBusName);
        }
        int newFieldId = newVariable.getSegmentFieldId();
        boolean hasBeenDeployed;
        UserVariable oldVariable; 
        Map params = new HashMap();
        params.put("fieldBusinessName", newBusName);
        params.put("businessUnitId", WILDCARD_VALUE);
        // For RUA variables the multi-org id is also given as WILDCARD_VALUE, while other
        // variables use their own multi-org id.
        if (isAuthorizationVariable)
        	params.put("segmentMultiOrgId", WILDCARD_VALUE);
        else
        	params.put("segmentMultiOrgId", newVariable.getSegmentMultiOrgId());
        List<UserVariable> possibleDups = (List<UserVariable>) _dao.getAll("getPerishableVariable", params, UserVariable.class);
        if (possibleDups.size() > 0) {
            oldVariable = possibleDups.get(0);  // Not null in this case
            // It is a duplicate when the name matches more than one variable, or matches one with
            // a different field id. A single match on the same field id is the variable being
            // edited.
            if (possibleDups.size() != 1 || oldVariable.getSegmentFieldId() != newFieldId) {
               if (log.isDebugEnabled()) log.error("Attempt to add duplicate variable name: newFieldId="+newFieldId+"\nold="+oldVariable+"\nnew="+newVariable+"\nPossibleDups:\n"+StringUtils.join(possibleDups,"\n"));
               Long buId = oldVariable.getBusinessUnitId();
               // The business unit name is added to the message only for units the current user is
               // authorized for.
               if (_authorizationManager.getBusinessUnitIds().contains(buId))
                   throw new DuplicateNameException(newBusName+" "+possibleDups.get(0).getFieldName().toUpperCase()+" @"+_ruleRepositoryService.getBusinessUnitItem(buId).getBuName());
               else
                   throw new DuplicateNameException(newBusName+" "+possibleDups.get(0).getFieldName().toUpperCase());
            }
        } else {
            params.clear();
            params.put("segmentFieldId", new Integer(newFieldId));
            params.put("businessUnitId", WILDCARD_VALUE);
            params.put("segmentMultiOrgId", WILDCARD_VALUE);
            params.put("definer", definer);
            oldVariable = (UserVariable) _dao.get("getPerishableVariable", params, UserVariable.class);
        }
    	if (log.isDebugEnabled()) log.info("inside   saveVariable oldVariable: " + oldVariable);
        newVariable.setBusinessUnitId(oldVariable.getBusinessUnitId());
        String newDesc = newVariable.getDesc().trim();
        int descLength = newDesc.length();
        // The limit applies to the trimmed description.
        if (descLength > 255) {
            throw new UserVariableDescTooLongException(Integer.toString(descLength));
        }
        String newInitialValue = newVariable.getInitialValue().trim();
        newVariable.setInitialValue(newInitialValue);
        String newVariableType = newVariable.getVariableType();
        boolean newIsNumeric = newVariable.isNumeric();
        if (newIsNumeric) {
            // A lone "." is accepted besides the pattern. The pattern takes an optional sign, 1 to
            // 32 digits and an optional fraction: "-12." and "+3.50" match, ".5" does not.
            if  (!newInitialValue.equals(".") &&
                 !VARIABLE_NUMERIC_VALUE_PATTERN.matcher(newInitialValue).matches()) {
                throw new BadUserVariableNumericValueException(newBusName);
            }
        } else {
            // Character initial values must fit in the field length.
            if (newInitialValue.length() > newVariable.getFieldLength()) {
                throw new UserVariableValueTooLongException(Integer.toString(newVariable.getFieldLength()));
            }
        }

        boolean upInPlace = false;
        boolean makeNew = false;
        
        hasBeenDeployed = oldVariable.getHasBeenBuilt();
        boolean isUsedByRules = (oldVariable.getTestUseCount()+oldVariable.getProdUseCount()) != 0;
        // The caller's update number must equal the stored one, otherwise the save is refused with
        // the stored timestamp.
        int newLstUpdtNbr = newVariable.getLstUpdtNbr();  // optimistic lock test
        if (oldVariable == null || oldVariable.getLstUpdtNbr() != newLstUpdtNbr) {
           throw new OptimisticLockException(oldVariable == null ? "" : oldVariable.getLstUpdtTimestamp().toString());
        }
        Map updateParams = new HashMap();
        int newFieldLength = newVariable.getFieldLength();
        int oldFieldLength = oldVariable.getFieldLength();
        boolean oldIsNumeric = oldVariable.isNumeric();
        String oldVariableType = oldVariable.getVariableType();
        // A change of numeric-ness or length means the field must be moved to a new slot. This is
        // refused when rules use the variable, when it has been built, or when it is an RUA
        // variable.
        if (newIsNumeric != oldIsNumeric || newFieldLength != oldFieldLength) {
            if (isUsedByRules) {
                throw new VariableInUseException(new ResourceEntry("rules.ruleAction.ruleService.variable.dataType.txt"));
            } else if (hasBeenDeployed) {
                throw new VariableAlreadyDeployedException(new ResourceEntry("rules.ruleAction.ruleService.variable.dataType.txt")); 
            } else if (isAuthorizationVariable) {
                BadOperationException bvox = new BadOperationException(new ResourceEntry("rules.ruleAction.ruleService.cannotChangeRuaTypeOrLength.txt"));
                bvox.setSegmentAcronym("RUA");
                bvox.setFieldLength(oldFieldLength);
                bvox.setVariableType(oldVariableType);
                throw bvox;
            }
            upInPlace = true;
            // Header sizes are keyed by the acronym's first letter followed by "##", for example
            // "abc" -> "A##".
            String templateAcronym = newVariable.getSegmentAcronym().toUpperCase().charAt(0)+"##";
            Map<String, Integer> m = getSegmentHeaderSizes();
            Integer staticHeaderSize = m.get(templateAcronym);
            // The variable's current area offset and old length are passed as the range being
            // given up, so the search may place the field where it was.
            FreeBucket freeBucket = getFreeBucket(newAcronym, newFieldLength, 
            		   newVariable.getFieldStartingPos()-staticHeaderSize.intValue(), oldFieldLength, 
            		   newBusName, newVariable.getSegmentMultiOrgId(), definer);
            if (log.isDebugEnabled()) {
                log.info("In saveVariable after freeBucket: fieldLength="+newFieldLength+" variableType="+newVariableType +" segmentAcronym="+newAcronym+freeBucket);
            }
            // Stored starting positions include the header; bucket offsets do not.
            newVariable.setFieldStartingPos(freeBucket.getOffsetOfFieldInArea()+staticHeaderSize.intValue());
            updateParams.put("fieldLength", new Integer(newFieldLength));
            updateParams.put("startingPos", new Integer(freeBucket.getOffsetOfFieldInArea()+staticHeaderSize.intValue()));
            updateParams.put("variableType", newVariableType);
            // Numeric variables always use RB8.0; character variables use $CHAR with their length,
            // for example "$CHAR20.".
            updateParams.put("sasFormat", newIsNumeric ? "RB8.0" : "$CHAR"+newFieldLength+".");
            updateParams.put("sasInformat", newIsNumeric ? "RB8.0" : "$CHAR"+newFieldLength+".");
            // Field names encode acronym, kind, area offset and length. For example, "ABC",
            // numeric, offset 16, length 8 gives "abc_num_00016_008".
            updateParams.put("fieldName", getUserVarFieldName(newAcronym, newVariable.isNumeric(), freeBucket.getOffsetOfFieldInArea(), newFieldLength));
            updateParams.put("fieldMetadataVintage", freeBucket.getFieldMetadataVintage());
            if (freeBucket.getSegmentLengthMustChange())
               updateUserSegmentLength(freeBucket, staticHeaderSize);
        }
        if (!StringUtil.equalsIgnoreTrailingSpaces(newBusName, oldVariable.getFieldBusinessName())) {
            if (isUsedByRules) {
                 throw new VariableInUseException(new ResourceEntry("rules.ruleAction.ruleService.variable.name.txt"));
            } else {
                // Renaming a built variable is refused outright only for definers "I" and "O".
                // Other definers get a clone.
                if (hasBeenDeployed && ("I".equals(definer) || "O".equals(definer))) {
                   throw new VariableAlreadyDeployedException(new ResourceEntry("rules.ruleAction.ruleService.variable.name.txt"));
                }
            }
            // Once built, a renamed variable is replaced by a clone rather than changed in place.
            if (hasBeenDeployed)
               makeNew = true;
            else
               upInPlace = true;
            updateParams.put("fieldBusinessName", newBusName);
        }
        // RUA variables always get initial value "0" and no business unit, so the null business
        // unit is what the later writes send.
        if (isAuthorizationVariable) {
            newVariable.setInitialValue("0");
            newVariable.setBusinessUnitId(null);
        } else if (!StringUtil.equalsIgnoreTrailingSpaces(newInitialValue, oldVariable.getInitialValue())) {
            if (newInitialValue.length() == 0)  // an empty initial value is stored as a single blank
                newVariable.setInitialValue(" ");
            if (hasBeenDeployed)
                makeNew = true;
            else
                upInPlace = true;
            updateParams.put("initial", newVariable.getInitialValue());
        }
        
        if (!StringUtil.equalsIgnoreCase(newVariableType, oldVariableType)) {
           upInPlace = true;
           updateParams.put("variableType", newVariableType);
        }
        if (!StringUtil.equalsIgnoreTrailingSpaces(newDesc, oldVariable.getDesc())) {
           upInPlace = true;
           MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
           updateParams.put("desc", getSafeFieldDesc(msgs, newDesc));
        }
        String newMaskingType = newVariable.getMaskingType();
        if (!StringUtil.equalsIgnoreTrailingSpaces(newMaskingType, oldVariable.getMaskingType())) {
           upInPlace = true;
           updateParams.put("maskingType", newMaskingType);
        }
        String newDataPopValue = newVariable.getDataPopValue();
        if (!StringUtil.equalsIgnoreTrailingSpaces(newDataPopValue, oldVariable.getDataPopValue())) {
           upInPlace = true;
           updateParams.put("dataPopValue", newDataPopValue);
        }
        String newExposedForModeling = newVariable.getExposedForModeling();
        // a missing value is treated as '0'
        if (newExposedForModeling == null || "null".equals(newExposedForModeling))
        	newExposedForModeling = "0";
        if (!newExposedForModeling.equals(oldVariable.getExposedForModeling())) {
           upInPlace = true;
           updateParams.put("exposeModelInd", newExposedForModeling);
           // Withdrawing modeling exposure is refused while any model uses the field. Only the
           // first model's organization name is reported.
           if ("0".equals(newExposedForModeling)) {
        	   // Refuse if a model still uses this variable.
        	   Map modelParams = new HashMap();
        	   modelParams.put("field_id", newVariable.getSegmentFieldId());
        	   List<Map<String,Object>> models = _dao.getAll("getSplitVarUsedByModels", modelParams, ITypeLiteral.MAP_SO.refClass());
        	   if (!models.isEmpty()) {
        		   Map modelResults = models.get(0);
        		   String orgName = (String) modelResults.get("orgName");
        		   throw new ModelingVariableInUseException(orgName, "1");
        	   }
           }
        }
        
        updateParams.put("userName", getUser());
        updateParams.put("segmentFieldId", new Integer(newFieldId));
        updateParams.put("lstUpdtNbr", new Integer(newLstUpdtNbr));
        // maskingType is always sent, even when it has not changed.
        updateParams.put("maskingType", newVariable.getMaskingType());

        // Return code: 0 when nothing changed, -1 for an in-place update, -2 when a clone replaced
        // the variable.
        int updateTypeCode = 0;
        Map deactParams = new HashMap();
        try {
            // makeNew wins over upInPlace. The new definition is cloned, rule associations are
            // moved to the clone before the old variable is deactivated and its associations
            // deleted, and then the clone is updated under its own id and update number.
            if (makeNew) {
                Map<String, Object> clonedVariable = (Map<String, Object>) _dao.get("cloneUserVariableDefinition", updateParams, ITypeLiteral.MAP_SO.refClass());
                Long cloneFieldId = (Long) clonedVariable.get("ID");
                updateParams.put("newFieldId", cloneFieldId);
                if (isUsedByRules)
                    _dao.update("updateRuleFieldAssociations", updateParams);
                deactParams.put("segmentFieldId", new Integer(oldVariable.getSegmentFieldId()));
                deactParams.put("lstUpdtNbr", new Integer(oldVariable.getLstUpdtNbr()));
                deactParams.put("userName", getUser());
                deactParams.put("businessUnitId", newVariable.getBusinessUnitId());
                _dao.update("deactivateVariable", deactParams);
                _dao.deleteMultiple("deleteVariableRuleAssociations", deactParams);
                updateParams.put("lstUpdtNbr", clonedVariable.get("LSTUPDT_NBR"));
                updateParams.put("segmentFieldId", cloneFieldId);
                updateParams.put("businessUnitId", newVariable.getBusinessUnitId());
                updateParams.put("segmentMultiOrgId", newVariable.getSegmentMultiOrgId());
                _dao.update("updateUserVariableDefinition", updateParams);
                updateTypeCode = -2;
            } else if (upInPlace) {
                if (log.isDebugEnabled()) log.info("Update in place: " + updateParams);
                updateParams.put("businessUnitId", newVariable.getBusinessUnitId());
                updateParams.put("segmentMultiOrgId", newVariable.getSegmentMultiOrgId());
                _dao.update("updateUserVariableDefinition", updateParams);
                updateTypeCode = -1;
            }
        } catch (Exception ex) {
            UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(new ResourceEntry("rules.ruleAction.ruleService.saveVariableFailed.fmt.txt", 
            		   new String[] {deactParams.toString(), updateParams.toString(), ex.toString()}));
            log.error(uvx);
            ex.printStackTrace();
            throw uvx;
        } 

        return updateTypeCode;

    }

    private String getUserVarFieldName(String segmentAcronym, boolean isNumeric, int dataStartingPos, int fieldLength) {
        return segmentAcronym.toLowerCase().trim() + (isNumeric ? "_num_" : "_str_") + Z5.format(dataStartingPos) + "_" + Z3.format(fieldLength);
    }
    
    private FreeBucket getFreeBucket(String segmentAcronym, int fieldLength, int availableStartingPosition, 
            int availableLength, String nameForMessage, Integer segmentMultiOrgId, String definer) throws 
            VariableTypeNotAvailableException, ServiceException {

        FreeBucket freeBucket = new FreeBucket();
        Map<String, Object> params = new HashMap<String, Object>();
        freeBucket.setFieldMetadataVintage((String)_dao.get("getFieldMetadataVintage", params, String.class));
        params.put("segmentAcronym", segmentAcronym);
        params.put("segmentMultiOrgId", segmentMultiOrgId);
        params.put("definer", definer);
        UserSegment segmentInfo = (UserSegment)_dao.get("getUserSegment", params, UserSegment.class);
        freeBucket.setSegmentLstUpdtNbr(segmentInfo.getLstUpdtNbr());
        freeBucket.setSegmentId(segmentInfo.getSegmentId());
        
        String templateAcronym = segmentInfo.getSegmentAcronym().toUpperCase().charAt(0)+"##";
        Map<String, Integer> m = getSegmentHeaderSizes();
        Integer staticHeaderSize = m.get(templateAcronym);
        boolean[] buckets = getBucketUsage(segmentInfo, staticHeaderSize, availableStartingPosition, 
              availableLength, definer, null);
        // Lengths are counted in whole 8-byte buckets by integer division, for example 24 -> 3.
        int fieldLengthInBuckets = fieldLength/8;
        int offsetOfNewFieldInArea = 0;  // offset 0 means position 1 within the area (past the segment header)
        int endOfNewFieldInArea;
        
        // Find the first run of free buckets long enough for the field
        int bucketNum;
        // Scan for the first run of free 8-byte buckets that holds the field. A free bucket starts
        // a trial run; an occupied bucket inside the run makes `continue searchLoop` resume just
        // past it. For example, with usage [T,F,F,T,F,F,F] and a 24-byte field (3 buckets), the
        // run at 1 breaks at 3, and the run at 4 succeeds.
        searchLoop:
        for (bucketNum = 0; bucketNum < buckets.length; ++bucketNum) {
            if (! buckets[bucketNum]) {
                int bucketLimit = bucketNum+fieldLengthInBuckets;
                if (bucketLimit <= buckets.length) {
                    while (++bucketNum < bucketLimit) {
                        if (buckets[bucketNum])
                            continue searchLoop;
                    }
                    // The inner while stops with bucketNum at bucketLimit, so subtracting the run
                    // length gives back the run's first bucket. In the example above that is
                    // 7-3=4, giving offset 32 and end 56.
                    bucketNum -= fieldLengthInBuckets;
                    break;
                } else {
                    // A run that would pass the end of the map leaves bucketNum at or beyond
                    // buckets.length. The check below reads that as "not found", the same as the
                    // loop running out.
                    bucketNum = bucketLimit;
                    break;
                } 
            } 
        }

        offsetOfNewFieldInArea = bucketNum*8;    
        endOfNewFieldInArea = offsetOfNewFieldInArea+fieldLength;
        MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

        if (bucketNum >= buckets.length) {
            // Not found - give up immediately and distinctly
        	throw new VariableTypeNotAvailableException(new ResourceEntry("rules.segments.bad.length.fmt.txt",
                    new String[] {segmentAcronym, Integer.toString(fieldLength), nameForMessage}));
        }
        
        // Data area length excludes the static header.
        int oldAreaLength = segmentInfo.getSegmentLength()-staticHeaderSize.intValue();
        int segmentId = segmentInfo.getSegmentId();
        int otherSegmentsTotalLength = 0;
        Map totParams = new HashMap();
        totParams.put("segmentMultiOrgId", segmentMultiOrgId);
        totParams.put("definer", definer);
        // Sums the lengths of every other segment with the same multi-org id and definer. This
        // segment is left out because its new size is added separately.
        List<UserSegment> segments = _dao.getAll("getUserSegment", totParams, UserSegment.class);
        for (Iterator it = segments.iterator(); it.hasNext();) {
        	UserSegment seg = (UserSegment)it.next();
        	int segId = seg.getSegmentId();
        	if (segId != segmentId) {
        		otherSegmentsTotalLength += seg.getSegmentLength();
        	}
        }
        // The segment only has to grow when the new field ends past the current data area. Only
        // then is the combined length of this segment and the other segments checked against the
        // limit. For example, with a header of 16, a field ending at 120 and 29900 in other
        // segments, 136+29900 > 30000 is refused.
        if (oldAreaLength < endOfNewFieldInArea) {
            int newSegmentSize = endOfNewFieldInArea+staticHeaderSize.intValue();
            // A null or "V" definer is held to the user segment limit; every other definer is held
            // to the client input limit. The static limit is compared right after its load call.
            if (definer == null || "V".equals(definer)) {
	            loadMaxUserSegmentLength();
	            if (log.isDebugEnabled())
	               log.info("newSegmentSize="+newSegmentSize+" otherSegmentTotallength="+otherSegmentsTotalLength+" totalSegmentsSize="+(otherSegmentsTotalLength+newSegmentSize)+" limit="+MAX_USER_SEGMENTS_TOTAL_LENGTH);
	            if (otherSegmentsTotalLength + newSegmentSize > MAX_USER_SEGMENTS_TOTAL_LENGTH)
	                throw new VariableTypeNotAvailableException(new ResourceEntry("rules.segments.too.long.length.fmt.txt",
	             		   new String[] {nameForMessage, Integer.toString(fieldLength), segmentAcronym, Integer.toString(newSegmentSize), Integer.toString(otherSegmentsTotalLength), Integer.toString(MAX_USER_SEGMENTS_TOTAL_LENGTH)}));
	       } else {
	            loadMaxClientSegmentLength();
	            if (log.isDebugEnabled())
		            log.info("newSegmentSize="+newSegmentSize+" otherSegmentTotallength="+otherSegmentsTotalLength+" totalSegmentsSize="+(otherSegmentsTotalLength+newSegmentSize)+" limit="+MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH);
		        if (otherSegmentsTotalLength + newSegmentSize > MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH)
		            throw new VariableTypeNotAvailableException(new ResourceEntry("rules.segments.too.long.length.fmt.txt",
		         		   new String[] {nameForMessage, Integer.toString(fieldLength), segmentAcronym, Integer.toString(newSegmentSize), Integer.toString(otherSegmentsTotalLength), Integer.toString(MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH)}));
	       }

            // The caller relies on this flag to write the new segment length. Otherwise the data
            // area keeps its old length.
            freeBucket.setSegmentLengthMustChange(true);
            freeBucket.setDataAreaTotalLength(endOfNewFieldInArea);
            
         } else  // no need for data segment to get longer after we are finished
              freeBucket.setDataAreaTotalLength(oldAreaLength);
        
        freeBucket.setOffsetOfFieldInArea(offsetOfNewFieldInArea);
        freeBucket.setOccupiedBucketMap(buckets);

        if (log.isDebugEnabled())
           log.info("Exiting getFreeBucket (freeing "+availableStartingPosition+"-"+(availableStartingPosition+availableLength)+", recommending "+freeBucket.getOffsetOfFieldInArea()+"-"+endOfNewFieldInArea+")"+freeBucket);
        return freeBucket;

    }


}
