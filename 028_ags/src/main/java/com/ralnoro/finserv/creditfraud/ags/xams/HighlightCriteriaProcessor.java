/*
 * Runs a background thread that, once a batch is requested, waits for message traffic to go idle,
 * quiesces the server, and turns stored highlight-expression alert details into alert amendment
 * XML documents sent through an XAMSMessageSender. Each transaction ID from the highlight service
 * yields at most one amendment, grouped by fired rule. Its alert details are then deleted and
 * their IDs kept for a bulk delete at batch end. The thread polls a request flag once a minute,
 * and executeBatch interrupts that sleep. When a batch ends the server is resumed, an optional
 * external command receives a status code and sent count, expression data is cleaned, and an
 * uncaught exception restarts the thread after a pause.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.core.ErrorHandler;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.highlights.ExpressionAlertDetail;
import com.ralnoro.finserv.creditfraud.ags.service.HighlightService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.startup.ThreadPool;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.jms.JMSException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlValidationError;

/**
 * Serves as both the thread body and its uncaught-exception handler, so a failed run is logged and
 * a fresh thread is started on this same instance with all fields kept.
 */
public class HighlightCriteriaProcessor implements Runnable, Thread.UncaughtExceptionHandler {
	private HighlightService highlightService;
	/**
	 * Written by executeBatch from another thread and read by run, which clears it before starting
	 * a batch.
	 */
	private boolean executeBatch = false;
	private Thread processorThread;
	private RecoverableDbConnection sorConn;
	private RecoverableDbConnection rhConn;
	private Server server;
	private boolean validateXml = false;
	/**
	 * Upper bound on the whole idle wait, shared by the waits before and after quiescing.
	 */
	private long maxWaitForIdleSeconds;
	/**
	 * Seconds between idle checks; the gap between two isSystemIdle calls is the period over which
	 * processed counts must stay unchanged.
	 */
	private long checkIdleTimeSeconds;
	/**
	 * Per-batch timing totals in milliseconds, reset at the top of every loop pass and added to by
	 * createAlertAmendment and sendAmendment.
	 */
	private long totalBuildTime = 0;
	private long totalToStringTime = 0;
	private long totalSendTime = 0;
	private long totalDeleteTranTime = 0;
	/**
	 * Message total seen at the previous isSystemIdle call; each call replaces it, so idleness is
	 * judged by the change since the last check.
	 */
	private long prevTotalMessageProcessed = 0;
	private XAMSMessageSender messageSender;
	private static final Logger log = LogManager.getLogger(HighlightCriteriaProcessor.class, LogManager.LogComponent.MESSAGEPROC);
	/**
	 * Poll interval of 60000 ms between checks of the batch flag.
	 */
	private static final long DEFAULT_SLEEP_TIME = 1000 * 60;
	private static final long DEFAULT_MAX_WAIT_SECONDS = 60;

	/**
	 * Configuration is read and the processor thread started here, so polling begins as soon as
	 * the object is built unless the highlight service cannot be obtained.
	 */
	public HighlightCriteriaProcessor(Server server) {
		this.server = server;
		init();
	}

	/**
	 * Interrupting only cuts a sleep short; join waits for run to end, and the run loop only exits
	 * normally once the server reports shutdown in progress.
	 */
	public void close() {
		log.info("Highlight Criteria Processor shutting down");
		if (processorThread != null) {
			processorThread.interrupt();
			try {
				processorThread.join();
			} catch (InterruptedException e) {
				// No worries
			}
		}
	}

	/**
	 * Sets the request flag and interrupts the processor thread so a pending one-minute sleep ends
	 * and the batch starts without waiting for the next poll.
	 */
	public void executeBatch(boolean execute) {
		this.executeBatch = true;
		if (processorThread != null) {
			processorThread.interrupt();
		}
	}

