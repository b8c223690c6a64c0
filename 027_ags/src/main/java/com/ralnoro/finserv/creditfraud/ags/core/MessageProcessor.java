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
 * The Abstract MessageProcessor class is the base class of the MessageProcessor thread. Such a thread is responsible
 * for fetching the message from designated queue or file depending on the messaging type configuration in the cmx ini
 * file and calling SAS rules to process the message. From the results of SAS rules processing, the thread collects
 * alert records and the transaction records to build, then updates the database accordingly.
 * 
 */
public abstract class MessageProcessor implements Runnable, Constants {

	/**
	 * Rule processors are created lazily per build and tenant and cached in ruleProcMap, so
	 * _ruleProc only points at the processor used for the most recent message.
	 */
	private static final Logger log = LogManager.getLogger(MessageProcessor.class, LogManager.LogComponent.MESSAGEPROC);
	Server _server;
	public String _processorName;
	Notifications _monitor;
	MetadataService _metadataService;
	PropertyHelper _propHelper;
	AlertProcessor _alertProc;
	TransactionProcessor _tranProc;
	private RuleProcessor _ruleProc;
	boolean _shouldShutdown;
	boolean _shouldInstrument;
	int _errorLimit;
	protected MessageStats _agsPerf;
	protected Map<String, AGSMessageInfo> _mqMessageStore;
	int _smhBuildNumOffset;
	int _smhBuildNumLength;
	TransactionProcData _tpd;
	RecoverableDbConnection _sorconn;
	boolean _sorAvailable;
	private String _encoding;
	public Safer _safer;
	public ErrorHandler _errorHandler;
	public boolean _reloadRules;
	String _shortName;
	private AlertService _alertService;

	public MessageProcessor(Server server, String processorName, String shortName) throws ServiceException, IOException,
	        MQException, InterruptedException {

		_server = server;
		_processorName = processorName;
		_shortName = shortName;
		_metadataService = ServiceFactory.getInstance().getMetadataService();
		_propHelper = ServiceFactory.getInstance().getPropertyHelper();
		_monitor = Notifications.getInstance();
		// Offset and length of smh_build_num inside the raw message are read once from metadata at
		// construction.
		FieldDefinition field = (_metadataService.getFieldForName("smh_build_num"));
		_smhBuildNumLength = field.getLength();
		_smhBuildNumOffset = field.getStartPosition();
		// Instrumentation stays on for every value except "false" (any case) after chomping, so a
		// missing or empty property leaves it enabled.
		_agsPerf = new MessageStats(
		        !("false".equalsIgnoreCase(StringUtils.chomp(_propHelper.getProperty("ags_should_instrument")))),
		        _processorName);
		_alertProc = ServiceFactory.getInstance().newAlertProcesor(_agsPerf, _processorName);
		_tranProc = ServiceFactory.getInstance().newTransactionProcessor(this);
		_alertService = ServiceFactory.getInstance().getAlertService();
		// Runs the subclass override before the subclass's own field initializers and constructor
		// body, and before _mqMessageStore below is assigned, so the override must not depend on
		// either.
		initMessageService();
		_mqMessageStore = new HashMap<String, AGSMessageInfo>();
		String nonFatalErrorLimit = _propHelper.getProperty("ags_error_threshold");
		// A blank or absent threshold defaults to 25; a non-numeric value makes Integer.parseInt
		// throw and the constructor fails.
		_errorLimit = StringUtil.isEmptyIgnoreSpace(nonFatalErrorLimit) ? 25 : Integer.parseInt(nonFatalErrorLimit);

		_safer = Safer.getInstance();
		_errorHandler = ErrorHandler.getInstance();
		BaseDataSource sords = ServiceFactory.getInstance().getDataSource("sor");
		_sorconn = sords.getRecoverableDbConnection();
		// Both the recoverable wrapper and its connection must exist; if not, the first
		// transaction triggers a restore attempt through checkAndRestoreSorConnection.
		_sorAvailable = (_sorconn != null && _sorconn.getConnection() != null);
	}

