/*
 * Provides the rule-testing and lookup-list services of the rules module, layered on
 * RulesBaseServiceImpl, whose DAO, authorization manager, multi-org service and location getters
 * it uses throughout. testRule assembles a RuleTestBuilder, generates test code, syntax-checks
 * every co-requisite rule and only then hands the generated code to a RuleTestRaptorImpl to run.
 * The getUsableTenantNode(s) overloads all narrow to one set of multi-org keys, resolved to tenant
 * root nodes by the multi-org service. The lookup-list methods query the
 * "getLookupListDefinitions" statement, optionally limited to lists named in deployable rule code,
 * then merge in last-modified times read from the lookup list contents files on disk. Files on
 * disk with no registered definition are reported with negative ids, which getLookupList later
 * recognises to take the unregistered path.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless apart from the collaborators inherited from the base class, so a single instance can
 * be shared between calls.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Matches a lowercase letter or underscore followed by up to 31 word characters and the
     * ".sas7bdat" suffix, so the name part is 1 to 32 characters; names beginning with an
     * uppercase letter do not match because the pattern is not case-insensitive.
     */
    public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");
    /**
     * Read once so that getLookupListContentsLastModifiedTimestamp can normalise path separators
     * to the running platform.
     */
    private static final String FILESEP = System.getProperty("file.separator");

    /**
     * Returns the builder itself so callers can read its generated code, logs, error counts and,
     * when code was run, the attached SAS server; with codeGenOnly the code is generated but
     * neither syntax-checked nor run.
     */
    public RuleTestBuilder testRule(RuleItemImpl ruleToTest, Date startDate, Date endDate,
                                    String accountPrefix, String whereClause, String obsCount, boolean debug,
                                    boolean codeGenOnly, String samplePercent, String sampleKey) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering testRule: " +
                    " startDate=" + startDate +
                    " endDate=" + endDate +
                    " accountPrefix=" + accountPrefix +
                    " whereClause=" + whereClause +
                    " obsCount=" + obsCount +
                    " debug=" + debug +
                    " codeGenOnly=" + codeGenOnly +
                    " samplePercent=" + samplePercent +
                    " sampleKey=" + sampleKey +
                    " rule=" + ruleToTest);
        }

        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        QueueService queueService = (QueueService) appRegistry.getBean("queueService");
        // The builder takes a list of rules, so the single rule under test is wrapped in a
        // one-element list.
        List ruleToTestInList = Arrays.asList(new RuleItemImpl[] { ruleToTest });
        RuleTestBuilder testBuilder = new RuleTestBuilder();
        testBuilder.setRulesService(this);
        testBuilder.setAuthorizationManager(_authorizationManager);
        testBuilder.setQueueService(queueService);
        testBuilder.setMultiOrgService(_multiOrgService);
        testBuilder.setRuleRepositorySevice(getRuleRepositoryService());
        // The tenant root is taken from the rule's own multi-org node rather than the user's
        // working business unit.
        testBuilder.setTenantRootMultiOrgNode(getUsableTenantNode(ruleToTest.getMultiOrgNode().getKey()));
        testBuilder.setDAO(_dao);

        try {
            String sample;
            // Sampling is used only when both the percent and the key are non-blank; e.g.
            // samplePercent "10" and sampleKey "ACCT" give "10%ACCT#1/1", while a blank key gives
            // "".
            if (StringUtil.isEmptyIgnoreSpace(sampleKey) || StringUtil.isEmptyIgnoreSpace(samplePercent)) {
                sample = "";
            } else {
                sample = samplePercent + "%" + sampleKey + "#1/1";
            }
            // True only for an all-digit count above 1000: "5000" gives true, "1000" false, "MAX"
            // false; a null or overlong count throws here and is wrapped by the catch below.
            boolean pipeResultsToSummary = obsCount.matches("\\d+") && (Long.parseLong(obsCount) > 1000);
            boolean cacheUserVars = true;
            boolean sortInSas = true;
            // debug and codeGenOnly are combined into the last argument, so asking for code only
            // also turns that option on.
            testBuilder.build("ruleTest", ruleToTestInList, 0, false, true, false, true, pipeResultsToSummary, sample,
                              cacheUserVars, sortInSas, false, ruleToTest.getAlertTypeCode(), startDate, endDate,
                              accountPrefix, whereClause, obsCount, getUser(), debug || codeGenOnly);
        } catch (Throwable th) {
            th.printStackTrace();
            throw new ServiceException(th);
        }

        if (!codeGenOnly) {
            List rules = testBuilder.getDeployableRulesInExecutionOrder();
            Iterator it = rules.iterator();
            while (it.hasNext()) {
                RuleItem rule = (RuleItem) it.next();
                // Each rule gets a fresh checker; the 80-column rule applies only when the
                // property "rule_code_80_columns_ind" is exactly "1".
                RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, "1".equals(getProperty("rule_code_80_columns_ind")));
                checker.setCheckoutUser(getUser());
                checker.check();
                int errorCount = checker.getErrorCount();
                // Errors are recorded in the builder's alternate count and HTML log instead of
                // stopping the loop, so every co-requisite rule is checked and reported in one
                // run.
                if (errorCount != 0) {
                    testBuilder.incrementAlternateErrorCount(errorCount);
                    testBuilder.addToAlternateLog(
                            "<B><font color=red>ERROR: Errors in co-requisite rule #" +
                            rule.getBaseRuleId() + "." + rule.getVersion() + " \"" + rule.getName() +
                            "\" appear below.</font></B>");
                    testBuilder.addToAlternateLog(
                            "<B><font color=red>ERROR: Correct and re-save rule #" +
                            rule.getBaseRuleId() + "." + rule.getVersion() + " and try this run again.</font></B>");
                    testBuilder.addToAlternateLog(checker.getDecoratedLog());
                    testBuilder.addToAlternateLog("\r\n\r\n");
                } else if (log.isDebugEnabled()) {
                    log.info("Rule " + rule.getBaseRuleId() + "." + rule.getVersion() + " passed syntax check");
                }
            }

            // Code runs only when the builder reports zero errors; the generated code is followed
            // by the executor code in one statement string.
            if (testBuilder.getErrorCount().intValue() == 0) {
                RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
                sasServer.setDebugFlag(debug ? "1" :"0");
                sasServer.runStatements(testBuilder.getGeneratedCode() + testBuilder.getExecutorCode());
                testBuilder.setSasServer(sasServer);
            } else if (log.isDebugEnabled()) {
                log.info("Syntax errors in co-reg rules");
            }
        }

        return testBuilder;
    }

    /**
     * Uses the root multi-org node of the current working business unit; get(0) raises
     * IndexOutOfBoundsException if no tenant root is found.
     */
    public MultiOrgNode getUsableTenantNode() throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("workingBU=" + _authorizationManager.getWorkingBusinessUnitItem() +
                    " morg=" + _authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey());
        }
        return getUsableTenantNodes(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey()).get(0);
    }

    /**
     * Same as the no-argument form but for an explicit key; only the first resolved node is
     * returned.
     */
    public MultiOrgNode getUsableTenantNode(String multiOrgNodeKey) throws ServiceException {
        return getUsableTenantNodes(multiOrgNodeKey).get(0);
    }

    public MultiOrgNode getUsableTenantNode(Set<String> multiOrgNodeKeys) throws ServiceException {
        return getUsableTenantNodes(multiOrgNodeKeys).get(0);
    }

    /**
     * The list form of the working-business-unit lookup, returning every resolved tenant root
     * rather than the first.
     */
    public List<MultiOrgNode> getUsableTenantNodes() throws ServiceException {
        String multiOrgNodeKey = _authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey();
        return getUsableTenantNodes(multiOrgNodeKey);
    }

    /**
     * Wraps the single key in a set so that all key-based overloads end in the same query.
     */
    public List<MultiOrgNode> getUsableTenantNodes(String multiOrgNodeKey) throws ServiceException {
        Set<String> multiOrgNodeKeys = new HashSet<String>();
        multiOrgNodeKeys.add(multiOrgNodeKey);
        return getUsableTenantNodes(multiOrgNodeKeys);
    }

    public List<MultiOrgNode> getUsableTenantNodes(MultiOrgNode multiOrgNode) throws ServiceException {
        List<MultiOrgNode> multiOrgNodes = new ArrayList<MultiOrgNode>();
        multiOrgNodes.add(multiOrgNode);
        return getUsableTenantNodes(multiOrgNodes);
    }

    /**
     * A null list yields an empty key set; keys are trimmed and duplicates collapse in the set
     * before the query.
     */
    public List<MultiOrgNode> getUsableTenantNodes(List<MultiOrgNode> selectedNodes) throws ServiceException {
        Set<String> selectedNodeKeys = new HashSet<String>();
        if (selectedNodes != null) {
            for (MultiOrgNode selectedNode : selectedNodes) {
                selectedNodeKeys.add(selectedNode.getKey().trim());
            }
        }

        return getUsableTenantNodes(selectedNodeKeys);
    }

    public List<MultiOrgNode> getUsableTenantNodes(Set<String> selectedNodeKeys) throws ServiceException {
        // Resolution is done entirely by the multi-org service; the set is copied into a list
        // because that service takes a list.
        List<MultiOrgNode> usableTenantNodes = _multiOrgService.getTenantRootMultiOrgNodes(new ArrayList<String>(selectedNodeKeys));
        if (log.isDebugEnabled()) {
            log.info("Usable tenant node keys from " + selectedNodeKeys + " for user " + _authorizationManager.getUsername() +
                     ": " + StringUtils.join(usableTenantNodes, " "));
        }
        return usableTenantNodes;
    }

    /**
     * Builds the lookup-list definition block used by the generated code: a NAME, COLS and INDS
     * entry per list, each built by getContinuedString with a width of 71.
     */
    public String getLookupListDefinitionDataLines(String engine, boolean ignoreTestingRules,
            boolean ignoreRuleCount, BusinessUnitItem businessUnit, Map deployableRules) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Enter getLookupListDefintionDataLines: " +
                     "engine=" + engine +
                     " ignoreTestingRules=" + ignoreTestingRules +
                     " ignoreRuleCount=" + ignoreRuleCount +
                     " businessUnit=" + businessUnit +
                     " deployableRules:" +
                     "\n" + (deployableRules == null ? "null" : StringUtils.join(deployableRules, "\r\n")));
        }
        List definitions = getLookupListDefinitions(engine, ignoreTestingRules, businessUnit, deployableRules);
        if (log.isDebugEnabled()) {
            log.info("Lookup list definitions for engine=" + engine +
                     "\n" + StringUtils.toString(definitions, "\n"));
        }
        // The system-of-record id prefixes every list name and, for plain SAS file names, the
        // library name too.
        String morg = getSystemOfRecordID();
        SasBuffer sb = new SasBuffer();
        // The block always starts with one line end, so an empty definition list still yields a
        // non-empty string.
        sb.appendLineEnd(" ");
        Iterator iter = definitions.iterator();
        while (iter.hasNext()) {
            Map definition = (Map)  iter.next();
            // Lists used by no rule are skipped unless ignoreRuleCount is set; RULECOUNT is
            // assumed to be a non-null Integer.
            if (ignoreRuleCount || ((Integer) definition.get("RULECOUNT")).intValue() > 0) {
                sb.append(StringUtils.getContinuedString("NAME=" + morg + "_" + definition.get("NAME"), 71));
                sb.append(StringUtils.getContinuedString("COLS=" + definition.get("COLS"), 71));
                String inds = (String) definition.get("INDS");
                // A plain file name is rewritten to library.member form: with engine "age", system
                // id "X1" and INDS "accts.sas7bdat", INDS becomes "LAX1.accts"; anything not
                // matching the pattern is emitted unchanged.
                if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
                    inds = "L" + engine.substring(0, 1).toUpperCase() +
                           morg + "." + removeSasExtension(inds);
                }
                sb.append(StringUtils.getContinuedString("INDS=" + inds, 71));
            }
        }
        return sb.toString();
    }

    /**
     * Strips the 9-character ".sas7bdat" suffix: "accts.sas7bdat" becomes "accts"; other names are
     * returned unchanged.
     */
    private String removeSasExtension(String inds) {
        if (inds.endsWith(".sas7bdat")) {
            return inds.substring(0, inds.length() - 9);
        } else {
            return inds;
        }
    }

    /**
     * Appends ".sas7bdat" only when the name has no dot at all, so "accts" becomes
     * "accts.sas7bdat" while "accts.csv" is left alone.
     */
    private String addSasExtension(String inds) {
        if (inds.indexOf(".") < 0) {
            return inds + ".sas7bdat";
        } else {
            return inds;
        }
    }

    /**
     * Flattens the list beans into maps keyed NAME, INDS, COLS, LABEL and RULECOUNT, the shape
     * that getLookupListDefinitionDataLines reads; only registered definitions are returned
     * because onlyLists is true.
     */
    public List getLookupListDefinitions(String engine, boolean ignoreTestingRules,
            BusinessUnitItem businessUnit, Map deployableRules) throws ServiceException {
        List lookupLists = getLookupLists(engine, null, null, true, ignoreTestingRules, businessUnit, deployableRules);
        List lookupListMaps = new ArrayList();
        Iterator it = lookupLists.iterator();
        while (it.hasNext()) {
            LookupList lookupList = (LookupList) it.next();
            Map lookupListMap = new HashMap();
            lookupListMap.put("NAME", StringUtils.chomp(lookupList.getName()));
            lookupListMap.put("INDS", StringUtils.chomp(lookupList.getInds()));
            lookupListMap.put("COLS", StringUtils.chomp(lookupList.getTypedColumns()));
            lookupListMap.put("LABEL", StringUtils.chomp(lookupList.getDesc()));
            lookupListMap.put("RULECOUNT", lookupList.getRuleCount());
            lookupListMaps.add(lookupListMap);
        }
        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListDefinitions: " + lookupListMaps);
        }
        return lookupListMaps;
    }

    /**
     * Convenience overload that skips reading file timestamps.
     */
    public List getLookupLists(String engine, String name, String inds, boolean onlyLists,
            boolean ignoreTestingRules, BusinessUnitItem businessUnitItem,
            Map deployableRules) throws ServiceException {
        return getLookupLists(engine, name, inds, onlyLists, ignoreTestingRules,
                              businessUnitItem, deployableRules,
                              false); // Don't Fetch last modified timestamp from lookup list contents file
    }

    /**
     * listsInUse is null when no deployable rules were given, meaning no filter, and empty when
     * rules were given but reference no lists; the three list modes are onlyLists with timestamps,
     * onlyLists alone, and the full merge with files on disk.
     */
    public List getLookupLists(String engine, String name, String inds, boolean onlyLists,
            boolean ignoreTestingRules, BusinessUnitItem businessUnitItem,
            Map deployableRules, boolean includeRefreshDateTime) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupLists: " +
                    "engine=" + engine +
                    " name=" + name +
                    " inds=" + inds +
                    " onlyListDefinitions=" + onlyLists +
                    " ignoreTestingRules=" + ignoreTestingRules +
                    " businessUniItem=" + (businessUnitItem == null ? "null" : businessUnitItem) +
                    " includeRefreshDateTime=" + includeRefreshDateTime +
                    " deployableRules:" +
                    "\n" + (deployableRules == null ? "null" : StringUtils.join(deployableRules, "\r\n")));
        }
        List<String> listsInUse = getListsInUse(engine, deployableRules);
        List<LookupList> definitions;

        if (listsInUse != null && listsInUse.size() == 0) {
            // Avoid quering tables for lookup lists that aren't in use by deployed rules
            definitions = new ArrayList<LookupList>();
        } else {
            Map params = new HashMap();
            if (listsInUse != null) {
                params.put("listsInUse", listsInUse);
            }

            // "ALL", like null, means no engine filter; other values are compared in upper case.
            if (engine != null && ! engine.equals("ALL")) {
                params.put("engine", engine.toUpperCase());
            }

            if (name != null) {
                params.put("name", name.toUpperCase());
            }

            if (businessUnitItem != null) {
                params.put("businessUnitId", businessUnitItem.getBuId());
            }

            if (inds != null) {
                // A plain SAS file name is queried both with and without its extension:
                // "accts.sas7bdat" sets "ACCTS.SAS7BDAT" and "ACCTS"; other values are passed as
                // one upper-cased "inds" parameter.
                if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
                    params.put("indsWithExtension", addSasExtension(inds).toUpperCase());
                    params.put("indsWithoutExtension", removeSasExtension(inds).toUpperCase());
                } else {
                    params.put("inds", inds.toUpperCase());
                }
            }

            if (ignoreTestingRules) {
                params.put("ignoreTestingRules", "1");
            }

            definitions = _dao.retrieveList("getLookupListDefinitions", params);

            // With onlyLists and no timestamps requested, the query result is returned as is.
            if (onlyLists && includeRefreshDateTime) {
                if (log.isDebugEnabled()) {
                    log.info("Fetching refreshDateTime engine=" + engine +
                             " name=" + name +
                             " inds=" + inds);
                }
                for (LookupList listInfo : definitions) {
                    String fileName = listInfo.getInds();
                    // A missing contents file leaves the refresh time null.
                    listInfo.setRefreshDateUtcMillis(getLookupListContentsLastModifiedTimestamp(fileName, engine));
                }
            } else if (! onlyLists) {
                // Fetch content file info
                if (log.isDebugEnabled()) {
                    log.info("Fetching content file info: " +
                            "engine=" + engine +
                            " name=" + name +
                            " inds=" + inds);
                }

                // File names are keys of a TreeMap, so unregistered files later receive ids in
                // ascending name order.
                Collection<String> filesList = getLookupListContentsFileList(engine);
                // "sort" the files list in natural (asc) order
                SortedMap<String, Long> fileToRefreshDateMap = new TreeMap<String, Long>();
                for (String fileName : filesList) {
                    fileToRefreshDateMap.put(fileName, getLookupListContentsLastModifiedTimestamp(fileName, engine));
                }

                List<LookupList> registered = definitions;
                // The business unit and in-use filters are dropped for this second query so that
                // files registered under another unit or by unused lists are not reported as
                // unregistered; params is changed in place.
                if (businessUnitItem != null || listsInUse != null) {
                    params.remove("businessUnitId");
                    params.remove("listsInUse");

                    registered = _dao.retrieveList("getLookupListDefinitions", params);
                }

                // Match registered list definitions with files list info
                Set registeredFiles = new HashSet();
                // Registration is matched on the exact INDS string against the file name as
                // listed; a file whose timestamp came back null does not count as registered here.
                for (LookupList listInfo: registered) {
                    Long refreshDateUtcMillis = fileToRefreshDateMap.get(listInfo.getInds());
                    if (refreshDateUtcMillis != null) {
                        listInfo.setRefreshDateUtcMillis(refreshDateUtcMillis);
                        registeredFiles.add(listInfo.getInds());
                    }
                }
                // Timestamps are also copied onto the returned definitions because, after the
                // second query, they can be different objects from those in registered.
                for (LookupList listInfo : definitions) {
                    Long refreshDateUtcMillis = fileToRefreshDateMap.get(listInfo.getInds());
                    if (refreshDateUtcMillis != null) {
                        listInfo.setRefreshDateUtcMillis(refreshDateUtcMillis);
                    }
                }
                // Unregistered files are added with negative mock ids
                int mockSurrogateKey = 0;
                for (String fileName : fileToRefreshDateMap.keySet()) {
                    if (! registeredFiles.contains(fileName)) {
                        Long refreshDateUtcMillis = fileToRefreshDateMap.get(fileName);
                        LookupList listInfo = new LookupListImpl();
                        listInfo.setInds(fileName);
                        listInfo.setRefreshDateUtcMillis(refreshDateUtcMillis);
                        listInfo.setId(new Integer(--mockSurrogateKey));
                        listInfo.setLstupdtNbr(new Integer(0)); // set the updt counter for unregistered lists to 0
                        definitions.add(listInfo);
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupLists: " + definitions);
        }
        return definitions;
    }

    /**
     * Returns null when deployableRules is null, otherwise the distinct lower-cased list names
     * passed as first argument to %listcontains, %listvalues or %lookup anywhere in the deployable
     * rule code.
     */
    private List<String> getListsInUse(String engine, Map deployableRules) {
        List<String> listsInUse = null;
        int ruleCount = 0;
        if (deployableRules != null) {
            String tail = "\\s*\\(\\s*([0-9a-z_]+)\\s*,";  // captures the list name passed as the first argument
            String regExpr = "%listcontains" + tail +
                             "|%listvalues" + tail +
                             "|%lookup" + tail;
            // Case-insensitive, so "%LOOKUP( Hot_Accts , x)" yields "hot_accts".
            Pattern pattern = Pattern.compile(regExpr, Pattern.CASE_INSENSITIVE);
            Set<String> listSet = new HashSet<String>();
            // deployableRules maps a rule type id to that type's list of rules.
            for (Integer ruleTypeId : (Set<Integer>) deployableRules.keySet()) {
                for (RuleItem rule : (List<RuleItem>) deployableRules.get(ruleTypeId)) {
                    // For AGE a non-queue rule, and for OSE a queue rule, ends the scan of the
                    // rest of that rule type's list; other engines scan every rule.
                    if ("AGE".equalsIgnoreCase(engine) && ! rule.getRuleType().isQueueType() ||
                        "OSE".equalsIgnoreCase(engine) && rule.getRuleType().isQueueType()) {
                        break;
                    }
                    // ruleCount is used only in the debug log below.
                    ruleCount++;
                    // A rule with null code is scanned as an empty string and contributes nothing.
                    Matcher matcher = pattern.matcher(rule.getCode() == null ? "" : rule.getCode());
                    while (matcher.find()) {
                        // Group 0 is the whole match, which starts with "%", and groups for the
                        // other two alternatives are unset, so only the captured list name is
                        // added.
                        for (int ii = 0; ii <= matcher.groupCount(); ii++) {
                            String group = matcher.group(ii);
                            if (! StringUtil.isEmptyIgnoreSpace(group) && ! group.startsWith("%")) {
                                listSet.add(group.toLowerCase());
                            }
                        }
                    }
                }
            }
            // Built from a HashSet, so the order of names is not defined.
            listsInUse = new ArrayList<String>(listSet);
        }
        if (log.isDebugEnabled()) {
            log.info("Engine=" + engine +
                     " ruleCount=" + ruleCount +
                     " listsInUse=" + StringUtils.toString(listsInUse));
        }
        return listsInUse;
    }

    /**
     * Single-file wrapper; an empty or null result is reported as an OptimisticLockException.
     */
    public LookupList getLookupListContentsFileInfo(String engine, String fileName) throws ServiceException, OptimisticLockException {
        List listsInfo = getLookupListContentsFilesInfo(engine, Arrays.asList(fileName));
        if (listsInfo == null || listsInfo.size() == 0) {
            throw new OptimisticLockException();
        } else {
            return (LookupList) listsInfo.get(0);
        }
    }

    /**
     * Returns one entry per requested name, in request order; duplicate names give duplicate
     * entries, and for registered files those entries share one bean.
     */
    public List getLookupListContentsFilesInfo(String engine, Collection fileNames) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListContentsFilesInfo: " +
                     "engine=" + engine +
                     " fileName=" + StringUtils.toString(fileNames));
        }
        Map lookupListMap = new HashMap();
        // Registered lists for the engine are loaded without business unit or in-use filtering and
        // indexed by INDS.
        Iterator it = getLookupLists(engine, null, null, true, false, null, null).iterator();
        while (it.hasNext()) {
            LookupList listInfo = (LookupList) it.next();
            lookupListMap.put(listInfo.getInds(), listInfo);
        }
        List filesInfo = new ArrayList();
        it = fileNames.iterator();
        while (it.hasNext()) {
            String fileName = (String) it.next();
            LookupList listInfo = (LookupList) lookupListMap.get(fileName);
            // An unregistered file gets a new bean carrying only its name and the engine's SAS,
            // web and loader locations.
            if (listInfo == null) {
                listInfo = new LookupListImpl();
                listInfo.setInds(fileName);
                listInfo.setSasLocation(getLookupListLocationSas(engine));
                listInfo.setWebLocation(getLookupListLocationWeb(engine));
                listInfo.setLoaderLocation(getLookupListLocationLoader(engine));
            }
            // Registered beans are overwritten too: each entry gets engine set, rule count 0 and
            // id -1, so callers cannot tell registered from unregistered files by id.
            listInfo.setRefreshDateUtcMillis(getLookupListContentsLastModifiedTimestamp(fileName, engine));
            listInfo.setEngine(engine);
            listInfo.setRuleCount(new Integer(0));  // Unassociated lists have no rule count
            listInfo.setId(new Integer(-1)); // Unassociated list id is set to -1 as a flag
            filesInfo.add(listInfo);
        }
        return filesInfo;
    }

    /**
     * A negative id selects the unregistered-file path keyed by lookupListInds; otherwise the
     * definition is read by id within the working business unit.
     */
    public LookupList getLookupList(String engine, String lookupListIdStr, String lstupdatNbrStr, String lookupListInds) throws ServiceException, OptimisticLockException {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupList: " +
                     "engine=" + engine +
                     " lookupListId=" + lookupListIdStr +
                     " lstupdtNbr=" + lstupdatNbrStr +
                     " lookupListInds=" + lookupListInds);
        }
        Integer lookupListId = null;
        try {
            // A null or non-numeric id is logged and rethrown as a ServiceException.
            lookupListId = new Integer(lookupListIdStr);
        } catch (Throwable th) {
            String msg = "Invalid lookup list ID: " + lookupListIdStr;
            log.error(msg + " " + StringUtils.getPartialStackTrace(th, 999));
            throw new ServiceException(msg, th);
        }

        LookupList listInfo;
        if (lookupListId.intValue() < 0) {
            // Handle unregistered lookup lists.
            listInfo = getLookupListContentsFileInfo(engine, lookupListInds);
        } else {
            Map params = new HashMap();
            params.put("listId", lookupListId);
            // The update number is optional; when given it limits the query to that exact version,
            // so a stale number returns no row and ends in OptimisticLockException. A non-numeric
            // update number throws NumberFormatException out of this method.
            if (! StringUtil.isEmptyIgnoreSpace(lstupdatNbrStr)) {
                params.put("lstupdtNbr", new Integer(lstupdatNbrStr));
            }
            params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
            List definitions = _dao.retrieveList("getLookupListDefinitions", params);
            // Anything but exactly one row, whether the list is missing, stale or in another
            // business unit, is reported as an optimistic lock conflict.
            if (definitions == null || definitions.size() != 1) {
                throw new OptimisticLockException();
            }
            listInfo = (LookupList) definitions.get(0);
            // Locations and the refresh time use the engine stored on the definition, not the
            // engine argument.
            listInfo.setRefreshDateUtcMillis(getLookupListContentsLastModifiedTimestamp(listInfo.getInds(), listInfo.getEngine()));
            listInfo.setSasLocation(getLookupListLocationSas(listInfo.getEngine()));
            listInfo.setWebLocation(getLookupListLocationWeb(listInfo.getEngine()));
            listInfo.setLoaderLocation(getLookupListLocationLoader(listInfo.getEngine()));
        }
        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupList: " + listInfo);
        }
        return listInfo;
    }

    /**
     * Returns the file's last-modified time in epoch milliseconds, or null with a warning when the
     * file is absent.
     */
    private Long getLookupListContentsLastModifiedTimestamp(String inds, String engine) throws ServiceException {
        Long refreshDateUtcMillis = null;
        // The web location is joined directly to the file name, so it must end with a separator;
        // the extension is added only when inds has no dot.
        String inputName = getLookupListLocationWeb(engine) + addSasExtension(inds);
        // Both separator styles are normalised to the platform's: on a "/" platform "lists\accts"
        // becomes "lists/accts.sas7bdat".
        if (FILESEP.equals("\\")) {
            inputName = inputName.replaceAll("/", "\\\\");
        } else {
            inputName = inputName.replaceAll("\\\\", "/");
        }
        File file = new File(inputName);
        if (file.exists()) {
            refreshDateUtcMillis = file.lastModified();
        } else {
            log.warn("Lookup list contents file " + inputName + " does not exist.");
        }
        return refreshDateUtcMillis;
    }

}
