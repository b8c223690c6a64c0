/*
 * Wraps one IBM MQ queue manager connection and a cache of opened queues, so callers connect once,
 * open queues for read or write, then get and put messages by the same key used at open. The
 * connection is made either in client mode (host, port, channel) or in binding mode (name only).
 * Connecting, opening, getting and putting each allow one retry on MQException before rethrowing,
 * except a get that finds no message. Opened queues stay in _queues until closeQueue or close
 * removes them, and close shuts the queues before disconnecting the manager.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedClass;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MessageService extends OseCodedClass
{
	String _host;
	int _port;
	String _channel;
	String _qMgrName;

	private MQQueueManager _qMgr;
	/**
	 * Opened queues are keyed by local queue name or, for remote queues, by the remote manager
	 * name joined to the remote queue name; get, put and close look entries up by this key.
	 */
	private Map<String, QueueInfo> _queues = new HashMap<String, QueueInfo>();
	private static final Logger log = Logger.getLogger(MqMessageService.class);

	/**
	 * Lets close run only once, and each successful connect sets it back to false.
	 */
	private boolean _isClosed;

	public MessageService(OseErrorContextInterface c)
	{
        super(c);
		_queues = new HashMap();
		// Both settings are static in the MQ library, so they affect every MQ connection in the
		// JVM, not just this instance.
		MQEnvironment.disableTracing();
		com.ibm.mq.MQException.log = null;
	}

	public void initQueueManager(String host, int port, String channel, String qMgrName) throws MQException
	{
		_host = host;
		_port = port;
		_channel = channel;
		// A blank or all-space name becomes an empty string, which MQQueueManager treats as the
		// default queue manager.
		_qMgrName = StringUtil.isEmptyIgnoreSpace(qMgrName) ? "" : qMgrName;
		// A count of 1 allows one retry, so there are at most two connection attempts.
		this._initQueueManagerClientMode(1);
	}

	private void _initQueueManagerClientMode(int retryCount) throws MQException
	{
		try {
			// MQEnvironment fields are static and are read when MQQueueManager is constructed, so
			// they must be set just before it, and another instance's client-mode init can
			// overwrite them.
			MQEnvironment.hostname = _host;
			MQEnvironment.channel = _channel;
			MQEnvironment.port = _port;
			MQEnvironment.properties.put("transport", "MQSeries");
			_qMgr = new MQQueueManager(_qMgrName);
			_isClosed = false;
		} 
		catch (MQException e) {
			this.throttleException(log, e, "5591", "", this.toString());
			if (retryCount <= 0)
			{
				throw e;
			}
			// Each retry passes one fewer attempt, so the exception rethrown when the count
			// reaches zero comes from the last attempt.
			this._initQueueManagerClientMode(retryCount - 1);
		}
		if (ConnectionContext.getTraceMsgOpenClose(log))
		{
			log.info("Connected to queue manager " + _qMgrName + " in client mode " + this.toString());
		}
	}

	public void initQueueManager(String queueManager) throws MQException
	{
		// Binding mode leaves _host, _port, _channel and _qMgrName unchanged, so logs and toString
		// show whatever values they already held.
		_initQueueManagerBindingMode(queueManager, 1);
	}

	private void _initQueueManagerBindingMode(String queueManager, int retryCount) throws MQException
	{
		try
		{
			_qMgr = new MQQueueManager(queueManager);
			_isClosed = false;
		} 
		catch (MQException e) 
		{
			this.throttleException(log, e, "5592", "", this.toString());
			if (retryCount <= 0)
			{
				throw e;
			}
			this._initQueueManagerBindingMode(queueManager, retryCount - 1);
		}
		if (ConnectionContext.getTraceMsgOpenClose(log))
		{
			log.info("Connected to queue manager " + _qMgrName + " in server binding mode " + this.toString());
		}
	}

	public void openForRead(String queueName, int waitInterval, int matchOptions) throws MQException
	{
		this._openForRead(queueName, waitInterval, matchOptions);
	}

	QueueInfo _openForRead(String queueName, int waitInterval, int matchOptions) throws MQException
	{
		QueueInfo qInfo = new QueueInfo();
		qInfo._queueName = queueName;
		// fail if quiescing + inquire + input as queue default
		int openOptions = 8225;
		qInfo._openOptions = openOptions;
		qInfo._gmo = new MQGetMessageOptions();
		// fail if quiescing + wait
		int gmoOptions = 8193;
		qInfo._gmo.options = gmoOptions;
		// A non-positive value keeps the library's default match options.
		if (matchOptions > 0)
		{
			qInfo._gmo.matchOptions = matchOptions;
		}
		qInfo._gmo.waitInterval = waitInterval;
		qInfo = _open(qInfo);
		return qInfo;
	}



	public void openForWrite(String queueName) throws MQException
	{
		this._openForWrite(queueName, false);
	}

	QueueInfo _openForWrite(String queueName, boolean batchCommit) throws MQException
	{
		QueueInfo qInfo = new QueueInfo();
		qInfo._queueName = queueName;
		// fail if quiescing + output
		qInfo._openOptions = 8208;
		qInfo._pmo = new MQPutMessageOptions();
		// _open may return an entry that was cached earlier instead of qInfo, so callers must use
		// the returned object.
		qInfo = this._open(qInfo);
		return qInfo;
	}

	public void openForWrite(String remoteQueueManager, String remoteQueueName) throws MQException
	{
		this._openForWrite(remoteQueueManager, remoteQueueName);
	}

	QueueInfo _openForWrite(String remoteQueueManager, String remoteQueueName) throws MQException
	{
		QueueInfo qInfo = new QueueInfo();
		qInfo._remoteQueueName = remoteQueueName;
		qInfo._remoteQueueMgr = remoteQueueManager;
		// fail if quiescing + output
		qInfo._openOptions = 8208;
		qInfo._pmo = new MQPutMessageOptions();

		qInfo = this._open(qInfo);
		return qInfo;
	}

	QueueInfo _open(QueueInfo qInfo) throws MQException
	{

		// A cached entry is returned whatever options it was opened with, and the newly built
		// qInfo is dropped; for example, openForWrite("Q1") after openForRead("Q1") returns the
		// read-opened entry.
		QueueInfo conn = _queues.get(qInfo._queueName);
		if (conn != null)
			return conn;

		// The remote key is a plain join of the two names, so manager QM2 with queue IN gives the
		// key QM2IN.
		conn = _queues.get(qInfo._remoteQueueMgr + qInfo._remoteQueueName);
		if (conn != null)
			return conn;

		MQQueue queue = accessQueue(qInfo, 1);
		qInfo._queue = queue;
		// The local name takes precedence for the key, in the same branch order as accessQueue.
		if (!StringUtil.isEmpty(qInfo._queueName))
		{
			_queues.put(qInfo._queueName, qInfo);
		}
		else
		{
			_queues.put(qInfo._remoteQueueMgr + qInfo._remoteQueueName, qInfo);
		}
		if (ConnectionContext.getTraceMsgOpenClose(log))
		{
			if (!StringUtil.isEmpty(qInfo._queueName))
			{
				log.info("Established connection to local queue " + qInfo._queueName + " " + toString());
			}
			else
			{
				log.info("Established connection to remote queue " + qInfo._remoteQueueName + " on " + qInfo._remoteQueueMgr + " " + toString());
			}
		}
		return qInfo;
	}

	private MQQueue accessQueue(QueueInfo qInfo, int retryCount) throws MQException
	{
		try
		{
			MQQueue queue = null;
			// Returns null when there is neither a local name nor both remote names.
			if (!StringUtil.isEmpty(qInfo._queueName))
			{
				queue = _qMgr.accessQueue(qInfo._queueName, qInfo._openOptions);
			}
			else if (!StringUtil.isEmpty(qInfo._remoteQueueMgr) && !StringUtil.isEmpty(qInfo._remoteQueueName))
			{
				// The two empty strings are the dynamic queue name and alternate user id
				// arguments.
				queue = _qMgr.accessQueue(qInfo._remoteQueueName,
						qInfo._openOptions, qInfo._remoteQueueMgr, "", "");

			}
			return queue;
		}
		catch (MQException e)
		{
			this.throttleException(log, e, "5503", "", qInfo._queueName + " " + this.toString());
			if (retryCount > 0)
				return accessQueue(qInfo, --retryCount);
			throw e;
		}
	}

	public MQMessage getMessage(String queueName) throws MQException,
			ServiceException
	{
		return getMessage(queueName, null, null);
	}

	public MQMessage getMessage(String queueName, byte[] correlationId, byte[] messageId)
			throws MQException, ServiceException
	{

		// Getting needs a prior open under the same key; otherwise a ServiceException is thrown,
		// not an MQException.
		QueueInfo qInfo = _queues.get(queueName);
		if (qInfo == null)
		{
			throw new ServiceException(
					"Attempt to get message from queue " + queueName + " before connecting " + this.toString());
		}

		try{
			return _getMessage(qInfo, correlationId, messageId, 1);
		}
		catch (MQException e)
		{
			throw e;
		}
	}

	private MQMessage _getMessage(QueueInfo qInfo, byte[] correlationId,
			byte[] messageId, int retryCount)
			throws MQException
	{
		try
		{
			MQMessage retrievedMessage = new MQMessage();

			// Null ids keep the new message's defaults, and a supplied id is used for matching
			// only as far as the queue's match options allow.
			if (correlationId != null)
			{
				retrievedMessage.correlationId = correlationId;
			}
			if (messageId != null)
			{
				retrievedMessage.messageId = messageId;
			}
			// Waits up to the queue's waitInterval, using the same shared _gmo on every get.
			qInfo._queue.get(retrievedMessage, qInfo._gmo);
			if(log.isTraceEnabled())
			{
				log.trace("Retrieved message from queue " + qInfo._queueName + " " + this.toString());
			}
			return retrievedMessage;
		}
		catch (MQException e)
		{
			// no message available: not retried
			if (e.reasonCode == 2033)
			{
				throw e;
			}

			// Any other failure gets one more attempt with the same ids.
			if (retryCount > 0)
			{
				return this._getMessage(qInfo, correlationId, messageId, --retryCount);
			}

			throw e;
		}
	}

	public void putMessage(String queueName, MQMessage mqMessage)
			throws MQException, ServiceException
	{
		putMessage(queueName, mqMessage, 0);
	}

	public void putMessage(String queueName, MQMessage mqMessage, int pmoOptions)
			throws MQException, ServiceException
	{
		// A remote queue is cached under its manager name joined to its queue name, so queueName
		// must be that joined string to reach it.
		QueueInfo qInfo = _queues.get(queueName);
		if (qInfo == null)
		{
			throw new ServiceException("Attempt to put message to queue " + queueName + " before connecting " + this.toString());
		}

		try
		{
			_putMessage(qInfo, mqMessage, pmoOptions, 1);
		}
		catch (MQException e)
		{
			throw e;
		}
	}

	private void _putMessage(QueueInfo qInfo, MQMessage mqMessage,
			int pmoOptions, int retryCount)
			throws MQException
	{
		try
		{
			// The options are written into the shared put options on every call, so the 0 passed
			// by the two-argument overload replaces any earlier value.
			qInfo._pmo.options = pmoOptions;
			qInfo._queue.put(mqMessage, qInfo._pmo);
			if(log.isTraceEnabled())
			{
				log.trace("Put message on queue " + qInfo._queueName + " " + this.toString());
			}
		}
		catch (MQException e)
		{
			if (retryCount <= 0)
			{
				throw e;
			}
			// Any MQException gets one retry, with no throttled logging.
			this._putMessage(qInfo, mqMessage, pmoOptions, retryCount - 1);
		}
	}

	public synchronized void close() throws MQException
	{
		// The synchronized method and the flag together make repeated close calls do the teardown
		// once; if disconnect throws, the flag stays false and a later close tries again.
		if(!_isClosed)
		{
			this.closeQueues();
			this.closeQueueManager();
			_isClosed = true;
		}
	}

	private void closeQueues()
	{
		// The keys are copied first because closeQueue removes entries from _queues, which would
		// break iteration over its live key set.
		List queues = new ArrayList();
		for (Iterator iter = _queues.keySet().iterator(); iter.hasNext();)
		{
			String queueName = (String) iter.next();
			queues.add(queueName);
		}

		for (Iterator iter = queues.iterator(); iter.hasNext();)
		{
			String queueName = "";
			try
			{
				queueName = (String) iter.next();
                this.closeQueue(queueName);
			}
			catch (MQException e)
			{
				// A queue that fails to close is logged, and the loop goes on with the rest.
				this.throttleException(log, e, "5506", "", queueName + " " + this.toString());
			}
		}
	}

	public void closeQueue(String queueName) throws MQException
	{
		QueueInfo qInfo = _queues.get(queueName); 
		// The entry is removed before closing, so it is gone even if the MQ close throws; an
		// unknown name does nothing.
		_queues.remove(queueName);
		if (qInfo != null)
		{
			qInfo._queue.close();
			if (ConnectionContext.getTraceMsgOpenClose(log))
			{
				log.info("Closing connection to MQ queue " + qInfo._queueName + " " + toString());
			}
		}
	}

	private void closeQueueManager() throws MQException
	{
		// _qMgr is still null if no connect has succeeded.
		if (_qMgr != null)
		{
			_qMgr.disconnect();
		}
		if (ConnectionContext.getTraceMsgOpenClose(log))
		{
			log.info("Successfully disconnected from MQ queue manager " + _qMgrName + " " + this.toString());
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// This string appears in every log and exception message here; queues are numbered in
		// HashMap iteration order.
		sb.append(" ").append(_host).append(":").append(_port).append(" Chl:").append(_channel);
		sb.append(" QMgr:").append(_qMgrName);
		sb.append(" isClosed:").append(_isClosed);
		int i= 0;
		for(QueueInfo q : _queues.values())
		{
			sb.append(" QUEUE" + (i++) + ":");
			sb.append(q.toString());
		}
		sb.append(" totalQs:" + i);

		return sb.toString();
	}

}
