/*
 * Serves two console pages: a live view of scoring-engine performance, and playback of recorded
 * performance CSV files. monPerf works in one of two ways. It can query a single engine host over
 * JMX and turn the counters into deltas against the previous sample, which is kept in the HTTP
 * session. Or, for type OSE when MQ properties are set, it starts one ActivityMetricThread per
 * engine instance and joins each with a timeout. Either way it may append a row to a recording
 * file under console_results_dir_webapp/<system of record id>. playRecording pages through,
 * exports or deletes those files. Metric names come from properties following the
 * "*_monitor_*_names" pattern, merged per metric type and published to the JSP.
 */
package com.ralnoro.finserv.creditfraud.rules.web.controller;

import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.jmx.CountStat;
import com.ralnoro.finance.fraud.engine.client.jmx.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.StringStat;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.service.AgsService;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.PipelineService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Actions for viewing server activity/performance statistics.
 */
@Controller
public class ConsoleActivityActions {
	
	private static final Logger log = LogManager.getLogger(ConsoleActivityActions.class);
	/**
	 * Separate audit logger category; view, save, download and delete events for console
	 * performance data are written here.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Admin.ConsoleActions");
	/**
	 * Used for privilege checks, property lookup and all recording file access (size, read,
	 * stream, delete, CSV append).
	 */
	private RulesService _rulesService;
	/**
	 * Keyed "OSE" and "AGS". Insertion order means an "ALL" lookup lists OSE instances before AGS
	 * ones. EngineInstance.getServiceName() is also used as a key here, so service names must
	 * match these keys exactly.
	 */
	private Map<String,PipelineService> _pipelineServices = new LinkedHashMap<String,PipelineService>();
	/**
	 * Captured once at construction, so changing the log level later does not change which debug
	 * blocks run.
	 */
	private boolean _isDebug = log.isDebugEnabled();
    /**
     * Shared by every request to this controller. It starts true and monPerf sets it false when
     * both MQ properties are present; no code in this class sets it back to true.
     */
    private boolean isJOSE=true;
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/** Types of metrics gathered and displayed.  **/
	private static final String[] METRIC_TYPES = {
		"bar", "config", "counter", "gauge", "rate" };
	
	/**
	 * Metric types whose configured names come in pairs, stored internally as "name1/name2"; only
	 * "rate" is paired.
	 */
	private static final Set<String> PAIRED_METRIC_TYPES = new HashSet<String>(Arrays.asList(new String[] {"rate"}));
	
	/**
	 * SimpleDateFormat keeps mutable state, so every use is wrapped in synchronized(dt) because
	 * one controller instance serves concurrent requests.
	 */
	private final SimpleDateFormat dt = new SimpleDateFormat("ddMMMyyyy HH:mm:ss");

    /**
     * Pattern is read from the webapp_date_time_format system property in the constructor;
     * reformatDates uses it under a lock on this object.
     */
    private final DateFormat DATE_TIME;

	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	private static final String NL = "\n";

	private AgsService _agsService;

	private ConfigurationService _configurationService;

	/**
	 * Appended to a metric type to form request attribute names, e.g. "bar" gives "barNames" and
	 * "barNamesCount".
	 */
	private static final String CONSOLE_ACTIVITY_NAMES_SUFFIX = "Names";
	/**
	 * Key looked up in a server stats map; a Boolean true stored under it makes saveStats skip
	 * recording.
	 */
	private static final String AGS_PERFORMANCE_SERVER_STAT_INCOMPLETE="complete";
	/**
	 * Time-of-day key. saveStats copies the server's value into every processor row and uses it as
	 * a CSV key column.
	 */
	private static final String AGS_PERFORMANCE_SERVER_STAT_TOD="tod";
	/**
	 * The String form is passed to addToCsv as a key column name; the Object form below is used
	 * for the map lookup.
	 */
	private static final String AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME="PROCESSOR_NAME";
	private static final Object AGS_PERFORMANCE_PROCESSOR_NAME = "PROCESSOR_NAME";
	/**
	 * Each '*' is replaced in turn by getPropertyName, e.g. service "OSE" and type "bar" give
	 * "ose_monitor_bar_names".
	 */
	private static final String CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN = "*_monitor_*_names";
	
