/*
 * Stamps transactions with CQF and CMX columns and writes them to the SOR database in batches,
 * through a fixed set of TransactionWriter objects. The constructor reads the batch size and
 * writer count from properties. It opens one SOR connection per writer, plus an RH connection when
 * that data source exists, and parks the writers in a blocking queue. processTransaction stamps
 * columns, addToBatch fills in required defaults and appends, and updateBatch hands a full batch
 * to a writer on the writer pool, or calls writeBatch in the caller's thread when there is no
 * pool. Batch state is guarded by the instance monitor, and releaseWriters closes whatever writers
 * are still queued.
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
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.startup.ThreadPool;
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

/**
 * TransactionProcessor collects transactions into batches and hands them to
 * transaction writers for the SOR segment of the database.
 */
public class TransactionProcessor implements Constants
{
    protected static final Logger log = LogManager.getLogger(TransactionProcessor.class, LogManager.LogComponent.MESSAGEPROC);

    protected TxService _txService;

    protected AlertService _alertService;

    protected MetadataService _metadataService;

    protected PropertyHelper _propHelper;

    /**
     * Not read or written anywhere in this class except toString.
     */
    protected Map<String,Object> _transaction;

    protected ErrorHandler _errorHandler= ErrorHandler.getInstance();

    /**
     * Holds idle writers; a batch hand-off blocks here until one is free.
     */
    protected ResoureQueue _resourceQueue;

    protected MessageStats _agsPerf;

    /**
     * Transactions per batch, always positive after construction (default 10).
     */
    protected int _batchSize;

    /**
     * Configured total writer count (default 25), not the number this processor creates; see
     * _getWriterCount.
     */
    protected int _tranWriters;

    /**
     * When null, updateBatch writes batches synchronously through writeBatch instead of on a pool
     * thread.
     */
    protected ThreadPoolExecutor _tranWriterPool;

    protected String _processorName;

    protected Server _server;

    /**
     * Read once from field metadata in the constructor and copied onto every transaction by
     * _updateCQF.
     */
    protected String cqfSegIdVersion;

    protected String cmxSegIdVersion;

    /**
     * Set when a new batch list is created and cleared together with _batchData on hand-off.
     */
    protected Date _batchCreateTime;

    /**
     * Null between batches; created lazily by addToBatch and reset to null after each hand-off, so
     * a writer keeps sole use of the list it was given.
     */
    protected List<TransactionProcData> _batchData;

    public TransactionProcessor(final MessageProcessor messageProc)
        throws InterruptedException, ServiceException
    {
        // Reuses the stats object, name and server of the owning MessageProcessor.
        this(messageProc._agsPerf, messageProc._processorName, messageProc._server);
    }

    public TransactionProcessor(final MessageStats agsPerf, final String procname, final Server server)
        throws InterruptedException, ServiceException
    {
        this._agsPerf= agsPerf;
        this._processorName= procname;
        this._server= server;
        this._txService= ServiceFactory.getInstance().getAGSTxService();
        this._alertService= ServiceFactory.getInstance().getAlertService();
        this._metadataService= ServiceFactory.getInstance().getMetadataService();
        this._propHelper= ServiceFactory.getInstance().getPropertyHelper();

        // Any blank, non-numeric, zero or negative value falls back to 10, e.g. "0" parses to 0
        // and is then replaced with 10.
        String batchSizeStr= this._propHelper.getProperty("ags_tran_batch_size");
        if (!StringUtil.isEmptyIgnoreSpace(batchSizeStr)) {
            try {
                this._batchSize= Integer.parseInt(batchSizeStr);
                if (this._batchSize<=0)
                    this._batchSize= 10;
            } catch (Exception e) {
                log.warn("ags_tran_batch_size property has non-numeric value, using default value 10 instead.");
                this._batchSize= 10;
            }
        }
        else {  // default to a batch size of 10
            this._batchSize= 10;
        }

        // Must run before createTransactionWriters, and _propHelper must already be set because
        // _getWriterCount reads a property.
        this._tranWriterPool= ThreadPool.getInstance().getMessageWriterPool();
        this._resourceQueue= new ResoureQueue();
        // Each writer is created and queued before the segment versions are read, so a metadata
        // failure below leaves already opened connections in the queue.
        this.createTransactionWriters(_getWriterCount());

        // The segment id versions are cached here so _updateCQF and _updateCMX need no metadata
        // lookup per transaction.
        FieldDefinition cqfSegIdField= this._metadataService.getFieldForName("cqf_seg_id_version");
        this.cqfSegIdVersion= cqfSegIdField.getSegIdVersion();

        FieldDefinition cmxSegIdField= this._metadataService.getFieldForName("cmx_seg_id_version");
        this.cmxSegIdVersion= cmxSegIdField.getSegIdVersion();
    }

