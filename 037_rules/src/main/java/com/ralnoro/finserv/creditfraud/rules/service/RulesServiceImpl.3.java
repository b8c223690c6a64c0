/*
 * Builds SAS-style WHERE expressions and row counts for rule estimation and queue screens, reads
 * field and build metadata through the inherited _dao, and writes lists of maps to CSV files. The
 * WHERE builders return plain strings. getTableRowCount appends whatever clause it is given after
 * "select count(*) from <table>" and runs the query over a connection from a RuleTestRaptorImpl.
 * It opens that connection, prepares it for one kind of query and closes it in its finally block.
 * Alert-type lookups come from getAlertTypeInfo(null) in the base class. Every addToCsv overload
 * funnels into the seven-argument list version, which can hand back an open FileWriter so a later
 * call can keep appending to it.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

    /**
     * Platform line separator, written after the CSV header and after every CSV row.
     */
    private static final String ENDLINE = System.getProperty("line.separator");
    /**
     * Platform path separator, inserted between dirName and fileName unless dirName already ends
     * with it.
     */
    private static final String FILESEP = System.getProperty("file.separator");

    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Table types for which getWhereExpressionForEstimationDrillToDetail adds no restriction and
     * returns just "()".
     */
    public static String HIGHLIGHT_TABLE_TYPE = "highruleview";
    public static String NOTE_TABLE_TYPE = "notetranview";
    public static String LINK_TABLE_TYPE = "highlinkview";

    /** obtain a row count on a specified table, applying a specified condition/where clause, if necessary. */
    public int getTableRowCount(String tableName, CharSequence whereClause, String initType, Integer initNumber, String userName) throws ServiceException {

        if (log.isDebugEnabled())
            log.info("Entering getTableSize: tableName=" + tableName + " whereClause=" + whereClause + " initType=" + initType + " initNumber=" + initNumber + " userName=" + userName);
        // The start time is used only to report elapsed milliseconds in the exit trace.
        long startTime = System.currentTimeMillis();

        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
        // initType picks how the server is prepared. Null means a plain SQL query, and
        // "estimation" uses initNumber as the estimation run. "lookupList!location!name!inds" is
        // split on "!", with any missing part becoming "". For example, "lookupList!L1!codes"
        // gives location getLookupListLocationSas("L1"), name "codes" and inds "". Any other
        // non-null initType prepares nothing.
        if (initType != null) {
            if (initType.equals("estimation")) {
                sasServer.initServerForEstimateResultsQuery(initNumber);
            } else if (initType.startsWith("lookupList")) {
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

        // whereClause is appended verbatim after a single space and nothing else is added, so any
        // keyword the query needs must already be in it.
        StringBuffer countRowsSql = new StringBuffer("select count(*) from " + tableName);
        if (whereClause != null)
            countRowsSql.append(" " + whereClause);
        if (log.isDebugEnabled())
            log.info("SQL for counting rows in table: " + countRowsSql);

        int rowCount = 0;
        try {
            sqlConnection = sasServer.getSqlConnection();
            pStatement = sqlConnection.prepareStatement(countRowsSql.toString());
            pStatement.setMaxFieldSize(32767);
            // A failure of the query itself is only logged, and the method then returns 0. Only
            // failures in getting the connection or preparing the statement reach the outer catch
            // and become a ServiceException.
            try {
                ResultSet result = pStatement.executeQuery();
                if (null != result && result.next()) {
                    // The count is read as a double and truncated to an int.
                    rowCount = (int) result.getDouble(1);
                }
            } catch (SQLException sqe) {
                log.warn("Unable to count rows in estimation table using: " + countRowsSql + "\n" + sqe.getMessage());
            }
        } catch (Throwable tbl) {
            String msg = "Exception counting rows in table " + tableName + " from SAS IOM server using: " + countRowsSql + " " + tbl.getMessage();
            log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + (StringUtils.getPartialStackTrace(tbl, 999)));
            throw new ServiceException(msg, tbl);
        } finally {
            // Closes the statement, then the connection, then the server. A failure here is logged
            // and swallowed, so it never replaces the result or an exception already thrown, but
            // it does skip the closes that follow it.
            try {
                if (pStatement != null)
                    pStatement.close();
                if (sqlConnection != null)
                    sqlConnection.close();
                sasServer.close();
            } catch (Throwable tbl) {
                log.error("Unable to close SQL connection to SAS via IOM server");
                tbl.printStackTrace();
            }
        }

        if (log.isDebugEnabled())
            log.info("Exiting getTableRowCount " + tableName + "(" + whereClause + ") " + rowCount + " rows after " + (System.currentTimeMillis() - startTime));
        return rowCount;
    }

    public String getWhereExpressionForRedistribution(String queueId, Map<String, String[]> filters) throws ServiceException {

        // Starting from "(1" lets every filter be appended as " and ...". queueId is not used in
        // building the expression.
        StringBuffer sb = new StringBuffer("(1");
        boolean checkedYes = false, checkedNo = false;
        Set<String> numericColumns;
        // The first value of "numericFilterColumns" is a space-separated list of column names
        // whose values are emitted unquoted.
        String[] parm = filters.get("numericFilterColumns");
        if (parm != null && parm.length > 0)
            numericColumns = new HashSet<String>(Arrays.asList(parm[0].split(" ")));
        else
            numericColumns = new HashSet<String>();

        // Keys are handled by prefix, in map iteration order. filterCheck_CHECKED only records
        // YES/NO choices, and other filterCheck_<col> keys become "col in (v1 v2 )".
        // filterText_<col> keys become "col like 'v' " unless the value is blank. Any other key,
        // including numericFilterColumns itself, adds nothing.
        for (String filterName : filters.keySet()) {
            if (filterName.equals("filterCheck_CHECKED")) {
                String[] filter = filters.get(filterName);
                for (int i = 0; i < filter.length; i++) {
                    if (filter[i].equalsIgnoreCase("YES")) checkedYes = true;
                    else if (filter[i].equalsIgnoreCase("NO")) checkedNo = true;
                }
            } else if (filterName.startsWith("filterCheck_")) {
                String fieldName = filterName.substring("filterCheck_".length());
                boolean isNumeric = numericColumns.contains(fieldName);
                // List entries are separated only by the trailing space that getSqlSafeValue adds,
                // so an empty value array yields "in ()".
                sb.append(" and " + fieldName + " in (");
                String[] filterValues = filters.get(filterName);
                for (int i = 0; i < filterValues.length; i++) {
                    sb.append(getSqlSafeValue(filterValues[i], fieldName, isNumeric));
                }
                sb.append(")");
            } else if (filterName.startsWith("filterText_")) {
                // Only the first value of a text filter is used. It is quoted but otherwise passed
                // as is, so any wildcard characters must already be in the value.
                String value = filters.get(filterName)[0];
                String fieldName = filterName.substring("filterText_".length());
                if (!StringUtil.isEmptyIgnoreSpace(value)) {
                    sb.append(" and " + fieldName + " like " + getSqlSafeValue(value, fieldName, false));
                }
            }
        }
        sb.append(")");

        String whereClause;
        // When exactly one of YES and NO was checked, that word is prefixed to the expression, for
        // example "YES(1 and STATUS in ('A' ))". With both or neither checked, the bare
        // parenthesised expression is returned.
        if (checkedYes && !checkedNo) {
            whereClause = "YES" + sb;
        } else if (checkedNo && !checkedYes) {
            whereClause = "NO" + sb;
        } else {
            whereClause = sb.toString();
        }
        if (log.isDebugEnabled())
            log.info("WhereClause for redist: " + whereClause);
        return whereClause;
    }

    /** Values end with a space so that several of them can follow each other in an "in (...)" list. */
    private String getSqlSafeValue(String str, String fieldName, boolean isNumeric) {
        // For numeric columns, blank or unparsable input becomes the missing value ".", and
        // numbers are normalised through Double, so "12" becomes "12.0 ". Text values are wrapped
        // in single quotes with embedded quotes doubled, so O'Neil becomes 'O''Neil' followed by a
        // space.
        if (isNumeric) {
            if (StringUtil.isEmptyIgnoreSpace(str)) {
                return ". ";
            } else {
                try {
                    return new Double(str).toString() + " ";
                } catch (NumberFormatException ex) {
                    //If no number value, make it a missing value to enable comparison (e.g. alpha to numeric).
                    return ". ";
                } catch (Throwable th) {
                    log.error("Error reading numeric value for " + fieldName + ": " + str + " " + th.getMessage());
                    return ". ";
                }
            }
        } else {
            return "'" + str.replaceAll("'", "''") + "' ";
        }
    }

    /**
     * Turns a grid selection command string into a row_id condition.
     */
    public String getWhereExpressionFromActions(String actionCommands) throws ServiceException {

        Set<String> rowIds = new HashSet<String>();
        boolean excluding = false;
        // The string is comma separated. The first command sets the mode: "ALL" means every row is
        // selected except the listed IDs, and anything else means only the listed IDs. Each later
        // entry toggles one ID. In ALL mode a bracketed "(x)" adds x to the exclusions and a plain
        // x removes it; in the other mode a plain x adds and "(x)" removes. For example,
        // "ALL,(5),(7),5" leaves {7} and gives "row_id not in (. 7)", while "SOME,3,4,(3)" gives
        // "row_id in (4)".
        String[] commands = actionCommands == null ? new String[0] : actionCommands.split(",");
        if (commands.length > 0) {
            excluding = "ALL".equals(commands[0]);
            for (int i = 1; i < commands.length; i++) {
                if (commands[i].startsWith("(")) {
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

        StringBuffer sb = new StringBuffer();
        // With no IDs left, the result is the constant "1" (all rows) in ALL mode and "0" (no
        // rows) otherwise. IDs are joined with spaces in HashSet order.
        if (rowIds.size() == 0) {
            sb.append(excluding ? "1" : "0");
        } else if (excluding) {
            // The exclusion list always starts with a "." entry ahead of the IDs.
            sb.append("row_id not in (. " + StringUtils.join(rowIds, " ") + ")");
        } else {
            sb.append("row_id in (" + StringUtils.join(rowIds, " ") + ")");
        }
        return sb.toString();
    }

    public String getWhereExpressionForAlertDetails(String alertType, String queueId) throws ServiceException {

        StringBuffer sb = new StringBuffer("(1");
        // A null alertType is treated as "", which matches no alert type.
        alertType = alertType == null ? "" : alertType;
        if (!StringUtil.isEmptyIgnoreSpace(queueId)) {
            // queueId is appended without quotes, so it is compared as a numeric literal.
            sb.append(" and queue_id=" + queueId);
        }
        // The first alert type, in map iteration order, whose long name followed by "_ALERTS" is a
        // prefix of alertType adds its code. For example, long name "CARD" matches
        // "CARD_ALERTS_NEW". When no type matches, the result is "(1)" or "(1 and queue_id=...)".
        for (AlertType alertTypeInfo : (getAlertTypeInfo(null)).values()) {
            if (alertType.startsWith(alertTypeInfo.getLongName() + "_ALERTS")) {
                sb.append(" and alert_type='" + alertTypeInfo.getCode() + "'");
                break;
            }
        }
        sb.append(")");

        return sb.toString();
    }

    /** Provides the WHERE clause that restricts the estimation results table to the specified rule.
      * @param rix rule index; if "." or blank, drills to a queue or alert type instead of a single rule.
      * @param fraudTypeCode if not blank, restricts the results to this fraud type.
      * @param fireTypeName I or Q or A, or blank for any fire type.
      * @param column the type of column drilled to.
      * @param estimateId which rules estimation run this came from.
      * @param tableType if one of HIGHLIGHT_TABLE_TYPE, NOTE_TABLE_TYPE or LINK_TABLE_TYPE, no restriction is built.
      * @param alertTypeCode the alert type to drill to when rix is "." or blank.
      */
    public String getWhereExpressionForEstimationDrillToDetail(String rix, String fraudTypeCode, String fireTypeName, String column, Integer estimateId, String userName, String tableType, String alertTypeCode) throws ServiceException {

        if (log.isDebugEnabled()) {
            log.info("enter getWhereExpressionForEstimationDrillToDetail: rix=" + rix + " fraudTypeCode=" + fraudTypeCode + " fireTypeName=" + fireTypeName + " column=" + column + " estimateId=" + estimateId + " userName=" + userName + " tableType=" + tableType + " alertTypeCode=" + alertTypeCode);
        }

        // Whenever this method returns, the result is wrapped in one pair of parentheses. For the
        // three view table types the result is "()".
        StringBuffer sb = new StringBuffer("(");
        if (HIGHLIGHT_TABLE_TYPE.equals(tableType) || NOTE_TABLE_TYPE.equals(tableType) || LINK_TABLE_TYPE.equals(tableType)) {} //no restriction for these table types
        else if (StringUtil.isEmptyIgnoreSpace(fireTypeName)) {
            // With a blank fire type, the restriction is any interesting rule fired or marked,
            // whatever the column.
            sb.append("EST_Interesting_Rule_Fired or EST_Interesting_Rule_Marked");
        } else {
            // Lowercased once here, so the recursive calls below already receive a lowercase
            // column.
            column = column.toLowerCase();

            Map<String, AlertType> alertTypes = getAlertTypeInfo(null);

            // A queue drill with neither a rule nor an alert type recurses once per alert type and
            // ORs the results. Each result carries its own parentheses, so two types give "(((t1))
            // or ((t2)))".
            if (fireTypeName.startsWith("Q") && StringUtil.isEmptyIgnoreSpace(alertTypeCode) && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix))) { //have to iterate each alert type to support highlighted/marked
                String sep = "(";
                for (AlertType alertTypeInfo : alertTypes.values()) {
                    sb.append(sep + getWhereExpressionForEstimationDrillToDetail(rix, fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeInfo.getCode()));
                    sep = ") or (";
                }
                sb.append(")");
            } else if (fireTypeName.startsWith("Q") && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix))) {
                // alertTypeCode must be a key of the alert type map. Highlightable types use the
                // marked flag, plus the fraud status for quefired_fraud_count. Other types require
                // that type's queue-fired rule index to be positive, then recurse with rix
                // "max(EST_QueFired_<code>_Rix,1)". That rix is neither "." nor blank, so the
                // recursive call reaches the bit tests below.
                AlertType alertTypeInfo = alertTypes.get(alertTypeCode);
                if (alertTypeInfo.isHighlightable()) {
                    sb.append("EST_Interesting_Rule_Marked");
                    if (column.equals("quefired_fraud_count"))
                        sb.append(" and est_results_fraud_status='Fraud'");
                } else {
                    rix = "EST_QueFired_" + alertTypeInfo.getCode() + "_Rix";
                    sb.append(rix + " gt 0 and ");
                    sb.append(getWhereExpressionForEstimationDrillToDetail("max(" + rix + ",1)", fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeInfo.getCode()));
                }
            } else if (fireTypeName.startsWith("A") && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix))) {

                // For an ARD drill with no rule, a column containing "refer" uses the referred
                // rule index and any other column uses the ARD-fired index. The method then
                // recurses with max(index,1) as the rule, just as the queue branch does.
                rix = column.contains("refer") ? "EST_Referred_Rix" : "EST_ARDFired_Rix";
                sb.append(rix + " gt 0 and ");
                sb.append(getWhereExpressionForEstimationDrillToDetail("max(" + rix + ",1)", fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeCode));
            } else {
                // Columns are matched by substring in this order, so "quefired_fraud_count" lands
                // in the first test. For example, fireTypeName "I", rix "3", column
                // "raw_fired_count" and fraudTypeCode "CC" give "(bitOpTest(EST_IFired_Bits,3) and
                // est_results_fraud_type_code='CC')".
                if (column.contains("fired_fraud_count")) {
                    sb.append("est_results_fraud_status='Fraud' and bitOpTest(EST_" + fireTypeName + "Fired_Bits," + rix + ")");
                } else if (column.contains("raw_fired_count")) {
                    sb.append("bitOpTest(EST_" + fireTypeName + "Fired_Bits," + rix + ")");
                } else if (column.contains("raw_refer_count")) {
                    sb.append("bitOpTest(EST_Referred_Bits," + rix + ")");
                } else if (column.contains("dam_fired_count")) {
                    // Dampened counts drop rows with the premature or ignore reason, and queue
                    // fires also drop rows whose no-recon bit is set for this rule. Fire types
                    // other than A or Q cannot be dampened here and raise an exception.
                    if (fireTypeName.startsWith("A")) {
                        sb.append("bitOpTest(EST_ARDFired_Bits," + rix + ")");
                        sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind)");
                    } else if (fireTypeName.startsWith("Q")) {
                        sb.append("bitOpTest(EST_QUEFired_Bits," + rix + ")");
                        sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind or bitOpTest(EST_Reason_Damp_NoRecon_Bits," + rix + "))");
                    } else {
                        throw new ServiceException("Unrecognized fireTypeName while building WHERE: fireTypeName=" + fireTypeName + " column=" + column + " rix=" + rix + " fraudTypeCode=" + fraudTypeCode + " estimateId=" + estimateId);
                    }
                } else if (column.contains("dam_refer_count")) {
                    sb.append("bitOpTest(EST_Referred_Bits," + rix + ")");
                    sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind)");
                } else {
                    // Any column that matches none of the names above raises a ServiceException
                    // instead of producing an unrestricted clause.
                    throw new ServiceException("Unrecognized column while building WHERE: column=" + column + " rix=" + rix + " fraudTypeCode=" + fraudTypeCode + " fireTypeName=" + fireTypeName + " estimateId=" + estimateId);
                }

                // The fraud type is added only on this rule-level branch. The highlightable queue
                // branch above never adds it.
                if (!StringUtil.isEmptyIgnoreSpace(fraudTypeCode))
                    sb.append(" and est_results_fraud_type_code='" + fraudTypeCode + "'");

            }
        }
        sb.append(")");
        if (log.isDebugEnabled()) {
            log.info("exit getWhereExpressionForEstimationDrillToDetail: " + sb);
        }
        return sb.toString();
    }

    /** create or append to a CSV given a single map and list of key fields. */
    public FileWriter addToCsv(String dirName, String fileName, Map row, String[] keys, boolean replace, FileWriter writerToReuse, boolean leaveOpen) throws ServiceException {
        // Wraps the single row in a list and passes the replace, reuse and leaveOpen settings
        // through unchanged.
        List rows = new ArrayList();
        rows.add(row);
        return addToCsv(dirName, fileName, rows, keys, replace, writerToReuse, leaveOpen);
    }


    public Map<String, List<String>> getFieldValues() throws ServiceException {
        // Results start from the editor's "fieldCompsMap" entries, then gain the enumerated values
        // returned by the "getFieldValues" query.
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps();
        Map<String, List<String>> fieldValues = new HashMap<String, List<String>>((Map) sasEditorSelectorMaps.get("fieldCompsMap")); //defensive copy
        List enumLovs = _dao.retrieveList("getFieldValues", new HashMap());
        Iterator<Map<String, String>> it = enumLovs.iterator();
        while (it.hasNext()) {
            Map<String, String> row = it.next();
            String type = row.get("TYPE");
            String code = row.get("CODE");
            String desc = row.get("DESCR");
            // A TYPE not seen before gets a new list, and values are appended in query order.
            List<String> values = fieldValues.get(type);
            if (values == null) {
                fieldValues.put(type, values = new ArrayList<String>());
            }
            values.add('"' + StringUtils.getJavascriptSafeString("'" + code + "' /* " + desc + " */").replaceAll(":", ";") + '"');
        }
        return fieldValues;
    }

    public Map<String, String> getFieldValueTypes() throws ServiceException {
        Map<String, String> fieldTypes = new HashMap<String, String>();
        // When FIELD_NAME repeats, the row read last decides that field's type.
        List dataPops = _dao.retrieveList("getFieldValueTypes", new HashMap());
        Iterator<Map<String, String>> it = dataPops.iterator();
        while (it.hasNext()) {
            Map<String, String> row = it.next();
            String fieldName = row.get("FIELD_NAME");
            String dataPop = row.get("DATA_POP_ATTR_VALUE");
            fieldTypes.put(fieldName, dataPop);
        }
        return fieldTypes;
    }


    /** Extract transaction field/segment/component mappings and metadata needed for a build. */
    public Map getMetadataForBuild(MultiOrgNode tenantNode, List fieldNamesOfInterest) throws ServiceException {

        if (log.isDebugEnabled())
            log.info("Enter getMetadataForBuild: tenantNode=" + tenantNode + " fieldnamesOfInterest=" + StringUtils.toString(fieldNamesOfInterest));

        // The transaction component rows are returned unchanged under TRANSACTIONCOMPONENT.
        List tranCompMetaList = _dao.retrieveList("getTransactionComponentsMapping", new HashMap());
        if (log.isDebugEnabled())
            log.info("tranCompMetaList:\n" + StringUtils.toString(tranCompMetaList, "\n"));

        Map params = new HashMap();
        // Only the segment and field queries are scoped to the tenant node's id.
        params.put("segmentMultiOrgId", tenantNode.getId());
        List segMetaList = _dao.retrieveList("getSegmentMetadataForBuild", params);
        Map segMetaMap = new LinkedHashMap();
        Iterator it = segMetaList.iterator();
        while (it.hasNext()) {
            Map row = (Map) it.next();
            // Keys are trimmed acronyms. The LinkedHashMap keeps query order, and a repeated
            // acronym replaces the earlier row but keeps its position.
            segMetaMap.put(((String) row.get("SEGMENT_ACRONYM")).trim(), row); //segment acronym is key
        }
        if (log.isDebugEnabled())
            log.info("segmentMetadataForBuild: " + params + "\n" + StringUtils.toString(segMetaList, "\n"));

        Map parms = new HashMap();
        parms.put("fieldsOfInterest", fieldNamesOfInterest);
        parms.put("segmentMultiOrgId", tenantNode.getId());
        List fieldMetaList = _dao.retrieveList("getFieldMetadataForBuild", parms);
        Map fieldMetaMap = new LinkedHashMap();
        Iterator it1 = fieldMetaList.iterator();
        while (it1.hasNext()) {
            Map row = (Map) it1.next();
            fieldMetaMap.put(((String) row.get("FIELD_NAME")).trim(), row); //field name is key
        }
        if (log.isDebugEnabled())
            log.info("fieldMetadataForBuild: " + parms + "\n" + StringUtils.toString(fieldMetaList, "\n"));

        List compMetaList = _dao.retrieveList("getComponentMetadataForBuild", new HashMap());
        Map compMetaMap = new LinkedHashMap();
        Iterator it2 = compMetaList.iterator();
        while (it2.hasNext()) {
            Map row = (Map) it2.next();
            // The key joins the trimmed field name and component value with a space, so "MCC " and
            // "5999" become "MCC 5999". The key maps to every segment acronym, untrimmed, that has
            // that pair.
            String fieldNameValue = ((String) row.get("FIELD_NAME")).trim() + " " + ((String) row.get("COMPONENT_VALUE")).trim();
            List segmentAcronyms = (List) compMetaMap.get(fieldNameValue);
            if (segmentAcronyms == null)
                compMetaMap.put(fieldNameValue, segmentAcronyms = new ArrayList());
            segmentAcronyms.add(row.get("SEGMENT_ACRONYM"));
        }
        if (log.isDebugEnabled())
            log.info("compMetaList:\n" + StringUtils.toString(compMetaList, "\n"));

        // Callers read the four parts under the keys SEGMENT, FIELD, COMPONENT and
        // TRANSACTIONCOMPONENT.
        Map results = new HashMap();
        results.put("SEGMENT", segMetaMap);
        results.put("FIELD", fieldMetaMap);
        results.put("COMPONENT", compMetaMap);
        results.put("TRANSACTIONCOMPONENT", tranCompMetaList);
        return results;
    }

    /** create or append to a CSV given a single map and list of key fields. */
    public FileWriter addToCsv(String dirName, String fileName, Map row, String[] keys) throws ServiceException {
        // Defaults to appending, opening a new writer and closing it afterwards.
        List rows = new ArrayList();
        rows.add(row);
        return addToCsv(dirName, fileName, rows, keys, false, null, false);
    }
    /** create or append to a CSV given a list of maps and list of key fields. */
    public FileWriter addToCsv(String dirName, String fileName, List rows, String[] keys) throws ServiceException {
        // Same defaults as above, for several rows.
        return addToCsv(dirName, fileName, rows, keys, false, null, false);
    }

    /** create or append to a CSV given a list of maps and list of key fields. To reuse a file writer, the file must use the same column names/values! */
    public FileWriter addToCsv(String dirName, String fileName, List rows, String[] keys, boolean replace, FileWriter writerToReuse, boolean leaveOpen) throws ServiceException {

        String pathName = dirName + (dirName.endsWith(FILESEP) ? "" : FILESEP) + fileName;
        if (log.isDebugEnabled())
            log.info("Entering appendToCsv " + pathName + " " + (rows != null && rows.size() > 0 ? ("" + rows.size() + " rows, fields=" + ((Map) rows.get(0)).keySet() + " keys=" + StringUtils.join(keys, " ")) : "0 {}") + " replace=" + replace + " writerToReuse=" + writerToReuse + " leaveOpen=" + leaveOpen);
        // With null or empty rows no directory or file is touched, and writerToReuse is returned
        // exactly as given.
        if (rows != null && rows.size() > 0) {
            // Columns come from the first row's keys only, sorted by the TreeSet, with key fields
            // removed so they appear once, first, in the order of keys. Later rows are read by
            // these names, and a missing entry is written as "null".
            TreeSet fieldSet = new TreeSet();
            fieldSet.addAll(((Map) rows.get(0)).keySet());
            ArrayList fieldList = new ArrayList();
            String field;
            for (Iterator it = fieldSet.iterator(); it.hasNext(); ) {
                if (Arrays.asList(keys).indexOf(field = (String) it.next()) < 0) {
                    fieldList.add(field); //only add non-keys!
                }
            }
            String[] fields = (String[]) (fieldList.toArray(new String[0]));

            //create directory and file if either don't exist yet
            File dirObj = new File(dirName);
            // Creates the directory and any missing parents before the file is opened.
            if (!dirObj.exists()) {
                log.info("Creating directory for console recordings: " + dirName);
                dirObj.mkdirs();
            }
            File fileObj = new File(pathName);
            try {
                // Only a call without a writer opens the file. A new file, or an existing one with
                // replace set, is truncated and gets a fresh header; otherwise rows are appended
                // with no header. A passed writer is used as is, with no header, so its file must
                // already have these columns.
                if (writerToReuse == null) {
                    if (!fileObj.exists()) {
                        fileObj.createNewFile();
                        writerToReuse = writeCsvHeader(pathName, keys, fields, fileObj);
                    } else if (replace) {
                        writerToReuse = writeCsvHeader(pathName, keys, fields, fileObj);
                    } else {
                        writerToReuse = new FileWriter(fileObj, true);
                    }
                }
                // Each row is written as its key values, then its field values, joined by commas
                // with no quoting.
                for (Iterator rit = rows.iterator(); rit.hasNext(); ) {
                    Map row = (Map) rit.next();
                    StringBuffer sb = new StringBuffer();
                    String sep = "";
                    for (int i = 0; i < keys.length; i++) {
                        sb.append(sep).append(row.get(keys[i]));
                        sep = ",";
                    }
                    for (int i = 0; i < fields.length; i++) {
                        sb.append(sep).append(row.get(fields[i]));
                    }
                    writerToReuse.write(sb + ENDLINE);
                    if (log.isDebugEnabled())
                        log.info(sb);
                }
            } catch (IOException ioe) {
                String msg = "Exception attempting to create file " + pathName + ": " + ioe;
                ioe.printStackTrace();
                log.error(msg);
                throw new ServiceException(msg, ioe);
            } finally {
                // Unless leaveOpen is set, the writer is closed even after an error and close
                // failures are ignored, yet it is still returned. With leaveOpen set, the caller
                // must close it.
                if (!leaveOpen) {
                    try {
                        writerToReuse.close();
                    } catch (Throwable th) {}
                }
            }
        }
        return writerToReuse;
    }

    private FileWriter writeCsvHeader(String pathName, String[] keys, String[] fields, File fileObj) throws IOException {
        // The header lists the keys first, then the sorted non-key fields, matching the order rows
        // are written in.
        String header = StringUtils.toString(keys, ",") + StringUtils.join(fields, ",");
        if (log.isDebugEnabled())
            log.info("Creating file " + pathName + " with " + (keys.length + fields.length) + " fields: " + header);
        // Opening without the append flag truncates the file, which is how replace discards
        // earlier rows.
        FileWriter writer = new FileWriter(fileObj);
        writer.write(header + ENDLINE);
        return writer;
    }
}
