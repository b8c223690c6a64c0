/*
 * Replays recorded transaction messages from a file of length-prefixed records onto an MQ queue,
 * rewriting the build number, processing timestamp, rule data and entity identifiers in each
 * message before it is put. main() goes through launchMessagePut, which calls init() to open the
 * queue and load field offsets, then streams the file once per configured iteration and exits.
 * launchMessageGen skips init(), loads the whole file into _messages and runs start(). start()
 * hands halves of the messages to pumper threads and loops forever, rereading properties to adjust
 * the thread count, burst size and target TPS. The static volatile _messageCount is the shared
 * counter that start() reads to measure throughput.
 */
package com.ralnoro.finserv.creditfraud.ags.data;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.core.Notifications;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.FieldNotFoundException;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;
import com.ralnoro.finserv.creditfraud.metadata.SegmentNotFoundException;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Generate synthetic messages based on real data
 */
public class MessageGenerator implements Constants {

    public static final boolean WRITE_RANDOM_MESSAGES = false;

    /**
     * Month/day and time stamp that start() prints at the beginning of each console progress line.
     */
    private static final DateFormat DATE_TIME = new SimpleDateFormat("MM/dd HH:mm:ss");

    private static final Logger log            = LogManager.getLogger(MessageGenerator.class, LogManager.LogComponent.UTIL);
    /**
     * Opened for writing to _queue by init(). It is closed by the finally block of
     * putMessagesToQueue(int), by close(), or by the signal and shutdown handlers.
     */
    MessageService       _mqService;
    String               _queue;
    String               _fileLocation;
    PropertyHelper       _propHelper;
    MetadataService      _metadataService;
    String               _agsHost;
    int                  _agsPort;
    /**
     * In-memory copy of the records read by readMessageFile(). Pumper threads each receive a half
     * of it, and putMessagesToQueue(boolean) indexes it directly.
     */
    List<byte[]>         _messages;
    /**
     * Sequential cursor into _messages, used when messages are not picked at random. It advances
     * by the number sent and resets to zero at the end of the list.
     */
    int                  _nextMessage          = 0;
    /**
     * Exclusive limit for the random number of messages sent in one putMessagesToQueue(boolean)
     * call. Both launchers pass 500, giving 0 to 499 messages per call.
     */
    int                  _upperbound;
    /**
     * Counts each wrap of _nextMessage back to zero. updateEntityValues uses its last four digits
     * as a value prefix.
     */
    int                  _iterationNumber      = 0;
    long                 _totalMessageCount    = 0;
    /**
     * Shared across threads. start() only reads it, to compute the current TPS and print progress.
     */
    static volatile long _messageCount         = 0;
    Random               _random               = new Random();
    int                  _randNum;
    /**
     * Starts true, so updateEntityValues scrambles entity values. The _generateIterationNumber
     * prefix is consulted only when this is false.
     */
    boolean              _generateRandomEntityValues = true;
    boolean              _generateIterationNumber;
    /**
     * Threshold against messageCount % 100. Messages whose remainder is at or below it keep their
     * original entity values. With the default 10, remainders 0 to 10 (11 of every 100) are left
     * unchanged.
     */
    int                  _fixedAccountPercent;

    /**
     * Four-digit zero-padded form, so iteration 7 becomes "0007".
     */
    static DecimalFormat ZERO_PADDED_NUMBER         = new DecimalFormat("0000");
    /**
     * Ten integer digits, a point and two decimals, 13 characters in all; this is written into
     * rqo_proc_utc_datetime.
     */
    static DecimalFormat FORMAT_Z13_2               = new DecimalFormat("0000000000.00");
    /**
     * Fixed millisecond offset that insertNowForProcUtcDatetime adds to the current time before
     * converting to seconds.
     */
    static long          MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970 = 315619200000L;

    /**
     * Start position of smh_build_num, read from metadata once in init(). rrf_build_num, by
     * contrast, is looked up in each message.
     */
    int                  smhBuildNumOffset;
    FieldDefinition      rrfRuleDataField;

    /**
     * Build number stamped into every non-control message. It comes from
     * ags_internal_message_build_num when that property is non-blank, otherwise from the latest
     * deployed build. start() recomputes it on every pass.
     */
    Integer    _buildNum;
    Connection sorconn;

    /**
     * Caches per account, channel and customer type recording whether a segment exists for that
     * type. Negative results are stored too, so the metadata lookup runs once per type.
     */
    Map<String, Boolean> acctSegments     = new HashMap<String, Boolean>();
    Map<String, Boolean> channelSegments  = new HashMap<String, Boolean>();
    Map<String, Boolean> customerSegments = new HashMap<String, Boolean>();
    int                  _iteration;

    /**
     * Eight blank bytes in the default charset and in Cp1047. They form the left padding of the
     * build number field.
     */
    static byte[] BLANK_PAD_ASCII;
    static byte[] BLANK_PAD_EBCDIC;

