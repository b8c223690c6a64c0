/*
 * Records errors raised by tasks, decides whether each task stays enabled, and reacts once when a
 * task's error count first overflows. Exceptions pass through the private handle pair, which
 * throttles logging, marks the transaction context and then asks ErrorState for an overflow count;
 * the indicate methods only update ErrorState counters for drops, retries and recoveries. Some
 * entry points are synchronized on this instance while others call ErrorState without this lock,
 * but every path that counts an error goes through the synchronized handle.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorCodes;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Error handling per task.
 * Errors are:
 * 		1. Throttled when logged
 * 		2. Counted per task
 * 		3. When a task's error count first overflows
 * 				- an input task throttles input
 * 				- any other task is disabled
 * 			and the system input is disabled if shutdown due to errors is indicated
 */

public class ErrorHandler implements TaskConstants, OseErrorCodes
{
	private final static Logger log = Logger.getLogger(ErrorHandler.class);

	/**
	 * _errCtx is cached from the processor context in the constructor and is used on every error,
	 * so the context must supply one before this handler is built.
	 */
	ProcessorContext _ctx = null;
	ErrorState		 _state = null;
	OseErrorContext  _errCtx = null;

	public ErrorHandler(ProcessorContext ctx, ErrorState state)
	{
		_ctx = ctx;
		_state = state;
		_errCtx = ctx.getErrorContext();
	}
	
	/**
	 * The throttle decides first whether this occurrence is logged, and only then does the
	 * transaction start error tracing, so traced instances match logged exceptions. With setSmhRtn
	 * true, rtn, reason and both info fields are stored on the transaction. The enabled result
	 * comes from the two-argument overload.
	 */
	private synchronized boolean handle (int taskId, Exception e, String rtn, 
			String reason, String info1, String info2, TransactionContext tctx, boolean setSmhRtn)
	{			
		boolean shouldLog = _errCtx.throttleException (log, e, reason, info1,
				ProcessorContext.getTaskName(taskId)+
						" encountered exception, trace follows ");

		if (tctx != null)
			if (shouldLog)
				tctx.startTracingErrorInstance();
		
		if (tctx != null)
			if (setSmhRtn)
				tctx.setSmhError(rtn, reason, info1, info2, e);
		return handle (taskId, e);
	}
	
	/**
	 * Returns true only while ErrorState reports 0. Any nonzero count flushes the task's state,
	 * and the reactions below run only at count 1: a count of 1 flushes, throttles or disables and
	 * may stop input, while a count of 2 only flushes and returns false.
	 */
	private synchronized boolean handle  (int taskId, Exception e) 
	{
		long overflowcount = _state.handle (taskId, e, "ErrorHandler");
		boolean enabled = (overflowcount == 0);
		
		if (!enabled)
			_state.flushAll (taskId);
		
		if (overflowcount == 1)				
		{
			// A task already disabled elsewhere gets no further throttle or disable.
			if (_ctx.isEnabled(taskId))
			{
				if (ProcessorContext.isInputTask(taskId))
				{
					String ec = "";
					// Only these three input task ids have their own error code; any other input
					// task leaves ec empty and logs nothing but is still throttled.
					if (taskId == 200000000)
						ec = "5901";
					else if (taskId == 300000000)
						ec = "5902";
					else if (taskId == 400000000)
						ec = "5903";

					if (!StringUtil.isEmpty(ec))
						_errCtx.throttleError (log, ec, "");
					
					_ctx.throttleInput ("ErrorHandler", 3);
				}
				else
				{
					_errCtx.throttleError (log, "5900", "");
					_ctx.disable(taskId, 3,  "ErrorHandler");
				}				
			}
			// This check also runs when the task was already disabled, so the first overflow of
			// any task stops system input whenever shutdown on errors is set.
			if (_state.shutdownDueToErrors.get())
			{
				log.fatal("   FAILED    "+ProcessorContext.getTaskName(taskId)+
						"   FAILED    "+" encountered excessive errors, shutting system down");
				this._ctx.disableInput(5, "ErrorHandler");
			}
		}
		return enabled;
	}

	public synchronized void indicateAutoSafOverload(int taskId)
	{
		// Only input tasks react. Output is throttled for every input task, and an extra error is
		// logged when throttleOutput returns a positive value.
		if (!ProcessorContext.isInputTask(taskId))
			return;

		String ec = "";
		if (taskId == 200000000)
			ec = "5904";
		else if (taskId == 300000000)
			ec = "5905";
		else if (taskId == 400000000)
			ec = "5906";

		if (!StringUtil.isEmpty(ec))
			_errCtx.throttleError (log, ec, "");


		int tt = _ctx.throttleOutput ("ErrorHandler");
		if (tt > 0)
			_errCtx.throttleError (log, "5914", "");
	}

	protected void indicateAPIReject(TransactionContext tctx)
	{
		if (tctx == null)
			return;
		
		tctx.setSmhApiReject();
		// The drop is counted against the transaction's listener task.
		this._state.dropped(tctx.listenerTaskId);
	}
	
	public void handleAPIError(int taskId, OseCodedException e,
			ProcessorMessage pm)
	{
		// With no message, null context flows on, so handle skips tracing and transaction marking
		// but still counts the error.
		if (pm != null)
			handleAPIError (taskId, e, pm.getMessage(), pm.tctx);
		else
			handleAPIError (taskId, e, null, null);
	}
	
