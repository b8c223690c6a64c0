/*
 * Turns runtime state into metric rows (CsvRow) and writes them out as CSV or as name=value text.
 * Static factories read connection, database, state-machine, scoring-context and parameter objects
 * and fill in rows. Because CsvRow and CsvInterval are inner classes, every row is created through
 * the shared instance. A CsvInterval gathers rows for one measurement interval and adds a prefix
 * to each line: interval tag, interval number, start and finish dates, and task name. The global
 * LogPerfDataForSAS flag picks the SAS or Excel date form each time a row is rendered. Count rows
 * whose value is zero are left out of the output.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.ConsoleInterfaceBase;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TPS;
import com.ralnoro.finserv.creditfraud.ose.dao.DbServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * these are metrics that can be reported
 */
public class CsvMetrics implements CsvConstants {
	public static int NOINTERVAL = 0;
	public static int NOCLEARNUM = 0;
	// for output otherwise it is the printability that matters
	// more to be like system level logs
	public static final AtomicBoolean LogPerfDataForSAS = new AtomicBoolean(true);
	
	/**
	 * add a cluster with one call
	 */
	public class CsvInterval {
		/**
		 * The tag is printed as its lname label, first in each prefixed line. inum comes second.
		 * cnum appears only in toString.
		 */
		private final OseMetricIntervalType itag;
		private final long inum;
		private final long cnum;
		private final Date istart;
		private final Date ifinish;
		/**
		 * The bucket's id is resolved to a task name for the last prefix column. toString prints
		 * the bucket's name instead.
		 */
		private final ProcessorMeasBucketed.ProcessorMeasBucketTypes bucket;
		/**
		 * Starts as null and is created lazily by add, addAll and hasRows. log and write call
		 * iterator() on it directly, so add, addAll, setRows or hasRows must run before output.
		 */
		private AtomicReference<ArrayList<CsvRow>> cols = new AtomicReference<ArrayList<CsvRow>>();

		/**
		 * The parameter order is type, bucket, clear number, interval number, start, finish. Note
		 * that cn comes before in, which is how newInterval passes getClearNum and getIntervalNum.
		 */
		public CsvInterval(OseMetricIntervalType it, ProcessorMeasBucketed.ProcessorMeasBucketTypes bt, long cn, long in, Date st, Date fin) {
			this.itag = it;
			this.inum = in;
			this.cnum = cn;
			this.istart = st;
			this.ifinish = fin;
			this.bucket = bt;
		}

		/**
		 * The list is fetched again after setRows because the local still holds null. setRows is
		 * synchronized on the same monitor and the lock is reentrant, so the nested call does not
		 * block.
		 */
		public synchronized void add(CsvRow c) {
			ArrayList<CsvRow> rows = cols.get();
			if (rows == null) {
				setRows(new ArrayList<CsvRow>());
			}
			cols.get().add(c);
		}

		/**
		 * Copies the elements one at a time into this interval's list, so the list l itself is not
		 * kept.
		 */
		public synchronized void addAll(List<CsvRow> l) {
			ArrayList<CsvRow> rows = cols.get();
			if (rows == null) {
				setRows(new ArrayList<CsvRow>());
			}
			for (CsvRow c : l) {
				cols.get().add(c);
			}
		}