	public void run() {
		long endTime;
		long startTime;
		long currentTime;
		// True only once a requested batch has actually begun; the finally block uses it to decide
		// whether to resume the server and clean up.
		boolean executingBatch = false;
		// Status prefix handed to the complete command with the sent count appended; later
		// assignments overwrite earlier ones, so a per-transaction error after an overflow reports
		// PARTIAL_SUCCESS.
		String returnCode = "0: PASSED - SENT=";
		int count;
		DecimalFormat df;
		int msgSentCount = 0;
		// Expression alert IDs gathered by deleteAlert during the batch and removed in one call
		// from the finally block.
		List<Long> expAlertIds = new LinkedList<Long>();

		try {
			// A failure here becomes a RuntimeException, which reaches uncaughtException and leads
			// to a restart after five seconds.
			initThread();
		} catch (ServiceException se) {
			log.error("Failure starting thread to resolve Highlight criteria", se);
			throw new RuntimeException("Failure starting Highlight Criteria thread", se);
		}
		// Every pass, including those ended by continue or break main, runs the finally block
		// below.
		main: while (!server.isShutdownInProgress()) {
			msgSentCount = 0;
			returnCode = "0: PASSED - SENT=";
			totalBuildTime = 0;
			totalToStringTime = 0;
			totalDeleteTranTime = 0;
			totalSendTime = 0;
			expAlertIds.clear();
			executingBatch = false;

			try {
				try {
					try {
						// Thread.interrupted clears the flag; if executeBatch interrupted while
						// the thread was busy, the sleep is skipped so the request is handled at
						// once.
						if (!Thread.interrupted()) {
							Thread.sleep(DEFAULT_SLEEP_TIME);
						}
					} catch (InterruptedException ie) {
						// Interrupted, e.g. when a batch was requested
					}

					// With no request pending, continue still passes through finally, where
					// executingBatch is false so nothing is resumed or cleaned.
					if (!executeBatch)
						continue;

					executeBatch = false;
					executingBatch = true;
					msgSentCount = 0;
					log.info("Starting Highlight Criteria Processing");

					// Deadline example: with maxWaitForIdleSeconds at 60, endTime is start plus
					// 60000 ms, and both idle waits below stop at that same instant even if
					// traffic continues.
					startTime = System.currentTimeMillis();
					//Wait until idle or timeout
					endTime = startTime + (this.maxWaitForIdleSeconds * 1000);

					isSystemIdle(); //Init prevTotalMessageProcessed
					// This sleep gives the next isSystemIdle call a full check interval to compare
					// against the baseline just taken.
					try {
						Thread.sleep(this.checkIdleTimeSeconds * 1000);
					} catch (InterruptedException ie) {
						//Keep going
					}
					while (!server.isShutdownInProgress() && !isSystemIdle() && (endTime > System.currentTimeMillis())) {
						try {
							log.info("Waiting for system to go idle");
							Thread.sleep(this.checkIdleTimeSeconds * 1000);
						} catch (InterruptedException ie) {
							//Keep going
						}
					}

					// Leaving through break main still runs finally, which on shutdown closes the
					// message sender instead of resuming the server.
					if (server.isShutdownInProgress()) {
						break main;
					}

					// Quiesce the server
					quiesceAll();

					try {
						// Allow time for in-flight messages to complete
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
					}

					//Wait until idle or timeout
					while (!server.isShutdownInProgress() && !isSystemIdle() && (endTime > System.currentTimeMillis())) {
						try {
							log.info("Waiting for system to go idle");
							Thread.sleep(this.checkIdleTimeSeconds * 1000);
						} catch (InterruptedException ie) {
							//Keep going
						}
					}

					// Restarting the clock here keeps the idle waits out of the TPS figure.
					startTime = System.currentTimeMillis();

					// Binds the SOR and RH connections to this thread before the highlight service
					// calls that follow.
					setConnections();

					long currentTime1;
					Collection<Long> alertIdTranIds;
					boolean isOverflowCondition;

					alertIdTranIds = null;
					currentTime1 = System.currentTimeMillis();
					try {
						alertIdTranIds = highlightService.queryAlertTranIds();
						log.info("Time to query alert tran ids: " + (System.currentTimeMillis() - currentTime1) + "ms");
					} catch (DataAccessRuntimeException ex) {
						log.warn("Unable to retrieve list of alerts for expression alert table", ex);
						returnCode = "3: FAILED - SENT=";
						// continue still runs finally, so the server is resumed and the complete
						// command receives 3: FAILED - SENT=0.
						continue;
					}
					if (alertIdTranIds == null || alertIdTranIds.isEmpty()) {
						log.info("No highlight criteria to be processed");
						// An empty batch still resumes the server and reports 0: PASSED - SENT=0
						// from finally.
						continue;
					}

					log.info("Processing " + alertIdTranIds.size() + " potential ammendments in highlight criteria");
					currentTime1 = System.currentTimeMillis();
					//Populate the results from the SOR
					isOverflowCondition = highlightService.populateExpressionResults();
					log.info("Time to populate results: " + (System.currentTimeMillis() - currentTime1) + "ms");
					// An overflow does not stop the batch; processing goes on with the results
					// available, and the code stays TOO_MANY_RESULTS unless overwritten later.
					if (isOverflowCondition) {
						returnCode = "2: TOO_MANY_RESULTS - SENT=";
					}

					count = 0;
					for (Long tranId : alertIdTranIds) {
						count++;
						// Progress line on every thousandth transaction, e.g. at counts 1000 and
						// 2000.
						if ((count % 1000) == 0) {
							log.info("Processing potential amendment " + count);
						}
						try {
							boolean amended = createAlertAmendment(tranId);
							if (amended) {
								msgSentCount++;
							}
							// Reached only when the amendment attempt did not throw; a
							// ServiceException skips it, leaving that transaction's details in
							// place.
							deleteAlert(expAlertIds, tranId);
						} catch (ServiceException e) {
							log.error("Error processing amendment for transaction ID: " + tranId);
							returnCode = "1: PARTIAL_SUCCESS - SENT=";
						}
					}
					// Reached only after the whole loop; an exception earlier in the loop skips
					// this call.
					highlightService.clearExpressionResults();
					log.info("Total time to build messages = " + totalBuildTime + "ms");
					// The guard keeps each average from dividing by zero when nothing was sent.
					if (msgSentCount > 0) {
						log.info("Average time to build 1 message = " + (totalBuildTime / msgSentCount) + "ms");
					}
					log.info("Total time to convert messages = " + totalToStringTime + "ms");
					if (msgSentCount > 0) {
						log.info("Average time to convert 1 message = " + (totalToStringTime / msgSentCount) + "ms");
					}
					log.info("Total time to send messages = " + totalSendTime + "ms");
					if (msgSentCount > 0) {
						log.info("Average time to send 1 message = " + (totalSendTime / msgSentCount) + "ms");
					}
					log.info("Total time to delete transactions = " + totalDeleteTranTime + "ms");
					if (msgSentCount > 0) {
						log.info("Average time to delete 1 transaction = " + (totalDeleteTranTime / msgSentCount) + "ms");
					}
					log.info("Finished generating amendments");

					df = new DecimalFormat("###,###.#");
					currentTime1 = System.currentTimeMillis();
					// Example: 500 amendments over 20000 ms gives 500 / 20.0 = 25 TPS.
					log.info("TPS = " + df.format(msgSentCount / ((currentTime1 - startTime) / 1000.0)));

				} catch (Exception e) {
					// Any other exception, such as a data access failure from a highlight service
					// call inside the loop, ends the batch early and reports FAILED with the count
					// sent so far.
					returnCode = "3: FAILED - SENT=";
					log.error("Unexpected exception running Highlight Criteria Processor", e);
				}
			} finally {
				// Cleanup happens only while the server is running; on shutdown the sender is
				// closed and no complete command is issued.
				if (!server.isShutdownInProgress()) {
					if (executingBatch) {
						// Resume the server
						resumeAll();

						// Runs after the server is resumed and before the bulk deletes, whose
						// failures are only logged and never change the reported code.
						issueCompleteCommand(returnCode, msgSentCount);

						currentTime = System.currentTimeMillis();
						try {
							// Deletes the expression alerts whose IDs deleteAlert gathered during
							// the loop.
							highlightService.deleteAlertDetails(expAlertIds);
						} catch (Exception ex) {
							log.warn("Error deleting alert details", ex);
						}
						log.info("Time to delete expression alerts from DB: " + (System.currentTimeMillis() - currentTime) + "ms");

						log.info("Cleaning up highlight arguments");
						currentTime = System.currentTimeMillis();
						try {
							highlightService.cleanExpressions();
						} catch (Exception ex) {
							log.warn("Error cleaning experssions", ex);
						}
						log.info("Time to remove arguments from DB: " + (System.currentTimeMillis() - currentTime) + "ms");
						log.info("Highlight Criteria Processing complete");
					}
				} else {
					// The null check and reset keep a later pass from closing the same sender
					// twice.
					if (messageSender != null) {
						messageSender.close();
						messageSender = null;
					}
				}
			}
		}
		log.info("Highlight Criteria Processing shutdown");
	}

