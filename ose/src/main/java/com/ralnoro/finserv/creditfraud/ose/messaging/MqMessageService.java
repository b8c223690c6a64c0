/*
 * Adapts IBM MQ to the OseMessageServiceBase contract: init stores the parameters in mq_params,
 * creates the MessageService connection held in mqconn and opens queues according to the
 * configured role. It must run before any send or receive method, since those use both fields
 * without null checks. Outgoing messages are stamped by setMessageOptions; replies carry the
 * request's correlation and message ids so that receiveReply can fetch exactly that reply. close
 * and closeQueues release the connection and null mqconn.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class MqMessageService extends OseMessageServiceBase
{
	private static final Logger log = Logger.getLogger(MqMessageService.class);

	/**
	 * Created in init and set to null by close and closeQueues; every send and receive method
	 * dereferences it directly.
	 */
	MessageService mqconn = null;
	/**
	 * Kept from init; role, queue names, trace flags, verification switches and outgoing message
	 * options are all read from it later.
	 */
	private MqParams mq_params;
	/**
	 * Only read by toString, where it prints as MaxQLen.
	 */
	private int maxQueueLength = 0;

	/**
	 * Only hands the error context to the base class for throttled reporting; no connection exists
	 * until init.
	 */
	public MqMessageService(OseErrorContextInterface c)
	{
		super(c);
	}

