/*
 * Enriches each processed transaction map with segment-version, alert and rule-audit columns,
 * collects the maps into batches, and hands full batches to pooled TransactionWriter instances for
 * writing. The constructor reads the batch size and writer count from properties, builds writers
 * that hold connections to the "sor" data source and the optional "rh" data source, and caches two
 * segment-id versions from metadata. processTransaction fills the columns, adds the item to the
 * current batch under the object lock, and then sends the batch once it is full; updateBatch(true)
 * sends any partial batch. Writers wait in a blocking queue, so sending a batch blocks until a
 * writer is free, and releaseWriters drains and closes the queued writers.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.service.TxService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.startup.ThreadPool;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.metadata.AlertType;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class TransactionProcessor implements Constants {
    
    protected static final Logger log = LogManager.getLogger(TransactionProcessor.class, LogManager.LogComponent.MESSAGEPROC);

    protected TxService _txService;

    protected AlertService _alertService;

    protected MetadataService _metadataService;

    protected PropertyHelper _propHelper;

    protected Map<String, Object> _transaction;

    protected ErrorHandler _errorHandler;

    protected ResoureQueue _resourceQueue;

    protected MessageStats _agsPerf;

    /**
     * Number of transactions that triggers a non-flush send, taken from ags_tran_batch_size; it
     * falls back to 10 when the property is blank, non-numeric, zero or negative.
     */
    protected int _batchSize;

    /**
     * Configured total writer count from ags_number_of_tran_writers, with the same fallback rules
     * and a default of 25; _getWriterCount divides it across processor threads.
     */
    protected int _tranWriters;

    /**
     * Runs writers asynchronously; when it is null, updateBatch writes the batch on the calling
     * thread through writeBatch instead.
     */
    protected ThreadPoolExecutor _tranWriterPool;

    protected String _processorName;

    protected Server _server;

    /**
     * Segment-id versions read once from metadata in the constructor and stamped into every
     * transaction by _updateCQF and _updateCMX.
     */
    protected String cqfSegIdVersion;

    protected String cmxSegIdVersion;

    /**
     * Both fields are null between batches: addToBatch sets them on the first add, and they are
     * cleared once the batch is handed to a writer.
     */
    protected Date _batchCreateTime;

    protected List<TransactionProcData> _batchData;
    
    @Override
    public String toString() {
        String TAB = "    ";
        String retValue = "";
        retValue = "TransactionProcessor ( " + super.toString() + TAB + "_txService = " + this._txService + TAB + "_alertService = " + this._alertService + TAB + "_metadataService = " + this._metadataService + TAB + "_propHelper = " + this._propHelper + TAB + "_transaction = " + this._transaction + TAB + "_errorHandler = " + this._errorHandler + TAB + "_resourceQueue = " + this._resourceQueue + TAB + "_agsPerf = " + this._agsPerf + TAB + "_batchSize = " + this._batchSize + TAB + "_tranWriters = " + this._tranWriters + TAB + "_tranWriterPool = " + this._tranWriterPool + TAB + "_processorName = " + this._processorName + TAB + "_server = " + this._server + TAB + "cqfSegIdVersion = " + this.cqfSegIdVersion + TAB + "cmxSegIdVersion = " + this.cmxSegIdVersion + TAB + "_batchCreateTime = " + this._batchCreateTime + TAB
                + "_batchData = " + this._batchData + TAB + " )";

        return retValue;
    }
    
    /**
     * Holds idle writers in an unbounded LinkedBlockingQueue. getWriter blocks until a writer is
     * present, so the number of writers created caps how many batches can be handed off before one
     * comes back; put does not wait for space because the queue has no capacity limit.
     */
    public static class ResoureQueue {
        BlockingQueue<TransactionWriter> tranWriterQueue = new LinkedBlockingQueue<TransactionWriter>();
        
        public TransactionWriter getWriter() throws InterruptedException {
            TransactionWriter writer = null;
            writer = tranWriterQueue.take();
            return writer;
        }
        
        public void releaseWriter(TransactionWriter writer) throws InterruptedException {
            tranWriterQueue.put(writer);
        }
        
        public void addWriter(TransactionWriter writer) throws InterruptedException {
            tranWriterQueue.put(writer);
        }
    }

    /**
     * Reuses the stats object, processor name and server of the given message processor.
     */
    public TransactionProcessor(MessageProcessor messageProc) throws InterruptedException, ServiceException {
        this(messageProc._agsPerf, messageProc._processorName, messageProc._server);
    }

    public TransactionProcessor(MessageStats agsPerf, String procName, Server server) throws InterruptedException, ServiceException {
        _errorHandler = ErrorHandler.getInstance();
        _agsPerf = agsPerf;
        _processorName = procName;
        _server = server;

        _txService = ServiceFactory.getInstance().getAGSTxService();
        _alertService = ServiceFactory.getInstance().getAlertService();
        _metadataService = ServiceFactory.getInstance().getMetadataService();
        _propHelper = ServiceFactory.getInstance().getPropertyHelper();

        String batchSizeStr = _propHelper.getProperty("ags_tran_batch_size");
        if (!StringUtil.isEmptyIgnoreSpace(batchSizeStr)) {
            try {
                _batchSize = Integer.parseInt(batchSizeStr);
                if (_batchSize <= 0) {
                    _batchSize = 10;
                }
            } catch (Exception e) {
                log.warn("ags_tran_batch_size property has non-numeric value, using default value 10 instead.");
                _batchSize = 10;
            }
        } else {
            _batchSize = 10;
        }

        // The resource queue must exist before createTransactionWriters runs, because every new
        // writer is added to it.
        _tranWriterPool = ThreadPool.getInstance().getMessageWriterPool();
        _resourceQueue = new ResoureQueue();
        createTransactionWriters(_getWriterCount());

        FieldDefinition cqfSegIdField = _metadataService.getFieldForName("cqf_seg_id_version");
        cqfSegIdVersion = cqfSegIdField.getSegIdVersion();
        FieldDefinition cmxSegIdField = _metadataService.getFieldForName("cmx_seg_id_version");
        cmxSegIdVersion = cmxSegIdField.getSegIdVersion();
    }

    /**
     * Splits the configured writer total across the message and SAF processor threads, using
     * integer division plus one so each processor gets at least one writer. Example: 25 writers, 4
     * message threads and 1 SAF thread give 25 / 5 + 1 = 6 writers.
     */
    private int _getWriterCount() {
        int msgProcSize = ThreadPool.getInstance().getMessageProcessorPool().getMaximumPoolSize();
        int safProcSize = ThreadPool.getInstance().getSafProcessorPool().getMaximumPoolSize();

        String tranWritersStr = _propHelper.getProperty("ags_number_of_tran_writers");
        if (!StringUtil.isEmptyIgnoreSpace(tranWritersStr)) {
            try {
                _tranWriters = Integer.parseInt(tranWritersStr);
                if (_tranWriters <= 0) {
                    _tranWriters = 25;
                }
            } catch (Exception e) {
                log.warn("ags_number_of_tran_writers property has non-numeric value, using default value 25 instead.");
                _tranWriters = 25;
            }
        } else {
            _tranWriters = 25;
        }

        return (_tranWriters / (msgProcSize + safProcSize)) + 1;
    }

    /**
     * Each writer gets its own SOR connection and, only when an "rh" data source is configured,
     * its own rh connection; otherwise its rh connection is null.
     */
    protected void createTransactionWriters(int count) throws InterruptedException, ServiceException {
        BaseDataSource sords = ServiceFactory.getInstance().getDataSource("sor");
        BaseDataSource rhds = ServiceFactory.getInstance().getDataSource("rh");
        
        for (int i = 0; i < count; i++) {
            RecoverableDbConnection sorconn = null;
            RecoverableDbConnection rhconn = null;
            sorconn = sords.getRecoverableDbConnection();
            if (rhds != null) {
                rhconn = rhds.getRecoverableDbConnection();
            }
            
            TransactionWriter writer = new TransactionWriter(this, sorconn, rhconn);
            _resourceQueue.addWriter(writer);
        }
    }

    public int getBatchSize() {
        return _batchSize;
    }

    /**
     * The CQF and CMX columns are set before the item joins the batch, and updateBatch then sends
     * the batch only if this add made it full.
     */
    protected void processTransaction(TransactionProcData tpd) throws ServiceException, InterruptedException {

        _updateCQF(tpd.transaction, tpd.alerts);
        _updateCMX(tpd.transaction);

        addToBatch(tpd);
        updateBatch();
    }

    /**
     * Column names are built from the alert type in lower case with surrounding spaces removed, so
     * type "Fraud" writes cqf_create_alert_fraud_ind as "1" or "0", cqf_alert_fraud_id and
     * cqf_alert_version_fraud_nbr. With a null alert list, only the version, build number and
     * queue timestamp columns are set.
     */
    private void _updateCQF(Map<String, Object> transaction, List<Alert> alerts) {
        transaction.put("cqf_seg_id_version", cqfSegIdVersion);
        transaction.put("cqf_build_num", transaction.get("smh_build_num"));

        transaction.put("cqf_queue_timestamp", _alertService.getQueueUpdateTimestamp());

        if (alerts != null) {
            for (Alert alert : alerts) {
                String alertType = alert.alertType.getType().toLowerCase().trim();
                
                // Update create alert flags.
                String createAlertIndCol = "cqf_create_alert_" + alertType + "_ind";
                transaction.put(createAlertIndCol, alert.createAlertInd ? "1" : "0");
                
                // Update alert ID values in transaction.
                String alertIdCol = "cqf_alert_" + alertType + "_id";
                String alertVersionCol = "cqf_alert_version_" + alertType + "_nbr";
                Number alertId = (Number) alert.data.get("alert_id");
                Number alertVersion = (Number) alert.data.get("alert_version_nbr");
                transaction.put(alertIdCol, alertId);
                transaction.put(alertVersionCol, alertVersion);
                
                // Update rule audit values in transaction.
                if (alert.rfd != null) {
                    String ruleVersionCol = "cqf_rule_version_" + alertType + "_nbr";
                    transaction.put(ruleVersionCol, alert.rfd._ruleVersion);
                    String baseRuleCol = "cqf_rule_" + alertType + "_id";
                    transaction.put(baseRuleCol, alert.rfd._baseRuleId);
                }
            }
        }
    }

    private void _updateCMX(Map<String, Object> transaction) {
        transaction.put("cmx_seg_id_version", cmxSegIdVersion);
    }

    protected void updateBatch() throws ServiceException, InterruptedException {
        updateBatch(false);
    }

    /**
     * Synchronized on the same lock as addToBatch, so no item can be added while the batch is
     * being handed off. A non-flush call sends only when the size equals _batchSize exactly (with
     * 10, the tenth add triggers it); a flush sends any non-empty batch.
     */
    public synchronized void updateBatch(boolean flush) throws ServiceException, InterruptedException {

        boolean shouldUpdate = false;
        if (flush) {
            shouldUpdate = (_batchData != null) && (_batchData.size() > 0);
        } else {
            shouldUpdate = (_batchData != null) && (_batchData.size() == _batchSize);
        }

        if (shouldUpdate) {

            if (_tranWriterPool != null) {
                _agsPerf.setBuildBatchDone(_batchData);

                if (log.isDebugEnabled()) {
                    log.debug("Flushing transactions in batch for: " + _processorName);
                }

                // Blocks until a writer is free while still holding the lock, so other threads
                // adding to this processor wait as well.
                TransactionWriter writer = _resourceQueue.getWriter();
                writer.setBatchData(_batchData);
                _tranWriterPool.execute(writer);

                _agsPerf.setAwaitWriterDone(_batchData);
                // The writer keeps the old list; clearing the field makes the next addToBatch
                // start a fresh list instead of changing the one in flight.
                _batchData = null;
                _batchCreateTime = null;
            } else {
                writeBatch();
            }
        }
    }

    boolean hasItemsInBatch() {
        return ((_batchData != null) && (_batchData.size() > 0));
    }
    
    /**
     * For each alert type known to metadata, the user fraud indicator is set to integer 0 when it
     * is missing or empty, the cmx_cf alert id and version columns are removed, and the value of
     * the type's entity field, when the type names one, is copied into cqf_entity_value_<type>.
     * Afterwards four audit user columns are fixed to "DEFVAL".
     */
    private void setRequiredColumns(Map<String, Object> transaction)
    {
        List<AlertType> alertTypes = _metadataService.getAlertTypes();
        for (AlertType alertType : alertTypes) {
            String type = alertType.getType().toLowerCase();
            
            String userFraudInd = String.format("cmx_user_fraud_%s_ind", type);
            if (StringUtils.isEmpty((String) transaction.get(userFraudInd)))
            {
                transaction.put(userFraudInd, 0);
            }
            
            transaction.remove(String.format("cmx_cf_alert_%s_id", type));
            transaction.remove(String.format("cmx_cf_alert_version_%s_nbr",type));
            
            // Set up entity value for each alert type.
            String entity = alertType.getFieldName();
            if (entity != null)
            {
                String entityField = String.format("cqf_entity_value_%s", type);
                transaction.put(entityField, transaction.get(entity));
            }
        }
        
        // Hard-wired default values
        transaction.put("cmx_lstupdt_user", "DEFVAL");
        transaction.put("cmx_create_user", "DEFVAL");
        transaction.put("rhx_create_user", "DEFVAL");
        transaction.put("rhx_lstupdt_user", "DEFVAL");
    }

    /**
     * Creates the list lazily, sized to the batch size, and records when the batch was started.
     */
    protected synchronized void addToBatch(TransactionProcData tpd) {
        if (log.isDebugEnabled()) {
            LogHelper.debug(log,"Add transaction for batch processing to SOR/ETL for " + _processorName);
        }

        if (_batchData == null) {
            _batchData = new ArrayList<TransactionProcData>(_batchSize);
            _batchCreateTime = new java.util.Date();
        }
        setRequiredColumns(tpd.transaction);
        _batchData.add(tpd);
    }

    /**
     * Runs a writer on the current thread instead of the pool. Any Throwable marks every item with
     * the error and a message and passes the whole batch to the error handler. The finally block
     * records the stats and clears the batch either way, so a failed batch is never retried here.
     */
    protected void writeBatch() throws ServiceException {
        if ((_batchData == null) || (_batchData.size() == 0)) {
            return;
        }  //nothing to do
        try {
            _agsPerf.setBuildBatchDone(_batchData);
            
            // Write to DB.
            TransactionWriter writer = _resourceQueue.getWriter();
            writer.setBatchData(_batchData);
            writer.run();
            
        } catch (Throwable t) {
            String errorMessage = "Unexpected error processing transactions " + t.getMessage();
            for (TransactionProcData tpd : _batchData) {
                tpd.error = t;
                tpd.errorMessage = errorMessage;
            }
            _errorHandler.processErrors(_batchData);
        } finally {
            _agsPerf.setAwaitWriterDone(_batchData);
            _batchData = null;
            _batchCreateTime = null;
        }
    }

    /**
     * Closes writers until remove() finds the queue empty and throws NoSuchElementException, which
     * ends the loop normally. Any other error is logged and stops the loop, so writers still in
     * the queue after that point are not closed.
     */
    public void releaseWriters() {
        try {
            while (true) {
                TransactionWriter writer = _resourceQueue.tranWriterQueue.remove();
                writer.close();
            }
        } catch (NoSuchElementException noElement) {
            // ignore. no more writers
        } catch (Throwable e) {
            log.error("Exception closing resource cache: ", e);
        }
    }

}