    /**
     * Derives this processor's share of the writers from the configured total and the combined
     * maximum size of the message and SAF processor pools.
     */
    private int _getWriterCount()
    {
        // Maximum sizes, not current thread counts, so the share is fixed by configuration.
        int msgProcSize= ThreadPool.getInstance().getMessageProcessorPool().getMaximumPoolSize();
        int safProcSize= ThreadPool.getInstance().getSafProcessorPool().getMaximumPoolSize();
        String tranWritersStr= this._propHelper.getProperty("ags_number_of_tran_writers");
        if (!StringUtil.isEmptyIgnoreSpace(tranWritersStr)) {
            try {
                // Invalid, zero or negative values fall back to 25, the same way the batch size
                // falls back to 10.
                this._tranWriters= Integer.parseInt(tranWritersStr);
                if (this._tranWriters <= 0)
                    this._tranWriters= 25;
            } catch (Exception e) {
                log.warn("ags_number_of_tran_writers property has non-numeric value, using default value 25 instead.");
                this._tranWriters= 25;
            }
        }
        else {  // default to 25 transaction writers
            this._tranWriters= 25;
        }

        // share the total writers across the message and SAF processor threads, plus one
        return (this._tranWriters / (msgProcSize + safProcSize)) + 1;
    }

    /**
     * Method to create the writers.
     */
    protected void createTransactionWriters(final int count)
        throws InterruptedException, ServiceException
    {
        // Create the specified number of writers, each with its own SOR (and optional RH) connection
        BaseDataSource sords= ServiceFactory.getInstance().getDataSource("sor");
        // The RH source is optional; when getDataSource returns null each writer gets a null RH
        // connection.
        BaseDataSource rhds= ServiceFactory.getInstance().getDataSource("rh");
        for (int i= 0;i < count;i++) {
            RecoverableDbConnection sorconn= null;
            RecoverableDbConnection rhconn= null;
            // Each writer owns its own connections, so writers running in parallel never share a
            // connection.
            sorconn= sords.getRecoverableDbConnection();
            if (rhds != null)
                 rhconn= rhds.getRecoverableDbConnection();

            // Create new TransactionWriter
            TransactionWriter writer= new TransactionWriter(this, sorconn, rhconn);

            // Add to pool
            this._resourceQueue.addWriter(writer);
        }
    }

    /**
     * Getter method for the transaction batch size
     * @return the number of transactions per batch
     */
    public int getBatchSize()
    {
        return this._batchSize;
    }

    /**
     * Update the CQF and CMX fields of the transaction and add it to the
     * current batch
     */
    protected void processTransaction(final TransactionProcData tpd)
        throws ServiceException, InterruptedException
    {

        // Update CQF
        this._updateCQF(tpd.transaction,tpd.alerts);

        // Update CMX
        this._updateCMX(tpd.transaction);

        // Add the tx to the batch to kick off
        this.addToBatch(tpd);

        // batch transactions so the ETL or threads don't get overwhelmed
        this.updateBatch();

    }

    /**
     * Method to update CQF fields
     */
    private void _updateCQF(final Map<String,Object> transaction, final List<Alert> alerts)
    {
        // Columns are written straight into the caller's map, so the changes stay with the
        // TransactionProcData that is batched.
        transaction.put("cqf_seg_id_version", this.cqfSegIdVersion);
        // Copies the build number from the smh_build_num entry; if that is absent, null is stored.
        transaction.put("cqf_build_num", transaction.get("smh_build_num"));
        transaction.put("cqf_queue_timestamp", this._alertService.getQueueUpdateTimestamp());
        if (alerts != null) {
            for (Alert alert : alerts) {
                // Column names are built from the lower-cased, trimmed alert type, e.g. type "
                // Fraud" gives cqf_create_alert_fraud_ind, cqf_alert_fraud_id and
                // cqf_alert_version_fraud_nbr.
                String alertType= alert.alertType.getType().toLowerCase().trim();
                String createAlertIndCol= "cqf_create_alert_"+alertType+"_ind";
                transaction.put(createAlertIndCol, alert.createAlertInd?"1":"0");
                String alertIdCol= "cqf_alert_"+alertType+"_id";
                String alertVersionCol= "cqf_alert_version_"+alertType+"_nbr";
                // The alert data values are cast to Number, so any other type there throws
                // ClassCastException and aborts stamping.
                Number alertId= (Number)alert.data.get("alert_id");
                Number alertVersion= (Number)alert.data.get("alert_version_nbr");
                transaction.put(alertIdCol, alertId);
                transaction.put(alertVersionCol, alertVersion);
                // Rule columns are set only when the alert carries rule data; otherwise those keys
                // are left as they were.
                if (alert.rfd != null) {
                    String ruleVersionCol= "cqf_rule_version"+alertType+"_nbr";
                    transaction.put(ruleVersionCol, alert.rfd._ruleVersion);
                    String baseRuleCol= "cqf_rule"+alertType+"_id";
                    transaction.put(baseRuleCol, alert.rfd._baseRuleId);
                }
            }
        }
    }

