/*
 * Holds the settings for running the OSE under SAS and builds the SAS start-up program and the log
 * and job file names from them. use() reads a Properties set after the parent class has read it.
 * It replaces path and command strings only with non-blank values, parses timing and flag settings
 * into atomic fields, and registers them through inherited put methods. getStartUp then fills the
 * getSasCode template with host, port and time, and records that time so getJobName can reuse it.
 * Static helpers turn log names back into short reporting tags and numeric task-id bases.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.JvmInfo;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Numeric and flag settings live in atomics, while path, command and encoding strings are plain
 * fields that use() overwrites.
 */
public class OseWrapperParams extends SocketParams {


	static final int _IVLLEN = 1000; // 1000ms
	/**
	 * 1200 intervals of 1000 ms is 20 minutes of start-up polling by default.
	 */
	static final int _IVLNUM = 600 * 2; 
	public static final String SASASCIIENCODING	= "ISO8859_1";
	public OseWrapperParams(String name) {
		super(name);
	}
	public final AtomicInteger  shutdownPauseMs = new AtomicInteger(100);	
	public final AtomicInteger  sasStartSleepIvlMs = new AtomicInteger(_IVLLEN);	
	public final AtomicInteger  sasStartSleepIvlsMax = new AtomicInteger(_IVLNUM);	
	/**
	 * Defaults to _IVLLEN * _IVLNUM = 1,200,000 ms, which matches the sleep interval times the
	 * interval count.
	 */
	public final AtomicInteger  sasCloneConnectWaitMaxMs = new AtomicInteger(_IVLLEN * _IVLNUM);	
	public final AtomicInteger  sasMonitorSleepIvlMs = new AtomicInteger(_IVLLEN);	
	public final AtomicInteger  sasDbMonitorSleepIvlMs = new AtomicInteger(_IVLLEN * 60);	
	// Can SAS child processes be forked from JVM server
	public final AtomicBoolean  canFork = new AtomicBoolean(false); 
	public final AtomicInteger  sasHeartBeatMs = new AtomicInteger(60 * _IVLLEN);	
	public final AtomicBoolean showTraceMessages = new AtomicBoolean(false); 
	// Timeout used in asynchronous accept calls
	public final AtomicInteger sasAcceptAsyncTimeoutMs = new AtomicInteger(_IVLLEN);
	public final AtomicInteger sasAcceptTimeoutIvlsMax = new AtomicInteger(5);
	public final AtomicInteger sasAcceptTimeoutIvlsMaxOnline = new AtomicInteger(20);
	// resolved lazily by getTransactionEncoding
	private final AtomicReference<Charset> encoding_charset = new AtomicReference<>();
	public String SDSSAS_COMMAND = "";
	public String SDSSAS_OPTIONS = "";
	public String SDSSAS_WORKING_DIR = "";
	String OSE_MACRO_SOURCE = "";
	String SAS_RULES_MACRO_DIR = "";
	String OSE_MISC_SOURCE = "";
	public String OSE_DEPLOYED_RULES = "";
	public String OSE_LOOKUP_LIST_LOCATION = "";
	/**
	 * Input and output encodings both default to ISO8859_1, which is Java's name for ISO-8859-1,
	 * so getSasCode emits both %let lines unless they are cleared.
	 */
	public  String OSE_INPUT_ENCODING = SASASCIIENCODING; 
	String OSE_OUTPUT_ENCODING = SASASCIIENCODING; 
	public String OSE_MODEL_METADATA_MACRO_CATALOG = "";
	public String OSE_MODEL_DIAGNOSTIC_DIRECTORY = "";
	public String OSE_VERBOSE_LEVEL = "";
	public String OSE_LOCAL_TEMPDIR = null;

	/**
	 * The pattern starts with an underscore, so the timestamp appends straight after a tag with a
	 * separator. SimpleDateFormat is not thread-safe, which is why the methods that format with it
	 * are synchronized.
	 */
	protected DateFormat LOGTS_FORMAT = new SimpleDateFormat("_yyyyMMdd_HHmmss");
	/**
	 * This prefix begins every job and log name and is also the marker
	 * abbreviateLogNameForReporting searches for.
	 */
	final String jobName = "sas_ose_"; //prefix
	final String jobPidTag = "_Pid%d.log";


	protected Date testTimestamp = new Date(); // set by getStartUp which constructs sas code
	public Object iomHost;
	public Object iomPort;
	public Object iomUser;
	public Object iomPswd; 

	public static final String PshowTraceMessages     = "showTraceMessages";
	public static final String PshutdownPauseMs      = "shutdownPauseMs";

