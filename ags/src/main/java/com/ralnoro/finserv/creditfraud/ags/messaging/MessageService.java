package com.ralnoro.finserv.creditfraud.ags.messaging;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * MQ connection service
 */
public class MessageService {
	// Queue manager connection settings
	String _host;
	int _port;
	String _channel;
	String _qMgrName;

	private MQQueueManager _qMgr;

	// MQ Queue Connections.
	// key is the queue name
	private Map _queues = new HashMap();

	private static final Logger log = LogManager.getLogger(
			MessageService.class, LogManager.LogComponent.MQACCESS);

	private static MessageService _instance;

	// Message Counters
	int _messageCount;

	private boolean _isClosed; // Is this connection closed
	private static boolean _singleInstance;

	/**
	 * Creates the service with MQ tracing and MQ exception logging disabled.
	 */
	public MessageService() {
		_queues = new HashMap();
		MQEnvironment.disableTracing();

		// Avoid MQ logging to console
		MQException.log = null;
	}

	/**
	 * Connects to the queue manager in client mode using host, port and
	 * channel.
	 * 
	 * @throws MQException
	 *             Thrown if the queue manager cannot be connected.
	 */
	public void initQueueManager(String host, int port, String channel,
			String qMgrName) throws MQException {

		_host = host;
		_port = port;
		_channel = channel;
		// A null or blank name is passed to MQ as an empty string.
		_qMgrName = StringUtil.isEmptyIgnoreSpace(qMgrName) ? "" : qMgrName;

		// A retry count of 1 allows two connection attempts before the MQException reaches the
		// caller.
		_initQueueManagerClientMode(1);
	}

	// Client mode uses host | channel | port
	private void _initQueueManagerClientMode(int retryCount) throws MQException {
		try {
			// MQEnvironment fields are static, so these settings apply to every queue manager
			// connection made afterwards in this JVM.
			MQEnvironment.hostname = _host;
			MQEnvironment.channel = _channel;
			MQEnvironment.port = _port;
			MQEnvironment.properties.put("transport", "MQSeries");

			_qMgr = new MQQueueManager(_qMgrName);

			_isClosed = false;

		} catch (MQException e) {
			log.error("Error initializing queue manager ", e);
			if (retryCount <= 0)
				throw e;

			_initQueueManagerClientMode(retryCount - 1);
		}

		if (log.isDebugEnabled())
			log.debug("Connected to queue manager " + _qMgrName
					+ " in client mode " + " host: " + _host + " channel: "
					+ _channel + " port: " + _port);

	}

	/**
	 * Initialize the MQ Queue manager in Binding mode.
	 * 
	 * @param queueManager
	 * @throws MQException
	 */
	public void initQueueManager(String queueManager) throws MQException {
		// Two attempts in total, as in client mode.
		_initQueueManagerBindingMode(queueManager, 1);
	}

	private void _initQueueManagerBindingMode(String queueManager, int retryCount)
			throws MQException {
		try {
			_qMgr = new MQQueueManager(queueManager);
			_isClosed = false;

		} catch (MQException e) {
			log.error("Error initializing queue manager ", e);
			if (retryCount <= 0)
				throw e;

			_initQueueManagerBindingMode(queueManager, retryCount - 1);
		}

		if (log.isDebugEnabled())
			log.debug("Connected to queue manager " + _qMgrName
					+ " in server binding mode ");

	}

	/**
	 * Opens named queue for reading
	 */
	public void openForRead(String queueName) throws MQException {
		// A wait interval of -1 and no match options are the defaults.
		_openForRead(queueName, -1, 0);
	}

	/**
	 * Opens named local queue for reading with specified options
	 */
	public void openForRead(String queueName, int waitInterval, int matchOptions)
			throws MQException {
		_openForRead(queueName, waitInterval, matchOptions);
	}

