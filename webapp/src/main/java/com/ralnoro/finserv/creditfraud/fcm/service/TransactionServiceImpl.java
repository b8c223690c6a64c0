/*
 * Loads transaction grid data for one entity and records analyst fraud markings on transactions.
 * Grid, activity, org, alert and analyst-list metadata come from _dao, while transaction rows,
 * presence counts, flex segment data and marking updates go through _tdrdao. Both grid entry
 * points follow the same path: look up the grid template, copy its day settings into the caller's
 * TransactionParams, resolve the user's multi-org IDs, pick activity types, count existing rows
 * per activity, then load rows through doLoadTransactionData, which merges in values decoded from
 * raw flex segment bytes. TransactionParams is mutated along the way and later steps read what
 * earlier steps wrote, so the order of calls matters. Single-transaction reads check the record's
 * multi-org against the user's authorization before returning it.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.TypeLiteral;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.AnalystList;
import com.ralnoro.finserv.creditfraud.fcm.domain.AnalystListField;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.taglib.TransactionsHelperFunctions;
import com.ralnoro.finserv.creditfraud.fcm.util.ExistingTransactionsIndicator;
import com.ralnoro.finserv.creditfraud.fcm.util.SignatureParser;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds no per-request state of its own; besides the injected DAOs and authorization manager, it
 * keeps only two lazily filled caches, the type model and the flex segment offsets.
 */
public class TransactionServiceImpl implements TransactionService {

    private static final Log log = LogFactory.getLog(TransactionServiceImpl.class);

    /**
     * Prefix joined with an entity type code to form the encodedEntityIDFieldName query parameter;
     * for a type code T the value becomes CQF_ENTITY_VALUE_T.
     */
    public static final String SASFCM_CQF_ENTITY_VALUE = "CQF_ENTITY_VALUE_";

    /**
     * Main DAO, used for grid templates, activity types, multi-org lookups, alert info, analyst
     * lists, hyperlink templates and the init-transaction lookup.
     */
    private DAO _dao;
    /**
     * DAO for transaction rows, presence counts, flex segment data, rule firing and reclassify
     * reads, entity values and analyst marking updates.
     */
    private DAO _tdrdao;
    private AuthorizationManager _authorizationManager;
    /**
     * Set through setTableModel, or filled on first use by getTableModel.
     */
    private TypeModel _typeModel;
    /**
     * Cache from the first character of a segment acronym to the length subtracted from field
     * start positions; built once by getFlexSegmentOffsets.
     */
    private Map<Character, Integer> _flexSegOffests;

    public void setDAO(DAO dao) {
        _dao = dao;
    }

    public void setTdrDAO(DAO dao) {
        _tdrdao = dao;
    }

    public void setAuthorizationManager(AuthorizationManager manager) {
        _authorizationManager = manager;
    }

    public void setTableModel(TypeModel typeModel) {
        _typeModel = typeModel;
    }

    /**
     * Returns the injected model; when none was injected, the first call takes the
     * application-wide model from ApplicationInitializer and keeps it for every later call.
     */
    private TypeModel getTableModel() {
        if (_typeModel == null) {
            _typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
        }
        return _typeModel;
    }

    /**
     * Built on the first call and reused afterwards. Only the keys 'V', 'I' and 'O' can appear,
     * and each appears only if the segment type model has an entry under "V##", "I##" or "O##";
     * the value is that entry's length. For example, if "V##" has length 20, then 'V' maps to 20,
     * and populateFlexData subtracts 20 from the start position of every field in a segment whose
     * acronym begins with V.
     */
    private Map<Character, Integer> getFlexSegmentOffsets() {
        if (_flexSegOffests == null) {
            // The map is assigned before it is filled, so even when none of the three entries
            // exist the cache is a non-null empty map and is never rebuilt.
            _flexSegOffests = new HashMap<Character, Integer>();
            if (getTableModel().getSegmentTypeModel().get("V##") != null) {
                _flexSegOffests.put('V', new Integer(getTableModel().getSegmentTypeModel().get("V##").getLength()));
            }
            if (getTableModel().getSegmentTypeModel().get("I##") != null) {
                _flexSegOffests.put('I', new Integer(getTableModel().getSegmentTypeModel().get("I##").getLength()));
            }
            if (getTableModel().getSegmentTypeModel().get("O##") != null) {
                _flexSegOffests.put('O', new Integer(getTableModel().getSegmentTypeModel().get("O##").getLength()));
            }
        }
        return _flexSegOffests;
    }

    /**
     * Returns the template row for the ID, or null when the DAO finds none; both grid entry points
     * treat null as "no grid".
     */
    private GridTemplate getSelectedGridTemplate(Long gridTemplateId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        GridTemplate gridTemplate = _dao.get("getSelectedGridTemplate", params, GridTemplate.class);
        return gridTemplate;
    }

    /**
     * Activity types for the grid, entity type and tenant multi-org. An activityAcronym of null or
     * "ALL" leaves the acronym filter out, so every activity type of the grid is returned; any
     * other acronym narrows the query to that one type.
     */
    private List<TransactionActivityType> getSelectedTransactionTypes(TransactionParams transactionParams, Long tenantMultiOrgId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridID", transactionParams.gridTemplateID);
        params.put("entityType", transactionParams.entityType.getType());
        params.put("tenantMultiOrgId", tenantMultiOrgId);
        if (transactionParams.activityAcronym != null && !"ALL".equals(transactionParams.activityAcronym)) {
            params.put("acronym", transactionParams.activityAcronym);
        }
        return _dao.getAll("getSelectedGrids", params, TransactionActivityType.class);
    }

    /**
     * Keeps only the first match, or returns null when the query returns nothing.
     */
    private TransactionActivityType getSelectedTransactionType(TransactionParams transactionParams, Long tenantMultiOrgId) throws ServiceException {
        List<TransactionActivityType> activityType = getSelectedTransactionTypes(transactionParams, tenantMultiOrgId);
        if (ListUtil.isNotEmpty(activityType)) {
            return activityType.get(0);
        }
        return null;
    }

    /**
     * Eager variant: rows are loaded for every activity whose presence count is above zero.
     */
    @Override
    public List<TransactionData> getTransactionData(final TransactionParams params) throws ServiceException {
        return getTransactionData(params, false);
    }

