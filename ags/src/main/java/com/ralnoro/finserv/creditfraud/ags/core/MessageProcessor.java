/*
 * Runs one worker loop that takes raw messages from a subclass-supplied source, skips control
 * messages, decodes each transaction, runs it through a rule processor chosen by build and tenant,
 * then hands it to alert and transaction processing. Subclasses supply initMessageService, called
 * once from the constructor, and getMessage, called once per pass of the loop. Rule processors are
 * created lazily and cached per BuildTenant in ruleProcMap. They are closed and dropped when
 * _reloadRules is set, on close, or one at a time through shutdownRuleProcessor. Failures in a
 * pass go to the shared ErrorHandler and the loop moves on until the server reports shutdown.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.data.MessageDrainer;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionDecoder;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements Runnable, so each instance drives its own loop through run. ruleProcMap, _tpd and
 * _ruleProc are plain fields that are read and written with no locking.
 */
abstract public class MessageProcessor implements Runnable, Constants {
    private static final Logger log = LogManager.getLogger(MessageProcessor.class, LogManager.LogComponent.MESSAGEPROC);
    // internals
    Server _server;
    /**
     * Prefixes every log line and is also passed to MessageStats and the alert processor.
     */
    public String _processorName;
    /**
     * Instance used only to recognise ping messages; the other control-message checks are static
     * calls on Notifications.
     */
    Notifications _monitor;
    MetadataService _metadataService;
    PropertyHelper _propHelper;

    AlertProcessor _alertProc;
    /**
     * Built with a reference to this processor, so it can call back into it.
     */
    TransactionProcessor _tranProc;
    /**
     * Holds the rule processor used for the most recent message; it is reassigned on every pass
     * that reaches the rule lookup.
     */
    private RuleProcessor _ruleProc;
    boolean _shouldShutdown;
    boolean _shouldInstrument;
    int _errorLimit;

    // tracking
    protected MessageStats _agsPerf;
    /**
     * Holds the last successfully processed message for each uscInstId; a later message from the
     * same id replaces the earlier entry.
     */
    protected Map<String, AGSMessageInfo> _mqMessageStore;
    /**
     * Offset and length come from the smh_build_num field definition in the metadata service.
     */
    int _smhBuildNumOffset;
    int _smhBuildNumLength;

    // runtime data
    TransactionProcData _tpd;
    RecoverableDbConnection _sorconn;
    /**
     * Cached health flag for the SOR connection. Database-type failures clear it, and it is
     * rechecked lazily before the next transaction.
     */
    boolean _sorAvailable;
    private String _encoding;
    public Safer _safer;
    public ErrorHandler _errorHandler;
    /**
     * When true, the next pass of run closes every cached rule processor and clears the flag;
     * replacements are created on demand.
     */
    public boolean _reloadRules;
    /**
     * Passed to every rule processor this instance creates.
     */
    String _shortName;

    /**
     * Maps a transaction's smh_multi_org_id to the tenant root multi-org id used in the rule
     * processor key.
     */
    private AlertService _alertService;

