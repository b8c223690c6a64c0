package com.ralnoro.finserv.creditfraud.ags.messaging;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;

/**
 * Meta Info for MQ Queue
 */
class QueueInfo
{	
	// MQ info
	String _queueName;
	/**
	 * Either _queueName is set for a local queue, or both remote fields for a remote one.
	 */
	String _remoteQueueName;
	String _remoteQueueMgr;
	MQQueue _queue;
	int _queueType;
	QueueInfo _baseQueue;

	// MQ connection info
	int _openOptions;
	MQGetMessageOptions _gmo;
	MQPutMessageOptions _pmo;

}
