/*
 * Reads transactions from a data file and hands each one, in file order, to a transaction
 * processor. main builds the command through the two create methods, which choose the reader
 * parameters, check the arguments, load properties and apply command-line options; it then runs
 * go() and always calls close(). go() depends on open(), which verifies the reader parameters,
 * builds and starts either a system processor or a wrapper processor, gets transaction metadata
 * from it, and builds the file reader around that metadata. The processor and reader fields are
 * shared state: open() sets them and close() logs their counts and releases them.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.process.OseControllerContext;
import com.ralnoro.finserv.creditfraud.ose.startup.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ose.startup.StartupException;
import com.ralnoro.finserv.creditfraud.ose.startup.TransactionProcessorSystem;
import com.ralnoro.finserv.creditfraud.ose.startup.TransactionProcessorWrapper;
import com.ralnoro.finserv.creditfraud.ose.startup.TransactionProcessorWrapperBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Command to process the contents of the given transaction data file.
 */
public class TransactionProcessorCommand extends AbstractCommand {
    private static final Logger log = Logger.getLogger(TransactionProcessorCommand.class);

    public static TransactionProcessorCommand create(String[] argv) {
        UtilArgs utilArgs = parseArgs(argv);
        TranFileReaderParams params = null;
        // The tdp option also sets useTPD, and in that case open() casts the reader parameters to
        // TestDataFileParams, so the parameters chosen here must be of that type.
        if (utilArgs.hasOptPlus("tdp")) {
            params = UtilHelper.getTDP();
        } else {
            params = UtilHelper.getTRP();
        }
        TransactionProcessorCommand command = create(utilArgs, params);
        return command;
    }

    /**
     * Handles the logic for the common starting chores of executing a command -
     * checks the command and then creates the command only if all the
     * arguments could be parsed.
     */
    public static TransactionProcessorCommand create(UtilArgs uag, TranFileReaderParams tdp) {
        // The usage text is registered before the help and command checks so that showUsage() has
        // something to print.
        addUsage("Usage: proc " + argval("DataFile") + argval("MaxMsg") + argval("SkipNum"));
        addUsageArg("DataFile");
        addUsageArg("MaxMsg");
        addUsageArg("SkipNum");
        if (uag.hasOpt("help")) {
            showUsage();
            return null;
        }
        if (!checkCommand(uag, "proc ")) {
            showUsage();
            return null;
        }
        String arg1 = uag.getArg(1);
        String arg2 = uag.getArg(2);
        String arg3 = uag.getArg(3);
        // a numeric first argument means the data file was omitted
        if (StringUtil.isDigit(arg1)) {
            // For example, "proc 500 10" gives arg1 "500", which is all digits, so MaxMsg becomes
            // 500, SkipNum becomes 10 and the data file stays null.
            arg3 = arg2;
            arg2 = arg1;
            arg1 = null;
        }
        setTranFileReaderOptions(tdp, arg1, arg2, arg3, uag);
        PropertyHelper ph = null;
        try {
            ph = UtilHelper.getPH();
        } catch (OseCodedException e) {
            log.error("proc ", e);
            return null;
        }
        TransactionProcessorCommand command = new TransactionProcessorCommand(ph, tdp);
        // Options must be set before go(), because open() reads the flags to choose the processor,
        // the reader and which metadata to log.
        command.setOptions(uag);
        return command;
    }

    public static void main(String[] argv) {
        starting(TransactionProcessorCommand.class, argv);
        TraceHelper.traceHeading(log, "INTERPRETING COMMAND LINE  . . . ");
        TransactionProcessorCommand command = create(argv);
        TraceHelper.traceHeading(log, "INTERPRETATION COMPLETE ");
        checkObjectExitOnError(command);
        try {
            // If go() throws, exitNotOK handles it, and the finally block still shuts down the
            // processor and the reader.
            command.go();
        } catch (Exception e) {
            exitNotOK(e);
        } finally {
            command.close();
        }
        exitOK();
    }

    /**
     * These two fields are null until open() creates them, and close() sets them back to null.
     */
    private TransactionProcessorWrapperBase processor = null;
    private TranFileReader tdf = null;
    private final PropertyHelper propHelper;
    private final TranFileReaderParams readerParams;

    /**
     * Every flag starts false, and setOptions turns it on from the matching command-line option.
     */
    private final AtomicBoolean useTPD = new AtomicBoolean(false);
    private final AtomicBoolean useOseSystem = new AtomicBoolean(false);
    private final AtomicBoolean showAll = new AtomicBoolean(false);
    private final AtomicBoolean showOrgs = new AtomicBoolean(false);
    private final AtomicBoolean showSegs = new AtomicBoolean(false);
    private final AtomicBoolean showSors = new AtomicBoolean(false);

