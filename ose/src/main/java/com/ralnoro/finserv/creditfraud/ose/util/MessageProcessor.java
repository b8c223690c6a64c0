/*
 * Starts message processing. go logs the parameter sets, prepares the connection params from the
 * processor params, and creates the connection context. It then sets the context's connection
 * maximum to NumThreads and has the executor start ProcessorThread workers on it. Finally it marks
 * start complete, resumes the context and signals startup complete. getCount reports the context's
 * message count for the interval and idle tracking.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.startup.OseListenerExecutor;

import org.apache.log4j.Logger;

public class MessageProcessor extends MessagingProcess {
private static final Logger log = Logger.getLogger(MessageProcessor.class);
	
	/**
	 * Processor settings, also registered as a parameter set so they are handled with the others.
	 */
	final MessagingProcessorParams 	_msgParams;
	
	public MessageProcessor(int t, ConnectionParams cp, TransactionMetadataParams tmp,MessagingProcessorParams mp) {
		super(t, cp, tmp,null, null);
		_msgParams = mp;
		addParamSet(mp);
	}

	@Override
	public void go(OseListenerExecutor executor) throws Exception {
		starting();
		
		 getTMP().logParamsAsList(getLog());
		MessagingProcessorParams mpp = getMsgParams();
		mpp.logParamsAsList(log);
		
		UtilHelper.prepareConnectionParams(_params, mpp,false, false);
		_params.logParamsAsList(getLog());
	
		createAndSetConnContext();
		
		// The connection maximum takes the configured thread count before the executor starts the
		// threads.
		_params.connectMax=mpp.NumThreads.get();
		executor.start(_cctx, ProcessorThread.class);
		
		_cctx.startComplete();
		
		
		// Resume comes after startComplete, and startupComplete is signalled last.
		_cctx.resume();
		startupComplete();
		
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ose.util.MessagingProcess#getMsgParams()
	 */
	@Override
	public MessagingProcessorParams getMsgParams() {
		return _msgParams;
	}
	@Override
	public long getCount(){
		// The context's message count, read by hasBeenIdle and the interval methods.
		return _cctx.getMsgCount();
	}

	@Override
	public Logger getLog() {
		return log;
	}
	
}