	/**
	 * One rule processor per build number and tenant root pair; lookups depend on BuildTenant's
	 * equals and hashCode.
	 */
	private Map<BuildTenant, RuleProcessor> ruleProcMap = new HashMap<BuildTenant, RuleProcessor>();
	private Integer rrfBuildNumLen;

	/**
	 * Creates and caches the processor on first use, so every later message for the same build and
	 * tenant reuses it.
	 */
	private RuleProcessor getRuleProcessor(Integer buildNum, Integer tenantRootMultiOrg) throws ServiceException,
	        IOException {
		BuildTenant bt = new BuildTenant(buildNum, tenantRootMultiOrg);
		RuleProcessor ruleProc = ruleProcMap.get(bt);
		if (ruleProc == null) {
			ruleProc = ServiceFactory.getInstance().newRuleProcessor(buildNum, tenantRootMultiOrg, _shortName, _server);
			ruleProcMap.put(bt, ruleProc);
		}
		return ruleProc;
	}

	List<RuleProcessor> getRuleProcessors() {
		List<RuleProcessor> procs = new ArrayList<RuleProcessor>();
		Iterator<BuildTenant> iter = ruleProcMap.keySet().iterator();
		while (iter.hasNext()) {
			procs.add(ruleProcMap.get(iter.next()));
		}
		return procs;
	}

	/**
	 * Returns the batch size of the transaction processor.
	 * 
	 * @return the batch size
	 */
	int getBatchSize() {
		return _tranProc.getBatchSize();
	}

	/**
	 * Returns the transaction processor.
	 * 
	 * @return TransactionProcessor _tranProc
	 */
	public TransactionProcessor getTranProcessor() {
		return _tranProc;
	}

	/**
	 * Closes every cached processor with close(true), then swaps in an empty map so the next
	 * message for any build creates a fresh processor.
	 */
	private void shutdownRuleProcessors() {
		Iterator<BuildTenant> iter = ruleProcMap.keySet().iterator();
		while (iter.hasNext()) {
			RuleProcessor ruleProc = ruleProcMap.get(iter.next());
			if (ruleProc != null)
				ruleProc.close(true);
		}
		ruleProcMap = new HashMap<BuildTenant, RuleProcessor>();
	}

	/**
	 * Shutdown the Alert Engine rule processor for the exact build and tenant specified, if it should be closed.
	 * 
	 * @param buildTenant
	 */
	void shutdownRuleProcessor(BuildTenant buildTenant) {
		// Removes the entry only when it is actually closed, so the next message for that build
		// and tenant recreates it.
		RuleProcessor ruleProc = ruleProcMap.get(buildTenant);
		if (ruleProc != null && ResourceMonitor.shouldClose(ruleProc)) {
			ruleProc.close(false);
			ruleProcMap.remove(buildTenant);
		}
	}

	/**
	 * This method initializes the MQ message service and establishes connection. The Abstract MessageProcessor class
	 * has provided an abstract definition for this method and its implementations will vary based on the
	 * ags_messagetype configuration.
	 */
	protected abstract void initMessageService() throws ServiceException, MQException;

	/**
	 * This method is used to fetch the messages from MQ queue, persistent data store, or message file. The processor
	 * sleeps and waits for the periodic fetch from MQ component or persistent data store, or when there is any message
	 * written into the message file which gets detected by File Listener. The abstract MessageProcessor class has
	 * provided an abstract definition for this method and its implementations will vary based on the ags_messagetype
	 * configuration.
	 * 
	 * @return byte[] mssg - Message contents as byte array.
	 * @throws MQException
	 * @throws IOException
	 * @throws ServiceException
	 * @throws EOFException
	 */
	protected abstract byte[] getMessage() throws MQException, EOFException, IOException, ServiceException;