	// OSE properties
	public static final String PSAS_DEPLOYED_RULES = "sasGeneratedRuleCodeDirectory";
	public static final String PSAS_INPUT_ENCODING = "sasInputEncoding";
	public static final String PSAS_LOOKUP_LIST_DIRECTORY = "sasLookupListDirectory";
	public static final String PSAS_RULES_MACRO_SOURCE_DIR = "sasRulesMacroSourceDirectory";
	public static final String PSAS_RULES_MACRO_DIR = "sasRulesMacroDirectory";
	public static final String PSAS_SOURCE_DIR = "sasSourceDirectory";
	public static final String PSAS_MODEL_DIRECTORY = "sasModelsDirectory";
	public static final String PSAS_MODEL_DIAGNOSTIC_DIR = "sasModelsDiagnosticDirectory";
	public static final String PSAS_VERBOSE_LEVEL = "sasVerboseLevel";
	public static final String PSAS_START_COMMAND = "sasStartCommand";
	public static final String PSAS_OPTIONS = "sasOptions";
	public static final String PSAS_WORKING_DIR = "sasWorkingDirectory";

	public static final String PsasCanFork        			= "sasCanFork";
	public static final String PsasHeartBeatMs        		= "sasHeartBeatMs";
	public static final String PsasCloneSleepIvlsMax        = "sasCloneSleepIvlsMax";
	public static final String PsasCloneSleepIvlMs        	= "sasCloneSleepIvlMs";
	public static final String PsasCloneConnectWaitMaxMs 	= "sasCloneConnectWaitMaxMs";
	public static final String PsasMonitorSleepIvlMs        = "sasMonitorSleepIvlMs";
	public static final String PsasDbMonitorSleepIvlMs      = "sasDbMonitorSleepIvlMs";
	public static final String PsasAcceptAsyncTimeoutMs 	= "sasAcceptAsyncTimeoutMs";
	public static final String PsasAcceptTimeoutIvlsMax 	= "sasAcceptTimeoutIvlsMax";
	public static final String PsasAcceptTimeoutIvlsMaxOnline = "sasAcceptTimeoutIvlsMaxOnline";

