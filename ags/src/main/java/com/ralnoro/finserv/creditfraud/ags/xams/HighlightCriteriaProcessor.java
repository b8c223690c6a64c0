/*
 * Runs a background thread that, when a batch is requested, waits for message traffic to drain,
 * quiesces the server's processors and, on the master node, turns stored expression alerts into
 * alert amendment XML messages sent through an XAMSMessageSender. The constructor reads settings
 * and starts the thread; executeBatch sets a flag and interrupts the thread's one-minute sleep,
 * and close interrupts and joins it. Master and non-master nodes coordinate through a database
 * semaphore: the master inserts it for the length of its run and deletes it afterwards, while
 * other nodes poll until it appears. After each batch the master runs an optional external
 * complete command with a status code and sent count, then deletes the processed alert ids and
 * cleans expressions. The instance is also its own uncaught-exception handler and normally
 * restarts the thread, but stops for good when the RH data source is missing.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.core.ErrorHandler;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.highlights.ExpressionAlertDetail;
import com.ralnoro.finserv.creditfraud.ags.service.FcmSemaphore;
import com.ralnoro.finserv.creditfraud.ags.service.HighlightService;
import com.ralnoro.finserv.creditfraud.ags.service.SemaphoreService;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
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

public class HighlightCriteriaProcessor implements Runnable,
		Thread.UncaughtExceptionHandler{

	private HighlightService highlightService;

	private static final String NO_RH_DATA_SOURCE_MSG = "Unable to get RH Data Source";
	/**
	 * Pending-batch flag: set by executeBatch from another thread, then read and reset by run at
	 * the top of a batch.
	 */
	private boolean executeBatch=false;

	private Thread processorThread;

	private RecoverableDbConnection sorConn;
	private RecoverableDbConnection rhConn;

	private Server server;


	private boolean validateXml=false;

	/**
	 * Upper bound, in seconds, on both idle-wait loops combined, counted from the batch start.
	 */
	private long maxWaitForIdleSeconds;
	private long checkIdleTimeSeconds;

	//for timing metrics
	private long totalBuildTime=0;
	/**
	 * Per-batch timing totals in milliseconds; run resets them each loop and processHighlights
	 * logs totals and averages.
	 */
	private long totalToStringTime=0;
	private long totalSendTime=0;
	private long totalDeleteTranTime=0;

	/**
	 * Baseline processor message count from the previous isSystemIdle call, so each call measures
	 * only traffic since the last one.
	 */
	private long prevTotalMessageProcessed=0;
	/**
	 * Mirrors the running sent count so the finally block in run can report it even though
	 * processHighlights receives its counter by value.
	 */
	private int amendmentsSent=0;
	private XAMSMessageSender messageSender;
	private SemaphoreService semaphoreService;

	private static final Logger log = LogManager.getLogger(HighlightCriteriaProcessor.class, LogManager.LogComponent.MESSAGEPROC);
	/**
	 * One minute in milliseconds (1000*60 = 60000), the idle poll interval between batch requests.
	 */
	private static final long DEFAULT_SLEEP_TIME =1000*60;
	private static final long DEFAULT_MAX_WAIT_SECONDS=60;

	public HighlightCriteriaProcessor(Server server){
		this.server = server;
		init();

	}

	/**
	 * The interrupt cuts short any sleep in run; the loop itself ends only once the server reports
	 * shutdown, and join blocks until then.
	 */
	public void close(){
		log.info("Highlight Criteria Processor shutting down");
		if (processorThread!=null){
			processorThread.interrupt();
			try {
				processorThread.join();
			} catch (InterruptedException ie) {
				//If we are interrupted, we shutdown, anyway.
			}
		}

	}
	/**
	 * Interrupting wakes the thread from its one-minute sleep so the requested batch starts at
	 * once instead of at the next poll.
	 */
	public void executeBatch(boolean execute){
		executeBatch =true;
		if (processorThread != null) {
			processorThread.interrupt();
		}
	}

	public void run(){
		boolean executingBatch=false;
		boolean didQuiesce;
		// Status prefix; issueCompleteCommand appends the sent count, e.g. "0: PASSED - SENT=12".
		String returnCode = "0: PASSED - SENT=";
		// One list is reused across batches and cleared each loop; deleteAlert fills it and the
		// finally block deletes its ids.
		List<Long> expAlertIds = new LinkedList<Long>();
		int msgSentCount;
		FcmSemaphore semaphore;
		boolean deleted;
		long currentTime;

		try {
			//  exceptions from this call end the thread; uncaughtException
			// decides whether it gets restarted.
			initThread();

		} catch (ServiceException se) {
			log.error("Failure starting thread to resolve Highlight criteria",se);
			throw new RuntimeException("Failure starting Highlight Criteria thread",se);
		}

		// Every exit from the try below, including each continue, still runs the finally block,
		// which resumes processors, releases the semaphore and reports the result.
		while (!server.isShutdownInProgress()){
			returnCode = "0: PASSED - SENT=";
			msgSentCount=0;
			amendmentsSent=0;
			totalBuildTime=0;
			totalToStringTime=0;
			totalDeleteTranTime=0;
			totalSendTime=0;
			semaphore = null;
			expAlertIds.clear();
			didQuiesce = false;
			executingBatch=false;

			try{
				try{
					// Thread.interrupted clears the flag, so an interrupt that arrived while busy
					// skips this sleep once rather than leaving the flag set.
					if (!Thread.interrupted()){
						Thread.sleep(DEFAULT_SLEEP_TIME);
					}
				}catch(InterruptedException ie){
					//ignore -  interrupted loop below
				}
				if (!executeBatch){
					continue;
				}

				executeBatch = false;
				executingBatch = true;

				msgSentCount = 0;
				log.info("Starting Highlight Criteria Processing");
				long startTime = System.currentTimeMillis();
				// Shared deadline for both idle-wait loops: with the default of 60 seconds it is
				// startTime + 60000 ms, after which the batch proceeds even if traffic continues.
				long endTime = startTime + (maxWaitForIdleSeconds*1000);

				// wait for system to go idle
				isSystemIdle();
				try{
					Thread.sleep(checkIdleTimeSeconds * 1000);
				}catch(InterruptedException ie){}

				// Loops while traffic is seen, polling every checkIdleTimeSeconds, until idle,
				// shutdown or the deadline.
				while (!server.isShutdownInProgress() && !isSystemIdle() && endTime>System.currentTimeMillis()){
					try{
						log.info("Waiting for system to go idle");
						Thread.sleep(checkIdleTimeSeconds * 1000);
					}catch(InterruptedException ie){
						//ignore and retest
					}
				}

				// Shutdown skips straight to the finally block, which closes the sender and both
				// connections.
				if (server.isShutdownInProgress())
					continue;


				//issue quiesce commands
				if (!server.isQuiescing()){
					log.info("Quiescing processors");
					quiesce();
					didQuiesce = true;
				}

				//give processors a couple seconds to react
				try{
					Thread.sleep(2000);
				}catch(InterruptedException ie){}

				//wait for processors to idle again
				while (!server.isShutdownInProgress() && !isSystemIdle() && endTime>System.currentTimeMillis()){
					try{
						log.info("Waiting for system to go idle");
						Thread.sleep(checkIdleTimeSeconds * 1000);
					}catch(InterruptedException ie){
						//ignore and retest
					}
				}

				// Restores the connections if needed and binds them to this thread before any
				// service call uses them.
				setConnections();

				//Set the thread local instance of the SOR Datasource
				ServiceFactory.setThreadLocalConnection(sorConn.getConnection(), "sor");

				//if not master we will wait until the highlight semaphore is present
				if (!Controller.isMaster()){
					try{
						// There is no deadline here. The loop ends when the master's semaphore
						// appears (polled every 20 seconds), at shutdown, or when getSemaphore throws.
						do{
							try{
								Thread.sleep(1000*20);
							}catch(InterruptedException iex){
								//ignore
							}
							semaphore = semaphoreService.getSemaphore("ags_highlights_active_semaphore");
						}while(semaphore == null && !server.isShutdownInProgress());
					}finally{
						// Clearing the reference keeps the finally block from deleting a semaphore
						// this node did not create.
						semaphore = null;
					}
				}else{
					// On the master, the inserted semaphore marks the run as active for other
					// nodes and is deleted in the finally block.
					semaphore = SemaphoreService.createNewHighlightSemaphore();
					boolean inserted = semaphoreService.insertSemaphore(semaphore);
					if (inserted==false){
						semaphore = null;
						log.error("Unable to insert new Highlight Semaphore");
						//issue validation complete command with return code!!
						returnCode = "4: SEMAPHORE ERROR - SENT=";
						continue;
					}

					// The counter starts at 0 here; the sent total comes back through the
					// amendmentsSent field.
					returnCode = processHighlights(expAlertIds, msgSentCount, startTime);
				}
			}catch(Exception e){
				// Any other exception marks the whole batch as failed; clean-up and reporting
				// still follow in the finally block.
				returnCode = "3: FAILED - SENT=";
				log.error("Unexpected exception running Highlight Criteria Processor",e);
			}finally{
				if (didQuiesce){
					log.info("Resuming processors");
					resume();
				}
				if (semaphore != null){
					deleted = semaphoreService.deleteSemaphore(semaphore);
					if (deleted == false)
						log.warn("Unable to delete Highlight Semaphore");
				}
				if (!server.isShutdownInProgress()){
					// Reporting and clean-up only happen for a batch that actually started, never
					// on idle polls that hit continue.
					if (executingBatch){
						//issue validation complete command with return code!!
						if (Controller.isMaster()) {
							// Uses amendmentsSent, which processHighlights kept current, as the
							// SENT count.
							issueCompleteCommand(returnCode,amendmentsSent);
							currentTime = System.currentTimeMillis();
							try{
								// Removes the ids collected by deleteAlert during
								// processHighlights; failures are only logged so expression
								// clean-up still runs.
								highlightService.deleteAlertDetails(expAlertIds);
							}
							catch(Exception ex){
								log.warn("Error deleting alert details",ex);
							}
							log.info("Time to delete expression alerts from DB: " + (System.currentTimeMillis() - currentTime) + "ms");

							log.info("Cleaning up highlight arguments");
							currentTime = System.currentTimeMillis();
							try{
								highlightService.cleanExpressions();
							}
							catch(Exception ex){
								log.warn("Error cleaning experssions",ex);
							}
							log.info("Time to remove arguments from DB: " + (System.currentTimeMillis() - currentTime) + "ms");
						}
						log.info("Highlight Criteria Processing complete");
					}
				}else{
					// On shutdown, resources opened by initThread are released here; close errors
					// are swallowed so the thread can still exit.
					if (messageSender!=null){
						messageSender.close();
						messageSender=null;
					}
					if (sorConn!=null){
						try{sorConn.close();}catch(Exception ex){}
					}
					if (rhConn!=null){
						try{rhConn.close();}catch(Exception ex){}
					}
				}
			}
		}

		log.info("Highlight Criteria Processing shutdown");
	}


	/**
	 * Takes the transaction ids that have alerts, builds and sends at most one amendment per
	 * transaction, and returns a status prefix, logging timings and throughput at the end.
	 */
	private String processHighlights(List<Long> expAlertIds, int msgSentCount,
			long startTime)
	{
		String returnCode;
		returnCode = "0: PASSED - SENT=";

		// Start the timer
		startTime = System.currentTimeMillis();


		// get a list of transaction ids that have alerts for this run
		Collection<Long> alertIdTranIds = null;

		//Debugging time tracking
		long currentTime = System.currentTimeMillis();

		try{
			alertIdTranIds = highlightService.queryAlertTranIds();

			log.info("Time to query alert tran ids: " + (System.currentTimeMillis() - currentTime) + "ms");
		}
		catch(DataAccessRuntimeException ex){
			// A failed query ends this run with the FAILED code before any results are populated,
			// so there is nothing to clear.
			log.warn("Unable to retrieve list of alerts for expression alert table",ex);
			returnCode = "3: FAILED - SENT=";
			return returnCode;
		}

		// Empty or null input returns PASSED with nothing sent and skips populating and clearing
		// expression results.
		if (alertIdTranIds == null || alertIdTranIds.isEmpty()){
			log.info("No highlight criteria to be processed");
			return returnCode;
		}
		log.info("Processing " + alertIdTranIds.size() + " potential amendments in highlight criteria");

		//Populate the results only if we have records to process
		//Debugging time tracking
		currentTime = System.currentTimeMillis();

		//Populate the expression results once at the begining.  We also
		//need to clear them at the end of the run.
		boolean isOverflowCondition = highlightService.populateExpressionResults();
		log.info("Time to populate results: " + (System.currentTimeMillis() - currentTime) + "ms");

		if (isOverflowCondition)
		{
			returnCode = "2: TOO_MANY_RESULTS - SENT=";
		}

		int count = 0;
		// A later per-transaction ServiceException overwrites TOO_MANY_RESULTS with
		// PARTIAL_SUCCESS, so the last status set wins.
		for(Long tranId : alertIdTranIds){
			count++;
			if (count % 1000 == 0){
				log.info("Processing potential amendment " + count);
			}

			try{
				// Validation and send failures surface here as ServiceException, which marks the
				// run as partial and skips deleteAlert for that transaction, leaving its details
				// in place.
				boolean amended = createAlertAmendment(tranId);

				if (amended){
					++msgSentCount;
					amendmentsSent = msgSentCount;
				}

				//Keep track of which alerts need to be deleted (pass by reference)
				deleteAlert(expAlertIds, tranId);
		   }catch(ServiceException e){
				log.error("Error processing amendment for transaction ID: " + tranId );
				returnCode = "1: PARTIAL_SUCCESS - SENT=";
		   }
		}

		//clear expression results.
		highlightService.clearExpressionResults();

		//avoid dividing by zero when no amendment was sent
		long divisor = Math.max(msgSentCount, 1);

		log.info("Total time to build messages = " + totalBuildTime + "ms");
		log.info("Average time to build 1 message = " + (totalBuildTime/divisor) + "ms");
		log.info("Total time to convert messages = " + totalToStringTime + "ms");
		log.info("Average time to convert 1 message = " + (totalToStringTime/divisor) + "ms");
		log.info("Total time to send messages = " + totalSendTime + "ms");
		log.info("Average time to send 1 message = " + (totalSendTime/divisor) + "ms");
		log.info("Total time to delete transactions = " + totalDeleteTranTime + "ms");
		log.info("Average time to delete 1 transaction = " + (totalDeleteTranTime/divisor) + "ms");

		log.info("Finished generating amendments");
		//calculate TPS rate

		DecimalFormat df = new DecimalFormat("###,###.#");
		currentTime = System.currentTimeMillis();
		// Messages per second over the elapsed run, e.g. 500 messages in 10000 ms gives 500 / 10.0
		// = 50.
		log.info("TPS = " + df.format((double) msgSentCount/((currentTime - startTime)/1000.0)));
		return returnCode;

	}

	/**
	 * Runs the configured external command with one argument, the code plus count, e.g. "3: FAILED
	 * - SENT=0"; a blank or missing property makes it a no-op and launch failures are only logged.
	 */
	private void issueCompleteCommand(String returnCode, int msgSentCount){
		String cmd = ServiceFactory.getInstance().getPropertyHelper().getProperty(
						"ags_highlights_resolve_complete_cmd");
		if (StringUtil.isEmptyIgnoreSpace(cmd))
			return;

		log.info("Executing complete command: " + cmd + " " + returnCode + msgSentCount);
		try{
			Runtime.getRuntime().exec(new String[]{cmd, returnCode + msgSentCount});
		}catch(Exception e){
			log.error("Failure executing complete command: " + cmd + " " + returnCode,e);
		}
	}

	/**
	 *
	 * During normal operation, message counts are available for data from various sources
	 * MessageWriter thread pool
	 * Processor statistics
	 * Server statistics
	 * This method adds up the processor message counts since the previous call, the server
	 * queue depths and the active message writer threads, and treats a zero total as idle.
	 *
	 * @return boolean
	 */
	private boolean isSystemIdle(){
		// Each processor stat map is expected to hold Long values under these keys; the casts fail
		// if a key is missing or has another type.
		List<?> procStats = MessageStats.getProcessorStats();
		long totalMessagesProcessed=0;
		for(int i=0;i<procStats.size();i++){
			//the processor stat returns a Map
			Map<?,?> procStat = (Map<?,?>) procStats.get(i);
			totalMessagesProcessed+=(Long)procStat.get("readCount");
			totalMessagesProcessed+=(Long)procStat.get("unsafMessageCount");
		}
		//check against previously processed count
		long msgsProcessedInPeriod = totalMessagesProcessed - prevTotalMessageProcessed;

		prevTotalMessageProcessed = totalMessagesProcessed;

		Map<?,?> serverStats = MessageStats.getServerStats();
		int tranQueueDepth = ((Integer)serverStats.get("readQueueDepth")).intValue();
		int safQueueDepth = ((Integer)serverStats.get("safQueueDepth")).intValue();
		int writerThreadsActive = ThreadPool.getInstance().getMessageWriterPool().getActiveCount();

		// Example: no new processor messages since the last call, both queues at 0 and no active
		// writers sum to 0, which counts as idle.
		return (tranQueueDepth + safQueueDepth + msgsProcessedInPeriod + writerThreadsActive <= 0);
	}

	private void quiesce(){
		server.quiesceAllInstances();
	}
	private void resume(){
		server.resumeAllInstances();
	}


	/**
	 * Only an available connection is rebound to the thread; a null or unrecoverable one is left
	 * unbound here.
	 */
	private void setConnections(){
        boolean sorConAvail=false;
        boolean rhConAvail=false;

        if (sorConn != null){
            sorConAvail=sorConn.checkAndRestoreConnection();
        }

        if (rhConn != null){
            rhConAvail=rhConn.checkAndRestoreConnection();
        }

        if (sorConAvail){
            ServiceFactory.setThreadLocalConnection(sorConn.getConnection(), "sor");
        }
        if (rhConAvail){
            ServiceFactory.setThreadLocalConnection(rhConn.getConnection(), "rh");
        }
    }

	/**
	 * Called at the start of each thread run, including restarts, so it first closes any sender
	 * and connections left by the previous thread before opening fresh ones.
	 */
	private void initThread() throws ServiceException{

        BaseDataSource sorDataSource=null;
        BaseDataSource rhDataSource=null;

        try{
            sorDataSource = ServiceFactory.getInstance().getDataSource("sor");
            if (sorDataSource==null)
                throw new DataAccessRuntimeException("Unable to get SOR Data Source");
            rhDataSource = ServiceFactory.getInstance().getDataSource("rh");
            if (rhDataSource==null)
            	//the handler for this will handle the gracefully disabling of the thread
                throw new DataAccessRuntimeException(NO_RH_DATA_SOURCE_MSG);

            if (messageSender!=null){
                messageSender.close();
                messageSender=null;
            }
            if (sorConn!=null){
                try{sorConn.close();}catch(Exception ex){}
            }
            if (rhConn!=null){
                try{rhConn.close();}catch(Exception ex){}
            }
            sorConn = sorDataSource.getRecoverableDbConnection();
           	rhConn = rhDataSource.getRecoverableDbConnection();

            messageSender = new XAMSMessageSender();
            semaphoreService = ServiceFactory.getInstance().getSemaphoreService();

        }catch(ServiceException se){
            // ServiceException and DataAccessRuntimeException pass through unchanged so the
            // handler can inspect the original message; anything else is wrapped.
            throw se;
        }catch(DataAccessRuntimeException dre){
            throw dre;
        }catch(Exception ex){
            throw new ServiceException("Exception doing init()",ex);
        }


	}

	/**
	 * If the highlight service cannot be obtained, no thread is started and processorThread stays
	 * null, so close and executeBatch only set state.
	 */
	private void init(){
		try{
			highlightService = ServiceFactory.getInstance().getHighlightService();

		}catch (ServiceException e){
			//log error; the processor thread is not started
			log.error("Exception creating HighlightService.  XMAS ALert Batch processing disabled",e);
			return;
		}
		maxWaitForIdleSeconds = ServiceFactory.getInstance().getPropertyHelper().getNumericProperty("ags_highlights_max_wait_for_idle_seconds", DEFAULT_MAX_WAIT_SECONDS);
		// Default poll interval is min(30, maxWait)/10 with integer division: a 60-second maximum
		// gives 3 seconds, while a 5-second maximum gives 0.
		checkIdleTimeSeconds = ServiceFactory.getInstance().getPropertyHelper().getNumericProperty("ags_highlights_check_idle_time_seconds", Math.min(30, maxWaitForIdleSeconds)/10);

		try{
			// When the property cannot be read, validateXml keeps its false default.
			validateXml = ServiceFactory.getInstance().getPropertyHelper().getBooleanProperty("ags_validate_xml");
		}catch(ServiceException e){
			log.info("Unable to read property AGS_VALIDATE_XML.  Value will be set to FALSE",e);
		}

		//if highlight service present, create tread and issue start!
		processorThread = new Thread(this);
		processorThread.setName("XAMSAlertBatchProcessor");
		processorThread.setUncaughtExceptionHandler(this);
		processorThread.start();

	}

	/**
	 * This method removes the alert and its details from the XAMS alert output population
	 */
	private void deleteAlert(List<Long> alertIds, Long tranId){
		Collection<ExpressionAlertDetail> expressionAlertDetails = highlightService.queryExpressionAlertDetails(tranId);
		for (ExpressionAlertDetail expressionAlertDetail : expressionAlertDetails) {
			alertIds.add(Long.valueOf(expressionAlertDetail.getExpAlertId()));
		}
		highlightService.deleteAlertDetails(tranId);

	}

	/**
	 * Creates an alerts amendment
	 * @param tranId
	 * @return true if an amendment was created, false otherwise
	 * @throws ServiceException
	 */
	private boolean createAlertAmendment(Long tranId) throws ServiceException{

		boolean amendmentCreated = false;

		long startTime=System.currentTimeMillis();
		Collection<ExpressionAlertDetail> expressionAlertDetails = highlightService.queryExpressionAlertDetails(tranId);

		// No details means nothing to send; the caller still runs deleteAlert for the transaction.
		if(expressionAlertDetails == null || expressionAlertDetails.isEmpty()){
			log.warn("Trying to process alert for CMX_TRAN_ID: " + tranId + ".  No details found");
			return amendmentCreated;
		}

 		AlertAmendmentDocument doc = AlertAmendmentDocument.Factory.newInstance();
		AlertAmendmentDataType amendment = null;
		Map<Integer,FiredRulesType.Rule> firedRules = new HashMap<Integer, FiredRulesType.Rule>();

		boolean highlightsAdded = false;
		for(ExpressionAlertDetail detail:expressionAlertDetails){
			// The first detail supplies the header fields, so the entity value comes from that
			// detail alone.
			if (amendment == null){
				amendment = doc.addNewAlertAmendment();
				amendment.setTransactionId(tranId);
				amendment.setEntityId(detail.entityValue.trim());
				amendment.setCreateTimestamp(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
				amendment.addNewFiredRules();
			}

			int ruleId = detail.getRuleId();
			// The map keeps one Rule element per rule id, so several details for the same rule add
			// highlights to a shared Rule.
			FiredRulesType.Rule rule = firedRules.get(ruleId);

			if (rule==null){
				rule=amendment.getFiredRules().addNewRule();
				rule.setId(ruleId);
				rule.setVersion(detail.getRuleVersionId());
				firedRules.put(ruleId, rule);
			}


			boolean hlAdded = processAlertDetail(rule,detail);
			highlightsAdded = highlightsAdded || hlAdded;

		}
		// Build time covers the detail query and document construction for every transaction,
		// including ones that send nothing.
		totalBuildTime+=System.currentTimeMillis()-startTime;

		if (highlightsAdded){
			// A validation failure throws before sending, so the transaction is reported as a
			// partial failure and not counted.
			if (validateXml){
				validate(doc);
			}
			startTime=System.currentTimeMillis();
			sendAmendment(doc);
			amendmentCreated = true;
			totalSendTime+=System.currentTimeMillis()-startTime;
		}

		return amendmentCreated;

	}

	private void validate(AlertAmendmentDocument doc) throws ServiceException {

		// A null list is treated as valid; any non-null list is logged and causes a
		// ServiceException.
		List<XmlValidationError> errors = XAMSGeneratedXMLHelper.validate(doc);

		if (errors!=null){
			StringBuilder sb = new StringBuilder();
			sb.append("Unable to validate message: ");
			for(XmlValidationError err: errors){
				try{
					// Prefers the bare local name; if that lookup throws, the whole QName's string
					// form is used.
					sb.append(err.getOffendingQName().getLocalPart() + " : " );
				}
				catch(Exception ex){
					sb.append(err.getOffendingQName() + " : " );
				}
				sb.append(err.getMessage());
				sb.append("\n");
			}
			log.warn(sb.toString());
			throw new ServiceException("Unable to process XAML message - unable to validate");
		}

	}

	/**
	 * Converts the document to XML and sends it, adding each step's time to its own total;
	 * conversion and JMS failures both become ServiceException.
	 */
	private void sendAmendment(AlertAmendmentDocument doc) throws ServiceException{

		long currentTime;

		try{

			currentTime=System.currentTimeMillis();
			String xmlString = XAMSGeneratedXMLHelper.toXML(doc);
			totalToStringTime+=System.currentTimeMillis()-currentTime;

			currentTime=System.currentTimeMillis();
			messageSender.sendAlert(xmlString, 1);
			totalSendTime+=System.currentTimeMillis()-currentTime;

		} catch (IOException ioe) {
			throw new ServiceException("Unable to convert alert amendment ", ioe);

		} catch (JMSException je) {
			throw new ServiceException("Unable to send alert amendment ", je);
		}
	}

	/**
	 *
	 * @return boolean indicating result expressions are present
	 */
	private boolean processAlertDetail(FiredRulesType.Rule rule, ExpressionAlertDetail detail) throws ServiceException{
		boolean amended = false;

		Collection<String> highlightResults = null;
		Collection<String> linkResults = null;
		// A positive highlight expression with no results returns before any element is added, so
		// the rule is left without a highlight for this detail.
		if (detail.getHighlightExpressionId() != null && detail.getHighlightExpressionId()>0)
		{
			highlightResults = getResults(detail.getHighlightExpressionId());
			if (highlightResults == null || highlightResults.isEmpty())
			{
				// no results, no highlight.
				log.debug("No results for highlights");
				return false;
			}
		}
		if (detail.getLinkExpressionId() != null && detail.getLinkExpressionId()>0)
			linkResults = getResults(detail.getLinkExpressionId());

		if (rule.getHighlights()==null){
			rule.addNewHighlights();
		}

		Highlight highlight = rule.getHighlights().addNewHighlight();

		//stick the indicators in
		highlight.addNewIds();
		// Fallback ids are the highlight transaction id alone; that case does not count as an
		// amendment.
		if (detail.getHighlightExpressionId() != null && detail.getHighlightExpressionId().longValue() != 0){


			highlight.getIds().setIdArray(highlightResults.toArray(new String[highlightResults.size()]));
			amended = true;
		}
		else{
			//dont have highlight id, just stick in the tran id!
			highlight.getIds().addId(Long.toString(detail.getHighlightTranId()));
  		}


		// Example: no highlight expression but link expression results a and b give ids =
		// [highlight tran id], links a and b, and amended = true.
		if (detail.getLinkExpressionId() != null && detail.getLinkExpressionId().longValue() != 0){
			if (linkResults != null && !linkResults.isEmpty()){
				// we only create links element if we have link results.

				Links links = highlight.addNewLinks();
				for(String result:linkResults){
					links.addNewId().setStringValue(result);
				}
				amended=true;
			}

		}
		else{
			// A link transaction id of 0 adds no Links; a nonzero one adds it, though it does not
			// set amended.
			if (detail.getLinkTranId() != 0){
				highlight.addNewLinks().addNewId().setStringValue(Long.toString(detail.getLinkTranId()));

			}
		}
		if (!amended)
		{
			// Removes the highlight just appended at the last index so fallback-only highlights
			// are not sent.
			rule.getHighlights().removeHighlight(rule.getHighlights().sizeOfHighlightArray() - 1);
		}

		return amended;
	}


	/**
	 * Results come from the set filled by populateExpressionResults, so they are only meaningful
	 * between that call and clearExpressionResults.
	 */
	private Collection<String> getResults(Long expressionId) throws ServiceException{

		Collection<String> results = highlightService.queryExpressionResults(expressionId);

		return results;
	}

	/**
	 * Runs on the dying thread; a missing RH source disables processing, while any other error is
	 * reported, waits five seconds and starts a replacement thread on this same instance.
	 */
	public void uncaughtException(Thread t, Throwable e) {
		if (e instanceof DataAccessRuntimeException &&
			e.getMessage().equals(NO_RH_DATA_SOURCE_MSG)){
			log.error("Unable to access RH.  Disabling Highlight Processing");
			processorThread = null;
			return;
		}
		log.error("Exception thrown by HighlightCriteriaProcessor.  Batch processing will be restarted",e);
		try {
			ErrorHandler.getInstance().processErrors("Error in HighlightCriteriaProcessor thread: " + e.getMessage());
		} catch (ServiceException e1) {
			log.error("Unable to get instance of ErrorHandler", e1);
		}
		try{
			Thread.sleep(5000);
		}catch(InterruptedException ie){
			try{
				// An interrupted wait skips the restart only when shutdown is in progress or the
				// server instance cannot be obtained; otherwise the thread is restarted.
				if (Server.getInstance().isShutdownInProgress()){
					return;
				}
			}catch(ServiceException e1){
				return;
			}
			//if the explicit stop of the thread appeared, then we should not
			//initiate restart of this thread.
		}

		processorThread = new Thread(this);
		processorThread.setName("XAMSAlertBatchProcessor");
		processorThread.setUncaughtExceptionHandler(this);
		processorThread.start();
	}
}
