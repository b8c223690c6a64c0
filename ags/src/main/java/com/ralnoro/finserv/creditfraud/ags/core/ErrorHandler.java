package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;

/**
 * Single point for handling all errors encountered during alert processing.
 * There are the following categories of errors:
 * <p>
 * <b>Data Errors</b> - These are errors arising typically from bad data in the
 * transaction.
 * <p>
 * <b>DB Errors</b> - These are errors that are related to database access
 * issues. These could range from unable to get connection to deadlock to data
 * quality errors. These errors are limited to transactions with USC
 * instructions that requires data access.
 * <p>
 * <b>Application Errors</b> - These are errors that are related to processing
 * in the AE, and are limited to transactions that require an alert or scoring
 * by SAS.
 * <p>
 * <b>ETL Errors</b> - These are errors from non-critical-path ETL processing.
 * Exceeding their limit disables ETL processing.
 * <p>
 * The limit is common for all types. Each type of error is tracked
 * independently for an allowed number per time interval. Exceeding the limit
 * for any of data, DB or application errors results in the processors being
 * de-activated.
 * <p>
 * Errors also result in the transaction being sent to a reject queue. The error
 * message is also written to the AE error log.
 */
public class ErrorHandler implements Constants {
	private static ErrorHandler _instance = null;

	private MessageService _messageService;
	private int _dataErrorCount;
	private Date _dataErrorTimestamp;
	private int _dbErrorCount;
	private Date _dbErrorTimestamp;
	private int _appErrorCount;
	private Date _appErrorTimestamp;
	private int _etlErrorCount;
	private Date _etlErrorTimestamp;
	private int _errorLimit;
	private int _errorThresholdMilli;
	private PropertyHelper _propHelper;
	private String _rejectQueue;
	private String _safQueue;
	private Server _server;
	

	/**
	 * Default error limit for each category in the interval of error
	 * threshold
	 */
	private static final int DEFAULT_ERROR_LIMIT = 25;

	/** Buffer for rejected messages error segment */
	private byte[] _errorFiller;

	/**
	 * Error buffer size
	 */
	private static final int ERROR_BUFFER_SIZE = 1024;

	/**
	 * Encoding for the error section in the reject queue messages
	 */
	private static final String ERROR_BUFFER_ENCODING = "UTF-8";

	/**
	 * Categories of errors handled by this module
	 */
	private static final int DATA_ERROR = 1;
	private static final int DB_ERROR = 2;
	private static final int APP_ERROR = 3;
	private static final int ETL_ERROR = 4;
	
	private static final Logger log = LogManager
			.getLogger(ErrorHandler.class, LogManager.LogComponent.MESSAGEPROC);

	/**
	 * If construction throws, _instance stays null, so the next call retries initialization.
	 */
	public static synchronized ErrorHandler getInstance() throws ServiceException {
		if (_instance == null) {
			_instance = new ErrorHandler();
		}
		return (_instance);
	}

	private ErrorHandler() throws ServiceException {
		init();
	}

