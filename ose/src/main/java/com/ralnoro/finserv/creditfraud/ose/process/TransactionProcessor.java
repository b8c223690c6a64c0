/*
 * Runs one incoming scoring request end to end as a Callable. The request bytes are parsed into a
 * TransactionParser and prepared as a ProcessorMessage. Inside a database transaction taken from
 * the transaction context, the code assigns a transaction id, reads stored MEH segments, can ask
 * the scoring runner to resolve complex keys and read again, then scores, writes the segments back
 * and commits. A failed attempt is rolled back and retried once, and a rejection for a missing
 * build number makes call() run the whole request once more in reprepare mode. Timings go to
 * TransactionMeas under numeric task ids, and the built response is published through the
 * transaction context and returned.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.MehInterface;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.SMHParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.SRPParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Each instance is bound to one request and its contexts; call() is the entry point, and the
 * public step methods report their own failures through errH before returning or rethrowing.
 */
public class TransactionProcessor extends InitTracer implements Callable<TransactionParser>, TaskConstants
{
	private static final Logger log = Logger.getLogger(TransactionProcessor.class);

	private final ProcessorContext					pCtx;
	private final OseErrorContext					errCtx;
	private final TransactionContext				tCtx;
	TransactionMeas									stats;
	private final OseMessage						request;
	private final ErrorHandler						errH;

	/**
	 * Set once from a task-cache flag in the constructor; when true, the parse, prepare and
	 * response-building stages get their own timing tasks.
	 */
	boolean traceTranDet = false;
	/**
	 * Taken from the processor context at construction and fetched again at the start of
	 * readScoreWrite; parseIt copies its trace chunk limits into each new parser.
	 */
	ProcessorParams.PropCache propCache = null;

	/**
	 * Stays null unless the five-argument constructor is used, and postProcessIt does nothing
	 * while it is null.
	 */
	PostProcessQueue postProcQueue = null;

	// overload to allow post processing to be performed
	public TransactionProcessor(ProcessorContext p, PostProcessQueue ppq, TransactionContext t, TransactionMeas s, OseMessage r) {
		// All final fields are set by the chained constructor; the queue is assigned afterwards,
		// so it cannot be final.
		this(p, t, s, r);
		postProcQueue = ppq;
	}

	public TransactionProcessor(ProcessorContext p, TransactionContext t, TransactionMeas s, OseMessage r)
	{
		pCtx = p;
		errH = p.getEH();
		errCtx = p.getErrorContext();
		this.stats = s;
		tCtx = t;
		request = r;

		propCache = p.getPropCache();
		traceTranDet = t.taskCache.getBoolVal(911000008);
	}

	protected ProcessorContext getProcessorContext() {
		return pCtx;
	}


	public boolean isTraceInstance() {
		return tCtx.isTraceInstance();
	}

	@Override
	public TransactionParser call() {

		TransactionParser response = null;

		tCtx.pushDiagContext();

		if(isTraceInstance()) {
			TraceHelper.traceContext(log, tCtx, "     calling ");
		}

		tCtx.setSrpTimestamp1();

		// Task 10000028 is only finished here and never started in this class; 10000029 covers the
		// handleRequest work and is closed on the command, failure and normal exits below.
		stats.finishTask(10000028);

	    stats.startTask(10000029);
	    ProcessorMessage pm = handleRequest(false);
	    // A null result means metadata binding, parsing or preparation failed and the error was
	    // already reported; a bare ProcessorMessage is built only so post processing still
	    // receives the measurements, and the caller gets null.
	    if(pm == null) {
	    	stats.finishTask(10000029);
			pm = new ProcessorMessage(tCtx, stats);
	    	postProcessIt(pm);
			return null;
		}

		//this will indicate if a command
		if(pm.getParser().isCommand()) {
	    	stats.finishTask(10000029);
	    	postProcessIt(pm);
			response = pm.getParser();
			return response;
		}

		// This flag is set through rejectDueToNoBuildNum, as scoreIt does when no scoring runner
		// is available; the request is then parsed and run once more with isReprepare true.
		if(tCtx.isRejectedDueToNoBuildNumFound()) {
			errH.indicateTransactionReprepare(pm);
			TransactionParser pm1parser = pm.getParser();

			// If the second pass fails early, null is returned and nothing is queued for post
			// processing.
			pm = handleRequest(true);
		    if(pm == null) {
				return null;
		    }
			// copy the measurements from the first pass
			pm.getParser().getMeas().addAll(pm1parser.getMeas());

			//if successful recovery then obviously no trouble
			if(!tCtx.isRejectedDueToNoBuildNumFound())
				errH.indicateTransactionPrepareRecovery(pm);
		}

		// Finished on the message's measurements, because pm may now be the second-pass message.
		pm.getTranMeas().finishTask(10000029);

		// On the commit path handleRequest has already called prepareResponse, which signals the
		// response into the context, so it is reused; the response is built here only when none
		// was published, as on paths that never reached the commit stage.
		response = pm.tctx.response.get();
		if(response == null)
			response = prepareResponse(pm);

		if(isTraceInstance()) {
			TraceHelper.traceHeading(log, "STEP  8: Queuing for post processing ");
			TraceHelper.traceProcessorMessage(log, pm, "    queueing ");
		}

		postProcessIt(pm);

		if(isTraceInstance())
		{
			TraceHelper.traceSegmentsResponse(log, response, "   returning ");
		}

		return response;
	}