    /**
     * Method to update any CMX fields
     */
    private void _updateCMX(final Map<String,Object> transaction)
    {
        transaction.put("cmx_seg_id_version", this.cmxSegIdVersion);
    }

    /**
     * Hand off the batch once it is full
     */
    protected void updateBatch()
        throws ServiceException, InterruptedException
    {
        this.updateBatch(false);
    }

    /**
     * Hand the batch to a transaction writer when it is full, or when flushing and not empty
     */
    protected synchronized void updateBatch(final boolean flush)
        throws ServiceException, InterruptedException
    {
        // A flush sends any non-empty batch; a normal call sends only when the size equals
        // _batchSize exactly, e.g. with size 10 the tenth add triggers the hand-off.
        boolean shouldUpdate= false;
        if (flush)
            shouldUpdate= ( (this._batchData != null) && (this._batchData.size() > 0) );
        else
            shouldUpdate= ( (this._batchData != null) && (this._batchData.size() == this._batchSize) );

        if (shouldUpdate) {
            if (this._tranWriterPool != null) {
                this._agsPerf.setBuildBatchDone(this._batchData); //since async, this isn't really accurate
                if (log.isDebugEnabled())
                    log.debug("Flushing transactions in batch for: "+this._processorName);

                // Blocks until a writer is queued; the monitor stays held while waiting, so
                // addToBatch callers wait too.
                TransactionWriter writer= this._resourceQueue.getWriter();

                // pass the collected writes in the form of specialized TransactionProcData objects
                writer.setBatchData(this._batchData);

                // launch the new thread to write the transaction(s)
                this._tranWriterPool.execute(writer);

                this._agsPerf.setAwaitWriterDone(this._batchData); //this also isn't accurate since not awaiting yet

                // reset batch collection
                this._batchData= null;
                this._batchCreateTime= null;
            }
            else {    // no writer pool, process in this thread.
                // Runs the write on this thread; writeBatch also resets the batch afterwards.
                this.writeBatch();
            }
        }
    }

    boolean hasItemsInBatch()
    {
        // Same emptiness test as the flush case of updateBatch, letting callers see whether a
        // flush would do anything.
        return ( (this._batchData != null) && (this._batchData.size() > 0) );
    }

    /**
     * Indicator columns default to "0" only when missing or null, while the four user columns are
     * always overwritten with DEFVAL.
     */
    private void setRequiredColumns(final Map<String,Object> transaction)
    {
        // default required columns
        if (transaction.get("cmx_confirm_fraud_a_ind") == null)
            transaction.put("cmx_confirm_fraud_a_ind", "0");
        if (transaction.get("cmx_confirm_fraud_c_ind") == null)
            transaction.put("cmx_confirm_fraud_c_ind", "0");
        if (transaction.get("cmx_confirm_fraud_x_ind") == null)
            transaction.put("cmx_confirm_fraud_x_ind", "0");
        if (transaction.get("cmx_confirm_fraud_p_ind") == null)
            transaction.put("cmx_confirm_fraud_p_ind", "0");
        if (transaction.get("cmx_confirm_fraud_o_ind") == null)
            transaction.put("cmx_confirm_fraud_o_ind", "0");
        if (transaction.get("cmx_user_fraud_a_ind") == null)
            transaction.put("cmx_user_fraud_a_ind", "0");
        if (transaction.get("cmx_user_fraud_c_ind") == null)
            transaction.put("cmx_user_fraud_c_ind", "0");
        if (transaction.get("cmx_user_fraud_x_ind") == null)
            transaction.put("cmx_user_fraud_x_ind", "0");
        if (transaction.get("cmx_user_fraud_p_ind") == null)
            transaction.put("cmx_user_fraud_p_ind", "0");
        if (transaction.get("cmx_user_fraud_o_ind") == null)
            transaction.put("cmx_user_fraud_o_ind", "0");

        transaction.put("cmx_lstupdt_user", "DEFVAL");

        transaction.put("cmx_create_user", "DEFVAL");

        transaction.put("rhx_create_user", "DEFVAL");
        transaction.put("rhx_lstupdt_user", "DEFVAL");
    }

