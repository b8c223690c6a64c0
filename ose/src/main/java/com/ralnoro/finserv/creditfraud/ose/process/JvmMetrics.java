/*
 * Turns JVM management data into CSV metric rows. toCSVRowsForAnInterval reads the memory, thread,
 * runtime and garbage-collector beans into gauge, max, average and timestamp rows, then appends
 * one row per live thread built by getJVMThreadInfo. toCSVPropRows emits one config row per system
 * property and, through the shared hasAccess flag, stops reading properties after the first
 * SecurityException. Both public methods are synchronized on the class, so concurrent callers take
 * turns.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.JvmInfo;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class JvmMetrics implements CsvConstants {

    /**
     * Starts true and is only ever set false, by toCSVPropRows on a SecurityException; once false,
     * property rows are never read again for the life of the JVM.
     */
    public static AtomicBoolean hasAccess = new AtomicBoolean(true);    /// security manager could prevent

    /**
     * Every row carries msg as its first info field and empty strings for the other three; inum is
     * the interval number, and only interval 1 adds the one-time HeapInit and NonHeapInit config
     * rows.
     */
    public static synchronized List<CsvMetrics.CsvRow> toCSVRowsForAnInterval(long inum, String msg ) {
        List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();

        String cat1 = "Sys";
        String info1 = msg;
        String info2 = "";
        String info3 = "";
        String info4 = "";

        MemoryMXBean m = ManagementFactory.getMemoryMXBean();
        if( m != null ) {
            MemoryUsage memuse = m.getHeapMemoryUsage();
            if( memuse != null ) {
                arr.add( CsvMetrics.createGuageForJvm( cat1, "Heap", memuse.getUsed(), info1, info2, info3, info4) );
                arr.add( CsvMetrics.createMaxForJvm( cat1, "Heap", memuse.getMax(), info1, info2, info3, info4) );
                arr.add( CsvMetrics.createGuageForJvm( cat1, "HeapCommitted", memuse.getCommitted(), info1, info2, info3, info4) );
                if( inum == 1 ) {
                    arr.add( CsvMetrics.createConfigForSys( cat1, "HeapInit", memuse.getInit()) );
                }
            }
            memuse = m.getNonHeapMemoryUsage();
            if( memuse != null ) {
                arr.add( CsvMetrics.createGuageForJvm(cat1, "NonHeap", memuse.getUsed(), info1, info2, info3, info4) );
                // MemoryUsage reports -1 when the maximum is undefined, which is common for
                // non-heap memory, so the max row is written only for a positive value.
                if( memuse.getMax() > 0  ){
                    arr.add( CsvMetrics.createMaxForJvm(cat1, "NonHeap", memuse.getMax(), info1, info2, info3, info4) );
                }
                arr.add( CsvMetrics.createGuageForJvm(cat1, "NonHeapCommitted", memuse.getCommitted(), info1, info2, info3, info4) );
                if( inum == 1 ) {
                    arr.add( CsvMetrics.createConfigForSys(cat1, "NonHeapInit", memuse.getInit()) );
                }
            }
        }

        ThreadMXBean t = ManagementFactory.getThreadMXBean();
        if( t != null ) {
            arr.add( CsvMetrics.createGuageForJvm(cat1, "Thread", t.getThreadCount(), info1, info2, info3, info4) );
            arr.add( CsvMetrics.createMaxForJvm(cat1, "Thread", t.getPeakThreadCount(), info1, info2, info3, info4) );
        }

        RuntimeMXBean r = ManagementFactory.getRuntimeMXBean();
        if( r != null ) {
            // Uptime is in milliseconds; the start time is written as a timestamp row only when it
            // is positive.
            arr.add( CsvMetrics.createGuageForJvm("Sys", "Uptime", r.getUptime(), info1, info2, info3, info4) );
            long starttime = r.getStartTime();
            if( starttime > 0 ) {
                arr.add( CsvMetrics.createTimeStamp( CsvMetrics.OseMetricCat1.sys, cat1, "StartTs", starttime) );
            }
        }

        List<GarbageCollectorMXBean> g = ManagementFactory.getGarbageCollectorMXBeans();
        if( g != null ) {
            for( GarbageCollectorMXBean b : g ) {
                // Each collector becomes an average row named after the collector, passing its
                // collection count, 0.0 and its total collection time in milliseconds.
                arr.add( CsvMetrics.createAvgForJvm( cat1, b.getName(), b.getCollectionCount(), 0.0, b.getCollectionTime(), info1, info2, info3, info4) );
            }
        }

        // queue the thread info
        arr.addAll( getJVMThreadInfo( inum, msg ));

        return( arr );
    }

    /**
     * Builds one gauge row per thread whose value is the thread id and whose category is the
     * thread name in brackets; the info fields hold msg, a state summary, lock details and the
     * stack trace text.
     */
    private static List<CsvMetrics.CsvRow> getJVMThreadInfo( long inum, String msg ){

        List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();
        ThreadMXBean t = ManagementFactory.getThreadMXBean();
        if( t == null ) return( arr );

        boolean contentionmonitorsupp = t.isThreadContentionMonitoringSupported();
        long[] ids = t.getAllThreadIds();
        if( ids == null ) return (arr );

        // Integer.MAX_VALUE asks for the full stack of each thread; entries come back null for
        // threads that ended after the ids were read, and those are skipped below.
        ThreadInfo[] info = t.getThreadInfo( ids, Integer.MAX_VALUE );
        for( int i = 0; i < ids.length; i++ ){
            ThreadInfo ti = info[i];
            if( ti != null ){
                String cat1 = "Sys";
                String cat2 = "["+ti.getThreadName()+"]";
                long count = ti.getThreadId();
                String info1 = msg;
                String info2 = "";
                String info3 = "";
                String info4 = "";
                boolean nolock = false;
                long lid = ti.getLockOwnerId();
                // getLockOwnerId is -1 when no thread owns the lock this one waits for, and then
                // the lock details are left empty.
                if( lid <= 0 ) nolock = true;

                // The state text starts with the thread state and adds counts; for example a
                // runnable thread in native code with 3 blocks, 2 waits and no timing data gives
                // RUNNABLE block 3 wait 2 JNI.
                StringBuilder stateinfo = new StringBuilder();
                stateinfo.append( ti.getThreadState());

                long bc = ti.getBlockedCount();
                if( bc > 0 ){
                    stateinfo.append( " block ");
                    stateinfo.append( bc );

                    long bt = 0;
                    // Times are read only when contention monitoring is supported; the exception
                    // is swallowed so the time stays zero, and the positive check also drops the
                    // -1 returned while monitoring is disabled.
                    if( contentionmonitorsupp ){
                        try{ bt = ti.getBlockedTime(); } catch( UnsupportedOperationException e ){}

                    }
                    if( bt > 0  ){
                        stateinfo.append( bt );
                        stateinfo.append( "Ms" );
                        stateinfo.append( " " );
                    }
                }

                long wc = ti.getWaitedCount();
                if( wc > 0 ){
                    stateinfo.append( " wait ");
                    stateinfo.append( wc );

                    long wt = 0;
                    if( contentionmonitorsupp ){
                        try{ wt = ti.getWaitedTime(); } catch( UnsupportedOperationException e ){}
                    }
                    if( wt > 0  ){
                        stateinfo.append( wt );
                        stateinfo.append( "Ms" );
                        stateinfo.append( " " );
                    }
                }
                if( ti.isInNative()) stateinfo.append(" JNI");
                if( ti.isSuspended()) stateinfo.append(" SUSP");

                info2 = stateinfo.toString();
                if( !nolock ){
                    StringBuilder lockinfo = new StringBuilder();
                    String s = ti.getLockName();
                    if (!StringUtil.isEmpty(s)) {
                        lockinfo.append(" lockname=");
                        lockinfo.append(s);
                    }
                    s = ti.getLockOwnerName();
                    if (!StringUtil.isEmpty(s)) {
                        lockinfo.append(" lockowner=");
                        lockinfo.append(s);
                    }

                    info3 = lockinfo.toString();
                }

                StackTraceElement[] st = ti.getStackTrace();
                info4 = JvmInfo.steToString(st);


                CsvMetrics.CsvRow c = CsvMetrics.createGuageForJvm( cat1, cat2, count, info1, info2, info3, info4 );
                arr.add(c);
            }
        }
        return( arr );
    }

    /**
     * Names and values pass through the CSV cleaner, and a property is skipped when either is
     * empty afterwards; each row puts the cleaned name in cat1 and the cleaned value in cat2.
     */
    public static synchronized List<CsvMetrics.CsvRow> toCSVPropRows() {

        List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();
        if( ! hasAccess.get()) return( arr );

        try {
            RuntimeMXBean r = ManagementFactory.getRuntimeMXBean();
            if( r != null ) {
                Map<String, String> sysprops = r.getSystemProperties();

                for( String nam : sysprops.keySet()) {
                    String snam = StringUtil.removeSpecialCharsForCSV( nam );
                    if( StringUtil.isEmpty(snam) ) continue;

                    Object val = sysprops.get(nam);
                    String sval = StringUtil.removeSpecialCharsForCSV(val.toString());
                    if( StringUtil.isEmpty(sval )) continue;

                    CsvMetrics.CsvRow c = CsvMetrics.createConfig();
                    c.setCat1( CsvMetrics.OseMetricCat1.sys, snam );
                    c.setCat2( CsvMetrics.OseMetricCat2.opval, sval );
                    arr.add( c );

                }

            }
        }catch( SecurityException sec ){

            hasAccess.set( false );     // wont try again
        }
        return( arr );
    }

}