	/**
	 * Returns null when binding, parsing or preparation fails; otherwise the message comes back,
	 * and its context flags (errored, rejected, retry requested) carry the outcome. At most two
	 * database attempts are made: the first with isRetry false, and a single retry with isRetry
	 * true.
	 */
	private ProcessorMessage handleRequest(boolean isReprepare)
	{
		if(isTraceInstance()) {
			TraceHelper.traceHeading(log, "STEP  1: Parsing transaction --------", isReprepare, false);
		}

		if(traceTranDet) {
			stats.startTask(20000002, false, isReprepare);
		}

		TransactionMetadata meta = tCtx.bindOseController();
		if(meta == null) {
			return null;
		}

		// The finish time of the parse task is kept in lasttime and passed as the start of the
		// preparation task, so the two timings abut.
		TransactionParser parser = parseIt(request, meta, tCtx, getEncoding());
		long lasttime = 0L;
		if(traceTranDet) {
			lasttime = stats.finishTask(20000002, false, isReprepare);
		}
	    if(parser == null) {
			return null;
	    }

	    if(isTraceInstance())
		{
	    	TraceHelper.traceSegments(log, parser, "      parsed ");
	    	TraceHelper.traceMessage(log, request, "      parsed ");
		}

	    if(parser.isCommand())
	    {
	    	return new ProcessorMessage(tCtx, stats, parser, request);
	    }

		// False for the first attempt; it is switched to true just before the single retry so
		// every later timing and error is recorded as a retry.
		boolean isRetry = false;

	    if(isTraceInstance()) {
			TraceHelper.traceHeading(log, "STEP  2: Preparing segments ---------", isReprepare, false);
		}

		if(traceTranDet) {
			stats.startTask(20000003, isRetry, isReprepare, lasttime);
		}
		ProcessorMessage pm = null;
		try {
			pm = ProcessorMessage.copyAndPrepareOseTran(
					tCtx, stats, parser, traceTranDet, isRetry, isReprepare);
		}
		catch(OseCodedException e) {
			// The error has been reported; pm stays null and the null check below ends the
			// request.
			errH.handleAPIError(20000003, e, request, tCtx);
		}

		if(traceTranDet) {
			lasttime = stats.finishTask(20000003, isRetry, isReprepare);
		}
		if(pm == null) {
			return null;
		}

	    if(isTraceInstance()) {
	    	TraceHelper.traceProcessorMessage(log, pm, "    prepared ");
	    }

		MehInterface meh = startTransaction(pm, isRetry, isReprepare);

		// No connection was obtained, so there is nothing to roll back; startTransaction has
		// already reported the error and closed the meh.
		if(meh == null) {
			errH.indicateAPIRetry(pm);
			return pm;
		}

		// note: this is repeated if we have to retry since we don't
		// know which attempt made it saw the error

		pm.tctx.setSrpHop1Stime();

		// wasRecovered is set only when the retry succeeds, so the commit below can report a
		// recovery.
		boolean ok = false;
		boolean wasRecovered = false;
		try
		{
			ok = readScoreWrite(meh, pm, isRetry, isReprepare);
		}
		catch(SQLException e)
		{
			// message has already been logged
		}
		catch(OseCodedException e)
		{
			// A coded error disables the retry, so the failure branch returns after the rollback;
			// an SQLException leaves attemptRetry as it was.
			pm.tctx.attemptRetry.set(false);

			// message has already been logged
		}
		finally
		{
			// Runs whether the attempt succeeded or threw, so open database timings are always
			// closed.
			pm.getTranMeas().finishDatabaseTasksIfNecesary();
		}

		if(!ok)
		{
			// closemeh is false here, leaving the connection open; only the rollbacks after the
			// retry and after a failed commit close it.
			rollbackTransaction(80000003, meh, false, pm.getTranMeas(), isRetry, isReprepare);
			if(!pm.tctx.attemptRetry.get()) {
				return pm;
			}

			// A missing-build-number rejection is not retried here; call() handles it by
			// re-preparing the request.
			if(pm.tctx.isRejectedDueToNoBuildNumFound()) {
				return pm;
			}

			errH.handleTransactionError(isRetry, pm);

			isRetry = true;

		    if(isTraceInstance()) {
		    	TraceHelper.traceProcessorMessage(log, pm, "RETRYING .....");
		    }
			// A new transaction is started for the retry, with isRetry true.
			meh = startTransaction(pm, isRetry, isReprepare);
			if(meh == null)
			{
				errH.indicateAPIRetry(pm);
				return pm;
			}
			errH.indicateTransactionRetry(pm);

			try
			{
				ok = readScoreWrite(meh, pm, isRetry, isReprepare);
			}
			catch(SQLException e)
			{
				// On the retry an SQLException marks the message for an API retry, while a coded
				// error below marks it as an API reject.
				errH.indicateAPIRetry(pm);
				// message has already been logged
			}
			catch(OseCodedException e)
			{
				errH.indicateAPIReject(pm.tctx);
				// message has already been logged
			}
			finally
			{
				pm.getTranMeas().finishDatabaseTasksIfNecesary();
			}

			if(!ok)
			{
				errH.handleTransactionError(isRetry, pm);

				// Second failure: roll back, close the meh and return the failed message.
				rollbackTransaction(80000003, meh, true, pm.getTranMeas(), isRetry, isReprepare);

				return pm;
			}
			wasRecovered = true;
		}

		// ok is true here either from the first attempt or from a recovered retry.
		if(ok)
		{
			// we won't tell ags unless we are going to commit
			// this sets the last completed value to send to ags
			tCtx.sendToAgs.set(true);
			// add all the attributes to the response before commit
			prepareResponse(pm);

			// The response was built before the commit, so it holds all attributes even if the
			// commit fails.
			stats.startTask(80000002, isRetry, isReprepare);
			try
			{
				meh.commit();
				if(wasRecovered) {
					errH.indicateTransactionRecovery(pm);
				}
			}
			catch(SQLException e)
			{
				// A failed commit is rolled back with the meh closed and flagged for an API retry;
				// the response already signalled stays in the context.
				rollbackTransaction(80000003, meh, true, pm.getTranMeas(), isRetry, isReprepare);
				errH.indicateAPIRetry(pm);
				// message has already been logged
			}
			finally
			{
				stats.finishTask(80000002, isRetry, isReprepare);
			}
		}

		// Also set at the end of readScoreWrite; setting it again here moves it past the commit.
		pm.tctx.setSrpTimestamp3();

		return pm;
	}

