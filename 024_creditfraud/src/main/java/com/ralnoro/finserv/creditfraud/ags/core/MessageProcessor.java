package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.data.MessageDrainer;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This abstract base class forms the base of all the concrete implementations
 * for each type of message queue handlers. 
 * It contains a loop that recieves messages from the message 
 * queueing layer through the MessageProcessor.getMessage abstract method. And once a message is 
 * recieved from the queue, it just acts as a worker and executes the process 
 * of calculating rules, generating alerts and then updating and
 * commiting the data to SOR.
 */
public abstract class MessageProcessor implements Runnable, Constants {

	private static final Logger log = LogManager.getLogger(MessageProcessor.class,
	LogManager.LogComponent.MESSAGEPROC);
	
	Server _server;
	public String _processorName;
	Notifications _monitor;
	MetadataService _metadataService;
	PropertyHelper _propHelper;
	AlertProcessor _alertProc;
	TransactionProcessor _tranProc;
	private RuleProcessor _ruleProc;
	boolean _shouldShutdown;
	boolean _shouldInstrument;
	int _errorLimit;
	protected MessageStats _agsPerf;
	protected Map<String, AGSMessageInfo> _mqMessageStore;
	int _smhBuildNumOffset;
	int _smhBuildNumLength;
	TransactionProcData _tpd;
	RecoverableDbConnection _sorconn;
	boolean _sorAvailable;
	private String _encoding;
	
	public Safer _safer;
	public ErrorHandler _errorHandler;
	
	/** Used to control if we should unload the rules */
	public boolean _reloadRules;
	String _shortName;
	
	/**
	 * Constructor
	 * @param server
	 * @param processorName
	 * @param shortName
	 * @throws ServiceException
	 * @throws IOException
	 * @throws MQException
	 * @throws InterruptedException
	 */
	public MessageProcessor(Server server, String processorName, String shortName)
	throws ServiceException, IOException, MQException, InterruptedException {
		_server = server;
		_processorName = processorName;
		_shortName = shortName;
		_metadataService = ServiceFactory.getInstance().getMetadataService();
		_propHelper = ServiceFactory.getInstance().getPropertyHelper();
		_monitor = Notifications.getInstance();
		FieldDefinition field = _metadataService.getFieldForName("smh_build_num");
		_smhBuildNumLength = field.getLength();
		_smhBuildNumOffset = field.getStartPosition();
		// Instrumentation is on unless the property, after chomp, equals "false" ignoring case;
		// any other value turns it on.
		_agsPerf = new MessageStats(!"false".equalsIgnoreCase( StringUtils.chomp(_propHelper.getProperty("ags_should_instrument"))),_processorName);
		_alertProc = ServiceFactory.getInstance().newAlertProcesor(_agsPerf,_processorName);
		_tranProc = ServiceFactory.getInstance().newTransactionProcessor(this);
		
		// Runs before _mqMessageStore, _errorLimit, _safer, _errorHandler and _sorconn are set
		// below, so a subclass implementation must not use any of them.
		initMessageService();
		_mqMessageStore = new HashMap<String, AGSMessageInfo>();
		
		String nonFatalErrorLimit = _propHelper.getProperty("ags_error_threshold");
		// A blank or missing threshold means 25; a non-numeric value makes Integer.parseInt throw,
		// which fails the constructor.
		_errorLimit = StringUtil.isEmptyIgnoreSpace(nonFatalErrorLimit)? 25 : Integer.parseInt(nonFatalErrorLimit); 
	 
		_safer = Safer.getInstance();
		_errorHandler = ErrorHandler.getInstance(); 
	
		BaseDataSource sords = ServiceFactory.getInstance().getDataSource("sor");
        _sorconn = sords.getRecoverableDbConnection();
        // False when either the recoverable wrapper or its connection is null; the loop then tries
        // to restore the connection before each message.
        _sorAvailable = _sorconn != null && _sorconn.getConnection() != null;
	}
	
	/** Map to cache the rule processors by build number */
	private Map<Integer,RuleProcessor> ruleProcMap = new HashMap<Integer,RuleProcessor>();
	private Integer rrfBuildNumLen;
	
