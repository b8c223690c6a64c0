package com.ralnoro.finserv.creditfraud.bpi.transaction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Handles logging of request responses - just the responses in CSV format In SAS time
 *
 */
public class RequestorResponseLogger {

	/**
	 * Format to .DOT decimals only
	 **/
	public static DecimalFormat FORMAT_Z13_2 = new DecimalFormat("0000000000.00");

	/**
	 * Ten years including three leap days: 3653 days times 86,400,000 ms.
	 */
	public static long MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970 = 315619200000L;

	public static Double roundTwoDecimals(double d) {
		DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.valueOf(twoDForm.format(d));
	}

	/**
	 * A null date becomes 0, which yields "".
	 */
	public static String toSASDate(Date dat) {
		long d = 0L;
		if (dat != null) {
			d = dat.getTime();
		}
		return toSASDate(d);
	}

	/**
	 * Move to SAS timestamp from system time stamp
	 *
	 * @param d
	 *            milliseconds since 01Jan1970
	 * @return whole seconds passed since 01Jan1960, or "" if d is not positive
	 */
	public static String toSASDate(long d) {
		// Dates are stored as a numeric value representing the number of days or seconds from
		// January 1, 1960

		StringBuilder sb = new StringBuilder();

		if (d > 0) {

			// milliseconds to whole seconds
			double sasSecs = (d + MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970) / 1000L;

			sb.append(FORMAT_Z13_2.format(sasSecs));

		}

		return sb.toString();
	}

	private static Logger responseLog = Logger.getLogger(RequestorResponseLogger.class.getCanonicalName() + "." + "resp");

	/**
	 * add timestamp to log
	 */
	public static String logResponseAsCSV(CursorPosition cp, Date now, String state, String rtn, String reas, String moreInfo) {
		// Field order is SAS time, the twelve file-stat fields, rtn, reas, then moreInfo after ",
		// ". Building the stats resets the interval TPS.
		String s = toSASDate(now) + "," + getFileStatsAsCSV(cp, state) + "," + rtn + "," + reas + ", " + moreInfo;

		responseLog.info(s);

		return s;
	}

	/**
	 * add timestamp to log
	 */
	public static String logFileStatsAsCSV(CursorPosition cp, Date now, String state, String moreInfo) {
		// "." fills the return and reason fields on file-level lines.
		return logResponseAsCSV(cp, now, state, ".", ".", moreInfo);
	}

	/**
	 * Get file name and stats in a format for file system information, matching that also in responses Note: Log does not
	 * start with timestamp
	 */
	public static String getFileStatsAsCSV(CursorPosition cp, String state) {
		// Counters are read one by one, not as a snapshot. TPS is read last because getIntervalTps
		// zeroes NumTranSinceLastSync, which is printed just before it.
		StringBuilder sb = new StringBuilder();

		sb.append(cp.TranFileName.get());
		sb.append(",");

		sb.append(cp.getTransactionNumber());
		sb.append(",");

		sb.append(cp.getOffset());
		sb.append(",");

		sb.append(cp.NumAttempts.get());
		sb.append(",");

		sb.append(state);
		sb.append(",");

		sb.append(cp.CurAttTranCount.get());
		sb.append(",");
		sb.append(cp.SuccessCount.get());
		sb.append(",");
		sb.append(cp.ErrorCount.get());
		sb.append(",");
		sb.append(cp.AsyncCount.get());
		sb.append(",");

		sb.append(cp.AsyncCountReq.get());
		sb.append(",");

		sb.append(cp.NumTranSinceLastSync.get());
		sb.append(",");

		sb.append(roundTwoDecimals(cp.getIntervalTps()));

		return sb.toString();
	}

}
