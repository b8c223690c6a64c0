/*
 * Defines the command words the console matches against, and a few option names, as constants in
 * an interface that extends BaseCommandConstants. Interface fields are implicitly public, static
 * and final, so any class that implements this interface can use these names unqualified. A
 * constant's name and its word often differ, and code compares the word, not the name. Most words
 * that start with get have a log counterpart with the same suffix, such as getmeas and logmeas.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.cmd.BaseCommandConstants;

public interface CommandConstants extends BaseCommandConstants {

	public final String CMDNAME_ENABLE				= "enable";

	public final String CMDNAME_DISABLE				= "disable";

	/**
	 * The word a caller sends is quit, not close, and it is a separate word from exitjvm below.
	 */
	public final String CMDNAME_CLOSE				= "quit";

	/**
	 * Callers must send clobbermeh; the word does not follow the constant name.
	 */
	public final String CMDNAME_CLEARMEH			= "clobbermeh";

	public final String CMDNAME_CLEARMEAS			= "clearmeas";

	public final String CMDNAME_EXIT				= "exitjvm";

	public final String CMDNAME_GETJVMINFO			= "getjvm";

	public final String CMDNAME_GETSTATE			= "getstate";

	public final String CMDNAME_GETSTATUS			= "getstatus";

	public final String CMDNAME_GETRUNSTATE			= "getrunstate";

	public final String CMDNAME_GETMETRICS			= "getmetrics";

	/**
	 * The thread words do not follow their names: CMDNAME_GETTHREADDETAILS is getthreadstate and
	 * CMDNAME_GETTHREADINFO is getthreads. The logthreadstate and logthreads pair maps the same
	 * way.
	 */
	public final String CMDNAME_GETTHREADDETAILS	= "getthreadstate";
	public final String CMDNAME_GETTHREADINFO		= "getthreads";

	public final String CMDNAME_GETMEASFULLYCSV		= "getmeasfully";
	public final String CMDNAME_GETMEASCSV			= "getmeas";
	public final String CMDNAME_GETMEASTPSCSV		= "gettps";
	public final String CMDNAME_GETCONNTPSCSV		= "getconntps";

	public final String CMDNAME_GETMEASHISTCSV		= "getmeashist";
	public final String CMDNAME_GETMEASACCUMCSV		= "getmeasaccum";


	public final String CMDNAME_HELP				= "help";
	public final String CMDNAME_LISTENING			= "listening";
	public final String CMDNAME_LOG					= "log";
	public final String CMDNAME_LOGTASKTBL			= "logtaskcodes";
	public final String CMDNAME_LOGERRCOUNTS		= "logerrcounts";
	public final String CMDNAME_LOGERRORCODES		= "logerrorcodes";
	public final String CMDNAME_LOGJVMINFO			= "logjvm";
	public final String CMDNAME_LOGMEAS				= "logmeas";
	public final String CMDNAME_LOGMEASFULLY		= "logmeasfully";

	public final String CMDNAME_LOGTPS				= "logtps";
	public final String CMDNAME_LOGCONNTPS			= "logconntps";

	public final String CMDNAME_LOGMEASHIST			= "logmeashist";
	public final String CMDNAME_LOGACCUMEAS			= "logmeasaccum";

	public final String CMDNAME_LOGMETA				= "logmeta";
	public final String CMDNAME_LOGMETRICS			= "logmetrics";
	public final String CMDNAME_LOGORGMETA			= "logorgmeta";
	public final String CMDNAME_GETMETA				= "getmeta";
	public final String CMDNAME_GETORGMETA			= "getorgmeta";
	public final String CMDNAME_GETSEGMETA			= "getsegmeta";
	/**
	 * Maps to logscore; the restart, stage, start and stop constants below also use score in their
	 * words where their names use OSE.
	 */
	public final String CMDNAME_LOGOSE				= "logscore";
	public final String CMDNAME_LOGPARAMS			= "logparams";
	public final String CMDNAME_GETPARAMS			= "getparams";
	public final String CMDNAME_GETPARAMNAMES		= "getparamnames";
	public final String CMDNAME_GETPARAM			= "getparam";
	public final String CMDNAME_SETPARAM			= "setparam";
	public final String CMDNAME_LOGPPINFO			= "logpp";
	public final String CMDNAME_LOGPPCONTENT		= "logppcontent";
	public final String CMDNAME_LOGSEGMETA			= "logsegmeta";
	public final String CMDNAME_LOGONNINFO			= "logconn";
	/**
	 * Holds the same word as CMDNAME_LOGONNINFO, so a comparison by word cannot tell these two
	 * constants apart.
	 */
	public final String CMDNAME_LOGAPICONNINFO		= "logconn";
	public final String CMDNAME_LOGDBCONNINFO		= "logdbconn";
	public final String CMDNAME_LOGSTATE			= "logstate";
	public final String CMDNAME_LOGSTATUS			= "logstatus";
	public final String CMDNAME_LOGSTATUSFULLY		= "logstatusfully";

	public final String CMDNAME_LOGTHREADPOOL		= "logthreadpools";
	public final String CMDNAME_LOGTHREADDETAILS	= "logthreadstate";
	public final String CMDNAME_LOGTHREADINFO		= "logthreads";

	public final String CMDNAME_PING				= "ping";
	public final String CMDNAME_PINGOSEMETA			= "pingmeta";

	// note: reset the current measurements.
	public final String CMDNAME_RESETMEAS			= "resetmeas";
	public final String CMDNAME_RESETMETRICS		= "resetmetrics";

	public final String CMDNAME_RESTARTOSE			= "restartscore";
	public final String CMDNAME_STAGEOSE			= "stagescoreinit";
	public final String CMDNAME_COMMITSTAGE			= "stagescorecommit";

	public final String CMDNAME_STAGEOSEVERSION		= "stagescoreversion";

	public final String CMDNAME_UNSTAGEOSE			= "stagescoreshutdown";

	/**
	 * These five words cover bar, config, count, gauge and rate names, the same five kinds that
	 * ConsoleMetrics gathers names for.
	 */
	public final String CMDNAME_SHOWBARNAMES		= "showbarnames";
	public final String CMDNAME_SHOWCONFIGNAMES 	= "showconfignames";
	public final String CMDNAME_SHOWCOUNTNAMES 	= "showcountnames";
	public final String CMDNAME_SHOWGAUGENAMES 		= "showgaugenames";
	public final String CMDNAME_SHOWRATENAMES 		= "showratenames";

	public final String CMDNAME_LOADPARAMS			= "loadparams";
	public final String CMDNAME_START				= "start";
	public final String CMDNAME_STOP				= "stop";

	public final String CMDNAME_STARTOSE			= "startscore";
	public final String CMDNAME_STOPOSE				= "stopscore";

	public final String CMDNAME_TRACECARD			= "tracecard";
	public final String CMDNAME_TRACEACCT			= "traceacct";

	/**
	 * CMDNAME_VERIFYMEHREC maps to verifyrec, not verifymehrec, so the word has to be taken from
	 * the value.
	 */
	public final String CMDNAME_VERIFYAGS			= "verifyags";
	public final String CMDNAME_VERIFYMEH			= "verifymeh";
	public final String CMDNAME_VERIFYMEHREC		= "verifyrec";

	public final String CMDNAME_COUNTMEHREC			= "countmehrec";
	public final String CMDNAME_DELETEMEHREC		= "deletemehrec";
	public final String CMDNAME_GETMEHREC			= "getmehrec";
	public final String CMDNAME_LOGMEHREC			= "logmehrec";

	/**
	 * Each of these five words carries a log4j prefix that the constant names leave out; for
	 * example, CMDNAME_WARN is log4jwarn.
	 */
	public final String CMDNAME_INFO				= "log4jinfo";
	public final String CMDNAME_WARN				= "log4jwarn";
	public final String CMDNAME_DEBUG				= "log4jdebug";
	public final String CMDNAME_TRACE				= "log4jtrace";
	public final String CMDNAME_ERROR				= "log4jerror";
	public final String CMDNAME_GETLOGGERS			= "getloggers";

	// command line option for target org.
	public final String CMDOPT_EQORGID				= "orgid";
	/**
	 * The CMDOPT constants are option names that go with a command, not command words;
	 * CMDOPT_EQVERSIG is sigver.
	 */
	public final String CMDOPT_EQVERSIG				= "sigver";
	public final String CMDOPT_VFYIDX				= "vfyidx";
	public final String CMDOPT_VFYORGID				= "vfyorg";
}
