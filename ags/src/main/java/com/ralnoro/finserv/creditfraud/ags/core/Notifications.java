/*
 * Handles the MQ handshake and notification traffic between this server and USC instances, and
 * wakes the internal USC and SAF message processors. getInstance builds one shared instance:
 * either this class or a subclass that turns down every ping and USC reply, chosen by a
 * configuration property. The constructor connects to the queue manager, opens the request and SAF
 * queues, and then fills the static SMH/SCC layout fields from metadata. Every message builder and
 * byte extractor below reads those fields, so an instance must be constructed before any static
 * helper is used. A ping registers a USC instance in uscInstances, and the stored ping bytes are
 * then the template for per-transaction replies and for the shutdown datagrams that
 * sendShutdownNotification sends before it posts the internal shutdown payload to the processors.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;
import com.ralnoro.finserv.creditfraud.metadata.SegmentDefinition;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements Constants so that AGS_INTERNAL_CORREL_ID, used by notifyMessageProcessors, can be
 * named without qualification.
 */
public class Notifications implements Constants{
	
	protected Logger log = LogManager.getLogger(Notifications.class, LogManager.LogComponent.MQACCESS);
	/**
	 * Assigned once, under the class lock in getInstance, and holds either a Notifications or an
	 * AGSHeartBeatMonitorNoOp.
	 */
	private static Notifications instance;

	// a map of active USC instances, keyed by the USC id
	private Map<String, USCInstanceInfo> uscInstances;
	/**
	 * These are public mutable arrays. notifyMessageProcessors writes them as payloads and the
	 * static is...Message checks compare against the same arrays with Arrays.equals, so a change
	 * to one of them changes both the sending side and the matching side.
	 */
	public static byte[] AGS_INTERNAL_SHUTDOWN_MQ_MESSAGE = "SHUTDOWN".getBytes();
	public static byte[] AGS_INTERNAL_FLUSH_BATCH_MQ_MESSAGE = "FLUSHBATCH".getBytes();
	public static byte[] AGS_INTERNAL_RELOAD_RULES_MQ_MESSAGE = "RELOADRULES".getBytes();
	
