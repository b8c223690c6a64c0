/*
 * Manages the scoring engine's lifecycle by holding one running ScoringContext and one staged
 * ScoringContext and swapping between them. startOse and reStartOse take a shared reentrant lock
 * and are gated by controllerRunState. Both call restartOse, which reuses or creates a staged
 * context through stageCreate, brings its engines up one at a time while stepping the online
 * context down, and then promotes it with stageCommit. stageCommit makes the staged context the
 * running one, shuts the previous one down and records both with the measurement context. Readers
 * such as getMetadata, verbose and the status and summary methods read the two references without
 * taking the lock.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketMessageService;
import com.ralnoro.finserv.creditfraud.ose.metadata.MultiOrgDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Controller component of OSE Scoring Engine
 *
 */

public class OseControllerContext extends InitTracer {

	/**
	 * Shared log4j logger; turning on its trace level also turns on the extra trace output checked
	 * by isTraceEnabled.
	 */
	protected static final Logger log = Logger.getLogger( OseControllerContext.class );


	/**
	 * Controller-level run state: startOse and reStartOse go ahead only when its start() or
	 * restart() returns true, and stageCommit, stageDestroy and shutdown move it to the matching
	 * completed state.
	 */
	public final AtomicState controllerRunState = new AtomicState("OseControllerContext");
	private final OseWrapperParams oseParams;
	private final ProcessorContext pCtx;

	/**
	 * Every mutating entry point except shutdown uses tryLock rather than lock. A busy caller gets a throttled
	 * 9103 warning and a null or false result instead of blocking. The lock is reentrant, so
	 * stageCreate and stageCommit still succeed when called from restartOse under startOse or
	 * reStartOse.
	 */
	final ReentrantLock
		controllerRunStateLock = new ReentrantLock();

	/**
	 * Context being built but not yet serving; only stageCreate sets it, at its very end, and
	 * stageCommit or stageDestroy clear it.
	 */
	private final AtomicReference<ScoringContext>
		staged = new AtomicReference<ScoringContext>();
	/**
	 * Context currently serving; it stays null until the first successful stageCommit, and
	 * isOnline, getMetadata and getControllerSet all read it.
	 */
	final AtomicReference<ScoringContext> running = new AtomicReference<ScoringContext>();
	/**
	 * Incremented on every stageCreate attempt, including failed ones, so the first ident is "SC1"
	 * and a failed attempt leaves a gap in the numbering.
	 */
	private final AtomicLong
		parentCount = new AtomicLong(0);

	// engine levels per input type (sync, saf, batch)
	public final AtomicInteger syncLevel, asyncLevel, batchLevel;


	/**
	 * Counts only reStartOse runs in which restartOse returned false; a failed startOse marks the
	 * controller dead instead.
	 */
	public final AtomicInteger failedRestarts = new AtomicInteger(0);

	/**
	 * Same AtomicBoolean object as SystemContext.TraceSASAdmin, so setting that flag anywhere
	 * turns on this class's extra trace output.
	 */
	final AtomicBoolean TraceSASAdmin = SystemContext.TraceSASAdmin;


	/**
	 * Does nothing for null metadata; otherwise it passes each org definition to
	 * ProcessorContext.addTasks, and stageCreate calls it once per new staged context.
	 */
	public static void addTasksFromMetaqdata( TransactionMetadata m ) {

		if( m == null ) return;

		for( MultiOrgDefinition o : m.getOrgs() ) {
			ProcessorContext.addTasks( o );
		}
	}

	/**
	 * Puts a label before each count, with a space before and after each part; for example, (2, 1,
	 * 0) gives " Input 2 InputSaf 1 InputBatch 0 ".
	 */
	public static String
		getReadableString( int sync, int async, int batch ) {
		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		sb.append("Input");
		sb.append(" "); sb.append(sync);
		sb.append(" "); sb.append("InputSaf");
		sb.append(" "); sb.append(async);
		sb.append(" "); sb.append("InputBatch");
		sb.append(" "); sb.append(batch);
		sb.append(" ");
		return sb.toString();
	}

