package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.service.AgsService;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.PipelineService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Handles console activity monitor.
 * 
 */
public class ConsoleActivityAction extends DispatchAction implements Constants {

    private RulesService _rulesService = null;
    private Map<String,PipelineService> _pipelineServices = new LinkedHashMap<>();

    // Metric types; each type has its own property listing the monitored metric names.
    private static final String [] METRIC_TYPES = new String [] {
        "bar", "config", "counter", "gauge", "rate"
    };

    // Metric types whose names come in pairs: element A is combined with element A+1 as "A/A+1".
    private static final Set<String> PAIRED_METRIC_TYPES = new HashSet<>(Arrays.asList("rate"));

    private static final SimpleDateFormat dt = new SimpleDateFormat("ddMMMyyyy HH:mm:ss");
    private static final Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.web.action.ConsoleActivityAction");
    private static final DateFormat DATE_TIME = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String NL = "\n";

    /**
     * Read once per action instance, so a log level changed later is not picked up here.
     */
    private boolean _isDebug = log.isDebugEnabled();

    /** Initialize the service */
    public ConsoleActivityAction() throws ApplicationException {

        // Look up the rules service and the OSE and AGS pipeline services.
        _rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
        // Keys must equal EngineInstance.getServiceName() values, because the thread and the
        // summing step look services up by that name. Insertion order makes "ALL" list OSE
        // instances before AGS ones.
        _pipelineServices.put("OSE", (OseService)AppRegistryFactory.getAppRegistry().getBean("oseService"));
        _pipelineServices.put("AGS", (AgsService)AppRegistryFactory.getAppRegistry().getBean("agsService"));
    }