    @Override
    public List<TransactionData> getTransactionData(final TransactionParams params, boolean lazyLoad) throws ServiceException {
        /* Fetch the selected grid template. */
        final GridTemplate grid = getSelectedGridTemplate(params.gridTemplateID);

        // An unknown template gives an immutable empty list, so callers must not add to the
        // result.
        if (grid == null) {
            return Collections.emptyList();
        }

        final String gridType = grid.getType();
        // These writes go into the caller's params and are read later by the presence and data
        // queries; this path always starts in the LOOKBACK window.
        params.setHistoryDays(grid.getHistoryDays());
        params.setLookBackDays(grid.getLookBackDays());
        params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);

        /* Fetch list of multi-org IDs for the user. */
        List<Long> userMultiOrgIDs = getTenantMultiOrgIDsByUser(_authorizationManager.getUserID(), params.orgNodeName);
        params.setUserMultiOrgIDs(userMultiOrgIDs);

        final List<TransactionActivityType> txnTypes = getSelectedTransactionTypes(params, getTenantMultiOrgId(params.orgNodeName));
        // Nothing to show when there are no types, or when the only type is the all-activity one
        // with no concrete activities behind it.
        if (ListUtil.isEmpty(txnTypes) || (txnTypes.size() == 1 && txnTypes.get(0).isAllTransactionActivityType())) {
            return Collections.emptyList();
        }

        // Determine what type of transaction records exist for the entity.
        final ExistingTransactionsIndicator txnsIndicator = getExistingTransactionsIndicator(params, txnTypes);

        final List<TransactionData> txnsData = new ArrayList<TransactionData>(txnTypes.size());
        /* resolve alert id params */
        addAlertIdParams(params);
        // If several entries report isAllData, the last one seen is used.
        TransactionData allActivity = null;
        for (TransactionActivityType txnType : txnTypes) {
            TransactionData txnData = new TransactionData(gridType, txnType);
            txnData.setRowCount(txnsIndicator.getRowCount(txnData.getAcronym()));
            txnData.setStartRow(params.startRow);
            txnData.setMaxRows(params.maxRows);

            if (txnData.isAllData()) {
                allActivity = txnData;
            }

            // Only activities that have rows are loaded here; the all-data entry is handled
            // afterwards by addAllData, which replaces its row count.
            if (!lazyLoad && txnData.getRowCount() > 0) {
                loadTransactionData(gridType, params, txnData);
            }

            txnsData.add(txnData);
        }

        // Runs after the loop because the all-data total is summed from the row counts that the
        // loop set on the other entries.
        if (allActivity != null) {
            addAllData(allActivity, txnsData, params, lazyLoad);
        }

        // Only ANALYST grids, compared without regard to case, get look-back and history counts
        // and cutoff dates.
        if ("ANALYST".equalsIgnoreCase(gridType)) {
            addTimeWindowData(txnsData, params, txnTypes);
        }

