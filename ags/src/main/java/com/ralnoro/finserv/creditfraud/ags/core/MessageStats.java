package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.VxxTransactionDao;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.startup.ThreadPool;
import com.ralnoro.finserv.creditfraud.ags.util.BinaryUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;
import com.ralnoro.finserv.creditfraud.metadata.SegmentDefinition;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * MessageStats are for activity monitoring used during
 * performance testing primarily.  A MessageStats is created for
 * each message processor, and they are rolled up for aggregate
 * reporting purposes.  If shouldInstrument is false, the calls
 * to the methods in MessageStats are ignored, thus reducing overhead.
 */
public class MessageStats implements Constants {

	// Stat Fields:
	// ============
	boolean shouldInstrument;
	long alertTargetMilliseconds;
	long transactionTargetMilliseconds;
	long mainframeClockAdjustment;
	String processorName;
	boolean validatePerformanceStats;
	/**
	 * Index i holds the tranStatsDeclaredFields position stored as cmx_timestamp_(i+1), or -1 for
	 * an unrecognized name. Shared by all instances.
	 */
	static int[] persistedTimestampFieldNumbers;
	/**
	 * Built once from AGSTranStats. Reflection does not fix field order, so positions are valid
	 * only within one run.
	 */
	static Field[] tranStatsDeclaredFields;

	/**
	 * Zero means unset. These are cleared after each transaction or SAF batch.
	 */
	long cacheEnqueueMessageDone; // cached per processor thread
	long cachePrepReadDone; // cached per processor thread
	long cacheReadMessageDone; // cached per processor thread
	long cachePrepUnsafDone; // cached per processor thread
	long cacheUnsafMessageDone; // cached per processor thread
	long tempAlertPrepDone; // cached per processor thread
	long tempPrepSafDone; // cached per processor thread

	long tempAlertCount; // cached per processor thread
	long tempXamsQueryInsertArgPrepDone; // cached per processor thread
	long tempXamsBatchInsertAlertsPrepDone; // cached per processor thread
	long tempXamsSendAlertPrepDone; // cached per processor thread
	long tempXamsSendNotePrepDone; // cached per processor thread
	long tempXamsAlertCount; // cached per processor thread
	long tempXamsNoteCount; // cached per processor thread

	/**
	 * volatile lets a reporting thread read current values without locking.
	 */
	volatile long delayMessageMsec; // Time TCS delayed writing to queue
	volatile long awaitAgsMsec; // Time AGS waited for dispatch
	volatile long awaitDequeueMsec; // Time AGS waited to get from the queue
	volatile long awaitInsafMsec; // Time AGS waited for safing completion
	volatile long awaitUnsafMsec; // Time AGS waited for unsafing completion
	volatile long lookupDemogMsec; // Time parsing & demograph lookup took
	volatile long runRulesMsec; // Time running rules took
	volatile long xferSasMsec; // Time converting SAS->Java took
	volatile long checkAlertMsec; // Time checking Alert Classes and Fields took
	volatile long lookupGmtMsec; // Time getting the Alert Id and GMT status took
	volatile long procAlertMsec; // Time processing the Alerts took
	volatile long buildBatchMsec; // Time building the Batch took
	volatile long awaitWriterMsec; // Time waiting for writer checkout took
	volatile long readCount; // Number of transactions that have started processing
	volatile long procCount; // Number of messages processed
	volatile long tranAlertCount; // Number of alerts fired by transactions
	volatile long totalAlertCount; // Number of alerts created
	volatile long totalAlertMsec; // Msec from beginning of alert processing until write completion for new and updated alerts
	volatile long newAlertCount; // Number of new alerts created
	volatile long newAlertMsec; // Msec from beginning of alert processing until write completion for new alerts
	volatile long updateAlertCount; // Number of alerts updated
	volatile long updateAlertMsec; // Msec from beginning of alert processing until write completion for updated alerts
	volatile long firedAlertCount; // Number of transactions that fired one or more alerts
	volatile long lookupGmtCount; // Number of alert id/gmt status actually looked up
	volatile long writeTranCount; // Number of transactions actually written to SOR
	volatile long writeTranMsec; // Time writing transactions took
	volatile long writeEtlCount; // Number of transactions actually written to ETL
	volatile long writeEtlMsec; // Time write ETL took
	volatile long safMessageCount; // Number of SAF messages processed
	volatile long safMessageMsec; // Time processing SAF messages took
	volatile long unsafMessageCount; // Number of UNSAF messages processed
	volatile long unsafMessageMsec; // Time processing UNSAF messages took
	volatile long alertTargetCount; // Number of new or updated alerts created within alert target
	volatile long tranTargetCount; // Number of transactions meeting response target
	volatile long xamsTotalAlertCount; // Total Alerts inserted into XAMS
	volatile long xamsTotalNoteCount; // Total Notes inserted into XAMS
	volatile long xamsQueryInsertArgCount; // Number of Insert Query Args excuted
	volatile long xamsQueryInsertArgMsec; // Time Insert Query Args executed
	volatile long xamsBatchInsertAlertsCount; // Number of XAMS Batch-Inserted Alerts excuted
	volatile long xamsBatchInsertAlertsMsec; // Time XAMS Batch-Inserted Alerts executed
	volatile long xamsSendAlertCount; // Number of XAMS Alerts sent
	volatile long xamsSendAlertMsec; // Time XAMS Alerts sent executed
	volatile long xamsSendNoteCount; // Number of XAMS Notes sent
	volatile long xamsSendNoteMsec; // Time XAMS Notes sent executed

	// Loggers:
	// ========
	private static final Logger log = LogManager.getLogger(MessageStats.class, LogManager.LogComponent.MESSAGEPROC);

	// Static Fields:
	// ==============
	private static long EARLIEST_LEGAL_OSE_TIMESTAMP = (new Date()).getTime() - (1000 * 3600 * 24); // yesterday
	private static PropertyHelper propHelper;
	private static final int BAD_STAT_MESSAGE_LIMIT = 64;
	/**
	 * Static, so the limit is shared by all instances.
	 */
	private static  volatile int writerErrorMessageCount = 0; // limit on error message stack dumps during a run
	private static final int WRITER_ERROR_MESSAGE_LIMIT = 50; // limit on error message stack dumps during a run
	private static  volatile int safErrorMessageCount = 0; // limit on error message stack dumps during a run
	private static final int SAF_ERROR_MESSAGE_LIMIT = 50; // limit on error message stack dumps during a run
	// Epoch offset applied when converting between Java and mainframe timestamps
	private static final long MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970 = 1375609856L;

	/**
	 * Per instance, unlike the writer and SAF error counters.
	 */
	volatile long tranStatsBadMessageCount = 0; // number of invalid TranStats seen

	// Temporary Field:
	// ================
	private long elapsed; // scratch field for elapsed time computations

	/** Offsets of the SRP timestamps within a message */
	private static int smhSegmentLength; // length of SMH segment
	private static int srpTimestamp5Offset; // offset of SRP_TIMESTAMP_5 from beginning of message
	private static int srpTimestamp6Offset; // offset of SRP_TIMESTAMP_6 from beginning of message
	private static int srpTimestamp7Offset; // offset of SRP_TIMESTAMP_7 from beginning of message

	/**
	 * Per-transaction stamps in Java milliseconds, where 0 means not recorded. The class is inner
	 * so it can log with processorName. Its fields are addressed by position through
	 * tranStatsDeclaredFields, so adding or removing a field changes the numbers resolved from
	 * ags_timestamps.
	 */
	class AGSTranStats {
		long oseProcessDone; // mainframe->agsRead original SRP_TIMESTAMP_4 incl clock skew adj
		long enqMessageDone; // agsWrite->agsInread SRP_TIMESTAMP_5 incl clock skew adj
		long prepReadDone; // agsRead start SRP_TIMESTAMP_6
		long readMessageDone; // agsRead done SRP_TIMESTAMP_7
		long prepUnsafDone; // agsProc start
		long unsafMessageDone; // agsProc done
		long parseMessageDone;
		long lookupDemogDone;
		long runRulesDone;
		long sasToJavaDone;
		long checkAlertDone;
		long prepGmtDone;
		long lookupGmtDone;
		long procAlertDone;
		long buildBatchDone;
		long awaitWriterDone;
		long insertPrepDone;
		long startEtlDone;
		long alertCount; // alerts fired by this transaction

		public AGSTranStats() {
			super();
			this.oseProcessDone = 0;
			this.enqMessageDone = 0;
			this.prepReadDone = 0;
			this.readMessageDone = 0;
			this.prepUnsafDone = 0;
			this.unsafMessageDone = 0;
			this.parseMessageDone = 0;
			this.lookupDemogDone = 0;
			this.runRulesDone = 0;
			this.sasToJavaDone = 0;
			this.checkAlertDone = 0;
			this.prepGmtDone = 0;
			this.lookupGmtDone = 0;
			this.procAlertDone = 0;
			this.buildBatchDone = 0;
			this.awaitWriterDone = 0;
			this.insertPrepDone = 0;
			this.startEtlDone = 0;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// A zero stamp prints as the epoch instant in the local time zone.
			sb.append("\n" + "PROCESSOR_NAME=" + processorName);
			sb.append("\n" + "oseProcessDone=" + DATE_TIME.format(new Date(oseProcessDone)));
			sb.append("\n" + "enqMessageDone=" + DATE_TIME.format(new Date(enqMessageDone)));
			sb.append("\n" + "prepReadDone=" + DATE_TIME.format(new Date(prepReadDone)));
			sb.append("\n" + "readMessageDone=" + DATE_TIME.format(new Date(readMessageDone)));
			sb.append("\n" + "prepUnsafDone=" + DATE_TIME.format(new Date(prepUnsafDone)));
			sb.append("\n" + "unsafMessageDone=" + DATE_TIME.format(new Date(unsafMessageDone)));
			sb.append("\n" + "parseMessageDone=" + DATE_TIME.format(new Date(parseMessageDone)));
			sb.append("\n" + "lookupDemogDone=" + DATE_TIME.format(new Date(lookupDemogDone)));
			sb.append("\n" + "runRulesDone=" + DATE_TIME.format(new Date(runRulesDone)));
			sb.append("\n" + "sasToJavaDone=" + DATE_TIME.format(new Date(sasToJavaDone)));
			sb.append("\n" + "checkAlertDone=" + DATE_TIME.format(new Date(checkAlertDone)));
			sb.append("\n" + "preGmtDone=" + DATE_TIME.format(new Date(prepGmtDone)));
			sb.append("\n" + "lookupGmtDone=" + DATE_TIME.format(new Date(lookupGmtDone)));
			sb.append("\n" + "procAlertDone=" + DATE_TIME.format(new Date(procAlertDone)));
			sb.append("\n" + "buildBatchDone=" + DATE_TIME.format(new Date(buildBatchDone)));
			sb.append("\n" + "awaitWriterDone=" + DATE_TIME.format(new Date(awaitWriterDone)));
			sb.append("\n" + "insertPrepDone=" + DATE_TIME.format(new Date(insertPrepDone)));
			sb.append("\n" + "startEtlDone=" + DATE_TIME.format(new Date(startEtlDone)));
			return sb.toString();
		}

