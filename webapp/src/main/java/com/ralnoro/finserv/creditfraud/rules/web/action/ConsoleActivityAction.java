/*
 * Serves a Struts monitoring console whose dispatch methods show live engine activity and replay
 * recordings of it. monPerf either reads one server's statistics over JMX and turns them into
 * deltas against the previous snapshot kept in the HTTP session, or starts one thread per pipeline
 * instance and merges what they return. When a recording id is supplied, the result is appended to
 * CSV files under the results directory. playRecording reads those CSV files back a page at a
 * time, streams them as a download, or deletes them. Both paths build metric name lists from
 * properties through accumulateMetricNames and extractMetricNamesForJsp, and hand everything to
 * the JSP as request attributes.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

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
 * Fields are set once in the constructor, except isJOSE, which monPerf may change on any request
 * and which then keeps its value on this instance.
 */
public class ConsoleActivityAction extends DispatchAction {
	private RulesService _rulesService;
	/**
	 * Maps the keys "OSE" and "AGS" to their pipeline services; insertion order makes
	 * getEngineInstancesForType list OSE instances before AGS ones.
	 */
	private Map<String, PipelineService> _pipelineServices = new LinkedHashMap<String, PipelineService>();
	private OseAdmin oseAdmin;
	private OseService _oseService;
	private AgsService _agsService;
	private ConfigurationService _configurationService;

	/**
	 * Metric categories whose names come from properties; the index m is shared by
	 * accumulateMetricNames, extractNamesList and extractMetricNamesForJsp, and each type yields
	 * request attributes such as barNames and barNamesCount.
	 */
	private static final String[] METRIC_TYPES = new String[] { "bar",
			"config", "counter", "gauge", "rate" };

	/**
	 * Types whose configured names come in pairs: "rate" names are joined two at a time as "a/b"
	 * while accumulated, then split apart again for the JSP.
	 */
	private static final Set<String> PAIRED_METRIC_TYPES = new HashSet<String>(
			Arrays.asList("rate"));

	private final SimpleDateFormat dt = new SimpleDateFormat("ddMMMyyyy HH:mm:ss");
	private static final Log log = LogFactory
			.getLog(ConsoleActivityAction.class);
	/**
	 * Formats Date values in recorded stats; its pattern is the webapp.date.time.format system
	 * property read in the constructor.
	 */
	private final DateFormat DATE_TIME;

	private static final String FILE_SEPARATOR = System
			.getProperty("file.separator");
	private static final String NL = "\n";

	private static final String CONSOLE_ACTIVITY_NAMES_SUFFIX = "Names";

	/**
	 * Key looked up in the server stats map; when it maps to Boolean.TRUE, saveStats records
	 * nothing.
	 */
	private static final String AGS_PERFORMANCE_SERVER_STAT_INCOMPLETE = "complete";
	private static final String AGS_PERFORMANCE_SERVER_STAT_TOD = "tod";
	private static final String AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME = "PROCESSOR_NAME";
	/**
	 * The same "PROCESSOR_NAME" string typed as Object, used as the key when reading processor
	 * maps.
	 */
	private static final Object AGS_PERFORMANCE_PROCESSOR_NAME = AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME;
	/**
	 * getPropertyName replaces the asterisks in turn, first with the lower-cased service name and
	 * then with the metric type.
	 */
	private static final String CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN = "*_monitor_*_names";

	private boolean _isDebug = log.isDebugEnabled();
	/**
	 * True selects the direct JMX read of one server in monPerf; it is set to false once a request
	 * finds both an MQ host and a positive MQ port configured, and nothing in this class sets it
	 * back to true.
	 */
	private boolean isJOSE = true;
	private String OSE_CONSOLE_MQ_HOST = "ose_console_mq_host";
	private String OSE_CONSOLE_MQ_PORT = "ose_console_mq_port";

	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory
			.getAppRegistry().getResourceBundleUtil();

	/**
	 * Looks up every service in the application registry; "oseService" and "agsService" serve both
	 * as typed fields and as entries of _pipelineServices.
	 */
	public ConsoleActivityAction() throws ApplicationException {
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry()
				.getBean("rulesService");
		_pipelineServices.put("OSE", (OseService) AppRegistryFactory
				.getAppRegistry().getBean("oseService"));
		_pipelineServices.put("AGS", (AgsService) AppRegistryFactory
				.getAppRegistry().getBean("agsService"));
		_oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean(
				"oseService");
		_agsService = (AgsService) AppRegistryFactory.getAppRegistry().getBean(
				"agsService");
		_configurationService = (ConfigurationService) AppRegistryFactory
				.getAppRegistry().getBean("configurationService");
		// SimpleDateFormat throws on a null or invalid pattern, so the action cannot be created
		// without a usable webapp.date.time.format value.
		DATE_TIME = new SimpleDateFormat(_configurationService
				.getSystemPropertyValue("webapp.date.time.format"));
	}