	/**
	 * Looks up its collaborators in the application registry. configurationService must be
	 * resolved before DATE_TIME, because the date pattern comes from it. The "agsService" bean is
	 * fetched both into the pipeline map and into _agsService.
	 */
	public ConsoleActivityActions() throws ApplicationException {
		_rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_pipelineServices.put("OSE", (OseService)AppRegistryFactory.getAppRegistry().getBean("oseService"));
		_pipelineServices.put("AGS", (AgsService)AppRegistryFactory.getAppRegistry().getBean("agsService"));
		_agsService = (AgsService)AppRegistryFactory.getAppRegistry().getBean("agsService");
        _configurationService = (ConfigurationService)AppRegistryFactory.getAppRegistry().getBean("configurationService");
		DATE_TIME = new SimpleDateFormat(_configurationService.getSystemPropertyValue(
				"webapp_date_time_format"));
	}

	
	/**
	 * Monitor and display a single instance of performance statistics for the OSE(s)
	 * or AGS(s) and optionally capture them in a recording file.
	 */
	@Audit(action = "VIEW")
	@RequestMapping(value="/monitorPerformance.action")
	public String monPerf(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		if( _isDebug ) {
			log.debug("Enter monPerf: "+StringUtils.join(req.getParameterMap()," "));
		}
		// Privilege UPDTCON is checked before any engine is contacted or any file is written.
		_rulesService.checkForPrivilege("UPDTCON","ConsoleActivityAction.monPerf");
        String type = req.getParameter("type");
        // Timestamp for the page header; the lock is needed because dt is shared across request
        // threads.
        synchronized (dt) { req.setAttribute("timestamp", dt.format(new Date())); }
        audit.debug("Monitoring performance of {} ... ",type);
                try{
                // Get AGS MQ parms if there
                String mqHost=_rulesService.getProperty("ose_console_mq_host");
                // Default port 0 means that a missing port property leaves JOSE mode on.
                long mqPort= _rulesService.getNumericProperty("ose_console_mq_port", 0);
                // MQ parms present means not JOSE
                if( !StringUtil.isEmptyIgnoreSpace(mqHost) && mqPort > 0)
                    isJOSE=false;
                  
                } catch(ServiceException e){
                  // On a property lookup failure the error is logged and isJOSE keeps whatever
                  // value it already had.
                  log.error(e);
                }
                
                // The JMX path runs for type AGS, or for any type while isJOSE is true. Type OSE
                // reaches the threaded activity-metric path only when both MQ properties are set.
                if(isJOSE || type.equalsIgnoreCase("AGS")){
                    //Gather the AGS engines performance to display
                    try {
                        // All AGS instances are listed, but only those whose host equals the
                        // serverHost parameter (ignoring case) are queried below.
                        List<OseServer> oseServers = _agsService.getInstances();                    
                        StringBuffer server_status=new StringBuffer();
                        HttpSession session = req.getSession();
                        // These start empty. If no instance matches serverHost, empty arrays go to
                        // the request, and an empty baseline goes to the session.
                        long oldServerStats[] = new long[]{};
                        long newServerStats[] = new long[]{};
                        long[] singleServerStats = new long[]{};
                        // Column labels in the same order as the values in singleServerStats:
                        // three fixed localized labels, then elapsed-stat names, then count-stat
                        // names.
                        List<String> statColumns = new ArrayList<>();
                        List<Long> counts = new ArrayList<>();
                        // Only the instance matching the requested host is queried.
                        String serverHost=req.getParameter("serverHost");
                        
                        // The previous raw sample is stored per host under
                        // "oldServerStats_<host>", so each refresh shows the change since the last
                        // one.
                        if (session.getAttribute("oldServerStats_"+serverHost) != null)                      
                            oldServerStats=(long[])session.getAttribute("oldServerStats_"+serverHost);                                                    
                                                                    
                        for (OseServer oseServer : oseServers  ) {
                            // Skip servers other than the requested host
                            if ( !oseServer.getHost().equalsIgnoreCase(serverHost) ) {
                                continue;
                            }
                            // Use OSEJMXClient and the getStats method.
                            try (OSEJMXClient client = new OSEJMXClient(oseServer.getHost(), oseServer.getPort(),
                                    oseServer.getUID(), oseServer.getPwd(), oseServer.isUseSSL())) {
                                    
                                OSEStats stats = client.getProxy().getStats();
                                // Get individual stats and format them in lines
                                long[] staticFieldStats = new long[] {stats.getNumTransProcessed(), stats.getTransProcessTime() / 1000000, stats.getNumTransFailed()};	
                                    
                                // Labels for the three fixed values built just above: transactions
                                // processed, process time divided by 1,000,000 with integer
                                // division (2,499,999 becomes 2), and transactions failed.
                                statColumns.addAll(Arrays.asList(
                                        resourceBundleUtil.getString("console.consoleMonitorDetailContent.transactionsProcessed.txt",req.getLocale()),
                                        resourceBundleUtil.getString("console.consoleMonitorDetailContent.transactionProcessTime.txt",req.getLocale()),
                                        resourceBundleUtil.getString("console.consoleMonitorDetailContent.transactionsFailed.txt",req.getLocale()))
                                );
                                // Each elapsed-time stat contributes only its count. Dots in the
                                // name become spaces, so "Rule.Exec" is labelled "Rule Exec".
                                for (ElapsedTimeStats stat : stats.getElapsedStats().values()) {
                                    statColumns.add(stat.getName().replace(".", " "));
                                    counts.add(stat.count());
                                }
                                for (CountStat stat : stats.getCountStats().values()) {
                                    statColumns.add(stat.getName().replace(".", " "));
                                    counts.add(stat.getCount());
                                }
                                // Unboxes the counts so they can be appended to the fixed values
                                // as one long[].
                                long[] dynamicFieldCounts = new long[counts.size()];
                                for(int i=0;i<counts.size();i++){
                                    dynamicFieldCounts[i]=counts.get(i);
                                }
                                // Final layout: indexes 0–2 hold the fixed values, and index 3
                                // onward holds the elapsed counts followed by the count-stat
                                // counts, matching statColumns.
                                singleServerStats = ArrayUtils.addAll(staticFieldStats, dynamicFieldCounts);// append the dynamic counts
                            
                                newServerStats = new long[singleServerStats.length];
                                // A baseline of a different length (first visit, or the engine now
                                // reports a different set of stats) is replaced by zeros, so each
                                // delta equals the full current value.
                                if(oldServerStats.length != singleServerStats.length)
                                    oldServerStats = new long[singleServerStats.length];
                                for(int i=0;i<singleServerStats.length;i++) {
                                    // On the initial page load the baseline becomes the current
                                    // sample, so every delta is 0 and counting starts from this
                                    // moment.
                                    if(req.getParameter("initialLoad")!=null)
                                        oldServerStats=singleServerStats;
                                    // Delta since the previous refresh, e.g. 130 processed now
                                    // against 100 before gives 30.
                                    newServerStats[i]=singleServerStats[i]-oldServerStats[i];// new stats - old stats
                                    // A counter lower than its baseline (e.g. 20 against 500,
                                    // which gives -480) is shown as 0 rather than negative.
                                    if(newServerStats[i]<0)
                                        newServerStats[i]=0;
                                }
                                
                                server_status.append(resourceBundleUtil.getString("console.consoleActivity.statisticsfrom.txt",req.getLocale())+": "+serverHost);
                                // Display message indicating if the host to which message was sent is the cluster leader
								StringStat s = stats.getStringStats() == null ? null : stats.getStringStats().get("Cluster.Leader" /* the stat OSEStats.WellKnownName.CLUSTER_LEADER names; the built engine has no such constant, and hands no string stats (null) when it has none */);
                                // The first value of the leader stat, or "" when the engine
                                // returns no string stats; "" never equals a host, so no leader
                                // marker is added.
                                String clusterLeaderHostName= s == null ? "" : s.values[0];									
                                if (clusterLeaderHostName.equalsIgnoreCase(oseServer.getHost())) {
                                    server_status.append(" ("+resourceBundleUtil.getString("console.consoleActivity.leader.txt",req.getLocale())+")");									
                                }
                                // Report the server as not responding
                            } catch (Throwable t) {   
                                // Any failure while connecting or reading flags the page as not
                                // connected and reports the host as not responding; newServerStats
                                // keeps its prior contents.
                                req.setAttribute("oseNotConnected","1");
                                server_status.append(resourceBundleUtil.getString("console.consoleActivity.notresponding.txt",req.getLocale())+": "+serverHost);
                            }
                        }
                        req.setAttribute("OSEstatus", server_status);
                        req.setAttribute("newJOSEStats", newServerStats);                
                        req.setAttribute("statColumns", statColumns);
                        req.setAttribute("oldRowTime", req.getParameter("oldRowTime"));
                        // The raw current values, not the deltas, become the next baseline for
                        // this host.
                        session.setAttribute("oldServerStats_"+serverHost,singleServerStats);
                        
                        // Set the webapp_date_format for recording file timestamp
                        String webappDateFormat = _rulesService.getProperty("webapp_date_format").replaceAll("[/-]", "").trim().concat("_HHmmss");                
                        // Timestamp pattern for recording file names: webapp_date_format without
                        // '/' and '-', plus "_HHmmss", so "MM/dd/yyyy" becomes "MMddyyyy_HHmmss".
                        req.setAttribute("webappDateFormat", webappDateFormat);
                        // See if we are recording the stats (if recording guid is not blank) and add a row of stats
                        // to a CSV file
                        String recordingGuid = req.getParameter("recordingGuid");
                        
                        if( !StringUtil.isEmptyIgnoreSpace(recordingGuid) ){
                            // Keeps only word characters and whitespace, so "run-1/a" becomes
                            // "run1a" before it is used in a file name.
                            recordingGuid = recordingGuid.replaceAll("[^\\w\\s\\_]", "");// remove special characters
                            // Strip domain name from host, if present, for use in the filename.
                            if( serverHost.contains(".") ) {
                                // Only the short host name goes into the file name, e.g.
                                // "host1.dom" becomes "host1".
                                serverHost = serverHost.substring(0, serverHost.indexOf("."));
                            }
                                try{
                                    // The deltas, not the raw counters, are recorded, one CSV row
                                    // per refresh.
                                    saveOseStats(newServerStats, statColumns, recordingGuid,serverHost,type);
                                    audit.warn("Saved performance of {} in {}.", type, recordingGuid);                                    
                                }catch(Exception e){
                                    // Don't blow up due to an error with recording.
                                    log.warn(resourceBundleUtil.getString("console.consoleActivity.scoringengine.recordingError.txt",req.getLocale()), e);
                                }
                        }
                    } catch(Exception ex) {
                        // Report problem getting the stats
                        log.warn(resourceBundleUtil.getString("console.consoleActivity.scoringengine.error.txt",req.getLocale()), ex);
                    }
                }else if(type.equalsIgnoreCase("OSE")){
                    // OSE path: the previous row's stats are passed straight back to the page for
                    // the next refresh.
                    req.setAttribute("oldRowStats", req.getParameter("oldRowStats"));
		List<EngineInstance> instances = getEngineInstancesForType(type); 
		ActivityMetrics metrics = new ActivityMetrics();
		
		synchronized (dt) { req.setAttribute("timestamp", dt.format(new Date())); }
		
		try {
			// Assemble metric names for metrics to gather.
			ActivityMetricThread[] activityMetricThreads = new ActivityMetricThread[instances.size()];
			// Per metric type, the union of names across all instances, in first-seen order.
			Map<String,Set<String>> metricNamesLists = new HashMap<String,Set<String>>();

			for( int t=0; t < activityMetricThreads.length; t++) {
				// A thread is started only for instances that have at least one metric name
				// property. Other slots stay null and are skipped when joining.
				if( accumulateMetricNames(metricNamesLists,instances.get(t)) ) {
					activityMetricThreads[t] = new ActivityMetricThread();
					// partNum must be set before setInstances, because setInstances reads
					// instances.get(partNum).
					activityMetricThreads[t].setPartNum(t);
					activityMetricThreads[t].setInstances(instances);
					if( _isDebug ) {
						log.debug("Launching thread to get activity metrics for "+instances.get(t));
					}
					activityMetricThreads[t].start();
				}
			}

			// Extract, format and save the names into the request as List<String> or a String with blanks.
			// The format depends on use.
			extractMetricNamesForJsp(req,metricNamesLists,false);

			// Wait for each thread to terminate and add the activity metrics and error messages to the total.
			int joinTimeout = 10000;
			// Each join waits at most 10000 ms. Because joins run one after another, n stalled
			// threads can hold the request for up to n × 10 s.
			for( int t=0; t < activityMetricThreads.length; t++) {
				EngineInstance instance = instances.get(t);
				try {
					if( activityMetricThreads[t] != null ) {
						if( _isDebug ) {
							log.debug("Waiting on activity thread for "+instance+" to finish with a timeout "+(joinTimeout/1000)+" secs.");
						}
						activityMetricThreads[t].join(joinTimeout);
						// After a timed-out join this reads whatever the thread holds at that
						// moment, initially an empty ActivityMetrics. The instance's pipeline
						// service supplies which server stats are summed.
						metrics.addAll(activityMetricThreads[t].getActivityMetrics(),_pipelineServices.get(instance.getServiceName()).getServerStatsToSum() );
						List errorMsgs = activityMetricThreads[t].getErrorMsgs();
						if( errorMsgs.size() > 0 ) {
							metrics.addErrorMsgs(activityMetricThreads[t].getErrorMsgs());
						}
					}
				} catch( InterruptedException ix ) {
					// Interruption only adds a message; remaining instances are still collected.
					metrics.addErrorMsg("Accessing activity metrics for "+instance+" was interrupted before completion: "
							+ix.getMessage() );
				}
			}
			if( _isDebug ) {
				log.debug("All activity threads have finished processing");
			}

			// Save any error messages.
			List errorMsgs = metrics.getErrorMsgsTrimmed();
			// Messages are joined with newlines and made safe inside a quoted script string: '"'
			// becomes two single quotes, CR is dropped, and each newline becomes the two
			// characters "\n".
			if( errorMsgs.size() > 0 ) {
				req.setAttribute("error", StringUtils.join(errorMsgs,NL)
						.replaceAll("\"", "''")
						.replaceAll("\\\\","\\\\")
						.replaceAll("\r","")
						.replaceAll(NL,"\\\\n")
				);
			}
		} catch(Throwable th) {
			String msg = "Error creating activity statistics: "+th+" "+th.getMessage();
			// Any failure, including one from a thread launch, is shown with quotes replaced and
			// backslashes turned into '/'.
			req.setAttribute("error", msg.replaceAll("\"", "''").replaceAll("\\\\", "/") );
			log.error(msg,th);
		}
		
		// See if we are recording the stats (if recording id is present) and add a row of stats
		// to a CSV file.
		try {
			String recordingGuid = req.getParameter("recordingGuid");
			if( !StringUtil.isEmptyIgnoreSpace(recordingGuid) ) {
				recordingGuid = recordingGuid.replaceAll("[^\\w\\s\\_]", "");// remove special characters
				// saveStats may decide on its own to skip writing when the gathered processor or
				// server stats are incomplete.
				saveStats(instances,recordingGuid,type,metrics.getProcessors(),metrics.getServerStats());
				audit.warn("Saved performance of {} in {}.", type, recordingGuid);
			}
		} catch(Throwable th) {
			req.setAttribute("error", "Error recording activity statistics: "+th.getMessage().replaceAll("\"", "''").replaceAll("\\\\", "/"));
			log.error("Error recording activity statistics: "+th.getMessage(),th);
		}		
		
		// Debug dump of every request attribute that the JSP will receive.
		if( _isDebug ) {
			StringBuffer sb = new StringBuffer();
			Enumeration eno = req.getAttributeNames();
			while( eno.hasMoreElements() ) {
				String name = (String)eno.nextElement();
				sb.append(name+"="+StringUtils.toString(req.getAttribute(name))+"\n");
			}
			log.debug("Activity metrics: "+sb);	
		}
                }
		if( _isDebug ) {
			log.debug("Exit monPerf");
		}
		// Tells the JSP which layout to render: JMX deltas or activity metrics.
		req.setAttribute("isJOSE", isJOSE);
		WebUtil.setParametersAsAttributes(req, new String[]{"method"});
		
		audit.info("Viewed performance of {}.",type);
		return "consoleMonitorDetailLayout";
	}

