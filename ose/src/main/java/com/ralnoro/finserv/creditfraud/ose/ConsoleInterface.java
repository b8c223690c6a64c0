package com.ralnoro.finserv.creditfraud.ose;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/***
 * Server-based console interface required by OSE classes.
 */
public interface ConsoleInterface {
	/**
	 * Metric name keys, used as the 'justName' keys of getConsoleMetrics and addServerMetric.
	 * Changing a value changes the name under which the metric is reported.
	 */
	public static final String CONSOLE_COUNT_ERRORCOUNT = "oseErrorCount";
	public static final String CONSOLE_COUNT_TRANSAFCOUNT = "oseTranSafCount";

	public static final String CONSOLE_COUNT_TRANWRITTENCOUNT = "oseTotTranWithWriteCount";
	public static final String CONSOLE_COUNT_TRANINSERTEDCOUNT = "oseTotTranWithInsertCount";

	public static final String CONSOLE_COUNT_SEGREAD = "oseTotSegReadCount";
	public static final String CONSOLE_COUNT_SEGUPDATE = "oseTotSegUpdateCount";
	public static final String CONSOLE_COUNT_SEGUPGRADE = "oseTotSegUpgradeCount";

	public static final String CONSOLE_COUNT_SEGUPGRADESTUB = "oseTotStubUpgradeCount";
	public static final String CONSOLE_COUNT_SEGREADSTUB = "oseTotStubReadCount";
	public static final String CONSOLE_COUNT_SEGINSERTSTUB = "oseTotStubInsertCount";

	public static final String CONSOLE_COUNT_SEGDELETE = "oseTotSegDeleteCount";

	/**
	 * Unlike the keys above, these two carry no "ose" prefix.
	 */
	public static final String CONSOLE_COUNT_TASKNUMPROC = "ProcCount";

	public static final String CONSOLE_BAR_TASKTOTALTIME = "ProcMsec";

	/**
	 * list of bar metric names for pipelines.
	 * 
	 * @return the bar names
	 */
	public List<String> getConsoleBarNames();

	/**
	 * list of config metric names for pipelines.
	 * 
	 * @return the config names
	 */
	public List<String> getConsoleConfigNames();

	/**
	 * list of count metric names for pipelines.
	 * 
	 * @return the count names
	 */
	public List<String> getConsoleCountNames();

	/**
	 * list of gauge metric names for pipelines.
	 * 
	 * @return the gauge names
	 */
	public List<String> getConsoleGuageNames();

	/**
	 * list of rate metric names for pipelines.
	 * 
	 * @return the rate names
	 */
	public List<String> getConsoleRateNames();

	/**
	 * Resource entries used to resolve labels for the 'justName' keys.
	 * 
	 * @return map of resource entries
	 */
	public Map<String, String> getConsoleResourceEntries();

	/**
	 * Display values in the log as a way of finding all 'justName' variable
	 * names and values.
	 * 
	 * @param log
	 * @return the number of metrics reported.
	 */
	public int logMetrics(Logger log);

	/**
	 * The console metrics for pipeline monitoring. Key is justName and
	 * associates to the metric value.
	 * 
	 * @return the metrics
	 */
	public Map<String, Object> getConsoleMetrics();

	/**
	 * reset all metrics.
	 */
	public void resetMetrics();

	/**
	 * see if this interface has been reset. 
	 * @return true if the interface has been reset more than once.
	 */
	public boolean hasBeenReset();

	/**
	 * hook to add new metrics and values by key name 'justName'
	 * 
	 * @param log
	 *            a logger to say when it happens
	 * @param justName
	 *            the name that maps to the resource name
	 * @param value
	 *            the valid value that associates to 'justName'
	 */
	public void addServerMetric(Logger log, String justName, Object value);

}