//	----public interface methods -----------------------------------------------------------

	@Override
	public void close()
	{
		ConnectionContext.traceMsgOpenClose(log, "Closing " + this.toString());
		// only closes the connection to this queue manager
		if (null != mqconn)
		{
			try
			{
				// An MQException here is reported through throttleException and swallowed, so
				// close never throws and mqconn is still cleared afterwards.
				mqconn.close();
			} catch (MQException e)
			{
				throttleException(log, e, "5506", "0000", this.toString());
			}
		}
		ConnectionContext.traceMsgOpenClose(log, "Done closing " + this.toString());
		// With mqconn null, a repeated close() skips mqconn.close() and only writes the trace
		// lines.
		mqconn = null;
	}

	/**
	 * close any open queues associated with this MessageService
	 * @param params
	 */
	public synchronized void closeQueues(MqParams params)
	{
		// Does nothing when init never ran or the connection was already dropped.
		if (mqconn != null)
		{
			// Each queue closes in its own try, so a failure on the request queue still lets the
			// response queue and the connection close.
			if (!StringUtil.isEmpty(params.requestQueue()))
			{
				try
				{
					mqconn.closeQueue(params.requestQueue());
				} catch (MQException e)
				{
					throttleException(log, e, "5506", "0000", this.toString());
				}
			}
			if (!StringUtil.isEmpty(params.responseQueue()))
			{
				try
				{
					mqconn.closeQueue(params.responseQueue());
				} catch (MQException e)
				{
					throttleException(log, e, "5506", "0000", this.toString());
				}
			}
			// The connection is closed here, since with mqconn dropped a following close() does not call mqconn.close().
			try
			{
				mqconn.close();
			} catch (MQException e)
			{
				throttleException(log, e, "5506", "0000", this.toString());
			}
			mqconn = null;
		}
	}

	/**
	 * The queue fill level is not computed for MQ; always returns 0.
	 * 
	 * @return float = percentage queue is full, always 0
	 * @throws MQException
	 */
	public float getPercentFull() throws MQException
	{
		return 0.0F;
	}

	/**
	 * Will connect to the queues and queue managers defined.
	 */
	public void init(MqParams p) throws MQException, OseCodedException
	{
		// Stored before anything can throw, so toString and closeQueues can still use the
		// parameters after a failed init.
		mq_params = p;
		// A new connection object is created on each call; every queue opened below belongs to it.
		mqconn = new MessageService(this.getErrorContext());

		if (InitTracer.getTraceInit(log))
			LogHelper.logMessage(log, "initializing queue manager using " + p.toString());
		try
		{
			// client mode: connect to the queue manager over a channel
			if (p.useClientMode())
			{
				// Missing client settings only raise throttled warnings and do not stop init;
				// initQueueManager still receives the empty or negative values.
				if (StringUtil.isEmpty(p._queueManager.get()))
					throttleWarn(
									log,
									new OseCodedException("5597"),
									"");
				if (StringUtil.isEmpty(p.serverHostName.get()))
					throttleWarn(
									log,
									new OseCodedException("5593"),
									"");
				if (StringUtil.isEmpty(p._channel.get()))
					throttleWarn(log,
									new OseCodedException("5598"),
									"");
				if (p.serverPort.get() < 0)
					throttleWarn(log,
									new OseCodedException("5594"),
									"");

				mqconn.initQueueManager(p.serverHostName.get(), p.serverPort.get(), p._channel.get(),
							p._queueManager.get());

			} else
			// use bindings mode
			{
				// Bindings mode needs only the queue manager name.
				mqconn.initQueueManager(p._queueManager.get());
			}

			// Roles are tested in this order and the first match wins: fire-and-forget client,
			// fire-and-forget server, client, otherwise plain server.
			if (p.isFireAndForgetClient())
			{
				if (InitTracer.getTraceInit(log))
					LogHelper.logMessage(log, "init fire and forget client using " + p.toString());
				if (StringUtil.isEmpty(p.requestQueue()))
					throttleWarn(log, new OseCodedException("5595"), "");
				mqconn.openForWrite(p.requestQueue());
			} else if (p.isFireAndForgetServer())
			{
				// A browsing server opens no queue here, and receiveRequest also reads nothing in
				// browse mode.
				if (p.isBrowse())
				{
					if (InitTracer.getTraceInit(log))
						LogHelper.logMessage(log, "init fire and forget server for browse using " + p.toString());
					if (StringUtil.isEmpty(p.requestQueue()))
						throttleWarn(log, new OseCodedException("5595"), "");
				} else
				{	// server must read from input queue
					if (InitTracer.getTraceInit(log))
						LogHelper.logMessage(log, "init fire and forget server using " + p.toString());
					if (StringUtil.isEmpty(p.requestQueue()))
						throttleWarn(log, new OseCodedException("5595"), "");
					mqconn.openForRead(p.requestQueue(), p.receiveTimeOutMs, 0);
				}
			} else if (p.isClient())
			{
				if (InitTracer.getTraceInit(log))
					LogHelper.logMessage(log, "init client using " + p.toString());
				if (StringUtil.isEmpty(p.requestQueue()))
					throttleWarn(log, new OseCodedException("5595"), "");
				if (StringUtil.isEmpty(p._responseQueueName.get()))
					throttleWarn(log, new OseCodedException("5596"), "");

				// A client writes to the request queue and reads from _responseQueueName, the same
				// name sendRequest puts into replyToQueueName.
				mqconn.openForWrite(p.requestQueue());
				mqconn.openForRead(p._responseQueueName.get(), p.receiveTimeOutMs, 2);
			} else
			{
				if (InitTracer.getTraceInit(log))
					LogHelper.logMessage(log, "init server using " + p.toString());
				mqconn.openForRead(p.requestQueue(), p.receiveTimeOutMs, 0);
			}

		} catch (MQException ex)
		{
			// Partly opened queues and the connection are released before rethrowing, so mqconn is
			// null after a failed init.
			closeQueues(p);
			throw ex;
		}

	}

	/**
	 * compare contents / do matching of a request and its response by message id
	 * 
	 * @param request
	 * @param response
	 * @return true if the message ids are equal
	 */
	public boolean isMatch(MQMessage request, MQMessage response)
	{
		// Arrays.equals is also true when both ids are null; sendReply copies the request's
		// message id onto the reply, so replies it produces match.
		return Arrays.equals(request.messageId, response.messageId); // TODO message correlation to support multiple concurrent readers with a single reply queue

	}

