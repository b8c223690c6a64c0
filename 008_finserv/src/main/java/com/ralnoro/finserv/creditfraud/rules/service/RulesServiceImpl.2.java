/*
 * Runs credit fraud rule estimations on a SAS server, reads their result tables back, shapes
 * summary rows into report rows and exports result tables to xlsx files. estimate gives an
 * Estimator the service's collaborators, has it build the SAS program, then submits that program
 * in the background through RuleTestRaptorImpl and checks the error and warning counts. Report
 * building goes from getEstimateReport through getEstimateResults to the getTableRows overloads,
 * and then turns each row into a report row through getReportRow. getReportRow uses
 * EstimationMetrics together with either the alert types or the fraud type map from getFraudTypes.
 * createXlsFile writes a SAS export macro call, runs it, and reports errors other than NLMNY
 * lines.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uses _dao, _authorizationManager, _multiOrgService, getUser, getProperty and related helpers,
 * none of which are declared in this class, so they come from RulesBaseServiceImpl.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

	/**
	 * Serves the batch key and header/trailer lookups and is handed to each Estimator through
	 * getRuleRepositoryService().
	 */
	private RuleRepositoryService _ruleRepositoryService;

	/**
	 * Service for hiding / unhiding sensitive data
	 */
	private DataMaskingService _dataMaskingService;

	/**
	 * The log is per instance and named after the runtime class; most debug output is guarded by
	 * isDebugEnabled but written at info level.
	 */
	private final Log log = LogFactory.getLog(this.getClass().getName());

	/**
	 * Builds the estimate, submits the generated SAS code without waiting for it, removes the
	 * estimator's temporary file, then checks the submission's error and warning counts; any error
	 * turns into a ServiceException, and warnings are only logged.
	 */
	public RuleEstimate estimate(String estimateName, int daysNoContact, boolean dampenFirings,
								boolean perRule, boolean perFraud, boolean total,
								boolean pipeResults, String sample, boolean inMemory,
								boolean sortInSas, boolean reportRedist, String keyTypesList,
								List<RuleItem> ruleItems,	Date fromDate, Date toDate,
								boolean excludeTestingRules, String filterAccount, String whereClause,
								Long businessUnitId) throws ServiceException
	{
		// The queue service is looked up from the application registry on every call rather than
		// injected.
		AppRegistry appReg = AppRegistryFactory.getAppRegistry();
		QueueService qs = (QueueService)appReg.getBean("queueService");

		// Every collaborator and the testing-rule flag must be set before build, which reads them
		// while generating the code.
		Estimator est = new Estimator();
		est.setRulesService(this);
		est.setAuthorizationManager(_authorizationManager);
		est.setQueueService(qs);
		est.setRuleRepositorySevice(getRuleRepositoryService());
		est.setDataMaskingService(_dataMaskingService);
		est.setMultiOrgService(_multiOrgService);
		est.setTenantRootMultiOrgNode(getUsableTenantNode());
		est.setExcludeTestingRules(excludeTestingRules);
		est.setDAO(_dao);

		// A name such as "debug_run1" or "Debug" turns debug on, because the test upper-cases the
		// name before checking the prefix.
		boolean debug = estimateName.toUpperCase().startsWith("DEBUG");

		RuleEstimate estimate;
		try {
			estimate = (RuleEstimate)est.build(estimateName, ruleItems, daysNoContact,
											dampenFirings,
											perRule, perFraud, total, pipeResults,
											sample, inMemory, sortInSas,
											reportRedist, keyTypesList, fromDate,
											toDate, filterAccount, whereClause,
											"max", getUser(), debug, businessUnitId);
		} catch (ServiceException se) {
			throw se;
		}

		// The SAS server is attached only after build, because submission needs the generated
		// code, the executor code and the results directory that build produced.
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
		est.setSasServer(sasServer);
		sasServer.setDebugFlag(debug ? "1" : "0");
		// The initialization statements are placed before the generated code and the executor code
		// so that they run first in the submitted program.
		String sasInit = sasServer.getServerInitializationStatements(est.isDebug(), est.isValidateEstimation(), false);
		if (log.isDebugEnabled()) log.info("initCode: \n" + sasInit);
		// The results go under the IOM results directory joined by "/" to the estimate's root
		// name, and the estimator's file to copy is passed along with the job.
		sasServer.submitInBackground(sasInit + est.getGeneratedCode() + est.getExecutorCode(),
				est.getResultsDirectoryIomSas() + "/" + est.getRootName(), "estimate", false, est.getFileToCopy());
		// Deletion happens after submission; deleteQuietly already swallows I/O failures, and the
		// catch only logs anything else that is thrown.
		if (est.getFileToDelete() != null) {
			try {
				if (log.isDebugEnabled()) log.info("Deleting file: " + est.getFileToDelete());
				FileUtils.deleteQuietly(new File(est.getFileToDelete()));
			} catch (Exception ex) {
				log.warn("Unable to delete file " + est.getFileToDelete(), ex);
			}
		}
		// Any nonzero error count aborts: the name and id, the full submitted code and the log
		// with passwords hidden are logged, the status is set to "Start Failed", and a
		// resource-keyed exception carries the name and id plus the server's error messages.
		Integer errorCount = sasServer.getErrorCount();
		if (errorCount != 0) {
			final String recItemIdVer = estimate.getName() + " (" + estimate.getId().toString() + ")";
			log.error(recItemIdVer + "\n" + est.getGeneratedCode() + est.getExecutorCode() + "\n\n"
					+ StringUtils.toString(sasServer.hidePasswords(sasServer.getLogLines()), "\n", true));
			estimate.setStatus("Start Failed");
			throw new ServiceException(
							new ResourceEntry("rules.ruleAction.ruleService.runEstimateFailed" +
										".nameError.fmt.txt",
							new String[] { recItemIdVer, sasServer.getErrorMessages() }));
		}
		if (sasServer.getWarningCount() != 0) {
			String[] themLogLines = sasServer.getLogLines();
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<themLogLines.length; i++) {
				if (themLogLines[i].startsWith("WARNING")) {
					sb.append("\r\n");
					for (int j=Math.max(0,i-2); j<Math.min(themLogLines.length,i+4); j++) {
						sb.append("LogLine " + j + ": " +
								sasServer.hidePasswords(themLogLines[j]) + "\r\n");
					}
				}
			}
			log.warn(sasServer.getWarningCount() + " warnings in batch submission: " + sb);
		}
		return estimate;
	}

	/**
	 * Delegates directly to the rule repository service.
	 */
	public List<String> getBatchKeysWrapped() throws ServiceException
	{
		return _ruleRepositoryService.getBatchKeysWrapped();
	}

	/**
	 * Delegates directly to the rule repository service.
	 */
	public List<String> getBatchHeaderTrailerExpressions() throws ServiceException
	{
		return _ruleRepositoryService.getBatchHeaderTrailerExpressions();
	}

	public Collection getActiveModels() throws ServiceException {
		return null;
	}

	/**
	 * Runs the getModels query with an empty parameter map and returns its list unchanged.
	 */
	public Collection getAllModels() throws ServiceException {
		List models = (List)_dao.retrieveList("getModels",new HashMap());
	    return models;
	}

	public Collection getAllRuleRelatedSegments() throws ServiceException
	{
		return null;
	}

	/**
	 * Get child nodes in the multiorg hierarchy. This method does not check authorization.
	 * @return A list of children, empty if parent is null
	 */
	public Collection getChildNodes(MultiOrgNode parent) throws ServiceException {
		List children = new ArrayList();
		if (parent != null) {
			children = (List) _dao.retrieveList("getMultiOrgNodeChildren", parent.getId());
		}
		return children;
	}

	/**
	 * The business unit id goes into the query only when a unit is given; the fetched estimate
	 * then has its status refreshed from the log before it is returned.
	 */
	public RuleEstimate setEstimateStatusAndFetch(Integer id, String userid, BusinessUnitItem businessUnit) throws ServiceException {
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("estimateId",id);
		if (businessUnit != null) {
			params.put("businessUnitId",businessUnit.getBuId());
		}
		RuleEstimate estimate = (RuleEstimate)_dao.retrieve("getEstimate",params);
		setEstimateStatusFromLogIfNotDoneSoYet(estimate, true);
		return estimate;
	}

	/**
	 * Produces a map from USERID to estimate count plus an "all" entry with the sum; rows {a,3}
	 * and {b,2} give {a=3, b=2, all=5}. Because "all" is put last, it replaces any user id equal
	 * to "all", and every COUNT must be an Integer.
	 */
	public Map getEstimateCountsByUser(BusinessUnitItem businessUnit) throws ServiceException
	{
		Map params = new HashMap();
		if (businessUnit != null) {
			params.put("businessUnitId",businessUnit.getBuId());
		}
		List results = _dao.retrieveList("getEstimateCountsByUser", params);
		int total = 0;
		Map estimateCountMap = new HashMap();
		Iterator iter = results.iterator();
		Map result;
		while (iter.hasNext()) {
			result = (Map)iter.next();
			Integer count = (Integer)result.get("COUNT");
			estimateCountMap.put(result.get("USERID"), count);
			total += count.intValue();
		}
		estimateCountMap.put("all", new Integer(total));
		return estimateCountMap;
	}

	/**
	 * Replaces QUEUE_NAME in result rows with "name (status)" taken from getQueues; a queue row
	 * with id 7, name "Card" and status "A  " yields "Card (A)".
	 */
	public void setI18nQueueName(List rows) throws ServiceException {
		if (log.isDebugEnabled()) log.info("Looking up possible I18N queue_name");
		if (rows == null || rows.size() <= 0) {
			return;
		}
		boolean gotQueueId = false;
		boolean gotQueueName = false;
		// Only the first row's column names are checked; the loop stops as soon as both trimmed
		// names QUEUE_ID and QUEUE_NAME have been seen, and nothing changes if either one is
		// missing.
		Iterator it = ((Map)rows.get(0)).keySet().iterator();
		while (it.hasNext()) {
			String columnName = (String)it.next();

			if (columnName.trim().equals("QUEUE_ID")) {
				gotQueueId = true;
				if (gotQueueName) break;
			} else if (columnName.trim().equals("QUEUE_NAME")) {
				gotQueueName = true;
				if (gotQueueId) break;
			}
		}
		if (!gotQueueId || !gotQueueName) {
			return;
		}
		Map queueMap = new HashMap();
		it = getQueues().iterator();
		while (it.hasNext()) {
			Map row = (Map)it.next();
			// Queue ids are keyed by toString so that an Integer 7 in the queue list matches a 7
			// of another numeric or string type in the rows.
			queueMap.put(row.get("QUEUE_ID").toString(),
							(String)row.get("QUEUE_NAME") + " (" + ((String)row.get("QUEUE_STATUS")).trim() + ")");
		}
		it = rows.iterator();
		while (it.hasNext()) {
			Map row = (Map)it.next();
			Object queueIdObj = row.get("QUEUE_ID");
			String queueName = (queueIdObj == null) ? null : (String)queueMap.get(queueIdObj.toString());
			// Rows with no queue id, or with an id absent from the queue list, keep their original
			// QUEUE_NAME.
			if (queueIdObj != null && queueName != null) {
				row.put("QUEUE_NAME", queueName);
			}
		}
	}

	/**
	 * Builds report rows from the summary results of an estimate.
	 */
	public Collection getEstimateReport(RuleEstimate estimate,
									String summaryLevel, String fireTypeName, String userName)
									throws ServiceException
	{
		if (log.isDebugEnabled()) {
			log.info("getEstimateReport: summaryLevel=" + summaryLevel +
							" fireTypeName=" + fireTypeName + " estimate=" + estimate);
		}
		/*
		 * Processes estimate results into rows that get displayed by the report.
		 */

		Integer estimateId = estimate.getId();

		List<Map<String,Object>> reportRows = new ArrayList<Map<String,Object>>();

		// Reads the table RESULTS.summary_<level>, adding _<fireType> when a fire type is given,
		// from row 1 with no row limit; level "rule" and fire type "auth" read
		// RESULTS.summary_rule_auth.
		List<Map<String,Object>> rows = this.getEstimateResults(estimateId, 1, null,
							"summary_" + summaryLevel + (StringUtil.isEmptyIgnoreSpace(fireTypeName) ?
									"" : "_" + fireTypeName),userName);
		if (log.isDebugEnabled()) log.info("estimateReport rows:\n" + StringUtils.toString(rows, "\n"));

		// Alert-level summaries are returned exactly as read, with no metric conversion.
		if ("alert".equalsIgnoreCase(summaryLevel)) {
			reportRows = rows;
		} else {
			Map<String,String> options = estimate.getOptionsMap();
			long days = estimate.getDaysInRun();
			if (options.containsKey("PerFraud") && !StringUtil.isEmptyIgnoreSpace(fireTypeName)) {
				// per fraud requested and not at "overall/no firetype" level:
				// add fraud types found in the results but missing from getFraudTypes()
				Map<String,String>fraudTypes = getFraudTypes();
				// Blank or null codes count as "", which maps to "Any", and unknown codes are
				// appended after "UNK", so every row's code is present in fraudTypes before the
				// walk begins.
				for(Map<String,Object>row:rows) {
					String fraudTypeCode = (String)row.get("FRAUD_TYPE_CODE");
					fraudTypeCode = (fraudTypeCode == null) ? "" : fraudTypeCode;
					if (!fraudTypes.containsKey(fraudTypeCode)) {
						fraudTypes.put(fraudTypeCode,fraudTypeCode + " (unrecognized)");
						if (log.isDebugEnabled()) log.info("Unrecognized fraud type in transaction archive: " + fraudTypeCode);
					}
				}
				if (log.isDebugEnabled()) log.info("FraudTypes: " + fraudTypes);

				// get the data fraud types - keys of getFraudTypes plus additional
				// ones that appear in the archive (may not be in master table)
				Iterator<String> typesIter = fraudTypes.keySet().iterator();
				// cheap safety counter to avoid hang if bug breaks sort logic
				int gov = rows.size() + 2;
				// The walk assumes the rows are sorted in fraudTypes key order within each group;
				// with types ["", " OK", X, UNK] and rows "",X,"",X, the first pair matches moving
				// forward, the types then run out, the iteration restarts, and the second pair
				// matches.
				Iterator<Map<String,Object>> rowsIter = rows.iterator();
				if (rowsIter.hasNext()) {
					Map<String,Object> row = rowsIter.next();
					String rowFraudCode = (String)row.get("FRAUD_TYPE_CODE");
					rowFraudCode = (rowFraudCode == null) ? "" : rowFraudCode;

					// walk the fraud types in step with the detail rows and add a
					// report row wherever a detail row matches the fraud type
					while (true)
					{
						// next() is safe on the first pass because fraudTypes always contains at
						// least "" and "UNK".
						String typesFraudCode = typesIter.next();

						if (typesFraudCode.equals(rowFraudCode)) {
							// detail row and fraud type match - add report row
							reportRows.add(getReportRow(row, summaryLevel, fireTypeName,
									options, days, typesFraudCode, fraudTypes));
							if (rowsIter.hasNext()) {
								row = rowsIter.next();
								rowFraudCode = (String)row.get("FRAUD_TYPE_CODE");
								rowFraudCode = (rowFraudCode == null) ? "" : rowFraudCode;
							} else {
								// After the last row is emitted the remaining types are run off
								// without matching until both iterators are exhausted.
								if (typesIter.hasNext()) {
									continue;
								}
								// no fraud types remain and we emitted the last row
								break;
							}
						}

						// restart the fraudtypes iteration for next row unless this
						// was the last fraud type
						if (!typesIter.hasNext()) {
							// Every restart of the type iteration uses up one unit of gov, which
							// starts at the row count plus two, so a row whose code comes out of
							// order can only cause a bounded number of passes before the partial
							// report is returned.
							if (!rowsIter.hasNext()) break;
							typesIter = fraudTypes.keySet().iterator();
							// data may have different fraudtype codes than the metadata,
							// so give up with a partial report rather than loop for long
							if (--gov < 0) {
								log.warn("Break out of looping report after " + rows.size()
										+ " iterations (rowFraudCode=" + rowFraudCode +
										" typesFraudCode=" + typesFraudCode);
								break;
							}
						}
					} // while true
				}
			} else {
				if (log.isDebugEnabled()) log.info("reportRows from copy: " + rows.size());
				// Without a per-fraud breakdown, each row turns into exactly one report row with
				// no fraud columns.
				Iterator<Map<String,Object>> rowsIter = rows.iterator();
				while (rowsIter.hasNext()) {
					reportRows.add(getReportRow(rowsIter.next(), summaryLevel, fireTypeName,
							options, days, null, null));
				}
			}
		}

		return reportRows;
	}

	/**
	 * Convert one summary result row into a report row.
	 *
	 * @param dataRow Summary row produced by the SAS program
	 * @param summaryLevel "trx" selects transaction metrics, anything else alert metrics
	 * @param fireTypeName Fire type of the metrics
	 * @param options Options set during the estimation
	 * @param days Number of days in the run
	 * @param fraudTypeCode Fraud type whose metrics we're returning, or null without
	 *   fraud-type breakdown
	 * @param fraudTypes Fraud type meanings: keys are fraud codes, values are user-facing texts
	 * @return Map with RULE_ID_VER, RULE_NAME, FIRE_TYPE_NAME, the fraud type entries if
	 *   requested, and the EstimationMetrics values
	 * @throws ServiceException If things go wrong retrieving alert types
	 */
	private Map<String,Object> getReportRow(Map<String,Object> dataRow, String summaryLevel,
									String fireTypeName, Map<String,String> options,
									long days, String fraudTypeCode, Map<String,String> fraudTypes)
									throws ServiceException
	{
		if (log.isDebugEnabled()) log.info("Enter getReportRow: " + dataRow +
							" summaryLevel=" + summaryLevel +
							" fireTypeName=" + fireTypeName +
							" options=" + options +
							" days=" + days +
							" fraudTypeCode=" + fraudTypeCode +
							" fraudTypes" + fraudTypes);
		// A LinkedHashMap keeps the column order: rule id, rule name and fire type first, then the
		// fraud columns, then the metrics.
		Map<String,Object> reportRow = new LinkedHashMap<String,Object>();
		reportRow.put("RULE_ID_VER",dataRow.get("RULE_ID_VER"));
		reportRow.put("RULE_NAME",dataRow.get("RULE_NAME"));
		reportRow.put("FIRE_TYPE_NAME",dataRow.get("FIRE_TYPE_NAME"));
		if (fraudTypeCode != null) {
			// request responds to per-fraud ask
			reportRow.put("FRAUD_TYPE_CODE",fraudTypeCode);
			reportRow.put("FRAUD_TYPE_DESC",fraudTypes.get(fraudTypeCode));

			// A negative day count replaces the data with an empty map, so the metrics are
			// computed from no values.
			if (days < 0) {
				// substitute summary row with everything zero
				dataRow = new HashMap<String,Object>();
			}
			// The "" (Any) row gets no breakout marker, while " OK" does, because its letters are
			// not blank.
			if (!StringUtil.isEmptyIgnoreSpace(fraudTypeCode)) {
				reportRow.put("FRAUD_TYPE_BREAKOUT_ROW","true");
			}
		}
		// This check is case-sensitive, while getEstimationMetricNames compares "trx" ignoring
		// case.
		if (summaryLevel.equals("trx")) {
			// tran firings at overall / fire-name / fraud-type levels
			String ft = StringUtil.isEmptyIgnoreSpace(fireTypeName) ? (String)dataRow.get("FIRE_TYPE_NAME") : fireTypeName;
			EstimationMetrics metrics = new EstimationMetrics(ft, options, "", days, dataRow);
			reportRow.putAll(metrics.getMetricsMap("",""));
		} else {
			// Each alert type adds its own set of metrics, read with the prefix longName + "_" and
			// keyed by its code and long name, in the order the alert type map iterates.
			Iterator<AlertType> ait = getAlertTypeInfo(null).values().iterator();
			while (ait.hasNext()) {
				AlertType alertType = ait.next();
				EstimationMetrics metrics = new EstimationMetrics(fireTypeName, options,
							alertType.getLongName() + "_", days, dataRow);
				reportRow.putAll(metrics.getMetricsMap(alertType.getCode(),alertType.getLongName()));
			}
		}
		if (log.isDebugEnabled()) log.info("Exit getReportRow: " + reportRow);
		return reportRow;
	}

	/** Returns the metric names of the report columns for the given fire type,
	 * options and summary level. */
	public List<String> getEstimationMetricNames(String fireTypeName,
									Map<String,String>optionsMap, String summaryLevel) throws ServiceException
	{
		List<String> names = new ArrayList<String>();
		// The trx branch uses empty code and name, and the other levels add one name group per
		// alert type in the alert map's iteration order, matching the branches of getReportRow.
		if (summaryLevel.equalsIgnoreCase("trx")) {
			names.addAll(EstimationMetrics.getMetricNames(fireTypeName, optionsMap, "", ""));
		} else {
			Iterator <AlertType> ait = getAlertTypeInfo(null).values().iterator();
			while (ait.hasNext()) {
				AlertType alertType = ait.next();
				names.addAll(EstimationMetrics.getMetricNames(fireTypeName, optionsMap,
							alertType.getCode(), alertType.getLongName()));
			}
		}
		if (log.isDebugEnabled()) log.info("EstimationMetrics: " + names +
							" fireTypeName=" + fireTypeName + " summaryLevel=" + summaryLevel +
							" " + optionsMap);
		return names;
	}

	/**
	 * Map fraud codes into meaningful text.
	 * @return Map with keys = fraudcodes, values in the order of codes in master table.
	 * The empty string has display value "Any".
	 */
	private Map<String,String> getFraudTypes() {
		// "" and " OK" are inserted first, so they lead the order; master codes are trimmed, so a
		// code "OK" becomes a separate key and cannot replace " OK".
		Map<String,String> fraudTypes = new LinkedHashMap<String,String>();
		fraudTypes.put("", "Any");
		fraudTypes.put(" OK", "Not Fraud");

		List<Map<String,String>>rows = _dao.retrieveList("getFraudTypes", new HashMap());
		Iterator<Map<String,String>> it = rows.iterator();
		while(it.hasNext()) {
			Map<String,String> row = it.next();
			// A master code that is already present keeps its first position and only its text is
			// replaced; a master row "UNK" would therefore stay where the master rows put it, and
			// the last put would only change its text.
			fraudTypes.put(row.get("LOV_CODE").trim(), row.get("LOV_DESC").trim());
		}

		// last choice for trans that got fraud types not in master table
		fraudTypes.put("UNK", "Unknown Fraud Type");
		return fraudTypes;
	}

	public List
	getEstimateResults(Integer estimateId, Integer firstRow, Integer rowCount, String tableType, String userName) throws ServiceException {
		// Passes no column restriction and no where clause.
		return (List)getEstimateResults(estimateId, firstRow, rowCount, tableType, userName, null, null);
	}

	public List
	getEstimateResults(Integer estimateId, Integer firstRow, Integer rowCount, String tableName, String user, Collection columns, String whereClause) throws ServiceException {

		if (log.isDebugEnabled()) { log.info("Entering getEstimateResults: estimateId=" + estimateId + " firstRow=" + firstRow + " rowCount=" + rowCount + " tableName=" + tableName + " userName=" + user + " columns=" + columns + " whereClause=" + whereClause); }

		// The table name gets the RESULTS. prefix and the rows are read in the "estimation"
		// context of this estimate id.
		List rows = getTableRows("RESULTS." + tableName, firstRow, rowCount, whereClause, "estimation", estimateId, user, columns);

		if (log.isDebugEnabled()) { log.info("Exiting getEstimateResults: rows.size=" + rows.size() + " rows=" + rows); }

		return rows;

	}
	
	public List	getTableRows(String tableName, Integer firstRow, Integer rowCount,
		CharSequence whereClause, String initType, Integer initNumber, String userName) throws ServiceException {
		// Both short overloads end in the nine-argument form with the final flag false; this one
		// also passes no column list.
		return getTableRows(tableName, firstRow, rowCount, whereClause, initType, initNumber, userName, null, false);
	}

	public List
	getTableRows(String tableName, Integer firstRow, Integer rowCount, CharSequence whereClause, String initType, Integer initNumber, String user, Collection columns) throws ServiceException {
		return getTableRows(tableName, firstRow, rowCount, whereClause, initType, initNumber, user, columns, false);
	}

	/**
	 * Export a results table of an estimate to an xlsx file in the estimate's
	 * results directory.
	 * @return name of the created file
	 */
	public String createXlsFile(String tableName, CharSequence whereClauseChars, Integer estimateId, String user, String vipColumns, String useless) throws ServiceException {

		// A null where clause is treated as empty, which leads to an unfiltered export.
		String whereClause = (whereClauseChars == null) ? "" : whereClauseChars.toString();

		if (log.isDebugEnabled()) log.info("Entering createXlsFile: tableName=" + tableName + " estimateId=" + estimateId + " where=" + whereClause + "\nvipColumns=" + vipColumns + "\nuselessColumns=" + useless);

		String sep = "/";

		// get spreadsheet directoryName
		String multiOrgNodeKey = getSystemOfRecordID();
		// The directory is the estimate_results_dir_sasiom property, then the system-of-record id,
		// then the estimate's root name, each followed by "/".
		String directory = getProperty("estimate_results_dir_sasiom") + sep + multiOrgNodeKey + sep +
		Estimator.getRootName(estimateId) + sep;
		// tableName must contain a dot, because the part after the first dot gives the file name;
		// "RESULTS.Summary_Rule" for user u1 gives "summary_rule_" plus the safe directory form of
		// u1 plus ".xlsx".
		String fileName = tableName.split("\\.")[1].toLowerCase() + "_" + getSafeDirectoryName(user) + ".xlsx";

		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());

		SasBuffer sasStmts = new SasBuffer();
		sasStmts.appendSasStmt("libname RESULTS '" + directory + "'");
		if (log.isDebugEnabled()) log.info("Where for xls: " + whereClause);
		String xlsWhere = "";
		// Only a clause that starts with lowercase "where " is passed on: "where amt>5" becomes "
		// where=amt>5", and any other clause is dropped without notice.
		if (!StringUtil.isEmptyIgnoreSpace(whereClause) && whereClause.startsWith("where ")) {
			xlsWhere = " where=" + whereClause.substring("where ".length());
		}
		sasStmts.appendLineEnd("%UTL_Export_Excel(");
		sasStmts.appendLineEnd(" tableName=" + tableName + ",");
		// %nrstr quotes the filter so that SAS does not resolve macro characters in it while it
		// parses the macro call.
		sasStmts.appendLineEnd(" where=%nrstr(" + xlsWhere + "),");
		sasStmts.appendLineEnd(" outfile=" + directory + sep + fileName + ",");
		sasStmts.appendLineEnd(" tochar=" + this.getBigIntegerFieldNames() + ",");
		// The VIP and unused column lists are wrapped with StringUtils.flowLine at width 70 with
		// CRLF breaks before they go into the call.
		sasStmts.appendLineEnd(" vipColumns=" + StringUtils.flowLine(vipColumns, 70, "\r\n") + ",");
		sasStmts.appendLineEnd(" uselessColumns=" + StringUtils.flowLine(useless, 70, "\r\n") + ",");
		sasStmts.appendSasStmt(" dbms=xlsx)");

		if (log.isDebugEnabled()) { log.info("Statements to create " + directory + sep + fileName + ":" + "\r\n" + sasStmts); }

		sasServer.runStatements(sasStmts.toString());

		if (sasServer.getErrorCount() > 0) {
			List<String> actualErrorMessages = new ArrayList<String>();
			// Error lines containing NLMNY and blank lines are ignored, so an error count made up
			// only of such lines does not fail the export.
			String[] errorMessages = sasServer.getErrorMessages().split("\n");
			for (int i=0; i<errorMessages.length; i++) {
				// skip NLMNY messages and blank lines
				if (!errorMessages[i].contains("NLMNY") && !StringUtil.isEmptyIgnoreSpace(errorMessages[i])) {
					actualErrorMessages.add(errorMessages[i]);
				}
			}
			if (actualErrorMessages.size() > 0) {
				String msg = actualErrorMessages.size() + " errors creating " +
							directory + sep + fileName + "\r\n";
				log.error(msg + "\r\n" + sasStmts + "\r\n" +
							StringUtils.join(sasServer.getLogLines(), "\r\n"));
				throw new ServiceException(new ResourceEntry
					("rules.ruleAction.ruleService.createXslFileFailed.fmt.txt", new String [] {
					actualErrorMessages.size() + "", (directory + sep + fileName),
					StringUtils.join(actualErrorMessages, "\n") }));
			}
		}
		// Warnings are logged together with the statements and the full log, but they do not fail
		// the export.
		if (sasServer.getWarningCount() > 0) {
			log.warn("Warnings creating " + directory + sep + fileName + "\r\n" +
								sasStmts + "\r\n" +
								StringUtils.join(sasServer.getLogLines(), "\r\n"));
		} else {
			if (log.isDebugEnabled()) { log.info("SAS statements and log from creating " + directory + sep + fileName + ":" + "\r\n" + sasStmts + "\r\n" + StringUtils.join(sasServer.getLogLines(), "\r\n")); }
		}

		// Only the bare file name is returned; the caller has to rebuild the directory from the
		// same estimate id.
		return fileName;
	}

}