	QueueInfo _openForRead(String queueName, int waitInterval, int matchOptions)
			throws MQException {
		QueueInfo qInfo = new QueueInfo();
		qInfo._queueName = queueName;

		// Open Queue
		int openOptions = 8225;
		qInfo._openOptions = openOptions;

		// Get Message Options (use matchOptions if passed in)
		qInfo._gmo = new MQGetMessageOptions();
		int gmoOptions = 8193;
		qInfo._gmo.options = gmoOptions;

		// Zero or a negative value leaves the default match options of MQGetMessageOptions in
		// place.
		if (matchOptions > 0) {
			qInfo._gmo.matchOptions = matchOptions;
		}
		qInfo._gmo.waitInterval = waitInterval;

		qInfo = _open(qInfo);
		_resolveBaseQueue(qInfo);

		return qInfo;
	}

	public void openForWrite(String queueName) throws MQException {
		_openForWrite(queueName, false);
	}

	/**
	 * Opens named local queue for writing with specified commit type
	 */
	public void openForWrite(String queueName, boolean batchCommit)
			throws MQException {
		_openForWrite(queueName, batchCommit);
	}

	QueueInfo _openForWrite(String queueName, boolean batchCommit)
			throws MQException {
		QueueInfo qInfo = new QueueInfo();
		qInfo._queueName = queueName;

		// Open Queue
		qInfo._openOptions = 8240;

		// Put Message Options
		qInfo._pmo = new MQPutMessageOptions();

		// Commit Message Options (syncpoint)
		if (batchCommit) {
			qInfo._pmo.options = 2;
		}

		qInfo = _open(qInfo);
		_resolveBaseQueue(qInfo);

		return qInfo;
	}

	public void openForReadWrite(String queueName) throws MQException {
		_openForReadWrite(queueName, -1, 0, false);
	}

	/**
	 * Opens named local queue for reading and writing with specified options
	 * and commit type
	 */
	public void openForReadWrite(String queueName, int waitInterval,
			int matchOptions, boolean batchCommit) throws MQException {
		_openForReadWrite(queueName, waitInterval, matchOptions, batchCommit);
	}

	QueueInfo _openForReadWrite(String queueName, int waitInterval,
			int matchOptions, boolean batchCommit) throws MQException {
		QueueInfo qInfo = new QueueInfo();
		qInfo._queueName = queueName;

		// Open Queue
		int openOptions = 8241;
		qInfo._openOptions = openOptions;

		// Get Message Options (use matchOptions if passed in)
		qInfo._gmo = new MQGetMessageOptions();
		int gmoOptions = 8193;
		qInfo._gmo.options = gmoOptions;
		if (matchOptions > 0) {
			qInfo._gmo.matchOptions = matchOptions;
		}

		qInfo._pmo = new MQPutMessageOptions();

		// Add Commit Message Options (syncpoint)
		if (batchCommit) {
			qInfo._pmo.options = 2;
		}

		qInfo._gmo.waitInterval = waitInterval;

		qInfo = _open(qInfo);
		_resolveBaseQueue(qInfo);

		return qInfo;
	}

	/**
	 * Open named remote queue for writing
	 */
	public void openForWrite(String remoteQueueManager, String remoteQueueName)
			throws MQException {
		_openForWrite(remoteQueueManager, remoteQueueName);
	}

	QueueInfo _openForWrite(String remoteQueueManager, String remoteQueueName)
			throws MQException {
		QueueInfo qInfo = new QueueInfo();
		qInfo._remoteQueueName = remoteQueueName;
		qInfo._remoteQueueMgr = remoteQueueManager;

		// Remote queues are never resolved for alias bases, since only local queues can be
		// inquired here.
		qInfo._openOptions = 8208;

		// Put Message Options
		qInfo._pmo = new MQPutMessageOptions();

		// No scope commit for remote put messages

		qInfo = _open(qInfo);
		return qInfo;
	}

	public void openForBrowse(String queue) throws MQException {
		openForBrowse(queue, 0);
	}