	/**
	 * Checks if alert engine message processor should run based on server state.
	 * 
	 * @return true if service should run
	 */
	protected boolean shouldRun() {
		// While the server quiesces, this waits in 5 second slices and rechecks. An interrupt is
		// ignored and the loop rechecks too. It returns false as soon as shutdown begins, even
		// mid-quiesce.
		while (_server.isQuiescing() && !_server.isShutdownInProgress()) {
			try {
				synchronized (this) {
					if (log.isDebugEnabled()){
						log.debug(_processorName + " in wait mode. ");
					}
					wait(5000);
				}

			} catch (InterruptedException e) {
			}
		}
		if (log.isDebugEnabled()){
			log.debug(_processorName + " state " + !_server.isShutdownInProgress());
		}
		return !_server.isShutdownInProgress();
	}

	private MessageDrainer _drainer = MessageDrainer.getInstance();

	/**
	 * Message processor of an Alert Engine thread. Message processor fetches the message from MQ queue, persistent
	 * datastore or a file and runs rule processing on it. If any errors are encountered during processing then they
	 * are handled and processing continues with the next message.
	 */
	public void run() {

		log.info(_processorName
		        + ": SAS and MQ have been contacted, so start processing messages (version of $Date: 2013/07/31 19:56:58 $)");
		// One message per iteration; every Throwable is caught below so a failing message never
		// ends the thread.
		while (shouldRun()) {
			// Cleared first so log lines for control messages do not carry the previous
			// transaction's id.
			LogHelper.clearCmxTranId();
			try {
				// Checked only at the top of an iteration, so rule processors are never closed
				// while a message is being processed.
				if (_reloadRules) {
					log.info(" The Alert Engine rule processors will be deactivated and reinitialized on demand.");
					shutdownRuleProcessors();
					_reloadRules = false;
				}
				// A fresh holder per message keeps error flags and fields from leaking between
				// messages; the catch block reports through it.
				_tpd = new TransactionProcData();
				_tpd.message = getMessage();
				if (log.isDebugEnabled()){
					LogHelper.debug(log, _processorName + " got message of length " + _tpd.message.length);
				}
				// Control messages are recognised before decoding and are never treated as
				// transactions.
				if (_monitor.isPingMessage(_tpd.message)) {
					// just ignore it, we got data!
					continue;
				}

				// The loop does not exit here; it ends when shouldRun sees the server's shutdown
				// state.
				if (Notifications.isInternalShutdownMessage(_tpd.message)) {
					if (_server.isShutdownInProgress()) {
						// shutdown message received so just stop accepting new data
						LogHelper.info(log, _processorName + ": Alert Engine Message Processor "
						        + Thread.currentThread().getName() + " received shutdown MQ message");
					}
					continue;
				}

				if (Notifications.isFlushBatchMessage(_tpd.message)) {
					// MQ batch flush message received so write any batched data to database
					_tranProc.updateBatch(true);
					continue;
				}

				if (Notifications.isRefreshRulesMessage(_tpd.message)) {
					// refresh rules messages are ignored
					continue;
				}
				TransactionDecoder.decode(_tpd);
				// smh_multi_org_id must decode as a Float; any other type throws
				// ClassCastException and the message goes to the catch block.
				_tpd.tenantRootMultiOrg = _alertService.getTenantRootMultiOrgId((Float) _tpd.transaction.get("smh_multi_org_id"));
				_tpd.cmx_tran_id = (Double) _tpd.transaction.get("cmx_tran_id");
				// A decoded id of 12345.0 is logged as "12345".
				if(_tpd.cmx_tran_id != null){
					LogHelper.setCmxTranId(Long.toString(_tpd.cmx_tran_id.longValue()));
				}
				if (log.isDebugEnabled()){
					LogHelper.debug(log, _processorName + " Sending transaction to SAS for rule processing ");
				}
				if (log.isDebugEnabled()){
					LogHelper.debug(log, _processorName + " Received transaction with type : " + _tpd.tranType);
				}
				// Only presence is checked here; the rule processor below is chosen by
				// _tpd.buildId.
				Double bldId = (Double) _tpd.transaction.get("smh_build_num");
				if (bldId == null) {
					String errorMessage = "smh_build_num has empty value - transaction type: " + _tpd.tranType
					        + "  cannot process transaction";
					LogHelper.error(log, errorMessage);
					_tpd.errorMessage = errorMessage;
					// without the smh_build_num, we cannot even hope to load anything = no rule processor, no database
					// dao, no nothing. Warn and quit.
					_errorHandler.processDataErrors(_tpd);
					continue;
				}
				// Checked after decoding, so messages rejected for a missing build never touch the
				// database; a message that fails here is reported and not retried.
				if (!checkAndRestoreSorConnection()) {
					String errorMessage = _sorconn.getLastKnownError();
					String prefix = "MessageProcessor " + _processorName + " unable to establish SOR connection: ";
					_tpd.errorMessage = prefix + errorMessage;
					_errorHandler.processErrors(_tpd);
					continue;
				}
				// Binds the SOR connection to this thread for the remaining steps of this message.
				ServiceFactory.setThreadLocalConnection(_sorconn.getConnection(), "sor");
				if (log.isDebugEnabled()){
					LogHelper.debug(log, _processorName + " Getting rule processor for build " + _tpd.buildId);
				}
				_ruleProc = getRuleProcessor(_tpd.buildId, _tpd.tenantRootMultiOrg);
				_ruleProc.executeRules(_tpd);
				// Rule failures come back through hasErrors rather than as exceptions and are
				// treated as bad input.
				if (_tpd.hasErrors) {
					// SAS exception or warning on bad input - log message
					LogHelper.error(log, " SAS rule processing failure: " + _tpd.errorMessage);
					_errorHandler.processDataErrors(_tpd);
					continue;
				}
				if (log.isDebugEnabled()){
					LogHelper.debug(log, _processorName + " Proceeing fired rules for build " + _tpd.buildId);
				}
				_ruleProc.processRuleFired(_tpd);
				_agsPerf.setSasToJavaDone(_tpd);
				// cmx_client_amt and cmx_mod_amt are derived columns- can only be derived after r_rule_fired
				// information is processed
				_tpd.transaction.put("cmx_client_amt",getIssuerAmount(_tpd.transaction));
				_tpd.transaction.put("cmx_mod_amt",getModAmt(_tpd.transaction));
				// process info returned by SAS and update alert tables
				if (log.isDebugEnabled()){
					LogHelper.debug(log, _processorName + " Alert processing for build " + _tpd.buildId);
				}
				_alertProc.processAlert(_tpd);
				// process info returned by SAS and update tran table
				if (log.isDebugEnabled()){
					LogHelper.debug(log, _processorName + " Transaction processing for build " + _tpd.buildId);
				}
				_tranProc.processTransaction(_tpd);
				// The count is stored only when both the decoded count and the instance id are
				// present.
				Double smcMsgCount = (Double) _tpd.transaction.get("smc_msg_cnt");
				String uscInstId = _metadataService.getSmcUscInstId(_tpd.message);
				if (smcMsgCount != null && uscInstId != null) {
					storeMessage(uscInstId, _metadataService.getSmcMsgCount(_tpd.message), smcMsgCount.longValue());
				}

				if (log.isDebugEnabled()){
					LogHelper.debug(log, _processorName + " SAS rule processing completed successfully");
				}
			} catch (Throwable t) {
				String errorMessage = "Error processing transaction of type " + _tpd.tranType + " " + t.getMessage();
				LogHelper.error(log, errorMessage, t);
				_tpd.error = t;
				_tpd.errorMessage = errorMessage;
				_errorHandler.processErrors(_tpd);
				// Database failures mark the SOR unavailable so the next message attempts a
				// reconnect before using it.
				if (t instanceof DataAccessRuntimeException || t instanceof SQLException
				        || t.getCause() instanceof SQLException) {
					_sorAvailable = false;
				}

			}
		}
		// flush any batched transactions before exiting, unless quiescing
		try {
			// Pending batch data is written only on a normal stop; during quiesce it is left
			// unwritten and only its size is logged.
			if (!_server.isQuiescing()) {
				LogHelper.info(log, _processorName + ": Flushing remaining transactions before exit");
				_tranProc.updateBatch(true);
			} else if (_tranProc._batchData != null && _tranProc._batchData.size() > 0) {
				LogHelper.info(log,
				        "The Alert Engine is in quiesce mode so " + _tranProc._batchData.size()
				                + " pending transactions cannot be flushed to the database");
			}

		} catch (Throwable t) {
			String errorMessage = " Error flushing transactions from " + _processorName + " " + t.getMessage();
			// Every batched entry gets the same error before the whole batch goes to the error
			// handler; null slots are skipped.
			for (TransactionProcData bt : _tranProc._batchData) {
				if (bt != null) {
					bt.errorMessage = errorMessage;
					bt.error = t;
				}
			}
			_errorHandler.processErrors(_tranProc._batchData);
		}
	}