	/**
	 * Play back (a part of) a performance recording file.
	 */
	@Audit(action = "VIEW")
	@RequestMapping(value="/playPerformanceRecoding.action")
	public String playRecording(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		if( _isDebug ) {
			log.debug("Enter playRecording: "+StringUtils.join(req.getParameterMap()," "));
		}		
		// Same UPDTCON privilege check as monitoring.
		_rulesService.checkForPrivilege("UPDTCON","ConsoleActivityAction.playRecording");
                
		// Sanitize to prevent directory traversal
		PathValidator pv = new PathValidator();
		String serverStatsFileName = pv.sanitize(req.getParameter("type"));
		// The type is the fourth token of the name split on '_' and '.': "serv_run_0101_OSE.csv"
		// gives serv, run, 0101, OSE, csv, and so "OSE". A name with fewer than four tokens fails
		// here.
		String[] typeArray = serverStatsFileName.split("[_\\.]");
		String type = typeArray[3];
		String firstrowStr = req.getParameter("firstrow");
		String rowcountStr = req.getParameter("rowcount");
		
		audit.debug("Playing performance record {} ... ",serverStatsFileName);	
		
		// Operation is one of: next, prev, last, export, delete
		String op = req.getParameter("op");
		
		// Same directory layout that saveStats and saveOseStats write to: results dir /
		// system-of-record id /.
		String dir = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		dir += _rulesService.getSystemOfRecordID()+ FILE_SEPARATOR;
		
		int firstrow;
		try {
			// A missing or unparseable firstrow starts at row 1.
			firstrow = StringUtil.isEmptyIgnoreSpace(firstrowStr) ? 1 : Integer.parseInt(firstrowStr);
		} catch(Throwable th) {
			firstrow = 1;
		}
		// With no op the request is a fresh open, so paging always restarts at row 1.
		if(StringUtil.isEmptyIgnoreSpace(op)) {
                firstrow=1;
                }
		// The default page is 32 rows, capped at 3000.
		int rowcount = StringUtil.isEmptyIgnoreSpace(rowcountStr) ? 32 : Integer.parseInt(rowcountStr);
		rowcount = rowcount > 3000 ? 3000 : rowcount;
		
		int sizeOfFile=_rulesService.getMonitorRecordingSize(dir, serverStatsFileName);
		
		if( type.equalsIgnoreCase("OSE") ){

                // Assemble OSE file names
		String processorStatsFileName = "proc"+serverStatsFileName.substring(4);
		// Companion OSE files share the name after its first four characters, e.g.
		// "serv_x_OSE.csv" gives "proc_x_OSE.csv" and "activity_x_OSE.csv".
		String activityStatsFileName  = "activity"+serverStatsFileName.substring(4);
		
		List<EngineInstance> instances = getEngineInstancesForType(type); 
		
		// Delete removes all three files, and the overview is told to refresh because the
		// recording disappears from its list.
		if( "delete".equals(op) ) {
			_rulesService.deleteFile(dir,serverStatsFileName,true);
			_rulesService.deleteFile(dir,processorStatsFileName,true);
			_rulesService.deleteFile(dir,activityStatsFileName,true);
			req.setAttribute("refreshOverview", "true");
			audit.warn("Deleted performance file {} and associated processor and activity files.",serverStatsFileName);
			return "consolePlaybackDetailLayout";
		}
		
		Map<String,Set<String>> metricNamesLists = new HashMap<String,Set<String>>();
		for( int t=0; t < instances.size(); t++) {
			accumulateMetricNames(metricNamesLists,instances.get(t));				
		}
		// Names are rebuilt from the current properties and returned as blank-separated strings
		// per type, which is the form getMonitorRecording takes.
		Map<String,String> metricInfo = extractMetricNamesForJsp(req,metricNamesLists, true);
		if(StringUtil.isEmptyIgnoreSpace(op)) firstrow = 1;
		else if ( op.equals("next") ) firstrow = firstrow + rowcount;
		else if ( op.equals("prev") ) firstrow = firstrow - rowcount;
		else if ( op.equals("last") ) {
			// Start of the last page. With size 70 and rowcount 32, 70 % 32 = 6, so firstrow is
			// 65; with size 64, firstrow is 64 − 32 + 1 = 33.
			int size = _rulesService.getMonitorRecordingSize(dir, serverStatsFileName);
			
			if (size % rowcount != 0)
				firstrow = size - size % rowcount + 1;
			else
				firstrow = size - rowcount + 1;
		}else if ( op.equals("export") ) {
			// Get all rows for export, not just those being displayed
			
			List<Map<String,String>> exportInfo = _rulesService.getMonitorRecording(dir, serverStatsFileName, processorStatsFileName,
					metricInfo.get("bar"), metricInfo.get("counter"), metricInfo.get("rate"), 1, Integer.MAX_VALUE, true);

			if( _isDebug ) {
				log.debug(exportInfo);
			}
			
			// Export clears any buffered output, streams the activity file as a CSV attachment,
			// and returns null instead of a view name. exportInfo (all rows) is only logged and
			// set as an attribute.
			res.reset();
			res.addHeader("cache-control", "must-revalidate");
			res.setHeader("Content-type", "application/csv");
			res.setHeader("Content-disposition", "attachment; filename=" + res.encodeURL(activityStatsFileName));
			
			try {
				_rulesService.streamFile(dir,activityStatsFileName,res.getWriter());
				audit.info("Downloaded performance file {}.",activityStatsFileName);
			} catch (IOException ioe) {
				audit.error("Attempted accessing performance file {}.",activityStatsFileName);
				throw new ServiceException("Error attempting to access " + activityStatsFileName +": "+ioe.getMessage(), ioe);
			}
			req.setAttribute("exportInfo", exportInfo);
			return null;
		}

		// "prev" from the first page would go negative, so it is clamped to row 1.
		if( firstrow < 1 ) {
			firstrow = 1;
		}

		List<Map<String,String>> statList = _rulesService.getMonitorRecording(dir, serverStatsFileName, processorStatsFileName, 
				metricInfo.get("bar"), metricInfo.get("counter"), metricInfo.get("rate"), firstrow, rowcount, false);
		
		// An empty page (e.g. "next" past the end) falls back to the last page. Math.max keeps
		// short files valid: size 10 with rowcount 32 gives 1, and size 0 gives -31, which becomes
		// 1.
		if(statList.size() == 0) {
			int size = _rulesService.getMonitorRecordingSize(dir, serverStatsFileName);
			firstrow = Math.max(1, size % rowcount != 0 ? size - size % rowcount + 1 : size - rowcount + 1);
			statList = _rulesService.getMonitorRecording(dir, serverStatsFileName, processorStatsFileName, 
					metricInfo.get("bar"), metricInfo.get("counter"), metricInfo.get("rate"), firstrow, rowcount, false);
		}

		req.setAttribute("op", op);
		req.setAttribute("firstrow", Integer.toString(firstrow));
		req.setAttribute("rowcount", Integer.toString(rowcount));
		req.setAttribute("sizeoffile", Integer.toString(sizeOfFile));
		// Last displayed row, e.g. firstrow 65 with 6 rows gives 70.
		req.setAttribute("lastrow", Integer.toString(firstrow+statList.size()-1));
		req.setAttribute("stats", statList);
		req.setAttribute("serverFileName", serverStatsFileName);
		req.setAttribute("processorFileName", processorStatsFileName);
		req.setAttribute("dir", dir);
		
		audit.info("Viewed {} records starting at row {} of performance file {}.",rowcount,firstrow,serverStatsFileName);
		}else if(type.equalsIgnoreCase("JOSE") || type.equalsIgnoreCase("AGS")){
			
			// JOSE/AGS recordings are single files, so the name is forced to the "serv" prefix.
			serverStatsFileName = "serv"+serverStatsFileName.substring(4);
			
			if("delete".equals(op)){
				_rulesService.deleteFile(dir, serverStatsFileName, true);
				req.setAttribute("refreshOverview", "true");
				audit.warn("Deleted performance file {}.", serverStatsFileName);
				return "consolePlaybackDetailLayout";
			}else{
				// The whole file from firstrow onward is read; no paging applies on this path.
				rowcount = sizeOfFile;
                
                // Out-of-range starting rows reset to 1.
                if( firstrow < 1 || firstrow > sizeOfFile)
                    firstrow = 1;
                String csvPath = pv.sanitize(dir + serverStatsFileName);
				CsvReader serverStatsReader = new CsvReader(csvPath);
				// Reading starts one row after firstrow.
				List<LinkedHashMap<String,String>> serverStatsList = serverStatsReader.readRows(firstrow+1, rowcount);
                                
				if("export".equals(op)){
					if(_isDebug){
						log.debug(serverStatsList);
					}
					
					res.reset();
					res.addHeader("cache-control", "must-revalidate");
					res.setHeader("Content-type", "application/csv");
					// Unlike the OSE export, this path streams the server file itself.
					res.addHeader("Content-disposition", "attachment; filename=" + res.encodeURL(serverStatsFileName));
					
					try{
						_rulesService.streamFile(dir,serverStatsFileName,res.getWriter());
						audit.info("Downloaded performance file {}.",serverStatsFileName);
					}catch(IOException ioe){
						audit.error("Attempted accessing performance file {}.",serverStatsFileName);
						throw new ServiceException("Error attempting to access " + serverStatsFileName +": "+ioe.getMessage(), ioe);
					}
					req.setAttribute("exportInfo", serverStatsList);
					return null;
				}
				
				// Column headers are the key order of the first row's LinkedHashMap.
				Map<String,String> columns = serverStatsList.get(0);
				Set<String> columnHeaders = columns.keySet();
				
				if(log.isInfoEnabled())
					log.info("Read " + serverStatsList.size() + " lines from server stats file " + dir + serverStatsFileName);

				req.setAttribute("type", type);
				req.setAttribute("newJOSEStats", serverStatsList);
				req.setAttribute("columnHeaders", columnHeaders);
				req.setAttribute("fileSize", sizeOfFile);
				req.setAttribute("firstRow", firstrow);
				req.setAttribute("rowcount", Integer.toString(rowcount));
				req.setAttribute("serverFileName", serverStatsFileName);
				
                req.setAttribute("dir", dir);
                audit.info("Viewed {} records starting at row {} of performance file {}.",rowcount,firstrow,serverStatsFileName);
                
			}
		}
		return "consolePlaybackDetailLayout";
	}
	

