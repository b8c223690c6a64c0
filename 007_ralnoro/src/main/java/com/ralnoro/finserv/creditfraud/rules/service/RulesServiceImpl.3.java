package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

    private final Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    @SuppressWarnings("unchecked")
    public String createXlsFile(String tableName, CharSequence whereClauseChars, Integer estimateId, String userName,
            String vipColumns, String uselessColumns) throws ServiceException {

        final String whereClause = whereClauseChars == null ? "" : whereClauseChars.toString();
        if (log.isDebugEnabled()) 
            log.info("Entering createXlsFile: tableName=" + tableName + " estimateId=" + estimateId + " where=" + whereClause + "\nvipColumns=" + vipColumns + "\nuselessColumns=" + uselessColumns);
        
        // puts the xls file in the same directory as the estimate results set being queried
        final String sep = "/";
        final String multiOrgNodeKey = getSystemOfRecordID();
        final String directory = getProperty("estimate_results_dir_sasiom") + sep + multiOrgNodeKey + sep + Estimator.getRootName(estimateId) + sep;
        final String fileName = tableName.split("\\.")[1].toLowerCase() + "_" + getSafeDirectoryName(userName) + ".xlsx";

        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
        SasBuffer sasStmts = new SasBuffer();
        
        // create the libname to the estimate results directory
        sasStmts.appendSasStmt("libname RESULTS '" + directory + "'");

        // create the xlsx file based on the estimated results data set
        if (log.isDebugEnabled()) log.info("Where for xls: " + whereClause);

        String xlsWhere = "";
        if (!StringUtil.isEmptyIgnoreSpace(whereClause) && whereClause.startsWith("where ")) 
            xlsWhere = " where=" + whereClause.substring(6);
        
        sasStmts.appendLineEnd("%UTL_Export_Excel(");
        sasStmts.appendLineEnd(" tableName=" + tableName + ",");
        sasStmts.appendLineEnd(" where=%nrstr(" + xlsWhere + "),");
        sasStmts.appendLineEnd(" outfile=" + directory + sep + fileName + ",");
        sasStmts.appendLineEnd(" tochar=" + getBigIntegerFieldNames() + ",");
        sasStmts.appendLineEnd(" vipColumns=" + StringUtils.flowLine(vipColumns, 70, "\r\n") + ",");
        sasStmts.appendLineEnd(" uselessColumns=" + StringUtils.flowLine(uselessColumns, 70, "\r\n") + ",");
        sasStmts.appendSasStmt(" dbms=xlsx)");

        if (log.isDebugEnabled()) log.info("Statements to create " + directory + sep + fileName + ":\r\n" + sasStmts);
        sasServer.runStatements(sasStmts.toString());

        // check for errors and handle them accordingly
        if (sasServer.getErrorCount() > 0) {
            final List<String> actualErrorMessages = new ArrayList<String>();
            final String[] errorMessages = sasServer.getErrorMessages().split("\n");
            
            for (int i = 0; i < errorMessages.length; i++) {
                // filter out the error message about a missing (not required) money format & any spaces
                if (! errorMessages[i].contains("NLMNY") && !StringUtil.isEmptyIgnoreSpace(errorMessages[i])) 
                        actualErrorMessages.add(errorMessages[i]);
            }
            // if there are any error messages, throw an exception
            if (actualErrorMessages.size() > 0) {
                final String msg = actualErrorMessages.size() + " errors creating " + directory + sep + fileName + "\r\n";
                    log.error(msg + "\r\n" + sasStmts + "\r\n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
                
                throw new ServiceException(new ResourceEntry(
                        "rules.ruleAction.ruleService.createXslFileFailed.fmt.txt", 
                        new String[] { (actualErrorMessages.size() + ""), (directory + sep + fileName), StringUtils.join(actualErrorMessages, "\n") }));
            }
        }
        if (sasServer.getWarningCount() > 0) {
            log.warn("Warnings creating " + directory + sep + fileName + "\r\n" + sasStmts + "\r\n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        } else if (log.isDebugEnabled()) { 
            log.info("SAS statements and log from creating " + directory + sep + fileName + ":\r\n" + sasStmts + "\r\n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }       
        return fileName;
    }

    
    private String getBigIntegerFieldNames() {
        final List<String> names = _dao.getAll("getBigIntegerFieldNames", new HashMap(), String.class);
        names.add("INIT_CMX_TRAN_ID");
        return StringUtils.join(names, " ");
    }

    
    @SuppressWarnings("unchecked")
    public List getTableRows(String tableName, Integer firstRow, Integer rowCount, CharSequence whereClause, String initType, Integer initNumber,
            String userName, Collection columns, Boolean applyFormats) throws ServiceException {

        if (log.isDebugEnabled())
            log
                    .info("Entering getTableRows: tableName=" + tableName + " firstRow=" + firstRow + " rowCount=" + rowCount + " whereClause=" + whereClause
                            + " initType=" + initType + " initNumber=" + initNumber + " userName=" + userName + " columns=" + columns + " applyFormats="
                            + applyFormats);
        final long startTime = System.currentTimeMillis();

        // first and last observation numbers; no last observation means no rows are read
        String start = (firstRow < 1) ? "1" : firstRow.toString();
        String lastObs;
        if (rowCount == null) {
            lastObs = "MAX";
        } else {
            lastObs = (rowCount < 1) ? null : Integer.toString(firstRow + rowCount - 1);
        }
        final ArrayList rows = new ArrayList();

        if (lastObs != null) {
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
            
            // set the libname for an estimate if there is one
            if (initType != null) {
                sasServer.initServerForEstimateResultsQuery(initNumber);
            } else {
                sasServer.initServerForSqlQuery();
            }
    
            PreparedStatement pStatement = null;
            Connection sqlConnection = null;
            int columnCount = 0;
    
            // set applyFormats
            final Properties prop = new Properties();
            final boolean quoteSasNames = columns == null || columns.size() != 1 || !columns.toString().contains("count(*)");
            if (applyFormats && quoteSasNames && initType.startsWith("lookupList")) 
                // the driver defaults to NOT applying formats -- include them
                prop.setProperty("applyFormats", "true");   
            
            // execute SQL query built from:
            final StringBuffer readTableSql = new StringBuffer("select " + getCommaSeparatedValues(columns, quoteSasNames) + " from " + tableName);
            // add (firstobs=N obs=M)
            if (!tableName.startsWith("DICTIONARY")) {
                readTableSql.append("(");
                if (!"1".equals(start)) 
                    // 1 is the default
                    readTableSql.append("firstobs=" + start);
                if (!"MAX".equalsIgnoreCase(lastObs)) 
                    // max is the default
                    readTableSql.append(" obs=" + lastObs);
                readTableSql.append(")");
            }
    
            if (whereClause != null) 
                readTableSql.append(" " + whereClause);
    
            if(log.isDebugEnabled()) log.info("SQL for reading table: " + readTableSql);

            try {
                sqlConnection = sasServer.getSqlConnection(prop);
                pStatement = sqlConnection.prepareStatement(readTableSql.toString());
                pStatement.setMaxFieldSize(32767);

                // execute SQL query
                ResultSet result = null;
                try {
                    result = pStatement.executeQuery();
                } catch (SQLException sqe) {
                    // this is safe, with no corrective action, as long as the SQL is reported
                    log.warn("Unable to read estimation table using: " + readTableSql + "\n"
                            + StringUtils.getPartialStackTrace(sqe, 12));
                }
        
                if (result != null) {
                    // convert the returned rows into a list of maps
                    final ResultSetMetaData rsMeta = result.getMetaData();
                    columnCount = rsMeta.getColumnCount();
                    if (log.isDebugEnabled()) log.info("Column count: " + columnCount);
                    while (result.next()) {
                        Map cols = new HashMap();
                        for (int i = 1; i <= columnCount; i++) {
                            String colname = rsMeta.getColumnName(i).toUpperCase();
                            int colType = rsMeta.getColumnType(i);
                            switch (colType) {
                            /*
                             * CHAR, VARCHAR, CLOB -- remove trailing spaces
                             */
                            case Types.CHAR:
                            case Types.VARCHAR:
                            case Types.CLOB:
                                String s = result.getString(i);
                                cols.put(colname, s.replaceAll("\\s*$", ""));
                                break;
                            /*
                             * BIGINT, DECIMAL, DOUBLE, FLOAT, INTEGER, REAL, SMALLINT, TINYINT -- convert them all to Double so it is easy to process
                             * these values in the rules web app
                             */
                            case Types.BIGINT:
                            case Types.DECIMAL:
                            case Types.DOUBLE:
                            case Types.FLOAT:
                            case Types.INTEGER:
                            case Types.REAL:
                            case Types.SMALLINT:
                            case Types.TINYINT:
                                double dbl = result.getDouble(i);
                                cols.put(colname, result.wasNull() ? null : new Double(dbl));
                                break;
                            /*
                             * Otherwise blindly preserve the original data type
                             */
                            default:
                                cols.put(colname, result.getObject(i));
                            }
                        }
                        // end of row; add columns just added to list of table rows
                        rows.add(cols);
                    }
                }
            } catch (Throwable tbl) {
                String msg = "Exception loading table " + tableName + " from SAS IOM server using: " + readTableSql + " " + tbl.getMessage();
                log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", new String[] {
                        tableName, readTableSql.toString(), tbl.getMessage() }), tbl);
            } finally {
                try {
                    pStatement.close();
                    sqlConnection.close();
                    sasServer.close();
                } catch (Throwable tbl) {
                    log.error("Unable to close SQL connection to SAS via IOM server");
                    tbl.printStackTrace();
                }
            }
        }
        if (log.isDebugEnabled())
            log.info("Exiting getTableRows " + tableName + "(" + whereClause + ") " + rows.size() + " rows"
                    + ((rows.size() > 0) ? ", " + ((Map) (rows.get(0))).size() + " columns" : "") + " in "
                    + (System.currentTimeMillis() - startTime));

        return rows;
    }

    @Override
    public int getTableRowCount(String tableName, CharSequence whereClause, String initType, Integer initNumber,
            String userName) throws ServiceException {
        if (log.isDebugEnabled())
            log.info("Entering getTableRowCount: tableName=" + tableName + " whereClause=" + whereClause + " initType="
                    + initType + " initNumber=" + initNumber + " userName=" + userName);
        
        final long startTime = System.currentTimeMillis();

        // set the libname for an estimate if there is one
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
        if (initType != null) {
            sasServer.initServerForEstimateResultsQuery(initNumber);
        } else {
            sasServer.initServerForSqlQuery();
        }

        PreparedStatement pStatement = null;
        Connection sqlConnection = null;

        // execute SQL query built from:
        StringBuffer countRowsSql = new StringBuffer("select count(*) from " + tableName);

        if (whereClause != null) 
            countRowsSql.append(" " + whereClause);
        if (log.isDebugEnabled()) log.info("SQL for counting rows in table: " + countRowsSql);

        int rowCount = 0;
        try {
            sqlConnection = sasServer.getSqlConnection();
            pStatement = sqlConnection.prepareStatement(countRowsSql.toString());
            pStatement.setMaxFieldSize(32767);

            try {
                // execute SQL query
                ResultSet result = pStatement.executeQuery();

                if (result != null && result.next()) 
                    rowCount = (int)result.getDouble(1);
            } catch (SQLException sqe) {
                // this is safe, with no corrective action, as long as the SQL is reported
                log.warn("Unable to count rows in estimation table using: " + countRowsSql + "\n" + sqe.getMessage());
            }
        } catch (Throwable tbl) {
            String msg = "Exception counting rows in table " + tableName + " from SAS IOM server using: " + countRowsSql + " " + tbl.getMessage();
            log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.countRowsFailed.nameCriteriaError.fmt.txt", new String[] { tableName,
                    countRowsSql.toString(), tbl.getMessage() }), tbl);

        } finally {

            try {
                pStatement.close();
                sqlConnection.close();
                sasServer.close();
            } catch (Throwable tbl) {
                log.error("Unable to close SQL connection to SAS via IOM server");
                tbl.printStackTrace();
            }
        }
        if (log.isDebugEnabled())
            log.info("Exiting getTableRowCount " + tableName + "(" + whereClause + ") " + rowCount + " rows after "
                    + (System.currentTimeMillis() - startTime));

        return rowCount;
    }

    @Override
    public String getWhereExpressionForRedistribution(String queueId, Map<String, String[]> filters) throws ServiceException {
                
        // build WHERE clause from filter values
        final StringBuffer sb = new StringBuffer("(1");
        boolean checkedYes = false;
        boolean checkedNo = false;
        final String[] parm = filters.get("numericFilterColumns");
        Set<String> numericColumns;
        if (parm != null && parm.length > 0) {
            numericColumns = new HashSet(Arrays.asList(parm[0].split(" ")));
        } else {
            numericColumns = new HashSet();
        }
        
        for (String filterName: filters.keySet()) {
            
            // handle CHECKED column
            if (filterName.equals("filterCheck_CHECKED")) {
                String[] filter = filters.get(filterName);
                for (int i = 0; i < filter.length; i++) {
                    if (filter[i].equalsIgnoreCase("YES"))
                        checkedYes = true;
                    else if (filter[i].equalsIgnoreCase("NO"))
                        checkedNo = true;
                }
                
            // handle columns with value sets, a multi-select box for a dropdown list
            } else if (filterName.startsWith("filterCheck_")) {                                    
                String fieldName = filterName.substring(12);
                checkColumnName(fieldName);
                boolean isNumeric = numericColumns.contains(fieldName);
                sb.append(" and " + fieldName + " in (");
                String[] filterValues = filters.get(filterName);
                for (int i = 0; i < filterValues.length; i++) {
                    sb.append(getSqlSafeValue(filterValues[i], fieldName, isNumeric));
                    // numeric values carry no trailing separator of their own
                    if (isNumeric)
                        sb.append(" ");
                }
                sb.append(")");
            } else if (filterName.startsWith("filterText_")) {            
                String value = filters.get(filterName)[0];
                String fieldName = filterName.substring(11);                    
                if (StringUtil.isEmptyIgnoreSpace(value))
                    continue;                 
                checkColumnName(fieldName);
                sb.append(" and " + fieldName + " like " + getSqlSafeValue(value, fieldName, false));
            }
            
        }
        sb.append(")");
        String whereClause;
        if (checkedYes && !checkedNo) {
            whereClause = "YES" + sb.toString();
        } else if (checkedNo && !checkedYes) {
            whereClause = "NO" + sb.toString();
        } else {
            whereClause = sb.toString();
        }
    
        if (log.isDebugEnabled()) log.info("WhereClause for redist: " + whereClause);
        return whereClause;
    }

    
    private void checkColumnName(String fieldName) {
        if (fieldName == null || !fieldName.matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new IllegalArgumentException("Invalid filter column name: " + fieldName);
    }

    private String getSqlSafeValue(String rawValue, String fieldName, boolean isNumeric) {
        if (isNumeric) {
            // treat the empty string as missing value
            if (StringUtil.isEmptyIgnoreSpace(rawValue))
                return ".";
            try {
                Double value = new Double(rawValue);
                if (value.isNaN() || value.isInfinite())
                    return ".";  // treat as missing value
                return value.toString();
            } catch (NumberFormatException nfe) {
                return ".";  // treat as missing value
            }catch (Throwable th) {
                log.error("Error reading numeric value for " + fieldName + ": " + rawValue + " " + th.getMessage());
                return ".";  // treat as missing value
            }
        } else {
            // treat all non-numeric values as character, enclosed in quotes
            return "'" + rawValue.replaceAll("'", "''") + "' ";
        }
    }

    @Override
    public String getWhereExpressionFromActions(String actionCommands) throws ServiceException {
        
        final Set<String> rowIds = new HashSet<String>();
        boolean excluding = false;
        final String[] commands = (actionCommands == null) ? new String[0] : actionCommands.split(",");
        if (commands.length > 0) {
            excluding = "ALL".equals(commands[0]);
            for (int i = 1; i < commands.length; i++) {
                if (commands[i].startsWith("(")) {
                    // a parenthesized row id has the opposite effect of a plain one
                    if (excluding)
                        rowIds.add(commands[i].substring(1, commands[i].length() - 1));
                    else
                        rowIds.remove(commands[i].substring(1, commands[i].length() - 1));
                } else {
                    if (excluding)
                        rowIds.remove(commands[i]);
                    else
                        rowIds.add(commands[i]);
                }
            }
        }
        final List<String> rowIdValues = new ArrayList<String>();
        for (String rowId : rowIds)
            rowIdValues.add(getSqlSafeValue(rowId, "row_id", true));
        final StringBuffer sb = new StringBuffer();
        if (rowIds.size() == 0) {
            sb.append((excluding) ? "1" : "0");
        } else if (excluding) {
            sb.append("row_id not in (. " + StringUtils.join(rowIdValues, " ") + ")");    // include a missing ROW_ID that never matches
        } else {
            sb.append("row_id in (" + StringUtils.join(rowIdValues, " ") + ")");
        }
        return sb.toString();

    }

    @Override
    public String getWhereExpressionForAlertDetails(String alertType, String queueId) throws ServiceException {
        
        // build WHERE clause restricting data to a queue and alert type
        final StringBuffer sb = new StringBuffer("(1");
        alertType = (alertType == null) ? "" : alertType;
        if (!StringUtil.isEmptyIgnoreSpace(queueId))
            sb.append(" and queue_id=" + getSqlSafeValue(queueId, "queue_id", true));
        for (AlertType alertTypeInfo: getAlertTypeInfo(null).values()) {
            if (alertType.startsWith(alertTypeInfo.getLongName() + "_ALERTS")) {   
                sb.append(" and alert_type='" + alertTypeInfo.getCode() + "'");
                break;
            }
        }
        sb.append(")");
        return sb.toString();
    }    
}
