/*
 * Aggregates per-field value statistics over parsed transactions. Each FieldValueCounter tallies
 * how often each trimmed value occurs and, depending on its TransactionFieldCountParams flags, how
 * often each value length occurs and the lowest and highest value seen. The outer class holds a
 * fixed set of counters for SMH header fields, RRR segment fields, segment acronyms, engine and
 * database indexes, and retry and reject codes. It also holds an "extras" map of fields registered
 * through countThisField. updateCounts feeds one transaction into the counters, merge folds
 * another instance's tallies into this one, and logCounts and toCSVRows emit the counters that
 * hold values.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ibm.icu.util.GregorianCalendar;
import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SMHParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TransactionFieldCounts implements CsvConstants {
	/**
	 * Static logger used by the counters' debug message, by logError and by the trace in
	 * updateSMHCounts; logCounts and logCountsAPIOnly write to the logger passed in instead.
	 */
	protected final static Logger		log	= Logger
													.getLogger(TransactionCounts.class);

	public static final String			TRANTYPELEN				= "";
	public static final String			TRANTYPELOC				= "";

	/**
	 * These padded names become counter names: the constructor pads the title to 25 characters and
	 * builds csvname by removing every space, so "retry reasoncodes    " is exported as
	 * "retryreasoncodes".
	 */
	public static final String			API_REASON				= "retry reasoncodes    ";
	public static final String			API_SQLSTATE			= "retry sqlstates      ";
	public static final String			API_INFO1				= "retry info1codes     ";
	public static final String			API_INFO2				= "retry info2codes     ";
	public static final String			APIRETRY_REASON			= "apiretry reasoncode  ";
	public static final String			APIRETRY_SQLSTATE		= "apiretry sqlstate    ";
	public static final String			APIRETRY_INFO1			= "apiretry info1code   ";
	public static final String			APIRETRY_INFO2			= "apiretry info2code   ";
	public static final String			APIREJECT_REASON		= "apireject reasoncode ";
	public static final String			APIREJECT_SQLSTATE		= "apireject sqlstate   ";
	public static final String			APIREJECT_INFO1			= "apireject info1code  ";
	public static final String			APIREJECT_INFO2			= "apireject info2code  ";

	/**
	 * Adds num to the tally stored under key s, creating it at zero on first use. A non-positive
	 * num returns early, so no zero entry is created. For example, with {"A"=2}, adding ("A",3)
	 * gives 5, while ("B",0) leaves the map unchanged.
	 */
	static void mergeCounts(Map<String, AtomicLong> cset, String s, long num) {
		if (num <= 0) {
			return;
		}
		AtomicLong count = cset.get(s);
		if (count == null) {
			count = new AtomicLong(0L);
			cset.put(s, count);
		}
		count.addAndGet(num);
	}

	/**
	 * Folds every positive entry of vals into cset through the single-key form. Entries of zero or
	 * less are skipped, and vals itself is only read.
	 */
	static void mergeCounts(Map<String, AtomicLong> cset,
			Map<String, AtomicLong> vals) {
		for (String s : vals.keySet()) {
			AtomicLong num = vals.get(s);
			if (num.get() <= 0) {
				continue;
			}
			mergeCounts(cset, s, num.get());
		}
	}

	/**
	 * Counts the values, value lengths and min/max of a single field.
	 */
	public class FieldValueCounter {
		/**
		 * csvname is the raw name with spaces removed; it is the key in the outer fldmap and the
		 * Cat1 value of every exported row. title is the padded display name that prefixes
		 * toString output.
		 */
		public final String csvname, title;

		/**
		 * Incremented for every value passed to countVld, including empty values that countValue
		 * drops, so total can exceed the sum of the counts map.
		 */
		private final AtomicLong total = new AtomicLong();
		/**
		 * Reused by count(Date): setTime followed by get extracts the calendar field chosen by
		 * CountDateByType.
		 */
		private final GregorianCalendar cal = new GregorianCalendar();

		public TransactionFieldCountParams params;
		/**
		 * These hold Strings when values arrive through count(String) and Dates when they arrive
		 * through count(Date). The casts in countMinMax and merge assume a counter only ever sees
		 * one of the two kinds.
		 */
		final AtomicReference<Object> fldmin = new AtomicReference<Object>();
		final AtomicReference<Object> fldmax = new AtomicReference<Object>();

		/**
		 * counts is keyed by the trimmed value and lengths by the decimal length of that value.
		 * For example, " AB " adds 1 under "AB" in counts and 1 under "2" in lengths.
		 */
		final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();
		final Map<String, AtomicLong> lengths = new ConcurrentHashMap<String, AtomicLong>();

		/**
		 * Builds default params from the name alone. Every fixed counter uses this constructor,
		 * and so does merge when it creates an extra that is missing locally.
		 */
		FieldValueCounter(String n) {
			this(new TransactionFieldCountParams(n, true));
		}

		/**
		 * The title may be lowercased when ToLowerCase is set, but csvname is derived from the raw
		 * name, so lookup keys keep the name's original case.
		 */
		FieldValueCounter(TransactionFieldCountParams p) {
			String n = p.fldname.get();
			if (p.ToLowerCase.get()) {
				this.title = ByteUtils.padString(n,
						25,
						ByteUtils.UTF8_CHARSET)
						.toLowerCase();
			} else {
				this.title = ByteUtils.padString(n,
						25,
						ByteUtils.UTF8_CHARSET);
			}
			this.csvname = n.replaceAll(" ", "");
			this.params = p;
		}

		/**
		 * Replaces any existing tally with a fresh AtomicLong holding num rather than adding to
		 * it; an earlier value is reported only at debug level. For example, with "X"=5,
		 * add("X",2) leaves "X"=2.
		 */
		public void add(String val, long num) {
			AtomicLong prev = counts.get(val);
			if (prev != null)
				log.debug("already here " + val + num);
			AtomicLong count = new AtomicLong(num);
			counts.put(val, count);
		}

		/**
		 * Returns the live tally, or null when the value was never counted; isNewValue relies on
		 * that null.
		 */
		public AtomicLong get(String s) {
			return counts.get(s);
		}

		public Set<String> keySet() {
			return counts.keySet();
		}

		/**
		 * A null value is turned into "" and trimmed before tallying, but the min/max tracking
		 * receives the original, untrimmed argument.
		 */
		public void count(String val) {
			String s = val;
			if (s == null) {
				s = "";
			}
			s = s.trim();
			countVld(s);
			if (params.TrackMinMax.get()) {
				countMinMax(val);
			}
		}

		/**
		 * A null or empty list does nothing; otherwise each element goes through count(String).
		 */
		public void count(List<String> svals) {
			if (svals == null || svals.size() == 0) {
				return;
			}
			for (String val : svals) {
				count(val);
			}
		}

		/**
		 * This is the common tally step. updateSMHCounts calls it directly for the segment acronym
		 * and the response, return and reason codes, which skips the trim, the null-to-empty
		 * conversion and the min/max tracking done by count(String).
		 */
		void countVld(final String val) {
			this.total.incrementAndGet();
			if (params.CountValueLength.get()) {
				countValueLength(val);
			}
			if (params.CountValues.get()) {
				countValue(val);
			}

		}

		private void countValue(String sval) {
			String val = sval;
			// An empty value is kept as its own key only when verbose reports are enabled;
			// otherwise it adds to total and lengths but not to counts.
			if (StringUtil.isEmpty(sval)
					&& !SystemContext.getUseVerboseReports()) {
				return;
			}
			if (val == null)
				return;
			// The entry starts at zero and is incremented at once, so the first occurrence of a
			// value reads 1.
			AtomicLong count = counts.get(val);
			if (count == null) {
				count = new AtomicLong(0L);
				counts.put(val, count);
			}
			count.incrementAndGet();
		}

		/**
		 * When CountDateByType is positive, the date is keyed by that calendar field's number; for
		 * example, with Calendar.MONTH a date in March keys as "2" because months start at 0.
		 * Otherwise the key is Date.toString. Min/max are always tracked on the Date itself.
		 */
		void count(Date val) {
			this.cal.setTime(val);

			String s = null;
			int ifld = params.CountDateByType.get();
			if (ifld > 0) {
				int ival = this.cal.get(ifld);
				s = Integer.toString(ival);
			} else {
				s = val.toString();
			}
			if (s == null) {
				s = "";
			}
			s = s.trim();
			countVld(s);
			if (params.TrackMinMax.get()) {
				countMinMax(val);
			}
		}

		/**
		 * Tallies by length even for empty strings, so "" adds to key "0" even when countValue
		 * drops it. For example, "ABC" adds 1 under "3".
		 */
		private void countValueLength(String sval) {
			String val = sval;

			if (val == null)
				return;
			int length = val.length();
			val = Integer.toString(length);
			if (val.length() <= 0)
				return;
			AtomicLong count = lengths.get(val);
			if (count == null) {
				count = new AtomicLong(0L);
				lengths.put(val, count);
			}
			count.incrementAndGet();
		}

		/**
		 * The first value seeds both min and max; later values are compared ignoring case. For
		 * example, "b" followed by "A" gives min "A" and max "b".
		 */
		private void countMinMax(String val) {
			String temp = (String) fldmin.get();
			if (temp == null) {
				fldmin.set(val);
				fldmax.set(val);
			} else if (temp != null) {
				if (val.compareToIgnoreCase(temp) < 0) {
					fldmin.set(val);
				}
				temp = (String) fldmax.get();
				if (val.compareToIgnoreCase(temp) > 0) {
					fldmax.set(val);
				}
			}
		}

		/**
		 * Same seeding as the String form, but the comparison is chronological.
		 */
		private void countMinMax(Date val) {
			Date temp = (Date) fldmin.get();
			if (temp == null) {
				fldmin.set(val);
				fldmax.set(val);
			} else {
				if (val.compareTo(temp) < 0) {
					fldmin.set(val);
				}
				temp = (Date) fldmax.get();
				if (val.compareTo(temp) > 0) {
					fldmax.set(val);
				}
			}
		}

		/**
		 * Synchronized on the target counter; c is only read. Totals are added, positive value and
		 * length tallies are summed, and min/max are replaced when c holds a lower or higher
		 * value. The comparison uses Date.compareTo or String.compareTo, chosen by the runtime
		 * type of c's value. For example, a local min of "B" and an incoming min of "A" leave "A".
		 */
		public synchronized void merge(FieldValueCounter c) {
			this.total.addAndGet(c.total());
			mergeCounts(this.counts, c.counts);
			mergeCounts(this.lengths, c.lengths);

			Object cmin = c.fldmin.get();
			if (cmin != null) {
				if (fldmin.get() == null) {
					fldmin.set(cmin);
				} else if (Date.class.isInstance(cmin)) {
					if (((Date) cmin).compareTo((Date) fldmin.get()) < 0) {
						fldmin.set(cmin);
					}
				} else {
					if (((String) cmin).compareTo((String) fldmin.get()) < 0)
						fldmin.set(cmin);
				}
			}
			Object cmax = c.fldmax.get();
			if (cmax != null) {
				if (fldmax.get() == null) {
					fldmax.set(cmax);
				} else if (Date.class.isInstance(cmax)) {
					if (((Date) cmax).compareTo((Date) fldmax.get()) > 0) {
						fldmax.set(cmax);
					}
				} else if (((String) cmax).compareTo((String) fldmax.get()) > 0) {
					fldmax.set(cmax);
				}
			}

		}

		/**
		 * This is the number of distinct counted values, not total. Callers use size() > 0 to
		 * decide whether to log or export a counter, so a counter with CountValues off is skipped
		 * even when total is positive.
		 */
		public int size() {
			return counts.size();
		}

		public long total() {
			return total.get();
		}

		/**
		 * Returns no rows when csvname is empty. Otherwise it emits a total row, then one count
		 * row per positive value, one length row per positive length, and min and max rows when
		 * their flags allow. For example, counts {"00"=3, "04"=1} with total 4 yield rows tot=4,
		 * "00"=3 and "04"=1; map iteration fixes the order of the value rows.
		 */
		public List<CsvMetrics.CsvRow> toCSV() {
			List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();
			if (StringUtils.isEmpty(csvname))
				return arr;
			CsvMetrics.CsvRow c = CsvMetrics.createCount();

			c.setCat1(CsvMetrics.OseMetricCat1.fname, csvname);
			c.setCat2(CsvMetrics.OseMetricCat2.tot);
			c.setM1(CsvMetrics.OseMetric1.num, total());
			arr.add(c);
			if (params.CountValues.get()) {
				for (String s : this.counts.keySet()) {
					AtomicLong num = this.counts.get(s);
					if (num.get() <= 0)
						continue;
					c = CsvMetrics.createCount();
					c.setCat1(CsvMetrics.OseMetricCat1.fname, csvname);
					c.setCat2(CsvMetrics.OseMetricCat2.fval, s.toString());
					c.setM1(CsvMetrics.OseMetric1.num, num.get());
					arr.add(c);
				}
			}
			if (params.CountValueLength.get()) {
				for (String s : this.lengths.keySet()) {
					AtomicLong num = this.lengths.get(s);
					if (num.get() <= 0)
						continue;
					c = CsvMetrics.createLength();
					c.setCat1(CsvMetrics.OseMetricCat1.fname, csvname);
					c.setCat2(CsvMetrics.OseMetricCat2.fval, s.toString());
					c.setM1(CsvMetrics.OseMetric1.num, num.get());
					arr.add(c);
				}
			}
			if (params.TrackMinMax.get()) {
				Object cmin = fldmin.get();
				if (cmin != null) {
					c = CsvMetrics.createMin();
					c.setCat1(CsvMetrics.OseMetricCat1.fname, csvname);
					c.setCat2(CsvMetrics.OseMetricCat2.fval, csvname);
					c.setM1(CsvMetrics.OseMetric1.num, cmin);
					arr.add(c);
				}
				Object cmax = fldmax.get();
				if (cmax != null) {
					c = CsvMetrics.createMax();
					c.setCat1(CsvMetrics.OseMetricCat1.fname, csvname);
					c.setCat2(CsvMetrics.OseMetricCat2.fval, csvname);
					c.setM1(CsvMetrics.OseMetric1.num, cmax);
					arr.add(c);
				}

			}
			return arr;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (!StringUtil.isEmpty(this.title))
				sb.append(this.title);
			sb.append(this.counts.toString());
			if (params.CountValueLength.get()) {
				sb.append(" ").append(this.lengths.toString());
			}
			if (params.TrackMinMax.get()) {
				sb.append(" ");
				Object s = fldmin.get();
				if (s != null)
					sb.append(StringHelper.toStringNameVal("min", s));
				s = fldmax.get();
				if (s != null)
					sb.append(StringHelper.toStringNameVal("max", s));
			}

			return sb.toString();
		}

	}

	public AtomicBoolean computeTranTypeLengths = new AtomicBoolean(false);
	/**
	 * Keyed by csvname, this map holds the fixed counters and any extras. countThisField uses it
	 * to avoid duplicates, and isNewValue uses it to look a counter up.
	 */
	private final Map<String, FieldValueCounter> fldmap = new HashMap<String, FieldValueCounter>();
	/**
	 * Keyed by the raw field name passed to countThisField, not by csvname, because updateTheseToo
	 * uses the key to find the field in the parser's metadata.
	 */
	ConcurrentHashMap<String, FieldValueCounter> extras = new ConcurrentHashMap<String, FieldValueCounter>();
	/**
	 * Fed with the acronym of every segment in each transaction.
	 */
	public final FieldValueCounter segmentSoCounts = new FieldValueCounter(
			"Seg");
	/**
	 * Fed with the engine and database index values from TransactionContext in updateCounts.
	 */
	private final FieldValueCounter oseIndexCounter = new FieldValueCounter("ScoreEngine");
	private final FieldValueCounter dbIndexCounter = new FieldValueCounter("DbConn");
	private final FieldValueCounter orgCounts = new FieldValueCounter(
			"smh_multi_org_node_key");
	private final FieldValueCounter bldnumCounts = new FieldValueCounter(
			"smh_build_num");
	private final FieldValueCounter accttypeCounts = new FieldValueCounter(
			"smh_acct_type");
	private final FieldValueCounter actvtypeCounts = new FieldValueCounter(
			"smh_activity_type");
	private final FieldValueCounter actvdet1Counts = new FieldValueCounter(
			"smh_activity_detail1");
	private final FieldValueCounter actvdet2Counts = new FieldValueCounter(
			"smh_activity_detail2");
	private final FieldValueCounter actvdet3Counts = new FieldValueCounter(
			"smh_activity_detail3");
	private final FieldValueCounter chnltypeCounts = new FieldValueCounter(
			"smh_channel_type");
	private final FieldValueCounter trantypeCounts = new FieldValueCounter(
			"smh_tran_type");

	public final FieldValueCounter smhRespReq = new FieldValueCounter(
			"smh_resp_req");
	public final FieldValueCounter smhRtnCodes = new FieldValueCounter(
			"smh_rtn_code");
	public final FieldValueCounter smhErrorReasons = new FieldValueCounter(
			"smh_reason_code");
	private final FieldValueCounter smhInfo1Codes = new FieldValueCounter(
			"smh_info1_code");
	private final FieldValueCounter smhInfo2Codes = new FieldValueCounter(
			"smh_info2_code");
	private final FieldValueCounter rrrProcessInd = new FieldValueCounter(
			"rrr_process_ind");
	private final FieldValueCounter rrrSysErrCodes = new FieldValueCounter(
			"rrr_sys_err_code");
	private final FieldValueCounter rrrSysRtnCodes = new FieldValueCounter(
			"rrr_sys_rtn_code");
	private final FieldValueCounter rrrModErrCodes = new FieldValueCounter(
			"rrr_mod_err_code");
	private final FieldValueCounter rrrModRtnCodes = new FieldValueCounter(
			"rrr_mod_rtn_code");
	/**
	 * Fed from the retried-code lists that TransactionContext accumulates; each list element is
	 * counted once per updateCounts call.
	 */
	private final FieldValueCounter retriedSmhErrorReasons = new FieldValueCounter(
			API_REASON);
	private final FieldValueCounter retriedSmhSqlStates = new FieldValueCounter(
			API_SQLSTATE);
	private final FieldValueCounter retriedSmhInfo1Codes = new FieldValueCounter(
			API_INFO1);
	private final FieldValueCounter retriedSmhInfo2Codes = new FieldValueCounter(
			API_INFO2);

	/**
	 * Fed only when the context's SMH return code is "04".
	 */
	private final FieldValueCounter retriedApiSmhErrorReasons = new FieldValueCounter(
			APIRETRY_REASON);
	private final FieldValueCounter retriedApiSmhSqlStates = new FieldValueCounter(
			APIRETRY_SQLSTATE);
	private final FieldValueCounter retriedApiSmhInfo1Codes = new FieldValueCounter(
			APIRETRY_INFO1);
	private final FieldValueCounter retriedApiSmhInfo2Codes = new FieldValueCounter(
			APIRETRY_INFO2);

	/**
	 * Fed only when the context's SMH return code is "12".
	 */
	private final FieldValueCounter rejectedApiSmhErrorReasons = new FieldValueCounter(
			APIREJECT_REASON);
	private final FieldValueCounter rejectedApiSmhSqlStates = new FieldValueCounter(
			APIREJECT_SQLSTATE);
	private final FieldValueCounter rejectedApiSmhInfo1Codes = new FieldValueCounter(
			APIREJECT_INFO1);
	private final FieldValueCounter rejectedApiSmhInfo2Codes = new FieldValueCounter(
			APIREJECT_INFO2);

	/**
	 * Registers each fixed counter under its csvname, so countThisField finds these names and does
	 * not create extras for them. Registering the same counter twice leaves a single entry.
	 */
	public TransactionFieldCounts() {
		add(orgCounts);
		add(this.segmentSoCounts);
		add(bldnumCounts);
		add(accttypeCounts);
		add(actvtypeCounts);
		add(actvdet1Counts);
		add(actvdet2Counts);
		add(actvdet3Counts);
		add(chnltypeCounts);
		add(trantypeCounts);
		add(this.smhRespReq);
		add(this.segmentSoCounts);

		add(this.smhRtnCodes);

		add(this.smhErrorReasons);
		add(this.smhInfo1Codes);
		add(this.smhInfo2Codes);
		add(this.rrrProcessInd);
		add(this.rrrSysErrCodes);
		add(this.rrrSysRtnCodes);
		add(this.rrrModErrCodes);
		add(this.rrrModRtnCodes);
		add(this.retriedSmhErrorReasons);
		add(this.retriedSmhSqlStates);
		add(this.retriedSmhInfo1Codes);
		add(this.retriedSmhInfo2Codes);
		add(this.retriedApiSmhErrorReasons);
		add(this.retriedApiSmhSqlStates);
		add(this.retriedApiSmhInfo1Codes);
		add(this.retriedApiSmhInfo2Codes);
		add(this.rejectedApiSmhErrorReasons);
		add(this.rejectedApiSmhSqlStates);
		add(this.rejectedApiSmhInfo1Codes);
		add(this.rejectedApiSmhInfo2Codes);
		add(this.oseIndexCounter);
		add(this.dbIndexCounter);
	}

	/**
	 * Registers a counter under its csv name, which serves as the lookup key.
	 * 
	 * @param fvc
	 */
	private void add(FieldValueCounter fvc) {
		// put replaces any counter already stored under the same csvname. Names that differ only
		// by spaces, such as "a b" and "ab", share one key.
		fldmap.put(fvc.csvname, fvc);

	}

	/**
	 * 
	 * @param l
	 * @return number of non-empty counters that were logged
	 */
	private int logCountsAPIOnly(final Logger l) {
		// Logs each API counter that holds values in a fixed order: SMH codes, then RRR codes,
		// then the API retry, API reject and retried-list counters.
		int count = 0;

		if (this.smhRespReq.size() > 0) {
			l.info(this.smhRespReq.toString());
			count++;
		}

		if (this.smhRtnCodes.size() > 0) {
			l.info(this.smhRtnCodes.toString());
			count++;
		}

		if (this.smhErrorReasons.size() > 0) {
			l.info(this.smhErrorReasons.toString());
			count++;
		}

		if (this.smhInfo1Codes.size() > 0) {
			l.info(this.smhInfo1Codes.toString());
			count++;
		}

		if (this.smhInfo2Codes.size() > 0) {
			l.info(this.smhInfo2Codes.toString());
			count++;
		}

		if (this.rrrProcessInd.size() > 0) {
			l.info(this.rrrProcessInd.toString());
			count++;
		}

		if (this.rrrSysRtnCodes.size() > 0) {
			l.info(this.rrrSysRtnCodes.toString());
			count++;
		}

		if (this.rrrSysErrCodes.size() > 0) {
			l.info(this.rrrSysErrCodes.toString());
			count++;
		}

		if (this.rrrModRtnCodes.size() > 0) {
			l.info(this.rrrModRtnCodes.toString());
			count++;
		}

		if (this.rrrModErrCodes.size() > 0) {
			l.info(this.rrrModErrCodes.toString());
			count++;
		}

		if (this.retriedApiSmhErrorReasons.size() > 0) {
			l.info(this.retriedApiSmhErrorReasons.toString());
			count++;
		}

		if (this.retriedApiSmhSqlStates.size() > 0) {
			l.info(this.retriedApiSmhSqlStates.toString());
			count++;
		}
		if (this.retriedApiSmhInfo1Codes.size() > 0) {
			l.info(this.retriedApiSmhInfo1Codes.toString());
			count++;
		}

		if (this.retriedApiSmhInfo2Codes.size() > 0) {
			l.info(this.retriedApiSmhInfo2Codes.toString());
			count++;
		}
		if (this.rejectedApiSmhErrorReasons.size() > 0) {
			l.info(this.rejectedApiSmhErrorReasons.toString());
			count++;
		}
		if (this.rejectedApiSmhSqlStates.size() > 0) {
			l.info(this.rejectedApiSmhSqlStates.toString());
			count++;
		}
		if (this.rejectedApiSmhInfo1Codes.size() > 0) {
			l.info(this.rejectedApiSmhInfo1Codes.toString());
			count++;
		}
		if (this.rejectedApiSmhInfo2Codes.size() > 0) {
			l.info(this.rejectedApiSmhInfo2Codes.toString());
			count++;
		}
		if (this.retriedSmhErrorReasons.size() > 0) {
			l.info(this.retriedSmhErrorReasons.toString());
			count++;
		}
		if (this.retriedSmhSqlStates.size() > 0) {
			l.info(this.retriedSmhSqlStates.toString());
			count++;
		}
		if (this.retriedSmhInfo1Codes.size() > 0) {
			l.info(this.retriedSmhInfo1Codes.toString());
			count++;
		}
		if (this.retriedSmhInfo2Codes.size() > 0) {
			l.info(this.retriedSmhInfo2Codes.toString());
			count++;
		}

		return count;
	}

	/**
	 * Uses the same order and the same non-empty test as logCountsAPIOnly, so the log and the CSV
	 * list the API counters alike.
	 */
	public List<CsvMetrics.CsvRow> toCSVRowsAPIOnly() {
		List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();

		if (this.smhRespReq.size() > 0) {
			arr.addAll(this.smhRespReq.toCSV());
		}

		if (this.smhRtnCodes.size() > 0) {
			arr.addAll(this.smhRtnCodes.toCSV());
		}

		if (this.smhErrorReasons.size() > 0) {
			arr.addAll(this.smhErrorReasons.toCSV());
		}

		if (this.smhInfo1Codes.size() > 0) {
			arr.addAll(this.smhInfo1Codes.toCSV());
		}

		if (this.smhInfo2Codes.size() > 0) {
			arr.addAll(this.smhInfo2Codes.toCSV());
		}

		if (this.rrrProcessInd.size() > 0) {
			arr.addAll(this.rrrProcessInd.toCSV());
		}

		if (this.rrrSysRtnCodes.size() > 0) {
			arr.addAll(this.rrrSysRtnCodes.toCSV());
		}

		if (this.rrrSysErrCodes.size() > 0) {
			arr.addAll(this.rrrSysErrCodes.toCSV());
		}

		if (this.rrrModRtnCodes.size() > 0) {
			arr.addAll(this.rrrModRtnCodes.toCSV());
		}

		if (this.rrrModErrCodes.size() > 0) {
			arr.addAll(this.rrrModErrCodes.toCSV());
		}

		if (this.retriedApiSmhErrorReasons.size() > 0) {
			arr.addAll(this.retriedApiSmhErrorReasons.toCSV());
		}

		if (this.retriedApiSmhSqlStates.size() > 0) {
			arr.addAll(this.retriedApiSmhSqlStates.toCSV());
		}
		if (this.retriedApiSmhInfo1Codes.size() > 0) {
			arr.addAll(this.retriedApiSmhInfo1Codes.toCSV());
		}

		if (this.retriedApiSmhInfo2Codes.size() > 0) {
			arr.addAll(this.retriedApiSmhInfo2Codes.toCSV());
		}

		if (this.rejectedApiSmhErrorReasons.size() > 0) {
			arr.addAll(this.rejectedApiSmhErrorReasons.toCSV());
		}
		if (this.rejectedApiSmhSqlStates.size() > 0) {
			arr.addAll(this.rejectedApiSmhSqlStates.toCSV());
		}
		if (this.rejectedApiSmhInfo1Codes.size() > 0) {
			arr.addAll(this.rejectedApiSmhInfo1Codes.toCSV());
		}
		if (this.rejectedApiSmhInfo2Codes.size() > 0) {
			arr.addAll(this.rejectedApiSmhInfo2Codes.toCSV());
		}

		if (this.retriedSmhErrorReasons.size() > 0) {
			arr.addAll(this.retriedSmhErrorReasons.toCSV());
		}
		if (this.retriedSmhSqlStates.size() > 0) {
			arr.addAll(this.retriedSmhSqlStates.toCSV());
		}
		if (this.retriedSmhInfo1Codes.size() > 0) {
			arr.addAll(this.retriedSmhInfo1Codes.toCSV());
		}

		if (this.retriedSmhInfo2Codes.size() > 0) {
			arr.addAll(this.retriedSmhInfo2Codes.toCSV());
		}
		return arr;
	}

	/**
	 * 
	 * @param l
	 * @return number of counters that were logged
	 */
	public int logCounts(final Logger l) {
		// Extras are logged first, in ConcurrentHashMap iteration order, and are logged even when
		// empty. The fixed counters follow only when size() > 0, and the API-only counters come
		// last.
		int count = 0;

		if (extras.size() > 0) {
			for (String s : extras.keySet()) {
				FieldValueCounter fvc = extras.get(s);
				l.info(fvc.toString());
				count++;
			}
		}
		if (this.oseIndexCounter.size() > 0) {
			l.info(this.oseIndexCounter.toString());
			count++;
		}
		if (this.dbIndexCounter.size() > 0) {
			l.info(this.dbIndexCounter.toString());
			count++;
		}
		if (this.segmentSoCounts.size() > 0) {
			l.info(this.segmentSoCounts.toString());
			count++;
		}
		if (this.orgCounts.size() > 0) {
			l.info(orgCounts.toString());
			count++;
		}
		if (this.bldnumCounts.size() > 0) {
			l.info(bldnumCounts.toString());
			count++;
		}
		if (this.trantypeCounts.size() > 0) {
			l.info(trantypeCounts.toString());
			count++;
		}
		if (this.accttypeCounts.size() > 0) {
			l.info(accttypeCounts.toString());
			count++;
		}
		if (this.actvtypeCounts.size() > 0) {
			l.info(actvtypeCounts.toString());
			count++;
		}
		if (this.actvdet1Counts.size() > 0) {
			l.info(actvdet1Counts.toString());
			count++;
		}
		if (this.actvdet2Counts.size() > 0) {
			l.info(actvdet2Counts.toString());
			count++;
		}
		if (this.actvdet3Counts.size() > 0) {
			l.info(actvdet3Counts.toString());
			count++;
		}
		if (this.chnltypeCounts.size() > 0) {
			l.info(chnltypeCounts.toString());
			count++;
		}

		count += logCountsAPIOnly(l);

		return count;

	}

	/**
	 * A null argument is ignored. An extra present in more but missing here is created with the
	 * single-name constructor, so its params come from that constructor rather than from the
	 * source counter. The method locks this aggregate, and each counter merge also locks its
	 * target counter.
	 */
	public synchronized void merge(TransactionFieldCounts more) {
		if (more == null) {
			return;
		}

		if (more.extras.size() > 0) {
			for (String s : more.extras.keySet()) {
				FieldValueCounter fvc = this.extras.get(s);
				if (fvc == null) {
					this.extras.put(s, new FieldValueCounter(s));
					fvc = this.extras.get(s);
				}
				FieldValueCounter morefvc = more.extras.get(s);
				fvc.merge(morefvc);
			}
		}
		this.orgCounts.merge(more.orgCounts);
		this.bldnumCounts.merge(more.bldnumCounts);
		this.accttypeCounts.merge(more.accttypeCounts);
		this.actvtypeCounts.merge(more.actvtypeCounts);
		this.actvdet1Counts.merge(more.actvdet1Counts);
		this.actvdet2Counts.merge(more.actvdet2Counts);
		this.actvdet3Counts.merge(more.actvdet3Counts);
		this.chnltypeCounts.merge(more.chnltypeCounts);
		this.trantypeCounts.merge(more.trantypeCounts);
		this.smhRespReq.merge(more.smhRespReq);
		this.segmentSoCounts.merge(more.segmentSoCounts);
		this.smhRtnCodes.merge(more.smhRtnCodes);
		this.smhErrorReasons.merge(more.smhErrorReasons);
		this.smhInfo1Codes.merge(more.smhInfo1Codes);
		this.smhInfo2Codes.merge(more.smhInfo2Codes);
		this.rrrProcessInd.merge(more.rrrProcessInd);
		this.rrrSysErrCodes.merge(more.rrrSysErrCodes);
		this.rrrSysRtnCodes.merge(more.rrrSysRtnCodes);
		this.rrrModErrCodes.merge(more.rrrModErrCodes);
		this.rrrModRtnCodes.merge(more.rrrModRtnCodes);
		this.retriedSmhErrorReasons.merge(more.retriedSmhErrorReasons);
		this.retriedSmhSqlStates.merge(more.retriedSmhSqlStates);
		this.retriedSmhInfo1Codes.merge(more.retriedSmhInfo1Codes);
		this.retriedSmhInfo2Codes.merge(more.retriedSmhInfo2Codes);
		this.retriedApiSmhErrorReasons.merge(more.retriedApiSmhErrorReasons);
		this.retriedApiSmhSqlStates.merge(more.retriedApiSmhSqlStates);
		this.retriedApiSmhInfo1Codes.merge(more.retriedApiSmhInfo1Codes);
		this.retriedApiSmhInfo2Codes.merge(more.retriedApiSmhInfo2Codes);
		this.rejectedApiSmhErrorReasons
				.merge(more.rejectedApiSmhErrorReasons);
		this.rejectedApiSmhSqlStates.merge(more.rejectedApiSmhSqlStates);
		this.rejectedApiSmhInfo1Codes.merge(more.rejectedApiSmhInfo1Codes);
		this.rejectedApiSmhInfo2Codes.merge(more.rejectedApiSmhInfo2Codes);
		this.oseIndexCounter.merge(more.oseIndexCounter);
		this.dbIndexCounter.merge(more.dbIndexCounter);
	}

	/**
	 * 
	 * @return csv rows of all non-empty counters
	 */
	public List<CsvMetrics.CsvRow> toCSVRows() {
		// Starts from the API-only rows. When EnableMeasCompression is set, only those rows are
		// returned. Otherwise every extra is added regardless of size, and then each descriptive
		// counter that holds values.
		List<CsvMetrics.CsvRow> arr = toCSVRowsAPIOnly();

		if (SystemContext.EnableMeasCompression.get()) {
			return arr;
		}
		if (extras.size() > 0) {
			for (String s : extras.keySet()) {
				FieldValueCounter fvc = extras.get(s);
				arr.addAll(fvc.toCSV());
			}
		}

		if (this.oseIndexCounter.size() > 0) {
			arr.addAll(this.oseIndexCounter.toCSV());
		}
		if (this.dbIndexCounter.size() > 0) {
			arr.addAll(this.dbIndexCounter.toCSV());
		}
		if (this.segmentSoCounts.size() > 0) {
			arr.addAll(this.segmentSoCounts.toCSV());
		}
		if (this.orgCounts.size() > 0) {
			arr.addAll(orgCounts.toCSV());
		}
		if (this.bldnumCounts.size() > 0) {
			arr.addAll(bldnumCounts.toCSV());
		}
		if (this.trantypeCounts.size() > 0) {
			arr.addAll(trantypeCounts.toCSV());
		}
		if (this.accttypeCounts.size() > 0) {
			arr.addAll(accttypeCounts.toCSV());
		}
		if (this.actvtypeCounts.size() > 0) {
			arr.addAll(actvtypeCounts.toCSV());
		}
		if (this.actvdet1Counts.size() > 0) {
			arr.addAll(actvdet1Counts.toCSV());
		}
		if (this.actvdet2Counts.size() > 0) {
			arr.addAll(actvdet2Counts.toCSV());
		}
		if (this.actvdet3Counts.size() > 0) {
			arr.addAll(actvdet3Counts.toCSV());
		}
		if (this.chnltypeCounts.size() > 0) {
			arr.addAll(chnltypeCounts.toCSV());
		}
		return arr;

	}

	/**
	 * Counts the index values, then the SMH and RRR fields. The return code then picks a branch:
	 * "04" feeds the API retry counters, "12" feeds the API reject counters, and any other code
	 * feeds neither. The retried lists must not be null, because they are iterated directly. For
	 * example, code "04" with reason "R1" adds 1 to "R1" in retriedApiSmhErrorReasons.
	 */
	public void updateCounts(TransactionParser parser, TransactionContext tm) {
		if (tm.oseIndex != null) {
			oseIndexCounter.count(tm.oseIndex);
		}
		if (tm.dbIndex != null) {
			dbIndexCounter.count(tm.dbIndex);
		}
		updateSMHCounts(parser, tm.globalMsgCount.get());
		this.updateRRRCounts(parser);
		String rtn = tm.smhRtnCode.get();
		if (rtn != null && rtn.equals("04")) {
			if (tm.smhSqlState != null) {
				this.retriedApiSmhSqlStates.count(tm.smhSqlState);
			}
			if (tm.smhErrorReason.get() != null) {
				this.retriedApiSmhErrorReasons.count(tm.smhErrorReason.get());
			}
			if (tm.smhInfoCode1.get() != null) {
				this.retriedApiSmhInfo1Codes.count(tm.smhInfoCode1.get());
			}
			if (tm.smhInfoCode2.get() != null) {
				this.retriedApiSmhInfo2Codes.count(tm.smhInfoCode2.get());
			}
		} else if (rtn != null && rtn.equals("12")) {
			if (tm.smhSqlState != null) {
				this.rejectedApiSmhSqlStates.count(tm.smhSqlState);
			}
			if (tm.smhErrorReason.get() != null) {
				this.rejectedApiSmhErrorReasons
				.count(tm.smhErrorReason.get());
			}
			if (tm.smhInfoCode1.get() != null) {
				this.rejectedApiSmhInfo1Codes.count(tm.smhInfoCode1.get());
			}
			if (tm.smhInfoCode2.get() != null) {
				this.rejectedApiSmhInfo2Codes.count(tm.smhInfoCode2.get());
			}
		}
		for (String s : tm.retriedSmhErrorReasons) {
			this.retriedSmhErrorReasons.count(s);
		}
		for (String s : tm.retriedSmhSqlStates) {
			this.retriedSmhSqlStates.count(s);
		}
		for (String s : tm.retriedSmhInfo1Codes) {
			this.retriedSmhInfo1Codes.count(s);
		}
		for (String s : tm.retriedSmhInfo2Codes) {
			this.retriedSmhInfo2Codes.count(s);
		}
		// Skipped when no extras are registered, which saves the metadata lookup for every
		// transaction.
		if (extras.size() > 0) {
			updateTheseToo(parser);
		}

	}

	/**
	 * Updates the counts from a parsed transaction without a transaction
	 * context.
	 * 
	 * @param tp
	 * @param msgNum
	 */
	public void updateCounts(TransactionParser tp, long msgNum) {
		// Same path as the context form minus the index counters and the return-code branches.
		updateSMHCounts(tp, msgNum);
		updateRRRCounts(tp);
		if (extras.size() > 0) {
			updateTheseToo(tp);
		}
	}

	/**
	 * Does nothing when the parser or its RRR segment is absent. Each field is read in its own
	 * try, so a failed read is passed to logError and the remaining fields are still counted.
	 */
	private void updateRRRCounts(TransactionParser tp) {
		if (tp == null) {
			return;
		}
		SegmentParser sp = tp._rrr.get();
		if (sp == null) {
			return;
		}
		String rtn = null;

		try {
			rtn = (String) sp.getFieldValue("rrr_sys_rtn_code");
			rrrSysRtnCodes.count(rtn);
		} catch (OseCodedException e) {
			logError("rrr_sys_rtn_code", e);
		}
		try {
			rtn = (String) sp.getFieldValue("rrr_process_ind");
			rrrProcessInd.count(rtn);
		} catch (OseCodedException e) {
			logError("rrr_process_ind", e);
		}
		try {
			rtn = (String) sp.getFieldValue("rrr_sys_err_code");
			rrrSysErrCodes.count(rtn);
		} catch (OseCodedException e) {
			logError("rrr_sys_err_code", e);
		}
		try {
			rtn = (String) sp.getFieldValue("rrr_mod_rtn_code");
			rrrModRtnCodes.count(rtn);
		} catch (OseCodedException e) {
			logError("rrr_mod_rtn_code", e);
		}
		try {
			rtn = (String) sp.getFieldValue("rrr_mod_err_code");
			rrrModErrCodes.count(rtn);
		} catch (OseCodedException e) {
			logError("rrr_mod_err_code", e);
		}
	}

	/**
	 * Segment acronyms are counted before the SMH check, so they are tallied even for a
	 * transaction without an SMH.
	 */
	private void updateSMHCounts(TransactionParser tp, long msgNum) {
		if (tp == null) {
			return;
		}
		// update the counters that aggregate based on values in the SMH
		Iterator<SegmentParser> segIter = tp.getSegmentIterator();
		while (segIter.hasNext()) {
			SegmentParser sp = segIter.next();
			segmentSoCounts.countVld(sp.getAcronym());
		}
		SMHParser smh = tp.getSMH();
		if (smh == null)
			return;

		// Each SMH field is read in its own try, so one OseCodedException loses only that field's
		// tally.
		try {
			String rtn = smh.getSmhRespReq();
			smhRespReq.countVld(rtn);
		} catch (OseCodedException e) {
			logError("smh_resp_req", e);
		}
		try {
			String rtn = smh.getSmhRtnCode();
			smhRtnCodes.countVld(rtn);
		} catch (OseCodedException e) {
			logError("smh_rtn_code", e);
		}
		try {
			String reas = smh.getSmhReasonCode();
			smhErrorReasons.countVld(reas);
		} catch (OseCodedException e) {
			logError("smh_reason_code", e);
		}
		try {
			String info1 = smh.getSmhInfo1Code();
			smhInfo1Codes.count(info1);
		} catch (OseCodedException e) {
			logError("smh_info1_code", e);
		}
		try {
			String info2 = smh.getSmhInfo2Code();
			smhInfo2Codes.count(info2);
		} catch (OseCodedException e) {
			logError("smh_info2_code", e);
		}
		try {
			String s = smh.getTransactionType();
			trantypeCounts.count(s);
		} catch (OseCodedException e) {
			logError("smh_tran_type", e);
		}

		try {
			String s = smh.getSmhAcctType();
			accttypeCounts.count(s);
		} catch (OseCodedException e) {
			logError("smh_acct_type", e);
		}
		try {
			String s = smh.getSmhActivityType();
			actvtypeCounts.count(s);
		} catch (OseCodedException e) {
			logError("smh_activity_type", e);
		}
		try {
			String s = smh.getSmhActivityDet1();
			actvdet1Counts.count(s);
		} catch (OseCodedException e) {
			logError("smh_activity_detail1", e);
		}
		try {
			String s = smh.getSmhActivityDet2();
			actvdet2Counts.count(s);
		} catch (OseCodedException e) {
			logError("smh_activity_detail2", e);
		}
		try {
			String s = smh.getSmhActivityDet3();
			actvdet3Counts.count(s);
		} catch (OseCodedException e) {
			logError("smh_activity_detail3", e);
		}
		try {
			String s = smh.getSmhChannelType();
			chnltypeCounts.count(s);
		} catch (OseCodedException e) {
			logError("smh_channel_type", e);
		}
		// This read sits outside any try. An exception it throws would end the method before the
		// build-number counter is updated.
		String s = tp.getOrgKeyForTransaction();
		orgCounts.count(s);
		try {
			s = tp.getOseKey();
			bldnumCounts.count(s);
		} catch (OseCodedException e) {
			// A failure to read this key goes only to the trace level, not through logError.
			log.trace("", e);
		}
	}

	/**
	 * Failures are written at error level only when TraceErrorHandling is on; otherwise they are
	 * dropped, and the affected field is simply not counted.
	 */
	private void logError(String msg, OseCodedException e) {
		if (SystemContext.TraceErrorHandling.get()) {
			log.error(msg, e);
		}
		return;
	}

	public boolean isNewAcct(final String s) {

		if (StringUtil.isEmpty(s)) {
			return false;
		}
		boolean ret = false;
		return ret;
	}

	public boolean isNewCard(final String s) {
		if (StringUtil.isEmpty(s)) {
			return false;
		}
		boolean ret = false;
		return ret;
	}

	/**
	 * Registers a field for extra counting. fldmap, keyed by csvname, is searched first and extras
	 * second, and a new counter with the given params is created only when neither holds the name.
	 * A new counter goes into extras under the raw name and into fldmap under its csvname. For
	 * example, "smh_tran_type" matches a fixed counter and the params are ignored, while "acct
	 * open date" adds the extras key "acct open date" and the fldmap key "acctopendate". The
	 * method returns 1 in every case.
	 */
	public int countThisField(final TransactionFieldCountParams param) {
		final int count = 1;

		String fldname = param.fldname.get();
		FieldValueCounter fvc = fldmap.get(fldname);
		if (fvc == null) {
			fvc = extras.get(fldname);
		}
		if (fvc == null) {
			fvc = new FieldValueCounter(param);
			this.extras.put(fldname, fvc);
			add(fvc);
		}
		return count;
	}

	/**
	 * Counts the values of the extra fields found in the transaction.
	 * 
	 * @param tp
	 */
	public void updateTheseToo(TransactionParser tp) {
	
		FieldDefinition flddef = null;
		SegmentDefinition segdef = null;
		Object fldval = null;

		// For each extra, the segment and field definitions come from the parser's metadata, and a
		// field missing from either, or holding no value, is skipped for this transaction.
		for (String s : extras.keySet()) {
			fldval = null;
			segdef = null;
			flddef = null;
			FieldValueCounter c = extras.get(s);
			segdef = tp.getMetadata().findSegByFieldName(s);

			if (segdef == null) {
				continue;
			}
			flddef = segdef.getField(s);

			if (flddef == null) {
				continue;
			}

			try {
				// A failed read leaves fldval null, so the field is skipped by the null check
				// below.
				fldval = tp.getFieldValue(s);
			} catch (OseCodedException e) {
				logError(s, e);
			}

			if (fldval == null) {
				continue;
			}
			// Date, datetime and time fields are counted as Date, keyed by CountDateByType.
			// Numeric values are counted through toString, and other values are cast to String. An
			// empty value becomes "blank", so it is counted even without verbose reports; for
			// example, an empty character field adds 1 under "blank" and 1 under length "5".
			if (!flddef.isDate() && !flddef.isDateTime() && !flddef.isTime()) {
				if (flddef.isNumeric()) {
					String rtn = fldval.toString();

					if (StringUtil.isEmpty(rtn)) {
						rtn = "blank";
					}
					c.count(rtn);
				} else {

					String rtn = (String) fldval;
					if (StringUtil.isEmpty(rtn)) {
						rtn = "blank";
					}
					c.count(rtn);

				}
			} else {
				c.count((Date) fldval);
			}
		}

	}

	/**
	 * 
	 * @param s
	 * @return true means this value is actually new
	 */
	public boolean isNewValue(final String fld, final String s) {
		// Returns false for an empty value. Otherwise fld must be a csvname registered in fldmap,
		// and the result is true when the trimmed value has no tally yet. Values are tallied only
		// for counters with CountValues set.
		if (StringUtil.isEmpty(s)) {
			return false;
		}
		FieldValueCounter f = fldmap.get(fld);
		if (f.get(s.trim()) == null)
			return true;
		return false;
	}

}
