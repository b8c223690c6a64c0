/*
 * Builds rule items from submitted form strings and prepares rule-test result pages for display.
 * getRuleItemFromValues parses each string into a RuleItemImpl, using
 * getComponentsFromFieldValuePairs and the rule repository for components, requisite components
 * and prerequisite dependency edges. loadPageFromTable reads paging parameters from the request,
 * fetches one page of rows through the RuleTestRaptorImpl returned by loadParms, and builds
 * display formats for its columns with getWebAppFormats. It then publishes everything as request
 * attributes for the page. The alert-type methods read the repository's alert type map, and the
 * column-set helpers pick which result columns are highlighted or hidden for a fire type.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

	/**
	 * Repository used for component lookup, requisite components, dependency edges and the alert
	 * type map.
	 */
	private RuleRepositoryService _ruleRepositoryService;
	private final Log log = LogFactory.getLog(getClass().getName());
	private static final DecimalFormat Z2 = new DecimalFormat("00");

	/**
	 * Accepts integers of 1 or more with no sign, spaces or leading zero; "0", "05" and "-3" fail
	 * and make the paging code fall back to its defaults.
	 */
	private static final Pattern POSITIVE_INTEGER_PATTERN = Pattern
			.compile("[1-9][0-9]*");

	/**
	 * Builds an unsaved rule from form strings. baseRuleId, ruleId, ruleTypeIdStr and version are
	 * parsed without checks, so a null or non-numeric value throws NumberFormatException. A null
	 * userName falls back to getUser(), and the checkout time is the moment of the call.
	 */
	public RuleItemImpl getRuleItemFromValues(String ruleName,
			String ruleDesc, String sasCode, String userName,
			String baseRuleId, String ruleId, String multiOrgId,
			String ruleTypeIdStr, String componentFieldValuePairs,
			String queueId, String preReqs, String state, String version,
			int preMainPostType, int preMainPostPrty) throws ServiceException {
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName(ruleName);
		rule.setDescription(ruleDesc);
		rule.setCode(sasCode);
		rule.setCheckoutUser(userName == null ? getUser() : userName);
		rule.setCheckoutTime(new Date());

		rule.setBaseRuleId(new Integer(baseRuleId));
		if (log.isDebugEnabled()) {
			log.info("baseRuleId=" + rule.getBaseRuleId() + " ruleId="
					+ ruleId);
		}

		rule.setId(new Integer(ruleId));
		if (log.isDebugEnabled()) {
			log.info("ruleId=" + rule.getId() + " multiOrgId=" + multiOrgId);
		}

		// A blank multiOrgId skips the lookup, and a lookup that returns null also leaves the
		// rule's multi-org node id unset.
		MultiOrgNode node = null;
		if (!StringUtil.isEmptyIgnoreSpace(multiOrgId)) {
			node = _multiOrgService.getMultiOrgNode(new Integer(multiOrgId));
		}
		if (node != null) {
			rule.setMultiOrgNodeId(node.getId());
		}
		if (log.isDebugEnabled()) {
			log.debug("multiOrgNode=" + rule.getMultiOrgNode()
					+ " ruleTypeId=" + ruleTypeIdStr);
		}

		// Linear search of getRuleTypes by id. If no type matches, ruleType stays null and null is
		// stored on the rule.
		Integer ruleTypeId = new Integer(ruleTypeIdStr);
		Collection ruleTypes = getRuleTypes();
		RuleType ruleType = null;
		Iterator iter = ruleTypes.iterator();
		while (iter.hasNext()) {
			RuleType type = (RuleType) iter.next();
			if (type.getId().equals(ruleTypeId)) {
				ruleType = type;
				break;
			}
		}
		rule.setRuleType(ruleType);
		if (log.isDebugEnabled()) {
			log.info("ruleType=" + rule.getRuleType() + " preMainPost="
					+ preMainPostType + " " + preMainPostPrty);
		}

		rule.setExecutionOrderType(preMainPostType);
		rule.setExecutionOrderPriority(preMainPostPrty);
		if (log.isDebugEnabled()) {
			log.info("preMainPost=" + rule.getExecutionOrderType() + " "
					+ rule.getExecutionOrderPriority() + " componentFieldValues="
					+ componentFieldValuePairs);
		}

		// The list holds the parsed components first, then the requisites the repository returns
		// for them; nothing here removes duplicates.
		List<Component> components = getComponentsFromFieldValuePairs(componentFieldValuePairs);
		components.addAll(_ruleRepositoryService.getRequisiteComponents(components));
		rule.setComponents(components);
		if (log.isDebugEnabled()) {
			log.info("componentList.size=" + rule.getComponents().size()
					+ " queueId=" + queueId);
		}

		// A blank queue id is stored as null instead of being parsed.
		if (!StringUtil.isEmptyIgnoreSpace(queueId)) {
			rule.setQueueId(new Integer(queueId));
		} else {
			rule.setQueueId(null);
		}
		if (log.isDebugEnabled()) {
			log.info("queueId=" + rule.getQueueId() + " preReqs=" + preReqs
					+ ".");
		}

		// Prerequisites are space-separated base rule ids; for example "12 40" yields two
		// dependency edges. Each token must parse as an integer.
		String[] preReqArray = (preReqs == null || preReqs.length() <= 0) ? new String[0]
				: preReqs.split(" ");
		rule.setRuleDependencies(null);
		Set dependencies = new HashSet();
		// The same probe item is passed to addDependentRule on every pass, with only its base rule
		// id reset before each call.
		RuleItemImpl preReqRuleItem = new RuleItemImpl();
		for (int i = 0; i < preReqArray.length; i++) {
			preReqRuleItem.setBaseRuleId(new Integer(preReqArray[i]));
			RuleDependency edge = _ruleRepositoryService
					.addDependentRule(preReqRuleItem);
			dependencies.add(edge);
		}
		rule.setRuleDependencies(dependencies);
		if (log.isDebugEnabled()) {
			log.info("dependencies.size=" + rule.getRuleDependencies().size()
					+ " state=" + state);
		}

		rule.setWorkflowState(state);
		if (log.isDebugEnabled()) {
			log.info("workflowState=" + rule.getWorkflowState() + " version="
					+ version);
		}

		// Integer.parseInt throws on a null or non-numeric version.
		rule.setVersion(Integer.parseInt(version));
		if (log.isDebugEnabled()) {
			log.info("version=" + rule.getVersion());
		}
		return rule;
	}

	/**
	 * Maps column names to "type format" strings for the web page. Each row from getVariableTypes
	 * has its VARIABLE_TYPE trimmed; "DateTime" in any case becomes "date.time" and other types
	 * are lowercased. The property webapp.<type>.format is then read. For example, NAME "amt" with
	 * type "DateTime" and format "X" gives the entry "AMT" -> "date.time X".
	 */
	public Map<String, String> getWebAppFormats(Set columnNames)
			throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("columnNames", new ArrayList(columnNames));
		List varTypes = _dao.retrieveList("getVariableTypes", params);

		Map<String, String> typeCache = new HashMap<String, String>();
		// The cache is seeded with currency so that property is read once and reused. Each other
		// type's property is read only the first time that type appears.
		typeCache.put("currency", getProperty("webapp.currency.format", ""));

		Map<String, String> fmts = new HashMap<String, String>();
		// The currency entry is always present, even when its property is empty.
		fmts.put("currency", "currency " + typeCache.get("currency"));

		for (Iterator<Map<String, String>> it = varTypes.iterator(); it
				.hasNext();) {
			Map<String, String> row = it.next();
			String varType = row.get("VARIABLE_TYPE").trim();
			varType = (varType.equalsIgnoreCase("DateTime")) ? "date.time"
					: varType.toLowerCase();
			String fmt = typeCache.get(varType);
			if (fmt == null) {
				typeCache.put(
						varType,
						fmt = getProperty("webapp." + varType + ".format", ""));
			}
			// A column whose type has an empty format gets no entry.
			if (!fmt.equals("")) {
				fmts.put(row.get("NAME").toUpperCase(), varType + " " + fmt);
			}
		}

		return fmts;
	}

	/**
	 * Returns the code of the first highlightable alert type in the map's iteration order, or a
	 * single space if none is highlightable.
	 */
	public String getHighlightAlertTypeCode() throws ServiceException {
		String alertTypeCode = " ";
		Map<String, AlertType> alertTypes = _ruleRepositoryService
				.getAllAlertTypeInfo();
		if (log.isDebugEnabled()) {
			log.info("AlertTypes: " + alertTypes);
		}

		for (AlertType alertType : alertTypes.values()) {
			if (alertType.isHighlightable()) {
				alertTypeCode = alertType.getCode();
				break;
			}
		}
		return alertTypeCode;
	}

	/**
	 * A null list returns the repository's map itself, unfiltered. Otherwise a new LinkedHashMap
	 * keeps the repository's key order and only the codes found in the list; listed codes that the
	 * repository lacks are ignored.
	 */
	public Map<String, AlertType> getAlertTypeInfo(List<String> alertTypes)
			throws ServiceException {
		Map<String, AlertType> allAlertTypeInfo = _ruleRepositoryService
				.getAllAlertTypeInfo();
		if (log.isDebugEnabled()) {
			log.info("limitBy="
					+ (alertTypes == null ? "N/A" : alertTypes.toString())
					+ " allAlertTypes="
					+ StringUtils.toString(allAlertTypeInfo, "\n"));
		}
		Map<String, AlertType> alertTypeInfo;
		if (alertTypes != null) {
			alertTypeInfo = new LinkedHashMap<String, AlertType>();
			for (String alertTypeCode : allAlertTypeInfo.keySet()) {
				if (alertTypes.contains(alertTypeCode)) {
					alertTypeInfo.put(alertTypeCode,
							allAlertTypeInfo.get(alertTypeCode));
				}
			}
		} else {
			alertTypeInfo = allAlertTypeInfo;
		}
		if (log.isDebugEnabled()) {
			log.info("alertTypeInfo=" + alertTypeInfo);
		}
		return alertTypeInfo;
	}

	/**
	 * Input is space-separated "a:b" pairs, and each pair's two halves go to getComponent. A token
	 * without a colon throws ArrayIndexOutOfBoundsException. Blank input yields an empty list,
	 * which is a new ArrayList that callers may extend.
	 */
	public List<Component> getComponentsFromFieldValuePairs(
			String componentFieldValuePairs) {
		String[] compPairArray = StringUtil
				.isEmptyIgnoreSpace(componentFieldValuePairs) ? new String[0]
				: componentFieldValuePairs.split(" ");
		List<Component> componentList = new ArrayList<Component>();
		for (int i = 0; i < compPairArray.length; i++) {
			String[] parts = compPairArray[i].split(":");
			Component component = _ruleRepositoryService.getComponent(parts[0],
					parts[1]);
			componentList.add(component);
		}
		return componentList;
	}

	/**
	 * Publishes one page of results as request attributes and returns the server object from
	 * loadParms. firstRow defaults to 1, and rowCount defaults to rule_initial_rows_per_page (20
	 * if unset). rowCount is capped at rule_max_row_count, which falls back to 1000 if missing or
	 * invalid.
	 */
	public RuleTestRaptorImpl loadPageFromTable(HttpServletRequest request,
			String whereClause, Integer estimateId,
			String predictedResultsCountStr) throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("loadPageFromTable: "
					+ StringUtils.join(request.getParameterMap(), " "));
		}
		String tableType = request.getParameter("tableType");
		String tableLabel = request.getParameter("tableLabel");
		// Stays 0 when the fetch fails before the count is read.
		Integer resultsCount = 0;
		RuleTestRaptorImpl sasServer = loadParms(request);
		String firstRowStr = request.getParameter("firstRow");
		String rowCountStr = request.getParameter("rowCount");
		String byVars = request.getParameter("byVars");
		int defaultRowCount = (int) getNumericProperty("rule_initial_rows_per_page", 20);
		int firstRow = ((firstRowStr == null || !POSITIVE_INTEGER_PATTERN
				.matcher(firstRowStr).matches())) ? 1 : Integer
				.parseInt(firstRowStr);
		int rowCount = ((rowCountStr == null || !POSITIVE_INTEGER_PATTERN
				.matcher(rowCountStr).matches())) ? defaultRowCount : Integer
				.parseInt(rowCountStr);
		String rowCountMaxStr = getProperty("rule_max_row_count", "1000");
		int rowCountMax = ((rowCountMaxStr == null || !POSITIVE_INTEGER_PATTERN
				.matcher(rowCountMaxStr).matches())) ? 1000 : Integer
				.parseInt(rowCountMaxStr);

		// Example: a request for 5000 rows with the default maximum is cut to 1000.
		if (rowCount > rowCountMax) {
			rowCount = rowCountMax;
		}

		ArrayList rows;
		try {
			String byVarTemp = byVars; // For view of base table.
			// tableType must be present, because toUpperCase on null throws. For a VIEW with blank
			// byVars, "." is passed to the fetch, while the request attribute keeps the original
			// byVars.
			if (tableType.toUpperCase().endsWith("VIEW")
					&& StringUtil.isEmptyIgnoreSpace(byVars)) {
				byVarTemp = ".";
			}
			// Whether estimateId is non-null is passed as the flag that selects the results table
			// name.
			String tableName = sasServer.getResultsTableName(estimateId != null); // allowOldResultTable
			Integer predictedResultsCount = null;
			// An unparseable predicted count is silently ignored, leaving it null for the fetch.
			try {
				if (!StringUtil
						.isEmptyIgnoreSpace(predictedResultsCountStr)) {
					predictedResultsCount = new Integer(
							predictedResultsCountStr);
					if (log.isDebugEnabled()) {
						log.info("Supplying predictedResultsCount="
								+ predictedResultsCount + " for table "
								+ tableName + " " + whereClause);
					}
				}
			} catch (Exception ex) {
			}
			rows = sasServer.getTable(tableName, firstRow, rowCount, byVarTemp,
					whereClause, estimateId, predictedResultsCount);
			resultsCount = sasServer.getResultsCount();
		} catch (ApplicationException ax) {
			log.error(ax);
			ax.printStackTrace();
			rows = new ArrayList();
		}
		Integer columnCount = null;
		ArrayList allFieldNames = new ArrayList();
		Map<String, String> formats = new HashMap<String, String>();

		Map segmentNamesMap = new HashMap();
		ArrayList segmentNames = new ArrayList();
		int shownCount = 0;

		if (rows != null) {
			// Column names come from the first row only. With no rows, an empty map still leads to
			// a format query, which returns at least the currency entry.
			Map row = (rows.size() == 0) ? new HashMap() : (Map) rows.get(0); // Take first row.
			formats = getWebAppFormats(row.keySet());
			columnCount = new Integer(row.size());
			for (Iterator it = row.keySet().iterator(); it.hasNext();) {
				String fieldName = (String) it.next();
				allFieldNames.add(fieldName);
				// The segment is the text before the first underscore, so "RRR_ACTION_CODE" gives
				// "RRR"; a name without an underscore is its own segment. The map acts as a
				// seen-set so each segment is listed once.
				String segmentName = fieldName.split("_")[0];
				if (segmentNamesMap.get(segmentName) == null) {
					segmentNamesMap.put(segmentName, "");
					segmentNames.add(segmentName);
				}
			}
			// Both lists are sorted case-insensitively before being joined with spaces into single
			// attributes.
			Collections.sort(allFieldNames, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(segmentNames, String.CASE_INSENSITIVE_ORDER);
			shownCount = rows.size();
		}

		request.setAttribute("columnCount", columnCount);
		request.setAttribute("rows", rows);
		request.setAttribute("formats", formats);
		request.setAttribute("allFieldNames", StringUtils.join(allFieldNames,
				" "));
		request.setAttribute("segmentNames", StringUtils.join(segmentNames, " "));
		request.setAttribute("resultsCount", resultsCount);
		request.setAttribute("tableLabel", tableLabel);
		request.setAttribute("firstRow", new Integer(firstRow));
		request.setAttribute("rowCount", new Integer(rowCount));
		request.setAttribute("shownCount", new Integer(shownCount));
		request.setAttribute("tableType", tableType);
		request.setAttribute("byVars", byVars);
		if (log.isDebugEnabled()) {
			log.info("loadPageFromTable: tableType=" + tableType + "\n"
					+ " tableLabel=" + tableLabel + "\n" + "allFieldNames="
					+ StringUtils.toString(allFieldNames));
		}
		return sasServer;

	}

	/**
	 * Highlighted columns in listed order; "ARD" and "QUE" are markers that getVipColumnSet
	 * replaces with response columns.
	 */
	public static final Set<String> VIP_COLUMN_SET = new LinkedHashSet<String>(
			Arrays.asList("CMX_TRAN_ID", "RQO_TRAN_DATE", "RQO_TRAN_TIME",
					"MULTI_ORG_NODE", "ARD", "QUE",
					"EST_RESULTS_FRAUD_STATUS", "CMX_CLIENT_AMT",
					"CMX_MOD_AMT"));
	/**
	 * Action and decision detail columns, kept in listed order.
	 */
	public static final Set<String> ARD_COLUMN_SET = new LinkedHashSet<String>(
			Arrays.asList("RRR_ACTION_CODE", "RRR_PRELIM_DEC_CODE",
					"TCA_AUTH_SYS_DEC", "RRR_ACTION_INFO",
					"RRR_PRELIM_DEC_INFO", "TCA_AUTH_SYS_INFO",
					"RRF_RULE_ID", "RRF_RULE_VERSION"));
	/**
	 * Base set of columns to hide; getUselessColumnSet copies it, so the static set is never
	 * modified.
	 */
	private static final Set<String> USELESS_COLUMN_SET = new HashSet<String>(
			Arrays.asList("RRR_COUNT", "SMH_TRAN_ID",
					"SMH_MULTI_ORG_NODE_KEY", "SMH_MULTI_ORG_ID",
					"RPT_FIRED_RULE_BIT_ARRAY", "RRF_RULE_DATA",
					"CQV_VARIABLE_DATA", "CQV_VARIABLE_DATA_LENGTH",
					"RRF_BUILD_NUM", "RHX_ACCT_KEY", "RHX_CARD_KEY",
					"RHX_CUST_KEY", "RHX_GRO_USERID_KEY",
					"RHX_GRP_USERID_KEY", "RHX_DATE_KEY", "RHX_TIME_KEY",
					"EST_REFERRED_BITS", "EST_PROCESSED_BITS",
					"EST_ARDFIRED_RIX", "EST_REFERRED_RIX",
					"EST_REASON_DAMP_IGNORE_IND", "EST_ARDFIRED_BITS",
					"EST_QUEFIRED_BITS", "EST_INTERESTING_RULE_MARKED",
					"EST_INTERESTING_RULE_FIRED", "EST_VARFIRED_BITS",
					"EST_REASON_DAMP_NORECON_BITS",
					"EST_REASON_DAMP_PREMATURE_IND", "TCA_SEG_ID_VERSION"));

	/**
	 * Returns the highlighted columns in listed order. The ARD marker becomes
	 * RULE_REALTIME_RESPONSE and the QUE marker becomes RULE_QUEUED_RESPONSE, each kept only when
	 * the fire type is blank or equals that marker. For example, "QUE" keeps only
	 * RULE_QUEUED_RESPONSE of the two.
	 */
	private Set<String> getVipColumnSet(String fireTypeName) {
		Set<String> vipColumns = new LinkedHashSet<String>();
		for (String name : VIP_COLUMN_SET) {
			if (name.equals("ARD")) {
				if (StringUtil.isEmptyIgnoreSpace(fireTypeName)
						|| fireTypeName.equals("ARD")) // No filter.
				{
					vipColumns.add("RULE_REALTIME_RESPONSE");
				}
			} else if (name.equals("QUE")) {
				if (StringUtil.isEmptyIgnoreSpace(fireTypeName)
						|| fireTypeName.equals("QUE")) // No filter.
				{
					vipColumns.add("RULE_QUEUED_RESPONSE");
				}
			} else {
				vipColumns.add(name);
			}
		}
		if (log.isDebugEnabled()) {
			log.info("getVipColumnSet: " + fireTypeName + " " + vipColumns);
		}
		return vipColumns;
	}

	private Set<String> getUselessColumnSet(String fireTypeName)
			throws ServiceException {
		Set<String> uselessColumns = new HashSet<String>(USELESS_COLUMN_SET);
		// A null fire type adds neither response column and "" adds both. "QUE" adds only the
		// realtime column, and any other value adds none.
		if (fireTypeName != null) {
			if (fireTypeName.equals("")) {
				uselessColumns.add("RULE_REALTIME_RESPONSE");
				uselessColumns.add("RULE_QUEUED_RESPONSE");
			} else if (fireTypeName.equals("QUE")) {
				uselessColumns.add("RULE_REALTIME_RESPONSE");
			}
		}
		// Adds three columns per user variable segment: with two segments, V00_ and V01_ each get
		// PERSIST_IND, BUILD_NUM and SEG_LENGTH. The segment count is re-read on every pass.
		for (int ii = 0; ii < getUserVariableSegmentCount(); ii++) {
			String prefix = "V" + Z2.format(ii) + "_";
			uselessColumns.add(prefix + "PERSIST_IND");
			uselessColumns.add(prefix + "BUILD_NUM");
			uselessColumns.add(prefix + "SEG_LENGTH");
		}
		return uselessColumns;
	}
}
