/*
 * Holds the on/off switches, error limits and time budgets for numbered tasks and global flags,
 * and loads them from a Properties set. The constructor registers defaults in three maps: boolean
 * flags in boolmap, task settings in parammap (TaskParam, or InputTaskParam when ProcessorContext
 * classifies the id as an input task), and time budgets in measparammap. Many flags share their
 * AtomicBoolean with SystemContext, so toggling one here changes the system-wide flag.
 * use(Properties) then overrides the defaults, builds error-code, queue and measurement parameter
 * sets, and registers editable values through put and putWritable. Callers query and toggle state
 * by numeric id, and getBoolProp picks the map for each id.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorCodeParams;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/*
 * Parameters for enabling/disabling/limiting logging for various threads and processors.
 */
public class ProcessorParams extends BaseParams {

	/**
	 * use() parses these keys into the default error-code fields; each new OseErrorCodeParams
	 * created for an errorCodeLimit tag is seeded from the values current at that moment.
	 */
	public final static String PdefaultErrorCodeLimit = "defaultErrorCodeLimit";
	public final static String PdefaultErrorCodeWindowMs = "defaultErrorCodeWindowMs";
	public final static String PdefaultAutoResetWindowMs = "defaultAutoResetWindowMs";

	/**
	 * The key text is sampleRateLogInstance; use() parses it into instanceLogSampleRate and
	 * publishes it under "Error/Tracing".
	 */
	private final static String PdataLoggingSampleRate = "sampleRateLogInstance";

	/**
	 * BoolProp.use reads this key from the subset it is given and always publishes its isEnabled
	 * flag under it.
	 */
	public static final String PpropIsEnabled =	    	    "propIsEnabled";


	/**
	 * TaskParam.use parses these for every task, but publishes them only for input tasks and the
	 * six ids listed there.
	 */
	private final static String PtaskErrorLimit = 		"taskErrorLimit";
	private final static String PtaskErrorWindowMs = 	"taskErrorWindowMs";
	private final static String PtaskIsCritical = 		"taskIsCritical";

	/**
	 * TaskParam.use applies this key after propIsEnabled, so it wins when both are present; it is
	 * published only for tasks whose canToggle is true.
	 */
	public static final String PtaskIsEnabled = 		"taskIsEnabled";
	public static final String PtaskTimeBudgetMs = 		"taskTimeBudgetMs";
	public static final String PtaskTimeHiWaterMs = 	"taskTimeHiWaterMs";
	/**
	 * Only InputTaskParam.use reads these keys, so they take effect only for ids that
	 * ProcessorContext classifies as input tasks.
	 */
	private final static String PtaskDbLockTimeoutSec = 		"taskDbLockTimeoutSec";
	private final static String PtaskDbConnCacheSize =   		"taskDbConnCacheSize";
	private final static String PtaskDbConnCacheMinSize =   	"taskDbConnCacheMinSize";
	/**
	 * Parsed per input task into tranProcNumScoreStartOffline, which getNumScoreOffline hands out
	 * as a live AtomicInteger.
	 */
	public final static String  PTranProcNumScoreStartOffline = "tranProcNumScoreStartOffline";


	//  IO tracing params
	//Every X times the eventid is encountered, write out the message
	private final static String PtraceInstanceSampleRate =   	"sampleRateTraceInstance";
	/**
	 * use() parses these into TraceVSegBytesChunkSize and TraceVSegBytesMaxBytes; getPropCache
	 * copies the current values into each new PropCache.
	 */
	private final static String PTraceVSegBytesChunkSize =      "traceVSegBytesChunkSize";  //Number of bytes per chunk for each input vseg entry.
	private final static String PTraceVSegBytesMaxBytes =      "traceVSegBytesMaxBytes";  //Maximum number of bytes for each input vseg entry.

	//Location of Metadata to drive the Parser and Selector IO
	public final static String PtranMetadataFileName =  "tranMetadataFileName";
	/**
	 * use() stores either file name only when the property is non-blank, so a missing key keeps
	 * the earlier value (null at first).
	 */
	public final static String PorgMetadataFileName =  "orgMetadataFileName";

	/**
	 * use() reads the source field and its base only when tran id translation is enabled, and
	 * reads the prefix only when it is disabled.
	 */
	public final static String PTranIdSitePrefix = "tranIdSchemaPrefix";  //only for the default cmx_tran_id
	public final static String PTranIdSourceField = "tranIdSourceField";  //only for the default cmx_tran_id
	public final static String PTranIdSourceFieldBase = "tranIdSourceFieldBase";  //only for the default cmx_tran_id

	//threshold in milliseconds for the auto SAF on input queue
	public final static String PAutoSafOnInputThresholdMs = "AutoSafOnInputThresholdMs";

	/**
	 * Defaults to true in InputTaskParam; addTaskParam(int) sets it to false for id 200000000
	 * before any property is read.
	 */
	private final static String PtaskAllowAutoThrottle = "taskAllowAutoThrottle";  //for input tasks only

	/**
	 * Parsed into SystemContext fields and published under the "System" group via putSystemProp.
	 */
	public final static String PodrSegAcros =  "OdrSegAcros";
	public final static String PTranProcMaxLimitMs = "TranProcMaxLimitMs";


	/**
	 * A named on/off flag together with the reason, author and time of its last change. When it is
	 * built with a caller's AtomicBoolean, it shares that object, so setEnableState also flips the
	 * flag everywhere else that object is read. statereason starts at 1, which getLogString treats
	 * as a default and prints without who or when.
	 */
	public class BoolProp extends BaseParams {
		public Integer type = 0;
		final AtomicBoolean isEnabled;

		/**
		 * statewho and statetime are plain fields written only inside the synchronized
		 * setEnableState and setReason; statereason is atomic so that getReason and isDefined can
		 * read it without the lock.
		 */
		public String statewho = "";
		public Date statetime = null;
		public final AtomicReference<Integer>   statereason = new AtomicReference<Integer> (1);


		/**
		 * The copy gets a new AtomicBoolean holding the current value, so toggling the copy leaves
		 * the source alone; reason, who and time are not copied, so statereason starts again at 1.
		 */
		public BoolProp(BoolProp p) {
			super(p);
			this.type = p.type;
			isEnabled = new AtomicBoolean ( p.isEnabled.get());
		}