	// Builds the SAS start-up program; placeholders are filled in by getStartUp
	protected String getSasCode() {
		// FILE_NAME, DATETIME, HOST_NAME and PORT_NUM are literal tokens. A configured path that
		// contains one of these words would also be rewritten by getStartUp.
		SasBuffer sasCode = new SasBuffer()
		.appendLineEnd("")
		.appendLineEnd("/*------------------------------------------------------------*")
		.appendLineEnd(" * Name:      FILE_NAME.sas")
		.appendLineEnd(" * Generated: DATETIME")
		.appendLineEnd(" *------------------------------------------------------------*/")
		.appendSasStmt("options nodate nonumber noovp nocenter pagesize=max linesize=max")
		.appendSasStmt("options source source2")
		.appendLineEnd("")
		.appendComment("Tell the OSE where macros, lists, rules, and  model are");
		// CRULES is chosen in order. A macro source directory has its macros compiled and CRULES
		// pointed at the sasmstore option. Otherwise the explicit rules macro directory is used,
		// and otherwise the default path under !sasroot.
		if(!StringUtil.isEmpty(OSE_MACRO_SOURCE)) {
			sasCode 
			.appendComment("Establish a clean environment, including fresh macros")
			.appendSasStmt("%let rul_abort_flag=0")
			.appendSasStmt("%let rul_abort_msg=")
			.appendSasStmt("proc datasets lib=WORK kill nowarn nolist; quit")
			.appendSasStmt("%let macro_source   = " + OSE_MACRO_SOURCE)
			.appendSasStmt("%include \"&macro_source/utl_compile_macros.sas\"")
			.appendSasStmt("%UTL_COMPILE_MACROS")
			.appendSasStmt("libname CRULES (%sysfunc(getoption(sasmstore)))");
		} else if(!StringUtil.isEmpty(SAS_RULES_MACRO_DIR)) {
			sasCode 
			.appendSasStmt("libname CRULES '" + SAS_RULES_MACRO_DIR + "'");
		} else {
			sasCode 
			.appendSasStmt("libname CRULES '!sasroot/cmacros/fraudtranext'");
		}
		// RULES and LRULES are always emitted, and with the empty defaults they get empty quoted
		// paths. CMODELS is cleared only when the public catalog field is null, so the default ""
		// produces a quoted empty path.
		sasCode
		.appendSasStmt("filename RULES \"" + OSE_DEPLOYED_RULES + "\"")
		.appendSasStmt("filename LRULES \"" + OSE_LOOKUP_LIST_LOCATION + "\"")
		.appendSasStmt("libname CMODELS " 
				+ (OSE_MODEL_METADATA_MACRO_CATALOG  != null ? ("\"" + OSE_MODEL_METADATA_MACRO_CATALOG + "\"") : "clear"))
				;
		// MDLDIAG and RPT_VERBOSE are emitted only when their settings are non-empty.
		if (!StringUtil.isEmpty(OSE_MODEL_DIAGNOSTIC_DIRECTORY)) {
			sasCode
			.appendSasStmt("libname MDLDIAG \"" + OSE_MODEL_DIAGNOSTIC_DIRECTORY + "\"");
		}
		if (!StringUtil.isEmpty(OSE_VERBOSE_LEVEL)) {
			sasCode 
			.appendSasStmt("%global RPT_VERBOSE;")
			.appendSasStmt("%let RPT_VERBOSE = "+ OSE_VERBOSE_LEVEL);
		}
		// HOST_NAME and PORT_NUM stay as tokens here and become the real server address in
		// getStartUp.
		sasCode 
		.appendLineEnd("")
		.appendSasStmt("%let TRX_COMTYPE=TCP")
		.appendSasStmt("%let SERVERHOSTNAME = HOST_NAME")
		.appendSasStmt("%let SERVERPORTNUM = PORT_NUM")
		.appendLineEnd("");
		// use() sets both encodings from the same property, so the two lines normally carry the
		// same value.
		if(!StringUtil.isEmpty(OSE_INPUT_ENCODING)) {
			sasCode
			.appendSasStmt("%let msg_input_encoding = " + (OSE_INPUT_ENCODING != null ? OSE_INPUT_ENCODING : "") );
		}
		if(!StringUtil.isEmpty(OSE_OUTPUT_ENCODING)) {
			sasCode
			.appendSasStmt("%let msg_output_encoding = " + (OSE_OUTPUT_ENCODING != null ? OSE_OUTPUT_ENCODING : ""));
		}
		final String path;
		// Without a configured source directory, ose.sas is included from the default misc path
		// under !sasroot.
		if(!StringUtil.isEmpty(OSE_MISC_SOURCE)) {
			path = OSE_MISC_SOURCE;
		} else {
			path = "!sasroot/misc/fraudtranext";
		}
		sasCode
		.appendLineEnd("")
		.appendComment("Run the OSE")
		.appendSasStmt("%include \""+ path +"/ose.sas\"")
		.toString();
		// Appended last so that any quote, comment or parenthesis left open by the included code
		// is closed before the program ends.
		sasCode .appendLineEnd("")
		.appendLineEnd("*);*/;/*'*/ /*\"*/; /* Close any syntax errors */");
		return sasCode.toString();
	}
	
	/**
	 * Synchronized so that the timestamp written here and the template expansion stay consistent
	 * with getJobName on the same instance. FILE_NAME becomes the bare prefix, so the header reads
	 * sas_ose_.sas.
	 */
	public synchronized StringBuilder getStartUp(String hostName, int port, String testName) {
		boolean debugON = istraceOn();
		// Stored in a field so that later getJobName calls produce names with the same time as the
		// Generated header line.
		testTimestamp = new Date();
		StringBuilder stmts = new StringBuilder()
		.append(getSasCode().replaceAll("FILE_NAME", jobName)
				.replaceAll("TEST_NAME", testName)
				.replaceAll("DATETIME", testTimestamp.toString())
				.replaceAll("PORT_NUM", Integer.toString(port))
				.replaceAll("HOST_NAME", hostName)
				.replaceAll("DEBUG_FLAG", debugON ? "1" : "0"));
		return stmts;
	}

	/**
	 * Gives prefix + tag + _yyyyMMdd_HHmmss from the last getStartUp time. The time is in GMT once
	 * use() has set the formatter's zone.
	 */
	protected synchronized String getJobName(final String tag) {
		return new StringBuilder().append(jobName).append(tag)
		.append(LOGTS_FORMAT.format(testTimestamp)).toString();
	}

	/**
	 * Job name stamped with the current time.
	 * @param tag tag appended to the job name prefix
	 * @return
	 */
	protected synchronized String generateUniqueLogJobName(String tag) {
		// Uses the current time, so two calls with the same tag in the same second return the same
		// name.
		return new StringBuilder().append(jobName).append(tag)
		.append(LOGTS_FORMAT.format(new Date())).toString();
	}