	/**
	 * Open the queue for browsing, using the given match options if any. Use
	 * Browse to get the message so we do not remove it from the queue.
	 */
	public void openForBrowse(String queue, int matchOptions)
			throws MQException {
		QueueInfo qInfo = new QueueInfo();
		qInfo._queueName = queue;

		int openOptions = 8233;
		qInfo._openOptions = openOptions;

		// Use Browse to get the message so we do not remove it from the queue
		qInfo._gmo = new MQGetMessageOptions();
		int gmoOptions = 8225;

		if (matchOptions > 0) {
			qInfo._gmo.matchOptions = matchOptions;
		}

		qInfo._gmo.options = gmoOptions;
		// Zero wait, so browsing an empty queue fails at once.
		qInfo._gmo.waitInterval = 0;

		qInfo = _open(qInfo);
		_resolveBaseQueue(qInfo);

	}

	/**
	 * Browse the next message in the queue. openForBrowse should be called
	 * first, so that the queue is set to browse mode.
	 * 
	 * @param queue
	 *            name of the queue to browse.
	 * @return The next MQMessage in the queue
	 */
	public MQMessage browseMessage(String queue) throws MQException,
			ServiceException {
		// Uses whatever get options the queue was registered with, so it browses only when
		// openForBrowse registered the queue first.
		return getMessage(queue);
	}

	public MQMessage browseMessage(String queue, byte[] correlationId)
			throws MQException, ServiceException {
		return getMessage(queue, correlationId);
	}

	/**
	 * Utility function to open queue
	 */
	QueueInfo _open(QueueInfo qInfo) throws MQException {
		QueueInfo conn = null;

		// If the queue is already established, then reuse it
		// is a local queue
		conn = (QueueInfo) _queues.get(qInfo._queueName);
		// When the name is already registered, the existing entry is returned and the options in
		// qInfo are dropped. The first open of a queue fixes its mode, so a later openForBrowse on
		// a queue opened for read still gets destructively.
		if (conn != null)
			return conn;

		// is a remote queue
		conn = (QueueInfo) _queues.get(qInfo._remoteQueueMgr
				+ qInfo._remoteQueueName);
		if (conn != null)
			return conn;

		// Queue is not open yet: open it and register it
		MQQueue queue = accessQueue(qInfo, 1);

		if (log.isDebugEnabled()) {
			if (!StringUtil.isEmpty(qInfo._queueName))
				log.debug("Established connection to local queue "
						+ qInfo._queueName);
			else
				log.debug("Established connection to remote queue "
						+ qInfo._remoteQueueName + " on "
						+ qInfo._remoteQueueMgr);
		}
		qInfo._queue = queue;

		// The registry key is the local queue name, or the remote manager name concatenated with
		// the remote queue name. getMessage, putMessage and the depth methods look up by plain
		// name only, so they find only local entries.
		if (!StringUtil.isEmpty(qInfo._queueName))
			_queues.put(qInfo._queueName, qInfo);
		else
			_queues.put(qInfo._remoteQueueMgr + qInfo._remoteQueueName, qInfo);

		return qInfo;
	}

	// If the queue identified in the QueueInfo is an alias, open the base queue
	// as well.
	private void _resolveBaseQueue(QueueInfo qInfo) throws MQException {
		// Set the attributes of this WMQ Queue with info from the q definition
		qInfo._queueType = qInfo._queue.getQueueType();

		// Open base queue, if this is alias queue (no put options!!)
		if (3 == qInfo._queueType) {
			// The base queue name comes back in a fixed 48-byte buffer.
			int MQCA_BASE_Q_NAME = 2002;
			int MQ_Q_NAME_LENGTH = 48;

			int qAliasSelectors[] = new int[1];
			int qAliasIntAttrs[] = new int[0];
			byte qAliasCharAttrs[] = new byte[MQ_Q_NAME_LENGTH];

			qAliasSelectors[0] = MQCA_BASE_Q_NAME;
			qInfo._queue.inquire(qAliasSelectors, qAliasIntAttrs,
					qAliasCharAttrs);

			// We need to use the base queue for the gets etc
			QueueInfo baseInfo = _openForRead(new String(qAliasCharAttrs), -1,
					0);
			qInfo._baseQueue = baseInfo;
		}
	}

