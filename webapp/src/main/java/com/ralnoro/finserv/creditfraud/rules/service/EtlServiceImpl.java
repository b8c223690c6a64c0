package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * Builds ETL monitoring metrics from the reporting history warehouse, controlled by properties
 * read through rulesService.
 */
public class EtlServiceImpl extends RulesBaseServiceImpl implements EtlService
{
	private RulesService rulesService;
	private MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
	/**
	 * These columns are never copied into the per-processor stats; PROCESSOR_PID is only used to
	 * count active processes.
	 */
	private static final List IDENTITY_COLUMNS = Arrays.asList(new String[] { "PROCESSOR_ID", "PROCESSOR_PID", "STAT_TIMESTAMP" });
	private static final String ETL_MONITOR_CONFIG_NAMES = "etl_monitor_config_names";
	private static final String ETL_MONITOR_GAUGE_NAMES = "etl_monitor_gauge_names";
	private static final String ETL_MONITOR_RATE_NAMES = "etl_monitor_rate_names";
	private static final String ETL_MONITOR_COUNTER_NAMES = "etl_monitor_counter_names";
	private static final String ETL_MONITOR_BAR_NAMES = "etl_monitor_bar_names";
	private final Log log = LogFactory.getLog(getClass().getName());

	public ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel) throws ServiceException
	{
		// Stats are returned regardless of the instance name.

		Map serverStats = new HashMap();
		ArrayList processors = new ArrayList();
		ArrayList errorMsgs = new ArrayList();

		// The literal is on the left, so a missing (null) property is treated as "not 1".
		if ("1".equals(rulesService.getProperty("reporting_history_warehouse_ind"))) {
			// The data for these queries is in reporting history tables that may not be available,
			// so any failure is reported as an error message instead of being thrown.

			try {
				// Both calls write into the same maps. If the key manager query fails after the
				// loader query succeeded, the loader entries stay in the result alongside the
				// error message.
				loadActivityMetrics(serverStats, processors, "loader", "RECORDS", "RECORDS_LOADED", "etlMaximumLoaderCount",
				                    "etlActiveLoaderCount", "getEtlLoaderActivityMetrics");
				loadActivityMetrics(serverStats, processors, "keyMgr", "ACC_TRAN_READ_CNT", "ACC_TRAN_READY_CNT",
				                    "etlMaximumKeyManagerCount", "etlActiveKeyManagerCount", "getEtlKeyManagerActivityMetrics");
			}
			catch (Throwable th) {
				// The throwable's message may be null, in which case the formatted text has no
				// detail.
				String msg = msgs.getMessage("console.etl.not.available.fmt.txt", th.getMessage());
				errorMsgs.add(msg);
				log.error(msg);
				th.printStackTrace();
			}
		}	else if (!StringUtil.isEmptyIgnoreSpace(rulesService.getProperty("etl_monitor_bar_names")) ||
					!StringUtil.isEmptyIgnoreSpace(rulesService.getProperty("etl_monitor_counter_names")) ||
					!StringUtil.isEmptyIgnoreSpace(rulesService.getProperty("etl_monitor_config_names")) ||
					!StringUtil.isEmptyIgnoreSpace(rulesService.getProperty("etl_monitor_rate_names")) ||
					!StringUtil.isEmptyIgnoreSpace(rulesService.getProperty("etl_monitor_gauge_names"))) {
				// Reached only when the warehouse flag is not "1" but at least one monitor name
				// list is configured. If every list is blank, no error is reported and the metrics
				// are simply empty.
				errorMsgs.add(msgs.getMessage("console.etl.no.reporting.history.txt"));
		}

		// A metrics object is always returned, even when both maps are empty.
		ActivityMetrics metrics = new ActivityMetrics();
		metrics.addErrorMsgs(errorMsgs);
		metrics.setServerStats(serverStats);
		metrics.setProcessors(processors);

		if ( log.isDebugEnabled() ) {
			log.info("ETL Metrics: " + metrics);
		}
		return metrics;
	}

	public List<EngineInstance> getInstances() throws ServiceException {
		List<EngineInstance> instances = new ArrayList<EngineInstance>();
		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		// There is always exactly one ETL instance, created with a null second argument.
		instances.add(new EngineInstance("ETL", null, msgs.getMessage("console.monitor.pipeline.service.ose.txt")));
		return instances;
	}

	/**
	 * Runs the given reporting history query and adds the per-process statistics to processors and the
	 * aggregate process counts to serverStats.
	 * @param serverStats for displaying aggregate data about the health of the services and engine
	 * @param processors for displaying information about each of the service and engine workers or processors
	 * @param processName the name each entry in processors will be given, prefixing the instance number
	 * @param processReadsColumnName the name of the column getting read on to get the processReadCount associated to each instance processor
	 * @param processWritesColumnName the name of the column getting read on to get the processWriteCount associated to each instance process
	 * @param maxProcessesMetricName the name of the aggregate metric value to give to the maximum number of service instances in serverStats
	 * @param activeProcessesMetricName the name of the aggregate metric value to give to the active number of service instances in serverStats
	 * @param sqlQueryName name of query to execute to get the data
	 */
	private void loadActivityMetrics(Map serverStats, ArrayList processors, String processName,
	                                String processReadsColumnName, String processWritesColumnName, String maxProcessesMetricName,
	                                String activeProcessesMetricName, String sqlQueryName)
	{
		// The query takes no parameters, so an empty map is passed.
		List metricList = _reportHistoryWarehouseDAO.retrieveList(sqlQueryName, new HashMap());
		int activeProcessCount = 0;
		Iterator it = metricList.iterator();
		while (it.hasNext()) {
			// Gather statistics in each iteration of the loop and add the resulting Map object to the processors array
			Map metricMap = (Map) it.next();
			Map processorStats = new HashMap();
			// The process name is processName followed by the whole-number id, for example
			// "loader" and 3.0 give "loader3". A null id yields just "loader".
			processorStats.put("PROCESS_NAME", processName + wholeNum(metricMap.get("PROCESSOR_ID")));
			processorStats.put("PROCESS_PROC_COUNT", wholeNum(metricMap.get(processWritesColumnName)));
			processorStats.put("PROCESS_READ_COUNT", wholeNum(metricMap.get(processReadsColumnName)));

			// Iterate through columns and gather up other stats: a non-null PROCESSOR_ID counts as an active process,
			// and every column that is not an identity column is added to the hash.
			Iterator mit = metricMap.keySet().iterator();
			while(mit.hasNext()){
				String columnName = (String) mit.next();
				Object columnValue = metricMap.get(columnName);
				// A row counts as active when its PROCESSOR_PID value is non-null.
				if (columnName.equals("PROCESSOR_PID") && columnValue != null) {
					activeProcessCount++;
				} else if (!IDENTITY_COLUMNS.contains(columnName)){
					// The read and write columns are also copied here under their camelized names,
					// in addition to the fixed keys set above.
					processorStats.put(StringUtils.camelize("ETL_" + columnName), wholeNum(columnValue));
				}
			}
			processors.add(processorStats);
		}
		// The maximum is the number of rows returned and the active count is the number of rows
		// with a PID. For example, 4 rows with 3 PIDs give max 4 and active 3.
		serverStats.put(maxProcessesMetricName, new Integer(metricList.size()));
		serverStats.put(activeProcessesMetricName, new Integer(activeProcessCount));
		return ;
	}

	public String getServerStatsToSum() throws ServiceException
	{
		// Joins the rate, bar, counter and gauge lists, in that order, with single spaces. The
		// config names are not included.
		return rulesService.getProperty(ETL_MONITOR_RATE_NAMES) + " " + rulesService.getProperty(ETL_MONITOR_BAR_NAMES) + " " +
				 			 rulesService.getProperty(ETL_MONITOR_COUNTER_NAMES) + " " + rulesService.getProperty(ETL_MONITOR_GAUGE_NAMES);
	}

	public final RulesService getRulesService()
	{
		return rulesService;
	}

	public final void setRulesService(RulesService rulesService)
	{
		this.rulesService = rulesService;
	}

   /**
	* Return the argument as a whole number formatted as a simple java String.
	* Optional decimal and following number is chopped off, unless value is already a String,
	* in which case it is returned unchanged.
	* @param possibleNumber - number-like object or String
	* @return String representation of the number (or original String for Strings)
	*/
	private String wholeNum(Object possibleNumber)
	{
		if (possibleNumber == null) {
			return "";
		} else if (possibleNumber instanceof String) {
			return (String) possibleNumber;
		} else {
			// Goes through the value's text as a double and truncates toward zero, so 12.9 gives
			// "12" and -2.5 gives "-2". Text that is not numeric throws NumberFormatException.
			return Long.toString(new Double(possibleNumber.toString()).longValue());
		}
	}

}