	private final ProcessorParams procparams;
	private final DbParams dbparams;

	/**
	 * Keeps the processor and database params for the cache monitor that restartOse starts. Each
	 * level counter comes from the params for its type code, and a new zero counter is used when
	 * the params return null, so the final fields are never null.
	 */
	public OseControllerContext(
		ProcessorContext ctx,
		OseWrapperParams ose
	) {
		procparams = ctx._params;
		dbparams = ctx.getMehParams();
		oseParams = ose;
		pCtx = ctx;

		ProcessorParams pp = pCtx._params;
		AtomicInteger i = null;

		i = pp.getNumScoreOffline( 200000000 );
		if( i != null )
			syncLevel = i;
		else
			syncLevel = new AtomicInteger(0);

		i = pp.getNumScoreOffline( 300000000 );
		if( i != null )
			asyncLevel = i;
		else
			asyncLevel = new AtomicInteger(0);

		i = pp.getNumScoreOffline( 400000000 );
		if( i != null )
			batchLevel = i;
		else
			batchLevel = new AtomicInteger(0);
	}


	/**
	 * Reads only the running context, so this returns null while nothing is online, even when a
	 * context is staged.
	 */
	public TransactionMetadata getMetadata() {
		ScoringContext runningnow = running.get();
		if( runningnow == null ) return null;
		return runningnow.getMetadata();
	}

	/**
	 * Returns null when nothing is online, so the verbose methods add 0 for that type.
	 */
	private OseControllerSet getControllerSet( int type ) {
		ScoringContext runningnow = running.get();
		if( runningnow == null ) return null;
		return runningnow.getControllerSet( type );
	}

	public OseControllerSet getOseProcessor( int type ) {
		return getControllerSet( type );
	}

	/**
	 * True only once a staged context has been committed; this does not depend on
	 * controllerRunState.
	 */
	public boolean isOnline() {
		return( running.get() != null );
	}

	public boolean isRunning() {
		return( controllerRunState.isRunning() );
	}

	public boolean isRestarting() {
		return( controllerRunState.isRestarting() );
	}

	public void logStatus() {
		ScoringContext r = running.get();
		if( r != null ) {
			LogHelper.logsubheader0( log, " Online Scoring Context" );
			r.logStatus();
		}
		r = staged.get();
		if( r != null ) {
			LogHelper.logsubheader0( log, " Staged Scoring Context" );
			r.logStatus();
		}
	}

	public void logStatus( String who ) {
		LogHelper.logheader( log,
		    " OSE Controller Context", who );

		LogHelper.logMessage(log,toString());
		logStatus(  );

		LogHelper.logfooter( log,
		    " OSE Controller Context", who );
	}

	/**
	 * Does not wait for the lock: when another thread holds it, this logs a throttled 9103 warning
	 * and returns null, which it also returns when nothing is online.
	 */
	public TransactionMetadata pingMetadata() {
		TransactionMetadata m = null;
		if( ! controllerRunStateLock.tryLock() ) {
			getErrorContext().throttleWarn( log, "9103", " setlevel+up " + toString() );
			return null;
		}
		try {
			ScoringContext r = running.get();
			if( r == null ) return null;
			m = r.pingMetadata();
		} finally {
			controllerRunStateLock.unlock();
		}
		return m;
	}


	/**
	 * trim() removes the padding from the verb, so RESTARTINGOSE reads "  ~~  ~~  ~~ restarting".
	 */
	private static final String RESTARTINGOSE =         "  ~~  ~~  ~~ " + "  restarting ".trim();
	private static final String RESTARTOSEOK =          "   SUCCESS   " + "  restarting ".trim();
	private static final String RESTARTOSEFAILED =      "   FAILED    ERROR, " + "  restarting ".trim();

