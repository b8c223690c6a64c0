/*
 * Serves the console's performance monitor as a Struts dispatch action with two entry points:
 * monPerf takes a live sample of statistics, and playRecording pages through, exports or deletes
 * statistics recorded earlier as CSV files. monPerf takes one of two paths. On the JMX path it
 * reads counters from one host, turns them into deltas against the previous sample kept in the
 * HTTP session and can append them to a recording. On the OSE path it starts a worker thread per
 * engine instance that has configured metric names, then joins the threads and merges their
 * ActivityMetrics. The metric-name helpers read space-separated name lists from properties named
 * after service and metric type, pair the rate names two by two, and publish names and counts as
 * request attributes for the JSP. Writers and reader share one directory, built from the
 * console_results_dir_webapp property plus the system-of-record ID.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.jmx.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.Constants;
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
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.PipelineService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.IOException;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Action class to provide performance statistics in the form of activity metrics or server stats.
 * Actions defined: monPerf and playRecording.  
 * 
 */
public class ConsoleActivityAction extends DispatchAction implements Constants {

	private RulesService _rulesService;
	/**
	 * Maps "OSE" and "AGS" to their pipeline services in that insertion order; instance service
	 * names and the type parameter are looked up here by exact key, so listing ALL instances gives
	 * OSE instances first.
	 */
	private Map<String, PipelineService> _pipelineServices = new LinkedHashMap<String, PipelineService>();
	private OseAdmin oseAdmin;
	private OseService _oseService;
	private AgsService _agsService;
	private ConfigurationService _configurationService;
	/**
	 * The index m into this array is shared by accumulateMetricNames, extractNamesList and
	 * extractMetricNamesForJsp, and each entry also forms property and request attribute names.
	 */
	private static final String[] METRIC_TYPES = {"bar", "config", "counter", "gauge", "rate"};
	/**
	 * Names of these types are stored as "first/second" while accumulating and split apart again
	 * when extracted.
	 */
	private static final Set<String> PAIRED_METRIC_TYPES = new HashSet<String>(Arrays.asList("rate"));
	/**
	 * Formats the "timestamp" request attribute of each monPerf sample; one instance serves all
	 * requests handled by this action object.
	 */
	private final SimpleDateFormat dt = new SimpleDateFormat("ddMMMyyyy HH:mm:ss");
	private static final Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.web.action.ConsoleActivityAction");
	/**
	 * Format for Date values written to recordings by reformatDates, taken from the
	 * webapp.date.time.format system property when the action is built.
	 */
	private final DateFormat DATE_TIME;
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String NL = "\n";
    /**
     * Read once at construction, so a later change of log level does not switch the extra logging
     * on or off for this instance.
     */
    private boolean _isDebug = log.isDebugEnabled();
    /**
     * Selects the JMX path in monPerf; it starts true and monPerf sets it false when both MQ
     * properties are configured.
     */
    private boolean isJOSE=true;
    /**
     * Property keys of the MQ host and port read by monPerf.
     */
    private  String OSE_CONSOLE_MQ_HOST = "ose_console_mq_host";
    private  String OSE_CONSOLE_MQ_PORT = "ose_console_mq_port";

