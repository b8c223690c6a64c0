/*
 * Serves rule-engine lookups: reads configuration properties through a per-key cache that is
 * refreshed after one minute, falling back from a debug override source to the DAO. It also wraps
 * DAO queries for queues, rule counts, dictionaries, rule types, actions, formats and alert types,
 * and builds a RuleItemImpl from raw string values. The typed property getters all funnel into the
 * one-argument getProperty, which uses the synchronized two-argument form; the four-argument form
 * shares the same two cache maps under a different key shape. Rule types are loaded once and
 * reused by getRuleItemFromValues.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.Property;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

    // rule type info
    private List ruleTypes;
    /**
     * Keyed by rule type id; getActions reads from it, and each id with no entry is looked up
     * through the DAO.
     */
    private HashMap actionsMap = new HashMap();
    /**
     * Supplies transaction definitions, rule dependencies, alert type info and components to the
     * builder and lookup methods below.
     */
    private RuleRepositoryService _ruleRepositoryService;

    // property cache
    private Map<String,String> propertyCache = new HashMap<String,String>();
    /**
     * Holds the load time in milliseconds for each key of propertyCache; both maps are always
     * written together, so a cached key always has a timestamp to compare against.
     */
    private Map<String,Long> propertyCacheCreateTS = new HashMap<String,Long>();

    private final Log log = LogFactory.getLog(getClass().getName());


        /**
         * Resolves a property scoped by type and subtype, using the key "type subType name"; with
         * blank type and subtype the key is two spaces followed by the name, so it never collides
         * with the plain-name key used by the two-argument overload.
         */
        public synchronized String getProperty(String propertyName, String propertyType, String propertySubType, String defaultValue)
        throws ServiceException{
                // propertyType and propertySubType are allowed to be blank, but the propertyName is not.
                if( StringUtil.isEmptyIgnoreSpace(propertyName) ) {
                        throw new IllegalArgumentException("Invalid property requested: " +propertyName);
                }
                // first check the cache, then the debug overrides, then the db
                String propertySpec = propertyType + " " + propertySubType + " " + propertyName;
            // A stored empty string still counts as a cache hit, because only null triggers a
            // reload here.
            String propValue = propertyCache.get(propertySpec);
                long cacheAge = -1;
                // Reloads when the value is missing or older than 60000 ms; cacheAge is assigned
                // only when a cached value exists, so it stays -1 on a plain miss.
                if (propValue == null || ((cacheAge = (System.currentTimeMillis() -
                propertyCacheCreateTS.get(propertySpec)))  > 1l*60*1000)) {
                        // Not in cache, or the cache time is greater than 1 minute
                        propValue = DebugOverRider.getProperty(propertySpec);
                        Property prop = null;
                        // A non-blank debug override wins and skips the database entirely.
                        if( StringUtil.isEmptyIgnoreSpace(propValue) ) {
                                Map<String,String> params = new HashMap<String,String>();
                                params.put("propertyName", propertyName);
                                params.put("propertyType", propertyType);
                                params.put("propertySubType", propertySubType);
                                try {

                                        // On any failure the query is tried exactly once more; if
                                        // that second attempt throws, the exception leaves this
                                        // method.
                                        prop = (Property)_dao.retrieve("getPropertyByType", params);
                                } catch(Throwable th) {
                                        log.error("Exception looking up property: "+params+"\n"+th.getMessage());
                                        th.printStackTrace();
                                        // Retry
                                        prop = (Property)_dao.retrieve("getPropertyByType", params);
                                }
                                // The default applies only when the DAO finds no row, not when the
                                // row's value is blank.
                                propValue = (prop == null) ? defaultValue: prop.getValue();
                        }
                        // Blank results are normalised to "" so callers never receive null from
                        // this method.
                        if( StringUtil.isEmptyIgnoreSpace(propValue) ) {
                                propValue = "";
                        }
                        // The fresh value and its timestamp are stored even when they came from
                        // the default or a debug override.
                        propertyCache.put(propertySpec,propValue);
                        propertyCacheCreateTS.put(propertySpec, System.currentTimeMillis());
                } else {
                    // Values of properties whose name contains "password" in any case are masked
                    // in both log branches.
                    if (log.isDebugEnabled()) {
                            // Use the cached value
                        if (propertyName.toLowerCase().contains("password")) {
                                log.info("Use cached property "+propertyName+"=XXXXXXXX cacheAge="+cacheAge+" propertyType="+propertyType+" propertySubType="+propertySubType);
                        } else {
                                log.info("Use cached property "+propertyName+"="+propValue+" cacheAge="+cacheAge+" propertyType="+propertyType+" propertySubType="+propertySubType);
                        }
                }
               }
               // Runs on both the cached and reloaded paths, again masking password-like names.
               if (log.isDebugEnabled()) {
                        if (propertyName.toLowerCase().contains("password")) {
                                log.info("Property "+propertyName+"=XXXXXXXXX propertyType="+propertyType+" propertySubType="+propertySubType);
                        } else {
                                log.info("Property "+propertyName+"="+propValue+" propertyType="+propertyType+" propertySubType="+propertySubType);
                        }
               }
           return propValue;
        }

        /**
         * Only "true" in any case or "1", after trimming, gives true; blank, missing, "yes" or any
         * other text gives false.
         */
        public boolean getBooleanProperty(String propertyName) throws ServiceException{
        String prop = getProperty(propertyName);
                if( StringUtil.isEmptyIgnoreSpace(prop) ) {
                        return false;
                } else {
                        boolean value = (prop.trim().equalsIgnoreCase("true") || prop.trim().equals("1")) ? true : false;
                        if (log.isDebugEnabled()) log.info("boolean property "+propertyName+"="+prop+" "+value);
                        return value;
                }
        }

        /**
         * The value is not trimmed before parsing, so " 42" or "4.2" throws NumberFormatException
         * out of this method; only a blank value yields defaultValue.
         */
        public int getIntProperty(String propertyName, int defaultValue) throws ServiceException{
        String propValue = getProperty(propertyName);
                if( StringUtil.isEmptyIgnoreSpace(propValue) ) {
                        return defaultValue;
                } else {
                        int value = Integer.parseInt(propValue);
                        if (log.isDebugEnabled()) log.info("boolean property "+propertyName+"="+propValue+" "+value);
                        return value;
                }
        }

    /**
     * Uses "" as the default, so a missing property yields "" and the typed getters see it as
     * blank.
     */
    public String getProperty(String propertyName) throws ServiceException {
        return getProperty(propertyName, "");
    }

    /**
     * Returns the value of the desired property, or 'defaultValue' if null.
     */
    public synchronized String getProperty(String propertyName, String defaultValue)
    throws ServiceException {
        // the propertyName must not be blank
        if( StringUtil.isEmptyIgnoreSpace(propertyName) ) {
            // Blank names are rejected before the cache is touched, so no blank key is ever
            // stored.
            throw new IllegalArgumentException("Invalid property requested: " +propertyName);
        }
        // first check the cache, then the debug overrides, then the db
        String propValue = propertyCache.get(propertyName);
        // Stays -1 unless a cached entry exists and its age is computed in the condition below.
        long cacheAge = -1;
        // Same one-minute rule as the scoped overload, keyed by the bare property name.
        if (propValue == null || ((cacheAge = (System.currentTimeMillis() -
            propertyCacheCreateTS.get(propertyName))) > 1l*60*1000)) {
            // Not in cache, or the cache time is greater than 1 minute
            propValue = DebugOverRider.getProperty(propertyName);
            Property prop = null;
            // A debug override that is blank falls through to the database lookup.
            if( StringUtil.isEmptyIgnoreSpace(propValue)) {
                try {
                    // The DAO is queried with the name alone, unlike the scoped overload which
                    // passes a parameter map.
                    prop = (Property)_dao.retrieve("getProperty", propertyName);
                } catch(Throwable th) {
                    log.error("Exception looking up property "+propertyName+"\n"+th.getMessage());
                    // The partial trace returned here is not logged; the retry on the next line is
                    // the only recovery step.
                    StringUtils.getPartialStackTrace(th, 12);
                    // Retry
                    prop = (Property)_dao.retrieve("getProperty", propertyName);
                }
                // A null row gives the caller's default; a row with a blank value is caught by the
                // next check.
                propValue = (prop == null) ? defaultValue: prop.getValue();
            }
            // Keeps the cache and the return value free of null.
            if( StringUtil.isEmptyIgnoreSpace(propValue)) {
                propValue = "";
              }
            // Caching "" as well means a missing property is queried at most once per minute.
            propertyCache.put(propertyName, propValue);
            propertyCacheCreateTS.put(propertyName, System.currentTimeMillis());
        } else {
            if (log.isDebugEnabled()) { // Use the cached value
                if (propertyName.toLowerCase().contains("password")) {
                    log.info("Use cached property "+propertyName+"=XXXXXXXX cacheAge="+cacheAge);
                } else {
                    log.info("Use cached property "+propertyName+"="+propValue+" cacheAge="+cacheAge);
                }
            }
        }
        if (log.isDebugEnabled()) {
            if (propertyName.toLowerCase().contains("password")) {
                log.info("Property "+propertyName+"=XXXXXXXXX");
            } else {
                log.info("Property "+propertyName+"="+propValue);
            }
        }
        return propValue;
    }

    public long getNumericProperty(String propertyName, long defaultValue)
    throws ServiceException{
        String propStr = "";
        long prop = 0;
        try {
            propStr = getProperty(propertyName);
            // Trims before parsing, so " 42 " gives 42; a value such as "abc" throws inside the
            // try and falls back to defaultValue.
            prop = (StringUtil.isEmptyIgnoreSpace(propStr)) ?
                defaultValue:((new Long(propStr.trim())).longValue());
        } catch(Throwable ex) {
            // Catches Throwable, so lookup failures from getProperty also yield the default
            // instead of propagating.
            prop = defaultValue;
            log.error("Error reading property "+propertyName+"="+propStr+", so using default value "+prop+" "+ex);
        }
        return prop;
    }

    // for Rules Engine queue service #################################################

    public Map getQueueByName( String name) throws ServiceException {
        // The name is trimmed, so a null name throws NullPointerException before the query runs.
        Map params = new HashMap();
        params.put( "queueName", name.trim());
        return (Map)_dao.retrieve("getQueueByName", params );
    }


    /**
     * Reuses the queue query with no queueName parameter and returns every row as a list.
     */
    public List getQueues() throws ServiceException {
        return _dao.retrieveList("getQueueByName", new HashMap());
    }


    /**
     * Walks working business unit, then its root multi-org id, then that node's key; any exception
     * along the way is logged and null is returned.
     */
    public String getWorkingRootMultiOrgNodeKey() {
        String nodeKey = null;
        try{
            nodeKey = _multiOrgService.getMultiOrgNode(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId()).getKey().trim();
        } catch (Exception e){
            log.error(e.getMessage() + " exception attempting to access working business unit multiorg key");
            e.printStackTrace();
        }

        return nodeKey;
    }

    /**
     * Joins elements with commas; when quoting, each is wrapped as "x"n, so ["a","b"] gives "a"n,
     * "b"n and unquoted gives a,b. A null or empty collection gives "*".
     */
    private String getCommaSeparatedValues(Collection list, boolean useQuotedSasName) {
        if( list != null && list.size() > 0 ) {
            // The first element gets only the opening quote; from then on the separator closes the
            // previous element and opens the next.
            String sep = useQuotedSasName ? "\"" : "";
            StringBuffer buf = new StringBuffer();
            for( Iterator it = list.iterator(); it.hasNext();) {
                Object obj = it.next();
                buf.append(sep);
                buf.append(obj.toString());
                sep = useQuotedSasName ? "\"n, \"": ",";
            }
            // Closes the last element's quote; nothing is appended in the unquoted case.
            buf.append(useQuotedSasName ? "\"n": "");
            return buf.toString();
        }
        return "*";
    }

    /**
     * Returns USERID to rule count for the business unit, plus an "all" entry summing every row's
     * COUNT.
     */
    public Map getRuleCountsByUserForBU(Workflow[] workflows, BusinessUnitItem businessUnitItem) throws ServiceException {
        Map params = new HashMap();
        params.put("workflows", workflows );
        params.put("businessUnitId", businessUnitItem.getBuId());

        List results = _dao.retrieveList("getRuleCountsByUser", params );
        int total = 0;
        Map ruleCountMap = new HashMap();
        // A repeated USERID replaces the earlier map entry but both counts still add to the total;
        // a null COUNT throws NullPointerException.
        for( Iterator iter=results.iterator(); iter.hasNext();) {
            Map result  = (Map)iter.next();
            Integer count = (Integer)result.get("COUNT");
            ruleCountMap.put(result.get("USERID"),count);
            total = total+count.intValue();
        }
        // Add total
        ruleCountMap.put("all", new Integer(total));

        // Because "all" is written after the loop, it overrides any user row whose id is "all".
        return ruleCountMap;
    }

    /**
     * Throws if there is no working business unit, since its root multi-org id is read directly.
     */
    public String getTenantMultiOrgNodeKey() throws ServiceException {
        // Uses the root multi-org id of the working business unit to find the tenant key
        return getTenantMultiOrgNodeKey(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId());
    }

    public Collection getRulesForQueueId(Integer id) throws ServiceException {

        Map params = new HashMap();

        // Rules in any of these four workflow states are returned for the queue.
        Workflow[] workflows = { Workflow.PRODUCTION, Workflow.TESTING, Workflow.CODING, Workflow.DEACTIVATED };
        params.put ( "workflows", Arrays.asList(workflows) );
        params.put ( "queueId", id );

        List rules = _dao.retrieveList ( "getRulesForQueue", params );
        return rules;
    }

    /**
     * Loaded from the DAO on the first call and then reused; an empty result is also kept and
     * never reloaded.
     */
    public Collection getRuleTypes() throws ServiceException {
        if (ruleTypes == null) {
            ruleTypes = _dao.retrieveList ( "getRuleTypes", new HashMap() );
        }
        return ruleTypes;
    }

    public synchronized Collection getActions( Integer ruleTypeId ) throws ServiceException {
        // A hit returns the stored actions; a miss queries by rule_type_id.
        Collection actions = (Collection) actionsMap.get( ruleTypeId );
        if( actions == null ) {
            HashMap params = new HashMap();
            params.put( "rule_type_id", ruleTypeId );
            actions = _dao.retrieveList ( "getRuleTypeActions", params);
        }
        return actions;
    }

    /**
     * Chooses one of three queries by which arguments are present; the volatile query needs both,
     * the static one runs with or without a business unit id.
     */
    public Collection<Map> getDictionary(Long businessUnitId, List<MultiOrgNode> tenantMultiOrgNodes) throws ServiceException {
        Map params = new HashMap();
        Collection dictionary = null;

        //if val for BuId and List<MultiOrgNode> exists, return the volatile dictionary data (puts with businessUnitId and multi-orgs)
        // else businessUnitId is available and List<MultiOrgNode> is null, return the static dictionary with just a buId specified
        // else - no buId available so just return the static dictionary without a buId

        if ((null != businessUnitId) && (null != tenantMultiOrgNodes)){
            // Both tenant-derived lists are built from the full node list by the base-class
            // helpers.
            params.put("businessUnitId", businessUnitId);
            // Only the first node's id is used as the segment, so an empty list throws
            // IndexOutOfBoundsException here.
            params.put("segmentMultiOrgId", tenantMultiOrgNodes.get(0).getId());
            params.put("fieldIds", getMatchingUserVarFieldIdsForTenants(tenantMultiOrgNodes));
            params.put("segmentIds", getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes));
            dictionary = (Collection<Map>)_dao.retrieveList("getVolatileDictionary", params);

        } else if (null != businessUnitId){
            // A non-null business unit with null nodes narrows the static dictionary to that unit.
            params.put("businessUnitId", businessUnitId);
            dictionary = (Collection<Map>)_dao.retrieveList("getStaticDictionary", params);

        } else {
            dictionary = (Collection<Map>)_dao.retrieveList("getStaticDictionary", params);
        }

        return dictionary;
    }

    public List getGridTabNames() throws ServiceException{
        List names = _dao.retrieveList("getGridTabNames", new HashMap());
        return names;
    }

        /**
         * Builds a rule item from string form values, parsing each numeric string directly, so a
         * null or non-numeric baseRuleId, ruleId, ruleTypeIdStr, transactionTypeIdStr or version
         * throws NumberFormatException.
         */
        public RuleItemImpl getRuleItemFromValues(String ruleName, String ruleDesc, String sasCode, String userName, String baseRuleId, String ruleId,String multiOrgId,
                String ruleTypeIdStr,String transactionTypeIdStr,String queueId,String preReqs,
                String state,String version, int preMainPostType,int preMainPostPrty)
        throws ServiceException{
                RuleItemImpl rule = new RuleItemImpl();
                rule.setName(ruleName);
                rule.setDescription(ruleDesc);
                rule.setCode( sasCode );
                // A null user name falls back to the current user from the base service; checkout
                // time is always now.
                rule.setCheckoutUser(userName == null ? getUser() : userName);
                rule.setCheckoutTime(new Date());
                rule.setBaseRuleId(new Integer(baseRuleId));
                if (log.isDebugEnabled()) log.info("baseRuleId="+rule.getBaseRuleId()+" ruleId="+ruleId);
                rule.setId(new Integer(ruleId));
                if (log.isDebugEnabled()) log.info("ruleId="+rule.getId()+" multiOrgId="+multiOrgId);
                MultiOrgNode node = null;
                // A blank multiOrgId, or an id the service cannot find, leaves the multi-org node
                // id unset.
                if( !StringUtil.isEmptyIgnoreSpace(multiOrgId) ) {
                    node = _multiOrgService.getMultiOrgNode(new Integer(multiOrgId));
                }
                if( node != null ) {
                    rule.setMultiOrgNodeId(node.getId());
                }
                if (log.isDebugEnabled()) log.debug("multiOrgNode="+rule.getMultiOrgNode()+" ruleTypeId="+ruleTypeIdStr);
                Integer ruleTypeId = new Integer(ruleTypeIdStr);
                Collection ruleTypes = getRuleTypes();
                RuleType ruleType = null;
                // Linear search of the cached rule types; if no id matches, the rule type is set
                // to null.
                for( Iterator iter=ruleTypes.iterator(); iter.hasNext();) {
                    RuleType type = (RuleType)iter.next();
                    if( type.getId().equals(ruleTypeId) ) {
                        ruleType = type;
                        break;
                    }
                }
                rule.setRuleType( ruleType );
                if (log.isDebugEnabled()) log.info("ruleType="+rule.getRuleType()+" preMainPost="+preMainPostType+" "+preMainPostPrty);
                rule.setExecutionOrderType(preMainPostType);
                rule.setExecutionOrderPriority(preMainPostPrty);
                if (log.isDebugEnabled()) log.info("preMainPost="+rule.getExecutionOrderType()+" "+ rule.getExecutionOrderPriority()+" transactionId="+transactionTypeIdStr);
                // The transaction definition is fetched by its numeric id; the debug log below
                // reads its component list.
                TransactionDefinition transactionType =
                        _ruleRepositoryService.getTransactionDefinition(Long.valueOf(transactionTypeIdStr));
                rule.setTransactionType(transactionType);


                if (log.isDebugEnabled()) log.info("componentList.size=" + rule.getTransactionType().getComponents().size()+" queueId="+queueId);
                // A blank queue id explicitly clears the queue rather than keeping any earlier
                // value.
                if( !StringUtil.isEmptyIgnoreSpace(queueId) ) {
                        rule.setQueueId(new Integer(queueId));
                } else {
                        rule.setQueueId(null);
                }
                if (log.isDebugEnabled()) log.info("queueId="+rule.getQueueId()+" preReqs="+preReqs+".");
                // Prerequisites are base rule ids separated by single spaces, so "12 15" yields
                // two dependencies; a double space produces an empty token that fails to parse.
                String[] preReqArray = preReqs != null && preReqs.length() > 0 ? preReqs.split(" ") : new String[]{};
                rule.setRuleDependencies(null);
                Set dependencies = new HashSet();
                // One scratch item is reused, with its base rule id reset before each call to
                // addDependentRule.
                RuleItemImpl preReqRuleItem = new RuleItemImpl();
                for( int i=0; i<preReqArray.length; i++ ) {
                        preReqRuleItem.setBaseRuleId(new Integer(preReqArray[i]));
                        RuleDependency edge =
                                _ruleRepositoryService.addDependentRule(preReqRuleItem);
                        dependencies.add(edge);
                }
                rule.setRuleDependencies(dependencies);

                if (log.isDebugEnabled()) log.info("dependencies.size="+rule.getRuleDependencies().size()+" state="+state);
                rule.setWorkflowState(state);
                if (log.isDebugEnabled()) log.info("workflowState="+rule.getWorkflowState()+" version="+version);
                // Version must be a plain integer string; workflow state above is stored as given.
                rule.setVersion(Integer.parseInt(version));
                if (log.isDebugEnabled()) log.info("version="+rule.getVersion());
                return rule;
        }

        /**
         * Maps upper-cased column names to "type format" strings, plus a fixed "currency" entry;
         * property lookups are cached per type within this call.
         */
        public Map<String,String> getWebAppFormats(Set columnNames) throws  ServiceException {
                // Given the list of column names, find
                // 1. the currency format,
                // 2. map of column names to data types
                // 3. data types to formats
                // of any in columnNames.
        Map<String, Object> params = new HashMap<String,Object>();
                // The set is copied into a list for the query parameter.
                params.put("columnNames", new ArrayList(columnNames));
                List varTypes = _dao.retrieveList("getVariableTypes", params);
                // Cache by type, of format
                Map<String,String> typeCache = new HashMap<String,String>();
                // The currency format is loaded up front because the "currency" entry is added
                // even if no column has that type.
                typeCache.put("currency", getProperty("webapp.currency.format", ""));

                Map<String,String> fmts = new HashMap<String,String>();
                // With an empty currency property this entry is "currency " with a trailing space.
                fmts.put("currency",  "currency " + typeCache.get("currency"));
                for(Iterator<Map<String,String>> it = varTypes.iterator(); it.hasNext();) {
                        Map<String,String> row = it.next();
                        // A row with a null VARIABLE_TYPE throws NullPointerException on trim.
                        String varType =  row.get("VARIABLE_TYPE").trim();
                        // format property name is webapp.<type>.format, e.g. webapp.date.time.format
                        varType = varType.equalsIgnoreCase("DateTime") ? "date.time": varType.toLowerCase();
                        // "DateTime" in any case maps to webapp.date.time.format; other types are
                        // lower-cased, so "Currency" reuses the cached currency format.
                        String fmt = typeCache.get(varType);
                        if (fmt == null) {
                            typeCache.put(varType, fmt = getProperty("webapp."+varType+".format", ""));
                        }
                        // Types whose format property is blank are left out, so such columns get
                        // no entry; two columns of one type each get an entry.
                        if (!fmt.equals("")) fmts.put(row.get("NAME").toUpperCase(), varType + " " + fmt);
                    }
                return fmts;
        }

        /**
         * Returns the code of the first highlightable alert type in the repository map's iteration
         * order.
         */
        public String getHighlightAlertTypeCode() throws ServiceException {
                // A single space is returned when no alert type is highlightable.
                String alertTypeCode = " ";
                Map<String, AlertType> alertTypes = _ruleRepositoryService.getAllAlertTypeInfo();
                if (log.isDebugEnabled()) {
                        log.info("AlertTypes: "+alertTypes);
                }
                for(AlertType alertType : alertTypes.values()) {
                        if (alertType.isHighlightable()) {
                                alertTypeCode = alertType.getCode();
                                break;
                        }
                }
                return alertTypeCode;
        }

        /** Given list of alert types, return a Map of alert types
         *  (as used in Transaction), to AlertType
         */
        public Map<String, AlertType> getAlertTypeInfo(List<String> alertTypes) throws ServiceException {
                // allAlertTypeInfo holds every alert type keyed by code; alertTypeInfo is chosen
                // below.
                Map<String, AlertType> alertTypeInfo, allAlertTypeInfo = _ruleRepositoryService.getAllAlertTypeInfo();
                if (log.isDebugEnabled()) {
                        log.info("limitBy="+(alertTypes == null ? "N/A": alertTypes.toString())+
                                " allAlertTypes="+StringUtils.toString(allAlertTypeInfo, "\n"));
                }
                // Filtering iterates the full map, so results keep its order rather than the order
                // of the requested list; requested codes that are unknown are skipped.
                if (alertTypes != null) {
                        // Insertion ordered map
                        alertTypeInfo = new LinkedHashMap<String, AlertType>();
                        for(String alertTypeCode : allAlertTypeInfo.keySet()) {
                                if (alertTypes.contains(alertTypeCode)) {
                                        alertTypeInfo.put(alertTypeCode, allAlertTypeInfo.get(alertTypeCode));
                                }
                        }
                } else {
                        // A null list returns the repository's map object itself rather than a
                        // filtered copy.
                        alertTypeInfo = allAlertTypeInfo;
                }
                if (log.isDebugEnabled()) {
                        log.info("alertTypeInfo="+alertTypeInfo);
                }
                return alertTypeInfo;
        }


        /**
         * Turns "field:value field2:value2" into components, one per space-separated pair, in
         * input order; blank input yields an empty list.
         */
        public List<Component> getComponentsFromFieldValuePairs( String componentFieldValuePairs ) {
                // Parse out the components according to the componentFieldValuePairs string format: "fieldName:value fieldName2:value ..."
                String[] compPairArray = StringUtil.isEmptyIgnoreSpace(componentFieldValuePairs) ?
                        new String[0] : componentFieldValuePairs.split(" ");
                List<Component> componentList = new ArrayList<Component>();
                for( int i=0; i<compPairArray.length; i++ ) {
                        // A pair without a colon throws ArrayIndexOutOfBoundsException; with extra
                        // colons only the text up to the second colon is used, so "f:a:b" gives
                        // value "a".
                        String[] parts = compPairArray[i].split(":");
                        Component component =
                                _ruleRepositoryService.getComponent(parts[0], parts[1]);
                        componentList.add(component);
                }
                return componentList;
        }



}