    /**
     * Constructor
     * @param upperbound e.g 10
     * @throws ServiceException 
     * @throws MQException 
     */
    public MessageGenerator(int upperbound) throws ServiceException, MQException, IOException {
        // Always runs init(), so the MQ queue is open and field offsets are loaded before any
        // message is put.
        this(upperbound, true);
    }

    /**
     * With shouldInit false, init() is skipped, so the MQ connection, database connection, build
     * number and field offsets that init() sets are not prepared here.
     */
    protected MessageGenerator(int upperbound, boolean shouldInit) throws ServiceException, MQException, IOException {
        _upperbound = upperbound;
        _propHelper = ServiceFactory.getInstance().getPropertyHelper();
        _metadataService = ServiceFactory.getInstance().getMetadataService();

        if (shouldInit)
            init();
    }

    /**
     * Connects and opens the queue first; any MQException or ServiceException aborts construction.
     * It then resolves the build number and caches two field definitions used for every message.
     */
    protected void init() throws ServiceException, MQException, IOException {
        String host = _propHelper.getProperty("ags_mq_host");
        int port = (int)_propHelper.getNumericProperty("ags_mq_port");
        String channel = _propHelper.getProperty("ags_mq_channel");
        String queueMgr = _propHelper.getProperty("ags_mq_queue_manager");
        _queue = _propHelper.getProperty("ags_mq_queue");

        log.info("Start data pumper to MQhost=" + host + " MQchannel=" + channel + " MQqueueMgrName=" + queueMgr + " MQqueue=" + _queue);
        _mqService = new MessageService();
        _mqService.initQueueManager(host, port, channel, queueMgr);
        _mqService.openForWrite(_queue);

        _fixedAccountPercent = (int)_propHelper.getNumericProperty("ags_internal_pumper_fixed_account_percent", 10);
        _random = new Random();
        sorconn = ServiceFactory.getThreadLocalConnection("sor");
        _metadataService = ServiceFactory.getInstance().getMetadataService();

        String buildNumStr = _propHelper.getProperty("ags_internal_message_build_num");
        // A non-numeric property value throws NumberFormatException here. A blank value falls
        // through to the latest deployed build.
        _buildNum = !StringUtil.isEmptyIgnoreSpace(buildNumStr) ? Integer.parseInt(buildNumStr) : null;
        if (_buildNum == null) {
            Integer latestBuild = _metadataService.getLatestBuild();
            if (latestBuild == null)
                throw new ServiceException(" No build available : Need at least one set of deployed rule files");
            _buildNum = latestBuild;
        }
        // Looked up by name once, because the smh build number is written at this fixed position
        // in every message, regardless of transaction type.
        smhBuildNumOffset = _metadataService.getFieldForName("smh_build_num").getStartPosition();
        rrfRuleDataField = _metadataService.getFieldForName("rrf_rule_data");
    }

