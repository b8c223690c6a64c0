/*
 * A command-line "deck" utility that reads transactions one at a time from a data file and logs
 * the reader's counts at the end. main builds the command through create, which registers usage
 * text, checks the command word, shifts the positional arguments when needed and applies them to
 * the reader parameters. go builds a TranFileReader from those parameters and from the metadata
 * that getMetadata supplies lazily. It then pulls transactions until getTransaction returns null
 * and calls logCounts. Because close sits in a finally block, it runs after go whether or not go
 * throws.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

// transaction deck
public class TranFileReaderCommand extends TransactionMetadataCommand {
    private final static Logger log = Logger.getLogger(TranFileReaderCommand.class);

    /**
     * Combines the parsed arguments, the reader parameters from UtilHelper and the loaded metadata
     * parameters, and returns null when help is requested or the command word does not match.
     */
    public static TranFileReaderCommand create(String argv[]){
        UtilArgs uag = parseArgs(argv);
        TranFileReaderParams tdp = UtilHelper.getTRP();
        TransactionMetadataParams tmp = loadTMP();
        TranFileReaderCommand f = create(uag, tmp, tdp);
        return f;
    }

    @Override
    public TransactionMetadata getMetadata() {
        // The TestDataFactory is built on the first call only and reused afterwards, so the
        // parameters are logged just once.
        if (tdf== null){
            if (dataParams != null){
                dataParams.logParamsAsList(getLog());
            }
            tdf = new TestDataFactory(getErrorContext(), getTMP(), dataParams, null);
            tdf.setTraceInstance(isTraceInstance());
        }
        return tdf.getMetadata();
    }

    public static void main(String argv[]) {
        starting(TranFileReaderCommand.class, argv);
        TranFileReaderCommand u = create(argv);
        // create returns null on help or a mismatched command word, and that null reaches this
        // check.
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

    private TranFileReaderParams dataParams = null;
    
    private TranFileReader tfr = null;
    private TestDataFactory tdf = null;
    private AtomicBoolean ShowTransactions = new AtomicBoolean(false);
    
    public TranFileReaderCommand(TransactionMetadataParams tmp, TranFileReaderParams trp) {
        super(tmp);
        this.dataParams = trp;
        addParamSet(trp);
    }
    
    public synchronized TranFileReader getData(){
        return tfr;
    }

    @Override
    public Logger getLog() {
        return log;
    }

    @Override
    public void go() throws Exception {
        super.go();

        this.dataParams.logParamsAsList(getLog());
        tfr = new TranFileReader(dataParams, this.getMetadata());
        // Without metadata there is nothing to parse, so the loop and the count logging are
        // skipped.
        if (tfr.getMetadata() == null){ return;}

        int tranCount = 0;
        boolean done = false;
        
        // The loop ends only through the break, once the reader has no more transactions.
        while(!done){ 
            tranCount++;
            TransactionParser tp = tfr.getTransaction();
            if (tp == null){ break; }
        }

        if (tfr != null){ tfr.logCounts(); }
    }

    @Override
    public void setOptions(UtilArgs uag) {
        super.setOptions(uag);
    }

    public static TranFileReaderCommand create(UtilArgs uag, TransactionMetadataParams tmp, TranFileReaderParams tdp) {
        addUsage("Usage: deck "+argval("DataFile")+argval("MaxMsg")+argval("SkipNum"));
        addUsageArg("DataFile");
        addUsageArg("MaxMsg");
        addUsageArg("SkipNum");
        if (uag.hasOpt("help")){ showUsage(); return null; }
        if (!checkCommand(uag, "deck ")){ showUsage(); return null; }

        String arg1 = uag.getArg(1);
        String arg2 = uag.getArg(2);
        String arg3 = uag.getArg(3);
        
        // For example, with "deck 100 5" arg1 is the digit string "100", so the arguments shift to
        // DataFile null, MaxMsg "100" and SkipNum "5".
        if (StringUtil.isDigit(arg1)){
            // no data file given, shift the numeric arguments
            arg3 = arg2;
            arg2 = arg1;
            arg1 = null;
        } 
        setTranFileReaderOptions(tdp, arg1, arg2, arg3, uag);

        TranFileReaderCommand c = new TranFileReaderCommand(tmp, tdp);
        c.setOptions(uag);
        return c;
    }

}