    /**
     * Method to override for adding items to the batch.  This is required if overriding updateBatch
     */
    protected synchronized void addToBatch(final TransactionProcData tpd)
    {
        if (log.isDebugEnabled())
            log.debug("Add transaction for batch processing to SOR/ETL for "+this._processorName);

        // The first transaction after a hand-off starts a new list sized for one full batch and
        // records the batch start time.
        if (this._batchData == null) {
            this._batchData= new ArrayList<TransactionProcData>(this._batchSize);
            this._batchCreateTime= new Date();
        }

        // Defaults are applied as the transaction joins the batch, so every batched row carries
        // them before any writer sees it.
        this.setRequiredColumns(tpd.transaction);

        // add each transaction up to the batch
        this._batchData.add(tpd);


    }

    /**
     * Writes the current batch on the calling thread; an empty or null batch returns at once
     * without taking a writer.
     */
    protected void writeBatch()
        throws ServiceException
    {
        if ( (this._batchData == null) || (this._batchData.size()==0) )
          return;

        try {
            this._agsPerf.setBuildBatchDone(this._batchData);

            // Blocks until a writer is free, just as the pooled path does.
            TransactionWriter writer = this._resourceQueue.getWriter();

            // set up the data to be written out
            writer.setBatchData(this._batchData);

            // write the transactions in this thread
            writer.run();

        } catch (java.lang.Throwable t) {
            // need to handle ALL errors here and pass them down to the error manager
            String errorMessage= "Unexpected error processing transactions " + t.getMessage();
            // Every transaction in the batch is marked with the same error, because the batch is
            // written as one unit.
            for(TransactionProcData tpd : this._batchData)
            {
                tpd.error= t;
                tpd.errorMessage= errorMessage;

            }
            this._errorHandler.processErrors(this._batchData);
        } finally {
            // Runs on success and failure alike, so the batch is always cleared even if error
            // handling throws.
            this._agsPerf.setAwaitWriterDone(this._batchData);

            // reset batch collection
            this._batchData= null;
            this._batchCreateTime= null;
        }

    }


    /**
     * Static class holding the pool of transaction writers
     */
    public static class ResoureQueue

    {
        /**
         * Unbounded, so put never blocks; the queue only ever holds writers that have been added
         * or released.
         */
        BlockingQueue<TransactionWriter> tranWriterQueue= new LinkedBlockingQueue<TransactionWriter>();

        public ResoureQueue()
        {
        }

        public TransactionWriter getWriter()
            throws InterruptedException
        {
            // take waits for a writer and can throw InterruptedException while waiting.
            return this.tranWriterQueue.take();
        }

        /**
         * Puts a writer back so a later getWriter can reuse it.
         */
        public void releaseWriter(TransactionWriter writer)
            throws InterruptedException
        {
            this.tranWriterQueue.put(writer);
        }


        /**
         * Adds a writer to the queue.
         */
        public void addWriter(TransactionWriter writer)
            throws InterruptedException
        {
            this.tranWriterQueue.put(writer);
        }


    }

    /**
     * Method to close all queued transaction writers
     */
    public void releaseWriters()
    {
        // Only writers idle in the queue are closed; a writer busy on the pool is not in the queue
        // and is skipped.
        try {
            while (true) {
                // remove throws NoSuchElementException on an empty queue, which ends the loop; any
                // other failure stops draining and is logged.
                TransactionWriter writer = this._resourceQueue.tranWriterQueue.remove();
                writer.close();
            }
        }catch(NoSuchElementException nsee) {
            // the queue has been drained
        }catch(Throwable t) {
            log.error("Exception closing resource cache: ",t);
        }
    }

    @Override
    public String toString() {
        String TAB= "    ";
        String retValue= "";
        // Lists each field with its current value, including the whole pending batch when one
        // exists.
        retValue= "TransactionProcessor ( "+super.toString()+TAB+"_txService = "+this._txService+TAB+"_alertService = "+this._alertService+TAB+"_metadataService = "+this._metadataService+TAB+"_propHelper = "+this._propHelper+TAB+"_transaction = "+this._transaction+TAB+"_errorHandler = "+this._errorHandler+TAB+"_resourceQueue = "+this._resourceQueue+TAB+"_agsPerf = "+this._agsPerf+TAB+"_batchSize = "+this._batchSize+TAB+"_tranWriters = "+this._tranWriters+TAB+"_tranWriterPool = "+this._tranWriterPool+TAB+"_processorName = "+this._processorName+TAB+"_server = "+this._server+TAB+"cqfSegIdVersion = "+this.cqfSegIdVersion+TAB+"cmxSegIdVersion = "+this.cmxSegIdVersion+TAB+"_batchCreateTime = "+this._batchCreateTime+TAB+"_batchData = "+this._batchData+TAB+" )";
        return retValue;
    }
}