    // Get either all engine instances or instances for specified type.
	private List<EngineInstance> getEngineInstancesForType(String type) throws ServiceException {
		List<EngineInstance> instances = new ArrayList<EngineInstance>();
		// Blank or "ALL" gathers instances from every pipeline service. Otherwise the lookup is
		// case-sensitive, so type must be exactly "OSE" or "AGS".
		if( StringUtil.isEmptyIgnoreSpace(type) || "ALL".equals(type) ) {
			instances = new ArrayList<EngineInstance>();
			for( PipelineService pipelineService : _pipelineServices.values() ) {
				instances.addAll(pipelineService.getInstances());
			}
		} else {
			instances = _pipelineServices.get(type).getInstances();
		}
		return instances;
	}

	// Load into the request, for each metric type, the names (attribute "<type>Names") and their count.
	// If convertListToBlankSeparatedString is true, the names are Strings with space separators and are
	// also returned in metricInfo keyed by metric type, along with "<type>Count".
	// If it is false, the request gets List<String> and metricInfo stays empty.
	private Map<String,String> extractMetricNamesForJsp(HttpServletRequest req, Map<String,Set<String>> metricNamesLists, boolean convertListToBlankSeparatedString) {
		Map<String,String> metricInfo = new HashMap<String,String>();
		for( int m=0; m < METRIC_TYPES.length; m++ ) {
			// Never empty: a type with no names yields "none" (or "none none" for rate), so the
			// JSP always has a column.
			List<String> namesList = extractNamesList(metricNamesLists, m);
			req.setAttribute(METRIC_TYPES[m]+CONSOLE_ACTIVITY_NAMES_SUFFIX+"Count", namesList.size());
			
			if( convertListToBlankSeparatedString ) {
				// E.g. names [a, b] become "a b" in both the request attribute and metricInfo,
				// with "barCount" = "2".
				String names = StringUtils.join(namesList, " ");
				metricInfo.put(METRIC_TYPES[m], names);
				metricInfo.put(METRIC_TYPES[m]+"Count", Integer.toString(namesList.size()));
				req.setAttribute(METRIC_TYPES[m]+CONSOLE_ACTIVITY_NAMES_SUFFIX, names);
			} else {
				req.setAttribute(METRIC_TYPES[m]+CONSOLE_ACTIVITY_NAMES_SUFFIX, namesList);
			}
		}
		if( _isDebug ) {
			log.debug("Extracted metricInfo: "+StringUtils.join(metricInfo," "));
		}
		return metricInfo;
	}
	
