package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionAction;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.io.File;
import java.io.StringWriter;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

    private RuleRepositoryService _ruleRepositoryService;
    private final Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public List<Map<String, Object>> getTestwareData(String testwareSelectStatement) {
        log.info("TESTSQL: " + testwareSelectStatement);
        Map params = new HashMap<>();
        params.put("testwareSelectStatement", testwareSelectStatement);
        return _dao.getAll("getTestwareData", params, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public void checkForPrivilege(String privName, String noteLocation) throws AuthorizationException {
        if (!this._authorizationManager.isAuthorizedForPrivilege(privName)) {
            throw new AuthorizationException(new ResourceEntry("rules.privilege.unauthorized.for.service.fmt.txt", new String[] {noteLocation}));
        }

        if (log.isDebugEnabled()) {
            log.info("Successfully Checked for Privilege " + privName + " for " + noteLocation);
        }
    }

    @Override
    public boolean hasPrivilege(String privName) {
        boolean privileged = false;
        try {
            privileged = this._authorizationManager.isAuthorizedForPrivilege(privName);
        } catch (AuthorizationException aex) {
            // no privilege, so just return false
        }
        if (log.isDebugEnabled()) {
            log.info("Privilege for " + privName + ": " + privileged);
        }
        return privileged;
    }

    public Integer deploy(StringWriter messageWriter, boolean doPostRuleGenCommand, boolean generateOnlyStubFile)
            throws ServiceException {
        return null;
    }

    @Override
    public DeploymentPackage getDeploymentInfo(String multiOrgNodeKey, Long businessUnitId) throws ServiceException {
        // compares the current rules in "Production" and "Testing" workflow state with those in the
        // most recently deployed build, matching rules by baseRuleId.
        // Rule version and timestamp are compared to determine if a rule has been updated since last deployment.
        DeploymentPackage deploymentPackage = new DeploymentPackage();
        List<RuleItemListEntry> additions = new ArrayList<>();
        List<RuleItemListEntry> updates = new ArrayList<>();
        List<RuleItemListEntry> deactivations = new ArrayList<>();
        deploymentPackage.setKey(multiOrgNodeKey);      // tenant
        Map<String, Object> map = (Map) _dao.get("getMostRecentDeployment", multiOrgNodeKey, ITypeLiteral.MAP_SO.refClass());
        List<RuleItemListEntry> lastDeploymentPackageRules;
        if (map != null) {
            deploymentPackage.setLastDeploymentTimestamp((Date)map.get("createTimestamp"));
            HashMap params = new HashMap();
            params.put("id", map.get("id"));
            if (businessUnitId != null) {
                params.put("businessUnitId", businessUnitId);
            }
            lastDeploymentPackageRules = _dao.getAll("getBuildRules", params, RuleItemListEntry.class);
        } else {
            lastDeploymentPackageRules = new ArrayList<>();
        }

        HashMap<Integer, RuleItemListEntry> lastDeploymentProductionRuleMap = new HashMap<>();
        HashMap<Integer, RuleItemListEntry> lastDeploymentTestingRuleMap = new HashMap<>();
        Iterator<RuleItemListEntry> itr = lastDeploymentPackageRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry item = itr.next();
            if (item.getWorkflowState().compareTo("Production") == 0) {
                lastDeploymentProductionRuleMap.put(item.getBaseRuleId(), item);
            } else {
                lastDeploymentTestingRuleMap.put(item.getBaseRuleId(), item);
            }
        }

        List<RuleItemListEntry> productionRules = new ArrayList<>();
        List<RuleItemListEntry> testingRules = new ArrayList<>();
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, businessUnitId);

        HashMap<Integer, RuleItemListEntry> thisDeploymentTestingRuleMap = new HashMap<>();
        itr = testingRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry item = itr.next();
            thisDeploymentTestingRuleMap.put(item.getBaseRuleId(), item);
        }
        HashMap<Integer, RuleItemListEntry> thisDeploymentProductionRuleMap = new HashMap<>();
        itr = productionRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry item = itr.next();
            thisDeploymentProductionRuleMap.put(item.getBaseRuleId(), item);
        }
        // check for deletions
        itr = lastDeploymentPackageRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry oldDeploymentRuleVersion = itr.next();
            if (oldDeploymentRuleVersion.getWorkflowState().compareTo("Production") == 0) {
                RuleItemListEntry newDeploymentRuleVersion = thisDeploymentProductionRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
                if (newDeploymentRuleVersion == null) {
                    deactivations.add(oldDeploymentRuleVersion);
                }
            }
        }
        // check for new and updated rules
        itr = productionRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry newDeploymentRuleVersion = itr.next();
            RuleItemListEntry oldDeploymentRuleVersion = lastDeploymentProductionRuleMap.get(newDeploymentRuleVersion.getBaseRuleId());
            if (oldDeploymentRuleVersion == null) {
                additions.add(newDeploymentRuleVersion);
            } else if (oldDeploymentRuleVersion.getVersion() != newDeploymentRuleVersion.getVersion()) {
                updates.add(newDeploymentRuleVersion);
            }
        }

        // check for changes in state of testing rules
        itr = lastDeploymentPackageRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry oldDeploymentRuleVersion = itr.next();
            if (oldDeploymentRuleVersion.getWorkflowState().compareTo("Testing") == 0) {
                RuleItemListEntry newDeploymentRuleVersion = thisDeploymentTestingRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
                if (newDeploymentRuleVersion == null) {
                    // may have been promoted to production
                    newDeploymentRuleVersion = thisDeploymentProductionRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
                    if (newDeploymentRuleVersion != null) {
                        updates.add(newDeploymentRuleVersion);
                    }
                } else {
                    // compare last update time for this version
                    if (newDeploymentRuleVersion.getLastUpdateTimestampUtcMillis() != oldDeploymentRuleVersion.getLastUpdateTimestampUtcMillis()) {
                        updates.add(newDeploymentRuleVersion);
                    }
                }
            }
        }
        deploymentPackage.setAdditions(additions);
        deploymentPackage.setUpdates(updates);
        deploymentPackage.setDeactivated(deactivations);

        return deploymentPackage;
    }

    @Override
    public List<DeploymentPackage> getDeploymentList() throws ServiceException {
        // note: we use the tenant key as the package key
        List<DeploymentPackage> deployments = new ArrayList<>();
        List<MultiOrgNode> MultiOrgNodeList = _multiOrgService.getMultiOrgNodeListInAlphabeticalOrder(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
        Iterator<MultiOrgNode> itr = MultiOrgNodeList.iterator();
        while (itr.hasNext()) {
            MultiOrgNode node = itr.next();
            DeploymentPackage deploymentPackage = getDeploymentInfo(node.getKey(), null);
            deployments.add(deploymentPackage);
            deploymentPackage.setName(node.getLabel());
            deploymentPackage.setId(node.getId());
        }
        return deployments;
    }

    @Override
    public Build getBuild(Integer buildId) throws ServiceException {
        BuildImpl build = (BuildImpl)_dao.get("getBuild", buildId, BuildImpl.class);
        return build;
    }

    @Override
    public List<Long> getMatchingUserVarSegmentIdsForTenants(List<MultiOrgNode> tenantMultiOrgNodes, String definer) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Enter getMatchingUserSegmentsForTenants: " + StringUtils.join(tenantMultiOrgNodes, "\n"));
        }
        Map params = new HashMap();
        params.put("segmentMultiOrgNodes", tenantMultiOrgNodes);
        params.put("definer", definer);
        List<Map<String, Object>> matchingSegmentList = _dao.getAll("getMatchingSegmentsForTenants", params, ITypeLiteral.MAP_SO.refClass());
        Map<Integer, Map<String, Long>> morgIdToCharKeys = new HashMap();
        for (Map<String, Object> segmentRow : matchingSegmentList) {
            Integer morgId = ((Number)segmentRow.get("TENANT_MULTI_ORG_ID")).intValue();
            Map<String, Long> charKeys = morgIdToCharKeys.get(morgId);
            if (charKeys == null) {
                morgIdToCharKeys.put(morgId, (charKeys = new HashMap<String, Long>()));
            }
            charKeys.put("" + segmentRow.get("SEGMENT_PREFIX_CHAR") + segmentRow.get("SEGMENT_KEY_FIELD_NAMES"), ((Number)segmentRow.get("SEGMENT_ID")).longValue());
        }
        Collection<Long> matchingSegments = new ArrayList<>();
        Map<String, Long> referenceCharKeys = morgIdToCharKeys.get(tenantMultiOrgNodes.get(0).getId());
        if (referenceCharKeys != null && referenceCharKeys.size() != 0) {
            if (tenantMultiOrgNodes.size() == 1) {
                matchingSegments = referenceCharKeys.values();
            } else if (tenantMultiOrgNodes.size() > 1) {
                // keep only the segments that every tenant has
                for (String charKey : referenceCharKeys.keySet()) {
                    boolean segmentIsInAllTenants = true;
                    for (int ii = 1; ii < tenantMultiOrgNodes.size(); ii++) {
                        MultiOrgNode tenantMultiOrgNode = tenantMultiOrgNodes.get(ii);
                        Map<String, Long> tenantCharKeys = morgIdToCharKeys.get(tenantMultiOrgNode.getId());
                        if (tenantCharKeys == null || !tenantCharKeys.containsKey(charKey)) {
                            segmentIsInAllTenants = false;
                            break;
                        }
                    }
                    if (segmentIsInAllTenants) {
                        matchingSegments.add(referenceCharKeys.get(charKey));
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.info("Exit getMatchingUserSegmentsForTenants: " + StringUtils.toString(matchingSegments));
        }
        return new ArrayList<Long>(matchingSegments);
    }

    @Override
    public List<Long> getMatchingVarFieldIdsForTenants(List<MultiOrgNode> tenantMultiOrgNodes) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Enter getMatchingUserVariablesForTenants: " + StringUtils.join(tenantMultiOrgNodes, "\n"));
        }
        Map params = new HashMap();
        params.put("segmentMultiOrgNodes", tenantMultiOrgNodes);
        List<Map<String, Object>> matchingVariableList = _dao.getAll("getMatchingVariablesForTenants", params, ITypeLiteral.MAP_SO.refClass());
        if (log.isDebugEnabled()) {
            log.info("matchingVariableList: " + StringUtils.join(matchingVariableList, "\n"));
        }
        Map<Integer, Map<String, Long>> morgIdToCharKeyTypeNames = new HashMap();
        for (Map<String, Object> fieldRow : matchingVariableList) {
            Long fieldId = ((Number)fieldRow.get("FIELD_ID")).longValue();
            String prefixChar = (String)fieldRow.get("SEGMENT_PREFIX_CHAR");
            String keyFieldNames = ((String)fieldRow.get("SEGMENT_KEY_FIELD_NAMES")).trim();
            String variableType = ((String)fieldRow.get("VARIABLE_TYPE")).trim();
            Integer fieldLength = ((Number)fieldRow.get("FIELD_LENGTH")).intValue();
            String fieldName = ((String)fieldRow.get("FIELD_NAME")).trim();
            Integer morgId = ((Number)fieldRow.get("TENANT_MULTI_ORG_ID")).intValue();
            Map<String, Long> charKeyTypeNames = morgIdToCharKeyTypeNames.get(morgId);
            if (charKeyTypeNames == null) {
                morgIdToCharKeyTypeNames.put(morgId, (charKeyTypeNames = new HashMap<String, Long>()));
            }
            charKeyTypeNames.put("" + prefixChar + " " + keyFieldNames + " " + variableType + fieldLength +   " " + fieldName, fieldId);
        }
        if (log.isDebugEnabled()) {
            log.info("morgIdToCharKeyTypeNames: " + StringUtils.join(morgIdToCharKeyTypeNames, "\n"));
        }
        Collection<Long> matchingVariables = new ArrayList<>();
        Map<String, Long> referenceCharKeyTypeNames = morgIdToCharKeyTypeNames.get(tenantMultiOrgNodes.get(0).getId());
        if (referenceCharKeyTypeNames != null && referenceCharKeyTypeNames.size() != 0) {
            if (tenantMultiOrgNodes.size() == 1) {
                matchingVariables = referenceCharKeyTypeNames.values();
            } else if (tenantMultiOrgNodes.size() > 1) {
                // keep only the variables that every tenant has
                for (String charKeyTypeName : referenceCharKeyTypeNames.keySet()) {
                    boolean variableIsInAllTenants = true;
                    for (int ii = 1; ii < tenantMultiOrgNodes.size(); ii++) {
                        MultiOrgNode tenantMultiOrgNode = tenantMultiOrgNodes.get(ii);
                        Map<String, Long> tenantCharKeyTypeNames = morgIdToCharKeyTypeNames.get(tenantMultiOrgNode.getId());
                        if (tenantCharKeyTypeNames == null || !tenantCharKeyTypeNames.containsKey(charKeyTypeName)) {
                            variableIsInAllTenants = false;
                            break;
                        }
                    }
                    if (variableIsInAllTenants) {
                        matchingVariables.add(referenceCharKeyTypeNames.get(charKeyTypeName));
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.info("Exit getMatchingUserVariablesForTenants: " + StringUtils.toString(matchingVariables, "\n"));
        }
        return new ArrayList<Long>(matchingVariables);
    }

    @Override
    public void createDirectoryViaSAS(String directory, boolean enableGlobalWrite) throws ServiceException {
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(this.getUser());
        SasBuffer sasStmts = new SasBuffer();
        String globalWrite = "global_write=N";
        if (enableGlobalWrite) {
            globalWrite = "global_write=Y";
        }
        sasStmts.appendSasStmt("%utl_create_directory(" + directory + "," + globalWrite + ");");
        log.info("Creating directory " + directory + " using SAS: " + sasStmts.toString());
        sasServer.runStatements(sasStmts.toString());
        int errorCount = sasServer.getErrorCount();
        if (errorCount > 0) {
            String msg = "Error creating directory " + directory;
            log.warn(msg + ": " + sasServer.getErrorMessages());
            log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createDirectoryFailed.fmt.txt", new String[]{ directory }));
        }
        int warningCount = sasServer.getWarningCount();
        if (warningCount > 0) {
            log.info("Warnings issued creating directory " + directory + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }
        // wait up to 10 seconds for the directory to become visible
        File f = null;
        boolean found = false;
        for (int retryCount = 0; retryCount < 10; ++retryCount) {
            f = new File(directory);
            if (f.exists()) {
                found = true;
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {}
        }
        if (!found) {
            log.warn("Directory " + directory + " not visable after 10 seconds!");
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createDirectoryFailed.fmt.txt", new String[]{ directory }));
        }
    }

    @Override
    public List<Map<String,Object>> getDeploymentBuilds() throws ServiceException {
        return this._dao.getAll("getDeploymentBuilds", null, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public void getBuildsForTransactionPeriod(List<RuleItem> rules, Date startUTCDateTime, Date endUTCDateTime, List<Build> builds) throws ServiceException {
        List<String> tables = this.getTransactionTableNamesForRules(rules);
        if (tables == null || tables.isEmpty()) {
            // back out if there are no tables used by the rules
            return;
        }
        Map params = new HashMap();

        params.put("startUTCDateTime", startUTCDateTime);
        params.put("endUTCDateTime", endUTCDateTime);
        params.put("tables", tables);
        // get the lowest build id that contains this period of time for
        // this set of tables.
        Integer startBuildId = (Integer)_transactionRepositoryDAO.get("getMinBuildIdForTransactionPeriod", params, Integer.class);
        if (startBuildId != null) {
            // get the highest build id for this period
            Integer endBuildId = (Integer)_dao.get("getMaxBuildIdForTransactionPeriod", params, Integer.class);
            params.clear();
            params.put("startBuildId", startBuildId);
            params.put("endBuildId", endBuildId);
            // include deleted builds
            params.put("includeDeleted", true);
            builds.addAll(this._dao.getAll("getBuilds", params, Build.class));
            if (builds != null && builds.size() > 0) {
                Build earliestBuild = builds.get(0);
                log.info("Use the follow build information for estimation: ");
                for (Build build : builds) {
                    log.info("Build " + build.getId() + " occured on " + build.getCreateTimestamp());
                }
            }
        }
    }

    @Override
    public boolean hasROBUsage(List<RuleItem> ruleItems) throws ServiceException {
        Set variableIdSet = new HashSet();
        for (RuleItem ruleItem : ruleItems) {
            variableIdSet.addAll(ruleItem.getUsedVariableIds());
        }

        if (log.isDebugEnabled()) {
            log.debug("Deployable variableIdSet: " + variableIdSet);
        }
        if (variableIdSet.size() > 0) {
            Map params = new HashMap();
            params.put("segmentFieldIds", Arrays.asList(variableIdSet.toArray()));
            params.put("sortByBuildId", "1");
            params.put("needKeyField", "1");
            List<SystemVariable> variables = this._dao.getAll("getSystemVariable", params, SystemVariable.class);
            for (Iterator it = variables.iterator(); it.hasNext();) {
                SystemVariable var = (SystemVariable)it.next();
                if (var.getName().startsWith("rob")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ExpressionAction getExpressionAction(int actionId)  throws ServiceException {
        ExpressionAction ea = (ExpressionAction)_dao.get("getExpressionAction", actionId, ExpressionAction.class);
        return ea;
    }

    @Override
    public List<ExpressionAction> getExpressionActionsForTranType(int tranTypeId, int businessUnitId) throws ServiceException {
        Map<String, Object> params = new HashMap<>();
        params.put("tranTypeId", tranTypeId);
        params.put("businessUnitId", businessUnitId);

        return _dao.getAll("getExpressionActions", params, ExpressionAction.class);
    }

    @Override
    public boolean getEncoding() throws ServiceException {
        Encoding.ASCII.setCharsetName(getProperty("midtier_encoding_charset_name_for_java"));
        Encoding.EBCDIC.setCharsetName(getProperty("mainframe_encoding_charset_name_for_java"));

        return true;
    }

    @Override
    public List<AlertType> getAlertTypes() throws ServiceException {
        boolean enableXams = getBooleanProperty("webapp.enableXAMS");
        Map params = new HashMap<>();

        if (enableXams) {
            // The following param is for XAMS
            params.put("enableXams", "1");
        }

        List<AlertType> alertTypes = _dao.getAll("getAllAlertTypeInfo", params, AlertType.class);
        return alertTypes;
    }
}
