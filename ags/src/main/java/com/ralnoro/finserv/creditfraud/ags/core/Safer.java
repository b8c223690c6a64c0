package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The Class Safer.
 * 
 * <dl>
 * 
 * <dt>Description:</dt>
 * <dd>Safer class handles saf ing of messages. Messages are read from the ags
 * input queue and moved to saf</dd>
 * 
 * <dt>Class:</dt>
 * <dd>Safer.java</dd>
 * 
 * <dt>Package:</dt>
 * <dd>com.ralnoro.finserv.creditfraud.ags.core</dd>
 * 
 * </dl>
 * 
 */
public class Safer implements java.lang.Runnable, Constants
{
    /**
     * Performance instrumentation for this loop. It is enabled unless ags_should_instrument is
     * "false" in any case.
     */
    private static final Logger                     log                            = LogManager.getLogger(
                                                           Safer.class, LogManager.LogComponent.MQACCESS);

    // 10 K messages by default
    private int                                     _inFlightCount;

    // start saffing at 90% by default
    private int                                     _startSafThreshold;

    // stop saffing at 85% by default
    private int                                     _stopSafThreshold;

    // start injecting from saf into ags input queue at 25% by default
    private int                                     _startUnSafThreshold;

    // 5 sec wait interval between each saf batch by default
    private int                                     _safWaitInterval;

    // batch size
    private int                                     _batchSize;

    // list of messages read for a single saf batch operation
    private List<byte[]>                            _batchMessages;

    private MessageStats                            _agsPerf;

    // saf queue
    private String                                  _safQueue;

    // regular message queue
    private String                                  _mqQueue;

    /**
     * True when the saf and request queue names are equal. The request queue depth then also
     * counts saffed messages, so _safCount is subtracted from it.
     */
    private boolean                                 _isSharedQueue;

    private PropertyHelper                          _propHelper;

    private MessageService                          _messageService;

    private MessageService                          _messageServiceClient;

    private Server                                  _server;

    private Notifications                           _notifier;

    /**
     * Set true when run starts and false by a successful close. The loop runs only while this is
     * true and no shutdown is in progress.
     */
    public boolean                                  _isActive;

    /**
     * Makes close take effect once. It stays false if closing threw, so close can be tried again.
     */
    public boolean                                  _isClosed;

    /**
     * States of the saf loop: idle, moving requests to the saf queue, or letting processors drain
     * the saf queue.
     */
    static final int                                WAIT_STATE                     = 0;

    static final int                                SAF_STATE                      = 1;

    static final int                                UNSAF_STATE                    = 2;

    int                                             _state;

    /**
     * Age in seconds after which a processor's open transaction batch is flushed. Non-positive
     * settings become 30.
     */
    int                                             _tranFlushTimeout;

    /**
     * Priority for saf writes when the message's SMH priority field cannot be read. MQ priorities
     * run 0 to 9, so this is above the priority 5 unsaf notices.
     */
    public final static int                         AGS_SAF_MESSAGE_PRIORITY                   = 8;

    private static Safer                            _instance;

    private int                                     _safCount;

    private ErrorHandler                            _errorHandler;

    private byte[]                                  _message;

    /**
     * Gets the single instance of Safer.
     * 
     * @return single instance of Safer
     * @throws ServiceException
     * @throws MQException
     * @throws UnsupportedEncodingException
     */
    public static Safer getInstance() throws ServiceException,
            MQException, UnsupportedEncodingException
    {
        if (_instance == null)
        {
            _instance = new Safer(Server.getInstance());
        }
        return _instance;
    }

    /**
     * Gets the saf count.
     * 
     * @return the saf count
     * @throws MQException
     */
    public synchronized int getSafCount() throws MQException
    {
        // With a shared queue the saf depth cannot be read on its own, so the tracked _safCount is
        // returned.
        if (_isSharedQueue)
        {
            return _safCount;
        }

        return _messageServiceClient.getQueueDepth(_safQueue); // safDepth
    }