    public MessageProcessor(Server server, String processorName, String shortName)
            throws ServiceException, IOException, MQException, InterruptedException {
        _server = server;
        _processorName = processorName;
        _shortName = shortName;

        _metadataService = ServiceFactory.getInstance().getMetadataService();
        _propHelper = ServiceFactory.getInstance().getPropertyHelper();
        _monitor = Notifications.getInstance();

        // The build number field's position and length are read once here and kept for the life of
        // the processor.
        FieldDefinition field = _metadataService.getFieldForName("smh_build_num");
        _smhBuildNumLength = field.getLength();
        _smhBuildNumOffset = field.getStartPosition();

        // Instrumentation is off only when the chomped property equals false, ignoring case; any
        // other value, such as no, leaves it on.
        _agsPerf = new MessageStats(!"false"
                .equalsIgnoreCase(StringUtils.chomp(_propHelper.getProperty("ags_should_instrument"))), _processorName);

        // The alert processor shares the same MessageStats instance, so its timings land in the
        // same counters.
        _alertProc = ServiceFactory.getInstance().newAlertProcesor(_agsPerf, _processorName);
        _tranProc = ServiceFactory.getInstance().newTransactionProcessor(this);

        _alertService = ServiceFactory.getInstance().getAlertService();

        // Runs before the message store, error limit, Safer, ErrorHandler and SOR connection are
        // assigned, so an implementation cannot use them. By Java rules, the subclass's own field
        // initializers have not run yet either.
        initMessageService();

        _mqMessageStore = new HashMap<String, AGSMessageInfo>();

        String nonFatalErrorLimit = _propHelper.getProperty("ags_error_threshold");
        // A blank or missing threshold gives 25. A non-numeric value makes Integer.parseInt throw,
        // which fails the constructor.
        _errorLimit = StringUtil.isEmptyIgnoreSpace(nonFatalErrorLimit) ? 25
                : Integer.parseInt(nonFatalErrorLimit);

        _safer = Safer.getInstance();
        _errorHandler = ErrorHandler.getInstance();

        BaseDataSource sords = ServiceFactory.getInstance().getDataSource("sor");
        _sorconn = sords.getRecoverableDbConnection();
        // True only when both the recoverable connection and its underlying connection exist.
        // Otherwise the first transaction triggers a restore attempt through
        // checkAndRestoreSorConnection.
        _sorAvailable = (_sorconn != null && _sorconn.getConnection() != null);
    }

    /**
     * Keys depend on BuildTenant equality, so build 7 with tenant 3 built twice still finds the
     * same entry.
     */
    private Map<BuildTenant, RuleProcessor> ruleProcMap = new HashMap<>();
    private Integer rrfBuildNumLen;

    /**
     * Creates at most one rule processor per distinct build and tenant pair and caches it. Nothing
     * is removed here.
     */
    private RuleProcessor getRuleProcessor(Integer buildNum, Integer tenantRootMultiOrg)
            throws ServiceException, IOException {
        RuleProcessor ruleProc;
        BuildTenant bt = new BuildTenant(buildNum, tenantRootMultiOrg);

        ruleProc = ruleProcMap.get(bt);
        if (ruleProc == null) {
            ruleProc = ServiceFactory.getInstance().newRuleProcessor(buildNum, tenantRootMultiOrg, _shortName, _server);
            ruleProcMap.put(bt, ruleProc);
        }
        return ruleProc;
    }

    /**
     * Returns a new list of the processors cached at call time; later changes to the map do not
     * show in it.
     */
    List<RuleProcessor> getRuleProcessors() {
        List<RuleProcessor> procs = new ArrayList<RuleProcessor>();
        Iterator<BuildTenant> iter = ruleProcMap.keySet().iterator();
        while (iter.hasNext()) {
            procs.add(ruleProcMap.get(iter.next()));
        }
        return procs;
    }

    int getBatchSize() {
        return _tranProc.getBatchSize();
    }

    public TransactionProcessor getTranProcessor() {
        return _tranProc;
    }

    /**
     * Closes each cached processor with true, then swaps in a new empty map, so the next lookup
     * for any pair builds a fresh processor.
     */
    private void shutdownRuleProcessors() {
        Iterator<BuildTenant> iter = ruleProcMap.keySet().iterator();
        while (iter.hasNext()) {
            RuleProcessor ruleProc = ruleProcMap.get(iter.next());
            if (ruleProc != null) {
                ruleProc.close(true);
            }
        }
        ruleProcMap = new HashMap<>();
    }

    /**
     * Closes with false, unlike shutdownRuleProcessors, and only when ResourceMonitor.shouldClose
     * agrees. If it declines, the processor stays cached.
     */
    void shutdownRuleProcessor(BuildTenant buildTenant) {
        RuleProcessor ruleProc = ruleProcMap.get(buildTenant);
        if (ruleProc != null && ResourceMonitor.shouldClose(ruleProc)) {
            ruleProc.close(false);
            ruleProcMap.remove(buildTenant);
        }
    }

    abstract protected void initMessageService() throws ServiceException, MQException;

    /**
     * Called once per pass of run, and the result becomes _tpd.message. Anything it throws is
     * caught by the loop, reported, and the loop continues.
     */
    abstract protected byte[] getMessage() throws MQException, EOFException, IOException, ServiceException;