	/**
	 * Example: code 2: TOO_MANY_RESULTS - SENT= with 42 sent runs the configured command with the
	 * single argument 2: TOO_MANY_RESULTS - SENT=42; the process is started but not waited for.
	 */
	private void issueCompleteCommand(String returnCode, int msgSentCount) {
		String cmd = ServiceFactory.getInstance().getPropertyHelper().getProperty("ags_highlights_resolve_complete_cmd");
		// A missing or blank property turns the command off.
		if (StringUtil.isEmptyIgnoreSpace(cmd)) {
			return;
		}

		log.info("Executing complete command: " + cmd + " " + returnCode + msgSentCount);
		try {
			Runtime.getRuntime().exec(new String[] { cmd, returnCode + msgSentCount });
		} catch (Exception e) {
			log.error("Failure executing complete command: " + cmd + " " + returnCode, e);
		}
	}

	/**
	 * Idle means no queued reads or SAF messages, no active writer threads, and no change in the
	 * summed readCount and unsafMessageCount since the last call. Example: totals of 1500 then
	 * 1500 with both queues at 0 and no writers sum to 0, so idle; one active writer makes it
	 * busy.
	 */
	private boolean isSystemIdle() {
		List<?> procStats = MessageStats.getProcessorStats();
		long totalMessagesProcessed = 0;
		//Sum values for all processors
		for (int i = 0; i < procStats.size(); i++) {
			Map<?, ?> procStat = (Map<?, ?>) procStats.get(i);
			// Each processor map must hold Long values under both keys; a missing key throws a
			// NullPointerException on unboxing.
			totalMessagesProcessed += ((Long) procStat.get("readCount")).longValue();
			totalMessagesProcessed += ((Long) procStat.get("unsafMessageCount")).longValue();
		}
		long msgsProcessedInPeriod = totalMessagesProcessed - prevTotalMessageProcessed;
		// Updated on every call, busy or not, so the next call measures only the new interval.
		prevTotalMessageProcessed = totalMessagesProcessed;
		Map<?, ?> serverStats = MessageStats.getServerStats();
		int tranQueueDepth = ((Integer) serverStats.get("readQueueDepth")).intValue();
		int safQueueDepth = ((Integer) serverStats.get("safQueueDepth")).intValue();
		int writerThreadsActive = ThreadPool.getInstance().getMessageWriterPool().getActiveCount();
		if ((tranQueueDepth + safQueueDepth + msgsProcessedInPeriod + writerThreadsActive) > 0) {
			return false;
		}
		return true;
	}

