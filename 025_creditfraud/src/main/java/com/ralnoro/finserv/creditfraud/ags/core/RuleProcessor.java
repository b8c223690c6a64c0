/*
 * Runs one build's fraud rules by sending raw transaction messages to a transaction message
 * processor over a pair of data streams and reading back the scored transaction. Setup reads
 * connection and database settings and starts the processor. It then waits for a handshake line,
 * loads transaction definitions into a reader, and caches the deployed rules by rule id and by
 * mainframe slot, together with their queue data. After executeRules fills a transaction,
 * processRuleFired decodes the rule-fired bitmap in it and, for each alert type, keeps the fired
 * rule whose queue has the lowest priority number. executeRules and close are synchronized, and a
 * closed processor is initialized again on its next executeRules call.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.EnvironmentProperties;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.BinaryUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the connection streams and rule lookup maps for a single build; each instance talks to its
 * own transaction message processor.
 */
public class RuleProcessor implements Constants {
	protected static final Logger log = LogManager.getLogger(
			RuleProcessor.class, LogManager.LogComponent.MESSAGEPROC);

	/**
	 * Created in init; the buffered data streams below wrap its output and input streams.
	 */
	protected TransactionMessageProcessor _tranMsgProcessor;
	protected DataInputStream _tranMsgProcessorIn;
	protected DataOutputStream _tranMsgProcessorOut;
	protected TransactionReader _agsReader;		
	/**
	 * Milliseconds since the epoch, taken at the start of the most recent executeRules call.
	 */
	protected long _lastAccess;

	protected Integer _buildNum;
	/**
	 * Rule id to the row map returned by getDeployedRules; _createRfd returns null for any rule id
	 * that is not a key here.
	 */
	protected Map<Integer, Map> ruleMap = new HashMap<Integer, Map>();
	/**
	 * Slot number (1-based bit position in the rrf bitmap) to rule id; if two rows share a slot,
	 * the later row wins.
	 */
	protected Map<Integer, Integer> ruleSlotMap = new HashMap<Integer, Integer>();
	/**
	 * Filled only for Production rules whose queue is active; in processRuleFired a lower number
	 * means a higher priority.
	 */
	protected Map<Integer, Integer> ruleQPriorityMap = new HashMap<Integer, Integer>();
	/**
	 * Filled under the same condition as ruleQPriorityMap; a fired rule can become an alert only
	 * if its id is a key here.
	 */
	protected Map<Integer, Long> ruleQIdMap = new HashMap<Integer, Long>();
	protected Map<Integer, String> ruleQStatusMap = new HashMap<Integer, String>();
	protected Map<Integer, Integer> ruleExecOrderMap = new HashMap<Integer, Integer>();
	/**
	 * Both timestamps are copied onto every TransactionProcData that executeRules handles.
	 */
	protected Date queueUpdateTimestamp;
	protected Date buildCreateTimestamp;

	protected PropertyHelper _propHelper;
	protected AlertService _alertService;
	protected ErrorHandler _errorHandler;

	protected String _processorName;
	/**
	 * True while executeRules is exchanging a message with the processor.
	 */
	protected boolean _processing;
	/**
	 * Set by close and cleared once executeRules has run init again.
	 */
	protected boolean _closed;
	protected boolean _trace;
	protected boolean _debug;

