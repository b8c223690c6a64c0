package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

    private RuleRepositoryService _ruleRepositoryService;

    private DataMaskingService _dataMaskingService;

    private final Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleEstimate estimate(String name, int noRecontactDays, boolean dampenFirings, boolean reportPerRule,
            boolean reportPerFraudType, boolean reportTotalCounts, boolean pipeResultsToSummary, String sample,
            boolean cacheUserVars, boolean sortInSas, boolean reportRedistributableAlerts, String requestedKeyTypes,
            List<RuleItem> rulesOfInterest, Date start, Date end, boolean excludeTestingRules,
            String filterAccount, String whereClause, Long businessUnitId) throws ServiceException {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        QueueService queueService = (QueueService) appRegistry.getBean("queueService");

        Estimator estimator = new Estimator();
        estimator.setRulesService(this);
        estimator.setAuthorizationManager(_authorizationManager);
        estimator.setQueueService(queueService);
        estimator.setRuleRepositorySevice(getRuleRepositoryService());
        estimator.setDataMaskingService(_dataMaskingService);
        estimator.setMultiOrgService(_multiOrgService);
        estimator.setTenantRootMultiOrgNode(getUsableTenantNode());

        estimator.setExcludeTestingRules(excludeTestingRules);
        estimator.setDAO(_dao);
        boolean isDebug = name.toUpperCase().startsWith("DEBUG");

        RuleEstimate estimate = null;
        try {
            estimate = (RuleEstimate) estimator.build(name, rulesOfInterest, noRecontactDays, dampenFirings,
                    reportPerRule, reportPerFraudType, reportTotalCounts, pipeResultsToSummary, sample,
                    cacheUserVars, sortInSas, reportRedistributableAlerts, requestedKeyTypes, start, end,
                    filterAccount, whereClause, "max", getUser(), isDebug, businessUnitId);
        } catch (ServiceException se) {
            throw se;
        }

        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
        estimator.setSasServer(sasServer);
        sasServer.setDebugFlag(isDebug ? "1" : "0");
        String initCode = sasServer.getServerInitializationStatements(estimator.isDebug(),
                estimator.isValidateEstimation(), false);
        if (log.isDebugEnabled()) {
            log.info("initCode: \n" + initCode);
        }

        sasServer.submitInBackground(initCode + estimator.getGeneratedCode() + estimator.getExecutorCode(),
                estimator.getResultsDirectoryIomSas() + "/" + estimator.getRootName(), "estimate", false,
                estimator.getFileToCopy());

        if (estimator.getFileToDelete() != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.info("Deleting file: " + estimator.getFileToDelete());
                }
                FileUtils.deleteQuietly(new File(estimator.getFileToDelete()));
            } catch (Exception e) {
                log.warn("Unable to delete file " + estimator.getFileToDelete(), e);
            }
        }

        Integer errorCount = sasServer.getErrorCount();
        if (errorCount != 0) {
            String msg = estimate.getName() + " (" + estimate.getId().toString() + ")";
            log.error(msg + "\n" + estimator.getGeneratedCode() + estimator.getExecutorCode() + "\n\n"
                    + StringUtils.toString(sasServer.hidePasswords(sasServer.getLogLines()), "\n", true));

            estimate.setStatus("Start Failed");
            ResourceEntry resource = new ResourceEntry(
                    "rules.ruleAction.ruleService.runEstimateFailed.nameError.fmt.txt",
                    new String[] { msg, sasServer.getErrorMessages() });
            throw new ServiceException(resource);
        }

        if (sasServer.getWarningCount() != 0) {
            String[] logLines = sasServer.getLogLines();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < logLines.length; i++) {
                if (logLines[i].startsWith("WARNING")) {
                    sb.append("\r\n");
                    for (int j = Math.max(0, i - 2); j < Math.min(logLines.length, i + 4); j++) {
                        sb.append("LogLine " + j + ": " + sasServer.hidePasswords(logLines[j]) + "\r\n");
                    }
                }
            }
            log.warn(sasServer.getWarningCount() + " warnings in batch submission: " + sb);
        }
        return estimate;
    }

    @Override
    public List<String> getBatchKeysWrapped() throws ServiceException {

        return _ruleRepositoryService.getBatchKeysWrapped();
    }

    @Override
    public List<String> getBatchHeaderTrailerExpressions() throws ServiceException {

        return _ruleRepositoryService.getBatchHeaderTrailerExpressions();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ModelImpl> getActiveModels() throws ServiceException {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ModelImpl> getAllModels() throws ServiceException {

        List<ModelImpl> models = _dao.getAll("getModels", new HashMap<String, Object>(), ModelImpl.class);

        return models;
    }

    @SuppressWarnings("unchecked")
    public Collection<Object> getAllRuleRelatedSegments() throws ServiceException {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<MultiOrgNode> getChildNodes(MultiOrgNode parent) throws ServiceException {

        List<MultiOrgNode> children = new ArrayList<MultiOrgNode>();
        if (parent != null) {
            children = _dao.getAll("getMultiOrgNodeChildren", parent.getId(), MultiOrgNode.class);
        }
        return children;
    }

    @Override
    public RuleEstimate setEstimateStatusAndFetch(Integer id, String userId, BusinessUnitItem businessUnit)
            throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("estimateId", id);

        if (businessUnit != null) {
            params.put("businessUnitId", businessUnit.getBuId());
        }

        RuleEstimate estimate = (RuleEstimate) _dao.get("getEstimate", params, RuleEstimate.class);
        setEstimateStatusFromLogIfNotDoneSoYet(estimate, true /* rescanFailures */);
        return estimate;
    }

    /**
     * param: businessUnit - use the business unit to limit the result set. if it is null, default to
     * retrieve all the estimates.
     */
    @Override
    public Map<String, Integer> getEstimateCountsByUser(BusinessUnitItem businessUnit) throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        if (businessUnit != null) {
            params.put("businessUnitId", businessUnit.getBuId());
        }
        List<Map<String, Object>> results = _dao.getAll("getEstimateCountsByUser", params, ITypeLiteral.MAP_SO.refClass());
        int total = 0;
        Map<String, Integer> estimateCountMap = new HashMap<String, Integer>();
        Iterator<Map<String, Object>> iter = results.iterator();
        Map<String, Object> result;
        Integer count;
        while (iter.hasNext()) {
            result = iter.next();
            count = (Integer) result.get("COUNT");
            estimateCountMap.put((String) result.get("USERID"), count);
            total = total + count;
        }
        estimateCountMap.put("all", new Integer(total));
        return estimateCountMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setI18nQueueName(List<Map<String, Object>> rows) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Looking up possible I18N queue_name");
        }
        if (rows == null || rows.size() <= 0) {
            return;
        }
        boolean gotQueueId = false;
        boolean gotQueueName = false;
        Iterator<String> it = rows.get(0).keySet().iterator();
        while (it.hasNext()) {
            String columnName = (it.next());
            if (columnName.trim().equals("QUEUE_ID")) {
                gotQueueId = true;
                if (gotQueueName) {
                    break;
                }
            } else if (columnName.trim().equals("QUEUE_NAME")) {
                gotQueueName = true;
                if (gotQueueId) {
                    break;
                }
            }
        }
        if (gotQueueId && gotQueueName) {
            Map<String, String> queueMap = new HashMap<String, String>();
            Map<String, Object> row = null;
            Iterator<Map<String, Object>> it1 = getQueues().iterator();
            while (it1.hasNext()) {
                row = (it1.next());
                queueMap.put(row.get("QUEUE_ID").toString(), (String) row.get("QUEUE_NAME") + " ("
                        + ((String) row.get("QUEUE_STATUS")).trim() + ")");
            }
            Object queueId = null;
            String queueName = null;
            Iterator<Map<String, Object>> it2 = rows.iterator();
            while (it2.hasNext()) {
                row = (it2.next());
                queueId = row.get("QUEUE_ID");
                queueName = (queueId == null) ? null : (String) queueMap.get(queueId.toString());
                if (queueId != null && queueName != null) {
                    row.put("QUEUE_NAME", queueName);
                }
            }
        }
        return;
    }

    /**
     * Description: Gets the parsed estimate report data rows for UI renderer
     * 
     * @param estimate
     * @param summaryLevel
     * @param fireTypeName
     * @param userName
     * @param locales
     * @return Collection of estimation report data rows
     * @exception ServiceException
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection getEstimateReport(RuleEstimate estimate, String summaryLevel, String fireTypeName,
            String userName, Enumeration locales) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("getEstimateReport: summaryLevel=" + summaryLevel + " fireTypeName=" + fireTypeName + " estimate="
                    + estimate);
        }
        Integer estimateId = estimate.getId();
        List reportRows = new ArrayList();
        List rows = getEstimateResults(estimateId, new Integer(1), null,
                "summary_" + summaryLevel
                        + ((StringUtil.isEmptyIgnoreSpace(fireTypeName)) ? "" : "_") + fireTypeName, userName);
        if (log.isDebugEnabled()) {
            log.info("estimateReport rows:\n" + StringUtils.toString(rows, "\n"));
        }
        if ("alert".equalsIgnoreCase(summaryLevel)) {
            reportRows = rows;
        } else {
            Map<String, String> options = estimate.getOptionsMap();
            long days = estimate.getDaysInRun();
            Iterator<Map<String, Object>> rowsIter;
            Map<String, Object> row;
            if (options.containsKey("PerFraud") && !StringUtil.isEmptyIgnoreSpace(fireTypeName)) {
                Map<String, String> fraudTypes = getFraudTypes(locales);
                String unrecognized = ResourceBundleUtil.getString(
                        "rules.ruleEstimatesSummaryTable.fraudType.unrecogonized.txt", locales);
                String rowFraudCode;
                for (Map<String, Object> r : (List<Map<String, Object>>) rows) {
                    rowFraudCode = (String) r.get("FRAUD_TYPE_CODE");
                    // a missing code is matched as "" below, which is always present
                    if (rowFraudCode != null && !fraudTypes.containsKey(rowFraudCode)) {
                        fraudTypes.put(rowFraudCode, rowFraudCode + unrecognized);
                        if (log.isDebugEnabled()) {
                            log.info("Unrecognized fraud type in transaction archive: " + rowFraudCode);
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.info("FraudTypes: " + fraudTypes);
                }
                Iterator<String> typesIter = fraudTypes.keySet().iterator();
                int gov = rows.size() + 2;
                rowsIter = rows.iterator();
                String typesFraudCode;
                if (rowsIter.hasNext()) {
                    row = (rowsIter.next());
                    rowFraudCode = (String) row.get("FRAUD_TYPE_CODE");
                    rowFraudCode = (rowFraudCode == null) ? "" : rowFraudCode;
                    while (true) {
                        typesFraudCode = (typesIter.next());
                        if (typesFraudCode.equals(rowFraudCode)) {
                            reportRows.add(getReportRow(row, summaryLevel, fireTypeName, options, days, typesFraudCode,
                                    fraudTypes));
                            if (rowsIter.hasNext()) {
                                row = (rowsIter.next());
                                rowFraudCode = (String) row.get("FRAUD_TYPE_CODE");
                                rowFraudCode = (rowFraudCode == null) ? "" : rowFraudCode;
                            } else if (typesIter.hasNext()) {
                                // keep looping
                            } else {
                                break;
                            }
                        }
                        if (typesIter.hasNext()) {
                            // keep looping
                        } else if (rowsIter.hasNext()) {
                            typesIter = fraudTypes.keySet().iterator();
                            if (--gov < 0) {
                                log.warn("Break out of looping report after " + rows.size()
                                        + " iterations (rowFraudCode=" + rowFraudCode + " typesFraudCode="
                                        + typesFraudCode);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.info("reportRows from copy: " + rows.size());
                }
                rowsIter = rows.iterator();
                while (rowsIter.hasNext()) {
                    row = (rowsIter.next());
                    reportRows.add(getReportRow(row, summaryLevel, fireTypeName, options, days, null, null));
                }
            }
        }
        return reportRows;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getReportRow(Map<String, Object> dataRow, String summaryLevel, String fireTypeName,
            Map<String, String> options, long days, String fraudTypeCode, Map<String, String> fraudTypes)
            throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Enter getReportRow: " + dataRow + " summaryLevel=" + summaryLevel + " fireTypeName="
                    + fireTypeName + " options=" + options + " days=" + days + " fraudTypeCode=" + fraudTypeCode
                    + " fraudTypes" + fraudTypes);
        }
        Map<String, Object> reportRow = new LinkedHashMap<String, Object>();

        // Rule name/version
        reportRow.put("RULE_ID_VER", dataRow.get("RULE_ID_VER"));
        reportRow.put("RULE_NAME", dataRow.get("RULE_NAME"));
        reportRow.put("FIRE_TYPE_NAME", dataRow.get("FIRE_TYPE_NAME"));
        if (fraudTypeCode != null) {
            reportRow.put("FRAUD_TYPE_CODE", fraudTypeCode);
            reportRow.put("FRAUD_TYPE_DESC", fraudTypes.get(fraudTypeCode));
            if (days < 0) {
                dataRow = new HashMap<String, Object>();
            }
            if (!StringUtil.isEmptyIgnoreSpace(fraudTypeCode)) {
                reportRow.put("FRAUD_TYPE_BREAKOUT_ROW", "true");
            }
        }
        if (summaryLevel.equals("trx")) {
            String ft = (StringUtil.isEmptyIgnoreSpace(fireTypeName)) ? (String) dataRow.get("FIRE_TYPE_NAME")
                    : fireTypeName;
            EstimationMetrics metrics = new EstimationMetrics(ft, options, "", days, dataRow);
            reportRow.putAll(metrics.getMetricsMap("", ""));
        } else {
            Iterator<AlertType> ait = getAlertTypeInfo(null).values().iterator();
            while (ait.hasNext()) {
                AlertType alertType = ait.next();
                EstimationMetrics metrics = new EstimationMetrics(fireTypeName, options, alertType.getLongName() + "_",
                        days, dataRow);
                reportRow.putAll(metrics.getMetricsMap(alertType.getCode(), alertType.getLongName()));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("Exit getReportRow: " + reportRow);
        }
        return reportRow;
    }

    /**
     * Description: Gets estimation metric labels for UI renderer
     * 
     * @param fireTypeName
     * @param options
     * @param summaryLevel
     * @return Collection of estimation metric labels
     * @exception ServiceException
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getEstimationMetricNames(String fireTypeName, Map<String, String> options, String summaryLevel)
            throws ServiceException {
        List<String> names = new ArrayList<String>();
        if (summaryLevel.equalsIgnoreCase("trx")) {
            names.addAll(EstimationMetrics.getMetricNames(fireTypeName, options, "", ""));
        } else {
            Iterator<AlertType> ait = getAlertTypeInfo(null).values().iterator();
            while (ait.hasNext()) {
                AlertType alertType = ait.next();
                names.addAll(EstimationMetrics.getMetricNames(fireTypeName, options, alertType.getCode(),
                        alertType.getLongName()));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("EstimationMetrics: " + names + " fireTypeName=" + fireTypeName + " summaryLevel=" + summaryLevel
                    + " " + options);
        }
        return names;
    }

    private Map<String, String> getFraudTypes(Enumeration locales) {
        Map<String, String> fraudTypes = new LinkedHashMap<String, String>();
        String any = ResourceBundleUtil.getString("rules.ruleEstimatesSummaryTable.fraudType.any.txt", locales);
        String ok = ResourceBundleUtil.getString("rules.ruleEstimatesSummaryTable.fraudType.ok.txt", locales);
        String unknown = ResourceBundleUtil.getString("rules.ruleEstimatesSummaryTable.fraudType.unknown.txt", locales);
        fraudTypes.put("", any);
        fraudTypes.put(" OK", ok);
        @SuppressWarnings("unchecked")
        List<Map<String, String>> rows = _dao.getAll("getFraudTypes", new HashMap<String, String>(),
                ITypeLiteral.MAP_SS.refClass());
        Map<String, String> row;
        Iterator<Map<String, String>> it = rows.iterator();
        while (it.hasNext()) {
            row = it.next();
            fraudTypes.put(row.get("LOV_CODE").trim(), row.get("LOV_DESC").trim());
        }
        fraudTypes.put("UNK", unknown);
        return fraudTypes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List getEstimateResults(Integer estimateId, Integer firstRow, Integer rowCount, String tableType,
            String userName) throws ServiceException {
        return getEstimateResults(estimateId, firstRow, rowCount, tableType, userName, null /* columns */,
                null /* whereClause */);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List getEstimateResults(Integer estimateId, Integer firstRow, Integer rowCount, String tableName,
            String userName, Collection columns, String suppliedWhereClause) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering getEstimateResults: estimateId=" + estimateId + " firstRow=" + firstRow + " rowCount="
                    + rowCount + " tableName=" + tableName + " userName=" + userName + " columns=" + columns
                    + " whereClause=" + suppliedWhereClause);
        }

        List rows = getTableRows("RESULTS." + tableName, firstRow, rowCount, suppliedWhereClause, "estimation",
                estimateId, userName, columns);
        if (log.isDebugEnabled()) {
            log.info("Exiting getEstimateResults: rows.size=" + rows.size() + " rows=" + rows);
        }
        return rows;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List getTableRows(String tableName, Integer firstRow, Integer rowCount, CharSequence whereClause,
            String initType, Integer initNumber, String userName) throws ServiceException {
        return getTableRows(tableName, firstRow, rowCount, whereClause, initType, initNumber, userName, null);
    }

    public List getTableRows(String tableName, Integer firstRow, Integer rowCount, CharSequence whereClause,
            String initType, Integer initNumber, String userName, Collection columns) throws ServiceException {
        return getTableRows(tableName, firstRow, rowCount, whereClause, initType, initNumber, userName, columns,
                Boolean.valueOf(false));
    }

}