		/** Validate working timestamps, logging the first offenders */
		private void validateAndComplain() {
			Map<String,Object> fields = getInternalValuesMap();
			// The limit is per MessageStats, and the counter rises only when a transaction fails a
			// check.
			if (tranStatsBadMessageCount <= BAD_STAT_MESSAGE_LIMIT) {
				// The || chain stops at the first failing pair, so one line of detail is logged
				// per transaction, followed by the full stamp dump. Pairs passed false may
				// legitimately be out of order; only their presence and span are checked.
				if (isBad(fields, "enqMessageDone", "prepReadDone", 0, false) // order not nec'ly ascending!
						|| isBad(fields, "prepReadDone", "readMessageDone", 0)
						|| isBad(fields, "readMessageDone", "prepUnsafDone", 0, false)
						|| isBad(fields, "prepUnsafDone", "unsafMessageDone", 5000)
						|| isBad(fields, "unsafMessageDone", "parseMessageDone", 15000, false) // order not nec'ly ascending!
						|| isBad(fields, "parseMessageDone", "lookupDemogDone", 60000)
						|| isBad(fields, "lookupDemogDone", "runRulesDone", 1000)
						|| isBad(fields, "runRulesDone", "sasToJavaDone", 15000, false) // order not nec'ly ascending!
						|| isBad(fields, "unsafMessageDone", "sasToJavaDone", 60000)
						|| isBad(fields, "sasToJavaDone", "checkAlertDone", 60000)
						|| isBad(fields, "checkAlertDone", "lookupGmtDone", 60000)
						|| isBad(fields, "lookupGmtDone", "procAlertDone", 60000)
						|| isBad(fields, "procAlertDone", "buildBatchDone", 0)
						|| isBad(fields, "buildBatchDone", "awaitWriterDone", 15000)) {
					log.error(processorName + ": (" + (++tranStatsBadMessageCount) + ")" + " " + toString());
				}
				if (tranStatsBadMessageCount == BAD_STAT_MESSAGE_LIMIT) {
					log.error(processorName + ": Further messages about invalid transaction stats suppressed");
				}
			}
		}

		// Utility method: validate and possibly complain
		private boolean isBad(Map<String, Object> fields, String lo, String hi, long maxDiff, boolean doRelationshipCheck) {
			long loValue = ((Long)fields.get(lo)).longValue();
			long hiValue = ((Long)fields.get(hi)).longValue();
			// One millisecond of inversion is tolerated: lo 1001 and hi 1000 pass.
			if (doRelationshipCheck && loValue - 1 > hiValue) {
				log.error(processorName + ": " + lo + " > " + hi + ": "
						+ DATE_TIME.format(new Date(loValue)) + " > "
						+ DATE_TIME.format(new Date(hiValue)));
				return true;
			} else if (loValue <= 0) {
				log.error(processorName + ": " + lo + " <= 0");
				return true;
			} else if (hiValue <= 0) {
				log.error(processorName + ": " + hi + " <= 0");
				return true;
			} else if (maxDiff>0 && Math.abs(hiValue - loValue) > maxDiff){
				log.error(processorName + ": " + hi + "-" + lo + " = "
						+ Math.abs(hiValue - loValue) + " > " + maxDiff);
				return true;
			} else {
				// Timestamps make sense
				return false;
			}
		}

		// Utility method: validate and possibly complain version that always checks relationship
		private boolean isBad(Map<String, Object> fields, String lo, String hi, long max) {
			return isBad(fields, lo, hi, max, true);
		}

		/** For performance reporting do this once */
		public java.lang.reflect.Field[] getDeclaredFields() {
			return this.getClass().getDeclaredFields();
		}

		/**
		 * Parses a requested set of field names to get the array of declaredField numbers that
		 * were requested.
		 * <p>
		 * A requested timestamp fieldname not in the declaredFields array yields
		 * -1 in the corresponding position of the returned list.
		 *
		 * @param fieldNameList blank delimited list of fields to be persisted
		 * @return fieldNumbers of requested fields, -1 implies field not found
		 * @throws ServiceException
		 */
		public int[] getFieldNumbers(String fieldNameList) throws ServiceException {
			// fieldNameList must not be null. Position n in the list becomes CMX_TIMESTAMP_(n+1).
			// A doubled space gives an empty name, which resolves to -1 and still takes a
			// position.
			String[] fieldNames = fieldNameList.split(" ");
			int[] fieldNumbers = new int[fieldNames.length];
			for (int n=0;n<fieldNames.length;n++) {
				for (int d=0;d<tranStatsDeclaredFields.length;d++) {
					if (tranStatsDeclaredFields[d].getName().equals(fieldNames[n])) {
						fieldNumbers[n] = d;
						log.info("Timestamp " + fieldNames[n] + " ("  + d + ") will be persisted as CMX_TIMESTAMP_" + (n+1));
						break;
					}
					// Reached only when no earlier field matched, because a match breaks out
					// first.
					if (d==tranStatsDeclaredFields.length-1) {
						log.error("Unrecognized requested Alert Engine timestamp " + n + " " + fieldNames[n] + " ignored");
						fieldNumbers[n] = -1;
					}
				}
			}
			return fieldNumbers;
		}

		/**
		 * Look up the requested persistable timestamp field in the AGSTranStats.
		 *
		 * @param timestampNumber index into the persisted timestamp field numbers
		 * @return the Date value of the timestamp, or null
		 */
		@SuppressWarnings("unused")
		public Date getPersistedTimestamp(int timestampNumber) {
			Date timestamp = null;
			if (timestampNumber<=persistedTimestampFieldNumbers.length) {
				int fieldNumber = persistedTimestampFieldNumbers[timestampNumber];
				if (fieldNumber>=0) {
					try {
						// Field.get boxes the primitive long.
						Long millis = (Long)tranStatsDeclaredFields[fieldNumber].get(this);
						timestamp = millis == null ? null : new Date(millis.longValue());
					} catch (IllegalAccessException iax) {
						// Ignored; the timestamp stays null
					}
				}
			}
			return timestamp;
		}