	private static final String STARTINGOSE =         "  ~~  ~~  ~~ " + "    starting ".trim();
	private static final String STARTOSEOK =          "   SUCCESS   " + "    starting ".trim();
	private static final String STARTOSEFAILED =      "   FAILED    ERROR, " + "    starting ".trim();

	/**
	 * When either the shared flag or log4j trace is on, the extra trace lines are written at info
	 * level.
	 */
	boolean isTraceEnabled() {
		return( TraceSASAdmin.get() || log.isTraceEnabled() );
	}


	/**
	 * The caller must hold the lock, as startOse and reStartOse do; the result is true only when a
	 * staged context was committed.
	 */
	private boolean
		restartOse( int sync, int async, int batch ) {


		boolean starting = false;
		String verb = "  restarting ";
		ScoringContext online = running.get();
		// With nothing online this is a first start, which lets the loop below commit right after
		// the first engine.
		if( online == null ) { starting = true; verb = "    starting "; }

		String msg = "ScoreContext Input=" + sync + " InputSaf=" + async + " InputBatch=" + batch;
		LogHelper.logMessageDoing( log, verb, msg );

		ScoringContext stage = staged.get();
		// A staged context whose run state is dead is shut down and replaced instead of being
		// reused.
		if( stage != null && stage.runState.isDead() ) {
			LogHelper.logMessageDoing( log,
				"    stopping ",
				"dead StagedScoreContext " + stage.toString() );
			stage.shutdown();
			stage = null;
		}
		if( stage == null ) {
			LogHelper.logMessageDoing( log,
				"    creating ",
					 msg + ", new " + "StagedScoreContext" );
			// stageCreate's tryLock succeeds here because this thread already holds the reentrant
			// lock; stageCreate returns null on any failure, which leaves stage null.
			stageCreate( sync, async, batch );
			stage = staged.get();
		} else {
			LogHelper.logMessageDoing( log,
				"       using ",
					msg + ", existing " + "StagedScoreContext" + stage.toString() );
		}
		if( stage == null ) {
			// Nothing could be staged, so the online context, if there is one, gets a 5815 error
			// and keeps serving unchanged.
			if( online != null )
				online.handleSCError( "5815", "" );
			return( false );
		}
		
		stage.startDbCacheMonitor( dbparams, procparams );

		// bring the staged context up one engine at a time, to half capacity,
		// while the online context steps down
		int maxCapacity = stage.getMaxCapacity();
		if( online != null ) {
			// When a context is online, the target follows its capacity, so a restart keeps the
			// current size; a dead online context is handled like a first start.
			maxCapacity = online.getMaxCapacity();
			if( online.runState.isDead() )
				starting = true;

		}
		// halfway
		int halfCapacity = maxCapacity / 2;
		// Worked example: a maxCapacity of 5 gives 2 steps, and a maxCapacity of 1 gives 0, which
		// is raised to 1 so that at least one step runs.
		if( halfCapacity == 0 ) halfCapacity = 1;

		int
			run_asize=0, run_ssize=0, run_bsize=0;
		// The online context's capacity for each type is read once, before stepping down begins;
		// on a first start all three stay 0.
		if( online != null ) {
			run_ssize = online.getCapacity( 200000000 );
			run_asize = online.getCapacity( 300000000 );
			run_bsize = online.getCapacity( 400000000 );
		}

		boolean newbuildonline = false;
		for( int i = 0 ; i < halfCapacity ; i++ ) {
			String emsg = "engine " + (i+1) + "/" + halfCapacity + " ";
			LogHelper.logMessageDoing( log, verb, emsg );

			if( online != null ) {
				// On step i the online context is asked for its starting size minus i, so 4 sync
				// engines give 4 on step 0 and 3 on step 1, while the staged context is asked for
				// i of each type.
				online.decreaseCapacityByOneNoLessThanHalfResulting( run_ssize-i, run_asize-i, run_bsize-i );
			}
			stage.increaseCapacityByOneNoMoreThanHalfResulting( i, i, i );


			// Blocks until the staged context reports its level; if it is not connected at the
			// desired level, the ramp stops early.
			stage.waitForLevelReached();
			if( ! stage.isConnectedToDesiredLevel() ) {
				LogHelper.logMessageOkDoneNot( log,
					verb, emsg + ", not up to level in time" );
				break;
			}
			// on first start, or when the online context is dead, flash cut after the first engine
			LogHelper.logMessageOkDone( log, verb, emsg );
			if( i == 0 ) {
				if( starting && ! newbuildonline ) {
					LogHelper.logMessageDoing( log, "   flash cut ", emsg );
					// On success the loop ends at once, because stageCommit itself raises the new
					// context to full capacity.
					newbuildonline = stageCommit();
					if( newbuildonline ) {
						LogHelper.logMessageOkDone( log, "   flash cut ", emsg );
						break;
					}
					LogHelper.logMessageOkDoneNot( log, "   flash cut ", emsg );
				}
			}
		}

		// Covers restarts with a live online context: the commit comes only after the whole
		// half-capacity ramp, and only if the staged context is still at its desired level.
		if( !newbuildonline && stage.isConnectedToDesiredLevel() ) {
			LogHelper.logMessageDoing( log, "   flash cut ", msg );
			newbuildonline = stageCommit();
			if( newbuildonline )
				LogHelper.logMessageDoing( log, "   flash cut ", msg );
			else
				LogHelper.logMessageOkDoneNot( log, "   flash cut ", msg );
		}

		return( newbuildonline );
	}