	/**
	 * Set up the properties needed for the error handler to operate
	 * 
	 * @throws ServiceException
	 */
	private void init() throws ServiceException {
		_propHelper = ServiceFactory.getInstance().getPropertyHelper();
		_errorLimit = (int) _propHelper.getNumericProperty("ags_max_allowable_errors", DEFAULT_ERROR_LIMIT);
        // A limit of zero or less would make hasTooManyErrors true with no errors at all (count >=
        // 0), so it falls back to 25.
        _errorLimit = (_errorLimit <= 0 ? DEFAULT_ERROR_LIMIT : _errorLimit);
        
  	    int errorThresholdMinutes = (int) _propHelper.getNumericProperty("ags_error_threshold_minutes", 30);
       // For example, the default 30 minutes becomes 1,800,000 ms.
       _errorThresholdMilli = errorThresholdMinutes * 60 * 1000;
		String mqHost = _propHelper.getProperty("ags_mq_host");
		long port = _propHelper.getNumericProperty("ags_mq_port", 1414);
		String mqChannel = _propHelper.getProperty("ags_mq_channel");
		this._rejectQueue = _propHelper.getProperty("ags_mq_reject_queue");
		_safQueue = _propHelper.getProperty("ags_mq_saf_queue");

		String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");
        
        if (StringUtil.isEmptyIgnoreSpace(_rejectQueue)) {
            log.warn("No queue for rejected messages, so messages with errors will noted but not preserved");
        } else {
		_messageService = new MessageService();
        
        // We use bindings unless otherwise specified.

        String bindingsModeStr = _propHelper.getProperty("ags_mq_bindings_mode");

        // Any value other than "false" (any case), including a missing property, selects bindings
        // mode.
        boolean bindingsMode = (!("false".equalsIgnoreCase(bindingsModeStr)));

		try {
                if (bindingsMode)
                {
                    _messageService.initQueueManager(mqQueueMgr);
                }
                else
                {
    			_messageService.initQueueManager(mqHost, new Long(port)
    					.intValue(), mqChannel, mqQueueMgr);
                }
    			_messageService.openForReadWrite(_rejectQueue);
    			_messageService.openForReadWrite(_safQueue);
		} catch (MQException e) {
			throw new ServiceException(
					"Unexpected exception initializing error handler", e);
		}
        }
       
		_server = Server.getInstance();

		// The error section is padded with spaces. A space is one byte in UTF-8, so the single
		// filler byte fills every position.
		_errorFiller = new byte[ERROR_BUFFER_SIZE];
		try {
			byte[] filler = " ".getBytes(ERROR_BUFFER_ENCODING);

			for (int i = 0; i < _errorFiller.length; i++) {
				_errorFiller[i] = filler[0];
			}
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(
					"Unexpected exception initializing error handler", e);
		}
		log.info("Alert Engine Error handler has been initialized successfully");
	}

	/**
	 * Disconnect this error handler instance from its message service.
	 */
	public void close() {
		try {
			if (_messageService != null) {
				_messageService.close();
			}
		} catch (MQException e) {
			log.error("Unable to close queue manager connection", e);
		}
	}

