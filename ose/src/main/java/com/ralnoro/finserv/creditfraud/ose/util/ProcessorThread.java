/*
 * Serves requests on an open connection. run loads transaction metadata once, then loops: it waits
 * for a request through receiveRequest and parses it with TransactionParser. When the request
 * header asks for a response, it builds an on-demand return and sends it as the reply. The shared
 * connection context _ctx supplies the messaging channel, the running and stopping state, and the
 * message, sent and error counters. The loop ends on interruption, a stop or dead state, or a
 * receive failure, and the finally block calls doneRunning and then shutdown.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.CMQC;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * Client thread implementation to receive a request message, parse the transaction data,
 * create a response message, and send the response.
 */
public class ProcessorThread extends UtilConnectedClientThread {

	private static final Logger log = Logger.getLogger(ProcessorThread.class);

	public ProcessorThread() {
		super(ProcessorThread.class.getSimpleName());
	}

	@Override
	public Logger getLog() {
		return log;
	}

	/**
	 * Waits for a request to process, retrying on receive timeouts and
	 * when no message is available, while the connection is running.
	 */
	public OseMessage receiveRequest() throws
		ServiceException,
		OseCodedException,
		IOException,
		MQException
	{
		OseMessage msg = null;
		long thisReceive = 0L;
		// thisReceive is zero only on the first attempt, so incRecvToCount counts each retry after
		// a timeout or an empty queue, never the first try. If the thread is interrupted or the
		// context stops running before a message arrives, the loop exits and null is returned.
		while (!Thread.currentThread().isInterrupted() && _ctx.isRunning()) {
			try {
				if (thisReceive > 0) {
					_ctx.incRecvToCount();
				}
				thisReceive = System.currentTimeMillis();
				msg = _ctx._msg.receiveRequest();
				break;
			} catch (SocketTimeoutException ste) {
				// A read timeout is not an error here: the loop retries, and only the interrupt
				// and running checks at the loop head can end the wait.
				continue;
			} catch (MQException mqe) {
				// Any MQ reason code other than an empty queue goes to the caller, which ends the
				// run loop.
				if (mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE) {
					continue;
				} else {
					throw mqe;
				}
			}
		}
		return msg;
	}

	@Override
	public void run() {
		MessagingProcessorParams mpp;
		TransactionMetadata meta;
		boolean done;
		int reportCountsInterval;
		OseMessage request;
		OseMessage response;
		long msgCount;
		TransactionParser tp;
		TransactionParser odr;

		try {
			if (!running()) {
				return;
			}

			TraceHelper.traceHeading(log, "obtaining metadata");
			mpp = (MessagingProcessorParams) getMessagingParams();

			// A metadata failure is only logged. The loop still runs, receiving and counting
			// requests, but the meta != null block is skipped, so nothing is parsed or answered.
			meta = null;
			try {
				if (mpp != null) {
					meta = getMetadata(mpp.RequestMetadata.get());
				}
			}
			catch (OseCodedException cpe) {
				log.error("getTDF", cpe);
			}
			catch (IOException ioe) {
				log.error("getTDF", ioe);
			}
			if (meta == null) {
				log.fatal("UNABLE TO OBTAIN META");
			}

			done = false;
			request = null;
			msgCount = 0;
			reportCountsInterval = getThreadReportFreq();

			pushMDC();
			while (!Thread.currentThread().isInterrupted() && !done) {
				pushCDC();
				if (_ctx.isStopping() || _ctx.isStopped() || _ctx.isDead()) {
					_ctx.traceConnectInfo(log, "stopping ");
					done = true;
					break;
				}

				TraceHelper.traceHeading(log, "STEP  0: Waiting for request --------");
				request = null;
				try {
					request = receiveRequest();
				} catch (EOFException eofe) {
					_ctx.traceConnectionClosedByPeer(log, eofe);
					done = true;
					log.error("receiveRequest", eofe);
					continue;
				} catch (IOException ioe) {
					log.error("receiveRequest", ioe);
					done = true;
					_ctx.incErrCount();
					continue;
				} catch (MQException mqe) {
					// An empty-queue failure ends the loop without counting an error; every other
					// MQ failure also increments the error count.
					if (!(mqe.completionCode == CMQC.MQCC_FAILED
						&& mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)) {
						log.error("receiveRequest " + toString(), mqe);
						done = true;
						_ctx.incErrCount();
						continue;
					} else {
						done = true;
						continue;
					}
				} catch (Exception e) {
					log.error("receiveRequest " + toString(), e);
					done = true;
					_ctx.incErrCount();
					continue;
				}

				// A null or empty request raises a throttled 5312 error and the loop goes round
				// again, where the stop check is repeated.
				if (request == null || request.getLength() == 0) {
					throttleError(log, new OseCodedException("5312"), "");
					continue;
				}

				// msgCount advances only for non-empty requests. A parse failure continues past
				// the report check below, so that message never triggers logCounts.
				msgCount = _ctx.incMsgCount();
				pushMDC();
				if (meta != null) {
					tp = null;
					try {
						tp = new TransactionParser(getConnectionContext(), meta, request.getBytes(), encoding);
					} catch (OseCodedException cpe) {
						throttleError(log, cpe, "");
					}
					// A constructor failure leaves tp null, which is reported as 5312 and skips
					// this request.
					if (tp == null) {
						throttleError(log, new OseCodedException("5312"), "");
						continue;
					}
					try {
						tp.parseSegments();
					} catch (OseCodedException cpe) {
						throttleError(log, cpe, "parseSegments");
						continue;
					}
					updateCountsRecv(tp, getMsgCount());

					// send response
					try {
						String s = tp.getSMH().getSmhRespReq();
						// The SMH respReq field of the parsed request decides whether any reply is
						// built.
						if (TransactionParser.isResponseRequired(s)) {
							odr = TransactionParser.prepareOnDemandReturn(_ctx, tp);
							response = new OseMessage(odr.serialize());
							_ctx._msg.sendReply(request, response);
							_ctx.incMsgSentCount();
							updateCountsSent(tp, getMsgCount());
						}
					} catch (IOException ioe) {
						log.error("sendReply", ioe);
					} catch (ServiceException se) {
						log.error("sendReply", se);
					} catch (OseCodedException cpe) {
						throttleError(log, cpe, "sendReply");
					} catch (Exception e) {
						log.error("sendReply", e);
					}
				}
				// With an interval of 100, counts are logged at messages 100, 200 and so on; an
				// interval of zero or less turns this off.
				if (reportCountsInterval > 0 && ((msgCount % reportCountsInterval) == 0)) {
					logCounts();
				}
			} // while
		} finally {
			doneRunning();
			shutdown();
		}
	}

}