	public OseErrorContext getErrorContext() {
		return( pCtx.getErrorContext() );
	}

	public ProcessorContext getProcContext() { return( pCtx ); }

	public OseWrapperParams getOseParams() { return( oseParams ); }


	/**
	 * Prefers the running context and falls back to the staged one, so callers get a context
	 * during a first start before the commit.
	 */
	public ScoringContext getScoreContext() {
		ScoringContext sctx = running.get();
		if( sctx != null ) return( sctx );
		return( staged.get() );
	}

	public ScoringContext getOnlineContext() {
		return( running.get() );
	}

	public ScoringContext getStagedContext() {
		return( staged.get() );
	}


	/**
	 * Unlike the other mutating entry points, this waits for the lock, so it runs after any start
	 * or restart already in progress; the online context is shut down before the staged one.
	 */
	public int shutdown() {
		int count = 0;
		controllerRunStateLock.lock();
		try {
			controllerRunState.stop();
			ScoringContext r = running.get();
			if( r != null )
				r.shutdown();
			r = staged.get();
			if( r != null )
				r.shutdown();
			controllerRunState.stopComplete();
		} finally {
			controllerRunStateLock.unlock();
		}
		return( count );
	}

	public boolean
		reStartOse( int sync, int async, int batch ) {
		boolean rtn = false;
		if( ! controllerRunStateLock.tryLock() ) {
			getErrorContext().throttleWarn( log, "9103", "  restarting " + controllerRunState.toString() );
			return( false );
		}

		try {
			// The run state decides whether a restart is allowed now; when it is not, no context
			// is touched and false is returned.
			if( controllerRunState.restart() ) {
				log.info( RESTARTINGOSE + toString() );
				rtn = restartOse( sync, async, batch );
				if( rtn ) {
					log.info( RESTARTOSEOK + toString() );
				}	else {
					failedRestarts.incrementAndGet();
					log.error( RESTARTOSEFAILED + toString() );
				}
			} else {
				log.info( "cant restart right now " + controllerRunState.toString() );
			}
			// Status is logged whether or not a restart was attempted.
			logStatus( "OseControllerContext" );
		} finally {
			controllerRunStateLock.unlock();
		}
		return( rtn );
	}