	/**
	 * Internal method for writing bad transactions to the reject queue. For the
	 * purposes of identifying reject queue messages by the AE only, a
	 * "standard" messageId is preprended to the correlation id.
	 * <p>
	 * The messages are saved as bytes at offset 0 in their payload. The first
	 * 1024 bytes (width of the error buffer) represents the error message and
	 * is padded with spaces. The next section has the original message.
	 * <p>
	 * Any error on write causes the message to be forwarded to the SAF queue.
	 * 
	 * @param transactions
	 *            Rejected transactions
	 */
	private void _writeToRejectQueue(List<TransactionProcData> transactions) {
		Date date = new Date();
		for (int i=0; i < transactions.size(); i++) {
			TransactionProcData tpd = transactions.get(i);
			String errorMessage = tpd.errorMessage;
			byte[] errorBuf = new byte[ERROR_BUFFER_SIZE];
			// The buffer starts as all spaces, so any part the message does not cover stays
			// padded.
			System.arraycopy(_errorFiller, 0, errorBuf, 0, errorBuf.length);
			if (StringUtil.isEmpty(errorMessage)) {
				errorMessage = "Unknown ERROR occurred. ";
			}
			if (errorMessage.length() > ERROR_BUFFER_SIZE)
				errorMessage = errorMessage.substring(0, ERROR_BUFFER_SIZE);

			// Position the message at the start of the
			// space-filled buffer.
			try {
				byte[] buf = errorMessage.getBytes(ERROR_BUFFER_ENCODING);
				// Truncating to 1024 characters does not bound the byte length, because a UTF-8
				// character can take up to four bytes. For example, 1000 two-byte characters make
				// 2000 bytes, and only the first 1024 are kept.
				int bytesToCopy = buf.length <= ERROR_BUFFER_SIZE ? buf.length
						: ERROR_BUFFER_SIZE;
				// If encoding fails, the error section stays all spaces.
				System.arraycopy(buf, 0, errorBuf, 0, bytesToCopy);
			} catch (Exception e) {

			}
			log.error(errorMessage);
			byte[] transaction=null;
			try {
				// 1st 1k holds the error message, the rest the transaction
				transaction = tpd != null?tpd.message:null;
				int tranLength = (transaction != null) ? transaction.length : 0;
				// For example, a 300-byte transaction gives a 1324-byte reject message: bytes 0 to
				// 1023 hold the error and bytes 1024 onward hold the transaction.
				byte[] rejectMessage = new byte[ERROR_BUFFER_SIZE + tranLength];
				System.arraycopy(errorBuf, 0, rejectMessage, 0, ERROR_BUFFER_SIZE);
				if (transaction != null) {
					System.arraycopy(transaction, 0, rejectMessage,
							ERROR_BUFFER_SIZE, tranLength);
				}

				MQMessage mqMessage = new MQMessage();
				// persistent message
				mqMessage.persistence = 1;
				// The time is taken once per call, so every message in one batch gets the same
				// correlation id. The id is the reject prefix plus the millisecond digits, cut to
				// the 24-byte MQ correlation id. For example, a 12-byte prefix keeps only the
				// first 12 of 13 digits.
				byte[] cidSuffx = ("" + date.getTime()).getBytes();
				int correlIdLen = AGS_REJECT_CORREL_ID.length;
				int maxSize = 24;
				int cidSuffixSize;
				// correlation id cannot be any bigger than 24
				if ((correlIdLen + cidSuffx.length) <= maxSize) {
					cidSuffixSize = cidSuffx.length;
				} else {
					cidSuffixSize = (maxSize - correlIdLen);
				}
				byte[] cid = new byte[cidSuffixSize + correlIdLen];
				System.arraycopy(Constants.AGS_REJECT_CORREL_ID, 0, cid, 0,
						correlIdLen);
				System.arraycopy(cidSuffx, 0, cid, correlIdLen, cidSuffixSize);
				mqMessage.correlationId = cid;
				mqMessage.write(rejectMessage);
                // The guard is needed because _messageService is created only when a reject queue
                // is configured. Without a queue, the error is logged and the message is dropped.
                if (!StringUtil.isEmptyIgnoreSpace(_rejectQueue))  {
    				_messageService.putMessage(_rejectQueue, mqMessage);
                }
			} catch (Throwable e) {
				_writeToSafQueue(transaction, e);
			}
		}
	}
	/**
	 * This takes a bad message and writes it to the mq SAF queue.
	 * If that fails, the error is logged and the processors are deactivated.
	 * 
	 * @param message message
	 * @param e error from writing to the reject queue
	 */
	private void _writeToSafQueue(byte[] message, Throwable e) {
		// With nothing to forward, this returns without putting anything and without deactivating.
		if (message == null || message.length == 0)
			return;

		try {
			log.warn("Unable to write to reject queue so forwarding messages to SAF queue", e);
			MQMessage mqMessage = new MQMessage();
			// persistent message
			mqMessage.persistence = 1;
			byte[] cidSuffx = ("" + new Date().getTime()).getBytes();
			int correlIdLen = AGS_SAF_CORREL_ID.length;
			int maxSize = 24;
			int cidSuffixSize;
			// correlation id cannot be any bigger than 24
			if ((correlIdLen + cidSuffx.length) <= maxSize) {
				cidSuffixSize = cidSuffx.length;
			} else {
				cidSuffixSize = (maxSize - correlIdLen);
			}
			byte[] cid = new byte[cidSuffixSize + correlIdLen];
			System.arraycopy(Constants.AGS_SAF_CORREL_ID, 0, cid, 0, correlIdLen);
			System.arraycopy(cidSuffx, 0, cid, correlIdLen, cidSuffixSize);
			mqMessage.correlationId = cid;
			mqMessage.write(message);
			if (!StringUtil.isEmptyIgnoreSpace(_safQueue))  {
				_messageService.putMessage(_safQueue, mqMessage);
			}
		} catch (Throwable e1) {
			// When SAF also fails, the message is lost from both queues, so processing is stopped
			// instead of continuing to drop messages.
			log.error("Error forwarding rejected messages to SAF queue deactivating processors", e);
			_deactivateProcessors();
		}
	}
	 