		/**
		 * Builds "tag,inum," then the TPS date text, then the task name and a comma. No comma is
		 * added here between the dates and the task name. Alignment with the istart, ifinish and
		 * ibucket headers of toColNames therefore depends on the text TPS returns.
		 */
		private String getIntervalPrefix() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.itag);
			sb.append(",");
			sb.append(this.inum);
			sb.append(",");
			if (LogPerfDataForSAS.get()) {
				// sas dates need this special format
				sb.append(TPS.toIntervalCSVforSAS(this.istart, this.ifinish));
			} else {
				// excel dates need this special format
				sb.append(TPS.toIntervalCSVforExcel(this.istart, this.ifinish));
			}
			sb.append(ProcessorContext.getTaskName(this.bucket.getId()));
			sb.append(",");
			return sb.toString();
		}

		/**
		 * Installs an empty list when there is none, so a later log or write finds a list. The
		 * result counts zero-valued count rows too, so this can return true even when log or write
		 * would print nothing.
		 */
		public boolean hasRows() {
			ArrayList<CsvRow> rows = cols.get();
			if (rows == null) {
				rows = new ArrayList<CsvRow>();
				setRows(rows);
			}
			return (rows.size() > 0);
		}

		/**
		 * The prefix is computed once and shared by every row. Returns the number of lines
		 * emitted. For example, three rows where one is a count with value 0 returns 2.
		 */
		public int log(Logger l, boolean ascsv) {
			int count = 0;
			String prefix = this.getIntervalPrefix();
			ArrayList<CsvRow> rows = cols.get();
			Iterator<CsvRow> riter = rows.iterator();
			while (riter.hasNext()) {
				CsvRow r = riter.next();
				Long rm1val = r.m1val.get();
				// don't print 0 numbers
				if ((rm1val != null) && (r.typ == CsvMetrics.OseMetricType.count) && (rm1val == 0)) {
					continue;
				}
				if (ascsv) {
					// In CSV mode each row is stamped with the server name and app info before
					// rendering. This changes the row itself, so the srv columns keep these values
					// in later renders. write does not do this stamping.
					r.setSrv(SystemContext.getServerName(), SystemContext.getServerAppInfo());
					l.info(prefix + r.toCSV());
				} else {
					// Text mode prints the row alone, without the interval prefix.
					l.info(r.toString());
				}
				count++;
			}
			return count;
		}

		/**
		 * Replaces the whole list, so any rows added earlier are dropped from this interval.
		 */
		public synchronized void setRows(ArrayList<CsvRow> c) {
			cols.set(c);
		}

		/**
		 * Header for the five prefix columns. The trailing comma lets a row header be appended
		 * directly after it.
		 */
		public String toColNames() {
			StringBuilder sb = new StringBuilder();
			sb.append("itype");
			sb.append(",");
			sb.append("inum");
			sb.append(",");
			sb.append("istart");
			sb.append(",");
			sb.append("ifinish");
			sb.append(",");
			sb.append("ibucket");
			sb.append(",");
			return sb.toString();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Interval type");
			sb.append(this.itag);
			sb.append(this.cnum);
			sb.append(":");
			sb.append(this.inum);
			sb.append("Bucket ");
			sb.append(this.bucket.getName());
			return sb.toString();
		}

		/**
		 * Same row filter as log, but output goes to the writer and no server stamp is added. Text
		 * mode puts inum and a space before each row. Each line is flushed as it is written, so
		 * rows already written stay in the file if a later write throws. The IOException
		 * propagates and the partial count is lost.
		 */
		public int write(BufferedWriter o, boolean ascsv) throws IOException {
			int count = 0;
			String prefix = this.getIntervalPrefix();
			ArrayList<CsvRow> rows = cols.get();
			Iterator<CsvRow> riter = rows.iterator();
			while (riter.hasNext()) {
				CsvRow r = riter.next();
				Long rm1val = r.m1val.get();
				// don't print 0 numbers
				if ((rm1val != null) && (r.typ == CsvMetrics.OseMetricType.count) && (rm1val == 0)) {
					continue;
				}
				if (ascsv) {
					o.write(prefix + r.toCSV());
				} else {
					o.write(this.inum + " " + r.toString());
				}
				count++;
				o.newLine();
				o.flush();
			}
			return count;
		}

	}

	/**
	 * Null counts as empty and both sides are trimmed. So isEqualIgnoreCase(null, "  ") is true,
	 * and " Abc" equals "aBC".
	 */
	public static boolean isEqualIgnoreCase(String s1, String s2) {
		String s1val = "";
		if (s1 != null) {
			s1val = s1.trim();
		}
		String s2val = "";
		if (s2 != null) {
			s2val = s2.trim();
		}
		return s1val.equalsIgnoreCase(s2val);
	}

	/**
	 * one cluster of data for reporting
	 */
	public class CsvRow extends ConsoleInterfaceBase {
		/**
		 * The type decides the first column, whether a zero value is suppressed, and which keys
		 * the console methods produce.
		 */
		protected OseMetricType typ;

		/**
		 * The enum categories supply the header names. The cval and sval text below, when set,
		 * replaces the enum label in rendered rows.
		 */
		protected CsvMetrics.OseMetricCat1 c;
		protected CsvMetrics.OseMetricCat2 s;

		protected String cval;
		protected String sval;

		/**
		 * The metric kinds give the name part of name=value text through their lname.
		 */
		protected CsvMetrics.OseMetric1 m1;
		protected CsvMetrics.OseMetric2 m2;
		protected CsvMetrics.OseMetric3 m3;

		/**
		 * A numeric first value takes priority over m1valobj when rendering. m1valobj is only
		 * formatted when it is a Date.
		 */
		protected final AtomicReference<Long> m1val = new AtomicReference<Long>();
		protected final AtomicReference<Object> m1valobj = new AtomicReference<Object>();
		protected final AtomicReference<Double> m2val = new AtomicReference<Double>();
		protected final AtomicReference<Double> m3val = new AtomicReference<Double>();
		/**
		 * Filled as a side effect of rendering a Date value, or through setNiceVal. Rendered as
		 * "0" when empty.
		 */
		private final AtomicReference<String> niceval = new AtomicReference<String>();

		// additional attributes
		private final AtomicReference<String> srv1 = new AtomicReference<String>();
		private final AtomicReference<String> srv2 = new AtomicReference<String>();
		private final AtomicReference<String> info1 = new AtomicReference<String>();
		private final AtomicReference<String> info2 = new AtomicReference<String>();
		private final AtomicReference<String> info3 = new AtomicReference<String>();
		private final AtomicReference<String> info4 = new AtomicReference<String>();
		/**
		 * Once true, four info columns are appended to every render of this row. Rows with and
		 * without info therefore have different column counts.
		 */
		final AtomicBoolean hasInfo = new AtomicBoolean(false);

		public CsvRow(OseMetricType mtype) {
			this.typ = mtype;
		}

		/**
		 * A null or blank v leaves cval unchanged. When cval stays null, rendering falls back to
		 * the enum label. Values are trimmed and passed through removeSpecialCharsForCSV.
		 */
		public void setCat1(OseMetricCat1 t, String v) {
			c = t;
			if (!StringUtil.isEmpty(v)) {
				cval = StringUtil.removeSpecialCharsForCSV(v.trim());
			}
		}

		/**
		 * Uses the enum's label as the text, for example "Total" for tot.
		 */
		public void setCat2(OseMetricCat2 t) {
			s = t;
			sval = t.toString();
		}

		public void setCat2(OseMetricCat2 t, String v) {
			s = t;
			if (!StringUtil.isEmpty(v)) {
				sval = StringUtil.removeSpecialCharsForCSV(v.trim());
			}
		}

		/**
		 * Writes only m1val and leaves m1valobj as it was. Setting both means the long wins when
		 * rendered.
		 */
		public void setM1(OseMetric1 t, long c) {
			m1val.set(new Long(c));
			m1 = t;
		}

		/**
		 * Writes only m1valobj. Any long set earlier through the other overload still wins when
		 * rendered.
		 */
		public void setM1(OseMetric1 t, Object c) {
			m1valobj.set(c);
			m1 = t;
		}

		public void setM2(OseMetric2 t, double c) {
			m2val.set(new Double(c));
			m2 = t;
		}

		public void setM3(OseMetric3 t, double c) {
			m3val.set(new Double(c));
			m3 = t;
		}

		/**
		 * Empty input is ignored, so an existing nice value is kept.
		 */
		public void setNiceVal(String s1) {
			if (!StringUtil.isEmpty(s1)) {
				niceval.set(StringUtil.removeSpecialCharsForCSV(s1.trim()));
			}
		}

		public void setSrv(String s1, String s2) {
			if (!StringUtil.isEmpty(s1)) {
				srv1.set(StringUtil.removeSpecialCharsForCSV(s1.trim()));
			}
			if (!StringUtil.isEmpty(s2)) {
				srv2.set(StringUtil.removeSpecialCharsForCSV(s2.trim()));
			}
		}

		/**
		 * hasInfo is set even when s1 is empty, which makes the info columns appear with "0".
		 */
		public void setInfo1(String s1) {
			if (!StringUtil.isEmpty(s1)) {
				info1.set(StringUtil.removeSpecialCharsForCSV(s1.trim()));
			}
			hasInfo.set(true);
		}

		/**
		 * As with setInfo1, hasInfo turns on even when all three arguments are empty.
		 */
		public void setInfo(String s2, String s3, String s4) {
			if (!StringUtil.isEmpty(s2)) {
				info2.set(StringUtil.removeSpecialCharsForCSV(s2.trim()));
			}
			if (!StringUtil.isEmpty(s3)) {
				info3.set(StringUtil.removeSpecialCharsForCSV(s3.trim()));
			}
			if (!StringUtil.isEmpty(s4)) {
				info4.set(StringUtil.removeSpecialCharsForCSV(s4.trim()));
			}
			hasInfo.set(true);
		}

		/**
		 * Uses the enum labels, not the cval or sval text. An unset field leaves an empty slot
		 * between commas.
		 */
		public String toColNames() {
			StringBuilder sb = new StringBuilder();
			if (this.typ != null) {
				sb.append(this.typ);
			}
			sb.append(",");
			if (c != null) {
				sb.append(c);
			}
			sb.append(",");
			if (s != null) {
				sb.append(s);
			}
			sb.append(",");
			if (m1 != null) {
				sb.append(m1);
			}
			sb.append(",");
			if (m2 != null) {
				sb.append(m2);
			}
			sb.append(",");
			if (m3 != null) {
				sb.append(m3);
			}
			sb.append(",");
			return sb.toString();
		}

		/**
		 * log this class as name-value pairs like Count1 x rate1 y
		 */
		public List<String> toConsoleNameValuePairs() {
			List<String> l = new ArrayList<String>();
			StringBuilder prefix = new StringBuilder();
			prefix.append("ose");
			if (cval != null) {
				prefix.append(cval);
			}
			if (sval != null) {
				prefix.append(sval);
			}
			StringBuilder sb = new StringBuilder();
			Long thism1val = this.m1val.get();
			Double thism3val = this.m3val.get();
			if (this.typ == CsvMetrics.OseMetricType.count) {
				if (thism1val != null) {
					sb.append(prefix);
					sb.append("Count");
					sb.append("=");
					sb.append(thism1val);
					l.add(sb.toString());
				}

			} else if (this.typ == CsvMetrics.OseMetricType.guage) {
				if (thism1val != null) {
					// want this to be fast so just print this value if avail
					sb.append(prefix);
					sb.append("Guage");
					sb.append("=");
					sb.append(thism1val);
					l.add(sb.toString());
				}

			} else if (this.typ == CsvMetrics.OseMetricType.avg) {
				if (thism1val != null) {
					sb.append(prefix);
					sb.append("ProcCount");
					sb.append("=");
					sb.append(thism1val);
					l.add(sb.toString());
				}
				if (thism3val != null) {
					// A fresh builder, so the ProcMsec entry does not carry the ProcCount text.
					sb = new StringBuilder();
					sb.append(prefix);
					sb.append("ProcMsec");
					sb.append("=");
					sb.append(thism3val);
					l.add(sb.toString());
				}
			}
			return l;
		}

		/**
		 * Fixed headers for the first six CSV columns, which are the same for every row.
		 */
		public String toGenericColNames() {
			StringBuilder sb = new StringBuilder();

			sb.append("type");
			sb.append(",");
			sb.append("task");
			sb.append(",");
			sb.append("subtask");
			sb.append(",");
			sb.append("num");
			sb.append(",");
			sb.append("rate");
			sb.append(",");
			sb.append("time");
			sb.append(",");

			return sb.toString();
		}

		/**
		 * Comma-separated values with no names, for the interval prefix and for file output.
		 */
		public String toCSV() {
			return toString(false);
		}

		@Override
		public String toString() {
			return toString(true);
		}

		/**
		 * log this class as name-value pairs like Count1 x rate1 y
		 */
		@Override
		public Map<String, Object> createConsoleMetrics() {
			Map<String, Object> stats = new HashMap<String, Object>();
			StringBuilder prefix = new StringBuilder();
			prefix.append("ose");
			if (cval != null) {
				prefix.append(cval);
			}
			if (sval != null) {
				prefix.append(sval);
			}
			StringBuilder sb = new StringBuilder();
			Long thism1val = m1val.get();
			Double thism3val = m3val.get();
			if (this.typ == CsvMetrics.OseMetricType.count) {
				if (thism1val != null) {
					sb.append(prefix);
					sb.append("Count");
					stats.put(sb.toString(), thism1val);
				}

			} else if (this.typ == CsvMetrics.OseMetricType.guage) {
				if (thism1val != null) {
					// want this to be fast so just print this value if avail
					sb.append(prefix);
					sb.append("Guage");
					stats.put(sb.toString(), thism1val);
				}

			} else if (this.typ == CsvMetrics.OseMetricType.avg) {
				if (thism1val != null) {
					sb.append(prefix);
					sb.append("ProcCount");
					stats.put(sb.toString(), thism1val);
				}
				if (thism3val != null) {
					sb = new StringBuilder();
					sb.append(prefix);
					sb.append("ProcMsec");
					stats.put(sb.toString(), thism3val);
				}
			}
			return stats;
		}

		/**
		 * Column order is type, cat1, cat2, m1, m2, m3, nice, srv1, srv2, and then info1 to info4
		 * when hasInfo is set. Each column is followed by the delimiter, so the output ends with a
		 * trailing delimiter.
		 */
		public String toString(boolean sn) {
			String delim = ",";
			if (sn) {
				delim = " ";
			}
			StringBuilder sb = new StringBuilder();
			if (this.typ != null) {
				sb.append(this.typ);
			}
			sb.append(delim);
			if (cval != null) {
				sb.append(cval);
			} else if (this.c != null) {
				sb.append(this.c.toString());
			}
			sb.append(delim);
			if (sval != null) {
				sb.append(sval);
			} else if (this.s != null) {
				sb.append(this.s.toString());
			}
			sb.append(delim);

			// upd for histos
			Object lmv = m1val.get();
			// With no numeric value, a Date object becomes a SAS date from TPS or the
			// Excel-formatted text, depending on the flag. In both cases the Excel text is stored
			// as the nice value, which persists for later renders.
			if (lmv == null) {
				Object o = this.m1valobj.get();
				if (Date.class.isInstance(o)) {
					Date dateobj = (Date) o;
					// SAS doesn't really handle millisecs right here
					SimpleDateFormat exceldt = new SimpleDateFormat(Constants.excelformatstr);
					String nicetime = exceldt.format(dateobj);
					if (LogPerfDataForSAS.get()) {
						lmv = TPS.toSASDate(dateobj);
					} else {
						// yes this looks goofy for a raw date but this will
						// make it look better than the sas version
						// but it will take length space
						lmv = nicetime;
					}
					setNiceVal(nicetime);
				}
			}
			// The name defaults to "m1name" when no metric kind is set or its label is empty.
			String name = "m1name";
			if ((this.m1) != null) {
				if (StringUtil.isEmpty(this.m1.lname)) {
				} else {
					name = this.m1.lname;
				}
			}
			// A missing value, or a non-Date object in m1valobj, is rendered as "0".
			if (lmv == null) {
				lmv = "0";
			}
			if (sn) {
				sb.append(StringHelper.toStringNameVal(name, lmv));
			} else {
				sb.append(lmv);
			}
			sb.append(delim);
			Double ldv = m2val.get();
			name = "m2name";
			if ((this.m2) != null) {
				if (StringUtil.isEmpty(this.m2.lname)) {
				} else {
					name = this.m2.lname;
				}
			}
			if (ldv != null) {
				if (sn) {
					sb.append(StringHelper.toStringNameVal(name, ldv));
				} else {
					sb.append(ldv);
				}
			} else {
				// In CSV mode a missing value becomes "0" to keep the column. In text mode the
				// pair is omitted but the delimiter is still added.
				if (!sn) {
					sb.append("0");
				}
			}
			sb.append(delim);
			ldv = m3val.get();
			name = "m3name";
			if ((this.m3) != null) {
				if (StringUtil.isEmpty(this.m3.lname)) {
				} else {
					name = this.m3.lname;
				}
			}
			if (ldv != null) {
				if (sn) {
					sb.append(StringHelper.toStringNameVal(name, ldv));
				} else {
					sb.append(ldv);
				}
			} else {
				if (!sn) {
					sb.append("0");
				}
			}
			sb.append(delim);
			// add a nice str printed version
			String niceval = this.niceval.get();
			// An empty nice value is shown as "0", the same placeholder used by the srv and info
			// columns.
			if (StringUtil.isEmpty(niceval)) {
				niceval = "0";
			}
			if (sn) {
				sb.append(StringHelper.toStringNameVal("nice", niceval));
			} else {
				sb.append(niceval);
			}

			sb.append(delim);
			// add additional attributes
			String srvval = srv1.get();
			if (StringUtil.isEmpty(srvval)) {
				srvval = "0";
			}
			if (sn) {
				sb.append(StringHelper.toStringNameVal("srv1", srvval));
			} else {
				sb.append(srvval);
			}

			sb.append(delim);
			srvval = srv2.get();
			if (StringUtil.isEmpty(srvval)) {
				srvval = "0";
			}
			if (sn) {
				sb.append(StringHelper.toStringNameVal("srv2", srvval));
			} else {
				sb.append(srvval);
			}
			sb.append(delim);

			// add optional fields that have been set unlike other fields, they
			// should either be all on or all off for the row
			if (this.hasInfo.get()) {
				String val = info1.get();
				if (StringUtil.isEmpty(val)) {
					val = "0";
				}
				if (sn) {
					sb.append(StringHelper.toStringNameVal("info1", val));
				} else {
					sb.append(val);
				}
				sb.append(delim);

				// add a nice str printed version multiple info fields so need
				// delims between them
				val = info2.get();
				if (StringUtil.isEmpty(val)) {
					val = "0";
				}
				if (sn) {
					sb.append(StringHelper.toStringNameVal("info2", val));
				} else {
					sb.append(val);
				}
				sb.append(delim);
				val = info3.get();
				if (StringUtil.isEmpty(val)) {
					val = "0";
				}
				if (sn) {
					sb.append(StringHelper.toStringNameVal("info3", val));
				} else {
					sb.append(val);
				}
				sb.append(delim);
				val = info4.get();
				if (StringUtil.isEmpty(val)) {
					val = "0";
				}
				if (sn) {
					sb.append(StringHelper.toStringNameVal("info4", val));
				} else {
					sb.append(val);
				}
				sb.append(delim);
			}
			return sb.toString();
		}

		/**
		 * Writes one row without any interval prefix, then a newline and a flush.
		 */
		public void write(BufferedWriter o, boolean ascsv) throws IOException {
			if (ascsv) {
				o.write(toCSV());
			} else {
				o.write(toString());
			}
			o.newLine();
			o.flush();
		}

		@Override
		public Map<String,String> getConsoleResourceEntries() {
			Map<String,String> msgs = new HashMap<String,String>();
			return msgs;
		}

	}
	

	// metrics
	public enum OseMetric1 {
		/**
		 * lname is the printed label and the value-name in text output. num, ntran and nops all
		 * print as "num", so output cannot tell them apart.
		 */
		num("num"), ntran("num"), nops("num"), budget("budget"), overbudget("overbudget"), time("time"), hwmark("himark"), overhwmark("hinum"), zeroops("lownum");

		String lname = "unmatched";

		OseMetric1(String s2) {
			this.lname = s2;
		}

		@Override
		public String toString() {
			return this.lname;
		}
	}

	public enum OseMetric2 {
		avg("avg"), tps("tps");

		String lname = "unmatched";

		OseMetric2(String s2) {
			this.lname = s2;
		}

		@Override
		public String toString() {
			return this.lname;
		}
	}

	public enum OseMetric3 {
		/**
		 * minMs and minDt both print "min", and maxDt and maxMs both print "max".
		 */
		eSec("elapSec"), hiMs("hitot"), totMs("tot"), minMs("min"), maxDt("max"), minDt("min"), maxMs("max");

		String lname = "unmatched";

		OseMetric3(String s2) {
			this.lname = s2;
		}

		@Override
		public String toString() {
			return this.lname;
		}
	}

	// categories
	public enum OseMetricCat1 {
		/**
		 * sys and jvm both print as "Sys".
		 */
		task("Task"), fname("Field"), code("Code"), opname("Op"), sys("Sys"), jvm("Sys"), sas("Sas"), conn("Conn"), pp("PPQ"), dbconn("DbConn");

		String lname = "unmatched";

		OseMetricCat1(String s2) {
			this.lname = s2;
		}

		@Override
		public String toString() {
			return this.lname;
		}
	}

	/**
	 * tot and nocnum both print as "Total".
	 */
	public enum OseMetricCat2 {
		// in this form this has an Id
		// maybe need more unique names
		subtask("Subtask"), fval("FieldVal"), cval("CodeVal"), opval("OpVal"), tot("Total"), nocnum("Total"), cnum("ConnId");

		String lname = "unmatched";

		OseMetricCat2(String s2) {
			this.lname = s2;
		}

		@Override
		public String toString() {
			return this.lname;
		}
	}

	public enum OseMetricIntervalType {
		/**
		 * Each constant prints its own letter, except S, which prints as "T".
		 */
		A("A"), C("C"), H("H"), F("F"), S("T"), M("M");
		String lname = "unmatched";

		OseMetricIntervalType(String s2) {
			this.lname = s2;
		}

		@Override
		public String toString() {
			return this.lname;
		}
	}

	public enum OseMetricType {
		/**
		 * Only count, guage and avg rows produce console entries. Only count rows are dropped by
		 * interval output when zero.
		 */
		count("Count"), guage("Guage"), avg("Avg"), min("Min"), max("Max"), tps("Tps"), length("Len"), stat("Config"), time("Time");
		String lname = "unmatched";

		OseMetricType(String s2) {
			this.lname = s2;
		}

		@Override
		public String toString() {
			return this.lname;
		}
	}

	/**
	 * The single outer instance needed to construct the inner CsvRow and CsvInterval objects.
	 * Every factory below uses it.
	 */
	public static final CsvMetrics instance = new CsvMetrics();

	// creates empty record
	public static CsvRow createAvg() {
		// Empty avg row. Categories and values are added by the caller.
		CsvRow c = instance.new CsvRow(OseMetricType.avg);
		return c;
	}

	// creates empty record
	public static CsvRow createConfig() {
		CsvRow r = instance.new CsvRow(OseMetricType.stat);
		return r;
	}

	public static CsvRow createCount() {
		CsvRow r = instance.new CsvRow(OseMetricType.count);
		return r;
	}

	/**
	 * Blank gauge row, used by the filled-in gauge factories and for build-number rows.
	 */
	private static CsvRow createGuage() {
		CsvRow r = instance.new CsvRow(OseMetricType.guage);
		return r;
	}

	public static CsvRow createLength() {
		CsvRow r = instance.new CsvRow(OseMetricType.length);
		return r;
	}

	// creates empty record
	public static CsvRow createMin() {
		CsvRow r = instance.new CsvRow(OseMetricType.min);
		return r;
	}

	// creates empty record
	public static CsvRow createMax() {
		CsvRow r = instance.new CsvRow(OseMetricType.max);
		return r;
	}

	/**
	 * Stamps the current time and wraps the single row in a new list.
	 */
	public static List<CsvRow> createTimeStamp(OseMetricCat1 cat1type, String cat1, String cat2) {
		Date date = new Date();
		List<CsvRow> arr = new ArrayList<CsvRow>();
		CsvRow c = createTimeStamp(cat1type, cat1, cat2, date);
		arr.add(c);
		return arr;
	}

	// creates fully populated record
	public static CsvRow createTimeStamp(OseMetricCat1 cat1type, String cat1, String cat2, long date) {
		// helper method to put in subsec
		return createTimeStamp(cat1type, cat1, cat2, date, "");
	}

	/**
	 * An empty info string skips setInfo1, so the row keeps no info columns.
	 */
	private static CsvRow createTimeStamp(OseMetricCat1 cat1type, String cat1, String cat2, long date, String info) {
		// underlying method to allow subsec to be set
		CsvRow c = createTimeStamp(cat1type, cat1, cat2, new Date(date));
		if (!StringUtil.isEmpty(info)) {
			c.setInfo1(info);
		}
		return c;
	}

	/**
	 * A time row whose first value holds a Date object. It is formatted only when rendered, using
	 * the SAS or Excel rule in effect at that moment.
	 */
	private static CsvRow createTimeStamp(OseMetricCat1 cat1type, String cat1, String cat2, Date date) {
		// this is not a real timestamp
		// it gets stored as an object and is formatted when the row is printed
		CsvRow r = instance.new CsvRow(OseMetricType.time);
		r.setCat1(cat1type, cat1);
		r.setCat2(OseMetricCat2.opval, cat2);
		r.setM1(OseMetric1.time, date);
		return r;
	}

	/**
	 * Looks up the task's name and puts it in cat1. The count goes in the first value.
	 */
	public static CsvRow createCount(int task, String cat2, long num) {
		return createCount(ProcessorContext.getTaskName(task), cat2,num);
	}
	private static CsvRow createCount(String cat1, String cat2, long num) {
		CsvRow c = createCount();
		c.setCat1(OseMetricCat1.task, cat1);
		c.setCat2(OseMetricCat2.opval, cat2);
		c.setM1(OseMetric1.num, num);
		return c;
	}
	/**
	 * The task name comes from the bucket's id.
	 */
	private static CsvRow createGuage(ProcessorMeasBucketed.ProcessorMeasBucketTypes bucket, String cat2, long num) {
		// creates fully populated record
		// single call to create row, to be consistent with len
		// maybe add times
		CsvRow c = createGuage();
		c.setCat1(OseMetricCat1.task, ProcessorContext.getTaskName(bucket.getId()));
		c.setCat2(OseMetricCat2.opval, cat2);
		c.setM1(OseMetric1.num, num);
		return c;
	}

	public static CsvRow createGuage(int task, String cat2, long num) {
		// creates fully populated record
		// single call to create row, to be consistent with len
		// maybe add times
		CsvRow c = createGuage();
		c.setCat1(OseMetricCat1.task, ProcessorContext.getTaskName(task));
		c.setCat2(OseMetricCat2.opval, cat2);
		c.setM1(OseMetric1.num, num);
		return c;
	}

	/**
	 * Config-type row under the sys category, so zero values are still printed.
	 */
	public static CsvRow createConfigForSys(String cat1, String cat2, long num) {
		// creates fully populated record
		// single call to create row, to be consistent with len
		// maybe add times
		CsvRow c = createConfig();
		// this will be another system than ose metrics
		c.setCat1(OseMetricCat1.sys, cat1);
		c.setCat2(OseMetricCat2.opval, cat2);
		c.setM1(OseMetric1.num, num);
		return c;
	}

	private static CsvRow createGuage(OseMetricCat1 cat1type, String cat1, String cat2, long num) {
		// creates fully populated record
		// single call to create row, to be consistent with len
		// maybe add times
		CsvRow c = createGuage();
		// this will be another system than ose metrics
		c.setCat1(cat1type, cat1);
		c.setCat2(OseMetricCat2.opval, cat2);
		c.setM1(OseMetric1.num, num);
		return c;
	}

	/**
	 * Both info calls set hasInfo, so this row always carries the four info columns.
	 */
	public static CsvRow createGuageForJvm(String cat1, String cat2, long num, String info1, String info2, String info3, String info4) {
		CsvRow c = createGuage(OseMetricCat1.sys, cat1, cat2, num);
		
		// add additional info
		c.setInfo(info2, info3, info4);
		c.setInfo1(info1);
		return c;
	}

	/**
	 * The average column is always 0 and the total goes in the third value. num can be -1, which
	 * createStateRows passes for a state still in progress.
	 */
	private static CsvRow createAvgForState(OseMetricCat1 cat1type, String cat1, String cat2, long num, long total) {
		// creates fully populated record
		// single call to create row, to be consistent with len
		// maybe add times
		CsvRow c = createAvg();
		c.setCat1(cat1type, cat1);
		c.setCat2(OseMetricCat2.opval, cat2);
		c.setM1(OseMetric1.nops, num);
		c.setM2(OseMetric2.avg, 0);
		c.setM3(OseMetric3.totMs, total);
		return c;
	}

	/**
	 * Same layout as createAvgForState plus the caller's average and four info fields.
	 */
	public static CsvRow createAvgForJvm(String cat1, String cat2, long num, double avg, long total, String info1, String info2, String info3, String info4) {
		// creates fully populated record
		// single call to create row, to be consistent with len
		// maybe add times
		CsvRow c = createAvg();
		c.setCat1(OseMetricCat1.sys, cat1);
		c.setCat2(OseMetricCat2.opval, cat2);
		c.setM1(OseMetric1.nops, num);
		c.setM2(OseMetric2.avg, avg);
		c.setM3(OseMetric3.totMs, total);
		c.setInfo(info2, info3, info4);
		c.setInfo1(info1);
		return c;
	}
	/**
	 * Max-type row with one value and the four info columns.
	 */
	public static CsvRow createMaxForJvm(String cat1, String cat2, long num, String info1, String info2, String info3, String info4) {
		// this is a high water mark
		// set the additional attributes
		CsvRow c = createMax();
		c.setCat1(OseMetricCat1.sys, cat1);
		c.setCat2(OseMetricCat2.opval, cat2);
		c.setM1(OseMetric1.num, num);
		c.setInfo(info2, info3, info4);
		c.setInfo1(info1);
		return c;
	}

	/**
	 * Open-connection form. The closed form adds "Closed" to the connection number text.
	 */
	public static CsvRow createTps(ProcessorMeasBucketed.ProcessorMeasBucketTypes b, TPS tps, long cnum) {
		return createTps(b, tps, cnum, false);
	}

	public static CsvRow createTpsClosed(ProcessorMeasBucketed.ProcessorMeasBucketTypes b, TPS tps, long cnum) {
		return createTps(b, tps, cnum, true);
	}

	/**
	 * Fields are set directly, skipping the setters' trimming and removeSpecialCharsForCSV. The
	 * bucket p is labelled "Overall", and any other bucket uses its task name. Rate and elapsed
	 * seconds go through roundTwoDecimals.
	 */
	private static CsvRow createTps(ProcessorMeasBucketed.ProcessorMeasBucketTypes b, TPS tps, long cnum, boolean isclosed) {
		CsvRow r = instance.new CsvRow(OseMetricType.tps);
		r.c = OseMetricCat1.conn;
		r.s = OseMetricCat2.cnum;
		if (ProcessorMeasBucketed.ProcessorMeasBucketTypes.p == b) {
			r.cval = "Overall";
		} else {
			r.cval = ProcessorContext.getTaskName(b.getId());
		}
		if (isclosed) {
			r.sval = new Long(cnum).toString() + "Closed";
		} else {
			r.sval = new Long(cnum).toString();
		}
		r.m1 = OseMetric1.ntran;
		r.m2 = OseMetric2.tps;
		r.m3 = OseMetric3.eSec;
		r.m1val.set(new Long(tps.count));
		r.m2val.set(CsvMetrics.roundTwoDecimals(tps.tps));
		r.m3val.set(CsvMetrics.roundTwoDecimals(tps.elapsedtime));
		return r;
	}

	/**
	 * Synchronized on the class. A parameter is skipped when its name or value is empty after
	 * removeSpecialCharsForCSV. Each row is a config row with the name in cat1 and the value in
	 * cat2, and no numeric value, so m1 prints "0".
	 */
	public static synchronized List<CsvRow> createParams(BaseParams bp) {
		List<CsvRow> arr = new ArrayList<CsvRow>();
		List<String> names = bp.getParamNames(false, false);
		for (String nam : names) {
			String snam = StringUtil.removeSpecialCharsForCSV(nam);
			if (StringUtil.isEmpty(snam)) {
				continue;
			}
			Object val = bp.getPropUsingFullName(false, false, nam);
			String sval = "";
			if (val != null) {
				sval = StringUtil.removeSpecialCharsForCSV(val.toString());
			}
			if (StringUtil.isEmpty(sval)) {
				continue;
			}
			CsvRow c = createConfig();
			// this will be another system that ose metrics
			c.setCat1(OseMetricCat1.sys, snam);
			c.setCat2(OseMetricCat2.opval, sval);
			arr.add(c);
		}
		return arr;
	}

	/**
	 * Uses an empty tag, so row names start directly with "Conn".
	 */
	public static List<CsvRow> createConnRows(ProcessorMeasBucketed.ProcessorMeasBucketTypes b, ConnectionServerContext c) {
		return createConnRows(b, "", c);
	}

	/**
	 * ConnOpen is always emitted. Every other counter appears only when positive. ConnOpened is
	 * added only when the close count is positive. State rows under the conn category are appended
	 * last.
	 */
	private static List<CsvRow> createConnRows(ProcessorMeasBucketed.ProcessorMeasBucketTypes b, String tag, ConnectionServerContext c) {
		List<CsvRow> arr = new ArrayList<CsvRow>();
		CsvRow r = null;
		r = CsvMetrics.createGuage(b, tag + "ConnOpen", c.getConnOpenCount());
		arr.add(r);
		long val = c.getErrCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnError", c.getErrCount());
			arr.add(r);
		}
		val = c.getMemQAcceptCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "Accept" + "Mem", val);
			arr.add(r);
		}
		val = c.getMemQOpenCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "Open" + "Mem", val);
			arr.add(r);
		}
		val = c.getMsgSentMemCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnSend" + "Mem", val);
			arr.add(r);
		}
		val = c.getConnCloseCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnClosed", val);
			arr.add(r);
			r = CsvMetrics.createGuage(b, tag + "ConnOpened", c.getConnOpenedCount());
			arr.add(r);
		}
		val = c.getMetaCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnMeta", val);
			arr.add(r);
		}
		val = c.getPngCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnPing", val);
			arr.add(r);
		}
		val = c.getMsgCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnRecv", val);
			arr.add(r);
		}
		val = c.getRecvToCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnRecvTimeOut", val);
			arr.add(r);
		}
		val = c.getMsgSentCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnSend", val);
			arr.add(r);
		}
		val = c.getMsgToCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnTimeOut", val);
			arr.add(r);
		}
		val = c.getMsgPauseCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnPause", val);
			arr.add(r);
		}
		val = c.getMsgSafCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnSaf", val);
			arr.add(r);
		}
		arr.addAll(createStateRows(c.getState(), OseMetricCat1.conn));
		return arr;
	}

	/**
	 * The database context's name serves as the tag. The counters follow the same rule as the
	 * connection version: ConnOpen is always emitted and the rest only when positive.
	 */
	private static List<CsvRow> createConnRows(ProcessorMeasBucketed.ProcessorMeasBucketTypes b, DbServerContext c) {
		List<CsvRow> arr = new ArrayList<CsvRow>();
		CsvRow r = null;
		String tag = c.getName();
		r = CsvMetrics.createGuage(b, tag + "ConnOpen", c.getConnOpenCount());
		arr.add(r);
		long val = c.getErrCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnError", c.getErrCount());
			arr.add(r);
		}
		val = c.getConnCloseCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "ConnClosed", val);
			arr.add(r);
			r = CsvMetrics.createGuage(b, tag + "ConnOpened", c.getConnOpenedCount());
			arr.add(r);
		}
		val = c.getConnectCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "MehConnect", val);
			arr.add(r);
		}
		val = c.getCommitCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "MehCommit", val);
			arr.add(r);
		}
		val = c.getDeleteCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "MehDelete", val);
			arr.add(r);
		}
		val = c.getRollbackCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "MehRollback", val);
			arr.add(r);
		}
		val = c.getRollbackQuietCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "MehRollback" + "Q", val);
			arr.add(r);
		}
		val = c.getUpdateCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "MehWrite", val);
			arr.add(r);
		}
		val = c.getInsertCount();
		if (val > 0) {
			r = CsvMetrics.createGuage(b, tag + "MehInsert", val);
			arr.add(r);
		}
		arr.addAll(createStateRows(c.getState(), OseMetricCat1.conn));
		return arr;
	}

	/**
	 * Primary state rows always appear. Secondary state rows appear only when output has been
	 * posted (outputPostedSec above 0) or the primary task is an alert task.
	 */
	public static List<CsvRow> createPPQRows(PostProcessQueue q) {
		List<CsvRow> arr = new ArrayList<CsvRow>();
		arr.addAll(createStateRows(q.getPrimaryState(), OseMetricCat1.pp));
		if ((q.outputPostedSec.get() > 0) || ProcessorContext.isAlertTask(q.getPrimaryTaskId())) {
			arr.addAll(createStateRows(q.getSecondaryState(), OseMetricCat1.pp));
		}
		return arr;
	}

	/**
	 * Controller state rows come first, then rows for the online and the staged scoring context,
	 * each only if present.
	 */
	public static List<CsvRow> createOseRows(OseControllerContext ose, long sincets) {
		// anything of general interest
		List<CsvRow> arr = new ArrayList<CsvRow>();
		arr.addAll(createStateRows(ose.controllerRunState, OseMetricCat1.sas));
		ScoringContext sctx = ose.getOnlineContext();
		if (sctx != null) {
			arr.addAll(createOseRows(sctx, sincets));
		}
		sctx = ose.getStagedContext();
		if (sctx != null) {
			arr.addAll(createOseRows(sctx, sincets));
		}
		return arr;
	}

	/**
	 * Build numbers become gauge rows with no value. The counters appear only when positive, under
	 * the task name looked up for the fixed task id. Next come clone rows, run state, go-live
	 * time, two connection contexts and three database contexts.
	 */
	public static List<CsvRow> createOseRows(ScoringContext sctx, long sincets) {
		// other metrics
		List<CsvRow> arr = new ArrayList<CsvRow>();
		TransactionMetadata meta = sctx.getMetadata();
		if (meta != null) {
			Set<String> blds = meta.getBuildNums();
			for (String s : blds) {
				CsvRow c = CsvMetrics.createGuage();
				c.setCat1(OseMetricCat1.sys, sctx.ident + ATAG_BUILDNUM);
				c.setCat2(OseMetricCat2.opval, s);
				arr.add(c);
			}
		}
		// add connection counts
		long val = 0;
		int task = 60000002;
		val = sctx.errorcount.get();
		if (val > 0) {
			arr.add(createCount(task, sctx.ident+"Error", val));
		}
		val = sctx.parentcount.get();
		if (val > 0) {
			arr.add(createCount(task, sctx.ident+"Parent", val));
		}
		val = sctx.forkcount.get();
		if (val > 0) {
			arr.add(createCount(task, sctx.ident+"Fork", val));
		}
		val = sctx.forkcountfail.get();
		if (val > 0) {
			arr.add(createCount(task, sctx.ident+"Fork"+"Error", val));
		}
		val = sctx.execcount.get();
		if (val > 0) {
			arr.add(createCount(task, sctx.ident+"Exec", val));
		}
		val = sctx.execcountfail.get();
		if (val > 0) {
			arr.add(createCount(task, sctx.ident+"Exec"+"Error", val));
		}

		// Open clones are reported on every call.
		for (ScoringContext.CloneInfo ci : sctx.cloneData) {
			arr.addAll(createOseCloneInfoRows(ci, sincets));
		}
		for (ScoringContext.CloneInfo ci : sctx.closedCloneData) {
			// Each closed clone is removed from closedCloneData as it is reported, so it appears
			// in one report only.
			sctx.closedCloneData.remove(ci);
			arr.addAll(createOseCloneInfoRows(ci, sincets));
		}
		AtomicState runstate = sctx.runState;
		arr.addAll(createStateRows(runstate, OseMetricCat1.sas));
		long livetime = sctx.goLiveTimeStamp.get();
		if (livetime > 0) {
			arr.add(CsvMetrics.createTimeStamp(OseMetricCat1.sas, sctx.ident, "LiveTs", livetime, ""));
		}
		arr.addAll(createConnRows(ProcessorMeasBucketed.ProcessorMeasBucketTypes.p, sctx.csc.getIdentifier(), sctx.csc));
		arr.addAll(createConnRows(ProcessorMeasBucketed.ProcessorMeasBucketTypes.p,sctx.lcsc.getIdentifier(), sctx.lcsc));
		arr.addAll(createConnRows(ProcessorMeasBucketed.ProcessorMeasBucketTypes.s, sctx.getDbContext(200000000)));
		arr.addAll(createConnRows(ProcessorMeasBucketed.ProcessorMeasBucketTypes.a, sctx.getDbContext(300000000)));
		arr.addAll(createConnRows(ProcessorMeasBucketed.ProcessorMeasBucketTypes.b, sctx.getDbContext(400000000)));
		return arr;
	}

	/**
	 * cat1 is the clone's log name prefixed with "Fork" or "Exec". ConnectTs and ConnectMs need a
	 * connect-done time, and ExecMs needs an exec-done time. Elapsed time and the stop timestamp
	 * are added independently, each only when positive.
	 */
	private static List<CsvRow> createOseCloneInfoRows(ScoringContext.CloneInfo ci, long sts) {
		// one client request
		List<CsvRow> arr = new ArrayList<CsvRow>();
		String cat1 = ci.cilogname.get();
		if (ci.isFork()) {
			cat1 = "Fork" + cat1;
		} else {
			cat1 = "Exec" + cat1;
		}
		long longtime = ci.tsconnectdone.get();
		if (longtime > 0) {
			arr.add(CsvMetrics.createTimeStamp(OseMetricCat1.sas, cat1, "ConnectTs", longtime, ""));
			long t = ci.connectMs();
			if (t > 0) {
				CsvRow c = createAvgForState(OseMetricCat1.sas, cat1, "ConnectMs", 1, t);
				arr.add(c);
			}
		}
		longtime = ci.tsexecdone.get();
		if (longtime > 0) {
			long t = ci.execMs();
			if (t > 0) {
				CsvRow c = createAvgForState(OseMetricCat1.sas, cat1, "ExecMs", 1, t);
				arr.add(c);
			}
		}
		long t = ci.elapsedMs();
		if (t > 0) {
			CsvRow c = createAvgForState(OseMetricCat1.sas, cat1, "ElapsedMs", 1, t);
			arr.add(c);
		}
		longtime = ci.tsclose.get();
		if (longtime > 0) {
			arr.add(CsvMetrics.createTimeStamp(OseMetricCat1.sas, cat1, "StopTs", longtime, ""));
		}
		return arr;
	}

	/**
	 * Each state's lastReportTime is swapped to now. The state is skipped when both its last enter
	 * and last exit are older than the previous report. For example, with the previous report at
	 * 1000, enter at 900 and exit at 950, the state is skipped. An enter at 1200 shows it. A
	 * second call soon after therefore usually returns fewer rows.
	 */
	private static List<CsvRow> createStateRows(AtomicState sx, OseMetricCat1 cat1) {
		// could track both tally by user and last change (that may have
		// canceled state)
		List<CsvRow> arr = new ArrayList<CsvRow>();
		for (Integer i : sx.stateTime.keySet()) {
			AtomicState.StateTime ist = sx.stateTime.get(i);
			// use this to hide rows that have not changed since last update
			long lastreported = ist.lastReportTime.getAndSet(System.currentTimeMillis());
			if ((ist.lastentertime.get() < lastreported) && (ist.lastexittime.get() < lastreported)) {
				continue;
			}

			String statename = sx.getName() + "STATE" + ist.getName();

			// the elapsed time
			if (ist.isCurrentState()) {
				// inprogress problem perhaps since count of ops not done yet
				long tms = ist.elapsedtime();
				if (tms > 0) {
					// Count -1 marks an in-progress elapsed time rather than a completed operation
					// count.
					CsvRow c = createAvgForState(cat1, statename, "ElapsedMs", -1, tms);
					arr.add(c);
				}
			}

			// the total time is a more useful counter and avoids roundoff
			// errors
			long tms = ist.stentertotalms.get();
			long tcount = ist.stexitcount.get();
			if (tms > 0) {
				// The total time divided by the exit count gives the mean. The average column
				// itself is left at 0.
				CsvRow c = createAvgForState(cat1, statename, "TotalMs", tcount, tms);
				// the last from or to state is useful to show when auditing
				c.setInfo1(AtomicState.getStateName(ist.stexitToLast.get()));
				arr.add(c);
			}

			// last change
			long t = ist.lastexittime.get();
			if (t > 0) {
				String exittostate = AtomicState.getStateName(ist.stexitToLast.get());
				String exitreason = ist.reason.get();
				// The info text is the exit-to state name and the reason joined with no separator.
				arr.add(createTimeStamp(cat1, statename, "ChgTs", t, exittostate + exitreason));
			}

		}
		return arr;
	}

	/**
	 * Takes type, clear number, interval number and dates from the bucket's current interval.
	 */
	public static CsvInterval newInterval(ProcessorMeasBucketed b, ProcessorMeasBucketed.ProcessorMeasBucketTypes bt) {
		CsvInterval ival = instance.new CsvInterval(b.getIntervalType(), bt, b.getClearNum(), b.getIntervalNum(), b.getStart(), b.getFinish());
		return ival;
	}

	/**
	 * Same as the other overload, but the caller supplies the finish date.
	 */
	public static CsvInterval newInterval(ProcessorMeasBucketed b, ProcessorMeasBucketed.ProcessorMeasBucketTypes bt, Date finish) {
		CsvInterval ival = instance.new CsvInterval(b.getIntervalType(), bt, b.getClearNum(), b.getIntervalNum(), b.getStart(), finish);
		return ival;
	}

	// values up to 1 are returned unrounded
	public static Double roundTwoDecimals(double d) {
		// Formats with pattern "#.##" in the ROOT locale, so the decimal separator is '.' and
		// Double.valueOf can parse the result. For example, 3.14159 becomes "3.14", which gives
		// 3.14, and 0.98765 is returned unchanged.
		if (d > 1) {
			DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
			return Double.valueOf(twoDForm.format(d));
		} else {
			return new Double(d);
		}
	}
	/**
	 * Package-private. The factories only ever use the shared instance.
	 */
	CsvMetrics() {
	}

}
