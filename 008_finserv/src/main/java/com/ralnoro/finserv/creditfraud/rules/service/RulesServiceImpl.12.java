/*
 * Validates edits to a user variable and writes them through _dao, either updating the stored
 * definition in place or, for a deployed variable whose name or initial value changes, cloning it
 * into a new definition. saveVariable resolves the stored variable by business name or field id
 * and checks the caller's lstUpdtNbr against it. It then refuses changes that rule use, deployment
 * or the RUA segment forbid, and collects the accepted changes into one parameter map. When the
 * data type or length changes, getFreeBucket maps the segment's data area as 8-byte buckets, finds
 * the first run that fits and reports whether the segment must grow within the total-length limit.
 * getUserVarFieldName builds the stored field name from the chosen offset, and
 * getUserSegmentHeaderSize supplies the header size that converts between stored starting
 * positions and data-area offsets.
 */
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
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class RulesServiceImpl
		extends       RulesBaseServiceImpl
		implements    RulesService
{
	/**
	 * Used only to look up the business-unit name shown in a duplicate-name message.
	 */
	private RuleRepositoryService _ruleRepositoryService;

	private final Log             log                                = LogFactory
			.getLog(this
					.getClass()
					.getName());

    /**
     * Zero-pads the field length to three digits in generated field names, so 8 becomes 008.
     */
    private static final DecimalFormat      Z3                                 = new DecimalFormat(
			"000");
    /**
     * Zero-pads the data-area offset to five digits in generated field names, so 16 becomes 00016.
     */
    private static final DecimalFormat      Z5                                 = new DecimalFormat(
			"00000");

    /**
     * Accepts an optional sign, 1 to 32 digits and an optional fractional part: "-12.5" and "7."
     * pass, while ".5" and "1e3" fail; saveVariable also lets a lone "." through.
     */
    private static final Pattern            VARIABLE_NUMERIC_VALUE_PATTERN     = Pattern
			.compile ("^[+-]?\\d{1,32}(\\.\\d*)?$");
    /**
     * Placed in query parameters instead of a business-unit or organization id, so the lookup is
     * not narrowed by that column.
     */
    private static final Integer           WILDCARD_VALUE                     = -9999999;


    /**
     * Upper bound on the summed lengths of all user segments of one organization, checked in
     * getFreeBucket only when a segment must grow.
     */
    private static int        MAX_USER_SEGMENTS_TOTAL_LENGTH     = 30000;

    /**
     * Zero means not yet loaded; getUserSegmentHeaderSize fills it from the database on first use
     * and shares it across instances.
     */
    private static int        USER_SEGMENT_HEADER_SIZE           =0;




    /**
     * Validates the given user variable against the stored one and saves the changes,
     * either by updating the stored definition in place or by cloning it into a new one.
     * 
     * @param newVariable UserVariable object containing the new values; its lstUpdtNbr
     * must match the stored one (optimistic lock check).
     * @return -2 if a new variable definition was cloned, -1 if the definition was
     * updated in place, 0 if nothing was changed.
     */

    
    private int saveVariable (UserVariable newVariable)
                              throws OptimisticLockException,
                              VariableTypeNotAvailableException,
                              DuplicateNameException, BadUserVariableNameException,
                              VariableInUseException, UnlikelyUserVariableException,
                              VariableAlreadyDeployedException, 
                              BadUserVariableNumericValueException, UserVariableValueTooLongException,
                              ServiceException, BadOperationException, UserVariableDescTooLongException,
                              ModelingVariableInUseException
    {
    	if (log.isDebugEnabled())
		log.info ("entering saveVariable newVariable: " + newVariable);

        String newAcronym                       =newVariable.getSegmentAcronym().trim ();

        // An acronym of "RUA" marks an authorization variable, which gets the fixed "_u_" prefix,
        // an organization-wide name check, and a forced initial value and business unit below.
        boolean isAuthorizationVariable =
                StringUtil.equalsIgnoreTrailingSpaces("RUA",newAcronym);

        // The UPDTRUAS privilege check applies only to RUA variables on a tenant install.
        if (isAuthorizationVariable && _multiOrgService.getIsTenantInstall()) {
            checkForPrivilege("UPDTRUAS","RulesService.saveVariable");
        }

        if (newVariable.getFieldBusinessName ()==null || newVariable.getFieldBusinessName (
         ).isEmpty ())
            throw new BadUserVariableNameException (" ");

        String newBusName                       =newVariable.
                getFieldBusinessName ().toLowerCase ().trim ();

        String newPrefix = isAuthorizationVariable
                ? "_u_"
                : "_" + newVariable.getSegmentPrefixChar () + "_";

        // The name must be the prefix plus 1 to 27 word characters, and the check at the next
        // statement also rejects a trailing underscore. With prefix char x, "_x_limit" passes,
        // while "_x_" and "_x_limit_" fail.
        Pattern namePattern =Pattern.compile (
         "^" + newPrefix + "\\w{1,27}$");

        if (!namePattern.matcher (newBusName).matches ()
         || newBusName.endsWith ("_"))
            throw new BadUserVariableNameException (newBusName);

        int newFieldId                          =newVariable.getSegmentFieldId ();

        Map params                              =new HashMap ();

        params.put ("fieldBusinessName", newBusName);
        // The business unit is always wildcarded. RUA names are checked across all organizations,
        // and other names only within the variable's own organization.
        params.put ("businessUnitId",WILDCARD_VALUE);
        if (isAuthorizationVariable)
            params.put ("segmentMultiOrgId",WILDCARD_VALUE);
        else
            params.put("segmentMultiOrgId",newVariable.getSegmentMultiOrgId());

        List possibleDups                       =_dao.retrieveList (
         "getPerishableVariable", params);

        UserVariable oldVariable                =null;

        // A single match with the same field id is the variable being edited. Any other match
        // means another variable already uses the name.
        if (possibleDups.size () > 0) {
            oldVariable                         =(UserVariable)possibleDups.get (
             0);

            if (possibleDups.size () != 1
             || oldVariable.getSegmentFieldId () != newFieldId) {
		if (log.isDebugEnabled())
			log.error (
                    "Attempt to add duplicate variable name: newFieldId=" + newFieldId
                    + "\nold=" + oldVariable + "\nnew=" + newVariable
                    + "\nPossibleDups:\n" + StringUtils.join (
                    possibleDups, "\n"));

                Long buId                           =oldVariable.getBusinessUnitId ();

                // The owning business unit's name is added to the message only when it is among
                // the caller's business units.
                if (_authorizationManager.getBusinessUnitIds ().contains (buId))
                    throw new DuplicateNameException (newBusName
                     + " "
                     + ((UserVariable)possibleDups.get (0)).getFieldName ().
                    toUpperCase () + " @"
                     + _ruleRepositoryService.getBusinessUnitItem (buId).getBuName ());
                else
                    throw new DuplicateNameException (newBusName
                     + " "
                     + ((UserVariable)possibleDups.get (0)).getFieldName ().
                    toUpperCase ());
            }
        } else {
            // No stored variable has this name, so the edit is a rename; the stored row is fetched
            // by field id instead.
            params.clear ();

            // Look the variable up by its id, regardless of business unit and organization
            params.put ("segmentFieldId",new Integer (newFieldId));
            params.put ("businessUnitId",WILDCARD_VALUE);
            params.put ("segmentMultiOrgId",WILDCARD_VALUE);

            oldVariable                         =(UserVariable)_dao.retrieve (
             "getPerishableVariable", params);
        }

        if (log.isDebugEnabled())
		log.info ("inside   saveVariable oldVariable: " + oldVariable);

        // Ignore any kind of business unit id coming into a service.
        // We will use the business unit Id of the variable present in the
        // Database during the server side validation.
        if (oldVariable == null)
            throw new OptimisticLockException ("");
        newVariable.setBusinessUnitId(oldVariable.getBusinessUnitId());

        String newDesc                          =newVariable.getDesc ().trim ();
        int descLength                          =newDesc.length ();

        // The trimmed description may hold at most 255 characters.
        if (descLength > 255)
            throw new UserVariableDescTooLongException (Integer.toString (
             descLength));

        String newInitialValue                  =newVariable.getInitialValue ().
                trim ();
        // The trimmed value is written back so later comparisons and the update use it.
        newVariable.setInitialValue (newInitialValue);

        String newVariableType                  =newVariable.getVariableType ();
        boolean newIsNumeric                    =newVariable.isNumeric ();

        if (newIsNumeric) {
            if (!newInitialValue.equals (".")
             && !VARIABLE_NUMERIC_VALUE_PATTERN.matcher (newInitialValue).matches ())
                throw new BadUserVariableNumericValueException (newBusName);
        } else {
            // String values are checked against the declared field length in characters, so a
            // length of 8 rejects a 9-character value.
            if (newInitialValue.length () > newVariable.getFieldLength ())
                throw new UserVariableValueTooLongException (Integer.toString (
                 newVariable.getFieldLength ()));
            }

        boolean upInPlace                               =false;
        boolean makeNew                                 =false;
        // Deployment and rule use decide below whether a change is refused, applied in place or
        // applied to a clone.
        boolean hasBeenDeployed                         =oldVariable.
                getHasBeenBuilt ();
        boolean isUsedByRules                           =oldVariable.
                getTestUseCount ()
         + oldVariable.getProdUseCount () != 0;
        int newLstUpdtNbr                               =newVariable.
                getLstUpdtNbr ();

        // Writes happen only when the caller's lstUpdtNbr equals the stored one; otherwise the
        // else branch reports the stored update timestamp in an OptimisticLockException.
        if (oldVariable != null
         && oldVariable.getLstUpdtNbr () == newLstUpdtNbr) {
            Map updateParams                            =new HashMap ();
            int newFieldLength                          =newVariable.getFieldLength ();
            int oldFieldLength                          =oldVariable.getFieldLength ();
            boolean oldIsNumeric                        =oldVariable.isNumeric ();
            String oldVariableType                      =oldVariable.
                    getVariableType ();

            // A type or length change relocates the field. It is refused when rules use the
            // variable, when it has been deployed, or when it is an RUA variable, checked in that
            // order.
            if (newIsNumeric != oldIsNumeric || newFieldLength != oldFieldLength) {
                if (isUsedByRules)
                    throw new VariableInUseException(
                        new ResourceEntry("rules.ruleAction.ruleService.variable.dataType.txt"));

                else if (hasBeenDeployed)
                    throw new VariableAlreadyDeployedException(
                        new ResourceEntry("rules.ruleAction.ruleService.variable.dataType.txt"));

                else if (isAuthorizationVariable) {
                    // The exception carries the stored acronym, length and type, so the caller can
                    // show the values that stay unchanged.
                    BadOperationException bvox =new BadOperationException (
                        new ResourceEntry("rules.ruleAction.ruleService.cannotChangeRuaTypeOrLength.txt"));
                    bvox.setSegmentAcronym ("RUA");
                    bvox.setFieldLength (oldFieldLength);
                    bvox.setVariableType (oldVariableType);
                    throw bvox;
                }

                upInPlace                               =true;

                // The field's current block, converted from the starting position sent with the
                // variable to a data-area offset, is passed as freeable space. The field can then
                // stay where it is or grow into it, for example from 8 to 16 bytes at offset 16 if
                // bucket 3 is free.
                FreeBucket freeBucket                   =getFreeBucket (newAcronym,
                 newFieldLength,
                 newVariable.getFieldStartingPos ()-getUserSegmentHeaderSize (),
                 oldFieldLength, newBusName, newVariable.getSegmentMultiOrgId());

                if (log.isDebugEnabled())
			log.
                        info (
                         "In saveVariable after freeBucket: fieldLength=" + newFieldLength
                         + " variableType=" + newVariableType
                         + " segmentAcronym=" + newAcronym
                         + freeBucket);

                // The chosen offset becomes a stored starting position again by adding the header
                // size; the same value goes into updateParams.
                newVariable.setFieldStartingPos (freeBucket.
                    getOffsetOfFieldInArea()+getUserSegmentHeaderSize ());
                updateParams.put ("fieldLength", new Integer (newFieldLength));
                updateParams.put (
                 "startingPos",
                 new Integer (freeBucket.getOffsetOfFieldInArea ()+getUserSegmentHeaderSize ()));
                updateParams.put ("variableType", newVariableType);
                // Numeric fields use "RB8.0". Strings use "$CHAR" plus the length and a dot, so
                // length 20 gives "$CHAR20.".
                updateParams.put ("sasFormat", newIsNumeric
                    ? "RB8.0"
                    : ("$CHAR" + newFieldLength + "."));
                updateParams.put ("sasInformat", newIsNumeric
                    ? "RB8.0"
                    : ("$CHAR" + newFieldLength + "."));
                // The field name is rebuilt from the new offset and length, for example
                // "rua_num_00016_008".
                updateParams.put (
                 "fieldName",
                 getUserVarFieldName (newAcronym, newVariable.isNumeric (),
                        freeBucket.getOffsetOfFieldInArea (), newFieldLength));
                updateParams.put ("fieldMetadataVintage", freeBucket.
                    getFieldMetadataVintage ());

                // The segment length is raised before the definition is updated, only when the new
                // field ends past the current data area.
                if (freeBucket.getSegmentLengthMustChange ())
                    updateUserSegmentLength (freeBucket);
            }

            // A rename is refused while rules use the variable; a deployed variable is cloned
            // instead of being updated in place.
            if (!(StringUtil.equalsIgnoreTrailingSpaces (newBusName,
             oldVariable.getFieldBusinessName ())))
                if (isUsedByRules)
                    throw new VariableInUseException(
                        new ResourceEntry("rules.ruleAction.ruleService.variable.name.txt"));
                else {
                    if (hasBeenDeployed)
                        makeNew         =true;
                    else
                        upInPlace       =true;

                    updateParams.put ("fieldBusinessName", newBusName);
                }

            // RUA variables always store "0" and no business unit, so their initial value never
            // marks a change by itself.
            if (isAuthorizationVariable) {
                newVariable.setInitialValue ("0");
                newVariable.setBusinessUnitId (null);
            }
            else
                if (!(StringUtil.equalsIgnoreTrailingSpaces (newInitialValue,
                 oldVariable.getInitialValue ()))) {
                    // An emptied initial value is stored as a single space.
                    if (newInitialValue.length ()==0)
                        newVariable.setInitialValue (" ");

                    if (hasBeenDeployed)
                        makeNew             =true;
                    else
                        upInPlace           =true;

                    updateParams.put (
                     "initial", newVariable.getInitialValue ());
                }

            // Differences only in letter case do not count as a type change.
            if (!StringUtil.equalsIgnoreCase (newVariableType, oldVariableType)) {
                upInPlace                   =true;

                updateParams.put ("variableType", newVariableType);
            }

            if (!StringUtil.equalsIgnoreTrailingSpaces (newDesc,
             oldVariable.getDesc ())) {
                upInPlace                   =true;

                // The description is passed through getSafeFieldDesc with the credit-fraud message
                // bundle before storage.
                MessageResources msgs       =MessageResources.getMessageResources (
                 "com.ralnoro.finserv.application-resources-creditfraud");
                updateParams.put ("desc", getSafeFieldDesc (msgs,newDesc));
            }

            boolean newExposedForReporting              =newVariable.
                    isExposedForReporting ();

            if (newExposedForReporting != oldVariable.isExposedForReporting ()) {
                upInPlace                   =true;

                updateParams.put ("exposeInd",
                 newExposedForReporting ? "1" : "0");
            }

            String newExposedForModeling            =newVariable.
                    getExposedForModeling ();

            // A missing modeling flag, including the text "null", counts as "0".
            if (newExposedForModeling==null || "null".equals(newExposedForModeling))
                newExposedForModeling           ="0";

            if (!newExposedForModeling.equals(oldVariable.getExposedForModeling ())) {
                upInPlace               = true;

                updateParams.put ("exposeModelInd", newExposedForModeling);

                // Turning modeling exposure off is refused while any model splits on this field;
                // the orgName of the first returned row goes into the exception.
                if ("0".equals(newExposedForModeling)) {
                    Map modelParams                     = new HashMap();
                    modelParams.put("field_id", newVariable.getSegmentFieldId());
                    List models                         =_dao.retrieveList ("getSplitVarUsedByModels", modelParams);

                    if (!models.isEmpty()) {
                        Map modelResults                = (Map)models.get(0);

                        String orgName                  = (String)modelResults.get("orgName");

                        throw new ModelingVariableInUseException(orgName, "1");

                    }
                }
            }

            // These identify the row and the version the caller read, and are shared by both write
            // paths.
            updateParams.put ("userName", getUser ());
            updateParams.put ("segmentFieldId", new Integer (newFieldId));
            updateParams.put ("lstUpdtNbr", new Integer (newLstUpdtNbr));

            // Stays 0 when no change was detected, and then nothing is written.
            int updateTypeCode=0;

            Map deactParams                     =new HashMap ();

            try     {
                // makeNew takes precedence over upInPlace when both are set. The clone is created
                // first, and updateRuleFieldAssociations runs with both the old id and the clone's
                // id. Only then is the old row deactivated and its rule associations deleted.
                if (makeNew)  {
                    Map clonedVariable          =(Map)_dao.retrieve (
                     "cloneUserVariableDefinition", updateParams);

                    Long cloneFieldId           =(Long)clonedVariable.get ("ID");

                    updateParams.put ("newFieldId", cloneFieldId);

                    _dao.update ("updateRuleFieldAssociations", updateParams);

                    deactParams.put (
                        "segmentFieldId",
                        new Integer (oldVariable.getSegmentFieldId ()));
                    deactParams.put (
                        "lstUpdtNbr",
                        new Integer (oldVariable.getLstUpdtNbr ()));
                    deactParams.put ("userName", getUser ());
                    deactParams.put ("businessUnitId", newVariable.getBusinessUnitId ());
                    _dao.update ("deactivateVariable", deactParams);

                    _dao.deleteMultiple ("deleteVariableRuleAssociations",
                     deactParams);

                    // The final update must target the clone, so the id and version are replaced
                    // by the clone's ID and LSTUPDT_NBR.
                    updateParams.put ("lstUpdtNbr",
                        clonedVariable.get ("LSTUPDT_NBR"));
                    updateParams.put ("segmentFieldId", cloneFieldId);

                    updateParams.put ("businessUnitId",
                        newVariable.getBusinessUnitId ());

                    updateParams.put ("segmentMultiOrgId",
                        newVariable.getSegmentMultiOrgId ());

                    _dao.update ("updateUserVariableDefinition",
                     updateParams);

                    updateTypeCode              =-2;
                } else if (upInPlace) {
			if (log.isDebugEnabled())
				log.
                        info ("Update in place: " + updateParams);

                    // The in-place update uses the stored business unit (null for RUA) and the
                    // caller's organization.
                    updateParams.put ("businessUnitId", newVariable.getBusinessUnitId ());

                    updateParams.put ("segmentMultiOrgId",
                        newVariable.getSegmentMultiOrgId ());

                    _dao.update ("updateUserVariableDefinition", updateParams);

                    updateTypeCode              =-1;
                }
            } catch (Exception ex)     {
			// Any failure in the writes is wrapped with both parameter maps and the cause;
			// deactParams stays empty unless the clone path reached it.
			UnlikelyUserVariableException uvx =new UnlikelyUserVariableException (
                    new ResourceEntry(
                        "rules.ruleAction.ruleService.saveVariableFailed.fmt.txt",
                        new String[]{deactParams.toString (),
                            updateParams.toString (), ex.toString ()}));
			log.
                    error (uvx);
			ex.printStackTrace ();
			throw uvx;
            }

            return updateTypeCode;
        } else
            throw new OptimisticLockException (
             oldVariable == null
             ? ""
             : oldVariable.getLstUpdtTimestamp ().toString ());
    }

    private String getUserVarFieldName (String segmentAcronym,
     boolean isNumeric, int dataStartingPos, int fieldLength)
    {
        // The name combines the acronym, the kind, the offset and the length, so acronym "RUA",
        // numeric, offset 16 and length 8 give "rua_num_00016_008".
        return segmentAcronym.toLowerCase ().trim ()
         + (isNumeric
            ? "_num_"
            : "_str_") + Z5.format (dataStartingPos) + "_"
         + Z3.format (fieldLength);
    }

    /**
     * Scan through the used user segment fields in the given user segment. Mark all currently-used space as used, except for the block
     * which will be freed (if availableLength is positive). Find the first free bucket that is long enough to use for the new field. If
     * none found, throw VariableTypeNotAvailableException.
     * 
     * The user segment may be extended as long as the total length of all user segments stays within the limit. If it would get longer,
     * throw VariableTypeNotAvailableException.
     * 
     * @param segmentAcronym The segment acronym of the user variable
     * @param fieldLength The number of bytes needed for the new field.
     * @param availableStartingPosition Starting position of block that will be made available
     * @param availableLength How many bytes to free.
     * @param nameForMessage The user-desired name for the new field (only used in diagnostic error messages).
     * @param segmentMultiOrgId The organization of the user segments
     * @return free bucket object containing recommended start byte position, etc.
     */
    private FreeBucket getFreeBucket (String segmentAcronym, int fieldLength,
                        int availableStartingPosition, int availableLength,
                        String nameForMessage, Integer segmentMultiOrgId)
                 throws VariableTypeNotAvailableException, ServiceException
    {
        FreeBucket                      freeBucket                         =new FreeBucket ();

        Map params                              =new HashMap ();

        // The vintage is read with the still-empty params, before the segment keys are added.
        freeBucket.setFieldMetadataVintage ((String)_dao.retrieve (
         "getFieldMetadataVintage", params));

        params.put ("segmentAcronym", segmentAcronym);
        params.put("segmentMultiOrgId",segmentMultiOrgId);

        UserSegment segmentInfo =(UserSegment)_dao.retrieve ("getUserSegment",
                params);
        // The segment's version and id travel back in the FreeBucket for the later segment-length
        // update.
        freeBucket.setSegmentLstUpdtNbr (segmentInfo.getLstUpdtNbr ());
        freeBucket.setSegmentId (segmentInfo.getSegmentId());

        List varList =_dao.retrieveList ("getUsedUserVariables",params);

        if (log.isDebugEnabled())
		log.
                info ("Enter getFreeBucket; varListSize=" + varList.size () + " segmentAcronym=" + segmentAcronym +
                      " fieldLength=" + fieldLength + " availableLength=" + availableLength + "userSegmentHeaderSize="+getUserSegmentHeaderSize());

        // The map covers the largest allowed data area, not the current segment length, so a fit
        // past the current end means the segment must grow. A remainder under 8 bytes is not
        // mapped: 980 bytes give 122 buckets covering 976.
        int dataLengthInBuckets =
                (getMaxUserSegmentLength () - getUserSegmentHeaderSize ()) / 8;

        boolean[] buckets =new boolean[dataLengthInBuckets];

        for (int v =0; v < varList.size (); v++)     {
            // Stored starting positions include the header, so it is subtracted to get a data-area
            // offset.
            Map varInfo =(Map)varList.get (v);
            /* offset within the data area that follows the header */
            int startPos
                    =Integer.parseInt(varInfo.get ("FIELD_STARTING_POS").toString ())-getUserSegmentHeaderSize ();
            // Start and length of each variable are counted in whole 8-byte buckets; a partial
            // bucket counts whole, so a length of 12 takes 2 buckets.
            int startBucket =startPos / 8;
            int lengthInBuckets
             =(Integer
                    .parseInt (varInfo.get ("FIELD_LENGTH").toString ()) + 7) / 8;

            for (int b =startBucket; b < startBucket + lengthInBuckets; b++)
                buckets [b] =true;
        }

        // The old block is cleared after all used fields are marked, so its space counts as free
        // even though the variable still occupies it.
        if (availableLength>0)
        {
            int availableStartBucket =availableStartingPosition / 8;
            int availableLengthInBuckets =(availableLength + 7) / 8;

            for (int b =availableStartBucket; b <
                    availableStartBucket + availableLengthInBuckets; b++)
                buckets [b] =false;
        }

        // Rounds up to whole buckets, so a 12-byte field needs 2.
        int fieldLengthInBuckets =(fieldLength + 7) / 8;

        int bucketNum =0;

// First-fit search for (fieldLength+7)/8 free buckets in a row. Example with map
// [used,free,free,used,free,free,free]: 2 buckets fit at bucket 1 (offset 8), while 3 buckets skip
// the run at 1 and 2 and fit at bucket 4 (offset 32).
zee_oop1:
        for (; bucketNum < buckets.length; bucketNum++)
            if (!buckets [bucketNum]) {
                // If a run starting here would pass the end of the map, no later start can fit
                // either, so bucketNum is pushed past the end to signal failure.
                int bucketLimit    =bucketNum + fieldLengthInBuckets;

                if (bucketLimit>buckets.length)
                {
                    bucketNum       =bucketLimit;
                    break zee_oop1;
                }

                // Walks forward through the run. Reaching bucketLimit means every bucket in it is
                // free, and bucketNum moves back to the run's start. A used bucket ends the walk,
                // and the outer loop resumes just after it.
                bucketNum++;
                while (true) {
                    if (bucketNum >= bucketLimit) {
                        bucketNum      -=fieldLengthInBuckets;
                        break zee_oop1;
                    }
                    if (buckets [bucketNum])
                        break;
                    bucketNum++;
                }
            }

        // The offset is in bytes, while the end uses the exact length: offset 32 with length 12
        // ends at 44, not 48.
        int offsetOfNewFieldInArea =bucketNum * 8;

        int endOfNewFieldInArea =(offsetOfNewFieldInArea + fieldLength);
        
        MessageResources.getMessageResources (
                 "com.ralnoro.finserv.application-resources-creditfraud");
        
        // No run fits, so bucketNum is at or past the end of the map here.
        if (bucketNum >= buckets.length)
            throw new VariableTypeNotAvailableException (
                new ResourceEntry (
                    "rules.segments.bad.length.fmt.txt",
                    new String[]{segmentAcronym, Integer.toString (fieldLength), nameForMessage}));

        int oldAreaLength               =(segmentInfo.getSegmentLength ()-getUserSegmentHeaderSize ());
        int segmentId                   = segmentInfo.getSegmentId();
        // Only the organization's other segments are summed; this segment's current length is left
        // out because its new size replaces it.
        int otherSegmentsTotalLength    = 0;
        
        Map totParams                   = new HashMap();
        totParams.put("segmentMultiOrgId", segmentMultiOrgId);
        List segments                   = _dao.retrieveList ("getUserSegment",totParams);
        
        Iterator it                     = segments.iterator();
        
        while(it.hasNext()) {
            UserSegment seg             = (UserSegment)it.next();
            
            int segId                   = seg.getSegmentId();
            if(segId!=segmentId) otherSegmentsTotalLength += seg.getSegmentLength();
            
        }
        
        // Growth is needed only when the new field ends past the current data area. With a 40-byte
        // area, a field at offset 32 of length 12 ends at 44 and needs a segment size of 44 plus
        // the header.
        if (oldAreaLength<endOfNewFieldInArea) {
            int  newSegmentSize             =  endOfNewFieldInArea + getUserSegmentHeaderSize();

            loadMaxUserSegmentLength();

            if (log.isDebugEnabled())
                log.info("newSegmentSize="+newSegmentSize+" otherSegmentTotallength="+otherSegmentsTotalLength+
                         " totalSegmentsSize="+(newSegmentSize + otherSegmentsTotalLength) + " limit="+MAX_USER_SEGMENTS_TOTAL_LENGTH);

            // With the limit at its initial 30000, other segments totalling 29000 allow a new size
            // of up to 1000.
            if(newSegmentSize + otherSegmentsTotalLength > MAX_USER_SEGMENTS_TOTAL_LENGTH) {
                throw new VariableTypeNotAvailableException (
                new ResourceEntry (
                "rules.segments.too.long.length.fmt.txt",
                new String[]{nameForMessage, Integer.toString (
                            fieldLength), segmentAcronym, Integer.toString(newSegmentSize),
                            Integer.toString(otherSegmentsTotalLength), Integer.toString(MAX_USER_SEGMENTS_TOTAL_LENGTH)}));
            } else {
                freeBucket.setSegmentLengthMustChange(true);

                freeBucket.setDataAreaTotalLength (endOfNewFieldInArea);
            }
        }
        else {

            // No growth is needed, so the data area keeps its current length.
            freeBucket.setDataAreaTotalLength(oldAreaLength) ;
        }

        freeBucket.setOffsetOfFieldInArea (offsetOfNewFieldInArea);
        // The returned map shows the freed block as free and does not yet mark the new field.
        freeBucket.setOccupiedBucketMap (buckets);

        if (log.isDebugEnabled())
		log.
                info ("Exiting getFreeBucket (freeing " + availableStartingPosition + "-" +
                      (availableStartingPosition+availableLength) +
                ", recommending " + freeBucket.getOffsetOfFieldInArea () +
                "-" + endOfNewFieldInArea + ")" + freeBucket);

        return freeBucket;
    }

    @Override
    public synchronized int getUserSegmentHeaderSize() {
    	// Lazy load under the instance lock; because zero stands for "not loaded", a stored header
    	// size of 0 would be fetched again on every call.
    	if (USER_SEGMENT_HEADER_SIZE==0) {
    		USER_SEGMENT_HEADER_SIZE = Integer.parseInt(_dao.retrieve ("getUserSegmentHeaderSize", new HashMap<String,Object>()).toString());
    	}
    	return USER_SEGMENT_HEADER_SIZE;
    }


}