	int getDataErrorCount() { return _dataErrorCount; }
	int getDbErrorCount() { return _dbErrorCount; }
	int getAppErrorCount() { return _appErrorCount; }
	/**
	 * The ETL count is left out of the total.
	 */
	int getTotalErrorCount() { return _dataErrorCount + _dbErrorCount + _appErrorCount;}
    
	/**
	 * Checks if any data, DB or application error category has reached the
	 * error limit.
	 * 
	 * @return True if any category has too many errors
	 */
	boolean hasTooManyErrors() {
		// Each category is compared on its own. With a limit of 25, the 25th error of one kind
		// inside its window is enough.
		return (_dataErrorCount >= _errorLimit || _dbErrorCount >= _errorLimit || _appErrorCount >= _errorLimit);
	}
	
	/**
	 * Checks if the etl category has reached the error limit.
	 * @return True if etl has too many errors
	 */
	boolean hasTooManyEtlErrors() {
		return (_etlErrorCount >= _errorLimit);
	}
    
	
	/**
	 * Entry point into this module for data errors. Typically this is handled
	 * as follows:
	 * 
	 * Appropriate diagnostic message is sent to the AE error log File Rejected
	 * message is sent to reject queue Depending on the nature of error,
	 * shutdown criteria is checked processing from the MQ queue is halted if
	 * so.
	 * 
	 * @param tpd
	 *            Rejected transaction
	 */
	synchronized void processDataErrors(TransactionProcData tpd) {
		List<TransactionProcData> transactions = new ArrayList<TransactionProcData>();
		transactions.add(tpd);
		_writeToRejectQueue(transactions);
		// error messages starting with "10" are fatal
		if (tpd.errorMessage.startsWith("10")) {
			log.error("Fatal error occurred during SAS transaction processing: "
					+ tpd.errorMessage.trim());
			_deactivateProcessors();
		} else {
			log.error("Non-fatal error occurred during SAS transaction processing: "
					+ tpd.errorMessage.trim());
			_updateErrorCount(DATA_ERROR);
			if (hasTooManyErrors()) {
				log.error ("Too many errors encountered so processors will be deactivated");
				_deactivateProcessors();
			}
		}
	}
	/**
	 * Error handler for critical errors that do not relate to specific transactions
	 *
	 * @param errorMessage the error message.
	 */
	public synchronized void processErrors(String errorMessage) {
		log.error(errorMessage);
		_updateErrorCount(APP_ERROR);
		if (hasTooManyErrors()) {
			log.error ("Too many errors encountered so processors will be deactivated");
			_deactivateProcessors();
		}
	}
	
	/**
	 * Handle error originating from a single transaction sent to the AE.
	 * 
	 * @param tpd
	 *            Transaction with error
	 */
	public synchronized void processErrors(TransactionProcData tpd) {
		List<TransactionProcData> transactions = new ArrayList<TransactionProcData>();
		transactions.add(tpd);
		processErrors(transactions);
	}