	/**
	 * Get a reference to the given rule processor by looking up the 
	 * rule processor in the map. If a rule procerssor is not found, 
	 * a new one is created and cached.
	 *  
	 * @param buildNum - the build num of rule processor
	 * @return an instance of rule processor
	 */
	private RuleProcessor getRuleProcessor(Integer buildNum) throws ServiceException, IOException {
		// One rule processor per build number, created on first use and reused until closed.
		RuleProcessor ruleProc = ruleProcMap.get(buildNum);
		if (ruleProc == null) {
			ruleProc = ServiceFactory.getInstance().newRuleProcessor(buildNum,_shortName,_server);
			ruleProcMap.put(buildNum, ruleProc);
		}
		
		return ruleProc;
		
	}
	
	/**
	 * Get a list of rule processors 
	 * @return the cached rule processors 
	 */
	List<RuleProcessor> getRuleProcessors() {
		// Returns a new list each call; changes to it do not affect the cache.
		List<RuleProcessor> procs = new ArrayList<RuleProcessor>();
		Iterator<Integer> iter = ruleProcMap.keySet().iterator();
		while(iter.hasNext()) {
			procs.add(ruleProcMap.get(iter.next()));
		}
		return procs;
	}
	
	
	/**
	 * Return the transcation processing batch size. 
	 * @return the batch size of the transaction processor
	 */	
	int getBatchSize() { 
		return _tranProc.getBatchSize();
	}

	/**
     * Return the TransactionProcessor implementation for this MessageProcessor
	 */
	public TransactionProcessor getTranProcessor(){
		return _tranProc;
	}
	
	/**
	 * Close all the rule processors that we have created and clear the cache.
	 */
	private void shutdownRuleProcessors() {
		Iterator<Integer> iter = ruleProcMap.keySet().iterator();
		while(iter.hasNext()) {
			RuleProcessor ruleProc = ruleProcMap.get(iter.next());
			if (ruleProc != null) {
				ruleProc.close(true);
			}
		}
		
		// Replaced rather than cleared, so a list from getRuleProcessors taken earlier still holds
		// the old processors.
		ruleProcMap = new HashMap<Integer, RuleProcessor>();
	}
	
	
	/**
	 * Close the rule processor for the given build and remove it from the cache
	 * if the ResourceMonitor decides it should be closed.
	 *  
	 * @param buildNum
	 */
	void shutdownRuleProcessor(Integer buildNum) {
		RuleProcessor ruleProc = ruleProcMap.get(buildNum);
		if (ruleProc != null) {
			// The processor stays cached unless ResourceMonitor decides it should close.
			if (ResourceMonitor.shouldClose(ruleProc)) {
				ruleProc.close(false);
				ruleProcMap.remove(buildNum);
			}
		}
	}
	

	/**
	 * Extract the SMH_BUILD_NUM value from the message being processed by this
	 * message processor. 
	 * @return The build number for this message, or null if it could not be read
	 */
	private Integer getBuildId() {
		Integer buildNum = null;
		
		try {
			// Any exception while reading the build number is swallowed and null is returned; run
			// treats null as a data error.
			buildNum = _metadataService.getSmhBuildNum(_tpd.message);
		} catch (Exception e) {
			// a missing build number is reported by the caller
		}
		
		return buildNum;
	}


	/**
	 * Init the message queue depending on the strategy implemented by child processors. 
	 * 
	 * @throws ServiceException
	 * @throws MQException
	 */
	protected abstract void initMessageService() throws ServiceException, MQException;
	
	/**
	 * Do the job of getting a message off the subscribed transport. The implementation can vary 
	 * based on the type of listener. 
	 * @return the raw message
	 * 
	 * @throws MQException
	 * @throws EOFException
	 * @throws IOException
	 * @throws ServiceException
	 */
	protected abstract byte[] getMessage() throws MQException, EOFException, IOException, ServiceException;