	/**
	 * Looks up the services from the application registry; the oseService and agsService beans are
	 * kept both in the pipeline map and in their own fields.
	 */
	public ConsoleActivityAction() throws ApplicationException {
		
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_pipelineServices.put("OSE", (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService"));
		_pipelineServices.put("AGS", (AgsService) AppRegistryFactory.getAppRegistry().getBean("agsService"));
		_oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");
		_agsService = (AgsService) AppRegistryFactory.getAppRegistry().getBean("agsService");
		_configurationService = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
		
		// The property must hold a valid SimpleDateFormat pattern, or SimpleDateFormat throws and
		// the action cannot be created.
		DATE_TIME = new SimpleDateFormat(_configurationService.getSystemPropertyValue("webapp.date.time.format"));
		
	}

	/**
	 * Produces one monitor sample and forwards to "monitor". The path taken depends on isJOSE and
	 * the type parameter (OSE or AGS), and a non-blank recordingGuid also appends the sample to a
	 * recording. Errors on the JMX path are swallowed, while the OSE path passes them to the page
	 * through the "error" attribute.
	 */
	public ActionForward monPerf(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		
		if (_isDebug) {
			log.info("Enter monPerf: " + StringUtils.join(req.getParameterMap(), " "));			
		}
		
		_rulesService.checkForPrivilege("UPDTCON", 
				"ConsoleActivityAction.monPerf");
		
		//determine if we are using OSE or AGS
		  try{                      
			  // A non-blank MQ host with a port above 0 turns the JMX path off; a ServiceException
			  // while reading either property is only logged and leaves the flag unchanged.
			  String mqHost =  _rulesService.getProperty(OSE_CONSOLE_MQ_HOST);
			  long  port = _rulesService.getNumericProperty(OSE_CONSOLE_MQ_PORT, 0L);
			  if(!StringUtil.isEmptyIgnoreSpace(mqHost)&& port>0)
				    isJOSE =false;
		  } catch (ServiceException e) {
			  log.error(e);
		  }
		//type is OSE or AGS
		String type = req.getParameter("type");
		
		// The timestamp is set before either path runs; the OSE path sets it again.
		req.setAttribute("timestamp", dt.format(new Date()));
		// The JMX path runs for any type while isJOSE is true, and only for AGS otherwise; when
		// isJOSE is false, type must be present or this call throws.
		if (isJOSE||type.equalsIgnoreCase("AGS")) {
			
			try {
			
				// The AGS service's instances are iterated as OseServer entries, each giving JMX
				// host, port, credentials and SSL flag.
				List oseServers = _agsService.getInstances();
				//Lets add the different servers on on status line;
				StringBuffer server_status =new StringBuffer();
	
				HttpSession session = req.getSession();
	
				// Empty arrays by default so that, when no server matches serverHost, the
				// attributes and session entry are still set, to empty arrays.
				long[] oldServerStats = new long[0];
				long[] newServerStats = new long[0];
				long[] singleServerStats = new long[0];
				Iterator it =null;
				Map<String, ElapsedTimeStats> elapsedStats=null;
				List<String> statColumns= new ArrayList<String>(); //column names for the UI
	            List<Long> counts = new ArrayList<Long>();
	            String serverHost = req.getParameter("serverHost");
	
				// The previous raw sample is kept per host in the session, so each browser session
				// diffs its own polls of each server.
				if (session.getAttribute("oldServerStats_" + serverHost) != null) {
					oldServerStats = (long[]) (long[]) session
							.getAttribute("oldServerStats_" + serverHost);
				}
	
				it = oseServers.iterator();
				while (it.hasNext()) {
					OseServer oseServer = (OseServer) it
							.next();
	
					// Only the server whose host equals the serverHost parameter, ignoring case,
					// is sampled.
					if (oseServer.getHost().equalsIgnoreCase(serverHost)) {
						OSEJMXClient clientToTest = null;
						// A failed connection leaves clientToTest null, marks oseNotConnected and
						// leads to the not-responding status line below.
						try {
							clientToTest = new OSEJMXClient(oseServer.getHost(), oseServer
									.getPort(), oseServer.getUID(), oseServer.getPwd(),
									oseServer.isUseSSL());
	
						} catch (Throwable t) {
							
						req.setAttribute("oseNotConnected","1");
					}
	
					try {
						if (clientToTest != null) {
							OSEStats stats = (OSEStats) clientToTest.getProxy().getStats();
	                    
						  	elapsedStats = stats.getElapsedStats();
							//copying the stats used in general
							long[] staticFieldStats  = new long [] { (long) stats.getNumTransProcessed(),
								(long) stats.getTransProcessTime()/1000000,
								(long) stats.getNumTransFailed() };
							
							
							// The three fixed labels line up with the three fixed counters just
							// built: transactions processed, process time divided by 1000000, and
							// transactions failed.
							statColumns.addAll(Arrays.asList(new String[]{
							     ResourceBundleUtil.getString("console.consoleMonitorDetailContent.transactionsProcessed.txt", req.getLocale()),
								 ResourceBundleUtil.getString("console.consoleMonitorDetailContent.transactionProcessTime.txt",req.getLocale()),
								 ResourceBundleUtil.getString("console.consoleMonitorDetailContent.transactionsFailed.txt",req.getLocale())} ));
		                         
							//adding all the counters from the dynamic fields
							for(Map.Entry<String,ElapsedTimeStats> entry : elapsedStats.entrySet())
							{
	                              //skip the nodes whose names contain Meta
	                              ElapsedTimeStats eStat = entry.getValue();
	                              String name = eStat.getName();
	                              // Entries whose name contains "Meta" get neither a column nor a
	                              // count, keeping statColumns and counts the same length; dots in
	                              // names become spaces for the heading.
	                              if(!name.contains("Meta")){
	                                  statColumns.add(name.replace(".", " "));
	                                  counts.add(eStat.count());
	                              }
							 }
							//Copying the elapsed time stats count value for each elapsedTimeStats
							
							long[] dynamicFieldCounts = new long[counts.size()];
							for(int i =0; i<counts.size(); i++){
								   dynamicFieldCounts[i]=counts.get(i);
									  	
							   }
							//Copying both dynamic and non dynamic stats into one long array            										
							singleServerStats =  ArrayUtils.addAll(staticFieldStats, dynamicFieldCounts);									
		
							// singleServerStats holds the fixed counters at indices 0 to 2 and the
							// dynamic counts after them in elapsedStats iteration order, matching
							// statColumns index by index.
							newServerStats = new long[singleServerStats.length];
							
							// When the column count changed since the last poll, or no previous
							// sample exists, the old sample becomes all zeros, so each delta
							// equals its raw value.
							if (oldServerStats.length !=singleServerStats.length )
								oldServerStats = new long[singleServerStats.length];
							
							// Each delta is current minus previous. On an initialLoad request the
							// old sample is replaced by the current one, so every delta is 0, and
							// a value below the stored one, for example 20 after 500, gives 0
							// instead of -480.
							for (int i = 0; i < singleServerStats.length; i++) {
								if (req.getParameter("initialLoad") != null)
									oldServerStats = singleServerStats;
								newServerStats[i] = singleServerStats[i] - oldServerStats[i];
								if (newServerStats[i] < 0) newServerStats[i] = 0;
							}
		
							server_status.append(ResourceBundleUtil.getString("console.consoleActivity.statisticsfrom.txt", req.getLocale())+": "+ serverHost );
							
						} else {
							server_status.append(ResourceBundleUtil.getString("console.consoleActivity.notresponding.txt", req.getLocale())+": "+ serverHost);
						}
	
					} finally {
						if (clientToTest != null)
							clientToTest.close();
					}
				}
	
			}
			// after collecting necessary stats need to set request level attributes
			// to be accessible by UI
			req.setAttribute("OSEstatus", server_status);
			req.setAttribute("newJOSEStats", newServerStats);
			req.setAttribute("statColumns", statColumns);
			req.setAttribute("oldRowTime", req.getParameter("oldRowTime"));
		    // Raw values, not deltas, are stored, so the next poll diffs against this sample.
		    session.setAttribute("oldServerStats_" + serverHost, singleServerStats);
		
			// start recording
		
				String recordingGuid = req.getParameter("recordingGuid");
				if (!StringUtil.isEmptyIgnoreSpace(recordingGuid)) {
					// Only the host part before the first dot goes into the recording file name,
					// so "db1.example" is recorded as "db1".
					if (serverHost.contains("."))
						serverHost = serverHost.substring(0, serverHost.indexOf("."));
	
					try {
	
						// A recording failure only prints a console message in debug mode, so the
						// live sample is still shown.
						saveOseStats(newServerStats, statColumns,
								recordingGuid, serverHost, type);
	
					} catch (Exception e) {
						if (_isDebug)
							System.out.println("Error recording OSE stats");
					}
				}	
			}catch (Exception e) {
				
				if (_isDebug) {
					System.out.println("Error getting OSE stats");
				}
			}
	    }
		else if(!isJOSE && type.equalsIgnoreCase("OSE"))
		{
			// The previous row is passed back to the page unchanged.
			req.setAttribute("oldRowStats", req.getParameter("oldRowStats"));
			// For type OSE only the OSE service's instances are monitored.
			List<EngineInstance> instances = getEngineInstancesForType(type);
			ActivityMetrics metrics = new ActivityMetrics();
					
			req.setAttribute("timestamp", dt.format(new Date()));
			try {
				// Launch the worker threads
				ActivityMetricThread[] activityMetricThreads = new ActivityMetricThread[instances.size()];
				Map<String,Set<String>> metricNamesLists = new HashMap<String, Set<String>>(); 
				for (int t = 0; t < activityMetricThreads.length; t++) {
					
					// An instance whose service has no configured metric names gets no thread; its
					// slot stays null and is skipped when joining. The names of every instance are
					// merged into metricNamesLists either way.
					if (accumulateMetricNames(metricNamesLists, instances.get(t))) {
						activityMetricThreads[t] = new ActivityMetricThread();
						activityMetricThreads[t].setPartNum(t);
						// setPartNum must come before setInstances, because setInstances reads the
						// instance at partNum.
						activityMetricThreads[t].setInstances(instances);
						if (_isDebug) {
							log.info("Launching thread to get activity metrics for " + instances.get(t));
						}
						activityMetricThreads[t].start();
					}
				}
				// Names are published as lists while the threads are still running.
				extractMetricNamesForJsp(req, metricNamesLists, false);
				// Wait for all to finish
				int joinTimeout = 10000;
				// Joins run one after another with up to 10 seconds each, so the total wait can
				// reach 10 seconds per thread. A thread still running after its timeout
				// contributes whatever its activityMetrics field holds at that moment, at first an
				// empty ActivityMetrics.
				for (int t = 0; t < activityMetricThreads.length; t++) {
					EngineInstance instance = instances.get(t);
					try {
						if (activityMetricThreads[t] != null) {
							if (_isDebug) {
								log.info("Waiting on activity thread for " + instance + " to finish with a timeout " + (joinTimeout / 1000) + " secs.");
							}
							activityMetricThreads[t].join(joinTimeout);
							// Each instance's metrics are merged using the server-stat names that
							// its own service wants summed.
							metrics.addAll(activityMetricThreads[t].getActivityMetrics(),
									_pipelineServices.get(instance.getServiceName()).getServerStatsToSum());
							List errorMsgs = activityMetricThreads[t].getErrorMsgs();
							if (errorMsgs.size() > 0) {
								metrics.addErrorMsgs(activityMetricThreads[t].getErrorMsgs());
							}
						}
					} catch (InterruptedException ix) {
						metrics.addErrorMsg("Accessing activity metrics for " + instance + " was interrupted before completion: " + ix.getMessage());
					}
				}
				if (_isDebug) {
					log.info("All activity threads have finished processing");
				}

				
				// Messages are joined by newlines; double quotes then become two single quotes,
				// carriage returns are dropped and newlines become the two characters backslash
				// and n, so the result is one line without double quotes.
				List errorMsgs = metrics.getErrorMsgsTrimmed();
				if (errorMsgs.size() > 0) {
					req.setAttribute("error",
							StringUtils.join(errorMsgs, "\n").replaceAll("\"","''").replaceAll("\\\\", "\\\\").replaceAll("\r", "").replaceAll(NL, "\\\\n"));
				}
				req.setAttribute("processors", metrics.getProcessors());
				req.setAttribute("server", metrics.getServerStats());
			} catch (Throwable th) {
				String msg = "Error creating activity statistics: " + th + " " + th.getMessage(); 
				// Any failure while building the statistics becomes one message, with double
				// quotes turned into two single quotes and backslashes into forward slashes.
				req.setAttribute("error", msg.replaceAll("\"","''").replaceAll("\\\\", "/"));
				th.printStackTrace();
			}

			try {
				String recordingGuid = req.getParameter("recordingGuid");
				if (!StringUtil.isEmptyIgnoreSpace(recordingGuid)) {
					// Recording uses the merged processors and server stats; saveStats itself
					// skips incomplete samples.
					saveStats(instances, recordingGuid, type, metrics.getProcessors(), metrics.getServerStats());
				}
			} catch (Throwable th) {
				req.setAttribute("error",
						"Error recording activity statistics: " + th.getMessage().replaceAll("\"","''").replaceAll("\\\\", "/"));
				log.error("Error recording activity statistics: " + th.getMessage());
				th.printStackTrace();
			}

			if (_isDebug) {
				// In debug mode every request attribute is logged as one name=value line.
				StringBuffer sb = new StringBuffer();
				Enumeration eno = req.getAttributeNames();
				while (eno.hasMoreElements()) {
					String name = (String) eno.nextElement();
					sb.append(name + "=" + StringUtils.toString((Object) req.getAttribute(name)) + NL);
				}
				log.info("Activity metrics: " + sb);
			}
		}	

		if (_isDebug) {
			log.info("Exit monPerf");
		}
		
		// Set on both paths so the page knows which layout to render.
		req.setAttribute("isJOSE",isJOSE);
		
		WebUtil.setParametersAsAttributes(req, new String[] {"method"});

		ActionForward forward = mapping.findForward("monitor");

		return forward;
	}
	
	/**
	 * Shows a page of a recording, or deletes or exports it, according to op (empty, next, prev,
	 * last, delete or export). The type parameter carries the recording's server-stats file name,
	 * and the service type derived from it chooses between two branches. The OSE branch reads
	 * server and processor files through RulesService; the JOSE/AGS branch reads only the server
	 * file with CsvReader.
	 */
	public ActionForward playRecording(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		
		if (_isDebug) {
			log.info("Enter playRecording: " + StringUtils.join(req.getParameterMap(), " "));		
		}
		
		_rulesService.checkForPrivilege("UPDTCON", 
				"ConsoleActivityAction.playRecording");
		// The file name from the request is sanitized before use
        PathValidator pv = new PathValidator();

		// The file name passes through PathValidator before it is used in any path. The service
		// type is then the fourth token after splitting on underscores and dots, so the name needs
		// at least four such tokens.
		String serverStatsFileName =pv.sanitize( req.getParameter("type"));
		//Need to capture the actual file name for AGS or OSE (JOSE)
		String type = serverStatsFileName.split("[_\\.]")[3];	
		String firstrowStr = req.getParameter("firstrow");
		String rowcountStr = req.getParameter("rowcount");
		String op = req.getParameter("op");
		// Same directory layout as used by saveStats and saveOseStats.
		String dir = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		dir += _rulesService.getSystemOfRecordID() + FILE_SEPARATOR;
		int firstrow;
		
		// Defensive code: Assign defaults if request params aren't given
		try {
			// A missing or unparseable firstrow defaults to 1, and so does any request without op,
			// so a first view always starts at row 1.
			firstrow = StringUtil.isEmptyIgnoreSpace(firstrowStr) ? 1 : Integer.parseInt(firstrowStr);
		} catch (Throwable th) {
			firstrow = 1;
		}
		if (StringUtil.isEmptyIgnoreSpace(op)) {
			firstrow = 1;
		}
		// End defensive code
		
		int rowcount = StringUtil.isEmptyIgnoreSpace(rowcountStr) ? 32 : Integer.parseInt(rowcountStr);
		// rowcount defaults to 32 rows per page when the parameter is missing.
		rowcount = rowcount > 3000 ? 3000 : rowcount; // limit row count to 3000
		// Shown to the page as the recording size, and on the JOSE/AGS branch used as the number
		// of rows to read.
		int sizeOfFile = _rulesService.getMonitorRecordingSize(dir, serverStatsFileName);
		
		//Both the fileNames should have same type
		if( type.equalsIgnoreCase("OSE")){
			// The other two files share the server file's name after its four-letter prefix, so
			// "serv_x.csv" gives "proc_x.csv" and "activity_x.csv".
			String processorStatsFileName = "proc" + serverStatsFileName.substring(4);
			String activityStatsFileName = "activity" + serverStatsFileName.substring(4);
			List<EngineInstance> instances = getEngineInstancesForType(type);
		if ("delete".equals(op))
		
		{
			// Delete removes all three files of the recording and asks the page to refresh its
			// overview, before any metric names are collected.
			_rulesService.deleteFile(dir, serverStatsFileName, true);
			_rulesService.deleteFile(dir, processorStatsFileName, true);
			_rulesService.deleteFile(dir, activityStatsFileName, true);
			
			req.setAttribute("refreshOverview", "true");
			
			return mapping.findForward("playback");
		}
		
		
				 
				// Collect the metric names of all instances
				Map<String, Set<String>> metricNamesLists = new HashMap<String, Set<String>>();
				// Names are collected for every OSE instance, giving the reader the bar, counter
				// and rate name lists configured for recording.
				for (int t = 0; t < instances.size(); t++) {
					accumulateMetricNames(metricNamesLists, instances.get(t));
				}
				// Passing true yields space-separated name strings, both as attributes and in the
				// returned map used below.
				Map<String, String> metricInfo = extractMetricNamesForJsp(req, metricNamesLists, true);
				
		
		if (StringUtil.isEmptyIgnoreSpace(op)) {
			firstrow = 1;
		}
		
		else if (op.equals("next")) {
			// next and prev move by a whole page; a prev that goes before row 1 is clamped to 1
			// further down.
			firstrow += rowcount;
		} 
		else if (op.equals("prev")) {
			firstrow -= rowcount;
		} else if (op.equals("last")) {
			// last starts at the final page boundary: 70 rows with 32 per page leave 70 % 32 = 6,
			// giving row 65, while exactly 64 rows give 64 - 32 + 1 = 33.
			int size = _rulesService.getMonitorRecordingSize(dir, serverStatsFileName);
			if (size % rowcount != 0) {
				firstrow = size - (size % rowcount) + 1;
			} else { 
				firstrow = size - rowcount + 1;
			}
		} else if (op.equals("export")) {
			// Export reads the whole recording (rows 1 to Integer.MAX_VALUE) with the final flag
			// true, then streams the activity file as a CSV attachment.
			List exportInfo = _rulesService.getMonitorRecording(dir, 
																 serverStatsFileName, 
																 processorStatsFileName, 
																 metricInfo.get("bar"),
																 metricInfo.get("counter"),
																 metricInfo.get("rate"),
																 1, 
																 Integer.MAX_VALUE, 
																 true);
						
			if (_isDebug) {
				log.info(exportInfo);
			}
			
			// The response is reset before headers and writer are used, discarding anything
			// buffered; returning null tells Struts the response is already written.
			res.reset();
            res.addHeader("cache-control", "must-revalidate");
            res.setHeader("Content-type", "application/csv");
    		res.setHeader("Content-disposition", "attachment; filename=" + activityStatsFileName );
    		
	        try {
	        	_rulesService.streamFile(dir, activityStatsFileName, res.getWriter());
	        } catch (IOException ioe) {
				throw new ServiceException("Error attempting to access " + activityStatsFileName + ": " + ioe.getMessage(), ioe);
	        }
	        
			req.setAttribute("exportInfo", exportInfo);
			return null;
		}
				// Covers a prev that moved before the first row.
				if (firstrow < 1) {
			firstrow = 1;
		}

		List statList = _rulesService.getMonitorRecording(dir, 
				 serverStatsFileName, 
				 processorStatsFileName, 
				 metricInfo.get("bar"),
				 metricInfo.get("counter"),
				 metricInfo.get("rate"),
				 firstrow, 
				 rowcount,
				 false);
		
		// Prevent problems with records truncated during collection
		// Go to last page
		if (statList.size() == 0) { 
			int size = _rulesService.getMonitorRecordingSize(dir, serverStatsFileName);
			// An empty page can happen when rows were cut off while the recording was being
			// written. For example, size 70 with rowcount 32 moves to firstrow 65, size 64 to 33, and reads again.
			firstrow = size - ((size - 1) % rowcount);
			statList = _rulesService.getMonitorRecording(dir, 
					 serverStatsFileName, 
					 processorStatsFileName, 
					 metricInfo.get("bar"),
					 metricInfo.get("counter"),
					 metricInfo.get("rate"),
					 firstrow, 
					 rowcount,
					 false);
		}
		
		req.setAttribute("op", op);
		req.setAttribute("firstrow", Integer.toString(firstrow));
		req.setAttribute("rowcount", Integer.toString(rowcount));
		req.setAttribute("sizeoffile", Integer.toString(sizeOfFile));
		// lastrow follows the rows actually returned, so a short final page shows its real last
		// row, and an empty result gives firstrow - 1.
		req.setAttribute("lastrow", Integer.toString(firstrow + statList.size() - 1));
		req.setAttribute("stats", statList);
		req.setAttribute("serverFileName", serverStatsFileName);
		req.setAttribute("processorFileName", processorStatsFileName);
		req.setAttribute("dir", dir); // for downloads, etc.
		}
		else if (type.equalsIgnoreCase("JOSE")|| type.equalsIgnoreCase("AGS"))
		{
		 	// This branch always reads the "serv" file, whatever prefix the requested name had.
		 	serverStatsFileName = "serv"+serverStatsFileName.substring(4);
			// Delete here removes only the server file.
			if ("delete".equals(op)) {
				_rulesService.deleteFile(dir, serverStatsFileName, true);
				req.setAttribute("refreshOverview", "true");
				return mapping.findForward("playback");
			}	
			// The whole recording is read as one page: rowcount becomes the file size, and a
			// firstrow outside 1 to size falls back to 1.
			rowcount = sizeOfFile;
			 
			if(firstrow <1 || firstrow > sizeOfFile){
			   firstrow = 1;
			}

			CsvReader serverStatsReader = new CsvReader(dir + serverStatsFileName);
			List serverStatsList = serverStatsReader.readRows(firstrow+1,rowcount);

			// for export just write the file back to the HttpResponse out stream
			if ("export".equals(op)) {
				if (_isDebug) {
					log.info(serverStatsList);		
				}
				// Export streams the server file itself as a CSV attachment and returns null so
				// Struts does no forward; the rows just read are only logged and stored as
				// exportInfo.
				res.reset();
				res.addHeader("cache-control", "must-revalidate");
				res.setHeader("Content-type", "application/csv");
	    		res.setHeader("Content-disposition", "attachment; filename=" + serverStatsFileName );
	    		
		        try {
		        	_rulesService.streamFile(dir, serverStatsFileName, res.getWriter());
		        } catch (IOException ioe) {
					throw new ServiceException("Error attempting to access " + serverStatsFileName + ": " + ioe.getMessage(), ioe);
		        }
		        
				req.setAttribute("exportInfo", serverStatsList);
				return null;
			}
			
			// The first row is cast to LinkedHashMap, and its key order gives the column headers
			// shown by the page.
			Map columns = (LinkedHashMap)serverStatsList.get(0);
			Set columnHeaders = columns.keySet();
			
			if (log.isDebugEnabled()) {
				log.info("Read " + serverStatsList.size() + " lines from server stats file " + dir + serverStatsFileName);
			}
					
			req.setAttribute("type", type);
			req.setAttribute("newJOSEStats", serverStatsList);
			req.setAttribute("columnHeaders",columnHeaders);
			req.setAttribute("fileSize",sizeOfFile);
            req.setAttribute("firstRow",firstrow);    
            req.setAttribute("rowcount", Integer.toString(rowcount));
            req.setAttribute("serverFileName", serverStatsFileName);
			req.setAttribute("dir", dir); // for downloads, etc.
				
		}
		

		return mapping.findForward("playback");
		
	}

	/*
	 * Get engine instances matching the given type: OSE, AGS or ALL
	 */
	private List<EngineInstance> getEngineInstancesForType(String type) throws ServiceException {
		List<EngineInstance> instances = new ArrayList<EngineInstance>();
		// An empty type or "ALL" gathers instances from every pipeline service in map order, OSE
		// then AGS; any other value must equal a map key exactly, or get returns null and the
		// getInstances call fails.
		if (StringUtil.isEmptyIgnoreSpace(type) || "ALL".equals(type)) {
			instances = new ArrayList<EngineInstance>();
			for (PipelineService pipelineService : _pipelineServices.values()) {
				instances.addAll(pipelineService.getInstances());
			}
		} else {
			instances = _pipelineServices.get(type).getInstances();
		}
		
		return instances;
	}

	/*
	 * Set the metric names and counts of each metric type as request attributes
	 */
	private Map<String, String> extractMetricNamesForJsp(HttpServletRequest req,
			Map<String, Set<String>> metricNamesLists, boolean convertListToBlankSeparatedString) {
		
		// The returned map is filled only when convertListToBlankSeparatedString is true;
		// otherwise it stays empty and the names reach the request as lists.
		Map<String, String> metricInfo = new HashMap<String, String>();
		
		for (int m = 0; m < METRIC_TYPES.length; m++) {
			List<String> namesList = extractNamesList(metricNamesLists, m);
			// Attributes are named after the type, such as "rateNamesCount" and "rateNames". For
			// rate the count covers the unpaired names, and an empty type counts 1, or 2 for rate,
			// because of the "none" placeholders.
			req.setAttribute(METRIC_TYPES[m] + "Names" + "Count", namesList.size());
			if (convertListToBlankSeparatedString) { 
				String names = StringUtils.join(namesList, " ");
				metricInfo.put(METRIC_TYPES[m], names);
				// The bar, counter and rate entries of this map are what playRecording hands to
				// getMonitorRecording.
				metricInfo.put(METRIC_TYPES[m] + "Count", Integer.toString(namesList.size()));
				req.setAttribute(METRIC_TYPES[m] + "Names", names);
			} else {
				req.setAttribute(METRIC_TYPES[m] + "Names", namesList);
			}
				
		}
		if (_isDebug) {
			log.info("Extracted metricInfo: " + StringUtils.join(metricInfo, " "));
		}
	
		return metricInfo;
	}

	/*
	 * Return true if has any names (i.e., is monitorable)
	 */
	private boolean accumulateMetricNames(Map<String, Set<String>> metricNamesMap,
			EngineInstance instance) throws ServiceException {
		
		boolean hasMetrics = false;
		
		String serviceName = instance.getServiceName();
		for (int m = 0; m < METRIC_TYPES.length; m++) {
			// For service "OSE" and type "rate" the property read is "ose_monitor_rate_names"; its
			// value is split on single spaces.
			String metricNames = _rulesService.getProperty(getPropertyName(serviceName, METRIC_TYPES[m]));
			List metricList;
			if (!StringUtil.isEmptyIgnoreSpace(metricNames)) { 
				// One non-blank type is enough to make the instance monitorable, even if the other
				// four are empty.
				hasMetrics = true;
				metricList = Arrays.asList(metricNames.split(" "));
				if (PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m])) {
					// Rate names are paired before merging, so "a b c d" is stored as "a/b" and
					// "c/d".
					metricList = getPairedMetricNames(metricList); 
				}
			} else {
				metricList = new ArrayList<String>();
			}
			// Merging into a LinkedHashSet drops names an earlier instance already requested and
			// keeps first-seen order; each type's set is created on first use, even from an empty
			// list.
			Set<String> alreadyRequestedNamesSet = metricNamesMap.get(METRIC_TYPES[m]);
			if (alreadyRequestedNamesSet == null) {
				alreadyRequestedNamesSet = new LinkedHashSet<String>(metricList);
				metricNamesMap.put(METRIC_TYPES[m], alreadyRequestedNamesSet);
			} else {
				alreadyRequestedNamesSet.addAll(metricList);
			}
		}
		
		return hasMetrics;
	}

