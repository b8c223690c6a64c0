/*
 * Reads request messages from IBM MQ for one processor, choosing for each read between the USC
 * request queue and the SAF queue. initMessageService must run first, since it sets the queue
 * names and opens both queues. getMessage loops until it has a message to hand on. An empty queue
 * leads to another attempt, an internal unsaf marker starts a fresh read, and a ping message is
 * answered with a startup notification and returned. Any other message is counted and timed
 * through the inherited safer and performance helpers.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * USC Mesage processor
 * 
 */
public class UscMessageProcessor extends MessageProcessor
{
	private static final Logger log = LogManager.getLogger(UscMessageProcessor.class, LogManager.LogComponent.MESSAGEPROC);
	
	String _uscQueue;
	String _safQueue;
	boolean _shouldUnsaf;
	protected MessageService _messageService;
	byte [] _correlationId;
	
    private static final int QUEUE_EMPTY_ERROR_MAX = 50;
    private int queueEmptyErrorCount;

	
	
	public UscMessageProcessor(Server server, String processorName,
			String shortName, boolean shouldUnsaf) throws ServiceException,
			IOException, MQException, InterruptedException
	{
		super(server, processorName, shortName);
		_shouldUnsaf = shouldUnsaf;
		
	}

	//Init MQ resources
	@Override
	protected void initMessageService() throws ServiceException, MQException 
	{
		//Read mq connection properties
		String  mqHost = _propHelper.getProperty("ags_mq_host");
		// The port and channel are used only when bindings mode is off.
		long mqPort = _propHelper.getNumericProperty("ags_mq_port", 1414L);
		String mqChannel = _propHelper.getProperty("ags_mq_channel");
		_uscQueue = _propHelper.getProperty("ags_mq_queue");
		_safQueue = _propHelper.getProperty("ags_mq_saf_queue");
		String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");

		//////////////////////////////////////////////
		// create mq message service
		_messageService =  new MessageService();
		String  bindingsModeStr = _propHelper.getProperty("ags_mq_bindings_mode");
		// Any value other than "false" in any case, including a missing property, selects bindings
		// mode, which needs only the queue manager name. "FALSE" switches to a client connection
		// using host, port and channel.
		boolean bindingsMode = !"false".equalsIgnoreCase(bindingsModeStr);
		if (bindingsMode)
		{
			_messageService.initQueueManager(mqQueueMgr);
		}
		else
		{
			_messageService.initQueueManager(mqHost, new Long(mqPort).intValue(), mqChannel, mqQueueMgr);
		}
		int waitInterval = 5000;
		
		// The USC queue is opened with wait interval 5000 and the SAF queue with 0; both must be
		// open before getMessage reads either one.
		_messageService.openForRead(_uscQueue, waitInterval, 0);
		_messageService.openForRead(_safQueue, 0,0);

	}

		
	/**
	 * Get next message from the request queue (USC or SAF queue),
	 * retrying while no message is available.
	 */
	protected byte [] getMessage() throws MQException, ServiceException, EOFException, IOException
	{
		boolean shouldGetMore = true;
		byte [] message =  null;
		while (shouldGetMore)
		{
			
			// Marks the start of each read attempt for timing, including retries after an empty
			// queue.
			_agsPerf.setPrepReadDone();

			MQMessage mqMessage = null;

			String queue = _getRequestQueue();
			try
			{
				mqMessage = _getMessage(queue);
			}
			catch (MQException e)
			{
				// Reason 2033 is treated as an empty queue here and in _getMessage. It reaches
				// this point only when the fallback read of the USC queue also found nothing, and
				// the loop then retries.
				if (e.reasonCode == 2033)
				{
					// no message available; try again
					continue;
				}
				else
				{
					throw e;
				}
			}

			int messageLength = mqMessage.getMessageLength();

			message = new byte[messageLength];

			// The whole body is copied into a buffer sized from getMessageLength, so message holds
			// exactly one message's bytes.
			mqMessage.readFully(message);

			if (isUnsafMessage(message))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Received notification to unsaf messages ");
				}
				// The unsaf marker is consumed, not returned. A new read starts through a
				// recursive call rather than the loop, so each consecutive marker adds one stack
				// frame.
				return getMessage();
			}
			else if (_monitor.isPingMessage(mqMessage))
			{
				_monitor.sendUscStartupNotification(mqMessage, message);
				shouldGetMore = false;
				// shouldGetMore is now false, so continue ends the loop and the ping message's
				// bytes are returned to the caller.
				continue;
			}
			else
			{
				//Normal business flow for messages..
				if (_safer.isSafMessage(mqMessage))
				{				
					// A message drained from the SAF queue lowers the SAF count by one and is
					// timed as an unsaf message; other messages are timed as normal reads from the
					// MQ put time.
					_safer.countSafMessage(mqMessage, -1);
					_agsPerf.setUnsafMessageDone(mqMessage.putDateTime, message);
				}
				else
				{
					_agsPerf.setReadMessageDone(mqMessage.putDateTime);
				}
                if (Notifications.shouldSendUscNotification(mqMessage))
                {
                    _monitor.sendUscMessageNotification(mqMessage, message);
                    // The correlation id is kept only for messages that needed a USC notification.
                    setMessageCorreleationId(mqMessage.correlationId);
                }
				
				shouldGetMore = false;
				
			}
		}
		return message;
	}
	
	/**
	 * Each thread/processor can have its own request
	 * queue;  Just because we are in unsaf mode doesn't
	 * mean there is always stuff in the SAF queue.
	 * So put on a second check: if collecting a batch,
	 * or if unsaf is requested, then return the saf queue,
	 * otherwise return the normal request queue.
	 */
	private String _getRequestQueue() throws MQException
	{
		String requestQueue = _uscQueue;
		// Both conditions must hold: unsaf enabled for this processor and the safer in unsaf mode.
		// Even then the SAF queue is read only while a batch is being collected or unsafing is
		// requested. For example, in unsaf mode with an empty batch and no unsaf request, the USC
		// queue is used.
		if (_shouldUnsaf && _safer.inUnSafMode())
		{
			if (_tranProc.hasItemsInBatch() || _safer.shouldUnSaf())
			{
				requestQueue =  _safQueue;
    			log.debug(_processorName + " processing from SAF queue");
			}
		}
		return requestQueue;
	}
	
	private MQMessage _getMessage(String queue) throws ServiceException, MQException
	{
		MQMessage rv = null;

		try
		{
			if (log.isDebugEnabled())
			{
				log.debug(_processorName + " attempting to get message from " + queue);
			}
			rv = _messageService.getMessage(queue);
		}
		catch (MQException e)
		{
			// When the chosen queue, USC or SAF, is empty, the safer is put in its wait state and
			// one read of the USC queue follows. If that queue is also empty, its exception goes
			// to getMessage, which retries.
			if (e.reasonCode == 2033)
			{
				_safer.setWaitState();
				rv = _messageService.getMessage(_uscQueue);
			}
			else 
			{
				throw e;
			}
		}
		return rv;
	}
	
	boolean isUnsafMessage(byte [] message)
	{
		// Matches only a message whose bytes equal the internal unsaf marker exactly, in both
		// length and content.
		return (message != null && Arrays.equals(Safer.AGS_INTERNAL_UNSAF_MQ_MESSAGE, message));
	}
	
	private void setMessageCorreleationId(byte [] cid)
	{
		_correlationId = cid;
	}
	
	public void close()
	{
		log.info("Alert Engine USC processor " + Thread.currentThread().getName() + " closing");
		// Superclass resources close first; a failure closing the MQ service is logged and does
		// not escape close.
		super.close();
		try 
    	{
			if (_messageService != null) _messageService.close();
    	}
    	catch (Throwable th)
    	{
    		log.error("Exception closing MQ service: "+th);
    	}

	}
	
	public String toString() {
		String TAB = "    ";

		String retValue = "";

		retValue = "UscMessageProcessor ( "
				+ super.toString() + TAB
				+ "_uscQueue = " + this._uscQueue + TAB
				+ "_safQueue = " + this._safQueue + TAB
				+ "_shouldUnsaf = " + this._shouldUnsaf + TAB
				+ "_messageService = " + this._messageService + TAB
				+ "_correlationId = " + this._correlationId + TAB
				+ "queueEmptyErrorCount = " + this.queueEmptyErrorCount + TAB
				+ " )";

		return retValue;
	}

}
