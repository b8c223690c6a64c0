/*
 * Collects diagnostic text about the running JVM and formats exceptions and charsets for log
 * output. The static half trims stack traces to a few lines (more when SystemContext reports
 * verbose mode) and describes charsets, padding names to the longest available charset name so
 * lists line up. The instance half reads the platform management beans for OS, runtime, memory,
 * garbage collector and thread data, building one line per item. Every line is appended to a
 * returned string and, when asked, also passed to show, which sends it to the held log4j Logger or
 * to standard output. The wrapper methods fix the show, log and verbose flags, so callers pick a
 * behaviour by name rather than by passing booleans.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JvmInfo
{


    
    /**
     * Uses 6 lines per throwable under verbose reports and 1 otherwise; the overload below applies
     * the same count to the throwable and to its direct cause.
     */
    public static String getPartialStackTrace(Throwable th)
    {
    	if ( SystemContext.getUseVerboseReports() )
    	{
    		// verbose reports keep more lines of the stack trace
    		return getPartialStackTrace(th,6);
    	}
    	else
    	{
    		return getPartialStackTrace(th,1);	
    	}
    }
    
    
    /**
     * Prints the whole trace, including any nested cause sections the JVM writes, into a string
     * and keeps its first lineCount lines. For example, a 20-line trace with lineCount 6 gives 6
     * lines followed by " (20 line stack trace truncated after 6 lines)". With lineCount 0 or
     * below, only that note is returned.
     */
    private static String _getPartialStackTrace(Throwable th, int lineCount)
    {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        String[] stackTrace = sw.toString().split("\n");
    	
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < Math.min(stackTrace.length, lineCount); i++)
    	{
    		// Newlines go between kept lines only, so the result has no trailing newline before
    		// the truncation note.
    		if (i>0)
    		{
    			sb.append("\n");
    		}
    		sb.append(stackTrace[i]);
    	}
    	
    	if (stackTrace.length > lineCount)
    	{
    		sb.append(" ("+ stackTrace.length + " line stack trace truncated after " + lineCount + " lines)");
    	}
    	
    	return sb.toString();
    } 
    
    
    /**
     * Only the first level of cause is added, trimmed to the same line count, after "\r\n" and
     * "caused by: "; deeper causes appear only if they fall inside the lines kept from the outer
     * trace.
     */
    public static String getPartialStackTrace(Throwable th, int lineCount)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(_getPartialStackTrace(th, lineCount));
        Throwable cause = th.getCause();
        if ( cause != null )
        {
        	sb.append("\r\n");
        	sb.append("caused by: ");
        	sb.append(_getPartialStackTrace(cause, lineCount));
        }
        return sb.toString();
    }
    
    /**
     * Logs the default charset and the charset found for encstr, then returns that charset. When
     * trace logging or verbose is on, it also logs every available charset, numbered from 1 in the
     * name order of the sorted map.
     */
    public static Charset getTransactionEncoding(Logger l, String encstr, boolean verbose)
    {
    	SortedMap<String, Charset> charsets = Charset.availableCharsets();
    	// The longest charset name becomes the pad width, so each name in the list takes the same
    	// number of columns.
    	int maxlen = findMaxLength(charsets.keySet());
    	
    	LogHelper.logMessageDoing(l, "     default ", "charset " + toString(Charset.defaultCharset(),maxlen, verbose));
    	LogHelper.logMessageDoing(l, "   searching ", "charset " + encstr);
    	Charset cs = Charset.forName(encstr);
    	if ( cs != null )
    	{
    		LogHelper.logMessageDoing(l, "       found ", "charset " + toString(cs, maxlen,verbose));
    	}
    	
    	// if not found, trace logging is on, or verbose, dump available charsets list
    	if ( cs == null || l.isTraceEnabled() || verbose )
    	{
    		int count = 1;
    		l.info("available charsets include:");
    		for (Charset css : charsets.values())
    		{
    			l.info(count++ + " " + toString(css,maxlen,verbose));
    		}
    	}
    	
    	return cs;
    }

    /**
     * Returns 0 for a null or empty set; a 0 width turns off name padding in toString.
     */
    public static int findMaxLength(Set<String> strings)
    {
        if ( strings == null )
        {
            return 0;
        }

        int max = 0;
        for (String s : strings)
        {
            if ( s.length() > max )
            {
                max = s.length();
            }
        }
        return max;
    }
    
    /**
     * A null charset gives an empty string. Charsets that cannot encode get only their (padded)
     * name, plus aliases when verbose, because the encoder fields need newEncoder.
     */
    public static String toString(Charset cs,int padtolength, boolean verbose)
    {
    	StringBuilder sb = new StringBuilder();
    	if ( cs == null )
    	{
    		return sb.toString();
    	}
    	
    	String csname = cs.name();
    	
    	// Padding is skipped for a width of 0 or less; StringUtils.rightPad leaves names already
    	// at or over the width unchanged.
    	if (padtolength > 0)
    	{
    		csname = StringUtils.rightPad(csname,padtolength);
    	}
    	
    	sb.append(csname);
    	if ( cs.canEncode())
    	{
    		CharsetEncoder enc = cs.newEncoder();
        	sb.append(" avg bpc:");
        	sb.append(enc.averageBytesPerChar());
        	sb.append(" max bpc:");
        	sb.append(enc.maxBytesPerChar());
        	sb.append(" charset:");
        	sb.append(StringUtils.rightPad(enc.charset().name(),padtolength));
        	
        	// The encoder's replacement bytes are shown through ByteUtils.toHex, and the " repl:"
        	// part is left out when that text is null or empty per StringUtils.isEmpty.
        	byte[] repl = enc.replacement();
        	if ( repl != null )
        	{
        		String srepl = ByteUtils.toHex(repl);
        		if (!StringUtils.isEmpty(srepl))
        		{
        			sb.append(" repl:");
            	sb.append(srepl);
        		}
        	}
    	}
    	if ( verbose )
    	{
    		sb.append(" aliases:");
    		sb.append(cs.aliases());
    	}
    	return sb.toString();
    }
    
    /**
     * Stays null with the no-argument constructor, and then show writes to standard output even
     * when logging is requested.
     */
    Logger log = null;
    /**
     * Named flag values passed to the _getJVM methods so each call reads as show/log rather than
     * bare true/false.
     */
    final static boolean SHOWIT = true;
    final static boolean NOSHOWIT = false;
    final static boolean LOGIT = true;
    final static boolean NOLOGIT = false;
    /**
     * Class-name prefixes that steToString strips from stack frames when verbose reports are off.
     */
    final static String mypkg = "com.ralnoro.finserv.creditfraud.";
    final static String javaiopkg = "java.io.";
    final static String javalangpkg = "java.lang.";
    final static String javanetpkg = "java.net.";
    final static String javaconcurrentpkg = "java.util.concurrent.";
    
    
    public JvmInfo()
    {
    }
    
    public JvmInfo(Logger l)
    {
        log = l;
    }
    
    /**
     * A line is logged at info level only when logit is set and a logger is present; in every
     * other case it is printed to System.out. Callers invoke this only when showit or logit is
     * true.
     */
    public void show(String s, boolean logit)
    {
        if (logit && log != null)
        {
            log.info(s);
        }
        else
        {
            System.out.println(s);
        }
    }
 
    /**
     * Returns the OS line and the runtime line joined by one space; when the OS bean is null the
     * result starts with that space.
     */
    public String _getJVMInfo(boolean showit, boolean logit)
    {
        StringBuilder sb = new StringBuilder();
        OperatingSystemMXBean o = ManagementFactory.getOperatingSystemMXBean();
        if (o != null)
        {
            StringBuilder line1 = new StringBuilder();
            line1.append("OperatingSystemMxBean OS:");
            line1.append(o.getName());
            line1.append(" Arch:");
            line1.append(o.getArch());
            line1.append(" Version:");
            line1.append(o.getVersion());
            line1.append(" AvailableProcessors:");
            line1.append(o.getAvailableProcessors());
            if ( showit || logit ) 
            {
                show(line1.toString(), logit);
            }
            sb.append(line1);
        }
        
        RuntimeMXBean r = ManagementFactory.getRuntimeMXBean();
        if (r != null)
        {
            // The start time is formatted with the pattern in Constants.dateformatstr, while
            // uptime stays in raw milliseconds.
            SimpleDateFormat dt = new SimpleDateFormat(Constants.dateformatstr);
            long starttime = r.getStartTime();
            Date d = new Date(starttime);
            StringBuilder line2 = new StringBuilder();
            line2.append("RuntimeMXBean VmVendor:");
            line2.append(r.getVmVendor());
            line2.append(" ManagementSpecVersion:");
            line2.append(r.getManagementSpecVersion());
            line2.append(" StartTime:");
            line2.append(dt.format(d));
            line2.append(" Uptime(ms):");
            line2.append(r.getUptime());
            if ( showit || logit ) 
            {
                show(line2.toString(), logit);
            }
            sb.append(" ");
            sb.append(line2);
        }
        return sb.toString();
    }
    
    /**
     * Each heap, non-heap and collector line is followed by one space in the result, so the
     * returned string ends with a space whenever any line was added.
     */
    public String _getJVMMemoryInfo(boolean showit, boolean logit)
    {
        StringBuilder sb = new StringBuilder();
        MemoryMXBean m = ManagementFactory.getMemoryMXBean();
        if (m != null)
        {
            MemoryUsage heap = m.getHeapMemoryUsage();
            MemoryUsage nonheap = m.getNonHeapMemoryUsage();
            if (heap != null)
            {
                StringBuilder line1 = new StringBuilder();
                line1.append("MemoryMxBean HeapMemoryUsage:");
                line1.append(heap.toString());
                if ( showit || logit) 
                {
                    show(line1.toString(), logit);
                }
                sb.append(line1);
                sb.append(" ");
            }
            if (nonheap != null)
            {
                StringBuilder line1 = new StringBuilder();
                line1.append("MemoryMxBean NonHeapMemoryUsage:");
                line1.append(nonheap.toString());
                if ( showit || logit ) 
                {
                    show(line1.toString(), logit);
                }
                sb.append(line1);
                sb.append(" ");
            }
        }
        List<GarbageCollectorMXBean> g = ManagementFactory.getGarbageCollectorMXBeans();
        if (g != null)
        {
            for ( GarbageCollectorMXBean b : g)
            {
                StringBuilder line2 = new StringBuilder();
                line2.append("GarbageCollectorMXBean Name:");
                line2.append(b.getName());
                line2.append(" CollectionCount:");
                // Collection count and time are the bean's cumulative totals since JVM start, with
                // time in milliseconds.
                line2.append(b.getCollectionCount());
                line2.append(" CollectionTime:");
                line2.append(b.getCollectionTime());
                if ( showit || logit ) 
                {
                    show(line2.toString(), logit);
                }
                sb.append(line2);
                sb.append(" ");
            }
        }
        return sb.toString();
    }
    
    /**
     * Builds a summary line with thread counts and monitor deadlocks, then one line per live
     * thread. With verbose on, each thread line also carries its full stack as formatted by
     * steToString.
     */
    public String _getJVMThreadInfo(boolean showit, boolean logit, boolean verbose)
    {
        StringBuilder sb = new StringBuilder();
        ThreadMXBean t = ManagementFactory.getThreadMXBean();
        if (t != null)
        {
            // Returns null when no threads are deadlocked on monitors; that case, like an empty
            // array, is written as "Deadlocked:0".
            long dead[] = t.findMonitorDeadlockedThreads();
            StringBuilder line1 = new StringBuilder();
            line1.append("ThreadMXBean ThreadCount:");
            line1.append(t.getThreadCount());
            line1.append(" DaemonThreadCount:");
            line1.append(t.getDaemonThreadCount());
            line1.append(" PeakThreadCount:");
            line1.append(t.getPeakThreadCount());
            line1.append(" Deadlocked:");
            if ( dead == null || dead.length == 0)
            {
                line1.append("0");
            }
            else
            {
                line1.append(dead.length);
                line1.append(" Deadlocked Ids:");
                line1.append(Arrays.toString(dead));
            }
            sb.append(line1);
            sb.append(" ");
            if ( showit || logit ) 
            {
                show(line1.toString(), logit);
            }
            long ids[] = t.getAllThreadIds();
            StringBuilder line2 = new StringBuilder();
            if (ids != null)
            {
                // Integer.MAX_VALUE asks for the full stack depth of each thread, which is only
                // used when verbose is set.
                ThreadInfo[] info = t.getThreadInfo(ids,Integer.MAX_VALUE);// allow all!            
                for (int i = 0; i < ids.length; i++)
                {
                    ThreadInfo ti = info[i];
                    // An entry is null when its thread ended between reading the ids and reading
                    // their info, so that thread is skipped.
                    if (ti != null)
                    {
                        line2 = new StringBuilder();
                        line2.append("ThreadId:");
                        line2.append(ti.getThreadId());
                        line2.append(" [");
                        line2.append(ti.getThreadName());
                        line2.append("] ");
                        line2.append(ti.getThreadState());
                        line2.append(" block ");
                        line2.append(ti.getBlockedCount());
                        // Count and time pairs are written as count/time; the times come from
                        // ThreadInfo and stay -1 unless thread contention monitoring is turned on.
                        line2.append("/");
                        line2.append(ti.getBlockedTime());
                        line2.append(" wait ");
                        line2.append(ti.getWaitedCount());
                        line2.append("/");
                        line2.append(ti.getWaitedTime());
                        
                        if ( ti.isInNative())
                        {
                            line2.append(" JNI");
                        }
                        
                        if ( ti.isSuspended())
                        {
                            line2.append(" SUSP");
                        }
                        
                        if ( verbose )
                        {
                            String trc = null;
                            StackTraceElement st[] = ti.getStackTrace();
                            trc = steToString(st);
                            if ( trc != null )
                            {
                                line2.append(" " + trc);
                            }   
                        }
                        
                        // Lock name and owner name are only looked at when the owner id is not
                        // positive, and each is appended only when StringUtil.isEmpty says it is
                        // not empty.
                        long lid = ti.getLockOwnerId();
                        if ( lid <= 0 )
                        {
                            String s = ti.getLockName();
                            if ( !StringUtil.isEmpty(s) )
                            {
                                line2.append(" lockname=");
                                line2.append(s);
                            }
                            s = ti.getLockOwnerName();
                            if ( !StringUtil.isEmpty(s) )
                            {
                                line2.append(" lockowner=");
                                line2.append(s);
                            }
                        }
                        
                        sb.append(line2);
                        sb.append(" ");
                        if ( showit || logit ) 
                        {
                            show(line2.toString(), logit);
                        }
                    }
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Writes a header, the JVM, memory and verbose thread sections, then a footer, all through the
     * held logger.
     */
    public void logInfo()
    {
        LogHelper.logheader(log, " JVM Info              ");
        logJVMInfo();
        logJVMMemoryInfo();
        logJVMThreadDetails();
        LogHelper.logfooter(log, " JVM Info              ");
    }
    
    
    /**
     * The get wrappers only return text, the log wrappers return it and send each line to the
     * logger, and the print wrappers print to standard output; the Details variants include stack
     * traces and the Info variants do not.
     */
    public String getJVMInfo()
    {
        return _getJVMInfo(NOSHOWIT, NOLOGIT);
    }
    public String getJVMMemoryInfo()
    {
        return _getJVMMemoryInfo(NOSHOWIT, NOLOGIT);
    }
    public String getJVMThreadDetails()
    {
        return _getJVMThreadInfo(NOSHOWIT, NOLOGIT,true);
    }
    public String getJVMThreadInfo()
    {
        return _getJVMThreadInfo(NOSHOWIT, NOLOGIT,false);
    }
    public String logJVMInfo()
    {
        return _getJVMInfo(SHOWIT, LOGIT);
    }
    public String logJVMMemoryInfo()
    {
        return _getJVMMemoryInfo(SHOWIT, LOGIT);
    }
    public String logJVMThreadDetails()
    {
        return _getJVMThreadInfo(SHOWIT, LOGIT,true);
    }
    public String logJVMThreadInfo()
    {
        return _getJVMThreadInfo(SHOWIT, LOGIT, false);
    }
    public String printJVMInfo()
    {
        return _getJVMInfo(SHOWIT, NOLOGIT);
    }
    /**
     * These print variants drop the built string and are useful only for their output.
     */
    public void printJVMMemoryInfo()
    {
        _getJVMMemoryInfo(SHOWIT, NOLOGIT);
    }
    public void printJVMThreadDetails()
    {
        _getJVMThreadInfo(SHOWIT, NOLOGIT,true);
    }
    public void printJVMThreadInfo()
    {
        _getJVMThreadInfo(SHOWIT, NOLOGIT, false); 
    }
    
    
    /**
     * Formats frames as "class:method:file:line; " one after another, so the result ends with ";
     * ". Returns null for a null or empty array, which callers use to skip the stack part.
     */
    public static String steToString(StackTraceElement st[]) 
    {
        if (st == null || st.length == 0)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String clsname = "";
        String methname = "";
        String filename = "";
        int lineno = 0;
        for ( int i = 0; i < st.length; i++ )
        {
            clsname = "";
            methname = "";
            filename = "";
            StackTraceElement ste = st[i];
            clsname = ste.getClassName();
            
            // strip well-known package prefixes unless verbose reports are on
            if ( !SystemContext.getUseVerboseReports() )
            {
            	if (clsname.startsWith( mypkg ))
            	{
            		clsname = clsname.substring(mypkg.length());
            	}
            	else
            	{
            		if (clsname.startsWith( javaiopkg ))
            		{
            			clsname = clsname.substring(javaiopkg.length());
            		}
            		else if (clsname.startsWith( javalangpkg))
            		{
            			clsname = clsname.substring(javalangpkg.length());
            		}
            		else if (clsname.startsWith( javanetpkg))
            		{
            			clsname = clsname.substring(javanetpkg.length());
            		}
            		else if (clsname.startsWith( javaconcurrentpkg))
            		{
            			clsname = clsname.substring(javaconcurrentpkg.length());
            		}
            	}
            }
            
      		methname = ste.getMethodName();
      		sb.append(clsname + ":" + methname);
            filename = ste.getFileName();
            // File and line are added only when both are known; a frame with no file or a line
            // number of 0 or less, such as a native method, shows just class:method.
            if ( filename != null )
            {
                lineno = ste.getLineNumber(); 
                if (lineno > 0)
                {
                    sb.append(":" + filename + ":" + lineno);
                }
            }      
            
            sb.append("; ");
        }
        return sb.toString();
    }
    
    /**
     * Returns the init size from the heap or non-heap usage, or 0 when the memory bean is missing.
     * The bean can report -1 when the size is undefined.
     */
    public long getInit(boolean isheap)
    {
        MemoryMXBean m = ManagementFactory.getMemoryMXBean();
        if (m == null)
        {
            return 0;
        }
        if ( isheap )
        {
        	return m.getHeapMemoryUsage().getInit();
        }
        else
        {
            return m.getNonHeapMemoryUsage().getInit();
        }
    }
    
    /**
     * Bytes currently in use in the chosen area; 0 when the memory bean is missing.
     */
    public long getUsed(boolean isheap)
    {
        MemoryMXBean m = ManagementFactory.getMemoryMXBean();
        if (m == null)
        {
            return 0;
        }
        if ( isheap )
        {
        	return m.getHeapMemoryUsage().getUsed();
        }
        else
        {
            return m.getNonHeapMemoryUsage().getUsed();
        }
    }
    
    /**
     * Bytes the JVM has committed for the chosen area; 0 when the memory bean is missing.
     */
    public long getCommitted(boolean isheap)
    {
        MemoryMXBean m = ManagementFactory.getMemoryMXBean();
        if (m == null)
        {
            return 0;
        }
        if ( isheap )
        {
        	return m.getHeapMemoryUsage().getCommitted();
        }
        else
        {
            return m.getNonHeapMemoryUsage().getCommitted();
        }
    }
    
    /**
     * Maximum size of the chosen area; 0 when the bean is missing, and -1 from the bean when no
     * limit is defined.
     */
    public long getMax(boolean isheap)
    {
        MemoryMXBean m = ManagementFactory.getMemoryMXBean();
        if (m == null)
        {
            return 0;
        }
        if ( isheap )
        {
        	return m.getHeapMemoryUsage().getMax();
        }
        else
        {
            return m.getNonHeapMemoryUsage().getMax();
        }
    }   
    
    
    /**
     * Produces one compact line that starts with ", " so it can be appended to another message:
     * heap and non-heap used and committed, then count/time for each collector.
     */
    public String getJVMMemoryInfoCompressed()
    {
        StringBuilder sb = new StringBuilder();
        long used = 0;
        long committed = 0;
        
        used = getUsed(true);
        committed = getCommitted(true);
        // Shifting right by 10 divides by 1024 and rounds down, so 5,000,000 bytes is shown as
        // 5000000(4882K).
        sb.append(", huse = " + used + "(" + (used >> 10) + "K)");
        sb.append(", hcom = " + committed + "(" + (committed >> 10) + "K)");
        used = getUsed(false);
        committed = getCommitted(false);
        sb.append(", nhuse = " + used + "(" + (used >> 10) + "K)");
        sb.append(", nhcom = " + committed + "(" + (committed >> 10) + "K)");
        
        // Unlike _getJVMMemoryInfo, this loop does not check the collector list for null.
        List<GarbageCollectorMXBean> g = ManagementFactory.getGarbageCollectorMXBeans();
        for ( GarbageCollectorMXBean b : g)
        {
            sb.append(", ");
            sb.append(b.getName());
            sb.append(" ");
            sb.append(b.getCollectionCount());
            sb.append("/");
            sb.append(b.getCollectionTime());
        }
        return sb.toString();
    }    
    
    
}