	private void quiesceAll() {
		server.quiesce();
	}

	private void resumeAll() {
		server.resume();
	}

	/**
	 * A connection that is null or cannot be restored is simply not bound here.
	 */
	private void setConnections() {
		boolean sorConAvail = false;
		boolean rhConAvail = false;

		if (this.sorConn != null) {
			sorConAvail = sorConn.checkAndRestoreConnection();
		}
		if (this.rhConn != null) {
			rhConAvail = rhConn.checkAndRestoreConnection();
		}

		if (sorConAvail) {
			ServiceFactory.setThreadLocalConnection(sorConn.getConnection(), "sor");
		}

		if (rhConAvail) {
			ServiceFactory.setThreadLocalConnection(rhConn.getConnection(), "rh");
		}
	}

	/**
	 * Runs on the processor thread, so each restart creates new recoverable connections and a new
	 * message sender. A ServiceException passes through unchanged; any other exception, including
	 * a missing data source, is wrapped in one.
	 */
	private void initThread() throws ServiceException {
		try {
			BaseDataSource sorDataSource = ServiceFactory.getInstance().getDataSource("sor");
			if (sorDataSource == null) {
				throw new DataAccessRuntimeException("Unable to get SOR Data Source");
			}
			BaseDataSource rhDataSource = ServiceFactory.getInstance().getDataSource("rh");
			if (rhDataSource == null) {
				throw new DataAccessRuntimeException("Unable to get RH Data Source");
			}
			this.sorConn = sorDataSource.getRecoverableDbConnection();
			this.rhConn = rhDataSource.getRecoverableDbConnection();

			messageSender = new XAMSMessageSender();
		} catch (ServiceException se) {
			throw se;
		} catch (Exception ex) {
			throw new ServiceException("Exception doing init()", ex);
		}
	}