		/**
		 * Returns the values of the fields of this object keyed by field name.
		 */
		public Map<String, Object> getInternalValuesMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			try {
				for(int i=0; i<tranStatsDeclaredFields.length; i++) {
					// The map holds every declared field. A failing field leaves it partly filled.
					map.put(tranStatsDeclaredFields[i].getName(), tranStatsDeclaredFields[i].get(this));
				}
			} catch (Throwable e) {
				log.error(processorName + ": " + e);
			}
			return map;
		}

	} // end class AGSTranStats

	// ----------------------------------------------------------------------------
	// Activity Monitor hard-coded defaults for the *_names properties
	// ----------------------------------------------------------------------------

	// Cumulative Times summarized
	private static final String BAR_NAMES =
		  "xferSasMsec lookupDemogMsec runRulesMsec checkAlertMsec lookupGmtMsec"
		+ " xamsQueryInsertArgMsec xamsBatchInsertAlertsMsec xamsSendAlertMsec xamsSendNoteMsec"
		+ " procAlertMsec buildBatchMsec awaitWriterMsec";

	// Summarized Cumlative Counts
	private static final String COUNTER_NAMES =
		  "readCount safMessageCount unsafMessageCount totalAlertCount newAlertCount updateAlertCount"
		+ " xamsTotalAlertCount"
		+ " xamsTotalNoteCount";

	// Cumulative Summarized Times vs. Counts
	private static final String RATE_NAMES =
		   "writeTranMsec writeTranCount"
		+ " safMessageMsec safMessageCount"
		+ " unsafMessageMsec unsafMessageCount"
		+ " totalAlertMsec totalAlertCount"
		+ " tranAlertCount procCount "
		+ "alertTargetCount tranAlertCount "
		+ "firedAlertCount procCount"
		+ " lookupGmtCount lookupGmtMsec"
		+ " xamsQueryInsertArgMsec xamsQueryInsertArgCount"
		+ " xamsBatchInsertAlertsMsec xamsBatchInsertAlertsCount"
		+ " xamsSendAlertMsec xamsSendAlertCount"
		+ " xamsSendNoteCount xamsSendNoteMsec"
		+ " tranTargetCount writeTranCount"
		+ " writeEtlMsec writeEtlCount";

	// Point in time counts
	private static final String GAUGE_NAMES = "readQueueDepth safQueueDepth";

	// Configuration (static) values
	private static final String CONFIG_NAMES =
		  "agsThreadCount"
		+ " writeThreadCount"
		+ " batchSize"
		+ " totalErrorCount"
		+ " inFlightLimit"
		+ " startSafThreshold"
		+ " stopSafThreshold"
		+ " startUnsafThreshold"
		+ " safWaitInterval"
		+ " alertTargetMilliseconds"
		+ " transactionTargetMilliseconds";

	/**
	 * The legal Process Stats are the keys of convertToMap(); bar, counter and rate names
	 * must be legal Process Stats. The legal Server Stats are the values of the
	 * AGS_PERFORMANCE_SERVER_STAT_* constants; config and gauge names must be legal Server Stats.
	 */
	private static Set<String> legalProcessStatNames, legalServerStatNames;

	/** Output */
	public static String[] barNames, counterNames, rateNames, configNames, gaugeNames;

	// Variables for incremental statistics
	private static long lastEndTime; // historical end time since last request was made
	/**
	 * Static bases for incremental reports, shared by all callers of printStats.
	 */
	private static long lastReadCount; // historical read count since last request was made
	private static long lastProcCount; // historical proc count since last request was made
	/**
	 * Keyed by upper-cased processor name, or SERVER for the total.
	 */
	private static Map<String, Map<String, Object>> lastStats = new HashMap();

	/** Writer operation being monitored */
	private enum Operation {
		SOR_OPERATION, ETL_OPERATION
	}

	private static final String NEWLINE = "\n";
	private static final String INDENT = "\t";

	/**
	 * The keys are the legal process stat names: a stat can be chosen for bar, counter and rate
	 * lists only if it is put here. Fields are read one by one, so the values from one call need
	 * not be mutually consistent.
	 */
	Map<String, Object> convertToMap() {
		Map<String, Object> statMap = new HashMap<String, Object>();
		statMap.put("PROCESSOR_NAME", this.processorName);
		statMap.put("delayMessageMsec", new Long(this.delayMessageMsec));
		statMap.put("awaitAgsMsec", new Long(this.awaitAgsMsec));
		statMap.put("awaitDequeueMsec", new Long(this.awaitDequeueMsec));
		statMap.put("awaitInsafMsec", new Long(this.awaitInsafMsec));
		statMap.put("awaitUnsafMsec", new Long(this.awaitUnsafMsec));
		statMap.put("lookupDemogMsec", new Long(this.lookupDemogMsec));
		statMap.put("runRulesMsec", new Long(this.runRulesMsec));
		statMap.put("xferSasMsec", new Long(this.xferSasMsec));
		statMap.put("checkAlertMsec", new Long(this.checkAlertMsec));
		statMap.put("lookupGmtMsec", new Long(this.lookupGmtMsec));
		statMap.put("xamsQueryInsertArgMsec", new Long(this.xamsQueryInsertArgMsec));
		statMap.put("xamsBatchInsertAlertsMsec", new Long(this.xamsBatchInsertAlertsMsec));
		statMap.put("xamsSendAlertMsec", new Long(this.xamsSendAlertMsec));
		statMap.put("xamsSendNoteMsec", new Long(this.xamsSendNoteMsec));
		statMap.put("procAlertMsec", new Long(this.procAlertMsec));
		statMap.put("buildBatchMsec", new Long(this.buildBatchMsec));
		statMap.put("awaitWriterMsec", new Long(this.awaitWriterMsec));
		statMap.put("readCount", new Long(this.readCount));
		statMap.put("procCount", new Long(this.procCount));
		statMap.put("tranAlertCount", new Long(this.tranAlertCount));
		statMap.put("totalAlertCount", new Long(this.totalAlertCount));
		statMap.put("totalAlertMsec", new Long(this.totalAlertMsec));
		statMap.put("newAlertCount", new Long(this.newAlertCount));
		statMap.put("newAlertMsec", new Long(this.newAlertMsec));
		statMap.put("updateAlertCount", new Long(this.updateAlertCount));
		statMap.put("updateAlertMsec", new Long(this.updateAlertMsec));
		statMap.put("firedAlertCount", new Long(this.firedAlertCount));
		statMap.put("xamsQueryInsertArgCount", new Long(this.xamsQueryInsertArgCount));
		statMap.put("xamsBatchInsertAlertsCount", new Long(this.xamsBatchInsertAlertsCount));
		statMap.put("xamsSendAlertCount", new Long(this.xamsSendAlertCount));
		statMap.put("xamsSendNoteCount", new Long(this.xamsSendNoteCount));
		statMap.put("lookupGmtCount", new Long(this.lookupGmtCount));
		statMap.put("writeTranCount", new Long(this.writeTranCount));
		statMap.put("writeTranMsec", new Long(this.writeTranMsec));
		statMap.put("writeEtlCount", new Long(this.writeEtlCount));
		statMap.put("writeEtlMsec", new Long(this.writeEtlMsec));
		statMap.put("safMessageCount", new Long(this.safMessageCount));
		statMap.put("safMessageMsec", new Long(this.safMessageMsec));
		statMap.put("unsafMessageCount", new Long(this.unsafMessageCount));
		statMap.put("unsafMessageMsec", new Long(this.unsafMessageMsec));
		statMap.put("alertTargetCount", new Long(this.alertTargetCount));
		statMap.put("tranTargetCount", new Long(this.tranTargetCount));
		return statMap;
	}

	/**
	 * @param shouldInstrument true instruments the processor, otherwise noop
	 * @param processorName
	 * @throws ServiceException
	 */
	public MessageStats(boolean shouldInstrument, String processorName) throws ServiceException {
		init(shouldInstrument, processorName);
	}

	/**
	 * Configure the monitor stat names used if activity monitor is active and
	 * initialize (once) the static timestamp field number table.
	 *
	 * @param shouldInstrument
	 * @param processorName
	 * @throws ServiceException if the monitor stat names cannot be set up
	 */
	private void init(boolean shouldInstrument, String processorName) throws ServiceException {
		// propHelper is static and reset by every instance. The static report methods use it.
		propHelper = ServiceFactory.getInstance().getPropertyHelper();

		// Set up this MessageStats core fields
		this.processorName = processorName;
		this.shouldInstrument = shouldInstrument;
		if (shouldInstrument) {
			log.info(processorName + ": Process has been instrumented for performance metrics");
		}
		// Defaults are 90000 ms for alerts, 10 ms for transactions and no clock adjustment.
		alertTargetMilliseconds = propHelper
				.getNumericProperty("ags_alert_target_milliseconds", 90000L);
		transactionTargetMilliseconds = propHelper.getNumericProperty("ags_transaction_target_milliseconds",
				10L);
		mainframeClockAdjustment = propHelper.getNumericProperty("ags_mainframe_clock_adjustment", 0L);
		// Static tables are shared by all instances
		synchronized(getClass()) {
			initTransactionOffsets();
			// Reflected fields of the Tran Stats, used to save the persisted ones
			if (tranStatsDeclaredFields==null) {
				// tranStatsDeclaredFields == null marks the first instance. The persisted field
				// numbers are resolved once against it and never reread.
				AGSTranStats tranStats = new AGSTranStats();
				tranStatsDeclaredFields = tranStats.getDeclaredFields();
				persistedTimestampFieldNumbers=tranStats.getFieldNumbers(
						propHelper.getProperty("ags_timestamps"));
			}

			// Validation is set per instance, but every instance reads the same property.
			if ("true".equalsIgnoreCase(propHelper.getProperty("ags_internal_validate_performance_stats"))) {
				log.warn(processorName + ": *** *** *** ACTIVITY MONITOR VALIDATOR IS ACTIVE BECAUSE "
						+ "ags_internal_validate_performance_stats" + " IS TRUE *** *** ***");
				validatePerformanceStats = true;
			}

			// Initialize the list of legal process and server stat names
			if (barNames==null) {
				try {
					// getFields includes the public constants inherited from Constants. The values
					// read are static, so the instance argument plays no part.
					java.lang.reflect.Field[] fieldlist = this.getClass().getFields();
					legalServerStatNames = new HashSet<String>();
					for (int i = 0; i < fieldlist.length; i++) {
						if (fieldlist[i].getName().startsWith("AGS_PERFORMANCE_SERVER_STAT_")) {
							legalServerStatNames.add((String) (fieldlist[i].get(this)));
						}
					}
				} catch (Throwable th) {
					String msg = "Exception attempting to load list of legal server stats: " + th + th.getMessage();
					log.error(processorName + ": " + msg);
					throw new ServiceException(msg);
				}
				log.info(processorName + ": Available monitor stats (config and gauge) for version of $Date: 2013/05/10 14:08:10 $ are: "+ legalServerStatNames);

				// The map keys include PROCESSOR_NAME, which is therefore also a legal name.
				legalProcessStatNames = convertToMap().keySet();
				log.info(processorName +": Available monitor stats (counters, rates, and bars) are: "+ legalProcessStatNames);

				// Process User-Selectable Sets of Stats defined in Properties files
				barNames = getMonitorStatNames(
						  AGS_MONITOR_BAR_NAMES
						, BAR_NAMES
						, legalProcessStatNames);
				counterNames = getMonitorStatNames(
						  AGS_MONITOR_COUNTER_NAMES
						, COUNTER_NAMES
						, legalProcessStatNames);
				gaugeNames = getMonitorStatNames(
						  AGS_MONITOR_GAUGE_NAMES
						, GAUGE_NAMES
						, legalServerStatNames);
				rateNames = getMonitorStatNames(
						  AGS_MONITOR_RATE_NAMES
						, RATE_NAMES
						, legalProcessStatNames);
				configNames = getMonitorStatNames(
						  AGS_MONITOR_CONFIG_NAMES
						, CONFIG_NAMES
						, legalServerStatNames);

				String uscAvailableStr = propHelper.getProperty("ags_internal_usc_available");
				// An empty ags_internal_usc_available counts as true, and an empty
				// ags_internal_use_test_service as false.
				boolean uscAvailable = StringUtil.isEmptyIgnoreSpace(uscAvailableStr) ?
						true : Boolean.valueOf(uscAvailableStr).booleanValue();
				String useTestServiceStr = propHelper.getProperty("ags_internal_use_test_service");
				boolean useTestService = StringUtil.isEmptyIgnoreSpace(useTestServiceStr) ?
						false : Boolean.valueOf(useTestServiceStr).booleanValue();
				// These config names are added after validation. getServerStats always supplies
				// entries under them.
				if (!uscAvailable) {
					List<String> configList = new ArrayList<String>();
					configList.addAll(Arrays.asList(configNames));
					configList.add("uscAvailable");
					configNames = configList.toArray(new String[0]);
				}
				if (useTestService) {
					List<String> configList = new ArrayList<String>();
					configList.addAll(Arrays.asList(configNames));
					configList.add("useTestService");
					configNames = configList.toArray(new String[0]);
				}
			}
		} // end synchronized init of static fields
	}

	/** Initialize the monitored timestamp field offsets */
	private void initTransactionOffsets() {
		// A zero SMH length doubles as not yet initialized.
		if (smhSegmentLength!=0) {
			// Skip if already initialized
			return;
		}
		MetadataService mds = ServiceFactory.getInstance().getMetadataService();
		SegmentDefinition smhSegDef = mds.getSegmentForAcronym("SMH");
		smhSegmentLength = smhSegDef.getLength();
		FieldDefinition fd = mds.getFieldForName("srp_timestamp_5");
		// Offsets count from the start of the whole message: the SMH length plus the field's start
		// position. Example: a 40-byte SMH and a field start of 16 give offset 56.
		srpTimestamp5Offset = smhSegmentLength + fd.getStartPosition().intValue();
		fd = mds.getFieldForName("srp_timestamp_6");
		srpTimestamp6Offset = smhSegmentLength + fd.getStartPosition().intValue();
		fd = mds.getFieldForName("srp_timestamp_7");
		srpTimestamp7Offset = smhSegmentLength + fd.getStartPosition().intValue();
	}

	public void setShouldInstrument(boolean shouldInstrument) {
		this.shouldInstrument = shouldInstrument;
	}

	/**
	 * Cache the time reading started.
	 */
	void setPrepReadDone() {
		if (!shouldInstrument) { return; }
		cachePrepReadDone = System.currentTimeMillis();
	}

	/**
	 * Cache the read timings of a message that is not safed.
	 *
	 * @param messagePutDateTime time the message was put on the queue
	 */
	void setReadMessageDone(GregorianCalendar messagePutDateTime) {
		if (!shouldInstrument) { return; }
		readCount++;
		long now = System.currentTimeMillis();
		// The queue put time is shifted by the configured mainframe clock adjustment so it
		// compares with local stamps.
		cacheEnqueueMessageDone = messagePutDateTime.getTimeInMillis() + mainframeClockAdjustment;
		cacheReadMessageDone = now;
		// No unsafing for this message:
		cachePrepUnsafDone = now;
		// Equal prep and done stamps make awaitInsafMsec and awaitUnsafMsec add nothing for this
		// message.
		cacheUnsafMessageDone = now;
	}

	/**
	 * Store the read timings in the SRP_TIMESTAMP fields of a message about to be safed.
	 *
	 * @param message message body from incoming message
	 * @param messagePutDateTime time the message was put on the queue
	 */
	void setReadMessageDoneBeforeSafing(byte[] message, GregorianCalendar messagePutDateTime) {
		if (!shouldInstrument) { return; }
		readCount++;

		long now = System.currentTimeMillis();
		long queueEntryTime = messagePutDateTime.getTimeInMillis() + mainframeClockAdjustment;
		cacheReadMessageDone = now;

		// The stamps are written into the message bytes themselves, so they survive SAF storage
		// and can be read back by setUnsafMessageDone. The caller's array is changed in place.
		byte[] bytes = new byte[8];
		if (message.length > smhSegmentLength + srpTimestamp7Offset + 8) {
			try {
				System.arraycopy(message, smhSegmentLength, bytes, 0, 8);
				String srpSegIdVersion = new String(bytes, TransactionData.getEncoding(message));
				if (!srpSegIdVersion.equals(srpSegIdVersion)) {
					throw new Exception("SRP_SEG_ID_VERSION not in message at offset " + smhSegmentLength
							+ " Message:\n" + StringUtils.toHex(message, 0, smhSegmentLength + 32));
				}

				// Mainframe-style entry time for TCS->AGS queue
				bytes = BinaryUtil.toByteArray(getMainframeTimeInMicroSeconds(queueEntryTime));
				// Each stamp is an 8-byte value in mainframe microseconds, the form
				// setUnsafMessageDone decodes.
				System.arraycopy(bytes, 0, message, srpTimestamp5Offset, 8);

				// This uses cachePrepReadDone, so setPrepReadDone must have run for this read.
				bytes = BinaryUtil.toByteArray(getMainframeTimeInMicroSeconds(cachePrepReadDone));
				System.arraycopy(bytes, 0, message, srpTimestamp6Offset, 8);
				bytes = BinaryUtil.toByteArray(getMainframeTimeInMicroSeconds(cacheReadMessageDone));
				System.arraycopy(bytes, 0, message, srpTimestamp7Offset, 8);
			} catch (Throwable t) {
				// Don't complain EVERY time a message isn't performance correct
				if (++safErrorMessageCount <= SAF_ERROR_MESSAGE_LIMIT) {
					// safErrorMessageCount is static, so the limit of 50 applies across all
					// processors for the life of the process. A failure here is logged only;
					// nothing is thrown to the caller.
					log.error("Error attempting to preserve performance metrics over SAF: bytes="
							+ StringUtils.toHex(bytes) + t + "\n" + StringUtils.getPartialStackTrace(t));
				}
			}
		}
	}

	/**
	 * Cache the time SAF message processing started.
	 */
	void setPrepSafDone() {
		if (!shouldInstrument) { return; }
		tempPrepSafDone = System.currentTimeMillis();
	}

	/**
	 * Account for a batch of safed messages.
	 *
	 * @param batchSize
	 */
	void setSafMessageDone(int batchSize) {
		if (!shouldInstrument) { return; }
		safMessageCount+=batchSize;
		long now = System.currentTimeMillis();
		// Without a preceding setPrepSafDone no time is added. The start is cleared after use, so
		// the next batch needs a new one.
		if (tempPrepSafDone>0) {
			elapsed = now - tempPrepSafDone;
			if (elapsed>0){ safMessageMsec+=elapsed; }
		}
		tempPrepSafDone=0;
		// Safed messages produce no transaction stats here, so the read timings cached for them
		// are dropped.
		clearLocalTransactionTimestampCache();
	}

	/**
	 * Restore the read timings from the SRP_TIMESTAMP fields of an unsafed message.
	 *
	 * @param messagePutDateTime
	 * @param message
	 */
	void setUnsafMessageDone(GregorianCalendar messagePutDateTime, byte[] message) {
		if (!shouldInstrument) { return; }
		unsafMessageCount++;

		long now = System.currentTimeMillis();
		// This must run before the restore below. cachePrepReadDone still holds the time this
		// thread began reading the unsafed message, and that time becomes the start of unsafing.
		cachePrepUnsafDone = cachePrepReadDone;
		// The restore needs the whole SRP_TIMESTAMP_7 field inside the message. A shorter message
		// keeps the timings cached on this read.
		if (message.length > srpTimestamp7Offset + 8) {
			// SRP times are in MainFrame Time
			cacheEnqueueMessageDone = getJavaTimeInMilliseconds(BinaryUtil.toLong(message, srpTimestamp5Offset));
			cachePrepReadDone = getJavaTimeInMilliseconds(BinaryUtil.toLong(message, srpTimestamp6Offset));
			cacheReadMessageDone = getJavaTimeInMilliseconds(BinaryUtil.toLong(message, srpTimestamp7Offset));
		}
		cacheUnsafMessageDone = now;
		if (cachePrepUnsafDone < cacheReadMessageDone) {
			// Unsafing cannot start before the message was read
			cachePrepUnsafDone = cacheReadMessageDone;
		}
		// Example: restored read 1000, unsafing start 900 (raised to 1000) and now 1200 add 200
		// ms.
		if ((elapsed = cacheUnsafMessageDone - cachePrepUnsafDone) > 0) {
			unsafMessageMsec += elapsed;
		}
	}

	/**
	 * Create the transaction's stats from the cached timings and the
	 * timestamps in the transaction.
	 */
	void setSasToJavaDone(TransactionProcData tpd) {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		Map<String,Object> transaction = tpd.transaction;
		AGSTranStats tranStats = new AGSTranStats();
		// This must come before clearLocalTransactionTimestampCache, because it compares against
		// cacheReadMessageDone.
		tranStats.oseProcessDone = getOseProcessDoneFromTransaction(transaction);
		tranStats.enqMessageDone = cacheEnqueueMessageDone;
		tranStats.prepReadDone = cachePrepReadDone;
		tranStats.readMessageDone = cacheReadMessageDone;
		tranStats.prepUnsafDone = cachePrepUnsafDone;
		tranStats.unsafMessageDone = cacheUnsafMessageDone;
		tranStats.parseMessageDone = getDateFromTransaction(transaction, "cmx_age_read_done_timestamp");
		tranStats.lookupDemogDone = getDateFromTransaction(transaction, "cmx_age_prep_done_timestamp");
		tranStats.runRulesDone = getDateFromTransaction(transaction, "cmx_age_rules_done_timestamp");
		tranStats.sasToJavaDone = now;
		// The later marks (check alert, GMT, proc alert, batch, writer) look up this entry and
		// assume it exists.
		transaction.put("transactionStats",tranStats);
		// Zeroed so the next message cannot inherit this message's read timings.
		clearLocalTransactionTimestampCache();
	}

	/**
	 * Mark the end of alert checking.
	 *
	 * @param transaction
	 */
	public void setCheckAlertDone(Map<String,Object> transaction) {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
		tranStats.checkAlertDone = now;
		// tempAlertCount is one value per MessageStats. Alert writes after this point raise it,
		// and setProcAlertDone copies it into this transaction's stats.
		tempAlertCount = 0; // set at alert completion
	}

	/**
	 * Mark the start of fetching the Alert Id and GMT status.
	 */
	void setPrepGmtDone(Map<String,Object> transaction) {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
		tranStats.prepGmtDone = now;
	}

	/**
	 * Mark the end of fetching the Alert Id and GMT status.
	 */
	void setLookupGmtDone(Map<String,Object> transaction) {
		if (!shouldInstrument) { return; }
		lookupGmtCount++;
		long now = System.currentTimeMillis();
		AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
		tranStats.lookupGmtDone = now;
	}

	/**
	 * Cache tempAlertPrepDone for later update in end of alert processing.
	 */
	public void setAlertPrepDone() {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		tempAlertPrepDone = now;
	}

	/**
	 * Mark the end of an alert write.
	 *
	 * @param createdNewAlert true for newAlerts, updatedAlerts are false
	 */
	public void setWriteAlertDone(boolean createdNewAlert) {
		if (!shouldInstrument) { return; }
		tempAlertCount++;
		totalAlertCount++;
		if (createdNewAlert) { newAlertCount++; } else { updateAlertCount++; }
		// Only the first write after setAlertPrepDone is timed. The start is then cleared, so
		// further writes are counted but add no time.
		if (tempAlertPrepDone > 0) {
			long now = System.currentTimeMillis();
			long deltaMsecs = now - tempAlertPrepDone;
			totalAlertMsec+=deltaMsecs;
			if (createdNewAlert) { newAlertMsec+=deltaMsecs; } else { updateAlertMsec+=deltaMsecs; }
			tempAlertPrepDone=0;
		}
	}

	/**
	 * Mark the start of a XAMS query insert.
	 */
	public void setXamsQueryInsertArgPrepDone() {
		if (!shouldInstrument) { return; }
		tempXamsQueryInsertArgPrepDone = System.currentTimeMillis();
	}

	/**
	 * Mark the end of a XAMS query insert. The time is included in totalAlertMsec.
	 */
	public void setXamsQueryInsertDone() {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		// Requires setXamsQueryInsertArgPrepDone first.
		totalAlertMsec+=(now-tempXamsQueryInsertArgPrepDone);
		xamsQueryInsertArgMsec+=(now-tempXamsQueryInsertArgPrepDone);
		xamsQueryInsertArgCount++;
	}

	/**
	 * Mark the start of a XAMS batch insert of alerts.
	 */
	public void setXamsBatchInsertAlertsPrepDone() {
		if (!shouldInstrument) { return; }
		tempXamsBatchInsertAlertsPrepDone = System.currentTimeMillis();
	}

	/**
	 * Mark the end of a XAMS batch insert of alerts. The time is included in totalAlertMsec.
	 */
	public void setXamsBatchInsertAlertsDone() {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		// Requires setXamsBatchInsertAlertsPrepDone first.
		totalAlertMsec+=(now-tempXamsBatchInsertAlertsPrepDone);
		xamsBatchInsertAlertsMsec+=(now-tempXamsBatchInsertAlertsPrepDone);
		xamsBatchInsertAlertsCount++;
	}

	/**
	 * Mark the start of sending a XAMS alert.
	 */
	public void setXamsSendAlertPrepDone() {
		if (!shouldInstrument) { return; }
		tempXamsSendAlertPrepDone = System.currentTimeMillis();
	}

	/**
	 * Mark the end of sending a XAMS alert. The time is included in totalAlertMsec
	 * and the alert is counted.
	 */
	public void setXamsSendAlertDone() {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		totalAlertMsec+=(now-tempXamsSendAlertPrepDone);
		xamsSendAlertMsec+=(now-tempXamsSendAlertPrepDone);
		xamsSendAlertCount++;
		// XAMS alerts also count as alerts of the transaction, so they feed firedAlertCount and
		// alertTargetCount.
		totalAlertCount++;
		tempAlertCount++;
	}

	/**
	 * Mark the start of sending a XAMS note.
	 */
	public void setXamsSendNotePrepDone() {
		if (!shouldInstrument) { return; }
		tempXamsSendNotePrepDone = System.currentTimeMillis();
	}

	/**
	 * Mark the end of sending a XAMS note. The time is included in totalAlertMsec.
	 */
	public void setXamsSendNoteDone() {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		// Requires setXamsSendNotePrepDone first.
		totalAlertMsec+=(now-tempXamsSendNotePrepDone);
		xamsSendNoteMsec+=(now-tempXamsSendNotePrepDone);
		xamsSendNoteCount++;
	}

	/**
	 * Mark the end of alert processing.
	 */
	public void setProcAlertDone(Map<String,Object> transaction) {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
		tranStats.procAlertDone = now;
		tranStats.alertCount = tempAlertCount;
	}

	/**
	 * Mark the end of building the batch for each transaction in it.
	 *
	 * @param batch
	 */
	void setBuildBatchDone(List<TransactionProcData> batch) {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		Iterator<TransactionProcData> it = batch.iterator();
		while (it.hasNext()) {
			TransactionProcData tpd = it.next();
			Map<String,Object> transaction = tpd.transaction;
			AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
			// All transactions of the batch share one stamp.
			tranStats.buildBatchDone = now;
		}
	}

	/**
	 * Mark the end of waiting for a writer for each transaction in the batch,
	 * then complete the transactions' stats.
	 *
	 * @param batch list of TransactionProcData
	 */
	void setAwaitWriterDone(List<TransactionProcData> batch) {
		if (!shouldInstrument) { return; }
		long now = System.currentTimeMillis();
		Iterator<TransactionProcData> it = batch.iterator();
		while (it.hasNext()) {
			TransactionProcData tpd = it.next();
			Map<String,Object> transaction = tpd.transaction;
			AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
			tranStats.awaitWriterDone = now;
		}
		// Called once per batch, after the writer checkout stamp is set, which is the last stamp
		// the summary uses.
		doEndOfTransactionProcessing(batch); // and persist
	}

	/**
	 * Summarize the individual transaction times and store the persisted timestamps.
	 *
	 * @param batch
	 */
	private void doEndOfTransactionProcessing(List<TransactionProcData> batch) {
		if (!shouldInstrument) { return; }
		Iterator<TransactionProcData> it = batch.iterator();
		while (it.hasNext()) {
			TransactionProcData tpd = it.next();
			doEndOfTransactionProcessing(tpd.transaction);
		}
	}

	private void doEndOfTransactionProcessing(Map<String, Object> transaction) {
		if (!shouldInstrument) {
			return;
		}

		// Every transaction is counted, whether or not its stamps are usable. Each interval below
		// is added only when its start stamp is set (>0) and the span is positive, so missing
		// stamps and clock skew add nothing instead of subtracting.
		procCount++;
		// This entry is set by setSasToJavaDone, and the reads below assume it exists.
		AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
		if (validatePerformanceStats) {
			// Complain if the transactionStats are inconsistent
			tranStats.validateAndComplain();
		}
		// Summarize all stats values
		if (tranStats.oseProcessDone > 0
				&& (elapsed = tranStats.enqMessageDone - tranStats.oseProcessDone) > 0) {
			delayMessageMsec += elapsed;
		}
		// Read-side split. If reading started after the enqueue, enqueue..prepRead is time waiting
		// for AGS and prepRead..read is dequeue time: enqueue 100, prepRead 150 and read 170 give
		// 50 and 20. If reading started first, the message arrived while the reader was already
		// waiting, and all of enqueue..read counts as dequeue time.
		if (tranStats.enqMessageDone > 0) {
			if ((elapsed = tranStats.prepReadDone - tranStats.enqMessageDone) > 0) {
				awaitAgsMsec += elapsed;
				if (tranStats.prepReadDone > 0
						&& (elapsed = tranStats.readMessageDone - tranStats.prepReadDone) > 0) {
					awaitDequeueMsec += elapsed;
				}
			} else if ((elapsed = tranStats.readMessageDone - tranStats.enqMessageDone) > 0) {
				awaitDequeueMsec += elapsed;
			}
		}
		if (tranStats.readMessageDone > 0
				&& (elapsed = tranStats.prepUnsafDone - tranStats.readMessageDone) > 0) {
			awaitInsafMsec += elapsed;
		}
		if (tranStats.prepUnsafDone > 0
				&& (elapsed = tranStats.unsafMessageDone - tranStats.prepUnsafDone) > 0) {
			awaitUnsafMsec += elapsed;
		}
		// Time inside SAS (demographic lookup plus rules) is collected here so it can be taken out
		// of the unsafing-to-Java span below.
		long inSasMsec = 0;
		if (tranStats.parseMessageDone > 0
				&& (elapsed = tranStats.lookupDemogDone - tranStats.parseMessageDone) > 0) {
			inSasMsec = elapsed;
			lookupDemogMsec += inSasMsec;
		}
		if (tranStats.lookupDemogDone > 0
				&& (elapsed = tranStats.runRulesDone - tranStats.lookupDemogDone) > 0) {
			inSasMsec += elapsed;
			runRulesMsec += elapsed;
		}
		// xferSasMsec is what remains of unsafMessageDone..sasToJavaDone after the SAS time.
		// Example: unsaf 1000, sasToJava 1300, lookup 50 and rules 100 give 150.
		if (tranStats.unsafMessageDone > 0
				&& (elapsed = tranStats.sasToJavaDone - tranStats.unsafMessageDone - inSasMsec) > 0) {
			xferSasMsec += elapsed;
		}
		if (tranStats.sasToJavaDone > 0
				&& (elapsed = tranStats.checkAlertDone - tranStats.sasToJavaDone) > 0) {
			checkAlertMsec += elapsed;
		}
		if (tranStats.checkAlertDone > 0
				&& (elapsed = tranStats.procAlertDone - tranStats.checkAlertDone) > 0) {
			procAlertMsec += elapsed;
		}
		// The Alert Id / GMT lookup lies inside the checkAlertDone..procAlertDone window, so its
		// time moves from procAlertMsec to lookupGmtMsec. The subtraction is made even when that
		// window added nothing.
		if (tranStats.prepGmtDone > 0
				&& (elapsed = tranStats.lookupGmtDone - tranStats.prepGmtDone) > 0) {
			lookupGmtMsec += elapsed;
			procAlertMsec -= elapsed;
		}
		if (tranStats.procAlertDone > 0
				&& (elapsed = tranStats.buildBatchDone - tranStats.procAlertDone) > 0) {
			buildBatchMsec += elapsed;
		}
		if (tranStats.buildBatchDone > 0
				&& (elapsed = tranStats.awaitWriterDone - tranStats.buildBatchDone) > 0) {
			awaitWriterMsec += elapsed;
		}
		// Transaction target: read to writer checkout within transactionTargetMilliseconds.
		if (tranStats.awaitWriterDone > 0
				&& tranStats.readMessageDone > 0
				&& tranStats.awaitWriterDone - tranStats.readMessageDone <= transactionTargetMilliseconds) {
			tranTargetCount++;
		}
		// alertCount only set > 0 when there is at least 1 alert
		if (tranStats.alertCount > 0) {
			firedAlertCount++;
			tranAlertCount += tranStats.alertCount;
			// The alert target counts alerts, not transactions. All alertCount alerts count
			// when read..procAlertDone is within alertTargetMilliseconds.
			if (tranStats.procAlertDone > 0
					&& tranStats.readMessageDone > 0
					&& tranStats.procAlertDone - tranStats.readMessageDone <= alertTargetMilliseconds) {
				alertTargetCount += tranStats.alertCount;
			}
		}
		// Save the requested timestamps in the transaction
		for (int i=0; i<persistedTimestampFieldNumbers.length; i++) {
			// Position i of persistedTimestampFieldNumbers becomes key cmx_timestamp_(i+1). An
			// unrecognized name (-1) stores null.
			transaction.put("cmx_timestamp_" + (i+1), tranStats.getPersistedTimestamp(i));
		}
	}

	/**
	 * Mark the start of a writer operation on the first transaction of the batch.
	 */
	void setWriterPrepDone(List<TransactionProcData> batch, Operation operation) {
		if (!shouldInstrument) { return; }
		try {
			if (batch!=null && batch.size()>0) {
				long now = System.currentTimeMillis();
				@SuppressWarnings("unchecked")
				Map<String, Object> transaction = batch.get(0).transaction;
				AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
				switch (operation) {
				case SOR_OPERATION: // SOR
					tranStats.insertPrepDone = now;
					break;
				case ETL_OPERATION: // ETL
					tranStats.startEtlDone = now;
					break;
				default:
					break;
				}
			}
		} catch (Throwable t) {
			// Don't complain EVERY time a message isn't performance correct
			if (++writerErrorMessageCount <= WRITER_ERROR_MESSAGE_LIMIT) {
				log.error("Error monitoring " + operation
						+ " transaction prep completion: " + t
						+ "\n" + StringUtils.toString(batch, "\n")
						+ StringUtils.getPartialStackTrace(t));
			}
		}
	}

	/**
	 * Mark the end of a writer operation and account for the batch.
	 */
	void setWriterWriteDone(List<TransactionProcData> batch, Operation operation) {
		if (!shouldInstrument) { return; }
		int batchSize;
		try {
			if (batch!=null && (batchSize=batch.size())>0) {
				// Writer accounting is done under this object's lock.
				synchronized(this) {
					switch (operation) {
					case SOR_OPERATION: // SOR
						writeTranCount+=batchSize;
						break;
					case ETL_OPERATION: // ETL
						writeEtlCount+=batchSize;
						break;
					default:
						break;
					}
				}
				long now = System.currentTimeMillis();
				@SuppressWarnings("unchecked")
				Map<String, Object> transaction = batch.get(0).transaction;
				AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
				synchronized(this) {
					switch (operation) {
					case SOR_OPERATION: // SOR
						// A batch whose prep stamp is missing adds 0 ms but is still counted.
						writeTranMsec+=(tranStats.insertPrepDone>0 ?  now - tranStats.insertPrepDone : 0);
						break;
					case ETL_OPERATION: // ETL
						writeEtlMsec+=(tranStats.startEtlDone>0 ?  now - tranStats.startEtlDone : 0);
						break;
					default:
						break;
					}
				}
			}
		} catch (Throwable t) {
			// Don't complain EVERY time a message isn't performance correct
			if (++writerErrorMessageCount <= WRITER_ERROR_MESSAGE_LIMIT) {
				log.error("Error monitoring " + operation
						+ " transaction write completion: " + t
						+ "\n" + StringUtils.toString(batch, "\n")
						+ StringUtils.getPartialStackTrace(t));
			}
		}
	}

	void setInsertPrepDone(List<TransactionProcData> batch) {
		if (!shouldInstrument) { return; }
		setWriterPrepDone(batch, Operation.SOR_OPERATION);
	}

	void setWriteTranDone(List<TransactionProcData> batch) {
		if (!shouldInstrument) { return; }
		setWriterWriteDone(batch, Operation.SOR_OPERATION);
	}

	void setStartEtlDone(List<TransactionProcData> batch) {
		if (!shouldInstrument) { return; }
		setWriterPrepDone(batch, Operation.ETL_OPERATION);
	}

	void setWriteEtlDone(List<TransactionProcData> batch) {
		if (!shouldInstrument) { return; }
		setWriterWriteDone(batch, Operation.ETL_OPERATION);
	}

	long getMessageProcessedCount() { return procCount; }
	long getNewAlertCount() { return newAlertCount; }
	long getUpdateAlertCount() { return updateAlertCount; }
	public long getAlertTargetMilliseconds() { return alertTargetMilliseconds; }
	public long getTransactionTargetMilliseconds() { return transactionTargetMilliseconds; }

	/** Header of the performance report: totals, average time and throughput */
	public static StringBuilder getPrintablePerformanceReportHeaderStats(
		  long totalTime
		, long readCount
		, long procCount
		, List<MessageProcessor> processors) {
		StringBuilder printableStats = new StringBuilder();
		// Example: 60000 ms total and 12000 processed give a 5 ms average and 200 per second. A
		// procCount or totalTime of 0 gives a non-finite double, not an exception.
		double avgProcessingTime =  totalTime / (double)procCount;
		double tps = (procCount*1000) / (double)totalTime;
		// Needs at least one processor; the batch size is taken from the first.
		int batchSize = processors.get(0).getBatchSize();
		printableStats
			.append("	Time taken by ")
			.append(processors.size())
			.append(" processors with")
			.append(" batch size ")
			.append(batchSize)
			.append(" to process")
			.append(" "+ WHOLE_NUM.format(procCount))
			.append(" messages (")
			.append(WHOLE_NUM.format(readCount))
			.append(" read):  ")
			.append(WHOLE_NUM.format(totalTime))
			.append(" millisec")
			.append(NEWLINE);
		printableStats
			.append("	Average time to process message:  ")
			.append(WHOLE_NUM.format(avgProcessingTime))
			.append(" millisec")
			.append(NEWLINE);
		printableStats
			.append("	Transactions processed per sec: " + WHOLE_NUM.format(tps) + NEWLINE);
		return printableStats;
	}

	/**
	 * Groups by thousands and keeps up to three decimals: 1234.5 prints as 1,234.5.
	 */
	private static final DecimalFormat WHOLE_NUM = new DecimalFormat("###,###,###,###.###");
	/**
	 * Local time zone, millisecond precision.
	 */
	private static final DateFormat DATE_TIME = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	/**
	 * Format the bar, rate, counter and (if serverStats is given) gauge and config stats.
	 *
	 * @param processorName key of the previous stats for incremental reporting
	 * @param totalStats
	 * @param serverStats may be null
	 * @param incrementalStats report only the change since the last report
	 * @return the printable stats
	 */
	public static StringBuilder getPrintableStats(
			String processorName
			, Map<String,Object>totalStats
			, Map<String,Object>serverStats
			, boolean incrementalStats) {

		Map<String,Object> lastProcessedStats = lastStats.get(processorName);
		Map<String,Long> adjustedStats = new HashMap();

		if (incrementalStats) {
			if (lastProcessedStats==null) {
				lastProcessedStats = new HashMap();
				lastStats.put(processorName,lastProcessedStats);

			}
		}

		// procCount is adjusted first, so the bar averages and the rates share one difference.
		long procCount = getAdjustedStat("procCount", totalStats, adjustedStats, lastProcessedStats, incrementalStats);

		StringBuilder printableStats = new StringBuilder();

		printableStats
			.append(INDENT + "Response:" + NEWLINE);
		for (int i=0;i<barNames.length;i++) {
			String key = barNames[i];
			Long num = getAdjustedStat(key, totalStats, adjustedStats, lastProcessedStats, incrementalStats);
			printableStats
				.append(INDENT + INDENT + key + "=");
			// A missing stat prints null. With no processed transactions a dot is printed instead
			// of dividing by zero.
			if (num==null) {
				printableStats
				.append("null");
			} else if (procCount==0) {
				printableStats
				.append(".");
			} else {
				// Bars are per-transaction averages: 3000 ms of rules over 600 transactions prints
				// 5.
				printableStats
					.append(
						WHOLE_NUM.format(
								  num /(double)procCount));
			}
			printableStats.append(NEWLINE);
		}

		printableStats
			.append(INDENT + "Avgs/Pcts:" + NEWLINE);
		for (int i=0;i<rateNames.length;i++) {
			// Rate names are read as numerator/denominator pairs, and the index advances twice per
			// pass. The list must therefore hold an even number of names, or the last pair reads
			// past the end.
			String numKey = rateNames[i++];
			String denKey = rateNames[i];
			Long numerator = getAdjustedStat(numKey, totalStats, adjustedStats, lastProcessedStats, incrementalStats);
			Long denominator = getAdjustedStat(denKey, totalStats, adjustedStats, lastProcessedStats, incrementalStats);

			// A null or zero denominator, or a null numerator, yields 0 instead of a division.
			double avg = denominator!=null && denominator.longValue()!=0 && numerator!=null ? numerator.doubleValue()/denominator.doubleValue() : 0;
			printableStats
				.append(INDENT + INDENT + numKey + "=");
			// Names ending in msec print as an average per denominator unit. Every other ratio
			// prints as a percentage, so 30 fired of 120 processed prints 25%.
			if (numKey.toLowerCase().endsWith("msec")) {
				printableStats
				.append(WHOLE_NUM.format(avg));
			} else {
				printableStats
				.append(WHOLE_NUM.format(100*avg) + "%");
			}
			printableStats.append(NEWLINE);
		}

		printableStats
			.append(INDENT + "Counts: ");
		printableStats.append(NEWLINE);
		for (int i=0;i<counterNames.length;i++) {
			String counterName = counterNames[i];
			printableStats
				.append(INDENT + INDENT + counterName + "=");
			Long counter = getAdjustedStat(counterName, totalStats, adjustedStats, lastProcessedStats, incrementalStats);
			printableStats
				.append(counter);
			printableStats.append(NEWLINE);
		}
		if (serverStats!=null) {
			printableStats
				.append(INDENT + "Gauges:");
			printableStats.append(NEWLINE);
			for (int i=0;i<gaugeNames.length;i++) {
				printableStats
					.append(INDENT + INDENT + gaugeNames[i] + "=");
				printableStats.append(serverStats.get(gaugeNames[i]));
				printableStats.append(NEWLINE);
			}
			printableStats
				.append(INDENT + "Config: ");
			printableStats.append(NEWLINE);
			for (int i=0;i<configNames.length;i++) {
				printableStats
					.append(INDENT + INDENT + configNames[i] + "=");
				printableStats.append(serverStats.get(configNames[i]));
				printableStats.append(NEWLINE);
			}
		}
		return printableStats;
	}

	private static Long getAdjustedStat(
			String key
			, Map<String, Object> totalStats
			, Map<String, Long> adjustedStats
			, Map<String, Object> lastProcessedStats
			, boolean incrementalStats) {
		Long num = (Long)totalStats.get(key);
		if (incrementalStats && num!=null) {
			// A stat is adjusted only once per report
			Long adjustedNum = adjustedStats.get(key);
			// A key can be requested more than once in one report. procCount is used for the bars
			// and again as a rate denominator, and tranAlertCount and writeTranCount each appear
			// in two rate pairs. The second request must reuse the first difference, because by
			// then lastProcessedStats already holds the current total and a fresh subtraction
			// would give 0.
			if (adjustedNum!=null) {
				num = adjustedNum;
			} else {
				Long lastNum = (Long)lastProcessedStats.get(key);
				if (lastNum==null) {
					lastNum = 0L;
				}
				// Example: a total of 500 against a last report of 350 shows 150 and stores 500 as
				// the base for the next report. A key seen for the first time is measured from 0.
				num = num - lastNum;
				adjustedStats.put(key, num);
				// Remember the total for the next incremental report
				lastProcessedStats.put(key, num + lastNum);
			}
		}
		return num;
	}

	/** Includes the Safer's stats */
	public static Map<String,Object> combineStatsForAllProcesses(List<MessageProcessor> processors, Safer safer) {
		Map<String,Object> totalStats = new HashMap<String,Object>();

		for (int i=0;i<processors.size();i++) {
			MessageProcessor processor = processors.get(i);
			if (processor!=null) {
				MessageStats msgStats = processor.getStats();
				processStats(msgStats, totalStats);
			}
		}
		// Get the Safer stats as well
		MessageStats msgStats = safer.getStats();
		processStats(msgStats, totalStats);

		return totalStats;
	}

	private static void processStats(MessageStats msgStats, Map<String, Object> totalStats) {
		Map<String,Object> statsMap = msgStats.convertToMap();
		Iterator<String> it = statsMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// The only non-Long entry; all others are summed.
			if (key.equals("PROCESSOR_NAME")) {
				continue;
			}
			if (totalStats.get(key)==null) {
				totalStats.put(key, new Long(0));
			}
			long sum = (Long)totalStats.get(key) + (Long)statsMap.get(key);
			totalStats.put(key, new Long(sum));
		}

	}

	public static StringBuilder getPrintableStatsForEachProcess(List<MessageProcessor> processors, boolean incremental) {
		StringBuilder printableStats = new StringBuilder();
		String processorName;
		for (int i=0;i<processors.size();i++) {
			MessageProcessor processor = processors.get(i);
			if (processor!=null) {
				// The upper-cased name keys the incremental bases in lastStats, the same map that
				// holds the SERVER total.
				processorName = processor._processorName.toUpperCase();
				printableStats
					.append(processor._processorName.toUpperCase() + ":" + NEWLINE);
				printableStats
					.append(getPrintableStats(processorName, processor.getStats().convertToMap(), null, incremental));
			}
		}
		return printableStats;
	}

	/**
	 * @param transaction
	 * @return transaction.srp_timestamp_4 adjusted for clock skew in JavaTimeMillis or 0 if not valid.
	 */
	private long getOseProcessDoneFromTransaction(Map<String, Object> transaction) {
		Date oseProcessDateTime = (Date) transaction.get("srp_timestamp_4");
		if (oseProcessDateTime==null) { return 0; }
		long oseProcessDone = oseProcessDateTime.getTime() + mainframeClockAdjustment;
		// EARLIEST_LEGAL_OSE_TIMESTAMP is fixed at class load to one day earlier.
		if (oseProcessDone < EARLIEST_LEGAL_OSE_TIMESTAMP) { return 0; }
		// A stamp later than the local read time is taken as skewed and ignored.
		if (oseProcessDone > cacheReadMessageDone) { return 0; }
		return oseProcessDone;
	}

	/**
	 * Retrieve requested date/time from the transaction.
	 *
	 * @param transaction
	 * @param fieldName
	 * @return transaction.[fieldName] in JavaTimeMillis or 0 if not present.
	 */
	private long getDateFromTransaction(Map<String, Object> transaction,
			String fieldName) {
		Date datetime = (Date) transaction.get(fieldName);
		if (datetime==null) { return 0; }
		return datetime.getTime();
	}

	/**
	 * Collect the current server stats. If not everything is available yet,
	 * the map holds what was collected and a "complete" entry.
	 */
	public static Map<String,Object> getServerStats() {
		// Stats collected so far
		Map<String,Object> completeServerStats = new HashMap<String,Object>();
		// Stats being collected
		Map<String,Object> serverStats = new HashMap<String,Object>();
		try {
			// The complete entry is removed only when every group was collected, so its presence
			// marks a partial map.
			completeServerStats.put("complete", Boolean.TRUE);
			serverStats.put("tod", new Date());
			// propHelper is set by the first MessageStats constructor. Before that this call fails
			// and only the complete entry is returned.
			serverStats.put("uscAvailable", propHelper.getProperty("ags_internal_usc_available"));
			serverStats.put("useTestService", propHelper.getProperty("ags_internal_use_test_service"));
			Safer safer = Safer.getInstance();
			serverStats.put("safQueueDepth", new Integer(safer.getSafCount()));
			// Each putAll publishes the groups gathered so far. An exception in a later group
			// loses only that group and the ones after it.
			completeServerStats.putAll(serverStats);
			ErrorHandler errorHandler = ErrorHandler.getInstance();
			serverStats.put("totalErrorCount", new Long(errorHandler.getTotalErrorCount()));
			int queueDepth;
			try {
				queueDepth = safer.getInFlightMessageCount();
			} catch (MQException mqx) {
				// -1 marks a queue depth that could not be read.
				queueDepth = -1;
			}
			serverStats.put("readQueueDepth", new Integer(queueDepth));
			completeServerStats.putAll(serverStats);

			Server server = Server.getInstance();
			serverStats.put("quiescing", server.isQuiescing());
			serverStats.put("stopping", server.isShutdownInProgress());
			serverStats.put("elapsedMsec", new Long(System.currentTimeMillis()-server.getStartTime()));
			serverStats.put("birthDateTime", Controller.BIRTH_DATE_TIME);
			completeServerStats.putAll(serverStats);

			ThreadPoolExecutor processorPool = ThreadPool.getInstance().getMessageProcessorPool();
			serverStats.put("agsThreadCount", new Integer(processorPool.getPoolSize()));
			ThreadPoolExecutor writerPool = ThreadPool.getInstance().getMessageWriterPool();
			serverStats.put("writeThreadCount", new Integer(writerPool.getPoolSize()));
			ThreadPoolExecutor safPool = ThreadPool.getInstance().getSafProcessorPool();
			serverStats.put("agsSafThreadCount", new Integer(safPool.getPoolSize()));
			completeServerStats.putAll(serverStats);


			// Fails if the processors are not all up yet
			int processorCount = server.getUscProcessors().size();
			// An empty list throws here and ends collection with the map as last published.
			UscMessageProcessor processor = server.getUscProcessors().get(0);
			serverStats.put("batchSize", new Integer(processor.getBatchSize()));
			MessageStats processorStats = processor.getStats();
			serverStats.put("alertTargetMilliseconds",
					new Long(processorStats.getAlertTargetMilliseconds()));
			serverStats.put("transactionTargetMilliseconds",
					new Long(processorStats.getTransactionTargetMilliseconds()));
			serverStats.put("agsActiveThreadCount", new Long(server.getActiveUscProcessors()));
			serverStats.put("agsActiveSafThreadCount", new Long(server.getActiveSafProcessors()));
			// The size is read again after the entries are used; a change means the list was still
			// being filled.
			if (processorCount!=server.getUscProcessors().size()) {
				throw new Exception("Processors not yet initialized");
			}

			processorCount = server.getSafProcessors().size();
			SafMessageProcessor safProcessor = server.getSafProcessors().get(0);
			serverStats.put("inFlightLimit", new Integer(safProcessor.get_inFlightCount()));
			serverStats.put("startSafThreshold", new Integer(safProcessor.get_startSafThreshold()));
			serverStats.put("stopSafThreshold", new Integer(safProcessor.get_stopSafThreshold()));
			serverStats.put("startUnsafThreshold", new Integer(safProcessor.get_startUnSafThreshold()));
			serverStats.put("safWaitInterval", new Integer(safProcessor.get_safWaitInterval()));
			if (processorCount!=server.getSafProcessors().size()) {
				throw new Exception("SAF processors not yet initialized");
			}
			completeServerStats.putAll(serverStats);
			// Everything collected
			completeServerStats.remove("complete");
		} catch (Throwable ex) {
			log.warn("Unable to get complete server statistics (probably received getStats before initialization complete): " + ex + " " + ex.getMessage());
		}
		return completeServerStats;
	}

	/**
	 * Collect the USC, SAF and Safer MessageStats into a List of Stat Maps.
	 */
	public static List<Map<String,Object>> getProcessorStats() {
		List<Map<String,Object>> stats = new ArrayList<Map<String, Object>>();
		Server server;
		try {
			server = Server.getInstance();
		} catch (ServiceException ex) {
			// With no server yet, an empty list is returned.
			return stats;
		}
		List<? extends MessageProcessor> processors = server.getUscProcessors();
		if (processors!=null) {

			for (int i=0;i<processors.size();i++) {
				MessageProcessor processor = processors.get(i);
				MessageStats cur = processor==null ? null : processor.getStats();
				if (cur!=null) {
					stats.add(cur.convertToMap());
				}
			}
		}
		processors = server.getSafProcessors();
		if (processors!=null) {
			for (int i=0;i<processors.size();i++) {
				MessageProcessor processor = processors.get(i);
				MessageStats cur = processor==null ? null : processor.getStats();
				if (cur!=null) {
					stats.add(cur.convertToMap());
				}
			}
		}
		// Get the Safer stats as well
		try {
			Safer safer = Safer.getInstance();
			MessageStats safStats = 
					(safer==null) ? null : safer.getStats();
			if (safStats!=null) {
				stats.add(safStats.convertToMap());
			}
		} catch (Throwable th) {
			log.error("Unable to getStats from safer: " + th.getMessage());
			th.printStackTrace();
		}
		return stats;
	}

	@SuppressWarnings("unchecked")
	public static void printStats(boolean incrementalStats
		, boolean detailed) {
		if (!incrementalStats) {
			// A full report drops the per-name bases of getPrintableStats, so the next incremental
			// report measures from zero.
			lastStats.clear(); // flush for full stats
		}

		Server server;
		try {
			server = Server.getInstance();
		} catch (ServiceException ex) {
			log.info("Unable to access server information.");
			return;
		}

		List<MessageProcessor> processors = new ArrayList<MessageProcessor>(server.getUscProcessors());
		processors.addAll(server.getSafProcessors());

		if (processors.size() > 0) {
			long endTime =  System.currentTimeMillis();
			long startTime = server.getStartTime();

			if (incrementalStats) {
				// The first incremental report covers the time since server start.
				if (lastEndTime == 0) {
					lastEndTime = startTime;
				}

				startTime = lastEndTime;
				lastEndTime = endTime;
			}

			log.info("Start Time: " + new Date(startTime));
			log.info("End Time: " + new Date(endTime));
			long totalTime = endTime - startTime;
			if (processors!=null && processors.size()>0) {
				Map<String,Object> totalStats = combineStatsForAllProcesses(processors,server.getSafer());

				long readCount = ((Long)totalStats.get("readCount"));
				if (incrementalStats) {
					// lastReadCount advances on every incremental call, even when nothing was
					// read.
					long tempReadCount = lastReadCount;
					lastReadCount = readCount;
					readCount -= tempReadCount;
				}
				long procCount = (Long)totalStats.get("procCount");
				if (readCount==0) {
					log.warn("No messages read:");
				} else {
					if (incrementalStats) {
						// lastProcCount moves only when a report is written. Transactions finished
						// in an interval with no reads are counted in the next report.
						long tempProcCount = lastProcCount;
						lastProcCount = procCount;
						procCount -= tempProcCount;
					}
					StringBuilder performanceReport = new StringBuilder(NEWLINE);
					if (incrementalStats) {
						performanceReport.append("Incremental ");
					}
					performanceReport.append("Performance Report").append(NEWLINE);
					performanceReport.append(getPrintablePerformanceReportHeaderStats(totalTime, readCount, procCount, processors));
					performanceReport.append("SERVER Level Stats").append(NEWLINE);
					performanceReport.append(getPrintableStats("SERVER",totalStats,getServerStats(), incrementalStats));
					long activeCount = ThreadPool.getInstance().getMessageWriterPool().getActiveCount();
					performanceReport.append(INDENT + "Active TransactionWriters: " + activeCount + NEWLINE);
					
					String vxxStats = VxxTransactionDao.getStats();
					if (vxxStats!=null) {
						performanceReport.append(vxxStats);
					}
					if (detailed) {
						performanceReport.append("Per Process Stats" + NEWLINE +
								getPrintableStatsForEachProcess(processors,incrementalStats));
					}
					log.info(performanceReport);
				}
			} else { // there are no processors in the list
				log.error("Alert Engine not initialized properly, exiting");
			}
		}
	}

	// Retrieve an array of Stat Names from the property value, or if not set the
	// given default; names not in legalNames are ignored.
	private String[] getMonitorStatNames(String property, String defaultValue, Set<String> legalNames) throws ServiceException {
		Date monitorVersion = null;
		try {
			// Class file modification time, used only in the log lines below.
			monitorVersion = new Date(MessageStats.class.getResource("MessageStats.class").openConnection().getLastModified());
		} catch (Throwable t) {
			log.error(processorName + ": Unable to get activity monitor version timestamp: " + t.getMessage());
		}
		String names = propHelper.getProperty(property);
		if (StringUtil.isEmptyIgnoreSpace(names)) {
			names = defaultValue;
			log.warn(processorName + ": Using default monitor stat names for property " + property + ": " + names + "(" + monitorVersion + ")");
		} else {
			log.info(processorName + ": Using monitor stat names from property " + property + ": " + names + "(" + monitorVersion + ")");
		}
		// Split on single spaces: a doubled space gives an empty name, which is dropped as
		// unrecognized.
		String[] newNames = names.split(" ");
		ArrayList<String> goodNames = new ArrayList<String>();
		for (int i=0; i<newNames.length; i++) {
			if (!legalNames.contains(newNames[i])) {
				log.warn(processorName + ": Ignoring unrecognized monitor stat name "
					+ newNames[i] + " for property " + property + ": legal names are:\n" + legalNames);
			} else {
				goodNames.add(newNames[i]);
			}
		}
		// No usable name aborts init with a ServiceException.
		if (goodNames.size()==0) {
			String msg = "No legal monitor stat names specified for property " + property;
			log.error(processorName + ": " + msg);
			throw new ServiceException(msg);
		}
		return goodNames.toArray(new String[0]);

	}

	/**
	 * Convert a java time (millisecs since Jan-1-1970) to Mainframe Time (microseconds).
	 *
	 * @param javaTimeInMilliseconds
	 * @return mainframeTimeInMicroSeconds
	 */
	private long getMainframeTimeInMicroSeconds(long javaTimeInMilliseconds) {
		// Offset to the mainframe epoch then scale up to microseconds
		long result = (javaTimeInMilliseconds + MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970) * 1000;
		// Example: 2 ms gives (2 + 1375609856) * 1000 = 1375609858000.
		return result;
	}

	/**
	 * Convert a Mainframe Time (microseconds) to a java time (millisecs since Jan-1-1970).
	 * This is the inverse of getMainframeTimeInMicroSeconds.
	 *
	 * @param mainframeTimeInMicroSeconds
	 * @return javaTimeInMilliseconds since Java Epoch
	 */
	private long getJavaTimeInMilliseconds(long mainframeTimeInMicroSeconds) {
		// Scale down to milliseconds then offset back to the Java epoch
		long result = (mainframeTimeInMicroSeconds / 1000) - MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970;
		// Integer division drops the sub-millisecond part, so a round trip from Java time returns
		// the same millisecond.
		return result;
	}

	/**
	 * Zero means unset; every interval in doEndOfTransactionProcessing skips a zero start.
	 */
	private void clearLocalTransactionTimestampCache() {
		cacheEnqueueMessageDone = 0;
		cachePrepReadDone = 0;
		cachePrepUnsafDone = 0;
		cacheReadMessageDone = 0;
		cacheUnsafMessageDone = 0;
	}

	/**
	 * Returns the values of the declared fields of this object keyed by field name.
	 */
	public Map<String, Object> getInternalValuesMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			java.lang.reflect.Field[] fieldlist = this.getClass().getDeclaredFields();
			for(int i=0; i<fieldlist.length; i++) {
				map.put(fieldlist[i].getName(), fieldlist[i].get(this));
			}
		} catch (Throwable e) {
			log.error(processorName + ": Exception attempting to get internal value map: " + e + " " + e.getMessage());
		}
		return map;
	}

	@Override
	public String toString() {
		String TAB = "    ";
		String retValue = "";
		retValue = ( "MessageStats ( "
		+ super.toString() + TAB
		+ "shouldInstrument = " + this.shouldInstrument + TAB
		+ "alertTargetMilliseconds = " + this.alertTargetMilliseconds + TAB
		+ "transactionTargetMilliseconds = " + this.transactionTargetMilliseconds + TAB
		+ "mainframeClockAdjustment = " + this.mainframeClockAdjustment + TAB
		+ "processorName = " + this.processorName + TAB
		+ "validatePerformanceStats = " + this.validatePerformanceStats + TAB
		+ "cacheEnqueueMessageDone = " + this.cacheEnqueueMessageDone + TAB
		+ "cachePrepReadDone = " + this.cachePrepReadDone + TAB
		+ "cacheReadMessageDone = " + this.cacheReadMessageDone + TAB
		+ "cachePrepUnsafDone = " + this.cachePrepUnsafDone + TAB
		+ "cacheUnsafMessageDone = " + this.cacheUnsafMessageDone + TAB
		+ "tempAlertPrepDone = " + this.tempAlertPrepDone + TAB
		+ "tempPrepSafDone = " + this.tempPrepSafDone + TAB
		+ "tempAlertCount = " + this.tempAlertCount + TAB
		+ "delayMessageMsec = " + this.delayMessageMsec + TAB
		+ "awaitAgsMsec = " + this.awaitAgsMsec + TAB
		+ "awaitDequeueMsec = " + this.awaitDequeueMsec + TAB
		+ "awaitInsafMsec = " + this.awaitInsafMsec + TAB
		+ "awaitUnsafMsec = " + this.awaitUnsafMsec + TAB
		+ "lookupDemogMsec = " + this.lookupDemogMsec + TAB
		+ "runRulesMsec = " + this.runRulesMsec + TAB
		+ "xferSasMsec = " + this.xferSasMsec + TAB
		+ "checkAlertMsec = " + this.checkAlertMsec + TAB
		+ "lookupGmtMsec = " + this.lookupGmtMsec + TAB
		+ "procAlertMsec = " + this.procAlertMsec + TAB
		+ "buildBatchMsec = " + this.buildBatchMsec + TAB
		+ "awaitWriterMsec = " + this.awaitWriterMsec + TAB
		+ "readCount = " + this.readCount + TAB
		+ "procCount = " + this.procCount + TAB
		+ "tranAlertCount = " + this.tranAlertCount + TAB
		+ "totalAlertCount = " + this.totalAlertCount + TAB
		+ "totalAlertMsec = " + this.totalAlertMsec + TAB
		+ "newAlertCount = " + this.newAlertCount + TAB
		+ "newAlertMsec = " + this.newAlertMsec + TAB
		+ "updateAlertCount = " + this.updateAlertCount + TAB
		+ "updateAlertMsec = " + this.updateAlertMsec + TAB
		+ "firedAlertCount = " + this.firedAlertCount + TAB
		+ "lookupGmtCount = " + this.lookupGmtCount + TAB
		+ "writeTranCount = " + this.writeTranCount + TAB
		+ "writeTranMsec = " + this.writeTranMsec + TAB
		+ "writeEtlCount = " + this.writeEtlCount + TAB
		+ "writeEtlMsec = " + this.writeEtlMsec + TAB
		+ "safMessageCount = " + this.safMessageCount + TAB
		+ "safMessageMsec = " + this.safMessageMsec + TAB
		+ "unsafMessageCount = " + this.unsafMessageCount + TAB
		+ "unsafMessageMsec = " + this.unsafMessageMsec + TAB
		+ "alertTargetCount = " + this.alertTargetCount + TAB
		+ "tranTargetCount = " + this.tranTargetCount + TAB
		+ "tranStatsBadMessageCount = " + this.tranStatsBadMessageCount + TAB
		+ "elapsed = " + this.elapsed + TAB
		+ " )");
		return retValue;
	}
}