	/**
	 * Initialize instrumentation
	 * 
	 * @param value
	 *            true if instrument messageProcessor
	 */
	void instrument(boolean value) {
		_shouldInstrument = value;
	}

	/**
	 * Stores count of messages received from TS in message store.
	 * 
	 * @param uscInstId
	 *            TS Instance ID
	 * @param smcMsgCount
	 *            Count of messages received from TS in byte format.
	 * @param lastMessageCount
	 *            Count of messages received from TS in long format.
	 */
	protected void storeMessage(String uscInstId, byte[] smcMsgCount, long lastMessageCount) {
		// Keyed by instance id, so only the latest count per instance is kept and earlier ones are
		// overwritten.
		AGSMessageInfo info = new AGSMessageInfo();
		info.uscInstId = uscInstId;
		info.smcMsgCount = lastMessageCount;
		info.smcMsgCountByteVal = smcMsgCount;
		_mqMessageStore.put(uscInstId, info);
	}

	/**
	 * Returns an instance of MessageStats object associated with message processor.
	 * 
	 * @return - MessageStats object {@link MessageStats}
	 */
	MessageStats getStats() {
		return _agsPerf;
	}

	/**
	 * Returns number of messages received from TS of remote system.
	 * 
	 * @return Count of messages received from TS in byte and long format, keyed by TS instance ID
	 */
	Map<String, AGSMessageInfo> getLastMessageProcessed() {

		return _mqMessageStore;
	}

