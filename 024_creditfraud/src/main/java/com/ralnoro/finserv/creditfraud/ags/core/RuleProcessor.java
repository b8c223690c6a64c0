/*
 * Runs one deployed rule build against transactions over a stream connection and turns the rule
 * slots that fired into alert candidates. init starts the transaction message processor, reads a
 * handshake string and the transaction definitions from its input stream, then caches the build's
 * deployed rules and their queues from the alert service. executeRules sends one length-prefixed
 * message and reads back either an error or a transaction map. processRuleFired then decodes that
 * map's fired-rule bitmap into RuleFiredData and picks one rule per alert type. close marks the
 * processor closed, and the next executeRules call runs init again to reopen it.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.EnvironmentProperties;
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

public class RuleProcessor implements Constants
{
	protected static final Logger log = LogManager.getLogger(RuleProcessor.class,
			LogManager.LogComponent.MESSAGEPROC);
	
	protected TransactionMessageProcessor _tranMsgProcessor;
	protected DataInputStream _tranMsgProcessorIn;
	protected DataOutputStream _tranMsgProcessorOut;
	protected TransactionReader _agsReader;
	protected long _lastAccess;
	protected Integer _buildNum;
	
	/**
	 * Holds the raw row of every deployed rule in the build, keyed by rule id, whether or not the
	 * rule has a queue; _createRfd reads all its rule fields from here.
	 */
	protected Map<Integer,Map> ruleMap = new HashMap<Integer,Map>();
	/**
	 * Turns a fired bit position from rrf_rule_data into a rule id; slots with no entry are
	 * skipped when decoding.
	 */
	protected Map<Integer,Integer> ruleSlotMap = new HashMap<Integer,Integer>();
	/**
	 * ruleQPriorityMap, ruleQIdMap and ruleQStatusMap are written together, and only for rules
	 * whose queue is active and whose state is Production, so a rule id in ruleQIdMap is also in
	 * the other two.
	 */
	protected Map<Integer,Integer> ruleQPriorityMap = new HashMap<Integer,Integer>();
	protected Map<Integer,Long> ruleQIdMap = new HashMap<Integer,Long>();
	protected Map<Integer,String> ruleQStatusMap = new HashMap<Integer,String>();
	protected Map<Integer,Integer> ruleExecOrderMap = new HashMap<Integer,Integer>();
	
	protected Date queueUpdateTimestamp;
	protected Date buildCreateTimestamp;
	
	protected PropertyHelper _propHelper;
	protected AlertService _alertService;
	protected ErrorHandler _errorHandler;
	protected String _processorName;
	/**
	 * _processing is set when a message is sent and cleared once the reply has been read; _closed
	 * makes the next executeRules call reinitialize.
	 */
	protected boolean _processing;
	protected boolean _closed;
	protected boolean _trace;
	
	/**
	 * Masks for bits from most to least significant; index j stands for slot offset j+1 within a
	 * byte, so 0x80 in byte 0 is slot 1 and 0x01 in byte 0 is slot 8.
	 */
	protected static final byte[] RRF_BITMASK = new byte[] {
		(byte)0x80,
	    (byte)0x40,
	    (byte)0x20,
	    (byte)0x10,
	    (byte)0x08,
	    (byte)0x04,
	    (byte)0x02,
	    (byte)0x01
	};
	
	
	/**
	 * Connects and caches the rules at once through init, so the processor is ready for
	 * executeRules; handshake or alert service failures propagate out of the constructor.
	 */
	public RuleProcessor(Integer buildId, String procName, boolean trace)
		throws ServiceException, IOException
	{
		_buildNum = buildId;
		_processorName = procName;
		_trace = trace;
		init(trace);
	}
	
	
	// For testing only
	public RuleProcessor(Integer buildId, boolean trace)
		throws ServiceException, IOException
	{
		// init is not called here, so streams, services and rule caches stay unset until a caller
		// supplies them, for example through setAlertService.
		_buildNum = buildId;
		_processorName = "Test"; // for testing only
		_trace = trace;
	}
	
	
	private void init(boolean trace)
		throws ServiceException, IOException
	{
		log.info("Start init rule processor for build " + _buildNum + " for " + _processorName);
			_tranMsgProcessor = new SocketTransactionMessageProcessorImpl();
			_propHelper = ServiceFactory.getInstance().getPropertyHelper();
			_alertService = ServiceFactory.getInstance().getAlertService();
			_errorHandler = ErrorHandler.getInstance();
		
			// Host, port, directories and the start command come from PropertyHelper, while
			// credentials and database names come from the Controller's EnvironmentProperties.
			String iomHost = _propHelper.getProperty("ags_iom_host");
			String iomPort = _propHelper.getProperty("ags_iom_port");
			String iomUser = Controller.getProperties().getIomUser();
			String iomPasswd = Controller.getProperties().getIomPasswd();
			String resultsDir = _propHelper.getProperty("ags_results_dir_sasiom");
			String macroCatalogDir = _propHelper.getProperty("ags_macro_catalog_directory_path");
			String sas_command = _propHelper.getProperty("ags_start_sas_command");
			
			EnvironmentProperties ep = Controller.getProperties();
			String sorUser = ep.getSorUser();
			String sorPasswd = ep.getSorAsisPasswd();
			String sorDatabase = ep.getSorDsn();
			String sorSchema = ep.getSorSchema();
			
			String rhwUser = ep.getRhUser();
			String rhwPasswd = ep.getRhPasswd();
			String rhwDatabase = ep.getRhDsn();
			String rhwSchema = ep.getRhSchema();
		
				// Falls back to the generic catalog property only when the ags-specific one is
				// empty or blank, and the warning records which value was used.
				if (StringUtil.isEmptyIgnoreSpace(macroCatalogDir)) {
					macroCatalogDir = _propHelper.getProperty("macro_catalog_directory_path");
					log.warn( _processorName + ": Using macro catalog " + macroCatalogDir + " from property " +
							"macro_catalog_directory_path" + " because property " + "ags_macro_catalog_directory_path" + " is empty");
				}
			
			String generatedCodeDir = _propHelper.getProperty("ags_generated_rule_code_dir_sasiom");
			String mainFrameCodePage = "EBCDIC1047";
			
			// The trace flag is passed in two positions, and the build number is unboxed here, so
			// _buildNum must not be null.
			_tranMsgProcessor.init(iomHost, iomPort, iomUser, iomPasswd,
					sorUser, sorPasswd, sorSchema, sorDatabase, 
					rhwUser, rhwPasswd, rhwSchema, rhwDatabase,	
					resultsDir, macroCatalogDir, generatedCodeDir,	
					mainFrameCodePage, trace, "", sas_command, _buildNum.intValue(), trace, _processorName);
			
			// Both streams are buffered, so each write must be flushed before a reply is awaited,
			// as executeRules does.
			DataOutputStream tranMsgProcessorOut = new DataOutputStream(
					new BufferedOutputStream(_tranMsgProcessor.getOutputStream()));
			DataInputStream tranMsgProcessorIn = new DataInputStream(
					new BufferedInputStream(_tranMsgProcessor.getInputStream()));
			
			// The first string read is a handshake: either the peer's identity, or "ERROR"
			// followed by a message string that becomes the exception text.
			String clientCredentials = tranMsgProcessorIn.readUTF();
						if ("ERROR".equalsIgnoreCase(clientCredentials.trim()))
						{
							String errmsg = tranMsgProcessorIn.readUTF();
							throw new ServiceException("unable to start age due to : " + errmsg);
						}
						log.info(_processorName + ": Connection received from " + clientCredentials.trim());
			
			// The transaction definitions follow the handshake on the same stream, so they are
			// consumed here before any reply is read in executeRules.
			TransactionReader agsReader = new TransactionReader(trace);
			agsReader.setMapCapacity(1024);
			agsReader.setTransactionDefinitions(tranMsgProcessorIn);
			
			// The fields are assigned only after the handshake and definitions have been read; if
			// init throws, they keep whatever they held before.
			_tranMsgProcessorIn = tranMsgProcessorIn;
			_tranMsgProcessorOut = tranMsgProcessorOut;
			_agsReader = agsReader;
			
			// Rules load after the connection is up; on a reopen through executeRules the rows are
			// put again into the same maps, overwriting entries by key.
			initDeployedRules(); // cache rule alert data
		if (log.isDebugEnabled()) {
			log.debug("End init rule processor build " + _buildNum + " for " + _processorName);
		}
	}
	
	
	/**
	 * Synchronized with close, so one thread's send and reply read stay paired and cannot overlap
	 * another call or a close.
	 */
	synchronized void executeRules(TransactionProcData tpd)
		throws IOException, Exception
	{
		if (log.isDebugEnabled()) {
			log.debug("Start rule execution build " + _buildNum + " for " + _processorName);
		}
		
		// Make sure not a closed processor
		if (_closed) {
			// A closed processor is reopened by rerunning init before the write; if init throws,
			// _closed stays true and the next call tries again.
			init(_trace); // reopen
			_closed = false;
		}
		
		_processing = true;
		_lastAccess = new Date().getTime();
		
		// write out cmf message formatted string to sas
		byte[] message = tpd.message;
		// Frames the message as a two-byte length followed by its bytes, and flush pushes it out
		// of the buffer so the peer can reply.
		_tranMsgProcessorOut.writeShort(message.length);
		_tranMsgProcessorOut.write(message);
		_tranMsgProcessorOut.flush();
		
		// The result carries the build number and the timestamps cached by initDeployedRules.
		tpd.buildId = _buildNum;
		tpd.buildCreateTimestamp = buildCreateTimestamp;
		tpd.queueUpdateTimestamp = queueUpdateTimestamp;
		
		// Create transaction map as a java object from data received from sas
		String transactionAcronym = _tranMsgProcessorIn.readUTF();
		// "ERROR" (surrounding spaces ignored) marks an error reply. Its message follows as a
		// second string, and no transaction is read.
		if ("ERROR".equals(transactionAcronym.trim())) {
			tpd.errorMessage =  _tranMsgProcessorIn.readUTF();
			tpd.hasErrors = true;
		} else {
			tpd.transaction = _agsReader.readTransaction(_tranMsgProcessorIn);
		}
		_processing = false;
		
		if (log.isDebugEnabled()) {
			log.debug("End rule execution build " + _buildNum + " for " + _processorName);
		}
	}
	
	
	/**
	 * Indexes each deployed rule row of _buildNum by rule id, slot id and execution order; only
	 * rules with an active queue and Production state also get queue entries, which is what later
	 * lets them raise alerts.
	 */
	protected void initDeployedRules()
		throws ServiceException
	{
		if (log.isDebugEnabled()) {
			log.info("Initalizing queue/rule slot data for alert processing");
		}
		
		List rules = _alertService.getDeployedRules(_buildNum);
		
		Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			Map ruleData = (Map)iter.next();

			Integer slotId = (Integer)ruleData.get("slot_id");
			Integer ruleId = (Integer)ruleData.get("rule_id");
			Integer execOrder = (Integer)ruleData.get("exec_order");
			String ruleState = (String)ruleData.get("rule_state");
			// Trimmed so that padding does not defeat the Production comparison below.
			ruleState = (ruleState != null) ? ruleState.trim() : ruleState;
			
			ruleMap.put(ruleId, ruleData); // rule_id -> rule_id, base_rule_id, rule_type_name, alert_type,
				// alert_reason, queue_id, rule_version_nbr
				// (true for all rules, even when not assigned to queue)
			ruleSlotMap.put(slotId, ruleId); // slot_id -> rule_id
			ruleExecOrderMap.put(ruleId, execOrder); // rule_id -> exec_order
			// A rule without a queue_id is still cached in ruleMap and ruleSlotMap, so its firing
			// appears in allFiredRules, but processRuleFired never selects it for an alert.
			Long queueId = (Long)ruleData.get("queue_id"); // optional
			if (queueId != null) {
				Map queueData = _alertService.getQueue(queueId);
				// Trimmed before isActiveQueue compares it, ignoring case, with QUIESCE and
				// INACTIVE.
				String queueStatus = (String)queueData.get("queue_status");
				queueStatus = (queueStatus != null) ?
						queueStatus.trim() : queueStatus;
				Integer queuePriority = (Integer)queueData.get("queue_priority");
				
				// This rule should only be made available to fire when its queue
				// is active and its state is Production
				if (isActiveQueue(queueStatus) && "Production".equalsIgnoreCase(ruleState)) {
				        ruleQStatusMap.put(ruleId, queueStatus); // rule_id -> queue status
				        ruleQPriorityMap.put(ruleId, queuePriority); // rule id -> queue priority
					ruleQIdMap.put(ruleId, queueId); // rule_id -> queue_id
				}
			}
		}
		
		// buildCreateTimestamp comes from the first rule row and keeps its previous value when the
		// build has no rules.
		queueUpdateTimestamp = _alertService.getQueueUpdateTimestamp();
		if (rules != null && rules.size() > 0) {
			Map ruleData = (Map)rules.get(0);
			buildCreateTimestamp = (Date)ruleData.get("build_timestamp");
		}
	}