	/*
	 * Return a list composed of each metricName or "none" if no names.
	 */
	private List<String> extractNamesList(
			Map<String, Set<String>> metricNames, int m) {
				
		Set<String> namesSet = metricNames.get(METRIC_TYPES[m]);
		List<String> namesList;
		// A missing or empty set yields the placeholder "none", twice for rate so both halves of a
		// pair have a value.
		if (namesSet == null || namesSet.size() == 0) {
			namesList = new ArrayList<String>();
			namesList.add("none");
			if (PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m])) {
				namesList.add("none");
			}
		} else {
			if (PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m])) {
				// Rate entries are split back on "/" into a flat list, so {"a/b", "c/d"} becomes
				// [a, b, c, d].
				namesList = getUnpairedMetricNames(namesSet);
			} else {
				namesList = new ArrayList<String>(namesSet);
			}
		}	
		
		return namesList;
	}

	
	/*
	 * Return an ArrayList composed of "metric/metric" from metricNames, a String list
	 * where every 2 of the metric names are to be paired.
	 */
	private List<String> getPairedMetricNames(List<String> metricNames) {
		List<String> pairedList = new ArrayList<String>();
		
		for (int i = 0; i < metricNames.size(); i++) {
			// The index moves twice per pass: the first get reads i and then increments it, the
			// second reads the partner at the new i, so [a, b, c, d] gives [a/b, c/d].
			pairedList.add(metricNames.get(i++) + "/" + metricNames.get(i));
		}
		if (_isDebug) {
			log.info("Unpaired=" + metricNames);
			log.info("Paired=" + pairedList);
		}
		
		return pairedList;
	}

	/*
	 * Return an ArrayList composed of each entry in metricNamesSet unpaired by "/"
	 * as delimiters.
	 */
	private List<String> getUnpairedMetricNames(Set<String> metricNamesSet) {
		List<String> namesList = new ArrayList<String>();	
	
		for (String name : metricNamesSet) {
			namesList.addAll(Arrays.asList(name.split("/")));
		}
		
		if (_isDebug) {
			log.info("Paired=" + metricNamesSet);
			log.info("Unpaired=" + namesList);
		}
		
		return namesList; 
	}

	/**
	 * Appends one OSE-path sample to a processor file with prefix "proc" and a server file with
	 * prefix "serv", both named from the recording GUID and type. A sample with fewer than three
	 * processors or no server stats is skipped without writing anything.
	 */
	@SuppressWarnings("unchecked")
	private void saveStats(List<EngineInstance> instances, String recordingGuid, String type, List processors, Map serverStats)
			throws ServiceException {
		
		if (processors == null || processors.size() < 3 || serverStats == null) {
			if (_isDebug) {
			log.warn("Incomplete server stats.  Recording not started. processors.size=" + (processors != null ? processors.size() : 0) + " serverStats.size=" + (serverStats != null ? serverStats.size() : 0));
			}
			return;
		}

		// A true value under "complete" also stops the recording, since the code treats it as
		// meaning not complete.
		Boolean isNotComplete = (Boolean) serverStats.get("complete");
		if (isNotComplete != null && isNotComplete) {
			if (_isDebug) {
				log.warn("Incomplete server stats.  Recording not started. isNotComplete=" + isNotComplete);
			}
			return;
		}

		// Get the directory where the recordings are stored
		String dirName = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		if (StringUtil.isEmptyIgnoreSpace(dirName)) {
			String msg = "Property console_results_dir_webapp is missing.";
			log.error(msg);
			throw new ServiceException(msg);
		}
		dirName += _rulesService.getSystemOfRecordID() + FILE_SEPARATOR;

		// The suffix is "_" + GUID + "_" + type + ".csv", with "ALL" for an empty type, and passes
		// through PathValidator.
		String fileSuffix = new PathValidator().sanitize("_" + recordingGuid + "_" + (StringUtil.isEmptyIgnoreSpace(type) ? "ALL" : type) + ".csv");

		// Store all the processor stats
		List newProcessors = new ArrayList();
		// The server's "tod" value is copied into every processor row, so processor rows and the
		// server row share one time of day.
		Object tod = serverStats.get("tod");
		for (int i = 0; i < processors.size(); i++) {
			Map processorStats = (Map) processors.get(i);
			// A processor without PROCESSOR_NAME abandons the whole sample, since this return
			// comes before either file is written.
			if (processorStats.get("PROCESSOR_NAME") == null) {
				return;
			}
			// This put also changes the caller's processor map.
			processorStats.put("tod", tod);
			Map reformattedProcessorStats = reformatDates(processorStats);
			// reformatDates runs twice; the second pass finds only strings and returns an equal
			// map.
			newProcessors.add(reformatDates(reformattedProcessorStats));
		}
		// "tod" and "PROCESSOR_NAME" are the column names passed for the processor file, and "tod"
		// alone for the server file.
		_rulesService.addToCsv(dirName, "proc" + fileSuffix, newProcessors, new String[] {"tod", "PROCESSOR_NAME"});
		_rulesService.addToCsv(dirName, "serv" + fileSuffix, reformatDates(serverStats), new String[] {"tod"});
	}
	
	
	/**
	 * Appends one JMX-path sample as a single row to "serv_" + GUID + "_" + type + "_" + host +
	 * ".csv": a TOD column, then one column per label, each taking the value at the same position
	 * in serverStats.
	 */
	private void saveOseStats(long[] serverStats,List<String> statColumns, String recordingGuid, String serverHost, String type)
			throws ServiceException {
		
		String dirName = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		if (StringUtil.isEmptyIgnoreSpace(dirName)) {
			String msg = "Property console_results_dir_webapp is missing.";
			log.error(msg);
			throw new ServiceException(msg);
		}
		dirName += _rulesService.getSystemOfRecordID() + FILE_SEPARATOR;

		String fileSuffix = new PathValidator().sanitize("_" + recordingGuid + "_" + type + "_" + serverHost + ".csv");
		// Store all the server stats
		Map<String,String> stats = new LinkedHashMap<String,String>();
		Date date = new Date();
		// TOD is written in GMT as yyyy-MM-dd HH:mm:ss, independent of the server's zone and of
		// DATE_TIME.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    format.setTimeZone(TimeZone.getTimeZone("GMT"));
	    stats.put("TOD", String.valueOf(format.format(date))); 
	    int i =0;
		// Labels and values are matched by index, so statColumns must not be longer than
		// serverStats; monPerf builds both in the same order.
		for(String s: statColumns){
			stats.put(s, String.valueOf(serverStats[i]));
			i++;
		}

       // one row to write at a time
        _rulesService.addToCsv(dirName, "serv"+fileSuffix, stats, new String[] {"TOD"});


	}

	/*
	 * Reformat the Dates into a more readable/sortable format
	 */
	private Map reformatDates(Map oldStats) {
		// Returns a new HashMap where each Date value is formatted with DATE_TIME and every other
		// value, including null, is copied as is; the input's key order is not kept.
		Map newStats = new HashMap();
		Iterator it = oldStats.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = oldStats.get(key);

			if (value != null && value instanceof Date) {
				newStats.put(key, DATE_TIME.format(value));
			} else {
				newStats.put(key, value);
			}
		}
		return newStats;
	}
	
	/**
	 * Fills the two asterisks in turn, so service "AGS" and type "counter" give
	 * "ags_monitor_counter_names"; only the service name is lower-cased.
	 */
	private String getPropertyName(String serviceName, String metricType) {
		return "*_monitor_*_names".replaceFirst("\\*", serviceName.toLowerCase()).replaceFirst("\\*", metricType);
	}
	
	/**
	 *  Class to aid in running threads to concurrently get PipelineService activity metrics. 
	 */
	
	class ActivityMetricThread extends Thread {
		/**
		 * Index into instances; it is -1 until setPartNum runs, and setInstances reads instances
		 * at this index.
		 */
		private int partNum = -1;
		/**
		 * Starts as an empty ActivityMetrics, so a thread that fails or has not finished still
		 * gives the caller a non-null result.
		 */
		private ActivityMetrics activityMetrics = new ActivityMetrics();
		/**
		 * Filled by run and read by monPerf after the join.
		 */
		private List errorMsgs = new ArrayList();
		private List<EngineInstance> instances = null;
		private String serviceName;
		private String instanceName;
		private String instanceLabel;
				
		/**
		 * Fetches metrics for the instance at partNum from the service named by that instance. A
		 * ServiceException becomes an entry in errorMsgs and leaves activityMetrics as it was,
		 * while other exceptions are not caught here.
		 */
		public void run() {
			try {
				if (_isDebug) {
					log.info("Access metrics for " + instances.get(partNum));
				}
				activityMetrics =  _pipelineServices.get(serviceName).getActivityMetrics(instanceName, instanceLabel);
				if (_isDebug) {
					log.info("Got metrics for " + instances.get(partNum));
				}	
			} catch (ServiceException sx) {
				errorMsgs.add("Exception attempting to acquire activity metrics via " + instances.get(partNum) + ": " + sx.getMessage());
				log.error(StringUtils.join(errorMsgs, "\n"));
				sx.printStackTrace();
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
		 * Copies the service name, instance name and quote-escaped label of the instance at
		 * partNum, so setPartNum must already have been called.
		 */
		public void setInstances(List<EngineInstance> instances) {
			this.instances = instances;
			serviceName = instances.get(partNum).getServiceName(); 
			instanceName = instances.get(partNum).getInstanceName();
			instanceLabel = instances.get(partNum).getInstanceLabelEscQuotes();
		}	
	}			
}
