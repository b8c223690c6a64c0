/*
 * Saves user-defined rule variables and places them in fixed-size user segments. The public
 * saveVariable either passes a single save to the private saveVariable or, for a replication
 * count, checks the numbered name range, saves the given variable and then creates and saves one
 * numbered copy per extra count. The private saveVariable checks name, uniqueness, description and
 * initial value, and applies optimistic locking against the stored record. It then updates that
 * record in place, or clones it when a built variable's name or initial value changes. When a type
 * or length change forces the field to move, getFreeBucket finds the first run of free 8-position
 * buckets in the segment's data area and reports whether the segment must grow within the total
 * length cap.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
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
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * Uses _dao, _authorizationManager, _multiOrgService and the header-size and segment-length
 * helpers from its superclass chain; the only instance state declared here is the repository
 * service and the logger.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{

    /**
     * Used only to look up the business unit name shown in a DuplicateNameException message.
     */
    private RuleRepositoryService _ruleRepositoryService;

    private final Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Zero-pads the field length to at least three digits in generated field names; longer values
     * print in full, so 1024 stays 1024.
     */
    private static final DecimalFormat Z3 = new DecimalFormat("000");

    /**
     * Zero-pads the data-area offset to at least five digits in generated field names, so 40
     * becomes 00040.
     */
    private static final DecimalFormat Z5 = new DecimalFormat("00000");

    /**
     * Accepts an optional sign, 1 to 32 integer digits and an optional fraction, so -12.50 and 7.
     * pass but .5, 1e3 and an empty string do not; a lone "." is allowed separately by the caller.
     */
    private static final Pattern VARIABLE_NUMERIC_VALUE_PATTERN = Pattern.compile("^[+-]?\\d{1,32}(\\.\\d*)?$");

    /**
     * Sentinel passed as businessUnitId, and as segmentMultiOrgId where the lookup is not narrowed
     * to one org, in the getPerishableVariable queries.
     */
    private static final Integer WILDCARD_VALUE = -9999999;

    /**
     * Cap on the other segments' summed lengths plus the grown segment's new size, for the
     * multi-org id being queried.
     */
    private static int MAX_USER_SEGMENTS_TOTAL_LENGTH = 30000;

    /*
     * Saves a variable (create or update), optionally replicated repCount times.
     * The business name of the given variable must end in _<number>; each further
     * copy gets the next number as its suffix.
     * Returns the number of fields saved, or the update code when repCount is "1".
    */
    public int saveVariable(UserVariable newVariable, String repCountStr)  
        throws OptimisticLockException, VariableTypeNotAvailableException, 
        DuplicateNameException, BadUserVariableNameException, VariableInUseException,
        UnlikelyUserVariableException, VariableAlreadyDeployedException,
        BadUserVariableNumericValueException, UserVariableValueTooLongException, 
        ServiceException, BadOperationException, UserVariableDescTooLongException, ModelingVariableInUseException
    {
        if ( log.isDebugEnabled() )
        {
            log.info("entering saveVariable newVariable: repCount=" + repCountStr + " newVariable=" + newVariable);
        }

        // Only the exact string "1" skips replication and returns the private save's update code;
        // other spellings of one, such as "01", go through the parsing below, save once and return
        // 1.
        if("1".equals(repCountStr)) {
            return saveVariable(newVariable);
        }

        int repCount ;
        try {
            repCount = Integer.parseInt(repCountStr);
        }
        catch(NumberFormatException nfx) {
            throw new ServiceException("Replication count " + repCountStr + " is not a valid integer", nfx);
        }
        // Zero and negative counts are rejected; the only upper bound is the name-length check
        // below.
        if(repCount < 1) {
            throw new ServiceException("Replication count " + repCountStr + " is not a small positive integer");
        }
        String originalBusinessName = newVariable.getFieldBusinessName().trim() ;
        // The number after the last underscore is the starting rep; for _u_cnt_3 the last part is
        // 3, so startingRep is 3.
        String[] parts = originalBusinessName.split("_");
        String originalSuffix = parts[parts.length-1];
        int startingRep ;
        try {
            startingRep = Integer.parseInt(originalSuffix);
        }
        catch(NumberFormatException nfx) {
            throw new ServiceException("Variable name does not end with underscore and a valid rep number: " + originalBusinessName, nfx);
        }
        // The stem keeps its trailing underscore, so _u_cnt_3 gives _u_cnt_, and copies are named
        // by appending the following numbers.
        String originalBusinessNameStem = 
            originalBusinessName.substring(0, originalBusinessName.length()-originalSuffix.length());
        // The longest name in the range is checked before anything is saved: for _u_cnt_3 with a
        // count of 4 the last name is _u_cnt_6, a 7-character stem plus 1 digit, within 30; a
        // longer range throws naming that last name and saves nothing.
        int maxSuffixLength = Integer.toString(startingRep+repCount-1).length();
        if(originalBusinessNameStem.length()+maxSuffixLength
                > 30) {
            throw new BadUserVariableNameException(originalBusinessNameStem+(startingRep+repCount-1));
        }
        // Actually do the update of the first one ... just like regular singular case
        saveVariable(newVariable);
        // The first save's update code is discarded; pass i names its copy startingRep+i, so
        // copies follow the given variable without gaps.
        for(int i = 1; i < repCount; i++) {
            String repName = originalBusinessNameStem+(startingRep+i);
            // addVariable gets the original's acronym, length, type, multi-org id and the numbered
            // name; its result is then overwritten with the original's settings and saved through
            // the private saveVariable, which throws unless a stored record with a matching update
            // number is found.
            UserVariable repVar = (UserVariable) addVariable(newVariable.getSegmentAcronym(), 
                newVariable.getFieldLength(), newVariable.getVariableType(), repName,
                newVariable.getSegmentMultiOrgId() 
                );

            // Override the key values from addVariable with the values of the original variable
            repVar.setFieldBusinessName(repName);
            repVar.setVariableType(newVariable.getVariableType());
            repVar.setFieldLength(newVariable.getFieldLength());
            repVar.setInitialValue(newVariable.getInitialValue());
            repVar.setDesc(newVariable.getDesc());
            repVar.setExposedForReporting(newVariable.isExposedForReporting());
            repVar.setExposedForModeling(newVariable.getExposedForModeling());
            saveVariable(repVar);
        }
        // Returns the count of variables handled, not the per-save update codes.
        return repCount ; 
    }

    /**
     * Writes only the fields that differ from the stored record and returns -1 for an in-place
     * update, -2 when a new version was cloned and 0 when nothing changed. The stored record is
     * found by business name or, failing that, by field id, and its update number must equal the
     * incoming one, so the record must already exist.
     */
    private int saveVariable(UserVariable newVariable)  
        throws OptimisticLockException, VariableTypeNotAvailableException, 
        DuplicateNameException, BadUserVariableNameException, VariableInUseException,
        UnlikelyUserVariableException, VariableAlreadyDeployedException,
        BadUserVariableNumericValueException, UserVariableValueTooLongException, 
        ServiceException, BadOperationException, UserVariableDescTooLongException, ModelingVariableInUseException
    {
        if ( log.isDebugEnabled() )
        {
            log.info("entering saveVariable newVariable: " + newVariable);
        }
        String newAcronym = newVariable.getSegmentAcronym().trim();
        // RUA variables follow separate rules below: the _u_ name prefix, a name lookup not
        // narrowed to one org, a privilege check on tenant installs, a fixed type and length, and
        // a forced initial value of "0".
        boolean isAuthorizationVariable = StringUtil.equalsIgnoreTrailingSpaces("RUA", newAcronym);

        // This is the workingBusinessUnit you're trying to work in.
        BusinessUnitItem workingBusinessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        // The variable is saved under the working business unit.
        newVariable.setBusinessUnitId(workingBusinessUnit.getBuId());
        
        if (isAuthorizationVariable && _multiOrgService.getIsTenantInstall())
        {
        	checkForPrivilege("UPDTRUAS", "RulesService.saveVariable");
        }
        
        // Names are compared in lowercase; the pattern needs the prefix plus 1 to 27 word
        // characters, so with a one-character prefix char a name is at most 30 characters, and a
        // trailing underscore is refused separately because \w matches it.
        String newBusName = newVariable.getFieldBusinessName().toLowerCase().trim();
        String newPrefix = isAuthorizationVariable ? "_u_" : "_" + newVariable.getSegmentPrefixChar() + "_";
        Pattern namePattern = Pattern.compile("^"+newPrefix+"\\w{1,27}$");

        if(!namePattern.matcher(newBusName).matches() || newBusName.endsWith("_")) {
            throw new BadUserVariableNameException(newBusName);
        }
        int newFieldId = newVariable.getSegmentFieldId();
        //Check for unique business name
        Map params = new HashMap();
        params.put("fieldBusinessName", newBusName);
        // We're checking for dups, so setting it to a nonsense business unit ID that won't match
        params.put("businessUnitId", WILDCARD_VALUE);
        // Field names are unique within an org, except for RUA variables
        if(isAuthorizationVariable) {
            params.put("segmentMultiOrgId", WILDCARD_VALUE);
        }
        else {
            params.put("segmentMultiOrgId", newVariable.getSegmentMultiOrgId());
        }
        
        List possibleDups = _dao.retrieveList("getPerishableVariable", params);
        UserVariable oldVariable;
        // More than one hit, or a single hit with another field id, means another variable owns
        // the name; a single hit with this field id is the record being saved.
        if(possibleDups.size() > 0) {
            oldVariable = (UserVariable)possibleDups.get(0);
            if(possibleDups.size() != 1 || oldVariable.getSegmentFieldId() != newFieldId) {
                if ( log.isDebugEnabled() )
                {
                    log.error("Attempt to add duplicate variable name: workingBusinessUnitId="
                    + workingBusinessUnit + " newFieldId=" + newFieldId + "\nold=" + oldVariable
                    + "\nnew=" + newVariable + "\nPossibleDups:\n" + StringUtils.join(possibleDups, "\n"));
                }
                // The message gives the first match's field name in uppercase and its business
                // unit name.
                throw new DuplicateNameException(newBusName + " (" + ((UserVariable)possibleDups.get(0)).getFieldName().toUpperCase() + " in business unit " + _ruleRepositoryService.getBusinessUnitItem(oldVariable.getBusinessUnitId()).getBuName() + ")");
            }
            // So, this is the same we're expecting to update.
        }
        else {
            //Check for unique variable field id
            params.clear();
            // With no name match, as when the name itself is being changed, the stored record is
            // found by field id with both ids set to the sentinel.
            params.put("segmentFieldId", new Integer(newFieldId));
            params.put("businessUnitId", WILDCARD_VALUE);
            params.put("segmentMultiOrgId", WILDCARD_VALUE);
            oldVariable = (UserVariable)_dao.retrieve("getPerishableVariable", params);   //Can be null if new
        }

        if ( log.isDebugEnabled() )
        {
            log.info("inside   saveVariable oldVariable: " + oldVariable);
        }
        // Easy typing
        String newDesc = newVariable.getDesc().trim();

        // Deny over-length field descs (must be <256 chars)
        int descLength = newDesc.length();
        // The limit applies to the trimmed text, so 255 characters pass and 256 throw with the
        // length as the message.
        if (descLength > 255)
        {
            throw new UserVariableDescTooLongException (Integer.toString(descLength));            
        }

        // Strip whitespace off the initial value
        String newInitialValue = newVariable.getInitialValue().trim();
        // The trimmed value is written back so that the comparisons and the update below use it.
        newVariable.setInitialValue(newInitialValue);
        String newVariableType = newVariable.getVariableType();

        // Check the strings and numbers for sanity
        boolean newIsNumeric = newVariable.isNumeric();
        if (newIsNumeric) {
            // Numeric values must match the pattern or be a lone ".", so an empty numeric value
            // fails; string values are only checked against the field length, so an empty string
            // passes.
            if (!newInitialValue.equals(".") && 
                !VARIABLE_NUMERIC_VALUE_PATTERN.matcher(newInitialValue).matches())
            {
                throw new BadUserVariableNumericValueException(newBusName);
            }
        }
        else if(newInitialValue.length() > newVariable.getFieldLength())  {
            throw new UserVariableValueTooLongException(Integer.toString(newVariable.getFieldLength()));
        }

        boolean upInPlace      = false;
        boolean makeNew        = false;
        boolean hasBeenDeployed= oldVariable != null && oldVariable.getHasBeenBuilt();
        // A variable counts as used when its test and production use counts sum to non-zero; both
        // flags are false when no stored record was found.
        boolean isUsedByRules  = oldVariable != null && oldVariable.getTestUseCount()+oldVariable.getProdUseCount() != 0;

        int newLstUpdtNbr = newVariable.getLstUpdtNbr();

        // Every save needs the stored record and the update number the caller read; a missing
        // record reports an empty string, otherwise the stored last-update timestamp.
        if (oldVariable == null || oldVariable.getLstUpdtNbr() != newLstUpdtNbr)
        {
            throw new OptimisticLockException(oldVariable == null ? "" : oldVariable.getLstUpdtTimestamp().toString());
        }
        else
        {
            Map updateParams = new HashMap();
            FreeBucket freeBucket=null ;

            int newFieldLength = newVariable.getFieldLength();
            int oldFieldLength = oldVariable.getFieldLength();
            boolean oldIsNumeric = oldVariable.isNumeric();
            String oldVariableType = oldVariable.getVariableType();

            // Deny changing the data type or length if any rules
            // reference this field or it has been deployed

            if ((newIsNumeric != oldIsNumeric) || (newFieldLength != oldFieldLength))
            {
                // Only a switch between numeric and string, or a length change, moves the field; a
                // change between two types of the same kind and length is handled by the type
                // check further down. Rule use is tested before the built flag, so a field that is
                // both reports VariableInUseException.
                if (isUsedByRules)
                    throw new VariableInUseException("data type");
                if (hasBeenDeployed)
                    throw new VariableAlreadyDeployedException("data type");
                
                // The type or length of an RUA variable cannot be changed
                if ( isAuthorizationVariable )
                {
                	// The exception carries the RUA acronym and the stored length and type.
                	BadOperationException bvox = new BadOperationException("Cannot change type or length of RUA variable");
                	bvox.setSegmentAcronym("RUA");
                	bvox.setFieldLength(oldFieldLength);
                	bvox.setVariableType(oldVariableType);
                	throw bvox ;
                }
                upInPlace = true;

                // Find new space for this field in the user segment by
                // scanning the segment for a free run of buckets, treating
                // the field's current space as free

                freeBucket = getFreeBucket(newAcronym, newFieldLength, newVariable.getFieldStartingPos()-getUserSegmentHeaderSize(), oldFieldLength, newBusName, newVariable.getSegmentMultiOrgId());

                if ( log.isDebugEnabled() )
                {
                    log.info("In saveVariable after freeBucket: fieldLength=" + newFieldLength
                        + " variableType=" + newVariableType + " segmentAcronym=" + newAcronym + freeBucket);
                }

                // getFreeBucket receives the field's current data-area offset and old length and
                // clears that range first, so the field can reuse its own space; the returned
                // offset is relative to the data area, so the header size is added back for the
                // stored starting position.
                newVariable.setFieldStartingPos(freeBucket.getOffsetOfFieldInArea()+getUserSegmentHeaderSize());

                updateParams.put("fieldLength",    new Integer(newFieldLength));
                updateParams.put("startingPos",    new Integer(freeBucket.getOffsetOfFieldInArea()+getUserSegmentHeaderSize()));
                updateParams.put("variableType",   newVariableType);
                // String formats embed the new length, for example "$CHAR12." for length 12;
                // numeric fields use RB8.0 whatever their length.
                updateParams.put("sasFormat",      newIsNumeric ? "RB8.0" : "$CHAR"+newFieldLength+".");
                updateParams.put("sasInformat",    newIsNumeric ? "RB8.0" : "$CHAR"+newFieldLength+".");
                // The generated field name uses the data-area offset, not the starting position
                // that includes the header.
                updateParams.put("fieldName",      getUserVarFieldName(newAcronym, newVariable.isNumeric(), freeBucket.getOffsetOfFieldInArea(), newFieldLength));
                updateParams.put("fieldMetadataVintage", freeBucket.getFieldMetadataVintage());

                // Segment growth is written here, before and outside the try block that writes the
                // variable.
                if (freeBucket.getSegmentLengthMustChange())
                    updateUserSegmentLength(freeBucket);
            }

            // Renaming a variable referenced by rules is refused; a built variable gets a new
            // version and an unbuilt one is updated in place.
            if (!StringUtil.equalsIgnoreTrailingSpaces(newBusName, oldVariable.getFieldBusinessName()))
            {
                if (isUsedByRules)
                {
                    throw new VariableInUseException("name");
                }
                else if (hasBeenDeployed)
                {
                    makeNew = true;
                }
                else
                {
                    upInPlace = true;
                }
                updateParams.put("fieldBusinessName", newBusName);
            }

            // If you have an authorization variable, certain inputs are not appropriate. Set them
            // to some defaults instead.

            if (isAuthorizationVariable)
            {
                // For RUA variables the initial value is forced to "0" without being added to the
                // update parameters, and the business unit id is cleared, so the update below
                // passes a null businessUnitId.
                newVariable.setInitialValue("0");
                newVariable.setBusinessUnitId(null);
            }
            else if (!StringUtil.equalsIgnoreTrailingSpaces(newInitialValue, oldVariable.getInitialValue()))
            {
                // An initial value cleared to empty is saved as a single space.
                if (newInitialValue.length() == 0)
                {
                    newVariable.setInitialValue(" ");
                }

                // As with renames, a built variable gets a new version for a new initial value.
                if (hasBeenDeployed)
                {
                    makeNew = true;
                }
                else
                {
                    upInPlace = true;
                }
                updateParams.put("initial", newVariable.getInitialValue());
            }

            // If authorization or not, you can always change the variable type

            if (!StringUtil.equalsIgnoreCase(newVariableType, oldVariableType))
            {
                // A type change on its own marks an in-place update, even for built or
                // rule-referenced variables.
                upInPlace = true;
                updateParams.put("variableType", newVariableType);
            }

            if (!StringUtil.equalsIgnoreTrailingSpaces(newDesc, oldVariable.getDesc()))
            {
                upInPlace = true;
                // The description passes through getSafeFieldDesc with the application message
                // bundle before it is stored.
                MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
                updateParams.put("desc", getSafeFieldDesc(msgs, newDesc));
            }

            boolean newExposedForReporting = newVariable.isExposedForReporting();
            if  (newExposedForReporting != oldVariable.isExposedForReporting())
            {
                upInPlace = true;
                // The reporting flag is stored as "1" or "0".
                updateParams.put("exposeInd", newExposedForReporting ? "1" : "0");
            }

            String newExposedForModeling = newVariable.getExposedForModeling();
            // A missing modeling flag, or the text "null", becomes "0" before the exact string
            // comparison with the stored flag.
            if (newExposedForModeling == null || "null".equals(newExposedForModeling))
                newExposedForModeling = "0";
            
            if (!newExposedForModeling.equals(oldVariable.getExposedForModeling()))
            {
                upInPlace = true;
                updateParams.put("exposeModelInd", newExposedForModeling);
                // if removing model exposure, make sure the field is not used in any model
                if ("0".equals(newExposedForModeling)){
                    Map modelParams = new HashMap();
                    modelParams.put("field_id", newVariable.getSegmentFieldId());
                    List models = _dao.retrieveList("getSplitVarUsedByModels", modelParams);
                    if (!models.isEmpty())
                    {
                        Map modelResults = (Map)models.get(0);
                        String orgName = (String)modelResults.get("orgName");
                        throw new ModelingVariableInUseException (orgName, "1");
                    }
                }
            }
            // User, field id and the caller's update number go into every update, whatever
            // changed.
            updateParams.put("userName", getUser());
            updateParams.put("segmentFieldId", new Integer(newFieldId));
            updateParams.put("lstUpdtNbr",    new Integer(newLstUpdtNbr));

            // Stays 0 when neither flag was set, and then no DAO update runs.
            int updateTypeCode = 0;
            Map deactParams = new HashMap();

            try
            {
                // A new version takes precedence when both flags were set.
                if (makeNew)
                {
                     // A new version of the variable is made, because
                     // the old one has been deployed

                    Map clonedVariable = (Map) _dao.retrieve("cloneUserVariableDefinition", updateParams);
                    // The clone call returns a row whose ID becomes the new field id and whose
                    // LSTUPDT_NBR becomes the update number for the final update.
                    Long cloneFieldId = (Long) clonedVariable.get("ID");
                    updateParams.put("newFieldId", cloneFieldId);
                    // The clone and this association update both receive updateParams while
                    // segmentFieldId still holds the old id; it is switched to the clone's id only
                    // afterward.
                    _dao.update("updateRuleFieldAssociations", updateParams);

                    // The old record is deactivated, and its rule associations deleted, using its
                    // own field id and update number.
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
                    // The clone then receives the same changed fields an in-place update would
                    // use.
                    _dao.update("updateUserVariableDefinition", updateParams);

                    updateTypeCode = -2;
                } 
                else if (upInPlace)
                {
                    if ( log.isDebugEnabled() )
                    {
                        log.info("Update in place: " + updateParams);
                    }
                    updateParams.put("businessUnitId", newVariable.getBusinessUnitId());
                    updateParams.put("segmentMultiOrgId", newVariable.getSegmentMultiOrgId());
                    _dao.update("updateUserVariableDefinition", updateParams);

                    // Successful update

                    updateTypeCode = -1;
                }
            } 
            catch (Exception ex)
            {
                // Any failure in the writes is wrapped with both parameter maps; exceptions thrown
                // before the try propagate unchanged, and segment growth already written is not
                // undone here.
                UnlikelyUserVariableException uvx = new UnlikelyUserVariableException("Save failed: deactParams=" + deactParams + " updateParams=" + updateParams + "\n" + ex);
                log.error(uvx);
                ex.printStackTrace();
                throw uvx;
            }

            return updateTypeCode;
        }
    }


    /**
     * Joins the trimmed lowercase acronym, a num or str marker, the five-digit data-area offset
     * and the three-digit length; acronym ABC, a string at offset 48 with length 12, gives
     * abc_str_00048_012.
     */
    private String getUserVarFieldName(String segmentAcronym, boolean isNumeric, int dataStartingPos, int fieldLength)
    {
        return segmentAcronym.toLowerCase().trim() + (isNumeric ? "_num_" : "_str_")
                        + Z5.format(dataStartingPos)
                        + "_" + Z3.format(fieldLength);
    }

    /**
     * Finds the first run of free 8-position buckets that fits fieldLength, after clearing the
     * range given by availableStartingPosition and availableLength, all as offsets inside the data
     * area without the header. It also checks whether placing the field there grows the segment
     * past the total cap, and returns the offset, the new data-area length, the growth flag, the
     * segment id and update number, the metadata vintage and the bucket table.
     */
    private FreeBucket getFreeBucket(String segmentAcronym, int fieldLength, int availableStartingPosition, int availableLength, String nameForMessage, Integer segmentMultiOrgId)
        throws VariableTypeNotAvailableException, ServiceException
    {
        FreeBucket freeBucket = new FreeBucket();
        // Get the metadata vintage of this variable's definition
        Map params = new HashMap();
        // The vintage is fetched while params is still empty; the acronym and org id are added
        // after this call.
        freeBucket.setFieldMetadataVintage( (String) _dao.retrieve("getFieldMetadataVintage", params) );

        // Find the segment, and get the user-defined variable fields that
        // have already been defined

        params.put("segmentAcronym", segmentAcronym);
        params.put("segmentMultiOrgId", segmentMultiOrgId);
        
        // The same params select the segment and the variables already placed in it.
        UserSegment segmentInfo = (UserSegment) _dao.retrieve("getUserSegment", params);  
        freeBucket.setSegmentLstUpdtNbr(segmentInfo.getLstUpdtNbr());
        freeBucket.setSegmentId(segmentInfo.getSegmentId());

        List varList = _dao.retrieveList("getUsedUserVariables", params);
        
        if ( log.isDebugEnabled() )
        {
            log.info("Enter getFreeBucket; varListSize=" + varList.size() + " segmentAcronym=" + segmentAcronym
                + " fieldLength=" + fieldLength + " availableLength=" + availableLength + "userSegmentHeaderSize=" + getUserSegmentHeaderSize());
        }
        // First, build up a table of which buckets are occupied, and
        // will conflict with any variable
        //
        // (Each bucket covers 8 positions of the data area)

        int dataLengthInBuckets = (getMaxUserSegmentLength()-getUserSegmentHeaderSize())/8;
        // Sized from the maximum segment length, not the current one, so a field can be placed
        // past the segment's current end; a 1000-position maximum with a 40-position header gives
        // 120 buckets.
        boolean []buckets  = new boolean[dataLengthInBuckets];

        for(int v = 0; v < varList.size(); v++)
        {
            Map varInfo = (Map) varList.get(v);

            // Stored starting positions include the header, so a stored position of 64 with a
            // 40-position header is offset 24, bucket 3, and a length of 12 then marks buckets 3
            // and 4.
            int startPos=Integer.parseInt(varInfo.get("FIELD_STARTING_POS").toString())-getUserSegmentHeaderSize();

            int startBucket   = startPos/8;

            // Lengths are rounded up to whole buckets, so a length that is not a multiple of 8
            // also marks its partial bucket. For example, a length of 12 marks 2 buckets.
            int lengthInBuckets=(Integer.parseInt(varInfo.get("FIELD_LENGTH").toString())+7)/8;

            for (int b=startBucket; b<startBucket+lengthInBuckets; b++)
            {
                buckets[b]=true;
            }
        }

        // If you're looking at an existing variable, just free up the space
        // by unconditionally saying its buckets are available
        if (availableLength > 0)
        {
            // A length of 0 frees nothing; otherwise the range, rounded out to whole buckets the
            // same way, is cleared whatever the list marked there.
            int availableStartBucket = availableStartingPosition/8;
            int availableLengthInBuckets = (availableLength+7)/8;

            for (int b=availableStartBucket; b<availableStartBucket+availableLengthInBuckets; b++)
            {
                buckets[b]=false;
            }
        }

        // A length of 9 to 16 needs 2 buckets.
        int fieldLengthInBuckets = (fieldLength+7)/8;

        // Cruise through your table of buckets, looking for a hole that
        // will sufficiently fit this field

        int bucketNum;

        // First fit: with buckets T,F,F,T,F,F,F a 2-bucket field starts at 1, finds 2 free,
        // reaches limit 3 and steps back to 1, giving offset 8; a 3-bucket field hits occupied
        // bucket 3, resumes at 4 and settles there, giving offset 32.
        findBucketLoop:
        for (bucketNum=0; bucketNum<buckets.length; bucketNum++)
        {
            if (!buckets[bucketNum])
            {
                // This might be the start; see if there is any
                // conflict over the fieldLength

                int bucketLimit = bucketNum+fieldLengthInBuckets;

                // If a start runs past the end, every later start does too, so the search stops; a
                // bucketNum past the table triggers the no-space exception.
                if (bucketLimit>buckets.length)
                {
                    // That makes this too big; force bucketNum to
                    // a value past the end of the table to mean
                    // "can't contain this"

                    bucketNum = bucketLimit;
                    break findBucketLoop;
                }

                bucketNum++;
                while (true)
                {
                    if (bucketNum >= bucketLimit)
                    {
                        // All of the buckets up to bucketLimit
                        // are clear.  Use this.

                        bucketNum -= fieldLengthInBuckets;
                        break findBucketLoop;
                    }
                    // The outer loop's increment then moves past the occupied bucket.
                    if (buckets[bucketNum])
                    {
                        // No good starting here; move on past the conflict

                        break;
                    }
                    bucketNum++;
                }
            }
        }

        // The end uses the real length, not the rounded one, so a 12-position field at offset 32
        // ends at 44.
        int offsetOfNewFieldInArea = bucketNum*8;
        int endOfNewFieldInArea    = offsetOfNewFieldInArea+fieldLength;

        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

        // Also reached when the loop ends without finding a free run.
        if (bucketNum >= buckets.length)
        {
            // No space in the user segment.

            throw new VariableTypeNotAvailableException(msgs.getMessage("rules.segments.bad.length.txt", segmentAcronym, Integer.toString(fieldLength), nameForMessage));
        }
        
        //Determine total length of Data Area

        int oldAreaLength= segmentInfo.getSegmentLength()-getUserSegmentHeaderSize();
        int segmentId = segmentInfo.getSegmentId();

        // Sums every other segment for the same multi-org id, skipping this segment by id because
        // its new size is counted separately.
        int otherSegmentsTotalLength=0;
        Map totParams = new HashMap();
        totParams.put("segmentMultiOrgId", segmentMultiOrgId);
        List segments = _dao.retrieveList("getUserSegment",totParams);
        for( Iterator it = segments.iterator(); it.hasNext(); )
        {
           UserSegment seg = (UserSegment)it.next();
           int segId = seg.getSegmentId();
           if ( segId != segmentId )
           {
               otherSegmentsTotalLength += seg.getSegmentLength();
           }
        }

        // If this field runs off the end of the current data area, the
        // segment must grow. Check that the new size keeps the total
        // length of all user segments within the limit.

        if ( oldAreaLength < endOfNewFieldInArea )
        {
            // With a 40-position header and segment length 200 the old area is 160; a 12-position
            // field at offset 160 ends at 172, giving size 212, and other segments totalling 29800
            // make 30012, over a 30000 cap, so it throws.
            int newSegmentSize           = endOfNewFieldInArea+getUserSegmentHeaderSize();
            loadMaxUserSegmentLength();

            if ( log.isDebugEnabled() )
            {
                log.info("newSegmentSize=" + newSegmentSize + " otherSegmentTotallength="
                        + otherSegmentsTotalLength + " totalSegmentsSize=" + (otherSegmentsTotalLength+newSegmentSize)
                        + " limit=" + MAX_USER_SEGMENTS_TOTAL_LENGTH);
            }
            // If adding this new field will push the length of all user
            // segments beyond the maximum allowable limit, complain

            if ((otherSegmentsTotalLength+newSegmentSize) > MAX_USER_SEGMENTS_TOTAL_LENGTH)
            {
                throw new VariableTypeNotAvailableException(msgs.getMessage("rules.segments.too.long.length.txt", new String[] {nameForMessage, Integer.toString(fieldLength), segmentAcronym, Integer.toString(newSegmentSize), Integer.toString(otherSegmentsTotalLength), Integer.toString(MAX_USER_SEGMENTS_TOTAL_LENGTH)}));
            }

            // The caller must write the grown segment length, and the new data-area length is the
            // field's end.
            freeBucket.setSegmentLengthMustChange(true);
            freeBucket.setDataAreaTotalLength(endOfNewFieldInArea);
        }
        else
        {
            // A field that fits inside the current area leaves its length unchanged.
            freeBucket.setDataAreaTotalLength(oldAreaLength);
        }      

        freeBucket.setOffsetOfFieldInArea(offsetOfNewFieldInArea);
        // The table shows the cleared old range as free and does not mark the new field's buckets.
        freeBucket.setOccupiedBucketMap(buckets);

        if ( log.isDebugEnabled() )
        {
            log.info("Exiting getFreeBucket (freeing " + availableStartingPosition
            + "-" + (availableStartingPosition+availableLength) + ", recommending " + freeBucket.getOffsetOfFieldInArea()
            + "-" + endOfNewFieldInArea + ")" + freeBucket);
        }
        return freeBucket;
    }
    

}