	/**
	 * maxWaitForIdleSeconds is read first because the default check interval uses it: with the 60
	 * s default, min(30, 60) / 10 gives a 3 s interval. If the highlight service cannot be
	 * obtained, the method returns before starting the thread.
	 */
	private void init() {
		try {
			this.highlightService = ServiceFactory.getInstance().getHighlightService();
		} catch (ServiceException e) {
			log.error("Exception creating HighlightService.  XMAS ALert Batch processing disabled", e);
			return;
		}
		this.maxWaitForIdleSeconds = ServiceFactory.getInstance().getPropertyHelper()
				.getNumericProperty("ags_highlights_max_wait_for_idle_seconds", DEFAULT_MAX_WAIT_SECONDS);
		this.checkIdleTimeSeconds = ServiceFactory.getInstance().getPropertyHelper()
				.getNumericProperty("ags_highlights_check_idle_time_seconds", Math.min(DEFAULT_MAX_WAIT_SECONDS / 2, maxWaitForIdleSeconds) / 10);

		try {
			// A read failure leaves validateXml false.
			validateXml = ServiceFactory.getInstance().getPropertyHelper().getBooleanProperty("ags_validate_xml");
		} catch (ServiceException e) {
			log.info("Unable to read property AGS_VALIDATE_XML.  Value will be set to FALSE", e);
		}

		processorThread = new Thread(this);
		processorThread.setName("XAMSAlertBatchProcessor");
		processorThread.setUncaughtExceptionHandler(this);
		processorThread.start();
	}

	/**
	 * IDs are read before deleteAlertDetails removes the transaction's details, so they survive
	 * for the bulk delete at batch end.
	 */
	private void deleteAlert(List<Long> alertIds, Long tranId) {
		Collection<ExpressionAlertDetail> expressionAlertDetails;
		expressionAlertDetails = highlightService.queryExpressionAlertDetails(tranId);
		for (ExpressionAlertDetail expressionAlertDetail : expressionAlertDetails) {
			alertIds.add(expressionAlertDetail.getExpAlertId());
		}
		highlightService.deleteAlertDetails(tranId);
	}

