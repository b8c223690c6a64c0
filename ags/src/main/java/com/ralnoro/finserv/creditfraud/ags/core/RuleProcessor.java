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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Does the rule execution It is responsible for the following 1) Initialization
 * 2) Run the rules 3) Gather and process all rules for enrichment.
 */

public class RuleProcessor implements Constants {
	protected static final Logger log = LogManager.getLogger(
			RuleProcessor.class, LogManager.LogComponent.MESSAGEPROC);
	protected TransactionMessageProcessor _tranMsgProcessor;
	protected long _lastAccess;
	protected Integer _buildNum;
	protected BuildTenant _buildTenant;
	protected Map<Integer, Map<String, Object>> ruleMap = new HashMap<Integer, Map<String, Object>>();
	protected Map<Integer, Integer> ruleSlotMap = new HashMap<Integer, Integer>();
	protected Map<Integer, Integer> ruleQPriorityMap = new HashMap<Integer, Integer>();
	protected Map<Integer, Long> ruleQIdMap = new HashMap<Integer, Long>();
	protected Map<Integer, String> ruleQStatusMap = new HashMap<Integer, String>();
	protected Map<Integer, Integer> ruleExecOrderMap = new HashMap<Integer, Integer>();
	protected Date queueUpdateTimestamp;
	protected Date buildCreateTimestamp;
	protected PropertyHelper _propHelper;
	protected AlertService _alertService;
	protected ErrorHandler _errorHandler;
	protected String _processorName;
	protected boolean _processing;
	protected boolean _closed;
	protected boolean _trace;
	protected Integer _tenantRootMultiOrg;
	protected boolean _debug;
	private boolean buildHasQueueRules = false;

	/*
	 * Bitmask used to test each bit of a byte in the RRF_RULE_DATA array,
	 * most significant bit first. A bitwise AND with an entry is non-zero
	 * exactly when that bit is set, which avoids relying on unsigned bytes.
	 */
	protected static final byte[] RRF_BITMASK = {
		((byte) 0x80),
		((byte) 0x40),
		((byte) 0x20),
		((byte) 0x10),
		((byte) 0x08),
		((byte) 0x04),
		((byte) 0x02),
		((byte) 0x01) 
	};

	/**
	 * Constructing a processor runs init, so it loads the deployed rules of the build and opens
	 * the transaction message processor. Any ServiceException or IOException from that reaches the
	 * caller.
	 */
	public RuleProcessor(Integer buildId,
			Integer tenantRootMultiOrg, String procName, boolean debug, boolean trace)
		throws ServiceException, IOException {

		_buildNum = buildId;
		_buildTenant = new BuildTenant(buildId, tenantRootMultiOrg);
		_processorName = procName;
		_trace = trace;
		_debug = debug;
		_tenantRootMultiOrg = tenantRootMultiOrg;
		init(debug, trace);
	}

	/**
	 * This constructor never calls init, so no rules, services, build tenant or message processor
	 * are set up. Those fields stay null until they are assigned separately.
	 */
	public RuleProcessor(Integer buildId,
			Integer tenantRootMultiOrg, boolean debug, boolean trace)
		throws ServiceException, IOException {

		_buildNum = buildId;
		_processorName = "Test";
		_trace = trace;
		_debug = debug;
		_tenantRootMultiOrg = tenantRootMultiOrg;
	}

