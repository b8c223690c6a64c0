/*
 * Static helpers that build status and report lines and send them to a log4j Logger, printing to
 * the console instead when no logger is given. Report output is framed by logheader/logfooter
 * banners, and the "doing", "ok, done" and "not ok" helpers build one message, log it at INFO and
 * return the same text for the caller. Most plain-message overloads end in logMessage(Level,
 * Logger, String). The throwable overloads end in the five-argument logMessage, which chooses a
 * full log4j stack trace or a partial one from JvmInfo. Those throwable overloads are synchronized
 * on the class, so their output lines do not interleave with each other.
 */
package com.ralnoro.finserv.creditfraud.ose;

import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogHelper {
	/**
	 * The header and footer prefixes are both 19 characters long, so the report name starts in the
	 * same column in the opening and the closing banner.
	 */
	public static final String LOG_FOOTER = "  ~~  ~~  ~~    end of report: ";
	public static final String LOG_HEADER = "  ~~  ~~  ~~  starting report: ";
	public static final String LOG_SUBHEADER0 = "  ~~  ~~     ";
	public static final String LOG_SUBHEADER1 = "  ~~         ";
	public static final String LOG_REPORT_JVM = " JVM Info              ";
	public static final String LOG_REPORT_APICONN = " API Connection Info   ";
	public static final String LOG_REPORT_MEHCONN = " MEH Connection Info   ";
	public static final String LOG_REPORT_ERRCODECOUNTS = " Error Code Counts     ";
	public static final String LOG_REPORT_ERRORCOUNTS = " Task Error Counts     ";
	public static final String LOG_REPORT_MEAS = " Most Recent Meas      ";
	public static final String LOG_REPORT_METRICS = " Most Recent Web Meas  ";
	public static final String LOG_REPORT_MEASACCUM = " Accumulated Meas      ";
	public static final String LOG_REPORT_MEASHIST = " Meas History          ";
	public static final String LOG_REPORT_MEASTPS = " TPS History           ";
	public static final String LOG_REPORT_MEASTPSHIST = " TPS History           ";
	public static final String LOG_REPORT_MEASCONNTPS = " Connection TPS        ";
	public static final String LOG_REPORT_MEASCONNTPSHIST = " Connection TPS ";
	public static final String LOG_REPORT_META = " Transaction Metadata  ";
	public static final String LOG_REPORT_SEGMETA = " Segment Metadata      ";
	public static final String LOG_REPORT_ORGMETA = " Multi Org Metadata    ";
	public static final String LOG_REPORT_SORORGMETA = " SOR Org Metadata      ";
	public static final String LOG_REPORT_MODELMETA = " Model Metadata        ";
	public static final String LOG_REPORT_OSECONTROLLER = " OSE Controller Status ";
	public static final String LOG_REPORT_OSECONTROLLERCTX = " OSE Controller Context";
	public static final String LOG_REPORT_SCORECTXONLINE = " Online Scoring Context";
	public static final String LOG_REPORT_SCORECTXSTAGED = " Staged Scoring Context";
	public static final String LOG_REPORT_PPCONTENT = " Post Process Contents ";
	public static final String LOG_REPORT_PPQSTATE = " Post Process Q State  ";
	public static final String LOG_REPORT_PPQCOUNTS = " Post Process Q Counts ";
	public static final String LOG_REPORT_STATE = " Task Current State    ";
	public static final String LOG_REPORT_STATUSSUMMARY = " Status Summary        ";
	public static final String LOG_REPORT_MEASBUDGETS = " Meas Time Budgets     ";
	public static final String LOG_REPORT_PROPS = " Property State        ";
	public static final String LOG_REPORT_PROPSBOOLEAN = " Boolean Property State";
	public static final String LOG_REPORT_PROPSWRITABLE = " Writable Property State";
	public static final String LOG_REPORT_PROPSHIDDEN = " Hidden Property State ";
	public static final String LOG_REPORT_TASKTABLE = " Task Table            ";
	public static final String LOG_REPORT_ERRORCODES = " Error Codes           ";
	public static final String LOG_REPORT_TRANCOUNTS = " Transaction Counts    ";
	public static final String LOG_REPORT_THREADPOOLPP = " PostProcess ThreadPool";
	public static final String LOG_REPORT_THREADPOOLLI = " Listener ThreadPool   ";
	public static final String LOG_REPORT_TRANPROCESSOR = " Transaction Executor  ";
	public static final String LOG_REPORT_POSTPROCESSOR = " Post Process Executor ";
	public static final String LOG_REPORT_CMDPROCRESULT = " OnDemand Return Counts";
	/**
	 * Status strings come in pairs: an in-progress line ending in "  . . . " and a matching
	 * completion line.
	 */
	public static final String LOG_STATUS_LOADINGPROPS = "LOADING PROPERTIES FROM PERSISTED STORAGE  . . . ";
	public static final String LOG_STATUS_LOADPROPS_DONE = "PROPERTY LOAD COMPLETE ";
	public static final String LOG_STATUS_INTERPCMDLINE = "INTERPRETING COMMAND LINE  . . . ";
	public static final String LOG_STATUS_INTERPCMD_DONE = "INTERPRETATION COMPLETE ";
	public static final String LOG_STATUS_STARTING = "STARTING TRANSACTION PROCESSOR  . . . ";
	public static final String LOG_STATUS_START_DONE = "STARTUP COMPLETE ";
	public static final String LOG_STATUS_SHUTTINGDOWN = "SHUTTING DOWN  . . . ";
	public static final String LOG_STATUS_SHUTDOWN_DONE = "SHUTDOWN COMPLETE ";
	public static final String LOG_STATUS_PROCTRAN = "STARTING TRANSACTION PROCESSING  . . . ";
	public static final String LOG_STATUS_PROCTRAN_DONE = "PROCESSING COMPLETE ";
	
	
	/**
	 * A null or empty msg, as StringUtil.isEmpty judges it, leaves just "OK, done " with its
	 * trailing space; okDone("  load ") gives "OK, done load".
	 */
	static public String okDone(String msg) {
		final StringBuilder sb = new StringBuilder();
		sb.append("OK, done ");
		if (!StringUtil.isEmpty(msg))
			sb.append(msg.trim());
		return sb.toString();
	}
	/**
	 * The verb is prepended without trimming or a separator, and msg is never trimmed; a null msg
	 * is appended as the text "null", as StringBuilder does.
	 */
	static private String getMessageDoing(String verb ,String msg){
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(verb))
			sb.append(verb);
		sb.append(msg);
		return (sb.toString());
	}
	/**
	 * Logs through logger.info directly, so unlike logMessage there is no console fallback and the
	 * logger must not be null.
	 */
	static public String logMessageDoing(Logger logger,String verb,String msg){
		String sbmsg = getMessageDoing(verb,msg);
		logger.info(sbmsg);
		return(sbmsg);
	}
	/**
	 * The verb and msg are both trimmed and joined by one space; ("load ", " props ") gives "
	 * ok, done load props".
	 */
	static private String getMessageOkDone(String verb ,String msg){
		final StringBuilder sb = new StringBuilder();
		sb.append("    ok, done ");
		if (!StringUtil.isEmpty(verb)){
			sb.append(verb.trim());
			sb.append(" ");
		}
		if (!StringUtil.isEmpty(msg))
			sb.append(msg.trim());
		return (sb.toString());
	}
	static public String logMessageOkDone(Logger logger,String verb,String msg){
		String sbmsg = getMessageOkDone(verb,msg);
		logger.info(sbmsg);
		return(sbmsg);
	}
	/**
	 * The six-space indent puts "not ok" two columns deeper than the four-space "ok, done" lines;
	 * msg is appended untrimmed, and a null msg becomes "null".
	 */
	static public String getMessageOkDoneNot(String verb ,String msg){
		final StringBuilder sb = new StringBuilder();
		sb.append("      not ok ");
		if (!StringUtil.isEmpty(verb)){
			sb.append(verb.trim());
			sb.append(" ");
		}
		sb.append(msg);
		String sbmsg = sb.toString();
		return sbmsg;
	}
	static public String logMessageOkDoneNot(Logger logger,String verb,String msg){
		String sbmsg = getMessageOkDoneNot(verb,msg);
		logger.info(sbmsg);
		return(sbmsg);
	}
	/**
	 * Both results are ten characters wide, so enabled and disabled states line up in listings.
	 */
	static public String getEnableStateString(boolean enabled){	
		if (enabled)
			return(" enabled  ");
		else
			return(" disabled ");
	}
	/**
	 * Logs at WARN with fixed text; logMessage(Level, Logger, String, Throwable) decides whether
	 * the stack trace is full or partial.
	 */
	static public void ignoreIllegalArgException(Logger logger
			,  IllegalArgumentException e){
		logMessage(Level.WARN,logger,"ignorning",e);
	}
	static public void logfooter(Logger logger,String report){
		logMessage(logger, LOG_FOOTER + report);}
	/**
	 * Produces lines such as "<task name> currently enabled  ", using the name ProcessorContext
	 * gives for the task number.
	 */
	static public void logEnableState(Logger logger,int task,boolean enabled){
		logMessage(logger, ProcessorContext.getTaskName(task) + " currently" + getEnableStateString(enabled));}
	/**
	 * Both the banner and the current date go through logMessage, so they also print to stdout
	 * when the logger is null.
	 */
	static public void logheader(Logger logger, String report){
		logMessage(logger, LOG_HEADER + report);
		logMessage(logger, new Date().toString());}
	/**
	 * Closes the banner with tildes; a non-empty requester adds " as requested by: ops" before
	 * them, using "ops" as an example requester.
	 */
	public static void logfooter(Logger logger, String report, String requester){
		if (StringUtil.isEmpty(requester))
			logMessage(logger, LOG_FOOTER + report +  "  ~~  ~~  ~~ ");
		else
			logMessage(logger, LOG_FOOTER + report +  " as requested by: " + requester + "  ~~  ~~  ~~ ");}
	/**
	 * Unlike the two-argument form, the date line here goes through logger.info directly and has
	 * no null-logger fallback.
	 */
	static public void logheader(Logger logger, String report, String requester){
		if (StringUtil.isEmpty(requester))
			logMessage(logger, LOG_HEADER + report +  "  ~~  ~~  ~~ ");
		else
			logMessage(logger, LOG_HEADER + report +  " as requested by: " + requester + "  ~~  ~~  ~~ ");
		logger.info( new Date().toString());}
	static public void logsubheader0(Logger logger,String text){
		logMessage(logger, LOG_SUBHEADER0 + text);}
	static public void logsubheader1(Logger logger,String text){
		logMessage(logger, LOG_SUBHEADER1 + text);}
	static public void logMessage(Logger logger,String msg){
		logMessage(Level.INFO,logger,msg);}
	/**
	 * A null list is ignored, and each element becomes its own INFO event.
	 */
	static public void logMessage(Logger logger,List<String> slist){
		if (slist == null) return;
		Iterator<String> iter = slist.iterator();
		String line = null;
		while (iter.hasNext()){
		 line = iter.next();
		 logger.info(line);}}
	static public void logMessageWarn(Logger logger,String msg){
		logMessage(Level.WARN,logger,msg);}
	public static void logMessageError(Logger logger,String msg){
		logMessage(Level.ERROR,logger,msg);}
	public static void logDebugMessage(Logger logger,String msg){
		logMessage(Level.DEBUG,logger,msg);}
	static public void logTraceMessage(Logger logger,String msg){
		logMessage(Level.TRACE,logger,msg);}
	/**
	 * Every level-specific single-message helper ends here; with a null logger the text goes to
	 * stdout without any level marker.
	 */
	static public void logMessage(Level priority,Logger logger,String msg){
		if (logger != null){logger.log(priority, msg);}
		else System.out.println(msg);}
	static public synchronized void logMessage(Logger logger,String moreInfo,Throwable e){
		logMessage(Level.INFO,logger,moreInfo,e);}
	static public synchronized void logMessageWarn(Logger logger,String moreInfo,Throwable e){
		logMessage(Level.WARN,logger,moreInfo,e);}
	static public synchronized void logMessageTrace(Logger logger,String moreInfo,Throwable e){
		logMessage(Level.TRACE,logger,moreInfo,e);}
	/**
	 * The full-versus-partial stack trace choice is read from SystemContext on every call, so
	 * changing that setting takes effect on the next logged exception.
	 */
	static public synchronized void logMessage(Level priority,Logger logger,String moreInfo,Throwable e){
		LogHelper.logMessage(priority,logger,moreInfo,e,SystemContext.getLogStackTrace());}
	/**
	 * Synchronized static methods lock LogHelper.class, and the nested calls from the other
	 * throwable overloads re-enter that same lock.
	 */
	static public synchronized void logMessage(Level priority,Logger logger,String moreInfo
			,Throwable e,boolean showstacktrace){
		// With no logger, the text and the exception's stack trace both go to standard error.
		if (logger == null){
			if (!StringUtil.isEmpty(moreInfo))
				System.err.println(moreInfo);
			if (e != null) e.printStackTrace();
			return;}
		// Without an exception the text is logged as given, even when it is null.
		if (e == null) {
			logger.log(priority,moreInfo);
			return;}
		String text = moreInfo;
		// A null text is replaced by "" so the isEmpty check and the log call below get a string.
		if (text == null) text = "";
		// A full trace is one event that carries the throwable; otherwise the text, if present,
		// and the partial trace from JvmInfo are logged as separate events.
		if (showstacktrace){
			logger.log(priority,text,e);
		}else{ 
			if (!StringUtil.isEmpty(text))
				logger.log(priority,text);
			logger.log(priority,JvmInfo.getPartialStackTrace(e));}}}