	/** This will handle the retrieval and display of activity information */
	public ActionForward monPerf(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		if (_isDebug)
			log.debug("Enter monPerf: "
					+ StringUtils.join(req.getParameterMap(), " "));
		// The privilege check runs before any configuration or engine is touched.
		_rulesService.checkForPrivilege("UPDTCON",
				"ConsoleActivityAction.monPerf");

		try {
			// Chooses the mode for this and later requests: a non-blank ose_console_mq_host
			// together with an ose_console_mq_port above zero switches isJOSE off; a
			// ServiceException is only logged and leaves the mode as it was.
			String mqHost = _rulesService.getProperty(OSE_CONSOLE_MQ_HOST);
			long port = _rulesService.getNumericProperty(OSE_CONSOLE_MQ_PORT,
					0);
			if (!StringUtil.isEmptyIgnoreSpace(mqHost) && (port > 0))
				isJOSE = false;
		} catch (ServiceException e) {
			log.error(e);
		}

		String type = req.getParameter("type");
		req.setAttribute("timestamp", dt.format(new Date()));

		// While isJOSE is true the type parameter is never consulted, so every request takes the
		// JMX branch.
		if ((isJOSE) || (type.equalsIgnoreCase("AGS"))) {
			try {
				List oseServers = _agsService.getInstances();
				StringBuffer server_status = new StringBuffer();

				HttpSession session = req.getSession();

				long newServerStats[] = new long[0];
				long[] oldServerStats = new long[0];
				long singleServerStats[] = new long[0];

				List<String> statColumns = new ArrayList<String>();
				List<Long> counts = new ArrayList<Long>();
				long[] dynamicFieldCounts;
				long[] staticFieldStats;

				String serverHost = req.getParameter("serverHost");

				// The previous snapshot is kept per host under "oldServerStats_<host>"; with none
				// stored, the empty array forces the length mismatch below, so the first deltas
				// equal the raw totals.
				if (session.getAttribute("oldServerStats_" + serverHost) != null)
					oldServerStats = (long[]) session
							.getAttribute("oldServerStats_" + serverHost);

				Iterator it = oseServers.iterator();
				while (it.hasNext()) {
					OseServer oseServer = (OseServer) it.next();
					// Only the server whose host equals the serverHost parameter, ignoring case,
					// is contacted; if none matches, the request gets an empty status and empty
					// arrays.
					if (oseServer.getHost().equalsIgnoreCase(serverHost)) {
						// try-with-resources closes the JMX client even when reading fails, before
						// the catch below runs.
						try (OSEJMXClient client = new OSEJMXClient(
								oseServer.getHost(), oseServer.getPort(),
								oseServer.getUID(), oseServer.getPwd(),
								oseServer.isUseSSL())) {
							// OSE Statistics
							OSEStats stats = client.getProxy().getStats();
							// The first three values are fixed: transactions processed, process
							// time divided by 1,000,000, and failures; statColumns gets the
							// matching labels in the same order.
							staticFieldStats = new long[] {
									stats.getNumTransProcessed(),
									stats.getTransProcessTime() / 1000000,
									stats.getNumTransFailed() };
							statColumns.addAll(Arrays.asList(
									resourceBundleUtil
											.getString(
													"console.consoleMonitorDetailContent.transactionsProcessed.txt",
													req.getLocale()),
									resourceBundleUtil
											.getString(
													"console.consoleMonitorDetailContent.transactionProcessTime.txt",
													req.getLocale()),
									resourceBundleUtil
											.getString(
													"console.consoleMonitorDetailContent.transactionsFailed.txt",
													req.getLocale())));

							// Counts of the elapsed time stats
							for (ElapsedTimeStats stat : stats
									.getElapsedStats().values()) {
								// Dots in stat names become spaces for the column headings, e.g.
								// "a.b.c" becomes "a b c"; the label list stays index-aligned with
								// counts.
								statColumns
										.add(stat.getName().replace(".", " "));
								counts.add(stat.count());
							}

							// Count stats
							for (CountStat stat : stats.getCountStats()
									.values()) {
								statColumns
										.add(stat.getName().replace(".", " "));
								counts.add(stat.getCount());
							}

							// Unboxes counts so ArrayUtils.addAll can append them after the three
							// fixed values, giving one array whose indexes match statColumns.
							dynamicFieldCounts = new long[counts.size()];
							for (int i = 0; i < counts.size(); i++)
								dynamicFieldCounts[i] = counts.get(i);

							// add all the different metrics together and place
							// them in one array
							singleServerStats = ArrayUtils.addAll(
									staticFieldStats, dynamicFieldCounts);

							newServerStats = new long[singleServerStats.length];
							// A snapshot of a different length, because new stats appeared or none
							// was stored, is replaced by zeros, so every delta becomes the current
							// total.
							if (oldServerStats.length != singleServerStats.length)
								oldServerStats = new long[singleServerStats.length];

							for (int i = 0; i < singleServerStats.length; i++) {
								// With initialLoad present the snapshot becomes the current
								// values, so every delta is zero and the display starts from
								// nothing.
								if (req.getParameter("initialLoad") != null)
									oldServerStats = singleServerStats;
								newServerStats[i] = singleServerStats[i]
										- oldServerStats[i];
								// Negative deltas, as when a counter restarts below the stored
								// snapshot, show as zero. Example: old {100, 5, 2} and current
								// {130, 7, 1} give {30, 2, 0}.
								if (newServerStats[i] < 0)
									newServerStats[i] = 0;
							}

							// The status names the host, and gains the leader marker only when the
							// first value of the Cluster.Leader string stat equals this host,
							// ignoring case.
							server_status.append(resourceBundleUtil.getString(
									"console.consoleActivity.statisticsfrom.txt",
									req.getLocale())
									+ ": " + serverHost);

							// an engine without string statistics (no cluster) answers none
							StringStat s = stats.getStringStats() == null ? null : stats.getStringStats()
									.get("Cluster.Leader" /* the stat OSEStats.WellKnownName.CLUSTER_LEADER names; the built engine has no such constant */);
							String clusterLeaderHostName = (s == null) ? ""
									: s.values[0];

							if (clusterLeaderHostName
									.equalsIgnoreCase(oseServer.getHost()))
								server_status
										.append(" ("
												+ resourceBundleUtil.getString(
														"console.consoleActivity.leader.txt",
														req.getLocale()) + ")");

						} catch (Throwable t) {
							// Any failure while connecting or reading marks the server as not
							// connected; arrays not yet filled stay empty.
							req.setAttribute("oseNotConnected", "1");
							server_status
									.append(resourceBundleUtil
											.getString(
													"console.consoleActivity.notresponding.txt",
													req.getLocale())
											+ ": " + serverHost);
						}
					}
				}

				req.setAttribute("OSEstatus", server_status);
				req.setAttribute("newJOSEStats", newServerStats);
				req.setAttribute("statColumns", statColumns);
				// Echoes oldRowTime back to the page; after it the raw totals are stored as this
				// host's snapshot, and after a failed read that snapshot is an empty array, so the
				// next successful read shows full totals.
				req.setAttribute("oldRowTime",
						req.getParameter("oldRowTime")); /*
														 * previous time in
														 * application format
														 */
				session.setAttribute("oldServerStats_" + serverHost,
						singleServerStats);

				// Date pattern for the page with slashes and hyphens removed, e.g. "MM/dd/yyyy"
				// becomes "MMddyyyy_HHmmss".
				String webappDateFormat = _rulesService
						.getProperty("webapp.date.format").replaceAll("[/-]",
								"")
						.trim();
				webappDateFormat = webappDateFormat.concat("_HHmmss");
				req.setAttribute("webappDateFormat", webappDateFormat);

				String recordingGuid = req.getParameter("recordingGuid");

				if (!StringUtil.isEmptyIgnoreSpace(recordingGuid)) {
					// Strips every character other than letters, digits, underscores and
					// whitespace before the id becomes part of a file name.
					recordingGuid = recordingGuid.replaceAll("[^\\w\\s\\_]", "");

					// The host is cut at its first dot for the file name, e.g.
					// "host1.region.local" becomes "host1".
					if (serverHost.contains("."))
						serverHost = serverHost.substring(0,
								serverHost.indexOf("."));

					try {
						// Records the deltas, not the totals; a recording failure is only logged,
						// so the page still renders.
						saveOseStats(newServerStats, statColumns,
								recordingGuid, serverHost, type);
					} catch (Exception e) {
						log.warn(
								resourceBundleUtil
										.getString(
												"console.consoleActivity.scoringengine.recordingError.txt",
												req.getLocale()), e);
					}
				}
			} catch (Exception ex) {
				// Any other failure in this branch is logged, and the request still forwards to
				// the monitor view with whatever attributes were already set.
				log.warn(resourceBundleUtil.getString(
						"console.consoleActivity.scoringengine.error.txt",
						req.getLocale()), ex);
			}
		} else if ((!isJOSE) && (type.equalsIgnoreCase("OSE"))) {
			// Passed through unchanged for the page.
			req.setAttribute("oldRowStats", req.getParameter("oldRowStats"));

			// For type "OSE" only that pipeline service's instances are used.
			List<EngineInstance> instances = getEngineInstancesForType(type);

			// Gather activity statistics from the engine instances
			ActivityMetrics metrics = new ActivityMetrics();

			req.setAttribute("timestamp", dt.format(new Date()));

			try {
				ActivityMetricThread[] activityMetricThreads = new ActivityMetricThread[instances
						.size()];

				// Launch threads to collect activity statistics
				Map<String, Set<String>> metricNamesLists = new HashMap<String, Set<String>>();
				// A thread is created only when the instance's service has at least one metric
				// name configured. Every thread is started before any join, so the instances are
				// queried in parallel.
				for (int t = 0; t < activityMetricThreads.length; t++) {
					if (accumulateMetricNames(metricNamesLists,
							instances.get(t))) {
						activityMetricThreads[t] = new ActivityMetricThread();
						activityMetricThreads[t].setPartNum(t);
						activityMetricThreads[t].setInstances(instances);
						if (_isDebug)
							log.debug("Launching thread to get activity metrics for "
									+ instances.get(t));
						activityMetricThreads[t].start();
					}
				}

				// Put the metric names in the request as lists
				extractMetricNamesForJsp(req, metricNamesLists, false);

				// Extract activity Statistics from threads
				int joinTimeout = 10000;
				// Collects in instance order and skips slots left null. The names were already put
				// on the request as lists, and the map returned by that call is not used on this
				// path.
				for (int t = 0; t < activityMetricThreads.length; t++) {
					EngineInstance instance = instances.get(t);

					try {
						if (activityMetricThreads[t] != null) {
							if (_isDebug)
								log.debug("Waiting on activity thread for "
										+ instance + " to finish with a timeout "
										+ (joinTimeout / 1000) + " secs.");
							// Waits up to 10 seconds per thread; a thread still running after that
							// is merged anyway, with the empty ActivityMetrics it was created with
							// unless run has already replaced it.
							activityMetricThreads[t].join(joinTimeout);
							// Merges under the instance's own service, which supplies the server
							// stats that are summed across instances.
							metrics.addAll(
									activityMetricThreads[t]
											.getActivityMetrics(),
									this._pipelineServices.get(
											instance.getServiceName())
											.getServerStatsToSum());

							List errorMsgs = activityMetricThreads[t]
									.getErrorMsgs();
							if (errorMsgs.size() > 0)
								metrics.addErrorMsgs(activityMetricThreads[t]
										.getErrorMsgs());
						}
					} catch (InterruptedException ix) {
						// An interrupted wait becomes a message, and the remaining threads are
						// still joined.
						metrics.addErrorMsg("Accessing activity metrics for "
								+ instance
								+ " was interrupted before completion: "
								+ ix.getMessage());
					}
				}

				if (_isDebug)
					log.debug("All activity threads have finished processing");

				// Errors become a single line for the page: double quotes become two apostrophes,
				// carriage returns are dropped, and each newline becomes the two characters
				// backslash and n.
				List errorMsgs = metrics.getErrorMsgsTrimmed();
				if (errorMsgs.size() > 0)
					req.setAttribute("error",
							StringUtils.join(errorMsgs, NL).replaceAll("\"",
									"''")
									.replaceAll("\\\\", "\\\\")
									.replaceAll("\r", "").replaceAll(NL, "\\\\n"));
			} catch (Throwable th) {
				// Any other failure replaces the error attribute; quotes become two apostrophes
				// and backslashes become forward slashes.
				String msg = ("Error creating activity statistics: " + th + " " + th
						.getMessage());
				req.setAttribute("error", msg.replaceAll("\"", "''")
						.replaceAll("\\\\", "/"));
				log.error(msg, th);
			}

			try {
				String recordingGuid = req.getParameter("recordingGuid");
				if (!StringUtil.isEmptyIgnoreSpace(recordingGuid)) {
					recordingGuid = recordingGuid.replaceAll("[^\\w\\s\\_]", "");
					// Recording runs even when collection failed, using whatever metrics were
					// merged; saveStats itself declines to record incomplete data.
					saveStats(instances, recordingGuid, type,
							metrics.getProcessors(), metrics.getServerStats());
				}
			} catch (Throwable th) {
				// A recording failure overwrites any collection error set above.
				req.setAttribute(
						"error",
						"Error recording activity statistics: "
								+ th.getMessage().replaceAll("\"", "''")
										.replaceAll("\\\\", "/"));
				log.error("Error recording activity statistics: "
						+ th.getMessage(), th);
			}

			if (_isDebug) {
				// Debug only: logs every request attribute as a name=value line.
				StringBuffer sb = new StringBuffer();
				Enumeration eno = req.getAttributeNames();
				while (eno.hasMoreElements()) {
					String name = (String) eno.nextElement();

					sb.append(name
							+ "="
							+ StringUtils.toString(req.getAttribute(name))
							+ NL);
				}
				log.debug("Activity metrics: " + sb);
			}
		}

		if (_isDebug)
			log.debug("Exit monPerf");
		// Tells the view which mode was used.
		req.setAttribute("isJOSE", isJOSE);
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		// Both branches, and a type that matches neither, forward to "monitor".
		ActionForward forward = mapping.findForward("monitor");
		return forward;
	}