	/**
	 * Two attempts with retryCount 1. If neither a local name nor both remote names are set, null
	 * is returned without an error.
	 */
	private MQQueue accessQueue(QueueInfo qInfo, int retryCount)
			throws MQException {
		// Open the appropriate local or remote queue
		try {
			MQQueue queue = null;
			if (!StringUtil.isEmpty(qInfo._queueName)) {
				queue = _qMgr.accessQueue(qInfo._queueName, qInfo._openOptions);
			} else if (!StringUtil.isEmpty(qInfo._remoteQueueMgr)
					&& !StringUtil.isEmpty(qInfo._remoteQueueName)) {
				queue = _qMgr.accessQueue(qInfo._remoteQueueName,
						qInfo._openOptions, qInfo._remoteQueueMgr, "", "");
			}

			return queue;
		} catch (MQException e) {
			log.error("Error initializing queue " + qInfo._queueName, e);

			// Each retry logs the failure once more before trying again.
			if (retryCount > 0)
				return accessQueue(qInfo, retryCount - 1);
			throw e;
		}
	}

	/**
	 * Retrieves a Message for the specified queue
	 * 
	 * @return The MQMessage associated with the message
	 */
	public MQMessage getMessage(String queueName) throws MQException,
			ServiceException {
		return getMessage(queueName, null);
	}

	/**
	 * Retrieves the message for the given queue name and correlationId.
	 * 
	 * @param queueName
	 *            Name of the queue we are getting the message for.
	 * @param correlationId
	 *            Either a correlation id, or message id, depending on who made
	 *            the request.
	 * @return The MQMessage associated with the message
	 */
	public MQMessage getMessage(String queueName, byte[] correlationId)
			throws MQException, ServiceException {
		QueueInfo qInfo = (QueueInfo) _queues.get(queueName);
		if (qInfo == null)
			throw new ServiceException("Attempt to get message from queue "
					+ queueName + " before connecting");

		try {
			return _getMessage(qInfo, correlationId, 1);
		} catch (MQException e) {
			throw e;
		}
	}

	private MQMessage _getMessage(QueueInfo qInfo, byte[] correlationId,
			int retryCount) throws MQException {

		try {

			// Get the message matching the correlation id.
			MQMessage retrievedMessage = new MQMessage();

			if (correlationId != null) {
				// only use correlation id if one was passed in. Otherwise just
				// get the next message in the queue.
				retrievedMessage.correlationId = correlationId;
			}

			qInfo._queue.get(retrievedMessage, qInfo._gmo);

			if (log.isDebugEnabled())
				log.debug("Retrieved message from queue " + qInfo._queueName);

			return retrievedMessage;

		} catch (MQException e) {
			// Don't retry when no message is available
			if (e.reasonCode == 2033)
				throw e;

			// A new MQMessage is built on each attempt, so the retry starts from a clean buffer
			// with the same correlation id.
			if (retryCount > 0)
				return _getMessage(qInfo, correlationId, retryCount - 1);

			throw e;
		}
	}

	/**
	 * Puts a message on the queue
	 */
	public void putMessage(String queueName, MQMessage mqMessage)
			throws MQException, ServiceException {
		QueueInfo qInfo = (QueueInfo) _queues.get(queueName);
		putMessage(queueName, mqMessage,
				qInfo != null && qInfo._pmo != null ? qInfo._pmo.options : 0);
	}

	/**
	 * Batch commit 1 or more messages. Controller should have been set up with
	 * batch commits
	 * 
	 * @throws MQException
	 */
	public void commitMessages() throws MQException {
		// Commits all syncpoint work on this queue manager connection, across every queue opened
		// with batchCommit.
		_qMgr.commit();
	}

	/**
	 * Puts a message on the queue with pmo options
	 */
	public void putMessage(String queueName, MQMessage mqMessage, int pmoOptions)
			throws MQException, ServiceException {

		QueueInfo qInfo = (QueueInfo) _queues.get(queueName);
		if (qInfo == null)
			throw new ServiceException("Attempt to put message to queue "
					+ queueName + " before connecting");

		try {
			_putMessage(qInfo, mqMessage, pmoOptions, 1);

		} catch (MQException e) {
			throw e;
		}
	}

