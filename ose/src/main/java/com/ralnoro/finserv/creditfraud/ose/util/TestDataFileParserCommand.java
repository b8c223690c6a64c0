/*
 * Runs a command-line pass that reads each transaction from a test data file and logs it with a
 * running count, followed by the parser's totals. main builds the command through create(argv),
 * which gathers the parsed arguments, the data-file and writer parameter sets and the transaction
 * metadata. It then runs go and closes the command in a finally block, whether go finished or
 * threw. go must run before getData returns a parser, because the parser is built inside go.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class TestDataFileParserCommand extends TransactionMetadataCommand {
    private static final Logger log = Logger.getLogger(TestDataFileParserCommand.class);
    
 
    /**
     * Collects the command-line options and the three parameter sets, then hands them to the
     * four-argument create, which does the actual construction.
     */
    public static TestDataFileParserCommand create(String[] argv) {
      UtilArgs uag = parseArgs(argv);
      TestDataFileParams tdp = UtilHelper.getTDP();
      TranFileWriterParams twp =  UtilHelper.getTDWP();
      TransactionMetadataParams tmp = loadTMP();
      TestDataFileParserCommand f = create(uag, tmp, tdp, twp);
      return f;
    }
    
    /**
     * Registers the usage line and the DataFile, MaxMsg and SkipNum arguments before building the
     * command, then applies the parsed options to the new instance.
     */
    public static TestDataFileParserCommand create(UtilArgs uag, TransactionMetadataParams tmp, TestDataFileParams tdp, TranFileWriterParams twp) {
        addUsage("Usage: deck "+ argval("DataFile")+argval("MaxMsg")+argval("SkipNum"));
        addUsageArg("DataFile");
        addUsageArg("MaxMsg");
        addUsageArg("SkipNum");
        TestDataFileParserCommand c = new TestDataFileParserCommand(tmp, tdp, twp);
        c.setOptions(uag);
        return c;
    }
    
    /**
     * An exception from go is reported through exitNotOK. close still runs in the finally block
     * before exitOK is reached.
     */
    public static void main(String[] argv) {
        starting(TestDataFileParserCommand.class, argv);
        TestDataFileParserCommand u = create(argv);
        checkObjectExitOnError(u);
        try {
            u.go();
        } catch (Exception e) {
            exitNotOK(e);
        } finally {
            u.close();
        }
        exitOK();
    }
    private TestDataFileParams dataParams = null;
    private TestDataFileParser tdf = null;
    private TranFileWriterParams twp = null;
    /**
     * Starts true, so go logs every transaction it reads.
     */
    private AtomicBoolean ShowTransactions = new AtomicBoolean(true);
    public TestDataFileParserCommand(
            TransactionMetadataParams tmp, 
            TestDataFileParams trp,
            TranFileWriterParams twp) {
        super(tmp);
        this.dataParams = trp;
        this.twp = twp;
        // Both parameter sets are registered with the base command, in addition to being kept in
        // fields for go.
        addParamSet(twp);
        addParamSet(trp);
    }

    /**
     * Returns null until go has created the parser.
     */
    public synchronized TranFileReader getData() {
        return tdf;
    }

    @Override
    public Logger getLog() {
        return log;
    }

    @Override
    public void go() throws Exception {
        super.go();
        dataParams.logParamsAsList(getLog());
        tdf = new TestDataFileParser(
                dataParams, 
                twp, 
                getMetadata());
        // Without metadata the parser cannot decode records, so go returns without reading any
        // transactions or logging counts.
        if (tdf.getMetadata() == null) {
            return;
        }
        int tranCount = 0;
        boolean done = false;
        while (!done) {
            // The count is incremented before the read, so the first transaction is logged as 1. A
            // final null read still increments it but is not logged.
            tranCount++;
            TransactionParser tp = tdf.getTransaction();
            // A null transaction marks the end of the data and is the only exit from the loop.
            if (tp == null) break;
            if (ShowTransactions.get()) {
                info(tranCount+" "+tp.toString());
            }
        }
        if (tdf != null) tdf.logCounts();
    }
}