	/** Plays back, exports or deletes a recorded monitor session */
	public ActionForward playRecording(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		if (_isDebug)
			log.debug("Enter playRecording: "
					+ StringUtils.join(req.getParameterMap(), " "));
		_rulesService.checkForPrivilege("UPDTCON",
				"ConsoleActivityAction.playRecording");
		PathValidator pv = new PathValidator();
		// The type parameter carries the recording file name. After sanitizing it is split on
		// underscores and dots, and part 3 is the engine type, e.g. "serv_A_B_OSE.csv" splits into
		// serv, A, B, OSE, csv and gives "OSE".
		String serverStatsFileName = pv.sanitize(req.getParameter("type"));
		String[] strArray = serverStatsFileName.split("[_\\.]");
		String type = strArray[3];
		String firstrowStr = req.getParameter("firstrow");
		String rowcountStr = req.getParameter("rowcount");
		String op = req.getParameter("op");
		// Recordings live under the results directory in one subdirectory per system-of-record ID,
		// the same layout the save methods write.
		String dir = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		dir += _rulesService.getSystemOfRecordID() + FILE_SEPARATOR;

		int firstrow;
		try {
			// An unparsable firstrow falls back to 1, and any request without op starts at row 1.
			firstrow = StringUtil.isEmptyIgnoreSpace(firstrowStr) ? 1
					: Integer.parseInt(firstrowStr);
		} catch (Throwable th) {
			firstrow = 1;
		}
		if (StringUtil.isEmptyIgnoreSpace(op)) {
			firstrow = 1;
		}
		// The page size defaults to 32 rows and is capped at 3000.
		int rowcount = StringUtil.isEmptyIgnoreSpace(rowcountStr) ? 32
				: Integer.parseInt(rowcountStr);
		if (rowcount > 3000)
			rowcount = 3000;

		// The size is read from the file name as given, before the AGS branch rewrites its prefix.
		int sizeOfFile = _rulesService.getMonitorRecordingSize(dir,
				serverStatsFileName);

		if (type.equalsIgnoreCase("OSE")) {
			// Swaps the four-character prefix, so "serv_A_B_OSE.csv" pairs with "proc_A_B_OSE.csv"
			// and "activity_A_B_OSE.csv".
			String processorStatsFileName = "proc"
					+ serverStatsFileName.substring(4);

			String activityStatsFileName = "activity"
					+ serverStatsFileName.substring(4);
			List<EngineInstance> instances = getEngineInstancesForType(type);
			if ("delete".equals(op)) {
				// Delete removes all three files of the recording and asks the page to refresh its
				// overview.
				_rulesService.deleteFile(dir, serverStatsFileName, true);
				_rulesService.deleteFile(dir, processorStatsFileName, true);
				_rulesService.deleteFile(dir, activityStatsFileName, true);

				req.setAttribute("refreshOverview", "true");
				return mapping.findForward("playback");
			}

			// Gather metrics to be returned
			Map<String, Set<String>> metricNamesLists = new HashMap<String, Set<String>>();
			// Names are rebuilt from the current properties for every OSE instance, whether or not
			// it has metrics, then joined into space-separated strings for the reader.
			for (int t = 0; t < instances.size(); t++) {
				accumulateMetricNames(metricNamesLists, instances.get(t));
			}

			Map<String, String> metricInfo = extractMetricNamesForJsp(req,
					metricNamesLists, true);

			// Paging moves firstrow by one page; "prev" may go below 1 and is raised back to 1
			// further down.
			if (StringUtil.isEmptyIgnoreSpace(op))
				firstrow = 1;
			else if (op.equals("next"))
				firstrow += rowcount;
			else if (op.equals("prev"))
				firstrow -= rowcount;
			else if (op.equals("last")) {
				// "last" starts on a page boundary counted from row 1, e.g. size 70 with rowcount
				// 32 gives 70 - 6 + 1 = 65.
				int size = _rulesService.getMonitorRecordingSize(dir,
						serverStatsFileName);
				if (size % rowcount != 0)
					firstrow = size - (size % rowcount) + 1;
				else
					firstrow = size - rowcount + 1;
			} else if (op.equals("export")) {
				// Export reads the whole recording from row 1, but that list is only logged and
				// kept as an attribute; the download body is the activity file streamed below.
				List exportInfo = _rulesService.getMonitorRecording(dir,
						serverStatsFileName, processorStatsFileName,
						metricInfo.get("bar"), metricInfo.get("counter"),
						metricInfo.get("rate"), 1, Integer.MAX_VALUE, true);

				if (_isDebug)
					log.debug(exportInfo);

				// Clears anything already buffered, so the CSV headers and body make up the whole
				// response.
				res.reset();
				res.addHeader("cache-control", "must-revalidate");
				res.setHeader("Content-type", "application/csv");
				res.setHeader("Content-disposition", "attachment; filename="
						+ activityStatsFileName);
				try {
					_rulesService.streamFile(dir, activityStatsFileName,
							res.getWriter());
				} catch (IOException ioe) {
					// Wrapped so the caller sees a ServiceException instead of an IOException.
					throw new ServiceException("Error attempting to access "
							+ activityStatsFileName + ": " + ioe.getMessage(),
							ioe);
				}

				req.setAttribute("exportInfo", exportInfo);
				// Returning null tells Struts the response is already written, so no forward
				// follows.
				return null;
			}

			if (firstrow < 1)
				firstrow = 1;

			List statList = _rulesService.getMonitorRecording(dir,
					serverStatsFileName, processorStatsFileName,
					metricInfo.get("bar"), metricInfo.get("counter"),
					metricInfo.get("rate"), firstrow, rowcount, false);

			// A page past the end of the recording returns no rows, so the read is repeated from
			// the start of the last page. For example, size 100 with rowcount 32 restarts at 97; size 96 at 65.
			if (statList.size() == 0) {
				int size = _rulesService.getMonitorRecordingSize(dir,
						serverStatsFileName);
				firstrow = size - ((size - 1) % rowcount);
				statList = _rulesService.getMonitorRecording(dir,
						serverStatsFileName, processorStatsFileName,
						metricInfo.get("bar"), metricInfo.get("counter"),
						metricInfo.get("rate"), firstrow, rowcount, false);
			}
			req.setAttribute("op", op);
			req.setAttribute("firstrow", Integer.toString(firstrow));
			req.setAttribute("rowcount", Integer.toString(rowcount));
			req.setAttribute("sizeoffile", Integer.toString(sizeOfFile));
			// The last row shown comes from the rows actually read, so a short final page reports
			// its true end.
			req.setAttribute("lastrow", Integer.toString(firstrow
					+ statList.size() - 1));
			req.setAttribute("stats", statList);
			req.setAttribute("serverFileName", serverStatsFileName);
			req.setAttribute("processorFileName", processorStatsFileName);
			req.setAttribute("dir", dir);

		} else if (type.equalsIgnoreCase("JOSE")
				|| type.equalsIgnoreCase("AGS")) {
			// This branch always reads the "serv" file with the same suffix.
			serverStatsFileName = "serv" + serverStatsFileName.substring(4);

			if ("delete".equals(op)) {
				_rulesService.deleteFile(dir, serverStatsFileName, true);

				req.setAttribute("refreshOverview", "true");
				return mapping.findForward("playback");
			}

			// Read all records and use whichever records are needed.
			rowcount = sizeOfFile;
			if (firstrow < 1 || firstrow > sizeOfFile) {
				firstrow = 1;
			}

			CsvReader serverStatsReader = new CsvReader(dir
					+ serverStatsFileName);
			List serverStatsList = serverStatsReader.readRows(firstrow + 1,
					rowcount);

			if ("export".equals(op)) {
				if (_isDebug)
					log.debug(serverStatsList);

				res.reset();
				res.addHeader("cache-control", "must-revalidate");
				res.setHeader("Content-type", "application/csv");
				res.setHeader("Content-disposition", "attachment; filename="
						+ serverStatsFileName);
				try {
					_rulesService.streamFile(dir, serverStatsFileName,
							res.getWriter());
				} catch (IOException ioe) {
					throw new ServiceException("Error attempting to access "
							+ serverStatsFileName + ": " + ioe.getMessage(),
							ioe);
				}

				// Mirrors the OSE export: the list is kept as an attribute while the file itself
				// is streamed.
				req.setAttribute("exportInfo", serverStatsList);
				return null;
			}

			// The keys of the first row, in their LinkedHashMap order, become the column headers,
			// so at least one row must have been read.
			Map columns = (LinkedHashMap) serverStatsList.get(0);
			Set columnHeaders = columns.keySet();

			if (log.isInfoEnabled())
				log.info("Read " + serverStatsList.size()
						+ " lines from server stats file " + dir
						+ serverStatsFileName);

			req.setAttribute("type", type);
			req.setAttribute("newJOSEStats", serverStatsList);
			req.setAttribute("columnHeaders", columnHeaders);
			req.setAttribute("fileSize", sizeOfFile);
			req.setAttribute("firstRow", firstrow);
			req.setAttribute("rowcount", Integer.toString(rowcount));
			req.setAttribute("serverFileName", serverStatsFileName);
			req.setAttribute("dir", dir);
		}
		return mapping.findForward("playback");
	}