	private Charset getEncoding () {
		return tCtx.getEncoding();
	}


	/**
	 * Runs one attempt's steps in order: assign the transaction id, read MEH, optionally resolve
	 * complex keys through scoring and read again, score, truncate, then write. Returns false when
	 * a scoring pass fails, and rethrows SQL and coded errors after reporting them; it never
	 * commits or rolls back.
	 */
	public boolean readScoreWrite(MehInterface meh, ProcessorMessage pm,
			boolean isRetry, boolean isReprepare) throws SQLException, OseCodedException
	{
		propCache = getProcessorContext().getPropCache();

	    if(isTraceInstance()) {
			TraceHelper.traceHeading(log, "STEP  3: Reading MEH ----------------", isReprepare, isRetry);
		}

		pm.tctx.setSrpTimestamp2();

		TransactionParser pmtparser = pm.getParser();

		///////////////////////////////////
		// SET THE TRANSACTION ID
		///////////////////////////////////
		stats.startTask(20000012);
		// The id is assigned only while the context has none, so a retry or reprepare keeps the id
		// from the first attempt instead of drawing a new one.
		if(tCtx.tranId.get() == null) {
			boolean addPrefix = true;

			Long id;

			// With translation enabled the id comes from the SMH and no prefix is added; otherwise
			// the database supplies the next id and setCmxTranId adds the prefix.
			if(SystemContext.getEnableTranIdTranslation()) {
				if(isTraceInstance()) {
				    TraceHelper.traceProcessorMessage(log, pm, " translateid ");
				}
				try {
					id = pmtparser.translateSmhTranId();
					addPrefix = false;
				}
				catch(OseCodedException e) {
					OseCodedException error = new OseCodedException(
							"5333", "0005",
							"", e);
			    	errH.handleAPIError(20000012, error, pm);
			    	throw error;
				}
			}
			else {
				try {
					id = meh.getNextTranId(pm.tctx);
				}
				catch(SQLException e) {
					errH.handleDatabaseError(20000012, e, pm);
			    	throw e;
				}
			    if(isTraceInstance()) {
			    	TraceHelper.traceProcessorMessage(log, pm, "presettranid ");
			    }
			}

			try {
				String strtranid = pmtparser.setCmxTranId(id, addPrefix);
				tCtx.stranId.set(strtranid);
			}
			catch(OseCodedException e) {
				OseCodedException error = new OseCodedException(
						"5333", "0005",
						"id:" + id + ":", e);
				errH.handleAPIError(20000012, error, pm);
				throw error;
			}

			stats.finishTask(20000012);

			// Stored only after setCmxTranId succeeds, so a failure leaves the id unset and the
			// next attempt assigns one again.
			tCtx.tranId.set(id);

		    if(isTraceInstance()) {
		    	TraceHelper.traceProcessorMessage(log, pm, "  set tranid ");
		    }
		}

		///////////////////////////////////
		// READ THE MEH TABLE
		///////////////////////////////////
		int numInserted = 0;
		// The first read runs only when this task-cache flag is on, and numInserted stays 0
		// otherwise.
		if(tCtx.taskCache.getBoolVal(31000000)) {
			numInserted = readMeh(meh, pm, isRetry, isReprepare, Constants.OseIteration.ITERATION0);
		}

		if(isTraceInstance()) {
			TraceHelper.traceProcessorMessage(log, pm, "   post read ");
			TraceHelper.trace(log, "   post read ", numInserted + " segs inserted ");
		}

		// serialize any data that has already been broken into segments
		ProcessorMessage.serializeDataInPlace(pm) ;

		String orig_smh_resp_req = null;
		SMHParser smh = pm.getParser().getSMH();

		// Saved so the value can be restored after the key-resolve and score passes change the
		// response requirement.
		orig_smh_resp_req = smh.getSmhRespReq();

		// ask OSE to resolve the complex keys and then
		// go get the records out of the database
		if (pmtparser.numUnresolvedKeys.get() > 0)
		{

		    ///////////////////////////////////
		    // SCORE: send message to OSE
		    ///////////////////////////////////
			if(isTraceInstance()) {
				TraceHelper.traceHeading(log, "STEP 3a: Resolving Complex Keys -----", isReprepare, isRetry);
			}
			// tell ose to resolve the keys
			pmtparser.setSmhRespReqResolve();

			// score the transaction
			boolean ok  = scoreIt(pm, isRetry, isReprepare, Constants.OseIteration.RESOLVEKEYS);

		    if(isTraceInstance()) {
		    	TraceHelper.traceProcessorMessage(log, pm, " post keyres ");
		    }

		    // Restored before ok is checked, so a failed pass still leaves the SMH with its
		    // original value.
		    SMHParser smh1 = pm.getParser().getSMH();
			smh1.setSmhRespReq(orig_smh_resp_req);

			if(!ok)
				return false;

			if(isTraceInstance()) {
				TraceHelper.traceHeading(log, "STEP 3b: Reading MEH (Complex Keys)--", isReprepare, isRetry);
			}

			///////////////////////////////////
			// READ THE MEH TABLE
			///////////////////////////////////
			int numInserted2 = 0;
			// Unlike the first read, this second read is not gated by a flag; it runs whenever key
			// resolution succeeds.
			numInserted2 = readMeh(meh, pm, isRetry, isReprepare, Constants.OseIteration.RESOLVEKEYS);

			if(isTraceInstance()) {
				TraceHelper.traceProcessorMessage(log, pm, "  post read2 ");
				TraceHelper.trace(log, "  post read2 ", numInserted2 + " segs inserted ");
			}
		}


	    if(isTraceInstance()) {
			TraceHelper.traceHeading(log, "STEP  4: Scoring transaction --------", isReprepare, isRetry);
		}
		///////////////////////////////////
		// SCORE: send message to OSE
		///////////////////////////////////

		pm.tctx.setSrpHop1Etime();

		// reset the response requirements -- if resolved
		pmtparser.setSmhRespReqScore();

		boolean ok = true;
		// With this flag off, scoring is skipped and ok stays true, so the write step still runs.
		if(tCtx.taskCache.getBoolVal(60000002)) {
			// score the transaction
			ok = scoreIt(pm, isRetry, isReprepare, Constants.OseIteration.ITERATION0);
		}

	    if(isTraceInstance()) {
	    	TraceHelper.traceProcessorMessage(log, pm, "    post ose ");
	    }

	    SMHParser smh1 = pm.getParser().getSMH();
		smh1.setSmhRespReq(orig_smh_resp_req);

		if(!ok)
			return false;

		pm.tctx.setSrpHop3Stime();

	    try {
	    	// Segments are truncated before the write, and a failure stops the attempt before
	    	// anything is written.
	    	pm.getParser().truncateSegsIfNecessary();
	    }
		catch(OseCodedException e) {
	    	errH.handleAPIError(71000000, e, pm);
	    	throw e;
		}

	    ///////////////////////////////////
	    // WRITE THE MEH TABLE
		///////////////////////////////////
		if(isTraceInstance())
            TraceHelper.traceHeading(log, "STEP  5: Writing MEH ----------------", isReprepare, isRetry);

		int numWritten = 0;
		if(tCtx.taskCache.getBoolVal(71000000))
			numWritten = writeMeh(meh, pm, isRetry, isReprepare);

	    if(isTraceInstance()) {
		    TraceHelper.trace(log, "       wrote ", numWritten + " segs ");
	    }

	    // set the ending timestamp
	    pm.tctx.setSrpTimestamp3();

		return true;
	}

