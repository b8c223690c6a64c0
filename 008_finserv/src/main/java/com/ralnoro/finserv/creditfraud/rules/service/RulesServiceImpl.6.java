/*
 * Prepares request attributes for a web page that shows one page of a rule-test results table, and
 * decides which of its columns to show first and which to hide. loadPageFromTable builds a
 * RuleTestRaptorImpl from the request through loadParms. loadParms calls each public String setter
 * whose name matches "set" plus a request parameter name. loadPageFromTable then reads rows from
 * the results table and stores the rows, formats, sorted field and segment names and paging values
 * on the request. loadColumnNamesForDetailRows stores space-joined "vipColumns" and
 * "uselessColumns" lists, built from fixed sets for the highlight, note and link views, or from
 * the static sets plus alert-type and user-segment columns for other tables.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
	private final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * Formats a user segment index as two digits, so index 0 gives prefix "V00_" and index 7 gives
	 * "V07_".
	 */
	private static final DecimalFormat Z2 = new DecimalFormat("00");

	/**
	 * Accepts only digit strings with no leading zero, so "0", "-5", "007" or a blank value falls
	 * back to the default instead of being parsed.
	 */
	private static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("[1-9][0-9]*");

	/**
	 * Each table-type constant below is matched against the tableType argument of
	 * loadColumnNamesForDetailRows, and it owns one ordered set of columns shown first and one set
	 * of hidden columns; both sets are copied before use, never changed.
	 */
	public static String HIGHLIGHT_TABLE_TYPE = "highruleview";
	private static Set<String> HIGHLIGHT_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
			"RULE_LINK_COUNT","FIRING_RULE_ID","RULE_NAME"}));
	private static Set<String> HIGHLIGHT_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
			"HIGHLIGHT_ID","FIRING_RULE_VERSION"}));

	public static String NOTE_TABLE_TYPE = "notetranview";
	private static Set<String> NOTE_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
			"RULE_ID","NOTE_TEXT","${hKey}"}));
	private static Set<String> NOTE_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
			"NOTED_ID","RULE_VERSION"}));

	public static String LINK_TABLE_TYPE = "highlinkview";
	private static Set<String> LINK_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
			"HIGHLIGHT_ID","FIRING_RULE_ID","RULE_NAME"}));
	private static Set<String> LINK_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
			"FIRING_RULE_VERSION","LINK_ID"}));

	/**
	 * Reads one page of rows for the current results table and places everything the page needs on
	 * the request, returning the configured server object so the caller can keep using it.
	 */
	@Override
	public RuleTestRaptorImpl loadPageFromTable(HttpServletRequest request, String whereClause, Integer estimateId, String predictedResultsCountStr)
		throws ApplicationException {
		if (log.isDebugEnabled())
			log.info("loadPageFromTable: " + StringUtils.join(request.getParameterMap()," "));
		String tableType = request.getParameter("tableType");
		String tableLabel = request.getParameter("tableLabel");
		Integer resultsCount = 0;

		RuleTestRaptorImpl sasServer = loadParms(request);
		String firstRowStr = request.getParameter("firstRow");
		String rowCountStr = request.getParameter("rowCount");
		String byVars = request.getParameter("byVars");
		// Paging values come from the request with property-driven fallbacks, for example rowCount
		// "5000" with rule_max_row_count "1000" becomes 1000, while a missing rowCount uses
		// rule_initial_rows_per_page or 20.
		int defaultRowCount = (int)getNumericProperty("rule_initial_rows_per_page", 20L);
		int firstRow = (firstRowStr != null && POSITIVE_INTEGER_PATTERN.matcher(firstRowStr).matches()) ? Integer.parseInt(firstRowStr) : 1;
		int rowCount = (rowCountStr != null && POSITIVE_INTEGER_PATTERN.matcher(rowCountStr).matches()) ? Integer.parseInt(rowCountStr) : defaultRowCount;
		String rowCountMaxStr = getProperty("rule_max_row_count", "1000");
		int rowCountMax = (rowCountMaxStr != null && POSITIVE_INTEGER_PATTERN.matcher(rowCountMaxStr).matches()) ? Integer.parseInt(rowCountMaxStr) : 1000;
		if (rowCount > rowCountMax)
			rowCount = rowCountMax;

		ArrayList rows;
		try {
			// A copy is used so the request attribute "byVars" set later still holds the value the
			// user sent, not the "." substitute.
			String byVarTemp = byVars;
			if (tableType.toUpperCase().endsWith("VIEW") && StringUtil.isEmptyIgnoreSpace(byVars))
				byVarTemp = "."; // if a view and no by vars, select all rows
			// The table read depends on whether an estimate is being shown, signalled only by
			// estimateId being non-null.
			String tableName = sasServer.getResultsTableName(estimateId != null);
			Integer predictedResultsCount = null;
			// A non-numeric predictedResultsCountStr leaves predictedResultsCount null, so
			// getTable gets no predicted count rather than the request failing.
			try {
				if (!StringUtil.isEmptyIgnoreSpace(predictedResultsCountStr)) {
					predictedResultsCount = new Integer(predictedResultsCountStr);
					if (log.isDebugEnabled())
						log.info("Supplying predictedResultsCount=" + predictedResultsCount + " for table " + tableName + " " + whereClause);
				}
			} catch (Exception ex) {
			}
			rows = sasServer.getTable(tableName, firstRow, rowCount, byVarTemp, whereClause, estimateId, predictedResultsCount);
			// The total count is read from sasServer after getTable, which is why it stays 0 when
			// getTable throws.
			resultsCount = sasServer.getResultsCount();
		} catch (ApplicationException ax) {
			log.error(ax);
			ax.printStackTrace();
			// On failure the page still renders, with an empty row list and a results count of 0.
			rows = new ArrayList();
		}

		Integer columnCount = null;
		ArrayList allFieldNames = new ArrayList();
		Map<String,String> formats = new HashMap<String,String>();
		Map segmentNamesMap = new HashMap();
		ArrayList segmentNames = new ArrayList();
		int shownCount = 0;
		if (rows != null) {
			// Column names come from the first row's keys only; an empty result yields an empty
			// map, so columnCount becomes 0 and the name lists are empty.
			Map row = rows.size() == 0 ? new HashMap() : (Map)rows.get(0);

			// adds a format code for web displayed columns
			formats = getWebAppFormats(row.keySet());

			columnCount = new Integer(row.size());

			// attach "segment" names which are based on the prefix to riskcondition name.
			for (Iterator it = row.keySet().iterator(); it.hasNext(); ) {
				String fieldName = (String) it.next();
				allFieldNames.add(fieldName);
				// The segment is the text before the first underscore, so "V01_AMT" and "V01_CODE"
				// both belong to segment "V01", and a name without an underscore is its own
				// segment.
				String segmentName = fieldName.split("_")[0];
				// The map only records which segments were already seen, so each segment appears
				// once in segmentNames.
				if (segmentNamesMap.get(segmentName) == null) {
					segmentNamesMap.put(segmentName, "");
					segmentNames.add(segmentName);
				}
			}

			// Both lists are sorted case-insensitively before being joined with spaces for the
			// page.
			Collections.sort(allFieldNames, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(segmentNames, String.CASE_INSENSITIVE_ORDER);

			shownCount = rows.size();
		}

		// These attributes are set even when rows is null, in which case columnCount stays null
		// and the name lists are empty strings.
		request.setAttribute("columnCount", columnCount);
		request.setAttribute("rows", rows);
		request.setAttribute("formats", formats);
		request.setAttribute("allFieldNames", StringUtils.join(allFieldNames, " "));
		request.setAttribute("segmentNames", StringUtils.join(segmentNames, " "));
		request.setAttribute("resultsCount", resultsCount);
		request.setAttribute("tableLabel", tableLabel);
		request.setAttribute("firstRow", new Integer(firstRow));
		request.setAttribute("rowCount", new Integer(rowCount));
		request.setAttribute("shownCount", new Integer(shownCount));
		request.setAttribute("tableType", tableType);
		request.setAttribute("byVars", byVars);

		if (log.isDebugEnabled())
			log.info("loadPageFromTable: tableType=" + tableType + "\n" +
					" tableLabel=" + tableLabel + "\n" +
					"allFieldNames=" + StringUtils.toString(allFieldNames));
		
		return sasServer;
	}
	
	// Columns shown first in the detail rows; "ARD" and "QUE" stand for the response columns
	// of those fire types.
	public static final Set<String> VIP_COLUMN_SET = new LinkedHashSet<String>(Arrays.asList(new String[]{
			"CMX_TRAN_ID","RQO_TRAN_DATE","RQO_TRAN_TIME","MULTI_ORG_NODE","ARD","QUE","EST_RESULTS_FRAUD_STATUS","CMX_CLIENT_AMT","CMX_MOD_AMT"
	}));

	public static final Set<String> ARD_COLUMN_SET = new LinkedHashSet<String>(Arrays.asList(new String[]{
			"RRR_ACTION_CODE","RRR_PRELIM_DEC_CODE","TCA_AUTH_SYS_DEC","RRR_ACTION_INFO","RRR_PRELIM_DEC_INFO","TCA_AUTH_SYS_INFO",
			"RRF_RULE_ID","RRF_RULE_VERSION"
	}));

	private static final Set<String> USELESS_COLUMN_SET = new HashSet<String>(Arrays.asList(new String[]{
			"RRR_COUNT","SMH_TRAN_ID","SMH_MULTI_ORG_NODE_KEY","SMH_MULTI_ORG_ID","RPT_FIRED_RULE_BIT_ARRAY","RRF_RULE_DATA","CQV_VARIABLE_DATA","CQV_VARIABLE_DATA_LENGTH",
			"RRF_BUILD_NUM","RHX_ACCT_KEY","RHX_CARD_KEY","RHX_CUST_KEY","RHX_GRO_USERID_KEY","RHX_GRP_USERID_KEY","RPT_DATE_KEY","RPT_TIME_KEY",
			"EST_REFERRED_BITS","EST_PROCESSED_BITS","EST_ARDFIRED_RIX","EST_REFERRED_RIX","EST_REASON_DAMP_IGNORE_IND",
			"EST_ARDFIRED_BITS","EST_QUEFIRED_BITS","EST_INTERESTING_RULE_MARKED","EST_INTERESTING_RULE_FIRED","EST_VARFIRED_BITS",
			"EST_REASON_DAMP_NORECON_BITS","EST_REASON_DAMP_PREMATURE_IND","TCA_SEG_ID_VERSION"}));

	/**
	 * Returns the vip column set, adjusted for the fireTypeName.
	 */
	private Set<String> getVipColumnSet(String fireTypeName) {
		// Copies VIP_COLUMN_SET in order but replaces the "ARD" and "QUE" entries with response
		// columns. A fireTypeName of "QUE" keeps only RULE_QUEUED_RESPONSE, "ARD" keeps only
		// RULE_REALTIME_RESPONSE, an empty value keeps both, and any other value, for example
		// "VAR", drops both.
		Set<String> vipColumns = new LinkedHashSet<String>();
		for (String name : VIP_COLUMN_SET) {
			if (name.equals("ARD")) {
				if (StringUtil.isEmptyIgnoreSpace(fireTypeName) || fireTypeName.equals("ARD")) {
					vipColumns.add("RULE_REALTIME_RESPONSE"); // standard
				} else {
					continue;
				}
			} else if (name.equals("QUE")) {
				if (StringUtil.isEmptyIgnoreSpace(fireTypeName) || fireTypeName.equals("QUE")) {
					vipColumns.add("RULE_QUEUED_RESPONSE"); // queue rules
				} else {
					continue;
				}
			} else {
				vipColumns.add(name);
			}
		}

		if (log.isDebugEnabled())
			log.info("getVipColumnSet: " + fireTypeName + " " + vipColumns);

		return vipColumns;
	}

	/**
	 * Returns the useless column set, adjusted for the fireTypeName.
	 */
	private Set<String> getUselessColumnSet(String fireTypeName) throws ServiceException {
		// Starts from a copy of the static set so the shared set is never modified. An empty
		// string hides both response columns, "QUE" hides only the realtime one, and null or any
		// other value hides neither.
		Set<String> uselessColumns = new HashSet<String>(USELESS_COLUMN_SET);
		if  (fireTypeName != null) {
			if (fireTypeName.equals("")) {
				uselessColumns.add("RULE_REALTIME_RESPONSE");
				uselessColumns.add("RULE_QUEUED_RESPONSE");
			} else if (fireTypeName.equals("QUE"))
				uselessColumns.add("RULE_REALTIME_RESPONSE");
		}
		// hide the bookkeeping columns of each user segment
		for (int ii=0; ii < getMaxUserSegmentCounts().getWorkingMaxUserSegments(); ii++) {
			String prefix = "V" + Z2.format(ii) + "_";
			uselessColumns.add(prefix + "PERSIST_IND");
			uselessColumns.add(prefix + "BUILD_NUM");
			uselessColumns.add(prefix + "SEG_LENGTH");
		}
		return uselessColumns;
	}

	@Override
	public void loadColumnNamesForDetailRows(HttpServletRequest request, String ruleTypeName, String fireTypeName, String alertTypeCode, Set<String> knownVipColumns, String tableType) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Enter loadColumnNamesForDetailRows: ruleTypeName=" + ruleTypeName + " fireTypeName=" + fireTypeName + " alertTypeCode=" + alertTypeCode + " tableType=" + tableType + " knownVipColumns=" + knownVipColumns);
		Set<String> vipColumns = null;
		Set<String> uselessColumns = null;
		if (HIGHLIGHT_TABLE_TYPE.equals(tableType)) {
			uselessColumns = new LinkedHashSet<String>(HIGHLIGHT_USELESS_COLUMNS);
			vipColumns = new LinkedHashSet<String>(HIGHLIGHT_VIP_COLUMNS);
			// show the entity key column, plus the transaction id when the key is another column
			String entityKey;
			// The entity key is the upper-cased message key of the alert type found under
			// getHighlightAlertTypeCode in the alert type map.
			vipColumns.add(entityKey = ((AlertType)getAlertTypeInfo(null).get(getHighlightAlertTypeCode())).getMessageKey().toUpperCase());
			if (!"CMX_TRAN_ID".equalsIgnoreCase(entityKey))
				vipColumns.add("CMX_TRAN_ID");
		} else if (NOTE_TABLE_TYPE.equals(tableType)) {
			uselessColumns = new LinkedHashSet<String>(NOTE_USELESS_COLUMNS);
			vipColumns = new LinkedHashSet<String>(NOTE_VIP_COLUMNS);
			// show the entity key column, plus the transaction id when the key is another column
			String entityKey;
			vipColumns.add(entityKey = ((AlertType)getAlertTypeInfo(null).get(getHighlightAlertTypeCode())).getMessageKey().toUpperCase());
			if (!"CMX_TRAN_ID".equalsIgnoreCase(entityKey))
				vipColumns.add("CMX_TRAN_ID");
		} else if (LINK_TABLE_TYPE.equals(tableType)) {
			uselessColumns = new LinkedHashSet<String>(LINK_USELESS_COLUMNS);
			vipColumns = new LinkedHashSet<String>(LINK_VIP_COLUMNS);
			// show the entity key column, plus the transaction id when the key is another column
			String entityKey;
			vipColumns.add(entityKey = ((AlertType)getAlertTypeInfo(null).get(getHighlightAlertTypeCode())).getMessageKey().toUpperCase());
			if (!"CMX_TRAN_ID".equalsIgnoreCase(entityKey))
				vipColumns.add("CMX_TRAN_ID");
		} else {
			// Codes are reduced to one letter: a rule type keeps its first character, a fire type
			// of "QUE" becomes "Q" and any other non-empty fire type becomes "A", and an alert
			// type code keeps its first character.
			String ruleType = StringUtil.isEmptyIgnoreSpace(ruleTypeName) ? null : ruleTypeName.substring(0,1);
			String fireType = StringUtil.isEmptyIgnoreSpace(fireTypeName) ? null : (fireTypeName.equals("QUE") ? "Q" : "A");
			alertTypeCode = StringUtil.isEmptyIgnoreSpace(alertTypeCode) ? null : alertTypeCode.substring(0,1);

			// Known columns are ignored when absent, empty, or when their first element begins
			// with "<".
			knownVipColumns = (knownVipColumns == null || knownVipColumns.size() == 0 || ((String) knownVipColumns.toArray()[0]).startsWith("<")) ? new LinkedHashSet<String>() : knownVipColumns;

			vipColumns = getVipColumnSet(fireTypeName);

			uselessColumns = new LinkedHashSet<String>(getUselessColumnSet(fireTypeName));
			if (log.isDebugEnabled())
				log.info(fireTypeName + " vipColumns init : " + vipColumns + "\nuselessColumns=" + uselessColumns);

			// map each segment's prefix character to its key field names
			List<UserSegment> segments = getUserSegmentsForTenants(getUsableTenantNodes());
			// Segments without key fields get no entry, so columns pointing at them add nothing.
			Map<String,List<String>> prefixToKeyMap = new HashMap<String,List<String>>();
			for (UserSegment userSeg : segments) {
				List<String> keyFields = userSeg.getSegmentKeyFieldNames(true);
				if (keyFields.size() > 0)
					prefixToKeyMap.put(userSeg.getSegmentPrefixChar(), keyFields);
			}

			// add the key fields of the segments whose prefix follows the _ of a known column
			for (String col : knownVipColumns) {
				// A known column such as "_VAMT" selects the segment whose prefix character is
				// "v", taken from the second character in lower case, and that segment's key
				// fields are added in upper case ahead of the known columns.
				if (col != null && col.startsWith("_")) {
					List<String> keyCols = prefixToKeyMap.get((col.substring(1,2)).toLowerCase());
					if (keyCols != null) {
						for (String keyCol : keyCols) {
							keyCol = keyCol.toUpperCase();
							if (!vipColumns.contains(keyCol))
								vipColumns.add(keyCol);
						}
					}
				}
			}
			if (log.isDebugEnabled())
				log.info("vipColumns keys : " + vipColumns + " prefixToKeyMap: " + prefixToKeyMap);

			// put in the known columns themselves
			for (String col : knownVipColumns) {
				// Known columns follow the segment key columns, and the set's insertion order is
				// the display order.
				if (!vipColumns.contains(col))
					vipColumns.add(col);
			}

			if (log.isDebugEnabled())
				log.info("vipColumns known: " + vipColumns);

			// Realtime action columns are added when neither type is given, when only the fire
			// type is given and is "A", or when only the rule type is given and is "A"; for
			// example rule type "Q" with no fire type adds none.
			if ( (ruleType == null && fireType == null) || (ruleType == null && "A".equals(fireType)) || (fireType == null && "A".equals(ruleType)) ) {
				// put in standard actionRule static columns.
				for (String col : ARD_COLUMN_SET) {
					if (!vipColumns.contains(col))
						vipColumns.add(col);
				}
			}

			if (log.isDebugEnabled())
				log.info("vipColumns Arule: " + vipColumns);

			// Alert queue columns are added in the same no-type and single-type cases, but also
			// for rule type "A". They are limited to the chosen alert type when alertTypeCode is
			// set, and cover all alert types otherwise.
			if ( (ruleType == null && fireType == null) || (ruleType == null && "Q".equals(fireType)) || (fireType == null && ("Q".equals(ruleType) || "A".equals(ruleType)) )) {
				// put in the alert queue columns.
				for (String col : getAlertVipColumns(alertTypeCode)) {
					if (!vipColumns.contains(col))
						vipColumns.add(col);
				}
			}

			if (log.isDebugEnabled())
				log.info("vipColumns Qrule: " + vipColumns);

			// Per-alert bookkeeping columns are always hidden, as are the queue columns of other
			// alert types when alertTypeCode names one type.
			uselessColumns.addAll(getAlertUselessColumns(alertTypeCode));
			if ("V".equals(fireType))
				uselessColumns.addAll(getAlertVipColumns(null));
			if ("Q".equals(fireType) || "V".equals(fireType))
				uselessColumns.addAll(ARD_COLUMN_SET);

			// This must run after every addition to uselessColumns, so a column chosen as VIP is
			// never also hidden.
			uselessColumns.removeAll(vipColumns);

			// for each alert type, look for the presence of any of its message key columns and make sure its NOT removed.
			for (AlertType alertType : getAlertTypeInfo(null).values()) {
				uselessColumns.remove(alertType.getMessageKey().toUpperCase());
			}
		}

		// Both lists are joined with single spaces; the VIP list keeps insertion order, which is
		// the display order.
		request.setAttribute("vipColumns", StringUtils.join(vipColumns, " "));
		request.setAttribute("uselessColumns", StringUtils.join(uselessColumns, " "));

		if (log.isDebugEnabled())
			log.info("Exit loadColumnNamesForDetailRows: vipColumns=" + vipColumns + " uselessColumns=" + uselessColumns);
	}

	// get the columns for all matching alerttypes, or if code is null then get for all codes.
	private Set<String> getAlertVipColumns(String alertTypeCode) throws ServiceException {
		// For each matching alert type, with code C and short name S, this adds the message key
		// column, RPT_ALERT_S_REASON, _QNAME, _QPRIORITY, _RULE_ID, _RULE_VERSION and
		// CMX_USER_FRAUD_C_IND.
		Map<String, AlertType> alertTypes = getAlertTypeInfo(null);
		Set<String> alertVipColumns = new LinkedHashSet<String>();
		for (Iterator<AlertType> it = alertTypes.values().iterator(); it.hasNext(); ) {
			AlertType alertType = it.next();

			if (alertTypeCode == null || alertTypeCode.equals(alertType.getCode())) {
				alertVipColumns.add(alertType.getMessageKey().toUpperCase());
				alertVipColumns.add("RPT_ALERT_" + alertType.getShortName() + "_REASON");
				alertVipColumns.add("RPT_ALERT_" + alertType.getShortName() + "_QNAME");
				alertVipColumns.add("RPT_ALERT_" + alertType.getShortName() + "_QPRIORITY");
				alertVipColumns.add("RPT_ALERT_" + alertType.getShortName() + "_RULE_ID");
				alertVipColumns.add("RPT_ALERT_" + alertType.getShortName() + "_RULE_VERSION");
				alertVipColumns.add("CMX_USER_FRAUD_" + alertType.getCode() + "_IND");
			}
		}
		return alertVipColumns;
	}

	/**
	 * Mirrors getAlertVipColumns. The QID and bits columns of every alert type are hidden. The six
	 * reason, queue, rule and indicator columns are hidden only for types other than
	 * alertTypeCode, and none of them when the code is null.
	 */
	private Set<String> getAlertUselessColumns(String alertTypeCode) throws ServiceException {
		Map<String, AlertType> alertTypes = getAlertTypeInfo(null);
		Set<String> alertUselessColumns = new LinkedHashSet<String>();
		for (Iterator<AlertType> it = alertTypes.values().iterator(); it.hasNext(); ) {
			AlertType alertType = it.next();

			alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName() + "_QID");
			alertUselessColumns.add("EST_PROCESSED_" + alertType.getCode() + "_BITS");
			alertUselessColumns.add("EST_QUEFIRED_" + alertType.getCode() + "_BITS");
			alertUselessColumns.add("EST_QUEFIRED_" + alertType.getCode() + "_RIX");
			if (alertTypeCode != null && !alertTypeCode.equals(alertType.getCode())) {
				alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName() + "_REASON");
				alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName() + "_QNAME");
				alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName() + "_QPRIORITY");
				alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName() + "_RULE_ID");
				alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName() + "_RULE_VERSION");
				alertUselessColumns.add("CMX_USER_FRAUD_" + alertType.getCode() + "_IND");
			}
		}
		return alertUselessColumns;
	}

	/**
	 * Convenience routine to load the request internal parameters onto a new RuleTestRaptorImpl instance.
	 */
	@Override
	public RuleTestRaptorImpl loadParms(HttpServletRequest request) throws ApplicationException {
		// The new server object is tied to the session's "username" attribute; every other value
		// comes from request parameters.
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl((String) request.getSession().getAttribute("username"));
		Class c = sasServer.getClass();

		Class parameterTypes[] = new Class[1];
		parameterTypes[0] = String.class;
		// Only names of public methods from getMethods are accepted, so a parameter is copied only
		// when a matching public method name exists.
		Method[] whiteListOfMethods = c.getMethods();


		ArrayList<String> whiteListOfMethodsNames = new ArrayList<String>();
		for (int i=0; i<whiteListOfMethods.length; i++) {
			whiteListOfMethodsNames.add(whiteListOfMethods[i].getName());
		}

		for (Enumeration parmNames=request.getParameterNames(); parmNames.hasMoreElements(); ) {
			String name = (String) parmNames.nextElement();
			// A parameter "tableType" maps to "setTableType", with the first character capitalized
			// by StringUtils.capitalizeFirstChar.
			String methodName = "set" + StringUtils.capitalizeFirstChar(name);
			if (whiteListOfMethodsNames.contains(methodName)) {
				String value = request.getParameter(name);
				try {
					Object argumentObjs[] = new Object[1];
					argumentObjs[0] = value;
					// The setter must take exactly one String; if the name matches but no such
					// overload exists, getMethod throws and the whole load fails.
					Method setter = c.getMethod(methodName, parameterTypes);
					setter.invoke(sasServer, (Object[]) argumentObjs);
					if (log.isDebugEnabled())
						log.info("COPIED: " + name + "=" + value);
				} catch (Throwable th) {
					// Any failure while setting a parameter is logged with its name and value,
					// then rethrown, so no partly configured object is returned.
					log.error("Unable to invoke " + methodName + " for request parm " + name + " with value " + value);
					throw new ApplicationException(th);
				}
			}
		}
		return sasServer;
	}
}