// - request/response interface ---------------------------------------------------------
	@Override
	public MqOseMessage receiveReply(OseMessage request) throws IOException, ServiceException, MQException, OseCodedException
	{
		if (request == null)
			throw new OseCodedException("5501");

		// The request must be an MqOseMessage, otherwise the cast throws ClassCastException.
		MqOseMessage mqrequest = (MqOseMessage) request;
		MQMessage response = null;

		// The reply queue comes from the request's replyToQueueName, which sendRequest fills from
		// _responseQueueName.
		if (StringUtil.isEmpty(mqrequest.getMQreplyToQueueName()))
			throw new OseCodedException("5505");

		// reply queue is taken from the request
		String replyQ = mqrequest.getMQreplyToQueueName();
		if (replyQ != null)
			replyQ = replyQ.trim();
		// Retries only the reason code handled below; any other MQException propagates, and the
		// loop also ends when the thread is interrupted.
		while ((!Thread.currentThread().isInterrupted()) && (response == null))
		{
			try
			{
				// get the reply matching the request's correlation id and message id
				response = mqconn.getMessage(replyQ, mqrequest.getCorrelationId(), mqrequest.getMessageId());
			} catch (MQException ex)
			{
				if (ex.reasonCode == 2033)
				{
					// no message available yet, keep waiting
				} else
				{
					throw ex;
				}
			}
		}

		// The result is only null here when the loop ended through interruption.
		if (response == null) // we were likely interrupted
			return null;

		// A mismatch is only logged as 5509; the response is still returned.
		if (mq_params._matchRequestReply.get())
		{
			boolean ismatch = isMatch(mqrequest.getMQMessage(), response);
			if (!ismatch)
			{
				throttleError(log, "5509", "");
			}
		}

		// createUsing copies the payload bytes out and rewinds the MQMessage, so the returned
		// object still wraps a readable message.
		MqOseMessage mqresponse = MqOseMessage.createUsing(response);

		if (log.isTraceEnabled() || mq_params.traceResponse.get())
		{
			log.info("   recv resp " + MqOseMessage.toString(mqresponse, mq_params.traceResponseBytes.get()) + " from Q " + replyQ);
			log.info("     for req " + MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()));
		}

		return mqresponse;
	}

	@Override
	public MqOseMessage receiveRequest() throws IOException, ServiceException, MQException,
				OseCodedException
	{
		MQMessage mq = null;
		if (StringUtil.isEmpty(mq_params.requestQueue()))
			throw new OseCodedException("5595");

		// In browse mode mq stays null, so the method returns null without reading the queue.
		if (mq_params.isBrowse())
		{
			if (log.isTraceEnabled())
				log.trace("browsing queue " + mq_params.requestQueue());
		} else
		{
			mq = mqconn.getMessage(mq_params.requestQueue());
		}

		if (null == mq)
		{
			return null; // TODO wrap this all up in an exception across all implementations
		}

		MqOseMessage mqrequest = MqOseMessage.createUsing(mq);

		if (log.isTraceEnabled() || mq_params.traceRequest.get())
		{
			log.info("    recv req " + MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()) + " from Q " + mq_params.requestQueue());
		}

		// verify AFTER the trace
		verifyRequest(mqrequest);

		return mqrequest;
	}

	@Override
	public MqOseMessage sendReply(OseMessage request, OseMessage reply) throws IOException, ServiceException, MQException,
				OseCodedException
	{
		if (request == null)
			throw new OseCodedException("5501");
		if (reply == null)
			throw new OseCodedException("5502");

		MqOseMessage mqrequest = (MqOseMessage) request;

		if (StringUtil.isEmpty(mqrequest.getMQreplyToQueueName()))
			throw new OseCodedException("5504");

		// The constructor builds a fresh MQMessage from the reply's bytes, so only the ids set
		// next carry over from the request.
		MqOseMessage mqreply = new MqOseMessage(reply);
		// Copying both the correlation id and the message id lets receiveReply's getMessage select
		// this reply and lets isMatch succeed.
		mqreply.setCorrelationId(mqrequest.getCorrelationId());
		mqreply.setMessageId(mqrequest.getMessageId());

		// false selects the response persistence, expiry and priority settings.
		setMessageOptions(false, mqreply.getMQMessage());

		if (log.isTraceEnabled() || mq_params.traceResponse.get())
		{
			log.info("   send resp " + MqOseMessage.toString(mqreply, mq_params.traceResponseBytes.get()) + " to Q " + mqrequest.getMQreplyToQueueName());
			log.info("      to req " + MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()));
		}

		// The reply queue is opened for every reply, using the queue manager and queue named by
		// the request.
		mqconn.openForWrite(mqrequest.getMQreplyToQueueManagerName(), mqrequest.getMQreplyToQueueName());

		// The key is the manager name followed by the queue name; for example, manager QM1 and
		// queue REPLY.Q give QM1REPLY.Q.
		mqconn.putMessage(mqrequest.getMQreplyToQueueManagerName() + mqrequest.getMQreplyToQueueName(),
					mqreply.getMQMessage());

		if (log.isTraceEnabled() || mq_params.traceResponse.get())
		{
			log.info("   sent resp " + MqOseMessage.toString(mqreply, mq_params.traceResponseBytes.get()) + " to Q " + mqrequest.getMQreplyToQueueName());
			log.info("      to req " + MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()));
		}

		return mqreply;
	}

	@Override
	public MqOseMessage sendRequest(OseMessage request) throws IOException, ServiceException, MQException,
				OseCodedException
	{
		if (request == null)
			throw new OseCodedException("5501");

		MqOseMessage mqrequest = new MqOseMessage(request);

		// With both ids cleared to the MQ none constants, the queue manager assigns a new message
		// id at put. The returned request then carries it for receiveReply.
		mqrequest.getMQMessage().messageId = MQC.MQMI_NONE;
		mqrequest.getMQMessage().correlationId = MQC.MQCI_NONE;

		setMessageOptions(true, mqrequest.getMQMessage());

		// Tells the server's sendReply where to answer; replyToQueueManagerName is not set here.
		mqrequest.getMQMessage().replyToQueueName = mq_params._responseQueueName.get();

		if (log.isTraceEnabled() || mq_params.traceRequest.get())
		{
			log.info("    send req " + MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()) + " to Q " + mq_params.requestQueue());
		}

		mqconn.putMessage(mq_params.requestQueue(), mqrequest.getMQMessage(), 192);

		if (log.isTraceEnabled() || mq_params.traceRequest.get())
		{
			log.info("    sent req " + MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()) + " to Q " + mq_params.requestQueue());
		}

		return mqrequest;
	}