	public int readMeh(MehInterface meh, ProcessorMessage pm,
			boolean isRetry, boolean isReprepare, Constants.OseIteration iteration)
		throws SQLException, OseCodedException
	{
		// The first-read task ids are the defaults; the RESOLVEKEYS iteration switches to the
		// second-read ids and records its start time in a separate BAR field.
		int readTask = 31000000;
		int rbackTask = 33000000;
		int selTask = 34000000;

		if(iteration == Constants.OseIteration.RESOLVEKEYS) {
			readTask = 51000000;
			rbackTask = 53000000;
			selTask = 54000000;
			tCtx.barMehRead2StartTS.set(System.currentTimeMillis());	// store time for BAR
		} else {
			tCtx.barMehReadStartTS.set(System.currentTimeMillis());		// store time for BAR
		}

		///////////////////////////////////
		// READ THE MEH TABLE
		///////////////////////////////////
		TransactionParser pmtparser = pm.getParser();
		pm.getTranMeas().startTask(readTask, isRetry, isReprepare);

		int numInserted = 0;
		try {
			numInserted = meh.mehRead(pmtparser, pm.tctx, iteration, isRetry, isReprepare);
		}
		catch(SQLException e)
		{
			errH.handleDatabaseError(readTask, e, pm);
			throw e;
		}
		catch(OseCodedException e)
		{
			errH.handleAPIError(readTask, e, pm);
			throw e;
		}
		finally
		{
			pm.getTranMeas().finishTask(readTask, isRetry, isReprepare);
		}

		int numMissing = 0;
		try {
			// if we successfully inserted rows, we will do a select for update
			if(numInserted > 0) {
				// When rows were inserted, the read's work is rolled back without closing the
				// connection, and then the rows are selected for update; that call's count is
				// treated as missing rows.
				rollbackTransaction(rbackTask, meh, false, pm.getTranMeas(), isRetry, isReprepare);

				pm.getTranMeas().startTask(selTask, isRetry, isReprepare);
				numMissing = meh.mehSelectForUpdate(pmtparser, pm.tctx, iteration, isRetry, isReprepare);
			}
		}
		catch(SQLException e)
		{
			errH.handleDatabaseError(selTask, e, pm);
			throw e;
		}
		catch(OseCodedException e)
		{
			errH.handleAPIError(selTask, e, pm);
			throw e;
		}
		finally
		{
			// finishTasksIfNecesary is used because selTask is started only when rows were
			// inserted.
			pm.getTranMeas().finishTasksIfNecesary(selTask);
		}
		// Missing rows do not fail the attempt: a throttled error 5337 (5338 on the key-resolution
		// pass) is logged, and the insert count is still returned.
		if(numMissing > 0)
		{
			String selcode = "5337";
			if(iteration == Constants.OseIteration.RESOLVEKEYS) {
				selcode = "5338";
			}
			errCtx.throttleError(log, new OseCodedException(selcode), "");
		}
		return numInserted;
	}