	/**
	 * Handle errors from a list of transactions. These are sent to reject queue
	 * and the respective error counts are updated. De-activation of processors
	 * is determined based on check of total error counts for each category.
	 * 
	 * @param transactions
	 *            List of transactions with errors
	 */
	public synchronized void processErrors(List<TransactionProcData> transactions) {
        if (transactions != null && transactions.size() != 0) {
            _writeToRejectQueue(transactions);
        }
		for (int i=0; i< transactions.size(); i++) {
			TransactionProcData tpd = transactions.get(i);
			// A transaction whose error is null keeps type 0, which _updateErrorCount treats as an
			// application error. Only a Spring DataAccessException counts as a DB error.
			int errorType = 0;
			Throwable error = tpd.error; 
			if (error instanceof DataAccessException) {
				errorType = DB_ERROR;
			} else if (error != null) {
				errorType = APP_ERROR;
			}
			_updateErrorCount(errorType);
		}
		// The limit is checked once after the whole batch, so a batch can push a count past the
		// limit before deactivation.
		if (this.hasTooManyErrors()) {
			log.error ("Too many errors encountered so processors will be deactivated");
			_deactivateProcessors();
		}
	}
	
		
	/**
	 * Handle etl errors from a list of transactions. On the critical path they
	 * are handled like other transaction errors; otherwise they are logged,
	 * the etl error count is updated and etl processing is disabled if there
	 * are too many etl errors.
	 * 
	 * @param transactions
	 *            List of transactions with errors
	 * @param criticalPath
	 *            whether the errors are on the critical path
	 */
	public void processRhErrors(List<TransactionProcData> transactions, boolean criticalPath) {
		// On the critical path, ETL errors go through the normal transaction handling and do not
		// touch the ETL count.
		if (criticalPath) {
			processErrors(transactions);
		} else  {
			// Off the critical path, errors are only logged and counted as ETL. They are not
			// written to the reject queue, and reaching the limit disables ETL only, not the
			// processors.
			for (int i=0; i< transactions.size(); i++) {
				TransactionProcData tpd = transactions.get(i);
				log.error(tpd.errorMessage);
				_updateErrorCount(ETL_ERROR);
			}
			if (this.hasTooManyEtlErrors()) {
				log.error ("Too many errors encountered so etl processing will be stopped");
				try {
					Server.getInstance().disableEtl();
				} catch (ServiceException e) {
					log.warn("Error disabling etl processing", e);
				}
			}
		}
	}
	
	/**
	 * Error handler for etl errors that do not relate to specific entities
	 *
	 * @param errorMessage the error message.
	 * @param criticalPath whether the error is on the critical path
	 */
	public void processRhErrors(String errorMessage, boolean criticalPath) {
		if (criticalPath) {
			processErrors(errorMessage);
		} else {
			log.error(errorMessage);
			_updateErrorCount(ETL_ERROR);
			if (hasTooManyEtlErrors()) {
				log.error ("Too many errors encountered so etl processing will be stopped");
				try {
					Server.getInstance().disableEtl();
				} catch (ServiceException e) {
					log.warn("Error disabling etl processing", e);
				}
			}
		}
	}
	
	/**
	 * Quiesces the server so the processors are de-activated and stop reading
	 * from the MQ queue. They have to be resumed by a resume command. If the
	 * SAF processor is not active, the alert engine is shut down.
	 */
	private void _deactivateProcessors () {
		// Signal the Server to quiesce
		try {
			Server.getInstance().quiesce();
		} catch (Exception e) {
			log.error("Error quiescing alert engine ", e);
		} 

		log.warn("All USC and SAF processors have been deactivated. " +
				 "Transactions will no longer be processed until a resume command is issued.");
		// This is checked after quiesce. With both processor kinds stopped and SAF not active,
		// nothing would remain to process, so the server is shut down.
		boolean saferActive = _server.getSafer()._isActive;
		if (!saferActive) {
			_shutdown();
		} 
		log.info(" The Alert Engine is now in SAF mode.");

	}
	
	/**
	 * Shuts down the alert engine server after unrecoverable errors.
	 */
	private void _shutdown() {
		log.error("ERROR: Alert Engine is shutting down because it encountered unrecoverable errors");
		_server.shutdown();
	}
	
