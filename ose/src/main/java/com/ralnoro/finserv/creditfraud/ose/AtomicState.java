/*
 * Tracks a component's lifecycle as an integer code held in CurrentState, and moves it between
 * states through changeState, which checks the expected source state while holding the object
 * lock. Each named state has a StateTime record that keeps its entry and exit times, the total
 * time spent in it and its exit count, and every successful transition updates two of these
 * records. Lifecycle methods such as start, startComplete, degrade, recover, stop and stopComplete
 * wrap changeState with the source states they allow. The start, restart and history figures shown
 * by the getters and toString are read from these records.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * OSE internal framework AtomicState machine
 */
public class AtomicState implements OseLogConstants {

  protected static final Logger log = Logger.getLogger(AtomicState.class);

  private static final int   NOSTATE    = -1;
  private static final int   INIT       = 0;
  private static final int   STARTING   = 1;
  private static final int   RUNNING    = 2;
  private static final int   STOPPING   = 3;
  private static final int   RECOVERING = 4;
  private static final int   RESTARTING = 5;
  private static final int   DEGRADED   = -3;
  private static final int   PAUSED     = -1;
  private static final int   STOPPED    = -2;
  private static final int   FATALLYDEAD     = -4;

  /**
   * Filled once in the static block below, and its key set decides which states get a StateTime in
   * each instance, so a code with no entry here has no timing record.
   */
  public static final Map<Integer, String> stateNames = new HashMap<Integer, String>();

  /**
   * Meant for display: a code with no usable entry in stateNames is reported as UNKNOWN.
   */
  public static final String getStateName(final int state) {
    String sn = stateNames.get(state);
    if (StringUtil.isEmpty(sn)) return "UNKNOWN";
    return sn;
  }
  static { 
    stateNames.put(new Integer(RECOVERING), "RECOVERING");
    stateNames.put(new Integer(PAUSED), "PAUSED");
    stateNames.put(new Integer(DEGRADED), "DEGRADED");
    stateNames.put(new Integer(INIT), "INIT");
    stateNames.put(new Integer(RUNNING), "RUNNING");
    stateNames.put(new Integer(STARTING), "STARTING");
    stateNames.put(new Integer(RESTARTING), "RESTARTING");
    stateNames.put(new Integer(STOPPING), "STOPPING");
    stateNames.put(new Integer(STOPPED), "STOPPED");
    // FATALLYDEAD is shown as DEAD, so the display name does not match the constant's name.
    stateNames.put(new Integer(FATALLYDEAD), "DEAD");
  };
  public static final String getInitStateName()   { return getStateName(INIT);   }
  public static final String getRunningStateName(){ return getStateName(RUNNING);   }
  public static final String getStoppedStateName(){ return getStateName(STOPPED);   }
  

  /**
   * per-state timing statistics
   */  
  public class StateTime {  
    /**
     * Holds the code of the state that was entered on leaving this one; enterstate resets it to
     * -1, and toString reports an exit only when it holds a positive code.
     */
    public final AtomicInteger stexitToLast = new AtomicInteger(-1); // exit to this one
    public final AtomicLong stexitcount = new AtomicLong(0);
    /**
     * Epoch ms; only the INIT record has a value from construction, so a new instance that starts
     * in INIT reports elapsed time at once.
     */
    public final AtomicLong lastentertime = new AtomicLong(0); // time of last entry
    public final AtomicLong lastexittime = new AtomicLong(0);
    /**
     * Sum of completed stays in milliseconds; time in the current stay is added only when the
     * state is left.
     */
    public final AtomicLong stentertotalms = new AtomicLong(0);
    public final AtomicLong  lastReportTime = new AtomicLong(0);
    public final int mystate;
    public final AtomicReference<String> reason = new AtomicReference<String>("noreason");

    StateTime(final int state) {
      mystate = state;
      if (state == INIT)
        lastentertime.set(System.currentTimeMillis());
    }
    
    public boolean isCurrentState() {
      // Compares with the owning AtomicState's CurrentState, so a record counts as current only
      // while its code is the live state.
      return (CurrentState.get() == mystate);
    }
    
    /** exit * tracks duration in this state before going to other state */
    public synchronized boolean exittostate(int otherstate, final String newReason) {
      // Must run while this state is still current; changeState calls it before it updates
      // CurrentState.
      if (!isCurrentState()) {
        if (TraceState.get()) log.info("cant exit, not current state " + getName());
        return false;
      }

      final long now = System.currentTimeMillis();
      final long before = lastentertime.get();
      final long elapsms = now - before;
      // Example: a state entered at 1000 ms and left at 1600 ms adds 600 to the total and raises
      // stexitcount by one; a gap of zero or less adds nothing.
      if (elapsms > 0) stentertotalms.addAndGet(elapsms);
      lastexittime.set(now);

      stexitcount.incrementAndGet();
      reason.set(newReason);

      return true;
    }

