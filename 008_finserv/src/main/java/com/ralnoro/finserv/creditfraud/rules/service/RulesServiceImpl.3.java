package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

  private final Log log = LogFactory.getLog(getClass().getName());

  public static String HIGHLIGHT_TABLE_TYPE = "highruleview";
  public static String NOTE_TABLE_TYPE = "notetranview";
  public static String LINK_TABLE_TYPE = "highlinkview";

  private String getBigIntegerFieldNames() {
    List<String> names = (List<String>) _dao.retrieveList("getBigIntegerFieldNames", new HashMap());
    names.add("INIT_CMX_TRAN_ID");
    return StringUtils.join(names, " ");
  }

  /**
   * Gets the rows from a table in SAS
   *
   * @param tableName  name of the table to get data from
   * @param firstRt    the 1st row (one-based) in the table we want
   * @param rowCount   the maximum number of rows we want (null means we want them all)
   * @param whereClause optional where clause, can use in lieu of firstRt/rowCount to get a smaller number of rows
   * @param initType   null means the server is initialized for a plain SQL query, else "estimation" or "lookupList!engine!name!inds"
   * @param initNumber used with initType to describe the context, depends on initType
   * @param userName   user executing request
   * @param columns      list of column names to read, may be null which means get all columns
   * @param applyFormats true to have the server apply formats for lookup list queries
   *
   * @return  List of Maps where each Map represents a row in the table and a key in the Map represents a column in the table
   * @throws ServiceException
   */
  public List getTableRows(String tableName, Integer firstRt, Integer rowCount, CharSequence whereClause,
                           String initType, Integer initNumber, String userName, Collection columns, Boolean applyFormats) throws ServiceException {
    if (log.isDebugEnabled()) log.info("Entering getTableRows: tableName=" + tableName +
                                      " firstRow=" + firstRt +
                                      " rowCount=" + rowCount +
                                      " whereClause=" + whereClause +
                                      " initType=" + initType +
                                      " initNumber=" + initNumber +
                                      " userName=" + userName +
                                      " columns=" + columns +
                                      " applyFormats=" + applyFormats);
    long startTime = System.currentTimeMillis();
    ArrayList rows = new ArrayList();
    String start = firstRt.intValue() < 1 ? "1" : firstRt.toString();
    String lastObs; // a null value will mean we want no rows
    if (rowCount == null) {
      lastObs = "MAX"; // read to the end of the table
    } else {
      lastObs = rowCount.intValue() < 1 ? null : Integer.toString(firstRt.intValue() + rowCount.intValue() - 1);
    }

    if (lastObs != null) { // lastObs is null if rowCount is 0 or less, which means the query was for no rows
      RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);

      if (initType != null) { // initType selects how the SAS server is prepared for the query
        if (initType.equals("estimation")) {
          sasServer.initServerForEstimateResultsQuery(initNumber);
        } else if (initType.startsWith("lookupList")) {
          // initType has the form lookupList!engine!name!inds, the trailing parts are optional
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
      int columnCount =0;
      Properties prop = new Properties();
      boolean quoteSasNames = (columns == null || columns.size() != 1 || !columns.toString().contains("count(*)"));
      if (applyFormats && quoteSasNames && initType != null && initType.startsWith("lookupList")) { // names are not quoted only for a count(*) query, which needs no formatting
        prop.setProperty("applyFormats", "true");
      }
      StringBuffer readTableSql = new StringBuffer("select " +
              getCommaSeparatedValues(columns, quoteSasNames) +
              " from " + tableName);
      if (!tableName.startsWith("DICTIONARY")) { // no dataset options on DICTIONARY tables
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
        readTableSql.append(" " + whereClause);
      }
      if (log.isDebugEnabled()) log.info("SQL for reading table: " + readTableSql);

      try {
        sqlConnection = sasServer.getSqlConnection(prop);
        pStatement = sqlConnection.prepareStatement(readTableSql.toString());
        pStatement.setMaxFieldSize(32767);
        ResultSet result = null;
        try {
          result = pStatement.executeQuery();
        } catch (SQLException sqe) {
          log.warn("Unable to read estimation table using: " + readTableSql + "\n" + StringUtils.getPartialStackTrace(sqe, 12));
        }

        if (result != null) {

          ResultSetMetaData rsMeta = result.getMetaData();
          columnCount = rsMeta.getColumnCount();
          if (log.isDebugEnabled()) log.info("Column count: " + columnCount);
          while (result.next()) {
            Map cols = new HashMap();
            for (int i = 1; i <= columnCount; i++) {
               String columnName = rsMeta.getColumnName(i).toUpperCase();
               int type = rsMeta.getColumnType(i);
               switch (type) {
                 case java.sql.Types.TINYINT:
                 case java.sql.Types.BIGINT:
                 case java.sql.Types.DECIMAL:
                 case java.sql.Types.INTEGER:
                 case java.sql.Types.SMALLINT:
                 case java.sql.Types.FLOAT:
                 case java.sql.Types.REAL:
                 case java.sql.Types.DOUBLE:
                  double dbl = result.getDouble(i); // getDouble(i) returns 0 if a SQL value is NULL
                  cols.put(columnName, result.wasNull() ? null : new Double(dbl)); // so call wasNull() to see if value was NULL
                   break;
                 case java.sql.Types.CHAR:
                 case java.sql.Types.VARCHAR:
                 case java.sql.Types.CLOB:
                   cols.put(columnName, result.getString(i).replaceAll("\\s*$",""));
                   break;
                 default:
                   cols.put(columnName, result.getObject(i));
                   break;
                 }
               }
             rows.add(cols);
            }
          }
      } catch (Throwable tbl) {
        String msg = "Exception loading table " + tableName + " from SAS IOM server using: " + readTableSql + " " + tbl.getMessage();
        log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
        throw new ServiceException(
                new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt",
                                   new String[]{tableName, readTableSql.toString(), tbl.getMessage()}), tbl);
      } finally {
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
    if (log.isDebugEnabled()) log.info("Exiting getTableRows " + tableName + "(" + whereClause + ") " + rows.size() + " rows" +
                                       (rows.size() > 0 ? ", " + ((Map)rows.get(0)).size() +" columns" : "") + " in " +
                                        (System.currentTimeMillis() - startTime));
    return rows;
  }

  /**
   * Gets the row count from a table in SAS
   *
   * @param tableName   name of the table to get count from
   * @param whereClause optional where clause, gets count only of rows which meet the where clause
   * @param initType    null means the server is initialized for a plain SQL query, else "estimation" or "lookupList!engine!name!inds"
   * @param initNumber  used with initType to describe the context, depends on initType
   * @param userName    user executing request
   *
   * @return int: number of rows in the table or 0 if couldn't count
   * @throws ServiceException if something goes wrong
   */
  @Override
  public int getTableRowCount(String tableName, CharSequence whereClause,
                           String initType, Integer initNumber, String userName) throws ServiceException {
    if (log.isDebugEnabled()) log.info("Entering getTableRowCount: tableName=" + tableName +
                                      " whereClause=" + whereClause +
                                      " initType=" + initType +
                                      " initNumber=" + initNumber +
                                      " userName=" + userName);
    long startTime = System.currentTimeMillis();
    RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);

    if (initType != null) { // initType selects how the SAS server is prepared for the query
        if (initType.equals("estimation")) {
            sasServer.initServerForEstimateResultsQuery(initNumber);
        } else if (initType.startsWith("lookupList")) {
            // initType has the form lookupList!engine!name!inds, the trailing parts are optional
            String[] listParms = initType.split("!");
            String lookupListLocation = listParms.length >= 2 ? getLookupListLocationSas(listParms[1]) : "";
            String name = listParms.length >= 3 ? listParms[2] : "";
            String inds = listParms.length >= 4 ? listParms[3] : "";
            sasServer.initServerForLookupListQuery(lookupListLocation, null, name, inds);
        }
    } else {
        sasServer.initServerForSqlQuery();
    }

    PreparedStatement pStatement = null;
    Connection sqlConnection = null;
    StringBuffer countRowsSql = new StringBuffer("select count(*) from " + tableName);
    if (whereClause != null) {
      countRowsSql.append(" " + whereClause);
    }
    if (log.isDebugEnabled()) log.info("SQL for counting rows in table: " + countRowsSql);
    int rowCount = 0;

    try {
      sqlConnection = sasServer.getSqlConnection();
      pStatement = sqlConnection.prepareStatement(countRowsSql.toString());
      pStatement.setMaxFieldSize(32767);
      try {
        ResultSet result = pStatement.executeQuery();
        if (result != null && result.next()) {
          rowCount = (int) result.getDouble(1);
        }
      } catch (SQLException sqe) {
        log.warn("Unable to count rows in estimation table using: " + countRowsSql + "\n" + sqe.getMessage()); // only the message is logged, not the stack
      }
    } catch (Throwable tbl) {
      String msg = "Exception counting rows in table " + tableName + " from SAS IOM server using: " + countRowsSql + " " + tbl.getMessage();
      log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
      throw new ServiceException(
              new ResourceEntry("rules.ruleAction.ruleService.countRowsFailed.nameCriteriaError.fmt.txt",
                                 new String[]{tableName, countRowsSql.toString(), tbl.getMessage()}), tbl);
    } finally {
      try {
        if (pStatement != null) pStatement.close();
        if (sqlConnection != null) sqlConnection.close();
        sasServer.close();
      } catch (Throwable tbl) {
        log.error("Unable to close SQL connection to SAS via IOM server");
        tbl.printStackTrace();
      }
    }

    if (log.isDebugEnabled()) log.info("Exiting getTableRowCount " + tableName + "(" + whereClause + ") " + rowCount + " rows after " +
                                                          (System.currentTimeMillis() - startTime));
    return rowCount;
  }

  /**
   * Return a where expression based on the selections in the filter criteria in the jsp screen, intended for use
   *  when doing a redist.
   *
   * @param filters http request.getParameterMap
   * @param queueId the queue we're doing redist on (may be null), not used in the expression
   *
   * @return the where expression, prefixed with YES or NO when only one of the CHECKED values was selected
   */
  @Override
  public String getWhereExpressionForRedistribution(String queueId, Map<String, String[]> filters) throws ServiceException {
    StringBuffer sb = new StringBuffer("(1");
    boolean checkedYes = false;
    boolean checkedNo = false;
    // columns listed in numericFilterColumns get numeric values instead of quoted strings
    String[] parm = filters.get("numericFilterColumns");
    Set<String> numericColumns;
    if (parm != null && parm.length > 0) {
      numericColumns = new HashSet(Arrays.asList(parm[0].split(" ")));
    } else {
      numericColumns = new HashSet();
    }

    for (String filterName : filters.keySet()) {

      if (filterName.equals("filterCheck_CHECKED")) {
        String[] filter = filters.get(filterName);
        for (int i = 0; i < filter.length; i++) {
          if (filter[i].equalsIgnoreCase("YES")) {
            checkedYes = true;
          } else if (filter[i].equalsIgnoreCase("NO")) {
            checkedNo = true;
          }
        }
      } else if (filterName.startsWith("filterCheck_")) {
        String fieldName = filterName.substring(12);
        if (!isSasName(fieldName)) {
          log.warn("Ignoring filter with invalid column name: " + fieldName);
          continue;
        }
        boolean isNumeric = numericColumns.contains(fieldName);
        sb.append(" and " + fieldName + " in (");
        String[] filterValues = filters.get(filterName);
        for (int i = 0; i < filterValues.length; i++) {
          sb.append(getSqlSafeValue(filterValues[i], fieldName, isNumeric) + " ");
        }
        sb.append(")");

      } else if (filterName.startsWith("filterText_")) {
        String value = filters.get(filterName)[0];
        String fieldName = filterName.substring(11);
        if (!isSasName(fieldName)) {
          log.warn("Ignoring filter with invalid column name: " + fieldName);
          continue;
        }
        if (!StringUtil.isEmptyIgnoreSpace(value)) {
          sb.append(" and " + fieldName + " like " + getSqlSafeValue(value, fieldName, false));
         }
      }
    }
    sb.append(")");
    String whereClause;
    if (checkedYes && !checkedNo) {
      whereClause = "YES" + sb;
    } else if (checkedNo && !checkedYes) {
      whereClause = "NO" + sb;
    } else {
      whereClause = sb.toString();
    }
    if (log.isDebugEnabled()) log.info("WhereClause for redist: " + whereClause);
    return whereClause;
  }

  private static boolean isSasName(String name) {
    return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
  }

  private String getSqlSafeValue(String str, String fieldName, boolean isNumeric) {
    if (isNumeric) {
      if (StringUtil.isEmptyIgnoreSpace(str)) {
        return ".";
      }
      try {
        return (new Double(str)).toString(); // returns non-empty string
      } catch (NumberFormatException ex) {
        return ".";
      } catch (Throwable th) {
        log.error("Error reading numeric value for " + fieldName + ": " + str + " " + th.getMessage());
        return ".";
      }
    } else {
      return "'" + str.replaceAll("'","''") + "' ";
    }
  }

  /**
   * Return a where expression based on a comma separated list of row_id's the user clicked on on the jsp screen to
   *  show.  Request could also be for ALL, in which case the comma separated list will contain row_id's to EXCLUDE.
   *
   * @param actionCommands List of comma separated commands, where each command is a row_id, or is a request for ALL
   *
   * @return the where expression on row_id
   * @throws com.ralnoro.finserv.common.service.ServiceException
   */
  @Override
  public String getWhereExpressionFromActions(String actionCommands) throws ServiceException {
    Set<String> rowIds = new HashSet();
    boolean excluding = false;
    String[] commands = actionCommands == null ? new String[0] : actionCommands.split(",");
    if (commands.length > 0) {
      excluding = "ALL".equals(commands[0]);
      for (int i=1; i < commands.length; i++) {
        if (commands[i].startsWith("(")) { // a row_id in parentheses reverses the selection of that row
          if (excluding) {
            rowIds.add(commands[i].substring(1, commands[i].length()-1));
          } else {
            rowIds.remove(commands[i].substring(1, commands[i].length()-1));
          }
        } else {
          if (excluding) {
            rowIds.remove(commands[i]);
          } else {
            rowIds.add(commands[i]);
          }
        }
      }
    }
    StringBuffer sb = new StringBuffer();
    if (rowIds.size() == 0) {
      sb.append( (excluding ? "1" : "0") ); // caller is basically telling us to read all rows, or no rows
    } else if (excluding) {
      sb.append( "row_id not in (. " + getSqlSafeNumbers(rowIds) + ")");
    } else {
      sb.append( "row_id in (" + getSqlSafeNumbers(rowIds) + ")");
    }
    return sb.toString();
  }

  private String getSqlSafeNumbers(Collection<String> values) {
    StringBuffer sb = new StringBuffer();
    for (String value : values) {
      sb.append(getSqlSafeValue(value, "row_id", true) + " ");
    }
    return sb.toString();
  }

  @Override
  public String getWhereExpressionForAlertDetails(String alertType, String queueId) throws ServiceException {
    StringBuffer sb = new StringBuffer("(1");
    alertType = alertType == null ? "" : alertType;

    if (!StringUtil.isEmptyIgnoreSpace(queueId)) {
      sb.append(" and queue_id=" + queueId);
    }
    for (AlertType alertTypeInfo : getAlertTypeInfo(null).values()) {
      if (alertType.startsWith(alertTypeInfo.getLongName() + "_ALERTS")) {
        sb.append(" and alert_type='" + alertTypeInfo.getCode() + "'");
        break;
      }
    }
    sb.append(")");

    return sb.toString();
  }

  /**
   * This method figures out a SAS where expression to apply for an estimation drill-to-detail
   *
   * @param rix the rix the user clicked on to do the estimation
   * @param fraudTypeCode if present then 'and ... EST_RESULTS_FRAUD_TYPE_CODE='fraudTypeCode'  is included in the expression
   * @param fireTypeName is the rix a rule, queue, or adhoc, valid values: "A", "Q", or name of some a rule type
   * @param column the column in the estimation table that had the value the user clicked in order to drill in for details.
   *                      Recognized values contain: "fired_fraud_count", "raw_fired_count", "raw_refer_count", "dam_fired_count", "dam_refer_count"
   * @param estimateId id of estimation execution
   * @param userName user executing request
   * @param tableType identifies table types using HIGHLIGHT_TABLE_TYPE, NOTE_TABLE_TYPE, or LINK_TABLE_TYPE
   *
   * @param alertTypeCode code of the alert type for a queue drill-in, empty means all alert types
   * @throws ServiceException if unable to build where clause
   *
   * @return the SAS where expression to apply to the estimation results table to drill-in the details
   */
  @Override
  public String getWhereExpressionForEstimationDrillToDetail(String rix, String fraudTypeCode, String fireTypeName,
                                                             String column, Integer estimateId, String userName,
                                                             String tableType, String alertTypeCode) throws ServiceException {

    if (log.isDebugEnabled()) log.info("enter getWhereExpressionForEstimationDrillToDetail: rix=" + rix +
                                                  " fraudTypeCode=" + fraudTypeCode +
                                                  " fireTypeName=" + fireTypeName +
                                                  " column=" + column +
                                                  " estimateId=" + estimateId +
                                                  " userName=" + userName +
                                                  " tableType=" + tableType +
                                                  " alertTypeCode=" + alertTypeCode);
    StringBuffer sb = new StringBuffer("(");
    if (HIGHLIGHT_TABLE_TYPE.equals(tableType)) {
    } else if (NOTE_TABLE_TYPE.equals(tableType)) {
    } else if (LINK_TABLE_TYPE.equals(tableType)) {
    } else if (StringUtil.isEmptyIgnoreSpace(fireTypeName)) {
      sb.append("EST_Interesting_Rule_Fired or EST_Interesting_Rule_Marked"); // no fire type: any case where an interesting
    } else {                                               // or highlight rule fired
      column = column.toLowerCase();
      Map<String, AlertType> alertTypes = getAlertTypeInfo(null);

      if (fireTypeName.startsWith("Q") &&
         (StringUtil.isEmptyIgnoreSpace(alertTypeCode)) && ((".".equals(rix)) || (StringUtil.isEmptyIgnoreSpace(rix)))) {

        String sep = "(";
        for (AlertType alertTypeInfo : alertTypes.values()) { // one sub-expression per alert type, or-ed together
          sb.append(sep + getWhereExpressionForEstimationDrillToDetail(rix, fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeInfo.getCode()));
          sep = ") or (";
        }
        sb.append(")");

      } else if (fireTypeName.startsWith("Q") && ((".".equals(rix)) || (StringUtil.isEmptyIgnoreSpace(rix)))) { // queue without a rix for one alert type
        AlertType alertTypeInfo = alertTypes.get(alertTypeCode);
        if (alertTypeInfo.isHighlightable()) {
          sb.append("EST_Interesting_Rule_Marked");

          if (column.equals("quefired_fraud_count")) {
            sb.append(" and est_results_fraud_status='Fraud'");
          }

        } else {                                                  // use the rix column of this alert type
            rix = "EST_QueFired_" + alertTypeInfo.getCode() + "_Rix";
            sb.append( rix + " gt 0 and ");
            sb.append( getWhereExpressionForEstimationDrillToDetail("max(" + rix +",1)", fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeInfo.getCode()) );
        }
      } else if (fireTypeName.startsWith("A") && ((".".equals(rix)) || (StringUtil.isEmptyIgnoreSpace(rix)))) { // ARD without a rix: use the referred or fired rix column
        rix = (column.contains("refer") ? "EST_Referred_Rix" : "EST_ARDFired_Rix");
        sb.append( rix + " gt 0 and ");
        sb.append( getWhereExpressionForEstimationDrillToDetail("max(" + rix +",1)", fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeCode) );
      } else {
                                   // a specific rix: test the fired or referred bits for it
        if (column.contains("fired_fraud_count")) {
          sb.append("est_results_fraud_status='Fraud' and " +
                    "bitOpTest(EST_" + fireTypeName + "Fired_Bits," + rix + ")");

        } else if (column.contains("raw_fired_count")) {
          sb.append("bitOpTest(EST_" + fireTypeName + "Fired_Bits," + rix + ")");

        } else if (column.contains("raw_refer_count")) {
          sb.append("bitOpTest(EST_Referred_Bits," + rix + ")");

        } else if (column.contains("dam_fired_count")) {          // fired and not damped
          if (fireTypeName.startsWith("A")) {
            sb.append("bitOpTest(EST_ARDFired_Bits," + rix + ")");
            sb.append(" and not (" +
                    "EST_Reason_Damp_Premature_Ind or " +
                    "EST_Reason_Damp_Ignore_Ind)");
          } else if (fireTypeName.startsWith("Q")) {
            sb.append("bitOpTest(EST_QUEFired_Bits," + rix + ")");
            sb.append(" and not (" +
                    "EST_Reason_Damp_Premature_Ind or " +
                    "EST_Reason_Damp_Ignore_Ind or " +
                    "bitOpTest(EST_Reason_Damp_NoRecon_Bits," + rix + "))");
          } else {
            throw new ServiceException(
                    new ResourceEntry("rules.ruleAction.ruleService.unrecongizedFireType.nameCriteria.fmt.txt",
                                       new String[]{fireTypeName, column, rix, fraudTypeCode, estimateId.toString()}));
          }

        } else if (column.contains("dam_refer_count")) {          // referred and not damped
          sb.append("bitOpTest(EST_Referred_Bits," + rix + ")");
          sb.append(" and not (" +
                  "EST_Reason_Damp_Premature_Ind or " +
                  "EST_Reason_Damp_Ignore_Ind)");

        } else {
          throw new ServiceException(
                  new ResourceEntry("rules.ruleAction.ruleService.unrecongizedColumn.nameCriteria.fmt.txt",
                                     new String[]{column, rix, fraudTypeCode, fireTypeName, estimateId.toString()}));
        }
        if (!StringUtil.isEmptyIgnoreSpace(fraudTypeCode)) {
          sb.append(" and est_results_fraud_type_code='" + fraudTypeCode.replaceAll("'", "''") + "'");
        }
      }
    }
    sb.append(")");
    if (log.isDebugEnabled()) log.info("exit getWhereExpressionForEstimationDrillToDetail: " + sb);
    return sb.toString();
  }

  /**
   * Appends a single row to a CSV file, see the variant that takes a List of rows.
   *
   * @param dirName directory for the CSV file
   * @param fileName name of the CSV file
   * @param row map of column-name keys to column values
   * @param keys order to process keys in row, which determines column order in the CSV file
   * @param replace true means to create fresh if file exists, else appends
   * @param writerToReuse a writer for the file that was already created before
   * @param leaveOpen if true the writer is left open for the next call
   *
   * @throws ServiceException if unable to open/create/write to file
   */
  @Override
  public FileWriter addToCsv(String dirName, String fileName, Map row, String[] keys, boolean replace,
                             FileWriter writerToReuse, boolean leaveOpen) throws ServiceException {
    List rows = new ArrayList();
    rows.add(row); // wrap the single row in a list
    return addToCsv(dirName, fileName, rows, keys, replace, writerToReuse, leaveOpen);
  }
  /**
   * Get the values for each field: the field components from the SAS editor selector maps plus the enumerated
   * values from the database, each formatted as a quoted javascript string
   *
   * @return Map with key=field or value type name, value=list of quoted values
   */
  @Override
  public Map<String, List<String>> getFieldValues(Long businessUnitCodeId) throws ServiceException {
    Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(businessUnitCodeId);
    Map<String, List<String>> fieldValues = new HashMap((Map) sasEditorSelectorMaps.get("fieldCompsMap"));

    List enumLovs = (List) _dao.retrieveList("getFieldValues", new HashMap()); // list of maps with keys TYPE, CODE, DESCR
    Iterator<Map<String, String>> it = enumLovs.iterator();
    while (it.hasNext()) {
      Map<String, String> row = it.next();
      String type = row.get("TYPE");
      String code = row.get("CODE");
      String desc = row.get("DESCR");

      List<String> values = fieldValues.get(type);
      if (values == null) {
        fieldValues.put(type, values = new ArrayList<String>());
      }
      values.add('"' +
              StringUtils.getJavascriptSafeString("'" + code + "' /* " + desc + " */").replaceAll(":",";") + // ':' is replaced by ';' in the whole value
            '"');
    }
    return fieldValues;
  }

  /**
   * Gets the data pop attribute for each field
   * @return Map with key=field name, value=DataPopAttrValue
   *
   * @throws ServiceException if anything goes wrong
   */
  @Override
  public Map<String,String> getFieldValueTypes() throws ServiceException {
    Map<String,String> fieldTypes = new HashMap();

    List dataPops = (List) _dao.retrieveList("getFieldValueTypes", new HashMap()); // list of maps with keys FIELD_NAME, DATA_POP_ATTR_VALUE
    Iterator<Map<String, String>> it = dataPops.iterator();
    while (it.hasNext()) {
      Map<String, String> row = it.next();
      String fieldName = row.get("FIELD_NAME");
      String dataPop = row.get("DATA_POP_ATTR_VALUE");
      fieldTypes.put(fieldName, dataPop);
    }

    return fieldTypes;
  }

}