	/**
	 * Resets all error counts
	 */
	public void resetErrorCounts () {
		// The ETL timestamp is left as is. That is enough, because a timestamp is read only while
		// its count is above zero.
		_dbErrorCount = 0;
		Date now = new Date();
		_dbErrorTimestamp = now;
		_etlErrorCount = 0;
		_appErrorCount = 0;
		_appErrorTimestamp = now;
		_dataErrorCount = 0;
		_dataErrorTimestamp = now;
	}
	/**
	 * Update the count of a certain error category.
	 * @param errorType Error category
	 */
	private void _updateErrorCount (int errorType) {
		if (errorType == ETL_ERROR) {
			_updateEtlErrorCount();
		} else if (errorType == DATA_ERROR) {
			_updateDataErrorCount();
		} else if (errorType == DB_ERROR) {
			_updateDbErrorCount();
		} else {
			_updateAppErrorCount();
		}
	}
	/**
	 * The window slides from the last error, not the first. A count resets only when more than the
	 * threshold has passed since the previous error. With 30 minutes, errors at 0, 20 and 45
	 * minutes give a count of 3, and one at 80 minutes (35 after the last) starts again at 1. The
	 * other three counters follow the same rule.
	 */
	private void _updateDbErrorCount () {
		Date currentTime = new Date();
		if (_dbErrorCount > 0) {
			long timeOfLastError = _dbErrorTimestamp.getTime();
			Date thresholdTime = new Date (timeOfLastError + _errorThresholdMilli);
			
			// Re-set the count if the last error is older
			// than the error threshold

			if (currentTime.compareTo(thresholdTime) > 0) {
				_dbErrorCount = 0;
			}
		}
		_dbErrorCount++;
		_dbErrorTimestamp = currentTime;

	}
	private void _updateDataErrorCount () {
		Date currentTime = new Date();
		if (_dataErrorCount > 0) {
			long timeOfLastError = _dataErrorTimestamp.getTime();
			Date thresholdTime = new Date (timeOfLastError + _errorThresholdMilli);
			if (currentTime.compareTo(thresholdTime) > 0) {
				_dataErrorCount = 0;
			}
		}
		_dataErrorCount++;
		_dataErrorTimestamp = currentTime;

	}
	private void _updateAppErrorCount () {
		Date currentTime = new Date();
		if (_appErrorCount > 0) {
			long timeOfLastError = _appErrorTimestamp.getTime();
			Date thresholdTime = new Date (timeOfLastError + _errorThresholdMilli);
			if (currentTime.compareTo(thresholdTime) > 0) {
				_appErrorCount = 0;
			}
		}
		_appErrorCount++;
		_appErrorTimestamp = currentTime;

	}
	private void _updateEtlErrorCount () {
		Date currentTime = new Date();
		if (_etlErrorCount > 0) {
			long timeOfLastError = _etlErrorTimestamp.getTime();
			Date thresholdTime = new Date (timeOfLastError + _errorThresholdMilli);
			if (currentTime.compareTo(thresholdTime) > 0) {
				_etlErrorCount = 0;
			}
		}
		_etlErrorCount++;
		_etlErrorTimestamp = currentTime;

	}
	public String toString () {
		String TAB = "    ";
		
		String retValue = "";
		
		retValue = "ErrorHandler ( "
			+ super.toString() + TAB
			+ "_messageService = " + this._messageService + TAB
			+ "_dataErrorCount = " + this._dataErrorCount + TAB
			+ "_dataErrorTimestamp = " + this._dataErrorTimestamp + TAB
			+ "_dbErrorCount = " + this._dbErrorCount + TAB
			+ "_dbErrorTimestamp = " + this._dbErrorTimestamp + TAB
			+ "_appErrorCount = " + this._appErrorCount + TAB
			+ "_appErrorTimestamp = " + this._appErrorTimestamp + TAB
			+ "_etlErrorCount = " + this._etlErrorCount + TAB
			+ "_etlErrorTimestamp = " + this._etlErrorTimestamp + TAB
			+ "_errorLimit = " + this._errorLimit + TAB
			+ "_errorThresholdMilli = " + this._errorThresholdMilli + TAB
			+ "_propHelper = " + this._propHelper + TAB
			+ "_rejectQueue = " + this._rejectQueue + TAB
			+ "_safQueue = " + this._safQueue + TAB
			+ "_server = " + this._server + TAB
			+ "_errorFiller = " + this._errorFiller + TAB
			+ " )";
	
		return retValue;
	}
    
}
