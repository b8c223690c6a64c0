package com.ralnoro.finserv.creditfraud.ose;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * ConsoleInterface abstract class to contain basic shared metrics.
 */
public abstract class ConsoleInterfaceBase extends InitTracer implements ConsoleInterface {

	/**
	 * One logger, named after the interface, is shared by every subclass.
	 */
	protected final static Logger log = Logger.getLogger(ConsoleInterface.class);
	private final static String RESOURCE_PREFIX="console.monitor.pipeline.";
	private final static String RESOURCE_LABEL_SUFFIX = ".label.txt";
	private final static String RESOURCE_DESC_SUFFIX = ".desc.txt";
	protected final static String CONSOLE_OSE_PREFIX	 = "ose";
	/**
	 * combine prefix & task name into unique prefix and append remainder of name for full metric name
	 * @param task
	 * @param name
	 * @return the full metric name
	 */
    public static String pname(int task, String name) 
	{
		// The task name is trimmed before joining. E.g. if getTaskName returns " Auth ", then
		// "ProcCount" gives "oseAuthProcCount".
		return CONSOLE_OSE_PREFIX + getTaskName(task).trim() + name;
	}

	/**
	 * resource key of the description for a value name
	 * 
	 * @param name
	 * @return the description resource key
	 */
	public static String dname(String name) {
		// E.g. "oseErrorCount" gives "console.monitor.pipeline.oseErrorCount.desc.txt".
		return RESOURCE_PREFIX + name + RESOURCE_DESC_SUFFIX;
	}
	/**
	 * resource key of the label for a value name
	 * 
	 * @param name
	 * @return the label resource key
	 */
	public static String lname(String name) {
		// E.g. "oseErrorCount" gives "console.monitor.pipeline.oseErrorCount.label.txt".
		return RESOURCE_PREFIX + name + RESOURCE_LABEL_SUFFIX;
	}

	private AtomicInteger resetCount = new AtomicInteger();
	
	
	@Override
	public void addServerMetric(Logger log, String justName, Object value) {
		// value must be non-null when tracing is on, since toString is called on it.
		if(getTraceInit(log)) {
			log.info("adding metric " + justName + " " + value.toString());
		}
		
		// A repeated justName replaces the earlier value. srvMetrics is a TreeMap, so a null
		// justName throws NullPointerException.
		srvMetrics.put(justName, value);
	}

	/**
	 * Subclasses override to return their names; returns null by default.
	 * 
	 * @return the names, or null
	 */
	public List<String> createConsoleBarNames() {
		return null;
	}

	/**
	 * Subclasses override to return their names; returns null by default.
	 * 
	 * @return the names, or null
	 */
	public List<String> createConsoleConfigNames() {
		return null;
	}

	/**
	 * Subclasses override to return their names; returns null by default.
	 * 
	 * @return the names, or null
	 */
	public List<String> createConsoleCountNames() {
		return null;
	}

	/**
	 * Subclasses override to return their names; returns null by default.
	 * 
	 * @return the names, or null
	 */
	public List<String> createConsoleGaugeNames() {
		return null;
	}

	/**
	 * Subclasses override to return their names; returns null by default.
	 * 
	 * @return the names, or null
	 */
	public List<String> createConsoleRateNames() {
		return null;
	}

	/**
	 * Subclasses override to return their own metrics; returns null by
	 * default.
	 * 
	 * @return the metrics, or null
	 */
	public Map<String, Object> createConsoleMetrics() {
		return null;
	}

	/**
	 * The metrics added through addServerMetric.
	 */
	public Map<String, Object> getServerMetrics() {
		// Returns the live map, so changes by the caller affect later getConsoleMetrics results.
		return srvMetrics;
	}

	/**
	 * hook directly to abstract subclass.
	 */
	public List<String> getConsoleBarNames()
	{
		// These getters return null unless the matching create method is overridden.
		return createConsoleBarNames();
	}

	/**
	 * hook directly to abstract subclass.
	 */
	public List<String> getConsoleConfigNames()
	{
		return createConsoleConfigNames();
	}

	/**
	 * hook directly to abstract subclass.
	 */
	public List<String> getConsoleCountNames()
	{
		return createConsoleCountNames();
	}
	/**
	 * hook directly to abstract subclass.
	 */
	public List<String> getConsoleGuageNames()
	{
		return createConsoleGaugeNames();
	}
	/**
	 * hook directly to abstract subclass.
	 */
	public List<String> getConsoleRateNames()
	{
		return createConsoleRateNames();
	}
	/**
	 * server metrics merged with the metrics of the subclass.
	 */
	public Map<String, Object> getConsoleMetrics()
	{
		// A new sorted map is built on every call, so callers may change it without touching
		// srvMetrics. Values are shared, not copied.
		Map<String, Object> metrics = new TreeMap<String, Object>();
		// server metrics first
		metrics.putAll(srvMetrics);

		// ...then append metrics unique to the instance.
		Map<String, Object> created = createConsoleMetrics();
		// Subclass metrics are added last, so they override a server metric with the same key.
		if(created != null)
			metrics.putAll(created);
		return metrics;
	}

	Map<String, Object> srvMetrics = new TreeMap<String, Object>();


	@Override
	public boolean hasBeenReset() {
		// true only after more than one reset
		return resetCount.get() > 1;
	}

	@Override
	public int logMetrics(Logger log) {
		int num = 0;
		
		Map<String, Object> metrics = getConsoleMetrics();

		// Keys come out in sorted order. Entries with null values are logged and counted too.
		for(String key : metrics.keySet()) {
			log.info(key + " " + metrics.get(key));
			num++;
		}
		
		return num;
	}

	@Override
	public void resetMetrics() {
		// Only the reset counter changes; srvMetrics is not cleared. The counter increments even
		// when debug logging is off, because the argument is built before the call.
		log.debug("reset number: " + resetCount.incrementAndGet());
	};
}