    /** set state time to now, any prior value forgotten */
    public synchronized boolean enterstate(final String newReason) {
      // Must run while CurrentState still holds another state, so a call for the state that is
      // already current is refused here.
      if (isCurrentState()) {
        if (TraceState.get()) log.info("cant enter, already in state " + getName());
        return false;
      }
      
      // note do not affect entry count, set in exit()
      final long now = System.currentTimeMillis();
      lastentertime.set(now);
      // Clearing the exit time and stexitToLast makes toString show elapsed time instead of the
      // last exit.
      lastexittime.set(0); 
      reason.set(newReason);
      stexitToLast.set(-1);
      return true;
    }

    public synchronized long elapsedtime() {
      // Returns 0 when another state is current or this one was never entered, so callers can
      // print the result without checks.
      if (!isCurrentState()) {
        return 0l;
      }
      if (lastentertime.get() <= 0) return 0;
      
      final long now = System.currentTimeMillis();
      return (now - lastentertime.get());
    }
    public String getName() { 
      return stateNames.get(mystate);
    }
    public String toString() {
      return toString(SystemContext.getUseVerboseReports());
    }
    public String toString(final boolean verbose) {
      // A formatter created for each call is not shared between threads, which matters because
      // SimpleDateFormat is not thread-safe.
      final SimpleDateFormat dt = new SimpleDateFormat(Constants.dateformatstr);
      StringBuilder sb = new StringBuilder();
      sb.append(getName());
      sb.append(" ");
      int lastexit = stexitToLast.get();
      if (lastexit > 0) {
         Long ttt = lastexittime.get();
        sb.append(" Exited  to ");
        sb.append(AtomicState.stateNames.get(lastexit));
        Date d = new Date(ttt);
        sb.append(" at:" + dt.format(d));
      } else { 
        final long elapsems = elapsedtime();
        if (elapsems > 0) sb.append("ElapsedMs" + elapsedtime() + " ");
      }
      
      if (stentertotalms.get() > 0) sb.append("TotalMs" + stentertotalms.get() + " ");
      if (stexitcount.get() > 0) sb.append("ChgCount:" + stexitcount.get() + " ");
      return sb.toString();
    }
  }

	private final String name;
	private final long birthTime;
	private final AtomicLong stopTime = new AtomicLong(0L);	
	/**
	 * Filled only by addStates in the constructor and only read after that; a lookup for a code
	 * outside stateNames returns null.
	 */
	public final Map<Integer, StateTime> stateTime = new HashMap<Integer, StateTime>();
	/**
	 * Read without the lock by the is* methods; written by the constructor and by the synchronized
	 * init and changeState.
	 */
	public final AtomicInteger CurrentState = new AtomicInteger();
	private final AtomicLong recoveryAttemptCount = new AtomicLong();
	private Throwable deadReason;
	private String degradedReason = null;
	
	public AtomicBoolean TraceState = new AtomicBoolean(false);

	public AtomicState(final int s, final String n) {
    CurrentState.set(s);
    birthTime = System.currentTimeMillis();
    name = n;
    addStates();
	}

	public AtomicState(final String n) {
		// New instances start in INIT, the only state whose StateTime begins with an entry time.
		this(INIT,n);
	}
	public synchronized void init() {
	  // Sets the state directly instead of going through changeState, so no exit or entry is
	  // recorded and the counters keep their totals; both stored reasons are cleared.
	  CurrentState.set(INIT);
    degradedReason = null;
    deadReason = null;
	}
	
	private void addStates() {
	  for( Integer i:stateNames.keySet()) {
	    stateTime.put(i, new StateTime(i));
	  }
	}
	public StateTime getStateTime(final int i) {
	  return stateTime.get(i);
	}
	public StateTime getStateTime() {
    return stateTime.get(CurrentState.get());
  }
	