	private void _putMessage(QueueInfo qInfo, MQMessage mqMessage,
			int pmoOptions, int retryCount) throws MQException {

		try {
			// Set PMO options
			qInfo._pmo.options = pmoOptions;

			qInfo._queue.put(mqMessage, qInfo._pmo);

			if (log.isDebugEnabled())
				log.debug("Put message on queue " + qInfo._queueName);

		} catch (MQException e) {
			// Two put attempts with retryCount 1.
			if (retryCount <= 0)
				throw e;

			_putMessage(qInfo, mqMessage, pmoOptions, retryCount - 1);
		}
	}

	public int getQueueDepth(String queueName) throws MQException {
		QueueInfo qInfo = (QueueInfo) _queues.get(queueName);
		if (qInfo == null)
			qInfo = (QueueInfo) _queues.get(queueName);
		try {
			// 3 = alias queue, 1 = local queue
			if (qInfo._queueType == 3)
				return getQueueDepth(qInfo._baseQueue._queueName);
			else if (qInfo._queueType != 1)
				return -1;

			return qInfo._queue.getCurrentDepth();

		} catch (MQException e) {
			throw e;
		}
	}

	public int getMaxDepth(String queueName) throws MQException {
		QueueInfo qInfo = (QueueInfo) _queues.get(queueName);
		if (qInfo == null)
			qInfo = (QueueInfo) _queues.get(queueName);
		try {
			// 3 = alias queue, 1 = local queue
			if (qInfo._queueType == 3)
				return getMaxDepth(qInfo._baseQueue._queueName);
			else if (qInfo._queueType != 1)
				return -1;

			return qInfo._queue.getMaximumDepth();

		} catch (MQException e) {
			throw e;
		}
	}

	public MQQueue getQueue(String queueName) {
		QueueInfo qInfo = (QueueInfo) _queues.get(queueName);
		if (qInfo == null)
			qInfo = (QueueInfo) _queues.get(queueName);

		return qInfo != null ? qInfo._queue : null;
	}

	/**
	 * Closes all MQ queues of this service and disconnects from the queue
	 * manager.
	 */
	public synchronized void close() throws MQException {

		// Repeated calls do nothing once closed; if closing throws, the flag stays false and a
		// later call tries again.
		if (_isClosed)
			return;

		closeQueues();

		closeQueueManager();
		_isClosed = true;
	}

	private void closeQueues() throws MQException {
		// Iterate over a copy of the keys, not the keys themselves, to avoid
		// ConcurrentModificationException

		List queues = new ArrayList();
		Iterator iter = _queues.keySet().iterator();
		while (iter.hasNext()) {
			String queueName = (String) iter.next();
			queues.add(queueName);
		}

		// close all registered queues.
		iter = queues.iterator();
		while (iter.hasNext()) {
			String queueName = "";
			// A failure on one queue is logged and skipped so the others still close.
			try {
				queueName = (String) iter.next();
				closeQueue(queueName);
			} catch (MQException e) {
				log.error("Error encountered closing " + queueName, e);
			}
		}
	}

	public void closeQueue(String queueName) throws MQException {
		// Close the registered queue and drop it from the registry.
		QueueInfo qInfo = (QueueInfo) _queues.get(queueName);
		// The entry is removed before closing, so it is dropped even if close throws; an unknown
		// name does nothing.
		_queues.remove(queueName);

		if (qInfo != null) {
			qInfo._queue.close();

			log.info("Closing connection to MQ queue " + qInfo._queueName);
		}
	}

	private void closeQueueManager() throws MQException {

		// Disconnect from queue Manager
		if (_qMgr != null) {
			_qMgr.disconnect();
		}

		log.debug("Successfully disconnected from MQ queue manager "
				+ _qMgrName);
	}

	int getMessageCount() {
		return _messageCount;
	}

}
