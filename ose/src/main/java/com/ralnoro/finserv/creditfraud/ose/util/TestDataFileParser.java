/*
 * Reads transactions from a test data deck through the TranFileReader base and rewrites each one
 * before it is served. It can skip or select transactions by SMH type fields, track ACH batch
 * headers, entries and controls, drop segments, restamp times, zero or blank fields, and "munge"
 * configured fields with two-character strings. getTransaction drives the flow: it pulls a deck
 * transaction, then either post-processes it in place or, when munging, post-processes a fresh
 * copy with the next munge string, so one deck record can be served up to MungeEachRecord times.
 * Post-processing may also write the result through a TranFileWriter that is opened lazily and
 * split into new files only at ACH headers. init must run before munged transactions are
 * requested, because it builds the munge string list.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.FieldNotFoundException;
import com.ralnoro.finserv.creditfraud.ose.metadata.MultiOrgDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SMHParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class TestDataFileParser extends TranFileReader {
	private static final Logger log = Logger
			.getLogger(TestDataFileParser.class);

	/**
	 * returns a string listing the segments that are missing but would need
	 * to exist for the server to process the transaction
	 * @param tp
	 * @return null or a string of missing segments
	 */
	public static String checkAPIRequiredSegments(TransactionParser tp) {
		// Collects a space-prefixed label for each of the six required segments that is absent, so
		// a transaction missing only SMH and ROB yields " SMH ROB"; when all six are present the
		// builder stays empty and null is returned.
		final StringBuilder sb = new StringBuilder();
		SegmentParser sp = tp.getSegmentByAcronym("SMH");
		if (sp == null) {
			sb.append(" SMH");
		}
		sp = tp.getSegmentByAcronym("RRR");
		if (sp == null) {
			sb.append(" RRR");
		}
		sp = tp.getSegmentByAcronym("RQO");
		if (sp == null) {
			sb.append(" RQ0");
		}
		sp = tp.getSegmentByAcronym("XQO");
		if (sp == null) {
			sb.append(" XQO");
		}
		sp = tp.getSegmentByAcronym("RUA");
		if (sp == null) {
			sb.append(" RUA");
		}
		sp = tp.getSegmentByAcronym("ROB");
		if (sp == null) {
			sb.append(" ROB");
		}
		if (sb.length() > 0) {
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Linear scan of the metadata orgs that returns the first one whose key equals the given key
	 * exactly; null metadata or no match gives null.
	 */
	public static MultiOrgDefinition findOrgForKey(TransactionMetadata m,
			String key) {
		if (m == null) {
			return null;
		}
		final Iterator<MultiOrgDefinition> iter = m.getOrgIterator();
		MultiOrgDefinition o = null;
		while (iter.hasNext()) {
			o = iter.next();
			if (o.getKey().equals(key)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Gathers every org whose key starts with the given key (a null key matches every org with a
	 * key), then drops orgs whose key exactly equals an entry in keyskip; e.g. key "AB" with
	 * keyskip "AB1,AB3" over orgs AB1, AB2 and AB3 returns only AB2.
	 */
	public static ArrayList<MultiOrgDefinition> findOrgsForKey(
			TransactionMetadata m, String key, String keyskip) {
		String skipkeys = "";
		if (!StringUtil.isEmpty(keyskip)) {
			skipkeys = keyskip;
		}
		// Commas become spaces so the skip list may be separated by either; the split below then
		// tests each entry for exact equality.
		final String sk = skipkeys.replace(",", " ");
		// accumulate
		final ArrayList<MultiOrgDefinition> orgs = new ArrayList<MultiOrgDefinition>();
		final Iterator<MultiOrgDefinition> iter = m.getOrgIterator();
		MultiOrgDefinition o = null;
		while (iter.hasNext()) {
			o = iter.next();
			final String thiskey = o.getKey();
			if (thiskey != null) {
				if (key == null || thiskey.startsWith(key)) {
					boolean addit = true;
					for (String k : sk.split(" ")) {
						if (k.equals(thiskey)) {
							addit = false;
							log.info("        note skipping org key " + thiskey);
							break;
						}
					}
					if (addit) {
						orgs.add(o);
					}
				}
			}
		}
		return orgs;
	}

	/**
	 * Takes the segment acronym, field name and start position from the field params and applies
	 * the given munge string.
	 */
	public void munge(TransactionParser tp,
			TestDataFileParams.TestDataFileParserFieldParams tfp, String val)
			throws OseCodedException {
		log.trace("        note munging using " + tfp.toString());
		munge(tp, tfp.getAcro(), tfp.name.get(), val, tfp.FirstMungeChar.get());
	}

	/**
	 * Overlays val onto the current field value inside a space-padded buffer of the full field
	 * width. For a 10-wide field holding "12345" with val "ab": start -1 appends after the value
	 * giving "12345ab   ", start 0 gives "ab345     ". Returns without change when the segment,
	 * field or a non-blank value is missing.
	 */
	public void munge(TransactionParser tp, String seg, String fld, String val,
			int mungstartchar) throws OseCodedException {
		final SegmentParser sp = tp.getSegmentByAcronym(seg);
		if (sp == null) {
			return;
		}
		final FieldDefinition f = sp.getDef().getField(fld);
		if (f == null) {
			return;
		}
		String num = (String) sp.getFieldValue(f);
		if (num == null) {
			return;
		}
		num = num.trim();
		if (num.length() == 0) {
			return;
		}
		final int hacklen = val.length();
		final int fldlen = f.getLength();
		final byte[] munge = new byte[fldlen];
		// pre-blank
		Arrays.fill(munge, (byte) ' ');
		// replace front with orig
		System.arraycopy(num.getBytes(), 0, munge, 0, num.length());
		// get hack location
		int uselen = 0;
		if (mungstartchar >= 0) {
			uselen = mungstartchar;
		} else {
			uselen = num.length();
		}
		// When the string would run past the field end it is moved back: a 6-wide field holding
		// "12345" with val "ab" at position 5 needs 7 bytes, so the position becomes 6-2-1=3 and
		// the result is "123ab ".
		if (uselen + hacklen > fldlen) {
			uselen = fldlen - hacklen - 1;
		}
		System.arraycopy(val.getBytes(), 0, munge, uselen, hacklen);
		final String sval = new String(munge);
		sp.setFieldValue(f, sval);
		if (p.TraceParser.get() || p.TracePostProcess.get()) {
			log.info("        note munged seg=" + toStringNameVal("seg", seg)
					+ toStringNameVal(fld, num) + toStringWrapped(sval));
		}
	}

	/**
	 * Builds "date=<d> time=<t>" from the RQO date and time fields; a part that is null or whose
	 * read throws is left empty, with the error passed to the throttled warning.
	 */
	public String getTranTime(TransactionParser tp) {
		final SegmentParser sp = tp
				.getSegmentByAcronym("RQO");
		Object trandate = null;
		Object trantime = null;
		try {
			trandate = sp
					.getFieldValue("rqo_tran_date");
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
		try {
			trantime = sp
					.getFieldValue("rqo_tran_time");
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("date=");
		if (trandate != null) {
			sb.append(trandate.toString());
		}
		sb.append(" time=");
		if (trantime != null) {
			sb.append(trantime.toString());
		}
		return sb.toString();
	}

	/**
	 * Stamps both RQO date and time with the current clock; each set has its own try so a failure
	 * on the date still lets the time be set.
	 */
	public void setTranTime(TransactionParser tp) {
		final SegmentParser sp = tp
				.getSegmentByAcronym("RQO");
		if (sp == null) {
			log.warn("unable to set tran time, no RQO");
			return;
		}
		try {
			sp.setFieldValue("rqo_tran_date", new Date());
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
		try {
			sp.setFieldValue("rqo_tran_time", new Date());
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
	}

	/**
	 * Shifts rqo_proc_utc_datetime forward by fudgems milliseconds, e.g. 1000 moves it one second
	 * later. A failed read leaves rqodatems at 0, which is treated as "no value" and ends the
	 * method without writing.
	 */
	public void setTranTimeFudged(TransactionParser tp, long fudgems) {
		long rqodatems = 0;
		try {
			final Date rqodate = (Date) tp
					.getFieldValue("rqo_proc_utc_datetime");
			rqodatems = rqodate.getTime();
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
		if (rqodatems == 0) {
			return;
		}
		rqodatems += fudgems;
		final Date frqodate = new Date(rqodatems);
		try {
			tp.setFieldValue("rqo_proc_utc_datetime",
					frqodate);
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
	}

	/**
	 * Writes the build number into both SMH and RRF; each segment is handled on its own, so a
	 * missing SMH only logs a warning and RRF is still set. A null bldNum changes nothing.
	 */
	public void setBldNum(TransactionParser tp, String bldNum) {
		if (bldNum == null) {
			return;
		}
		SegmentParser smh = tp.getSegmentByAcronym("SMH");
		if (smh == null) {
			log.warn("smh_build_num"
					+ ": unable to set, no SMH");
		} else {
			try {
				smh.setFieldValue("smh_build_num", bldNum);
			} catch (OseCodedException e) {
				getErrorContext().throttleWarn(getLog(), e, " ");
			}
		}
		final String RRF_BLD_NUM = "rrf_bld_num";
		final SegmentParser rrf = tp.getSegmentByAcronym("RRF");
		if (rrf == null) {
			log.warn(RRF_BLD_NUM + ": unable to set, no RRF");
		} else {
			try {
				if (rrf != null) {
					rrf.setFieldValue(RRF_BLD_NUM, bldNum);
				}
			} catch (OseCodedException e) {
				getErrorContext().throttleWarn(getLog(), e, " ");
			}
		}
	}

	/**
	 * Zeros the whole rrf_rule_data field, logging through the class logger.
	 */
	public void setRRFDataZero(TransactionParser tp) {
		setFldZero(log, tp, "rrf_rule_data");
	}

	/**
	 * Blanks the eight account, card, online-user and customer random-digit fields (plain and sas
	 * forms) before handing off to the parser's own setRandomDigits.
	 */
	public void setRandomDigits(TransactionParser tp) {
		setFldBlank(getLog(), tp, "aqo_acct_rand_dig");
		setFldBlank(getLog(), tp, "hqo_card_rand_dig");
		setFldBlank(getLog(), tp, "hqo_ob_userid_rand_dig");
		setFldBlank(getLog(), tp, "xqo_cust_rand_dig");
		setFldBlank(getLog(), tp, "aqo_sas_acct_rand_dig");
		setFldBlank(getLog(), tp, "hqo_sas_card_rand_dig");
		setFldBlank(getLog(), tp, "hqo_sas_ob_userid_rand_dig");
		setFldBlank(getLog(), tp, "xqo_sas_cust_rand_dig");
		tp.setRandomDigits();
	}

	public void setAcctNumBlank(Logger logger, TransactionParser tp) {
		setFldBlank(logger, tp, "aqo_acct_num");
	}

	public void setCardNumBlank(Logger logger, TransactionParser tp) {
		setFldBlank(logger, tp, "hqo_card_num");
	}

	public void setCustNumBlank(Logger logger, TransactionParser tp) {
		setFldBlank(logger, tp, "xqo_cust_num");
	}

	/**
	 * Finds the segment that owns field f and blanks it; success goes to the caller's logger at
	 * debug, a missing segment to the class logger as a warning, and coded errors to the throttled
	 * warning instead of propagating.
	 */
	public void setFldBlank(Logger logger, TransactionParser tp, String f) {
		try {
			final SegmentParser sp = tp.getSegmentByFieldName(f);
			if (sp != null) {
				sp.setFieldValueBlank(f);
				logger.debug("blanked out field: " + f);
			} else {
				log.warn(f + ": unable to blank field, no segment");
			}
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
	}

	/**
	 * Blanks every field of the segment with the given acronym; unlike setFldBlank, a missing
	 * segment is ignored without a warning.
	 */
	public void setFldsBlank(Logger logger, TransactionParser tp, String acro) {
		try {
			final SegmentParser sp = tp.getSegmentByAcronym(acro);
			if (sp != null) {
				sp.setFieldValuesBlank();
			}
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
	}

	/**
	 * Zeros the whole field f in whatever segment holds it, with the same logging and error
	 * handling as setFldBlank.
	 */
	public void setFldZero(Logger logger, TransactionParser tp, String f) {
		try {
			final SegmentParser sp = tp.getSegmentByFieldName(f);
			if (sp != null) {
				sp.setFieldValueZero(f);
				logger.info("        note zeroed out field: " + f);
			} else {
				log.warn(f + ": unable to zero field, no segment");
			}
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
	}

	/**
	 * Overwrites the first nchars characters with '0'. nchars of zero, negative, or at least the
	 * value length zeros every character: "12345" with 2 gives "00345", with 0 or 9 gives "00000".
	 * Null or empty input is returned unchanged.
	 */
	static String prefixWithZeros(String val, int nchars) {
		if (StringUtil.isEmpty(val)) {
			return val;
		}
		int cmpnum = val.length();
		if (nchars > 0 && nchars < cmpnum) {
			cmpnum = nchars;
		}
		if (cmpnum <= 0) {
			return val;
		}
		final byte[] valbytes = val.getBytes();
		for (int i = 0; i < cmpnum; i++) {
			valbytes[i] = '0';
		}
		return new String(valbytes);
	}

	/**
	 * Partial zeroing used by the SetAppPing option; reads the field as a string, logs its value
	 * before and after prefixWithZeros, and stores the result back.
	 */
	public void setFldZero(Logger logger, TransactionParser tp, String f,
			int nchars) {
		try {
			final SegmentParser sp = tp.getSegmentByFieldName(f);
			if (sp != null) {
				logger.info("        note zeroing out out field: " + f
						+ " requested " + nchars);
				final String val = (String) sp.getFieldValue(f);
				logger.info("        note pre  zeroed out field: " + val);
				final String nval = prefixWithZeros(val, nchars);
				logger.info("        note post zeroed out field: " + nval);
				sp.setFieldValue(f, nval);
			} else {
				log.warn(f + ": unable to zero field, no segment");
			}
		} catch (OseCodedException e) {
			getErrorContext().throttleWarn(getLog(), e, " ");
		}
	}

	/**
	 * Trims and lowercases both sides, then tests whether the field begins with the property, e.g.
	 * field " PurchaseX " and property "purch" match. A blank field or blank property never
	 * matches.
	 */
	public static boolean startsWithIgnoreCase(String fld,
			AtomicReference<String> prop) {
		final String propval = prop.get().trim().toLowerCase();
		final String fldval = fld.trim().toLowerCase();
		if (StringUtil.isEmpty(propval)) {
			return false;
		}
		if (StringUtil.isEmpty(fldval)) {
			return false;
		}
		return fldval.startsWith(propval);
	}

	/**
	 * Case-insensitive equality after trimming both sides; a blank field or blank property never
	 * matches.
	 */
	public static boolean isEqualIgnoreCase(String fld,
			AtomicReference<String> prop) {
		final String propval = prop.get().trim();
		final String fldval = fld.trim();
		if (StringUtil.isEmpty(propval)) {
			return false;
		}
		if (StringUtil.isEmpty(fldval)) {
			return false;
		}
		return fldval.equalsIgnoreCase(propval);
	}

	/**
	 * The test is reversed from the two above: the property text must contain the field value, so
	 * a property "ATM,POS" matches a field "pos". Any substring counts, so "TM" would match as
	 * well; a blank on either side never matches.
	 */
	public static boolean containsIgnoreCase(AtomicReference<String> prop,
			String fld) {// last arg can be blank
		final String propval = prop.get().trim().toLowerCase();
		final String fldval = fld.trim().toLowerCase();
		if (StringUtil.isEmpty(propval)) {
			return false;
		}
		if (StringUtil.isEmpty(fldval)) {
			return false;
		}
		return propval.contains(fldval);
	}

	/**
	 * Orgs under the MO key root, loaded once by getRandomOrgName and kept even when empty.
	 */
	private ArrayList<MultiOrgDefinition> orgs = null;
	public final TestDataFileParams p;
	public TranFileWriterParams wp = null;
	public TranFileWriter writer = null;
	public TranFileWriter writer_closed = null;
	/**
	 * First org found for the MO key; once set, getOrgName returns its name whatever key is passed
	 * later.
	 */
	private MultiOrgDefinition requestedOrg = null;
	/**
	 * Two-character munge strings built once in init; getTransaction picks one per served copy.
	 */
	private List<String> keyMungeStrings = null;
	private String currentKeyMungeString = null;
	/**
	 * Next index into keyMungeStrings for sequential munging; getTransaction wraps it to 0 once it
	 * passes the end.
	 */
	private AtomicInteger currentKeyMungeIdx = new AtomicInteger(0);
	/**
	 * How many munged copies have been served from currentTransaction; reaching MungeEachRecord
	 * makes getTransaction read the next deck record.
	 */
	private AtomicInteger currentTransactoinMungeCount = new AtomicInteger(0);
	/**
	 * Deck transaction being munged; only set while munging, so without munging a new record is
	 * read on every call.
	 */
	private AtomicReference<TransactionParser> currentTransaction = new AtomicReference<TransactionParser>();
	/**
	 * Separate generators: randomfudger drives the time fudge and random the munge string choice
	 * when MungeRandom is set.
	 */
	private Random randomfudger = new Random();
	private Random random = new Random();

	/**
	 * Message numbers of transactions accepted by the find criteria.
	 */
	public CopyOnWriteArrayList<Integer> foundMsgIdx = new CopyOnWriteArrayList<Integer>();
	/*
	 * below is on current batch that read file is processing
	 */
	private String batchId = "";
	/**
	 * Entries counted in the open batch; reset to 0 when its control record closes it.
	 */
	private final AtomicInteger batchEntryCount = new AtomicInteger(0);
	private final AtomicBoolean batchIsOpen = new AtomicBoolean(false);
	/**
	 * Number of batch headers that opened a batch; compared with MaxAchBatches and used in output
	 * file suffixes.
	 */
	private final AtomicInteger batchCount = new AtomicInteger(0);
	/**
	 * Fixed labels for the batch trace lines: "!!!" marks an out-of-order record, "+++", "---" and
	 * "..." mark a normal open, close and entry.
	 */
	private static final String BATCHID = " bid:";
	private static final String BATCHENTNUM = " e#";
	private static final String BATCHCOUNT = " b#";
	private static final String UNEXPSTART = " !!! open:";
	private static final String UNEXPEND = " !!! clos:";
	private static final String UNEXPENT = " !!!  ent:";
	private static final String BATCHSTART = " +++ open:";
	private static final String BATCHEND = " --- clos:";
	private static final String BATCHENT = " ...  ent:";
	private static final String BATCHSTART2 = ",         ";
	private static final String BATCHEND2 = ",         ";
	private static final String BATCHENT2 = ",         ";
	private static final String NOBATCHOPEN = ", notopen ";
	private static final String ALREADOPEN = ", curopen ";
	private static final String NOMATCH = ", notmemb ";

	/**
	 * The params object is kept both here as p and in the base class; the writer params are only
	 * used when output is first opened.
	 */
	public TestDataFileParser(TestDataFileParams param,
			TranFileWriterParams wparam, TransactionMetadata m) {
		super(param, m);
		p = param;
		wp = wparam;
	}

	/**
	 * Closes the deck and then the output file, so the last written file is flushed when reading
	 * ends.
	 */
	@Override
	public synchronized void close() {
		super.close();
		closeOutput();
	}

	/**
	 * Reports counts from the live writer, or from the last closed one once output has been
	 * closed.
	 */
	@Override
	public void logHistory() {
		super.logHistory();
		if (writer != null) {
			writer.logCounts();
		} else if (writer_closed != null) {
			writer_closed.logCounts();
		}
	}

	/**
	 * Moves the closed writer into writer_closed so counts and the last file name stay available;
	 * the next write opens a new writer.
	 */
	void closeOutput() {
		if (writer != null) {
			writer.closeOutput();
			writer_closed = writer;
			writer = null;
		}
	}

	public String getLastFileWrittenFullName() {
		if (writer != null) {
			return writer.getLastFileWrittenFullName();
		} else if (writer_closed != null) {
			return writer_closed.getLastFileWrittenFullName();
		}
		return null;
	}

	/**
	 * Appends the current munge string, deck message number and batch state only when the matching
	 * options are on.
	 */
	@Override
	public String getInfo() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.getInfo());
		if (p.isMungeAny()) {
			sb.append(" munge=" + currentKeyMungeString);
		}
		if (p.MungeEachRecord.get() > 0) {
			sb.append(" decknum=" + msgNum.get());
		}
		if (p.HonorAchBatches.get()) {
			sb.append(", ");
			sb.append(getBatchInfo());
		}
		if (writer != null) {
			sb.append(", writer=" + writer.toString());
		}
		return sb.toString();
	}

	/**
	 * Produces e.g. "o  b#3 bid:0007 e#12" for an open batch, with two spaces instead of "o " when
	 * none is open; empty when batches are not honored.
	 */
	public String getBatchInfo() {
		final StringBuilder sb = new StringBuilder();
		if (!p.HonorAchBatches.get()) {
			return sb.toString();
		}
		if (batchIsOpen.get()) {
			sb.append("o ");
		} else {
			sb.append("  ");
		}
		sb.append(BATCHCOUNT);
		sb.append(batchCount.get());
		sb.append(BATCHID);
		sb.append(batchId);
		sb.append(BATCHENTNUM);
		sb.append(batchEntryCount.get());
		return sb.toString();
	}

	public String getBatchInfo(TransactionParser tp) {
		final StringBuilder sb = new StringBuilder();
		sb.append(getBatchInfo());
		sb.append(", ");
		sb.append(tp.toString());
		return sb.toString();
	}

	/**
	 * render the key or name string for the org needed for test
	 * 
	 * @return
	 */
	public String getMoKey() {
		return p.MOKey.get();
	}

	/**
	 * lookup the org name for the first org with the given key
	 * 
	 * @return
	 */
	String getOrgName(String key) {
		// Looks the org up only on the first call and caches it; when no org has the key, a
		// throttled warning is raised and null returned.
		if (requestedOrg == null) {
			requestedOrg = findOrgForKey(meta, key);
		}
		if (requestedOrg == null) {
			getErrorContext().throttleWarn(getLog(), "5379",
					key);
			return null;
		}
		return requestedOrg.getName();
	}

	/**
	 * pick an org name among the orgs under the given key root, rotating by
	 * message number
	 * 
	 * @return
	 */
	String getRandomOrgName(String key) {
		// Rotates through the orgs by message number rather than at random: with three orgs,
		// message 7 picks index 7 % 3 = 1.
		if (orgs == null) {
			orgs = findOrgsForKey(meta, key, p.MOSkipKeys.get());
		}
		if (orgs == null || orgs.size() == 0) {
			getLog().error("no orgs defined under key " + key);
			return null;
		}
		return orgs.get(msgNum.get() % orgs.size()).getName();
	}

	/**
	 * Records the match index and, if configured, traces its segments with the reason.
	 */
	private synchronized void foundTransaction(TransactionParser tp, int num,
			String info) {
		foundMsgIdx.add(num);
		if (p.ShowTransactionsFound.get()) {
			TraceHelper.traceSegments(getLog(), tp,
					"  tran found " + num + " " + info);
		}
	}

	private synchronized void skippingTransaction(TransactionParser tp,
			int num, String info) {
		showTransactionSkipped(tp, num, info);
	}

	/**
	 * produce tran and munge in one read operation
	 */
	@Override
	public synchronized TransactionParser getTransaction()
			throws OseCodedException {
		// A new deck record is read when none is held or the munge count has reached
		// MungeEachRecord; with MungeEachRecord 3 one record is served as three copies with
		// successive munge strings before the next is read.
		traceHeading("STEP 1: Get next transaction -------");
		TransactionParser parser = currentTransaction.get();
		if (parser == null
				|| currentTransactoinMungeCount.get() >= p.MungeEachRecord
						.get()) {
			// The skip-aware reader is only used when some skip or find option is configured;
			// otherwise records come straight from the deck.
			if (p.isSkipAnyType() || p.isFindAnyType()) {
				parser = getTransactionFromDeckHonoringSkips();
			} else {
				parser = getTransactionFromDeck();
			}
			if (p.isMungeAny()) {
				currentTransactoinMungeCount.set(0);
				currentTransaction.set(parser);
			}
		}
		if (parser == null) {
			return parser;
		}
		// if not munging, post process the deck transaction itself
		if (!p.isMungeAny()) {
			TransactionParser tp = null;
			try {
				tp = postProcessTransaction(parser, false);
			} catch (IOException e) {
				getLog().error(e);
			}
			serveTransaction(tp);
			return tp;
		}
		int curidx = 0;
		final int numstrings = keyMungeStrings.size();
		// An empty munge list yields null, which ends the stream for the caller just like end of
		// deck.
		if (numstrings <= 0) {
			return null;
		}
		// Random mode draws any index each time; sequential mode walks the list and starts over at
		// index 0 after the last string.
		if (p.MungeRandom.get()) {
			curidx = random.nextInt(numstrings);
		} else {
			curidx = currentKeyMungeIdx.get();
			if (curidx >= numstrings) {
				curidx = 0;
			}
		}
		// The chosen string is kept in a field because postProcessTransaction reads it when it
		// applies the munge map.
		currentKeyMungeString = keyMungeStrings.get(curidx);
		currentKeyMungeIdx.set(curidx + 1);
		currentTransactoinMungeCount.incrementAndGet();
		TransactionParser tp = null;
		try {
			// Munging works on a copy so the held deck record stays unchanged for the next copy.
			tp = postProcessTransactionMakingCopy(parser, true);
		} catch (IOException e) {
			getLog().error(e);
		}
		serveTransaction(tp);
		return tp;
	}

	/**
	 * Reads deck records until one passes the skip and find rules. End of deck, or more batches
	 * counted than MaxAchBatches, closes the reader and output and returns null.
	 */
	public synchronized TransactionParser getTransactionFromDeckHonoringSkips()
			throws OseCodedException {
		TransactionParser parser = null;
		for (;;) {
			parser = super.getTransactionFromDeck();
			if (parser == null) {
				getLog().info(
						" . . . . . . no more data " + getIntervalInfo());
				close();
				return null;
			}
			if (p.MaxAchBatches.get() > 0
					&& batchCount.get() > p.MaxAchBatches.get()) {
				getLog().info(
						" . . . . . . no more data , max batches processed "
								+ batchCount.get() + ", " + getIntervalInfo());
				if (parser.isAchHeader()) {
					log.error("current transaction is not a header, coding error!");
				}
				close();
				return null;
			}
			// make sure transaction parser is sane
			final String required = checkAPIRequiredSegments(parser);
			// Missing API segments and orphan batch records are only logged here; the transaction
			// still goes on to the skip and find checks.
			if (required != null) {
				getLog().error(
						"missing API segments " + required + " " + getInfo()
								+ parser.toString());
			}
			if (!checkBatch(parser)) {
				getLog().warn(
						"orphan ACH transaction " + parser.toString() + " "
								+ getInfo());
			}
			// apply skips first, then look for matches
			if (p.isSkipAnyType() || p.isFindAnyType()) {
				final SMHParser smh = parser.getSMH();
				// A record without an SMH segment cannot be tested and is passed over without
				// logging.
				if (smh == null) {
					continue;
				}
				String tt = smh.getTransactionType();
				if (tt != null) {
					// skip
					if (p.isSkipTranType()
							&& startsWithIgnoreCase(tt, p.SkipTranType)) {
						skippingTransaction(parser, msgNum.get(),
								"SkipTranType");
						continue;
					}
				}
				String acct = smh.getSmhAcctType();
				if (acct != null) {
					// skip
					if (p.isSkipAccountType()
							&& isEqualIgnoreCase(acct, p.SkipAcctType)) {
						skippingTransaction(parser, msgNum.get(),
								"SkipAccountType");
						continue;
					}
				}
				String act = smh.getSmhActivityType();
				if (act != null) {
					// skip
					if (p.isSkipActivityType()
							&& isEqualIgnoreCase(act, p.SkipActivityType)) {
						skippingTransaction(parser, msgNum.get(),
								"SkipActivityType");
						continue;
					}
				}
				String chl = smh.getSmhChannelType();
				if (chl != null) {
					// skip
					if (p.isSkipChannelType()
							&& isEqualIgnoreCase(chl, p.SkipChannelType)) {
						skippingTransaction(parser, msgNum.get(),
								"SkipChannelType");
						continue;
					}
				}
				// without any find criteria the unskipped transaction is used
				if (!p.isFindAnyType()) {
					break;
				}
				// now look for matches
				if (tt != null && p.isFindTranType()
						&& containsIgnoreCase(p.FindTranType, tt)
						&& !p.isFindAccountType() && !p.isFindActivityType()
						&& !p.isFindChannelType() && !p.isFindActivityDet1()
						&& !p.isFindActivityDet2() && !p.isFindActivityDet3()) {
					foundTransaction(parser, msgNum.get(), "FindTranType");
					break;
				} else if (acct != null && p.isFindAccountType()
						&& containsIgnoreCase(p.FindAcctType, acct)
						&& !p.isFindActivityType() && !p.isFindChannelType()
						&& !p.isFindActivityDet1() && !p.isFindActivityDet2()
						&& !p.isFindActivityDet3()) {
					foundTransaction(parser, msgNum.get(), "FindAccountType");
					break;
				} else if (act != null && p.isFindActivityType()
						&& containsIgnoreCase(p.FindActivityType, act)
						&& !p.isFindChannelType() && !p.isFindActivityDet1()
						&& !p.isFindActivityDet2() && !p.isFindActivityDet3()) {
					foundTransaction(parser, msgNum.get(), "FindActivityType");
					break;
				} else if (chl != null && p.isFindChannelType()
						&& isEqualIgnoreCase(chl, p.FindChannelType)
						&& !p.isFindActivityDet1() && !p.isFindActivityDet2()
						&& !p.isFindActivityDet3()) {
					foundTransaction(parser, msgNum.get(), "FindChannelType");
					break;
				}
				// FindActivityDetAny accepts the record when any of the three activity detail
				// fields is contained in that property.
				if (p.isFindActivityDetAny()) {
					String det = smh.getSmhActivityDet1();
					if (!StringUtil.isEmpty(det)) {
						if (containsIgnoreCase(p.FindActivityDetAny, det)) {
							foundTransaction(parser, msgNum.get(),
									"FindActivityDetAny");
							break;
						}
					}
					det = smh.getSmhActivityDet2();
					if (!StringUtil.isEmpty(det)) {
						if (containsIgnoreCase(p.FindActivityDetAny, det)) {
							foundTransaction(parser, msgNum.get(),
									"FindActivityDetAny");
							break;
						}
					}
					det = smh.getSmhActivityDet3();
					if (!StringUtil.isEmpty(det)) {
						if (containsIgnoreCase(p.FindActivityDetAny, det)) {
							foundTransaction(parser, msgNum.get(),
									"FindActivityDetAny");
							break;
						}
					}
				}
				// The numbered detail finds follow the same rule: Det1 decides only when Det2 and
				// Det3 are unset, and Det2 only when Det3 is unset.
				if (p.isFindActivityDet1()) {
					final String det = smh.getSmhActivityDet1();
					if (det != null && containsIgnoreCase(p.FindActivityDet1, det)
							&& !p.isFindActivityDet2() && !p.isFindActivityDet3()) {
						foundTransaction(parser, msgNum.get(),
								"FindActivityDet1");
						break;
					}
				}
				if (p.isFindActivityDet2()) {
					final String det = smh.getSmhActivityDet2();
					if (det != null && containsIgnoreCase(p.FindActivityDet2, det)
							&& !p.isFindActivityDet3()) {
						foundTransaction(parser, msgNum.get(),
								"FindActivityDet2");
						break;
					}
				}
				if (p.isFindActivityDet3()) {
					final String det = smh.getSmhActivityDet3();
					if (det != null && containsIgnoreCase(p.FindActivityDet3, det)) {
						foundTransaction(parser, msgNum.get(),
								"FindActivityDet3");
						break;
					}
				}
				// A record that matched no find criterion is logged as skipped and the loop reads
				// the next one.
				if (p.isFindAnyType()) {
					skippingTransaction(parser, msgNum.get(), "not found");
				}
			} else {
				break;
			}
		}
		if (parser == null) {
			return null;
		}
		traceParser(parser, " ");
		return parser;
	}

	/**
	 * Tracks ACH batch state from header, entry and control records: a header opens a batch and
	 * records its id, matching entries raise the entry count, and a matching control closes it and
	 * resets the id and count. Out-of-order records are logged without changing state; false is
	 * returned only for those when SkipAchOrphans is set, and records without a batch id are not
	 * tracked.
	 */
	public boolean checkBatch(TransactionParser parser)
			throws FieldNotFoundException, OseCodedException {
		if (!p.HonorAchBatches.get()) {
			return true;
		}
		String currBatch = parser.getAchBatchId();
		if (StringUtil.isEmpty(currBatch)) {
			return true;
		}
		currBatch = currBatch.trim();
		getLog().trace("batch " + currBatch);
		// A header while a batch is open leaves the open batch and its id in place; only a header
		// with no batch open increments batchCount.
		if (parser.isAchHeader()) {
			if (batchIsOpen.get()) {
				final StringBuilder sb = new StringBuilder();
				sb.append(getCount());
				sb.append(UNEXPSTART);
				sb.append(currBatch);
				sb.append(ALREADOPEN);
				sb.append(getBatchInfo(parser));
				log.info(sb.toString());
				if (p.SkipAchOrphans.get()) {
					return false;// orphan means we don't track batchopen
				}
			} else {
				batchId = currBatch;
				batchIsOpen.set(true);
				batchCount.incrementAndGet();
				final StringBuilder sb = new StringBuilder();
				sb.append(getCount());
				sb.append(BATCHSTART);
				sb.append(currBatch);
				sb.append(BATCHSTART2);
				sb.append(getBatchInfo(parser));
				lev5(sb.toString());
			}
		} else if (parser.isAchControl()) {
			// A control closes the batch only when one is open and its id equals the stored id;
			// otherwise the batch state is left as it was.
			if (!batchIsOpen.get()) {
				final StringBuilder sb = new StringBuilder();
				sb.append(getCount());
				sb.append(UNEXPEND);
				sb.append(currBatch);
				sb.append(NOBATCHOPEN);
				sb.append(getBatchInfo(parser));
				log.info(sb.toString());
				if (p.SkipAchOrphans.get()) {
					return false;// orphan means we don't track close
				}
			} else if (!StringUtil.isEmpty(batchId)
					&& !batchId.equals(currBatch)) {
				final StringBuilder sb = new StringBuilder();
				sb.append(getCount());
				sb.append(UNEXPEND);
				sb.append(currBatch);
				sb.append(NOMATCH);
				sb.append(getBatchInfo(parser));
				log.info(sb.toString());
				if (p.SkipAchOrphans.get()) {
					return false;// orphan means we don't track close
				}
			} else {
				final StringBuilder sb = new StringBuilder();
				sb.append(getCount());
				sb.append(BATCHEND);
				sb.append(currBatch);
				sb.append(BATCHEND2);
				sb.append(getBatchInfo(parser));
				lev5(sb.toString());
				batchIsOpen.set(false);
				batchEntryCount.set(0);
				batchId = "";
			}
		} else {
			// An entry counts toward the open batch only when its id equals the stored batch id.
			if (!batchIsOpen.get()) {
				final StringBuilder sb = new StringBuilder();
				sb.append(getCount());
				sb.append(UNEXPENT);
				sb.append(currBatch);
				sb.append(NOBATCHOPEN);
				sb.append(getBatchInfo(parser));
				log.info(sb.toString());
				if (p.SkipAchOrphans.get()) {
					return false;// orphan means we don't track entry
				}
			} else if (!StringUtil.isEmpty(batchId)
					&& !batchId.equals(currBatch)) {
				final StringBuilder sb = new StringBuilder();
				sb.append(getCount());
				sb.append(UNEXPENT);
				sb.append(currBatch);
				sb.append(NOMATCH);
				sb.append(getBatchInfo(parser));
				log.info(sb.toString());
				if (p.SkipAchOrphans.get()) {
					return false;// orphan means we don't track entry
				}
			} else {
				final StringBuilder sb = new StringBuilder();
				sb.append(getCount());
				sb.append(BATCHENT);
				sb.append(currBatch);
				sb.append(BATCHENT2);
				sb.append(getBatchInfo(parser));
				lev5(sb.toString());
				batchEntryCount.incrementAndGet();
			}
		}
		return true;
	}

	/**
	 * @param mungeIt
	 *            if true then munge the copy during post processing
	 * @return the post processed copy
	 * @throws OseCodedException
	 * @throws IOException
	 */
	private TransactionParser postProcessTransactionMakingCopy(
			TransactionParser parser, boolean mungeIt)
			throws OseCodedException, IOException {
		// copy is required when Munging each record because otherwise
		// we inadvertently make all the master records identical,
		// so must make copy
		final TransactionParser copy = new TransactionParser(
				parser.getErrorContext(), parser.getMetadata(),
				parser.serialize(), parser.getEncoding());
		copy.parseSegments();
		postProcessTransaction(copy, mungeIt);
		traceParser(copy, "trancopiedto ");
		return copy;
	}

	/**
	 * note that output is a function of tranfilter, tran time, munging etc
	 * 
	 * @param parser
	 * @return
	 * @throws OseCodedException
	 * @throws IOException
	 */
	private TransactionParser postProcessTransaction(TransactionParser parser,
			boolean mungeIt) throws OseCodedException, IOException {
		if (parser == null) {
			return null;
		}
		if (!StringUtil.isEmpty(p.FilterTranSeg.get())) {
			filterTranSegments(parser, p.FilterTranSeg.get());
		}
		if (p.SetTranTime.get()) {
			setTranTime(parser);
		}
		// SetAppPing of 0 or more zeros that many leading characters of the account, card and
		// customer numbers; 0 zeros the whole value, as prefixWithZeros does.
		if (p.SetAppPing.get() >= 0) {
			setFldZero(log, parser, "aqo_acct_num",
					p.SetAppPing.get());
			setFldZero(log, parser, "hqo_card_num",
					p.SetAppPing.get());
			setFldZero(log, parser, "xqo_cust_num",
					p.SetAppPing.get());
		}
		if (p.SetSmhTranId.get()) {
			// The shared counter is advanced before use, so each served transaction gets a new id.
			setSmhTranId(parser, p.SmhTranIdInitValue.incrementAndGet());
		}
		boolean isNewAcct = true;
		boolean isNewCard = true;
		if (p.FindUniqueAccts.get()) {
			isNewAcct = servedStats.isNewAcct(parser.getAcctNum());
		}
		if (p.FindUniqueCards.get()) {
			isNewCard = servedStats.isNewCard(parser.getCardNum());
		}
		if (mungeIt) {
			traceParser(parser, "tranpremunge ");
			// note this snapshot set by getTransaction()
			for (TestDataFileParams.TestDataFileParserFieldParams tfp : p.mungemap
					.values()) {
				munge(parser, tfp, currentKeyMungeString);
			}
			traceParser(parser, "tranmungedto ");
		}
		if (p.SetRandomDigits.get()) {
			setRandomDigits(parser);
		}
		if (p.isFudgeTime()) {
			setTranTimeFudged(parser, randomfudger.nextInt(p.FudgeTranTimeMs
					.get()));
		}
		// Blanking happens on every Nth message: a rate of 4 blanks the account on messages 0, 4,
		// 8 and so on.
		if (p.BlankAcctRate.get() > 0) {
			if (getMsgNum() % p.BlankAcctRate.get() == 0) {
				setAcctNumBlank(log, parser);
			}
		}
		if (p.BlankCardRate.get() > 0) {
			if (getMsgNum() % p.BlankCardRate.get() == 0) {
				setCardNumBlank(log, parser);
			}
		}
		if (p.BlankCustRate.get() > 0) {
			if (getMsgNum() % p.BlankCustRate.get() == 0) {
				setCustNumBlank(log, parser);
			}
		}
		boolean okToInitOutput = false;
		if (parser.isAchHeader()) {
			okToInitOutput = true;
		}
		if (p.CreateOutputFile.get()) {
			// With unique checks off both flags stay true, so every transaction is eligible for
			// output.
			if (isNewAcct || isNewCard) {
				if (p.SplitNum.get() > 0) {
					if (writer == null) {
						initOutput();
					}
					// Once the file holds SplitNum transactions a new file is started, but only
					// when the current record is an ACH header, so a batch is not split across
					// files.
					if (writer != null
							&& writer.numTranWrittenToFile.get() >= p.SplitNum
							.get()) {
						if (okToInitOutput) {
							initOutput();// split only at header!
						}
					}
				}
				// Messages from MungeTranIdx through MungeTranIdx + MungeTranIdxRepeat are not
				// written; e.g. index 10 with repeat 2 leaves out messages 10, 11 and 12. A value
				// of -1 or lower writes everything.
				if (p.MungeTranIdx.get() <= -1
						|| getMsgNum() < p.MungeTranIdx.get() || getMsgNum() > p.MungeTranIdx
								.get() + p.MungeTranIdxRepeat.get()) {
					write(parser);
				}
			}
		}
		traceParser(parser, "   pp result ");
		return parser;
	}

	/**
	 * create new file for writing only. does nothing for tran parsing
	 * 
	 * @throws IOException
	 */
	public void initOutput() throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append("." + p.SplitNum.get());
		sb.append(".msg" + servedStats.getTranCount());
		if (p.HonorAchBatches.get()) {
			sb.append(".batch" + batchCount.get());
		}
		if (writer == null && wp != null) {
			writer = new TranFileWriter(wp);
		}
		if (writer != null) {
			writer.initOutput(sb.toString());
		}
	}

	@Override
	void init() throws IOException {
		super.init();
		if (p.isMungeAny()) {
			if (keyMungeStrings == null) {
				keyMungeStrings = new ArrayList<String>();
				char[] buf = null;
				final char[] symbols = new char[36];
				for (int idx = 0; idx < 10; ++idx) {
					symbols[idx] = (char) ('0' + idx);
				}
				for (int idx = 10; idx < 36; ++idx) {
					symbols[idx] = (char) ('a' + idx - 10);
				}
				for (int x = p.MungeX.get(); x < p.MungeX.get()
						+ p.MungeXNum.get(); x++) {
					for (int y = p.MungeY.get(); y < p.MungeY.get()
							+ p.MungeYNum.get(); y++) {
						buf = new char[2];
						buf[0] = symbols[x];
						buf[1] = symbols[y];
						final String s = new String(buf);
						if (keyMungeStrings.contains(s)) {
							log.error("CODING ERROR already there " + s);
						} else {
							keyMungeStrings.add(s);
						}
					}
				}
				log.info("        note " + keyMungeStrings.size()
						+ " munge elements, values: " + keyMungeStrings);
				currentKeyMungeIdx.set(0);
			}
		}
	}

	@Override
	public void logCounts() {
		super.logCounts();
		if (writer != null) {
			writer.logCounts();
		} else if (writer_closed != null) {
			writer_closed.logCounts();
		}
	}

	/**
	 * Both write forms open output on first use, so a write works even when splitting is off.
	 */
	public void write(TransactionParser tp) throws IOException {
		if (writer == null) {
			initOutput();
		}
		if (writer != null) {
			writer.write(tp);
		}
	}

	public void write(byte[] tp) throws IOException {
		if (writer == null) {
			initOutput();
		}
		if (writer != null) {
			writer.write(tp);
		}
	}

	/**
	 * generic routine to remove segments for e.g table generation testing
	 * 
	 * @param acros
	 *            comma list of acronyms to delete (all occurence!)
	 */
	public void filterTranSegments(TransactionParser tp, String acros) {
		final List<Integer> excess = new ArrayList<Integer>();
		for (SegmentParser sp : tp.getSegmentMap().values()) {
			final String acro = sp.getAcronym();
			if (acros.contains(acro) || acros.contains(acro.toUpperCase())) {
				excess.add(sp.getSortOrder());
			}
		}
		if (excess.size() == 0) {
			return;
		}
		traceMsg(" excess segs ", excess.toString());
		tracePP(tp, "pre del segs ");
		for (Integer s : excess) {
			tp.deleteSegmentbySortOrder(s);
		}
		tracePP(tp, "deleted segs ");
	}

	/**
	 * encodes the id in the configured base and stores it as the smh client
	 * tran type
	 * 
	 * @param tp
	 * @throws OseCodedException
	 */
	void setSmhTranId(TransactionParser tp, long id) throws OseCodedException {
		// Encodes the id with Long.toString in the configured radix, e.g. 35 in base 36 is "z" and
		// 255 in base 16 is "ff"; a radix outside 2 to 36 falls back to base 10.
		final SMHParser smh = tp.getSMH();
		final String coded = Long.toString(id, p.SmhTranIdBase.get());
		tracePP(tp, " setting smh tran id to " + id + " coded as " + coded
				+ " ");
		smh.setSmhClientTranType(coded);
		tracePP(tp, "done set smh tran id to " + id + " coded as " + coded
				+ " ");
	}

	/**
	 * either gets given orgname or an org identified by given key
	 */
	@Override
	protected boolean setOrgName(byte[] mb) throws OseCodedException {
		// The base class's org name handling runs first; only if it sets nothing is an org derived
		// from the MO key, rotating by message number or taking the first exact key match.
		if (super.setOrgName(mb)) {
			return true;
		}
		if (getMoKey() == null) {
			return false;
		}
		String oname = null;
		if (p.MORandom.get()) {
			oname = getRandomOrgName(getMoKey());
		} else {
			oname = getOrgName(getMoKey());
		}
		if (StringUtil.isEmpty(oname)) {
			return false;
		}
		setOrgName(mb, oname);
		return true;
	}

	@Override
	public org.apache.log4j.Logger getLog() {
		return log;
	}

	/**
	 * Traces segments only when post-process tracing is on.
	 */
	public void tracePP(TransactionParser tp, String msg) {
		if (p.TracePostProcess.get()) {
			TraceHelper.traceSegments(getLog(), tp, msg);
		}
	}

	/**
	 * Concatenates the live and the last closed writer descriptions; either part is empty when
	 * that writer is absent.
	 */
	public String toStringWriterOnly() {
		final StringBuilder sb = new StringBuilder();
		if (writer != null) {
			sb.append(writer.toString());
		}
		if (writer_closed != null) {
			sb.append(writer_closed.toString());
		}
		return sb.toString();

	}
}
