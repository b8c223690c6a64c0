/*
 * Builds ETL activity metrics for a monitoring console from rows in the reporting history
 * warehouse, and lists the single ETL engine instance. getActivityMetrics checks the warehouse
 * indicator property through the injected rulesService. When it is on, it calls
 * loadActivityMetrics twice, once for loader rows and once for key-manager rows. Both calls fill
 * one shared serverStats map and one processors list, which end up in a single ActivityMetrics.
 * wholeNum turns each column value into a whole-number string. setRulesService must be called
 * before getActivityMetrics or getServerStatsToSum.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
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

public class EtlServiceImpl extends RulesBaseServiceImpl implements EtlService {

  private RulesService rulesService;

  private MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

  /**
   * These columns identify a processor row rather than measure it, so loadActivityMetrics leaves
   * them out of the camelized per-processor stats.
   */
  private static final List IDENTITY_COLUMNS = Arrays.asList(new String[] { "PROCESSOR_ID", "PROCESSOR_PID", "STAT_TIMESTAMP" });

  private static final String ETL_MONITOR_CONFIG_NAMES = "etl_monitor_config_names";

  private static final String ETL_MONITOR_GAUGE_NAMES = "etl_monitor_gauge_names";

  private static final String ETL_MONITOR_RATE_NAMES = "etl_monitor_rate_names";

  private static final String ETL_MONITOR_COUNTER_NAMES = "etl_monitor_counter_names";

  private static final String ETL_MONITOR_BAR_NAMES = "etl_monitor_bar_names";

  private final Log log = LogFactory.getLog(getClass().getName());

  public ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel) throws ServiceException {

    Map serverStats = new HashMap();
    ArrayList processors = new ArrayList();
    ArrayList errorMsgs = new ArrayList();

    // Warehouse queries run only when the indicator is exactly "1"; otherwise serverStats and
    // processors stay empty.
    if ("1".equals(rulesService.getProperty("reporting_history_warehouse_ind"))) {
      // A failure in either load becomes one error message, even when the second load fails after
      // the first succeeded; stats and processors already added by the first load stay in the
      // result.
      try {

        loadActivityMetrics(serverStats, processors, "loader", "RECORDS", "RECORDS_LOADED", "etlMaximumLoaderCount", "etlActiveLoaderCount", "getEtlLoaderActivityMetrics");

        loadActivityMetrics(serverStats, processors, "keyMgr", "ACC_TRAN_READ_CNT", "ACC_TRAN_READY_CNT", "etlMaximumKeyManagerCount", "etlActiveKeyManagerCount",
            "getEtlKeyManagerActivityMetrics");

      } catch (Throwable th) {
        String msg = msgs.getMessage("console.etl.not.available.fmt.txt", th.getMessage());

        errorMsgs.add(msg);
        log.error(msg);

        th.printStackTrace();
      }
    } else {
      // With the warehouse off, an error message is added only when at least one of the five
      // monitor name properties has non-blank content; if all five are blank, no message is added.
      if (!(StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_BAR_NAMES))
          && StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_COUNTER_NAMES))
          && StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_CONFIG_NAMES))
          && StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_RATE_NAMES)) && StringUtil.isEmptyIgnoreSpace(rulesService
          .getProperty(ETL_MONITOR_GAUGE_NAMES)))) {

        errorMsgs.add(msgs.getMessage("console.etl.no.reporting.history.txt"));
      }
    }

    ActivityMetrics metrics = new ActivityMetrics();

    metrics.addErrorMsgs(errorMsgs);
    metrics.setServerStats(serverStats);
    metrics.setProcessors(processors);

    if (log.isDebugEnabled()) {
      log.info("ETL Metrics: " + metrics);
    }

    return metrics;
  }

  public List<EngineInstance> getInstances() throws ServiceException {

    List<EngineInstance> instances = new ArrayList<EngineInstance>();
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    // The one instance returned is named "ETL", has a null second argument and takes its label
    // from the resource bundle.
    instances.add(new EngineInstance("ETL", null, msgs.getMessage("console.monitor.pipeline.service.ose.txt")));

    return instances;
  }

  /**
   * Runs the named warehouse query with an empty parameter map and turns each returned row into
   * one processor map. The max metric gets the row count and the active metric gets the number of
   * rows with a non-null PROCESSOR_PID. For example, three rows with two PIDs set give max 3 and
   * active 2.
   */
  private void loadActivityMetrics(Map serverStats, ArrayList processors, String processName, String processReadsColumnName, String processWritesColumnName,
      String maxProcessesMetricName, String activeProcessesMetricName, String sqlQueryName) {
    List metricList = _reportHistoryWarehouseDAO.retrieveList(sqlQueryName, new HashMap());
    Iterator it = null;
    int activeProcessCount = 0;

    it = metricList.iterator();
    
    while (it.hasNext()) {
      Map metricMap = (Map) it.next();
      Map processorStats = new HashMap();

      // Append the processor id onto each processor name so that
      // processors of the same kind get distinct names
      processorStats.put("PROCESS_NAME", processName + wholeNum(metricMap.get("PROCESSOR_ID")));
     
      // The writes column feeds PROCESS_PROC_COUNT and the reads column feeds PROCESS_READ_COUNT;
      // for the loader these are RECORDS_LOADED and RECORDS.
      processorStats.put("PROCESS_PROC_COUNT", wholeNum(metricMap.get(processWritesColumnName)));
      processorStats.put("PROCESS_READ_COUNT", wholeNum(metricMap.get(processReadsColumnName)));

      // Every non-identity column, including the reads and writes columns already mapped above, is
      // copied again under a camelized "ETL_" name.
      for (Iterator mit = metricMap.keySet().iterator(); mit.hasNext();) {
        String columnName = (String) mit.next();
        Object columnValue = metricMap.get(columnName);

        // A non-null PID only counts the process as active and is never copied. A null PID falls
        // to the else branch, where it is skipped because it is an identity column.
        if (columnName.equals("PROCESSOR_PID") && columnValue != null) {
          activeProcessCount++;
        } else if (!IDENTITY_COLUMNS.contains(columnName)) {
          processorStats.put(StringUtils.camelize("ETL_" + columnName), wholeNum(columnValue));
        }
      }

      processors.add(processorStats);
    }

    serverStats.put(maxProcessesMetricName, new Integer(metricList.size()));
    serverStats.put(activeProcessesMetricName, new Integer(activeProcessCount));
  }

  /**
   * Joins four of the monitor name properties with single spaces; the config-names property is not
   * part of the result.
   */
  public String getServerStatsToSum() throws ServiceException {
    return rulesService.getProperty(ETL_MONITOR_RATE_NAMES) + " " + rulesService.getProperty(ETL_MONITOR_BAR_NAMES) + " "
        + rulesService.getProperty(ETL_MONITOR_COUNTER_NAMES) + " " + rulesService.getProperty(ETL_MONITOR_GAUGE_NAMES);
  }

  public final RulesService getRulesService() {
    return rulesService;
  }

  public final void setRulesService(RulesService rulesService) {
    this.rulesService = rulesService;
  }
  
  /**
   * A null value becomes an empty string and a String is returned unchanged. Any other value is
   * parsed from its toString as a double and truncated toward zero, so 12.9 gives "12" and -3.7
   * gives "-3". A non-numeric toString throws NumberFormatException.
   */
  private String wholeNum(Object possibleNumber){
    if (possibleNumber == null){
      return "";
    }
    if (possibleNumber instanceof String) {
      return (String)possibleNumber;
    }
    return Long.toString((new Double(possibleNumber.toString())).longValue());
  }  

}