	/**
	 * Shuts down rule processors and closes the message drainer
	 */
	public void close() {
		shutdownRuleProcessors();
		_drainer.close();
	}

	/**
	 * Restore is attempted only after the connection was marked unavailable; with no wrapper this
	 * keeps returning false.
	 */
	private boolean checkAndRestoreSorConnection() {
		if (_sorAvailable)
			return true;
		if (_sorconn != null)
			_sorAvailable = _sorconn.checkAndRestoreConnection();
		return _sorAvailable;
	}

	/**
	 * Method to assign issuer amount
	 * @param transaction
	 * @return
	 */

	protected static Double getIssuerAmount(Map<String, Object> transaction){
		// The first non-null type-specific amount wins, in the order listed. Only when all are
		// null are the tdp amounts combined. Example: tdp_client_amt 100.0 and tdp_client_cash_amt
		// 20.0 give 120.0. A cash amount of 20.0 alone gives 20.0. Neither gives null.
		Double issuerAmt=null;
			if((issuerAmt=((Double) transaction.get("tca_client_amt"))) != null) {
				return issuerAmt; // cash advance
			}
			else if((issuerAmt=((Double) transaction.get("tcp_client_amt"))) != null) {
				return issuerAmt; // Cash Pickup
			}
			else if((issuerAmt=((Double) transaction.get("tck_client_amt"))) != null) {
				return issuerAmt; // Check Transaction
			}
			else if((issuerAmt=((Double) transaction.get("tcw_client_amt"))) != null) {
				return issuerAmt; // Cash Withdrawal
			}
			else if((issuerAmt=((Double) transaction.get("tsh_client_amt"))) != null) {
				return issuerAmt; // Share Draft
			}
			else if((issuerAmt=((Double) transaction.get("tbt_client_amt"))) != null){
				return issuerAmt; // Balance Transfer
			}
			else if((issuerAmt=((Double) transaction.get("tae_client_amt"))) != null){
				return issuerAmt; // Authorization Exception
			}
			else{
				Double checkAmt = (Double) transaction.get("tdp_client_amt");
				Double cashAmt = (Double) transaction.get("tdp_client_cash_amt");
				if (checkAmt != null) {
					issuerAmt = checkAmt + ((cashAmt != null) ? cashAmt.doubleValue() : 0);
				} else {
					issuerAmt = cashAmt;
				}
			}
		return issuerAmt;
	}
	/**
	 * Same precedence as getIssuerAmount, on the mod amount fields. Example: tdp_mod_amt 50.0 with
	 * no tdp_mod_cash_amt gives 50.0. A non-Double value in any field throws ClassCastException.
	 */
	static Double getModAmt(Map<String, Object> transaction){
		Double modAmt=null;
			if((modAmt=((Double) transaction.get("tca_mod_amt"))) != null) {
				return modAmt; // cash advance
			}
			else if((modAmt=((Double) transaction.get("tcp_mod_amt"))) != null) {
				return modAmt; // Cash Pickup
			}
			else if((modAmt=((Double) transaction.get("tck_mod_amt"))) != null) {
				return modAmt; // Check Transaction
			}
			else if((modAmt=((Double) transaction.get("tcw_mod_amt"))) != null) {
				return modAmt; // Cash Withdrawal
			}
			else if((modAmt=((Double) transaction.get("tsh_mod_amt"))) != null) {
				return modAmt; // Share Draft
			}
			else if((modAmt=((Double) transaction.get("tbt_mod_amt"))) != null){
				return modAmt; // Balance Transfer
			}
			else if((modAmt=((Double) transaction.get("tae_mod_amt"))) != null){
				return modAmt; // Authorization Exception
			}
			else{
				Double checkAmt = (Double) transaction.get("tdp_mod_amt");
				Double cashAmt = (Double) transaction.get("tdp_mod_cash_amt");
				if (checkAmt != null) {
					modAmt = checkAmt + ((cashAmt != null) ? cashAmt.doubleValue() : 0);
				} else {
					modAmt = cashAmt;
				}
			}
		return modAmt;
	}