	/**
	 * track statistics after a change in state, to report later
	 */
	public synchronized boolean changeState(final int fromState, final int toState, 
                                         final String reason) {
	  // When tracing is on, through the logger's trace level or through TraceState, the state is
	  // logged at info level before and after the change.
	  boolean traceit = (log.isTraceEnabled()) || TraceState.get();
	  if (traceit) log.info("chgstate before " + toString(traceit));
	  int curstate = CurrentState.get();
	  StateTime fromTime = getStateTime(curstate);
    StateTime toTime = getStateTime(toState);
	  // Fails when the caller's expected source state is out of date, so each transition works as
	  // a compare-and-set under the object lock.
	  if (curstate != fromState) {
	    if (TraceState.get()) log.info("cant change state "+fromTime.toString(true) +  " :TO: " + toTime.toString(true));
	    return false;
	  }

	  // A request for the state that is already current succeeds without touching the statistics,
	  // so repeating a transition is harmless.
	  if (curstate == toState) {
		  return true;
	  }
	  
	  // track stats on states
	  fromTime.exittostate(toState, reason);
	  toTime.enterstate(reason);
	  // Set last because exittostate needs the old state to still be current and enterstate needs
	  // the new one not to be; switching first would make both return false and lose the timing.
	  CurrentState.set(toState);
	  if (traceit) log.info("chgstate after  " + toString(traceit));
	  return true;
	}

	public synchronized boolean changeState(  final int toState, final String reason) {
    // Uses the current state as the source, so the check in the three-argument form always passes
    // and any target is accepted.
    Integer curstate = CurrentState.get();    
    return changeState(curstate, toState, reason);
  }
	
	public synchronized boolean terminated() {
	  // Moves to FATALLYDEAD from any state and records the stop time.
	  changeState(FATALLYDEAD, "terminated");
    stopTime.set(System.currentTimeMillis());
	  return true;
	}
  public synchronized boolean dead(final Throwable reason) {
    // reason must be non-null because its toString becomes the transition reason; the Throwable
    // itself is kept for getDeadReason and toString.
    changeState(FATALLYDEAD, reason.toString());
    deadReason = reason;
    stopTime.set(System.currentTimeMillis());
    return true;
  }
  
  public boolean  isDead() {
    return (CurrentState.get() ==  FATALLYDEAD);
  }
  public Throwable getDeadReason() {
    return deadReason;
  }
   
  public String getDegradedReason() {
    return degradedReason;
  }
  
  public synchronized boolean degrade(final String reason) {
    final int curstate = CurrentState.get();
    // Only active states can degrade; from INIT, PAUSED, DEGRADED, STOPPING, STOPPED or DEAD the
    // call returns false and changes nothing.
    if (curstate != RUNNING && curstate != STARTING && 
        curstate != RESTARTING && curstate != RECOVERING) return false;
    changeState(curstate, DEGRADED, reason);
    degradedReason = reason;
    return true;
  }
  
  public boolean isRunning() {
		return (CurrentState.get() == RUNNING); 
	}
  public boolean isRestarting() {
    return (CurrentState.get() ==  RESTARTING); 
  }
  public boolean isStarting() {
    return (CurrentState.get() == STARTING); 
  }

  public boolean isStopped() {
    return (CurrentState.get() == STOPPED); 
  }
  public boolean isStopping() {
    return (CurrentState.get() == STOPPING); 
  }
  public boolean isInit() {
    return (CurrentState.get() == INIT); 
  }
  public boolean isDegraded() {
    return (CurrentState.get() == DEGRADED); 
  }
	public boolean isPaused() {
		return (CurrentState.get() == PAUSED); 
	}
  /** * 
   * @return true if in the process of recovering */
  public boolean isRecovering() {
    return (CurrentState.get() ==  RECOVERING); 
  }
	
	public boolean pause() {
    // Pausing is allowed only from RUNNING, and resume only returns to RUNNING.
    return changeState(RUNNING, PAUSED, "");
  }
	public boolean resume() {
    return changeState(PAUSED, RUNNING, "resumed");
  }
	/**
	 * @return true if changed from degraded to recovering
	 */
  public synchronized boolean recover() {
    if (changeState(DEGRADED, RECOVERING, "")) {
      // Counts attempts, not successes, and toString shows the count as RecoverCount.
      recoveryAttemptCount.incrementAndGet();
      return true;
    }
    return false;
  }
  public synchronized boolean recoverComplete() {
    if (changeState(RECOVERING, RUNNING, "recovered")) {
      // The degraded reason is kept through the whole recovery and is cleared only when RUNNING is
      // reached again.
      degradedReason = null;
      return true;
    }
    return false;
  }
    
  public synchronized boolean restart() {
    if (changeState(RUNNING, RESTARTING, "")) {
      return true;
    }
    return false;
  }
  public synchronized boolean start() {
    if (changeState(INIT, STARTING, "")) {
      // start will reset stop time
      stopTime.set(0); 
      return true;
    }
    return false;
  }
  public String getName() {
    return name;
  }
  public String getStateName() { return getStateName(CurrentState.get()); }

	/**
	 * @return count of restarts since startup
	 */
	public long getRestartCount() {
	  StateTime st = getStateTime(RESTARTING);
    // Counts exits from RESTARTING, so a restart in progress is not counted yet; RUNNING to
    // RESTARTING to RUNNING gives 1.
    return st.stexitcount.get();
	}