	private void init(boolean debug, boolean trace)
		throws ServiceException, IOException {

		log.info("Start init rule processor for build " + _buildNum
			+ " for " + _processorName);
		
		_propHelper = ServiceFactory.getInstance().getPropertyHelper();
		_alertService = ServiceFactory.getInstance().getAlertService();
		_errorHandler = ErrorHandler.getInstance();

		// This must run before the branch below, because it sets buildHasQueueRules, which picks
		// the socket processor or the local processor.
		initDeployedRules();

		if (buildHasQueueRules) {
			_tranMsgProcessor = new SocketTransactionMessageProcessorImpl();
			String iomHost = _propHelper
					.getProperty("ags_iom_host");
			String iomPort = _propHelper
					.getProperty("ags_iom_port");
			String iomUser = Controller.getProperties().getIomUser();
			String iomPasswd = Controller.getProperties().getIomPasswd();
			String resultsDir = _propHelper
					.getProperty("ags_results_dir_sasiom");
			String macroCatalogDir = _propHelper
					.getProperty("ags_macro_catalog_directory_path");
			String sas_command = _propHelper
					.getProperty("ags_start_sas_command");
			EnvironmentProperties ep = Controller.getProperties();
			String sorUser = ep.getSorUser();
			String sorPasswd = ep.getSorAsisPasswd();
			String sorDatabase = ep.getSorDsn();
			String sorSchema = ep.getSorSchema();
			String rhwUser = ep.getRhUser();
			String rhwPasswd = ep.getRhPasswd();
			String rhwDatabase = ep.getRhDsn();
			String rhwSchema = ep.getRhSchema();
			
			// If the AGS-specific macro catalog property is empty, the general property is used
			// instead, and a warning is logged.
			if (StringUtil.isEmptyIgnoreSpace(macroCatalogDir)) {
				macroCatalogDir = _propHelper
						.getProperty("macro_catalog_directory_path");
				log.warn(_processorName + ": Using macro catalog "
						+ macroCatalogDir + " from property "
						+ "macro_catalog_directory_path"
						+ " because property "
						+ "ags_macro_catalog_directory_path"
						+ " is empty");
			}
			
			final String generatedCodeDir = _propHelper
					.getProperty("ags_generated_rule_code_dir_sasiom");
			final String mainFrameCodePage = "EBCDIC1047";
			
			Map<String, Object> rootMultiOrg = ServiceFactory.getInstance().getMetadataService().getRootMultiOrg();
			String multiOrgNodeKey = (String) rootMultiOrg.get("MULTI_ORG_NODE_KEY");
			String dbTimeZoneHms = ServiceFactory.getInstance().getMetadataService().getDatabaseTimezoneHms();
			
			((SocketTransactionMessageProcessorImpl) _tranMsgProcessor).init(
					iomHost, iomPort, iomUser, iomPasswd, sorUser, sorPasswd,
					sorSchema, sorDatabase, rhwUser, rhwPasswd, rhwSchema,
					rhwDatabase, resultsDir, macroCatalogDir, generatedCodeDir,
					mainFrameCodePage, trace, "", sas_command, _buildNum.intValue(), 
					debug, _processorName, multiOrgNodeKey, dbTimeZoneHms);
			log.info(_processorName + ": Connection received from "
				+ _tranMsgProcessor.getClientCredentials().trim());
		} else {
			_tranMsgProcessor = new LocalTransactionMessageProcessorImpl();
			((LocalTransactionMessageProcessorImpl) _tranMsgProcessor)
					.init(_buildNum);
		}

		if (log.isDebugEnabled()) {
			log.debug("End init rule processor build " + _buildNum
				+ " for " + _processorName);
		}
	}

	/**
	 * Invoke the rule engine.
	 * 
	 * The processTransaction method does the transaction processing on the SAS
	 * side.
	 */
	synchronized void executeRules(final TransactionProcData tpd)
		throws IOException, Exception {
		if (log.isDebugEnabled()) {
			LogHelper.debug(log,
				"Start rule execution build " + _buildNum + " for "
					+ _processorName);
		}

		// Recreate the transaction message processor if it was closed.
		if (_closed) {
			// A closed processor is rebuilt here. That reloads the deployed rules and opens a new
			// message processor before the transaction runs.
			init(_debug, _trace);
			_closed = false;
		}

		_processing = true;
		// Time of the most recent use, in epoch milliseconds.
		_lastAccess = new Date().getTime();
		// The build id and both timestamps are stamped on the transaction before processing, so
		// every transaction carries the values from the last init.
		tpd.buildId = _buildNum;
		tpd.buildCreateTimestamp = buildCreateTimestamp;
		tpd.queueUpdateTimestamp = queueUpdateTimestamp;
		_tranMsgProcessor.processTransaction(tpd);

		_processing = false;
		if (log.isDebugEnabled()) {
			LogHelper.debug(log,
				"End rule execution build " + _buildNum + " for "
					+ _processorName);
		}
	}

