package com.ralnoro.finserv.creditfraud.ose.util;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageServiceFactory;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionCounts;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;

import org.apache.log4j.Logger;

/**
 * MessageReader is a utility application used to browse messages from a queue and
 * optionally place them in a file for later use.
 *
 */
public class MessageReader extends MessagingUtil {
    private static final Logger log = Logger.getLogger(MessageReader.class);
    /**
     * constructs a MessageReader, intended to process command line args.
     *
     * @param argv input command line args
     * @return MessageReader constructed object
     */
    static public MessageReader create(String[] argv) {
        // Properties are loaded before the arguments are applied, so MaxMsg and SkipNum given on
        // the command line override the values from the properties.
        UtilArgs uag = parseArgs(argv);
        TransactionMetadataParams tmp = loadTMP();
        MessageReader u = MessageReader.create(uag, tmp);
        return  u;
    }

    /**
     * constructs a MessageReader from the parsed command line arguments.
     *
     * @param uag UtilArgs describing the command line input
     * @param tmp TransactionMetadataParams describes the structure of the transactions
     * @return MessageReader constructed object, or null if the arguments are not usable
     */
    public static MessageReader create(UtilArgs uag, TransactionMetadataParams tmp) {
        // Usage text is registered before the help and command checks, so that showUsage has
        // something to print on any early return.
        addUsage("Usage: msg " + argval("iotype") + argval("MaxMsg") + argval("SkipNum"));
        addUsageArg("iotype");
        addUsageArg("MaxMsg");
        addUsageArg("SkipNum");
        if (uag.hasOpt("help")) {
            showUsage(); return null;
        }
        if (! checkCommand(uag,"msg ")) {
            showUsage(); return null;
        }

        String arg1 = uag.getArg(1);
        String arg2 = uag.getArg(2);
        String arg3 = uag.getArg(3);

        int task = getBaseTaskId(arg1);
        if (! checkTaskId(task)) {
            showUsage(); return null;
        }
        String orgkey = null;
        // A task argument with a dot selects the org key after the first dot. Its presence
        // switches the connection from the task's input parameters to its output parameters for
        // that org.
        if (arg1.contains(".")) {
            String[] parts = arg1.split("\\.");
            orgkey = parts[1];
        }
        ConnectionParams cp = null;
        if (orgkey == null) {
            cp = loadInputParams(task);
        } else {
            cp = loadOutputParams(task, orgkey);
        }
        if (cp == null) {
            log.error("OseCodedException.UNABLE_TO_OBTAIN_CONN_PROPS" + arg1);
            return null;
        }

        // The reader keeps this same MessageReaderParams object, so the MessageMax and MessageSkip
        // updates made after construction still reach go.
        MessageReaderParams mrp = loadMessageReaderParams(task);
        MessageReader u = new MessageReader(task, cp, mrp, tmp);

        u.orgKey = orgkey;
        u.setOptions(uag);

        // The writer parameters are loaded only when an output file is wanted. go needs both this
        // flag and writerParams before it opens a TranFileWriter.
        if (u.msgParams.CreateOutputFile.get() == true) {
            log.info("    draining to file ");
            TranFileWriterParams twp = loadTDWP();
            u.writerParams = twp;
        }
        // Only all-digit arguments are taken as counts. Any other third or fourth argument leaves
        // the value from the properties in place.
        if (StringUtil.isDigit(arg2) == true) {
            int i = Integer.parseInt(arg2);
            mrp.MessageMax.set(i);
        }
        if (StringUtil.isDigit(arg3) == true) {
            int i = Integer.parseInt(arg3);
            mrp.MessageSkip.set(i);
        }

        return u;
    }
    /**
     * command line callable main which kicks off the launching of the application
     *
     * @param argv the input command line arguments {@see MessageReader#create(String[] argv)}
     */
    public static void main(String[] argv) {
        starting(MessageReader.class, argv);

        MessageReader u = MessageReader.create(argv);
        checkObjectExitOnError(u);

        try {
            // close is in finally, so it is reached after go returns and also when go throws and
            // exitNotOK returns.
            u.go();
        } catch (Exception e) {
            exitNotOK(e);
        } finally {
            u.close();
        }
        exitOK();
    }

    private OseMessageService msg = null;
    private final MessageReaderParams msgParams;
    /**
     * Per-field counts are kept only while tranCounts is non-null. clobber sets it to null, and
     * every use checks for that.
     */
    private TransactionCounts tranCounts = new TransactionCounts(fieldCounts);
    private long tranRecvCount = 0L;
    private long tranSkipCount = 0L;
    private long tranWritCount = 0L;
    private TranFileWriter tranWriter = null;
    private TranFileWriterParams writerParams;