	/**
	 * Writes the segments through the meh under task 71000000; each error is reported and
	 * rethrown, and the timing is always closed.
	 */
	public int writeMeh(MehInterface meh, ProcessorMessage pm,
			boolean isRetry, boolean isReprep)
		throws SQLException, OseCodedException
	{
		tCtx.barMehWriteStartTS.set(System.currentTimeMillis());		// store time for BAR

		pm.getTranMeas().startTask(71000000, isRetry, isReprep);
		int numWritten = 0;
		TransactionParser tparser = pm.getParser();

		try
		{
			numWritten = meh.mehWrite(tparser, pm.tctx, isRetry, isReprep);
		}
		catch(SQLException e)
		{
			errH.handleDatabaseError(71000000, e, pm);
			throw e;
		}
		catch(OseCodedException e)
		{
			errH.handleAPIError(71000000, e, pm);
			throw e;
		}
		finally
		{
			pm.getTranMeas().finishTask(71000000, isRetry, isReprep);
		}
		return numWritten;
	}

	public boolean scoreIt(ProcessorMessage pm, boolean isRetry, boolean isReprep,
			Constants.OseIteration iteration)
	{
		int task = 60000002;
		int taskWait = 60000001;

		if(iteration == Constants.OseIteration.RESOLVEKEYS) {
			task = 40000002;
			taskWait = 40000001;
			tCtx.barScore2StartTS.set(System.currentTimeMillis());		// store time for BAR
		} else {
			tCtx.barScoreStartTS.set(System.currentTimeMillis());		// store time for BAR
		}

		////////////////////////////////////////////
		// Use the existing runner for that job
		////////////////////////////////////////////
		ScoringInterface runner = pm.tctx.getOseProcessor();
		// With no runner the message is marked rejected for a missing build number with code 5859
		// and false is returned, which leads call() into a reprepare.
		if(null == runner) {
			pm.tctx.rejectDueToNoBuildNum("5859");
			return false;
		}


		pm.getTranMeas().startTask(taskWait, isRetry, isReprep);

		// processMessage returns nothing; the outcome is read back from the context flags at the
		// end of this method.
		runner.processMessage(pm, isRetry, isReprep, iteration);
		pm.getTranMeas().finishTask(task, isRetry, isReprep);

		// compute post mod time so we can see how long a particular iteration
		// takes in the java domain
		if(pm.tctx.taskCache.getBoolVal(911000009))
		{
			TransactionParser tparser = pm.getParser();
			SegmentParser sp = tparser._srp.get();
			if(sp != null) {
				SRPParser srp = new com.ralnoro.finserv.creditfraud.ose.metadata.SRPParser(sp);
				Date sstart, modstart, rulstart, sfinish;
				sstart = modstart = rulstart = sfinish = null;

				try {
					sstart = srp.getSrpHop2Stime();
				}
				catch(OseCodedException e) {
					errH.handleAPIError(task, e, pm);
				}
				try {
					modstart = srp.getSrpTimestamp7();
				}
				catch(OseCodedException e) {
					errH.handleAPIError(task, e, pm);
				}
				try {
					rulstart = srp.getSrpTimestamp8();
				}
				catch(OseCodedException e) {
					errH.handleAPIError(task, e, pm);
				}
				try {
					sfinish = srp.getSrpHop2Etime();
				}
				catch(OseCodedException e) {
					errH.handleAPIError(task, e, pm);
				}

				long lsstart = 0L;
				long linitfinish = 0L;

				long lmodstart = 0L;
				long lmodfinish = 0L;

				long lrulstart = 0L;
				long lrulfinish = 0L;

				long lsfinish = 0L;

				// Each missing boundary falls back to the next later known timestamp. Example:
				// with sstart 1000, sfinish 1400 and both middle stamps null, init spans 1000 to
				// 1400, and no model or rule phase is added because their starts stay 0.
				if(sstart != null){
					lsstart = sstart.getTime();
				}
				if(modstart != null){
					lmodstart = modstart.getTime();
					linitfinish = lmodstart;
				}
				if(rulstart != null) {
					lrulstart = rulstart.getTime();
					lmodfinish = lrulstart;
					if(linitfinish == 0L)
						linitfinish = lrulstart;
				}
				if(sfinish != null) {
					lsfinish = sfinish.getTime();
					lrulfinish = lsfinish;
					if(lmodfinish == 0L)
						lmodfinish = lsfinish;
					if(linitfinish == 0L)
						linitfinish = lsfinish;
				}

			    if(isTraceInstance()) {
			    	StringBuilder sb = new StringBuilder();
			    	sb.append(StringHelper.toStringNameVal("initstart", lsstart));
			    	sb.append(StringHelper.toStringNameVal("modlstart", lmodstart));
			    	sb.append(StringHelper.toStringNameVal("rulestart", lrulstart));
			    	sb.append(StringHelper.toStringNameVal("allfinish", lsfinish));
					TraceHelper.trace(log, "             ", sb.toString());
			    }

				int tasksend  = 60000003;
				int taskinit  = 60000004;
				int taskmproc = 60000005;
				int taskrproc = 60000006;
				int taskrecv  = 60000007;

				if(iteration == Constants.OseIteration.RESOLVEKEYS) {
					tasksend  = 40000003;
					taskinit  = 40000004;
					taskmproc = 40000005;
					taskrproc = 40000006;
					taskrecv  = 40000007;
				}

				// add the model init time
				if(linitfinish > 0 && lsstart > 0)
					pm.getTranMeas().add(taskinit, lsstart, linitfinish, isRetry, isReprep);

				// add the model processing time
				if(lmodfinish > 0 && lmodstart > 0)
					pm.getTranMeas().add(taskmproc, lmodstart, lmodfinish, isRetry, isReprep);
				// add the ruleset processing time
				if(lrulfinish > 0 && lrulstart > 0)
					pm.getTranMeas().add(taskrproc, lrulstart, lrulfinish, isRetry, isReprep);

				// Send time runs from the Java-side task start to the runner's start stamp, and
				// receive time from the runner's finish stamp to the Java-side finish.
				TransactionMeas.TaskMeas stm = pm.getTranMeas().get(task);
				if(stm != null) {
					TransactionMeas.TaskTime stt = stm.getTask(isRetry, false, isReprep);

					// add the send time
					if(stt != null && lsstart > 0 && stt.start.get() > 0) {
						pm.getTranMeas().add(tasksend, stt.start.get(), lsstart, isRetry, isReprep);
					}
					// add the response received time
					if(stt != null && stt.finish.get() > 0 && lsfinish > 0) {
						pm.getTranMeas().add(taskrecv, lsfinish, stt.finish.get(), isRetry, isReprep);
					}
				}
			}
		}

		// Errors and rejections were already reported by the runner's processing; false tells
		// readScoreWrite to stop the attempt.
		if(pm.tctx.isErrored() || pm.tctx.isRejected()) {
			// message has already been handled
			return false;
		}
		if(pm.tctx.isRejectedDueToNoBuildNumFound()) {
			return false;
		}

		return true;
	}