	@Override
	public String toString()
	{
		String TAB = "    ";
		String retValue = "";
		retValue =
		         "MessageProcessor ( " + super.toString() + TAB + "_server = " + this._server + TAB + "_processorName = "
		                 + this._processorName + TAB + "_monitor = " + this._monitor + TAB + "_metadataService = "
		                 + this._metadataService + TAB + "_propHelper = " + this._propHelper + TAB + "_alertProc = "
		                 + this._alertProc + TAB + "_tranProc = " + this._tranProc + TAB + "_ruleProc = " + this._ruleProc
		                 + TAB + "_shouldShutdown = " + this._shouldShutdown + TAB + "_shouldInstrument = "
		                 + this._shouldInstrument + TAB + "_errorLimit = " + this._errorLimit + TAB + "_agsPerf = "
		                 + this._agsPerf + TAB + "_mqMessageStore = " + this._mqMessageStore + TAB
		                 + "_smhBuildNumOffset = " + this._smhBuildNumOffset + TAB + "_smhBuildNumLength = "
		                 + this._smhBuildNumLength + TAB + "_tpd = " + this._tpd + TAB + "_sorconn = " + this._sorconn
		                 + TAB + "_sorAvailable = " + this._sorAvailable + TAB + "_encoding = " + this._encoding + TAB
		                 + "_safer = " + this._safer + TAB + "_errorHandler = " + this._errorHandler + TAB
		                 + "_reloadRules = " + this._reloadRules + TAB + "_shortName = " + this._shortName + TAB
		                 + "ruleProcMap = " + this.ruleProcMap + TAB + "rrfBuildNumLen = " + this.rrfBuildNumLen + TAB
		                 + "_drainer = " + this._drainer + TAB + " )";

		return retValue;
	}
}