    /**
     * Gets the in flight message count.
     * 
     * @return the in flight message count
     * @throws MQException
     */
    public synchronized int getInFlightMessageCount() throws MQException
    {
        // These public synchronized getters use _messageServiceClient, not the connection the saf
        // loop reads and writes with.
        int queueDepth = _messageServiceClient.getQueueDepth(_mqQueue);
        if (_isSharedQueue)
        {
            // queueDepth includes SAF requests, in reality it is much less
            return queueDepth - _safCount;
        }

        return queueDepth;
    }

    /**
     * Gets the in flight message count using the internal message service.
     * 
     * @return the in flight message count
     * @throws MQException
     */
    private int getInFlightMessageCountInternal() throws MQException
    {
        // Used by the saf loop itself, on its own connection.
        int queueDepth = _messageService.getQueueDepth(_mqQueue);
        if (_isSharedQueue)
        {
            // queueDepth includes SAF requests, in reality it is much less
            return queueDepth - _safCount;
        }

        return queueDepth;
    }

    /**
     * In saf mode.
     * 
     * @return true, if successful
     */
    boolean inSafMode()
    {
        return _state == SAF_STATE;
    }

    /**
     * In un saf mode.
     * 
     * @return true, if successful
     */
    boolean inUnSafMode()
    {
        return _state == UNSAF_STATE;
    }

    /**
     * Sets the un saf state.
     */
    void setUnSafState()
    {
        _state = UNSAF_STATE;
    }

    /**
     * Sets the saf state.
     */
    void setSafState()
    {
        _state = SAF_STATE;
    }

    /**
     * Sets the wait state.
     */
    void setWaitState()
    {
        _state = WAIT_STATE;
    }

    /**
     * A saf message is one whose correlation id starts with AGS_SAF_CORREL_ID. The timestamp
     * suffix written by _writeMessagesToSaf is ignored. A null or shorter id gives false.
     */
    boolean isSafMessage(MQMessage message)
    {
        byte[] cid = message.correlationId;
        byte[] cidTrun = new byte[AGS_SAF_CORREL_ID.length];
        boolean rval = false;

        if (cid != null && cid.length >= AGS_SAF_CORREL_ID.length)
        {
            System.arraycopy(cid, 0, cidTrun, 0, cidTrun.length);
            rval = Arrays.equals(AGS_SAF_CORREL_ID, cidTrun);
        }

        return rval;
    }

    /**
     * Keeps _safCount, the saf messages on a shared queue: add is 1 for a saf message put on it
     * and -1 for one taken off it.
     */
    synchronized void countSafMessage(MQMessage message, int add)
    {
        if (_isSharedQueue && isSafMessage(message))
        {
            _safCount += add;
        }
    }

    /**
     * constructor for the class. Calls init to initialize components
     * 
     * @param server the server object
     * @throws ServiceException
     * @throws MQException
     * @throws UnsupportedEncodingException
     */

    Safer(Server server) throws ServiceException, MQException,
            UnsupportedEncodingException
    {
        // init runs before the notifier and error handler are fetched. If it throws, _instance is
        // not set.
        _server = server;
        init();
        _instance = this;
        _notifier = Notifications.getInstance();
        _errorHandler = ErrorHandler.getInstance();
        log.info("Alert Engine SAF initialized successfully");
    }