	/**
	 * Masks ordered from the most significant bit down, so index j tests the j-th bit counting
	 * from the high end; for example 0x80 is j = 0.
	 */
	protected static final byte[] RRF_BITMASK = new byte[] { (byte) 0x80,
			(byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08, (byte) 0x04,
			(byte) 0x02, (byte) 0x01 };
	
	
	/**
	 * Connects and loads rules at once through init, so construction fails if the handshake
	 * reports ERROR or a deployed rule's queue cannot be found.
	 */
	public RuleProcessor(Integer buildId, String procName, boolean debug, boolean trace)
			throws ServiceException, IOException {
	
		_buildNum = buildId;
		_processorName = procName;
		_trace = trace;
		_debug = debug;
		// The fields are assigned first because init logs _processorName and loads rules for
		// _buildNum.
		init(debug,trace);
	
	}

	/**
	 * creates a rule processor named "Test" without initializing its components
	 */
	public RuleProcessor(Integer buildId, boolean debug, boolean trace)
			throws ServiceException, IOException {

		_buildNum = buildId;
		_processorName = "Test";
		_trace = trace;
		_debug = debug;

	}

	/**
	 * initializes the components required for Rule Processing
	 */
	private void init(boolean debug, boolean trace) throws ServiceException, IOException {
		// Order matters: the processor has to be started before its streams exist, the handshake
		// has to be read before the definitions, and the definitions have to be loaded before any
		// result can be parsed.
		log.info("Start init rule processor for build " + _buildNum  + " for " + _processorName);
		_tranMsgProcessor = new SocketTransactionMessageProcessorImpl();

		// Initialize all requires components for remote execution
		_propHelper = ServiceFactory.getInstance().getPropertyHelper();
		_alertService = ServiceFactory.getInstance().getAlertService();
		_errorHandler = ErrorHandler.getInstance();

		// Host and port come from the property helper, while the login values come from the
		// environment properties.
		String iomHost = _propHelper.getProperty("ags_iom_host");
		String iomPort = _propHelper.getProperty("ags_iom_port");
		String iomUser = Controller.getProperties().getIomUser();
		String iomPasswd = Controller.getProperties().getIomPasswd();
		String resultsDir = _propHelper.getProperty("ags_results_dir_sasiom");
		String macroCatalogDir = _propHelper
				.getProperty("ags_macro_catalog_directory_path");
		String sas_command = _propHelper.getProperty("ags_start_sas_command");
		
		// ASIS Pass
		EnvironmentProperties ep = Controller.getProperties();
		// The SOR and RH login values are passed unchanged to the processor's init.
		String sorUser = ep.getSorUser();
		String sorPasswd = ep.getSorAsisPasswd();
		String sorDatabase = ep.getSorDsn();
		String sorSchema = ep.getSorSchema();
		// RHW Pass
		String rhwUser = ep.getRhUser();
		String rhwPasswd = ep.getRhPasswd();
		String rhwDatabase = ep.getRhDsn();
		String rhwSchema =  ep.getRhSchema();
		


		// Fall back to the generic macro catalog property when the AGS one is empty
		if (StringUtil.isEmptyIgnoreSpace(macroCatalogDir)) {
			// The fallback value may itself be empty or null; the warning is logged either way.
			macroCatalogDir = _propHelper
					.getProperty("macro_catalog_directory_path");
			log.warn(_processorName + ": Using macro catalog " + macroCatalogDir
					+ " from property " + "macro_catalog_directory_path"
					+ " because property " + "ags_macro_catalog_directory_path"
					+ " is empty");
		}

		String generatedCodeDir = _propHelper
				.getProperty("ags_generated_rule_code_dir_sasiom");
		String mainFrameCodePage = _propHelper
				.getProperty("mainframe_encoding_charset_name_for_sas");
		// Only a missing property gets the default; an empty string is kept as it is.
		if (mainFrameCodePage == null) {
			mainFrameCodePage = "EBCDIC1047";
		}

		Map<String, Object> rootMultiOrg = ServiceFactory.getInstance()
				.getMetadataService().getRootMultiOrg();
		// The multi-org node key is read from the root multi-org map and passed to the processor
		// as a String.
		String multiOrgNodeKey = (String) rootMultiOrg
				.get("MULTI_ORG_NODE_KEY");
		
		String dbTimeZoneHms = ServiceFactory.getInstance()
				.getMetadataService().getDatabaseTimezoneHms();

		// Get and start TransactionMessageProcessor which does actual
		// VarInput/VarOutputStream communication
		_tranMsgProcessor.init(iomHost, iomPort, iomUser, iomPasswd, sorUser,
				sorPasswd, sorSchema, sorDatabase,  
				rhwUser, rhwPasswd, rhwSchema, rhwDatabase,
				resultsDir, macroCatalogDir, generatedCodeDir,
				mainFrameCodePage, trace, "", sas_command , _buildNum,
				debug,_processorName, multiOrgNodeKey,dbTimeZoneHms);


		// Completing connection setup between Group/Tran Server via
		// DataInput/OutputStreams - as soon as the
		// TransactionMessageProcessor is started

		DataOutputStream tranMsgProcessorOut = new DataOutputStream(
				new BufferedOutputStream(_tranMsgProcessor.getOutputStream()));

		DataInputStream tranMsgProcessorIn = new DataInputStream(
				new BufferedInputStream(_tranMsgProcessor.getInputStream()));

		// Blocks until the processor writes its first UTF string: either client details, or
		// "ERROR" (any case, once trimmed) followed by a second string giving the reason.
		String clientCredentials = tranMsgProcessorIn.readUTF();

		// Connection is established 
		if ("ERROR".equalsIgnoreCase(clientCredentials.trim())) {
			String errmsg = tranMsgProcessorIn.readUTF();
			throw new ServiceException("unable to start age due to : "
					+ errmsg);

		} else {
			log.info(_processorName + ": Connection received from " + clientCredentials.trim());
		}
		
		// Set up the AgsTransactionReader

		TransactionReader agsReader = new TransactionReader(trace);
		agsReader.setMapCapacity(1024);
		// The definitions are read from the same input stream right after the handshake, so the
		// reader can later decode result transactions.
		agsReader.setTransactionDefinitions(tranMsgProcessorIn);

		// The streams are stored in fields only after the handshake and the definition load have
		// succeeded.
		_tranMsgProcessorIn = tranMsgProcessorIn;
		_tranMsgProcessorOut = tranMsgProcessorOut;
		_agsReader = agsReader;

		// Initialize rules/queue data

		initDeployedRules();

		if(log.isDebugEnabled()) log.debug("End init rule processor build " + _buildNum  + " for " + _processorName);

	}

	/**
	 * Executes the rules against the given transaction and stores the
	 * results in the given transaction data
	 */
	synchronized void executeRules(TransactionProcData tpd) throws IOException, Exception {
		if (log.isDebugEnabled()) {
			LogHelper.debug(log, "Start rule execution build " + _buildNum  + " for " + _processorName);
		}
		// A closed processor has lost its streams, so init rebuilds the connection and reloads the
		// rule data before this message is sent.
		if (_closed) {
			// If somehow this rule processor was closed and a transaction has come to this build's rule
			// processor, opens this rule processor again
			init(_debug,_trace);
			_closed = false;
		}
		_processing = true;
		_lastAccess = new Date().getTime();
		byte[] message = tpd.message;
		// send the transaction to Transaction Message Processor
		_tranMsgProcessorOut.writeShort(message.length);
		_tranMsgProcessorOut.write(message);
		// The output is buffered, so without the flush the processor would not receive the message
		// and the readUTF below would wait.
		_tranMsgProcessorOut.flush();

		// Build metadata is set before the reply is read, so error results carry it too.
		tpd.buildId = _buildNum;
		tpd.buildCreateTimestamp = buildCreateTimestamp;
		tpd.queueUpdateTimestamp = queueUpdateTimestamp;

		// Read the transaction results
		String transactionAcronym = _tranMsgProcessorIn.readUTF();

		// Unlike the handshake check, this comparison is case-sensitive: only "ERROR" after
		// trimming marks a failed transaction, and the next UTF string is its message.
		if ("ERROR".equals(transactionAcronym.trim())) {
			
			tpd.errorMessage = _tranMsgProcessorIn.readUTF();
			tpd.hasErrors = true;
			// Let us attach the transaction id to it so that error tracking data is written
			// at transaction (process level) level 
			if (tpd.cmx_tran_id == null) {	
				// With no scored transaction to read it from, the id is derived from the raw
				// message through the metadata service.
				tpd.cmx_tran_id = ServiceFactory.getInstance().getMetadataService().getCmxTranId(tpd.message);	
			}
		} else {
			tpd.transaction = _agsReader
					.readTransaction(_tranMsgProcessorIn);
			if (tpd.cmx_tran_id == null) {	
				// The id is taken from the scored transaction, where it is cast to a Double.
				tpd.cmx_tran_id = (Double) tpd.transaction.get("cmx_tran_id");	
			}
		}

		_processing = false;
		if (log.isDebugEnabled()) {
			LogHelper.debug(log, "End rule execution build " + _buildNum  + " for "+ _processorName);
		}
	}

	/**
	 * Fills the rule and queue maps from the deployed rules of _buildNum and records the queue and
	 * build timestamps; throws once if any referenced queue is missing.
	 */
	protected void initDeployedRules() throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Initalizing queue/rule slot data for alert processing");
		List rules = _alertService.getDeployedRules(_buildNum);
		boolean missingQueueData = false;
		Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			Map ruleData = (Map) iter.next();
			Integer slotId = (Integer) ruleData.get("slot_id");
			Integer ruleId = (Integer) ruleData.get("rule_id");
			Integer execOrder = (Integer) ruleData
					.get("exec_order");
			String ruleState = (String) ruleData.get("rule_state");
			// Trimmed so that padded values still match "Production" in the case-insensitive check
			// below.
			ruleState = ruleState != null ? ruleState.trim() : ruleState;
			ruleMap.put(ruleId, ruleData);
			// Every rule is put in ruleMap and ruleSlotMap whatever its state, so it can still
			// appear in allFiredRules even if it never becomes an alert.
			ruleSlotMap.put(slotId, ruleId);
			ruleExecOrderMap.put(ruleId, execOrder);
			Long queueId = (Long) ruleData.get("queue_id");
			// A rule without a queue id gets no queue entries, so it is reported as fired but
			// cannot be chosen for an alert.
			if (queueId != null) {
				Map queueData = _alertService.getQueue(queueId);
				if (queueData != null) {
					String queueStatus = (String) queueData
							.get("queue_status");
					queueStatus = (queueStatus != null) ? queueStatus.trim()
							: queueStatus;

					Integer queuePriority = (Integer) queueData
							.get("queue_priority");
					// A queue is active when its status is not blank and is neither QUIESCE nor
					// INACTIVE; for example, status "ACTIVE" with rule state "production " puts
					// the rule into all three queue maps.
					if (isActiveQueue(queueStatus)) {
						if ("Production"
								.equalsIgnoreCase(ruleState)) {
							ruleQStatusMap.put(ruleId, queueStatus);
							ruleQPriorityMap.put(ruleId, queuePriority);
							ruleQIdMap.put(ruleId, queueId);
						}
					}

				} else {
					// The loop goes on, so every missing queue is logged before a single exception
					// is thrown after it.
					missingQueueData = true;
					log.error("Rule ID " + ruleId + " uses Queue ID" + queueId
							+ " which is not available");
				}
			}
		}
		if (missingQueueData)
			throw new ServiceException("Missing Queues for build " + _buildNum);

