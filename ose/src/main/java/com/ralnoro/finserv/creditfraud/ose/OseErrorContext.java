/*
 * Throttles log output per error code and keeps tallies of database and MQ error codes. Every
 * throttle and count call goes through shouldLogErr. It finds or creates a TimedHistory for the
 * code and lets the message through only while that history's add returns 0. The exception-taking
 * throttles also call countCodes, which files SQL and MQ failures into separate histories keyed by
 * their numeric codes. Limits come from the default atomics and the per-code params installed by
 * setOseErrorCodeParams, and they are read only when a code is first seen. flush, flushAll, toCSV
 * and logErrorCodeCounts walk all three history maps in turn.
 */
package com.ralnoro.finserv.creditfraud.ose;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.creditfraud.ose.dao.DbConnector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class OseErrorContext implements OseErrorContextInterface {

	static private Logger log = Logger.getLogger(OseErrorContext.class);

	/**
	 * Loggers returned by the two inner history classes' getLog. They are named after those
	 * classes, so log4j levels for history output can be set apart from this class's log.
	 */
	static  Logger logi = Logger.getLogger(IntegerErrorCodeHistory.class);
	static  Logger logc = Logger.getLogger(OseErrorCodeHistory.class);

	public static final int noErrorWindowMs = 0;
	public static final int noErrorCounts = -2;
	public static final int noErrorLimit = -1;

	/**
	 * Returns an empty string when ts is null, otherwise "last error at " plus the date. When
	 * verbose reports are on and an exception is given, a comma-space and a short stack excerpt
	 * from JvmInfo follow.
	 */
	public static String toLastExceptionString(Date ts, Exception l) {
		StringBuilder sb = new  StringBuilder();
		if (ts != null) {
			sb.append("last error at "); 
			sb.append(ts.toString());
			if (SystemContext.getUseVerboseReports() && (l != null)) {
				sb.append(StringConstants.COMMASPACESEP);
				sb.append(JvmInfo.getPartialStackTrace(l, 1) );
			}
		}
		return sb.toString();
	}

	/**
	 * Time-windowed history for one OSE error code string, built only by shouldLogErr with the
	 * code and the resolved limit, window and auto-reset values. As a non-static inner class, each
	 * instance is tied to the OseErrorContext that made it.
	 */
	public class OseErrorCodeHistory extends TimedHistory<Exception> {
		final String reason;
		AtomicInteger id = new AtomicInteger();
		public OseErrorCodeHistory(String r, int l, long w, long s) {
			super(r, l, w, s);
			this.reason = r;
		}
		/**
		 * Parses the name as an int on first use and caches it in id. A name such as "4012" gives
		 * 4012. A name that is not a number caches -1, so later calls skip parsing. A null or
		 * blank name leaves 0, so the parse is tried again on the next call.
		 */
		public int getId() {
			if (id.get() == 0) {
				try {
					String n = getName();
					if (n != null && !StringUtil.isEmptyIgnoreSpace(n)) {
						int i = Integer.parseInt(n);
						id.set(i);
					}
				} catch ( NumberFormatException  e ) {
					id.set(-1);
				}
			}
			return id.get();
		}
		public Logger getLog() {
			return logc;
		}
		public  String toLastEntryString() {
			return toLastExceptionString(getLastEntryTime(), getLastEntry());
		}
	}


	/**
	 * History for one numeric SQL or MQ code, created by countCodes. Its counts are recorded but
	 * never decide whether anything is logged.
	 */
	public class IntegerErrorCodeHistory extends TimedHistory<Exception> {
		String reason;
		final String prefix;
		final AtomicInteger id = new AtomicInteger();
		public IntegerErrorCodeHistory( String p, int r) {
			// Reads the enclosing context's current default limit at construction time, so a later
			// change to that limit does not reach histories that already exist.
			super( defaultErrorCodeLimit.get(), 0, 0);
			prefix = p;
			id.set(r);
			reason = Integer.toString(r);
			// The prefix and the code form the name, e.g. "SQL" and 1205 give "SQL1205", and "MQ"
			// and 2009 give "MQ2009".
			setName(p + r);
		}
		public int getId() {
			return id.get();
		}
		public Logger getLog() {
			return logi;
		}
		public String toLastEntryString() {
			return  toLastExceptionString(getLastEntryTime(), getLastEntry());
		}

	}

	/**
	 * Limit used for a new code history when the code has no positive per-code errorLimit.
	 * setOseErrorCodeParams may replace this object with the caller's own.
	 */
	public AtomicInteger defaultErrorCodeLimit = new AtomicInteger(10);

	/**
	 * 5 * 60 * 1000 = 300000 ms. The auto-reset default below is three times that, 900000 ms.
	 */
	public AtomicLong defaultErrorCodeWindowMs = new AtomicLong( 5 * 60 * 1000L);

	//reset is set to be extra long 
	public AtomicLong defaultAutoResetWindowMs = new AtomicLong(3 * 5 * 60 * 1000L);

	//config properties of the time history based OseErrorCode params
	public Map<String, OseErrorCodeParams> errorCodeParams = new TreeMap<String, OseErrorCodeParams>();

	//live values
	public Map<String, OseErrorCodeHistory> errorCodeStates = new TreeMap<String,  OseErrorCodeHistory>();
	/**
	 * Keyed by each code that DbConnector extracts from a SQL exception. As TreeMaps, this map and
	 * the MQ map below are walked in ascending code order when logging and building CSV.
	 */
	public Map<Integer, IntegerErrorCodeHistory> sqlCodeStates = new TreeMap<Integer,  IntegerErrorCodeHistory>();
	/**
	 * Keyed by MQException.reasonCode.
	 */
	public Map<Integer, IntegerErrorCodeHistory> mqCodeStates = new TreeMap<Integer,  IntegerErrorCodeHistory>();

	public OseErrorContext() {
	}

	/**
	 * Tolerates a null params map, which setOseErrorCodeParams can install, and returns null in
	 * that case or for an unconfigured code.
	 */
	private synchronized OseErrorCodeParams getOseErrorCodeParams(String error_code) {
		OseErrorCodeParams p = null;
		if (errorCodeParams != null) {
			p = errorCodeParams.get(error_code);
		}
		return p;
	}
	/**
	 * The first line shows the defaults, e.g. "default 10/300000ms, auto reset 900000ms" for the
	 * initial values. It is followed by one line per configured code in key order, using each
	 * params object's toString.
	 */
	public List<String> getCodeErrorLimitList() {
		List<String> lines = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		sb.append("default ");
		sb.append(defaultErrorCodeLimit);
		sb.append("/");
		sb.append(defaultErrorCodeWindowMs);
		sb.append("ms, auto reset ");
		sb.append(defaultAutoResetWindowMs);
		sb.append("ms");
		lines.add(sb.toString());
		for (Map.Entry<String, OseErrorCodeParams> st : errorCodeParams.entrySet()) {
			lines.add(st.getValue().toString());
		}
		return lines;
	}

	synchronized public void logInfo(Logger l, Throwable e, String moreInfo) {
		LogHelper.logMessage(Level.INFO, l, moreInfo, e);
	}

	synchronized public void logInfo(Logger l, Throwable e, String moreInfo, boolean showstacktrace) {
		LogHelper.logMessage(Level.INFO, l, moreInfo, e, showstacktrace);
	}

	synchronized public void logError(Logger l, Throwable e, String moreInfo) {
		LogHelper.logMessage(Level.ERROR, l, moreInfo, e);
	}

	synchronized public void logError(Logger l, Throwable e, String moreInfo, boolean showstacktrace) {
		LogHelper.logMessage(Level.ERROR, l, moreInfo, e, showstacktrace);
	}

	synchronized public void logWarn(Logger l, Throwable e, String moreInfo) {
		LogHelper.logMessage(Level.WARN, l, moreInfo, e);
	}


	synchronized public void logErrorCodeCounts(Logger l, String who) {
		LogHelper.logheader(l, " Error Code Counts     ", who);
		// The limit list goes to this class's own log and not to l, so it can appear under a
		// different logger from the surrounding header and counts.
		LogHelper.logMessage(log, getCodeErrorLimitList());
		// Only histories holding entries are printed: OSE codes first, then SQL, then MQ.
		for (OseErrorCodeHistory s : errorCodeStates.values()) {
			if (!s.isEmpty())
				l.info(s.toString());
		}
		for (IntegerErrorCodeHistory s : sqlCodeStates.values()) {
			if (!s.isEmpty())
				l.info(s.toString());
		}
		for (IntegerErrorCodeHistory s : mqCodeStates.values()) {
			if (!s.isEmpty())
				l.info(s.toString());
		}

		LogHelper.logfooter(l, " Error Code Counts     ", who);
	}  

	/**
	 * Keeps the caller's map and atomic objects by reference, so later changes the caller makes to
	 * them are visible here. Histories that already exist were built with copied primitive values
	 * and keep their old limits. Only codes first seen after a change pick up new values.
	 */
	synchronized public void setOseErrorCodeParams(Map<String, OseErrorCodeParams> p, AtomicInteger lim, AtomicLong window,
			AtomicLong auto) {
		errorCodeParams = p;
		defaultErrorCodeLimit = lim;
		defaultErrorCodeWindowMs = window;
		defaultAutoResetWindowMs = auto;
	}


	/**
	 * Finds or creates the history for error_code and records e (null for code-only calls) in it.
	 * Because the lookup is a TreeMap with natural ordering, a null error_code throws
	 * NullPointerException.
	 */
	private synchronized boolean shouldLogErr(String error_code, Exception e) {
		OseErrorCodeHistory h = errorCodeStates.get(error_code);
		if (h == null) {

			int l = defaultErrorCodeLimit.get();
			long w = defaultErrorCodeWindowMs.get();
			long s = defaultAutoResetWindowMs.get();

			// code specific window thresholds from the config file
			OseErrorCodeParams p = getOseErrorCodeParams(error_code);
			// Each per-code value overrides the default only when positive. For example,
			// errorLimit 3 with errorWindowMs 0 gives limit 3 and window 300000 ms.
			if (p!= null) {
				if (p.errorLimit.get() > 0) {
					l = p.errorLimit.get();
				}
				if (p.errorWindowMs.get() > 0) {
					w = p.errorWindowMs.get();
				}
				if (p.autoResetWindowMs.get() > 0) {
					s = p.autoResetWindowMs.get();
				}
			}
			// The resolved values are fixed into the history here. Config changes do not reach
			// this code again unless the history is recreated.
			h = new OseErrorCodeHistory(error_code, l, w, s);
			errorCodeStates.put(error_code, h);
		} 

		long t = h.add(e);
		// 1 marks the entry that first crossed the threshold
		if (t == 1) {
			log.info("Error logging threshold "  + h.toStringLimit() + " exceeded for code "  + h.getName() + ". Log output will be supressed for " + h.getAutoResetWindow()+ " ms.");
		}

		// Only an add result of 0 permits logging. The result 1, and any other non-zero value,
		// suppresses it.
		return ( t == 0);	 
	}

	/**
	 * Records the code against its limit without logging anything. The return value tells the
	 * caller whether it may log. l and moreInfo are not used.
	 */
	public boolean countCode(Logger l, String error_code, String moreInfo) {
		return shouldLogErr(error_code, null);
	}

	/**
	 * Counts by the exception's own error_code and stores the exception as the history entry.
	 */
	public boolean countCode(Logger l, OseCodedException e, String moreInfo) {
		return shouldLogErr(e.error_code, e);
	}

	public boolean countException(Logger l, Exception e, String error_code, String info1, String moreInfo, boolean showstacktrace) {
		return shouldLogErr(error_code, e);
	}

	/**
	 * The code's message and moreInfo are joined with no separator, so moreInfo must bring its own
	 * leading space if one is wanted.
	 */
	synchronized public void throttleError(Logger l, String error_code, String moreInfo) {

		if (shouldLogErr(error_code, null)) {  
			LogHelper.logMessageError(l, OseCodedException.getMessage(error_code) + moreInfo);
		}       
	}   
	/**
	 * Logs through logError, including the exception, only when shouldLogErr allows it for the
	 * exception's code.
	 */
	synchronized public void throttleError(Logger l,  OseCodedException e, String moreInfo) {
		boolean logsql = false;
 
		boolean logit = shouldLogErr(e.error_code, e);
		if ( logsql || logit) {
			logError(l, e, moreInfo);
		}
	}

	synchronized  public void throttleInfo(Logger l, String error_code, String moreInfo) {

		if (shouldLogErr(error_code, null)) {
			LogHelper.logMessage(l, OseCodedException.getMessage(error_code) +  moreInfo);
		}       
	}   
	synchronized public void throttleInfo(Logger l,  OseCodedException e, String moreInfo) {
		boolean logsql = false;
 
		boolean logit = shouldLogErr(e.error_code, e);
		if ( logsql || logit) {
			logInfo(l, e, moreInfo);
		}
	}

	synchronized  public void throttleWarn(Logger l, String error_code, String moreInfo) {

		if (shouldLogErr(error_code, null)) {
			LogHelper.logMessageWarn(l, OseCodedException.getMessage(error_code) +  moreInfo);
		}       

	}
	synchronized public void throttleWarn(Logger l,  OseCodedException e, String moreInfo) {
		boolean logsql = false;

		boolean logit = shouldLogErr(e.error_code, e);
		if ( logsql || logit) {
			LogHelper.logMessageWarn(l, moreInfo,  e);
		}

	}

	/**
	 * Same as throttleException but always asks for the stack trace, whatever the system setting.
	 */
	synchronized public boolean  throttleExceptionForcingStackTrace(Logger l, Exception e, String error_code, String info1, String moreInfo) {
		return  throttleException(l, e, error_code, info1, moreInfo, true);
	}

	synchronized public boolean  throttleException(Logger l, Exception e, String error_code, String info1, String moreInfo) {
		// Takes the stack-trace choice from SystemContext.getLogStackTrace.
		return  throttleException(l, e, error_code, info1, moreInfo, SystemContext.getLogStackTrace());
	}

	@Override
	synchronized public boolean  throttleException(Logger l, Exception e, String error_code, String info1, String moreInfo, boolean showstacktrace) {	


		// Tallies SQL or MQ codes before the throttle check, so those counts grow even when the
		// message itself is suppressed.
		countCodes(e);
		if (shouldLogErr(error_code, e)) {
			StringBuffer sb = new StringBuffer();

			sb.append(OseCodedException.getMessage(error_code));

			if (info1 != null) {
				sb.append(StringConstants.SPACESEP);
				sb.append(info1);
			}
			if (moreInfo != null) {
				sb.append(StringConstants.SPACESEP);
				sb.append(moreInfo);
			}

			OseErrorCodeHistory h = errorCodeStates.get(error_code);
			if (h != null) {
				// The history's short summary is appended with no separator after the last text
				// part.
				sb.append(h.toStringShort());
			}

			// Returns true only when a message was written, false when it was throttled.
			logError(l, e,  sb.toString(), showstacktrace);
			return true;
		} else {
			return false;
		}
	}

	@Override
	synchronized public boolean  throttleExceptionWarn(Logger l, Exception e, String error_code, String info1, String moreInfo) {	

		// Same counting and message layout as throttleException, but logs at WARN and with no
		// stack-trace choice.
		countCodes(e);
		if (shouldLogErr(error_code, e)) {

			StringBuffer sb = new StringBuffer();

			sb.append(OseCodedException.getMessage(error_code));

			if (info1 != null) {
				sb.append(StringConstants.SPACESEP);
				sb.append(info1);
			}
			if (moreInfo != null) {
				sb.append(StringConstants.SPACESEP);
				sb.append(moreInfo);
			}

			OseErrorCodeHistory h = errorCodeStates.get(error_code);
			if (h != null) {
				sb.append(h.toStringShort());
			}

			logWarn(l, e, sb.toString());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Exceptions that are OseCodedException are skipped here because shouldLogErr already counts
	 * them by their code. Exceptions that are neither SQL nor MQ are not counted at all.
	 */
	private void countCodes(Exception e) {
		if (OseCodedException.class.isInstance(e)) {
			return;
		}
		if (DbConnector.isSqlException(e)) {
			// One SQL exception can yield several codes, and each code is added to its own
			// history, so a single failure can raise several counts.
			List<Integer> codes = DbConnector.getErrorCode(e, false);
			for (Integer ci : codes) {
				IntegerErrorCodeHistory s = sqlCodeStates.get(ci);
				if (s == null) {
					s = new IntegerErrorCodeHistory( "SQL", ci);
					sqlCodeStates.put(ci, s);
				}
				// The add result is ignored. These histories only count and never gate logging.
				s.add(e);
			}
			return;
		}
		// Reached only for exceptions that are not SQL exceptions, because the SQL branch returns
		// first.
		if (MQException.class.isInstance(e)) {
			int code = ((MQException)e).reasonCode;
			IntegerErrorCodeHistory s = mqCodeStates.get(code);
			if (s == null) {
				s = new IntegerErrorCodeHistory( "MQ", code);
				mqCodeStates.put(code, s);
			}
			s.add(e);
		}
	}


	public void flushAll() {
		for (OseErrorCodeHistory s : errorCodeStates.values()) {
			s.flushAll();
		}

		for (IntegerErrorCodeHistory s : sqlCodeStates.values()) {
			s.flushAll();
		}
		for (IntegerErrorCodeHistory s : mqCodeStates.values()) {
			s.flushAll();
		}
	}

	/**
	 * Passes one shared timestamp to every history, so all three maps are aged against the same
	 * instant.
	 */
	synchronized public void flush(long currentTime) {

		for (OseErrorCodeHistory s : errorCodeStates.values()) {
			s.flush(currentTime);
		}

		for (IntegerErrorCodeHistory s : sqlCodeStates.values()) {
			s.flush(currentTime);
		}
		for (IntegerErrorCodeHistory s : mqCodeStates.values()) {
			s.flush(currentTime);
		}
	}

	/**
	 * A null prefix is treated as empty. The rows come out as all OSE code histories, then SQL,
	 * then MQ, each group in key order.
	 */
	public List<String> toCSV(String prefix) {
		String p = "";
		if (prefix != null) {
			p = prefix;
		} 

		List< String> arr = new ArrayList<String>();

		for (OseErrorCodeHistory m : errorCodeStates.values()) {
			// Only OSE code rows get the "OSE" marker between the prefix and the history's CSV
			// text.
			arr.add(p + ("OSE")+ m.toCSV());
		}
		
		for (IntegerErrorCodeHistory m : sqlCodeStates.values()) {
			arr.add(p + m.toCSV());
		}
		for (IntegerErrorCodeHistory m : mqCodeStates.values()) {
			arr.add(p + m.toCSV());
		}

		return arr;
	}
}