	/**
	 * The queue's wait task is started before the put; if the put is interrupted, the interruption
	 * is traced, the message is not queued and task 10000031 is still finished.
	 */
	public void postProcessIt(ProcessorMessage pm)
	{
		if(postProcQueue == null)
			return;

		pm.getTranMeas().startTask(10000031);
		if(isTraceInstance()) {
			TraceHelper.traceHeading(log, "STEP  8: Queuing for post processing ");
			TraceHelper.traceProcessorMessage(log, pm, "    queueing ");
		}

		pm.getTranMeas().startTask(postProcQueue.getWaitTaskId());
		try {
			postProcQueue.putPostProcess(pm);
		}
		catch (InterruptedException e) {
			traceInterruptedException(log, e);
		}
		pm.getTranMeas().finishTask(10000031);

	}

	/**
	 * Returns null when construction, segment parsing or the RRR indicator step fails, each
	 * reported under task 20000002.
	 */
	public TransactionParser parseIt(OseMessage msg, TransactionMetadata meta, TransactionContext c, Charset encoding) {
		TransactionParser tp = null;
		try {
			// parse the incoming message
			tp = new TransactionParser(errCtx, meta, msg.getBytes(), encoding);
			tp.TraceVSegChunkSize.set(propCache.TraceVSegChunkSize);
			tp.TraceVSegMaxBytes.set(propCache.TraceVSegMaxBytes);

		} catch (OseCodedException e) {
	    	errH.handleAPIError(20000002, e, msg, c);
	    	return null;
		}

		if(c.isTraceInstance() && SystemContext.getTraceParser())
			tp.continueTracingInstance();

		int n = 0;
	    try
	    {
	    	n = tp.parseSegments(true);
		}
    	catch (OseCodedException e) {
	    	errH.handleAPIError(20000002, e, msg, c);
    		return null;
		}
		// No bytes parsed is reported as 5331 with the parser's state.
		if(n == 0)
		{
			// did not parse
			StringBuilder sb = new StringBuilder();
			sb.append(tp.toString());
	    	errH.handleAPIError(20000002, new OseCodedException("5331",
	    		"0004",
	    		sb.toString()),
	    		msg, c);
			return null;
		}
		// A partial parse is reported as 5332 but still returns the parser. Example: a 500-byte
		// message parsed to 480 bytes logs "recv=500 parsed=480", and determineRrrProcessInd is
		// skipped.
		if(n != msg.getLength())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("recv=");
			sb.append(msg.getLength());
			sb.append(" parsed=");
			sb.append(n);
			sb.append(" ");
			sb.append(tp.toString());
	    	errH.handleAPIError(20000002, new OseCodedException(
	    			"5332",
	        		"0004",
		    		sb.toString()),
	        		msg, c);
			return tp;
		}
		try
		{
			//get rrr process indicator from smh segment
			//which should have been parsed earlier
			c.determineRrrProcessInd(tp);

		} catch (OseCodedException e)
		{
	    	errH.handleAPIError(20000002, e, msg, c);
	    	return null;
		}