	public boolean
		startOse( int sync, int async, int batch ) {
		if( ! controllerRunStateLock.tryLock() ) {
			getErrorContext().throttleWarn( log, "9103", "    starting " + controllerRunState.toString() );
			return( false );
		}
		boolean rtn = false;
		try {
			// When the run state refuses to start, only the failed-start line is logged and false
			// is returned.
			if( controllerRunState.start() ) {
				log.info( STARTINGOSE + toString() );
				rtn = restartOse( sync, async, batch );
				if( rtn ) {
					log.info( STARTOSEOK + toString() );
				} else {
					// A failed first start marks the controller dead with code 5854 and does not
					// increment failedRestarts.
					controllerRunState.dead( new OseCodedException( "5854" ) );
				}
				logStatus( "OseControllerContext" );
			} else {
				log.error( STARTOSEFAILED + toString() );
			}
		} finally {
			controllerRunStateLock.unlock();
		}
		return( rtn );
	}

	public String toStateString() {
		return( controllerRunState.toString() );
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( controllerRunState.toString() );
		sb.append( " " );
		ScoringContext sctx = getOnlineContext();
		if( sctx != null ) {
			sb.append( sctx.toString() );
			sb.append( " " );
		}
		sctx = getStagedContext();
		if( sctx != null )
			sb.append( sctx.toString() );
		return( sb.toString() );
	}

	/**
	 * Starts with one line for the run state, then the online context's summary lines, then the
	 * staged context's.
	 */
	public List<String> toSummary() {
		List<String> lines = new ArrayList<String>();
		lines.add( controllerRunState.toString() );
		ScoringContext sctx = getOnlineContext();
		if( sctx != null ) {
			lines.addAll( sctx.toSummary() );
		}
		sctx = getStagedContext();
		if( sctx != null ) {
			lines.addAll( sctx.toSummary() );
		}
		return( lines );
	}

	/**
	 * Applies the flag to the controller sets of all three type codes and adds up the counts they
	 * return; a type with no running set adds 0.
	 */
	public int verbose( boolean verbose )
			throws OseCodedException {
		int count = 0;
		count += verbose( 200000000, verbose );
		count += verbose( 300000000, verbose );
		count += verbose( 400000000, verbose );
		return( count );
	}

	public static final String TAGFORK = "F", TAGEXEC = "E";
	public int verbose( int type, boolean verbose )
			throws OseCodedException {
		int count = 0;
		OseControllerSet set = getControllerSet( type );
		if( set != null )
			count += set.verbose( verbose );
		return( count );
	}

	/**
	 * A positive cnum targets only that numbered controller in the set; zero or a negative value
	 * applies the flag to the whole set, as the two-argument overload does.
	 */
	public int verbose( int type, int cnum, boolean verbose )
			throws OseCodedException {
		int count = 0;
		OseControllerSet set = getControllerSet( type );
		if( set != null ) {
			if( cnum > 0 )
				count += set.verbose( verbose, cnum );
			else
				count += set.verbose( verbose );
		}
		return( count );
	}

	// build numbers of the staged context, without taking it out of staging
	public Set<String> getStageVersion() {
		ScoringContext stage = staged.get();
		if( stage == null ) return( null );
		return( stage.buildnums.get() );
	}


	/**
	 * Removes and shuts down the staged context and marks the restart complete, even when nothing
	 * was staged. It returns the removed context, or null when nothing was staged or the lock was
	 * busy.
	 */
	public ScoringContext stageDestroy() {
		if( ! controllerRunStateLock.tryLock() ) {
			getErrorContext().throttleWarn( log, "9103", "shuttingdown " + controllerRunState.toString() );
			return( null );
		}
		try {
			ScoringContext prev = staged.getAndSet( null );
			if( prev != null ) {
				prev.shutdown();
			}
			controllerRunState.restartComplete();
			return( prev );
		} finally {
			controllerRunStateLock.unlock();
		}
	}