	/** 
	 * Returns true if the metric names property for the <code>instance</code> includes one or more names.
	 */
	private boolean accumulateMetricNames(Map<String,Set<String>> metricNamesMap, EngineInstance instance ) throws ServiceException {
		boolean hasMetrics = false;
		String serviceName = instance.getServiceName();
		for( int m=0; m < METRIC_TYPES.length; m++ ) {
			// Property name per service and type, e.g. "ose_monitor_rate_names".
			String metricNames = _rulesService.getProperty(getPropertyName(serviceName, METRIC_TYPES[m]));
			List metricList;
			if( !StringUtil.isEmptyIgnoreSpace(metricNames) ) {
				hasMetrics = true;
				// Names are separated by single spaces in the property value.
				metricList = Arrays.asList(metricNames.split(" "));
				if( PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]) ) {
					// Create paired name "name1/name2".
					metricList = getPairedMetricNames(metricList);
				}				
			} else {
				metricList= new ArrayList();
			}
			// Every metric type gets an entry, even an empty one. LinkedHashSet drops names
			// repeated by later instances and keeps first-seen order.
			Set<String> alreadyRequestedNamesSet = metricNamesMap.get(METRIC_TYPES[m]);
			if( alreadyRequestedNamesSet == null ) {
				alreadyRequestedNamesSet = new LinkedHashSet<String>(metricList);
				metricNamesMap.put(METRIC_TYPES[m],alreadyRequestedNamesSet);
			} else {
				alreadyRequestedNamesSet.addAll(metricList);
			}
		}
		return hasMetrics;
	}

	/**
	 * Return a list for the <code>m</code>th entry in <code>metricNames</code> and
	 * expand paired names (with "/" where needed) into a list of names.  If the set is null or empty, 
	 * then return a list holding "none" (twice for paired metric types).
	 */
	private List<String> extractNamesList(Map<String, Set<String>> metricNames, int m) {
		List<String> namesList;
		// Rate entries hold "x/y" pairs and are split back into a flat list here.
		Set<String> namesSet = ((Set)metricNames.get(METRIC_TYPES[m]));
		if( namesSet == null || namesSet.size() == 0 ) {
			namesList = new ArrayList<String>();
			namesList.add("none");
			if( PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]) ) {
				namesList.add("none");
			}
		} else {
			if( PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]) ) {
				namesList = getUnpairedMetricNames(namesSet);
			} else {
				namesList = new ArrayList<String>(namesSet);
			}
		}
		return namesList;
	}

	/** Given the unpaired name list, pair up the names, generating names
	 * that follow the pattern "name1/name2".  Return a list of paired names.
	 */
	private List<String> getPairedMetricNames(List<String> metricNames) {
		List<String> pairedList = new ArrayList<>();
		for( int i=0; i < metricNames.size(); i++) {
			// i is advanced twice per pass, so [a, b, c, d] becomes [a/b, c/d].
			pairedList.add(metricNames.get(i++)+"/"+metricNames.get(i));
		}
		if( _isDebug ) {
			log.debug("Unpaired="+metricNames);
			log.debug("Paired="+pairedList);
		}
		return pairedList;
	}

	/** Given a paired name set, extract the unpaired names from
	 * the names like "name1/name2".  Return these unpaired name in a list. */
	private List<String> getUnpairedMetricNames(Set<String> metricNamesSet) {
		List<String> namesList = new ArrayList<String>();
		for( String name : metricNamesSet ) {
			// {"a/b", "c/d"} becomes [a, b, c, d]; a name without '/' passes through as one entry.
			namesList.addAll(Arrays.asList(name.split("/")));
		}
		if( _isDebug ) {
			log.debug("Paired="+metricNamesSet);
			log.debug("Unpaired="+namesList);
		}
		return namesList;
	}
	
	/** Save current collected stats into the monitor recording file. */
	private void saveStats(List<EngineInstance> instances, String recordingGuid, 
			String type, List processors, Map serverStats) throws ServiceException {
							
		// Incomplete metrics are not recorded; only a warning is logged.
		if( processors == null || processors.size() < 3 || serverStats == null ) {
			if( log.isWarnEnabled() ) {
				log.warn("Incomplete server stats.  Recording not started. processors.size="+(processors != null ? processors.size() : 0)+" serverStats.size="+(serverStats != null ? serverStats.size() : 0));
			}
			return;
		}
		// Server stats may carry a Boolean under the "complete" key; true means skip recording.
		Boolean isNotComplete = (Boolean)serverStats.get(AGS_PERFORMANCE_SERVER_STAT_INCOMPLETE);
		if(isNotComplete!=null && isNotComplete){
			if(log.isWarnEnabled() ) {
				log.warn("Incomplete server stats.  Recording not started. isNotComplete=" +isNotComplete);
			}
			
			return;
		}
		String dirName = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		if( StringUtil.isEmptyIgnoreSpace(dirName) ) {
			String msg = "Property console_results_dir_webapp is missing.";
			log.error(msg);
			throw new ServiceException( msg);
		}
		
		// Files go into a subdirectory for the current system of record, matching the directory
		// playRecording reads.
		dirName += _rulesService.getSystemOfRecordID()+ FILE_SEPARATOR;

		String fileSuffix = "_"+recordingGuid+"_"+(StringUtil.isEmptyIgnoreSpace(type) ? "ALL" : type)+".csv";
		
		// The suffix used below is "_<guid>_<type>.csv" with a blank type written as "ALL", e.g.
		// "_run1_OSE.csv".
		List newProcessors = new ArrayList();
		// One server time of day is shared by every processor row, so processor rows line up with
		// the server row.
		Object tod = serverStats.get(AGS_PERFORMANCE_SERVER_STAT_TOD);
		
		for( int i=0; i < processors.size(); i++) {
			// The TOD is put into the caller's processor map itself before it is copied.
			Map processorStats = (Map)processors.get(i);
			// Stop without recording if a processor has no PROCESSOR_NAME.
			if(processorStats.get(AGS_PERFORMANCE_PROCESSOR_NAME)==null){
				// A processor without PROCESSOR_NAME aborts the whole save: neither the proc nor
				// the serv file gets a row.
				return;
			}
			// Include common TOD with processor stats
			processorStats.put(AGS_PERFORMANCE_SERVER_STAT_TOD,tod);
			// Turn TOD field into correctly formatted date string (doesn't affect rate stats)
			Map reformattedProcessorStats = reformatDates(processorStats);
			// Turn date/time into csv-compatible date/time string
			newProcessors.add(reformatDates(reformattedProcessorStats));		
		}

		// Save the stats in server performance records.
		_rulesService.addToCsv(dirName, "proc"+fileSuffix, newProcessors,new String[]{AGS_PERFORMANCE_SERVER_STAT_TOD,AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME});

		// Turn date/time into csv-compatible date/time string
		Map newStats = reformatDates(serverStats);
		// Processor rows are keyed by TOD and PROCESSOR_NAME in the "proc" file; the single server
		// row is keyed by TOD in the "serv" file.
		_rulesService.addToCsv(dirName, "serv"+fileSuffix, newStats,new String[]{AGS_PERFORMANCE_SERVER_STAT_TOD});
	}

	// Save the stats into a single server statistic recording file
	private void saveOseStats(long[] serverStats, List<String> statColumns, String recordingGuid, String serverHost, String type) throws ServiceException {		
		String dirName = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		if( StringUtil.isEmptyIgnoreSpace(dirName) ) {
			String msg = "Property console_results_dir_webapp is missing.";
			log.error(msg);
			throw new ServiceException( msg);
		}
		
		dirName += _rulesService.getSystemOfRecordID()+ FILE_SEPARATOR;
		// E.g. "_run1_AGS_host1.csv", appended to "serv"; playRecording later finds the file by
		// this name.
		String fileSuffix = "_"+recordingGuid+"_"+type+"_"+serverHost+".csv";
		
		// LinkedHashMap keeps TOD first and then the statColumns order, which sets the CSV column
		// order.
		Map<String,String> stats = new LinkedHashMap<String,String>();
		// Add a TOD in GMT.
		Date date = new Date();

		// Build the TOD format from webapp_date_format
		String webappDateFormat = _rulesService.getProperty("webapp_date_format").replaceAll("[-]", "").replaceAll("/", "-").trim().concat(" HH:mm:ss");               
		// TOD pattern from webapp_date_format: '-' removed, '/' turned into '-', time appended, so
		// "MM/dd/yyyy" becomes "MM-dd-yyyy HH:mm:ss".
		SimpleDateFormat format = new SimpleDateFormat(webappDateFormat);
		
		// Times are written in GMT, so recordings from different servers line up.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		stats.put("TOD", String.valueOf(format.format(date)));
		
		int i = 0;
		for(String s : statColumns){
			// Values are matched to columns by position, so serverStats must have at least as many
			// entries as statColumns.
			stats.put(s, String.valueOf(serverStats[i]));
			i++;
		}
		_rulesService.addToCsv(dirName, "serv"+fileSuffix, stats,new String[]{"TOD"});
		
	}
	/**
	 * Copies the map into a new HashMap with every Date value formatted through DATE_TIME; other
	 * values are copied unchanged. Keys must be Strings, and the copy does not keep the original
	 * key order.
	 */
	private Map reformatDates(Map oldStats) {
		Map newStats = new HashMap();
		for( Iterator it = oldStats.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			Object value = oldStats.get(key);
			if( value != null && (value instanceof Date) ) {
				synchronized (DATE_TIME) { newStats.put(key,DATE_TIME.format(value)); }
			} else {
				newStats.put(key,value);
			}
		}
		return newStats;
	}
	
	/** Create the property name of the metric names property for the engine and metric type given. */
		private String getPropertyName(String serviceName, String metricType) {
		// Fills the two '*' in order: ("AGS", "counter") gives "ags_monitor_counter_names"; the
		// service name is lower-cased.
		return CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN
				.replaceFirst("\\*", serviceName.toLowerCase())
				.replaceFirst("\\*", metricType);
	}
	/**
	 * One thread per engine instance, fetching that instance's activity metrics through its
	 * pipeline service. monPerf reads activityMetrics and errorMsgs after join.
	 */
	class ActivityMetricThread extends Thread {

		/**
		 * Index of this thread's instance in the shared instances list; -1 until setPartNum is
		 * called.
		 */
		private int partNum = -1;
		/**
		 * Starts empty, so a reader after a timed-out join gets empty metrics rather than null.
		 */
		private ActivityMetrics activityMetrics = new ActivityMetrics();
		private List errorMsgs = new ArrayList();
		private List<EngineInstance> instances = null;
		private String serviceName;
		private String instanceName;
		private String instanceLabel;

		@Override
		public void run() {
			try {
				if( _isDebug ) {
					log.debug("Access metrics for "+instances.get(partNum));
				}
				// The service is chosen by the instance's service name; the fetch uses its
				// instance name and quote-escaped label.
				activityMetrics = _pipelineServices.get(serviceName).getActivityMetrics(instanceName,instanceLabel);
				if( _isDebug ) {
					log.debug("Got metrics for "+instances.get(partNum));
				}
			} catch(ServiceException sx) {
				// Only ServiceException is turned into a message for the page; it is also logged
				// with the stack trace.
				errorMsgs.add("Exception attempting to acquire activity metrics via "+instances.get(partNum)+": "+sx.getMessage());
				log.error(StringUtils.join(errorMsgs,"\n"), sx);
			}
		}

		public ActivityMetrics getActivityMetrics() {
			return activityMetrics;
		}

		public void setActivityMetrics(ActivityMetrics activityMetrics) {
			this.activityMetrics = activityMetrics;
		}
		public List getErrorMsgs() {
			return errorMsgs;
		}
		public int getPartNum() {
			return partNum;
		}
		public void setPartNum(int part) {
			this.partNum = part;
		}
		/**
		 * Must follow setPartNum; it caches this instance's service name, name and label for run.
		 */
		public void setInstances(List<EngineInstance> instances) {
			this.instances = instances;
			this.serviceName = instances.get(partNum).getServiceName();
			this.instanceName = instances.get(partNum).getInstanceName();
			this.instanceLabel = instances.get(partNum).getInstanceLabelEscQuotes();
		}		
	}
}