// - fire and forget ---------------------------------------------------------

	/**
	 * Sends a message to the configured request queue with the normal message
	 * characteristics for requests. If you want to customize fields in the MQMessage
	 * then you should do that after calling sendMessage().
	 */
	@Override
	public MqOseMessage sendMessage(OseMessage request) throws IOException, ServiceException,
				MQException,
				OseCodedException
	{
		if (request == null)
			throw new OseCodedException("5501");

		// Unlike sendRequest, this path neither clears the ids nor sets a reply-to queue.
		MqOseMessage mqrequest = new MqOseMessage(request);

		setMessageOptions(true, mqrequest.getMQMessage());

		if (log.isTraceEnabled() || mq_params.traceRequest.get())
		{
			log.info("    send msg " + MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()) + " to Q " + mq_params.requestQueue());
		}

		mqconn.putMessage(mq_params.requestQueue(), mqrequest.getMQMessage());

		if (log.isTraceEnabled() || mq_params.traceRequest.get())
		{
			log.info("    sent msg " + MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()) + " to Q " + mq_params.requestQueue());
		}

		return mqrequest;
	}

// - misc ------------------------------------------------------------------------------------------

	@Override
	public DataInputStream getInputStream()
	{
		// Stream access does not exist for MQ; the call logs 5508 and returns null, so callers
		// must handle null.
		throttleError(log, "5508", "getInputStream()");
		return null;
	}

	@Override
	public DataOutputStream getOutputStream()
	{
		throttleError(log, "5508", "getOutputStream()");
		return null;
	}

	@Override
	public boolean isSocket()
	{
		return false;
	}

	@Override
	public boolean isMemQ()
	{
		return false;
	}

//--------------------------------------------------------------------------
	@Override
	public String toString()
	{
		// Parts are added only when present; before init, for example, the result is just
		// "MaxQLen:0".
		StringBuilder sb = new StringBuilder();

		sb.append("MaxQLen:");
		sb.append(maxQueueLength);

		if (mq_params != null)
		{
			sb.append(" Params:");
			sb.append(mq_params.toString());
		}

		if (mqconn != null)
		{
			sb.append(" Connection:");
			sb.append(mqconn.toString());
		}

		return sb.toString();
	}

