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
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData.TransactionTimeWindow;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams.SortColumn;
import com.ralnoro.finserv.creditfraud.fcm.taglib.TransactionsHelperFunctions;
import com.ralnoro.finserv.creditfraud.fcm.util.ExistingTransactionsIndicator;
import com.ralnoro.finserv.creditfraud.fcm.util.SignatureParser;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;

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
 * Implements the 'transaction' services.
 */
public class TransactionServiceImpl implements TransactionService
{
    // <editor-fold defaultstate="collapsed" desc="Declarations">
    private static final Log log = LogFactory.getLog(TransactionServiceImpl.class);
    
    /**
     * Prefix of the encoded entity value field name.
     */
    public static final String SASFCM_CQF_ENTITY_VALUE = "CQF_ENTITY_VALUE_";

    private DAO _dao;
    /**
     * Transaction data, counts and markings go through this DAO. Grid, alert, org and analyst list
     * queries use _dao.
     */
    private DAO _tdrdao;
    private AuthorizationManager _authorizationManager;
    private TypeModel _typeModel;
    private Map<Character,Integer> _flexSegOffests;
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Setters">
    /**
     * Sets the Data Access Object to use to retrieve data.
     *
     * @param dao Sets the Data Access Object.
     */
    public void setDAO( DAO dao )
    {
        this._dao = dao;
    }
    
    
    /**
     * Sets the Data Access Object to use to retrieve transaction data.
     *
     * @param dao Sets the Data Access Object.
     */
    public void setTdrDAO( DAO dao )
    {
        this._tdrdao = dao;
    }

    /**
     * Sets the {@link AuthorizationManager} to use to authorize user requests.
     *
     * @param manager Sets the {@link AuthorizationManager}.
     */
    public void setAuthorizationManager( AuthorizationManager manager )
    {
        this._authorizationManager = manager;
    }


    /**
     * Sets the {@link TypeModel}.
     *
     * @param typeModel The {@link TypeModel} to set.
     */
    public void setTableModel( TypeModel typeModel )
    {
        this._typeModel = typeModel;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="shared methods">
    private TypeModel getTableModel()
    {
        // If no type model was injected, it is fetched once from the application initializer and
        // kept.
        if (this._typeModel == null) {
            this._typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
        }
        return this._typeModel;
    }

    /**
     * Lazily caches the lengths of the V##, I## and O## segment types, keyed by their first
     * letter. These lengths are used as offsets into flex segment data.
     */
    private Map<Character,Integer> getFlexSegmentOffsets()
    {
        if (this._flexSegOffests == null) {
            // NOTE: These lengths NEVER change, so keep and reuse.
            this._flexSegOffests = new HashMap<Character,Integer>();
            this._flexSegOffests.put('V', new Integer(this.getTableModel().getSegmentTypeModel().get("V##").getLength()));
            this._flexSegOffests.put('I', new Integer(this.getTableModel().getSegmentTypeModel().get("I##").getLength()));
            this._flexSegOffests.put('O', new Integer(this.getTableModel().getSegmentTypeModel().get("O##").getLength()));
        }
        return this._flexSegOffests;
    }
    
    /**
     * Gets the selected grid template.
     * 
     * @param gridTemplateId the id of the grid template to get.
     * 
     * @return the grid template; return null if not found.
     * @throws ServiceException On error.
     */
    private GridTemplate getSelectedGridTemplate( Long gridTemplateId )
            throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        
        GridTemplate gridTemplate = _dao.retrieve("getSelectedGridTemplate", params);
        return gridTemplate;
    }

    /**
     * Gets the list of grids to be used given the tab selected and the entity type.
     *
     * @param transactionParams The parameters for the requested data.
     * @param tenantMultiOrgId The tenant multi org id.
     *
     * @return The list of selected transaction activity type.
     * @throws ServiceException On error.
     */
    private List<TransactionActivityType> getSelectedTransactionTypes(
        TransactionParams transactionParams, Long tenantMultiOrgId ) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridID", transactionParams.gridTemplateID);
        params.put("entityType", transactionParams.entityType.getType());
        params.put("tenantMultiOrgId", tenantMultiOrgId);
        
        // A null acronym or "ALL" means no acronym filter, so every activity for the grid and
        // entity type is returned.
        if (transactionParams.activityAcronym != null &&
            !"ALL".equals(transactionParams.activityAcronym) )
        {
            params.put("acronym", transactionParams.activityAcronym);
        }

