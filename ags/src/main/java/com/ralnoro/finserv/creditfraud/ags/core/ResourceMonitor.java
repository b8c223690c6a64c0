package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs on its own thread and loops until server shutdown starts. Each pass closes idle rule
 * processors, refreshes queue and rule data when due, prints stats when due, then sleeps 60
 * seconds. It also holds the SOR and RH connections used by the refresh.
 */
public class ResourceMonitor implements Runnable, Constants
{

    private static final Logger log = LogManager.getLogger(ResourceMonitor.class, LogManager.LogComponent.CONTROLLER);

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static ResourceMonitor _instance;
    
    public  RecoverableDbConnection _rhconn;
    public  RecoverableDbConnection _sorconn;
    
    private Long _queueRuleCheckInterval;
    private Date _lastRuleJobInvocatiomeTime;
    private Date _lastQueueJobInvocatiomeTime;
    private String _libpath;
    private String _queueDimJobCommandStr;
    private String _ruleDimJobCommandStr;
    private List<String> _queueDimJobCommand;
    private List<String> _ruleDimJobCommand;
    private Map<String, String>_jobCommandEnv;
    
    /**
     * These numbers are used to ask for batch job status, so each must match the -j value in the
     * matching command string below.
     */
    public static final Integer QUEUE_DIM_JOB_NUM = Integer.valueOf(4018); //bat_run_job.sh -j 4018 -d SOR
    public static final Integer RULE_DIM_JOB_NUM = Integer.valueOf(4017); //bat_run_job.sh -j 4017 -d SOR
    /**
     * This string is split on single spaces into argv tokens, so no argument may itself contain a
     * space.
     */
    private static final String RULE_DIM_JOB = "bat_run_job.sh -j 4017 -d SOR";
    private static final String QUEUE_DIM_JOB = "bat_run_job.sh -j 4018 -d SOR";

    private boolean printStats;
    private boolean incrementalStats;
    private boolean detailedStats;
    private long statsFrequencyMilli;
    private long printStatsLastCheckTime;

    /**
     * Stays false until run() reads ags_run_dim_jobs. A refresh called before the thread starts
     * therefore never starts dim jobs.
     */
    private boolean runDimJobs = false;

    /**
     * Number of status checks that found the dim batch job not complete
     */
    private int queueDimJobErrors;
    private int ruleDimJobErrors;

    /**
     * Stop invoking a dim batch job after this many errors
     */
    private static final int MAX_DIM_JOB_ERRORS = 3;

    public static ResourceMonitor getInstance() throws ServiceException
    {
        if (_instance == null)
            _instance = new ResourceMonitor();
        return _instance;
    }

    // *****************************************************************
    // Hidden constructor
    // *****************************************************************
    private ResourceMonitor() throws ServiceException
    {
        init();
    }

    // *****************************************************************
    // Initialization
    // *****************************************************************
    private void init() throws ServiceException
    {
          // LIBPATH comes from a JVM system property, not from the process environment. If it is
          // unset, the null goes into _jobCommandEnv, and ProcessBuilder's environment map throws
          // on a null value. runQueueDimJob and runRuleDimJob catch and log that.
          _libpath = System.getProperty("LIBPATH");
          log.info("LIBPATH inside AGS - Please verify that this has the database client libraries for running the sas batch jobs " + _libpath);
          log.info("Path : " + System.getenv("PATH"));

          // These quoted shell strings are only logged and printed by toString. The jobs are
          // started from the token lists built below.
          _queueDimJobCommandStr = "\"export LIBPATH=" + _libpath + "; " + QUEUE_DIM_JOB + "\"";
          _ruleDimJobCommandStr = "\"export LIBPATH=" + _libpath + "; " + RULE_DIM_JOB + "\"";
          log.info("Queue Batch job command : " + _queueDimJobCommandStr);
          log.info("Rule Batch job command : " + _ruleDimJobCommandStr);

        log.info("Resource Monitor started.");
        
        // This gives [bat_run_job.sh, -j, 4018, -d, SOR]. ProcessBuilder starts the first token
        // directly with no shell, so the script must be found through the PATH logged above.
        String[] qt = QUEUE_DIM_JOB.split(" ");
        _queueDimJobCommand = Arrays.asList(qt);
        
        String[] rt = RULE_DIM_JOB.split(" ");
        _ruleDimJobCommand = Arrays.asList(rt);
        
        // Overlays the environment inherited by the started job, replacing any existing LIBPATH.
        _jobCommandEnv = new HashMap<String, String> ();
        _jobCommandEnv.put("LIBPATH", _libpath);
    }

