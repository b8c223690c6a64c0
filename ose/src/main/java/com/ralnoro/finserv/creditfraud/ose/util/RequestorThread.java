/*
 * Drives load against a connection. run takes transactions from a TestDataFactory one at a time
 * through getNextRequest, sends each as a request, and may wait for and parse the reply. It paces
 * itself with either a target-TPS throttle or a fixed per-transaction pause. getNextRequest stamps
 * the header's response-required flag from the parameters, records the transaction as the last one
 * sent, and serializes it. When error-response logging is on, updateCountsRecv writes each reply
 * whose return code is not "00" to the response log, together with the source position of the last
 * sent transaction. The audit count it raises caps further sending in getNextRequest.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.CMQC;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.TPS;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.SMHParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.process.RequestorResponseLogger;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class RequestorThread extends UtilConnectedClientThread {

	private static final Logger log = Logger.getLogger(RequestorThread.class);

	/**
	 * Error codes passed to the throttled error reporting in run to tag which step failed.
	 */
	public final static String ERR_CLIMSG_NULLRESPONSERECEIVED	= "5412";
	public final static String ERR_CLIMSG_RECVERR				= "5413";
	public final static String ERR_CLIMSG_SENDERR				= "5414";
	public final static String ERR_CLIMSG_RECVRESPERR			= "5415";

	public RequestorThread() {
		super(RequestorThread.class.getSimpleName());
	}

	@Override
	public synchronized long getMsgCount() {
		// Reports the sent count, so getNextRequest's call to updateCountsSent receives the number
		// of requests sent rather than replies received.
		return _ctx.getMsgSentCount();
	}

	@Override
	public Logger getLog() {
		return log;
	}

	// synchronized on tdfLock so the data factory position and encoding stay consistent
	public OseMessage getNextRequest(TestDataFactory f, MessagingRequestorParams mrp) throws OseCodedException, IOException {
		// Returns null when the audit cap is exceeded, the factory is exhausted, the header cannot
		// be found, or serialization yields nothing; run treats any null as the end of the data
		// and stops.
		synchronized(tdfLock) {

			if (mrp.LogErrorResponses.get()) {
				long max = mrp.MaxErrorResponses.get();
				// The check is strictly greater, so with a maximum of 10 sending stops once the
				// eleventh error response has been logged.
				if (getUtilServerContext().auditLogCount.get() > max) {
					return null;
				}
			}
			TransactionParser currentTransaction = f.getTransaction();
			if (currentTransaction == null) {
				return null;
			}

			encoding = currentTransaction.getEncoding();

			// The first true flag wins: within period sets "1", on completion "3", ack only "4",
			// and none of them "0". The header is parsed on demand if it has not been parsed yet.
			if (mrp.SetRequestResponseFlag.get()) {
				SMHParser smh = currentTransaction.getSMH();
				if (smh == null) {
					currentTransaction.parseSegments();
					smh = currentTransaction.getSMH();
				}

				if (smh != null) {
					if (mrp.RequestResponseWithinPeriod.get()) {
						currentTransaction.getSMH().setSmhRespReq("1");
					} else if (mrp.RequestResponseOnCompletion.get()) {
						currentTransaction.getSMH().setSmhRespReq("3");
					} else if (mrp.RequestResponseAsAckOnly.get()) {
						currentTransaction.getSMH().setSmhRespReq("4");
					} else {
						currentTransaction.getSMH().setSmhRespReq("0");
					}
				} else {
					return null;
				}
			}

			// Recording the transaction here makes it the one that updateCountsRecv pairs with the
			// next reply.
			updateCountsSent(currentTransaction, getMsgCount());
			f.saveLocation();
			encoding = currentTransaction.getEncoding();

			byte[] b = currentTransaction.serialize();
			if (b==null || b.length==0) {
				return null;
			}
			OseMessage msg = new OseMessage(b);
			return msg;
		}
	}

	// last transaction sent, used when logging error responses
	private AtomicReference<TransactionParser> currenttran = new AtomicReference<TransactionParser>();

	/**
	 * The sent transaction is stored after the base counts are updated, and it stays current until
	 * the next send.
	 */
	@Override
	public synchronized void updateCountsSent(TransactionParser p, long n) {
		super.updateCountsSent(p, n);
		currenttran.set(p);
	}

	@Override
	public synchronized void updateCountsRecv(TransactionParser p, long n) {
		super.updateCountsRecv(p, n);
		// Nothing beyond the base counts happens unless error-response logging is enabled.
		if (!((MessagingRequestorParams)getMessagingParams()).LogErrorResponses.get()) {
			return;
		} else {
			String smhrtncode=null;
			try {
				// If the return code cannot be read it stays null, and an empty code is treated as
				// an error response, so the reply is still logged.
				smhrtncode = p.getSMH().getSmhRtnCode();
			} catch (OseCodedException ex) {
				getErrorContext().throttleError(log, ex, "updateCountsRecv " + toString());
			}
			if (!StringUtil.isEmpty(smhrtncode) && smhrtncode.equals("00"))  {
				return;
			}

			// The CSV line holds the source file name, the transaction number and its byte offset
			// in that file, followed by the reply rendered as an on-demand return.
			TransactionParser sent = currenttran.get();
			RequestorResponseLogger.responseLog.info(
				sent.source.fileName  + ", " +
				sent.source.tranNum   + ", " +
				sent.source.tranByteOffset + ", " +
				p.toOnDemandReturnAsCSV() );
			// This count is what getNextRequest compares with MaxErrorResponses to stop sending.
			getUtilServerContext().auditLogCount.incrementAndGet();
		}
	}

	@Override
	public void run() {
		MessagingRequestorParams mrp;
		TestDataFactory data;
		TransactionMetadata meta;
		boolean waitforresp;
		int reportCountsInterval;
		int throttlePause;
		int tranPause;
		int targTPS;
		long numsent;
		long numrecv;
		OseMessage updatedrequest;
		OseMessage request;
		OseMessage response;
		boolean pipeFull;

		try {
			if (!running()) {
				return;
			}

			mrp = (MessagingRequestorParams)getMessagingParams();

			data = null;
			try {
				data = getTDF();
			} catch (OseCodedException cpe) {
				log.error("getTDF", cpe);
			} catch (IOException ioe) {
				log.error("getTDF", ioe);
			}
			// Without test data or metadata the thread ends at once; the return still passes
			// through the finally block.
			if (data==null) {
				log.error("unable to obtain transaction data");
				doneRunning();
				shutdown();
				return;
			}

			meta = getMetadata();
			if (meta == null) {
				log.error("unable to obtain transaction API data");
				doneRunning();
				shutdown();
				return;
			}

			// Pacing settings are read once, so changes to them during the run are not picked up
			// by this thread.
			reportCountsInterval = getThreadReportFreq();
			throttlePause = mrp.ThreadThrottlePauseMs.get();
			tranPause = mrp.ThreadPauseMsec.get();
			targTPS = mrp.ThreadTargetTPS.get();
			numsent = 0;
			numrecv = 0;
			request = null;
			pipeFull = false;

			while (!Thread.currentThread().isInterrupted()) {
				pushCDC();
				if (_ctx.isStopping() || _ctx.isStopped() || _ctx.isDead()) {
					_ctx.traceConnectInfo(log, "stopping ");
					break;
				}

				request = null;
				try {
					// Any failure while building the next request counts one error and ends the
					// thread.
					request = getNextRequest(data, mrp);
				} catch (OseCodedException cpe) {
					getErrorContext().throttleException(log, cpe, ERR_CLIMSG_RECVERR, "0000", "getNextRequest " + toString());
					_ctx.incErrCount();
					break;
				} catch (IOException ioe) {
					getErrorContext().throttleException(log, ioe, ERR_CLIMSG_RECVERR, "0000", "getNextRequest " + toString());
					_ctx.incErrCount();
					break;
				}
				if (request==null) {
					log.info(" . . . . . . no more messages ");
					break;
				}
				if (log.isTraceEnabled()) {
					TraceHelper.traceMessage(log, request, encoding, "    send req ");
				}

				updatedrequest = null;
				// The sent count is raised before the send, so it also counts sends that fail, and
				// it is the value the report and throttle checks below use.
				numsent = _ctx.incMsgSentCount();
				pushMDC();
				try {
					updatedrequest = _ctx._msg.sendRequest(request);
				} catch (EOFException eofe) {
					_ctx.traceConnectionClosedByPeer(log, eofe);
					break;
				} catch (IOException ioe) {
					getErrorContext().throttleException(log, ioe, ERR_CLIMSG_SENDERR, "0000", "sendRequest " + toString());
					_ctx.incErrCount();
					break;
				} catch (ServiceException se) {
					getErrorContext().throttleException(log, se, ERR_CLIMSG_SENDERR, "0000", "sendRequest " + toString());
					_ctx.incErrCount();
					break;
				} catch (MQException mqe) {
					// A full queue does not end the loop. After the pause below, the loop
					// continues with the next transaction from the factory, and this request is
					// not sent again.
					_ctx.incErrCount();
					if (mqe.completionCode == CMQC.MQCC_FAILED
						&& mqe.reasonCode == CMQC.MQRC_Q_FULL ) {
						pipeFull = true;
					} else {
						getErrorContext().throttleException(log, mqe, ERR_CLIMSG_SENDERR, "0000", "sendRequest " + toString());
						_ctx.incErrCount();
						break;
					}
				} catch (OseCodedException cpe) {
					getErrorContext().throttleException(log, cpe, ERR_CLIMSG_SENDERR, "0000", "sendRequest " + toString());
					_ctx.incErrCount();
					break;
				}
				if (pipeFull) {
					// queue full: pause before retrying so the queue manager is not hammered
					pipeFull = false;
					if (throttlePause > 0) {
						try {
							Thread.sleep(throttlePause);
						} catch (InterruptedException ex) {
							traceInterruptedException(log, ex);
							break;
						}
					}
					continue;
				}

				// In fire-and-forget mode the reply is never read, and the loop goes straight to
				// pacing.
				waitforresp = shouldWaitForResponse(mrp);
				if (!waitforresp) {
					if (log.isTraceEnabled()) {
						TraceHelper.trace(log, "no recv resp ");
					}
				} else {
					if (log.isTraceEnabled()) {
						TraceHelper.trace(log, "waitfor resp ");
					}
					response = null;
					try {
						// Receive failures are counted, but they only end the loop through the
						// null-response check that follows.
						response = _ctx._msg.receiveReply(updatedrequest);
					} catch (EOFException eofe) {
						log.error(eofe);
						_ctx.traceConnectionClosedByPeer(log, eofe);
						_ctx.incErrCount();
					} catch (IOException ioe) {
						getErrorContext().throttleException(log, ioe, ERR_CLIMSG_RECVRESPERR, "0000", "receiveReply " + toString());
						_ctx.incErrCount();
					} catch (ServiceException se) {
						getErrorContext().throttleException(log, se, ERR_CLIMSG_RECVRESPERR, "0000", "receiveReply " + toString());
						_ctx.incErrCount();
					} catch (MQException mqe) {
						getErrorContext().throttleException(log, mqe, ERR_CLIMSG_RECVRESPERR, "0000", "receiveReply " + toString());
						_ctx.incErrCount();
					} catch (OseCodedException cpe) {
						getErrorContext().throttleException(log, cpe, ERR_CLIMSG_RECVRESPERR, "0000", "receiveReply " + toString());
						_ctx.incErrCount();
					}
					// A missing or empty reply ends the thread with a 5412 warning.
					if (response == null || response.getLength()==0) {
						getErrorContext().throttleWarn(log, ERR_CLIMSG_NULLRESPONSERECEIVED, "receiveReply " + toString());
						_ctx.incErrCount();
						break;
					}
					if (log.isTraceEnabled()) {
						TraceHelper.traceMessage(log, response, encoding, "   recv resp ");
					}
					numrecv = _ctx.incMsgCount();
					try {
						TransactionParser tp = new TransactionParser(getConnectionContext(), meta, response.getBytes(), encoding);
						tp.setTraceInstance(log);
						tp.parseSegments();
						// The parsed reply is checked against the metadata before the counts are
						// updated and any error response is logged.
						meta.checkOnDemandReturn(tp);
						updateCountsRecv(tp, numrecv);

						String reason = tp.getSMH().getSmhReasonCode();
						// Reason codes beginning with 530 or 531 are raised as throttled errors on
						// the connection context; other reason codes pass silently.
						if (reason.startsWith("530") || reason.startsWith("531")) {
							getConnectionContext().throttleError(log, reason, " YIKES: " + reason);
						}
					} catch (OseCodedException cpe) {
						log.error("parsing response", cpe);
					}
				}

				// next request to send
				if (reportCountsInterval > 0 && ((numsent % reportCountsInterval) == 0)) {
					logCounts();
				}
				// The TPS throttle applies only when pause, target and interval are all positive.
				// For example, with an interval of 50, a target of 100 and a pause of 200, the
				// sent TPS is checked every 50 sends. While it is above 100, the thread sleeps 200
				// ms and measures again. Otherwise a fixed tranPause is slept after each
				// transaction.
				if (throttlePause > 0 && targTPS > 0 && mrp.ThreadThrottleIntervalMsg.get() > 0) {
					if ((numsent % mrp.ThreadThrottleIntervalMsg.get())==0){
						TPS curtps = _ctx.getTPSSent();
						log.info("targTPS=" + targTPS + " curTPS=" + curtps.toString() + ", sleeping intervals ms= " + throttlePause);
						while (curtps.tps > targTPS) {
							try {
								log.trace("targTPS=" + targTPS + " curTPS=" + curtps.toString() + ", sleeping ms= " + throttlePause);
								Thread.sleep(throttlePause);
								curtps = _ctx.getTPSSent();
							} catch (InterruptedException ex) {
								traceInterruptedException(log, ex);
								break;
							}
						}
					}
				} else if (tranPause > 0) {
					try {
						Thread.sleep(tranPause);
					} catch (InterruptedException ex) {
						traceInterruptedException(log, ex);
						break;
					}
				}
			}
		} finally {
			doneRunning();
			shutdown();
		}
	}

	/**
	 * PrimeQueue disables waiting even when response flags are set; otherwise any one of the three
	 * response modes means a reply is expected.
	 */
	public boolean shouldWaitForResponse(MessagingRequestorParams mrp) {
		if (mrp.PrimeQueue.get()){
			return false;
		}
		boolean b = (mrp.RequestResponseWithinPeriod.get() || mrp.RequestResponseOnCompletion.get() || mrp.RequestResponseAsAckOnly.get());
		return b;
	}

}