/**
 * Decodes the fired rules, then keeps, for each alert type, the fired rule whose queue priority is
 * lowest. Example: rules 7 (priority 3) and 9 (priority 1) fire with the same alert type, so rule
 * 9 is chosen; on equal priorities the lowest slot wins, because the list is in slot order and the
 * comparison is strict.
 */
protected void processRuleFired(TransactionProcData tpd)
{
	Map<String,RuleFiredData> alertRfdMap = new HashMap<String,RuleFiredData>();
	if (log.isDebugEnabled()) {
		log.debug("Start rule fired processing build " + _buildNum + " for " + _processorName);
	}
	
	// Generate list of all deployed rules that have fired...
	List<RuleFiredData> allFiredRules = getFiredRuleIds(tpd.transaction);
	
	// Build list of rules that fired by alert type...
	Map<String,List<Integer>> alertTypeFiredRules = new HashMap<String,List<Integer>>();	
	for (RuleFiredData rfd : allFiredRules) {
		String ruleAlertType = rfd._alertType;
		Integer ruleId = rfd._ruleId;
		// only include rules that have a non-null alert type and a non-null queue id (null queue
		// id indicates that rule is not assigned to a work queue in deployed build)
		if (ruleAlertType != null && ruleQIdMap.get(ruleId) != null) {
			List<Integer> ruleIds = alertTypeFiredRules.get(ruleAlertType);
			if (ruleIds == null) {
				ruleIds = new ArrayList<Integer>();
				alertTypeFiredRules.put(ruleAlertType, ruleIds);
			}
			ruleIds.add(ruleId);
		}
	}
	
	// For each alert type, select rule to execute (rule with lowest queue priority)...
        for (String alertType : alertTypeFiredRules.keySet()) {
	        List<Integer> firedRules = alertTypeFiredRules.get(alertType);
		Integer selectedRuleId = null;
                int selectedQpriority = Integer.MAX_VALUE;
                if (firedRules != null && firedRules.size() > 0) {
                        Iterator<Integer> iter = firedRules.iterator();
                        while (iter.hasNext()) {
                                Integer ruleId = iter.next();
                                Integer qPriority = ruleQPriorityMap.get(ruleId);
                                if (qPriority != null && qPriority < selectedQpriority) {
                                        selectedQpriority = qPriority;
                                        selectedRuleId = ruleId;
                                }
                        }
                }
                // An alert type whose fired rules all lack a priority value gets no entry in
                // alertRfdMap.
                if (selectedRuleId != null) {
                        Map ruleData = (Map)ruleMap.get(selectedRuleId);
                        RuleFiredData rfd = _createRfd(selectedRuleId, tpd.transaction);
                        alertRfdMap.put(alertType, rfd);
                }
        }
	
	// tpd receives every decoded fired rule, including those without an alert type or queue,
	// alongside the one selection per alert type.
	tpd.allFiredRules = allFiredRules;
	tpd.alertRfdMap = alertRfdMap;
	
	if (log.isDebugEnabled()) {
		log.debug("End rule fired processing build " + _buildNum + " for " + _processorName);
	}
}