	/**
	 * These fixed bytes are copied verbatim into the SCC command code of every startup and
	 * synthetic reply. The array must be at least SCC_CMD_CODE_LENGTH bytes long or arraycopy
	 * throws.
	 */
	byte[] replySccCmdCode = new byte[] {(byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf2};
	/**
	 * The Y indicator goes into startup and synthetic replies, and the N indicator (next line)
	 * goes into shutdown notifications.
	 */
	byte[] replySccSendIndY = new byte[] {(byte) 0xe8};
	byte[] replySccSendIndN = new byte[] {(byte) 0xd5};
	
	/**
	 * Both names are read from configuration and opened for writing in the constructor, and
	 * notifyMessageProcessors puts to both.
	 */
	String _requestQueue;
	String _safQueue;
	String _replyToQueueMgr;
	String _replyToQueue;
	byte[] _pingMessage;
	/**
	 * Keep a duplicate of the AGS transaction queue priority
	 */
	int _uscMessagePriority;
	/**
	 * The priority of the MQ messages that will be used to notify the saf processor that a new message is on the saf queue to be processed 
	 */
	int _safMsgProcNotificationPriority;
	/**
	 * The priority of the MQ messages that will be used to notify the usc message processors that a new message is on the transaction queue to be processed 
	 */
	int _uscMsgProcNotificationPriority;
	boolean _uscAvailable;
    /**
     * Holds the queue manager connection. Reply destinations are put to under the key manager name
     * followed directly by queue name, the same pair that openForWrite(manager, queue) receives.
     */
    MessageService _messageService;
    PropertyHelper _propHelper;
    MetadataService _metadataService;
    
    
    /**
     * Returns the singleton instance of the heart beat monitor to use for this server. This could be a
     * real heartbeat monitor instance, or a NoOp, depending on whether the ags_internal_usc_available 
     * property is set to true or false, respectively.
     * 
     * @return the heartbeat monitor instance to use for this server
     * @throws MQException if creation of the heartbeat monitor needed to setup a connection with a queue manager fails
     */
    public static synchronized Notifications getInstance() throws MQException, ServiceException{
    	
    	// The instance is built lazily, and the property is read only on the first call, so a
    	// later change to it does not affect the instance already built.
    	if(instance == null){
    		PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();
    		String uscAvailableStr = propHelper.getProperty("ags_internal_usc_available");
    		// An empty or all-space value means available. Any other value goes through
    		// Boolean.valueOf, so only "true" in any case keeps the real monitor; for example
    		// "yes" gives false and selects the no-op subclass.
    		boolean uscAvailable = StringUtil.isEmptyIgnoreSpace(uscAvailableStr)? true: Boolean.valueOf(uscAvailableStr);
    		if(uscAvailable){
    			instance = new Notifications();
    		}else{
    			// The no-op subclass still runs the full constructor, so it also connects to MQ
    			// and opens both queues.
    			instance = new AGSHeartBeatMonitorNoOp();
    		}
    	}
    	return instance;
    	
    }

    /**
     * Constructs the notifications service, connecting to the configured queue manager
     * and opening the request and SAF queues for writing.
     * 
     * @throws MQException
     */
    protected Notifications()throws MQException, ServiceException{
    	
    	uscInstances = new HashMap<String, USCInstanceInfo>();

        _propHelper = ServiceFactory.getInstance().getPropertyHelper();
        _metadataService = ServiceFactory.getInstance().getMetadataService();

    	String mqHost = _propHelper.getProperty("ags_mq_host");
    	// Passes 1414 as the default port. The port matters only in client mode.
    	long port = _propHelper.getNumericProperty("ags_mq_port", 1414);
    	String mqChannel = _propHelper.getProperty("ags_mq_channel");
    	String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");
    	_requestQueue = _propHelper.getProperty("ags_mq_queue");
    	_safQueue = _propHelper.getProperty("ags_mq_saf_queue");
    	
    	_messageService = new MessageService();

        // determine whether or not MQ bindings mode should be used
        String bindingsModeStr = _propHelper.getProperty("ags_mq_bindings_mode");
        // bindings mode is true unless explicitly false in the config
        boolean bindingsMode = !"false".equalsIgnoreCase(bindingsModeStr);

        // Only an explicit "false" in any case selects client mode. Any other value keeps bindings
        // mode, which uses the manager name alone and ignores host, port and channel.
        if(bindingsMode){
           	log.debug("Using MQ bindings mode with manager="+mqQueueMgr);
            _messageService.initQueueManager(mqQueueMgr);
        }
        else{
           	log.info("Using MQ client mode with host="+mqHost+" port="+port+" channel="+mqChannel+" manager="+mqQueueMgr);
            _messageService.initQueueManager(mqHost, new Long(port).intValue(), mqChannel, mqQueueMgr);
        }
    	// Both queues are opened here because notifyMessageProcessors puts to them later without
    	// opening them.
    	_messageService.openForWrite(_requestQueue);
    	_messageService.openForWrite(_safQueue);    	
    	// Starting priorities are 8 for transactions, 7 (one lower) for USC processor wakeups and
    	// 9 for SAF wakeups. The first two are overwritten from the priority of each startup ping.
    	_uscMessagePriority = 8;
    	_uscMsgProcNotificationPriority = _uscMessagePriority-1;
    	_safMsgProcNotificationPriority = 9;
    	
       	log.info("Initializng message fields needed for notifications");
       	
    	// Must run last: it sets the static offsets that every builder and extractor in this class
    	// reads.
    	initMessageFields();

    }
    
    /**
     * Static layout of the combined SMH+SCC message. Apart from the initializers written here, the
     * values are set by initMessageFields. They are shared by all instances and stay 0 until an
     * instance is constructed.
     */
    static int SMH_LENGTH;
    static int SMH_OFFSET = 0;
    static int SMH_SEG_ID_VERSION_OFFSET;
    static int SMH_SEG_ID_VERSION_LENGTH;
    static int SMH_PRIORITY_OFFSET;
    static int SMH_PRIORITY_LENGTH;
    static int SMH_TRAN_TYPE_OFFSET;
    static int SMH_MSG_TYPE_OFFSET;
    static int SMH_MSG_TYPE_LENGTH;
    static int SMH_RESP_REQ_OFFSET;
    static int SMH_RESP_REQ_LENGTH;  
    static int SMH_SDD_IND_OFFSET;
    static int SMH_SDD_IND_LENGTH;
    static int SMH_SOURCE_OFFSET;
    static int SMH_SOURCE_LENGTH;
    static int SMH_DEST_OFFSET;
    static int SMH_DEST_LENGTH;
    static int SMH_MULTI_ORG_NODE_KEY_OFFSET;
    static int SMH_MULTI_ORG_NODE_KEY_LENGTH;
    /**
     * SCC offsets are absolute positions in the combined message, because initMessageFields adds
     * SCC_SCMD_OFFSET to each field position taken from the SCC segment.
     */
    static int SCC_LENGTH;
    static int SCC_SCMD_OFFSET;
    static int SCMD_LENGTH;
    static int SCC_SEG_ID_VERSION_LENGTH;
    static int SCC_SEG_ID_VERSION_OFFSET;
    static int SCC_CMD_CODE_LENGTH;
    static int SCC_CMD_CODE_OFFSET;
    static int SCC_CMD_INFO_OFFSET;
    static int SCC_CMD_INFO_LENGTH;
    /**
     * These initializers run at class load, while SCC_CMD_INFO_OFFSET is still 0;
     * initMessageFields recomputes all four values. Inside command info the fields sit back to
     * back: with command info at 40, the instance id takes 40-49, the count 50-57 and the send
     * indicator 58.
     */
    static int SCC_USC_INST_ID_LENGTH = 10;
    static int SCC_USC_INST_ID_OFFSET = SCC_CMD_INFO_OFFSET;
    static int SCC_MSG_CNT_OFFSET = SCC_USC_INST_ID_OFFSET + SCC_USC_INST_ID_LENGTH;
    static int SCC_MSG_CNT_LENGTH = 8;
    static int SCC_SEND_IND_OFFSET = SCC_MSG_CNT_OFFSET + SCC_MSG_CNT_LENGTH;
    static int SCC_SEND_IND_LENGTH = 1;

    /**
     * Kept so that createUscMessageNotificationFromTransaction can read each segment's id/version
     * text.
     */
    private SegmentDefinition smhSeg;
    private SegmentDefinition sccSeg;

    /**
     * Resolves each field by name to a start position and a length. SMH positions are used as they
     * are, while SCC positions are segment-relative and are shifted past the SMH.
     */
    private void initMessageFields() throws ServiceException {
        
    	// SMH
    	smhSeg = _metadataService.getSegmentForAcronym("smh");
    	SMH_LENGTH = smhSeg.getLength();
    	
    	SMH_PRIORITY_OFFSET = _metadataService.getFieldForName("smh_priority").getStartPosition();
    	SMH_PRIORITY_LENGTH = _metadataService.getFieldForName("smh_priority").getLength();
    	
    	SMH_SEG_ID_VERSION_OFFSET = _metadataService.getFieldForName("smh_seg_id_version").getStartPosition();
    	SMH_SEG_ID_VERSION_LENGTH = _metadataService.getFieldForName("smh_seg_id_version").getLength();

    	// Only the offset is stored for this field; the writer copies as many bytes as the encoded
    	// "CMD" literal has.
    	SMH_TRAN_TYPE_OFFSET = _metadataService.getFieldForName("smh_tran_type").getStartPosition();

    	SMH_MSG_TYPE_OFFSET = _metadataService.getFieldForName("smh_msg_type").getStartPosition();
    	SMH_MSG_TYPE_LENGTH = _metadataService.getFieldForName("smh_msg_type").getLength();

    	SMH_RESP_REQ_OFFSET = _metadataService.getFieldForName("smh_resp_req").getStartPosition();
    	SMH_RESP_REQ_LENGTH = _metadataService.getFieldForName("smh_resp_req").getLength();
    	
    	SMH_SDD_IND_OFFSET = _metadataService.getFieldForName("smh_sdd_ind").getStartPosition();
    	SMH_SDD_IND_LENGTH = _metadataService.getFieldForName("smh_sdd_ind").getLength();
    	

    	SMH_SOURCE_OFFSET = _metadataService.getFieldForName("smh_source").getStartPosition();
    	SMH_SOURCE_LENGTH = _metadataService.getFieldForName("smh_source").getLength();
    	
    	SMH_DEST_OFFSET = _metadataService.getFieldForName("smh_dest").getStartPosition();
    	SMH_DEST_LENGTH = _metadataService.getFieldForName("smh_dest").getLength();

    	SMH_MULTI_ORG_NODE_KEY_OFFSET = _metadataService.getFieldForName("smh_multi_org_node_key").getStartPosition();
    	SMH_MULTI_ORG_NODE_KEY_LENGTH = _metadataService.getFieldForName("smh_multi_org_node_key").getLength();

    	// SCC
    	sccSeg = _metadataService.getSegmentForAcronym("scc");
    	SCC_LENGTH = sccSeg.getLength();
       	
    	// SCC directly follows SMH. For example, an SMH length of 60 and an SCC length of 40 put
    	// SCC at offset 60 and give a total of 100, which is the only length accepted as a ping.
    	SCC_SCMD_OFFSET = SMH_LENGTH;    	
    	SCMD_LENGTH = SMH_LENGTH + SCC_LENGTH;
    	
    	SCC_SEG_ID_VERSION_LENGTH = _metadataService.getFieldForName("scc_seg_id_version").getLength();
    	SCC_SEG_ID_VERSION_OFFSET = _metadataService.getFieldForName("scc_seg_id_version").getStartPosition() + SCC_SCMD_OFFSET;
    	
    	SCC_CMD_CODE_LENGTH = _metadataService.getFieldForName("scc_cmd_code").getLength();
    	SCC_CMD_CODE_OFFSET = _metadataService.getFieldForName("scc_cmd_code").getStartPosition() + SCC_SCMD_OFFSET;
    	
    	SCC_CMD_INFO_OFFSET = _metadataService.getFieldForName("scc_cmd_info").getStartPosition() + SCC_SCMD_OFFSET;
    	SCC_CMD_INFO_LENGTH = _metadataService.getFieldForName("scc_cmd_info").getLength();

    	// Fixed sizes that are not taken from metadata: the instance id is 10 bytes, the message
    	// count 8 and the send indicator 1.
    	SCC_USC_INST_ID_LENGTH = 10;
    	SCC_USC_INST_ID_OFFSET = SCC_CMD_INFO_OFFSET;
    	
    	SCC_MSG_CNT_OFFSET = SCC_USC_INST_ID_OFFSET + SCC_USC_INST_ID_LENGTH;
    	SCC_MSG_CNT_LENGTH = 8;
    	
    	SCC_SEND_IND_OFFSET = SCC_MSG_CNT_OFFSET + SCC_MSG_CNT_LENGTH;
    	SCC_SEND_IND_LENGTH = 1;

    }
    
    
   
    public int getQueueDepth(String queueName) throws MQException{
    	
    	return _messageService.getQueueDepth(queueName);
    	
    }
    
    /**
     * A message counts as a ping only because its length equals SMH plus SCC; its content is not
     * inspected. The no-op subclass overrides this form so that it always returns false.
     */
    boolean isPingMessage(MQMessage message) throws IOException{
    	return message!=null && message.getMessageLength()==SCMD_LENGTH;
    }
    
    /**
     * The byte-array form applies the same length test and is not overridden by the no-op
     * subclass.
     */
    public boolean isPingMessage(byte[] message) throws IOException{
    	if (message==null || message.length!=SCMD_LENGTH){
    		return false;
    	}
    	return message != null && message.length == SCMD_LENGTH;
    }

    
    /**
     * Returns the live key view of uscInstances, so it reflects later registrations rather than a
     * snapshot.
     */
    Set<String> getUscInstanceIds(){
    	return uscInstances.keySet();
    }


	
	/**
	 * Answers a USC ping. It copies the ping, overwrites the command code and the send indicator,
	 * replies on the ping's reply-to queue with the ping's correlation id, and registers the
	 * instance. It returns the reply bytes, or null when the length test rejects the message.
	 */
	synchronized byte[] sendUscStartupNotification(MQMessage mqMessage, byte[] message) throws ServiceException{
		try{
			if(!isPingMessage(mqMessage)){
				log.warn("Unable to process message because it is not a valid ping message.");
				return null;
			}
			byte[] cid = mqMessage.correlationId;
			// The ping's priority becomes the transaction priority, and wakeups go one lower: a
			// ping at priority 5 makes later processor wakeups use 4.
			_uscMessagePriority = mqMessage.priority;
	    	_uscMsgProcNotificationPriority = _uscMessagePriority-1;
			// Works on a copy so the caller's buffer is left unchanged. The copy is also what gets
			// stored as the instance's ping.
			byte[] startupMessage = new byte[message.length];
			System.arraycopy(message, 0, startupMessage, 0, message.length);
			System.arraycopy(replySccCmdCode, 0, startupMessage, SCC_CMD_CODE_OFFSET, SCC_CMD_CODE_LENGTH);			
			System.arraycopy(replySccSendIndY, 0, startupMessage, SCC_SEND_IND_OFFSET, SCC_SEND_IND_LENGTH);
			String replyToQueueMgr = mqMessage.replyToQueueManagerName;
			String replyToQueue = mqMessage.replyToQueueName;
			// The reply destination is opened on every ping before the put.
			_messageService.openForWrite(replyToQueueMgr, replyToQueue);
			MQMessage replyMessage = new MQMessage();
			replyMessage.correlationId = cid;
			replyMessage.messageType = 2; // reply
			replyMessage.write(startupMessage);
			_messageService.putMessage(replyToQueueMgr+replyToQueue, replyMessage);	
			// record USC instance id and last message id
			USCInstanceInfo uscInfo = new USCInstanceInfo();
			uscInfo.pingMessage = startupMessage;
			// The instance id is read back from the 10-byte slot of the reply and decoded with the
			// message's encoding. Trailing spaces stay part of the map key.
			uscInfo.uscInstId = getSccUscInstanceId(startupMessage);
			uscInfo.correlationId = mqMessage.correlationId;
			uscInfo.replyQueues = new HashSet<String>();
			// A repeated ping with the same id replaces the entry with a new one that has a single
			// reply queue, so reply queues recorded earlier for that id are dropped.
			uscInstances.put(uscInfo.uscInstId, uscInfo);
			uscInfo.replyQueues.add(replyToQueueMgr+replyToQueue);
			log.info("Successfully sent ping message response to USC queue manager "+ replyToQueueMgr + " on queue " + replyToQueue);
			if (log.isDebugEnabled()){
				log.debug("Ping reply data: "+new String (startupMessage,TransactionData.getEncoding(message)));
			}
			return startupMessage;
		}catch(IOException e){
			throw new ServiceException("Error performing handshake with USC", e);
		}catch(MQException e){
			throw new ServiceException("Error performing handshake with USC", e);
		}
	}
	
	/**
	 * Only request messages get a reply; any other message type is ignored by
	 * sendUscMessageNotification.
	 */
	static boolean shouldSendUscNotification(MQMessage message){
		return (message.messageType==1); // request
	}
	
	/**
	 * Acknowledges a transaction request. It starts from the stored ping of the transaction's USC
	 * instance, synthesizing and registering one if the id is unknown. It then stamps the
	 * transaction's message count and replies with the request's correlation id.
	 */
	synchronized void sendUscMessageNotification(MQMessage mqMessage, byte[] message) throws MQException, ServiceException, UnsupportedEncodingException {
		if (!shouldSendUscNotification(mqMessage)) return;
		try{
			byte[] cid = mqMessage.correlationId;
			String uscInstId = _metadataService.getSmcUscInstId(message);
			USCInstanceInfo uscInfo = uscInstances.get(uscInstId);
			// For an instance with no ping on record, a ping-shaped template is built and
			// registered; the lookup is then repeated to pick up that new entry.
			if (uscInfo==null){	// unknown USC instance, build its info from the transaction
				createUscMessageNotificationFromTransaction(mqMessage, message);
				uscInfo = uscInstances.get(uscInstId);
			}
			// SMH and SCC are copied separately, and together they span the whole stored ping, so
			// the result equals a full copy of it.
			byte[] replyMessage = new byte[SMH_LENGTH+SCC_LENGTH];
			System.arraycopy(uscInfo.pingMessage, SMH_OFFSET, replyMessage, SMH_OFFSET, SMH_LENGTH);
			System.arraycopy(uscInfo.pingMessage, SCC_SCMD_OFFSET, replyMessage, SCC_SCMD_OFFSET, SCC_LENGTH);
			byte[] messageCount = _metadataService.getSmcMsgCount(message);
			// The transaction's count overwrites the 8-byte count slot, so the source array must
			// hold at least 8 bytes.
			System.arraycopy(messageCount, 0, replyMessage, SCC_MSG_CNT_OFFSET, SCC_MSG_CNT_LENGTH);
			MQMessage replyMQMessage = new MQMessage();
			replyMQMessage.correlationId = cid;
			replyMQMessage.messageType = 2; // reply
			replyMQMessage.write(replyMessage);
			// The reply goes to this request's own reply-to manager plus queue; this method does
			// not open that destination.
			_messageService.putMessage(mqMessage.replyToQueueManagerName+mqMessage.replyToQueueName, replyMQMessage);	
			if (log.isDebugEnabled()){
				log.debug("Successfully sent message response to USC queue manager "+ mqMessage.replyToQueueManagerName + " on queue " + mqMessage.replyToQueueName);
				log.debug("Reply data: "+new String (replyMessage,TransactionData.getEncoding(message)));
			}
		}catch(IOException e){
			throw new ServiceException("Error sending reply message to queue "+mqMessage.replyToQueueName, e);
		}catch(MQException e){
			throw new ServiceException("Error performing handshake with USC", e);
		}
	}
	
	
	/**
	 * Builds a ping-shaped SMH+SCC message from a transaction. It blank-fills the buffer, writes
	 * fixed header values, copies the transaction's multi-org key and USC instance id, and
	 * registers the result exactly as a received ping would be. Unlike the sending methods, it is
	 * public and not synchronized.
	 */
	public byte[] createUscMessageNotificationFromTransaction(MQMessage mqMessage, byte[] message) throws MQException, ServiceException, UnsupportedEncodingException{
		byte[] replyMessage = new byte[SMH_LENGTH+SCC_LENGTH];
		String encoding = TransactionData.getEncoding(message);
		// The blank byte is taken in the transaction's own encoding, so the fill matches the
		// message's character set.
		byte blank = " ".getBytes(encoding)[0];
		byte[] emptyMessage = new byte[SMH_LENGTH+SCC_LENGTH];
		for( int i=0; i< emptyMessage.length; i++) {
			emptyMessage[i]= blank;
		}
		// Any field not written below stays blank.
		System.arraycopy(emptyMessage, 0, replyMessage, 0, emptyMessage.length); // initialize the entire replyMessage array with blanks
		byte[] smhSegIdVersion = smhSeg.getSegIdVersion().trim().getBytes(encoding);
		// The id/version text is trimmed and copied at its encoded length, so a shorter value
		// leaves blanks after it inside the field.
		System.arraycopy(smhSegIdVersion, 0, replyMessage, SMH_SEG_ID_VERSION_OFFSET, smhSegIdVersion.length);
		byte[] smhPriority = "8".getBytes(encoding);
		// These copies take exactly the field length from the literal, so each such field must be
		// no longer than its literal. A two-byte priority field, for example, would make arraycopy
		// throw.
		System.arraycopy(smhPriority, 0, replyMessage, SMH_PRIORITY_OFFSET, SMH_PRIORITY_LENGTH);
		byte[] smhTranType = "CMD".getBytes(encoding);
		System.arraycopy(smhTranType, 0, replyMessage, SMH_TRAN_TYPE_OFFSET, smhTranType.length);
		byte[] smhMsgType = "1".getBytes(encoding);
		System.arraycopy(smhMsgType, 0, replyMessage, SMH_MSG_TYPE_OFFSET, SMH_MSG_TYPE_LENGTH);
		byte[] smhRespReq = "1".getBytes(encoding);
		System.arraycopy(smhRespReq, 0, replyMessage, SMH_RESP_REQ_OFFSET, SMH_RESP_REQ_LENGTH);
		byte[] smhSddInd = "1".getBytes(encoding);
		System.arraycopy(smhSddInd, 0, replyMessage, SMH_SDD_IND_OFFSET, SMH_SDD_IND_LENGTH);
		// Source and destination literals are padded to eight characters to fill their fields.
		byte[] smhSource = "USC     ".getBytes(encoding);
		System.arraycopy(smhSource, 0, replyMessage, SMH_SOURCE_OFFSET, SMH_SOURCE_LENGTH);
		byte[] smhDest = "AGS     ".getBytes(encoding);
		System.arraycopy(smhDest, 0, replyMessage, SMH_DEST_OFFSET, SMH_DEST_LENGTH);
		byte[] smhMultiOrgKey = getSmhMultiOrgKey(message);
		System.arraycopy(smhMultiOrgKey, 0, replyMessage, SMH_MULTI_ORG_NODE_KEY_OFFSET, smhMultiOrgKey.length);
		byte[] sccSegIdVersion = sccSeg.getSegIdVersion().trim().getBytes(encoding);
		// Written at the start of the SCC segment for SCC_SEG_ID_VERSION_LENGTH bytes, so the
		// trimmed value must be at least that long.
		System.arraycopy(sccSegIdVersion, 0, replyMessage, SCC_SCMD_OFFSET, SCC_SEG_ID_VERSION_LENGTH);
		System.arraycopy(replySccCmdCode, 0, replyMessage, SCC_CMD_CODE_OFFSET, SCC_CMD_CODE_LENGTH);			
		String sccUscInstId = _metadataService.getSmcUscInstId(message);
		// A blank id leaves the slot blank, and the entry is then registered under that blank id.
		if (!StringUtil.isEmptyIgnoreSpace(sccUscInstId)){
			byte[] sccUscInstIdBytes = sccUscInstId.getBytes(encoding);
			// Exactly 10 bytes are copied, so the encoded id must be at least 10 bytes long.
			System.arraycopy(sccUscInstIdBytes, 0, replyMessage, SCC_USC_INST_ID_OFFSET, SCC_USC_INST_ID_LENGTH);
		}
		System.arraycopy(replySccSendIndY, 0, replyMessage, SCC_SEND_IND_OFFSET, SCC_SEND_IND_LENGTH);
		
			String replyToQueueMgr = mqMessage.replyToQueueManagerName;
			String replyToQueue = mqMessage.replyToQueueName;
			// The reply destination is opened here even though this method sends nothing.
			_messageService.openForWrite(replyToQueueMgr, replyToQueue);
			// record USC instance id and last message id
			USCInstanceInfo uscInfo = new USCInstanceInfo();
			uscInfo.pingMessage = replyMessage;
			uscInfo.uscInstId = sccUscInstId;
			uscInfo.correlationId = mqMessage.correlationId;
			uscInfo.replyQueues = new HashSet<String>();
			uscInstances.put(uscInfo.uscInstId, uscInfo);
			uscInfo.replyQueues.add(replyToQueueMgr+replyToQueue);
		return replyMessage;
	}

    /**
     * Sends a shutdown notification 
     *
     * @throws MQException
     * @throws ServiceException 
     * @throws IOException 
     */
    public synchronized void sendShutdownNotification() throws MQException, ServiceException, IOException{

    	List<UscMessageProcessor> processors = Server.getInstance().getUscProcessors();
    	Set<String> ids = getUscInstanceIds();

    	// if no active USC instances, send shutdown notification and return
    	if(ids.size() == 0){
    		// With no registered instance, no USC is contacted and only the internal processors
    		// are told to shut down.
    		notifyMessageProcessors(AGS_INTERNAL_SHUTDOWN_MQ_MESSAGE);
    		return;
    	}

    	// compute the last message for each USC instance
    	Map<String, List<AGSMessageInfo>> lastMessages = new HashMap<String, List<AGSMessageInfo>>();
    	// For each instance id, collects every processor's last processed message for that id;
    	// processors that have none for the id add nothing.
    	Iterator<String> iter = ids.iterator();
    	while(iter.hasNext()){
    		String uscInstId = iter.next();
    		List<AGSMessageInfo> messages = new ArrayList<AGSMessageInfo>();
    		for(int i=0;i<processors.size();i++){
    			MessageProcessor processor = processors.get(i);
    			Map<String, AGSMessageInfo> messageMap = processor.getLastMessageProcessed();
    			AGSMessageInfo lastMessage = messageMap.get(uscInstId);
    			if(lastMessage != null){
    				messages.add(lastMessage);
    			}
    		}
    		lastMessages.put(uscInstId, messages);
    	}
    	
    	// for each USC instance, pick the message with the highest message count and notify the processors
    	Iterator<String> iter1 = ids.iterator();
    	while(iter1.hasNext()){
    		String uscInstId = iter1.next();
    		List<AGSMessageInfo> messages = lastMessages.get(uscInstId);
    		AGSMessageInfo lastMessage = null;
    		// Keeps the largest smcMsgCount, and a tie keeps the earlier processor: counts 12, 30,
    		// 30 select the first 30.
    		if(messages != null && messages.size() > 0){
    			lastMessage = messages.get(0);
    			for(int i=1;i<messages.size();i++){
    				AGSMessageInfo info = messages.get(i);
    				if(info.smcMsgCount > lastMessage.smcMsgCount){
    					lastMessage = info;
    				}
    			}
    		}
    		// If no processor handled this instance, null is passed, which leaves the count
    		// already in the stored ping unchanged.
    		byte[] lastMessageByteVal = lastMessage != null? lastMessage.smcMsgCountByteVal: null;
    		_sendShutdownNotification(lastMessageByteVal, uscInstId);
    	}
    	// The processors are told to shut down only after every USC has been notified.
    	notifyMessageProcessors(AGS_INTERNAL_SHUTDOWN_MQ_MESSAGE);
    }

    /**
     * Puts msgData on the request queue at the USC wakeup priority, once per USC processor plus
     * one more. Then, for each SAF entry, it wakes that processor's monitor and puts the same
     * message on the SAF queue at SAF priority. With 3 USC and 2 SAF processors this sends 4
     * messages to the request queue and 2 to the SAF queue.
     */
    public void notifyMessageProcessors(byte[] msgData) throws MQException, IOException, ServiceException{
    	
    	// notify the USC message processors
	    MQMessage mqMessage = new MQMessage();
	    mqMessage.priority = _uscMsgProcNotificationPriority;
	    mqMessage.correlationId = AGS_INTERNAL_CORREL_ID;
	    mqMessage.write(msgData);
	    List<UscMessageProcessor> processors = Server.getInstance().getUscProcessors();
	    if(processors != null){
		    for(int i=0;i<processors.size();i++){
		    	_messageService.putMessage(_requestQueue, mqMessage);
		    }
	    }
        _messageService.putMessage(_requestQueue, mqMessage);

        // notify the SAF Processor to let it know about the new message. 
       	// Send the message after the SAF message processor has already been notified in order to minimize the time window during which there is nobody on the SAF queue to process the new message
	    mqMessage.priority = _safMsgProcNotificationPriority;
	    mqMessage.correlationId = AGS_INTERNAL_CORREL_ID;

	    List<SafMessageProcessor> safProcessors = Server.getInstance().getSafProcessors();
	    if(safProcessors != null){
		    for(int i=0;i<safProcessors.size();i++){
			    SafMessageProcessor safProcessor = safProcessors.get(i);
			    if(safProcessor != null){
				    // notifyAll requires holding the processor's monitor. A null entry skips the
				    // wakeup but still gets its queue message.
				    synchronized(safProcessor){
				    	safProcessor.notifyAll();	// this trigger the SAF Message Processor to pick the message	
				    }
			    }
			    _messageService.putMessage(_safQueue, mqMessage);
		    }
	    }
    }
    
    
    /**
     * Reuses the instance's stored ping: it sets the send indicator to N, sets the count if one is
     * given, and sends the result as a datagram with the stored correlation id to every reply
     * queue recorded for the instance. The stored array is changed in place, so later replies
     * built from it carry these values.
     */
    private void _sendShutdownNotification(byte[] messageCount, String uscInstId) throws ServiceException{

    	byte[] pingMessage=null;
    	USCInstanceInfo uscInfo = uscInstances.get(uscInstId);
    	if (uscInfo !=null){
    		pingMessage=uscInfo.pingMessage;
    	}
        
    	// An unknown id only logs a warning, and the caller carries on with the remaining
    	// instances.
    	if (pingMessage==null){
    		log.warn("Unable to send shutdown notification to the USC because USC instance id " +uscInstId+" is not available");
    		return;
    	}

    	byte[] shutdownMessage = pingMessage;
		System.arraycopy(replySccSendIndN, 0, shutdownMessage, SCC_SEND_IND_OFFSET, SCC_SEND_IND_LENGTH);
    	if(messageCount != null){
    		System.arraycopy(messageCount, 0, shutdownMessage, SCC_MSG_CNT_OFFSET, SCC_MSG_CNT_LENGTH);
    	}

    	try{
			MQMessage shutdownMQMessage = new MQMessage();
			shutdownMQMessage.correlationId = uscInfo.correlationId;
			shutdownMQMessage.messageType = 8; // datagram
			shutdownMQMessage.write(shutdownMessage);
			Iterator<String> iter = uscInfo.replyQueues.iterator(); 
			while(iter.hasNext()){
				String replyQueue = iter.next(); 
				_messageService.putMessage(replyQueue, shutdownMQMessage);
	    		log.info("Successfully sent shutdown message to USC reply queue "+ replyQueue);
				if (log.isDebugEnabled()){
					log.debug("Shutdown message data: "+new String (shutdownMessage,TransactionData.getEncoding(shutdownMessage)));
				}
			}
		}catch(IOException e){
			throw new ServiceException("Error sending shutdown message to USC", e);
		}catch(MQException e){
			throw new ServiceException("Error performing handshake with USC", e);
		}
    }

    

    /**
     * Returns true if the given message data is the internal shutdown message
     * that would be sent to a listening AGS service when it should shutdown.
     * @param message
     * @return
     */
    public static boolean isInternalShutdownMessage(byte[] message){
        // Matches only an exact payload; a single extra or different byte makes it false.
        return ((message != null) && Arrays.equals(AGS_INTERNAL_SHUTDOWN_MQ_MESSAGE, message));
    }

    /**
     * Return true if the given message is the batch flush message which will cause the AGS
     * server to stop polling for new messages and handle all unprocessed messages
     * 
     * @param message
     * @return
     */
    public static boolean isFlushBatchMessage(byte[] message){
        return ((message != null) && Arrays.equals(AGS_INTERNAL_FLUSH_BATCH_MQ_MESSAGE, message));
    	
    }

    public static boolean isRefreshRulesMessage(byte[] message){
        return ((message != null) && Arrays.equals(AGS_INTERNAL_RELOAD_RULES_MQ_MESSAGE, message));
    	
    }
    
    /**
     * Shuts down the USC monitor, performing cleanup tasks
     * 
     * @throws MQException
     */
    public void close()throws MQException{
    	
    	log.info("USC monitor shutting down");
    	// Closes the message service, which holds every queue this class opened.
    	_messageService.close();    	
    }
    
	/**
	 * Static, but it reads offsets set by initMessageFields. The message must extend past the key
	 * field or arraycopy throws.
	 */
	public static byte[] getSmhMultiOrgKey(byte[] message) {
		if (message==null) return null;
		byte[] smhMutiOrgKey = new byte[SMH_MULTI_ORG_NODE_KEY_LENGTH];
		System.arraycopy(message, SMH_MULTI_ORG_NODE_KEY_OFFSET, smhMutiOrgKey, 0, SMH_MULTI_ORG_NODE_KEY_LENGTH);
		return smhMutiOrgKey;
	}

	byte[] getSccSegIdVersion(byte[] pingMessage) {
		// Each extractor below accepts only a buffer of exactly SMH plus SCC length and returns
		// null for any other length.
		if (pingMessage==null || pingMessage.length!=SMH_LENGTH+SCC_LENGTH){
			return null;
		}
		byte[] segIdVersion = new byte[SCC_SEG_ID_VERSION_LENGTH];
		System.arraycopy(pingMessage, SCC_SEG_ID_VERSION_OFFSET, segIdVersion, 0, SCC_SEG_ID_VERSION_LENGTH);
		return segIdVersion;
	}

	byte[] getSccCmdCode(byte[] pingMessage) {
		if (pingMessage==null || pingMessage.length!=SMH_LENGTH+SCC_LENGTH){
			return null;
		}
		byte[] sccCmdCode = new byte[SCC_CMD_CODE_LENGTH];
		System.arraycopy(pingMessage, SCC_CMD_CODE_OFFSET, sccCmdCode, 0, SCC_CMD_CODE_LENGTH);
		return sccCmdCode;
	}
	
	byte[] getSccMsgCount(byte[] pingMessage) {
		if (pingMessage==null || pingMessage.length!=SMH_LENGTH+SCC_LENGTH){
			return null;
		}
		byte[] sccMsgCnt = new byte[SCC_MSG_CNT_LENGTH];
		System.arraycopy(pingMessage, SCC_MSG_CNT_OFFSET, sccMsgCnt, 0, SCC_MSG_CNT_LENGTH);
		return sccMsgCnt;
	}
	
	byte[] getSccSendInd(byte[] pingMessage) {
		if (pingMessage==null || pingMessage.length!=SMH_LENGTH+SCC_LENGTH){
			return null;
		}
		byte[] sccSendInd = new byte[SCC_SEND_IND_LENGTH];
		System.arraycopy(pingMessage, SCC_SEND_IND_OFFSET, sccSendInd, 0, SCC_SEND_IND_LENGTH);
		return sccSendInd;
	}
	
	/**
	 * Decodes the 10-byte id slot with the encoding that TransactionData reports for the whole
	 * message.
	 */
	static String getSccUscInstanceId(byte[] pingMessage) throws UnsupportedEncodingException {
		if (pingMessage==null || pingMessage.length!=SMH_LENGTH+SCC_LENGTH){
			return null;
		}
		byte[] sccUscInstId = new byte[SCC_USC_INST_ID_LENGTH];
		System.arraycopy(pingMessage, SCC_USC_INST_ID_OFFSET, sccUscInstId, 0, SCC_USC_INST_ID_LENGTH);
		return new String (sccUscInstId, TransactionData.getEncoding(pingMessage));
	}
	
	byte[] getSmhBuffer(byte[] message) {
		if (message==null) return null;
		byte[] smhBuffer = new byte[SMH_LENGTH];
		System.arraycopy(message, SMH_OFFSET, smhBuffer, 0, SMH_LENGTH);
		return smhBuffer;
	}
    
    
    public static void main(String[] args) throws Exception{

    }
    
    /**
     * NoOp class of Notifications that ensure that heartbeatMonitor methods do
     * not mark an stale USC as active with AGS.
     */
    static class AGSHeartBeatMonitorNoOp extends Notifications {

    	/**
    	 * Runs the full parent constructor, so the MQ connection, the queues and the layout are
    	 * set up just as for the real monitor.
    	 */
    	AGSHeartBeatMonitorNoOp()throws MQException, ServiceException{
    		
    		super();
    	}
    	
    	/**
    	 * Every ping is rejected, so sendUscStartupNotification returns null and never registers
    	 * an instance.
    	 */
    	@Override
		boolean isPingMessage(MQMessage message) throws IOException {

    		return false;
    	}

		void sendMessageNotification(MQMessage mqMessage, byte[] message, int mqMessageType) throws ServiceException{
    		
    		return;
    	}

		/**
		 * Suppresses the per-transaction replies to USC.
		 */
		@Override
		void sendUscMessageNotification(MQMessage mqMessage, byte[] message) throws ServiceException{
    		
    		return;
    	}

		void sendStartupNotification(MQMessage mqMessage) throws ServiceException{
    		
    		return;
    	}
    	
        /**
         * Only notifies the message processors of the shutdown; nothing is sent to the USC.
         * 
         * @throws MQException
         * @throws IOException
         * @throws ServiceException
         */
	void sendShutdownNotification(byte[] messageCount,
			byte[] correlationId) throws MQException, IOException,
			ServiceException {

            // This overload has different parameters, so the public no-argument
            // sendShutdownNotification is inherited unchanged. That version finds no instances
            // unless createUscMessageNotificationFromTransaction was called directly, and with
            // none it only notifies the processors.
            notifyMessageProcessors(AGS_INTERNAL_SHUTDOWN_MQ_MESSAGE);
        }

    }

	@Override
	public String toString() {
		// The byte arrays are concatenated directly, so they print as identity strings rather than
		// their contents.
		final String TAB = "    ";
		
		String retValue = "";
		
		retValue = "Notifications ( " + 
			        super.toString() + TAB +
			        "log = " + this.log + TAB +
			        "uscInstances = " + this.uscInstances + TAB +
			        "replySccCmdCode = " + this.replySccCmdCode + TAB +
			        "replySccSendIndY = " + this.replySccSendIndY + TAB +
			        "replySccSendIndN = " + this.replySccSendIndN + TAB +
			        "_requestQueue = " + this._requestQueue + TAB +
			        "_safQueue = " + this._safQueue + TAB +
			        "_replyToQueueMgr = " + this._replyToQueueMgr + TAB +
			        "_replyToQueue = " + this._replyToQueue + TAB +
			        "_pingMessage = " + this._pingMessage + TAB +
			        "_uscMessagePriority = " + this._uscMessagePriority + TAB +
			        "_safMsgProcNotificationPriority = " + this._safMsgProcNotificationPriority + TAB +
			        "_uscMsgProcNotificationPriority = " + this._uscMsgProcNotificationPriority + TAB +
			        "_uscAvailable = " + this._uscAvailable + TAB +
			        "_messageService = " + this._messageService + TAB +
			        "_propHelper = " + this._propHelper + TAB +
			        "_metadataService = " + this._metadataService + TAB +
			        "smhSeg = " + this.smhSeg + TAB +
			        "sccSeg = " + this.sccSeg + TAB +
			        " )";
	
		return retValue;
	}

}
