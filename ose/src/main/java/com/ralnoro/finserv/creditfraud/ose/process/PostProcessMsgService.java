/*
 * Sends post-processed messages to an external message service over a primary and an optional
 * secondary connection, each opened lazily from the ConnectionParams that init stores.
 * postProcessMessage(m) repeats rounds of a first attempt and a retry. Each attempt tries the
 * primary and then the secondary, checking and updating each side's run state, and a failed side
 * is closed and degraded so the next use reopens it. Queue-depth checks for read, write and
 * store-and-forward decisions apply only to MQ services and compare the reported percent full with
 * a threshold. While output is suspended nothing is sent and connections are closed.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageServiceFactory;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class PostProcessMsgService extends PostProcessor {
	private static final Logger log = Logger.getLogger(PostProcessMsgService.class);
	/**
	 * Cached connection: null until first use, and set back to null when closed or when opening
	 * fails, so the next getMessageService call opens it again.
	 */
	protected OseMessageService _primary; 
	protected ConnectionParams _primaryParams;
	protected OseMessageService _secondary;
	protected ConnectionParams _secondaryParams;

	
	public PostProcessMsgService(String name, PostProcessQueue inQ, ArrayBlockingQueue<TransactionMeas> postProcMeas, ErrorHandler eh) {
		super(name, inQ, postProcMeas, eh);
	}
	
	/**
	 * True only for an MQ service whose reported percent full is at least 0; a missing or non-MQ
	 * service gives false.
	 */
	public boolean canRead(boolean isPrimary) {
		return this.canStartIfGreaterThan(isPrimary, 0);
	}
	public boolean canSafRead() {
		if (SystemContext.SuspendOutput.get())
			return false;
		boolean canRead = canRead(false);
		if (canRead==false && (getTraceInit() || getTraceRecovery(log)))
			getLog().info("cannot saf read "+toTraceString());
		return canRead;
	}
	public boolean canSafWrite() {
		if (SystemContext.SuspendOutput.get())
			return false;
		// Store-and-forward writes are allowed only while the primary is MQ and at most 30 percent
		// full.
		boolean primaryHasRoom = this.canStartIfLessThan(true, 30);
		if (primaryHasRoom==false && (getTraceInit() || getTraceRecovery(log)))
			getLog().info("cannot saf write, no room on primary "+toTraceString());			
		return primaryHasRoom;
	}
	/**
	 * Opens the service on demand through getMessageService, then reports whether an MQ service is
	 * at least pctFull percent full; an error reading the depth is handled and gives false, as
	 * does a non-MQ service.
	 */
	public boolean canStartIfGreaterThan(boolean isPrimary, float pctFull) {
		OseMessageService msg = this.getMessageService(isPrimary) ;
		if (msg==null)
			return false;
		ConnectionParams cp = getMessageServiceParams(isPrimary);
		if (MqParams.isMQ(cp)) {
			try {			
				float actualPctFull = ((MqMessageService)msg).getPercentFull();
				if (getLog().isTraceEnabled()) 
					getLog().trace(isPrimary +"="+ "isPrimary " +pctFull +"want > requsted, actual %full="+actualPctFull+" " + toTraceString());
				if (actualPctFull>=pctFull)
					return true;
			} catch (Exception e) {
				handleError("canStartIfGreaterThan", e, isPrimary);
			}
		}
		return false;
	}
	/**
	 * True only for an MQ service reported at most pctFull percent full; canWrite uses 1, so 0.5
	 * passes and 2 fails.
	 */
	public boolean canStartIfLessThan(boolean isPrimary, float pctFull) {
		OseMessageService msg = this.getMessageService(isPrimary);
		if (msg==null)
			return false;
		ConnectionParams cp = getMessageServiceParams(isPrimary);
		if (MqParams.isMQ(cp)) {
			try {			
				float actualPctFull = ((MqMessageService)msg).getPercentFull();
				if (getLog().isTraceEnabled()) 
						getLog().trace(isPrimary +"="+ "isPrimary "+pctFull +"requsted, actual %full="+actualPctFull+" " + toTraceString());
				if (actualPctFull<=pctFull)
					return true;
			} catch (Exception e) {
				handleError("canStartIfLessThan", e, isPrimary);
			}
		}
		return false;
	}
	@Override
	public  boolean canWrite(boolean isPrimary) {
		return this.canStartIfLessThan(isPrimary, 1);
	}
	
	@Override
	public void close() {
		closeMsgService(true);
		closeMsgService(false);
	}
	
	/**
	 * Closing nulls the cached field, so a later send opens a new connection.
	 */
	public void closeMsgService( boolean isPrimary) {
		if (isPrimary)
			closePrimaryMsgService() ;
		else
			closeSecondaryMsgService() ;
	}
	public void closePrimaryMsgService() {
		if (this._primary!=null) {
			this._primary.close();
			this._primary=null;
		}
	}
	public void closeSecondaryMsgService() {
		if (this._secondary!=null) {
			this._secondary.close();
			this._secondary=null;
		}
	}

	
	@Override
	public Logger getLog() {
		return log;
	}

	/**
	 * Tries once and, if that throws, once more flagged as a retry; when both fail the errors are
	 * handled and null is returned.
	 */
	public OseMessageService getMessageService(boolean isPrimary) {
		OseMessageService m=null;
		try {
			m= getMessageService(isPrimary, false);
		} catch (Exception e) {
			handleError("getMessageService", e, isPrimary);
			try {
				m= getMessageService(isPrimary, true);
				
			} catch (Exception ex) {
				handleError("getMessageService retry", ex, isPrimary);
			}
		}
		return m;		
	}

	/**
	 * Returns the cached service when present; otherwise it times the connect, asks the factory
	 * for a typed service and caches the result. Open failures are handled and leave null cached,
	 * and the connect measurement is queued either way.
	 */
	public OseMessageService getMessageService(boolean isPrimary, boolean isRetry) {
		if (isPrimary && _primary!=null)
			return _primary;
		if (!isPrimary && _secondary!=null)
			return _secondary;
		TransactionMeas m = TransactionMeas.create();
		m.startConnect(getTaskId(isPrimary), isRetry);
		ConnectionParams params = getMessageServiceParams(isPrimary);
		if (getTraceInit() || getTraceRecovery(log))
			getLog().info("opening connection using "+params.toString()+" "+toTraceString());
		OseMessageService msg=null;
		try {
			msg = OseMessageServiceFactory.getTypedMessageSevice(getErrorContext(), params);
		} catch (OseCodedException e) {
			handleError("getTypedMessageSevice "+params.toString()+" "+toString(), e, isPrimary);
		} catch (IOException ex) {
			handleError("getTypedMessageSevice "+params.toString()+" "+toString(), ex, isPrimary);
		} catch (MQException mqe) {
			handleError("getTypedMessageSevice "+params.toString()+" "+toString(), mqe, isPrimary);
		}
		m.finishConnect(getTaskId(isPrimary), isRetry);
		addToMeasQueue(m);
		if (isPrimary)
			_primary=msg;
		else
			_secondary=msg;
		return msg;	
	}

	public ConnectionParams getMessageServiceParams(boolean isPrimary) {
		if (isPrimary)
			return _primaryParams;
		return _secondaryParams;
	}
	
	/**
	 * Runs after a message failed both its first attempt and its retry. If the queue allows drops,
	 * the drop is counted once on the first round and true ends the send loop. Otherwise the
	 * failure is counted as first or repeated, the incoming queue is blocked when it is full and
	 * not already blocked, and false keeps the loop going.
	 */
	public boolean handleDropped(int attemptnumber) {
		if (_inQueue.allowsDrop()) {
			if (attemptnumber==0) {
				_inQueue.outputDropped.incrementAndGet();
				_errH.indicateDropped(getTaskId(true)); // lets just send it to the primary counters
			}
			return true;
		} else {
			if (attemptnumber==0) {
				_inQueue.outputFailed.incrementAndGet();
			} else {
				_inQueue.outputRetryFailed.incrementAndGet();
			}
			// block the incoming queue
			if(!_inQueue.isCurrentlyBlocked.get() && _inQueue.isFull()) {
				_inQueue.block();
			}
			return false;
		}
	}
	public void handlePosted(boolean isPrimary) {
		_inQueue.incOutputPosted(isPrimary);
	}
	
	@Override
	public void handleIdleTime() {
		// Connections are released only while output is suspended; ordinary idle time keeps them
		// open.
		if (!SystemContext.SuspendOutput.get())
			return;
		closeMsgService(true);
		closeMsgService(false);
	}

	/**
	 * Must run before sending, since getMessageService reads these params; a non-null secondary
	 * sets the input queue's hasSecondary flag.
	 */
	public void init(ConnectionParams p, ConnectionParams s) {
		_primaryParams = p;
		_secondaryParams = s;
		if (s != null)
			_inQueue.hasSecondary.set(true);
	}
		
	@Override
	public void postProcessMessage(ProcessorMessage m) {
		int count=0;
		while (true) {
			if (SystemContext.SuspendOutput.get()==false) {
				boolean msgSent = this.postProcessMessage(m,false);
				if (msgSent)
					break;
				
				msgSent = this.postProcessMessage(m,true);
				if (msgSent)
					break;
				boolean dropped = handleDropped(count++);
				if (dropped)
					break;
			}
			closeMsgService(true);
			closeMsgService(false);
			try {
				Thread.sleep(_inQueue.getParams().ppQOutputRetryPauseMs.get());
			} catch (InterruptedException e) {
				traceInterruptedException(getLog(),e);
				break;
			}
		}
	}
	
	/**
	 * One attempt, primary before secondary. A side whose state is not running is skipped. A
	 * recovering side is settled here: with room it completes recovery and closes the other side's
	 * connection, otherwise it raises a throttled error and degrades. A failed send raises 8003 or
	 * 8004, then closes and degrades that side.
	 */
	public boolean postProcessMessage(ProcessorMessage m, boolean isRetry) {
		if (SystemContext.SuspendOutput.get()) {
			return false;
		}
		if (isRetry && getLog().isTraceEnabled())
			getLog().trace("RETRYING for queue "+toString()+" tran "+m.toString());
		boolean isPrimary=true;
		boolean tryPrimary=true;
		if (!getState(isPrimary).isRunning()) {
			closeMsgService(isPrimary);
			tryPrimary=false;
		}
		if (getState(isPrimary).isRecovering()) {
			// go ahead and try to recover it right here
			if (!canWrite(isPrimary)) {
				throttleError("8005");
				getState(isPrimary).degrade("8005");
				closeMsgService(isPrimary);
				tryPrimary=false;;
			} else {
				getState(isPrimary).recoverComplete();
				closeMsgService(!isPrimary);
				tryPrimary=true;;
			}
		}

		if (tryPrimary) {
			boolean ok=false;
			try {
				ok = this.postProcessMessage(m, isPrimary, isRetry);
			} catch (Exception e) {
				this.handleError("postProcessMessage trying primary "+this.toString(), e, m.tctx, isPrimary);
			}
			// finish runs whether or not the send threw, so the attempt's measurement is closed on
			// both paths.
			finish(m, isPrimary, isRetry);
			if (ok) {
				handlePosted(isPrimary);
				return true;
			}
			this.throttleError("8003");
			closeMsgService(isPrimary);
			this.getState(isPrimary).degrade("8003");
		}
		// Without a secondary, a failed or skipped primary ends the attempt as unsent.
		if (!this.hasSecondary())	
			return false;
		
		isPrimary=false;
		boolean trySecondary=true;
		if (!getState(isPrimary).isRunning()) {
			closeMsgService(isPrimary);
			trySecondary=false;
		}
		if (getState(isPrimary).isRecovering()) {
			// go ahead and try to recover it right here
			if (!canWrite(isPrimary)) {
				throttleError("8006");
				getState(isPrimary).degrade("8006");
				closeMsgService(isPrimary);
				trySecondary=false;
			} else {
				getState(isPrimary).recoverComplete();
				closeMsgService(!isPrimary);
				trySecondary=true;	
			}
		}
		if (!trySecondary)
			return false;
		// Output may have been suspended while the primary was tried, so this is checked again
		// before the secondary.
		if (!SystemContext.SuspendOutput.get()) {
			boolean ok2=false;
			try {
				ok2 = postProcessMessage(m, isPrimary,isRetry);
			} catch (Exception e) {
				this.handleError("postProcessMessage trying secondary "+this.toString(),  e, m.tctx, isPrimary);
			}
			finish(m, isPrimary, isRetry);
			if (ok2) {
				handlePosted(isPrimary);
				return true;
			} 
			this.throttleError("8004");
			this.getState(isPrimary).degrade("8004");
			closeMsgService(isPrimary);	
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * A null service from a failed open makes sendMessage throw a NullPointerException, which the
	 * public overload catches as a failed send.
	 */
	private boolean postProcessMessage(ProcessorMessage pm , boolean usePrimary, boolean isRetry)  throws Exception {
		OseMessageService msg = this.getMessageService(usePrimary, isRetry);		
		msg.sendMessage(pm.getMessage());
		return true;
	}

	
}