/**
 * Returns an empty list when cmx_fired_ind is empty, blank or "0"; otherwise each set bit of
 * rrf_rule_data maps to a slot id. Example: byte 1 equal to 0x20 matches mask index 2, so bitPos
 * is 3 and slotId is 1*8+3 = 11.
 */
protected List<RuleFiredData> getFiredRuleIds(Map<String,Object> transaction)
{
	List<RuleFiredData> firedRules = new ArrayList<RuleFiredData>();
	
	String cmxFiredInd = (String)transaction.get("cmx_fired_ind");
	if (StringUtil.isEmptyIgnoreSpace(cmxFiredInd) || "0".equals(cmxFiredInd)) {
		return firedRules;
	}
	
	byte[] rrf = (byte[]) (byte[]) transaction.get("rrf_rule_data");
	if ( log.isDebugEnabled() ) { log.info("RRF_RULE_DATA=" + StringUtils.toHex(rrf)); }
	if (rrf != null) {
		for (int i=0; i < rrf.length; i++) {
			byte rrfByte = rrf[i];
			if (rrfByte != 0) {
				
				// for all nonzero bytes, extract the fired rules
				for (int j=0; j < RRF_BITMASK.length; j++) {
					int val = (RRF_BITMASK[j] & rrfByte);
					
					if (val != 0) {
						// With debug logging on, cmx_tran_id must be a Double here or the cast
						// throws.
						if ( log.isDebugEnabled() )
				 			log.debug(" Bit " +  (j+1) + " in byte " + i +
				 				" fired for transaction " + ((Double) transaction.get("cmx_tran_id")).longValue());
				 		
				      		int bitPos = ((j+1)); // fired bit within byte
				      		int slotId = (i * 8) + (bitPos); // fired slot id
				      		Integer ruleId = (Integer)ruleSlotMap.get(new Integer(slotId));
				      		
				      		// Bits for slots with no deployed rule are ignored, and the warning is
				      		// written only when debug is on.
				      		if (ruleId == null) {
				      			if ( log.isDebugEnabled() ) {
				      				log.warn("No deployed rule in slot " + slotId);
				      			}
				      		}
				      		else {
				      			RuleFiredData rfd = _createRfd(ruleId, transaction);
				      			if (rfd != null) {
				      				firedRules.add(rfd);	
				      			}
				      		}
			      		}
				}
			}
		}
	}
	return firedRules;
}