	/**
	 * Returns true only when an amendment was sent. The document header comes from the first
	 * detail, and details sharing a rule ID are merged under one fired rule through the firedRules
	 * map. A failure in validation or sending reaches the caller as a ServiceException.
	 */
	private boolean createAlertAmendment(Long tranId) throws ServiceException {
		Collection<ExpressionAlertDetail> expressionAlertDetails;
		boolean amendmentCreated = false;
		long startTime = System.currentTimeMillis();

		expressionAlertDetails = highlightService.queryExpressionAlertDetails(tranId);
		if (expressionAlertDetails == null || expressionAlertDetails.isEmpty()) {
			//Strange.  We already looked up a list of CMX_TRAN_IDs and now there are NO details to process
			log.warn("Trying to process alert for CMX_TRAN_ID: " + tranId + ".  No details found");
			return amendmentCreated;
		}

		AlertAmendmentDocument doc = AlertAmendmentDocument.Factory.newInstance();
		AlertAmendmentDataType amendment = null;
		Map<Integer, FiredRulesType.Rule> firedRules = new HashMap<Integer, FiredRulesType.Rule>();
		FiredRulesType.Rule rule;
		boolean highlightsAdded = false;

		for (ExpressionAlertDetail detail : expressionAlertDetails) {
			if (amendment == null) {
				amendment = doc.addNewAlertAmendment();
				amendment.setTransactionId(tranId);
				amendment.setEntityId(detail.entityValue.trim());
				// Creation time is stamped in GMT.
				amendment.setCreateTimestamp(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
				amendment.addNewFiredRules();
			}

			int ruleId = detail.getRuleId();
			rule = firedRules.get(ruleId);
			if (rule == null) {
				rule = amendment.getFiredRules().addNewRule();
				rule.setId(ruleId);
				rule.setVersion(detail.getRuleVersionId());
				firedRules.put(ruleId, rule);
			}
			boolean hlAdded = processAlertDetail(rule, detail);
			// Every detail is processed even after one adds a highlight; the flag only records
			// that at least one did.
			highlightsAdded = highlightsAdded || hlAdded;
		}

		// Build time excludes validation and sending, which are timed separately.
		this.totalBuildTime += (System.currentTimeMillis() - startTime);
		if (highlightsAdded) {
			if (this.validateXml) {
				validate(doc);
			}
			startTime = System.currentTimeMillis();
			sendAmendment(doc);
			amendmentCreated = true;
			this.totalSendTime += System.currentTimeMillis() - startTime;
		}
		return amendmentCreated;
	}

	private void validate(AlertAmendmentDocument doc) throws ServiceException {
		List<XmlValidationError> errors = XAMSGeneratedXMLHelper.validate(doc);
		// Any non-null error list rejects the message; each error's local name is logged when
		// available, otherwise the whole QName.
		if (errors != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Unable to validate message: ");
			for (XmlValidationError err : errors) {
				try {
					sb.append(err.getOffendingQName().getLocalPart() + " : ");
				} catch (Exception ex) {
					// Unable to get offending QName
					sb.append(err.getOffendingQName() + " : ");
				}
				sb.append(err.getMessage());
				sb.append("\n");
			}
			log.warn(sb.toString());
			throw new ServiceException("Unable to process XAML message - unable to validate");
		}
	}

	/**
	 * A JMSException becomes a ServiceException, which makes the batch PARTIAL_SUCCESS. An
	 * IOException is handled the same way.
	 */
	private void sendAmendment(AlertAmendmentDocument doc) throws ServiceException {
		try {
			long currentTime = System.currentTimeMillis();
			String xmlString = XAMSGeneratedXMLHelper.toXML(doc);

			this.totalToStringTime += (System.currentTimeMillis() - currentTime);
			currentTime = System.currentTimeMillis();
			messageSender.sendAlert(xmlString, 1);
			this.totalSendTime += (System.currentTimeMillis() - currentTime);
		} catch (IOException ioe) {
			throw new ServiceException("Unable to send alert amendment ", ioe);
		} catch (JMSException je) {
			throw new ServiceException("Unable to send alert amendment ", je);
		}
	}

	/**
	 * Adds one highlight to the rule and keeps it only if an expression supplied IDs or links.
	 * Example: no highlight expression plus link results a and b gives the highlight tran ID with
	 * links a and b and returns true; with neither expression, the highlight is built from tran
	 * IDs, then removed, and false is returned.
	 */
	private boolean processAlertDetail(FiredRulesType.Rule rule, ExpressionAlertDetail detail) throws ServiceException {
		boolean amended = false;
		Collection<String> highlightResults = null;
		Collection<String> linkResults = null;

		// A highlight expression with no results drops this detail before anything is added to the
		// rule.
		if (detail.getHighlightExpressionId() != null && detail.getHighlightExpressionId() > 0) {
			highlightResults = getResults(detail.getHighlightExpressionId());
			if (highlightResults == null || highlightResults.isEmpty()) {
				log.debug("No results for highlights");
				return false;
			}
		}

		if (detail.getLinkExpressionId() != null && detail.getLinkExpressionId() > 0) {
			// Empty link results don't stop the amendment
			linkResults = getResults(detail.getLinkExpressionId());
		}

		if (rule.getHighlights() == null) {
			rule.addNewHighlights();
		}

		Highlight highlight = rule.getHighlights().addNewHighlight();
		highlight.addNewIds();

		//No highlight expression
		if (detail.getHighlightExpressionId() == null || detail.getHighlightExpressionId().longValue() == 0) {
			highlight.getIds().addId(Long.toString(detail.getHighlightTranId()));
		} else {
			//Add all the expression results as ids
			highlight.getIds().setIdArray(highlightResults.toArray(new String[highlightResults.size()]));
			amended = true;
		}

		//No link expression
		if (detail.getLinkExpressionId() == null || detail.getLinkExpressionId().longValue() == 0) {
			// A zero link tran ID means no link; fixed tran IDs alone never count as an amendment.
			if (detail.getLinkTranId() != 0) {
				highlight.addNewLinks().addNewId().setStringValue(Long.toString(detail.getLinkTranId()));
			}
		} else if (linkResults != null && !linkResults.isEmpty()) {
			Links links = highlight.addNewLinks();
			for (String result : linkResults) {
				links.addNewId().setStringValue(result);
			}
			amended = true;
		}

		if (!amended) {
			// Removes the highlight added above, which is always the last one in the array.
			rule.getHighlights().removeHighlight(rule.getHighlights().sizeOfHighlightArray() - 1);
		}

		return amended;
	}

	private Collection<String> getResults(Long expressionId) throws ServiceException {
		Collection<String> results = null;
		results = this.highlightService.queryExpressionResults(expressionId);
		return results;
	}

	/**
	 * The new thread runs on this same instance, so fields such as executeBatch and the timing
	 * totals carry over, and replacing processorThread lets close interrupt the new thread.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		log.error("Runtime error throw by HighlightCriteriaProcessor.  Batch processing will be restarted", e);
		try {
			ErrorHandler.getInstance().processErrors("Error in HighlightCriteriaProcessor thread: " + e.getMessage());
		} catch (ServiceException e1) {
			log.error("Unable to get instance of ErrorHandler", e1);
		}

		// Pause before restarting the thread
		try {
			// If this pause is interrupted during shutdown, or the server instance cannot be
			// obtained, no new thread is started.
			Thread.sleep(1000 * 5);
		} catch (InterruptedException e1) {
			try {
				if (Server.getInstance().isShutdownInProgress()) {
					return;
				}
			} catch (ServiceException e2) {
				return;
			}
		}
		processorThread = new Thread(this);
		processorThread.setName("XAMSAlertBatchProcessor");
		processorThread.setUncaughtExceptionHandler(this);
		processorThread.start();
	}
}
