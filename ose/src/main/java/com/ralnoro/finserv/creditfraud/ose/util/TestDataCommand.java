/*
 * Builds and runs a command-line tool that reads a test transaction data file and walks through
 * every transaction in it. The static create methods load the parameter sets, read the positional
 * arguments into TestDataFileParams and return a configured command, or null when usage is shown.
 * A TestDataFactory is created lazily the first time getMetadata() is called. go() then pulls
 * transactions from that factory until none remain and logs the reader's counts.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * This class supports the command line interface, but can also be instantiated and passed arguments
 * <br/>
 *         Just instantiate it with a reference to the segment compositions, and then call well known methods
 */
public class TestDataCommand extends TransactionMetadataCommand {
	private static final Logger log = Logger.getLogger(TestDataCommand.class);

	/**
	 * Loads the data-file, writer, database and metadata parameter sets before parsing arguments.
	 * A failure loading the database parameters only prints a stack trace, so the metadata
	 * parameters are then built with a null DbParams.
	 */
	public static TestDataCommand create(String[] argv) {
		UtilArgs uag = parseArgs(argv);
		TranFileWriterParams twp = loadTDWP();
		TestDataFileParams tdp = loadTDP();
		DbParams db = null;
		try {
			db = loadDbParams();
		} catch (OseCodedException e) {
			e.printStackTrace();
		}
		TransactionMetadataParams tmp = loadTMP( db );
		TestDataCommand f = create(uag,tmp,tdp,twp);
		return f;
	}


	/**
	 * Returns null when help is requested or the command check fails, after printing the usage
	 * text registered just above.
	 */
	public static TestDataCommand create(UtilArgs uag,TransactionMetadataParams tmp,TestDataFileParams tdp,TranFileWriterParams twp) {
		addUsage("Usage: decktran " + argval("DataFile") + argval("MaxMsg") + argval("SkipNum") + argval("MaxAchBatches") + argval("splitsize"));
		addUsageArg("DataFile") ;
		addUsageArg("MaxMsg") ;
		addUsageArg("SkipNum") ;
		addUsageArg("MaxAchBatches") ;
		addUsageArg("splitsize") ;
		if (uag.hasOpt("help")) {
			showUsage() ;
			return null ;
		}
		if (!checkCommand(uag, "decktran ")) {
			showUsage() ;
			return null ;
		}
		String arg1 = uag.getArg(1) ;
		String arg2 = uag.getArg(2) ;
		String arg3 = uag.getArg(3) ;
		String arg4 = uag.getArg(4) ;
		String arg5 = uag.getArg(5) ;
		// If the first argument is all digits, the data file was left out and the numbers start at
		// position one, so each value moves one slot right. For example, "decktran 100 5" gives
		// arg1 = null, MaxMsg = "100" and SkipNum = "5". The original fifth argument is dropped.
		if (StringUtil.isDigit(arg1)) {
			arg5 = arg4;
			arg4 = arg3;
			arg3 = arg2;
			arg2 = arg1;
			arg1 = null;
		}
		// Only arg1 to arg3 (data file, MaxMsg, SkipNum) go to the shared reader options. The last
		// two are applied here, and only when they are all digits.
		setFileReaderOptions(tdp,arg1,arg2,arg3,uag);

		if (StringUtil.isDigit(arg4)) {
			int i = Integer.parseInt(arg4);
			tdp.MaxAchBatches.set(i);
		}
		if (StringUtil.isDigit(arg5)) {
			int i = Integer.parseInt(arg5);
			tdp.SplitNum.set(i);
		}

		TestDataCommand c = new TestDataCommand(tmp,tdp,twp);
		c.setOptions(uag) ;

		return c;
	}

	public static void main(String argv[]) {
		
		starting(TestDataCommand.class, argv);
		
		TestDataCommand u = create(argv);
		checkObjectExitOnError(u);
		
		try {
			// close() runs in finally, so the command is closed even when go() fails and exitNotOK
			// is called.
			u.go() ;
		} catch (Exception e) {
			exitNotOK(e) ;
		} finally {
			u.close();
		}

		exitOK() ;
	}
	

	private TestDataFileParams dataParams = null;
	/**
	 * Stays null until getMetadata() builds it, so getData() and go() depend on that call having
	 * happened first.
	 */
	private TestDataFactory tdf = null;
	private TranFileWriterParams writerParams = null;
	/**
	 * Set from the ShowTransactions command-line option in setOptions. When true, go() logs each
	 * transaction with its running number.
	 */
	private AtomicBoolean ShowTransactions = new AtomicBoolean(false);

	public TestDataCommand(TransactionMetadataParams tmp, TestDataFileParams tdp, TranFileWriterParams twp) {
		super( tmp );
		dataParams = tdp;
		writerParams = twp;
		// The data-file parameters are registered even when null, while the writer set is
		// registered only when present.
		addParamSet(tdp);
		if (twp != null) {
			addParamSet(twp);
		}
		if (tdp != null)
			tdp.logParamsAsList(getLog());
		if (twp != null)
			twp.logParamsAsList(getLog());
	}

	/**
	 * The cast holds because the factory builds a TestDataFileParser whenever its reader params
	 * are a TestDataFileParams, which dataParams always is.
	 */
	public synchronized TestDataFileParser getData() {
		return (TestDataFileParser) tdf.getData();
	}

	@Override
	public Logger getLog() {
		return log;
	}

	@Override
	public TransactionMetadata getMetadata() {
		// The factory is created only once. Building it resolves the metadata and opens the
		// reader, and later calls reuse that instance.
		if (tdf == null) {
			if (dataParams != null)
				dataParams.logParamsAsList(getLog());
			if (writerParams != null)
				writerParams.logParamsAsList(getLog());
			tdf = new TestDataFactory(getErrorContext(),getTMP(),dataParams,writerParams);
			tdf.setTraceInstance( isTraceInstance() );
		}
		return tdf.getMetadata();
	}

	@Override
	public void go() throws Exception {
		super.go();
		if (dataParams != null)
			dataParams.logParamsAsList(getLog());
		if (writerParams != null)
			writerParams.logParamsAsList(getLog());
		// nothing to read unless getMetadata() has set up the factory
		if (tdf == null) {
			return;
		}
		if (tdf.getMetadata() == null) {
			return ;
		}
		
		// The count is incremented before each read, so the first transaction is logged as 1. The
		// loop ends when the factory returns null, either at end of data or for a transaction with
		// no segments.
		int tranCount=0;
		boolean done=false;
		while (!done) {
			tranCount++;
			TransactionParser tp = tdf.getTransaction();
			if (tp == null) break ;
			if (ShowTransactions.get())
				info(tranCount + " "+tp.toString());
		}
		if (tdf.getData() != null) 
			tdf.getData().logCounts();
	}
	@Override
	public void setOptions(UtilArgs uag) {
		super.setOptions(uag);

		setOpt(uag,"","ShowTransactions",ShowTransactions);
	}
}