	/**
	 * Determine if the Java message processing loop should execute.  While quiescing we
	 * don't exit, rather we wait on the message processor
	 * 
	 * @return true if we should run, false if we should shutdown
	 */
	protected boolean shouldRun() {
		// Blocks here for as long as the server is quiescing, checking again every 5 seconds or
		// sooner on notify; an interrupt is ignored and only causes another check.
		while(_server.isQuiescing() && !_server.isShutdownInProgress()) {
			try { 
				synchronized (this) { 
					if (log.isDebugEnabled()) {
						log.debug(_processorName + " in wait mode. ");
					}
					this.wait(5000);
				}
			} 
			catch (InterruptedException ie) {}
		}
		
		if (log.isDebugEnabled()) {
			log.debug(_processorName + " state " + !_server.isShutdownInProgress());
		}
		
		// Once a shutdown is in progress this returns false, even if quiescing was also set.
		return !_server.isShutdownInProgress();
	}

	/** Message drainer, closed together with this processor */
	private MessageDrainer _drainer = MessageDrainer.getInstance();
	
	/**
	 * This forms the heart and soul of a message processore. It comprises of few logical steps
	 * such as, getting transaction out of the message, executing the rules and then processing
	 * alerts and transactions. 
	 */
	public void run() {
		
        log.info(_processorName + ": SAS and MQ have been contacted, so start processing messages (version of $Date: 2011/07/25 19:20:37 $)");
        	
		while (shouldRun()) {
			try {
				
				// The flag is checked once per message, so a reload takes effect before the next
				// message; getRuleProcessor rebuilds processors lazily per build.
				if (_reloadRules) {
					log.info(" The Alert Engine rule processors will be deactivated and reinitialized on demand.");
					shutdownRuleProcessors();
					_reloadRules = false;
				}
								
                // A fresh holder for each message, so the catch block and the error handler get
                // only this message's data; if getMessage throws, the holder has no message.
                _tpd = new TransactionProcData();
                _tpd.message = getMessage();
                
                if (log.isDebugEnabled()) {
                    log.debug(_processorName + " got message of length " + _tpd.message.length);
                }
                
                // Control messages are consumed here and never reach rule processing; a
                // refresh-rules message is dropped without action.
                if (_monitor.isPingMessage(_tpd.message)) {
					// this is a ping message, no need to go on
					continue;
				} else if (Notifications.isInternalShutdownMessage(_tpd.message)) {
					// A shutdown message is dropped either way; it is only logged when a shutdown
					// is already under way, and the loop then checks shouldRun again.
					if (_server.isShutdownInProgress()) {
						log.info(_processorName + ": Alert Engine Message Processor "
								+ Thread.currentThread().getName()
								+ " received shutdown MQ message");
					}
					continue;
				} else if (Notifications.isFlushBatchMessage(_tpd.message)) {
					// Forces the pending batch to be written now rather than waiting for it to
					// fill.
					_tranProc.updateBatch(true);
					continue;
				} else if (Notifications.isRefreshRulesMessage(_tpd.message)) {
					continue;
				}
      
                if (log.isDebugEnabled()) {
                    log.debug(_processorName + " Sending transaction to SAS for rule processing ");
                }
                
                // Get the transaction type of this message and log it
                _tpd.tranType = _metadataService.getTransactionType(_tpd.message);
                if (log.isDebugEnabled()) {
                    log.debug(_processorName + " Received transaction with type : " 
                    		+ _tpd.tranType);
                }
                
                // Get the build number so we know which rule set we are processing.
                // A missing build number is handed to the error handler as a data error. 
                _tpd.buildId = getBuildId();
                // A missing build number is a data error, not a connection or system error, so it
                // goes to processDataErrors and the database is never touched.
                if (_tpd.buildId == null) {
                	String errorMessage = "smh_build_num has empty value " + 
                			"- transaction type: " + _tpd.tranType +
                			 "  cannot process transaction"; 
                	log.error(errorMessage);
                	_tpd.errorMessage = errorMessage;
                	_errorHandler.processDataErrors(_tpd);
                	continue;
                }
                
                // Note that if we don't have a sor DB connection, we'll send the message to the error
    			// handler and will keep trying to reconnect on the following messages. 
    			if (!checkAndRestoreSorConnection()) {
    				// Reached after the build-number check, so bad messages are routed as data
    				// errors even while the database is down.
    				String errorMessage = _sorconn.getLastKnownError();
    				String prefix = "MessageProcessor " + _processorName + " unable to establish SOR connection: ";
    				_tpd.errorMessage = prefix + errorMessage;
    				_errorHandler.processErrors(_tpd);
    				continue;
    			}                				
				// Make the connection available to code running on this thread. 
				ServiceFactory.setThreadLocalConnection(_sorconn.getConnection(), "sor");

                if (log.isDebugEnabled()) {
					log.debug( _processorName+ " Getting rule processor for build "
							+ _tpd.buildId);
				}
                
                _ruleProc = getRuleProcessor(_tpd.buildId);
                
                // Errors are reported through _tpd.hasErrors rather than thrown; in that case
                // processRuleFired, alerts and transactions are all skipped.
                _ruleProc.executeRules(_tpd);
                
                // If we had an error, don't continue processing any further, hand the
                // transaction to the error handler as a data error. 
                if (_tpd.hasErrors) {
                	log.error( " SAS rule processing failure: " + _tpd.errorMessage);
                	_errorHandler.processDataErrors(_tpd);
            		continue;
                }
                
                if (log.isDebugEnabled()) {
					log.debug(_processorName + " Proceeing fired rules for build "
							+ _tpd.buildId);
				}
                _ruleProc.processRuleFired(_tpd);
                
                _agsPerf.setSasToJavaDone(_tpd);
                				
				if (log.isDebugEnabled()) {
					log.debug(_processorName + " Alert processing for build "
							+ _tpd.buildId);
				}
                
                _alertProc.processAlert(_tpd);
				if (log.isDebugEnabled()) {
					log.debug(_processorName + " Transaction processing for build "
							+ _tpd.buildId);
				}
                
                // The order is rules fired, then alerts, then transaction batching; the message
                // count is only stored once all three have succeeded.
                _tranProc.processTransaction(_tpd);
                
                	/**
				 	* remember the last message count processed for this USC instance
				 	*/
            	Double smcMsgCount = (Double) _tpd.transaction.get("smc_msg_cnt");
                String uscInstId = _metadataService.getSmcUscInstId(_tpd.message);
    			// Stored only when both the count and the USC instance id are present.
    			if (smcMsgCount != null && uscInstId != null) {
    				storeMessage(uscInstId, _metadataService.getSmcMsgCount(_tpd.message),
    						smcMsgCount.longValue());
    			}
                if (log.isDebugEnabled()) {
                    log.debug(_processorName + " SAS rule processing completed successfully");
                }
                
            } catch (Throwable t) {
            	
            	// Report the failed transaction to the error handler and keep processing messages. 
                String errorMessage = "Error processing transaction of type " + _tpd.tranType + " " +t.getMessage();
                log.error( errorMessage, t);
                _tpd.error = t;
                _tpd.errorMessage = errorMessage;
            	_errorHandler.processErrors(_tpd);
            	
            	// If we've got a possible database data access issue, flag the connection as unavailable
            	// and let checkAndRestoreSorConnection try to reconnect on the loop. 
            	if (t instanceof DataAccessRuntimeException || t instanceof SQLException ||
            		 t.getCause() instanceof SQLException) {
            			_sorAvailable = false;
            	}
            }
		}
	
    	
		/**
		 * Flush the pending transactions unless we are quiescing
		 */
		try {
	    	// While quiescing, pending transactions are left in the batch and only their count is
	    	// logged.
	    	if (!_server.isQuiescing()) {
				log.info(_processorName + ": Flushing remaining transactions before exit");
				_tranProc.updateBatch(true);
	    	} else {
	    		if (_tranProc._batchData != null && _tranProc._batchData.size() > 0) {
	    			log.info("The Alert Engine is in quiesce mode so " + _tranProc._batchData.size() + 
	    					" pending transactions cannot be flushed to the database");
	    		}
	    	}
	    } catch (Throwable t) {
			String errorMessage = " Error flushing transactions from " + _processorName + " " + t.getMessage();
			// Every non-null batched entry gets the same error before the whole list goes to the
			// error handler at once.
			for (TransactionProcData bt : _tranProc._batchData) {
				if ( bt == null)
					continue;
				bt.errorMessage = errorMessage;
				bt.error = t;
			}
			// pass entire list to error handler
			_errorHandler.processErrors(_tranProc._batchData);
		}
	}