	public boolean stageCommit() {
		if( ! controllerRunStateLock.tryLock() ) {
			getErrorContext().throttleWarn( log, "9103", "   flash cut " + controllerRunState.toString() );
			return( false );
		}
		boolean starting = false;
		try {
			// The staged context is taken out first, so nothing is staged after this call,
			// including when it turns out to match the online ident.
			ScoringContext stage = staged.getAndSet( null );
			if( stage == null ) {
				return( false );
			}
			ScoringContext online = running.get();
			if( online == null ) {
				starting = true;
			} else {
				if( stage.ident.equals( online.ident ) ) {
					// staged context is the one already online, nothing to switch
					log.info( "no need commit, engine is already running" );
					stage.logStatus();
					online.logStatus();
					return( true );
				}
			}

			// switch the staged context online
			online = running.getAndSet( stage );
			// The running reference is switched before goOnline and the raise to full capacity, so
			// lock-free readers of running can see the new context while it is still coming up.
			stage.goOnline();
			stage.runState.startComplete();
			stage.increaseToFullCapacity();
			
			// starting was set when nothing was online, and it decides which completion the
			// controller state records.
			if( starting )
				controllerRunState.startComplete();
			else
				controllerRunState.restartComplete();


			// The previous context is shut down only after the new one is online. It is recorded
			// as closed before the new one is recorded as current.
			if( online != null ) {
				online.shutdown();
				getProcContext().getMeasContext().setClosedScoringContext( online );
			}
			getProcContext().getMeasContext().setCurrentScoringContext( stage );
			return( true );
		} finally {
			controllerRunStateLock.unlock();
		}
	}

	public ScoringContext stageCreate( int sync, int async, int batch ) {
		if( ! controllerRunStateLock.tryLock() ) {
			getErrorContext().throttleWarn( log, "9103", "     initing " + controllerRunState.toString() );
			return( null );
		}
		try {
			long parentnum = parentCount.incrementAndGet();
			ServerSocket ss = null;
			try {
				ss = SocketMessageService.create( oseParams );
			} catch( SocketException e ) {
				pCtx.getErrorContext().throttleException(
					log, e,
					"5811", "0000", oseParams.toString() );
				return( null );
			} catch( IOException e ) {
				pCtx.getErrorContext().throttleException(
					log, e,
					"5812", "0000", oseParams.toString() );
				return( null );
			}

			// For example, the third attempt gives "SC3", with connection contexts named
			// "SC3Parent" and "SC3Listener".
			String ident = "SC" + parentnum;
			ConnectionServerContext csc =
				new ConnectionServerContext(
						ident + "Parent", pCtx,
						60000002 );
			ConnectionServerContext lcsc =
				new ConnectionServerContext(
						ident + "Listener", pCtx,
						60000002 );
			ScoringContext stage = new ScoringContext(
					getProcContext(),
					this,
					ident, csc, lcsc, sync, async, batch, ss );

			// The new context's accept-timeout limit depends on whether a context is already
			// online, so a restart uses the online-specific limit.
			if( isOnline() ) {
				stage.maxAcceptTimeoutsOnExec.set( oseParams.sasAcceptTimeoutIvlsMaxOnline.get() );
			} else {
				stage.maxAcceptTimeoutsOnExec.set( oseParams.sasAcceptTimeoutIvlsMax.get() );
			}

			// A null parent controller (5813) or missing metadata (5814) shuts the new context
			// down and returns null, leaving staged unchanged.
			OseController scontroller = stage.initializeParent();
			if( scontroller == null ) {
				stage.shutdown();
				getErrorContext().throttleError(
					log,"5813", ident );
				return( null );
			}

			TransactionMetadata meta = stage.getMetadata();
			if( meta == null ) {
				stage.shutdown();
				getErrorContext().throttleError(
					log,"5814", ident );
				return( null );
			}
			addTasksFromMetaqdata( meta );

			if( isTraceEnabled() ) log.info( "got meta from Parent " + ident );

			// The context is stored in staged only after every step has succeeded, so restartOse
			// never receives a partly built context from here.
			staged.set( stage );

			return( stage );
		} finally {
			controllerRunStateLock.unlock();
		}
	}
}