        return _dao.retrieveList("getSelectedGrids", params);
    }

    /**
     * Gets the first grid to be used given the tab selected and the entity type.
     *
     * @param transactionParams The parameters for the requested data.
     * @param tenantMultiOrgId The tenant multi org id.
     *
     * @return The selected transaction activity type, or null if none.
     * @throws ServiceException On error.
     */
    private TransactionActivityType getSelectedTransactionType(
        TransactionParams transactionParams, Long tenantMultiOrgId ) throws ServiceException
    {
        List<TransactionActivityType> activityType = 
                getSelectedTransactionTypes(transactionParams, tenantMultiOrgId);
        // Returns the first activity from the query, or null when there is none.
        return ListUtil.isNotEmpty(activityType) ? activityType.get(0) : null;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="loadTransactionData methods">
    /**
     * Retrieves the transaction data for the given tab and entity, loading the data immediately.
     * @param transactionParams The parameters for the requested data.
     *
     * @return List of {@link TransactionData}.
     * @throws ServiceException  On error.
     */
    @Override
    public List<TransactionData> getTransactionData( TransactionParams transactionParams )
        throws ServiceException
    {
        return getTransactionData(transactionParams, false);
    }
    
    /**
     * Retrieves the transaction data for the given tab and entity.
     *
     * @param transactionParams The parameters for the requested data.
     * @param lazyLoad true to only count the rows, false to load data immediately
     *
     * @return List of {@link TransactionData}.
     * @throws ServiceException  On error.
     */
    @Override
    public List<TransactionData> getTransactionData( TransactionParams transactionParams, boolean lazyLoad )
        throws ServiceException
    {
        GridTemplate grid = getSelectedGridTemplate(transactionParams.gridTemplateID);
        
        // An unknown grid template yields an empty list rather than an error.
        if (grid == null)
        {
            return Collections.emptyList();
        }

        String gridType = grid.getType();
        transactionParams.setHistoryDays(grid.getHistoryDays());
        transactionParams.setLookBackDays(grid.getLookBackDays());
        // Full loads always start in the look back window. addTimeWindowData then relies on this
        // to take its LOOKBACK branch.
        transactionParams.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
        
        //setup the MultiOrgIDs in params
        List<Long> userMultiOrgIDs = getTenantMultiOrgIDsByUser(
            _authorizationManager.getUserID(), transactionParams.orgNodeName);
        // The multi org ids must be set before the presence query and the data load, since both
        // pass them to the DAO.
        transactionParams.setUserMultiOrgIDs(userMultiOrgIDs);
        
        // Get activities for alert's tab & entity.
        List<TransactionActivityType> txnTypes = 
                getSelectedTransactionTypes(transactionParams, this.getTenantMultiOrgId(transactionParams.orgNodeName));

        // if there is none, or only the 'All' activity -> return nothing.
        if (ListUtil.isEmpty(txnTypes) ||
            (txnTypes.size() == 1 && txnTypes.get(0).isAllTransactionActivityType()) ) {
            return Collections.emptyList();
        }

        ExistingTransactionsIndicator txnsIndicator = 
                getExistingTransactionsIndicator(transactionParams, txnTypes);

        List<TransactionData> txnsData = new ArrayList<TransactionData>(txnTypes.size());
        TransactionData txnData;
        TransactionData allActivity = null;

        // addAlertIdParams runs before any data load, because the loads read alertID and
        // alertVersion from params. The presence query does not use them.
        addAlertIdParams(transactionParams);

        for (TransactionActivityType txnType : txnTypes) {
            txnData = new TransactionData(gridType, txnType);
            // Row counts come from the single presence query, even when the data itself is loaded
            // later.
            txnData.setRowCount(txnsIndicator.getRowCount(txnData.getAcronym()));
            txnData.setStartRow(transactionParams.startRow);
            txnData.setMaxRows(transactionParams.maxRows);

            if (txnData.isAllData()) {
                allActivity = txnData;
            }

            // With lazyLoad, or when an activity has no rows, only the count is kept and no data
            // is fetched.
            if ( !lazyLoad && (txnData.getRowCount() > 0) )
            {
                this.loadTransactionData(gridType, transactionParams, txnData);
            }
            txnsData.add(txnData) ;
        }

        // The 'All' entry is filled after the loop because its count is the sum of the other
        // activities' counts.
        if( allActivity != null ) {
            addAllData( allActivity, txnsData, transactionParams, lazyLoad );
        }
        
        //add look back/history time window data to the transaction data:
        if( "ANALYST".equalsIgnoreCase(gridType)) {
            addTimeWindowData(txnsData, transactionParams, txnTypes);
        }
        return txnsData;
    }
    
    /**
     * Adds time window data to transaction data held in txnsData list.
     * The look back and history row counts are set for each transaction activity, the
     * 'All' data receiving the totals over all activities.
     * 
     * The cutoff DateTime is also set for the transaction for each time window. A record
     * located before the look back cutoff date is a history record rather than a look back record.
     * 
     * @param txnsData - list of each transaction activity data previously obtained.
     * @param params The parameters for the requested data.
     * @param txnTypes The transaction activity types.
     * @throws ServiceException On error.
     */
    private void addTimeWindowData(List<TransactionData> txnsData, TransactionParams params, List<TransactionActivityType> txnTypes) 
            throws ServiceException
    {
        //need AllData transactionData object to put total of look back and history counts 
        TransactionData txnAllData = null;
        int allDataRowCount = 0;
        //Set the cutoff dates for each time window, counted back from the start of the current UTC day.
        DateTime lookBackCutoffDate = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays((int) params.lookBackDays);   
        DateTime historyCutoffDate = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays((int) (params.lookBackDays +  params.historyDays)); 
        
        // The window on params says which window the row counts already on txnsData belong to. The
        // counts for the other window come from a second presence query.
        if( params.transactionTimeWindow.equals(TransactionTimeWindow.LOOKBACK)) {
            
            //history counts are only queried when a history window is configured.
            ExistingTransactionsIndicator indicator = null;
            // With no history window configured, no second query is run and every history count,
            // including the 'All' total, stays 0.
            if( params.historyDays > 0 ) {
                // getExistingTransactionsIndicator reads the time window from params, so it is
                // switched to HISTORY only for this call and restored straight after. Later loads
                // and the caller still see LOOKBACK.
                params.setTransactionTimeWindow(TransactionTimeWindow.HISTORY);
                indicator = getExistingTransactionsIndicator( params, txnTypes);
                params.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
            }

            //now set counts in txnData for each standard (non-all) object and All data for look back:
            for(TransactionData txnData : txnsData) {
                if( txnData.isAllData() ) {
                    txnAllData = txnData;
                } else {
                    txnData.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
                    //rowCount in look back window
                    txnData.setLookBackRowCount(txnData.getRowCount());
                    // The loop runs only when the indicator exists, so a null indicator here means
                    // the history count is 0.
                    txnData.setHistoryRowCount(indicator != null ? indicator.getRowCount(txnData.getAcronym()) : 0);
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }
            if( txnAllData != null ) {
                if( indicator != null) {
                    for(TransactionActivityType txnType : txnTypes) {
                        // The 'All' history total is the sum of the indicator over every activity
                        // type passed in.
                        allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                    }
                }
                txnAllData.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
                txnAllData.setLookBackRowCount(txnAllData.getRowCount());
                txnAllData.setHistoryRowCount(allDataRowCount);
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        } else if( params.transactionTimeWindow.equals(TransactionTimeWindow.HISTORY)) {
            // This is the same swap in the other direction. The rows here are history rows, so the
            // look back counts need a presence query run under LOOKBACK, after which HISTORY is
            // restored.
            params.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator( params, txnTypes);
            params.setTransactionTimeWindow(TransactionTimeWindow.HISTORY);
            for(TransactionData txnData : txnsData) {
                if( txnData.isAllData() ) {
                    txnAllData = txnData;
                } else {
                    txnData.setTransactionTimeWindow(TransactionTimeWindow.HISTORY);
                    //rowCount in look back window
                    txnData.setLookBackRowCount(indicator.getRowCount(txnData.getAcronym()));
                    //rowCount in History window
                    txnData.setHistoryRowCount(txnData.getRowCount());
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }
            if( txnAllData != null ) {
                for(TransactionActivityType txnType : txnTypes) {
                    allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                }
                txnAllData.setTransactionTimeWindow(TransactionTimeWindow.HISTORY);
                txnAllData.setLookBackRowCount(allDataRowCount);
                txnAllData.setHistoryRowCount(txnAllData.getRowCount());
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        } else if( params.transactionTimeWindow.equals(TransactionTimeWindow.ALL)) {
            // For the ALL window the presence query is rerun under LOOKBACK to get the look back
            // share. The history share is whatever remains of the full count.
            params.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator( params, txnTypes);
            params.setTransactionTimeWindow(TransactionTimeWindow.ALL);
            for(TransactionData txnData : txnsData) {
                if( txnData.isAllData() ) {
                    txnAllData = txnData;
                } else {
                    txnData.setTransactionTimeWindow(TransactionTimeWindow.ALL);
                    txnData.setLookBackRowCount(indicator.getRowCount(txnData.getAcronym()));
                    // Example: 100 rows over the whole range with 40 inside the look back window
                    // leaves 60 history rows.
                    txnData.setHistoryRowCount(txnData.getRowCount() - txnData.getLookBackRowCount());
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }
            if( txnAllData != null) {
                for(TransactionActivityType txnType : txnTypes) {
                    allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                }
                txnAllData.setTransactionTimeWindow(TransactionTimeWindow.ALL);
                txnAllData.setLookBackRowCount(allDataRowCount);
                // The 'All' entry is split the same way: its full row count minus the look back
                // total summed over all activity types.
                txnAllData.setHistoryRowCount(txnAllData.getRowCount() - txnAllData.getLookBackRowCount());
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        }
    }
    
    /**
     * Sets the data for the "All" tab.  This is created by combining the activities
     * which have rows. If lazyLoad is false, the data is loaded immediately.
     * @param allData All data object
     * @param txnsData Each activity's data
     * @param transactionParams Information used to populate the data.
     * @param lazyLoad true to only count the rows, false to load data immediately
     * @throws ServiceException On error.
     */
    private void addAllData(TransactionData allData, List<TransactionData> txnsData, 
            TransactionParams transactionParams, boolean lazyLoad) 
        throws ServiceException
    {
        // calculate the row count
        int rowCount = 0;
        List<Map<String,Object>> activities = new ArrayList<Map<String,Object>>();
        for( TransactionData thisTxnData : txnsData )
        {
            // The 'All' entry itself and activities without rows are left out of both the combined
            // query and the total.
            if( (allData != thisTxnData) && (thisTxnData.getRowCount() > 0) ) {
                activities.add(createActivity(allData, thisTxnData, null));
                rowCount += thisTxnData.getRowCount();
            }
        }
        allData.setRowCount(rowCount);

        // load actual data if not lazyLoad
        if( !lazyLoad && (rowCount > 0))
        {
            this.loadAllTransactionData("ANALYST", transactionParams, allData, activities);
        }
    }
    
    /**
     * Loads the transaction data into the passed {@link TransactionData}.
     *
     * @param gridType The type of grid for which data is to be retrieved.
     * @param transactionParams Information used to populate the data.
     * @param txnData The TransactionData object into which the data will be set.
     *
     * @throws ServiceException On error.
     */
    private void loadTransactionData( 
        String gridType, 
        TransactionParams transactionParams, 
        TransactionData txnData)
        throws ServiceException
    // Loads data for a non-all tab
    {
        doLoadTransactionData( gridType, transactionParams, txnData, null );
    }

    /**
     * Loads the transaction data into the passed {@link TransactionData}.
     *
     * @param gridType The type of grid for which data is to be retrieved.
     * @param transactionParams Information used to populate the data.
     * @param txnData The TransactionData object into which the data will be set.
     * @param activities The activities combined in the 'All' tab.
     *
     * @throws ServiceException On error.
     */
    private void loadAllTransactionData( 
        String gridType, 
        TransactionParams transactionParams, 
        TransactionData txnData,
        List<Map<String,Object>> activities)
        throws ServiceException
    // Loads data for a 'All' tab; populates the data with the data appropriate for each 'All' field and indicates if valid or not.
    {
        doLoadTransactionData( gridType, transactionParams, txnData, activities );
    }

    /**
     * Loads the transaction data into the passed {@link TransactionData}.
     *
     * @param gridType The type of grid for which data is to be retrieved.
     * @param transactionParams Information used to populate the data.
     * @param txnData The TransactionData object into which the data will be set.
     * @param activities The activities combined in the 'All' tab; null for a single activity.
     *
     * @throws ServiceException On error.
     */
    private void doLoadTransactionData( 
        String gridType, 
        TransactionParams transactionParams, 
        TransactionData txnData,
        List<Map<String,Object>> activities)
        throws ServiceException
    {
        List<FieldDefinition> fields = txnData.getFieldDefinitions();

        List<SortColumn> nonFlexColumns = new ArrayList<SortColumn>();
        for( SortColumn col : transactionParams.getSortColumns() ) {
            if( col.isDefault() ) {
                nonFlexColumns.add(col);
            } else {
                // Valid columns are indexed starting at 1; therefore, decrement by 1.
                try {
                    int position = Integer.parseInt(col.getColumn());
                    // Sort positions arrive 1-based and shifted by the helper's offset. Example:
                    // with an offset of 1, column "3" maps to fields.get(1).
                    FieldDefinition field = fields.get(position - 1 - TransactionsHelperFunctions.getSortColumnOffest());
                    // Only columns whose field has no tenant org node id are sorted on, and they
                    // are passed to the query by field name. Columns on other fields are dropped
                    // from the sort.
                    if( field.getTenantOrgNodeId() == null ) {
                        col.setEncodedColumn(field.getName());
                        nonFlexColumns.add(col);
                    }
                }
                catch( Exception e )
                {
                    // not a column position, use the column as-is
                    nonFlexColumns.add(col);
                }
            }
        }
        if( nonFlexColumns.isEmpty() ) {
            // This guarantees the query always receives at least one sort column.
            nonFlexColumns.add(TransactionParams.getDefaultSortColumn());
        }

        // With no field definitions, nothing is queried and the data values on txnData are left
        // untouched.
        if( ListUtil.isNotEmpty(fields) )
        {
            // The entity type is the rule item type, not the transaction type.
            String entityTypeCode = transactionParams.entityType.getType();
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("entityID", transactionParams.entityID);
            params.put("entityType", entityTypeCode);
            params.put("userMultiOrgIDs", transactionParams.userMultiOrgIDs);
            params.put("txnType", txnData);
            params.put("activities", activities);
            params.put("fieldDefns", fields);
            params.put("userAlertTypes", _authorizationManager.getAlertTypes());
            params.put("sortColumns", nonFlexColumns);
            params.put("txnConstraint", transactionParams.transactionConstraint.toString());
            params.put("alertTransID", transactionParams.alertTransID);
            // The alert version is sent only together with an alert id. Both come from
            // addAlertIdParams, which must run before this load.
            if( transactionParams.alertID != null ) {
                params.put("alertID", transactionParams.alertID);
                params.put("alertVersion", transactionParams.alertVersion);
            }
            params.put("txnTimeWindow", transactionParams.transactionTimeWindow.toString());
            params.put("txnLookBackDays", transactionParams.lookBackDays);
            params.put("txnHistoryDays", transactionParams.historyDays);
            if( transactionParams.getHiddenFields() != null ) {
                params.put("hiddenFieldDefns", transactionParams.getHiddenFields());
            }

            String encodedEntityIDFieldName = SASFCM_CQF_ENTITY_VALUE+entityTypeCode;
            if (encodedEntityIDFieldName == null)
            {
                throw new ServiceException( new ResourceEntry(
                        "fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt",
                        new String[] { entityTypeCode }) );
            }

            params.put("encodedEntityIDFieldName", encodedEntityIDFieldName);

            // Loading an 'All' tab needs a different statement, because rows come from several
            // activities described by the activities list.
            String daoCommandName = txnData.isAllData() ?
                "getAllTransactionData" : "getTransactionData";

            List<Map<String, Object>> dataValues = this._tdrdao.retrieveList(daoCommandName, params);

            // Flex data is merged into rows that already exist, so an empty result skips the extra
            // query.
            if( !dataValues.isEmpty() ) {
                addFlexSegmentData(dataValues, txnData, activities);
            }

            txnData.setDataValues(dataValues);
        }
    }

    /**
     * Add additional data retrieved from "flex" segments (V, I and O segments) not available from the standard view.
     * These are only retrieved when fields of such segments are requested.
     * @param dataValues The rows of transaction data to add the flex data to.
     * @param txnData The transaction data.
     * @param activities Required for "All" data
     */
    private void addFlexSegmentData(List<Map<String,Object>> dataValues,
            TransactionData txnData, List<Map<String,Object>> activities) {

        //create a list of all segment acronyms and fields that we need to get data for
        // create a second list that defines the minimum build per segment
        // merge values in from getFlexSegmentData query into the matching rows of dataValues.
        List<FieldDefinition> fields = txnData.getFieldDefinitions();
        Map<String,List<FieldDefinition>> xxSegFields = new HashMap<String,List<FieldDefinition>>();
        Map<String,Integer> vxxSegMinBuilds = new HashMap<String,Integer>();
        Map<String,Integer> oxxSegMinBuilds = new HashMap<String,Integer>();
        Map<String,Integer> ixxSegMinBuilds = new HashMap<String,Integer>();
        String segName;
        for( FieldDefinition fd : fields ) {
            segName = fd.getSegmentAcronym();
            if( segName.startsWith("I") ) {
                addToSegmentLists(fd,xxSegFields,ixxSegMinBuilds);
            } else if( segName.startsWith("O") ) {
                addToSegmentLists(fd,xxSegFields,oxxSegMinBuilds);
            } else if( segName.startsWith("V") ) {
                addToSegmentLists(fd,xxSegFields,vxxSegMinBuilds);
            }
        }

        // If no requested field lives in a flex segment, no flex query is made.
        if( ixxSegMinBuilds.isEmpty() && oxxSegMinBuilds.isEmpty() && vxxSegMinBuilds.isEmpty() ) {
            return;
        }
        //create a map where tran id is the key and map of transaction as the value
        //and a list of the unique keys (tran id and timestamp) of the transactions
        List<TransactionUniqueKey> tranKeys = new ArrayList<TransactionUniqueKey>(dataValues.size());
        // Rows are indexed by transaction id so flex rows can be merged back. If two rows share an
        // id, only the later one receives flex values.
        Map<String,Map<String,Object>> tranMaps = new HashMap<String,Map<String,Object>>();
        Date rqoDatetime;
        // The timestamp is sent with the id because the two together form the unique key the flex
        // query matches on.
        for(Map row : dataValues ) {
            tranMaps.put(row.get("TRANSACTION_ID").toString(),row);
            rqoDatetime = (Date)row.get("TRANSACTION_TIMESTAMP");
            tranKeys.add(new TransactionUniqueKey()
                .setCmxTranId(row.get("TRANSACTION_ID").toString())
                .setRqoProcUtcDateTime(rqoDatetime)
                );
        }

        Map<String, Object> flexParams = new HashMap<String, Object>();
        flexParams.put("txnType", txnData);
        flexParams.put("activities", activities);
        flexParams.put("tranKeys", tranKeys);
        // Only segment families that have requested fields are added. The query sees each segment
        // with the lowest build id needed for it.
        if(!vxxSegMinBuilds.isEmpty() ){
            flexParams.put("vxxSegs", vxxSegMinBuilds.entrySet() );
        }
        if(!oxxSegMinBuilds.isEmpty() ){
            flexParams.put("oxxSegs", oxxSegMinBuilds.entrySet() );
        }
        if(!ixxSegMinBuilds.isEmpty() ){
            flexParams.put("ixxSegs", ixxSegMinBuilds.entrySet() );
        }

        String daoFlexCommandName = txnData.isAllData() ?
            "getAllFlexSegmentData" : "getFlexSegmentData";
        List<Map> flexDataValues = this._tdrdao.getAll(daoFlexCommandName, flexParams, Map.class);

        Map<String,Object> dataValue;
        List<FieldDefinition> xxFields;

        for(Map<String,Object> row : flexDataValues ) {
            // Flex rows for an unknown transaction, or for a segment with no requested fields, are
            // skipped.
            dataValue = tranMaps.get(row.get("TRANSACTION_ID").toString());
            xxFields = xxSegFields.get(row.get("SEG_ACRONYM").toString());
            if(dataValue != null && xxFields != null) populateFlexData(row, xxFields, dataValue);
        }

    }

    /**
     * Collects the field under its segment acronym and keeps the lowest begin build id per
     * segment. Example: fields beginning at builds 5 and 3 leave 3.
     */
    private void addToSegmentLists(FieldDefinition fd,
            Map<String,List<FieldDefinition>> xxSegFields,
            Map<String,Integer> xxSegMinBuilds) {
        List<FieldDefinition> xxFields = xxSegFields.get(fd.getSegmentAcronym());
        if( xxFields == null ) {
            xxFields = new ArrayList<FieldDefinition>();
            xxSegFields.put(fd.getSegmentAcronym(), xxFields);
        }
        xxFields.add(fd);

        Integer minBuildId = xxSegMinBuilds.get(fd.getSegmentAcronym());
        if( minBuildId == null || minBuildId> fd.getBeginBuildId() ) {
            xxSegMinBuilds.put(fd.getSegmentAcronym(), fd.getBeginBuildId());
        }
    }

    /**
     * Decodes the requested fields out of one raw segment and puts each value into the data row
     * under the field's unique name in upper case.
     */
    private void populateFlexData(Map<String,Object> row,
            List<FieldDefinition> xxFields, Map<String,Object> dataValue) {
        //add the parsed segment fields to the data row, keyed by the
        //uppercase unique field name
        byte[] segData = (byte[])row.get("SEG_DATA");
        Integer segBuildId = (Integer)row.get("SEG_BUILD_NUM");
        String encoding = (String)row.get("ENCODING");
        // A segment row without a build number or data adds nothing to the transaction row.
        if( segBuildId == null || segData == null ) {
            return;
        }
        // Field starting positions are counted across the whole signature, so the length of the
        // segment type for this family is subtracted. Example: a field starting at 120 with an
        // offset of 100 is read from byte 20 of the segment data.
        Integer offset = getFlexSegmentOffsets().get(row.get("SEG_ACRONYM").toString().charAt(0));
        for(FieldDefinition fd : xxFields) {
            // A field is parsed only if it exists in the build of this particular segment row.
            if( fd.isInBuild(segBuildId) ) {
                try{
                    //TODO: have to check transaction date in regards to fields effective dates
                    //>Fields Effective Dates: Fields can be active for only periods of time within a segment build,
                    //>which may have bearing on if an alternative X01 Field is used or not.

                    dataValue.put(fd.getUniqueName().toUpperCase(),
                        /*(Signature data offset) - (segment data offset) = start position in segment data array */
                        SignatureParser.parseType(fd.getDataType(), segData,
                                fd.getFieldStartingPostion() - offset,fd.getFieldLength(),encoding));
                } catch( Exception e ) {
                    // A field that fails to parse is logged and left out of the row, and the
                    // remaining fields are still parsed.
                    log.error(String.format("Variable parse error: field=%s, tranId=%s, segment=%s",
                            fd.getName(),row.get("TRANSACTION_ID").toString(),row.get("SEG_ACRONYM").toString()));
                }
            }
        }
    }

    /**
     * Determine the transaction existence matrix.
     *
     * @param txnParams The parameters from which to extract information.
     * @param selectedTransactionTypes The transactions to consider.
     *
     * @return TransactionsExistIndicators.
     * @throws ServiceException On error.
     */
    private ExistingTransactionsIndicator getExistingTransactionsIndicator(
            TransactionParams txnParams,
            List<TransactionActivityType> selectedTransactionTypes )
            throws ServiceException
    {
        // The entity type is the rule item type, not the transaction type.
        String entityTypeCode = txnParams.entityType.getType();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityID", txnParams.entityID);
        params.put("entityType", entityTypeCode);
        params.put("userMultiOrgIDs", txnParams.userMultiOrgIDs);
        params.put("txnTypes", selectedTransactionTypes);
        params.put("alertTransID", txnParams.alertTransID);
        params.put("txnConstraint", txnParams.transactionConstraint);
        params.put("txnTimeWindow", txnParams.transactionTimeWindow.toString());
        params.put("txnLookBackDays", txnParams.lookBackDays);
        params.put("txnHistoryDays", txnParams.historyDays);

        String encodedEntityIDFieldName = SASFCM_CQF_ENTITY_VALUE+entityTypeCode;
        if (encodedEntityIDFieldName == null)
        {
            throw new ServiceException( new ResourceEntry(
                    "fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt",
                    new String[] { entityTypeCode }) );
        }

        params.put("encodedEntityIDFieldName", encodedEntityIDFieldName);

        return this._tdrdao.get("getTransactionPresenceMatrix",params,ExistingTransactionsIndicator.class);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="loadTransactionActivityData methods">
    /**
     * Retrieves the transaction data for the given tab, activity(for tab) and entity.
     *
     * <p>This method is the same as {@link #getTransactionData} except that it
     * only builds data for one activity or single activity of all.</p>
     *
     * @param params The parameters for the requested data.
     *
     * @return {@link TransactionData} for the tab.
     * @throws ServiceException  On error.
     */
    @Override
    public TransactionData getTransactionActivityData( TransactionParams params )
            throws ServiceException
    {
        return getTransactionActivityData(params, null);
    }
    
    /**
     * Retrieves the transaction data for the given tab, activity(for tab) and entity.
     *
     * <p>This method is the same as {@link #getTransactionData} except that it
     * only builds data for one activity or single activity of all.</p>
     *
     * @param params The parameters for the requested data.
     * @param analystLists The entity analyst lists.
     *
     * @return {@link TransactionData} for the tab.
     * @throws ServiceException  On error.
     */
    @Override
    public TransactionData getTransactionActivityData( TransactionParams params, List<AnalystList> analystLists )
            throws ServiceException
    {
        GridTemplate grid = getSelectedGridTemplate(params.gridTemplateID);
        // An unknown grid template yields an empty TransactionData rather than an error.
        if ( grid == null )
        {
            // gracefully deal with empty grid
            return new TransactionData();
        }

        String gridType = grid.getType();
        params.setHistoryDays(grid.getHistoryDays());
        params.setLookBackDays(grid.getLookBackDays());
        
        //setup the MultiOrgIDs in params
        List<Long> userMultiOrgIDs = getTenantMultiOrgIDsByUser(
            _authorizationManager.getUserID(), params.orgNodeName);
        params.setUserMultiOrgIDs(userMultiOrgIDs);
        
        TransactionData txnData = null;
        addAlertIdParams(params);

        List<TransactionActivityType> txnTypes = null;

        // Create the data object for the single activity or all if all needed.
        if( params.activityAcronym.equals("ALL") )
        {
            txnTypes = getSelectedTransactionTypes(params, this.getTenantMultiOrgId(params.orgNodeName));
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator( params, txnTypes );

            // First, find the "All" activity.
            TransactionActivityType allActivityType = null;
            for( TransactionActivityType activityType : txnTypes ) {
                if( activityType.getAcronym().equals("ALL") ) {
                    allActivityType = activityType;
                    txnData = new TransactionData(gridType, activityType);
                    break;
                }
            }
            // Without an 'All' activity on the grid, an empty TransactionData is returned.
            if( txnData == null ) {
                return new TransactionData();
            }
            // This runs before the activities are built because it may set hidden fields on
            // params, which createActivity reads just below.
            addAnalystListsOnGridActivity(analystLists, params, allActivityType, txnData);
            
            int rowCount = 0;
            List<Map<String,Object>> activities = new ArrayList<Map<String,Object>>();
            for( TransactionActivityType activityType : txnTypes )
            {
                // Here the activities to combine are chosen by the presence indicator, not by
                // counts stored on TransactionData objects as in addAllData.
                if( !activityType.getAcronym().equals("ALL") && (indicator.exists(activityType.getAcronym())) )
                {
                    activities.add(createActivity(txnData, new TransactionData(gridType, activityType), params.getHiddenFields()));
                    rowCount += indicator.getRowCount(activityType.getAcronym());
                }
            }
            txnData.setRowCount(rowCount);
            // Unlike getTransactionData, max rows is not set on this path; only the start row is.
            txnData.setStartRow(params.startRow);

            if( rowCount > 0)
            {
                this.loadAllTransactionData(
                        gridType,
                        params, txnData, activities );
            }            
        } else {
            TransactionActivityType activityType = getSelectedTransactionType(params, this.getTenantMultiOrgId(params.orgNodeName));
            if( activityType == null ) {
                return new TransactionData();
            }
            txnTypes = Arrays.asList(new TransactionActivityType[] { activityType });

            ExistingTransactionsIndicator indicator =
                    getExistingTransactionsIndicator( params, txnTypes);

            txnData = new TransactionData(gridType, activityType);
            txnData.setRowCount(indicator.getRowCount(activityType.getAcronym()));
            txnData.setStartRow(params.startRow);

            if( txnData.getRowCount() > 0)
            {
                // Analyst lists are attached only when there are rows. This must happen before the
                // load so any hidden fields reach the query.
                addAnalystListsOnGridActivity(analystLists, params, activityType, txnData);
                this.loadTransactionData( gridType, params, txnData);
            }
        }

        //add look back/history time window data to the transaction data:
        if( "ANALYST".equalsIgnoreCase(gridType)) {
            // The window on params is not reset on this path, so the branch taken in
            // addTimeWindowData follows whatever window the caller asked for.
            addTimeWindowData(Arrays.asList(new TransactionData[]{ txnData }), params, txnTypes);
        }

        return txnData;
    }

    /**
     * Describes one activity for the 'All' query. Every 'All' field, and every hidden field, is
     * paired with "true" or "false" for whether this activity supports it.
     */
    private Map<String,Object> createActivity( TransactionData allTabData, TransactionData activityTypeData, List<FieldDefinition> hiddenFields ) {
        Map<String,Object> activity = new HashMap<String,Object>();
        activity.put("txnType", activityTypeData);

        List<Map<String,Object>> fieldDefns = new ArrayList<Map<String,Object>>();
        activity.put("fieldDefns", fieldDefns);

        for( FieldDefinition allTypeField : allTabData.getFieldDefinitions() ) {
            Map<String,Object> field = new HashMap<String,Object>();
            field.put("fieldDefn", allTypeField);
            // The support flag is stored as text, not as a Boolean.
            field.put("fieldSupported", String.valueOf(activityTypeData.isAllTabFieldSupported(allTypeField.getName())));
            fieldDefns.add(field);
        }

        if( (hiddenFields != null) && !hiddenFields.isEmpty() ) {
            List<Map<String,Object>> hiddenFieldDefns = new ArrayList<Map<String,Object>>();
            activity.put("hiddenFieldDefns", hiddenFieldDefns);

            for( FieldDefinition allTypeField : hiddenFields ) {
                Map<String,Object> field = new HashMap<String,Object>();
                field.put("fieldDefn", allTypeField);
                field.put("fieldSupported", String.valueOf(activityTypeData.isAllTabFieldSupported(allTypeField.getName())));
                hiddenFieldDefns.add(field);
            }
        }

        return activity;
    }

    /**
     * Alert id and version are set only when exactly one alert row matches the entity. Zero or
     * several matches leave params unchanged.
     */
    private void addAlertIdParams(TransactionParams txnParams) {
        try {
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("entityID", txnParams.entityID);
            params.put("entityType", txnParams.entityType.getType());
            params.put("multiOrgName", txnParams.orgNodeName);
            List<Map<String,Object>> list = _dao.retrieveList("getAlertIdInfoForEntity", params);
            if( list.size() == 1 ) {
                Map<String,Object> map = list.get(0);
                // Reading through Number accepts whatever numeric type the DAO returns for these
                // columns.
                txnParams.alertID = ((Number)map.get("ID")).longValue();
                txnParams.alertVersion = ((Number)map.get("VERSION")).intValue();
            }
        } catch(Exception e) {
            log.error(e);
        }
    }
    
    /**
     * This methods returns list of tenantMultiOrgID by user.
     * @param userid associated user id
     * @param multiOrgName the multi org name
     * @return List of tenant_multi_org_id.
     */    
    private List<Long> getTenantMultiOrgIDsByUser(Long userid, String multiOrgName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", userid);
        params.put("multiOrgName", multiOrgName);
        return this._dao.getAll("getTenantMultiOrgIDsByUser",params,Long.class);
    }
    
    /**
     * This methods gets tenant multi org id by org node name.
     * @param multiOrgName the multi org name
     * @return tenant_multi_org_id.
     */    
    private Long getTenantMultiOrgId(String multiOrgName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("multiOrgName", multiOrgName);
        return (Long)this._dao.get("getTenantMultiOrgId",params,Long.class);
    }
    // </editor-fold>

    /*
     * Retrieve the rule firing data for a transaction and verify the user may view it.
     */
    @Override
    public Map<String,Object> getTransactionRuleFiringData( Long tranID, String tranTableName, String entityType)
            throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("entityType", entityType);
        params.put("tranTableName", tranTableName);
        params.put("tranID", tranID);

        Map<String,Object> result = (Map<String,Object>)this._tdrdao.get("getTransactionRuleFiringData",params,Map.class);
        // The result is returned only after the caller's multi org access to it has been checked.
        verifyUserMultiOrgAuthorization(result, tranID, tranTableName);

        return result;
    }

    @Override
    public Map<String,Object> getTransactionReclassfyAlertData( Long tranID, String tranTableName, String entityFieldName,
            String parentFieldName, String contactFieldName)
            throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("tranID", tranID);
        params.put("tranTableName", tranTableName);
        params.put("entityFieldName", entityFieldName);
        params.put("parentFieldName", parentFieldName);
        params.put("contactFieldName", contactFieldName);
                
        Map<String,Object> result = (Map<String,Object>)this._tdrdao.get("getTransactionReclassfyAlertData",params,Map.class);

        // The same multi org check applies as for rule firing data; an unauthorized caller gets an
        // exception instead of data.
        verifyUserMultiOrgAuthorization(result, tranID, tranTableName);
        return result;
    }

    /**
     * Gets the transaction table name for the given txn name string.
     *
     * @param name The name string of transaction.
     *
     * @return The table name, null if not found.
     */
    @Override
    public String getTransactionTableName( String name )
    {
        TransactionType txnType = this.getTableModel().getTransactionTypeModel().getByKey(name);
        // An unknown acronym is logged, and the caller receives null.
        if (txnType == null) {
            log.error("Metadata ERROR: No transaction table name for ACRONYM "+name);
            return null;
        }
        return txnType.getDbTableName();
    }

    
    /**
     * Perform analyst marking for the alert's initiating transaction performed by the authenticated user.
     * @param alertID Alert for which transaction to perform marking.
     * @param fraudMarking Marking result, true for fraudulent.
     * @exception ServiceException If error caught by the service.
     */
    
    @Override
    public void saveAnalystMarking( Long alertID, Boolean fraudMarking )
            throws ServiceException
    {
        try
        {
            Map<String,Object> params = new HashMap<String,Object>();                     
            params.put("alertID", alertID);

            List<Map<String,Object>> list = this._dao.retrieveList("getAlertInitTranInfo", params);
            // Marking is done only when exactly one initiating transaction is found. Otherwise
            // nothing is written.
            if (list.size() != 1) // alert has no initating transaction
            {
                log.debug("Alert has no init transaction: alert ID=" + alertID);
                return;
            }

            // update the init transaction's analyst marking
            params = list.get(0);

            // An unknown acronym yields a null table name, which is passed on to the update as is.
            String tranTableName = getTransactionTableName(
                (String)params.get("acronymName"));
            params.put("tranTableName", tranTableName);
            params.put("fraudMarking", fraudMarking);
            params.put("username", this._authorizationManager.getUsername());

            this._tdrdao.update("saveAnalystMarking", params);
            log.debug("Saved analyst marking for init transaction of alert ID=" + alertID);
        }
        catch (NoRecordsUpdatedException e)
        {
            log.debug("Save analyst marking by alert ID: 0 records affected.");
        }
        catch (DataAccessRuntimeException e)
        {
            log.error("Failed to save analyst marking: alert ID=" + alertID + ", fraud marking=" +
                fraudMarking, e);
            throw new ServiceException(new ResourceEntry(
                "fcm.transactionService.analystMarking.notSaved.txt"), e);
        }
    }
    
    /**
     * Perform analyst marking for the transaction performed by the authenticated user.
     * @param tranID Transaction ID.
     * @param tranTableName Tranaction table name.
     * @param entityType Entity type.
     * @param fraudMarking Marking result, true for fraudulent.
     * @param alertID Alert ID.
     * @param alertVersion Alert version.
     * @param tranProcTime Transaction processing time; optional.
     * @exception ServiceException If error caught by the service.
     */
    @Override
    public void saveAnalystMarking( Long tranID, String tranTableName, String entityType,
        boolean fraudMarking, long alertID, int alertVersion, Date tranProcTime )
            throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("tranID", tranID);
        params.put("tranTableName", tranTableName);
        params.put("entityType", entityType);
        params.put("fraudMarking", fraudMarking);
        params.put("alertID", alertID);
        params.put("alertVersion", alertVersion);
        if( tranProcTime != null ) {
            params.put("tranProcTime", tranProcTime);
        }

        // Next, get the authenticated user.
        params.put("username", this._authorizationManager.getUsername());

        try
        {
            this._tdrdao.update("saveAnalystMarking", params);
            log.debug("Saved analyst marking for tran ID=" + tranID);
        }
        catch (NoRecordsUpdatedException e)
        {
            log.debug("Save analyst marking by tran ID: 0 records affected.");
        }
        catch (DataAccessRuntimeException e)
        {
            log.error("Failed to save analyst marking: tran ID=" + tranID + ", alert ID=" +
                alertID + ", fraud marking=" + fraudMarking, e);
            throw new ServiceException(new ResourceEntry(
                "fcm.transactionService.analystMarking.notSaved.txt"), e);
        }
    }

    /**
     * Performs analyst marking for one or more transactions performed by the authenticated user.
     * @param trans Transaction information to mark.
     * @exception ServiceException If error caught by the service.
     */
    
    @Override
    public void saveAnalystMarkings( List<TransactionMarkingParams> trans )
            throws ServiceException
    {
        // Null or empty input returns without touching the database. This also lets the error log
        // below read the first element.
        if (trans == null || trans.size() == 0) {
            return;
        }

        try
        {
            // update marked transaction records
            int rc = this._tdrdao.updateMultiple(
                "saveAnalystMarking",
                trans); // send array of same params as used for single
            log.debug("Save " + trans.size() + " analyst markings: " + rc +
                " records affected.");
        }
        catch (NoRecordsUpdatedException e)
        {
            log.debug("Save multiple analyst markings: 0 records affected.");
        }
        catch (DataAccessRuntimeException e)
        {
            log.error("Failed to save multiple analyst markings: # trans=" + trans.size() +
                ", alert ID=" + trans.get(0).getAlertID(), e);
            throw new ServiceException(new ResourceEntry(
                "fcm.transactionService.analystMarking.notSaved.txt"), e);
        }
    }

    /**
     * Verifies the authorized user has permission to view the transaction data.
     * @param result Transaction data retrieved.
     * @param tranID Transaction ID.
     * @param tranTableName Transaction table name.
     * @exception ServiceException If the user is not authorized for the transaction's multi org.
     */
    private void verifyUserMultiOrgAuthorization(Map<String,Object> result, Long tranID, String tranTableName)
            throws ServiceException
    {
        // An empty or missing result has nothing to protect and is returned as is.
        if (result == null || result.isEmpty())
        {
            return;
        }

        Long multiOrgId = (Long)result.get("SMH_MULTI_ORG_ID");

        // check if user is authorized to access the transaction's data
        if (multiOrgId != null &&
            !this._authorizationManager.isAuthorizedForMultiOrg(multiOrgId.intValue()))
        {
            log.error("Unauthorized retrieval of transaction data by user, username=" +
                    this._authorizationManager.getUsername() + ", multi_org_id=" +
                    multiOrgId + ", tran_id=" + tranID + ", table=" + tranTableName);
            throw new ServiceException(new ResourceEntry(
                "fcm.exp.transactionServiceImpl.illegalAccessOfTransaction.txt"));
        }
    }

    
    /**
     * Gets a list of alert types supported by the give transaction.
     * @param txnAcronym The transaction acronym.
     * @return The list of alert type strings.
     * @throws ServiceException On error.
     */
    @Override
    public List<String> getSupportedAlertTypes( String txnAcronym )
            throws ServiceException
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("acronym", txnAcronym);
        
        List<String> result = this._dao.getAll("getSupportedAlertTypes", params, String.class);
        return result;
    }
    
    /**
     * Returns a list of live analysts list.
     * @param strategyID The strategy id.
     * @param tenantMultiOrgId The tenant multi org id.
     * @return The list of live analysts list.
     * @throws ServiceException On error.
     */
    @Override
    public List<AnalystList> getLiveAnalystLists( Long strategyID, Integer tenantMultiOrgId )
            throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("strategyID", strategyID);
        params.put("tenantMultiOrgId", tenantMultiOrgId);
        
        return this._dao.getAll("getLiveAnalystLists", params, AnalystList.class);
    }
    
    /**
     * Returns a list of analyst list data collection on the grid. The fields lists on a grid 
     * can be composite.
     * 
     * @param analystLists the analyst lists.
     * @param gridTemplateID the grid template id.
     * @param activityType the activity to filter on; optional.
     * @return The list of analyst lists supported by the grid template id.
     * @throws ServiceException On error.
     */
    private List<AnalystList> getAnalystListsOnGrid (
        List<AnalystList> analystLists, Long gridTemplateID,
        TransactionActivityType activityType ) throws ServiceException
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("analystLists", analystLists);
        map.put("gridTemplateID", gridTemplateID);
        if (activityType != null)
        {
            map.put("activityType", activityType);
        }
        List<AnalystList> analystListsInUse = _dao.getAll("getAnalystListsOnGrid", 
                map, AnalystList.class);
        return analystListsInUse;
    }
    
    /**
     * Adds analyst list data to the transaction data.
     *
     * @param analystLists The analyst lists.
     * @param params the transaction parameters
     * @param activityType the transaction activity
     * @param txnData the transaction data
     * @throws ServiceException On error.
     */
    private void addAnalystListsOnGridActivity( List<AnalystList> analystLists, 
        TransactionParams params,
        TransactionActivityType activityType, 
        TransactionData txnData ) throws ServiceException
    {    
        if (analystLists != null && !analystLists.isEmpty() )
        {
            List<AnalystList> analystListsOnGrid = getAnalystListsOnGrid(analystLists, 
                    params.gridTemplateID, activityType);

            if (analystListsOnGrid != null && !analystListsOnGrid.isEmpty() )
            {
                if( log.isDebugEnabled())
                {
                    log.debug(String.format(
                            "Found %d of analyst lists on activity %s.",
                            analystListsOnGrid.size(), activityType.getAcronym()));
                }
                
                // filter out for composite lists hidden field
                List<FieldDefinition> hiddenFields = new ArrayList<FieldDefinition>();
                List<Long> hiddenFieldIDs = new ArrayList<Long>();
                Map<Long, AnalystList> map = new HashMap<Long, AnalystList>();
                for (AnalystList al : analystListsOnGrid)
                {
                    // Lists are keyed by their key field id, so a later list with the same key
                    // field replaces an earlier one.
                    map.put(al.getKeyFieldId(), al);
                    
                    // look for composite field list
                    if (al.getFields().size() > 1)
                    {
                        for (AnalystListField alfd : al.getFields())
                        {
                            FieldDefinition fd = alfd.getFieldDef();
                            if (!fd.isSelected() && 
                                !hiddenFieldIDs.contains(fd.getId()) )
                            {
                                hiddenFieldIDs.add(fd.getId());
                                hiddenFields.add(fd);
                                if( log.isDebugEnabled())
                                {
                                    log.debug(String.format(
                                            "Added hidden field %s from analyst list %s on activity %s.",
                                            fd.getName(), al.getName(), activityType.getAcronym()));
                                }
                            }
                        }
                    }
                }

                // add the hidden field if found
                if (!hiddenFields.isEmpty())
                {
                    // Hidden fields are set on params only when some were found, so an earlier
                    // value on params is otherwise kept.
                    params.setHiddenFields(hiddenFields);
                }

                txnData.setAnalystLists(map);
            }
        }
    }

    /**
     * Returns the entity values associated with the transaction.
     *
     * @param tranID the transaction id
     * @param tranTableName the transaction table name
     * @param entityTypes the entity types to examine for values
     * @return The entity values on the transaction.
     */
    @Override
    public Map<String,Object> getEntityValuesOnTransaction( Long tranID, String tranTableName,
        List<EntityType> entityTypes )
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tranID", tranID);
        params.put("tranTableName", tranTableName);
        params.put("entityTypes", entityTypes);

        return (Map<String, Object>)_tdrdao.get(
            "getEntityValuesOnTransaction", params, TypeLiteral.MAP_SO.refClass() );
    }
    
    // </editor-fold>   
}