    public void close()
    {
    }

    /**
     * Monitor the state of AGS and Key resources that it uses. <br>
     * Attempt to restore any failed connections
     */
    public void run()  // run in separate thread
    {
        // Read once per thread start, so later property changes are not seen. On ServiceException
        // the flag stays false.
        try { runDimJobs = ServiceFactory.getInstance().getPropertyHelper().getBooleanProperty("ags_run_dim_jobs"); } catch (ServiceException e1) {}
        while(shouldRun())
        {
            // These two steps have their own intervals (5 minutes, and 60 minutes by default) and
            // catch their own exceptions. Only the stats step needs a guard here to keep the loop
            // alive.
            checkRuleProcessors();
            refreshQueueRuleData();
            try
            {
                checkPrintStats();
            }
            catch (Exception e)
            {
                log.warn("Error printing Stats: " + e.getMessage(), e );
            }

            // An interrupt only cuts the sleep short. The loop continues unless shouldRun()
            // returns false.
            try { Thread.sleep(60000); } catch (InterruptedException ix) {};
        }
    }
    
    
    private void checkPrintStats()
    {
        if (printStats)
        {
            long now = System.currentTimeMillis();
            // printStatsLastCheckTime starts at 0, so the first pass after enabling prints at
            // once. The next print needs strictly more than statsFrequencyMilli to pass.
            if (now > printStatsLastCheckTime + statsFrequencyMilli)
            {
                printStatsLastCheckTime = now;
                MessageStats.printStats(incrementalStats, detailedStats);
        
            }
        }
        
    }