	/**
	 * A blank type or "ALL" gathers instances from every pipeline service in _pipelineServices
	 * order; any other value is looked up as a key such as "OSE" or "AGS".
	 */
	private List<EngineInstance> getEngineInstancesForType(String type)
			throws ServiceException {
		List<EngineInstance> instances = new ArrayList<EngineInstance>();
		if (StringUtil.isEmptyIgnoreSpace(type) || "ALL".equals(type)) {
			instances = new ArrayList<EngineInstance>();
			for (PipelineService pipelineService : this._pipelineServices
					.values()) {
				instances.addAll(pipelineService.getInstances());
			}
		} else
			instances = this._pipelineServices.get(type).getInstances();
		return instances;
	}

	/**
	 * Fetches one instance's activity metrics off the request thread, using _pipelineServices and
	 * the log of the enclosing action. Call setPartNum before setInstances, because setInstances
	 * reads the instance at partNum and stores its service name, instance name and escaped label;
	 * run uses those, plus partNum for messages.
	 */
	class ActivityMetricThread extends Thread {
		private int partNum = -1;
		/**
		 * Starts empty, so a failed or unfinished fetch still merges as no metrics.
		 */
		private ActivityMetrics activityMetrics = new ActivityMetrics();
		private List errorMsgs = new ArrayList();
		private List<EngineInstance> instances = null;
		private String serviceName, instanceName, instanceLabel;