    /**
     * initializes properties, connects to message queue server and opens saf
     * queue
     * 
     * @throws ServiceException
     * @throws MQException
     */
    private void init() throws ServiceException, MQException
    {
        _propHelper = ServiceFactory.getInstance().getPropertyHelper();

        // Capacity that all percentage thresholds refer to. A non-numeric value here, or in the
        // threshold and interval settings below, throws NumberFormatException out of init. Only
        // batch size falls back.
        String inFlightCountStr = _propHelper.getProperty("ags_mq_inflight_count");
        _inFlightCount = !StringUtil.isEmptyIgnoreSpace(inFlightCountStr) ? Integer.parseInt(inFlightCountStr)
                : 10000;

        String startSafThresholdStr = _propHelper
                .getProperty("ags_saf_start_threshold_percent");
        _startSafThreshold = !StringUtil.isEmptyIgnoreSpace(startSafThresholdStr) ? Integer
                .parseInt(startSafThresholdStr) : 90;

        String stopSafThresholdStr = _propHelper.getProperty("ags_saf_stop_threshold_percent");
        _stopSafThreshold = !StringUtil.isEmptyIgnoreSpace(stopSafThresholdStr) ? Integer
                .parseInt(stopSafThresholdStr) : 85;

        String startUnSafThresholdStr = _propHelper
                .getProperty("ags_unsaf_start_threshold_percent");
        _startUnSafThreshold = !StringUtil.isEmptyIgnoreSpace(startUnSafThresholdStr) ? Integer
                .parseInt(startUnSafThresholdStr) : 25;

        // Configured in seconds and kept in milliseconds, so 5 becomes 5000.
        String waitIntervalStr = _propHelper.getProperty("ags_saf_wait_interval_in_sec");
        _safWaitInterval = !StringUtil.isEmptyIgnoreSpace(waitIntervalStr) ? (Integer.parseInt(
                waitIntervalStr) * 1000) : 5000;

        String batchSizeStr = _propHelper.getProperty("ags_saf_batch_size");
        // Missing, unparsable, zero or negative batch sizes all become 10.
        if (!StringUtil.isEmptyIgnoreSpace(batchSizeStr))
        {
            try
            {
                _batchSize = Integer.parseInt(batchSizeStr);
                if (_batchSize <= 0)
                {
                    _batchSize = 10;
                }
            }
            catch (Exception e)
            {
                _batchSize = 10;
            }
        }
        else
        {
            _batchSize = 10;
        }

        _agsPerf = new MessageStats(
                !"false".equalsIgnoreCase(StringUtils.chomp(_propHelper.getProperty("ags_should_instrument"))),
                "safer");

        String mqHost = _propHelper.getProperty("ags_mq_host");
        long port = _propHelper.getNumericProperty("ags_mq_port", 1414);
        String mqChannel = _propHelper.getProperty("ags_mq_channel");
        _safQueue = _propHelper.getProperty("ags_mq_saf_queue");
        _mqQueue = _propHelper.getProperty("ags_mq_queue");

        // ags_mq_saf_queue must be set; a null name throws here.
        _isSharedQueue = _safQueue.equals(_mqQueue);
        if (_isSharedQueue)
        {
            log.info("SAF queue matches USC queue " + _safQueue);
        }
        else
        {
            log.info("SAF queue " + _safQueue + " is separate from the USC queue " + _mqQueue);
        }

        String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");

        _messageService = new MessageService();
        _messageServiceClient = new MessageService();

        String bindingsModeStr = _propHelper.getProperty("ags_mq_bindings_mode");

        // Bindings mode is the default, including when the property is missing. Only "false", in
        // any case, selects the client connection with host, port and channel.
        boolean bindingsMode = !"false".equalsIgnoreCase(bindingsModeStr);
        if (bindingsMode)
        {
            _messageService.initQueueManager(mqQueueMgr);
            _messageServiceClient.initQueueManager(mqQueueMgr);
        }
        else
        {
            _messageService.initQueueManager(mqHost, new Long(port)
                    .intValue(), mqChannel, mqQueueMgr);
            _messageServiceClient.initQueueManager(mqHost, new Long(port)
                    .intValue(), mqChannel, mqQueueMgr);
        }

        // open the saf and request queues
        boolean batchCommit = true;

        // The saf queue is opened with batch commit, so its puts wait for commitMessages. The
        // request queue is opened for read and write so the loop can both get requests and put
        // unsaf notices; it is opened first, so a shared saf queue is that read and write queue.
        _messageService.openForReadWrite(_mqQueue, -1, 0, false);
        _messageService.openForWrite(_safQueue, batchCommit);
        _messageServiceClient.openForRead(_mqQueue);
        _messageServiceClient.openForRead(_safQueue);
        int defVal = 30;
        _tranFlushTimeout = (int) _propHelper.getNumericProperty("ags_tran_flush_timeout_secs", defVal);

        if (_tranFlushTimeout <= 0)
        {
            _tranFlushTimeout = defVal;
        }

        // The loop starts idle, and shouldSaf decides the first real state.
        setWaitState();
    }

