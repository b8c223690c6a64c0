package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.MaxSegmentCounts;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

/**
 * Provides methods used by the Rules application, among them the
 * methods maintaining segment metadata.
 */

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
    
    private final Log log = LogFactory.getLog(getClass().getName());
    
    /** Wildcard value passed for multi-org and business unit parameters */
    private static final Integer WILDCARD_VALUE = -9999999;

    /**
     * The whole prefix must match, so it is exactly one character; digits and lowercase letters
     * other than r and u pass, and uppercase never does.
     */
    private static final Pattern LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN = Pattern.compile("[a-q,s-t,v-z,0-9]");
    
    /**
    * @param definer Segment definer
    * @see #getSegmentsForTenants(List, boolean, String)
    */
    @Override
    public List getSegmentsForTenants(List<MultiOrgNode> tenantMultiOrgNodes, String definer) throws ServiceException{
        // Passes false, so unoccupied segments are included.
        return getSegmentsForTenants(tenantMultiOrgNodes, false, definer);
    }

    /**
    * 
    * Get segments for the given tenants, and optionally only include
    * those Segments with defined variables.
    * 
    * @param tenantMultiOrgNodes sub-orgs for a tenant
    * @param onlyOccupiedSegments If true, only return occupied segments
    * @param definer Segment definer
    * @return List of segments (UserSegment Object)
    */
    @Override
    public List<UserSegment> getSegmentsForTenants(List<MultiOrgNode> tenantMultiOrgNodes, boolean onlyOccupiedSegments, String definer) throws ServiceException{
        Map params = new HashMap();
        // With no matching segment ids the query is skipped and an empty list returned.
        List <Long> morgs = getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes, definer);
       
        if (morgs.size() > 0) {
            params.put("segmentIds", getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes, definer));
            if (onlyOccupiedSegments) {
                // Only a true flag is added, so the key is present only when filtering is wanted.
                params.put("onlyOccupiedSegments", onlyOccupiedSegments);
             }
            params.put("definer", definer);
            return (List<UserSegment>)_dao.getAll("getUserSegment", params, UserSegment.class);
        }
        return new ArrayList<UserSegment>();     
    }
    
    /**
     * Retrieves a segment based the Segment Id.
     * @param segmentId segment id
     * @param definer Segment definer
     * @return User segment 
     */
     @Override
     public UserSegment getSegment(Integer segmentId, String definer) throws ServiceException, OptimisticLockException{
         UserSegment segment = null;
         Map params = new HashMap();
         params.put("segmentId", segmentId);
         params.put("definer", definer);
         segment = (UserSegment)_dao.get("getUserSegment", params, UserSegment.class);      
         return segment;
    }
    
     /**
     * Retrieves a segment based the Segment Acronym and multi-org ID.
     * If a valid segment is found, it should be unique (within an org) 
     * so we return the 1st element of the list
     * 
     * @param segmentAcronym segment acronym
     * @param segmentMultiOrgId segment multi org id
     * @param definer Segment definer
     * @return User segment
     * @throws SegmentNotAvailableException
     */
    @Override
    public UserSegment getSegment(String segmentAcronym, Integer segmentMultiOrgId, 
                        String definer) throws ServiceException, OptimisticLockException, SegmentNotAvailableException{
        List<UserSegment> segments=null;
        Map params = new HashMap();
        params.put("segmentAcronym", segmentAcronym);
        params.put("definer", definer);
        
        // "RUA" is looked up under the wildcard org value instead of the caller's org.
        if ("RUA".equals(segmentAcronym)) {
            params.put("segmentMultiOrgid", WILDCARD_VALUE);
        } else {
            params.put("segmentMultiOrgId", segmentMultiOrgId);
        }

        // For wildcard acronyms, first check that the tenant has room for another segment
        if ("I##".equals(segmentAcronym) || "V##".equals(segmentAcronym) || "O##".equals(segmentAcronym) ) {
            MultiOrgNode oneMorg[] = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId) };
            MaxSegmentCounts counts = getMaxSegmentCounts(definer);
            int numberSegmentsInUse = getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
            // Capacity is checked before the lookup; a tenant already using the working maximum,
            // e.g. 20 of 20, cannot take another segment.
            if (numberSegmentsInUse>=counts.getWorkingMaxSegments()) {
               throw new SegmentNotAvailableException(new ResourceEntry("rules.ruleAction.ruleService.maxSegmentsExceeded.fmt.txt",
                                new String[] {""+numberSegmentsInUse, _multiOrgService.getMultiOrgNode(segmentMultiOrgId).getLabel(),
                                ""+counts, definer}));
            }
            segments=(List<UserSegment>)_dao.getAll("getUserSegment", params, UserSegment.class);
            if (segments.size() == 1)
              segments.get(0).setSegmentDesc(" ");
            if (log.isDebugEnabled())  log.info("Prior to new segment, using " + numberSegmentsInUse
                              + " segments: " + counts);
        } else if ( ! "all".equals(segmentAcronym))  {
            // For "all" no query runs and segments stays null, so the uniqueness check is skipped
            // and null is returned.
            segments=(List<UserSegment>)_dao.getAll("getUserSegment", params, UserSegment.class);
        }
        UserSegment segment = null;
        if (segments != null) {
            // Zero or several matches both throw ServiceException listing what was found.
            if (segments.size()  != 1) {
                // The segment metadata must hold exactly one match
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.badSegmentMetadata.nameIdError.fmt.txt", 
                                        new String[] {segmentAcronym, ""+segmentMultiOrgId, StringUtils.toString(segments,"\n"),definer}));
            }
            segment = (UserSegment)segments.get(0);
        }
        if (log.isDebugEnabled())  log.info("getUserSegment(" + segmentAcronym + "," + segmentMultiOrgId
                       + ")=" + segment);
        return segment;  // Null when the acronym is "all"
    }
        

    /**
     * Retrieve the selected Segment Template
     * @param segmentAcronym 
     * @param definer Segment definer
     * @return User segment 
     */
    public UserSegment getSegmentTemplate(String segmentAcronym, String definer) throws ServiceException, OptimisticLockException{
        UserSegment segment =null;
        Map params = new HashMap();
        params.put("segmentAcronym", segmentAcronym);
        params.put("onlyTemplates", "true");
        params.put("definer",definer);
        // "all" returns null without querying.
        if(!"all".equals(segmentAcronym)){
            segment = (UserSegment)_dao.get("getUserSegment", params, UserSegment.class);        
        }
        return segment;
    }

    /**
    * Delete a segment, but only if it has no variables associated to it.  
    * If it does have variables, throw SegmentNotAvailableException
    * 
    * @param segmentId Segment ID
    * @param lstUpdtNbr Last update number
    * @param definer Segment definer
    * @exception SegmentNotAvailableException
    */
    @Override
    public void deleteSegment(String segmentId, String lstUpdtNbr,String definer) throws SegmentNotAvailableException, OptimisticLockException, ServiceException {
        if (log.isDebugEnabled()) { log.info( "entering deleteSegment: " + segmentId + " " + lstUpdtNbr); }
        MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        UserSegment segment = null;
        // segmentId must parse as an int, else NumberFormatException is thrown before any check.
        segment = getSegment(Integer.valueOf(Integer.parseInt(segmentId)),definer);          

        // No deleting segments of another business unit
        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        if (log.isDebugEnabled()) {log.info("workingBu=" + businessUnit + " segBu=" + segment.getSegmentBusinessUnitId() );}
        Long segBu = segment.getSegmentBusinessUnitId();
        Long workBu = businessUnit.getBuId();
        // Segments without a business unit skip the ownership check.
        if (segBu != null) {
            // If they don't match and the working BU is not wild, or the wild BU does not cover the segment's BU, no deletion
            if (workBu != null && (! (workBu.equals(AuthorizationFilter.WILD_BU_ID) ||  workBu.equals(segBu) )
                 || workBu.equals(AuthorizationFilter.WILD_BU_ID) && ! _authorizationManager.getBusinessUnitIds().contains(segBu)))
            {
                // A specific working business unit must equal the segment's; the wild business
                // unit may act only on segments whose unit is in getBusinessUnitIds; a null
                // working unit passes.
                throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.foreign.business.unit.fmt.txt",
                            new String[] {segment.getSegmentAcronym(), segment.getSegmentBusinessUnitName(), businessUnit.getBuName()}));
            }
        }
        // Optimistic lock: the caller's lstUpdtNbr must equal the stored one, else the changed
        // segment error is thrown. A template segment passes but nothing is deleted and no error
        // is raised.
        if (segment != null && segment.getLstUpdtNbr() == Integer.parseInt(lstUpdtNbr)) {
            if (log.isDebugEnabled()) { log.info("segment to delete: " + segment);}
            if (!segment.isSegmentTemplate()){
                Map params = new HashMap();

                params.put("segmentId", segmentId);
                params.put("businessUnitId", WILDCARD_VALUE);
                params.put("segmentMultiOrgId", segment.getSegmentMultiOrgId());
                params.put("definer", definer);
                // Variables are counted across all business units through the wildcard, so a
                // variable in any unit blocks the delete.
                List<UserVariable> variables = (List<UserVariable>)_dao.getAll("getPerishableVariable", params, UserVariable.class);
                
                if (variables.size() == 0) {  // OK to delete
                    // Key associations are removed before the logical delete of the segment row.
                    params.clear();
                    params.put("segmentId", segment.getSegmentId());
                    params.put("lstUpdtUser", getUser());
                    _dao.updateMultiple("deleteUserVariableSegmentKeyAssociations", params);
                    
                    Map deleteParams = new HashMap();
                    deleteParams.put("segmentId", segmentId);
                    deleteParams.put("lstUpdtNbr", lstUpdtNbr);
                    deleteParams.put("userName", getUser());
    
                    // The delete also carries lstUpdtNbr; any row count other than exactly 1 is
                    // reported as a changed segment.
                    Integer updateCount = (Integer) _dao.updateMultiple("logicallyDeleteSegment", deleteParams);
                    if (updateCount.intValue() != 1) {
                        throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.no.delete.changed.segment.txt"));
                    }                                                           
                } else {
                    throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.no.delete.segment.with.vars.fmt.txt",
                            new String[] {""+ variables.size()}));
                }
            }
        } else {
            throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.no.delete.changed.segment.txt"));
        }
    }
       
    
    /**
     * Update a segment (including user segment description)
     *
    * @param newSegment  
    * @param definer Segment definer
     */
    @Override
    public void saveSegment(UserSegment newSegment, String definer) throws SegmentNotAvailableException, ServiceException{
        // Skips the business unit match, and the returned segment, possibly a clone, is discarded.
        saveSegment( newSegment, false, definer);
    }


    /** 
    * 
    * @see #saveSegment(UserSegment, String)
    * @param definer Segment definer
    */
    @Override
    public UserSegment saveSegment(UserSegment newSegment, boolean requireBusinessUnitMatch, String definer) throws SegmentNotAvailableException, ServiceException {
        if (log.isDebugEnabled()) {log.info("entering saveSegment: " + newSegment );}
        Map params = new HashMap();
        String newSegmentId = Integer.toString(newSegment.getSegmentId());

        //Test new segment for new prefix and any existing variables assigned to that segment
        
        params.put("segmentId", newSegmentId);
        params.put("businessUnitId", WILDCARD_VALUE);
        params.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());
        params.put("definer", definer);
        
        // The variable count decides below whether prefix and keys may change and whether the
        // segment is updated in place or cloned.
        List<UserVariable> variables = (List<UserVariable>)_dao.getAll("getPerishableVariable", params, UserVariable.class );

        String newPrefix = newSegment.getSegmentPrefixChar();
        String newAcronym = newSegment.getSegmentAcronym();
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        if (!LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN.matcher(newPrefix).matches()) {
            throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.bad.prefix.fmt.txt",
                            new String[] { newSegment.getSegmentAcronym(), newPrefix, definer}));
        }
        
        String fieldMetadataVintage = (String) _dao.get("getFieldMetadataVintage", null, String.class);
        // The segment metadata vintage is stamped on newSegment and later passed to the clone
        // update.
        newSegment.setSegmentMetadataVintage( (String) _dao.get("getSegmentMetadataVintage", null, String.class));

        
        // Be sure new prefix is not used by another segment
        UserSegment oldSegment = null;
        int newId = newSegment.getSegmentId();
        String duplicateSegmentAcronym = "";
        Map allSegParams = new HashMap();
        allSegParams.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());
        allSegParams.put("definer", definer);

        List<UserSegment> allUserSegments = (List<UserSegment>)_dao.getAll("getUserSegment", allSegParams, UserSegment.class);

        // One pass finds both the stored copy of this segment and any other segment in the tenant
        // with the same prefix; with several such segments the last one is reported.
        for (Iterator it = allUserSegments.iterator(); it.hasNext();) {
            UserSegment seg = (UserSegment)it.next();
            int segId = seg.getSegmentId();
            if (segId == newId) { oldSegment = seg; }
            if (seg.getSegmentPrefixChar().equals(newPrefix) && segId != newId) {
                duplicateSegmentAcronym = seg.getSegmentAcronym();
            }
        }
        if (!StringUtil.isEmptyIgnoreSpace(duplicateSegmentAcronym)) {
            throw new SegmentNotAvailableException(new ResourceEntry( "rules.segments.duplicate.prefix.fmt.txt",
                            new String[] { newAcronym, newPrefix,
                            duplicateSegmentAcronym, definer }));
        }

        // If segment is missing, or has been modified by someone else
        if ( ! (oldSegment != null && oldSegment.getLstUpdtNbr() == newSegment.getLstUpdtNbr())) {
            // Optimistic lock: a missing segment or a lstUpdtNbr differing from the stored one
            // rejects the save.
            throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.updated.elsewhere.fmt.txt",
                                new String[] {newAcronym, newPrefix, duplicateSegmentAcronym, definer} ));
        } else {

            // validate BU
            if (requireBusinessUnitMatch && !"I".equals(definer) && !"O".equals(definer) ) {
                // The business unit check runs only when requested and the definer is neither "I"
                // nor "O"; the rule is the same as in deleteSegment.
                BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
                Long workBuId=businessUnit.getBuId();
                Long oldBuId = oldSegment.getSegmentBusinessUnitId() ;
                if (oldBuId != null && workBuId != null && (! (workBuId.equals(AuthorizationFilter.WILD_BU_ID) || oldBuId.equals(workBuId))
                     || (workBuId.equals(AuthorizationFilter.WILD_BU_ID) && ! _authorizationManager.getBusinessUnitIds().contains(oldBuId))))
                {
                    throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.foreign.business.unit.fmt.txt",
                                                                new String[] {oldSegment.getSegmentAcronym(), oldSegment.getSegmentBusinessUnitName(),
                                                                 businessUnit.getBuName()}));
                }
            }

            // Descriptions longer than 250 characters are rejected; exactly 250 is allowed.
            if (newSegment.getSegmentDesc().length() > 250) {
                throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.desc.too.long.fmt.txt",                                     
                        new String[] {definer, newAcronym, Integer.toString(250)}));
            }
            
            String newKeyIdsStr = null;
            String oldKeyIdsStr = null;

           if (!"I".equals(definer) && !"O".equals(definer)) {
                List<Integer> newKeyIds = newSegment.getSegmentKeyFieldIds();
                // At most 10 key fields; 11 or more are rejected.
                if (newKeyIds.size() > 10) {
                    throw new SegmentNotAvailableException(new ResourceEntry(
                                                "rules.segments.too.many.keys.fmt.txt",
                                                new String[] { "10", ""+newKeyIds.size()}));
                }
                List keyFields = getKeyFields(); 

                // Every key id must equal the value of one of getKeyFields, compared as strings;
                // an id of 0 shows as blank in the error.
                for (Integer newKeyId : newKeyIds) {
                    String newKeyIdStr = newKeyId.toString();  
                    boolean keyFound=false;
                    for (Iterator it = keyFields.iterator(); it.hasNext() && !keyFound;) {
                        LabelValueBean lvb = (LabelValueBean) it.next();
                          if (lvb.getValue().equals(newKeyIdStr)) {
                             keyFound=true;
                             break;
                          }
                     }
                     if (!keyFound) {
                           throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.bad.key.fmt.txt",
                                                            new String[] {newAcronym, newKeyId.intValue() == 0?"":""+newKeyId}));
                     }
                }

                // Make sure ANY keys are in transactions
                if (!"I".equals(definer) && !"O".equals(definer)) { // I and O segments are always cloned
                    Map<String, Object> tranKeyParams = new HashMap<String, Object>();
                    tranKeyParams.put("count",newKeyIds.size());
                    tranKeyParams.put("fieldIds",newKeyIds); 
                    // Do keys exist in incoming transactions ?
                    Integer tranCount = (Integer) _dao.get("getTransactionCountForKeys", tranKeyParams, Integer.class);
                    // A null or zero count of transactions holding the selected keys rejects the
                    // save.
                    if ( tranCount == null || tranCount.intValue() == 0) {
                        throw new SegmentNotAvailableException( new ResourceEntry("rules.segments.no.transactions.have.selected.keys.txt") );
                    } else {
                        if (log.isDebugEnabled()) log.info(  "tranCount: " + tranCount + " newKeyIds: " + newKeyIds);
                    }
                    // Both key lists are joined with single spaces and compared as strings, e.g.
                    // keys [3, 7] give "3 7"; order counts, so [7, 3] is a change.
                    oldKeyIdsStr = oldSegment.getSegmentKeyFieldIds(" ");
                    newKeyIdsStr = StringUtils.join(newKeyIds, " ");                                
                }
            }

            if (log.isDebugEnabled()) log.info( variables.size() + " variables in segment "+ newSegmentId
                    + "\n" + StringUtils.toString(variables, "\n") );

            String oldPrefix = oldSegment.getSegmentPrefixChar();
            // Once a segment holds variables, its prefix may not change, and for definers other
            // than "I" and "O" neither may its key list.
            if (variables.size() > 0 ) {
                if (!newPrefix.equals(oldPrefix)) {
                    throw new SegmentNotAvailableException( new ResourceEntry("rules.segments.no.change.prefix.fmt.txt",
                                new String[] { newAcronym, newPrefix,oldSegment.getSegmentPrefixChar(),
                                Integer.toString(variables.size()), definer}));
                } else if (!"I".equals(definer) && !"O".equals(definer) && !newKeyIdsStr.equals(oldKeyIdsStr)) {
                    throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.no.change.key.fmt.txt",
                                                new String[] { newAcronym, newKeyIdsStr, oldKeyIdsStr,
                                                        Integer.toString(variables.size())}));
                }
            }

            // For the "I" and "O" definers newKeyIdsStr stays null, so needClone stays true and
            // every empty segment of theirs is cloned.
            boolean needClone = true;
            if (!"I".equals(definer) && !"O".equals(definer)) {
                needClone = ! newKeyIdsStr.equals(oldKeyIdsStr);
            }

            try {
                // Occupied segments are updated in place; empty ones are cloned when their keys change
                if (variables.size() > 0) {
                    // Occupied segments are always updated in place, whatever needClone says.
                    _dao.update("updateOccupiedUserSegment", newSegment);
                } else if (needClone) {
                    Map<String, Object> newClonedSegment = new HashMap();
                    // The clone source is looked up by the old id and old lstUpdtNbr, so it
                    // matches only the version the caller edited.
                    newClonedSegment.put("segment_id", new Integer(newSegment.getSegmentId()));  //OLD ID from PK
                    newClonedSegment.put("segment_lstUpdtNbr", new Integer(newSegment.getLstUpdtNbr()));  //OLD lstUpdt#
                    newClonedSegment = (Map<String, Object>) _dao.get("getUserSegmentforCloning", newClonedSegment, ITypeLiteral.MAP_SO.refClass());
                    newClonedSegment.put("SEGMENT_PREFIX_CHAR", newSegment.getSegmentPrefixChar());
                    newClonedSegment.put("SEGMENT_DESC", newSegment.getSegmentDesc());
                    newClonedSegment.put("BUSINESS_UNIT_ID", newSegment.getSegmentBusinessUnitId());
                    newClonedSegment.put("TENANT_MULTI_ORG_ID", newSegment.getSegmentMultiOrgId());
                    newClonedSegment.put("CREATE_USER" ,getUser());
                    newClonedSegment.put("LSTUPDT_USER" ,getUser());
                    newClonedSegment.put("SEGMENT_RULE_ACCESSIBLE_IND" , '1');
                    newClonedSegment.put("maxUserSegments" ,getMaxSegmentCounts(definer).getWorkingMaxSegments());

                    // createClonedUserSegment puts the new key "id" into this map; the update, key
                    // association and read-back steps below all rely on it.
                    _dao.create("createClonedUserSegment", newClonedSegment); // Populates the map with the new id
                    log.info("newClonedSegment: " + newClonedSegment + " " + newSegment);

                    params.clear();
                    params.put("maxUserSegments",getMaxSegmentCounts(definer).getWorkingMaxSegments());
                    params.put("newSegmentId",newClonedSegment.get("id"));
                    params.put("oldSegmentId",new Integer(newSegment.getSegmentId()));
                    params.put("oldLstUpdtNbr",new Integer(newSegment.getLstUpdtNbr()));
                    params.put("oldSegmentAcronym",oldSegment.getSegmentAcronym());
                    params.put("segmentMetadataVintage",newSegment.getSegmentMetadataVintage());
                    params.put("segmentMultiOrgId",newSegment.getSegmentMultiOrgId());
                    params.put("definer",definer);

                    // A template segment must yield exactly 1 updated row and any other segment
                    // exactly 2; any other count aborts with SegmentNotAvailableException.
                    int updateCount = (Integer) _dao.updateMultiple("updateClonedEmptyUserSegments",params);

                    int expected = (oldSegment.isSegmentTemplate()? 1 : 2);
                    if  (updateCount != expected) {
                        throw new SegmentNotAvailableException(new ResourceEntry(
                          "rules.segments.update.count.not.match.fmt.txt",
                            new String [] { "" + updateCount, "" + expected,definer}));
                       }

                    // Move the key associations from the old segment to the clone
                    if (!"I".equals(definer) && !"O".equals(definer)) {
                        params.clear();
                       params.put("segmentId",new Integer(newSegment.getSegmentId()));
                       params.put("lstUpdtUser",getUser());
                       // Key associations are removed from the old segment id, then rebuilt on the
                       // clone id from newSegment's sort order.
                       _dao.updateMultiple("deleteUserVariableSegmentKeyAssociations",params);
 

                       params.clear();
                       params.put("segmentId", newClonedSegment.get("id"));
                       params.put("segmentKeySortOrder", newSegment.getSegmentKeySortOrder());
                       params.put("createUser",getUser());

                       _dao.updateMultiple("insertUserVariableSegmentKeyAssociations", params);
                    }
                                            
                    // Now get the clone as a new segment
                    UserSegment clonedSegment = null;
                    clonedSegment = getSegment(
                                        Integer.valueOf(Integer.parseInt("" + newClonedSegment.get("id"))), definer);
                    // A clone that is null or whose acronym is "BAD" is reported as exceeding the
                    // tenant's segment limit, with the current count and limits.
                    if (clonedSegment == null || "BAD".equals(clonedSegment.getSegmentAcronym()) ) {
                        // The clone could not be created or read back
                        throw new SegmentNotAvailableException( new ResourceEntry("rules.segments.max.segments.exceeded.fmt.txt",
                                    new String[] { getSegmentsForTenants(Arrays.asList(new MultiOrgNode [] { _multiOrgService.getMultiOrgNode(newSegment.getSegmentMultiOrgId()) }), definer).size() +"",
                                    _multiOrgService.getMultiOrgNode(newSegment.getSegmentMultiOrgId()).getLabel(), getMaxSegmentCounts(definer)+"",definer}));
                    }
                    // The returned segment is the clone, with a new id, so callers must use the
                    // return value instead of the object they passed in.
                    newSegment = clonedSegment;
                } else {
                    // An empty segment whose keys did not change is updated in place without
                    // cloning.
                    _dao.update("updateEmptyUserSegment", newSegment);
                }
                return newSegment;                
            } catch (SegmentNotAvailableException sna) {
                // Rethrown unchanged so its specific message is not replaced by the generic update
                // failure.
                throw sna;
            } catch (Exception ex) {
                 String msg =msgs.getMessage("rules.segments.update.failed.fmt.txt", newSegment, ex,definer);
                 log.error(msg);
                 ex.printStackTrace();
                 // Any other exception becomes SegmentNotAvailableException carrying the segment
                 // and the exception message.
                 throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.update.failed.fmt.txt", 
                        new String[]{newSegment.toString(), ex.getMessage(),definer}));
            }
        }
    }  
    

}