		public void run() {
			try {
				if (_isDebug)
					log.debug("Access metrics for " + instances.get(partNum));
				// Replaces the empty metrics only on success; a ServiceException leaves them in
				// place and adds a message naming the instance.
				activityMetrics = _pipelineServices
						.get(serviceName).getActivityMetrics(instanceName,
						instanceLabel);
				if (_isDebug)
					log.debug("Got metrics for " + instances.get(partNum));
			} catch (ServiceException sx) {
				errorMsgs
						.add("Exception attempting to acquire activity metrics via "
								+ instances.get(partNum)
								+ ": "
								+ sx.getMessage());
				log.error(StringUtils.join(errorMsgs, NL), sx);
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

		public void setInstances(List<EngineInstance> instances) {
			this.instances = instances;
			this.serviceName = (this.instances).get(partNum).getServiceName();
			this.instanceName = (this.instances).get(partNum).getInstanceName();
			this.instanceLabel = (this.instances).get(partNum)
					.getInstanceLabelEscQuotes();
		}
	}

	/**
	 * For each metric type sets "<type>NamesCount" and "<type>Names" on the request, e.g.
	 * "rateNames". With the flag set, Names holds a space-joined string and the returned map holds
	 * that string under the type and the count under "<type>Count"; otherwise Names holds the list
	 * and the map comes back empty.
	 */
	private Map<String, String> extractMetricNamesForJsp(
			HttpServletRequest req,
			Map<String, Set<String>> metricNamesLists,
			boolean convertListToBlankSeparatedString) {
		Map<String, String> metricInfo = new HashMap<String, String>();

		for (int m = 0; m < METRIC_TYPES.length; m++) {
			List<String> namesList = extractNamesList(metricNamesLists, m);

			// Put the names in the request for the JSP
			req.setAttribute(METRIC_TYPES[m]
					+ CONSOLE_ACTIVITY_NAMES_SUFFIX + "Count",
					namesList.size());
			if (convertListToBlankSeparatedString) {
				String names = StringUtils.join(namesList, " ");
				metricInfo.put(METRIC_TYPES[m], names);
				metricInfo.put(METRIC_TYPES[m] + "Count",
						Integer.toString(namesList.size()));
				req.setAttribute(METRIC_TYPES[m]
						+ CONSOLE_ACTIVITY_NAMES_SUFFIX, names);
			} else
				req.setAttribute(METRIC_TYPES[m]
						+ CONSOLE_ACTIVITY_NAMES_SUFFIX, namesList);
		}

		if (_isDebug)
			log.debug("Extracted metricInfo: "
					+ StringUtils.join(metricInfo, " "));

		return metricInfo;
	}

	/**
	 * Reads the property "<service>_monitor_<type>_names" for each type, splits it on single
	 * spaces and adds the names to that type's set, whose LinkedHashSet keeps first-seen order and
	 * drops duplicates across instances. Rate names are paired first, so "a b c d" is stored as
	 * "a/b" and "c/d". Returns true if any type had names for this instance's service.
	 */
	private boolean accumulateMetricNames(
			Map<String, Set<String>> metricNamesMap, EngineInstance instance)
			throws ServiceException {
		boolean hasMetrics = false;
		String serviceName = instance.getServiceName();

		for (int m = 0; m < METRIC_TYPES.length; m++) {
			String metricNames = _rulesService.getProperty(getPropertyName(
					serviceName, METRIC_TYPES[m]));

			List metricList;
			if (!StringUtil.isEmptyIgnoreSpace(metricNames)) {
				hasMetrics = true;
				metricList = Arrays.asList(metricNames.split(" "));

				if (PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]))
					metricList = getPairedMetricNames(metricList);
			} else
				metricList = new ArrayList();

			Set<String> alreadyRequestedNamesSet = metricNamesMap
					.get(METRIC_TYPES[m]);
			if (alreadyRequestedNamesSet == null) {
				alreadyRequestedNamesSet = new LinkedHashSet<String>(
						metricList);
				metricNamesMap.put(METRIC_TYPES[m], alreadyRequestedNamesSet);
			} else
				alreadyRequestedNamesSet.addAll(metricList);
		}
		return hasMetrics;
	}