    private boolean shouldRun()
    {
        return !_server.isShutdownInProgress() && _isActive;
    }

    /**
     * Payload of the unsaf notice, encoded with the platform default charset.
     */
    public static final byte[] AGS_INTERNAL_UNSAF_MQ_MESSAGE    = "UNSAF".getBytes();

    /**
     * Puts one unsaf notice per USC processor onto the request queue, marked with the internal
     * correlation id. Nothing is sent while quiescing, and failures are only logged.
     */
    protected void notifyUscProcessorsToUnsaf()
    {
        if (_server.isQuiescing())
        {
            return;
        }

        try
        {
            MQMessage mqMessage = new MQMessage();

            mqMessage.priority = 5;
            mqMessage.correlationId = AGS_INTERNAL_CORREL_ID;
            // MQ expiry is in tenths of a second, so a notice not picked up within 5 seconds
            // expires.
            mqMessage.expiry = 50;
            mqMessage.write(AGS_INTERNAL_UNSAF_MQ_MESSAGE);

            List<UscMessageProcessor> processors = _server.getUscProcessors();

            if (processors != null)
            {
                // one notification per usc processor
                for (int i = 0; i < processors.size(); i++)
                {
                    // The same message object is put once for each processor.
                    _messageService.putMessage(_mqQueue, mqMessage);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Unable to notify usc processors to unsaf messages " + e);
        }
    }

    /**
     * method run
     * <p>
     * purpose is for main thread to process SAF messages
     * </p>
     * overrides {@link java.lang.Runnable}.run
     * 
     */
    @Override
    public void run()
    {
        // When load is high a batch is saffed. Otherwise the loop updates the unsaf state,
        // notifies processors, flushes aged batches and sleeps. Errors are reported and the loop
        // goes on until shutdown or close.
        log.info("Alert Engine SAF is alive and ready to process messages");

        _isActive = true;

        while (shouldRun())
        {
            try
            {
                if (shouldSaf())
                {
                    saf();
                }
                else
                {
                    // Called for its state change; inUnSafMode is checked next.
                    shouldUnSaf();

                    if (inUnSafMode())
                    {
                        notifyUscProcessorsToUnsaf();
                    }

                    flushAgedTransactions();
                    doWait();
                }
            }
            catch (Throwable e)
            {
                // Messages still in _batchMessages were not written to the saf queue, so they go
                // to the error handler with the error. After a completed write the list is empty,
                // and the handler gets an empty list.
                Writer results = new StringWriter();
                PrintWriter pr = new PrintWriter(results);
                e.printStackTrace(pr);
                log.warn("Fatal error in SAFer" + results.toString());
                List<TransactionProcData> trans = new ArrayList<TransactionProcData>();
                String errorMessage = "Unexpected error occured in alert engine SAF " + e.getMessage();

                if (_batchMessages != null)
                {
                    for (byte[] message : _batchMessages)
                    {
                        TransactionProcData tpd = new TransactionProcData();
                        tpd.message = message;
                        tpd.error = e;
                        tpd.errorMessage = errorMessage;
                        trans.add(tpd);
                    }
                }

                _errorHandler.processErrors(trans);
            }
        }

        close();
    }

    /**
     * doWait. Wait till some MQ state changes
     */
    private synchronized void doWait()
    {
        try
        {
            log.debug(" Going into wait mode for " + _safWaitInterval + " millisec");
            // wait needs the monitor, hence synchronized. A notify on this object ends the wait
            // early. An interrupt is logged and swallowed.
            wait(_safWaitInterval);
        }
        catch (InterruptedException e)
        {
            log.error("SAF thread was interrupted(ignore and continue): ", e);
        }
    }

    // TODO - refactor this, can result in endless loop
    /**
     * saf.
     * 
     * @throws MQException
     * @throws EOFException
     * @throws IOException
     * @throws ServiceException
     */
    private void saf() throws MQException, EOFException, IOException,
            ServiceException
    {
        // Messages are collected first and written after, so a failed write can be retried without
        // reading the input queue again.
        _readMessagesToSaf();

        boolean safDone = false;
        int errorCount = 0;

        while (!safDone)
        {
            try
            {
                _writeMessagesToSaf();
                safDone = true;
            }
            catch (MQException e)
            {
                // retry the write after waiting; reason code 2053 means the saf queue is full
                String errorMessage = null;

                if (e.reasonCode == 2053)
                {
                    errorMessage = "Warning: SAF queue is full." + e.getMessage()
                            + " Will retry write.";
                }
                else
                {
                    errorMessage = "Warning:  MQ Error writing to saf queue." + e.getMessage()
                            + " Will retry write";
                }

                // Only the first failure of each run of 101 is logged, so a full queue does not
                // flood the log. Every failure still waits one interval before the retry.
                if (errorCount == 0)
                {
                    log.error(errorMessage, e);
                }

                errorCount++;

                if (errorCount > 100)
                {
                    errorCount = 0;
                }

                if (!shouldRun())
                {
                    throw e;
                }

                doWait();
            }
        }
    }

    /**
     * read messages from input queue and add to list. Don't write messages to
     * the saf queue yet
     * 
     * @throws MQException
     * @throws IOException
     * @throws ServiceException
     */
    private void _readMessagesToSaf() throws MQException, IOException,
            ServiceException
    {
        // Always performs _batchSize gets. Ping and internal shutdown messages use up a get
        // without being added, so a batch can hold fewer messages.
        _batchMessages = new ArrayList<byte[]>(_batchSize);

        // get messages from the input queue
        for (int i = 0; i < _batchSize; i++)
        {
            // get the message
            _agsPerf.setPrepReadDone();
            MQMessage mqMessage = _messageService.getMessage(_mqQueue);
            countSafMessage(mqMessage, -1);
            _message = new byte[mqMessage.getMessageLength()];
            mqMessage.readFully(_message);

            // check if the message is a shutdown message
            if (Notifications.isInternalShutdownMessage(_message))
            {
                // A shutdown notice during shutdown writes what was read so far to the saf queue
                // and closes. A shutdown notice at any other time is dropped.
                if (_server.isShutdownInProgress())
                {
                    try
                    {
                        _writeMessagesToSaf();
                    }
                    catch (Exception e)
                    {
                        log.error("Unable to write saf batch during shutdown " + e, e);
                    }

                    close();
                    return;
                }
            }
            else if (!_notifier.isPingMessage(mqMessage))
            {
                // ping messages are skipped

                // check if usc should be notified on the message
                if (Notifications.shouldSendUscNotification(mqMessage))
                {
                    // USC notification is sent at read time, before the message reaches the saf
                    // queue.
                    _notifier
                            .sendUscMessageNotification(mqMessage,
                                    _message);
                }

                /**
                 * performance tracing
                 */
                _agsPerf.setReadMessageDoneBeforeSafing(_message, mqMessage.putDateTime);
                _batchMessages.add(_message);
            }
        }
    }

    /**
     * write messages to saf queue
     * 
     * @throws MQException
     * @throws IOException
     * @throws ServiceException
     */
    private void _writeMessagesToSaf() throws MQException, IOException, ServiceException
    {
        // Does nothing for a null or empty batch.
        if (_batchMessages != null && _batchMessages.size() > 0)
        {
            _agsPerf.setPrepSafDone();

            // write the messages to the saf queue
            int numToSend = _batchMessages.size();
            int numSent = 0;

            try
            {
                for (; numSent < numToSend; numSent++)
                {
                    MQMessage mqMessage = new MQMessage();

                    // Always the head of the list, which is removed only after its put succeeds.
                    // If a put throws, the list holds exactly the unsent messages, and a retry
                    // starts with the failed one.
                    _message = _batchMessages.get(0);

                    int smhPriority = AGS_SAF_MESSAGE_PRIORITY;

                    // The priority is read from the SMH priority field at
                    // Notifications.SMH_PRIORITY_OFFSET, decoded in the message's own encoding. A
                    // short message, unknown encoding, blank field or non-number leaves
                    // AGS_SAF_MESSAGE_PRIORITY.
                    try
                    {
                        byte[] smhPriorityBytes = new byte[Notifications.SMH_PRIORITY_LENGTH];
                        System.arraycopy(_message, Notifications.SMH_PRIORITY_OFFSET, smhPriorityBytes, 0,
                                smhPriorityBytes.length);
                        String smhPriorityStr = new String(smhPriorityBytes, TransactionData.getEncoding(_message));
                        smhPriorityStr = smhPriorityStr != null ? smhPriorityStr.trim()
                                : smhPriorityStr;

                        if (!StringUtil.isEmpty(smhPriorityStr))
                        {
                            smhPriority = Integer.parseInt(smhPriorityStr);
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }

                    mqMessage.priority = smhPriority;
                    // 1 is MQ persistent, so saffed messages survive a queue manager restart.
                    mqMessage.persistence = 1;

                    // correlation id: saf prefix followed by the current time, at most 24 bytes
                    byte[] cidSuffx = ("" + new Date().getTime()).getBytes();
                    int correlIdLen = AGS_SAF_CORREL_ID.length;
                    // MQ correlation ids are 24 bytes, so the millisecond time is cut to fit. A
                    // 13-digit time keeps all its digits after a prefix of up to 11 bytes; after a
                    // 12-byte prefix only its first 12 digits remain.
                    int maxSize = 24;
                    int cidSuffixSize = (correlIdLen + cidSuffx.length) <= maxSize ? cidSuffx.length
                            : (maxSize - correlIdLen);

                    byte[] cid = new byte[correlIdLen + cidSuffixSize];
                    System.arraycopy(AGS_SAF_CORREL_ID, 0, cid, 0, correlIdLen);
                    System.arraycopy(cidSuffx, 0, cid, correlIdLen, cidSuffixSize);

                    mqMessage.correlationId = cid;

                    mqMessage.write(_message);
                    _messageService.putMessage(_safQueue, mqMessage);
                    countSafMessage(mqMessage, 1);

                    // remove the sent message from the list
                    _batchMessages.remove(0);
                }
            }
            finally
            {
                // commit it always
                _messageService.commitMessages();

                // numSent counts only successful puts, also when a put failed part way.
                _agsPerf.setSafMessageDone(numSent);
            }
        }
    }

    /**
     * checks if saffing is needed
     * 
     * @return indicates if saf is required.
     * @throws MQException
     */
    boolean shouldSaf() throws MQException
    {
        // Hysteresis: saffing starts when load exceeds _startSafThreshold (90) and then continues
        // until load drops to _stopSafThreshold (85) or below. Both tests are strict, so a load of
        // exactly 90 does not start it.
        log.debug(" Checking SAF condition");

        int requestQueueDepth = getInFlightMessageCountInternal();
        int ldFactor = getLoadFactor(requestQueueDepth);

        if (_state == SAF_STATE && ldFactor > _stopSafThreshold)
        {
            return true;
        }
        else if (ldFactor > _startSafThreshold)
        {
            setSafState();

            return true;
        }
        else
        {
            setWaitState();

            return false;
        }
    }

    /**
     * checks if unsaffing is needed
     * 
     * @return indicates if un saf is required.
     * @throws MQException
     */
    boolean shouldUnSaf() throws MQException
    {
        log.debug(" Checking UN-SAF condition");

        // unsaffing can happen only in the proper state
        if (_state == SAF_STATE)
        {
            return false;
        }

        int loadFactor = getLoadFactor(getInFlightMessageCountInternal());
        int safQueueDepth = _messageService.getQueueDepth(_safQueue);

        // Unsaf needs load under _startUnSafThreshold and at least one full batch on the saf
        // queue. For example, 24% load with 10 saffed messages at batch size 10 qualifies, but 9
        // messages do not.
        if (loadFactor < _startUnSafThreshold && safQueueDepth >= _batchSize)
        {
            setUnSafState();
            return true;
        }
        else
        {
            setWaitState();

            return false;
        }
    }

    /**
     * getLoadFactor
     * 
     * @param requestQueueDepth the request queue depth
     * @return percentage of the in-flight capacity in use
     */
    private int getLoadFactor(int requestQueueDepth)
    {
        // Equals depth / _inFlightCount * 100, truncated: a depth of 9050 out of 10000 gives 90.5,
        // then 90. A depth above capacity gives more than 100. A zero capacity does not throw: the
        // float result casts to Integer.MAX_VALUE, or to 0 for an empty queue.
        float val = (1 - (float) (_inFlightCount - requestQueueDepth) / _inFlightCount) * 100;

        return (int) val;
    }

    /**
     * Tells every USC and saf processor whose open batch is older than _tranFlushTimeout to flush
     * it, so low traffic does not hold transactions back. Skipped while quiescing or shutting
     * down. Errors go to the error handler and the loop goes on.
     */
    private void flushAgedTransactions()
    {
        if (_server.isQuiescing() || _server.isShutdownInProgress())
        {
            return;
        }

        try
        {
            List<MessageProcessor> procs = new ArrayList<MessageProcessor>();
            List<? extends MessageProcessor> uscProcs = _server.getUscProcessors();
            List<? extends MessageProcessor> safProcs = _server.getSafProcessors();

            if (uscProcs != null)
            {
                procs.addAll(uscProcs);
            }

            if (safProcs != null)
            {
                procs.addAll(safProcs);
            }

            long now = new Date().getTime();

            for (MessageProcessor proc : procs)
            {
                Date batchCreateTime = proc._tranProc._batchCreateTime;

                // The timeout is converted from seconds to milliseconds: 30 selects batches
                // created more than 30000 ms ago.
                if (batchCreateTime != null && (batchCreateTime.getTime() + (_tranFlushTimeout * 1000) < now))
                {
                    log.info("Initating request to flush (aged out) transactions on processor: " + proc._processorName);
                    proc._tranProc.updateBatch(true);
                }
            }
        }
        catch (Throwable t)
        {
            _errorHandler.processErrors(" Error flushing batch transactions " + t.getMessage());
        }
    }

    /**
     * Close. Commits pending messages and closes the message services.
     */
    public synchronized void close()
    {
        // Pending saf writes are committed before closing. The flags are set only after every step
        // succeeds, so a failed close can be attempted again.
        if (_isClosed)
        {
            return;
        }

        try
        {
            _messageService.commitMessages();
            _messageService.close();
            _messageServiceClient.close();
            _isClosed = true;
            _isActive = false;
        }
        catch (MQException e)
        {
            log.error("Error closing safer " + e);
        }
    }

    public MessageStats getStats()
    {
        return _agsPerf;
    }

    @Override
    public String toString()
    {
        // Byte arrays print as identity strings, not their contents.
        String TAB = "    ";
        String retValue = "";
        retValue = "Safer ( " + super.toString() + TAB + "_inFlightCount = " + _inFlightCount + TAB
                + "_startSafThreshold = " + _startSafThreshold + TAB + "_stopSafThreshold = "
                + _stopSafThreshold + TAB + "_startUnSafThreshold = " + _startUnSafThreshold + TAB
                + "_safWaitInterval = " + _safWaitInterval + TAB + "_batchSize = " + _batchSize + TAB
                + "_batchMessages = " + _batchMessages + TAB + "_agsPerf = " + _agsPerf + TAB
                + "_safQueue = " + _safQueue + TAB + "_mqQueue = " + _mqQueue + TAB + "_isSharedQueue = "
                + _isSharedQueue + TAB + "_propHelper = " + _propHelper + TAB + "_messageService = "
                + _messageService + TAB + "_messageServiceClient = " + _messageServiceClient + TAB
                + "_server = " + _server + TAB + "_notifier = " + _notifier + TAB + "_isActive = "
                + _isActive + TAB + "_isClosed = " + _isClosed + TAB + "_state = " + _state + TAB
                + "_tranFlushTimeout = " + _tranFlushTimeout + TAB + "_safCount = " + _safCount + TAB
                + "_errorHandler = " + _errorHandler + TAB + "_message = " + _message + TAB + " )";

        return retValue;
    }
}
