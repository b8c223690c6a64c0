/*
 * Reads and reports rule-estimation results. It fetches an estimate with its status, counts
 * estimates per user, relabels queue names, builds summary report rows and exports a result table
 * to a spreadsheet. Report data flows from getEstimateReport through getEstimateResults into
 * getTableRows. getTableRows builds a select with firstobs/obs dataset options, runs it over a SQL
 * connection from a RuleTestRaptorImpl server and turns each row into a map keyed by upper-case
 * column name. getReportRow then turns each summary row into an ordered report row of
 * EstimationMetrics values, either once for the "trx" level or once per alert type. Each table
 * read or export opens its own server session, and each read closes its session before returning.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The only field declared here is the logger; named queries go through the inherited _dao. Debug
 * output is guarded by isDebugEnabled but written at info level.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

  /**
   * Named after the runtime class, so a subclass logs under its own class name.
   */
  private final Log log = LogFactory.getLog(this.getClass().getName());

  /**
   * Scopes the "getEstimate" lookup to the business unit when one is given; a null unit just omits
   * the businessUnitId parameter. The estimate is passed to setEstimateStatusFromLogIfNotDoneSoYet
   * with true before it is returned.
   */
  public RuleEstimate setEstimateStatusAndFetch(Integer id, String userId, BusinessUnitItem businessUnit)
      throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("estimateId", id);
    if (businessUnit != null) {
      params.put("businessUnitId", businessUnit.getBuId());
    }
    RuleEstimate estimate = (RuleEstimate) _dao.retrieve("getEstimate", params);
    setEstimateStatusFromLogIfNotDoneSoYet(estimate, true);
    return estimate;
  }

  /**
   * Maps each USERID to its COUNT and adds the key "all" holding the sum. For example, rows (u1,3)
   * and (u2,5) give {u1=3, u2=5, all=8}, and no rows give {all=0}. A duplicate user id keeps only
   * the later count, but both counts go into the total. A null COUNT throws at intValue.
   */
  public Map getEstimateCountsByUser(BusinessUnitItem businessUnit) throws ServiceException {
    Map params = new HashMap();
    if (businessUnit != null) {
      params.put("businessUnitId", businessUnit.getBuId());
    }
    List results = _dao.retrieveList("getEstimateCountsByUser", params);
    int total = 0;
    Map estimateCountMap = new HashMap();
    Iterator iter = results.iterator();
    while (iter.hasNext()) {
      Map result = (Map) iter.next();
      Integer count = (Integer) result.get("COUNT");
      estimateCountMap.put(result.get("USERID"), count);
      total += count.intValue();
    }
    estimateCountMap.put("all", new Integer(total));
    return estimateCountMap;
  }

  /**
   * Rewrites QUEUE_NAME in the caller's row maps in place. Only the first row's keys are checked,
   * so every row is assumed to share its columns.
   */
  public void setI18nQueueName(List rows) throws ServiceException {
    if (log.isDebugEnabled()) {
      log.info("Looking up possible I18N queue_name");
    }
    if (rows == null || rows.size() <= 0) {
      return;
    }
    // Check to see if both QUEUE_ID and QUEUE_NAME are present
    boolean gotQueueId = false;
    boolean gotQueueName = false;
    // Key names are trimmed before comparison, and the scan stops as soon as both columns have
    // been seen.
    for (Iterator it = ((Map) rows.get(0)).keySet().iterator(); it.hasNext();) {
      String columnName = (String) it.next();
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
    // If both are present, use the queue list to get the I18N name, replacing the
    // queue name in the rows where one is found.
    if (gotQueueId && gotQueueName) {
      // Keys are the queue id's string form, so lookups compare the textual id. Values join the
      // name and trimmed status, e.g. "Main" with status "Active " becomes "Main (Active)".
      Map queueMap = new HashMap();
      for (Iterator it = this.getQueues().iterator(); it.hasNext();) {
        Map row = (Map) it.next();
        queueMap.put(
            row.get("QUEUE_ID").toString(),
            ((String) row.get("QUEUE_NAME")) + " (" + ((String) row.get("QUEUE_STATUS")).trim() + ")");
      }
      for (Iterator it = rows.iterator(); it.hasNext();) {
        Map row = (Map) it.next();
        Object queueId = row.get("QUEUE_ID");
        // Rows with a null id or an id not in the queue list keep their original name.
        String queueName = (String) (queueId == null ? null : queueMap.get(queueId.toString()));
        if (queueId != null && queueName != null) {
          row.put("QUEUE_NAME", queueName);
        }
      }
    }
  }

  /**
   * Reads the whole summary table, from row 1 with no row limit. Its name is "summary_" plus the
   * level, plus "_" and the fire type when one is given. For example, level "rule" and fire type
   * "auth" read RESULTS.summary_rule_auth. The "alert" level returns the raw rows; other levels
   * convert each row with getReportRow.
   */
  public Collection getEstimateReport(
      RuleEstimate estimate,
      String summaryLevel,
      String fireTypeName,
      String userName) throws ServiceException {

    if (log.isDebugEnabled()) {
      log.info(
          "getEstimateReport: "
              + "summaryLevel=" + summaryLevel
              + " fireTypeName=" + fireTypeName
              + " estimate=" + estimate);
    }

    // The estimate must be non-null; its id selects which estimate's results are read.
    Integer estimateId = estimate.getId();
    List reportRows = new ArrayList();
    List rows =
        getEstimateResults(
            estimateId,
            new Integer(1),
            null,
            "summary_" + summaryLevel + (StringUtil.isEmptyIgnoreSpace(fireTypeName) ? "" : "_" + fireTypeName),
            userName);
    if (log.isDebugEnabled()) {
      log.info("estimateReport rows:\n" + StringUtils.toString(rows, "\n"));
    }
    if ("alert".equalsIgnoreCase(summaryLevel)) {
      reportRows = rows;
    } else {
      Map<String, String> options = estimate.getOptionsMap();
      long days = estimate.getDaysInRun();
      // A fraud breakdown needs both the "PerFraud" option and a non-blank fire type; otherwise
      // each row is converted once with no fraud code.
      if (options.containsKey("PerFraud") && !StringUtil.isEmptyIgnoreSpace(fireTypeName)) {
        // Fire type is selected and fraud breakdown defined; fraud types present in the
        // summary but not in the fraud code list are added as unrecognized.
        Map<String, String> fraudTypes = getFraudTypes();
        // Codes found in the rows but absent from the list are appended after "UNK", because the
        // map keeps insertion order.
        for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext();) {
          String fraudTypeCode = (String) it.next().get("FRAUD_TYPE_CODE");
          if (!fraudTypes.containsKey(fraudTypeCode)) {
            fraudTypes.put(fraudTypeCode, fraudTypeCode + " (unrecognized)");
            if (log.isDebugEnabled()) {
              log.info("Unrecognized fraud type in transaction archive: " + fraudTypeCode);
            }
          }
        }
        if (log.isDebugEnabled()) {
          log.info("FraudTypes: " + fraudTypes);
        }
        // This step walks the fraud types in list order against the rows. A type equal to the
        // current row's code emits a report row and advances to the next row; types with no match
        // are skipped. Example with types ["", " OK", "A", "UNK"] and row codes ["", "A"]: ""
        // matches row one, " OK" is skipped, "A" matches row two, then "UNK" exhausts the types
        // with no rows left, so two report rows return.
        Iterator<String> typesIter = fraudTypes.keySet().iterator();
        // With 10 rows gov starts at 12, so the thirteenth restart of the type list logs a warning
        // and returns what was built.
        int gov = rows.size() + 2; // the max number of allowed iterations for outer loop
        Iterator<Map<String, Object>> rowsIter = rows.iterator();
        // With no rows nothing is added, and the empty list is returned at the end.
        if (rowsIter.hasNext()) {
          Map<String, Object> row = rowsIter.next();
          String rowFraudCode = (String) row.get("FRAUD_TYPE_CODE");
          // Null codes become "", so they match the "Any" entry.
          rowFraudCode = rowFraudCode == null ? "" : rowFraudCode;
          // The loop ends only at the returns, depending on whether we run out of rows or
          // types.
          for (;;) {
            String typesFraudCode = typesIter.next();
            if (typesFraudCode.equals(rowFraudCode)) {
              reportRows.add(
                  getReportRow(row, summaryLevel, fireTypeName, options, days, typesFraudCode, fraudTypes));
              if (rowsIter.hasNext()) {
                row = rowsIter.next();
                rowFraudCode = (String) row.get("FRAUD_TYPE_CODE");
                rowFraudCode = rowFraudCode == null ? "" : rowFraudCode;
              } else if (typesIter.hasNext()) {
                // continue
              } else {
                return reportRows;
              }
            }
            // When the types run out while unread rows remain, the type iterator restarts from the
            // first type.
            if (!typesIter.hasNext()) {
              if (rowsIter.hasNext()) {
                typesIter = fraudTypes.keySet().iterator();
                if (--gov < 0) {
                  log.warn(
                      "Break out of looping report after " + rows.size() + " iterations"
                          + " (rowFraudCode=" + rowFraudCode
                          + " typesFraudCode=" + typesFraudCode);
                  return reportRows;
                }
              } else {
                return reportRows;
              }
            }
          }
        }
      } else { // no fraud type present or no breakdown by fraud
        if (log.isDebugEnabled()) {
          log.info("reportRows from copy: " + rows.size());
        }
        // Without a breakdown, every summary row gives exactly one report row, in table order.
        for (Iterator<Map<String, Object>> rowsIter = rows.iterator(); rowsIter.hasNext();) {
          reportRows.add(getReportRow(rowsIter.next(), summaryLevel, fireTypeName, options, days, null, null));
        }
      }
    }
    return reportRows;
  }

  /**
   * Builds an ordered map: rule id/version, rule name and fire type, then the optional fraud-type
   * fields, then the metrics. The three leading values always come from the original row, because
   * they are copied before any swap to an empty row.
   */
  private Map<String, Object> getReportRow(
      Map<String, Object> dataRow,
      String summaryLevel,
      String fireTypeName,
      Map<String, String> options,
      long days,
      String fraudTypeCode,
      Map<String, String> fraudTypes) throws ServiceException {
    if (log.isDebugEnabled()) {
      log.info(
          "Enter getReportRow: " + dataRow
              + " summaryLevel=" + summaryLevel
              + " fireTypeName=" + fireTypeName
              + " options=" + options
              + " days=" + days
              + " fraudTypeCode=" + fraudTypeCode
              + " fraudTypes" + fraudTypes);
    }
    Map<String, Object> reportRow = new LinkedHashMap<String, Object>();
    reportRow.put("RULE_ID_VER", dataRow.get("RULE_ID_VER"));
    reportRow.put("RULE_NAME", dataRow.get("RULE_NAME"));
    reportRow.put("FIRE_TYPE_NAME", dataRow.get("FIRE_TYPE_NAME"));
    if (fraudTypeCode != null) {
      reportRow.put("FRAUD_TYPE_CODE", fraudTypeCode);
      reportRow.put("FRAUD_TYPE_DESC", fraudTypes.get(fraudTypeCode));
      // The empty map replaces only this method's local reference; the caller's row is untouched.
      if (days < 0) {
        // negative days: the metrics are computed from an empty data row
        dataRow = new HashMap<String, Object>();
      }
      // The "Any" entry has the blank code "", so it is not flagged; any non-blank code, including
      // " OK", is.
      if (!StringUtil.isEmptyIgnoreSpace(fraudTypeCode)) {
        // Rows with a fraud type code are flagged as breakout rows
        reportRow.put("FRAUD_TYPE_BREAKOUT_ROW", "true");
      }
    }

    // The level is compared case-sensitively here. A blank fireTypeName falls back to the row's
    // own FIRE_TYPE_NAME.
    if (summaryLevel.equals("trx")) {
      String ft = StringUtil.isEmptyIgnoreSpace(fireTypeName) ? (String) dataRow.get("FIRE_TYPE_NAME") : fireTypeName;
      EstimationMetrics metrics = new EstimationMetrics(ft, options, "", days, dataRow);
      reportRow.putAll(metrics.getMetricsMap("", ""));
    } else {
      // One metrics set per alert type, in the alert map's iteration order, each prefixed with the
      // type's long name plus "_". putAll lets a later type overwrite an equal key from an earlier
      // one.
      for (Iterator<AlertType> ait = getAlertTypeInfo(null).values().iterator(); ait.hasNext();) {
        AlertType alertType = ait.next();
        EstimationMetrics metrics =
            new EstimationMetrics(fireTypeName, options, alertType.getLongName() + "_", days, dataRow);
        reportRow.putAll(metrics.getMetricsMap(alertType.getCode(), alertType.getLongName()));
      }
    }
    if (log.isDebugEnabled()) {
      log.info("Exit getReportRow: " + reportRow);
    }
    return reportRow;
  }

  /**
   * Follows the same split as getReportRow: one name list for "trx", compared ignoring case here,
   * or else the lists for each alert type concatenated in the map's iteration order.
   */
  public List<String> getEstimationMetricNames(String fireTypeName, Map<String, String> options, String summaryLevel)
      throws ServiceException {

    List<String> names = new ArrayList<String>();
    if (summaryLevel.equalsIgnoreCase("trx")) {
      names.addAll(EstimationMetrics.getMetricNames(fireTypeName, options, "", ""));
    } else {
      for (Iterator<AlertType> ait = getAlertTypeInfo(null).values().iterator(); ait.hasNext();) {
        AlertType alertType = ait.next();
        names.addAll(EstimationMetrics.getMetricNames(fireTypeName, options, alertType.getCode(), alertType.getLongName()));
      }
    }
    if (log.isDebugEnabled()) {
      log.info("EstimationMetrics: " + names + " fireTypeName=" + fireTypeName + " summaryLevel=" + summaryLevel + " "
          + options);
    }
    return names;
  }

  /**
   * Order is fixed: "" (Any), " OK" (Not Fraud, with a leading space), then the database codes
   * trimmed, then "UNK" last. A database code equal to an earlier key only replaces its
   * description; the key keeps its first position. A null LOV_CODE or LOV_DESC throws at trim.
   */
  private Map<String, String> getFraudTypes() {
    Map<String, String> fraudTypes = new LinkedHashMap<String, String>(); // keep fraud type order
    fraudTypes.put("", "Any");
    fraudTypes.put(" OK", "Not Fraud");
    List<Map<String, String>> rows = _dao.retrieveList("getFraudTypes", new HashMap<String, String>());
    for (Iterator<Map<String, String>> it = rows.iterator(); it.hasNext();) {
      Map<String, String> row = it.next();
      fraudTypes.put(row.get("LOV_CODE").trim(), row.get("LOV_DESC").trim());
    }
    fraudTypes.put("UNK", "Unknown Fraud Type");
    return fraudTypes;
  }

  /**
   * Reads all columns, with no where clause.
   */
  public List getEstimateResults(
      Integer estimateId,
      Integer firstRow,
      Integer rowCount,
      String tableType,
      String userName)
      throws ServiceException {

    return getEstimateResults(estimateId, firstRow, rowCount, tableType, userName, null, null);
  }

  /**
   * The table is looked up under the RESULTS library. The "estimation" init type passes estimateId
   * to the server setup before the query runs.
   */
  public List getEstimateResults(
      Integer estimateId,
      Integer firstRow,
      Integer rowCount,
      String tableName,
      String userName,
      Collection columns,
      String suppliedWhereClause) throws ServiceException {

    if (log.isDebugEnabled()) {
      log.info(
          "Entering getEstimateResults: " +
              "estimateId=" + estimateId +
              " firstRow=" + firstRow +
              " rowCount=" + rowCount +
              " tableName=" + tableName +
              " userName=" + userName +
              " columns=" + columns +
              " whereClause=" + suppliedWhereClause);
    }

    List rows =
        getTableRows(
            "RESULTS." + tableName,
            firstRow,
            rowCount,
            suppliedWhereClause,
            "estimation",
            estimateId,
            userName,
            columns);
    if (log.isDebugEnabled()) {
      log.info(
          "Exiting getEstimateResults: "
              + "rows.size=" + rows.size()
              + " rows=" + rows);
    }
    return rows;
  }

  public List getTableRows(
      String tableName,
      Integer firstRow,
      Integer rowCount,
      CharSequence whereClause,
      String initType,
      Integer initNumber,
      String userName) throws ServiceException {
    // Delegates with a null column list.
    return getTableRows(tableName, firstRow, rowCount, whereClause, initType, initNumber, userName, null);
  }

  /**
   * Generates a SAS program that points the RESULTS library at the estimate's directory and calls
   * the %UTL_Export_Excel macro. The program runs in a new server session. Only the bare file name
   * is returned, not the directory.
   */
  public String createXlsFile(
      String tableName,
      CharSequence whereClauseChars,
      Integer estimateId,
      String userName,
      String vipColumns,
      String uselessColumns) throws ServiceException {

    // A null clause is treated as empty, which exports the whole table.
    String whereClause = whereClauseChars == null ? "" : whereClauseChars.toString();
    if (log.isDebugEnabled()) {
      log.info(
          "Entering createXlsFile: tableName=" + tableName +
              " estimateId=" + estimateId +
              " where=" + whereClause + "\nvipColumns=" + vipColumns +
              "\nuselessColumns=" + uselessColumns);
    }
    String sep = "/";
    String multiOrgNodeKey = getSystemOfRecordID();
    // The directory is the configured results root, then the system-of-record id, then the
    // estimate's root name, and it ends with a slash.
    String directory = getProperty("estimate_results_dir_sasiom") + sep + multiOrgNodeKey + sep
        + Estimator.getRootName(estimateId) + sep;
    // tableName must contain a dot, or indexing [1] throws. For example, "RESULTS.Summary_Rule"
    // for safe user name "u1" gives "summary_rule_u1.xlsx".
    String fileName = tableName.split("\\.")[1].toLowerCase() + "_" + getSafeDirectoryName(userName) + ".xlsx";
    // This session uses getUser(), while getTableRows uses its userName argument.
    RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
    SasBuffer sasStmts = new SasBuffer();
    sasStmts.appendSasStmt("libname RESULTS '" + directory + "'");
    if (log.isDebugEnabled()) log.info("Where for xls: " + whereClause);
    // Strip the leading "where " and pass the condition as the macro's where= parameter
    String xlsWhere = "";
    // Only a clause starting with lowercase "where " passes a filter. "where a=1" yields "
    // where=a=1", which is then wrapped as where=%nrstr( where=a=1).
    if (!StringUtil.isEmptyIgnoreSpace(whereClause) && whereClause.startsWith("where ")) {
      xlsWhere = " where=" + whereClause.substring(6);
    }
    sasStmts.appendLineEnd("%UTL_Export_Excel(");
    sasStmts.appendLineEnd(" tableName=" + tableName + ",");
    sasStmts.appendLineEnd(" where=%nrstr(" + xlsWhere + "),");
    sasStmts.appendLineEnd(" outfile=" + directory + sep + fileName + ",");
    // The big-integer field names are passed as the macro's tochar list.
    sasStmts.appendLineEnd(" tochar=" + getBigIntegerFieldNames() + ",");
    // Both column lists pass through StringUtils.flowLine with width 70 and CRLF breaks.
    sasStmts.appendLineEnd(" vipColumns=" + StringUtils.flowLine(vipColumns, 70, "\r\n") + ",");
    sasStmts.appendLineEnd(" uselessColumns=" + StringUtils.flowLine(uselessColumns, 70, "\r\n") + ",");
    sasStmts.appendSasStmt(" dbms=xlsx)");

    if (log.isDebugEnabled()) {
      log.info(
          "Statements to create " + directory + sep + fileName + ":\r\n" +
              sasStmts);
    }
    sasServer.runStatements(sasStmts.toString());
    // Error lines containing "NLMNY" and blank lines are discarded; if none remain, the export
    // counts as successful. The full statements and log go to the error log, while the exception
    // carries only the kept lines.
    if (sasServer.getErrorCount().intValue() > 0) {
      List<String> actualErrorMessages = new ArrayList<String>();
      String[] errorMessages = sasServer.getErrorMessages().split("\n");
      for (int i = 0; i < errorMessages.length; i++) {
        // skip NLMNY messages and blank lines
        if (!errorMessages[i].contains("NLMNY") && !StringUtil.isEmptyIgnoreSpace(errorMessages[i])) {
          actualErrorMessages.add(errorMessages[i]);
        }
      }
      if (actualErrorMessages.size() > 0) {
        String msg = actualErrorMessages.size() + " errors creating " + directory + sep + fileName + "\r\n";
        log.error(msg + "\r\n" + sasStmts + "\r\n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        throw new ServiceException(msg +
        // Just show error messages instead of whole log.
        StringUtils.join(actualErrorMessages, "\n"));
      }
    }
    // Warnings are logged with the full statements and log but never fail the export.
    if (sasServer.getWarningCount().intValue() > 0) {
      log.warn(
          "Warnings creating " + directory + sep + fileName + "\r\n" + sasStmts + "\r\n" +
              StringUtils.join(sasServer.getLogLines(), "\r\n"));
    } else if (log.isDebugEnabled()) {
      log.info(
          "SAS statements and log from creating " + directory + sep + fileName + ":\r\n" +
              sasStmts + "\r\n" +
              StringUtils.join(sasServer.getLogLines(), "\r\n"));
    }
    return fileName;
  }

  /**
   * Appends INIT_CMX_TRAN_ID to the list the DAO returned and joins all names with single spaces.
   */
  private String getBigIntegerFieldNames() {
    List<String> names = _dao.retrieveList("getBigIntegerFieldNames", new HashMap<String, String>());
    names.add("INIT_CMX_TRAN_ID");
    return StringUtils.join(names, " ");
  }

  public List getTableRows(
      String tableName,
      Integer firstRow,
      Integer rowCount,
      CharSequence whereClause,
      String initType,
      Integer initNumber,
      String userName,
      Collection columns) throws ServiceException {

    if (log.isDebugEnabled()) {
      log.info(
          "Entering getTableRows: " +
              "tableName=" + tableName +
              " firstRow=" + firstRow +
              " rowCount=" + rowCount +
              " whereClause=" + whereClause +
              " initType=" + initType +
              " initNumber=" + initNumber +
              " userName=" + userName +
              " columns=" + columns);
    }

    long startTime = System.currentTimeMillis();

    ArrayList rows = new ArrayList();
    // A firstRow below 1 is clamped to 1 for firstobs; a null firstRow throws.
    String start = firstRow.intValue() < 1 ? "1" : firstRow.toString();
    String lastObs;
    // A null rowCount reads to the end ("MAX"). A rowCount below 1 skips the query and returns an
    // empty list. Otherwise the last row is firstRow+rowCount-1 from the unclamped firstRow, e.g.
    // firstRow 11 and rowCount 10 give obs=20, while firstRow 0 and rowCount 10 give obs=9.
    if (rowCount == null) {
      lastObs = "MAX";
    } else {
      lastObs =
          rowCount.intValue() < 1
              ? null
              : Integer.toString(firstRow.intValue() + rowCount.intValue() - 1);
    }

    if (lastObs != null) {
      RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
      // "estimation" prepares the session for results of estimate initNumber.
      // "lookupList!location!name!inds" is split on "!", with missing parts as "". A null initType
      // uses the plain SQL setup; any other value skips setup.
      if (initType != null) {
        if (initType.equals("estimation")) {
          sasServer.initServerForEstimateResultsQuery(initNumber);
        } else if (initType.startsWith("lookupList")) {
          String[] listParms = initType.split("!");
          String lookupListLocation = listParms.length >= 2 ? getLookupListLocationSas(listParms[1]) : "";
          String name = listParms.length >= 3 ? listParms[2] : "";
          String inds = listParms.length >= 4 ? listParms[3] : "";
          sasServer.initServerForLookupListQuery(lookupListLocation, columns, name, inds);
        }
      } else {
        sasServer.initServerForSqlQuery();
      }

      PreparedStatement pStatement = null;
      Connection sqlConnection = null;
      int columnCount = 0;
      // Column names are quoted, except when the only column is "count(*)".
      boolean quoteSasNames = columns == null || columns.size() != 1 || !columns.toString().contains("count(*)");
      StringBuffer readTableSql = new StringBuffer(
          "select " + getCommaSeparatedValues(columns, quoteSasNames) + " from " + tableName);
      // DICTIONARY tables get no dataset options. Other tables get e.g. "(firstobs=11 obs=20)", or
      // "()" when reading from row 1 to the end.
      if (!tableName.startsWith("DICTIONARY")) {
        readTableSql.append("(");
        if (!"1".equals(start)) {
          readTableSql.append("firstobs=" + start);
        }
        if (!"MAX".equalsIgnoreCase(lastObs)) {
          readTableSql.append(" obs=" + lastObs);
        }
        readTableSql.append(")");
      }
      if (whereClause != null) {
        // The clause is appended verbatim, so it must carry its own "where" keyword.
        readTableSql.append(" " + whereClause);
      }

      if (log.isDebugEnabled()) {
        log.info("SQL for reading table: " + readTableSql);
      }

      try {
        sqlConnection = sasServer.getSqlConnection();
        pStatement =
            sqlConnection.prepareStatement(readTableSql.toString());
        // Caps the bytes returned per character or binary column value at 32767.
        pStatement.setMaxFieldSize(32767);
        ResultSet result = null;
        // A failing query is only logged as a warning, so the caller gets an empty list. Failures
        // while connecting, reading metadata or reading rows reach the outer catch and become a
        // ServiceException.
        try {
          result = pStatement.executeQuery();
        } catch (SQLException sqe) {
          log.warn(
              "Unable to read estimation table using: " + readTableSql + "\n"
                  + StringUtils.getPartialStackTrace(sqe, 12));
          // A failed query leaves the row list empty
        }
        //
        // Convert the ResultSet to a List of Maps and return it.
        //
        if (result != null) {
          ResultSetMetaData rsMeta = result.getMetaData();
          columnCount = rsMeta.getColumnCount();
          if (log.isDebugEnabled()) {
            log.info("Column count: " + columnCount);
          }
          while (result.next()) {
            Map cols = new HashMap();
            for (int i = 1; i <= columnCount; i++) {
              // Names are upper-cased, so two columns whose names differ only by case share one
              // key, and the later value wins.
              String columnName = rsMeta.getColumnName(i).toUpperCase();
              int type = rsMeta.getColumnType(i);
              // Numeric columns come back as Double (an integer 5 becomes 5.0), with SQL null kept
              // as null. Character columns lose their trailing whitespace, and other types are
              // returned as the driver's object.
              switch (type) {
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.INTEGER:
                case Types.REAL:
                case Types.SMALLINT:
                case Types.TINYINT:
                  double dbl = result.getDouble(i);
                  cols.put(
                      columnName,
                      result.wasNull() ? null : new Double(dbl));
                  break;
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.CLOB:
                  cols.put(columnName, result.getString(i).replaceAll("\\s*$", ""));
                  break;
                default:
                  cols.put(columnName, result.getObject(i));
                  break;
              }
            }
            // Now add the Map of columns to the collection of rows.
            rows.add(cols);
          }
        }
      } catch (Throwable tbl) {
        String msg = "Exception loading table " + tableName + " from SAS IOM server using: " + readTableSql + " "
            + tbl.getMessage();
        log.error(msg + sasServer.getIomServerProperties().toString()
            + "\n"
            + StringUtils.getPartialStackTrace(tbl, 999));
        throw new ServiceException(msg, tbl);
      } finally {
        // The statement, connection and server session are closed even after an exception.
        // Failures while closing are logged and printed but not rethrown, so they never replace
        // the method's result or exception.
        try {
          if (pStatement != null) pStatement.close();
          if (sqlConnection != null) sqlConnection.close();
          sasServer.close();
        } catch (Throwable tbl) {
          log.error("Unable to close SQL connection to SAS via IOM server");
          tbl.printStackTrace();
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.info(
          "Exiting getTableRows " + tableName + "("
              + whereClause + ") " + rows.size() + " rows"
              + (rows.size() > 0 ? ", "
                  + ((Map) rows.get(0)).size() + " columns" : "")
              + " in " + (System.currentTimeMillis() - startTime));
    }
    return rows;
  }

}