	public synchronized void handleAPIError(int taskId, OseCodedException e, 
			OseMessage msg, TransactionContext tctx)
	{
		// The return code is "12", the reason is the exception's own error code and info2 is the
		// task code.
		this.handle(taskId, e, "12", 
				e.error_code, e.info_1, ProcessorContext.getTaskCode (taskId), tctx, true);
	}
	
	public void indicateAPIRetry(ProcessorMessage pm)
	{
		this._errCtx.throttleWarn(log, "5344", "   API Retry ");		
		// pm and its tctx are dereferenced without a check, so callers must pass both non-null.
		pm.tctx.setSmhApiRetry();
		this._state.retry(pm.tctx.listenerTaskId);
	}
	
	public synchronized void handleTranTimeExcessive(TransactionContext tctx)
	{
		
		// A null exception counts against the listener task without any transaction marking.
		this.handle(tctx.listenerTaskId, null);		
	}
	
	public void handleDatabaseError (int taskId, SQLException e, ProcessorMessage pm)
	{
		handle(taskId, e, "04", 
				"5651", "0000", ProcessorContext.getTaskCode (taskId), pm.tctx, true);
	}

	public void indicateDropped (int taskId)
	{
		this._state.dropped(taskId);
	}

	public synchronized void handlePostProcessorException(int taskId, Exception e, TransactionContext tctx)
	{
		handle(taskId, e, "", "8001", "0000", 
				ProcessorContext.getTaskCode (taskId), tctx, false);
	}
	
	public void handleTransactionError(boolean isRetry, ProcessorMessage pm)
	{
		// Transaction errors are counted against the fixed task id 10000029 whatever task handled
		// pm, and the enabled result is ignored.
		this.handle(10000029, null);

		if (pm.tctx.isTraceInstance())
		{
			String msg = " failed tran ";
			if (isRetry)
				msg = "retry failed ";				
			
			TraceHelper.traceProcessorMessage(log, pm, msg);
			
			// Segment bytes are dumped only when the system flag is set and the message has a
			// parser.
			if (SystemContext.getTraceBytesOnError())
			{
				TransactionParser tp = pm.getParser();
				if (tp != null)
					tp.logVersionedSegmentBytes(msg);				
			}
		}
	}
	
	public void indicateTransactionRecovery(ProcessorMessage pm)
	{

		if (pm.tctx.isTraceInstance())
			TraceHelper.traceProcessorMessage(log, pm, "recover tran ");
		// The transaction is marked recovered before tracing stops, then recovery is counted
		// against task 10000029.
		pm.tctx.setSmhErrorRecovered();
		pm.tctx.stopTracingInstance();	
		
		this._state.recover(10000029);

	}

	public void indicateTransactionPrepareRecovery(ProcessorMessage pm)
	{
		if (pm.tctx.isTraceInstance())
			TraceHelper.traceProcessorMessage(log, pm, "recover prep ");
		pm.tctx.stopTracingInstance();
		
		// Prepare recovery is counted against task 20000002 and, unlike transaction recovery, sets
		// no recovered mark on the transaction.
		this._state.recover(20000002);
	}
	
	public void indicateTransactionRetry(ProcessorMessage pm)
	{
		// The retry is counted before the null check, so a null pm still increments task 10000029.
		this._state.retry(10000029);
		if (pm != null)
		{
			pm.tctx.retry();
			if (pm.tctx.isTraceInstance())
				TraceHelper.traceProcessorMessage(log, pm, "  retry tran ");

		}
	}
	
	public void indicateTransactionReprepare(ProcessorMessage pm)
	{
		this._state.retry(20000002);
		if (pm != null)
		{
			pm.tctx.retry();
			if (pm.tctx.isTraceInstance())
				TraceHelper.traceProcessorMessage(log, pm, "  retry prep ");

		}
	}
	
	public synchronized boolean isDisabledDueToError(int task, int reason)
	{
		// A task with no state yields 0, so asking with reason 0 returns true for unknown tasks.
		return (this.getDisabledDueToErrorReason(task) == reason);
	}
	
	public synchronized int getDisabledDueToErrorReason(int task)
	{
		ErrorState.TaskErrorState taskState = this._state.get(task);
		if (taskState == null)
		{
			log.error ("no state found for task "+task+
				" name "+ProcessorContext.getTaskName(task));
			return 0;
		}
		
		return taskState.statereason();
	}
	
	public synchronized void logCounts (Logger logger, String who)
	{
		LogHelper.logheader(log, " Task Error Counts     ", who);

		for (ErrorState.TaskErrorState taskState : this._state.statemap.values())
		{
			// Entries whose error limit is -2 are left out of the report.
			if (taskState.errorLimit() == -2)
				continue;
			
			String s = taskState.toString();
			if (!StringUtil.isEmpty(s))
				logger.info(taskState.toString());
		}
		
		LogHelper.logfooter(log, " Task Error Counts     ", who);

	}
	
	public void updateStateList (ProcessorParams params)
	{
		// Error state is rebuilt from the new parameters.
		_state.refresh(params);
	}
}