    /**
     * Blocks while the server is quiescing but not shutting down, rechecking every 5 seconds.
     * Returns false once shutdown is in progress.
     */
    protected boolean shouldRun() {
        while (_server.isQuiescing() && !_server.isShutdownInProgress()) {
            try {
                // Object.wait requires holding this object's monitor; the wait releases it, so a
                // notify on this processor can end the wait early.
                synchronized (this) {
                    if (log.isDebugEnabled()) {
                        log.debug(_processorName + " in wait mode. ");
                    }
                    wait(5000);
                }
            } catch (InterruptedException e) {
                // ignore & continue
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(_processorName + " state " + !_server.isShutdownInProgress());
        }
        return (!_server.isShutdownInProgress());
    }

    private MessageDrainer _drainer = MessageDrainer.getInstance();

    public void run() {
        log.info(_processorName
                + ": SAS and MQ have been contacted, so start processing messages (version of $Date: 2014/07/11 17:18:59 $)");
        while (shouldRun()) {
            // Cleared on every pass so log lines for a message without an id do not carry the
            // previous message's id.
            LogHelper.clearCmxTranId();

            try {
                // The reload is done between messages, never while one is being processed.
                if (_reloadRules) {
                    log.info(" The Alert Engine rule processors will be deactivated and reinitialized on demand.");
                    shutdownRuleProcessors();
                    _reloadRules = false;
                }
                // A fresh object for every pass keeps data from one message out of the next. The
                // catch block below reports against this object.
                _tpd = new TransactionProcData();

                _tpd.message = getMessage();

                if (log.isDebugEnabled()) {
                    LogHelper.debug(log, _processorName + " got message of length " + _tpd.message.length);
                }

                // Ping, internal shutdown, flush and refresh-rules messages are consumed here and
                // never decoded. Only the flush message has an effect: it forces the pending batch
                // out.
                if (_monitor.isPingMessage(_tpd.message)) {
                    continue;
                }

                // Whether the loop actually ends is left to shouldRun on the next pass; this check
                // only adds a log line during shutdown.
                if (Notifications.isInternalShutdownMessage(_tpd.message)) {
                    if (_server.isShutdownInProgress()) {
                        LogHelper.info(log,
                                _processorName + ": Alert Engine Message Processor " + Thread.currentThread().getName()
                                        + " received shutdown MQ message");
                    }
                    continue;
                }

                if (Notifications.isFlushBatchMessage(_tpd.message)) {
                    _tranProc.updateBatch(true);
                    continue;
                }

                if (Notifications.isRefreshRulesMessage(_tpd.message)) {
                    continue;
                }

                // The id is read from the raw bytes so log lines carry it before decoding. If it
                // was present, it is replaced by the decoded cmx_tran_id. If that decoded value is
                // absent, _tpd.cmx_tran_id becomes null while the log id from the raw bytes stays.
                _tpd.cmx_tran_id = ServiceFactory.getInstance().getMetadataService().getCmxTranId(_tpd.message);

                if (_tpd.cmx_tran_id != null) {
                    LogHelper.setCmxTranId(Long.toString(_tpd.cmx_tran_id.longValue()));
                }
                TransactionDecoder.decode(_tpd);
                // The cast requires smh_multi_org_id to decode as a Float; any other type raises
                // ClassCastException, which the catch below reports.
                _tpd.tenantRootMultiOrg = _alertService.getTenantRootMultiOrgId((Float)_tpd.transaction.get("smh_multi_org_id"));

                if (_tpd.cmx_tran_id != null) {
                    _tpd.cmx_tran_id = (java.lang.Double) _tpd.transaction.get("cmx_tran_id");
                    if (_tpd.cmx_tran_id != null) {
                        LogHelper.setCmxTranId(Long.toString(_tpd.cmx_tran_id.longValue()));
                    }
                }

                if (log.isDebugEnabled()) {
                    LogHelper.debug(log, _processorName + " Sending transaction to SAS for rule processing ");
                }
                if (log.isDebugEnabled()) {
                    LogHelper.debug(log, _processorName + " Received transaction with type : " + _tpd.tranType);
                }

                // Only the presence of the decoded build number is tested here; the rule processor
                // lookup below uses _tpd.buildId instead.
                Double bldId = (java.lang.Double) _tpd.transaction.get("smh_build_num");
                if (bldId == null) {
                    String errorMessage =
                            "smh_build_num has empty value - transaction type: " + _tpd.tranType + "  cannot process transaction";
                    LogHelper.error(log, errorMessage);
                    _tpd.errorMessage = errorMessage;
                    // Goes to processDataErrors, the same path as rule failures, while connection
                    // failures and thrown errors go to processErrors.
                    _errorHandler.processDataErrors(_tpd);
                    continue;
                }

                // The SOR connection is checked before any rule work. On failure the message is
                // reported with the connection's last error and is not retried. On success the
                // connection is bound to this thread under the name sor.
                if (!checkAndRestoreSorConnection()) {
                    String errorMessage = _sorconn.getLastKnownError();
                    String prefix = "MessageProcessor " + _processorName + " unable to establish SOR connection: ";
                    _tpd.errorMessage = prefix + errorMessage;
                    _errorHandler.processErrors(_tpd);
                    continue;
                } else {
                    ServiceFactory.setThreadLocalConnection(_sorconn.getConnection(), "sor");
                }

                if (log.isDebugEnabled()) {
                    LogHelper.debug(log, _processorName + " Getting rule processor for build " + _tpd.buildId);
                }
                _ruleProc = getRuleProcessor(_tpd.buildId, _tpd.tenantRootMultiOrg);

                _ruleProc.executeRules(_tpd);

                // executeRules reports failure through _tpd.hasErrors instead of throwing. In that
                // case, fired-rule, alert and transaction processing are all skipped.
                if (_tpd.hasErrors) {
                    // send error to ErrorHandler
                    LogHelper.error(log, " SAS rule processing failure: " + _tpd.errorMessage);
                    _errorHandler.processDataErrors(_tpd);
                    continue;
                }

                if (log.isDebugEnabled()) {
                    LogHelper.debug(log, _processorName + " Proceeing fired rules for build " + _tpd.buildId);
                }

                _ruleProc.processRuleFired(_tpd);

                _agsPerf.setSasToJavaDone(_tpd);

                // Both amounts are added before alert and transaction processing so those steps
                // can read them. Either can be null when no source field is present.
                _tpd.transaction.put("cmx_client_amt", getIssuerAmount(_tpd.transaction));
                _tpd.transaction.put("cmx_mod_amt", getModAmt(_tpd.transaction));

                if (log.isDebugEnabled()) {
                    LogHelper.debug(log, _processorName + " Alert processing for build " + _tpd.buildId);
                }

                _alertProc.processAlert(_tpd);

                if (log.isDebugEnabled()) {
                    LogHelper.debug(log, _processorName + " Transaction processing for build " + _tpd.buildId);
                }

                _tranProc.processTransaction(_tpd);

                // keep track of last message we processed
                Double smcMsgCount = (java.lang.Double) _tpd.transaction.get("smc_msg_cnt");
                // Runs only after transaction processing succeeds. It stores both the decoded
                // count and the raw count bytes, keyed by USC instance id.
                String uscInstId = _metadataService.getSmcUscInstId(_tpd.message);

                if (smcMsgCount != null && uscInstId != null) {
                    storeMessage(uscInstId, _metadataService.getSmcMsgCount(_tpd.message), smcMsgCount.longValue());
                }

                if (log.isDebugEnabled()) {
                    LogHelper.debug(log, _processorName + " SAS rule processing completed successfully");
                }
            } catch (Throwable t) {
                // Catches every Throwable, including Errors. _tpd.tranType may still be null here
                // if the failure came before decoding.
                String errorMessage = "Error processing transaction of type " + _tpd.tranType + " " + t.getMessage();

                LogHelper.error(log, errorMessage, t);
                _tpd.error = t;
                _tpd.errorMessage = errorMessage;

                _errorHandler.processErrors(_tpd);

                // Database-type failures mark the SOR connection unavailable, so the next
                // transaction attempts a restore first.
                if (t instanceof DataAccessRuntimeException || t instanceof SQLException
                        || t.getCause() instanceof SQLException) {
                    _sorAvailable = false;
                }
            }
        }

        // end of job, so get any remaining group of transactions processed
        // and if in batch mode cause remaining batch to be inserted
        try {
            // Runs once the loop ends. Outside quiesce the pending batch is forced out; while
            // quiescing it is left in place and only its size is logged.
            if (!_server.isQuiescing()) {
                LogHelper.info(log, _processorName + ": Flushing remaining transactions before exit");
                _tranProc.updateBatch(true);
            } else {
                if (_tranProc._batchData != null && _tranProc._batchData.size() > 0) {
                    LogHelper.info(log,
                            "The Alert Engine is in quiesce mode so " + _tranProc._batchData.size()
                                    + " pending transactions cannot be flushed to the database");
                }
            }

        } catch (Throwable t) {

            String errorMessage = " Error flushing transactions from " + _processorName + " " + t.getMessage();

            // Every non-null pending entry gets the same message and Throwable, then the whole
            // batch goes to processErrors in one call.
            for (TransactionProcData bt : _tranProc._batchData) {
                if (bt != null) {
                    bt.errorMessage = errorMessage;
                    bt.error = t;
                }
            }

            _errorHandler.processErrors(_tranProc._batchData);

        }
    }

    void instrument(boolean value) {
        _shouldInstrument = value;
    }

    /**
     * Replaces any earlier entry for the same uscInstId, so the map holds one latest entry per
     * instance.
     */
    protected void storeMessage(String uscInstId, byte[] smcMsgCount, long lastMessageCount) {
        AGSMessageInfo info = new AGSMessageInfo();
        info.uscInstId = uscInstId;
        info.smcMsgCount = lastMessageCount;
        info.smcMsgCountByteVal = smcMsgCount;
        _mqMessageStore.put(uscInstId, info);
    }

    MessageStats getStats() {
        return _agsPerf;
    }

    /**
     * Returns the live map itself, so callers see later updates made by the loop.
     */
    Map<String, AGSMessageInfo> getLastMessageProcessed() {
        return _mqMessageStore;
    }

    /**
     * Closes every cached rule processor with true, then closes the drainer.
     */
    public void close() {
        shutdownRuleProcessors();
        _drainer.close();

    }

    /**
     * Returns the cached true without touching the connection. A restore is attempted only when
     * the flag is false, and a null connection leaves it false.
     */
    private boolean checkAndRestoreSorConnection() {
        if (_sorAvailable) {
            return true;
        }

        if (_sorconn != null) {
            _sorAvailable = _sorconn.checkAndRestoreConnection();
        }

        return _sorAvailable;
    }

    /**
     * Returns the first non-null value from tca, tcp, tck, tcw, tsh, tbt and then tae, checked in
     * that order. Only after those does it fall back to the tdp pair. Every value must be a
     * Double, or the cast throws.
     */
    protected static Double getIssuerAmount(Map<String, Object> transaction) {
        // Elements are as follows
        // tca_client_amt
        // tcp_client_amt
        // tck_client_amt
        // tcw_client_amt
        // tsh_client_amt
        // tdp_client_amt +
        // tdp_client_cash_amt
        // tbt_client_amt
        // tae_client_amt

        Double issuerAmt = null;

        if ((issuerAmt = (Double) transaction.get("tca_client_amt")) != null) {
            return issuerAmt;
        }

        if ((issuerAmt = (Double) transaction.get("tcp_client_amt")) != null) {
            return issuerAmt;
        }

        if ((issuerAmt = (Double) transaction.get("tck_client_amt")) != null) {
            return issuerAmt;
        }

        if ((issuerAmt = (Double) transaction.get("tcw_client_amt")) != null) {
            return issuerAmt;
        }

        if ((issuerAmt = (Double) transaction.get("tsh_client_amt")) != null) {
            return issuerAmt;
        }

        if ((issuerAmt = (Double) transaction.get("tbt_client_amt")) != null) {
            return issuerAmt;
        }

        if ((issuerAmt = (Double) transaction.get("tae_client_amt")) != null) {
            return issuerAmt;
        }

        Double checkAmt = (Double) transaction.get("tdp_client_amt");
        Double cashAmt = (Double) transaction.get("tdp_client_cash_amt");

        // With tdp_client_amt 100.0 and tdp_client_cash_amt 20.0 the result is 120.0. With only
        // the cash amount 20.0 it is 20.0, and with neither it is null.
        if (checkAmt != null) {
            issuerAmt = checkAmt + ((cashAmt != null) ? cashAmt.doubleValue() : 0);
        } else {
            issuerAmt = cashAmt;
        }

        return issuerAmt;
    }

    /**
     * Follows the same order and fallback as getIssuerAmount, using the mod fields. For example,
     * tca_mod_amt 5.0 beside tdp_mod_amt 9.0 yields 5.0, because tca is checked first.
     */
    static Double getModAmt(Map<String, Object> transaction) {
        // These elements are as follows
        // tca_mod_amt
        // tcp_mod_amt
        // tck_mod_amt
        // tcw_mod_amt
        // tsh_mod_amt
        // tdp_mod_amt +
        // tdp_mod_cash_amt
        // tbt_mod_amt
        // tae_mod_amt

        Double modAmt = null;

        if ((modAmt = (Double) transaction.get("tca_mod_amt")) != null) {
            return modAmt;
        }

        if ((modAmt = (Double) transaction.get("tcp_mod_amt")) != null) {
            return modAmt;
        }

        if ((modAmt = (Double) transaction.get("tck_mod_amt")) != null) {
            return modAmt;
        }

        if ((modAmt = (Double) transaction.get("tcw_mod_amt")) != null) {
            return modAmt;
        }

        if ((modAmt = (Double) transaction.get("tsh_mod_amt")) != null) {
            return modAmt;
        }

        if ((modAmt = (Double) transaction.get("tbt_mod_amt")) != null) {
            return modAmt;
        }

        if ((modAmt = (Double) transaction.get("tae_mod_amt")) != null) {
            return modAmt;
        }

        Double checkAmt = (Double) transaction.get("tdp_mod_amt");
        Double cashAmt = (Double) transaction.get("tdp_mod_cash_amt");

        if (checkAmt != null) {
            modAmt = checkAmt + ((cashAmt != null) ? cashAmt.doubleValue() : 0);
        } else {
            modAmt = cashAmt;
        }

        return modAmt;
    }

    /**
     * Dumps every field with tab separators, including the cached rule processor map and the
     * current transaction.
     */
    @Override
    public String toString() {
        final String TAB = "    ";

        String retValue = "";

        retValue = "MessageProcessor ( " + super.toString() + TAB + "_server = " + this._server + TAB
                + "_processorName = " + this._processorName + TAB + "_monitor = " + this._monitor + TAB
                + "_metadataService = " + this._metadataService + TAB + "_propHelper = " + this._propHelper + TAB
                + "_alertProc = " + this._alertProc + TAB + "_tranProc = " + this._tranProc + TAB + "_ruleProc = "
                + this._ruleProc + TAB + "_shouldShutdown = " + this._shouldShutdown + TAB + "_shouldInstrument = "
                + this._shouldInstrument + TAB + "_errorLimit = " + this._errorLimit + TAB + "_agsPerf = "
                + this._agsPerf + TAB + "_mqMessageStore = " + this._mqMessageStore + TAB
                + "_smhBuildNumOffset = " + this._smhBuildNumOffset + TAB + "_smhBuildNumLength = "
                + this._smhBuildNumLength + TAB + "_tpd = " + this._tpd + TAB + "_sorconn = " + this._sorconn + TAB
                + "_sorAvailable = " + this._sorAvailable + TAB + "_encoding = " + this._encoding + TAB + "_safer = "
                + this._safer + TAB + "_errorHandler = " + this._errorHandler + TAB + "_reloadRules = "
                + this._reloadRules + TAB + "_shortName = " + this._shortName + TAB + "ruleProcMap = "
                + this.ruleProcMap + TAB + "rrfBuildNumLen = " + this.rrfBuildNumLen + TAB + "_drainer = "
                + this._drainer + TAB + " )";

        return retValue;
    }


}
