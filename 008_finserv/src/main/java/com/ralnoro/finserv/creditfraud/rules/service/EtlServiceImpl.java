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
 * an instance of the RulesService
 * 
 */
public class EtlServiceImpl extends RulesBaseServiceImpl implements EtlService {

    /**
     * the rulesService
     */
    private RulesService rulesService;
   
    /**
     * MessageResources
     */
    private org.apache.struts.util.MessageResources msgs = org.apache.struts.util.MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    
    /**
     * Constant List
     */
    private static final List IDENTITY_COLUMNS = Arrays.asList(new String[]{"PROCESSOR_ID","PROCESSOR_PID","STAT_TIMESTAMP"}); 
    
    /**
     * Constant String for ETL config names
     */
    private static final String ETL_MONITOR_CONFIG_NAMES = "etl_monitor_config_names";
    
    /**
     * Constant String for ETL gauge names
     */
    private static final String ETL_MONITOR_GAUGE_NAMES = "etl_monitor_gauge_names";

    /**
     * Constant String for ETL rate names
     */
    private static final String ETL_MONITOR_RATE_NAMES = "etl_monitor_rate_names";
    
    /**
     * Constant String for ETL counter names
     */
    private static final String ETL_MONITOR_COUNTER_NAMES = "etl_monitor_counter_names";
    
    /**
     * Constant String For ETL Bar Names
     */
    private static final String ETL_MONITOR_BAR_NAMES = "etl_monitor_bar_names";
    
    /**
     * private Log for this class.
     */
    private final Log log = LogFactory.getLog(this.getClass().getName());
    
    /**
     * Null constructor
     */
    public EtlServiceImpl() {}
    
