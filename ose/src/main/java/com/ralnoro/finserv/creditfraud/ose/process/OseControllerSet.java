package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseLogConstants;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.log4j.Logger;

/**
 * Class to manage a set of {@link OseController} objects (a set of controllers to a single SAS Server)
 * used through various threads of execution. 
 *    
 */
public class OseControllerSet extends InitTracer implements ScoringInterface, OseLogConstants {

	/**
	 * Null slots are skipped. Returns the first dead slot, or -1.
	 */
	private static int findDeadSlot(AtomicReferenceArray<OseController> slots) {
		if (slots == null)
			return -1;
		int size = slots.length();
		if (size <= 0)
			return -1;
		for (int i = 0; i < slots.length(); i++) {
			OseController o = slots.get(i);
			if (o == null)
				continue;
			if (o.isDead()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first null slot, or -1 when all slots are taken.
	 */
	private static int findEmptySlot(AtomicReferenceArray<OseController> slots) {
		if (slots == null)
			return -1;
		int size = slots.length();
		if (size <= 0)
			return -1;
		for (int i = 0; i < size; i++) {
			OseController o = slots.get(i);
			if (o == null)
				return i;
		}
		return -1;
	}

	protected final static Logger log = Logger
			.getLogger(OseControllerSet.class);

	/**
	 * The controllers that are reused several times to emit requests to SAS.
	 */
	protected final AtomicReferenceArray<OseController> controllers;

	private final AtomicReference<TransactionMetadata> meta = new AtomicReference<TransactionMetadata>();

	private final ScoringContext scoreCtx;
	final String ident;
	/**
	 * Type of processing context these controllers are assigned to
	 * (only a single type of parallelization per set)
	 */
	final int type;

	final int initsize;

	private final int halfsize;
	private final AtomicBoolean fullCapacity = new AtomicBoolean(false);

	// start time of the current clone operation, 0 when none is in progress
	private final AtomicLong cloneStartTS = new AtomicLong(0);
	private final AtomicLong cloneTimeOutCount = new AtomicLong(0);
	private final AtomicLong cloneCount = new AtomicLong(0);
	private final AtomicInteger cloneMaxMs;
	private final AtomicInteger numRunning = new AtomicInteger(0);
	private final AtomicInteger desiredSize = new AtomicInteger(0);
	
	private final AtomicInteger accConnects = new AtomicInteger(0);

	public OseControllerSet(int procType, int size, String id, ScoringContext sctx, AtomicInteger maxclonems) {
		super();
		type = procType;
		// ident is the given id with the task name of procType appended.
		ident = id + getTaskName(procType);
		initsize = size;
		// halfsize is at least 1. Example: size 5 gives 2, size 1 gives 1.
		int h = size / 2;
		if (h == 0)
			h = 1;
		halfsize = h;
		scoreCtx = sctx;
		controllers = new AtomicReferenceArray<OseController>(size);
		this.cloneMaxMs=maxclonems;
	}

	/**
	 * indication of incomplete filling with work threads. 
	 * A clone operation running longer than the maximum clone time is counted as timed out
	 * and no longer treated as in progress.
	 * @return true when further engine clone operations are needed
	 */
	synchronized boolean areMoreEnginesNeeded() {
		// A clone that has run longer than cloneMaxMs is counted as timed out, reported and
		// cleared, so a lost clone cannot block further clone requests. Example: started at 1000,
		// limit 5000, checked at 7000, so 6000 elapsed is more than 5000 and it times out.
		long lastone = cloneStartTS.get();
		if (lastone > 0) {
			long timenow = System.currentTimeMillis();
			if ((timenow - lastone) > cloneMaxMs.get()) {
				cloneTimeOutCount.incrementAndGet();
				scoreCtx.handleSCError("5835",
						this.toString());
				setInProgress(false);
			}
		}

		if (isInProgress())
			return false;
		return !isConnectedToDesiredLevel();
	}

	/**
	 * cloneStartTS doubles as the in-progress flag: nonzero is the start time of the running
	 * clone, 0 means none. Each start increments cloneCount.
	 */
	synchronized void setInProgress(boolean ok) {
		if (ok) {
			cloneStartTS.set(System.currentTimeMillis());
			cloneCount.incrementAndGet();
		}else{
			cloneStartTS.set(0);
		}
		return;
	}

	/**
	 * Switching full capacity off leaves desiredSize unchanged.
	 */
	synchronized void setFullCapacity(boolean on){
		// when fully connected, fix desired size to maximum
		if (on) desiredSize.set(initsize);
		fullCapacity.set(on);
	}
	/**
	 * indicator for number of controllers that were desired at this controller set.
	 * @return true when the number of running controllers matches the desired number
	 *         (or the full size when at full capacity)
	 */
	synchronized boolean isConnectedToDesiredLevel() {
		// This tests equality, so more running than the target also counts as not connected.
		int n=numRunning.get();
		if (fullCapacity.get()){
			if (n==initsize) return true;
			return false;
		}
		return n==desiredSize.get();
		
	}

	private synchronized boolean isInProgress() {
		if (cloneStartTS.get() > 0)
			return true;
		return false;
	}

	
	/**
	 * Counters change only when a slot was actually taken. A successful add also ends the current
	 * clone operation.
	 */
	synchronized boolean addNewConnection(OseController o) {
		boolean added = addOne(o);
		if (added) {
			accConnects.incrementAndGet();
			numRunning.incrementAndGet();
			setInProgress(false);
		}
		return added;
	}

	private synchronized boolean addOne(OseController o) {
		if (o == null)
			return false;
	
		boolean traceIt = isTraceEnabled();
		final String verb = "      adding ";
		String msg = ident + "OseControllerSet addOne() "
				+ o.getIdentifier() + " ";
		if (traceIt) {
			LogHelper.logMessageDoing(log, verb, msg + o.toString());
		}

		// Empty slots are tried first. compareAndSet takes the slot only if it still holds null.
		int pos = findEmptySlot(controllers);
		boolean ok = false;
		if (pos >= 0 && pos < initsize ){
			ok = controllers.compareAndSet(pos, null, o) ;
		}
		if (ok) {
			if (traceIt) {
				LogHelper.logMessageOkDone(log, verb, msg + "       using "
						+ "Empty" + " " + pos);
			}
			return true;
		}
		if (traceIt) {
			LogHelper.logMessageOkDoneNot(log, verb, msg
					+ "       using " + "Empty" + " " + pos);
		}

		pos = findDeadSlot(controllers);
		 if (pos >= 0 && pos < initsize ){
			 OseController dead = controllers.get(pos);
			 ok = dead != null && dead.isDead() && controllers.compareAndSet(pos, dead, o) ;
			 if (ok) numRunning.decrementAndGet();
		 }
		 
		 if (ok) {
			 if (traceIt) {
				 LogHelper.logMessageOkDone(log, verb, msg
						 + "       using " + "Dead" + " " + pos);
			}
			return true;
		}
		if (traceIt && traceIt) {
			LogHelper.logMessageOkDoneNot(log, verb, msg
					+ "       using " + "Dead" + " " + pos);
		}
		return false;
	}

	/**
	 * The scan starts after pos and wraps around to just before it, so pos itself is never
	 * returned. With -1 it covers every slot from 0. Only non-null, non-dead, responsive
	 * controllers qualify.
	 */
	private int findOneThatIsNotDead(int pos) {
		if (initsize <= 0)
			return -1;
		for (int i = pos + 1; i < initsize; i++) {
			OseController o = controllers.get(i);
			if (o == null)
				continue;
			if (o.isDead())
				continue;
			if (!o.isResponsive())
				continue;
			return i;
		}
		for (int i = 0; i < pos; i++) {
			OseController o = controllers.get(i);
			if (o == null)
				continue;
			if (o.isDead())
				continue;
			if (!o.isResponsive())
				continue;
			return i;
		}
		return -1;
	}

	synchronized List<OseController> flushDeadOnes() {
		List<OseController> del = new ArrayList<OseController>();
		for (int i = 0; i < initsize; i++) {
			OseController o = controllers.get(i);
			if (o == null)
				continue;
			if (!o.isDead())
				continue;
			// getAndSet clears the slot, and numRunning drops only when a controller was really
			// taken out, so it falls once per removed controller.
			o = controllers.getAndSet(i, null);
			if (o == null)
				continue;
			del.add(o);
			numRunning.decrementAndGet();
		}
		return del;
	}
	
 
	@Override
	public TransactionMetadata getMetadata() {
		return meta.get();
	}

	OseController getOne() {
		// The search starts at slot 0, so lower slots are favoured. Returns null when no live
		// controller exists.
		int idx = findOneThatIsNotDead(-1);
		if (idx < 0)
			return null;
		OseController o = controllers.get(idx);
		if (o == null) {
			idx = findOneThatIsNotDead(idx);
			if (idx < 0)
				return null;
			o = controllers.get(idx);
		}
		String osestr = "none";
		if (o != null)
			osestr = o.toString();
		if ((log.isTraceEnabled()))
			LogHelper.logMessageDoing(log, "       found ", ident + " "
					+ osestr + " " + toStringSizes());
		return o;
	}

	private OseController getOne(int hashCode) {
		int size = initsize;
		if (size < 0)
			return null;
		// Math.abs is applied after %, so the index stays within 0..size-1. Example: hash -7, size
		// 4 gives -3, then 3. A null or dead slot falls back to the first live controller.
		int code = Math.abs(hashCode % size);
		final OseController ose = controllers.get(code);
		if (ose != null && !ose.isDead())
			return ose;
		return getOne(); // fall back to any live controller
	}

	private boolean isTraceEnabled() {
		// Tracing is on when the logger is at TRACE level, init tracing is set, or the global
		// admin trace flag is set.
		return (log.isTraceEnabled()) || getTraceInit()
				|| (SystemContext.TraceSASAdmin.get());
	}


	
	/**
	 * logs the status of this set and its controllers at INFO level
	 *
	 */
	public void logStatus(){
		LogHelper.logsubheader1(log, " OSE Controller Status  " + ProcessorContext.getTaskName(type)  );
		log.info(toString());
		for (int i = 0; i < initsize; i++) {
			OseController o = controllers.get(i);
			if (o == null)	continue;
			log.info(i+1+"/"+initsize+" "+o.toString());
			if ((log.isTraceEnabled())) o.logStatus();
		}
	}

	/**
	 * Process the ProcessorMessage pm on one of the controllers of this set.
	 * The transaction is rejected when no controller is available.
	 */
	@Override
	public ProcessorMessage processMessage(ProcessorMessage pm, boolean isretry, boolean isreprep, Constants.OseIteration iteration) {
		String errcode;
		int size = initsize;
		if (size <= 0) {
			pm.tctx.rejectDueToNoBuildNum("5858"); 
			return null;
		}
		// The slot follows the message's hash, so the same message object goes to the same
		// controller while that controller is alive.
		int code = Math.abs(pm.hashCode() % size);
		OseControllerInterface ose = getOne(code);
		if (ose == null) {
			pm.tctx.rejectDueToNoBuildNum("5858");
			return null;
		}
		if (!ose.isDead()) {
			return ose.processMessage(pm, isretry, isreprep, iteration);
		}
		// One more selection is made when the chosen controller is dead. If that also fails, the
		// message gets an API error and is rejected.
		ose = getOne(code);
		if (ose != null) {
			return ose.processMessage(pm, isretry, isreprep, iteration);
		}
		errcode = "5862";
		StringBuilder sb= new StringBuilder();
		
		OseCodedException osee = new OseCodedException(errcode, "0000", sb.toString()); 
		this.getEH().handleAPIError(60000002, osee, pm);
		pm.tctx.rejectDueToSASDeath(errcode);
		return null;
	}
	
	/**
	 * returns a list of all currently instantiated controllers and marks any
	 * controller storage in {@link OseControllerSet} object as free so it can
	 * be used again
	 * 
	 * @return list of controllers that was flushed
	 */
	synchronized List<OseController> removeAll(){
		// Slots are freed without changing numRunning or desiredSize.
		List<OseController> del = new ArrayList<OseController>();
		for (int i = 0; i < initsize; i++) {
			OseController o = controllers.getAndSet(i, null);
			if (o == null)	continue;
			del.add(o);
		}
		return del;
	}
	
	public ErrorHandler getEH(){ return scoreCtx.getEH(); };
	/**
	 * Lowers the desired size by one, not below half the set size, and removes
	 * dead controllers and those beyond the new level.
	 * @param expect the desired size the caller expects to be current
	 * @return list of removed controllers (meant to be evicted)
	 */
	synchronized List<OseController> removeOneNoLessThanHalfResulting(int expect) {
		
		final String verb = " setlevel-dn ";   
		final String msg = ident + " exp="+expect+" ";
		// Lowering the level always leaves full-capacity mode, even when nothing is removed.
		fullCapacity.set(false);
		if (isTraceEnabled()){
			LogHelper.logMessageDoing(
					log, 
					verb, msg+toStringSizes());
		}
		List<OseController> del = new ArrayList<OseController>();
		if (initsize == 0 ) return del;
		final int actualLevel=numRunning.get();
		// Nothing is removed when one fewer would drop below halfsize. Example: size 8, halfsize
		// 4, running 4 leaves everything as it is.
		if (actualLevel-1 < halfsize){  
			if ((isTraceEnabled()))
				LogHelper.logMessageOkDoneNot(log, verb, 
						msg+"already down to half level "+toStringSizes());
			return del;
		}
		int num;
		num=expect-1;
		if (num<0) num=0;
		// The compareAndSet on expect makes a caller holding a stale target fail without changing
		// anything. The target only moves from expect to expect-1 and never below 0.
		if (!desiredSize.compareAndSet(expect, num)){
			if ((isTraceEnabled()))
				LogHelper.logMessageOkDoneNot(log, verb, 
						msg+"compare and set failed"+toStringSizes());
			return del;
		}
		
		
		
		int numdel = actualLevel-num;
		if (numdel <= 0){
			if ((isTraceEnabled()))
				LogHelper.logMessageOkDoneNot(log, verb, 
						msg+"none to shutdown "+toStringSizes());
			return del;
		}	
		int nrunning=0;
		for (int i = 0; i < initsize; i++) {
			OseController o = controllers.get(i);
			if (o == null)	continue;
			// Dead controllers are always removed. A live one is removed only once
			// actualLevel-numdel live ones have been kept, and the first live one is always kept.
			if (o.isDead() || (nrunning>0 && nrunning>=actualLevel-numdel) ){
				o = controllers.getAndSet(i, null);
				if (o != null) {
					del.add(o);
					numRunning.decrementAndGet();
				}
			}else{
			   nrunning++;
			}
		}
		if (isTraceEnabled())
			LogHelper.logMessageOkDone(log, verb, 
					msg+toStringSizes());
		
		return del;
	}
	
	synchronized boolean setDesiredSizeHigherByOneNoMoreThanHalf(int expect) {
		
		final String verb = " setlevel+up ";   
		final String msg = ident + " exp="+expect+" ";
		if (isTraceEnabled()){
			LogHelper.logMessageDoing(
					log, 
					verb, msg+toStringSizes());
		}
		if (initsize == 0 ) return false;
		int curlevel = desiredSize.get();
		// The target is raised only while the result stays at or below halfsize. Example: size 8,
		// target 4 is refused. Only the target changes here; no controller is added.
		if (curlevel+1 > halfsize){
			if ((isTraceEnabled()))
				LogHelper.logMessageOkDoneNot(log, verb, 
						msg+"already up to half level "+toStringSizes());
			return false;
		}
		
		boolean retval= desiredSize.compareAndSet(expect, expect+1);
		if (!retval){
			if ((isTraceEnabled()))
				LogHelper.logMessageOkDoneNot(log, verb, 
						msg+"compare and set failed"+toStringSizes());
			return false;
		}
		
		if (isTraceEnabled())
			LogHelper.logMessageOkDone(log, verb, 
					msg+toStringSizes());
		
		return true;
	}

	/**
	 * The first non-null metadata is kept. null is accepted while none is set. Once metadata is
	 * set, every later call returns false, because values are not compared.
	 */
	boolean setMetadata(TransactionMetadata m) {
		TransactionMetadata curMeta = getMetadata();
		if (m==null && curMeta==null) return true;
		if (curMeta == null) {
			meta.set(m);
			return true;
		}
		if (m == null )
			return false;
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(ident);
		sb.append(" ");
		sb.append(toStringSizes());
		sb.append(" ");
		TransactionMetadata curMeta = getMetadata();
		if (curMeta==null){
			sb.append("no metadata available ");
		}else{
			sb.append("api ");
			sb.append(curMeta.getMessageApiVersion());
			final String mmv=curMeta.getModelMetadataVersion();
			if (!StringUtil.isEmpty(mmv)){
			sb.append("(");
			sb.append(mmv);
			sb.append(")");
			}
			sb.append(" ");
			sb.append(ATAG_BUILDNUM);
			sb.append("=");
			sb.append(curMeta.getBuildNums());
		}
		int runcount = 0;
		int downcount = 0;
		int emptycount = 0;
		StringBuilder sbstatelist = new StringBuilder();
		sbstatelist.append(" ");
		sbstatelist.append(":");
		// state of each slot: r running, d down, - empty
		for (int i = 0; i < initsize; i++) {
			OseController o = controllers.get(i);
			if (o == null)	{ 
				emptycount++;
				sbstatelist.append("-");
				continue;
			}
			if (o.isDead()) {
				downcount++;
				sbstatelist.append("d");
			} else{
			 runcount++;
			 sbstatelist.append("r");
			}

		}
		sbstatelist.append(":");
		sb.append(" ");
		sb.append("Running");
		sb.append("=");
		sb.append(runcount);
		if (downcount>0){
			sb.append(" ");
			sb.append("Down");
			sb.append("=");
			sb.append(downcount);
		}
		if (emptycount>0){
			sb.append(" ");
			sb.append("Empty");
			sb.append("=");
			sb.append(emptycount);
		}
		// The per-slot state list is appended only when there are slots.
		if (initsize>0) sb.append(sbstatelist.toString());
		return sb.toString();
	}

	public String toStringSizes() {
		StringBuilder sb = new StringBuilder();
		sb.append("Size");
		sb.append("=");
		sb.append(initsize);
		sb.append(" ");
		sb.append("Target");
		sb.append("=");
		sb.append(desiredSize.get());
		if (fullCapacity.get()){
			sb.append(" ");
			sb.append("Full");
		}
		sb.append(" ");
		sb.append("Running");
		sb.append("=");
		sb.append(numRunning.get());
		
		sb.append(" ");
		sb.append("Connect");
		sb.append("=");
		sb.append(accConnects.get());
		
		sb.append(" ");
		sb.append("Clone");
		sb.append("=");
		sb.append(cloneCount.get());
		
		sb.append(" ");
		sb.append("TimeOut");
		sb.append("=");
		sb.append(cloneTimeOutCount.get());
		final long longtime = cloneStartTS.get();
		if (longtime > 0) {
			// A local formatter is used because SimpleDateFormat is not thread-safe. CloneTs is
			// shown only while a clone is in progress.
			final SimpleDateFormat dt = new SimpleDateFormat(Constants.dateformatstr);
			final Date d = new Date(longtime);
			sb.append(" ");
			sb.append("CloneTs");
			sb.append("=");
			sb.append(dt.format(d));
		}
		return sb.toString();
	}

	/**
	 * changes verbose mode on one live controller
	 * @param verbose new verbose mode
	 * @return result of the controller, 0 when no controller is available
	 * @throws OseCodedException
	 */
	public int verbose(boolean verbose) throws OseCodedException {
		int count=0;
	  	OseController o = getOne();
	  	if (o == null )	return count;
	  	return o.verbose(verbose);
	  }

	/**
	 * Only the first controller with a matching connection number is changed. Returns 1 if one is
	 * found, else 0, and ignores the controller's own result.
	 */
	public int verbose(boolean verbose, int id) throws OseCodedException{
		  int count=0;
		  for (int i = 0; i < initsize; i++) {
				OseController o = controllers.get(i);
				if (o == null)	continue; 	
	  	        if (o._ctx.getConnNum()!=id) continue;
	  	        o.verbose(verbose);
	  	        count++;
	  	        break;
		  }
	  	    return count;
	  	   
	    }



}