	//
	// The methods below are used to process each transaction and generate the
	// required information from the transaction data.
	//
	/**
	 * Get the queue / rule slot information.
	 * 
	 * Loads the deployed rules of this build and their queue data from the
	 * database so that later it is easy to determine which rules fired and
	 * were queued for each transaction.
	 */
	protected void initDeployedRules() throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Initalizing queue/rule slot data for alert processing");
		}

		List<Map<String, Object>> rules = _alertService.getDeployedRules(
				_buildNum, _tenantRootMultiOrg);
		boolean missingQueueData = false;
		Map<String, Object> ruleData;
		// This is reset on every init so the flag reflects only the rules loaded now. A single
		// rule of type "Queue" is enough to set it.
		buildHasQueueRules = false;
		ruleMap.clear();
		ruleSlotMap.clear();
		ruleExecOrderMap.clear();
		ruleQStatusMap.clear();
		ruleQPriorityMap.clear();
		ruleQIdMap.clear();

		for (Iterator<Map<String, Object>> iter = rules.iterator(); iter.hasNext();) {
			ruleData = iter.next();
			Integer slotId = (Integer) ruleData.get("slot_id");
			Integer ruleId = (Integer) ruleData.get("rule_id");
			Integer execOrder = (Integer) ruleData.get("exec_order");
			String ruleState = (String) ruleData.get("rule_state");
			String ruleTypeName = (String) ruleData.get("rule_type_name");

			if (!buildHasQueueRules
					&& "Queue".equalsIgnoreCase(ruleTypeName.trim())) {
				buildHasQueueRules = true;
			}

			// The state is trimmed before the "Production" check below. A null state fails that
			// check, so the rule never enters the queue maps.
			ruleState = ruleState != null ? ruleState.trim() : ruleState;
			// Every deployed rule goes into ruleMap, ruleSlotMap and ruleExecOrderMap, whatever
			// its queue state. If two rules share a slot id, the later row replaces the earlier
			// one in ruleSlotMap.
			ruleMap.put(ruleId, ruleData);
			ruleSlotMap.put(slotId, ruleId);
			ruleExecOrderMap.put(ruleId, execOrder);
			Long queueId = (Long) ruleData.get("queue_id");

			if (queueId != null) {
				Map<String, Object> queueData = _alertService.getQueue(queueId);

				if (queueData != null) {
					String queueStatus = (String) queueData.get("queue_status");
					queueStatus = queueStatus != null ? queueStatus.trim()
						: queueStatus;
					Integer queuePriority = (Integer) queueData
						.get("queue_priority");

					//
					// Only non-quiesced, non-inactive queues in production
					// should be evaluated
					//
					if (isActiveQueue(queueStatus)
							&& "Production".equalsIgnoreCase(ruleState)) {
						// The queue maps hold only production rules whose queue is active. Other
						// queued rules can still fire, but they are never chosen as an alert-type
						// winner.
						ruleQStatusMap.put(ruleId, queueStatus);
						ruleQPriorityMap.put(ruleId, queuePriority);
						ruleQIdMap.put(ruleId, queueId);
					}
				} else {
					// Loading continues after a missing queue, so every missing queue is logged
					// before the single exception below.
					missingQueueData = true;
					log.error("Rule ID " + ruleId + " uses Queue ID" + queueId
						+ " which is not available");
				}
			}
		}

		if (missingQueueData) {
			throw new ServiceException("Missing Queues for build " + _buildNum);
		}

		// This is read once per init and reused for every transaction until the next init.
		queueUpdateTimestamp = _alertService.getQueueUpdateTimestamp();

		if (rules != null && rules.size() > 0) {
			ruleData = rules.get(0);
			// Only the first row's build_timestamp is used. With no deployed rules, the field is
			// left as it was.
			buildCreateTimestamp = (Date) ruleData.get("build_timestamp");
		}
	}

	/**
	 * Based on the rules that fired and the queues that were fired to, decide
	 * for each alert type which queued rule is selected. For each alert type
	 * the queued rule whose queue has the lowest priority value is kept.
	 * All fired rules and the selected rule per alert type are stored in the
	 * transaction processing data.
	 */
	protected void processRuleFired(final TransactionProcData tpd)
		throws ServiceException {
		Map<String, RuleFiredData> alertRfdMap = new HashMap<String, RuleFiredData>();

		if (log.isDebugEnabled()) {
			LogHelper.debug(log,
				"Start rule fired processing build " + _buildNum + " for "
					+ _processorName);
		}

		RuleVariableData rvd = new RuleVariableData(tpd.transaction);

		// allFiredRules keeps every fired rule, even rules without an alert type or an active
		// queue. Only the grouping below filters them.
		List<RuleFiredData> allFiredRules = getFiredRuleIds(tpd.transaction,
			rvd);
		Map<String, List<RuleFiredData>> alertTypeFiredRules = new HashMap<String, List<RuleFiredData>>();

		for (RuleFiredData rfd : allFiredRules) {
			String ruleAlertType = rfd._alertType;
			Integer ruleId = rfd._ruleId;

			//
			// If ruleAlertType or ruleQId == null something is wrong so don't
			// use.
			//
			if (ruleAlertType != null && ruleQIdMap.get(ruleId) != null) {
				List<RuleFiredData> ruleIds = alertTypeFiredRules
					.get(ruleAlertType);

				if (ruleIds == null) {
					ruleIds = new ArrayList<RuleFiredData>();
					alertTypeFiredRules.put(ruleAlertType, ruleIds);
				}

				ruleIds.add(rfd);
			}
		}

		for (String alertType : alertTypeFiredRules.keySet()) {
			List<RuleFiredData> firedRules = alertTypeFiredRules.get(alertType);
			RuleFiredData selectedRule = null;
			int selectedQpriority = Integer.MAX_VALUE;

			//
			// If there are multiple rules fired for this alert type that fired
			// to a queue then we only need to worry about the one with
			// the highest priority
			//
			if (firedRules != null && firedRules.size() > 0) {
				for (RuleFiredData rfd : firedRules) {
					if (!rfd._queued) {
						continue;
					}

					// retain the 'winner' rule id for this alertType
					Integer ruleId = rfd._ruleId;
					Integer qPriority = ruleQPriorityMap.get(ruleId);

					// qPriority should always be non-null if rule is
					// queued
					if (qPriority != null && qPriority < selectedQpriority) {
						selectedQpriority = qPriority;
						selectedRule = rfd;
					}

				}
			}

			// Overall winner for this alert type with highest
			// queue Priority
			if (selectedRule != null) {
				alertRfdMap.put(alertType, selectedRule);
			}
		}

		tpd.allFiredRules = allFiredRules;
		tpd.alertRfdMap = alertRfdMap;

		if (log.isDebugEnabled()) {
			LogHelper.debug(log,
				"End rule fired processing build " + _buildNum + " for "
					+ _processorName);
		}
	}

	/**
	 * Get the rule ids for the bits set in the fired rule data. For each ruleId
	 * that fired also determine whether the firing was queued or not.
	 * 
	 * <pre>
	 * Bytes 0 to 374 of RRF_RULE_DATA show whether a rule fired, one bit per
	 * slot, most significant bit first. The slot id of bit position p (1 to 8)
	 * in byte i is i * 8 + p. The same bit in byte i + 750 shows whether the
	 * firing was queued.
	 * </pre>
	 */
	protected List<RuleFiredData> getFiredRuleIds(
			final Map<String, Object> transaction, final RuleVariableData rvd)
		{
		List<RuleFiredData> firedRules = new ArrayList<RuleFiredData>();
		final byte[] rrfRuleData = (byte[]) transaction
			.get("rrf_rule_data");

		if (log.isDebugEnabled()) {
			LogHelper.info(log,
				"RRF_RULE_DATA=" + StringUtils.toHex(rrfRuleData));
		}

		if (rrfRuleData != null) {
			// Only bytes 0 to 374 are scanned, giving slots 1 to 3000. The array must hold at
			// least 375 bytes, and 1125 bytes whenever a fired bit is set, because the queued flag
			// is read at i + 750.
			for (int i = 0; i < 375; i++) {
				final byte rrfByte = rrfRuleData[i];

				//
				// If this byte has no bits set then need to keep checking
				// next byte.
				//
				if (rrfByte == 0) {
					continue;
				}

				for (int j = 0; j < RRF_BITMASK.length; j++) {
					int val = RRF_BITMASK[j] & rrfByte;

					if (val != 0) {
						if (log.isDebugEnabled()) {
							LogHelper.debug(log,
								" Bit "
										+ (j + 1)
										+ " in byte "
										+ i
										+ " fired for transaction "
										+ ((Double) transaction
												.get("cmx_tran_id"))
												.longValue());
						}

						int bitPos = j + 1;
						// For example, byte 2 with mask 0x20 (j = 2) gives slot 2 * 8 + 3 = 19.
						// Its queued flag is the 0x20 bit of byte 752.
						int slotId = (i * 8) + bitPos;
						Integer ruleId = ruleSlotMap.get(new Integer(slotId));

						// A fired slot with no deployed rule is skipped and does not appear in the
						// result.
						if (ruleId == null) {
							if (log.isDebugEnabled()) {
								LogHelper.warn(log, "No deployed rule in slot "
									+ slotId);
							}
							continue;
						}

						// Non-zero means the firing was queued. The value is only tested against
						// zero in _createRfd.
						int queued = rrfRuleData[i + 750] & RRF_BITMASK[j];
						RuleFiredData rfd = _createRfd(ruleId, transaction,
							rvd, queued);

						if (rfd != null) {
							firedRules.add(rfd);
						}
					}
				}
			}
		}

		return firedRules;
	}

	/**
	 * Create a RuleFiredData object and populate it using the ruleMap cache
	 */
	private RuleFiredData _createRfd(Integer ruleId,
			Map<String, Object> transaction, RuleVariableData varData, int queued) {
		Map<String, Object> ruleData = ruleMap.get(ruleId);

		if (ruleData != null) {
			RuleFiredData rfd = new RuleFiredData();
			rfd._ruleId = ruleId;
			rfd._baseRuleId = (Integer) ruleData
				.get("base_rule_id");
			rfd._ruleVersion = (Integer) ruleData
	            .get("rule_version_nbr");
			rfd._queueId = (Long) ruleData
				.get("queue_id");
			// This is null for rules outside the active-production queue maps, even when _queueId
			// below is set from the rule row.
			rfd._queuePriority = ruleQPriorityMap
				.get(ruleId);
			rfd._alertType = (String) ruleData.get("alert_type");
			rfd._ruleState = (String) ruleData.get("rule_state");
			rfd._ruleSlot = (Integer) ruleData.get("slot_id");
			rfd._ruleType = (String) ruleData.get("rule_type_name");
			rfd._ruleName = (String) ruleData.get("rule_name");
			rfd._ruleValues = varData.getRuleValues(rfd._ruleSlot);
			rfd._highlights = varData.getHighlights(rfd._ruleSlot);
			rfd._notes = varData.getNoteIds(rfd._ruleSlot);
			rfd._isHighlightRuleNotesOnly = 
				varData.isHighlightRuleNotesOnly(rfd._ruleSlot);

			//
			// A set bit in the queued part of rrf_rule_data means the
			// firing was queued.
			//
			rfd._queued = queued != 0;

			//
			// Generate the alert reason now.
			//
			rfd._alertReason = getReasonWithValues(
				(String) ruleData.get("alert_reason"),
				rfd._ruleValues);

			// The queue is fetched again for each fired rule to read its business unit. If no
			// queue data comes back, the business unit is left unset.
			if (rfd._queueId != null) {
				Map<String, Object> queueData = _alertService
					.getQueue(rfd._queueId);

				if (queueData != null) {
					rfd._businessUnitId = (Long) queueData.get("business_unit_id");
				}
			}

			return rfd;
		} else {
			return null;
		}
	}

	/**
	 * Generate the rule's alert reason from the ALERT_REASON and the rule
	 * variable values, which replace "&amp;" followed by the value index.
	 */
	private String getReasonWithValues(String reasonText, List<String> values) {
		String outReason = reasonText;
		// Placeholder "&n" is replaced by value n. With a null list the reason text is returned
		// unchanged, and a null value leaves its placeholder in place.
		if (values != null && outReason != null) {
			for (int ii = 0; ii < values.size(); ii++) {
				if (values.get(ii) != null) {
					outReason = outReason.replace("&" + ii, values
						.get(ii));
				}
			}
		}
		return outReason;
	}

	/**
	 * A queue is active if its status is set and it is neither quiesced nor
	 * inactive.
	 */
	private boolean isActiveQueue(String queueStatus) {
		// A null or blank status counts as inactive. QUIESCE and INACTIVE are matched ignoring
		// case.
		return !StringUtil.isEmptyIgnoreSpace(queueStatus)
				&& !"QUIESCE".equalsIgnoreCase(queueStatus)
				&& !"INACTIVE".equalsIgnoreCase(queueStatus);
	}

	/**
	 * Close the transaction message processor when forced or when
	 * ResourceMonitor.shouldClose allows it.
	 */
	synchronized void close(final boolean force) {
		// Errors from closing are logged, not rethrown. _closed is set either way, so the next
		// executeRules call runs init again.
		if (force || ResourceMonitor.shouldClose(this)) {
			try {
				if (_tranMsgProcessor != null) {
					_tranMsgProcessor.close();
				}
			} catch (final Throwable th) {
				log.error(_processorName
					+ ": Exception closing transaction message processor: ", th);
			}

			_closed = true;
		}
	}

	/**
	 * Close the rule processor, see close.
	 */
	synchronized void forceClose(final boolean force) {
		// Passing false behaves exactly like close(false), which leaves the choice to
		// ResourceMonitor.shouldClose.
		close(force);
	}

	//
	// Utility methods
	//
	/**
	 * Debug method to print out all the bit values for a byte.
	 */
	public static void printBitValues(byte val) {
		StringBuffer buf = new StringBuffer();
		byte[] temp = { val };

		for (int j = 0; j < 8; j++) {
			buf.append("j=" + BinaryUtil.getBit(temp, j)).append(",");
		}

		System.out.println(buf.toString());
	}

	/**
	 * Prints the bit values of every bitmask entry.
	 */
	public static void main(String[] args) {
		// This prints each mask entry as a number and its bits as reported by BinaryUtil.getBit.
		for (int i = 0; i < RRF_BITMASK.length; i++) {
			System.out.println("Printing bit values for " + RRF_BITMASK[i]);
			printBitValues(RRF_BITMASK[i]);
		}
	}

	public void setAlertService(AlertService alertService) {
		_alertService = alertService;
	}

	@Override
	public String toString() {
		
		final String TAB = "    ";
		
		String retValue = "";
		
		
		retValue = "RuleProcessor ( "
		    + super.toString() + TAB
		    + "_tranMsgProcessor = " + this._tranMsgProcessor + TAB
		    + "_lastAccess = " + this._lastAccess + TAB
		    + "_buildNum = " + this._buildNum + TAB
		    + "ruleMap = " + this.ruleMap + TAB
		    + "ruleSlotMap = " + this.ruleSlotMap + TAB
		    + "ruleQPriorityMap = " + this.ruleQPriorityMap + TAB
		    + "ruleQIdMap = " + this.ruleQIdMap + TAB
		    + "ruleQStatusMap = " + this.ruleQStatusMap + TAB
		    + "ruleExecOrderMap = " + this.ruleExecOrderMap + TAB
		    + "queueUpdateTimestamp = " + this.queueUpdateTimestamp + TAB
		    + "buildCreateTimestamp = " + this.buildCreateTimestamp + TAB
		    + "_propHelper = " + this._propHelper + TAB
		    + "_alertService = " + this._alertService + TAB
		    + "_errorHandler = " + this._errorHandler + TAB
		    + "_processorName = " + this._processorName + TAB
		    + "_processing = " + this._processing + TAB
		    + "_closed = " + this._closed + TAB
		    + "_trace = " + this._trace + TAB
		    + " )";
	
		return retValue;
	}

}
