/*
 * Connection thread whose connect builds and initialises an MqMessageService from its MQ
 * parameters, with trace calls before and after creation.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class MqConnectionThread extends ConnectionServerThread
{
	private static final Logger log = Logger.getLogger(MqConnectionThread.class);
	
	public Logger getLog() {return log;}
	
	public MqConnectionThread(MqParams p, ConnectionServerContext c, ExecutorService t,  ExecutorService w, int max, AtomicLong workMaxApiMs, AtomicLong workMaxMs)
	{
		super(p, c, t, w, max, workMaxApiMs, workMaxMs);
	}

	public OseMessageService connect() throws MQException, OseCodedException
	{
		_ctx.traceCreatingAsClient(log, getMqParams().toString());
		MqMessageService s = new MqMessageService(this.getErrorContext());
		// If init throws, the exception leaves connect before the second trace and no service is
		// returned.
		s.init(getMqParams());
		_ctx.traceCreatedAsClient(log, s.toString());

		return s;
	}
	
	/**
	 * Casts the inherited _params, so it throws ClassCastException if they are not MqParams.
	 */
	public MqParams getMqParams(){return (MqParams)_params;}
}
