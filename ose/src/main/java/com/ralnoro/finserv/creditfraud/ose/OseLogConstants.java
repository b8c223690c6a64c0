/*
 * Holds the tag and label strings for log and report output, and inherits the separators in
 * StringConstants so any implementer gets both sets. ATAG_ values are single words for events and
 * states. BSUFFIX values are suffixes such as Count, Reason, Ts and Ms. TAG_ values join a word
 * with such a suffix, e.g. CreateTs or ExecFailCount.
 */
package com.ralnoro.finserv.creditfraud.ose;

public interface OseLogConstants extends  StringConstants  {

	/**
	 * trim removes the leading spaces, so the value is "buildnum".
	 */
	public static final String ATAG_BUILDNUM="    buildnum".trim();
	public static final String ATAG_CHANGE = "Chg"; 
	public static final String ATAG_CLONE = "Clone";
	public static final String ATAG_CLOSE = "Close";
	public static final String ATAG_CONNECT = "Connect"; 
	public static final String ATAG_CREATE = "Create";
	public static final String ATAG_CURRENT = "Current";
	public final static String ATAG_DEGRADE= "Degrade";
	public final static String ATAG_DOWN = "Down";
	public final static String ATAG_DEAD = "Dead";
	public static final String ATAG_ELAPSED = "Elapsed";
	public static final String ATAG_EMPTY = "Empty";
	public static final String ATAG_ERROR = "Error";
	public static final String ATAG_EXEC = "Exec";
	public static final String ATAG_EXIT = "Exit";
	public static final String ATAG_FORK = "Fork";
	public static final String ATAG_FULL = "Full";
	public static final String ATAG_GOLIVE = "Live";
	public static final String ATAG_HISTORY = "History";
	public static final String ATAG_IDENT = "Id";
	/**
	 * Used where the identifier is not known, in place of ATAG_IDENT.
	 */
	public static final String ATAG_IDENT_UNKNOWN = "?Id?";
	public static final String ATAG_INFO = "Info";
	public static final String ATAG_INIT = "Init";
	public static final String ATAG_PAUSE = "Pause";
	public static final String ATAG_PID = "Pid";
	public static final String ATAG_RECOVER = "Recover";
	public static final String ATAG_RESTART = "Restart";
	public static final String ATAG_RUNNING ="Running";
	public static final String ATAG_SIZE = "Size";
	public static final String ATAG_START = "Start";
	/**
	 * Unlike the other tags, this one and ATAG_STATE_UNKNOWN are upper case.
	 */
	public static final String ATAG_STATE = "STATE";
	public static final String ATAG_STATE_UNKNOWN = "UNKNOWN";
	public static final String ATAG_STOP = "Stop";
	public static final String ATAG_TARGET = "Target";
	/**
	 * Holds the same text as BSUFFIXTIMEOUT below.
	 */
	public static final String ATAG_TIMEOUT="TimeOut";
	public static final String ATAG_TOTAL = "Total";
	public static final String ATAG_FAIL = "Fail";
	
	public static final String BSUFFIXCOUNT= "Count";
	public static final String BSUFFIXREASON= "Reason";
	public static final String BSUFFIXTIMEOUT="TimeOut";
	public static final String BSUFFIXTIMESTAMP="Ts";
	public static final String BSUFFIXMILLISECONDS="Ms";
	
	public static final String TAG_CLONEINFO = "CloneInfo";
	public static final String TAG_CLONETS = "CloneTs";
	public static final String TAG_CONNECTMS = "ConnectMs";
	public static final String TAG_CONNECTTS = "ConnectTs";
	public static final String TAG_CREATETS = "CreateTs";
	public static final String TAG_ERRORCOUNT = "ErrorCount";
	public static final String TAG_EXECCOUNT = "ExecCount";
	public static final String TAG_EXECFAILCOUNT = "ExecFailCount";
	public static final String TAG_EXECMS = "ExecMs";
	public static final String TAG_FORKCOUNT = "ForkCount";
	public static final String TAG_FORKFAILCOUNT = "ForkFailCount";
	public static final String TAG_FORKMS = "ForkMs";
	public static final String TAG_GOLIVETS = "LiveTs"; 
	public static final String TAG_PAUSEMS = "PauseMs";
	public static final String TAG_RESTARTCOUNT = "RestartCount";
	
	public static final String TAG_STARTCOUNT = "StartCount";
	public static final String TAG_STARTTS = "StartTs";
	/**
	 * The three STCHG tags use ATAG_CHANGE's "Chg" and not the "St" of their names, so their
	 * values are ChgCount, ChgReason and ChgTs.
	 */
	public static final String TAG_STCHGCOUNT = "ChgCount";
	public static final String TAG_STCHGREASON = "ChgReason";
	public static final String TAG_STCHGTS = "ChgTs";
	/**
	 * Equals ATAG_ELAPSED followed by BSUFFIXMILLISECONDS.
	 */
	public static final String TAG_STELAPMS = "ElapsedMs";
	public static final String TAG_STEXITCOUNT = "ExitCount";
	public static final String TAG_STOPTS = "StopTs";
	public static final String TAG_STTOTALMS = "TotalMs";

}