//	----private methods -----------------------------------------------------------
	/**
	 * simple coded request verification
	 * 
	 * @param mqrequest
	 * @return
	 */
	private boolean verifyRequest(final MqOseMessage mqrequest)
	{
		// Becomes false if any single check fails; each failing check also adds its code to sb.
		boolean ok = true;
		MQMessage mq = mqrequest.getMQMessage();
		String reason = null;
		StringBuilder sb = new StringBuilder();

		// TODO: various configurable queue verifications ?
		if (mq_params.verifyRequest.get())
		{
			// Run only when verifyRequest is set: persistence other than 0, expiry other than -1
			// or priority above 0 each log their own warning.
			if (mq.persistence != 0)
			{
				reason = "5511";
				sb.append(reason);
				sb.append(" ");
				throttleWarn(log, reason, "");
				ok = false;
			}
			if (mq.expiry != -1)
			{
				reason = "5512";
				sb.append(reason);
				sb.append(" ");
				throttleWarn(log, reason, "");
				ok = false;
			}
			if (mq.priority > 0)
			{
				// TODO: add new notifications for each case
				reason = "5513";
				sb.append(reason);
				sb.append(" ");
				throttleWarn(log, reason, "");
				ok = false;
			}
		}

		// Age is taken from setAge with the put time and the current time. For example, an age of
		// 3000 against a threshold of 2000 logs 5510 with both figures and the put date.
		if (mq_params.computeMessageAge.get() || mq_params.warnMessageAgeMs.get() > 0)
		{
			GregorianCalendar cal = mq.putDateTime;
			if (cal != null)
			{
				long ageInMillis = mqrequest.setAge(cal.getTime().getTime(), new Date().getTime());
				if ((mq_params.warnMessageAgeMs.get() > 0) && (ageInMillis > mq_params.warnMessageAgeMs.get()))
				{
					reason = "5510";
					sb.append(reason);
					sb.append(" ");
					StringBuilder sbl = new StringBuilder();
					sbl.append(mq_params._queueManager + "/" + mq_params.requestQueue() + " age(ms) = " + ageInMillis);
					sbl.append(" exceeded threshold: " + mq_params.warnMessageAgeMs.get());
					sbl.append(" put date: " + mqrequest.getPutTime());
					throttleWarn(log, reason, sbl.toString());
					ok = false;
				}
			}
			// put date missing on the message
			else if (SystemContext.getCountAllErrors())
			{
				this.getErrorContext().throttleInfo(log, "5599", "");
			}
		}

		// The summary warning 5514, listing the failed codes and a message dump, appears only with
		// verification on; an age failure alone otherwise logs just 5510.
		if (!ok && mq_params.verifyRequest.get())
		{
			sb.append(" ");
			sb.append(MqOseMessage.toString(mqrequest, mq_params.traceRequestBytes.get()));
			throttleWarn(log, "5514", sb.toString());
		}

		return ok;
	}

	/**
	 * Set common message attributes for both requests and responses.
	 * 
	 * @param isRequest
	 *           - if set to false this is considered a response
	 * @param m
	 */
	private void setMessageOptions(boolean isRequest, MQMessage m)
	{
		// Every outgoing request and response carries the server's application name and origin
		// data.
		m.putApplicationName = SystemContext.getServerAppName();
		m.applicationOriginData = SystemContext.getServerAppInfo();

		if (isRequest)
		{
			// Expiry, in tenths of a second, and priority are only overwritten when their use
			// flags are on; otherwise the MQMessage keeps its own defaults.
			m.persistence = mq_params.persistRequest.get();
			if (mq_params.useRequestExpiry())
				m.expiry = mq_params.expRequestTenthSec.get();
			if (mq_params.useRequestPriority())
				m.priority = mq_params.priorityRequest.get();
		} else
		{
			m.persistence = mq_params.persistResponse.get();
			if (mq_params.useResponseExpiry())
				m.expiry = mq_params.expResponseTenthSec.get();
			if (mq_params.useResponsePriority())
				m.priority = mq_params.priorityResponse.get();
		}
	}
}