    /**
     * constructs the Message Reader from the passed parameters
     *
     * @param t the task id (i.e. 59)
     * @param cp holding ConnectionParameters ( for message service)
     * @param mp MessageReaderParams holds parameters specific to working with the task
     * @param tmp TransactionMetadataParams describes the structure of incoming transactions
     */
    public MessageReader(int t, ConnectionParams cp, MessageReaderParams mp, //
            TransactionMetadataParams tmp) {
        super(t, cp, tmp);
        msgParams = mp;
        addParamSet(mp);
    }
    /**
     * clobber closes and resets all of the object's files for garbage collection
     */
    public void clobber() {
        // close runs first, while msg and tranWriter still hold the open resources it must
        // release.
        close();
        msg = null;
        tranWriter = null;
        this.tranCounts = null;
    }
    /**
     * close closes all of the open files and/or message connections (for garbage collection)
     */
    @Override
    public void close() {
        // Both fields stay null until go creates them, so close is a no-op on a reader that never
        // ran.
        if (msg != null) {
            msg.close();
        }
        if (tranWriter != null) {
            tranWriter.close();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Logger getLog() {
        return log;
    }
    /**
     * Reads messages from the queue, optionally tracing and counting them and
     * writing them to a file, then logs the totals.
     * @throws Exception can occur if the message service cannot be used
     */
    public void go() throws Exception {
        metaParams.logParamsAsList(getLog());
        msgParams.logParamsAsList(log);
        if (msgParams.CreateOutputFile.get() == true && writerParams != null) {
            writerParams.logParamsAsList(getLog());
            tranWriter = new TranFileWriter(writerParams);
            tranWriter.setTraceInstance( traceInstance.get());
        }
        // The cast requires an MQ connection. Any other ConnectionParams type fails here with a
        // ClassCastException.
        MqParams mqp = (MqParams) this._params;
        UtilHelper.prepareConnectionParams(mqp, null, false, false);
        mqp.logParamsAsList(getLog());
        // BrowseQueue defaults to true, so the queue is browsed unless the properties turn it off.
        if (msgParams.BrowseQueue.get() == true) {
            mqp._isBrowse.set( true);
            mqp.setFireAndForget();
        } else {
            mqp._isBrowse.set(false);
        }
        // These trace flags must be set before the message service is created, so its
        // initialisation and open/close steps are traced.
        SystemContext.TraceInit.set(true);
        SystemContext.TraceMsgOpenClose.set(true);
        SystemContext.TraceLifecycle.set(true);

        msg = OseMessageServiceFactory.getTypedMessageSevice(new OseErrorContext(), this._params);

        int max = msgParams.MessageMax.get();
        int skip = msgParams.MessageSkip.get();
        // Tracing each message is also switched on by the trace-instance option, even when
        // ShowTransactions is false.
        boolean showit = msgParams.ShowTransactions.get() || traceInstance.get();
        TransactionMetadata meta = TestDataFactory.getMetadata(getErrorContext(), metaParams, ByteUtils.LATIN1_CHARSET);
        // Missing metadata is only logged. Messages are still received, traced raw and written to
        // the file.
        if (meta == null && showit == true) {
            log.error("no metadata is available ");
        }
        // MessageMax of 0 means no limit. Skipped messages count toward the limit.
        while(max == 0 || tranRecvCount < max) {
            OseMessage m = null;
            try {
                // An empty queue ends the loop normally: m stays null and the break below runs.
                // Any other MQ reason code ends go with the exception.
                m = msg.receiveRequest();
            } catch (MQException e) {
                if (e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE) {
                    log.info(" . . . . . . no more messages ");
                } else {
                    throw e;
                }
            }
            if (m == null) {
                break;
            }
            tranRecvCount++;
            // tranRecvCount is already 1 for the first message, so messages numbered below SkipNum
            // are skipped. For example, SkipNum 3 with MaxMsg 10 skips messages 1 and 2 and
            // handles 3 through 10. SkipNum 1 skips nothing.
            if (skip > 0 && tranRecvCount < skip) {
                tranSkipCount++;
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(tranRecvCount);
            sb.append(":");

            boolean isShown = false;

            if (meta != null) {
                TransactionParser tp = null;
                // A parse failure is logged under the message number and does not stop the loop.
                // If the parser cannot be built, tp stays null and the message is traced raw
                // below.
                try {
                    tp = new TransactionParser(getErrorContext(), meta, m.getBytes(), TransactionParser.getEncoding(m.getBytes()));
                } catch (OseCodedException e) {
                    LogHelper.logMessage(getLog(), sb.toString(), e);
                }
                if (tp != null) {
                    try {
                        // Segments are still traced and counted after a failed parseSegments,
                        // using whatever the parser holds.
                        tp.parseSegments();
                    } catch (OseCodedException e) {
                        LogHelper.logMessage(getLog(), sb.toString(), e);
                    }
                    if (showit == true) {
                        TraceHelper.traceSegments(log, tp, sb.toString());
                    }
                    if (tranCounts != null) {
                        tranCounts.updateCounts(tp, tranRecvCount);
                    }
                    isShown = true;
                }
            }
            if (isShown == false && showit == true) {
                TraceHelper.traceMessage(getLog(), m, sb.toString());
            }
            // Raw bytes are written whether or not parsing succeeded. Without a writer, "handled"
            // in the summary stays 0.
            if (tranWriter != null) {
                tranWritCount++;
                tranWriter.write( m.getBytes());
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(StringHelper.toStringNameVal("read ", tranRecvCount));
        sb.append(" ,");
        sb.append(StringHelper.toStringNameVal("skipped ", tranSkipCount));
        sb.append(" ,");
        sb.append(StringHelper.toStringNameVal("handled ", tranWritCount));
        getLog().info(sb.toString());
        logCounts();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void logCounts() {
        if (tranCounts != null) {
            tranCounts.logCounts(log);
        }
        if (tranWriter != null) {
            tranWriter.logCounts();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setOptions(UtilArgs uag) {
        super.setOptions(uag);
    }
}