		return tp;
	}

	/**
	 * Returns null on every path. A failed rollback is logged, throttled, as 5336 with the task
	 * name; the timing is closed and, when closemeh is true, the context's meh is closed even if
	 * the rollback failed.
	 */
	public MehInterface rollbackTransaction(int task, MehInterface meh, boolean closemeh,
			TransactionMeas meas, boolean isretry, boolean isReprep)
	{
		meas.startTask(task, isretry, isReprep);
		try
		{
			meh.rollback();
		}
		catch(SQLException e)
		{
			errCtx.throttleException(log, e, "5336", "", ProcessorContext.getTaskName(task));
			return null;
		}
		finally
		{
			meas.finishTask(task, isretry, isReprep);
			if(closemeh) {
				tCtx.closeMeh();
			}
		}
		return null;
	}

	/**
	 * Gets the meh from the context, using the database context for the listener's task id; on
	 * SQLException the error is reported, the meh is closed and null is returned.
	 */
	public MehInterface startTransaction(ProcessorMessage pm, boolean isRetry,
			boolean isReprep)
	{


		MehInterface meh = null;
		try
		{
			meh = pm.tctx.getMeh(isRetry, isReprep, pm.getTranMeas(), pm.getMeta(), pCtx.getDbContext(pm.tctx.listenerTaskId));
		}
		catch(SQLException e)
		{
			errH.handleDatabaseError(20000001, e, pm);
			pm.tctx.closeMeh();
			return null;
		}

		return meh;
	}

	/**
	 * Builds the on-demand return parser from the request parser, fills in the response values and
	 * signals it to the context. Each error is recorded and processing continues, so the signalled
	 * response can be null.
	 */
	public TransactionParser prepareResponse(ProcessorMessage pm)
	{
		if(isTraceInstance()) {
			TraceHelper.traceHeading(log, "STEP  6: Updating SMH, SRP ----------");
		}
		if(traceTranDet){
			pm.getTranMeas().startTask(80000004);
		}

		pm.tctx.setSrpHop3Etime();
		pm.tctx.setSrpTimestamp4();


		TransactionParser tparser = pm.getParser();

		TransactionParser response = null;
		try {
			response = TransactionParser.prepareOnDemandReturn(errCtx, tparser);
		}
		catch (OseCodedException e)
		{
			// record the error and continue
			errH.handleAPIError(80000004, e, pm);
		}

		if(isTraceInstance()) {
			TraceHelper.traceSegments(log, response, " prepare odr ");
		}

		try
		{
			pm.tctx.updateResponseValues(response, null, null);
		} catch (OseCodedException e)
		{
			// record the error and continue
			errH.handleAPIError(80000004, e, pm);
		}

		if(isTraceInstance()) {
			TraceHelper.traceProcessorMessage(log, pm, "     updated ");
		}

		if(traceTranDet) {
			pm.getTranMeas().finishTask(80000004);
		}

		pm.tctx.signalResponseReady(response);
		return response;
	}



}