    /**
     * Both the reader parameters and every property parameter set are registered with the base
     * command.
     */
    public TransactionProcessorCommand(PropertyHelper ph, TranFileReaderParams tparams) {
        super();
        propHelper = ph;
        readerParams = tparams;
        addParamSet(tparams);
        addParamSets(ph.getAllParamSets());
    }

    @Override
    public void close() {
        // The null checks let close() run even when open() failed early, and the nulling makes a
        // second call do nothing.
        if (processor != null) {
            processor.logResults();
            processor.shutdown();
            processor = null;
        }
        if (tdf != null) {
            tdf.logCounts();
            tdf.close();
            tdf = null;
        }
    }

    @Override
    public Logger getLog() {
        return log;
    }

    /**
     * Reads each transaction from the data file and passes it to the
     * processor.
     */
    public void go() throws OseCodedException {
        boolean openedOk = open();
        if (!openedOk) {
            // A failed open is only logged; go() returns normally, so main still goes on to
            // exitOK.
            log.error(new OseCodedException("7001"));
            return;
        }
        TransactionParser transaction = null;
        TraceHelper.traceHeading(log, "STARTING TRANSACTION PROCESSING  . . . ");
        // The loop ends only when the reader returns null; an exception from process() stops the
        // run and reaches main.
        while (true) {
            transaction = tdf.getTransaction();
            if (transaction == null) {
                TraceHelper.traceHeading(log, "PROCESSING COMPLETE ");
                return;
            }
            processor.process(transaction);
        }
    }

    private boolean open() throws OseCodedException {
        readerParams.logParamsAsList(getLog());
        // Any StartupException returned here counts as failure; it is not logged in this method.
        StartupException e = verifyDeckProperties(getLog(), readerParams, false);
        if (e != null) {
            return false;
        }
        String msg = "";
        if (useOseSystem.get()) {
            msg = TransactionProcessorSystem.class.getSimpleName();
            LogHelper.logMessageDoing(log, "    creating ", msg);
            processor = new TransactionProcessorSystem(propHelper);
        } else {
            msg = TransactionProcessorWrapper.class.getSimpleName();
            LogHelper.logMessageDoing(log, "    creating ", msg);
            processor = new TransactionProcessorWrapper(propHelper);
        }
        // The trace setting is copied to the processor before start() so that startup is traced
        // the same way.
        processor.traceInstance.set(traceInstance.get());
        boolean startedOK = processor.start();

        // The processor field is already set at this point, so close() still shuts it down after a
        // failed start.
        if (!startedOK) {
            return false;
        }
        LogHelper.logMessageOkDone(log, "    creating ", msg);
        msg = "metadata from " + OseControllerContext.class.getSimpleName();
        LogHelper.logMessageDoing(log, "   obtaining ", msg);
        TransactionMetadata meta = processor.getTransactionMetadata();
        if (meta == null) {
            return false;
        }

        // The all option logs the full metadata and overrides the separate sors, orgs and segs
        // choices.
        if (showAll.get()) {
            meta.logMetadata(log, getClass().getSimpleName(), false);
        } else {
            if (showSors.get()) {
                meta.logSorOrgMetadata(log, getClass().getSimpleName(), false);
            }
            if (showOrgs.get()) {
                meta.logOrgMetadata(log, getClass().getSimpleName(), false);
            }
            if (showSegs.get()) {
                meta.logSegmentMetadata(log, getClass().getSimpleName(), false);
            }
        }
        LogHelper.logMessageOkDone(log, "   obtaining ", msg);

        if (useTPD.get()) {
            msg = TestDataFileParser.class.getSimpleName();
            LogHelper.logMessageDoing(log, "    creating ", msg);
            // This cast holds only when the tdp parameters were chosen in create(argv).
            tdf = new TestDataFileParser((TestDataFileParams) readerParams, null, meta);
        } else {
            msg = TranFileReader.class.getSimpleName();
            LogHelper.logMessageDoing(log, "    creating ", msg);
            tdf = new TranFileReader(readerParams, meta);
        }
        LogHelper.logMessageOkDone(log, "    creating ", msg);
        // startedOK must be true here, because a false value returned earlier.
        return startedOK;
    }

    @Override
    public void setOptions(UtilArgs uag) {
        // Each option name is tied to the flag that open() checks.
        super.setOptions(uag);
        setOpt(uag, "tdp", "", useTPD);
        setOpt(uag, "sys", "", useOseSystem);
        setOpt(uag, "orgs", "", showOrgs);
        setOpt(uag, "segs", "", showSegs);
        setOpt(uag, "sors", "", showSors);
        setOpt(uag, "all", "", showAll);
    }
}