/**
 * Returns null when ruleId is not in ruleMap. Otherwise it copies the cached rule row, the queue
 * priority (null unless the rule has an active Production queue) and the slot's values and ids
 * from the transaction, then fills the values into alert_reason.
 */
private RuleFiredData _createRfd(Integer ruleId, Map transaction) {
		// Fill RuleFiredData object for cached rule from deployed build and variable data
		// from transaction, and add to output list.  If the cached rule info currently being
		// processed is rule with fired slot in transaction sent by sas...
		Map ruleData = (Map)ruleMap.get(ruleId);
		if (ruleData != null) {
			RuleFiredData rfd = new RuleFiredData();
			rfd._ruleId = ruleId;
			rfd._baseRuleId = (Integer)ruleData.get("base_rule_id");
			rfd._ruleVersion = (Integer)ruleData.get("rule_version_nbr");
			rfd._queueId = (Long)ruleData.get("queue_id");
			rfd._queuePriority = (Integer)ruleQPriorityMap.get(ruleId);
			rfd._alertType = (String)ruleData.get("alert_type");
			rfd._ruleState = (String)ruleData.get("rule_state");
			rfd._ruleSlot = (Integer)ruleData.get("slot_id");
			rfd._ruleType = (String)ruleData.get("rule_type_name");
			rfd._ruleName = (String)ruleData.get("rule_name");
			
			// The variable data is parsed again on every call, and the rule's slot selects its
			// entries; a slot absent from the data gives null lists.
			RuleVariableData varData = new RuleVariableData(transaction);
			rfd._ruleValues = varData.getRuleValues(rfd._ruleSlot);
			rfd._linkIds = varData.getLinkIds(rfd._ruleSlot);
			rfd._highlightIds = varData.getHighlightIds(rfd._ruleSlot);
			rfd._noteIds = varData.getNoteIds(rfd._ruleSlot);
			
			rfd._alertReason =
				getReasonWithValues((String)ruleData.get("alert_reason"), rfd._ruleValues);
			
			// Add business unit id
			if (rfd._queueId != null) {
				// business_unit_id stays unset when the rule has no queue_id or the alert service
				// returns no queue.
				Map queueData = _alertService.getQueue(rfd._queueId);
				if (queueData != null) {
					rfd._businessUnitId = (Long)queueData.get("business_unit_id");
				}	
			}
			
			return rfd;
		}
		return null;
	}
	
	
	/**
	 * Replaces each placeholder &n with the n-th value, skips null values, and returns the text
	 * unchanged when either input is null. Example: "Amount &0 over &1" with values 500 and 300
	 * gives "Amount 500 over 300".
	 */
	private String getReasonWithValues(String reasonText, List<String> values)
	{
		String outReason = reasonText;
		if (values != null && outReason != null) {
			for (int ii=0; ii<values.size(); ii++) {
				if (values.get(ii) != null) {
					outReason = outReason.replace("&" + ii, values.get(ii));
				}
			}
		}
		return outReason;
	}
	
	
	/**
	 * Active means non-blank and neither QUIESCE nor INACTIVE, ignoring case; any other status
	 * counts as active.
	 */
	private boolean isActiveQueue(String queueStatus)
	{
		return !StringUtil.isEmptyIgnoreSpace(queueStatus) &&
				!"QUIESCE".equalsIgnoreCase(queueStatus) &&
				!"INACTIVE".equalsIgnoreCase(queueStatus);
	}
	
	
	/**
	 * Acts only when forced or when ResourceMonitor.shouldClose allows it. A failure while closing
	 * is logged and _closed is still set, so the next executeRules call reinitializes.
	 */
	synchronized void close(boolean force)
	{  
		if (force || ResourceMonitor.shouldClose(this)) {
			// close socket connections to sas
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
	 * Passes force through unchanged, so forceClose(false) behaves like close(false).
	 */
	synchronized void forceClose(boolean force)
	{
		close(force);
	}
	
	
	/**
	 * Prints BinaryUtil.getBit for positions 0 to 7 of one byte to standard output.
	 */
	public static void printBitValues(byte val)
	{
		StringBuffer buf = new StringBuffer();
		byte[] temp = new byte[] { val };
		for (int j=0; j<8; j++)
		{
			buf.append("j=" + BinaryUtil.getBit(temp, j)).append(",");
		}
		System.out.println(buf.toString());
	}
	
	
	
	/**
	 * Prints the bit values of each mask in RRF_BITMASK, in array order.
	 */
	public static void main(String[] args)
	{
		for (int i=0; i<RRF_BITMASK.length; i++) {
			System.out.println("Printing bit values for " + RRF_BITMASK[i]);
			printBitValues(RRF_BITMASK[i]);
		}
	}
	
	
	/**
	 * Replaces the service used by initDeployedRules and _createRfd; rules already cached are not
	 * reloaded.
	 */
	public void setAlertService(AlertService alertService)
	{
		_alertService = alertService;
	}
    
    /**
     * Dumps every field, including the full rule maps, so the string grows with the number of
     * deployed rules.
     */
    @Override
    public String toString() {
        final String TAB = "    ";
        
        String retValue = "";
        
        retValue = "RuleProcessor ( " +
            super.toString() + TAB +
            "_tranMsgProcessor = " + _tranMsgProcessor + TAB +
            "_tranMsgProcessorIn = " + _tranMsgProcessorIn + TAB +
            "_tranMsgProcessorOut = " + _tranMsgProcessorOut + TAB +
            "_agsReader = " + _agsReader + TAB +
            "_lastAccess = " + _lastAccess + TAB +
            "_buildNum = " + _buildNum + TAB +
            "ruleMap = " + ruleMap + TAB +
            "ruleSlotMap = " + ruleSlotMap + TAB +
            "ruleQPriorityMap = " + ruleQPriorityMap + TAB +
            "ruleQIdMap = " + ruleQIdMap + TAB +
            "ruleQStatusMap = " + ruleQStatusMap + TAB +
            "ruleExecOrderMap = " + ruleExecOrderMap + TAB +
            "queueUpdateTimestamp = " + queueUpdateTimestamp + TAB +
            "buildCreateTimestamp = " + buildCreateTimestamp + TAB +
            "_propHelper = " + _propHelper + TAB +
            "_alertService = " + _alertService + TAB +
            "_errorHandler = " + _errorHandler + TAB +
            "_processorName = " + _processorName + TAB +
            "_processing = " + _processing + TAB +
            "_closed = " + _closed + TAB +
            "_trace = " + _trace + TAB +
            " )";
    
        return retValue;
    }
}
