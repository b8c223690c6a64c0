/*
 * Serves the rules screens by turning caller choices into parameter maps for named DAO queries
 * about field definitions, segment variables, variable rules and key variables, then reshaping the
 * rows that come back. getSegmentUseInfo chooses multi-org nodes by business unit, runs a
 * use-count query and folds each row into per-multi-org or system totals through addToValue and
 * getZeroForNull. getVariables and getVariable fetch system or user variables and then, at full
 * depth, attach components through attachComponentsToVariables. That method builds a
 * segment-to-component index from the SAS editor selector maps and the repository component list.
 * String helpers, a build version cached in a static field and a CSV row count complete the class.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.MaxUserSegmentCounts;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentKeys;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.Segment;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{
    /**
     * Read only by attachComponentsToVariables, which asks it for the full component list, so it
     * must be set before any full-depth variable lookup.
     */
    private RuleRepositoryService _ruleRepositoryService;
    private final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Put into businessUnitId or segmentMultiOrgId in place of a real ID when a query should not
     * narrow by that value, as for RUA variables or when no single business unit was chosen.
     */
    private static final Integer WILDCARD_VALUE = Integer.valueOf(-9999999);
    public static String CVS_BUILD_INFO = null; // this is set the first time it is retrieved and then it is not set again
    
    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public List getDefinedFields(List excludedPrefixes, boolean includeOnlyOseAge) throws ServiceException
    {
        // Every getDefinedFields overload runs the same "getFieldDefinitions" query and differs
        // only in the filter key it puts in the map. The includeOnlyOseAge key is added only when
        // the flag is true, so false leaves the key absent rather than set to "0".
        Map params = new HashMap();
        params.put("excludedPrefixes", excludedPrefixes);
        if (includeOnlyOseAge)
        {
            params.put("includeOnlyOseAge", "1");
        }
        return _dao.retrieveList("getFieldDefinitions", params);
    }

    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public List getDefinedFields(String[] prefixes) throws ServiceException
    {
        Map params = new HashMap();
        // Arrays.asList gives a fixed-size list view of the array, so the query receives a List; a
        // null array throws here.
        params.put("prefixes", Arrays.asList(prefixes));
        return _dao.retrieveList("getFieldDefinitions", params);
    }

    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public List getDefinedFields(Integer segmentFieldId) throws ServiceException
    {
        Map params = new HashMap();
        params.put("segmentFieldId", segmentFieldId);
        return _dao.retrieveList("getFieldDefinitions", params);
    }

    @Override
    public List getDefinedFields(List segmentFieldIds) throws ServiceException
    {
        Map params = new HashMap();
        params.put("segmentFieldIds", segmentFieldIds);
        return _dao.retrieveList("getFieldDefinitions", params);
    }
    
    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public List<Map<String, String>> getDefinedFields(Set<String> fieldNames) throws ServiceException
    {
        Map params = new HashMap();
        // The set is copied into an ArrayList so the query receives a list in the set's iteration
        // order.
        params.put("fieldNames", new ArrayList(fieldNames));
        return _dao.retrieveList("getFieldDefinitions", params);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getFieldDefinitionById(java.util.List)
     */
    @Override
    public List getFieldDefinitionById(List fieldIds)
    {
        // A null or empty ID list returns a new empty list without touching the DAO, so callers
        // always get a list back.
        if ((fieldIds == null) || (fieldIds.size() == 0))
        {
            return new ArrayList();
        }
        else
        {
            Map params = new HashMap();
            params.put("fieldIds", fieldIds);
            List ruleItems = _dao.retrieveList("getFieldDefinitionsForId", params);
            return ruleItems;
        }
    }
    
    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public Map getSegmentUseInfo(BusinessUnitItem businessUnit) throws ServiceException
    {
        List<MultiOrgNode> buNodes;
        
        // First, if they have request a specific BU, then it must be a working one and they must have access to it.
        // Otherwise it must be the wild one.
        if ((businessUnit != null) && (!AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())))
        {
            // A named, non-wild business unit uses the working-BU filter; a null or wild business
            // unit uses the wild filter.
            buNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
        }
        else
        {
            buNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WILD_BU_USER_FILTER);
        }
        
        /* Keep only the usable tenant nodes.  Throw an exception if nothing is left
         */
        List<MultiOrgNode> usableTenantNodes = getUsableTenantNodes(buNodes);
        // Both the raw node list and the list reduced by getUsableTenantNodes are checked, so
        // emptiness at either stage ends in a ServiceException naming the user, plus the business
        // unit name when one was given.
        if ((buNodes == null) || (buNodes.size() == 0) || (usableTenantNodes == null) || (usableTenantNodes.size() == 0))
        {
            if (businessUnit == null)
            {
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.noAccessToAnyMultiOrgs.fmt.txt", new String[] { _authorizationManager.getUsername() } ));
            }
            else
            {
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.noAccessToBuMultiOrgs.fmt.txt", new String[] { _authorizationManager.getUsername(), businessUnit.getBuName() } ));
            }
        }
        
        // Just retrieve the items for the requested BU.
        Map params = new HashMap();
        // The usable tenant nodes limit the counts to those multi orgs, while the business unit
        // IDs below limit them by BU.
        params.put("segmentMultiOrgs", usableTenantNodes);
        if ((businessUnit != null) && (businessUnit.getBuId() != AuthorizationFilter.WILD_BU_ID))
        {
            // just use the working one they are dealing with
            params.put("businessUnitIds", Arrays.asList(new Long[] { businessUnit.getBuId() }));
        }
        else
        {
            // Use all BUs that they have access to. Note - The working BU may not be among this list.  In other
            //  words, they could be dealing with the wild BU when this query returns counts.
            params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
        }

        // Each row is a map with the SEGMENT_DESC, SEGMENT_ACRONYM, SEGMENT_ID_VERSION,
        // MULTI_ORG_ID, USED_VARIABLE_COUNT and DEFINED_VARIABLE_COUNT columns read below.
        List segmentVariableUseCounts = _dao.retrieveList("getSegmentVariableUseCounts", params);
        if (log.isDebugEnabled()) { log.info("segmentVariableUseCounts:\n" + StringUtils.toString(segmentVariableUseCounts, "\n")); }
        
        // The result mixes key types: Integer multi-org IDs map to per-org count maps, while
        // String keys hold the system totals and the two row lists, so callers must tell entries
        // apart by key.
        Map multiOrgSegmentUseInfoMap = new HashMap();
        List systemVarSegmentList = new ArrayList();
        List userVarSegmentList = new ArrayList();
        
        for (int i = 0; i < segmentVariableUseCounts.size(); i++)
        {
            Map row = (Map)segmentVariableUseCounts.get(i);
            // The description is rewritten in place, so the rows returned in the lists carry the
            // JavaScript-safe text.
            row.put("SEGMENT_DESC", StringUtils.getJavascriptSafeString((String)row.get("SEGMENT_DESC")));
            String acronym = ((String)row.get("SEGMENT_ACRONYM")).trim();
            // A row counts as a user variable segment when SEGMENT_ID_VERSION starts with "10",
            // and as an RUA segment when the trimmed acronym starts with "RUA".
            boolean isUserVarSegment = ((String)row.get("SEGMENT_ID_VERSION")).startsWith("10");
            boolean isRUASegment = acronym.startsWith("RUA");
            // RUA and user variable segments are counted per multi org, system variable segments in total
            if (isUserVarSegment || isRUASegment)
            {
                Integer multiOrgId = (Integer)row.get("MULTI_ORG_ID");
                // With no multi org, a non-RUA user row is dropped entirely, being neither counted
                // nor listed, while an RUA row is filed under the key -1.
                if (multiOrgId == null)
                {
                    if (! isRUASegment)
                    {
                        // non-RUA user segments should should have a multi org
                        continue;
                    }
                    // we need an ID to place RUAs in segment use info map
                    multiOrgId = new Integer(-1);
                }
                
                Map segmentUseInfo = (Map)multiOrgSegmentUseInfoMap.get(multiOrgId);
                if (segmentUseInfo == null)
                {
                    segmentUseInfo = new HashMap();
                    multiOrgSegmentUseInfoMap.put(multiOrgId, segmentUseInfo);
                }
                
                // Counts are kept per acronym: a row with acronym ABC, used 3 and defined 5 under
                // multi org 7 adds 3 to usedABCVariableCount and 5 to definedABCVariableCount in
                // org 7's map. A second ABC row for org 7 with 2 and 4 brings them to 5 and 9.
                addToValue(segmentUseInfo, "used" + acronym + "VariableCount", row, "USED_VARIABLE_COUNT");
                addToValue(segmentUseInfo, "defined" + acronym + "VariableCount", row, "DEFINED_VARIABLE_COUNT");
                if (isUserVarSegment)
                {
                    // We aggregate all user variable segments
                    addToValue(segmentUseInfo, "usedUserVariableCount", row, "USED_VARIABLE_COUNT");
                    addToValue(segmentUseInfo, "definedUserVariableCount", row, "DEFINED_VARIABLE_COUNT");
                }
                
                // RUA rows and user rows both go into the user list, in query order.
                userVarSegmentList.add(row);
            }
            else
            {
                // System rows are summed straight into the top-level map, across all multi orgs,
                // rather than into a per-org map.
                addToValue(multiOrgSegmentUseInfoMap, "usedSystemVariableCount", row, "USED_VARIABLE_COUNT");
                addToValue(multiOrgSegmentUseInfoMap, "definedSystemVariableCount", row, "DEFINED_VARIABLE_COUNT");
                
                systemVarSegmentList.add(row);
            }
        }
        
        if (log.isDebugEnabled()) { log.info("multiOrgSegmentUseInfoMap:\n" + StringUtils.toString(multiOrgSegmentUseInfoMap, "\n")); }
        
        multiOrgSegmentUseInfoMap.put("systemVarSegmentList", systemVarSegmentList);
        if (log.isDebugEnabled()) { log.info("systemVarSegmentList:\n" + StringUtils.join(systemVarSegmentList, "\n")); }
        
        multiOrgSegmentUseInfoMap.put("userVarSegmentList", userVarSegmentList);
        if (log.isDebugEnabled()) { log.info("userVarSegmentList:\n" + StringUtils.join(userVarSegmentList, "\n")); }
        
        return multiOrgSegmentUseInfoMap;
    }

    @Override
    public MaxUserSegmentCounts getMaxUserSegmentCounts() throws ServiceException
    {
    	MaxUserSegmentCounts counts = new MaxUserSegmentCounts();
    	// The default -1 marks a missing property. When the override is set, max_user_segments is
    	// never read and stays unset on the result. When neither property is set, both stay unset.
    	// A property that really holds -1 cannot be told apart from a missing one.
    	long prop = getNumericProperty("max_user_segments_override", -1);
    	if (prop != -1)
    	{
    		counts.setMaxUserSegmentsOverrideProperty(prop);
    	}
    	else
    	{
    		prop = getNumericProperty("max_user_segments", -1);
    		if (prop != -1)
    		{
    			counts.setMaxUserSegmentsProperty(prop);
    		}
    	}
    	return counts;
    }
    
    private void addToValue(Map targetMap, String targetName, Map sourceMap, String sourceName)
    {
        // Missing keys on either side count as zero, and the sum is written back under targetName;
        // for example, a target of 4 and a missing source store 4. Both values must be Integer, or
        // the cast fails.
        Integer targetValue = getZeroForNull(targetMap.get(targetName));
        Integer sourceValue = getZeroForNull(sourceMap.get(sourceName));
        targetMap.put(targetName, new Integer(sourceValue.intValue() + targetValue.intValue()));
    }
    
    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public List getVariables(String definer, String activity, String segment, Integer multiOrgId, String depth, BusinessUnitItem businessUnit) throws ServiceException
    {
        if (log.isDebugEnabled()) { log.info("getVariables: definer=" + definer + " activity=" + activity + " segment=" + segment + " multiOrgId=" + multiOrgId + " depth=" + depth + " businessUnit=" + businessUnit); }

        Map params = new HashMap();
        List variables = null;
        // Set first for every request; RUA user requests overwrite it below with the wildcard.
        params.put("segmentMultiOrgId", multiOrgId);
        
        // A user request for all segments leaves out the RUA segment; a system request for all
        // segments gets no such exclusion.
        if ("all".equals(segment) && "user".equals(definer))
        {
            // don't include user variables in the RUA segment
            params.put("excludeSegment", "RUA");
        }
        
        if (!"all".equals(segment))
        {
            // Any value other than "all" is matched by upper-cased acronym, so segment must not be
            // null here.
            params.put("segment_acronym", segment.toUpperCase());
        }
        if ("used".equals(activity))
        {
            // Only the value "used" adds the referenced-or-deployed filter; any other activity
            // value leaves the variables unfiltered by use.
            params.put("ruleReferencedOrEverDeployed", "1");
        }
        
        long startTime = new Date().getTime();

        if ("user".equals(definer))
        {
            // RUAs are not restricted by BU or multi org
            if ("RUA".equals(segment))
            {
                params.put("businessUnitId", WILDCARD_VALUE);
                params.put("segmentMultiOrgId", WILDCARD_VALUE);
            }
            else
            {
                // set the BU to filter by if they selected one.  Otherwise just allow ones for all the BUs they have access to
                if (businessUnit != null)
                {
                    // A chosen business unit is passed through as given; with none, the wildcard
                    // plus the user's accessible BU IDs let the query allow any of them.
                    params.put("businessUnitId", businessUnit.getBuId());
                }
                else
                {
                    params.put("businessUnitId", WILDCARD_VALUE);
                    params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
                }
            }
            
            variables = _dao.retrieveList("getPerishableVariable", params);
        }
        else if ("system".equals(definer))
        {
            variables = _dao.retrieveList("getSystemVariable", params);
        }
        else
        {
            // An unknown definer throws before any query runs, and the message carries all four
            // arguments.
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedDfiner.fmt.txt", new String[] {definer, activity, segment, depth }));
        }

        // Only depth "full" attaches components, and depth must not be null.
        if (depth.equals("full"))
        {
            attachComponentsToVariables(variables);
        }

        if (log.isDebugEnabled()) { log.info("Request for " + definer + " activity=" + activity + " segment=" + segment + " depth=" + depth + " returned " + variables.size() + " rows and took " + (new Date().getTime() - startTime) + " milliseconds"); }

        return variables;
    }
    
    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public Collection<RuleItemListEntry> getWeakDependenciesForRule(RuleItem rule) throws ServiceException
    {
        Map params = new HashMap();
        List variableIds = rule.getUsedVariableIds();
        // only filter by the used variables if there are any
        if (! ((variableIds == null) || variableIds.isEmpty()))
        {
            params.put("variableIds", variableIds);
        }

        // rule.getWorkflow() must not be null.
        params.put("workflowOrder", rule.getWorkflow().getLookThruOrder());
        
        List<RuleItemListEntry> allSetters = _dao.retrieveList("getVariableSetters", params);
        
        /*
         * The same rule may show up more than once - once for each version of itself that sets one or
         *  more used variables.  Keep one entry per base rule.
         */
        
        Map<Integer, RuleItemListEntry> setters = new LinkedHashMap<Integer, RuleItemListEntry>();
        for (RuleItemListEntry nextSetter : allSetters)
        {
            // don't allow rules of the same base rule ID to be considered weak dependencies
            if ((rule.getBaseRuleId() != null) && (rule.getBaseRuleId().intValue() == nextSetter.getBaseRuleId().intValue()))
            {
                continue;
            }
            
            RuleItemListEntry existingSetter = setters.get(nextSetter.getBaseRuleId());
            // The first row seen for a base rule is kept. Later rows of the same version append
            // their keywords, and rows of another version are ignored. For example, (base 12, v2,
            // "A"), (12, v2, "B"), (12, v1, "C") give one entry, v2, with keywords "A, B".
            if (existingSetter == null)
            {
                setters.put(nextSetter.getBaseRuleId(), nextSetter);
            }
            else if (existingSetter.getVersion() == nextSetter.getVersion())
            {
                // list additional used variables for the same rule version
                existingSetter.setKeywords(existingSetter.getKeywords().trim() + ", " + nextSetter.getKeywords().trim());
            }
        }
        
        if (log.isDebugEnabled()) { log.info("Weak dependencies for " + params + ": " + StringUtils.toString(allSetters, "\r\n")); }
        
        // The returned collection is the map's live values view.
        return setters.values();
    }

    private void attachComponentsToVariable(ListableVariable variable) throws ServiceException
    {
        if (variable != null)
        {
            // Wrapping one variable in a list lets single and bulk lookups share the same
            // index-building code.
            List<ListableVariable> list = new ArrayList<ListableVariable>();
            list.add(variable);
            attachComponentsToVariables(list);
        }
    }

    private void attachComponentsToVariables(List variables) throws ServiceException
    {
        // reuse the selector maps of the SAS editor service
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
        Map<String, Set> compSegsMap = (Map<String, Set>)sasEditorSelectorMaps.get("compSegsMap");
        
        // map each segment ID to its components
        Map<String, List<Component>> segCompMap = new HashMap<String, List<Component>>();
        // The index is rebuilt on every call. A component linked to several segments lands in each
        // of their lists, and components missing from compSegsMap are left out.
        Iterator<Component> compIt = _ruleRepositoryService.getComponents().iterator();
        while (compIt.hasNext())
        {
            Component comp = compIt.next();
            Set<String> segments = compSegsMap.get(Long.toString(comp.getId()));
            if (segments != null)
            {
                for (Iterator<String> segIt = segments.iterator(); segIt.hasNext(); )
                {
                    String segmentId = segIt.next();
                    List comps = segCompMap.get(segmentId);
                    if (comps == null)
                    {
                        comps = new ArrayList<Component>();
                        segCompMap.put(segmentId, comps);
                    }
                    comps.add(comp);
                }
            }
        }
        
        // Every element is treated as a SystemVariable. One whose segment ID version starts with
        // "1007" is cast to UserVariable and takes components from all its segment-key segments;
        // any other takes them from its own segment.
        for (Iterator<SystemVariable> it = variables.iterator(); it.hasNext(); )
        {
            // Keying by type and value merges a component reached through several key segments
            // into one entry, such as X_1, and sorts the components by that key.
            Map<String, Component> compsMap = new TreeMap<String, Component>();
            SystemVariable var = it.next();
            if (var.getSegmentIdVersion().startsWith("1007"))
            {
                List<Integer> segmentKeySegmentIds = ((UserVariable)var).getSegmentKeySegmentIds();
                for (Integer segmentKeySegmentId : segmentKeySegmentIds)
                {
                    List<Component> comps = segCompMap.get(segmentKeySegmentId.toString());
                    if (comps != null)
                    {
                        for (Component comp : comps)
                        {
                            compsMap.put(comp.getComponentType() + "_" + comp.getComponentValue(), comp);
                        }
                    }
                }
            }
            else
            {
                List<Component> comps = segCompMap.get(Integer.toString(var.getSegmentId()));
                if (comps != null)
                {
                    for (Component comp : comps)
                    {
                        compsMap.put(comp.getComponentType() + "_" + comp.getComponentValue(), comp);
                    }
                }
            }
            if (log.isDebugEnabled()) { log.info(var.getFieldName() + " components: " + compsMap.values()); }
            // Any components the variable already had are replaced, not added to.
            var.setComponents(new ArrayList<Component>(compsMap.values()));
        }        
    }
    
    @Override
    public Segment getSegmentFromAcronym(String acronym){
           Map params = new HashMap();
           // Null, or any length other than three, returns null without querying; otherwise
           // matching ignores case because of the upper-casing.
           if(acronym==null || acronym.length()!=3)
                  return null;
           params.put("segment_acronym", acronym.toUpperCase().substring(0,3));
           return (Segment)_dao.retrieve("getSegmentsFromAcronym",params);
    }
    
    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public List<SystemVariable> getSegmentKeyVariables(Integer segmentId)
    {
        Map params = new HashMap();
        params.put("userVariableSegmentId", segmentId);
        List<SystemVariable> keyVariables = _dao.retrieveList("getKeyVariables", params);
        if (log.isDebugEnabled()) { log.info("keyVariables: " + keyVariables); }
        return keyVariables;
    }
    
    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public List<SystemVariable> getSegmentKeyVariables(List<Integer> fieldIds)
    {
        Map params = new HashMap();
        // The field IDs go through SegmentKeys.getFieldsWithSortOrder, and its result becomes the
        // segmentKeySortOrder parameter.
        params.put("segmentKeySortOrder", SegmentKeys.getFieldsWithSortOrder(fieldIds));
        List<SystemVariable> keyVariables = _dao.retrieveList("getKeyVariables", params);
        if (log.isDebugEnabled()) { log.info("keyVariables: " + keyVariables); }
        return keyVariables;
    }
    
    @Override
    public List<UserVariable> getUserVariableInfo(List segmentFieldIds)
    {
        Map params = new HashMap();
        params.put("segmentFieldIds", segmentFieldIds);
        // Uses the same query as user-variable lookups in getVariables, but filters only by
        // segment field IDs, with no business unit or multi-org parameters.
        List<UserVariable> variables = _dao.retrieveList("getPerishableVariable", params);
        return variables;
    }

    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public ListableVariable getVariable(String segmentFieldId, String definer, BusinessUnitItem businessUnit) throws OptimisticLockException, ServiceException
    {
        if(log.isDebugEnabled()) { log.info("entering getVariable: " + segmentFieldId + "," + definer); }

        Map params = new HashMap();
        params.put("segmentFieldId", segmentFieldId);
        // Both flags are always set, so this single-variable lookup is always full depth, unlike
        // getVariables.
        params.put("full_depth", "1");
        params.put("needKeyField", "1");

        // set the BU to filter by if they selected one.  Otherwise just allow ones for all the BUs they have access to
        if ((businessUnit != null) && (!AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())))
        {
            params.put("businessUnitId", businessUnit.getBuId());
        }
        else
        {
            params.put("businessUnitId", WILDCARD_VALUE);
            params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
        }
        // The multi org is never narrowed when fetching a single variable.
        params.put("segmentMultiOrgId", WILDCARD_VALUE);

        ListableVariable variable = null;

        // Any definer other than "system" is treated as a user variable; getVariables throws on
        // unknown definers instead.
        if (definer.equals("system"))
        {
            variable = (ListableVariable)_dao.retrieve("getSystemVariable", params);
        }
        else
        {
            variable = (ListableVariable)_dao.retrieve("getPerishableVariable", params);
        }
        
        // No row matching the ID and business unit filters is reported as an
        // OptimisticLockException.
        if (variable == null)
        {
            throw new OptimisticLockException();
        }

        // The string ID from the caller is replaced by the variable's own Integer ID before the
        // rules query, which reuses the same business unit parameters.
        params.put("segmentFieldId", new Integer(variable.getSegmentFieldId()));

        List rules = _dao.retrieveList("getVariableRules", params);

        variable.setRules(rules);

        attachComponentsToVariable(variable);

        if(log.isDebugEnabled()) { log.info("Variable: " + variable); }

        return variable;
    }

    private Integer getZeroForNull(Object count)
    {
        // A non-null value that is not an Integer fails the cast.
        return count == null ? new Integer(0) : (Integer)count;
    }
    
    @Override
    public String getSafeDirectoryName(String directoryName)
    {
        try
        {
            // After trimming, each character other than letters, digits and underscore becomes
            // "x", so "my dir!" reads "myxdirx". The hex of the untrimmed name's UTF-8 bytes is
            // then appended, so names that share a readable part still give different results.
            String safeName = directoryName.trim().replaceAll("[^_a-zA-Z0-9]", "x");
            safeName += "_" + StringUtils.toHex(directoryName.getBytes("UTF-8")).replaceAll(" ", "").toUpperCase();
            return safeName;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RuntimeException("Exception making a string safe as a directory name: " + ex.getMessage(), ex);
        }
    }
    
    @Override
    synchronized public String getCvsBuildVersion()
    {
        if (CVS_BUILD_INFO == null)
        {
            // Prefers the Implementation-Version from the manifest of CodeGenerator's package; the
            // keyword string is used only when there is no package or no version.
            Package pkg = CodeGenerator.class.getPackage();
            if (pkg != null)
            {
                CVS_BUILD_INFO = pkg.getImplementationVersion();
            }
            if (CVS_BUILD_INFO == null)
            {
                // NOTE - strips everything up to the last RCS keyword tag
                CVS_BUILD_INFO = "$RCSfile: RulesServiceImpl.java,v $$Revision: 1.1.2.5.2.32.2.12.2.36.2.3 $$Date: 2017/06/20 20:30:22 $".replaceAll("\\$.+: ", "");
            }
            // Logged only on the call that first fills the cache.
            log.info("CVS build info: " + CVS_BUILD_INFO);
        }
        return CVS_BUILD_INFO;
    }
    
    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public String getI18nSafeString(String string, String replacement) throws ServiceException
    {
        // Two passes: one with the mainframe charset, then one with the midtier charset. A
        // character that fails either charset's round trip ends up as the replacement text.
        String mainframeSafeString = getSafeString(string, replacement, true);
        String completelySafeString = getSafeString(mainframeSafeString, replacement, false);
        
        return completelySafeString;
    }
    
    private String getSafeString(String string, String replacement, boolean forMainframe) throws ServiceException
    {
        StringBuffer sb = new StringBuffer();
        
        try
        {
            // Both charset names come from properties. Any exception in this block, such as an
            // unknown charset name, is swallowed by the catch below.
            String charsetName = forMainframe ? getProperty("mainframe_encoding_charset_name_for_java") : getProperty("midtier_encoding_charset_name_for_java");
            
            // Encoding and then decoding with the same charset changes any character the charset
            // cannot map, because String.getBytes substitutes the charset's default replacement
            // bytes.
            String safeString = new String(string.getBytes(charsetName), charsetName);
            for (int i = 0; i < safeString.length(); i++)
            {
                // Each position is compared with the original, and only characters that survived
                // unchanged are copied.
                if (safeString.charAt(i) == string.charAt(i))
                {
                    sb.append(safeString.charAt(i));
                }
                else
                {
                    sb.append(replacement);
                }
            }
        }
        catch (Exception ex)
        {
            // on failure, return what has been built so far
        }
        
        return sb.toString();
    }

    /**
     * See superclass method overriden by class javadoc
     */
    @Override
    public int getMonitorRecordingSize(String directory, String serverStatsFileName) throws ServiceException
    {
        // The file name is appended directly to the directory, so directory must already end with
        // a path separator.
        CsvReader serverStatsReader = new CsvReader(directory + serverStatsFileName);
        return serverStatsReader.countRows();
    }
}