	/**
	 * Enable/disable instrumentation
	 * @param value - the value
	 */
	void instrument(boolean value) {
		_shouldInstrument = value;
	}
	
	/**
	 * Stores USC instance ID and last message count
	 * @param smcUscInstId - smc_usc_inst_id field
	 * @param smcMsgCount - raw message count bytes from the message
	 * @param msgCount - last message count processed for this USC
	 */
	protected void storeMessage(String smcUscInstId, byte[] smcMsgCount, long msgCount) {
	
		AGSMessageInfo msgInfo = new AGSMessageInfo();

		msgInfo.uscInstId = smcUscInstId;
		msgInfo.smcMsgCount = msgCount;
		msgInfo.smcMsgCountByteVal = smcMsgCount;
		
		// Keyed by USC instance id, so only the last message processed for each instance is kept.
		_mqMessageStore.put(smcUscInstId, msgInfo);
		
	}
	
	/**
	 * Return the stats object 
	 * @return the stats
	 */
	MessageStats getStats() {
		return _agsPerf;
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	Map<String, AGSMessageInfo> getLastMessageProcessed() {
		return _mqMessageStore;
	}

	/**
	 *  Close this message queue handler and the rule processors. 
	 */
	public void close() {
		// unload rule processor
		shutdownRuleProcessors();
		// Rule processors are closed and the cache emptied before the drainer is closed.
		_drainer.close();
	}

	
	
	/**
	 * Check if the SOR database is available, trying to restore the 
	 * connection if it was flagged as unavailable after a database exception. 
	 */
	private boolean checkAndRestoreSorConnection() {
		// A restore is attempted only after the connection was flagged unavailable; with no
		// wrapper at all this stays false.
		if (_sorAvailable) {
			return true;
		}
		if( _sorconn != null ) {
            _sorAvailable = _sorconn.checkAndRestoreConnection();
        }
        return _sorAvailable;
	}

	@Override
	public String toString() {
	    final String TAB = "    ";
	    String retValue = "";
	    retValue = "MessageProcessor ( "
	        + super.toString() + TAB
	        + "_server = " + this._server + TAB
	        + "_processorName = " + this._processorName + TAB
	        + "_monitor = " + this._monitor + TAB
	        + "_metadataService = " + this._metadataService + TAB
	        + "_propHelper = " + this._propHelper + TAB

	        + "_alertProc = " + this._alertProc + TAB
	        + "_tranProc = " + this._tranProc + TAB
	        + "_ruleProc = " + this._ruleProc + TAB
	        + "_shouldShutdown = " + this._shouldShutdown + TAB
	        + "_shouldInstrument = " + this._shouldInstrument + TAB
	        + "_errorLimit = " + this._errorLimit + TAB
	        + "_agsPerf = " + this._agsPerf + TAB
	        + "_mqMessageStore = " + this._mqMessageStore + TAB
	        + "_smhBuildNumOffset = " + this._smhBuildNumOffset + TAB
	        + "_smhBuildNumLength = " + this._smhBuildNumLength + TAB

	        + "_tpd = " + this._tpd + TAB
	        + "_sorconn = " + this._sorconn + TAB
	        + "_sorAvailable = " + this._sorAvailable + TAB
	        + "_encoding = " + this._encoding + TAB
	        + "_safer = " + this._safer + TAB
	        + "_errorHandler = " + this._errorHandler + TAB
	        + "_reloadRules = " + this._reloadRules + TAB
	        + "_shortName = " + this._shortName + TAB

	        + "ruleProcMap = " + this.ruleProcMap + TAB
	        + "rrfBuildNumLen = " + this.rrfBuildNumLen + TAB
	        + "_drainer = " + this._drainer + TAB
	        + " )";
	
	    return retValue;
	}


	
}