    /**
     * Read the message file and populate _messages list
     * @throws ServiceException 
     */
    private void _readMessageFile(int messageCount) throws IOException, ServiceException {
        // Record format: a 4-byte big-endian length from readInt followed by that many message
        // bytes. Reading stops at end of file or after messageCount records, whichever comes
        // first.
        _fileLocation = _propHelper.getProperty("ags_internal_mq_message_location");
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(_fileLocation));
        } catch (IOException e) {
            log.error("Unable to read message file " + _fileLocation, e);
            throw e;
        }
        
        _messages = new ArrayList<byte[]>();

        int msgLength = 0;
        byte[] message = null;
        int readMessages = 0;

        // The stop test uses available(), so a file whose length is not an exact sequence of
        // records fails in readInt with an IOException.
        while (input.available() > 0 && readMessages < messageCount) {
            msgLength = input.readInt();
            message = new byte[msgLength];
            input.read(message);
            _messages.add(message);
            readMessages++;
        }

        try {
            input.close();
        } catch (Throwable th) {
            System.out.println("");
            log.error("Exception closing pumper input: " + th.getMessage());
        }
        
        // An empty file, or a messageCount of zero, leaves the list empty and fails here rather
        // than letting pumpers start with nothing to send.
        if (_messages == null || _messages.size() == 0) {
            throw new ServiceException("No messages available for generation");
        }

        log.info(_messages.size() + " messages read from " + _fileLocation);
    }

    /**
     * Read the message file and populate _messages list
     * @throws ServiceException 
     */
    protected void readMessageFile() throws IOException, ServiceException {
        // Integer.MAX_VALUE as the limit means the whole file is loaded.
        _readMessageFile(Integer.MAX_VALUE);
    }

    /**
     * Streams the file from the start once per iteration, sending at most messageCount messages
     * per pass; iterations defaults to 1. Each message is rewritten by updateMessageFields and
     * updateAlertableEntities, then put at priority 7. After a clean run the queue is closed and
     * the JVM exits.
     */
    public void putMessagesToQueue(int messageCount) throws Throwable {
        DataInputStream input = null;
        boolean completed = false;
        try {
            int iterations = (int)_propHelper.getNumericProperty("ags_internal_pumper_iterations", 1);
            _fileLocation = _propHelper.getProperty("ags_internal_mq_message_location");
            int totalMessages = 0;

            // The stream left open by the previous pass is closed before the file is reopened, so
            // each iteration replays the same records from the beginning.
            for (_iteration=0; _iteration < iterations; _iteration++) {

                try {
                    if (input != null) input.close();
                } catch (IOException e)  {
                }

                try {
                    input = new DataInputStream(new FileInputStream(_fileLocation));
                } catch (IOException e) {
                    log.error("Unable to read message file " + _fileLocation, e);
                    throw e;
                }
                
                int msgLength = 0;
                byte[] message = null;
                int readMessages = 0;
                String tranType = null;

                while (input.available() > 0 && readMessages < messageCount) {
                    // Incremented before the filters below, so skipped messages still count toward
                    // messageCount. Its 1-based value is also passed on as the message index for
                    // the fixed-entity percentage.
                    readMessages++;

                    msgLength = input.readInt();
                    message = new byte[msgLength];
                    input.read(message);
                    tranType = _metadataService.getTransactionType(message);
                    tranType = tranType.trim();

                    // Messages whose trimmed transaction type has fewer than four characters are
                    // skipped without being sent.
                    if (tranType.length() < 4) {
                        continue;
                    }

                    // Any failure while rewriting a message drops only that message. It is neither
                    // counted in totalMessages nor put on the queue.
                    try {
                    updateMessageFields(message);
                    updateAlertableEntities(message, _metadataService.getTransactionType(message), readMessages);
                    } catch (Throwable e) {
                        continue;
                    }
                    totalMessages++;
                    
                    MQMessage mqMessage = new MQMessage();
                    mqMessage.write(message);
                    mqMessage.priority = 7;
        
                    _mqService.putMessage(_queue, mqMessage);

                    // Logs every 1000th record read. The number reported multiplies by the pass
                    // number, so in pass 2 record 1000 is logged as 2000.
                    if (readMessages % 1000 == 0) {
                        log.info("Message " + (readMessages * (_iteration+1)) + " written to " + _queue);
                    }
        
                }
            }

            log.info(" A total of " + totalMessages + " messages were written to the queue " + _queue);
            completed = true;

        } catch (Throwable e) {
            log.error("Error putting messages ", e); 
            throw e;
        } finally {
            try {
               if (input != null) input.close(); 
            } catch (IOException e) {}

            try {
                 _mqService.close();
                 log.info("Message Generator shutting down");
                 // Ends the JVM with status 0 once close succeeds after a clean run. After an
                 // exception, or an MQException from close, the method returns or throws.
                 if (completed)
                     System.exit(0);
            } catch (MQException e) {
                log.warn("Error closing mq service " + e.getMessage());
            }
        }
    }

    /**
     * Order of rewrites: build numbers, root multi-org, processing timestamp, then zeroed rule
     * data. Each step writes in place into the same byte array.
     */
    void updateMessageFields(byte[] message) throws UnsupportedEncodingException, ServiceException {
        insertBuildNum(message);
        _metadataService.setRootMultiOrg(message);
        insertNowForProcUtcDatetime(message);
        updateRRFRuleData(message);
    }

    private void updateRRFRuleData(byte[] message)
            throws FieldNotFoundException, SegmentNotFoundException, ServiceException, UnsupportedEncodingException {
        // The position depends on the message's layout, so it is looked up per message; only the
        // field length is taken from the cached definition.
        int fieldPos = _metadataService.getFieldPosInTransaction(rrfRuleDataField.getName(), message);

        // A new byte array is already all zeros; the array spans the full field length, so the
        // whole field is cleared.
        byte[] zeroValBytes = new byte[rrfRuleDataField.getLength().intValue()];
        for (int i=0; i < zeroValBytes.length; i++)
            zeroValBytes[i] = 0;

        System.arraycopy(zeroValBytes, 0, message, fieldPos, zeroValBytes.length);

    }

    /**
     * Put messages to MQ
     * @param writeRandomMessages
     * @return count of messages written to queue
     * @throws ServiceException 
     */
    private long putMessagesToQueue(boolean writeRandomMessages) throws MQException, IOException, ServiceException {
        // randomValue % _upperbound picks the burst size. For example, with _upperbound 500 a
        // random value of 1234 gives a count of 234, and a count of 0 sends nothing.
        int randomValue = Math.abs(_random.nextInt());
        int count = randomValue % _upperbound;
        long messageCount = 0;
        int priority = 8;

        if (count > 0) {
            // In random mode the burst starts at randomValue % size. Otherwise it starts at the
            // cursor. Either way the loop also stops at the end of the list, so a burst can be
            // shorter than count.
            int messagePos = writeRandomMessages ? randomValue % _messages.size() : _nextMessage;
            for (int i = 0; i < count && messagePos < _messages.size(); i++, messagePos++) {
                byte[] message = _messages.get(messagePos);

                if (message.length > 0) {
                    // Control messages (flush batch, internal shutdown, refresh rules) are sent
                    // unchanged.
                    if (!isControlMessage(message)) {
                        if (_generateRandomEntityValues) {
                            updateAlertableEntities(message, _metadataService.getTransactionType(message), (int) messageCount);
                        }
                        updateMessageFields(message);
                    }

                    MQMessage mqMessage = new MQMessage();
                    mqMessage.write(message);
                    mqMessage.priority = priority;

                    _mqService.putMessage(_queue, mqMessage);
                    messageCount++;
                }
            }
        }
        
        // Only sent messages advance the cursor. For example, with 1000 messages, cursor 900 and
        // 150 sent, the cursor reaches 1050, which is at least 1000, so it resets to 0 and
        // _iterationNumber increments.
        if (!writeRandomMessages) {
            // if we've reached the end of the list of messages - page counter back to zero
            _nextMessage += messageCount;
            if (_nextMessage >= _messages.size()) {
                System.out.println("\n");
                log.info("Wrap after " + _nextMessage + " messages for iteration " + _iterationNumber++);
                _nextMessage = 0;
            } 
        }

        return messageCount;
    }

    /**
     * Find values in the message for acct nums, card nums and customer nums
     * and replace them with generated values
     * @param message
     * @throws UnsupportedEncodingException
     * @throws ServiceException 
     */
    protected void updateAlertableEntities(byte[] message, String tranType, int messageCount) throws UnsupportedEncodingException, ServiceException {

        // Each of the three entity kinds (account, channel, customer) is handled the same way. A
        // cached check decides whether the type has a segment, then the percentage rule decides
        // whether the message's number field is rewritten. For example, with threshold 10,
        // messageCount 205 (remainder 5) keeps its values and 250 (remainder 50) gets new ones.
        String acctType = _metadataService.getAccountType(message);
        String custType = _metadataService.getCustomerType(message);
        String chanType = _metadataService.getChannelType(message);

        // does this transaction type have this (account, customer , channel)
        // check the metadata service

        // for account
        Boolean hasAcct = acctSegments.get(acctType);
        // The first message of a given account type queries the "sor" connection from init();
        // later messages of that type use the cached answer.
        if (hasAcct == null) {
            Map<String, String> seg = _metadataService.getSegmentForComponent("ACCOUNT", acctType, "AQO", sorconn);
            hasAcct = (seg != null) ? true : false;
            acctSegments.put(acctType, hasAcct);
        }

        // for a subset of the messages, eliminate spikes by keeping fixed entity values
        if (Boolean.TRUE.equals(hasAcct) && ((messageCount % 100) > _fixedAccountPercent)) {
            // get the offset of acct num
            Integer acctNumOffset = _metadataService.getFieldPosInTransaction("aqo_acct_num", message);
            // The field name is resolved against this message's layout, so the offset can differ
            // between transaction types.
            updateEntityValues(acctNumOffset, message, messageCount);

        }

        // for channel
        Boolean hasChannel = channelSegments.get(chanType);
        if (hasChannel == null) {
            Map<String, String> seg = _metadataService.getSegmentForComponent("CHANNEL", chanType, "HQO", sorconn);
            hasChannel = (seg != null) ? true : false;
            channelSegments.put(chanType, hasChannel);
        }

        // for a subset of the messages, eliminate spikes by keeping fixed entity values
        if (Boolean.TRUE.equals(hasChannel) && ((messageCount % 100) > _fixedAccountPercent)) {
            // get the offset of card num
            Integer cardNumOffset = _metadataService.getFieldPosInTransaction("hqo_card_num", message);
            updateEntityValues(cardNumOffset, message, messageCount);

        }

        // for customer
        Boolean hasCust = customerSegments.get(custType);
        if (hasCust == null) {
            Map<String, String> seg = _metadataService.getSegmentForComponent("CUSTOMER", custType, "XQO", sorconn);
            hasCust = (seg != null) ? true : false;
            customerSegments.put(custType, hasCust);
        }

        // for a subset of the messages, eliminate spikes by keeping fixed entity values
        if (Boolean.TRUE.equals(hasCust) && ((messageCount % 100) > _fixedAccountPercent)) {
            // get the offset of cust num
            Integer custNumOffset = _metadataService.getFieldPosInTransaction("xqo_cust_num", message);
            updateEntityValues(custNumOffset, message, messageCount);

        }
    }

    
    /**
     * Where there is a control message we should not modify the Smh BuildNum etc
     * @param message
     * @return
     */
    boolean isControlMessage(byte[] message) {
        // Returns true for any of the three notification kinds; every other message is treated as
        // data and rewritten.
        if (Notifications.isFlushBatchMessage(message) ||
            Notifications.isInternalShutdownMessage(message) ||
            Notifications.isRefreshRulesMessage(message))
            return true;
        
        return false;
    }

    /**
     * Right-aligns the build number in an 8-byte blank-padded field in the message's own encoding.
     * It writes the same bytes at the fixed smh offset and at the per-message rrf offset. For
     * example, build 123 becomes five blanks followed by "123".
     */
    protected void insertBuildNum(byte[] message) throws UnsupportedEncodingException, ServiceException {
        int rrfBuildNumOffset = _metadataService.getFieldPosInTransaction("rrf_build_num", message);
        byte[] buildNumBytes = null;
        // The 8-byte width assumes the number has at most eight digits; more digits make the copy
        // offset below negative, and the arraycopy throws.
        byte[] buildNumPadded = new byte[8];

        // copy the build num
        if (TransactionData.isEbcdic(message)) {
            buildNumBytes = ("" + _buildNum).getBytes("Cp1047");
            System.arraycopy(BLANK_PAD_EBCDIC, 0, buildNumPadded, 0, BLANK_PAD_EBCDIC.length);
        }
        else { // ascii
            buildNumBytes = ("" + _buildNum).getBytes("ascii");
            System.arraycopy(BLANK_PAD_ASCII, 0, buildNumPadded, 0, BLANK_PAD_ASCII.length);
        }

        // offset into padded bytes
        System.arraycopy(buildNumBytes, 0, buildNumPadded, buildNumPadded.length - buildNumBytes.length, buildNumBytes.length);

        // Both copies overwrite the same eight bytes that the build number occupies in each field.
        System.arraycopy(buildNumPadded, 0, message, smhBuildNumOffset, buildNumPadded.length);
        System.arraycopy(buildNumPadded, 0, message, rrfBuildNumOffset, buildNumPadded.length);
    }

    /**
     * Updates the value in the RQO_PROC_UTC_DATETIME value to be "now"
     * @param message
     * @throws ServiceException
     */
    private void insertNowForProcUtcDatetime(byte[] message) throws ServiceException {
        // Any lookup or encoding failure is caught and only logged with the transaction type. The
        // message is still sent with its original timestamp.
        try {
            int rqoProcUtcDatetimeOffset = _metadataService.getFieldPosInTransaction("rqo_proc_utc_datetime", message);

            // Adds the fixed offset to the current milliseconds, then divides by 1000.0 to get
            // seconds with a fraction. FORMAT_Z13_2 then zero-pads the result to ten integer
            // digits and rounds it to two decimals. For example, 1000000000123 ms becomes
            // "1000000000.12".
            String nowInSeconds = FORMAT_Z13_2.format((System.currentTimeMillis() + MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970) / 1000.0D);
            byte[] byteVal = nowInSeconds.getBytes(TransactionData.getEncoding(message));
            System.arraycopy(byteVal, 0, message, rqoProcUtcDatetimeOffset, byteVal.length);
        } catch (Exception e) {
            String tranType = "Unknown";
            try {tranType = _metadataService.getTransactionType(message);} catch (Exception e1){}
            log.warn("Unable to find rqo_proc_utc_datetime in transaction of type: " + tranType);
        }
    }

    /**
     * @param pos offset for the entity value to be updated
     * @param message
     * @param messageCount 
     * @throws UnsupportedEncodingException
     */
    protected void updateEntityValues(int pos, byte[] message, int messageCount) throws UnsupportedEncodingException {
        // The message's own encoding is used both to decode the old value and to encode the new
        // one, so ASCII and EBCDIC messages keep their character set.
        String encoding = TransactionData.getEncoding(message);
        if (_generateRandomEntityValues) {
            // Reads a fixed 34-byte window starting at the field position, whatever the field's
            // actual length. The message must have at least 34 bytes from pos, or arraycopy
            // throws.
            byte[] origVal = new byte[34];
            System.arraycopy(message, pos, origVal, 0, origVal.length);
            String origStr = new String(origVal, encoding);
            String scrambled = getScrambled(origStr);
            
            // Only the bytes of the 8-character scrambled value are written back; the rest of the
            // 34-byte window stays as it was.
            byte[] randEntityVal = scrambled.getBytes(encoding);

            // offset values beyond the field - assumes the layout of the field entity
            System.arraycopy(randEntityVal, 0, message, pos, randEntityVal.length);
        } else if (_generateIterationNumber) {  // generate iteration number prefix
            // Keeps the last four digits of the wrap count. For example, iteration 12345 gives
            // "2345_", whose five bytes overwrite the start of the field.
            String iterationNumberStr = ZERO_PADDED_NUMBER.format((_iterationNumber % 10000)) + "_";
            byte[] val = iterationNumberStr.getBytes(encoding);

            System.arraycopy(val, 0, message, pos, val.length);
        }
    }

    /**
     * Removes blanks with StringUtil, splits the string into single characters, shuffles them
     * randomly, and joins them again. The result keeps the original characters in a new order.
     */
    private String getScrambled(String s) {
        s = StringUtil.removeBlanks(s);
        String[] scram = s.split("");
        List<String> letters = Arrays.asList(scram);
        Collections.shuffle(letters);

        StringBuilder sb = new StringBuilder(s.length());
        for (String c: letters) sb.append(c);

        // substring(0, 8) throws StringIndexOutOfBoundsException when fewer than eight characters
        // remain after trimming. The caller then fails for that message.
        String scrambled = sb.toString();
        
        // keep the first 8 characters
        scrambled = scrambled.trim().substring(0, 8);
        return scrambled;
    }

    /**
     * Placeholder for generating a unique entity value; always returns null
     * @return
     * @throws UnsupportedEncodingException
     */
    protected byte[] generateRandomEntityValue() throws UnsupportedEncodingException {
        // Returns null; no method shown here calls it.
        return null;
    }

    /**
     * Releases MQ and pumper resources before ending the JVM with status 0. start() calls it when
     * the target TPS drops to zero or below.
     */
    private void closeAndExit() {
        close();
        System.out.println("Message generator exiting");
        System.exit(0);
    }

    /**
     * The MQ service may be null when init() was skipped, so it is checked, and close errors are
     * ignored. Every non-null pumper is then closed.
     */
    protected void close() {

        if (_mqService != null) {
            try {
                _mqService.close();
            } catch (Exception e) {
            }
        }
        
        if (_pumpers != null) {
            for (MessagePumper p : _pumpers)
                if (p != null)
                    p.close();
        }
    }

    /**
     * On a signal, closes the MQ service it was given and exits with -1. If close throws
     * MQException, it only logs a warning and does not exit.
     */
    static class PumperSignalHandler implements SignalHandler {
        MessageService _mqService;

        PumperSignalHandler(MessageService mqService) {
            _mqService = mqService;
        }

        /* (non-Javadoc)
         * @see sun.misc.SignalHandler#handle(sun.misc.Signal)
         */
        public void handle(Signal signal){
            System.out.println("Received signal " + signal.getName() + " " + signal.getNumber());
            try {
                _mqService.close();
                System.exit(-1);
           } catch (MQException e) {
               log.warn("Error closing mq service " + e.getMessage());
           }
        }
    }

    /**
     * Runs as a JVM shutdown thread. It closes the MQ service and calls System.exit(1); if close
     * throws MQException, it only logs.
     */
    static class PumperShutdownHook extends Thread {
        MessageService _mqService;

        PumperShutdownHook(MessageService mqService) {
            _mqService = mqService;
        }

        @Override
        public void run() {
            System.out.println("Received VM shutdown request");
            try {
                _mqService.close();
                System.exit(1);
            } catch (MQException e) {
                log.warn("Error closing mq service " + e.getMessage());
            }
        }
    }

    // -------------------- Multi-thread support below ------------------------
    private int _pumperThreads = 4;
    /**
     * Messages per burst, copied to each pumper when it is created and on every pass of start().
     * It is at least a third of the target TPS and at least 1.
     */
    private int _burstSize;

    /**
     * Pumper threads
     */
    private List<MessagePumper> _pumpers = new ArrayList<MessagePumper>();

    /**
     * Create new pumper threads and start them
     * @throws MQException 
     * @throws ServiceException 
     * @throws IOException 
     */
    private void _createPumperThread(int index, boolean readFromStart) throws IOException, ServiceException, MQException {
        // Splits _messages into two halves: a front half in file order and a back half in reverse
        // order. For 10 messages, readFromStart takes indices 0 to 5 (six messages) and the other
        // half takes 9 down to 6 (four messages). For a single message the back half is empty.
        List<byte[]> messages = new ArrayList<byte[]>();
        int msgCount = _messages.size();

        // read messages from start of file or back from end of file depending on value of readFromStart
        if (readFromStart) {
            for (int i=0; i < ((msgCount/2)+1); i++)
                messages.add(_messages.get(i));
        } else {
            for (int i=msgCount-1; i > (msgCount/2); i--)
                messages.add(_messages.get(i));
        }

        // Each pumper owns its own list, but the byte arrays inside it are shared with _messages
        // and with other pumpers that hold the same half.
        MessagePumper p = new MessagePumper(_burstSize, index, messages);
        
        _pumpers.add(p);
        Thread t = new Thread(p);
        // Daemon threads do not keep the JVM alive on their own, so the process lifetime follows
        // start() and its exit calls.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stop and remove the given number of pumper threads
     */
    private void _removePumperThreads(int count) {
        // Removes from the end of the list, so the most recently added pumpers stop first. count
        // must not exceed the list size, or get(-1) throws.
        log.info("Removing " + count + " pumper threads.");
        for (int i=count; i > 0; i--) {
            MessagePumper p = _pumpers.get(_pumpers.size() - 1);
            // The pumper is only flagged and dropped from the list; its thread is not joined here.
            p._stop = true;  // causes to shutdown gracefully
            _pumpers.remove(p);
        }
    }

    /**
     * Loads the whole message file before any thread is created, since the pumpers are built from
     * halves of _messages.
     */
    private void _initPumperThreads() throws IOException, ServiceException, MQException {
        readMessageFile();
        
        // Defaults to 3 threads; the field's initial value of 4 is replaced here.
        _pumperThreads = (int) _propHelper.getNumericProperty("ags_internal_pumper_threads",  3);
        int targetTps = (int)_propHelper.getNumericProperty("ags_internal_pumper_target_tps", 0);
        // Default burst size is a third of the target TPS. With target 0, that default is 0 until
        // start() raises it to at least 1.
        _burstSize = (int)_propHelper.getNumericProperty("ags_internal_burst_size", targetTps / 3);
        
        boolean readFromStart = false;
        // Alternates halves: pumper 1 gets the front half, pumper 2 the back half, pumper 3 the
        // front again, and so on.
        for (int i=0; i < _pumperThreads; i++) {
            readFromStart = !readFromStart;
            _createPumperThread(i+1, readFromStart);
        }               
    }
    
    /**
     * Loop forever putting messages every now and then, pulling in new property file changes along
     * the way
     */
    public void start() throws Exception {
        
        // Control loop that never ends normally. Each pass measures throughput, rereads settings,
        // resizes the pumper pool, and either backs off or signals the pumpers to send. Any
        // exception, or a target at or below zero, leads to close() and a JVM exit.
        try {
            _initPumperThreads();
            boolean readFromStart = false;
    
            long startTime = System.currentTimeMillis();
            // A -Dtps system property fixes the target. While it is set, the property-driven
            // change branch below is skipped, though a property target at or below zero still
            // stops the generator.
            String cmdlineTargetTpsString = System.getProperty("tps");
            long cmdlineTargetTps = -1;
            long targetTps = 0;
            if (cmdlineTargetTpsString != null) {
                // A non-numeric tps value throws NumberFormatException, which the outer catch logs
                // before shutdown.
                cmdlineTargetTps = new Integer(cmdlineTargetTpsString).intValue();
                targetTps = cmdlineTargetTps;
            }
            long messageCountAtLastSpeedChange = 0;
            long previousMessageCount = 0;
            int numbersPerLine = 1000;
            long checkPropCount = 0;
            
            log.info("The data pumper has started (target TPS=" + targetTps + ")");
            
            while (true) {
                // setup some variables for monitoring pumper stats
                long elapsedMillis = System.currentTimeMillis() - startTime;
                // TPS is measured since the last target change. For example, 5000 messages in 2500
                // ms gives 2000 TPS. Zero elapsed time yields Long.MAX_VALUE, which forces a
                // back-off on the first pass.
                long currentTps = elapsedMillis > 0 ? (1000L * (_messageCount-messageCountAtLastSpeedChange) / elapsedMillis) : Long.MAX_VALUE;
                // refresh property values every 5th pass
                if ((checkPropCount++ % 5) == 0)
                	_propHelper.init();  // refresh property values
                
                // get property settings
                long newTargetTps = _propHelper.getNumericProperty("ags_internal_pumper_target_tps", targetTps);  // average number of messages per second
                // Reread on every pass, so editing the property resizes the pool below without a
                // restart.
                _pumperThreads = (int)_propHelper.getNumericProperty("ags_internal_pumper_threads",  3);
                
                // The burst size is never allowed below a third of the target. For example, target
                // 300 with the property set to 50 gives a burst of 100. A target below 3 gives 0,
                // which is then raised to 1.
                _burstSize = (int)_propHelper.getNumericProperty("ags_internal_burst_size", newTargetTps/3);
                if (_burstSize < (newTargetTps / 3))
                    _burstSize = (int)newTargetTps/3;
                if (_burstSize <= 0)
                    _burstSize = 1;

                // Settings are refreshed each pass and pushed to every pumper further down, so
                // property edits reach threads that are already running.
                _fixedAccountPercent = (int)_propHelper.getNumericProperty("ags_internal_pumper_fixed_account_percent", 10);
                String buildNumStr = _propHelper.getProperty("ags_internal_message_build_num");
                _buildNum = !StringUtil.isEmptyIgnoreSpace(buildNumStr) ? Integer.parseInt(buildNumStr) : null;
                if (_buildNum == null) {
                    Integer latestBuild = _metadataService.getLatestBuild();
                    if (latestBuild == null)
                        throw new ServiceException(" No build available : Need at least one set of deployed rule files");
                    _buildNum = latestBuild;
                }
                
                // If newTargetTps <= 0, stop MessageGenerator itself.
    			if (newTargetTps <= 0) {
                    // A target at or below zero ends the process through closeAndExit() rather
                    // than pausing the pumpers.
                    System.out.println("");
                    log.info("New target TPS=" + newTargetTps + ", message generator is stopping" + " (actual TPS=" + (currentTps == Long.MAX_VALUE ? 0 : currentTps) + ")");
    				closeAndExit();
    			}                
                
                // dynamically adjust the size of the pumper thread pool
                int curSize = _pumpers.size(); 
                // New pumpers continue the alternation with the loop's own readFromStart flag. It
                // starts false, so the first thread added here gets the front half. Their indexes
                // continue after the current size.
                if (_pumperThreads > curSize) {
                    int addCount = _pumperThreads - _pumpers.size();
                    System.out.println("Adding " + addCount + " pumper threads.");

                    for (int i=1; i <= addCount; i++) {
                        readFromStart = !readFromStart;
                        _createPumperThread(curSize + i, readFromStart);
                    }

                } else if (_pumperThreads < curSize) {
                    int removeCount = curSize - _pumperThreads;
                    _removePumperThreads(removeCount);
                }

                // use this to change target between one specific target to another
                if (newTargetTps != targetTps && cmdlineTargetTps < 0) {
                    // Resetting the baseline count and the start time makes currentTps measure
                    // only the new target period.
                    System.out.println("");
                    log.info("Changing target TPS from " + targetTps + " to " + newTargetTps + " (actual TPS=" + (currentTps == Long.MAX_VALUE ? 0 : currentTps) + ")");
                    targetTps = newTargetTps;
                    messageCountAtLastSpeedChange = _messageCount;
                    previousMessageCount = 0;
                    startTime = System.currentTimeMillis();
                }

                // if the current TPS is higher than the target TPS then back off
                if (currentTps >= targetTps) {
                    // Sleeps 0 to 9 ms without re-enabling pumpers; the loop then re-measures.
                    Thread.sleep(_random.nextInt(10));
                    continue;
                }

                // tell pumper threads to start pumping
                for (MessagePumper p : _pumpers) {
                    // Every pumper receives the same burst size, percentage and build number
                    // before _pumpMessages is raised.
                    p._burstSize = _burstSize;
                	p._pumpMessages = true;
                	p._fixedAccountPercent = _fixedAccountPercent;
                	p._buildNum = _buildNum;
                }
            
                // quick pause - real messages would have some think time
                Thread.sleep(7 + _random.nextInt(10));
                
                // print the current number of messages pumped
                long messages = _messageCount;
                // Prints a progress count after more than twice the target messages have been sent
                // since the last print, capped at 1500. For example, target 300 prints after each
                // 600 messages.
                int bound = targetTps * 2 < 1500 ? (int)(targetTps * 2) :1500;
                if ((messages - previousMessageCount) > bound) {
                    // numbersPerLine starts at 1000, so the first print opens a new line. After
                    // that, a new timestamped line begins once six counts have been printed.
                    if (numbersPerLine++ > 5) {
                        numbersPerLine = 0;
            
                        System.out.print("\n" + DATE_TIME.format(new Date()) + " (" + targetTps + ":" + currentTps + ") ");
                    }
                    System.out.print(_messageCount + " ");
                    previousMessageCount = messages;
                }
            }

        } catch (Exception e) {
            System.out.println("");
            log.error("Unexpected exception: " + e);
            e.printStackTrace();
            
        } finally {
            // Runs after the loop ends through an exception. The exit status is 0 unless closing
            // itself throws, which exits with -1.
            try {
                close();
                log.info("Message Generator shutting down");
                System.exit(0);
            } catch (Throwable e) {
                 log.warn("Error shutting down message generator " + e.getMessage());
                 System.exit(-1);
            }
       }
    }

    static {
    	// An unsupported encoding leaves the pads null. insertBuildNum then fails with a
    	// NullPointerException when it copies them.
    	try {
	    	BLANK_PAD_ASCII = "        ".getBytes();
	    	BLANK_PAD_EBCDIC = "        ".getBytes("Cp1047");
    	}
    	catch (Exception e) {}
    }
    /**
     * Launcher shell 
     * @param args 
     * @throws Throwable 
     */
    public static void main(String[] args) throws Throwable {
    	// Uses the single-pass file-to-queue mode; launchMessageGen is the only way into the
    	// multi-thread mode.
    	launchMessagePut(args);
    }

    public static void launchMessageGen(String[] args) throws Exception {
        // Both setup calls come before construction, which fetches the property helper and
        // metadata service from ServiceFactory.
        ServiceFactory.setAdminUseOnly();
        Controller.loadConfigProperties("messageGen");

        // Built without init(), so no MQ queue is opened here. start() then loads the messages and
        // runs the pumpers.
        MessageGenerator messageGen = new MessageGenerator(500, false);
        messageGen._generateRandomEntityValues = true;

        messageGen.start();
    }

    public static void launchMessagePut(String[] args) throws Throwable {
        int returnCode = 0;
        int messageCount = Integer.MAX_VALUE;
        MessageGenerator messageGen = null;

        // Check to see if the message count is supplied
        if (args != null && args.length == 1) {
            // Exactly one argument is read as the per-pass message limit. Any other argument count
            // keeps Integer.MAX_VALUE, which means the whole file.
            try {
                messageCount = Integer.parseInt(args[0]);
            } catch (Exception e) {
                returnCode = -1;
                System.out.println(" Error - please supply a positive integer value for message count: " + e.getMessage());
                System.exit(returnCode);
            }
        }
        try {
            ServiceFactory.setAdminUseOnly();
            Controller.loadConfigProperties("messagePut");
            
            // Unlike launchMessageGen, this constructor runs init(), so the queue is open before
            // putMessagesToQueue(int).
            messageGen = new MessageGenerator(500);
            // Has effect in updateEntityValues only when _generateRandomEntityValues is false,
            // which it is not by default.
            messageGen._generateIterationNumber = true;

            messageGen.putMessagesToQueue(messageCount);
            
        } catch (Throwable e) {
            log.error("Error writing messages ", e);
            returnCode = 1;
        } finally {
            // Runs even when putMessagesToQueue(int) fails. The status is 1 after an error and 0
            // otherwise.
            if (messageGen != null)
                messageGen.close();
            System.exit(returnCode);
        }        
    }
}
