package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.MaxSegmentCounts;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentKeys;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.Segment;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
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

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
    private RuleRepositoryService _ruleRepositoryService;

    private final Log log = LogFactory.getLog(getClass().getName());

    // represent system of record root in a multi-org. Cache it for performance reason.
    private String systemOfRecordRoot = null;

    // tenant key length, read once from the "tenant_multi_org_level" property
    private Integer _tenantLength = null;

    // The wildcard value: a legit impossible value used for all combinations to represent anything.
    private static final Integer WILDCARD_VALUE = -9999999;

    private Integer getTenantLength() throws ServiceException {
        if (_tenantLength == null) {
            long len = getNumericProperty("tenant_multi_org_level", -1L);
            // -1 means the property is unset and is cached as null. The property is therefore
            // re-read on every call until it is set.
            _tenantLength = len == -1L ? null : Integer.valueOf((int) len);
        }
        return _tenantLength;
    }

    @Override
    public String getTenantMultiOrgNodeKey(Integer tenantMultiOrgId) throws ServiceException {
        String nodeKey = getTenantMultiOrgNodeKeyMap().get(tenantMultiOrgId);
        if (StringUtil.isEmptyIgnoreSpace(nodeKey)) {
            List<MultiOrgNode> legalNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
            for (Iterator nodeIterator = legalNodes.iterator(); nodeIterator.hasNext();) {
                MultiOrgNode legalNode = (MultiOrgNode) nodeIterator.next();
                nodeKey = legalNode.getKey().trim();
                // Falls back to the first permitted node whose trimmed key is at least the tenant
                // length, and uses that prefix: key "ABC12" with length 3 gives "ABC". If no key
                // is long enough, the last node's full trimmed key is returned. An empty node list
                // leaves the mapped value unchanged.
                if ( nodeKey.length() >= getTenantLength() ) {
                    nodeKey = nodeKey.substring( 0, getTenantLength() );
                    break;
                }
            }
        }
        return nodeKey;
    }


    @Override
    public String getSystemOfRecordID() {
        // Cached after the first call, including the "A" fallback used when the lookup fails or
        // yields null, so a failed lookup is never retried.
        if (systemOfRecordRoot == null) {
            try {
                MultiOrgNode root = _multiOrgService.getMultiOrgHierarchyRoot();
                systemOfRecordRoot = root.getKey().trim();
            } catch (ServiceException e) {
            }
            if (systemOfRecordRoot == null) {
                systemOfRecordRoot = "A";
            }
        }
        return systemOfRecordRoot;
    }


    @Override
    public String getMessageApiVersion() {
        String root = null;

        try {
            root = (String) getProperty( "msg_api_version" );
        }
        catch ( ServiceException e ) {
        }

        // Not cached: the property is read on every call, and "A" is returned when it is absent or
        // the lookup fails.
        if (root == null) {
            root = "A";
        }
        return root;

    }

    @Override
    public String getMessageApiVersion_v_r_m() {
        String root = null;

        try {
            root = (String) getProperty( "msg_api_version" );
        }
        catch ( ServiceException e ) {
        }

        if (root == null) {
            root = "A";
        }
        else {
            // The property must be at least 5 characters. Character 0 is skipped, 1-2 are the
            // version, 3-4 the release and the rest the modification. The regex strips leading
            // zeros but keeps a lone zero, so "X010203" gives "1_2_3" and "X000010" gives
            // "0_0_10".
            String vers = root.substring( 1, 3 );
            String rel = root.substring( 3, 5 );
            String mod = root.substring( 5 );

            root = vers.replaceFirst( "^0+(?!$)", "" ) + "_" + rel.replaceFirst( "^0+(?!$)", "" );
            root = root + "_" + mod.replaceFirst( "^0+(?!$)", "" );
        }
        return root;
    }


    @Override
    public String getMigrationRuleImportInd() {
        String ruleImportInd = "0";
        try {
            ruleImportInd = (String)getProperty( "migration_rule_import_ind" );
        }
        catch( ServiceException e ) {}
        // Missing, empty and failed lookups all yield "0".
        if ( ruleImportInd == null || ruleImportInd.equals("") ) {
            ruleImportInd = "0";
        }
        return ruleImportInd;
    }

    @Override
    public List<Model> getUsedModels(MultiOrgNode root) {
        Map params = new HashMap();
        params.put("multiOrgNodeKey", root.getKey());
        List<Model> usedModels = _dao.getAll("getUsedModels", params, Model.class);
        return usedModels;
    }

    @Override
    public List<Map<String, Object>> getDefinedSegments(String[] prefixes) throws ServiceException {
        Map params = new HashMap();
        params.put("prefixes", Arrays.asList(prefixes));
        return _dao.getAll("getSegmentDefinition", params, ITypeLiteral.MAP_SO.refClass());
    }


    @Override
    public List<Map<String, Object>> getDefinedFields(List excludedPrefixes, boolean includeOnlyOseAge)
    throws ServiceException {
        Map params = new HashMap();
        params.put("excludedPrefixes", excludedPrefixes);
        // The flag is only added when true. When false it is absent from the params, not "0".
        if (includeOnlyOseAge)
            params.put("includeOnlyOseAge", "1");
        return _dao.getAll("getFieldDefinitions", params, ITypeLiteral.MAP_SO.refClass());

    }

    @Override
    public List<Map<String, Object>> getDefinedFields(String[] prefixes) throws ServiceException {
        // All getDefinedFields overloads run the same query, differing only in which filter key
        // they set.
        Map params = new HashMap();
        params.put("prefixes", Arrays.asList(prefixes));
        return _dao.getAll("getFieldDefinitions", params, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public List<Map<String, Object>> getDefinedFields(List segmentFieldIds) throws ServiceException {
        Map params = new HashMap();
        params.put("segmentFieldIds", segmentFieldIds);
        return _dao.getAll("getFieldDefinitions", params, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public List<Map<String, Object>> getDefinedFields(Set<String> fieldNames) throws ServiceException {
        Map params = new HashMap();
        // The set is copied into a list before being passed to the query.
        params.put("fieldNames", new ArrayList( fieldNames ));
        return _dao.getAll("getFieldDefinitions", params, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public List<Map<String, Object>> getFieldDefinitionById(List fieldIds) {
        // Null or empty input returns a new empty list without querying.
        if (fieldIds == null || fieldIds.size()==0)
            return new ArrayList<Map<String, Object>>();

        Map params = new HashMap();
        params.put("fieldIds", fieldIds);
        return _dao.getAll("getFieldDefinitionsForId", params, ITypeLiteral.MAP_SO.refClass());
    }

    // obtain the segment usage information for a business unit returns the information in a hash corresponding to each
    // multi organization within a business unit. The information is also encapsulated into maps that summarize the
    // information across an entire business unit or across the entire user variable

    @Override
    public Map getSegmentUseInfo(BusinessUnitItem businessUnit) throws ServiceException {
        // A null business unit or the wildcard business unit id both select the wider node filter.
        boolean mainModule = businessUnit == null ||  AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId() );

        List<MultiOrgNode> buNodes = mainModule ?
            _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WILD_BU_USER_FILTER)
            : _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);

        List<MultiOrgNode> usableTenantNodes = getUsableTenantNodes(buNodes);

        // Fails when the user can see no nodes or none is a usable tenant node. The message names
        // the business unit whenever one was passed, even the wildcard one.
        if (buNodes == null || buNodes.size() == 0
            || usableTenantNodes == null || usableTenantNodes.size() == 0) {
            if (businessUnit == null)
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.noAccessToAnyMultiOrgs.fmt.txt",
                    new String[] { _authorizationManager.getUsername() }));
            else
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.noAccessToBuMultiOrgs.fmt.txt",
                    new String[] { _authorizationManager.getUsername(), businessUnit.getBuName() }));
        }

        Map params = new HashMap();
        params.put("segmentMultiOrgs", usableTenantNodes);
        if (businessUnit != null && businessUnit.getBuId() != AuthorizationFilter.WILD_BU_ID){
            params.put("businessUnitIds", Arrays.asList(new Long[] {businessUnit.getBuId()}));
        } else{
            params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
        }
        List<Map<String, Object>> segmentVariableUseCounts = _dao.getAll("getSegmentVariableUseCounts", params,
        ITypeLiteral.MAP_SO.refClass());

        if (log.isDebugEnabled()) log.info("segmentVariableUseCounts:\n" + StringUtils.toString(segmentVariableUseCounts, "\n"));

        Map multiOrgSegmentUseInfoMap = new HashMap();

        List<Map<String, Object>> systemVarSegmentList = new ArrayList();
        List<Map<String, Object>> userVarSegmentList = new ArrayList();
        List<Map<String, Object>> inputClientVarSegmentList = new ArrayList();
        List<Map<String, Object>> outputClientVarSegmentList = new ArrayList();
        for (int i = 0; i < segmentVariableUseCounts.size(); i++) {
            Map row = (Map) segmentVariableUseCounts.get(i);
            // This rewrites the DAO row in place, so every list the row is added to carries the
            // escaped description.
            row.put("SEGMENT_DESC", StringUtils.getJavascriptSafeString((String) row.get("SEGMENT_DESC")));
            String acronym = ((String) row.get("SEGMENT_ACRONYM")).trim();
            // Rows are split by SEGMENT_ID_VERSION prefix: "10" for user variables, "14" for input
            // client and "15" for output client variables, or by an acronym starting "RUA".
            // Anything else is counted as a system variable.
            boolean isUserVarSegment = ((String) row.get("SEGMENT_ID_VERSION")).startsWith("10");
            boolean isInputClientVarSegment = ((String) row.get("SEGMENT_ID_VERSION")).startsWith("14");
            boolean isOutputClientVarSegment= ((String) row.get("SEGMENT_ID_VERSION")).startsWith("15");
            boolean isRUASegment = acronym.startsWith("RUA");
            if (isUserVarSegment || isRUASegment || isInputClientVarSegment || isOutputClientVarSegment) {
                Integer multiOrgId = (Integer) row.get("MULTI_ORG_ID");
                // The else below belongs to the inner if. RUA rows with no MULTI_ORG_ID are filed
                // under key -1, and other rows with no MULTI_ORG_ID are skipped entirely.
                if ( multiOrgId == null )
                    if ( isRUASegment )
                        // set it to -1 notice RUA MULTI_ORG_ID should be null
                        multiOrgId = new Integer(-1);
                    else
                        continue;
                Map segmentUseInfo = (Map) multiOrgSegmentUseInfoMap.get(multiOrgId);
                if (segmentUseInfo == null)
                    multiOrgSegmentUseInfoMap.put(multiOrgId, segmentUseInfo = new HashMap());
                // add to the segment acronym count and the user variable count
                // totals
                addToValue(segmentUseInfo, "used" + acronym + "VariableCount", row, "USED_VARIABLE_COUNT");
                addToValue(segmentUseInfo, "defined" + acronym + "VariableCount", row, "DEFINED_VARIABLE_COUNT");
                if (isUserVarSegment) {
                    addToValue(segmentUseInfo, "usedUserVariableCount", row, "USED_VARIABLE_COUNT");
                    addToValue(segmentUseInfo, "definedUserVariableCount", row, "DEFINED_VARIABLE_COUNT");
                }
                // RUA and user-variable rows both land in userVarSegmentList. Client rows go only
                // to their own input or output list.
                if (!isInputClientVarSegment && !isOutputClientVarSegment)
                    userVarSegmentList.add(row);
                if (isInputClientVarSegment) {
                    addToValue(segmentUseInfo, "usedInputClientVariableCount", row, "USED_VARIABLE_COUNT");
                    addToValue(segmentUseInfo, "definedInputClientVariableCount", row, "DEFINED_VARIABLE_COUNT");
                    inputClientVarSegmentList.add(row);
                }
                if (isOutputClientVarSegment) {
                    addToValue(segmentUseInfo, "usedOutputClientVariableCount", row, "USED_VARIABLE_COUNT");
                    addToValue(segmentUseInfo, "definedOutputClientVariableCount", row, "DEFINED_VARIABLE_COUNT");
                    outputClientVarSegmentList.add(row);
                }
            } else {
                // System variable totals go straight onto the top-level map under String keys, not
                // into a per-org map. The returned map therefore mixes Integer org-id keys
                // (including -1) with String keys for totals and lists.
                addToValue(multiOrgSegmentUseInfoMap, "usedSystemVariableCount", row, "USED_VARIABLE_COUNT");
                addToValue(multiOrgSegmentUseInfoMap, "definedSystemVariableCount", row, "DEFINED_VARIABLE_COUNT");
                systemVarSegmentList.add(row);
            }
        }

        if (log.isDebugEnabled()) log.info("multiOrgSegmentUseInfoMap:\n" + StringUtils.toString(multiOrgSegmentUseInfoMap, "\n"));

        multiOrgSegmentUseInfoMap.put("systemVarSegmentList", systemVarSegmentList);
        if (log.isDebugEnabled()) log.info("systemVarSegmentList:\n" + StringUtils.join(systemVarSegmentList, "\n"));
        multiOrgSegmentUseInfoMap.put("userVarSegmentList", userVarSegmentList);
        if (log.isDebugEnabled()) log.info("userVarSegmentList:\n" + StringUtils.join(userVarSegmentList, "\n"));
        multiOrgSegmentUseInfoMap.put("inputClientVarSegmentList", inputClientVarSegmentList);
        if (log.isDebugEnabled()) log.info("inputClientVarSegmentList:\n" + StringUtils.join(inputClientVarSegmentList, "\n"));
        multiOrgSegmentUseInfoMap.put("outputClientVarSegmentList", outputClientVarSegmentList);
        if (log.isDebugEnabled()) log.info("outputClientVarSegmentList:\n" + StringUtils.join(outputClientVarSegmentList, "\n"));


        return multiOrgSegmentUseInfoMap;
    }

    // determines segment limits for the given definer
    @Override
    public MaxSegmentCounts getMaxSegmentCounts(String definer) throws ServiceException {

        MaxSegmentCounts counts = new MaxSegmentCounts();
        long prop;

        // A null definer or "V" reads the user segment limits, and any other definer reads the
        // client input limits. An override wins, and the base property is read only when no
        // override is set. When both are -1, neither limit is set on the result.
        if ( (definer == null) || ("V".equals(definer)) ) {
            prop = getNumericProperty("max_user_segments_override", -1L);
        } else {
            prop = getNumericProperty("max_client_input_segments_override", -1L);
        }
        if (prop != -1) {
            counts.setMaxSegmentsOverrideProperty(prop);
        } else {
            if ( (definer == null) || ("V".equals(definer)) ) {
                prop = getNumericProperty("max_user_segments", -1L);
            } else {
                prop = getNumericProperty("max_client_input_segments", -1L);
            }
            if (prop != -1) {
                counts.setMaxSegmentsProperty(prop);
            }
        }

        return(counts);

    }

    /**
     * A missing value counts as zero on either side. The sum is plain int addition.
     */
    private void addToValue(Map targetMap, String targetName, Map sourceMap, String sourceName) {
        Integer targetValue = getZeroForNull(targetMap.get(targetName));
        Integer sourceValue = getZeroForNull(sourceMap.get(sourceName));
        targetMap.put(targetName, new Integer(sourceValue.intValue() + targetValue.intValue()));
    }

    @Override
    public List getVariables(String definer, String activity, String segment, Integer multiOrgId, String depth,
    BusinessUnitItem businessUnit, String componentType) throws ServiceException {
        if (log.isDebugEnabled())
            log.info("getVariables: definer=" + definer + " activity=" + activity + " segment=" + segment
            + " multiOrgId=" + multiOrgId + " depth=" + depth + " businessUnit=" + businessUnit);
        Map params = new HashMap();
        List variables = null;
        params.put("segmentMultiOrgId", multiOrgId);
        // Only user-defined variables exclude RUA when all segments are requested. Segment must be
        // non-null, since any value other than "all" is upper-cased as an acronym filter.
        if ("all".equals(segment)  && "V".equals(definer))
            params.put("excludeSegment", "RUA");
        if (!"all".equals(segment))
            params.put("segment_acronym", segment.toUpperCase());
        if ("used".equals(activity))
            params.put("ruleReferencedOrEverDeployed", "1");
        long startTime = new Date().getTime();
        if ("V".equals(definer) || "I".equals(definer) || "O".equals(definer)) {
            // For RUA both business unit and org become the wildcard. This overwrites the
            // multiOrgId put earlier, so that put must stay before this block.
            if ("RUA".equals(segment)) {
                params.put("businessUnitId", WILDCARD_VALUE);
                params.put("segmentMultiOrgId", WILDCARD_VALUE);
            } else {
                if (!"I".equals(definer) && !"O".equals(definer)){
                    if (businessUnit != null){
                        params.put("businessUnitId", businessUnit.getBuId());
                    } else {
                        // With no business unit, the wildcard is paired with every business unit
                        // id the current user is authorized for.
                        params.put("businessUnitId", WILDCARD_VALUE);
                        params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
                    }
                } else {
                    params.put("businessUnitId", null);
                }
            }
            params.put("definer", definer);
            variables = _dao.getAll("getPerishableVariable", params, UserVariable.class);
        } else if ("system".equals(definer)) {
            params.put("component_type", componentType);
            variables = _dao.getAll("getSystemVariable", params, SystemVariable.class);
        } else
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedDfiner.fmt.txt",
            new String[] { definer, activity, segment, depth }));
        // Depth must be non-null. Only "full" attaches components, at the cost of loading the
        // whole component index.
        if (depth.equals("full"))
            attachComponentsToVariables(variables);
        if (log.isDebugEnabled()) {
            log.info("Request for " + definer + " activity=" + activity + " segment=" + segment + " depth=" + depth
            + " returned " + variables.size() + " rows and took " + (new Date().getTime() - startTime)
            + " milliseconds");
        }
        return variables;
    }

    @Override
    public Collection<RuleItemListEntry> getWeakDependenciesForRule(RuleItem rule) throws ServiceException {
        Map params = new HashMap();
        List variableIds = rule.getUsedVariableIds();
        // With no used variables the filter is omitted, so the query runs without a variable
        // restriction.
        if (variableIds != null && !variableIds.isEmpty())
            params.put("variableIds", variableIds);
        params.put("workflowOrder", rule.getWorkflow().getLookThruOrder());
        List<RuleItemListEntry> allSetters = _dao.getAll("getVariableSetters", params, RuleItemListEntry.class);
        // Keeps the first row seen per base rule in query order. Later rows for the same base rule
        // and version only add their keywords, e.g. "a" and "b" become "a, b".
        Map<Integer, RuleItemListEntry> setters = new LinkedHashMap<Integer, RuleItemListEntry>();
        for (RuleItemListEntry nextSetter : allSetters) {
            // A rule is never its own weak dependency.
            if (rule.getBaseRuleId() != null && rule.getBaseRuleId().intValue() == nextSetter.getBaseRuleId().intValue())
                continue;
            RuleItemListEntry existingSetter = setters.get(nextSetter.getBaseRuleId());
            if (existingSetter == null)
                setters.put(nextSetter.getBaseRuleId(), nextSetter);
            else if (existingSetter.getVersion() == nextSetter.getVersion()) {
                existingSetter.setKeywords(existingSetter.getKeywords().trim() + ", "
                + nextSetter.getKeywords().trim());
            }
        }
        if (log.isDebugEnabled())
            log.info("Weak dependencies for " + params + ": " + StringUtils.toString(allSetters, "\r\n"));
        return setters.values();

    }

    private void attachComponentsToVariable(ListableVariable variable) throws ServiceException {
        if (variable != null) {
            List<ListableVariable> list = new ArrayList<ListableVariable>();
            list.add(variable);
            attachComponentsToVariables(list);
        }
    }
    private void attachComponentsToVariables(List variables) throws ServiceException {
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
        Map<String, Set> compSegsMap = (Map<String, Set>) sasEditorSelectorMaps.get("compSegsMap");
        Map<String, List<Component>> segCompMap = new HashMap<String, List<Component>>();
        // Builds an index from segment id to components by inverting compSegsMap, which is keyed
        // by the component id as a string.
        for (Component comp : _ruleRepositoryService.getComponents()) {
            Set<String> segments = (Set<String>) compSegsMap.get(Long.toString(comp.getId()));
            if (segments != null)
                for (String segmentId : segments) {
                    List comps = (List) segCompMap.get(segmentId);
                    if (comps == null)
                        segCompMap.put(segmentId, comps = new ArrayList());
                    comps.add(comp);
                }
        }
        for (Iterator<SystemVariable> it = variables.iterator(); it.hasNext();) {
            // The TreeMap keyed by type_value removes duplicate components found through several
            // key segments and sorts the result.
            Map<String, Component> compsMap = new TreeMap<String, Component>();
            SystemVariable var = it.next();
            // User variables with prefix "1007" and client variables with "14" or "15" take
            // components from their key segments. Every other variable uses its own segment. The
            // list is assumed to hold SystemVariable instances, and these prefixes are cast to
            // UserVariable.
            if (var.getSegmentIdVersion().startsWith("1007") || var.getSegmentIdVersion().startsWith("14") || var.getSegmentIdVersion().startsWith("15")) {
                List<Integer> segmentKeySegmentIds = ((UserVariable) var).getSegmentKeySegmentIds();
                for (Integer segmentKeySegmentId : segmentKeySegmentIds) {
                    List comps = segCompMap.get(segmentKeySegmentId.toString());
                    for (Component comp : (List<Component>) comps) {
                        compsMap.put(comp.getComponentType() + "_" + comp.getComponentValue(), comp);
                    }
                }
            } else {
                List<Component> comps = segCompMap.get(Integer.toString(var.getSegmentId()));
                for (Component comp : comps) {
                    compsMap.put(comp.getComponentType() + "_" + comp.getComponentValue(), comp);
                }
            }
            if (log.isDebugEnabled())
                log.info(var.getFieldName() + " components: " + compsMap.values());
            var.setComponents(new ArrayList<Component>(compsMap.values()));
        }

    }

   @Override
   public Segment getSegmentFromAcronym(String acronym){
        Map params = new HashMap();
     // Only acronyms of exactly three characters are looked up, upper-cased. Any other length
     // returns null.
     if (acronym != null && acronym.length()==3){
          params.put("segment_acronym", acronym.toUpperCase().substring(0,3));
       return (Segment)_dao.get("getSegmentsFromAcronym",params, Segment.class) ;
     }else
     {
         return null;
     }
   }

    @Override
    public List<SystemVariable> getSegmentKeyVariables(Integer segmentId){
        Map params = new HashMap();
        params.put("userVariableSegmentId", segmentId);
        List<SystemVariable> keyVariables = _dao.getAll("getKeyVariables", params, SystemVariable.class);
        if (log.isDebugEnabled())
            log.info("keyVariables: " + keyVariables);
        return keyVariables;
    }

    @Override
    public List<SystemVariable> getSegmentKeyVariables(List<Integer> fieldIds) {
        Map params = new HashMap();
        // Same query as the segment-id overload, but filtered by the given field ids paired with
        // their key sort order.
        params.put("segmentKeySortOrder", SegmentKeys.getFieldsWithSortOrder(fieldIds));
        List<SystemVariable> keyVariables = _dao.getAll("getKeyVariables", params, SystemVariable.class);
        if (log.isDebugEnabled()) {
            log.info("keyVariables: " + keyVariables);
        }
        return keyVariables;
    }

}