		/**
		 * Keeps the passed AtomicBoolean itself rather than its value, which is how SystemContext
		 * flags stay in step with this object.
		 */
		public BoolProp(int t, AtomicBoolean val) {
			type = new Integer(t);
			isEnabled = val;
		}


		public BoolProp(int t) {
			type = new Integer(t);
			isEnabled = new AtomicBoolean();
		}

		@Override
		public void use(Properties subset) {
			super.use(subset);
			String s = checkProperty(subset, PpropIsEnabled);
			if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
				Boolean val = Boolean.parseBoolean(s.trim());
				setEnableState(val, 2, getClass().getSimpleName());
			}
			putWritable(getPropType(type), PpropIsEnabled, isEnabled);
		}

		/**
		 * Builds one report line: the aligned task name, the enable-state text and the reason
		 * text. Author and time are appended only when the reason is neither 1 (constructor
		 * defaults) nor 2 (property load). For example, disable(id, 5, "ops") yields "... reason:
		 * <text for 5> by ops on <date>".
		 */
		public String getLogString() {
			StringBuilder sb = new StringBuilder();
			sb.append(ProcessorContext.getAlignedTaskName(type));
			sb.append(LogHelper.getEnableStateString(getEnableState()));
			sb.append(" reason: ");
			sb.append(ProcessorContext.getReason(statereason.get()));
			if (statereason.get() != 1 &&
				statereason.get() != 2) {
				if (statewho != null) {
					sb.append(" by " + statewho);
				}
				if (statetime != null) {
					sb.append(" on " + statetime);
				}
			}
			return sb.toString();
		}

		boolean getEnableState() {
			return isEnabled.get();
		}

		/**
		 * Returns the previous value from the atomic getAndSet, so callers can tell whether the
		 * call changed anything. The lock keeps who, reason and time consistent with one another,
		 * but readers of isEnabled do not take it.
		 */
		synchronized boolean setEnableState(boolean val, int reason, String who) {
			initAdding(log, "     setting to " + val + " for " + ProcessorContext.getAlignedTaskName(type) + " " + this.toString());
			boolean prev = isEnabled.getAndSet(val);
			statewho = who;
			statereason.set(reason);
			statetime = new Date();
			return prev;
		}

		public int getReason() {
			return statereason.get();
		}

		/**
		 * Only reason 8 marks a flag as undefined; every other reason, including the initial 1,
		 * counts as defined.
		 */
		public boolean isDefined() {
			if (statereason.get() == 8) {
				return false;
			} else {
				return true;
			}
		}