	/**
	 * @param isfork appends the pid placeholder when true
	 * @param task task id (unused)
	 * @param tag tag used in the name
	 * @return
	 */
	public String getLogTemplate(boolean isfork, int task, String tag) {
		final StringBuilder sb = new StringBuilder(); 
		sb.append(generateUniqueLogJobName(tag));
		// For forked runs the result ends in _Pid%d.log and still holds a literal %d, so it is a
		// format template rather than a finished name.
		if(isfork) {
			sb.append(jobPidTag);
		} 
		return sb.toString();
	}
	/**
	 * 
	 * @param task task id
	 * @param tag
	 * @return
	 */
	public String getSasFilePath(int task, String tag) {
		// Joins the working directory, the non-fork name and .sas, giving e.g.
		// dir/sas_ose_<tag>_yyyyMMdd_HHmmss.sas. With the default empty directory the path begins
		// with the separator.
		return SDSSAS_WORKING_DIR + Constants.FILESEP + getLogTemplate(false, task, tag) + ".sas";
	}

	public synchronized Charset getTransactionEncoding() {
		// The charset is resolved once and cached, so a later change to OSE_INPUT_ENCODING does
		// not change the returned value. Synchronization keeps two threads from resolving it
		// twice.
		if(encoding_charset.get() == null) {
			final String charsetname = OSE_INPUT_ENCODING;
			// With an empty encoding nothing is cached, so this call returns null and the next
			// call tries again.
			if(!StringUtil.isEmpty(charsetname)) {
				// JvmInfo reports verbosely if any of the local trace flag, trace logging or the
				// system-wide verbose setting is on.
				boolean verbose = showTraceMessages.get() || log.isTraceEnabled() || SystemContext.UseVerboseReports.get();
				Charset cs  = JvmInfo.getTransactionEncoding(log, charsetname, verbose);
				encoding_charset.set(cs);
			}
		}
		return encoding_charset.get();
	}

	protected String getTestName() {
		return jobName;
	}


	private boolean istraceOn() {
		return showTraceMessages.get();
	}

