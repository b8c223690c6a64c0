/*
 * Static helpers for command-line tools plus per-instance throughput tracking. The static part
 * reads positional arguments, sets prefixed system properties, and routes exits to exitOK or
 * exitNotOK. Each instance keeps two Stopwatch objects: sw for the current interval, which is
 * replaced at each interval end, and tsw for the whole run. resetIntervalInfo, getIntervalInfo and
 * finishIntervals mark intervals using a count from getMsgServed or getCount. They append the
 * results to bounded histories that checkhist creates on demand when histSize is positive.
 * Subclasses supply the real counts, since the base versions return 0.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ApplicationContext;
import com.ralnoro.finserv.creditfraud.ose.BoundedHistory;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.TPS;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public abstract class AbstractUtil extends AbstractCommand {

	/**
	 * Exit message prefixes; the two task-type constants carry the same text.
	 */
	public static final String EXITBADARGS = "invalid args ";
	public static final String EXITNOTASKTYPE = "invalid input type ";
	public static final String EXITBADTASKTYPE = "invalid input type ";
	public static final String EXITEXCEPTION = "error ";
	
	/**
	 * With no message the exit goes through exitOK; the overloads that take a message or an
	 * exception go through exitNotOK.
	 */
	public static void exiting(Class c){
		exitOK();
	}
	public static void exiting(Class c, String msg){
		exitNotOK(msg);
	}
	public static void exiting(Class c, String msg, Exception e, Logger l){
		exitNotOK(msg,e);
	}

	/**
	 * argv[0] is the command name, so the first argument is argv[1]; fewer than two elements goes
	 * to exitBadArgs.
	 */
	public static String getCmdArg1(String[] argv, String exitMsg, Logger l){
		if (argv.length<2){
			exitBadArgs();
		}
		return argv[1];
	}
	/**
	 * Each getCmdArgN returns argv[N], or null when argv has N or fewer elements; for example,
	 * getCmdArg2 on a two-element array gives null.
	 */
	public static String getCmdArg1(String[] argv){
		if (argv.length<2){
			return null;
		}
		return argv[1];
	}
	public static String getCmdArg2(String[] argv){
		if (argv.length<3){
			return null;
		}
		return argv[2];
	}
	public static String getCmdArg3(String[] argv){
		if (argv.length<4){
			return null;
		}
		return argv[3];
	}
	public static String getCmdArg4(String[] argv){
		if (argv.length<5){
			return null;
		}
		return argv[4];
	}
	public static String getCmdArg5(String[] argv){
		if (argv.length<6){
			return null;
		}
		return argv[5];
	}
	public static String getCmdArg6(String[] argv){
		if (argv.length<7){
			return null;
		}
		return argv[6];
	}
	public static String getCmdName(String[] argv, Logger l){
		if (argv.length<1){
			exitBadArgs();
		}
		return argv[0];
	}

	/**
	 * Prefixes the name with "sas.finserv.creditfraud.ose.", so "x" becomes
	 * "sas.finserv.creditfraud.ose.x". A property that already has a non-empty value is left alone
	 * and only logged, so values set earlier (for example with -D) take precedence.
	 */
	public static void setSystemProperty(Logger l,String name, String val){
		String pname ="sas.finserv.creditfraud.ose."+name;
		String curval = System.getProperty(pname);
		if (!StringUtil.isEmpty(curval)){
			l.info("Not setting system property "+StringHelper.toStringNameVal(pname, val)+" already set to :"+curval+":");
			return;
		}
		l.info("Setting system property "+StringHelper.toStringNameVal(pname, val));
		System.setProperty(pname,val);
	}

	public static void starting(Class c){
		starting (c,null);
	}

	public static void usage(String cmd, String args ){
		System.err.println("Usage:"+cmd+" "+args);
	}
	/**
	 * Capacity of both bounded histories; zero or less means checkhist never creates them.
	 */
	public int histSize=60;
	public ApplicationContext		_pCtx=null;
	/**
	 * Stopwatch spanning the whole run; it is marked at every interval but replaced only by the
	 * constructor and reset.
	 */
	private Stopwatch tsw=null;
	/**
	 * Stopwatch for the current interval. It is swapped for a fresh one at each resetIntervalInfo,
	 * and finishIntervals sets it to null.
	 */
	private AtomicReference<Stopwatch> sw = new AtomicReference<Stopwatch>();
	protected BoundedHistory<TPS> tpshist=null; 
	private BoundedHistory<Stopwatch> history= null;
	
	public AbstractUtil(){
		_pCtx = new ApplicationContext(getClass().getSimpleName());
		sw.set(new Stopwatch(getClass().getSimpleName()));
		tsw=new Stopwatch(getClass().getSimpleName());
	}


	public void setAppContext(ApplicationContext aCtx) {
		_pCtx = aCtx;
		
	}
	/**
	 * Drops both histories, which checkhist recreates on the next interval call, and starts new
	 * stopwatches. After finishIntervals, reset is required before intervalTime or getIntervalInfo
	 * can be used again.
	 */
	public synchronized void reset(){
		tpshist=null; 
		history=null;
		sw.set(new Stopwatch(getClass().getSimpleName()));
		tsw=new Stopwatch(getClass().getSimpleName());
	}


	/**
	 * Zero in the base class; subclasses override it to report real message counts, which feed
	 * hasBeenIdle and the interval TPS.
	 */
	public long getCount() {
		return 0;
	}


	public long getMsgServed() {
		return 0;
	}


	/**
	 * Always starts with the whole-run stopwatch text. The current interval's overall TPS is added
	 * only when tsw has a last interval and both current counts differ from that interval's count,
	 * so identical figures are not printed twice.
	 */
	public String getInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(tsw.toString());
		if (tsw.lastIntervalTPS==null){
			return sb.toString();
		}
		
		Stopwatch cursw = sw.get();
		if (cursw==null||cursw.overAllTPS==null||cursw.lastIntervalTPS==null){
			return sb.toString();
		}
		if (cursw.overAllTPS.count!=tsw.lastIntervalTPS.count
				&&cursw.lastIntervalTPS.count!=tsw.lastIntervalTPS.count){
			sb.append(cursw.toStringOverallTPS());
		}
		return sb.toString();
	}
	/**
	 * Creates each history lazily and only when histSize is positive; otherwise both stay null and
	 * the interval methods skip recording.
	 */
	public void checkhist(){
		if (tpshist==null&&histSize>0){
			tpshist= new BoundedHistory<TPS>(histSize);
		}
		if (history==null&&histSize>0){
			history= new BoundedHistory<Stopwatch>(histSize);
		}
	}
	/**
	 * Installs a new interval stopwatch seeded with the getMsgServed count, then marks the old one
	 * with that count. The finished stopwatch and its TPS are appended to the histories, and tsw
	 * is marked with the same count.
	 */
	public synchronized void resetIntervalInfo() {
		checkhist();
		Stopwatch save = sw.get();
		long count = getMsgServed();
		sw.set(new Stopwatch(save.getName(),count));
		TPS tps = save.markInterval(count,true);
		
		tsw.markInterval(count,false);
		if (history!=null){
			history.add(save);
		}
		if (tpshist!=null){
			tpshist.add(tps);
		}
		
	}
	/**
	 * Marks the final interval with getCount and records its TPS, without adding the stopwatch to
	 * history, then logs getInfo. sw is left null afterwards.
	 */
	public synchronized void finishIntervals() {
		checkhist();
		Stopwatch save = sw.get();
		long count =getCount();
		sw.set(null);
		TPS tps = save.markInterval(count,true);
		tsw.markInterval(count,true);
		if (tpshist!=null){
			tpshist.add(tps);
		}
		
		getLog().info(getInfo());
	}
	public synchronized OseErrorContext getLogThrottler() {
		return _pCtx.getErrorContext();
	}
	
	@Override
	public OseErrorContextInterface getErrorContext() {
		return _pCtx.getErrorContext();
	}
	
	/**
	 * The count seen by the previous hasBeenIdle call; starts at zero.
	 */
	long lastCount = 0;
	int idleIterationCount=0;
	/**
	 * Compares getCount with the value saved by the previous call. For example, counts 10 then 10
	 * report idle and set idleIterationCount to 1, and a later 12 reports busy and resets it to 0.
	 * When getCount is 0, the very first call already reports idle.
	 */
	public boolean hasBeenIdle(){
		
		long prevCount = lastCount;
		lastCount = getCount();
		if (lastCount - prevCount==0){
			idleIterationCount++;
			return true;
		} 
		idleIterationCount=0;
		return false;
	}
	/**
	 * Marks an interval on the current stopwatch without replacing it, records the TPS, and
	 * returns getInfo; unlike resetIntervalInfo, it adds nothing to the stopwatch history.
	 */
	public String getIntervalInfo() {
		checkhist();
		Stopwatch cur = sw.get();
		long count =getCount();
		TPS tps = cur.markInterval(count, false);
		tsw.markInterval(count, false);
		if (tpshist!=null){
			tpshist.add(tps);
		}
		return getInfo();

	}
	/**
	 * Logs each recorded interval stopwatch, numbered from 1; nothing is logged when histories
	 * were never created.
	 */
	public void logHistory() {
		if (history == null) { return; }
		int i=1;
		Object o[]=history.toArray();
		for (Object s:o){
			getLog().info("Iteration "+(i++)+": "+s.toString());
		}
	}
	
	/**
	 * The header is logged even when there is no TPS history, but the footer only when there is
	 * one.
	 */
	public void logTPSHistory() {
		LogHelper.logheader(getLog(), " TPS History           ",getName());
		if (tpshist == null) { return; }
		int i=1;
		Object o[]=tpshist.toArray();
		for (Object s:o){
			getLog().info("Interval "+(i++)+": "+s.toString());
		}
		LogHelper.logfooter(getLog(), " TPS History           ",getName());
	}
	public ApplicationContext getAppContext() {
		return _pCtx;
	}
	@Override
	public abstract Logger getLog(); 
	
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
	/**
	 * Reads the current interval stopwatch, which is null after finishIntervals until reset.
	 */
	public double intervalTime() {
		return sw.get().intervalTime();
	}
	
	
}