    /**
     * Any failure while reading server state counts as "stop", which ends the monitor thread.
     */
    private boolean shouldRun()
    {
        try
        {
          return !Server.getInstance().isShutdownInProgress() && !Server.getInstance().isShutdownProcessorsInProgress();
        }
        catch(Exception e)
        {
            log.warn("Unexpected error checking server status " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Refresh alert engine's data from SOR queue and rule dims.
     * <ol>
     *  <li>Quiesce processors</li>
     *  <li>Refresh queue data and then rule data</li>
     *  <li>Restart processors</li>
     * </ol>
     * This will automatically invoke batch jobs to update the SOR dims if any 
     * update intention records exist in SOR
     * 
     * @throws ServiceException if refresh fails
     */
    public synchronized String refreshQueueAndRules(boolean reloadRules) throws ServiceException {
    	// Passes false for both resetErrors and reloadRules.
    	return refreshQueueAndRules(false, false);
    }
    
    /**
     * Refresh alert engine's data from SOR queue and rule dims.
     * <ol>
     *  <li>Quiesce processors</li>
     *  <li>Refresh queue data and then rule data</li>
     *  <li>Restart processors</li>
     * </ol>
     * This will automatically invoke batch jobs to update the SOR dims if any 
     * update intention records exist in SOR
     * 
     * @param resetErrors true to clear any error counts in job monitor
     * @param reloadRules true to reload all rules
     * @throws ServiceException if refresh fails
     */
    public String refreshQueueAndRules(boolean resetErrors, boolean reloadRules) throws ServiceException
    {
        String rval = "Alert Engine queue settings have been reloaded";

        log.info("Refreshing queue data in the alert engine");
        // Records whether this call did the quiesce, so the finally block resumes only what this
        // call paused. A quiesce already in progress is left alone.
        boolean didQueiesce = false;
        Server server = Server.getInstance();
        try
        {
            // check if we need to quiesce the processors
            if (!server.isQuiescing())
            {
                log.info("Quiescing Processors to refresh Queue data");
                server.quiesce();
                didQueiesce = true;
                // sleep for 0.005 seconds
                try { Thread.sleep(5); } catch (Exception x) {};
            }
            
            // Flags every USC and SAF processor for a rule reload, then broadcasts the internal
            // reload message.
            if (reloadRules)
            {
                List<UscMessageProcessor> uscProcs = Server.getInstance().getUscProcessors();
                List<SafMessageProcessor> safProcs = Server.getInstance().getSafProcessors();
                
                Iterator uscIterator = uscProcs.iterator();
                while(uscIterator.hasNext())
                {
                    MessageProcessor proc = (UscMessageProcessor) uscIterator.next();
                    proc._reloadRules = true;
                }
                
                Iterator safIterator = safProcs.iterator();
                while(safIterator.hasNext())
                {
                    MessageProcessor proc = (SafMessageProcessor) safIterator.next();
                    proc._reloadRules = true;
                }
                
                Notifications.getInstance().notifyMessageProcessors(Notifications.AGS_INTERNAL_RELOAD_RULES_MQ_MESSAGE);
            }

            // A working SOR connection is required. Without it the method returns the error text
            // and refreshes nothing, but the finally block still resumes the processors.
            if (!checkAndRestoreSorConnection())
            {
                // _sorconn is null when the data source handed back no connection, and then the
                // cause is empty.
                String cause = _sorconn != null ? _sorconn.getLastKnownError() : "";
                String errorMessage = "Unable to refresh SOR queue data in the alert engine - " + cause;
                log.error(errorMessage);
                return errorMessage;
            }
            
            // RH is optional, so a failure here is only logged and the refresh continues.
            if (!checkAndRestoreRhConnection())
            {
                String cause = _rhconn != null ? _rhconn.getLastKnownError() : "";
                String errorMessage = "Unable to refresh RH queue data  in the alert engine - " + cause;
                log.warn(errorMessage);
            }
            // clear the queue error count and the job invocation times
            if (resetErrors)
            {
                // Only the queue counter is cleared here. handleRuleDimJob clears the rule counter
                // itself when resetErrors is true.
                queueDimJobErrors = 0;
                _lastQueueJobInvocatiomeTime = null;
                _lastRuleJobInvocatiomeTime = null;
            }
            
            AlertService alertService = ServiceFactory.getInstance().getAlertService();

           
            // The dim jobs are started without waiting for them to finish. refreshQueueData
            // therefore reads the dims as they are now, and job results are seen on a later
            // refresh.
            handleQueueDimJob(resetErrors, alertService);
            
            alertService.refreshQueueData();

            handleRuleDimJob(resetErrors, alertService);
            
        }
        catch (Throwable e)
        {
            // SQL failures, direct or wrapped one level deep, drop both connections. The next
            // check then fetches new ones from the data sources.
            if (e instanceof SQLException || e.getCause() instanceof SQLException)
            {
                resetSorConnection();
                resetRhConnection();
            }
            rval = "Error reloading queue data " + e.getMessage();
            return rval;
        }
        finally
        {
            // if we quiesced , then resume
            if (didQueiesce)
            {
                log.info("Resuming processors after refreshing queue data");
                server.resume();
            }
        }
        return rval;
    }
    
    
    /**
     * Status is polled only when a rule job was started earlier and resetErrors is false. A null
     * or COMPLETE status clears the count; any other status adds one. The job starts whenever rule
     * shadow records exist and the count is at most 3, even if an earlier run may still be going.
     * This happens on every node.
     */
    private void handleRuleDimJob(boolean resetErrors, AlertService alertService)
    {
        if (runDimJobs)
        {
            boolean jobRunnable = true;
            if (resetErrors)
                ruleDimJobErrors = 0;
            
            boolean needsUpdate = alertService.hasRuleShadowRecords();
            
            // the rule job was run before, so see if it's done
            if (!resetErrors && _lastRuleJobInvocatiomeTime != null)
            {            
                String jobstatus = alertService.getBatchJobStatus(RULE_DIM_JOB_NUM);
                jobRunnable = ((jobstatus == null) || ("COMPLETE".equalsIgnoreCase(jobstatus))); 
                if (!jobRunnable)
                    ruleDimJobErrors++;
                else
                    ruleDimJobErrors = 0;
            }

            if (needsUpdate && ruleDimJobErrors <= MAX_DIM_JOB_ERRORS)
            {
                runRuleDimJob();
                _lastRuleJobInvocatiomeTime = new Date();
            }
            
        }
        
    }

    /**
     * Unlike the rule counter, the queue counter is never lowered on success; only a refresh with
     * resetErrors clears it. The job runs only on the master, but the invocation time is stamped
     * on every node, so non-master nodes also poll its status.
     */
    private void handleQueueDimJob(boolean resetErrors, AlertService alertService)
    {
        if (runDimJobs)
        {
             boolean needsUpdate = alertService.hasQueueShadowRecords();
            
            // the queue job was run before, so see if it's done
            if (!resetErrors && _lastQueueJobInvocatiomeTime != null)
            {           
                String jobstatus = alertService.getBatchJobStatus(QUEUE_DIM_JOB_NUM);
                boolean jobRunnable = ((jobstatus == null) || ("COMPLETE".equalsIgnoreCase(jobstatus))); 
                if (!jobRunnable)
                    queueDimJobErrors++;
            }

            if (needsUpdate && queueDimJobErrors <= MAX_DIM_JOB_ERRORS)
            {
                if (Controller.isMaster())
                {
                    runQueueDimJob();
                }
                _lastQueueJobInvocatiomeTime = new Date();
            }
            
        }
    }
    
    /**
     * Static, so all instances share it. The value -1 forces a refresh on the first pass.
     */
    private static long _lastQueueRuleCheckTime = -1;

    /**
     * Attempts to update queue and rules in AGS.
     * <dl>
     * <dt> if (now > lastUpdateTime + queueRuleInterval)</dt>
     * <dd> update lastUpdateTime = now
     * <dd> refreshQueueAndRules() </dd>
     * </dl>
     */
    private void refreshQueueRuleData()
    {
        try
        {
            // Loaded once. The default of 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms between
            // refreshes.
            if (_queueRuleCheckInterval == null)
                _queueRuleCheckInterval = ServiceFactory.getInstance().getPropertyHelper().getNumericProperty("ags_queuerule_refresh_interval_minutes", 60L);
            long now = new Date().getTime();
            if ((_lastQueueRuleCheckTime == -1) || (now > _lastQueueRuleCheckTime + _queueRuleCheckInterval * 60 * 1000))
            {
                _lastQueueRuleCheckTime = now;
                // Timed refreshes go through the one-argument form, so error counts are not reset
                // and rules are not reloaded.
                refreshQueueAndRules(true);
            }
        }
        catch (Exception e)
        {
            log.error("Error updating queue data in alert engine", e);
        }
    }

    private static long _ruleProcLastCheckTime;
    /**
     * 300000 ms, which is both the time between checks and the idle threshold used in shouldClose.
     */
    private static long _ruleProcCheckInterval = 300000; // 5 minutes
    private static final String CRLF = "\r\n";

    /**
     * Looks for rule processors that can be shut down<br>
     * Checks all {@link UscMessageProcessor}s and {@link SafMessageProcessor}s <br>
     */
    private void checkRuleProcessors()
    {
        try {
            long now = new Date().getTime();
            // _ruleProcLastCheckTime starts at 0, so the first pass checks at once.
            if (now > _ruleProcLastCheckTime + _ruleProcCheckInterval)
            {
                _ruleProcLastCheckTime = now;
               
                List<UscMessageProcessor> uscProcs = Server.getInstance().getUscProcessors();
                Iterator uscIterator = uscProcs.iterator();
                while(uscIterator.hasNext())
                {
                    MessageProcessor proc = (UscMessageProcessor) uscIterator.next();
                    checkRuleProcessors(proc);
                }
                
                List<SafMessageProcessor> safProcs = Server.getInstance().getSafProcessors();
                Iterator safIterator = safProcs.iterator();
                while(safIterator.hasNext())
                {
                    MessageProcessor proc = (SafMessageProcessor) safIterator.next();
                    checkRuleProcessors(proc);
                }
            }
        } catch (Exception e) 
        {
            log.warn("Error checking rule processor status", e);
        }
    }

    /**
     * Looks for rule processors that can be shut down<br>
     * @param proc the processor to check<br>
     */
    private void checkRuleProcessors(MessageProcessor proc) {
        // iterate over ruleProcessors
        List<RuleProcessor> ruleProcs = proc.getRuleProcessors();
        for( RuleProcessor ruleProc : ruleProcs)
        {
            if (shouldClose(ruleProc))
            {
                log.info("Shutting down (inactive)rule processor for build " + ruleProc._buildNum + " on " + proc._processorName);
                // close it and get rid of it
                proc.shutdownRuleProcessor(ruleProc._buildTenant);
            }
        }
    }
    

    /**
     * Checks if AGS has a valid database connection to the SOR<br>
     * Conditions checked:
     * <ul>
     *  <li> If SOR connection is null then get it from the "sor" data source</li>
     *  <li> If SOR connection is invalid then re-establish the connection.</li>
     *  <li> If connection is established then set it as the thread-local connection for "sor"</li>
     * </ul>
     * 
     * @return true if the SOR connection is valid
     */
    public boolean checkAndRestoreSorConnection()
    {
        // A newly fetched connection counts as valid without a check. The thread-local connection
        // is set on the calling thread, not on the monitor thread.
        if (_sorconn == null)
        {
            BaseDataSource ds = ServiceFactory.getInstance().getDataSource("sor");
            _sorconn = ds.getRecoverableDbConnection();
            if (_sorconn != null)
                ServiceFactory.setThreadLocalConnection(_sorconn.getConnection(), "sor");
            return(_sorconn != null);
        }
        
        boolean connected = _sorconn.checkAndRestoreConnection();
        if (connected)
        {
            ServiceFactory.setThreadLocalConnection(_sorconn.getConnection(), "sor");
        }
     
        return connected;
    }
    
    
    /**
     * Checks if AGS has a valid database connection to the RH
     * <ul>
     *  <li> If RH connection is null then get it from the "rh" data source, if there is one</li>
     *  <li> If RH connection is invalid then re-establish the connection.</li>
     *  <li> If connection is established then set it as the thread-local connection for "rh"</li>
     * </ul>
     * 
     * @return true if the RH the connection is valid
     */
    public boolean checkAndRestoreRhConnection()
    {
        // With no "rh" data source this returns false, and the caller only logs a warning.
        if (_rhconn == null)
        {
            BaseDataSource ds = ServiceFactory.getInstance().getDataSource("rh");
            if (ds != null)
                _rhconn = ds.getRecoverableDbConnection();
            if (_rhconn != null)
                ServiceFactory.setThreadLocalConnection(_rhconn != null ? _rhconn.getConnection() : null, "rh");
            return (_rhconn != null);
        }
        
        boolean connected = _rhconn.checkAndRestoreConnection();
        if (connected)
            ServiceFactory.setThreadLocalConnection(_rhconn != null ? _rhconn.getConnection() : null, "rh");
        
        return connected;
    }

    public RecoverableDbConnection getSorConnection()
    {
        return _sorconn;
    }
    
    public RecoverableDbConnection getRhConnection()
    {
        return _rhconn;
    }
    
    /**
     * Only drops the reference. The next checkAndRestoreSorConnection fetches a connection from
     * the data source.
     */
    public void resetSorConnection()
    {
        log.info("Reseting server SOR connection.");
        _sorconn = null;
    }
    
    public void resetRhConnection()
    {
        log.info("Reseting server RH connection.");
        _rhconn = null;
    }

    /**
     * Determines if the designated rule processor should be shut down
     * @return true if rule processer should be shut down
     */
    static boolean shouldClose(RuleProcessor ruleProc)
    {
      // Closes a processor that is not processing, has been used at least once, and was last used
      // more than one interval before the current check. With a check at T, a last use at T-300001
      // closes it, while T-300000 keeps it. _lastAccess must be on the same millisecond clock as
      // Date.getTime().
      return !ruleProc._processing && ruleProc._lastAccess > 0 && _ruleProcLastCheckTime > ruleProc._lastAccess + _ruleProcCheckInterval;
    }

    /**
     * Invokes external executable.  This method is used to invoke job command for populating
     * queue dim table from the queue shadow table update intent records.
     * The LIBPATH is passed in the environment of the job command.
     */
    private void runQueueDimJob()
    {
        try {
            log.info("Invoking batch job to update queue data.");
            runOperatingSystemCommand(_queueDimJobCommand, _jobCommandEnv);
        }
        catch (Throwable e)
        {
            log.warn("Error invoking batch job command to populate queue dim records: " + e.getMessage());
         }
    }
    
    /**
     * Invokes external executable.  This method is used to invoke job command for populating
     * rule dim table from the rule shadow table update intent records.
     * The LIBPATH is passed in the environment of the job command.
     */
    private void runRuleDimJob()
    {
        try {
            log.info("Invoking batch job to update rule data.");
            runOperatingSystemCommand(_ruleDimJobCommand, _jobCommandEnv);
        }
        catch (Throwable e)
        {
            log.warn("Error invoking batch job command to populate rule dim records: " + e.getMessage());
         }
    }
     
    /**
     * start() returns as soon as the process launches. Output is read and dropped on a background
     * thread, which then waits for the process to end; progress is tracked through the batch job
     * status.
     */
    public void runOperatingSystemCommand(List<String>commands, Map<String, String> env) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder(commands);
        Map<String, String> curenv = pb.environment();
        for(String key : env.keySet())
        {
            String value = env.get(key);
            curenv.put(key, value);
        }
        pb.redirectErrorStream(true);
        final Process p = pb.start();
        p.getOutputStream().close();
        final OutHandler out = new OutHandler(p.getInputStream(), "output", commands.toString(), null, null);
        Thread waiter = new Thread()
        {
            public void run()
            {
                try
                {
                    out.run();
                    p.waitFor();
                }
                catch (InterruptedException x) { }
                finally
                {
                    try { p.getInputStream().close(); } catch (IOException e) { }
                    try { p.getErrorStream().close(); } catch (IOException e) { }
                }
            }
        };
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Execute an operating system command.<br>  This method always interrupts the
     * stdout and stderr threads before returning.
     *
     * @param cmd the command to execute
     * @param waitTime The amount of time, in milliseconds, to wait for each of
     *        the stdout and stderr threads to end. If 0 then wait until they end.
     * @param eofString Specifies a line of text in the STDOUT output to treat
     *        as if an End of File marker were read from the STDOUT stream.
     *        If this value is null then normal processing is done, waiting for
     *        the STDOUT stream to return an "End of File" status. This is
     *        intended for handling the case where an intermediate process issues
     *        a special end of output string while the main shell process is
     *        kept alive so it can continue with other commands.
     * @return a status message about the process if eofString is null,
     *         otherwise the concatenated stderr and stdout strings.
     */
    public String _runOperatingSystemCommand(String cmd, int waitTime, String eofString  )
        throws ServiceException
    {
        // Runtime.exec(String) splits cmd on whitespace and runs it with no shell. stdout is
        // waited for and interrupted before stderr is waited for, so with waitTime 5000 the total
        // wait can reach 10000 ms.
        String rval = null;
        OutHandler stdoutHandler = null;
        OutHandler stderrHandler = null;
        StringBuffer stdoutLines = new StringBuffer();
        StringBuffer stderrLines = new StringBuffer();
        Process p = null;

        try
        {

            log.info("Executing command " + cmd );
            p = Runtime. getRuntime().exec(cmd);

            stdoutHandler = new OutHandler(p.getInputStream(), "stdout", cmd,
                stdoutLines, eofString);
            stdoutHandler.start();

            stderrHandler = new OutHandler(p.getErrorStream(), "stderr", cmd,
                stderrLines, eofString);
            stderrHandler.start();

            // wait for the stdout and stderr threads to terminate
            if (waitTime > 0)
                stdoutHandler.join( waitTime);
            else
                stdoutHandler.join();

            // kill it if it is still there
            stdoutHandler.interrupt();
            if (log.isDebugEnabled())
                log.info("stdout from " + cmd + "\n" + stdoutLines);

            if (waitTime > 0)
                stderrHandler.join( waitTime );
            else
                stderrHandler.join();

            stderrHandler.interrupt();
            if (log.isDebugEnabled())
               log.info ("stderr from " + cmd + "\n" + stderrLines);


        } catch( IOException e )
        {
        } catch( InterruptedException x)
        {
        } finally
        {
            try
            {
               if (stdoutHandler != null)
                   stdoutHandler.interrupt();
            }
            catch (Throwable t) { }
            try
            {
              if (stderrHandler != null)
                   stderrHandler.interrupt();
            }
            catch (Throwable t2) { }
        }

        // stderr output followed by stdout output
        rval = stderrLines.append( stdoutLines ).toString();

        String msg = null;
        // With no eofString the status text replaces the collected output. exitValue throws
        // IllegalThreadStateException while the process is still running.
        if (eofString == null)
        {
            // verify we can ask for process status
            try
            {
                msg = (p ==null) ? "Command failed before initialization" : "Command ended with exit value " + p.exitValue();
            } catch (IllegalThreadStateException itx )
            {
                if (waitTime == 0)
                    msg = "Command was interrupted before normal completion";
                else
                    msg = "Command was interrupted after " + waitTime + " milliseconds";
            }
        }

        // final report
        if (msg != null) rval = msg;

        return rval;
    }


/**
 * This member class handles reading the stdout or stderr outputs from
 * executing a system command while the main process proceeds with other work.
 * Outputs are read line by line and appended to a buffer.
 */
    class OutHandler extends Thread
    {
        StringBuffer lines;
        InputStream is;
        String type;
        String command;
        String eofString;


        /**
         * Construct the output handler used for either stdout or stderr
         * in <code>_runOperatingSystemCommand</code>.
         *
         * @param is The stream from which to read data
         * @param type A string identifying the source of the output
         * @param command the command string
         * @param lines the buffer for accumulaing text lines
         * @param eofString a line to treat as end of output, or null
         */
        public OutHandler(InputStream is, String type, String command,
            StringBuffer lines, String eofString)
        {
            this.is = is;
            this.type = type;
            this.lines = lines;
            this.command = command;
            this.eofString = eofString;
        }


        /**
         * method run - reads the stream until its end or until the eof string is read
         */
        public void run()
        {
            long elapsedTime = System.currentTimeMillis();
            String thisThread = Thread.currentThread().toString();
            String terminationReason = null;


            // This log is written at INFO level but only when DEBUG is enabled.
            if (log.isDebugEnabled())
                log.info( "Start " + thisThread + " for " + this.type
                    + " messages from command: " + this.command);

            try
            {
                BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
                String     line = null;

                // stop at end of stream or at the forced EOF string
                while ((line = br.readLine() ) != null
                    && (this.eofString == null || !line.equals( this.eofString ))) {
                    // Each line ends in CRLF whatever the platform. A null buffer means lines are
                    // read and dropped. The eofString line itself is not kept, and anything after
                    // it stays unread.
                    if (lines != null) lines.append( line + CRLF );
                }

                // Thread.interrupted() tests and clears the interrupt flag of this handler thread.
                // If an IOException occurs first, the reason stays null and is logged as "null".
                terminationReason = this.interrupted() ? "Interrupt" : "End";

                } catch (IOException ioe)
                 {
                 } finally
                 {
                    elapsedTime = System.currentTimeMillis() - elapsedTime;
                    if (log.isDebugEnabled())
                      log.info(terminationReason + " " + thisThread + " after "
                        + elapsedTime + " msec for " + this.type
                        + " messages from command: " + this.command );
                 }
            }  // run()

    }


    public void setPrintStats(boolean print, boolean incremental,boolean details, long frequency)
    {
        this.printStats = print;
        this.incrementalStats = incremental;
        this.detailedStats = details;

        // frequency is in minutes, and 0 or less means 30 minutes (1,800,000 ms). For example, 15
        // gives 900,000 ms.
        this.statsFrequencyMilli = frequency <= 0 ?  30*60*1000 : frequency * 60 * 1000;
    }


    /**
     * Only builds and initializes the instance; no monitor thread is started.
     */
    public static void main( String[] args ) throws Exception
    {
        Controller.loadConfigProperties("UnitTest");
        ResourceMonitor.getInstance();

    }


    
    public String toString() {
        String TAB = "    ";
        
        String retValue = "";
        
        retValue = "ResourceMonitor ( "
            + super.toString() + TAB
            + "_rhconn = " + _rhconn + TAB
            + "_sorconn = " + _sorconn + TAB
            + "_queueRuleCheckInterval = " + _queueRuleCheckInterval + TAB
            + "_lastRuleJobInvocatiomeTime = " + _lastRuleJobInvocatiomeTime + TAB
            + "_lastQueueJobInvocatiomeTime = " + _lastQueueJobInvocatiomeTime + TAB
            + "_libpath = " + _libpath + TAB
            + "_queueDimJobCommandStr = " + _queueDimJobCommandStr + TAB
            + "_ruleDimJobCommandStr = " + _ruleDimJobCommandStr + TAB
            + "_queueDimJobCommand = " + _queueDimJobCommand + TAB
            + "_ruleDimJobCommand = " + _ruleDimJobCommand + TAB
            + "_jobCommandEnv = " + _jobCommandEnv + TAB
            + "queueDimJobErrors = " + queueDimJobErrors + TAB
            + "ruleDimJobErrors = " + ruleDimJobErrors + TAB
            + " )";
    
        return retValue;
    }
    
}