	/**
   * @return epoch ms of the last entry into the starting state
   */
  public long getStart() {
    StateTime st = getStateTime(STARTING);
    return st.lastentertime.get();
  }  
  /**
   * @return count of starts since startup
   */
  public long getStartCount() {
    StateTime st = getStateTime(STARTING);
    // Counts exits from STARTING, so INIT to STARTING to RUNNING gives 1.
    return st.stexitcount.get();
  }
  /**
   * @return epoch ms of the last stop, 0 if not stopped
   */
  public long getStop() {
    return stopTime.get();
  }
  public boolean restartComplete() {
    if (changeState(RESTARTING, RUNNING, "")) {
      return true;
    }
    return false;
  }
  public boolean startComplete() {
    if (changeState(STARTING, RUNNING, "")) {
      return true;
    }
    return false;
  }
  public boolean stop() {
    int curstate = CurrentState.get(); 
    // RECOVERING and RESTARTING are not in this list, so stop returns false while either is
    // current.
    if (curstate == RUNNING || curstate == DEGRADED || curstate == PAUSED || curstate == STARTING) {
      if (changeState(curstate, STOPPING, "")) {
        return true;
      }
    }
    return false;
  }

  public boolean stopComplete() {
    if (changeState(STOPPING, STOPPED, "")) {
      // The stop time is set only when STOPPING completes, not when stopping begins.
      stopTime.set(System.currentTimeMillis());
      return true;
    }
    return false;
  }
  public String toString() {
    return toString(SystemContext.getUseVerboseReports());
  }
	public String toString(final boolean verbose) {
		final StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append(" ");
		sb.append(getStateName(new Integer(CurrentState.get()).intValue()));
		sb.append(" ");
		long sc = getStartCount();
		long rc = getRestartCount();
		// A single start is the normal case, so StartCount is printed only from the second start
		// on.
		if (sc > 1) {
		  sb.append("StartCount:" + sc + " ");
		}
		if (rc > 0) {
		  sb.append("RestartCount:" + rc + " ");
		}
		if (recoveryAttemptCount.get() > 0) {
		  sb.append(" RecoverCount: " + recoveryAttemptCount.get());
		}
	  if (degradedReason != null) {
	    sb.append(", degraded due to " + degradedReason);
	  }
	  if (deadReason != null) {
	    sb.append(", dead due to " + JvmInfo.getPartialStackTrace(deadReason));
	  }
  // The short form ends here, and the code below runs only when verbose is true.
  if (!verbose) {
      return sb.toString();
    }
		StateTime cst = getStateTime();
		if (cst != null) {
		    sb.append(" Current:");
		    sb.append(cst.toString(true));
		}
		  // print history for entries with transactions
		  if (verbose || TraceState.get()) {
		    sb.append(" History:");
		    for( Integer i:stateNames.keySet()) {
	        StateTime ist = stateTime.get(i);
	        if (ist != null) {
	          // Lists states that were left at least once and skips the current one, which is
	          // shown above; HashMap key order is unspecified, so the entries have no fixed order.
	          if (!ist.isCurrentState() && ist.stexitcount.get() > 0) {
	            sb.append(" ["+ i + " " + ist.toString( verbose || TraceState.get()) + "]");
	          }
	        }
	      }
		  }

		return sb.toString() ;
	}
	public String toStringElapsed() {
	  final StringBuilder sb = new StringBuilder();
	  StateTime cst = getStateTime();
	  // Example: a state held for 1500 ms in an object built 60000 ms ago gives
	  // RUNNING(1500/60000)ms.
	  sb.append(cst.getName());
    sb.append("(");
    sb.append(cst.elapsedtime());
    sb.append("/");
    sb.append(System.currentTimeMillis()-birthTime);
    sb.append(")");
    sb.append("Ms".toLowerCase());    
    return sb.toString();
	}
	/**
	 * @return TotalMs of the states that have spent time, or a single space if none
	 */
	public String toStringStateTimeHistory() {
	  final StringBuilder sb = new StringBuilder();
	  sb.append("History");
    sb.append(":");
    int count = 0;
    for( Integer i:stateNames.keySet()) {
      StateTime ist = stateTime.get(i);
      if (ist != null) {
        // Only completed stays count, since stentertotalms grows on exit, so the ongoing stay in
        // the current state is left out.
        long ttime = ist.stentertotalms.get();
        if (ttime> 0) {
          count++;
          sb.append(" " + ist.getName() + "TotalMs" + ":" + ttime);
        }
      }
    }
	  if (count == 0) return " ";
    return sb.toString();
	}
}