	@Override
	public void use(Properties p) {
		// The parent reads its socket settings first, and the settings below are added on top of
		// them.
		super.use(p);
		String value = null;

		value = checkProperty(p, PSAS_RULES_MACRO_SOURCE_DIR);
		// Each string setting is replaced only by a value that is not null and not all spaces, so
		// a blank property keeps the earlier value.
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			OSE_MACRO_SOURCE = value;
		}
		value = checkProperty(p, PSAS_RULES_MACRO_DIR);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			SAS_RULES_MACRO_DIR = value;
		}
		value = checkProperty(p, PSAS_SOURCE_DIR);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			OSE_MISC_SOURCE = value;
		}     
		value = checkProperty(p, PSAS_DEPLOYED_RULES);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			OSE_DEPLOYED_RULES = value;
		}
		value = checkProperty(p, PSAS_LOOKUP_LIST_DIRECTORY);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			OSE_LOOKUP_LIST_LOCATION = value;
		}
		value = checkProperty(p, PSAS_INPUT_ENCODING);
		// A single property sets both directions of message encoding.
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			OSE_INPUT_ENCODING = value;
			OSE_OUTPUT_ENCODING = value;
		}
		value = checkProperty(p, PSAS_MODEL_DIRECTORY);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			OSE_MODEL_METADATA_MACRO_CATALOG = value;
		}

		value = checkProperty(p, PSAS_MODEL_DIAGNOSTIC_DIR);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			OSE_MODEL_DIAGNOSTIC_DIRECTORY = value;
		}
		value = checkProperty(p, PSAS_VERBOSE_LEVEL);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			OSE_VERBOSE_LEVEL = value;
		}

		value = checkProperty(p, PSAS_START_COMMAND);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			SDSSAS_COMMAND = value;
		}
		value = checkProperty(p, PSAS_OPTIONS);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			SDSSAS_OPTIONS = value;
		}
		value = checkProperty(p, PSAS_WORKING_DIR);
		if(value != null && !StringUtil.isEmptyIgnoreSpace(value)) {
			SDSSAS_WORKING_DIR = value;
		}
		// log name timestamps use GMT
		LOGTS_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT:00"));
		// Each setting is parsed into its atomic before it is registered, so what is registered
		// carries the value from p.
		parseBoolean(p, PsasCanFork        			, canFork);
		parseBoolean(p, PshowTraceMessages			, showTraceMessages);   
		putWritable(PsasCanFork, canFork);
		put(PshowTraceMessages, showTraceMessages);
		parseInt(p, PsasCloneSleepIvlsMax         	, sasStartSleepIvlsMax);
		parseInt(p, PsasCloneSleepIvlMs        		, sasStartSleepIvlMs);
		parseInt(p, PsasCloneConnectWaitMaxMs		, sasCloneConnectWaitMaxMs);
		parseInt(p, PsasMonitorSleepIvlMs       	, sasMonitorSleepIvlMs);
		parseInt(p, PsasDbMonitorSleepIvlMs      	, sasDbMonitorSleepIvlMs);
		parseInt(p, PshutdownPauseMs       			, shutdownPauseMs);
		parseInt(p, PsasHeartBeatMs       			, sasHeartBeatMs);
		putWritable(PsasCloneSleepIvlsMax, sasStartSleepIvlsMax);
		putWritable(PsasCloneSleepIvlMs, sasStartSleepIvlMs);
		putWritable(PsasCloneConnectWaitMaxMs, sasCloneConnectWaitMaxMs);
		putWritable(PsasMonitorSleepIvlMs, sasMonitorSleepIvlMs);
		putWritable(PsasDbMonitorSleepIvlMs, sasDbMonitorSleepIvlMs);
		putWritable(PshutdownPauseMs, shutdownPauseMs);
		putWritable(PsasHeartBeatMs, sasHeartBeatMs);
		parseInt(p, PsasAcceptAsyncTimeoutMs       	, sasAcceptAsyncTimeoutMs);
		parseInt(p, PsasAcceptTimeoutIvlsMax      	, sasAcceptTimeoutIvlsMax);
		parseInt(p, PsasAcceptTimeoutIvlsMaxOnline	, sasAcceptTimeoutIvlsMaxOnline);
		putWritable(PsasAcceptAsyncTimeoutMs, sasAcceptAsyncTimeoutMs);
		putWritable(PsasAcceptTimeoutIvlsMax, sasAcceptTimeoutIvlsMax);
		putWritable(PsasAcceptTimeoutIvlsMaxOnline, sasAcceptTimeoutIvlsMaxOnline);
		// These strings are registered after every field above is resolved, so they pass the final
		// values.
		put(PSAS_START_COMMAND, SDSSAS_COMMAND);
		put(PSAS_OPTIONS, SDSSAS_OPTIONS);
		put(PSAS_WORKING_DIR, SDSSAS_WORKING_DIR);
		put(PSAS_DEPLOYED_RULES, OSE_DEPLOYED_RULES);
		put(PSAS_LOOKUP_LIST_DIRECTORY, OSE_LOOKUP_LIST_LOCATION);
		put(PSAS_INPUT_ENCODING, OSE_INPUT_ENCODING);
		put(PSAS_MODEL_DIRECTORY, OSE_MODEL_METADATA_MACRO_CATALOG);
	}

	public String abbreviateLogNameForReporting(String logname) {
		// Returns "" when the prefix is absent. A null logname throws NullPointerException.
		final int idx = logname.indexOf(jobName);
		if (idx >= 0 && idx <  logname.length()) {
			String llogname = logname.substring(idx);
			// Keeps the text after the prefix and strips extensions and slashes, e.g.
			// dir/sas_ose_SC3_Pid42.log gives SC3_Pid42.
			String value = llogname.replace(jobName, "");
			value = value.replace(".sas", "");
			value = value.replace(".log", "");
			value = value.replace("/", "");
			value = value.replace("\\", "");
			return value;
		}
		return "";
	}

	public static String logNameToTag(String abbrevlog) {
		// Parts are checked left to right, and within a part SC is tested before Pid. SC3_Pid42
		// gives SC3, and X_Pid42 gives 42 because the first three characters are dropped, which
		// assumes the part starts with Pid. With no match the result is ??.
		final String[] parts = abbrevlog.split("_");
		for (String part : parts) {
			if (part.contains("SC")) {
				return part;
			}
			if (part.contains("Pid")) { 
				return part.substring(3);
			}
		}
		return "??";
	}

	public static int getTaskIdFromLogName(String logname) {
		int taskid = 0;
		// An empty name gives 0.
		if(StringUtil.isEmpty(logname)) {
			return taskid;
		} else if (logname.contains("InputSaf")) {
			taskid = 300000000;
		} else if (logname.contains("InputBatch")) {
			taskid = 400000000;
		} else if(logname.contains("Input")) {
			taskid = 200000000;
		}
		return taskid;
	}
}