    /**
     * Get performance monitoring information to be presented on the performance monitor page.
     * Pass parameter recordingGuid to record performance monitoring metrics on disk
     *
     * @param mapping ActionMapping used to select this instance
     * @param form ActionForm (optional) bean for this request
     * @param req The HTTP request you are processing
     * @param res The HTTP response you are creating
     * @return ActionForward Where control should be forwarded
     * @throws ApplicationException for errors
     */
    public ActionForward monPerf(ActionMapping mapping, ActionForm form,
        HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        if (_isDebug) log.info("Enter monPerf: " + StringUtils.join(req.getParameterMap(), " "));

        ActionForward nextPage = null;

        // Check user privileges.
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActivityAction.monPerf");

        // Which pipeline for monitoring or blank for both
        String type = req.getParameter("type");

        // This is used to access and format pipeline metrics.
        List<EngineInstance> instances = getEngineInstancesForType( type );

        // Pipeline metrics.
        ActivityMetrics metrics = new ActivityMetrics();

        // When response generated.
        req.setAttribute("timestamp", dt.format(new Date()));

        // Extract activity metrics.
        try {
            // Indexed the same as instances. A slot stays null when that instance has no metric
            // names configured, and the join loop skips it.
            ActivityMetricThread[] activityMetricThreads = new ActivityMetricThread[instances.size()];

            Map<String,Set<String>>  metricNamesLists = new HashMap<>();

            // launch a thread to get the activity metrics
            // and save the accumulated metric names to pass to the monitoring jsp
            for( int t=0; t < activityMetricThreads.length; t++ ) {
                // Names are accumulated for every instance, but a thread is started only when that
                // instance's service has at least one metric property set.
                if( accumulateMetricNames( metricNamesLists, instances.get(t) ) ) {
                    activityMetricThreads[t] = new ActivityMetricThread();
                    activityMetricThreads[t].setPartNum( t );
                    // setPartNum must come first, because setInstances reads partNum to pick the
                    // instance.
                    activityMetricThreads[t].setInstances(instances);
                    if (_isDebug) log.info("Launching thread to get activity metrics for " + instances.get(t));
                    // start the thread to get metrics for the engine instance
                    activityMetricThreads[t].start();
                }
            }
            // extract the accumulated metric names for the monitoring metric columns to pass to the monitoring jsp
            // pass false for no conversion to string
            // pass true for conversion to a single, space separated string
            extractMetricNamesForJsp( req, metricNamesLists, false);

            // Each join waits up to 10 seconds in turn. A thread still running after its wait
            // contributes whatever metrics it holds at that moment: the empty initial set unless
            // run has already assigned a result.
            int joinTimeout = 10000;
            for( int t=0; t < activityMetricThreads.length; t++ ) {
                EngineInstance instance = instances.get(t);
                try {
                    if( activityMetricThreads[t] != null ) {
                        if (_isDebug) log.info("Waiting on activity thread for " + instance + " to finish with a timeout " + joinTimeout/1000 + " secs.");
                        activityMetricThreads[t].join(joinTimeout);
                        metrics.addAll(activityMetricThreads[t].getActivityMetrics(),
                                       _pipelineServices.get(instance.getServiceName()).getServerStatsToSum());
                        List errorMsgs = activityMetricThreads[t].getErrorMsgs();
                        if( errorMsgs.size() > 0 ) {
                            metrics.addErrorMsgs( activityMetricThreads[t].getErrorMsgs() );
                        }
                    }
                } catch( InterruptedException ix ) {
                    metrics.addErrorMsg("Accessing activity metrics for " + instance + " was interrupted before completion: " + ix.getMessage() );
                }
            }
            if (_isDebug) log.info("All activity threads have finished processing");

            List errorMsgs = metrics.getErrorMsgsTrimmed();
            if( errorMsgs.size() > 0 ) {
                // Double quotes become two single quotes and line breaks become the two characters
                // backslash and n, so the joined messages form one line with no double quotes.
                req.setAttribute("error", StringUtils.join(errorMsgs,NL)
                                 .replaceAll("\"","''").replaceAll("\\\\","\\\\")
                                 .replaceAll("\r","").replaceAll(NL,"\\\\n"));
            }

            req.setAttribute("processors", metrics.getProcessors());
            req.setAttribute("server", metrics.getServerStats());
        } catch (Throwable th) {
            String msg = "Error creating activity statistics: " + th + " " + th.getMessage();
            req.setAttribute("error", msg.replaceAll("\"","''").replaceAll("\\\\","/"));
            th.printStackTrace();
        }

        // Blank or null means don't do "recording" aka archival.
        // Save stats in files -- if possible.
        try {
            String recordingGuid = req.getParameter("recordingGuid");
            // Keeps only word characters and whitespace, so "a/b.c" becomes "abc". This keeps
            // separators and dots out of the recording file name.
            recordingGuid = recordingGuid == null ? "" : recordingGuid.replaceAll("[^\\w\\s\\_]","");
            if ( !StringUtil.isEmptyIgnoreSpace(recordingGuid) ) {
                saveStats(instances, recordingGuid, type, metrics.getProcessors(), metrics.getServerStats());
            }
        } catch (Throwable th) {
            req.setAttribute("error","Error recording activity statistics: " + th.getMessage().replaceAll("\"","''").replaceAll("\\\\","/"));
            log.error("Error recording activity statistics: " + th.getMessage());
            th.printStackTrace();
        }

        // Tell jsp which monitor method is being executed in case of error
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});

        // Forward to the monitoring jsp page
        nextPage = mapping.findForward("monitor");

        // Dumps every request attribute set above, one per line, for debugging.
        if (_isDebug) {
            StringBuffer sb = new StringBuffer();
            Enumeration eno = req.getAttributeNames();
            while (eno.hasMoreElements()) {
                String name = (String)eno.nextElement();
                sb.append(name + "=" + StringUtils.toString(req.getAttribute(name)) + NL);
            }
            log.info("Activity metrics: " + sb);
        }

        if (_isDebug) log.info("Exit monPerf");
        return nextPage;
    }

    /**
     * Playback a csv file containing saved performance monitoring metrics.
     *
     * @param mapping ActionMapping used to select this instance
     * @param form ActionForm (optional) bean for this request
     * @param req The HTTP request you are processing
     * @param res The HTTP response you are creating
     * @return ActionForward Where control should be forwarded
     * @throws ApplicationException for errors
     */
    public ActionForward playRecording(ActionMapping mapping, ActionForm form,
        HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        if (_isDebug) log.info("Enter playRecording: " + StringUtils.join(req.getParameterMap(), " "));

        // Check user privileges.
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActivityAction.playRecording");

        // Path separators are stripped so the name stays inside the results directory.
        String serverStatsFileName = req.getParameter("type").replaceAll("[/\\\\]", "");

        // Derive file names.
        String processorStatsFileName = "proc" + serverStatsFileName.substring(4);
        String activityStatsFileName = "activity" + serverStatsFileName.substring(4);

        // Which pipeline for playing records: the fourth field of the file name split on '_' and '.'.
        String type = serverStatsFileName.split("[_\\.]")[3];

        String firstrowStr = req.getParameter("firstrow");
        String rowcountStr = req.getParameter("rowcount");

        List<EngineInstance> instances = getEngineInstancesForType( type );

        String op = req.getParameter("op");

        // Directory for saved activity records.
        String dir = _rulesService.getProperty("console_results_dir_webapp")
            + FILE_SEPARATOR;
        // Same directory layout saveStats writes to: results directory, then system of record ID.
        dir += _rulesService.getSystemOfRecordID() + FILE_SEPARATOR;

        // Delete state.
        if ( "delete".equals(op) ) {
            // Removes all three files of one recording, then returns before any paging parameters
            // are read.
            _rulesService.deleteFile(dir,serverStatsFileName, true);
            _rulesService.deleteFile(dir,processorStatsFileName, true);
            _rulesService.deleteFile(dir,activityStatsFileName, true);
            req.setAttribute("refreshOverview","true");
            return mapping.findForward("playback");
        } 

        // Collect monitored metrics names from all instances of the type.
        Map<String,Set<String>> metricNamesLists = new HashMap<>();
        for( int t=0; t < instances.size(); t++ ) {
            accumulateMetricNames(metricNamesLists, instances.get(t));
        }

        // For monitor page.
        // Pass false for no conversion from list to string
        // Pass true for string conversion with just a space separating metric names
        Map<String,String> metricInfo = extractMetricNamesForJsp(req, metricNamesLists, true);
        List exportInfo = null;

        int firstrow;
        try {
            // First request has no firstrow, but maybe an op.
            firstrow = StringUtil.isEmptyIgnoreSpace(firstrowStr) ? 1 : Integer.parseInt(firstrowStr);
        } catch (Throwable th) {
            firstrow = 1;
        }

        // Max rows on a page.
        int rowcount = StringUtil.isEmptyIgnoreSpace(rowcountStr) ? 32 : Integer.parseInt(rowcountStr);

        // Internal upper limit.
        rowcount = (rowcount > 3000) ? 3000 : rowcount;

        // Collect size in case needed later.
        int sizeOfFile = _rulesService.getMonitorRecordingSize(dir,serverStatsFileName);

        // At this point the following is true:
        // o firstrow is the firstrow requested or 1.
        // o rowcount is either what was requested or from default or from max reached.
        if ( StringUtil.isEmptyIgnoreSpace(op) ) {
            firstrow = 1;
        } else if ( op.equals("next") ) {
            firstrow += rowcount;
        } else if ( op.equals("prev") ) {
            firstrow -= rowcount;
        } else if ( op.equals("last") ) {
            // Start of the last page. Size 70 with rowcount 32 gives 70 - 6 + 1 = 65; size 64
            // gives 64 - 32 + 1 = 33.
            int size = _rulesService.getMonitorRecordingSize(dir,serverStatsFileName);
            // Start of the last full or partial page.
            if ( size % rowcount != 0 ) {
                firstrow = size - (size % rowcount) + 1;
            } else {
                firstrow = (size - rowcount) + 1;
            }
        } else if ( op.equals("export") ) {
            // Reads every row, from 1 up to Integer.MAX_VALUE. The response is reset and the
            // activity file streamed directly, so returning null tells Struts not to forward.
            exportInfo = _rulesService.getMonitorRecording(
                dir,serverStatsFileName,processorStatsFileName,
                metricInfo.get("bar"), metricInfo.get("counter"), metricInfo.get("rate"),
                1,Integer.MAX_VALUE,true);
            if (_isDebug) log.info(exportInfo);
            res.reset();
            res.addHeader("cache-control", "must-revalidate");
            res.setHeader("Content-type", "application/csv");
            res.setHeader("Content-disposition","attachment; filename=" + activityStatsFileName);
            try {
                _rulesService.streamFile(dir,activityStatsFileName, res.getWriter());
            } catch (IOException ioe) {
                throw new ServiceException("Error attempting to access " + activityStatsFileName + ": " + ioe.getMessage(), ioe);
            }
            return null;
        }

        // "prev" from the first page subtracts rowcount and can go below 1.
        if (firstrow < 1) firstrow = 1; // Just in case.

        List statList = _rulesService.getMonitorRecording(
            dir,serverStatsFileName,processorStatsFileName,
            metricInfo.get("bar"), metricInfo.get("counter"), metricInfo.get("rate"),
            firstrow, rowcount, false);

        // A page past the end, for example after "next" on the last page, falls back to the start
        // of the last full or partial page. Size 70 with rowcount 32 gives 65; size 64 gives 33.
        if ( statList.size() == 0 ) {
            int size = _rulesService.getMonitorRecordingSize(dir,serverStatsFileName);
            firstrow = size - ((size - 1) % rowcount);
            statList = _rulesService.getMonitorRecording(
                dir,serverStatsFileName,processorStatsFileName,
                metricInfo.get("bar"), metricInfo.get("counter"), metricInfo.get("rate"),
                firstrow, rowcount, false);
        }

        req.setAttribute("op", op);
        req.setAttribute("firstrow", Integer.toString(firstrow));
        req.setAttribute("rowcount", Integer.toString(rowcount));
        req.setAttribute("sizeoffile", Integer.toString(sizeOfFile));
        // Firstrow 65 with 6 rows returned gives lastrow 70.
        req.setAttribute("lastrow", Integer.toString(firstrow + statList.size() - 1));
        req.setAttribute("stats", statList);
        req.setAttribute("serverFileName", serverStatsFileName);
        req.setAttribute("processorFileName", processorStatsFileName);
        req.setAttribute("dir", dir);
        req.setAttribute("exportInfo", exportInfo);

        return mapping.findForward("playback");
    }

    /**
     * Collect all pipeline engine instances for this type, or for all types if the type is blank or ALL
     * @param type 
     * @return list of engine instances
     * @throws ServiceException
     */
    private List<EngineInstance> getEngineInstancesForType(String type) throws ServiceException {
        List<EngineInstance> instances = new ArrayList<>();

        // Null, blank or "ALL" merges the instances of every pipeline service in map order. Any
        // other value must be a key of _pipelineServices.
        if( StringUtil.isEmptyIgnoreSpace(type) || "ALL".equals(type) ) {
            // If not specified or ALL, include all engines in the list of instances.
            instances = new ArrayList<>();
            for (PipelineService pipelineService : _pipelineServices.values()) {
                instances.addAll(pipelineService.getInstances());
            }
        } else {
            // Otherwise only process the specified engine type
            instances = _pipelineServices.get(type).getInstances();
        }

        return instances;
    }

    /**
     * Pass metric names as a list or a blank separated string to the console page for metric column headers
     * Save it as an attribute {metric type}Names
     * @param req
     * @param metricNamesLists
     * @param convertListToBlankSeparatedString
     * @return map of metric type to blank separated names and of {metric type}Count to name count
     */
    private Map<String,String> extractMetricNamesForJsp(HttpServletRequest req, 
            Map<String,Set<String>> metricNamesLists, 
            boolean convertListToBlankSeparatedString) {
        Map<String,String> metricInfo = new HashMap<>();
        for (int m = 0; m < METRIC_TYPES.length; m++) {
            List<String> namesList = extractNamesList( metricNamesLists, m);

            // Attribute name is the type plus "NamesCount", for example "rateNamesCount". For
            // paired types the count is of single names after unpairing.
            req.setAttribute(new StringBuilder().append(METRIC_TYPES[m]).append("Names").append("Count").toString(), namesList.size());

            if (convertListToBlankSeparatedString) {
                String names = StringUtils.join(namesList, " ");
                metricInfo.put(METRIC_TYPES[m], names);
                // The returned map holds both the space-separated names and their count, keyed by
                // type and by type plus "Count".
                metricInfo.put(METRIC_TYPES[m] + "Count", Integer.toString(namesList.size()));
                req.setAttribute(METRIC_TYPES[m] + "Names", names);
            } else {
                req.setAttribute(METRIC_TYPES[m] + "Names", namesList);
            }
        }
        if (_isDebug) log.info("Extracted metricInfo: " + StringUtils.join(metricInfo, " "));
        return metricInfo;
    }

    /**
     * Accumulate all the metric names as they are monitored for later export as csv headers
     * @param metricNamesMap
     * @param instance
     * @return true if any metric names are configured for the instance's service
     */
    private boolean accumulateMetricNames( Map<String,Set<String>> metricNamesMap, EngineInstance instance)
        throws ServiceException {
        boolean hasMetrics = false;
        String serviceName = instance.getServiceName(); // either OSE or AGS
        for (int m = 0; m < METRIC_TYPES.length; m++) {
            // For service "OSE" and type "rate" the property read is "ose_monitor_rate_names".
            String metricNames = _rulesService.getProperty(getPropertyName(serviceName, METRIC_TYPES[m]));
            List metricList;
            if ( !StringUtil.isEmptyIgnoreSpace(metricNames) ) {
                hasMetrics = true;
                // "1 2 3" to ["1", "2", "3"]
                metricList = Arrays.asList(metricNames.split(" "));
                if ( PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]) ) {
                    // The property for a paired type must list an even number of names; the
                    // pairing reads element i+1 for every even i.
                    metricList = getPairedMetricNames(metricList); 
                }
            } else {
                metricList = new ArrayList<String>();
            }
            Set<String> alreadyRequestedNamesSet = metricNamesMap.get(METRIC_TYPES[m]);
            if ( alreadyRequestedNamesSet == null ) {
                // LinkedHashSet keeps first-seen order and drops names repeated across instances,
                // so column order is the same for every request.
                alreadyRequestedNamesSet = new LinkedHashSet<>(metricList);
                metricNamesMap.put(METRIC_TYPES[m], alreadyRequestedNamesSet);
            } else {
                alreadyRequestedNamesSet.addAll(metricList);
            }
        }
        return hasMetrics;
    }

    /**
     * Return the converted set of metric names to a list for inclusion as the CSV output header
     * @param metricNames
     * @param m index of the metric type
     * @return list of metric names unpaired
     */
    private List<String> extractNamesList(Map<String,Set<String>> metricNames, int m) {
        List<String> namesList = null;
        Set<String> namesSet = metricNames.get(METRIC_TYPES[m]);

        // Convert names from set to list
        if ( namesSet == null || namesSet.size() == 0) {
            namesList = new ArrayList<>();
            // With nothing configured, "none" stands in as one column; paired types get two so
            // both halves of a pair have a header.
            namesList.add("none");
            if ( PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]) ) {
                namesList.add("none");
            }
        } else if ( PAIRED_METRIC_TYPES.contains(METRIC_TYPES[m]) ) {
            namesList = getUnpairedMetricNames(namesSet); 
        } else {
            namesList = new ArrayList<>(namesSet);
        }
        return namesList;
    }

    /**
     * Return a list with metric names as strings of paired names separated by a divider "/"
     * @param metricNames
     * @return list of paired metric names
     */
    private List<String> getPairedMetricNames(List<String> metricNames) {
        List<String> pairedList = new ArrayList<>();
        for (int i=0; i < metricNames.size(); i++) {
            // Merge name i and name i+1 together.
            pairedList.add(metricNames.get(i++) + "/" + metricNames.get(i));
        }
        if (_isDebug) {
            log.info("Unpaired=" + metricNames);
            log.info("Paired=" + pairedList);
        }
        return pairedList;
    }

    /**
     * Return a list with metric names converting paired names that contain a "/" divider to separate items
     * @param metricNamesSet
     * @return list of single metric names
     */
    private List<String> getUnpairedMetricNames(Set<String> metricNamesSet) {
        List<String> namesList = new ArrayList<>();
        for (String name : metricNamesSet) {
            // Reverses the pairing: "a/b" becomes "a" and "b". A single metric name must not
            // itself contain "/".
            namesList.addAll(Arrays.asList(name.split("/")));
        }
        if (_isDebug) {
            log.info("Paired=" + metricNamesSet);
            log.info("Unpaired=" + namesList);
        }
        return namesList;
    }

    /**
     * Save the statistics from the processors and servers to the two files used as a
     * performance monitor recording.
     * If serverStats is not complete, the recording is not started.
     * @param instances
     * @param recordingGuid
     * @param type
     * @param processors - list of metric maps, one for each processor.
     * @param serverStats - map of server metrics.
     * @throws ServiceException
     */
    private void saveStats(List<EngineInstance> instances, String recordingGuid, String type, List processors, Map serverStats)
        throws ServiceException {

        // processors and server stats must be populated
        if ( processors == null || processors.size() < 3 ||
             serverStats == null) {

            // Fewer than three processor entries, or no server map, means nothing is written.
            if (_isDebug) log.warn("Incomplete server stats.  Recording not started. " +
                "processors.size=" + (processors != null ? processors.size() : 0) +
                " serverStats.size=" + (serverStats != null ? serverStats.size() : 0));
            return;
        }

        // A Boolean true stored under "complete" skips the recording; a missing value or false
        // lets it proceed.
        Boolean isNotComplete = (Boolean) serverStats.get("complete");
        if (isNotComplete != null && isNotComplete.booleanValue()) {
            if (_isDebug) log.warn("Incomplete server stats.  Recording not started. " +
                "isNotComplete=" + isNotComplete);
            return;
        }

        // Directory for saved activity records.
        String dirName = _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR;
        if ( StringUtil.isEmptyIgnoreSpace(dirName) ) {
            String msg = "Property console_results_dir_webapp is missing.";
                log.error(msg);
                throw new ServiceException(msg);
        }
        dirName += _rulesService.getSystemOfRecordID() + FILE_SEPARATOR;

        // Form file name extension.
        String fileSuffix = '_' + recordingGuid + '_' + 
           (StringUtil.isEmptyIgnoreSpace(type) ? "ALL" : type) + ".csv";

        // Add the current date/time to each processor's stats.
        List newProcessors = new ArrayList();

        // Add this tod to each pipeline processor.
        Object tod = serverStats.get("tod");

        // A processor without PROCESSOR_NAME abandons the whole save. Both writes come after this
        // loop, so neither file gets a partial row.
        for (int i=0; i < processors.size(); i++) {
            Map processorStats = (Map) processors.get(i);
            if ( processorStats.get("PROCESSOR_NAME") == null ) {
                return;
            }
            // Puts the server timestamp into the map taken from the processors list, so every
            // processor row in one save shares the server row's "tod".
            processorStats.put("tod", tod);
            Map reformattedProcessorStats = reformatDates(processorStats);
            newProcessors.add(reformatDates(reformattedProcessorStats));
        }

        // write new metrics to processor monitor file
        // use for processor stats file "proc" + name + extension
        _rulesService.addToCsv(dirName, "proc" + fileSuffix, newProcessors, new String[]{"tod", "PROCESSOR_NAME"});

        // write the new metrics to the server monitor file.
        // use for server stats file "serv" + name + extension
        _rulesService.addToCsv(dirName, "serv" + fileSuffix, reformatDates(serverStats), new String[]{"tod"});
    }

    /**
     * Copies the given map of metrics, formatting all Date values as strings.
     * Other values are copied unchanged.
     * The reformatted map is returned.
     */
    private Map reformatDates(Map oldStats) {

        Map newStats = new HashMap();

        Iterator it = oldStats.keySet().iterator();
        while(it.hasNext()) {
            String k = (String) it.next();
            Object v = oldStats.get(k);
            // Only Date values change, to the yyyy/MM/dd HH:mm:ss.SSS pattern. Nulls and other
            // types are copied as they are.
            if (v != null && v instanceof Date) {
                newStats.put(k, DATE_TIME.format(v));
            } else { // else String or something else -- don't reformat.
                newStats.put(k, v);
            }
        }
        return newStats;
    }

        /**
         * Return the name of the property used to monitored metric names, given the
         * service name and the type of metric.  The property must have the following format:
         *     <service name lcase>_monitor_<metric type>_names
         * @param serviceName name of service
         * @param metricType type of metric
         * @return the property name
         */
        private String getPropertyName(final String serviceName, final String metricType) {
            // replace first asterisk with lowercase service name and second with metric type
            return "*_monitor_*_names".replaceFirst("\\*",serviceName.toLowerCase()).replaceFirst("\\*",metricType);
        }

    /**
     * Get activity metrics in a separate thread.
     */
    class ActivityMetricThread extends Thread {
        // Index of the instance that this thread should get activity metrics for
        private int partNum = -1;
        /**
         * Stays the empty initial set if the service call throws or the join times out first.
         */
        private ActivityMetrics activityMetrics = new ActivityMetrics();
        private List errorMsgs = new ArrayList();
        private List<EngineInstance> instances = null;
        private String serviceName; 
        private String instanceName;
        private String instanceLabel;

        /**
         * Fields read here are set by setPartNum and setInstances before start(), so no locking is
         * used for them.
         */
        @Override
        public void run() {
            try {
                if (_isDebug) log.info("Access metrics for " + instances.get(partNum));
                // serviceName must be a key of _pipelineServices; it comes from the instance's
                // getServiceName().
                activityMetrics = _pipelineServices.get(serviceName).getActivityMetrics(instanceName, instanceLabel );
                if (_isDebug) log.info("Got metrics for " + instances.get(partNum));
            } catch (ServiceException sx) {
                // Errors are collected rather than thrown, so one failing instance does not stop
                // the others from being reported.
                errorMsgs.add("Exception attempting to acquire activity metrics via " + instances.get(partNum) + ": " + sx.getMessage());
                log.error(StringUtils.join(errorMsgs,NL));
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
            partNum = part;
        }

        /**
         * Needs partNum already set; with the default -1, instances.get throws
         * IndexOutOfBoundsException.
         */
        public void setInstances(List<EngineInstance> instances) {
            this.instances = instances;
            this.serviceName = instances.get(partNum).getServiceName(); 
            this.instanceName = instances.get(partNum).getInstanceName(); 
            this.instanceLabel =  instances.get(partNum).getInstanceLabelEscQuotes(); 
        }

    } // end of helper class, ActivityMetricThread

} // end of class