    /**
     * Gets an ActivityMetrics instance with empty server stats and processors,
     * plus an error message when any ETL monitor names are configured.
     */
    @Override
    public ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel) throws ServiceException {
        // Both collections stay empty in this method, so callers get empty server stats and
        // processors; only the error list can have content.
        Map serverStats = new HashMap();
        ArrayList processors = new ArrayList();
        ArrayList errorMsgs = new ArrayList();
         
        // A single non-blank name among the five properties is enough, and only one message is
        // added however many are set.
        if ( !StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_BAR_NAMES) )
             || !StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_COUNTER_NAMES) )
             || !StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_CONFIG_NAMES) )
             || !StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_RATE_NAMES) )
             || !StringUtil.isEmptyIgnoreSpace(rulesService.getProperty(ETL_MONITOR_GAUGE_NAMES) ) ) {        	
        	// monitor names are configured, but there is no reporting history
        	errorMsgs.add( msgs.getMessage("console.etl.no.reporting.history.txt") ) ;      	
        }

        ActivityMetrics metrics = new ActivityMetrics();
        metrics.addErrorMsgs(errorMsgs);        
        metrics.setServerStats(serverStats);
        metrics.setProcessors(processors);

        if (log.isDebugEnabled()) log.info("ETL Metrics: " + metrics);
        return metrics;
    }

    @Override
    public List<EngineInstance> getInstances() throws ServiceException {
        List instances = new ArrayList();
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud"); 
        instances.add(new EngineInstance("ETL", null, msgs.getMessage("console.monitor.pipeline.service.ose.txt")));
        return instances;
    }
    
    /**
     * Helper method that loads per-processor metrics and process counts.
     * @param serverStats
     * @param processors
     * @param processName -- string that goes before the processorId (e.g. CICS, DB2Batch)
     * @param processReadsColumnName -- name of the column in stat table that stores reads (e.g. STAT_CICS_RECORDS_READ, STAT_DB2_RECORDS_READ)
     * @param processWritesColumnName -- name of the column in stat table that stores writes (e.g. STAT_CICS_RECORDS_WRITTEN)
     * @param maxProcessesMetricName -- name of the server stats metric for total processes (e.g. 'cicsProcessesLimit')
     * @param activeProcessesMetricName -- name of the server stats metric for active processes (e.g. 'ACTIVE_CICS_PROCESSES')
     * @param sqlQueryName -- SQL to find the metrics
     */
    private void loadActivityMetrics(
        Map serverStats,          
        ArrayList processors,     
        String processName,                
        String processReadsColumnName,     
        String processWritesColumnName,    
        String maxProcessesMetricName,     
        String activeProcessesMetricName,          
        String sqlQueryName
    ) {
        // Runs the named query with no parameters; each row is a map from column name to value and
        // stands for one processor.
        List metricList = this._transactionRepositoryDAO.retrieveList(sqlQueryName, new HashMap());
        int activeProcessCount = 0;
        Iterator it = metricList.iterator();
        while (it.hasNext()) {
            Map metricMap = (Map) it.next();
            Map processorStats = new HashMap();
            // For example processName "CICS" with PROCESSOR_ID 3.0 gives "CICS3", because wholeNum
            // drops the fraction.
            processorStats.put("PROCESS_NAME",  processName + wholeNum(metricMap.get("PROCESSOR_ID")));
            processorStats.put("PROCESS_PROC_COUNT", wholeNum(metricMap.get(processWritesColumnName)));
            processorStats.put("PROCESS_READ_COUNT", wholeNum(metricMap.get(processReadsColumnName)));
            
            // Every column except the identity columns is also copied under the camelized "ETL_"
            // form of its name, so the read and write columns appear twice.
            Iterator mit = metricMap.keySet().iterator();
            while (mit.hasNext()) {
                String columnName = (String) mit.next();
                Object columnValue = metricMap.get(columnName);
                // PROCESSOR_PID is a magic column
                if ( columnName.equals("PROCESSOR_PID") && columnValue != null) {
                    // Only a non-null PROCESSOR_PID counts as active; a null one falls to the else
                    // branch and is skipped as an identity column.
                    activeProcessCount ++;
                } else {
                    if (!IDENTITY_COLUMNS.contains(columnName)) {
                        processorStats.put( StringUtils.camelize("ETL_" + columnName), wholeNum(columnValue));
                    }
                }
            }
            processors.add(processorStats);
        }
        
        // The maximum is the number of rows returned and the active count is the rows with a PID,
        // so for 4 rows with 3 PIDs the values are 4 and 3.
        serverStats.put(maxProcessesMetricName, new Integer(metricList.size()) );
        serverStats.put(activeProcessesMetricName, new Integer(activeProcessCount) );
    }
    
    /**
     * Get a list of the server stats that should be "summed" on,
     * with a space inbetween each of them.
     * @return a list of stats to sum on, with a space inbetween
     * @throws ServiceException if a problem.
     */
    public String getServerStatsToSum() throws ServiceException {
        
        // Joins rate, bar, counter and gauge names in that order with single spaces; config names
        // are left out, and a null property becomes the text "null".
        return 
            rulesService.getProperty(ETL_MONITOR_RATE_NAMES)+ ' ' + 
        	rulesService.getProperty(ETL_MONITOR_BAR_NAMES)+ ' ' + 
        	rulesService.getProperty(ETL_MONITOR_COUNTER_NAMES)+ ' ' +
        	rulesService.getProperty(ETL_MONITOR_GAUGE_NAMES);
    }

    /**
     * @return Returns the rulesService.
     */
    public final RulesService getRulesService() {
        return this.rulesService;
    }

    /**
     * @param valRulesService The rulesService to set.
     */
    public final void setRulesService( RulesService valRulesService ) {
        this.rulesService =  valRulesService;
    }
    
    /**
     * Null gives "", a String comes back as is, and any other value is parsed as a double and
     * truncated toward zero, so 12.9 gives "12" and -2.5 gives "-2". A value whose text is not
     * numeric throws NumberFormatException.
     */
    private String wholeNum(Object possibleNumber) {
        if (possibleNumber == null) return "";
        if (possibleNumber instanceof String) return (String) possibleNumber;
        return Long.toString(new Double(possibleNumber.toString()).longValue());
    }

}
