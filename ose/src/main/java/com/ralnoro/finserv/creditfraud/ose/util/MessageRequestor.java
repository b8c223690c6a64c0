/*
 * Command-line "pump" tool that sends messages through RequestorThread workers. create registers
 * usage text, checks the command and task type, and loads connection, requestor and upgrader
 * params. It then reads the positional arguments, shifting the optional numeric ones out when
 * absent. main runs create, go, waitUntilDone and close, and exits with a status. go marks the
 * executor as a requestor, prepares and logs params, and starts the threads. It fails if the
 * context is dead after a one-second pause. setOptions turns the r0, r1, r3 and r4 options into
 * response-mode flags and respType.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MemoryQueueConnectionManager;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.startup.OseListenerExecutor;

import org.apache.log4j.Logger;

public class MessageRequestor extends MessagingProcess {
    private static final Logger log = Logger.getLogger(MessageRequestor.class);

    /**
     * Returns null after showing usage on "help", a wrong command or an invalid task id, and
     * returns null silently when no connection params load for the task.
     */
    public static MessageRequestor create(UtilArgs uag, TransactionMetadataParams tmp, TestDataFileParams tdp) {
        addUsage("Usage: pump " + argval("iotype") + argval("NumThreads") + argval("ThreadTargetTPS") + argval("DataFile") + argval("MaxMsg")
                + argval("SkipNum"));
        addUsage("       pump " + argval("iotype") + argval("NumThreads") + argval("ThreadTargetTPS"));
        addUsage("       pump " + argval("iotype") + argval("DataFile") + argval("MaxMsg") + argval("SkipNum"));
        addUsageArg("iotype");
        addUsageArg("NumThreads");
        addUsageArg("ThreadTargetTPS");
        addUsageArg("DataFile");
        addUsageArg("MaxMsg");
        addUsageArg("SkipNum");
        addUsageOpt("r0");
        addUsageOpt("r1");
        addUsageOpt("r3");

        if (uag.hasOpt("help")) {
            showUsage();
            return null;
        }

        if (!checkCommand(uag, "pump ")) {
            showUsage();
            return null;
        }

        String arg1 = uag.getArg(1);
        String arg2 = uag.getArg(2);
        String arg3 = uag.getArg(3);
        String arg4 = uag.getArg(4);
        String arg5 = uag.getArg(5);
        String arg6 = uag.getArg(6);

        // The task id is derived from the first argument, which may also carry ".orgKey".
        int task = ProcessorContext.getTaskId(arg1);
        if (!checkTaskId(task)) {
            showUsage();
            return null;
        }

        ConnectionParams cp = loadInputParams(task);
        if (cp == null) {
            return null;
        }

        MessagingRequestorParams mrp = loadMsgReqParams(task);
        TranFileUpgraderParams	tup = loadTUP();
        MessageRequestor u = new MessageRequestor(task, cp, mrp, tdp, tmp, tup);

        // Options are applied before the positional arguments, so NumThreads and ThreadTargetTPS
        // given as arguments override values set by options.
        u.setOptions(uag);

        // an "iotype.orgKey" argument carries the organisation key after the dot
        if (arg1.contains(".")) {
            // Only the piece after the first dot is kept; "a.b.c" yields orgKey "b".
            String parts[] = arg1.split("\\.");
            u.orgKey = parts[1];
        }

        // optional numeric arguments; when absent the remaining ones shift left
        if (!StringUtil.isDigit(arg2)) {
            arg6 = arg5;
            arg5 = arg4;
            arg4 = arg3;
            arg3 = arg2;
            arg2 = null;
        } else {
            if (StringUtil.isDigit(arg2)) {
                int mthread = Integer.parseInt(arg2);
                mrp.NumThreads.set(mthread);
            }
        }
        if (!StringUtil.isDigit(arg3)) {
            arg6 = arg5;
            arg5 = arg4;
            arg4 = arg3;
            arg3 = null;
        } else {
            if (StringUtil.isDigit(arg3)) {
                int targtps = Integer.parseInt(arg3);
                mrp.ThreadTargetTPS.set(targtps);
            }
        }
        // After shifting, arg4 to arg6 hold DataFile, MaxMsg and SkipNum.
        setFileReaderOptions(tdp, arg4, arg5, arg6, uag);
        return u;
    }

    public static MessageRequestor create(String[] argv) {
        UtilArgs uag = parseArgs(argv);
        TestDataFileParams tdp = loadTDP();
        TransactionMetadataParams tmp = loadTMP();
        MessageRequestor f = create(uag, tmp, tdp);
        return f;
    }

    /**
     * If go throws, the tool closes and exits not OK; otherwise it blocks in waitUntilDone, then
     * closes and exits OK.
     */
    public static void main(String[] argv) {
        starting(MessageRequestor.class, argv);

        MessageRequestor u = create(argv);
        checkObjectExitOnError(u);
        try {
            u.go();

        } catch (Exception e) {
            u.close();
            exitNotOK(e);
        }
        u.waitUntilDone();
        u.close();
        exitOK();

    }


	protected MemoryQueueConnectionManager 	memQueueConnections =null;
	protected 	final MessagingRequestorParams 	_msgParams;
	
	public MessageRequestor(int t, ConnectionParams cp, MessagingRequestorParams mp, TestDataFileParams tdp, TransactionMetadataParams tmp) {
		super(t, cp, tmp,tdp, null);
		_msgParams=mp;
		addParamSet(mp);
	}
	/**
	 * Null when built with the five-argument constructor; go and the six-argument constructor
	 * check for that.
	 */
	protected	 TranFileUpgraderParams			_upgParams;

    public MessageRequestor(int t, ConnectionParams cp, MessagingRequestorParams mp, TestDataFileParams tdp, TransactionMetadataParams tmp, TranFileUpgraderParams tup) {
        this(t, cp, mp, tdp, tmp);
        _upgParams = tup;
        if (tup!=null){
        	addParamSet(tup);
        }
    }

	@Override
	public void go(OseListenerExecutor executor) throws Exception {
		starting();
		// Flags the executor as driving a requestor before any thread is started.
		executor.isRequestor.set(true);
		this.metaParams.logParamsAsList(getLog());
		this.dataParams.logParamsAsList(getLog());
		if (_upgParams!=null){
			this._upgParams.logParamsAsList(getLog());
		}
		MessagingRequestorParams mrp = getMsgParams();
		mrp.logParamsAsList(log);
		
		UtilHelper.prepareConnectionParams(_params, mrp,true, false);
		_params.logParamsAsList(getLog());
		
		createAndSetConnContext();
		// The connection maximum takes the configured thread count before the threads start.
		_params.connectMax=mrp.NumThreads.get();

		executor.start(_cctx, RequestorThread.class);
		
		_cctx.startComplete();
		
		// give the requestor threads a moment to start before checking them
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			log.info(e);
		}
		// A dead context after the pause is a startup failure; main turns the exception into close
		// and a not-OK exit.
		if (_cctx.isDead()){
			throw new Exception("thread not started "); 
		}
		startupComplete();
		
	}


	@Override
	public MessagingRequestorParams getMsgParams() {
		return _msgParams;
	}
	@Override
	public long getCount(){
		// Counts messages sent rather than received, so idle detection and TPS reflect sending.
		return _cctx.getMsgSentCount();
	}

	@Override
	public Logger getLog() {
		return log;
	}

	@Override
	public void setOptions(UtilArgs uag) {
		super.setOptions(uag);

		if (uag.hasOpt("r0")) {
			_msgParams.RequestResponseWithinPeriod.set(false);
			_msgParams.RequestResponseOnCompletion.set(false);
			_msgParams.RequestResponseAsAckOnly.set(false);
			this.respType="0";
		} else if (uag.hasOpt("r3")) {
			_msgParams.RequestResponseWithinPeriod.set(false);
			_msgParams.RequestResponseOnCompletion.set(true);
			_msgParams.RequestResponseAsAckOnly.set(false);
			respType="3";
		} else if (uag.hasOpt("r1")) {
			_msgParams.RequestResponseWithinPeriod.set(true);
			_msgParams.RequestResponseOnCompletion.set(false);
			_msgParams.RequestResponseAsAckOnly.set(false);
			respType="1";
		} else if (uag.hasOpt("r4")) {
			_msgParams.RequestResponseWithinPeriod.set(false);
			_msgParams.RequestResponseOnCompletion.set(false);
			_msgParams.RequestResponseAsAckOnly.set(true);
			respType="4";
		}
	}
}
