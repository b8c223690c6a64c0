/*
 * Tracks error, retry, recover and drop events for the processor's tasks, keyed by task type. The
 * outer class builds one TaskErrorState for each task parameter that ProcessorContext marks as an
 * error-state task. Callers report events by task type through the synchronized handle, dropped,
 * retry and recover methods, which look up the state and forward to it. Each state holds up to
 * four TaskErrorHistory counters whose kind and suffix depend on the task type. When a task's
 * error history overflows, handle sets a reason on the task parameters and, for critical non-input
 * tasks, raises the shared shutdownDueToErrors flag.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TimedHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ErrorState extends InitTracer{

    static final Logger log = Logger.getLogger( ErrorState.class );

    /**
     * Timed history of exceptions whose name is the task name followed by a suffix such as Error
     * or Retry; the suffix alone labels it in short output.
     */
    public class TaskErrorHistory extends TimedHistory<Exception>{

        String suffix;

        TaskErrorHistory(String n, String s, int lim, long win ){
            // The history name is the concatenation, so name n with suffix Retry gives nRetry; the
            // last argument is passed as zero for every history built here.
            super(n+s, lim , win, 0L );
            suffix = s;
        }

        @Override
        public Logger getLog(){ return log; }

        @Override
        public String toLastEntryString(){
            return OseErrorContext.toLastExceptionString(getLastEntryTime(), getLastEntry());
        }

        /**
         * With countWindow zero the output is the suffix, an equals sign and the all-time total,
         * for example Retry=4; otherwise it gives the current count, the flushed count and the
         * limit text, for example Timeout cur=2 flushed=5 followed by toStringLimit().
         */
        public String toShortString(){
            StringBuilder sb = new StringBuilder();
            sb.append( suffix );
            if( countWindow == 0 ){
                sb.append("=");
                sb.append( getCountTotal());
            }else{
                sb.append(" cur=");
                sb.append( getCount());
                sb.append(" flushed=");
                sb.append( hist.flushed.get() );
                sb.append(" ");
                sb.append( toStringLimit() );
            }
            return sb.toString();
        }

    }

    /**
     * Per-task bundle of histories: error is created for every task, while drop, retry and recover
     * exist only for the task kinds chosen in the constructor, so those three are checked for null
     * before use.
     */
    public class TaskErrorState {

        final ProcessorParams.TaskParam tParam;

        TaskErrorHistory error;
        TaskErrorHistory recover;
        TaskErrorHistory retry;
        TaskErrorHistory drop;

        public Logger getLog(){ return log;   }

        TaskErrorState( ProcessorParams.TaskParam p ){
            tParam = p;
            String name = ProcessorContext.getTaskName( p.type );
            // Input tasks count timeouts in a windowed history and keep rejects and retries as
            // unwindowed totals, while other tasks get only a windowed Error history; the window
            // comes from errorWindowMs and every history uses errorLimit.
            if( ProcessorContext.isInputTask( getType())) {
                error = new TaskErrorHistory(name, "Timeout", p.errorLimit.get(), p.errorWindowMs.get());
                drop = new TaskErrorHistory(name, "Reject", p.errorLimit.get(), 0);
                retry = new TaskErrorHistory(name, "Retry", p.errorLimit.get(), 0);
            }else{
                error = new TaskErrorHistory( name, "Error", p.errorLimit.get(), p.errorWindowMs.get() );
            }
            // Type 10000029 also gets Recover and Retry histories, replacing any Retry history
            // made above.
            if( (p.type == 10000029 )){
                recover =  new TaskErrorHistory( name, "Recover", p.errorLimit.get(), 0  );
                retry = new TaskErrorHistory( name, "Retry", p.errorLimit.get(), 0  );
            }
            // Post-processing tasks get a Drop history, which replaces the Reject history if the
            // type is also an input task.
            if( ProcessorContext.isPostProcTask( p.type )){
                drop =  new TaskErrorHistory( name, "Drop", p.errorLimit.get(), 0  );
            }
        }

        public int getType(){ return tParam.type; }
        public int getId(){ return getType(); }
        public String getName(){ return ProcessorContext.getAlignedTaskName( tParam.type ); }

        /**
         * Records one recover event as a null entry; a task without a Recover history only logs an
         * error, so the event is not counted and nothing is thrown.
         */
        void recovered(){
            if( recover != null ){
                recover.add( null );
            }else{
                log.error("(recover method) no hist for task "+ getName());
            }
        }

        void dropped(){
            if( drop != null ){
                drop.add( null );
            }else{
                log.error("(dropped method) no hist for task "+ getName());
            }
        }

        void retry(){
            if( retry != null ){
                retry.add( null );
            }else{
                log.error("(retry() method) no hist for task "+ getName());
            }
        }

        public int errorLimit(){
            if( tParam == null ) return -2;
            return tParam.errorLimit.get();
        }

        boolean isCritical(){
            if( tParam == null ) return(  false );
            return tParam.isCritical;
        }

        /**
         * Empty only when every history that exists has no entries; histories absent for this task
         * kind are ignored.
         */
        public boolean isEmpty(){
            boolean isempty = true;
            if( error != null ){
                if( ! error.isEmpty()) return(  false );
            }
            if( drop != null ){
                if( ! drop.isEmpty()) return(  false );
            }
            if( recover != null ){
                if( ! recover.isEmpty()) return(  false );
            }
            if( retry != null ){
                if( ! retry.isEmpty()) return(  false );
            }

            return( isempty );
        }

        public void flushAll(){
            if( error != null ){
                error.flushAll();
            }
            if( drop != null ){
                drop.flushAll();
            }
            if( recover != null ){
                recover.flushAll();
            }
            if( retry != null ){
                retry.flushAll();
            }
        }

        public int statereason(){
            return  tParam.statereason.get();
        }

        /**
         * Adds the exception to the error history and returns its overflow, acting only when that
         * value is positive. For non-input tasks it then sets reason 3 on the task parameters, and
         * if the task is also critical it sets shutdownDueToErrors; input tasks only get the
         * returned value.
         */
        public long handle( Exception e ){

            long overflow = error.add( e );

            if( overflow > 0 ){
                if( ! ProcessorContext.isInputTask(getType())) {
                    tParam.setReason(3,
                                     "ErrorHandler");
                }
                if( tParam.isCritical && ! ProcessorContext.isInputTask(getType()) ){
                    if( SystemContext.getTraceErrorHandling() ) {
                        log.error("setting shutdown due to errors flag is true" );
                    }
                    shutdownDueToErrors.set(true);
                }
            }
            return( overflow );
        }

        /**
         * Produces one line per non-empty history, each prefixed with prefix (or nothing when
         * prefix is null), in the order error, retry, recover, drop.
         */
        public List<String> toCSV(String prefix){

            String p = "";
            if( prefix != null ) p = prefix ;

            List<String> arr = new ArrayList<String>();

            if( error != null ) {
                if( ! error.isEmpty() ) {
                    arr.add( p + error.toCSV());
                }
            }
            if( retry != null ){
                if( ! retry.isEmpty()) {
                    arr.add( p + retry.toCSV() );
                }
            }
            if( recover != null ){
                if( ! recover.isEmpty()) {
                    arr.add( p + recover.toCSV() );
                }
            }
            if( drop != null ){
                if( ! drop.isEmpty()) {
                    arr.add( p + drop.toCSV() );
                }
            }

            return( arr );
        }

        /**
         * Returns an empty string for an empty state; otherwise the aligned task name, then the
         * short form of each history whose toString is non-empty, then the last error entry after
         * a comma.
         */
        @Override
        public String toString(){
            String s;
            StringBuilder sb = new StringBuilder();
            if( isEmpty()) return( sb.toString());

            sb.append( ProcessorContext.getAlignedTaskName(tParam.type) );
            if( error != null ) {
                s = error.toString();
                if( ! StringUtil.isEmpty(s)) {
                    sb.append( " ");
                    sb.append( error.toShortString() );
                }
            }
            if( retry != null ){
                s = retry.toString();
                if( ! StringUtil.isEmpty(s)) {
                    sb.append( " ");
                    sb.append( retry.toShortString() );
                }
            }
            if( recover != null ){
                s = recover.toString();
                if( ! StringUtil.isEmpty(s)) {
                    sb.append( " ");
                    sb.append( recover.toShortString() );
                }
            }
             if( drop != null ){
                s = drop.toString();
                if( ! StringUtil.isEmpty(s)) {
                    sb.append( " ");
                    sb.append( drop.toShortString() );
                }
             }
            if( error != null ) {
                String lst = error.toLastEntryString();
                if (!StringUtil.isEmpty(lst)) {
                    sb.append(", ");
                    sb.append( lst );
                }
            }
            return( sb.toString());
        }

    }

    // set when a critical task exceeds its error limit
    public AtomicBoolean shutdownDueToErrors = new AtomicBoolean();

    /**
     * TreeMap keyed by task type, so toCSV and toString list tasks in ascending type order; add,
     * get and the event methods synchronize on this object.
     */
    Map<Integer, TaskErrorState> statemap = new TreeMap<Integer,TaskErrorState>();
    Map<Integer, String> names = ProcessorContext.taskNameMap;

    public ErrorState( ProcessorParams p ){
        refresh( p );
    }

    /**
     * Adds a state for each error-state task in the parameters; a type already present is replaced
     * by a fresh state, so its earlier histories are discarded.
     */
    public void refresh( ProcessorParams p ){
        for( ProcessorParams.TaskParam one : p.getTaskParam()){
            if( ProcessorContext.isErrorStateTask( one.type )){
                add( one );
            }
        }
    }

    private synchronized void add( TaskErrorState st ){
        initAdding( log, "adding TaskErrorState: "+st.getName()+" "+ st.toString() );
        statemap.put( new Integer( st.getType()), st );

    }

    public synchronized void add( ProcessorParams.TaskParam p ){
        add( new TaskErrorState( p ));
    }

    public synchronized TaskErrorState get( int task ){
        return( statemap.get( new Integer( task )));
    }

    /**
     * Returns 0 and only logs at debug level when the type has no state, the same value a call
     * with no overflow would give.
     */
    public synchronized long handle( int task, Exception e, String who ){
        TaskErrorState st = get( task );
        if( st == null ){
            log.debug("no state for task"+ task );
            return( 0 );
        }
        return( st.handle( e ));
    }

    public synchronized void dropped(int type) {
        TaskErrorState st = get( type );
        if( st != null ){
            st.dropped();
        }else{
            log.debug("(dropped method) no state for task "+ ProcessorContext.getTaskName(type));
        }
    }

    public synchronized void retry( int type ){
        TaskErrorState st = get( type );
        if( st != null ){
            st.retry();
        }else{
            log.debug("(retry method) no state for task "+ ProcessorContext.getTaskName(type));
        }
    }

    public synchronized void recover( int type ) {
        TaskErrorState st = get( type );
        if( st != null ){
            st.recovered();
        }else{
            log.debug("(recover method) no state for task "+ ProcessorContext.getTaskName(type));
        }
    }

    /**
     * Flushes every task's histories; the per-type overload below flushes one task and logs at
     * debug level when the type is unknown.
     */
    public synchronized void flushAll(){
        for( TaskErrorState st : statemap.values()){
            st.flushAll();
        }
    }

    public synchronized void flushAll(int type){
        TaskErrorState st = get( type );
        if( st != null ){
            st.flushAll();
        }else{
            log.debug("flushAll method) no state for task "+ ProcessorContext.getTaskName(type));
        }
    }

    /**
     * Concatenates each task's CSV lines in ascending task-type order, using the same
     * null-to-empty prefix rule as the per-task method.
     */
    public List<String> toCSV( String prefix ){

        String p = "";
        if( prefix != null ) p = prefix ;

        List<String> arr = new ArrayList<String>();

        for( TaskErrorState st : statemap.values()){
            arr.addAll( st.toCSV( p ));
        }
        return( arr );
    }

    /**
     * Appends a semicolon after each task's string, so a task with empty histories still
     * contributes a bare semicolon.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for( TaskErrorState st : statemap.values()){
            sb.append( st.toString());
            sb.append(";");
        }
        return( sb.toString());
    }


}