		/*
		 * similar to above but does not toggle or affect state
		 */
		synchronized void setReason(int reason, String who) {
			// Runs under the same lock as setEnableState, so the three stamps are never
			// interleaved with a concurrent toggle.
			statewho = who;
			statereason.set(reason);
			statetime = new Date();
		}

	} //bool prop


	/**
	 * Adds to BoolProp a critical marker, an admin-visibility switch, and an error limit over a
	 * time window. errorLimit starts at -1, and addTaskParamNC sets -2; getTaskErrorLimitList
	 * hides any limit of 0 or less.
	 */
	public class TaskParam extends BoolProp {  // derives from enablement


		protected boolean      canToggle = false;  //admin can toggle on/off
		public boolean   isCritical = false;
		public final AtomicInteger       errorLimit = new AtomicInteger(-1);
		public final AtomicLong   errorWindowMs = new AtomicLong(0);


		TaskParam(int t) {
			super(t);
		}

		TaskParam(int t, AtomicBoolean toggle) {
			super(t, toggle);
		}



		/**
		 * super(copy) copies the enabled value, then setEnableState stamps the caller's reason and
		 * author on the copy while keeping that value; the error fields are copied by value into
		 * this object's own atomics.
		 */
		TaskParam(TaskParam copy, int reason, String who) {
			super(copy);
			setEnableState(copy.getEnableState(),reason, who);
			this.isCritical = copy.isCritical;
			this.canToggle = copy.canToggle;
			this.errorLimit.set(copy.errorLimit.get());
			this.errorWindowMs.set(copy.errorWindowMs.get());
		}

		@Override
		public void use(Properties subset) {
			super.use(subset);

			String s = null;

			parseInt(subset, PtaskErrorLimit, errorLimit);

			parseLong(subset, PtaskErrorWindowMs, errorWindowMs);

			s = checkProperty(subset, PtaskIsCritical);
			if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
				isCritical = Boolean.parseBoolean(s.trim());
			}

			s = checkProperty(subset, PtaskIsEnabled);
			if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
				setEnableState(Boolean.parseBoolean(s.trim()), 2, getClass().getSimpleName());
			}

			// Criticality and error-limit settings are exposed only for input tasks and for the
			// six fixed ids below; other tasks still parse the values but do not publish them.
			if (ProcessorContext.isInputTask(type)) {  //send to writables
				put( getPropType(type), PtaskIsCritical, isCritical);
				put("Error/Tracing", PtaskErrorLimit, errorLimit);
				put("Error/Tracing", PtaskErrorWindowMs, errorWindowMs);
			} else 	if (type == 60000002 ||
				type == 40000002 ||
				type == 31000000 ||
				type == 51000000 ||
				type == 71000000 ||
				type == 72000000
				) 	{  //send to writables
				put( getPropType(type), PtaskIsCritical, isCritical);
				put("Error/Tracing", PtaskErrorLimit, errorLimit);
				put("Error/Tracing", PtaskErrorWindowMs, errorWindowMs);
			}


			// Only tasks flagged canToggle in the constructor expose their enabled flag; the same
			// flag decides which tasks getTaskStateList shows.
			if (canToggle) {
				put( getPropType(type), PtaskIsEnabled, isEnabled);
			}

		}

		public String getLogStringErrorLimitOnly() {
			StringBuilder sb = new StringBuilder();
			sb.append(ProcessorContext.getAlignedTaskName(type));
			sb.append(" error limit ");
			sb.append(errorLimit);
			sb.append("/");
			sb.append(errorWindowMs);
			sb.append("ms");
			return sb.toString();
		}
	}


	/**
	 * Extends TaskParam with database and throttle settings for input tasks. Defaults: lock
	 * timeout -2, cache size -1, cache minimum 3, throttling allowed.
	 */
	public class InputTaskParam extends TaskParam {

		AtomicInteger tranProcNumScoreStartOffline = new AtomicInteger(-1);
		AtomicInteger dbLockTimeout = new AtomicInteger(-2);
		AtomicInteger dbConnCacheSize = new AtomicInteger(-1);
		AtomicInteger dbConnCacheMinSize = new AtomicInteger(3);
		AtomicBoolean allowAutoThrottle = new AtomicBoolean(true);

		InputTaskParam(int t) {
			super(t);
		}

		InputTaskParam(TaskParam a, int reason, String who) {
			super(a, reason,who);
		}

		@Override
		public void use(Properties subset) {
			super.use(subset);
			parseInt(subset, PtaskDbLockTimeoutSec, dbLockTimeout);
			parseInt(subset, PtaskDbConnCacheSize, dbConnCacheSize);
			parseInt(subset, PtaskDbConnCacheMinSize, dbConnCacheMinSize);

			parseInt(subset, PTranProcNumScoreStartOffline, tranProcNumScoreStartOffline);

			putWritable(getPropType(type), PtaskDbLockTimeoutSec, dbLockTimeout);
			putWritable(getPropType(type), PtaskDbConnCacheSize, dbConnCacheSize);
			putWritable(getPropType(type), PtaskDbConnCacheMinSize, dbConnCacheMinSize);
			putWritable(getPropType(type), PTranProcNumScoreStartOffline, tranProcNumScoreStartOffline);

			parseBoolean(subset, PtaskAllowAutoThrottle, allowAutoThrottle );
			putWritable(getPropType(type), PtaskAllowAutoThrottle, allowAutoThrottle);


		}

	}


	/**
	 * A per-caller snapshot used in place of the live maps. cache is built when the PropCache is
	 * created, from Boolean values copied out of the maps, so later toggles are not seen.
	 * dbTimeoutCache is the same map object as inputTaskDbTimeout, so entries that use() adds
	 * later are seen.
	 */
	public class PropCache { //cache of data values from above and other needed props

		private final Map<Integer, Boolean> cache = ProcessorParams.this.getIndexedTaskEnabledCache();
		private final Map<Integer, AtomicInteger> dbTimeoutCache = ProcessorParams.this.inputTaskDbTimeout;

		public int TraceVSegMaxBytes;
		public int TraceVSegChunkSize;



		PropCache() {
		}

		/**
		 * An id missing from the snapshot logs an error and reads as disabled rather than
		 * returning null.
		 */
		Boolean getBoolVal (int id) { //predefined on creation
			Boolean b = cache.get(id);
			if (b == null) {
				log.error("no property found for id "+ id);
				return false;
			} else {
				return (boolean) b;
			}
		}

		/**
		 * Returns null for any id that use() did not register, which is every id except the three
		 * input task ids, and every id before use() has run.
		 */
		AtomicInteger getInputTaskDbTimeout(int id) {
			return dbTimeoutCache.get(id);
		}

	} //prop cache

	//--------------------------------------------------------




	public static int UNKNOWNTASKID = 1;
	public static int OPERATIONOK = 0;

	//data members

	protected ProcessorMeasParams measParams = null;

	/**
	 * boolmap is concurrent; parammap and measparammap are TreeMaps, so reports and use() iterate
	 * them in ascending id order. The add methods change them under this object's lock.
	 */
	private ConcurrentHashMap<Integer, BoolProp>  boolmap = new ConcurrentHashMap<Integer, BoolProp>(); //task,runtime and other enablement
	private Map<Integer, TaskParam>  parammap = new TreeMap<Integer, TaskParam>();
	private Map<Integer, TaskMeasParams> measparammap = new TreeMap<Integer, TaskMeasParams>();
	/**
	 * Stays null until use() runs and is replaced by a new object on each use() call; logParams
	 * and logParamsAsList dereference it, so use() must run first.
	 */
	PostProcessQueueParams   ppControllerQueueParams;      //params for the post process controller queue

	//trace params

	protected CopyOnWriteArrayList<String> traceAccts = new CopyOnWriteArrayList<String>();
	protected CopyOnWriteArrayList<String>  traceCards = new CopyOnWriteArrayList<String>();

	/**
	 * Filled by use() for ids 200000000, 300000000 and 400000000 with the same AtomicInteger
	 * objects the InputTaskParam holds, so later parses update both.
	 */
	final Map<Integer, AtomicInteger> inputTaskDbTimeout = new HashMap<Integer, AtomicInteger>();  // db cfg per input task

	/**
	 * A rate of X means one message per X occurrences; the trace rate defaults to 1 and the log
	 * rate to 100.
	 */
	public AtomicInteger  instanceTraceSampleRate = new AtomicInteger(1);    //Every X times the eventid is encountered, write out the message
	public AtomicInteger   instanceLogSampleRate = new AtomicInteger(100);
	public String tranMetadataFileName = null; // Location of Metadata to drive the Parser and Selector IO
	public String orgMetadataFileName = null; // Location of Metadata for orgs

	/**
	 * Defaults: 16 bytes per chunk and at most 304 bytes per entry, which is 19 chunks of 16.
	 */
	protected AtomicInteger TraceVSegBytesChunkSize = new AtomicInteger(16); //# bytes for each input vseg to write to Log file per chunk.
	protected AtomicInteger TraceVSegBytesMaxBytes = new AtomicInteger(304);   //Maximum number of bytes for each input vseg entry.


	/**
	 * Defaults: 10 errors per 5 * 60000 = 300000 ms window, and an auto-reset window of 15 * 60000
	 * = 900000 ms.
	 */
	public AtomicInteger defaultErrorCodeLimit = new AtomicInteger(10);
	public AtomicLong defaultErrorCodeWindowMs = new AtomicLong(5 * 60000); // 5 mins
	public AtomicLong defaultAutoResetWindowMs = new AtomicLong(15 * 60000); // 15 mins
	public AtomicLong defaultHighWaterMark = new AtomicLong(0);

	//error codes

	public Map<String, OseErrorCodeParams>  errormap = new TreeMap<String, OseErrorCodeParams>();

	/** Constructor.  Ensure each uservice has a param set here.
	 */
	public ProcessorParams() {
		// Registers every known id with its defaults before any properties are read, so use() only
		// refines entries. The six-number overloads take type, enabled, canToggle, critical,
		// budget ms and hi-water ms, and each also creates a TaskMeasParams. For example,
		// (31000000, true, false, true, 10, 20) gives an enabled, hidden, critical task with a 10
		// ms budget and a 20 ms hi-water mark.
		super();

	    //type, isEnabled, canToggle, isCritical, timeBudgetMs, timeHiWaterMs

		addTaskParam(60000002, true, false, true, 5, 10);
		addTaskParam(40000002, true, false, true, 5, 10);
		// The NC overload also sets the error limit to -2 and the window to 0, which keeps these
		// ids out of getTaskErrorLimitList.
		addTaskParamNC(60000001, false, false, false, 0, 1);
		addTaskParamNC(40000001, false, false, false, 0, 1);
		addTaskParam(31000000, true, false, true, 10, 20);
		addTaskParam(51000000, true, false, true, 10, 20);
		addTaskParam(71000000, true, false, true, 5, 10);
		addTaskParam(72000000, true, false, true, 5, 10);
		// This task is built on SystemContext.AutoSafOnInputQ itself, so enabling or disabling it
		// flips that system flag.
		addTaskParam(651000000, SystemContext.AutoSafOnInputQ,  true, false, 1, 2);

		// Of this block only 611000000, 621000000, 631000000 and 641000000 have canToggle set, so
		// only they appear in getTaskStateList.
		addTaskParam(611000000, false, true, false, 0, 0);
		addTaskParam(612000000, false, false, false, 0, 0);
		addTaskParam(614000000, false, false, false, 0, 0);
		addTaskParam(621000000, false, true, false, 0, 0);
		addTaskParam(622000000, false, false, false, 0, 0);
		addTaskParam(624000000, false, false, false, 0, 0);
		addTaskParam(631000000, false, true, false, 0, 0);
		addTaskParam(632000000, false, false, false, 0, 0);
		addTaskParam(634000000, false, false, false, 0, 0);
		addTaskParam(641000000, false, true, false, 0, 0);
		addTaskParam(642000000, false, false, false, 0, 0);
		addTaskParam(644000000, false, false, false, 0, 0);

		addTaskParam(600000002, true, false, false, 0, 100);
		addTaskParam(10000004, true, false, false, 0, 0);
		addTaskParam(10000029, true, false, false, 50, 200);
		addTaskParam(20000001, true, false, false, 0, 0);

		addTaskParam(80000002, true, false, false, 5, 10);
		addTaskParam(80000003, true, false, false, 5, 10);
		addTaskParam(34000000, true, false, false, 5, 10);
		addTaskParam(54000000, true, false, false, 5, 10);
		addTaskParamNC(32000000, true, false, false, 5, 10);
		addTaskParamNC(52000000, true, false, false, 5, 10);

		//type, errorLimit, errorWindowMs, isEnabled, canToggle, isCritical, timeBudgetMs, timeHiWaterMs
		addTaskParam(200000000, 20, 1000, false, true, false, 45, 90);
		addTaskParam(300000000, 20, 1000, false, true, false, 1000, 2000);
		addTaskParam(400000000, 20, 1000, false, true, false, 1500, 3000);



		//metrics per subtask

		addTaskMeasParam(60000003, 1, 2);
		addTaskMeasParam(60000007, 1, 2);
		addTaskMeasParam(10000028, 0, 1);

		//boolean properties

		addBoolProp(911000002, SystemContext.EnableTranCounts);
		addBoolProp(911000015, new AtomicBoolean(false));
		addBoolProp(911000001, SystemContext.EnableMeas);
		addBoolProp(911000003, new AtomicBoolean(true));
		addBoolProp(911000004, new AtomicBoolean(false));
		addBoolProp(911000005, new AtomicBoolean(false));
		addBoolProp(911000006, new AtomicBoolean(false));
		addBoolProp(911000007, new AtomicBoolean(false));
		addBoolProp(911000008, SystemContext.EnableMeasTranDet);
		addBoolProp(911000009, new AtomicBoolean(false));
		addBoolProp(912000002, new AtomicBoolean(true));
		addBoolProp(913000004, SystemContext.LogInstance);
		addBoolProp(913000003, SystemContext.LogStackTrace);

		//trc
		addBoolProp(920000018, new AtomicBoolean(false));
		addBoolProp(920000013, SystemContext.TraceMetadata);
		addBoolProp(920000021, SystemContext.TraceMetadataIO);
		addBoolProp(920000002, SystemContext.TraceInit);
		addBoolProp(920000001, SystemContext.TraceParam);
		addBoolProp(920000011, SystemContext.TraceInstance);
		addBoolProp(920000003, SystemContext.TraceLifecycle);
		addBoolProp(920000004, SystemContext.TraceSAS);
		addBoolProp(920000005, SystemContext.TraceSASAdmin);
		addBoolProp(920000008, SystemContext.TraceVSeg);
		addBoolProp(920000014, SystemContext.TraceBytesOnError);
		addBoolProp(920000007, SystemContext.TraceParser);
		addBoolProp(920000006, SystemContext.TracePostProc);
		addBoolProp(920000016, SystemContext.TraceErrorHandling);
		addBoolProp(920000017, SystemContext.TraceErrorInstance);
		addBoolProp(920000012, SystemContext.TraceRecovery);
		addBoolProp(920000019, SystemContext.TraceMsgOpenClose);
		addBoolProp(920000020, SystemContext.TraceDbOpenClose);
		addBoolProp(920000022, SystemContext.TraceConsole);

		//misc
		addBoolProp(913000002, SystemContext.UseVerboseReports);
		addBoolProp(913000005, SystemContext.StubSASSocket);

		addBoolProp(913000007, SystemContext.EnableSelectMultiV);
		addBoolProp(913000008, SystemContext.EnableSelectMultiZ);

		addBoolProp(913000010, SystemContext.EnableBlankKeyFields);
		addBoolProp(913000011, SystemContext.EnableMaintTran);
		addBoolProp(913000009, SystemContext.EnableTranIdTranslation);
		addBoolProp(913000012, SystemContext.LogPerfData);
		addBoolProp(913000017, SystemContext.LogPerfDataPerTran);
		addBoolProp(911000010, SystemContext.EnableMeasPerConn);
		addBoolProp(913000001, SystemContext.EnableAutoStart);
		addBoolProp(913000006, SystemContext.EnableAutoStop);
		addBoolProp(911000011, SystemContext.EnableMeasCompression);
		addBoolProp(913000013, SystemContext.SetRqoTranTime);
		addBoolProp(913000014, SystemContext.CountAllErrors);
		addBoolProp(913000015, SystemContext.EnableSelectMultiUnionV);
		addBoolProp(913000016, SystemContext.EnableSelectMultiUnionZ);
		addBoolProp(913000018, SystemContext.EnableStubSegs);
		addBoolProp(913000019, SystemContext.MaskFieldValues);
		addBoolProp(913000020, SystemContext.SuspendOutput);

	}

	/**
	 * put replaces any existing entry with the same type, so registering an id twice keeps only
	 * the last object.
	 */
	protected synchronized void addTaskParam(TaskParam st) {
		initAddingDebug(log, "adding TaskParam: " + st.toString());
		parammap.put(st.type, st);
	}

	protected synchronized void addTaskMeasParam(TaskMeasParams st) {
		initAddingDebug(log, "adding TaskMeasParam: " + st.toString());
		measparammap.put(st.type, st);
	}


	//basic factories

	private synchronized   TaskParam addTaskParam(int type)  { // just enabled
		TaskParam p = null;
		if (ProcessorContext.isInputTask(type)) {
			p = new InputTaskParam(type);
			if (type == 200000000) {
				((InputTaskParam) p).allowAutoThrottle.set(false);
			}
		} else {
			p = new TaskParam(type);
		}
		addTaskParam(p);
		return p;
	}

	private synchronized   TaskParam addTaskParam(int type, AtomicBoolean toggle)  { // just enabled
		TaskParam p = null;
		p = new TaskParam(type, toggle);
		addTaskParam(p);
		return p;
	}

	private synchronized   TaskMeasParams  addTaskMeasParam(int type)  {
		TaskMeasParams p = new TaskMeasParams(type);
		addTaskMeasParam(p);
		return p;
	}

	/**
	 * The hi-water mark goes to the constructor and the budget is set afterwards on the registered
	 * object, which is the same instance held in measparammap.
	 */
	private synchronized   TaskMeasParams  addTaskMeasParam(int type, long budget, long hwm) {
		TaskMeasParams p = new TaskMeasParams(type, new AtomicLong(hwm));
		addTaskMeasParam(p);
		p.timeBudgetMs.set(budget);
		return p;
	}

	/**
	 * Setting the shared flag to its own current value leaves it unchanged but stamps reason 1 and
	 * this class name as the author.
	 */
	private synchronized   TaskParam  addTaskParam(int type, AtomicBoolean ena, boolean cantog, boolean crit, long budget, long hw) {
		TaskParam st = addTaskParam(type, ena);
		st.setEnableState(ena.get(), 1, this.getClass().getSimpleName());
		st.canToggle = cantog;
		st.isCritical = crit;
		TaskMeasParams mtp = addTaskMeasParam(type);
		mtp.timeBudgetMs.set(budget);
		mtp.timeHiWaterMs.set(hw);
		return st;
	}

	private synchronized   TaskParam  addTaskParam(int type, boolean ena, boolean cantog, boolean crit, long budget, long hw) {
		TaskParam st = addTaskParam(type);
		st.setEnableState(ena, 1, this.getClass().getSimpleName());
        st.canToggle = cantog;
		st.isCritical = crit;
		TaskMeasParams mtp = addTaskMeasParam(type);
		mtp.timeBudgetMs.set(budget);
		mtp.timeHiWaterMs.set(hw);
		return st;
	}


	/**
	 * Same as the boolean overload except for the -2 error limit and zero window.
	 */
	private synchronized   TaskParam  addTaskParamNC(int type, boolean ena, boolean cantog, boolean crit, long budget, long hw) {
		TaskParam st = addTaskParam(type);
		st.setEnableState(ena, 1, this.getClass().getSimpleName());
         st.canToggle = cantog;
		st.isCritical = crit;
		st.errorLimit.set(-2);
		st.errorWindowMs.set(0);
		TaskMeasParams mtp = addTaskMeasParam(type);
		mtp.timeBudgetMs.set(budget);
		mtp.timeHiWaterMs.set(hw);
		return st;
	}

	public synchronized BoolProp  addBoolProp(int type, AtomicBoolean ena) {
		BoolProp bp = new BoolProp(type,ena);
		boolmap.put(type, bp);
		return bp;
	}

	/**
	 * The id is base plus offset, e.g. base 920000000 with offset 30 gives 920000030; the name is
	 * also recorded in ProcessorContext so reports can show it.
	 */
	public synchronized BoolProp  addBoolProp(int base, int offset, String name, AtomicBoolean ena) {
		int type = base + offset;
		BoolProp bp = addBoolProp(type, ena);
		ProcessorContext.addBoolProp(base, offset, name);
		return bp;
	}

	/**
	 * The error limit and window are set before the enable state, and the int window is widened
	 * into the AtomicLong.
	 */
	private synchronized   TaskParam  addTaskParam(int type, int errlim, int errwin, boolean ena, boolean cantog, boolean crit, long budget, long hw) {
		TaskParam st = addTaskParam(type);
		st.errorLimit.set(errlim);
		st.errorWindowMs.set(errwin);
		st.setEnableState(ena, 1, this.getClass().getSimpleName());
        st.canToggle = cantog;
		st.isCritical = crit;
		TaskMeasParams mtp = addTaskMeasParam(type);
		mtp.timeBudgetMs.set(budget);
		mtp.timeHiWaterMs.set(hw);
		return st;
	}

	//domain cmds

	public synchronized void addTraceAcctNum(String n) {
		if (n == null) {
			return;
		}
		String trimmed = n.trim();
		if (trimmed.length() > 0) {
			traceAccts.add(trimmed);
		}
	}

	public synchronized void addTraceCardNum(String n) {
		if (n == null) {
			return;
		}
		String trimmed = n.trim();
		if (trimmed.length() > 0) {
			traceCards.add(trimmed);
		}
	}

	public synchronized void clearAccts() {
		traceAccts.clear();
	}

	public synchronized void clearCards() {
		traceCards.clear();
	}

	/**
	 * The source id must already be in parammap. The copy is always a plain TaskParam even when
	 * the source is an InputTaskParam, and it is registered under newtask, replacing any entry
	 * already there.
	 */
	public synchronized TaskParam copyAndAddTaskParam(int task, int newtask, String it, String tt, int tti, int reason, String who) {
		TaskParam t = getTaskParam(task);
		TaskParam copy = new TaskParam(t,reason, who);
		copy.type = newtask;
		copy.implTag = it;
		copy.taskTag = tt;
		copy.taskTagIndex = tti;

		addTaskParam(copy);
		return copy;
	}




	/**
	 * The boolean from setEnableState is dropped, so an unknown id is ignored without notice.
	 */
	public void disable(int task, int reason, String who) {
		setEnableState(task, false, reason, who);
	}


	public void enable(int task, int reason, String who) {
		setEnableState(task, true, reason, who);
	}


	//-----------------------



	public boolean isBoolTask(int task) {
		// An id counts as a boolean flag only if ProcessorContext calls it one and it is neither
		// an input task nor a post-processing task; everything else is looked up in parammap.
		return ( ProcessorContext.isBoolTask(task)) &&
			   ( !ProcessorContext.isInputTask(task)) &&
			   ( !ProcessorContext.isPostProcTask(task));
	}

	/**
	 * Returns null when the id is in neither map; every caller below checks for that.
	 */
	private BoolProp getBoolProp(int task) {
		if (isBoolTask(task)) {
			return boolmap.get(new Integer(task));
		}
		return parammap.get(new Integer(task));
	}


	public int getInstanceLogSampleRate() {
		return instanceLogSampleRate.get();  //default is 100
	}

	public int getInstanceTraceSampleRate() {
		return instanceTraceSampleRate.get();
	}


	/*
	 * cache of task and enable/disable state
	 */
	synchronized Map<Integer, Boolean> getIndexedTaskEnabledCache() {
		// Task entries go in first and flags second, so if one id were in both maps the flag's
		// state would win.
		Map<Integer, Boolean> t = new HashMap<Integer, Boolean>();
		for (TaskParam tp : this.parammap.values()) {
			t.put(new Integer(tp.type), tp.getEnableState());
		}
		for (BoolProp tp : this.boolmap.values()) {
			t.put(new Integer(tp.type), tp.getEnableState());
		}
		return t;
	}

	/**
	 * The returned map is new but holds the same TaskMeasParams objects, so later budget changes
	 * show through it.
	 */
	public synchronized Map<Integer, TaskMeasParams>  getIndexedTaskTimeBudgetCache() {
		Map<Integer, TaskMeasParams> t = new HashMap<Integer, TaskMeasParams>();
		for (TaskMeasParams tp : this.measparammap.values()) {
			initAddingDebug(log, "taskmeasparam cache adding " + ProcessorContext.getTaskName(tp.type) + " " + tp.toString());
			t.put(tp.type, tp);
		}
		return t;
	}

	/**
	 * Copies the trace sizes now; the PropCache constructor also takes its own copy of the enabled
	 * states.
	 */
	public synchronized PropCache  getPropCache() {
		PropCache t = new PropCache();
		//copy each relevant
		t.TraceVSegChunkSize = TraceVSegBytesChunkSize.get();
		t.TraceVSegMaxBytes = TraceVSegBytesMaxBytes.get();
		return t;
	}


	/**
	 * Returns the task's live AtomicInteger, so a caller that keeps it sees later property loads;
	 * null for non-input or unregistered ids.
	 */
	public AtomicInteger getInputTaskDbCacheSize(int task) {
		if (!ProcessorContext.isInputTask(task)) {
			return null;
		}

		TaskParam tp = getTaskParam(task);
		if (tp == null) {
			return null;
		}
		return ((InputTaskParam)tp).dbConnCacheSize;
	}

	public AtomicInteger getInputTaskDbCacheMinSize(int task) {
		if (!ProcessorContext.isInputTask(task)) {
			return null;
		}

		TaskParam tp = getTaskParam(task);
		if (tp == null) {
			return null;
		}
		return ((InputTaskParam)tp).dbConnCacheMinSize;
	}

	public AtomicInteger getInputTaskDbTimeout(int task) {
		if (!ProcessorContext.isInputTask(task)) {
			return null;
		}
		TaskParam tp = getTaskParam(task);
		if (tp == null) {
			return null;
		}
		return ((InputTaskParam)tp).dbLockTimeout;
	}

	public ProcessorMeasParams getProcessorMeasParams() {
		return measParams;
	}

	public PostProcessQueueParams  getPPControllerQueueParams() {
		return ppControllerQueueParams;
	}




	protected Collection<TaskParam>  getTaskParam() {
		return parammap.values();
	}

	private TaskParam   getTaskParam (int task) {
		return parammap.get(new Integer(task));
	}

	private TaskMeasParams getTaskMeasParam(int task) {
		return measparammap.get(new Integer(task));
	}


	/**
	 * An unknown id logs an error and reads as disabled, so a misspelt id turns its feature off
	 * instead of failing.
	 */
	public boolean isEnabled(int task) {
		BoolProp p = getBoolProp(task);
		if (p == null) {
			log.error("no state for id " + task + " " + ProcessorContext.getTaskName(task));
			return false;
		}
		return p.getEnableState();
	}

	/**
	 * Unknown ids count as undefined, the same as an entry whose reason is 8.
	 */
	public boolean isDefined(int task) {
		BoolProp p = getBoolProp(task);
		if (p == null) {
			return false;
		}
		return p.isDefined();
	}

	public boolean isTaskCritical(int task) {
		TaskParam p = getTaskParam(task);
		if (p == null) {
			return false;
		}
		return p.isCritical;
	}


	/**
	 * Copying into a TreeMap sorts the lines by id; experimental flags are left out unless verbose
	 * reports are on.
	 */
	public synchronized List<String> getBooleanStateList() {
		Map<Integer, BoolProp> sorted = new TreeMap<Integer, BoolProp>();   //want in  order
		for (BoolProp st : boolmap.values()) {
			if (!SystemContext.UseVerboseReports.get()) {
				if (ProcessorContext.isBoolExperimentalTask(st.type)) {
					continue;
				}
			}

			sorted.put(st.type, st);
		}

		List<String> lines = new ArrayList<String>();
		for (BoolProp st : sorted.values()) {
			lines.add(st.getLogString());
		}

		return lines;
	}

	/**
	 * Lists tasks in ascending id order, skipping those not marked canToggle.
	 */
	public synchronized List<String> getTaskStateList() {
		List<String> lines = new ArrayList<String>();
		for (TaskParam st : parammap.values()) {
			if (!st.canToggle) {
				continue;  // not visible
			}
			lines.add(st.getLogString());
		}
		return lines;
	}


	/**
	 * Limits of 0 or less (the -1 default and the -2 of the NC tasks) are left out.
	 */
	public synchronized List<String> getTaskErrorLimitList() {

		List<String> lines = new ArrayList<String>();
		for (TaskParam st : parammap.values()) {
			if (st.errorLimit.get() <= 0) {
				continue;  // not visible
			}
			lines.add(st.getLogStringErrorLimitOnly());
		}
		return lines;
	}


	/**
	 * Budgets of 0 or less are left out, so tasks registered with budget 0 do not appear.
	 */
	public synchronized List<String> getTaskTimeBudgetList() {

		List<String> lines = new ArrayList<String>();
		for (TaskMeasParams st : measparammap.values()) {
			if (st.timeBudgetMs.get() <= 0) {
				continue;  // not visible
			}
			lines.add(st.toString());
		}
		return lines;
	}


	/**
	 * Reason 12 always allows throttling; non-input and unknown ids also default to true, so only
	 * a registered input task can refuse it.
	 */
	protected boolean getAllowAutoThrottle(int task, int reason) {
		if (reason == 12) {
			return true;
		}

		if (!ProcessorContext.isInputTask(task)) {
			return true;
		}   //default to true
		TaskParam tp = getTaskParam(task);
		if (tp == null) {
			return true;
		}
		return ((InputTaskParam)tp).allowAutoThrottle.get();

	}

	protected AtomicInteger getNumScoreOffline(int task) {
		if (!ProcessorContext.isInputTask(task)) {
			return null;
		}
		TaskParam tp = getTaskParam(task);
		if (tp == null) {
			return null;
		}
		return ((InputTaskParam) tp).tranProcNumScoreStartOffline;
	}

	/**
	 * Returns the previous state, and also false for an unknown id, so false alone does not show
	 * whether anything was changed.
	 */
	protected boolean setEnableState(int task, boolean val, int reason, String who) {
		BoolProp p = getBoolProp(task);
		if (p == null) {
			return false;
		}
		return p.setEnableState(val, reason, who);
	}

	/**
	 * An unknown id reports reason 1, the same value as a flag still at its constructor default.
	 */
	protected int getStateReason(int task) {
		BoolProp p = getBoolProp(task);
		if (p == null) {
			return 1;
		}
		return p.getReason();

	}




	//address the error property for this object
	private synchronized   OseErrorCodeParams addErrorCodeProp(String c, AtomicInteger lim, AtomicLong window) {
		OseErrorCodeParams p = new OseErrorCodeParams(c, lim, window);
		errormap.put(c, p);
		return p;
	}

	private OseErrorCodeParams getErrorProp(String code) {
		return errormap.get(code);
	}




	/**
	 * Lists this object first, then the queue and measurement sets (null before use() runs), then
	 * every flag, task and error-code set.
	 */
	public List<BaseParams> getAllParamSets() { //all this object and its submembers

		List<BaseParams> pl = new ArrayList<BaseParams>();
		pl.add(this);
		pl.add(measParams);
		pl.add(ppControllerQueueParams);

		pl.addAll(boolmap.values());
		pl.addAll(parammap.values());
		pl.addAll(errormap.values());
		return pl;
	}


	@Override
	public void logParams(Logger l) {
		super.logParams(l); //log myself
		measParams.logParams(l);
		ppControllerQueueParams.logParams(l);

		for (Iterator<BoolProp> it = boolmap.values().iterator(); it.hasNext();) {
			BaseParams b = it.next();
			b.logParams(l);
		}

		for (TaskParam p : parammap.values()) {
			p.logParams(l);
		}

		for (OseErrorCodeParams p : errormap.values()) {
			p.logParams(l);
		}

	}



	@Override
	public void logParamsAsList(Logger l, boolean doWritable, boolean showHidden) {
		super.logParamsAsList(l, doWritable, showHidden);
		measParams.logParamsAsList(l, doWritable, showHidden);
		ppControllerQueueParams.logParamsAsList(l, doWritable, showHidden);

		for (Iterator<BoolProp> it = boolmap.values().iterator(); it.hasNext();) {
			BaseParams b = it.next();
			b.logParamsAsList(l, doWritable, showHidden);
		}

		for (TaskParam p : parammap.values()) {
			p.logParamsAsList(l, doWritable, showHidden);
		}


		for (OseErrorCodeParams p : errormap.values()) {
			p.logParamsAsList(l, doWritable, showHidden);
		}
	}




	@Override
	public void use(Properties p) {
		super.use(p); //set my own



		String s = null;
		Integer k;

		Collection<Integer> boolKeys = boolmap.keySet();
		for (Iterator<Integer> i = boolKeys.iterator(); i.hasNext();) {
			k = i.next();
			BoolProp tp = getBoolProp(k);
			String taskName = ProcessorContext.getTaskName(k).trim();
			tp.use(p, taskName);
			initAddingDebug(log, "added BoolProp: " + tp.toString());
		}


		parseInt(p, PdefaultErrorCodeLimit, defaultErrorCodeLimit);
		parseLong(p, PdefaultErrorCodeWindowMs, defaultErrorCodeWindowMs);

		parseLong(p, PdefaultAutoResetWindowMs, defaultAutoResetWindowMs);

		putWritable("Error/Tracing", PdefaultErrorCodeLimit, defaultErrorCodeLimit);
		putWritable("Error/Tracing", PdefaultErrorCodeWindowMs, defaultErrorCodeWindowMs);
		putWritable("Error/Tracing", PdefaultAutoResetWindowMs, defaultAutoResetWindowMs);


		// A code seen for the first time is seeded with new atomics holding the current defaults,
		// so changing the defaults later does not move it; ep.use then applies the code's own
		// settings.
		List<String> codes = getTags(p, "errorCodeLimit");
		for (String k1 : codes) {
			OseErrorCodeParams ep = getErrorProp(k1);
			if (ep == null) {
				ep = addErrorCodeProp(k1, new AtomicInteger(defaultErrorCodeLimit.get()), new AtomicLong(defaultErrorCodeWindowMs.get()));
			}
			ep = getErrorProp(k1);
			ep.use(p, k1);
		}


		// New queue and measurement objects are made on each call, so references taken from an
		// earlier call stop being updated.
		ppControllerQueueParams = new PostProcessQueueParams("");
		ppControllerQueueParams.use(p, "PostProcQ");

		measParams = new ProcessorMeasParams();
		measParams.use(p);


		Collection<Integer> taskKeys = parammap.keySet();
		for (Iterator<Integer> i = taskKeys.iterator(); i.hasNext();) {
			k = i.next();
			TaskParam tp = getTaskParam(k);
			if (tp == null) {
				tp = addTaskParam(k);
			}

			String taskName = ProcessorContext.getTaskName(k).trim();

			tp.use(p, taskName);

		}


		taskKeys = measparammap.keySet();
		for (Iterator<Integer> i = taskKeys.iterator(); i.hasNext();) {
			k = i.next();
			TaskMeasParams tmp = getTaskMeasParam(k);
			if (tmp == null) {
				tmp = addTaskMeasParam(k);
			}

			String taskName = ProcessorContext.getTaskName(k).trim();

			tmp.use(p, taskName);
		}

		// Runs after the task loop so the InputTaskParam values are already parsed; the map stores
		// the same AtomicInteger objects, not their values.
		AtomicInteger ai = null;
		ai = getInputTaskDbTimeout(200000000);
		if (ai != null) inputTaskDbTimeout.put(200000000, ai);
		ai = getInputTaskDbTimeout(300000000);
		if (ai != null) inputTaskDbTimeout.put(300000000, ai);
		ai = getInputTaskDbTimeout(400000000);
		if (ai != null) inputTaskDbTimeout.put(400000000, ai);


		s = checkProperty(p, PtranMetadataFileName);
		if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
			this.tranMetadataFileName = s;
		}

		s = checkProperty(p, PorgMetadataFileName);
		if (s != null && !StringUtil.isEmptyIgnoreSpace(s)) {
			this.orgMetadataFileName = s;
		}

		parseString(p, PodrSegAcros, SystemContext.odrsegacros);
		putSystemProp(PodrSegAcros, SystemContext.odrsegacros);

		parseInt(p, PTranProcMaxLimitMs, SystemContext.TranProcMaxLimitMs);
		putWritable("Error/Tracing", PTranProcMaxLimitMs, SystemContext.TranProcMaxLimitMs);

		parseInt(p, PdataLoggingSampleRate, instanceLogSampleRate);
		putWritable("Error/Tracing", PdataLoggingSampleRate, instanceLogSampleRate);

		parseInt(p, PtraceInstanceSampleRate, instanceTraceSampleRate);
		putWritable("Error/Tracing", PtraceInstanceSampleRate, instanceTraceSampleRate);



		parseInt(p, PTraceVSegBytesMaxBytes, TraceVSegBytesMaxBytes);
		putWritable("Error/Tracing", PTraceVSegBytesMaxBytes, TraceVSegBytesMaxBytes);
		parseInt(p, PTraceVSegBytesChunkSize, TraceVSegBytesChunkSize);
		putWritable("Error/Tracing", PTraceVSegBytesChunkSize, TraceVSegBytesChunkSize);



		parseLong(p, PAutoSafOnInputThresholdMs, SystemContext.AutoSafOnInputThresholdMs);
		putSystemProp(PAutoSafOnInputThresholdMs, SystemContext.AutoSafOnInputThresholdMs);

		// Builds one info line describing where cmx_tran_id comes from, logged once both branches
		// are done.
		StringBuilder sb = new StringBuilder();
		sb.append("cmx_tran_id");
		// With translation on, the id comes from a named source field converted from the given
		// base; the site prefix key is not read.
		if (SystemContext.getEnableTranIdTranslation()) {
			parseString(p, PTranIdSourceField, SystemContext.TranIdSourceFieldName);
			parseInt(p, PTranIdSourceFieldBase, SystemContext.TranIdSourceFieldBase);
			putSystemProp(PTranIdSourceField, SystemContext.TranIdSourceFieldName);
			putSystemProp(PTranIdSourceFieldBase, SystemContext.TranIdSourceFieldBase);

			sb.append(" will use value of the ");
			sb.append(SystemContext.TranIdSourceFieldName);
			sb.append(" field converted from base ");
			sb.append(SystemContext.TranIdSourceFieldBase);

		} else {
			sb.append(" will be set using the values returned from a database sequence object.");

			s = checkProperty(p, PTranIdSitePrefix);

			// One digit is accepted as is, and two digits only with a leading 0, keeping the last
			// digit: "07" becomes "7", "17" logs 9012 and falls back to "0". Anything else, such
			// as "123" or "a", logs 9011 and leaves the prefix unchanged; a blank value logs
			// warning 9010.
			if (!StringUtil.isEmptyIgnoreSpace(s)) {
				if (StringUtil.isDigit(s) && (s.length() == 1 || s.length() == 2)) {
					//two digits are only accepted with a leading 0, then the last digit is taken
					if (s.length() == 2) {
						String firstChar = s.substring(0, 1);
						if (!"0".equals(firstChar)) {
							log.error(new OseCodedException("9012", "0000", "tranIdSchemaPrefix requested value=:" + s + ":"));
							s = "0";
						} else {
							s = s.substring(1, 2);
						}
					}

					try {
						SystemContext.setTranIdSitePrefix(s);
					} catch (UnsupportedEncodingException e) {
						log.error("tranIdSchemaPrefix", e);
					}
				} else {
					log.error(new OseCodedException("9011", "0000", "tranIdSchemaPrefix requested value=:" + s + ":"));
				}
			} else {
				log.warn(new OseCodedException("9010", "0000", "tranIdSchemaPrefix"));
			}
			// Published whether or not a new prefix was accepted, so the report shows the prefix
			// actually in effect.
			put("Database", PTranIdSitePrefix, SystemContext.TranIdSitePrefix);
			sb.append(" ");
			sb.append(SystemContext.TranIdSitePrefixtoString());
			sb.append(" will be used.");
		}

		log.info(sb.toString());

	}


	/**
	 * Groups system-wide values under "System", apart from the per-task and "Error/Tracing"
	 * groups.
	 */
	public void putSystemProp(String name, Object value) {
		put("System", name, value);
	}

}
