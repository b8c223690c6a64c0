package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;

import java.io.EOFException;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Feeds the base processor loop with messages taken from the SAF queue, and restarts the SAF
 * server when it is inactive and the queue has room.
 */
public class SafMessageProcessor extends MessageProcessor {
	private static final Logger log = LogManager.getLogger(SafMessageProcessor.class, LogManager.LogComponent.MESSAGEPROC);

	private int _inFlightCount;
	private int _startSafThreshold;
	private int _stopSafThreshold;
	private int _startUnSafThreshold;
	private int _safWaitInterval;
	private String _safQueue;
	protected MessageService _messageService;
	private static final int WAIT_STATE = 0;
	private static final int UNSAF_STATE = 2;
	private int _state;
	private Safer _safer = Safer.getInstance();
	private int _maxSafRestartCount;

	// max number of tolerable successive queue empty errors
	private static final int QUEUE_EMPTY_ERROR_MAX = 10;
	private int queueEmptyErrorCount;

	public SafMessageProcessor(Server server, String processorName, String shortName) throws ServiceException,
			IOException, MQException, InterruptedException {
		super(server, processorName, shortName);
	}

	@Override
	public void run() {
		// short delay before starting
		try {
			// If interrupted, the 2000 ms delay ends early and the processor still starts.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		super.run();
	}

	@Override
	protected void initMessageService() throws ServiceException, MQException {
		String mqHost = _propHelper.getProperty("ags_mq_host");
		long port = _propHelper.getNumericProperty("ags_mq_port", 1414);
		String mqChannel = _propHelper.getProperty("ags_mq_channel");
		_safQueue = _propHelper.getProperty("ags_mq_saf_queue");
		String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");

		// initialize the message service and open the queue
		_messageService = new MessageService();
		String bindingsModeStr=_propHelper.getProperty("ags_mq_bindings_mode");
		// Bindings mode is on unless the property is exactly "false" in any case, so a missing or
		// empty value uses the local queue manager and ignores host, port and channel.
		boolean bindingsMode = !"false".equalsIgnoreCase(bindingsModeStr);
		
		if(bindingsMode){
			_messageService.initQueueManager(mqQueueMgr);
		} else{
			_messageService.initQueueManager(mqHost, new Long(port).intValue(), mqChannel, mqQueueMgr);
		}
		int waitInterval = 5000;
		_messageService.openForRead(_safQueue, waitInterval, 0);
		// Maximum message in Flight count
		String inFlightCountStr = _propHelper.getProperty("ags_mq_inflight_count");
		_inFlightCount = !StringUtil.isEmptyIgnoreSpace(inFlightCountStr) ? Integer.parseInt(inFlightCountStr) : 1000;

		// SAF Start threshold
		String startSafThresholdStr = _propHelper.getProperty("ags_saf_start_threshold_percent");
		_startSafThreshold = !StringUtil.isEmptyIgnoreSpace(startSafThresholdStr) ? Integer
				.parseInt(startSafThresholdStr) : 90;

		// SAF Stop threshold
		String stopSafThresholdStr = _propHelper.getProperty("ags_saf_stop_threshold_percent");
		_stopSafThreshold = !StringUtil.isEmptyIgnoreSpace(stopSafThresholdStr) ? Integer
				.parseInt(stopSafThresholdStr) : 80;

		// UNSAF Start threshold
		String startUnSafThresholdStr = _propHelper.getProperty("ags_unsaf_start_threshold_percent");
		_startUnSafThreshold = !StringUtil.isEmptyIgnoreSpace(startUnSafThresholdStr) ? Integer
				.parseInt(startUnSafThresholdStr) : 25;

		// wait interval from properties
		String waitIntervalStr = _propHelper.getProperty("ags_saf_wait_interval_in_sec");
		// The property is in seconds and is stored in milliseconds, so 3 becomes 3000. A
		// non-numeric value throws NumberFormatException out of initialisation.
		_safWaitInterval = !StringUtil.isEmptyIgnoreSpace(waitIntervalStr) ? Integer.parseInt(waitIntervalStr) * 1000
				: 5000;

		// Set inital state
		_state = WAIT_STATE;
	}

	/**
	 * Get the next message from the SAF queue, or the shutdown message when
	 * the processor should no longer run.
	 */
	@Override
	protected byte[] getMessage() throws MQException, EOFException, IOException, ServiceException {
		if (shouldRun()) {
			return unSaf();
		}

		// this occurs if shutting down ... need a poison message ...
		return Notifications.AGS_INTERNAL_SHUTDOWN_MQ_MESSAGE;
	}

	private byte[] unSaf() throws IOException, ServiceException, MQException {
		byte[] message = null;
		// **PERFORMANCE MONITOR **/
		_agsPerf.setPrepReadDone();
		boolean shouldGetMore = true;
		MQMessage mqMessage = null;
		// The loop ends on a message, an MQException other than 2033, or a shutdown seen while the
		// queue is empty, so while running an empty queue keeps this thread polling here.
		while (shouldGetMore) {
			try {
				// Remove msg from SAF queue
				mqMessage = _messageService.getMessage(_safQueue);
				_safer.countSafMessage(mqMessage, -1);
				message = new byte[mqMessage.getMessageLength()];
				mqMessage.readFully(message);

				shouldGetMore = false;
			} catch (MQException e) {
				// 2033 = no message available
				if (e.reasonCode != 2033) {
					throw e;
				} else {
					// Queue is empty, keep looping
					if (!shouldRun()) {
						return Notifications.AGS_INTERNAL_SHUTDOWN_MQ_MESSAGE;
					}
				}
			}
		}

		// A restart is attempted only after a message has been removed, so every dequeue while the
		// SAF server is inactive tries once.
		if (!_safer._isActive) {
			_attemptSaferRestart();
		}
		// **PERFORMANCE MONITOR **/
		_agsPerf.setUnsafMessageDone(mqMessage.putDateTime, message);

		if (log.isDebugEnabled()) {
			log.debug("Unsafed message for further processing ");
		}

		return message;
	}

	private void _attemptSaferRestart() {
		// Restart the SAF server if the queue depth is below threshold
		try {
			int queueDepth = _messageService.getQueueDepth(_safQueue);
			// Restart SAF if queue depth is at most
			// 95 percent of the max depth
			int maxDepth = _messageService.getMaxDepth(_safQueue);
			// Integer percentage: depth 960 of max 1000 gives 96 (no restart), and 951 gives 95
			// (restart). A max depth of 0 throws ArithmeticException, which the catch counts as a
			// failed restart.
			if (((queueDepth * 100) / maxDepth) <= 95) {
				_server.initSafer();
				// Reset SAF Restart failure count on successfull SAF start
				_maxSafRestartCount = 0;
			}
		} catch (Exception e) {
			// This counts successive failures and resets only after initSafer succeeds. The first
			// three are only logged, and the fourth and later go to the error handler.
			_maxSafRestartCount++;
			if (_maxSafRestartCount > 3) {
				_errorHandler.processErrors("Error restarting SAF " + e.getMessage());
			} else {
				log.error("Unable to restart saf thread " + e.getMessage());
			}
		}
	}

	@Override
	public void close() {
		log.info("Alert Engine SAF processor " + Thread.currentThread().getName() + " closing");
		// The base processor is closed first, then the SAF queue connection. Throwable is caught
		// so that close never propagates an error.
		super.close();
		try {
			if (_messageService != null) {
				_messageService.close();
			}
		} catch (Throwable th) {
			log.error("Exception closing MQ service: " + th);
		}
	}

	public int get_inFlightCount() {
		return _inFlightCount;
	}

	public String get_safQueue() {
		return _safQueue;
	}

	public int get_safWaitInterval() {
		return _safWaitInterval;
	}

	public int get_startSafThreshold() {
		return _startSafThreshold;
	}

	public int get_startUnSafThreshold() {
		return _startUnSafThreshold;
	}

	public int get_state() {
		return _state;
	}

	public int get_stopSafThreshold() {
		return _stopSafThreshold;
	}

	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		final String TAB = "    ";

		String retValue = "";

		retValue = "SafMessageProcessor ( " + super.toString() + TAB + "_inFlightCount = " + this._inFlightCount + TAB
				+ "_startSafThreshold = " + this._startSafThreshold + TAB + "_stopSafThreshold = "
				+ this._stopSafThreshold + TAB + "_startUnSafThreshold = " + this._startUnSafThreshold + TAB
				+ "_safWaitInterval = " + this._safWaitInterval + TAB + "_safQueue = " + this._safQueue + TAB
				+ "_messageService = " + this._messageService + TAB + "_state = " + this._state + TAB + "_safer = "
				+ this._safer + TAB + "_maxSafRestartCount = " + this._maxSafRestartCount + TAB
				+ "queueEmptyErrorCount = " + this.queueEmptyErrorCount + TAB + " )";

		return retValue;
	}

}