	/**
	 * Turns the accumulated set for type m back into a list, splitting paired names so that "a/b"
	 * yields a and b again.
	 */
	private List<String> extractNamesList(
			Map<String, Set<String>> metricNames, int m) {
		Set<String> namesSet = metricNames
				.get(METRIC_TYPES[m]);

		List<String> namesList;
		if ((namesSet == null) || (namesSet.size() == 0)) {
			// Placeholder names, two for paired metric types
			namesList = new ArrayList<String>();
			namesList.add("none");
			if (PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]))
				namesList.add("none");
		} else {
			if (PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]))
				namesList = getUnpairedMetricNames(namesSet);
			else
				namesList = new ArrayList<String>(namesSet);
		}

		return namesList;
	}

	/**
	 * Joins neighbours two at a time, advancing the index twice per pass, so the list needs an
	 * even length, e.g. [a, b, c, d] gives [a/b, c/d].
	 */
	private List<String> getPairedMetricNames(List<String> metricNames) {
		List<String> pairedList = new ArrayList<String>();
		for (int i = 0; i < metricNames.size(); i++) {
			pairedList.add(metricNames.get(i) + "/" + metricNames.get(++i));
		}
		if (_isDebug) {
			log.debug("Unpaired=" + metricNames);
			log.debug("Paired=" + pairedList);
		}
		return pairedList;
	}

	/**
	 * Splits each name on "/" in set order, e.g. {a/b, c/d} gives [a, b, c, d]; a name without a
	 * slash stays whole.
	 */
	private List<String> getUnpairedMetricNames(Set<String> metricNamesSet) {
		List<String> namesList = new ArrayList<String>();

		for (String name : metricNamesSet) {
			namesList.addAll(Arrays.asList(name.split("/")));
		}
		if (_isDebug) {
			log.debug("Paired=" + metricNamesSet);
			log.debug("Unpaired=" + namesList);
		}
		return namesList;
	}

	/**
	 * Saves server and processor stats to CSV files
	 * 
	 * @param processors
	 *            List of processor stats each content as a Map of key-
	 *            values
	 * @param serverStats
	 *            Map of cross processor statistics aggregated from each
	 *            processor
	 * @throws ServiceException
	 */
	private void saveStats(List<EngineInstance> instances,
			String recordingGuid, String type, List processors, Map serverStats)
			throws ServiceException {
		// Records nothing with fewer than three processor entries or with no server stats map.
		if (processors == null || processors.size() < 3 || serverStats == null) {
			if (log.isWarnEnabled())
				log.warn("Incomplete server stats.  Recording not started. processors.size="
						+ (processors != null ? processors.size()
								: 0)
						+ " serverStats.size="
						+ (serverStats != null ? serverStats.size()
								: 0));
			return;
		}

		// The entry must be a Boolean or absent; TRUE stops the recording.
		Boolean isNotComplete = (Boolean) serverStats.get(AGS_PERFORMANCE_SERVER_STAT_INCOMPLETE);
		if (isNotComplete != null && isNotComplete.booleanValue() == true) {
			if (log.isWarnEnabled())
				log.warn("Incomplete server stats.  Recording not started. isNotComplete="
						+ isNotComplete);
			return;
		}

		String dirName = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		if (StringUtil.isEmptyIgnoreSpace(dirName)) {
			String msg = "Property console_results_dir_webapp is missing.";
			log.error(msg);
			throw new ServiceException(msg);
		}
		dirName += _rulesService.getSystemOfRecordID() + FILE_SEPARATOR;

		// Both files share the suffix "_<guid>_<type>.csv", with "ALL" for a blank type, so
		// playRecording can pair the "serv" and "proc" files.
		String fileSuffix = "_"
				+ recordingGuid
				+ "_"
				+ (StringUtil.isEmptyIgnoreSpace(type) ? "ALL"
						: type) + ".csv";

		List newProcessors = new ArrayList();

		// The server's time of day is stamped into each processor map, which changes the caller's
		// maps.
		Object tod = serverStats.get(AGS_PERFORMANCE_SERVER_STAT_TOD);

		for (int i = 0; i < processors.size(); i++) {
			Map processorStats = (Map) processors.get(i);

			// Nothing is recorded if any processor has no name
			if (processorStats.get(AGS_PERFORMANCE_PROCESSOR_NAME) == null)
				return;

			// Add the time of day to each set of processor stats
			processorStats.put(AGS_PERFORMANCE_SERVER_STAT_TOD, tod);

			// Date values become strings in a new HashMap, so the second call finds none left to
			// convert.
			Map reformattedProcessorStats = reformatDates(processorStats);
			newProcessors.add(reformatDates(reformattedProcessorStats));
		}

		// Both files are written only after every processor has passed the name check; tod and
		// PROCESSOR_NAME are named in the column array given for the processor file, tod alone for
		// the server file.
		_rulesService.addToCsv(dirName, "proc" + fileSuffix, newProcessors,
				new String[] { AGS_PERFORMANCE_SERVER_STAT_TOD,
						AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME });
		_rulesService.addToCsv(dirName, "serv" + fileSuffix,
				reformatDates(serverStats),
				new String[] { AGS_PERFORMANCE_SERVER_STAT_TOD });
	}

	/**
	 * Appends one row of JMX deltas to "serv_<guid>_<type>_<host>.csv", with slashes, backslashes
	 * and dots stripped from each part, e.g. a guid "a.b" becomes "ab".
	 */
	private void saveOseStats(long[] serverStats, List<String> statColumns,
			String recordingGuid, String serverHost, String type)
			throws ServiceException {

		String dirName = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
		if (StringUtil.isEmptyIgnoreSpace(dirName)) {
			String msg = "Property console_results_dir_webapp is missing.";
			log.error(msg);
			throw new ServiceException(msg);
		}

		dirName += _rulesService.getSystemOfRecordID()
				+ FILE_SEPARATOR;

		String fileSuffix = "_" + toFileNamePart(recordingGuid) + "_"
				+ toFileNamePart(type) + "_" + toFileNamePart(serverHost)
				+ ".csv";

		// The LinkedHashMap keeps TOD first, then the columns in statColumns order.
		Map<String, String> stats = new LinkedHashMap<String, String>();

		Date date = new Date();
		// The row time uses webapp.date.format with hyphens dropped and slashes turned into
		// hyphens, in GMT, e.g. "MM/dd/yyyy" becomes "MM-dd-yyyy HH:mm:ss".
		String webappDateFormat = _rulesService
				.getProperty("webapp.date.format").replaceAll("[-]", "")
				.replaceAll("/", "-").trim();
		webappDateFormat = webappDateFormat.concat(" HH:mm:ss");

		final SimpleDateFormat format = new SimpleDateFormat(webappDateFormat);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		stats.put("TOD", String.valueOf(format.format(date)));
		int i = 0;
		// Pairs each column label with the value at the same index, so serverStats needs at least
		// as many entries as statColumns.
		for (String s : statColumns) {
			stats.put(s, String.valueOf(serverStats[i]));
			i++;
		}

		_rulesService.addToCsv(dirName, "serv" + fileSuffix, stats,
				new String[] { "TOD" });
	}

	/**
	 * Builds a new HashMap, so key order is not kept; Date values are formatted with DATE_TIME and
	 * every other value passes through unchanged.
	 */
	private Map reformatDates(Map oldStats) {
		Map newStats = new HashMap();
		Iterator it = oldStats.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = oldStats.get(key);

			if (value != null && value instanceof java.util.Date)
				newStats.put(key, DATE_TIME.format(value));
			else
				newStats.put(key, value);
		}

		return newStats;
	}

	/**
	 * Removes slashes, backslashes and dots, e.g. "host.a/b" becomes "hostab"; null stays null.
	 */
	private static String toFileNamePart(String value) {
		return value == null ? null : value.replaceAll("[/\\\\.]", "");
	}

	/**
	 * For example, service "OSE" with type "counter" gives "ose_monitor_counter_names".
	 */
	private String getPropertyName(String serviceName, String metricType) {
		return CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN.replaceFirst("\\*",
				serviceName.toLowerCase()).replaceFirst("\\*", metricType);
	}
}