        return txnsData;
    }

    /**
     * Fetches time window data.
     *
     * @param txnsData
     * @param params
     * @param txnTypes
     * @throws ServiceException
     */
    private void addTimeWindowData(List<TransactionData> txnsData, TransactionParams params, List<TransactionActivityType> txnTypes)
            throws ServiceException {
        // Each branch below sets, on every entry, the window, the look-back and history row
        // counts, and both cutoff dates.
        TransactionData txnAllData = null;
        int allDataRowCount = 0;

        // Both cutoffs are midnight UTC today minus a number of days; with lookBackDays 30 and
        // historyDays 60, the look-back cutoff is 30 days back and the history cutoff is 90 days
        // back.
        DateTime lookBackCutoffDate = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(params.lookBackDays);
        DateTime historyCutoffDate = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay()
                .minusDays(params.lookBackDays + params.historyDays);

        // Set the lookback and history specific count for all activity tabs
        if (params.transactionTimeWindow.equals(TransactionData.TransactionTimeWindow.LOOKBACK)) {
            ExistingTransactionsIndicator indicator = null;
            // With zero history days no history query runs, and every history count stays 0.
            if (params.historyDays > 0) {
                params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.HISTORY);
                indicator = getExistingTransactionsIndicator(params, txnTypes);
                params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
            }

            for (TransactionData txnData : txnsData) {
                if (txnData.isAllData()) {
                    txnAllData = txnData;
                } else {
                    txnData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
                    // In this window the existing row count is the look-back count.
                    txnData.setLookBackRowCount(txnData.getRowCount());
                    txnData.setHistoryRowCount(indicator != null ? indicator.getRowCount(txnData.getAcronym()) : 0);
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }

            // The all-data history count is the sum of the history indicator's counts over every
            // selected type; when no history query ran it stays 0.
            if (txnAllData != null) {
                if (indicator != null) {
                    for (TransactionActivityType txnType : txnTypes) {
                        allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                    }
                }
                txnAllData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
                txnAllData.setLookBackRowCount(txnAllData.getRowCount());
                txnAllData.setHistoryRowCount(allDataRowCount);
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        } else if (params.transactionTimeWindow.equals(TransactionData.TransactionTimeWindow.HISTORY)) {
            // We need to visit lookback period to get the lookback transaction count.
            params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
            // The look-back query always runs in this branch, whatever historyDays is.
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);
            params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.HISTORY);
            for (TransactionData txnData : txnsData) {
                if (txnData.isAllData()) {
                    txnAllData = txnData;
                } else {
                    txnData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.HISTORY);
                    txnData.setLookBackRowCount(indicator.getRowCount(txnData.getAcronym()));
                    // In this window the existing row count is the history count, and the
                    // look-back count comes from the extra query.
                    txnData.setHistoryRowCount(txnData.getRowCount());
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }
            if (txnAllData != null) {
                // The all-data look-back count is the sum of the look-back indicator's counts over
                // every selected type.
                for (TransactionActivityType txnType : txnTypes) {
                    allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                }
                txnAllData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.HISTORY);
                txnAllData.setLookBackRowCount(allDataRowCount);
                txnAllData.setHistoryRowCount(txnAllData.getRowCount());
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        } else if (params.transactionTimeWindow.equals(TransactionData.TransactionTimeWindow.ALL)) {
            // We need to visit lookback period to get the lookback transaction count.
            params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
            // The look-back count is needed here so that the history share can be split out of the
            // combined total.
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);
            params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.ALL);
            for (TransactionData txnData : txnsData) {
                if (txnData.isAllData()) {
                    txnAllData = txnData;
                } else {
                    txnData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.ALL);
                    txnData.setLookBackRowCount(indicator.getRowCount(txnData.getAcronym()));
                    // In the ALL window the row count covers both periods, so history is the total
                    // minus look-back; a total of 50 with 12 in look-back gives 38 history rows.
                    txnData.setHistoryRowCount(txnData.getRowCount() - txnData.getLookBackRowCount());
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }
            if (txnAllData != null) {
                for (TransactionActivityType txnType : txnTypes) {
                    allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                }

                txnAllData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.ALL);
                txnAllData.setLookBackRowCount(allDataRowCount);
                // Same split for the all-data entry: its total minus the summed look-back count.
                txnAllData.setHistoryRowCount(txnAllData.getRowCount() - txnAllData.getLookBackRowCount());
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        }
    }

    /**
     * Fetches All transaction data across all activities.
     *
     * @param allData
     * @param txnsData
     * @param transactionParams
     * @param lazyLoad
     * @throws ServiceException
     */
    private void addAllData(TransactionData allData, List<TransactionData> txnsData, TransactionParams transactionParams, boolean lazyLoad)
            throws ServiceException {
        // Sums the row counts of the other entries to form the all-data total.
        int rowCount = 0;

        List<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
        // Skips the all-data entry itself and any activity with no rows; each kept activity
        // contributes one activity map and adds its count. For example, counts 3, 0 and 5 give two
        // activity maps and a total of 8.
        for (TransactionData thisTxnData : txnsData) {
            if (allData != thisTxnData && thisTxnData.getRowCount() > 0) {
                activities.add(createActivity(allData, thisTxnData, null));
                rowCount += thisTxnData.getRowCount();
            }
        }

        // All Data row count
        allData.setRowCount(rowCount);

        // Load data for a particular activity only when it is not lazy load
        // and if it has atleast 1 record to show.
        if (!lazyLoad && rowCount > 0) {
            // Loads only when eager and at least one row exists; the activities list lets a single
            // query span every included activity.
            loadAllTransactionData("ANALYST", transactionParams, allData, activities);
        }
    }

    private void loadTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData) throws ServiceException {
        // A null activities list selects the single-activity query path.
        doLoadTransactionData(gridType, transactionParams, txnData, null);
    }

    private void loadAllTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData,
            List<Map<String, Object>> activities) throws ServiceException {
        doLoadTransactionData(gridType, transactionParams, txnData, activities);
    }

    /**
     * Common data fetch method for single activity and all activities transaction data.
     *
     * @param txnData
     * @throws ServiceException
     */
    @SuppressWarnings("unchecked")
    private void doLoadTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData,
            List<Map<String, Object>> activities) throws ServiceException {
        // The entry's field definitions are both the selected columns and the list that numeric
        // sort positions index into.
        List<FieldDefinition> fields = txnData.getFieldDefinitions();

        // Transform the sort column from column number to field name.
        List<TransactionParams.SortColumn> nonFlexColumns = new ArrayList<TransactionParams.SortColumn>();
        // Sort columns arrive as grid column numbers. Default columns pass through unchanged. Any
        // other column maps to a field at its position minus 1 minus the helper's sort offset;
        // with an offset of 2, column "5" maps to fields index 2. A column whose field has a
        // tenant org node ID is left out of the sort, while other mapped columns get the field
        // name as their encoded column.
        for (TransactionParams.SortColumn col : transactionParams.getSortColumns()) {
            if (col.isDefault()) {
                nonFlexColumns.add(col);
                continue;
            }

            try {
                int position = Integer.parseInt(col.getColumn());
                FieldDefinition field = fields.get(position - 1 - TransactionsHelperFunctions.getSortColumnOffest());
                if (field.getTenantOrgNodeId() == null) {
                    col.setEncodedColumn(field.getName());
                    nonFlexColumns.add(col);
                }
            } catch (Exception e) {
                // Any failure, such as a non-numeric column or an index outside the field list,
                // keeps the column as given without an encoded name.
                nonFlexColumns.add(col);
            }
        }

        // Guarantees that the query always receives at least one sort column.
        if (nonFlexColumns.isEmpty()) {
            nonFlexColumns.add(TransactionParams.getDefaultSortColumn());
        }

        // With no field definitions no query runs and setDataValues is not called, so the entry
        // keeps whatever values it already had.
        if (ListUtil.isNotEmpty(fields)) {
            String entityTypeCode = transactionParams.entityType.getType();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("entityID", transactionParams.entityID);
            params.put("entityType", entityTypeCode);
            params.put("userMultiOrgIDs", transactionParams.userMultiOrgIDs);
            // The entry itself is passed, so the query reads the activity and its field
            // information from it.
            params.put("txnType", txnData);
            params.put("activities", activities);
            params.put("fieldDefns", fields);
            params.put("userAlertTypes", _authorizationManager.getAlertTypes());
            params.put("sortColumns", nonFlexColumns);
            params.put("txnConstraint", transactionParams.transactionConstraint.toString());
            params.put("alertTransID", transactionParams.alertTransID);
            // Alert ID and version are passed only when addAlertIdParams resolved exactly one
            // alert for the entity.
            if (transactionParams.alertID != null) {
                params.put("alertID", transactionParams.alertID);
                params.put("alertVersion", transactionParams.alertVersion);
            }
            params.put("txnTimeWindow", transactionParams.transactionTimeWindow.toString());
            params.put("txnLookBackDays", transactionParams.lookBackDays);
            params.put("txnHistoryDays", transactionParams.historyDays);
            if (transactionParams.getHiddenFields() != null) {
                params.put("hiddenFieldDefns", transactionParams.getHiddenFields());
            }


            // Determine the entity ID field name.
            String encodedEntityIDFieldName = SASFCM_CQF_ENTITY_VALUE + entityTypeCode;
            params.put("encodedEntityIDFieldName", encodedEntityIDFieldName);

            // Retrieve the data depending on whether data from all activities is requested or not.
            String daoCommandName = txnData.isAllData() ? "getAllTransactionData" : "getTransactionData";
            List<Map<String, Object>> dataValues = _tdrdao.getAll(daoCommandName, params, ITypeLiteral.MAP_SO.refClass());

            // Flex values are merged into these row maps in place before the list is stored on the
            // entry.
            if (!dataValues.isEmpty()) {
                addFlexSegmentData(dataValues, txnData, activities);
            }

            txnData.setDataValues(dataValues);
        }
    }

    /**
     * Fetches the flex segment data and adds it to the data values.
     *
     * @param dataValues
     * @param txnData
     * @param activities
     */
    @SuppressWarnings("unchecked")
    private void addFlexSegmentData(List<Map<String, Object>> dataValues, TransactionData txnData, List<Map<String, Object>> activities) {
        // Splits the entry's fields by segment acronym, fetches the raw segments for the loaded
        // transactions, and decodes each field into its row.
        List<FieldDefinition> fields = txnData.getFieldDefinitions();

        // xxSegFields groups fields by full segment acronym; each of the three maps keeps, per
        // acronym, the lowest begin build ID among its fields, chosen by the acronym's first
        // letter.
        Map<String, List<FieldDefinition>> xxSegFields = new HashMap<String, List<FieldDefinition>>();
        Map<String, Integer> vxxSegMinBuilds = new HashMap<String, Integer>();
        Map<String, Integer> oxxSegMinBuilds = new HashMap<String, Integer>();
        Map<String, Integer> ixxSegMinBuilds = new HashMap<String, Integer>();

        // Acronyms starting with any letter other than I, O or V are ignored, so their fields
        // receive no flex value here.
        for (FieldDefinition fd : fields) {
            String segName = fd.getSegmentAcronym();
            if (segName.startsWith("I")) {
                addToSegmentLists(fd, xxSegFields, ixxSegMinBuilds);
            } else if (segName.startsWith("O")) {
                addToSegmentLists(fd, xxSegFields, oxxSegMinBuilds);
            } else if (segName.startsWith("V")) {
                addToSegmentLists(fd, xxSegFields, vxxSegMinBuilds);
            }
        }

        // Without any I, O or V field no flex query runs.
        if (ixxSegMinBuilds.isEmpty() && oxxSegMinBuilds.isEmpty() && vxxSegMinBuilds.isEmpty()) {
            return;
        }

        List<TransactionUniqueKey> tranKeys = new ArrayList<TransactionUniqueKey>(dataValues.size());
        Map<String, Map<String, Object>> tranMaps = new HashMap<String, Map<String, Object>>();
        // Each row must carry TRANSACTION_ID and TRANSACTION_TIMESTAMP: the ID string keys the map
        // used to merge results back, and ID plus timestamp form the unique key sent to the flex
        // query. When two rows share an ID string, the later row replaces the earlier one in the
        // map.
        for (Map row : dataValues) {
            tranMaps.put(row.get("TRANSACTION_ID").toString(), row);
            Date rqoDatetime = (Date) row.get("TRANSACTION_TIMESTAMP");
            tranKeys.add(new TransactionUniqueKey().setCmxTranId(row.get("TRANSACTION_ID").toString())
                    .setRqoProcUtcDateTime(rqoDatetime));
        }

        Map<String, Object> flexParams = new HashMap<String, Object>();
        flexParams.put("txnType", txnData);
        flexParams.put("activities", activities);
        flexParams.put("tranKeys", tranKeys);
        // A segment group is passed only when it is non-empty, so the query can leave a group out
        // by testing whether its key is present.
        if (!vxxSegMinBuilds.isEmpty()) {
            flexParams.put("vxxSegs", vxxSegMinBuilds.entrySet());
        }
        if (!oxxSegMinBuilds.isEmpty()) {
            flexParams.put("oxxSegs", oxxSegMinBuilds.entrySet());
        }
        if (!ixxSegMinBuilds.isEmpty()) {
            flexParams.put("ixxSegs", ixxSegMinBuilds.entrySet());
        }

        // All-data entries use the cross-activity flex query together with the activities list.
        String daoFlexCommandName = txnData.isAllData() ? "getAllFlexSegmentData" : "getFlexSegmentData";
        List<Map> flexDataValues = _tdrdao.getAll(daoFlexCommandName, flexParams, Map.class);

        // Each flex row holds one segment for one transaction; rows for a transaction outside the
        // loaded page, or for an acronym with no requested fields, are skipped.
        for (Map<String, Object> row : flexDataValues) {
            Map<String, Object> dataValue = tranMaps.get(row.get("TRANSACTION_ID").toString());
            List<FieldDefinition> xxFields = xxSegFields.get(row.get("SEG_ACRONYM").toString());
            if (dataValue == null || xxFields == null) {
                continue;
            }
            populateFlexData(row, xxFields, dataValue);
        }
    }


    /**
     * @param fd
     * @param xxSegFields
     * @param xxSegMinBuilds
     */
    private void addToSegmentLists(FieldDefinition fd, Map<String, List<FieldDefinition>> xxSegFields, Map<String, Integer> xxSegMinBuilds) {
        // Appends fd to its acronym's list, creating the list the first time the acronym is seen,
        // and lowers the acronym's minimum build when fd begins earlier; begin builds of 7, 3 and
        // 5 leave 3.
        List<FieldDefinition> xxFields = xxSegFields.get(fd.getSegmentAcronym());
        if (xxFields == null) {
            xxFields = new ArrayList<FieldDefinition>();
            xxSegFields.put(fd.getSegmentAcronym(), xxFields);
        }
        xxFields.add(fd);

        Integer minBuildId = xxSegMinBuilds.get(fd.getSegmentAcronym());
        if (minBuildId == null || minBuildId > fd.getBeginBuildId()) {
            xxSegMinBuilds.put(fd.getSegmentAcronym(), fd.getBeginBuildId());
        }
    }

    /**
     * @param row
     * @param xxFields
     * @param dataValue
     */
    private void populateFlexData(Map<String, Object> row, List<FieldDefinition> xxFields, Map<String, Object> dataValue) {
        // The raw segment bytes, the build number they were written under, and the text encoding
        // used when parsing them.
        byte[] segData = (byte[]) row.get("SEG_DATA");
        Integer segBuildId = (Integer) row.get("SEG_BUILD_NUM");
        String encoding = (String) row.get("ENCODING");
        // A row without a build number or without bytes contributes no values.
        if (segBuildId == null || segData == null) {
            return;
        }
        // The offset is picked by the first character of the segment acronym from the cached
        // offsets.
        Integer offset = getFlexSegmentOffsets().get(row.get("SEG_ACRONYM").toString().charAt(0));
        for (FieldDefinition fd : xxFields) {
            // Fields for which isInBuild rejects this segment's build number are skipped.
            if (fd.isInBuild(segBuildId)) {
                try {
                    // The value is stored under the upper-cased unique name, alongside the row's
                    // own columns. The start passed to the parser is the field's start position
                    // minus the offset; a start of 120 with an offset of 20 is passed as 100,
                    // together with the field length.
                    dataValue.put(fd.getUniqueName().toUpperCase(),
                            SignatureParser.parseType(fd.getDataType(), segData,
                                    fd.getFieldStartingPostion().intValue() - offset.intValue(), fd.getFieldLength(), encoding));
                } catch (Exception e) {
                    // A parse failure is logged with the field, transaction and segment, and
                    // leaves that field out of the row; the remaining fields are still parsed.
                    log.error(String.format("Variable parse error: field=%s, tranId=%s, segment=%s", fd.getName(), row
                            .get("TRANSACTION_ID").toString(), row.get("SEG_ACRONYM").toString()));
                }
            }
        }
    }

    /**
     * Fetches the data to determine if entity has linked transactions for the various types or activities.
     *
     * @param txnParams
     *            - the transaction parameters including EntityID, EntityType, multi-org IDs, Tran ID, Transaction Constraint
     * @param selectedTransactionTypes
     *            - the list of activity types for which the indicator is requested
     * @return {@link ExistingTransactionsIndicator} for the provided activity types
     * @throws ServiceException
     */
    private ExistingTransactionsIndicator getExistingTransactionsIndicator(TransactionParams txnParams,
            List<TransactionActivityType> selectedTransactionTypes) throws ServiceException {
        // The result depends on the current transactionTimeWindow and the day settings in params,
        // which is why addTimeWindowData switches the window before each call.
        String entityTypeCode = txnParams.entityType.getType();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityID", txnParams.entityID);
        params.put("entityType", entityTypeCode);
        params.put("userMultiOrgIDs", txnParams.userMultiOrgIDs);
        params.put("txnTypes", selectedTransactionTypes);
        params.put("alertTransID", txnParams.alertTransID);
        params.put("txnConstraint", txnParams.transactionConstraint.toString());
        params.put("txnTimeWindow", txnParams.transactionTimeWindow.toString());
        params.put("txnLookBackDays", txnParams.lookBackDays);
        params.put("txnHistoryDays", txnParams.historyDays);

        // Determine the entity ID field name.
        String encodedEntityIDFieldName = SASFCM_CQF_ENTITY_VALUE + entityTypeCode;
        if (encodedEntityIDFieldName == null) {
            throw new ServiceException(new ResourceEntry("fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt",
                    new String[] { entityTypeCode }));
        }
        params.put("encodedEntityIDFieldName", encodedEntityIDFieldName);

        // Returns one indicator object that supplies the per-acronym row counts and existence
        // checks used by both entry points.
        return _tdrdao.get("getTransactionPresenceMatrix", params, ExistingTransactionsIndicator.class);
    }

    /**
     * Fetches the transaction activity data for the provided activity type for an entity.
     *
     * @param params
     *            - contains the transaction parameters
     * @return - the transaction data for the provided transaction type
     * @throws ServiceException
     */
    @Override
    public TransactionData getTransactionActivityData(final TransactionParams params) throws ServiceException {
        // Without pre-loaded analyst lists, the hidden-field lookup skips analyst lists and uses
        // only hyperlink template parameters.
        return getTransactionActivityData(params, null);
    }

    /**
     * Fetches the transactions acitivity data for the provided activity type for an entity.
     *
     * @param params
     *            - contains the transaction params
     * @param analystLists
     *            - pre-loaded analyst lists
     * @return - the transaction data for the activity type
     * @throws ServiceException
     */
    @Override
    public TransactionData getTransactionActivityData(final TransactionParams params, final List<AnalystList> analystLists)
            throws ServiceException {

        /* Fetch the selected grid template. */
        final GridTemplate grid = getSelectedGridTemplate(params.gridTemplateID);

        // An unknown template gives an empty TransactionData instead of null; every path of this
        // method returns a non-null entry.
        if (grid == null) {
            return new TransactionData();
        }

        final String gridType = grid.getType();
        // Unlike getTransactionData, this method does not reset the window, so the caller's
        // transactionTimeWindow drives both the counts and the load.
        params.setHistoryDays(grid.getHistoryDays());
        params.setLookBackDays(grid.getLookBackDays());

        /* Fetch list of multi-org IDs for the user. */
        List<Long> userMultiOrgIDs = getTenantMultiOrgIDsByUser(_authorizationManager.getUserID(), params.orgNodeName);
        params.setUserMultiOrgIDs(userMultiOrgIDs);

        Long tenantMultiOrgId = getTenantMultiOrgId(params.orgNodeName);

        TransactionData txnData = null;

        // Must run before either load so that the alert ID and version can reach the data query.
        addAlertIdParams(params);

        List<TransactionActivityType> txnTypes = null;

        // activityAcronym must be non-null here; "ALL" selects the combined tab.
        if (params.activityAcronym.equals("ALL")) {

            // With "ALL" the type query has no acronym filter, so it returns every type of the
            // grid, including the ALL type itself.
            txnTypes = getSelectedTransactionTypes(params, tenantMultiOrgId);

            // Determine what types of transaction records exist for the entity.
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);

            TransactionActivityType allActivityType = null;
            // The ALL type supplies the combined field definitions; without it the result is an
            // empty entry.
            for (TransactionActivityType activityType : txnTypes) {
                if (activityType.getAcronym().equals("ALL")) {
                    allActivityType = activityType;
                    txnData = new TransactionData(gridType, activityType);
                    break;
                }
            }
            if (txnData == null) {
                return new TransactionData();
            }

            // retrieve hidden fields
            addHiddenFieldsOnGridActivity(params, allActivityType, txnData, tenantMultiOrgId, analystLists);

            int rowCount = 0;
            List<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
            for (TransactionActivityType activityType : txnTypes) {
                // Unlike addAllData, an activity is included when the indicator reports that it
                // exists, and its count comes directly from the indicator.
                if (!activityType.getAcronym().equals("ALL") && indicator.exists(activityType.getAcronym())) {
                    activities.add(createActivity(txnData, new TransactionData(gridType, activityType), params.getHiddenFields()));
                    rowCount += indicator.getRowCount(activityType.getAcronym());
                }
            }

            txnData.setRowCount(rowCount);
            txnData.setStartRow(params.startRow);

            // Data is loaded only when at least one row exists; otherwise the entry carries its
            // count only.
            if (rowCount > 0) {
                loadAllTransactionData(gridType, params, txnData, activities);
            }
        } else {

            // Find the specific activity.
            TransactionActivityType activityType = getSelectedTransactionType(params, getTenantMultiOrgId(params.orgNodeName));

            if (activityType == null) {
                return new TransactionData();
            }

            // A one-element list, so the same presence query and, for ANALYST grids, the same
            // time-window counting apply to the single type.
            txnTypes = Arrays.asList(new TransactionActivityType[] { activityType });
            // Determine what types of transaction records exist for the entity.
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);

            txnData = new TransactionData(gridType, activityType);
            txnData.setRowCount(indicator.getRowCount(activityType.getAcronym()));
            txnData.setStartRow(params.startRow);

            // Hidden fields and data are fetched only when rows exist.
            if (txnData.getRowCount() > 0) {
                // retrieve hidden fields
                addHiddenFieldsOnGridActivity(params, activityType, txnData, tenantMultiOrgId, analystLists);
                loadTransactionData(gridType, params, txnData);
            }
        }

        if ("ANALYST".equalsIgnoreCase(gridType)) {
            // Wraps the single entry in a list; in the ALL path txnTypes holds every type of the
            // grid, so the all-data sums cover all of them.
            addTimeWindowData(Arrays.asList(new TransactionData[] { txnData }), params, txnTypes);
        }

        return txnData;
    }

    /**
     * Builds the activity map read by the all-data queries: the activity entry under txnType, and
     * for each field of the all-tab entry, the field together with whether this activity supports
     * it. Hidden fields get the same treatment under hiddenFieldDefns, but only when the list is
     * non-empty.
     */
    private Map<String, Object> createActivity(TransactionData allTabData, TransactionData activityTypeData, List<FieldDefinition> hiddenFields) {
        Map<String, Object> activity = new HashMap<String, Object>();
        activity.put("txnType", activityTypeData);
        List<Map<String, Object>> fieldDefns = new ArrayList<Map<String, Object>>();
        activity.put("fieldDefns", fieldDefns);

        for (FieldDefinition allTypeField : allTabData.getFieldDefinitions()) {
            Map<String, Object> field = new HashMap<String, Object>();

            field.put("fieldDefn", allTypeField);
            // The support flag is stored as the string "true" or "false", not as a Boolean.
            field.put("fieldSupported", String.valueOf(activityTypeData.isAllTabFieldSupported(allTypeField.getName())));
            fieldDefns.add(field);
        }

        if (hiddenFields != null && !hiddenFields.isEmpty()) {
            List<Map<String, Object>> hiddenFieldDefns = new ArrayList<Map<String, Object>>();
            activity.put("hiddenFieldDefns", hiddenFieldDefns);

            for (FieldDefinition allTypeField : hiddenFields) {

                Map<String, Object> field = new HashMap<String, Object>();
                field.put("fieldDefn", allTypeField);
                field.put("fieldSupported", String.valueOf(activityTypeData.isAllTabFieldSupported(allTypeField.getName())));
                hiddenFieldDefns.add(field);
            }
        }

        return activity;
    }

    /**
     * Resolve the alert id from org node name, entity type and entity id.
     *
     * @param txnParams
     */
    private void addAlertIdParams(TransactionParams txnParams) {
        // Sets alertID and alertVersion only when exactly one alert row matches the entity; zero
        // or several rows leave any earlier values in params. Any failure, including a missing or
        // non-numeric ID or VERSION column, is logged and swallowed, so loading continues without
        // the alert parameters.
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("entityID", txnParams.entityID);
            params.put("entityType", txnParams.entityType.getType());
            params.put("multiOrgName", txnParams.orgNodeName);
            List<Map<String, Object>> list = _dao.getAll("getAlertIdInfoForEntity", params, ITypeLiteral.MAP_SO.refClass());
            if (list.size() == 1) {
                Map<String, Object> map = list.get(0);
                txnParams.alertID = ((Number) map.get("ID")).longValue();
                txnParams.alertVersion = ((Number) map.get("VERSION")).intValue();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Fetches the tenant multi-org IDs of the user for the multi-org name.
     *
     * @param userid
     * @param multiOrgName
     * @return
     */
    private List<Long> getTenantMultiOrgIDsByUser(Long userid, String multiOrgName) {
        // The user's multi-org IDs for the org name; the queries receive them as userMultiOrgIDs.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", userid);
        params.put("multiOrgName", multiOrgName);
        return _dao.getAll("getTenantMultiOrgIDsByUser", params, Long.class);
    }

    private Long getTenantMultiOrgId(String multiOrgName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("multiOrgName", multiOrgName);
        // A single ID for the org name; the getLiveAnalystLists overload unboxes it into a
        // primitive long.
        return _dao.get("getTenantMultiOrgId", params, Long.class);
    }

    /**
     * Fetches the rule firing data for the transaction.
     *
     * @param tranID
     * @param tranTableName
     * @param entityType
     * @return
     * @throws ServiceException
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getTransactionRuleFiringData(Long tranID, String tranTableName, String entityType) throws ServiceException {
        // The record is fetched first and then checked; when the user is not authorized for its
        // multi-org, a ServiceException is thrown instead of a result.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityType", entityType);
        params.put("tranTableName", tranTableName);
        params.put("tranID", tranID);
        Map<String, Object> result = _tdrdao.get("getTransactionRuleFiringData", params, Map.class);
        verifyUserMultiOrgAuthorization(result, tranID, tranTableName);
        return result;
    }

    /**
     * Fetches the reclassify alert data for the transaction.
     *
     * @param tranID
     * @param tranTableName
     * @param entityFieldName
     * @param parentFieldName
     * @param contactFieldName
     * @return
     * @throws ServiceException
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getTransactionReclassfyAlertData(Long tranID, String tranTableName, String entityFieldName, String parentFieldName,
            String contactFieldName) throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tranID", tranID);
        params.put("tranTableName", tranTableName);
        params.put("entityFieldName", entityFieldName);
        params.put("parentFieldName", parentFieldName);
        params.put("contactFieldName", contactFieldName);

        // Fetched and checked the same way as the rule firing data before it is returned.
        Map<String, Object> result = _tdrdao.get("getTransactionReclassfyAlertData", params, Map.class);
        verifyUserMultiOrgAuthorization(result, tranID, tranTableName);
        return result;
    }

    @Override
    public String getTransactionTableName(String name) {
        // An unknown acronym is logged and gives null.
        TransactionType txnType = getTableModel().getTransactionTypeModel().getByKey(name);
        if (txnType == null) {
            log.error("Metadata ERROR: No transaction table name for ACRONYM " + name);
            return null;
        }
        return txnType.getDbTableName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void saveAnalystMarking(Long alertID, Boolean fraudMarking) throws ServiceException {

        try {
            // retrieve the init tran info for the alert
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("alertID", alertID);
            // Only an alert with exactly one init-transaction row is marked; zero or several rows
            // are logged at debug level and ignored.
            List<Map<String, Object>> list = _dao.getAll("getAlertInitTranInfo", params, ITypeLiteral.MAP_SO.refClass());

            if (list.size() != 1) {
                // ignore non attached init transaction
                log.debug("Alert has no init transaction: alert ID=" + alertID);
                return;
            }

            // The returned row map is reused as the update parameters, so all of its columns go to
            // the update together with the keys added below.
            params = list.get(0);

            // resolve transaction table name
            String tranTableName = getTransactionTableName((String) params.get("acronymName"));
            // Null when the acronym has no transaction type, as getTransactionTableName returns in
            // that case.
            params.put("tranTableName", tranTableName);
            params.put("fraudMarking", fraudMarking);
            params.put("username", _authorizationManager.getUsername());

            _tdrdao.update("saveAnalystMarking", params);
            log.debug("Saved analyst marking for init transaction of alert ID=" + alertID);

        } catch (NoRecordsUpdatedException e) {
            log.debug("Save analyst marking by alert ID: 0 records affected.");
        } catch (DataAccessRuntimeException e) {
            log.error("Failed to save analyst marking: alert ID=" + alertID + ", fraud marking=" + fraudMarking, e);
            throw new ServiceException(new ResourceEntry("fcm.transactionService.analystMarking.notSaved.txt"), e);
        }
    }

    @Override
    public void saveAnalystMarking(Long tranID, String tranTableName, String entityType, boolean fraudMarking, long alertID, int alertVersion,
            Date tranProcTime) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tranID", tranID);
        params.put("tranTableName", tranTableName);
        params.put("entityType", entityType);
        params.put("fraudMarking", fraudMarking);
        params.put("alertID", alertID);
        params.put("alertVersion", alertVersion);

        // The tranProcTime key is added only when a time is given, so the update can test for its
        // presence.
        if (tranProcTime != null) {
            params.put("tranProcTime", tranProcTime);
        }

        params.put("username", _authorizationManager.getUsername());

        // Same outcome rules as the alert-based variant: zero rows is only logged, and data access
        // failures become a ServiceException.
        try {
            _tdrdao.update("saveAnalystMarking", params);
            log.debug("Saved analyst marking for tran ID=" + tranID);
        } catch (NoRecordsUpdatedException e) {
            log.debug("Save analyst marking by tran ID: 0 records affected.");
        } catch (DataAccessRuntimeException e) {
            log.error("Failed to save analyst marking: tran ID=" + tranID + ", alert ID=" + alertID + ", fraud marking=" + fraudMarking, e);
            throw new ServiceException(new ResourceEntry("fcm.transactionService.analystMarking.notSaved.txt"), e);
        }
    }

    @Override
    public void saveAnalystMarkings(List<TransactionMarkingParams> trans) throws ServiceException {
        // A null or empty list is a no-op, and no update is issued.
        if (trans == null || trans.size() == 0) {
            return;
        }
        try {
            // One batched call runs the same update statement for every item; rc is the
            // affected-row count reported by the DAO.
            int rc = _tdrdao.updateMultiple("saveAnalystMarking", trans);
            log.debug("Save " + trans.size() + " analyst markings: " + rc + " records affected.");
        } catch (NoRecordsUpdatedException e) {
            log.debug("Save multiple analyst markings: 0 records affected.");
        } catch (DataAccessRuntimeException e) {
            // The log names only the first item's alert ID, even for a batch that spans several
            // alerts.
            log.error("Failed to save multiple analyst markings: # trans=" + trans.size() + ", alert ID=" + trans.get(0).getAlertID(), e);
            throw new ServiceException(new ResourceEntry("fcm.transactionService.analystMarking.notSaved.txt"), e);
        }
    }

    /**
     * Verify whether user is authorized to access a transaction that has multi_org_id.
     *
     * If a multi org is set on the record, then user must be authorized for that multi org.
     *
     * @param result
     *            transaction record
     * @param tranID
     *            transaction identifier
     * @param tranTableName
     *            table name of the transaction
     * @throws ServiceException
     */
    private void verifyUserMultiOrgAuthorization(Map<String, Object> result, Long tranID, String tranTableName) throws ServiceException {
        // A null or empty record passes, and so does a record without SMH_MULTI_ORG_ID; otherwise
        // the user must be authorized for that ID. The cast expects the column to come back as a
        // Long, and the value is narrowed to int for the check.
        if (result != null && !result.isEmpty()) {
            Long multiOrgId = (Long) result.get("SMH_MULTI_ORG_ID");
            if (multiOrgId != null && !_authorizationManager.isAuthorizedForMultiOrg(multiOrgId.intValue())) {
                log.error("Unauthorized retrieval of transaction data by user, " + "username=" + _authorizationManager.getUsername() + ", multi_org_id="
                        + multiOrgId + ", tran_id=" + tranID + ", table=" + tranTableName);
                throw new ServiceException(new ResourceEntry("fcm.exp.transactionServiceImpl.illegalAccessOfTransaction.txt"));
            }
        }
    }

    /**
     * Fetches the alert types supported for the provided transaction acronym.
     *
     * @param txnAcronym
     *            - the transaction acronym
     * @return - List of alert type names supported
     */
    @Override
    public List<String> getSupportedAlertTypes(String txnAcronym) throws ServiceException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("acronym", txnAcronym);
        // Alert type names for one transaction acronym.
        List<String> result = _dao.getAll("getSupportedAlertTypes", params, String.class);
        return result;
    }

    @Override
    public List<AnalystList> getLiveAnalystLists(Long strategyID, Integer tenantMultiOrgId) throws ServiceException {
        // Live analyst lists for a strategy within one tenant multi-org.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("strategyID", strategyID);
        params.put("tenantMultiOrgId", tenantMultiOrgId);
        return _dao.getAll("getLiveAnalystLists", params, AnalystList.class);
    }

    /**
     * Retrieve Live analyst lists on multi-org for entity type.
     *
     * @param entityType
     * @param multiOrgName
     * @return
     */
    @Override
    public List<AnalystList> getLiveAnalystLists(EntityType entityType, String multiOrgName) throws ServiceException {

        // Resolves the org name to its tenant ID before filtering lists by entity type.
        long tenantMultiOrgId = getTenantMultiOrgId(multiOrgName);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityType", entityType.getType());
        params.put("tenantMultiOrgId", tenantMultiOrgId);
        return _dao.getAll("getLiveAnalystListsForEntityType", params, AnalystList.class);
    }

    /**
     * Get the analyst lists that being used on grid layout.
     *
     * @param analystLists
     * @param gridTemplateID
     * @param activityType
     * @return
     * @throws ServiceException
     */
    private List<AnalystList> getAnalystListsOnGrid(List<AnalystList> analystLists, Long gridTemplateID, TransactionActivityType activityType)
            throws ServiceException {
        // Narrows the given analyst lists to those used on the grid layout; the activity filter is
        // added only when an activity type is given.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("analystLists", analystLists);
        map.put("gridTemplateID", gridTemplateID);
        if (activityType != null) {
            map.put("activityType", activityType);
        }

        List<AnalystList> analystListsInUse = _dao.getAll("getAnalystListsOnGrid", map, AnalystList.class);
        return analystListsInUse;
    }

    /**
     * Get the Hyperlink template param field definitions.
     *
     * @param tenantMultiOrgId
     * @param gridTemplateId
     * @param activityType
     * @return
     * @throws ServiceException
     */
    private List<FieldDefinition> getSelectedHyperlinkTemplateParamFields(Long tenantMultiOrgId, Long gridTemplateId,
            TransactionActivityType activityType) throws ServiceException {
        // Runs two queries: it first reads the hyperlink templates, then the field definitions for
        // the parameter names parsed from them. It returns null when the templates yield no names.
        // The same params map is reused for the second query with fieldNames added, so the grid,
        // activity and tenant filters still apply.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        params.put("activityType", activityType);
        params.put("tenantMultiOrgId", tenantMultiOrgId);

        List<String> templates = _dao.getAll("getSelectedHyperlinkTemplates", params, String.class);
        List<String> fieldNames = FieldDefinition.parseHyperlinkTemplateParams(templates);
        if (fieldNames == null || fieldNames.isEmpty()) {
            return null;
        }

        // fetch Hyperlink template param field definitions.
        params.put("fieldNames", fieldNames);
        return _dao.getAll("getSelectedHyperlinkTemplateParamFields", params, FieldDefinition.class);
    }

    /**
     * Adds the hidden fields on grid to txnParams and analyst lists on grid to txnData.
     *
     * @param params
     *            - contains the transaction params
     * @param activityType
     *            - the activity type
     * @param txnData
     *            - activity data for the provided {@code activityType}
     * @param tenantMultiOrgId
     * @param analystLists
     * @throws ServiceException
     */
    private void addHiddenFieldsOnGridActivity(TransactionParams params, TransactionActivityType activityType, TransactionData txnData,
            Long tenantMultiOrgId, List<AnalystList> analystLists) throws ServiceException {
        // Keyed by field name, so a field that appears in several lists or templates is added
        // once, and the first occurrence wins.
        Map<String, FieldDefinition> hiddenFields = new HashMap<String, FieldDefinition>();

        // analyst lists
        if (analystLists != null && !analystLists.isEmpty()) {
            List<AnalystList> analystListsOnGrid = getAnalystListsOnGrid(analystLists, params.gridTemplateID, activityType);
            if (analystListsOnGrid != null && !analystListsOnGrid.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Found %d of analyst lists on activity %s.", analystListsOnGrid.size(), activityType.getAcronym()));
                }

                // Keyed by key field ID; when two lists share a key field, the later one replaces
                // the earlier.
                Map<Long, AnalystList> map = new HashMap<Long, AnalystList>();
                for (AnalystList al : analystListsOnGrid) {
                    map.put(al.getKeyFieldId(), al);
                    // Only lists with more than one field contribute hidden fields. Fields already
                    // selected on the grid are never added as hidden fields.
                    if (al.getFields().size() > 1) {
                        for (AnalystListField alfd : al.getFields()) {
                            FieldDefinition fd = alfd.getFieldDef();
                            if (!fd.isSelected() && !hiddenFields.containsKey(fd.getName())) {
                                hiddenFields.put(fd.getName(), fd);
                                if (log.isDebugEnabled()) {
                                    log.debug(String.format("Added hidden field %s from analyst list %s on activity %s.", fd.getName(), al.getName(),
                                            activityType.getAcronym()));
                                }
                            }
                        }
                    }
                }
                // Analyst lists are set on the entry only when at least one list is found on the
                // grid.
                txnData.setAnalystLists(map);
            }
        }

        // Hyperlink template parameters
        List<FieldDefinition> htFields = getSelectedHyperlinkTemplateParamFields(tenantMultiOrgId, params.gridTemplateID, activityType);
        for (FieldDefinition sfd : activityType.getSelectedFieldDefinitions()) {
            sfd.resolveHyperlinkTemplateDependency(htFields);
        }
        if (htFields != null && !htFields.isEmpty()) {
            for (FieldDefinition fd : htFields) {
                if (!fd.isSelected() && !hiddenFields.containsKey(fd.getName())) {
                    hiddenFields.put(fd.getName(), fd);
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Added hidden field %s on activity %s.", fd.getName(), activityType.getAcronym()));
                    }
                }
            }
        }

        hiddenFields.values().toArray();
        // Hidden fields are set on params only when some were found; otherwise any earlier value
        // on params stays in place.
        if (!hiddenFields.isEmpty()) {
            params.setHiddenFields(new ArrayList<FieldDefinition>(hiddenFields.values()));
        }
    }

    @Override
    public Map<String, Object> getEntityValuesOnTransaction(Long tranID, String tranTableName, List<EntityType> entityTypes) {
        // Returns one row map for the transaction holding the values for the listed entity types.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tranID", tranID);
        params.put("tranTableName", tranTableName);
        params.put("entityTypes", entityTypes);
        return _tdrdao.get("getEntityValuesOnTransaction", params, ITypeLiteral.MAP_SO.refClass());
    }
}