		queueUpdateTimestamp = _alertService.getQueueUpdateTimestamp();
		// Only the first row's build_timestamp is read.
		if (rules != null && rules.size() > 0) {
			Map ruleData = (Map) rules.get(0);
			buildCreateTimestamp = (Date) ruleData
					.get("build_timestamp");
		}
	}

	/**
	 * Builds allFiredRules for every set bit that maps to a known rule, and alertRfdMap with one
	 * chosen rule per alert type, then stores both on tpd.
	 */
	protected void processRuleFired(TransactionProcData tpd) {

		Map<String, RuleFiredData> alertRfdMap = new HashMap<String, RuleFiredData>();

		if (log.isDebugEnabled()) {
			LogHelper.debug(log, "Start rule fired processing build " + _buildNum  + " for " + _processorName);
		}
		// Built once from the transaction and shared by every RuleFiredData made in this call.
		RuleVariableData rvd = new RuleVariableData(tpd.transaction);
		List<RuleFiredData> allFiredRules = getFiredRuleIds(tpd.transaction, rvd);
		Map<String, List<Integer>> alertTypeFiredRules = new HashMap<String, List<Integer>>();

		for (RuleFiredData rfd : allFiredRules) {
			String ruleAlertType = rfd._alertType;
			Integer ruleId = rfd._ruleId;

			// Only rules that have an alert type and an active Production queue compete for an
			// alert.
			if (ruleAlertType != null && ruleQIdMap.get(ruleId) != null) {
				List<Integer> ruleIds = alertTypeFiredRules.get(ruleAlertType);
				if (ruleIds == null) {
					ruleIds = new ArrayList<Integer>();
					alertTypeFiredRules.put(ruleAlertType, ruleIds);
				}
				ruleIds.add(ruleId);
			}
		}
		for (String alertType : alertTypeFiredRules.keySet()) {
			List<Integer> firedRules = alertTypeFiredRules.get(alertType);
			Integer selectedRuleId = null;
			// The lowest priority number wins, and because the test is strict, a tie keeps the
			// rule found first, that is, the lower slot; with rule A at priority 3 and rule B at
			// priority 1 in the same alert type, B is chosen.
			int selectedQpriority = Integer.MAX_VALUE;
			if (firedRules != null && firedRules.size() > 0) {
				Iterator<Integer> iter = firedRules.iterator();
				while (iter.hasNext()) {
					Integer ruleId = iter.next();
					Integer qPriority = ruleQPriorityMap.get(ruleId);
					if (qPriority != null
							&& qPriority.intValue() < selectedQpriority) {
						selectedQpriority = qPriority;
						selectedRuleId = ruleId;
					}
				}
			}
			if (selectedRuleId != null) {
				Map ruleData = ruleMap.get(selectedRuleId);
				// A fresh RuleFiredData is created for the chosen rule instead of reusing the one
				// in allFiredRules.
				RuleFiredData rfd = _createRfd(selectedRuleId, tpd.transaction,
						rvd);
				alertRfdMap.put(alertType, rfd);
			}
		}
		tpd.allFiredRules = allFiredRules;
		tpd.alertRfdMap = alertRfdMap;
		if (log.isDebugEnabled()) {
			LogHelper.debug(log, "End rule fired processing build " + _buildNum  + " for " + _processorName);
		}
	}

	/**
	 * Walks rrf_rule_data byte by byte and bit by bit, turning each set bit into a slot number and
	 * then into RuleFiredData; a missing bitmap gives an empty list.
	 */
	protected List<RuleFiredData> getFiredRuleIds(Map<String, Object> transaction,
			RuleVariableData rvd) {
		List<RuleFiredData> firedRules = new ArrayList<RuleFiredData>();

		byte[] rrf = (byte[]) transaction.get("rrf_rule_data");
		if (log.isDebugEnabled())
			LogHelper.info(log, "RRF_RULE_DATA=" + StringUtils.toHex(rrf));
		if (rrf != null) {
			for (int i = 0; i < rrf.length; i++) {
				byte rrfByte = rrf[i];
				// A zero byte has none of its eight slots fired, so its bit loop is skipped.
				if (rrfByte == 0)
					// No rules fired in this byte
					continue;
				// Still need to check each bit
				for (int j = 0; j < RRF_BITMASK.length; j++) {
					int val = RRF_BITMASK[j] & rrfByte;
					if (val != 0) {
						if (log.isDebugEnabled()) {
							LogHelper.debug(log,
									" Bit " + (j + 1) + " in byte " + i
											+ " fired for transaction "
											+ ((Double) transaction
													.get("cmx_tran_id"))
													.longValue());

						}

						// mainframe rule slots are 1 based not 0 based
						int bitPos = j + 1;
						// Byte 2 with mask 0x20 (j = 2) gives bitPos 3 and slot 2 * 8 + 3 = 19.
						int slotId = (i * 8) + bitPos; 
						Integer ruleId = ruleSlotMap.get(new Integer(slotId));
						// A fired slot with no deployed rule is skipped and logged only when debug
						// is on.
						if (ruleId == null) {
							if (log.isDebugEnabled()) {
								LogHelper.warn(log,
										"No deployed rule in slot " + slotId);
							}
						} else {
							RuleFiredData rfd = _createRfd(ruleId, transaction,
									rvd);
							// rfd can be null if rule id is not in ruleMap
							if (rfd != null) {
								firedRules.add(rfd);
							}
						}
					}
				}
			}
		}
		return firedRules;
	}

	/**
	 * Copies the rule's metadata and its slot-specific variable data into a new RuleFiredData;
	 * returns null when ruleId is not in ruleMap.
	 */
	private RuleFiredData _createRfd(Integer ruleId, Map transaction,
			RuleVariableData varData) {
		Map ruleData = ruleMap.get(ruleId);
		if (ruleData != null) {
			RuleFiredData rfd = new RuleFiredData();
			rfd._ruleId = ruleId;
			rfd._baseRuleId = (Integer) ruleData
					.get("base_rule_id");
			rfd._ruleVersion = (Integer) ruleData
					.get("rule_version_nbr");
			rfd._queueId = (Long) ruleData.get("queue_id");
			// Null unless the rule is in Production on an active queue.
			rfd._queuePriority = ruleQPriorityMap.get(ruleId);
			rfd._alertType = (String) ruleData
					.get("alert_type");

			rfd._ruleState = (String) ruleData.get("rule_state");
			rfd._ruleSlot = (Integer) ruleData
					.get("slot_id");
			rfd._ruleType = (String) ruleData
					.get("rule_type_name");
			rfd._ruleName = (String) ruleData.get("rule_name");
			// The rule's slot is the key for its values, highlights and notes in the variable
			// data.
			rfd._ruleValues = varData.getRuleValues(rfd._ruleSlot);

			rfd._highlights = varData.getHighlights(rfd._ruleSlot);
			rfd._notes = varData.getNoteIds(rfd._ruleSlot);
			rfd._isHighlightRuleNotesOnly = varData
					.isHighlightRuleNotesOnly(rfd._ruleSlot);

			rfd._alertReason = getReasonWithValues(
					(String) ruleData.get("alert_reason"),
					rfd._ruleValues);

			if (rfd._queueId != null) {
				// The queue is fetched again for each rule to read its business unit; a missing
				// queue leaves _businessUnitId unset.
				Map queueData = this._alertService.getQueue(rfd._queueId);
				if (queueData != null) {
					rfd._businessUnitId = (Long) queueData
							.get("business_unit_id");
				}
			}

			return rfd;
		} else {
			return null;
		}
	}

	/**
	 * Replaces each placeholder &0, &1 and so on with the matching value; "Amount &0 over &1" with
	 * values ["500", "300"] becomes "Amount 500 over 300".
	 */
	private String getReasonWithValues(String reasonText, List<String> values) {
		String outReason = reasonText;
		if (values != null && outReason != null) {
			// Parameters are numbered from 0, e.g. &0, &1

			for (int ii = 0; ii < values.size(); ii++) {
				// A null value leaves its placeholder in the text; every occurrence of a
				// placeholder is replaced.
				if (values.get(ii) != null)
					outReason = outReason
							.replace("&" + ii, (String) values.get(ii));
			}
		}
		return outReason;
	}

	/**
	 * Any status that is not blank and is not QUIESCE or INACTIVE (in any case) counts as active.
	 */
	private boolean isActiveQueue(String queueStatus) {
		return (!StringUtil.isEmptyIgnoreSpace(queueStatus)
				&& !"QUIESCE".equalsIgnoreCase(queueStatus) && !"INACTIVE"
				.equalsIgnoreCase(queueStatus));
	}

	/**
	 * checks whether this RuleProcessor can be closed safely. If so shuts down
	 * the transaction message processor.
	 */
	synchronized void close(boolean force) {
		// With force set, the ResourceMonitor check is skipped; because any Throwable is caught,
		// _closed is still set when closing the processor fails.
		if (force || ResourceMonitor.shouldClose(this)) {
			try {
				if (_tranMsgProcessor != null) {
					_tranMsgProcessor.close();
				}
			} catch (Throwable th) {
				log.error(_processorName + ": Exception closing transaction message processor: ", th);
			}
			_closed = true;
		}
	}

	/**
	 * Delegates to close with the given flag under the same lock.
	 */
	synchronized void forceClose(boolean force) {
		close(force);
	}

	/**
	 * Prints BinaryUtil.getBit for indexes 0 to 7 of a one-byte array holding val.
	 */
	public static void printBitValues(byte val) {
		StringBuffer buf = new StringBuffer();
		byte[] temp = new byte[] { val };
		for (int j = 0; j < 8; j++) {
			buf.append("j=" + (BinaryUtil.getBit(temp, j)));
			buf.append(",");
		}
		System.out.println(buf.toString());
	}

	/**
	 * Prints the bit values of each mask in RRF_BITMASK.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < RRF_BITMASK.length; i++) {
			System.out.println("Printing bit values for " + RRF_BITMASK[i]);
			printBitValues(RRF_BITMASK[i]);
		}
	}

	/**
	 * Replaces the alert service used by initDeployedRules and _createRfd.
	 */
	public void setAlertService(AlertService alertService) {
		_alertService = alertService;
	}

	@Override
	public String toString() {
		// The output includes the full rule and queue maps, so its length grows with the number of
		// deployed rules.
		final String TAB = "    ";
		String retValue = "";
		retValue = "RuleProcessor ( " + super.toString() + TAB
				+ "_tranMsgProcessor = " + this._tranMsgProcessor + TAB
				+ "_tranMsgProcessorIn = " + this._tranMsgProcessorIn + TAB
				+ "_tranMsgProcessorOut = " + this._tranMsgProcessorOut + TAB
				+ "_agsReader = " + this._agsReader + TAB + "_lastAccess = "
				+ this._lastAccess + TAB + "_buildNum = " + this._buildNum
				+ TAB + "ruleMap = " + this.ruleMap + TAB + "ruleSlotMap = "
				+ this.ruleSlotMap + TAB + "ruleQPriorityMap = "
				+ this.ruleQPriorityMap + TAB + "ruleQIdMap = "
				+ this.ruleQIdMap + TAB + "ruleQStatusMap = "
				+ this.ruleQStatusMap + TAB + "ruleExecOrderMap = "
				+ this.ruleExecOrderMap + TAB + "queueUpdateTimestamp = "
				+ this.queueUpdateTimestamp + TAB + "buildCreateTimestamp = "
				+ this.buildCreateTimestamp + TAB + "_propHelper = "
				+ this._propHelper + TAB + "_alertService = "
				+ this._alertService + TAB + "_errorHandler = "
				+ this._errorHandler + TAB + "_processorName = "
				+ this._processorName + TAB + "_processing = "
				+ this._processing + TAB + "_closed = " + this._closed + TAB
				+ "_trace = " + this._trace + TAB + " )";

		return retValue;
	}
}
