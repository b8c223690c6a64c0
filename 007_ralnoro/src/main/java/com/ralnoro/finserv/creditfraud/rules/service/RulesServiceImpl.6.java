package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

public class RulesServiceImpl extends RulesBaseServiceImpl
implements RulesService {

    private RuleRepositoryService _ruleRepositoryService;
    private final Log log = LogFactory.getLog (this.getClass().getName());
    private static final DecimalFormat Z2 = new DecimalFormat( "00" );
    /**
     * Digits only, no sign and no leading zero.
     */
    private static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("[1-9][0-9]*");
    public static String HIGHLIGHT_TABLE_TYPE = "highruleview";
    private static Set<String> HIGHLIGHT_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "RULE_LINK_COUNT", "FIRING_RULE_ID", "RULE_NAME" }));
    private static Set<String> HIGHLIGHT_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "HIGHLIGHT_ID", "FIRING_RULE_VERSION" }));
    public static String NOTE_TABLE_TYPE = "notetranview";
    private static Set<String> NOTE_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "RULE_ID", "NOTE_TEXT", "${hKey}" }));
    private static Set<String> NOTE_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "NOTED_ID", "RULE_VERSION" }));
    public static String LINK_TABLE_TYPE = "highlinkview";
    private static Set<String> LINK_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "HIGHLIGHT_ID", "FIRING_RULE_ID", "RULE_NAME" }));
    private static Set<String> LINK_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "FIRING_RULE_VERSION", "LINK_ID" }));

    /**
     * For the purpose of populating a number of drop-menus, return a Map containing all alertTypes.
     * 
     * @param alertTypes List of AlertType.code values. If not null, reduce the returned list to this collection only.
     * 
     * @return A Map of alert type code (key) and AlertType (value).
     * 
     */
    @Override
    public Map<String, AlertType> getAlertTypeInfo(List<String> alertTypes)
            throws ServiceException {

        Map<String, AlertType> allAlertTypeInfo = _ruleRepositoryService.getAllAlertTypeInfo();

        if (log.isDebugEnabled()) {
            log.info("limitBy=" + (alertTypes == null ? "N/A" : alertTypes.toString())
                    + " allAlertTypes=" + StringUtils.toString(allAlertTypeInfo, "\n"));
        }

        Map<String, AlertType> alertTypeInfo;
        // Filtering keeps the iteration order of the repository map, not the order of the
        // requested list. Requested codes that are unknown are skipped without error, and an empty
        // list gives an empty map.
        if (alertTypes != null) {
            alertTypeInfo = new LinkedHashMap<String, AlertType>();
            for (String alertTypeCode : allAlertTypeInfo.keySet()) {
                if (alertTypes.contains(alertTypeCode)) {
                    //  Copy just those requested
                    alertTypeInfo.put(alertTypeCode, allAlertTypeInfo.get(alertTypeCode));
                }
            }
        }
        else {
            // With no filter the map from the repository service is returned as is, not a copy.
            alertTypeInfo = allAlertTypeInfo;
        }

        if (log.isDebugEnabled()) {
            log.info("alertTypeInfo=" + alertTypeInfo);
        }

        return alertTypeInfo;
    }

    @Override
    public List<Component> getComponentsFromFieldValuePairs(String componentFieldValuePairs) {
        // Input is space-separated "field:value" pairs, e.g. "a:b c:d" gives two components. Blank
        // or null input gives an empty list.
        String [] compPairArray = StringUtil.isEmptyIgnoreSpace (componentFieldValuePairs)
                    ? new String[0]
                    : componentFieldValuePairs.split (" ");
        List<Component> componentList = new ArrayList<Component>();
        for (int i = 0; i < compPairArray.length; i++) {
            String [] parts = compPairArray[i].split (":");
            Component component = _ruleRepositoryService.getComponent (parts[0], parts[1]);
            componentList.add (component);
        }
        return componentList;
    }

    /**
     * Load one page of rows of the results table and put it, with its column information
     * and paging values, into request attributes.
     *  
     * @param request Source of paging parameters (firstRow, rowCount, byVars, tableType, tableLabel)
     * @param whereClause Where clause used to select the rows
     * @param estimateId Needed to make subsequent call to getResultsTableName
     * @param predictedResultsCountStr Predicted number of total result rows, passed on to getTable when numeric
     * @return the server the page was read from
     * @throws ApplicationException
     */
    @Override
    public RuleTestRaptorImpl loadPageFromTable(HttpServletRequest request, String whereClause, Integer estimateId, String predictedResultsCountStr) throws ApplicationException {

        if (log.isDebugEnabled()) {
            log.info("loadPageFromTable: " + StringUtils.join(request.getParameterMap(), " "));
        }

        String tableType = request.getParameter ("tableType");
        String tableLabel = request.getParameter ("tableLabel");
        Integer resultsCount = 0;
        
        RuleTestRaptorImpl sasServer = loadParms (request);

        String firstRowStr = request.getParameter("firstRow");
        String rowCountStr = request.getParameter("rowCount");
        String byVars = request.getParameter("byVars");
        
        int defaultRowCount = (int) getNumericProperty ("rule_initial_rows_per_page", 20);
        // Missing, zero, negative, signed or zero-padded values such as "007" fail the pattern and
        // fall back to row 1.
        int firstRow = (firstRowStr != null && POSITIVE_INTEGER_PATTERN.matcher(firstRowStr).matches()) ? Integer.parseInt(firstRowStr) : 1;
        int rowCount = (rowCountStr != null && POSITIVE_INTEGER_PATTERN.matcher(rowCountStr).matches()) ? Integer.parseInt(rowCountStr) : defaultRowCount;

        final String rowCountMaxStr = getProperty ("rule_max_row_count", "1000");
        final int rowCountMax = (rowCountMaxStr != null && POSITIVE_INTEGER_PATTERN.matcher(rowCountMaxStr).matches())
                ? Integer.parseInt(rowCountMaxStr) : 1000;
        // Caps the page size, e.g. rowCount=5000 with the default maximum gives 1000. A property
        // that is not a positive integer also falls back to 1000.
        if (rowCount > rowCountMax) {
            rowCount = rowCountMax;
        }

        ArrayList rows;
        try {

            // The unchanged byVars, not this substitute, is what goes back into the request.
            String byVarTemp = byVars;
            // Views without BY variables get "." instead
            if (tableType.toUpperCase().endsWith("VIEW"))
                if (StringUtil.isEmptyIgnoreSpace(byVars))
                    byVarTemp = ".";

            // Only whether an estimate id is present decides which results table is read.
            String tableName = sasServer.getResultsTableName (estimateId != null);
            Integer predictedResultsCount = null;
            try {
                // A non-numeric count is ignored below, so getTable then gets null, meaning no
                // prediction.
                if (!StringUtil.isEmptyIgnoreSpace(predictedResultsCountStr)) {
                    predictedResultsCount = new Integer(predictedResultsCountStr);
                    if (log.isDebugEnabled()) {
                        log.info("Supplying predictedResultsCount=" + predictedResultsCount + " for table " + tableName + " " + whereClause);
                    }
                }
            } catch (Exception ix) {
// Intentional nop - suppress the exception
            }
            rows = sasServer.getTable (tableName,
                                       firstRow, rowCount, byVarTemp
                                                , whereClause
                                                , estimateId
                                                , predictedResultsCount);
            resultsCount = sasServer.getResultsCount();
        }
        catch (ApplicationException ax) {
            log.error (ax);
            ax.printStackTrace();
            // On failure the page still renders, with no rows, a results count of 0 and all
            // attributes set.
            rows = new ArrayList();
        }
        // Now, list names of fields in first row of list
        Integer columnCount = null;
        ArrayList allFieldNames = new ArrayList();
        Map<String, String> formats = new HashMap<String, String>();
        Map segmentNamesMap = new HashMap();
        ArrayList segmentNames = new ArrayList();
        int shownCount = 0;
        if (rows != null) {
            // Column names come only from the first row, so every row is taken to have the same
            // keys. No rows gives a column count of 0, and a null result leaves it null with a
            // shown count of 0.
            Map row = rows.size() == 0 ? new HashMap() : (Map) rows.get (0);
            formats = getWebAppFormats(row.keySet());
            columnCount = new Integer(row.size());
            for (Iterator it = row.keySet().iterator(); it.hasNext();) {
                String fieldName = (String) it.next();
                allFieldNames.add (fieldName);
                // The segment is the text before the first underscore, e.g. "RRR_ACTION_CODE"
                // gives "RRR"; a name without an underscore is its own segment.
                String segmentName = fieldName.split("_")[0];
                // Keeps each segment once, in first-seen order, before the case-insensitive sort.
                if (segmentNamesMap.get (segmentName) == null)
                {
                    segmentNamesMap.put (segmentName, "");
                    segmentNames.add (segmentName);
                }
            }
            Collections.sort (allFieldNames, String.CASE_INSENSITIVE_ORDER);
            Collections.sort (segmentNames, String.CASE_INSENSITIVE_ORDER);
            shownCount = rows.size();
        }
        request.setAttribute("columnCount", columnCount);
        request.setAttribute("rows", rows);
        request.setAttribute("formats", formats);
        // Names are passed as one space-separated string, so a name containing a space would
        // split.
        request.setAttribute("allFieldNames", StringUtils.join (allFieldNames, " "));
        request.setAttribute("segmentNames", StringUtils.join (segmentNames, " "));
        request.setAttribute("resultsCount", resultsCount);
        request.setAttribute("tableLabel", tableLabel);
        request.setAttribute("firstRow", new Integer(firstRow));
        request.setAttribute("rowCount", new Integer(rowCount));
        request.setAttribute("shownCount", new Integer(shownCount));
        request.setAttribute("tableType", tableType);
        request.setAttribute("byVars", byVars);
        if (log.isDebugEnabled()) {
            log.info("loadPageFromTable: tableType=" + tableType + "\n"
                    + " tableLabel=" + tableLabel + "\n"
                    + "allFieldNames=" + StringUtils.toString (allFieldNames));
        }
        return sasServer;
    }
    public static final Set<String> VIP_COLUMN_SET = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "CMX_TRAN_ID"
                           , "RQO_TRAN_DATE", "RQO_TRAN_TIME"
                           , "MULTI_ORG_NODE"
                           , "ARD"
                           , "QUE"
                           , "EST_RESULTS_FRAUD_STATUS"
                           , "CMX_CLIENT_AMT", "CMX_MOD_AMT" }));
    public static final Set<String> ARD_COLUMN_SET = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "RRR_ACTION_CODE", "RRR_PRELIM_DEC_CODE", "TCA_AUTH_SYS_DEC"
               , "RRR_ACTION_INFO", "RRR_PRELIM_DEC_INFO", "TCA_AUTH_SYS_INFO"
               , "RRF_RULE_ID", "RRF_RULE_VERSION" }));

    private static final Set<String> USELESS_COLUMN_SET = new HashSet<String>(Arrays.asList (
             new String[] { 
                            "RRR_COUNT"
                            , "SMH_TRAN_ID", "SMH_MULTI_ORG_NODE_KEY", "SMH_MULTI_ORG_ID"
                            , "RPT_FIRED_RULE_BIT_ARRAY", "RRF_RULE_DATA", "CQV_VARIABLE_DATA", "CQV_VARIABLE_DATA_LENGTH", "RRF_BUILD_NUM"
                            , "RHX_ACCT_KEY", "RHX_CARD_KEY", "RHX_CUST_KEY", "RHX_GRO_USERID_KEY", "RHX_GRP_USERID_KEY"
                            , "RPT_DATE_KEY", "RPT_TIME_KEY"
                            , "EST_REFERRED_BITS", "EST_PROCESSED_BITS", "EST_ARDFIRED_RIX", "EST_REFERRED_RIX", "EST_REASON_DAMP_IGNORE_IND", "EST_ARDFIRED_BITS", "EST_QUEFIRED_BITS"
                            , "EST_INTERESTING_RULE_MARKED", "EST_INTERESTING_RULE_FIRED", "EST_VARFIRED_BITS"
                            , "EST_REASON_DAMP_NORECON_BITS", "EST_REASON_DAMP_PREMATURE_IND"
                            , "TCA_SEG_ID_VERSION"
                            }));
    
    private Set<String> getVipColumnSet(String fireTypeName) {
        
        Set<String> vipColumns = new LinkedHashSet<String>();
        for (String name : VIP_COLUMN_SET) {
            if (name.equals ("ARD")) {
                // "ARD" and "QUE" stand for their response columns
                if (StringUtil.isEmptyIgnoreSpace (fireTypeName) || fireTypeName.equals ("ARD"))
                    vipColumns.add ("RULE_REALTIME_RESPONSE");
            }
            else if (name.equals ("QUE")) {
                if (StringUtil.isEmptyIgnoreSpace (fireTypeName) || fireTypeName.equals ("QUE"))
                    vipColumns.add ("RULE_QUEUED_RESPONSE");
            }
            else
                vipColumns.add (name);
        }

        if (log.isDebugEnabled()) {
            log.info ("getVipColumnSet: " + fireTypeName + " " + vipColumns);
        }
        return vipColumns;
    }

    private Set<String> getUselessColumnSet(String fireTypeName)
            throws ServiceException {

        // Copied so that the additions below do not change the shared static set.
        Set<String> uselessColumns = new HashSet<String>(USELESS_COLUMN_SET);
        if (fireTypeName != null) {
            // An empty fireTypeName hides both response columns here, while getVipColumnSet shows
            // both for a blank name. The removeAll of the shown columns later puts them back among
            // the shown ones. "QUE" hides only the realtime response, and null or any other value
            // hides neither.
            if (fireTypeName.equals ("")) {
                uselessColumns.add ("RULE_REALTIME_RESPONSE");
                uselessColumns.add ("RULE_QUEUED_RESPONSE");
            }
            else if (fireTypeName.equals ("QUE")) {
                    uselessColumns.add ("RULE_REALTIME_RESPONSE");
                }
            }

        // Delete info useless in test results
        for (int ii = 0; ii < getMaxSegmentCounts (null).getWorkingMaxSegments(); ii++) {
            // Two-digit zero-padded prefix, e.g. ii = 3 gives "V03_"; one prefix is added for each
            // working segment from 0 up to the maximum minus one.
            String prefix = "V" + Z2.format(ii) + "_";
            uselessColumns.add (prefix + "PERSIST_IND");
            uselessColumns.add (prefix + "BUILD_NUM");
            uselessColumns.add (prefix + "SEG_LENGTH");
        }
        return uselessColumns;
    }
    
    /**
     * Work out which columns of the detail rows are shown first and which are hidden, and put
     * them into the request attributes vipColumns and uselessColumns.
     *
     * @param request Receives the vipColumns and uselessColumns attributes.
     * @param ruleTypeName 
     * @param fireTypeName Sample value: "QUE"
     * @param alertTypeCode
     * @param knownVipColumns Columns already known to be shown
     * @param tableType
     * @throws ServiceException
     */
    @Override
    public void loadColumnNamesForDetailRows(HttpServletRequest request,
                                             String ruleTypeName, String fireTypeName, String alertTypeCode,
                                             Set<String> knownVipColumns, String tableType)
            throws ServiceException {

        if (log.isDebugEnabled()) {
            log.info ("Enter loadColumnNamesForDetailRows: ruleTypeName=" + ruleTypeName
                + " fireTypeName=" + fireTypeName + " alertTypeCode=" + alertTypeCode + " tableType=" + tableType + " knownVipColumns=" + knownVipColumns);
        }
        Set<String> vipColumns = null;
        Set<String> uselessColumns = null;
        // The highlight, note and link tables use fixed column lists and ignore the rule type,
        // fire type, alert type and known columns.
        if (HIGHLIGHT_TABLE_TYPE.equals (tableType)) {
            uselessColumns = new LinkedHashSet<String>(HIGHLIGHT_USELESS_COLUMNS);
            vipColumns = new LinkedHashSet<String>(HIGHLIGHT_VIP_COLUMNS);
            String entityKey;
            // The entity key column is the upper-cased message key of the highlight alert type.
            // CMX_TRAN_ID follows it unless it is that same column, so it is listed once.
            vipColumns.add(entityKey = ((AlertType)getAlertTypeInfo(null).get(getHighlightAlertTypeCode())).getMessageKey().toUpperCase());
            if (!"CMX_TRAN_ID".equalsIgnoreCase (entityKey))
                vipColumns.add ("CMX_TRAN_ID");
        }  
        else if (NOTE_TABLE_TYPE.equals (tableType)) {
            uselessColumns = new LinkedHashSet<String>(NOTE_USELESS_COLUMNS);
            vipColumns = new LinkedHashSet<String>(NOTE_VIP_COLUMNS);
            String entityKey;
            vipColumns.add(entityKey = ((AlertType)getAlertTypeInfo(null).get(getHighlightAlertTypeCode())).getMessageKey().toUpperCase());
            if (!"CMX_TRAN_ID".equalsIgnoreCase (entityKey))
                vipColumns.add ("CMX_TRAN_ID");
        }  
        else if (LINK_TABLE_TYPE.equals (tableType)) {
            uselessColumns = new LinkedHashSet<String>(LINK_USELESS_COLUMNS);
            vipColumns = new LinkedHashSet<String>(LINK_VIP_COLUMNS);
            String entityKey;
            vipColumns.add(entityKey = ((AlertType)getAlertTypeInfo(null).get(getHighlightAlertTypeCode())).getMessageKey().toUpperCase());
            if (!"CMX_TRAN_ID".equalsIgnoreCase (entityKey))
                vipColumns.add ("CMX_TRAN_ID");
        }  
        else {
            // Only the first character is compared below, against "A" and "Q"; a blank name
            // becomes null and counts as "any rule type".
            String ruleType = StringUtil.isEmptyIgnoreSpace (ruleTypeName) ? null : ruleTypeName.substring(0,1);
            // Only a blank or null fireTypeName is kept as it is; "QUE" becomes "Q" and every
            // other value becomes "A". A blank but non-null value stays blank rather than null, so
            // the null tests below do not treat it as "no fire type".
            String fireType = StringUtil.isEmptyIgnoreSpace (fireTypeName) ? fireTypeName : (fireTypeName.equals ("QUE") ? "Q" : "A");
            // Only the first character is kept. getAlertVipColumns and getAlertUselessColumns
            // compare it with AlertType.getCode() in full, so only single-character codes can
            // match.
            alertTypeCode = StringUtil.isEmptyIgnoreSpace (alertTypeCode) ? null : alertTypeCode.substring (0,1);
            // If the first known column starts with "<", the whole set is discarded, not just that
            // entry.
            if (knownVipColumns == null || knownVipColumns.size() == 0
                    || ((String) knownVipColumns.toArray()[0]).startsWith("<") )
                knownVipColumns = new LinkedHashSet<String>();
            vipColumns = getVipColumnSet (fireTypeName);
            uselessColumns = new LinkedHashSet<String>(getUselessColumnSet (fireTypeName));

            if (log.isDebugEnabled()) {
                log.info (fireTypeName + " vipColumns init : " + vipColumns + "\nuselessColumns=" + uselessColumns);
            }
            //  Add the key fields of segments named in the known columns to the vipColumnSet
            List<UserSegment> segments = getSegmentsForTenants(getUsableTenantNodes(), null);
            Map<String, List<String>> prefixToKeyMap = new HashMap<String, List<String>>();
            for (UserSegment userSeg : segments) {
                List<String> keyFields = userSeg.getSegmentKeyFieldNames(true);
                if (keyFields.size()>0)
                    prefixToKeyMap.put (userSeg.getSegmentPrefixChar(), keyFields);
            }
            // Segment key columns are added before the known columns themselves, so in the
            // insertion-ordered set they come first. The set order is base columns, then keys,
            // then known columns, then ARD columns, then alert columns.
            for (String col : knownVipColumns) {
                if (col != null && col.startsWith("_")) {
                    // A known column such as "_C..." looks up segment key fields by the lowercased
                    // character after the underscore, e.g. "c". Segments without key fields were
                    // never put in the map, so their columns add no keys.
                    List<String> keyCols = prefixToKeyMap.get (col.substring (1, 2).toLowerCase());  // the prefixToKey map was built from known segments
                    if (keyCols != null) {
                        for (String keyCol : keyCols) {
                            keyCol = keyCol.toUpperCase();
                            if (!vipColumns.contains (keyCol))
                                vipColumns.add (keyCol);
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.info ("vipColumns keys : " + vipColumns + " prefixToKeyMap: " + prefixToKeyMap);
            }
            for (String col : knownVipColumns) {
                if (!vipColumns.contains (col))
                    vipColumns.add (col);
            }
            if (log.isDebugEnabled()) {
                log.info ("vipColumns known: " + vipColumns);
            }
            
            // ARD columns are shown when neither type is given, when only the fire type is given
            // and it is "A", or when only the rule type is given and it is "A". When both types
            // are given they are never added here.
            if ((ruleType == null  && fireType == null)
                || (ruleType == null && "A".equals (fireType))
                || (fireType == null && "A".equals (ruleType))) {
                for (String col : ARD_COLUMN_SET) {
                    if (!vipColumns.contains (col)) {
                        vipColumns.add (col);
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.info ("vipColumns Arule: " + vipColumns);
            }

            // Alert columns are shown when neither type is given, when only the fire type is given
            // and it is "Q", or when only the rule type is given and it is "Q" or "A".
            if ((ruleType == null  && fireType == null)
                || (ruleType == null && "Q".equals (fireType))
                || (fireType == null && ("Q".equals (ruleType) || "A".equals (ruleType)))) {

                // Add the alert columns for the alertType
                for (String col : getAlertVipColumns (alertTypeCode)) {
                    if (!vipColumns.contains (col)) {
                        vipColumns.add (col);
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.info ("vipColumns Qrule: " + vipColumns);
            }
            
            // Useless columns are added only now, so that the vip columns can be removed from them below.
            uselessColumns.addAll (getAlertUselessColumns (alertTypeCode));               // alert fields

            if ("V".equals (fireType))
                uselessColumns.addAll (getAlertVipColumns (null));
                
            if ("Q".equals (fireType) || "V".equals (fireType))
                uselessColumns.addAll (ARD_COLUMN_SET);               // ARD fields
                
            uselessColumns.removeAll (vipColumns);

            //  Keep each alert type's message key column out of uselessColumns
            for (AlertType alertType : getAlertTypeInfo(null).values()) {
                uselessColumns.remove (alertType.getMessageKey().toUpperCase());
            }
    }
    // Both sets are passed as space-separated strings; a column in both sets stays only in
    // vipColumns because of the removeAll above.
    request.setAttribute ("vipColumns", StringUtils.join (vipColumns, " "));
    request.setAttribute ("uselessColumns", StringUtils.join (uselessColumns, " "));
    if (log.isDebugEnabled()) {
        log.info ("Exit loadColumnNamesForDetailRows: vipColumns=" + vipColumns + " uselessColumns=" + uselessColumns);
    }
}


/**
 * Columns shown for the given alert type code, or for all alert types when the code is null.
 *
 * @param alertTypeCode
 * @return the alert columns to show
 * @throws ServiceException 
 */
private Set<String> getAlertVipColumns(String alertTypeCode) throws ServiceException {

    Map<String,AlertType> alertTypes = getAlertTypeInfo (null);
    
    Set<String> alertVipColumns = new LinkedHashSet<String>();
    for (Iterator<AlertType> it = alertTypes.values().iterator(); it.hasNext();) {
        AlertType alertType = it.next();

        // A null code selects every alert type.
        if (alertTypeCode != null && !alertTypeCode.equals (alertType.getCode()))
            continue;

        alertVipColumns.add(alertType.getMessageKey().toUpperCase());
        // Per-type column names are built from the short name, e.g. short name X gives
        // "RPT_ALERT_X_REASON", while the fraud indicator uses the code instead.
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_REASON");
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QNAME");
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QPRIORITY");
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_RULE_ID");
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_RULE_VERSION");
        alertVipColumns.add("CMX_USER_FRAUD_" + alertType.getCode() + "_IND");
    }
    return alertVipColumns;
}

/**
 * Columns hidden for all alert types, plus the shown columns of alert types other than the given code.
 *
 * @param alertTypeCode
 * @return the alert columns to hide
 * @throws ServiceException 
 */
private Set<String> getAlertUselessColumns(String alertTypeCode) throws ServiceException {

    Map<String,AlertType> alertTypes = getAlertTypeInfo (null);
    
    Set<String> alertUselessColumns = new LinkedHashSet<String>();
    for (Iterator<AlertType> it = alertTypes.values().iterator(); it.hasNext();) {
        AlertType alertType = it.next();

        alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QID");
        alertUselessColumns.add("EST_PROCESSED_" + alertType.getCode() + "_BITS");
        alertUselessColumns.add("EST_QUEFIRED_" + alertType.getCode() + "_BITS");
        alertUselessColumns.add("EST_QUEFIRED_" + alertType.getCode() + "_RIX");
        // With a null code no alert type's shown columns are hidden, only the columns hidden for
        // every type.
        if (alertTypeCode != null && !alertTypeCode.equals (alertType.getCode())) {
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_REASON");
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QNAME");
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QPRIORITY");
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_RULE_ID");
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_RULE_VERSION");
            alertUselessColumns.add("CMX_USER_FRAUD_" + alertType.getCode() + "_IND");
        }
    }
    return alertUselessColumns;
}

}
