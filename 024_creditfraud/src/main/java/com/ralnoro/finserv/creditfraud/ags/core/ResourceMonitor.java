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
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ResourceMonitor implements Runnable, Constants {
	private static final Logger log = LogManager.getLogger(ResourceMonitor.class, LogManager.LogComponent.CONTROLLER);
	private static ResourceMonitor _instance;
	
	public RecoverableDbConnection _rhconn;
	public RecoverableDbConnection _sorconn;
	
	private Long _queueRuleCheckInterval;
	private Date _lastRuleJobInvocatiomeTime;
	private Date _lastQueueJobInvocatiomeTime;
	private String _libpath;
	private String _queueDimJobCommandStr;
	private String _ruleDimJobCommandStr;
	private List<String> _queueDimJobCommand, _ruleDimJobCommand;
	private Map<String,String> _jobCommandEnv;
	
	/**
	 * The status lookups use these numbers while the jobs are launched from the command strings
	 * below, so each number must match the "-j" argument in its string.
	 */
	public static final Integer QUEUE_DIM_JOB_NUM = 4018;
	public static final Integer RULE_DIM_JOB_NUM = 4017;
	
	private static final String RULE_DIM_JOB = "bat_run_job.sh -j 4017 -d SOR";
	
	private static final String QUEUE_DIM_JOB = "bat_run_job.sh -j 4018 -d SOR";
	
	private int queueDimJobErrors;
	private int ruleDimJobErrors;
	/**
	 * With the "<=" checks, a job is still launched while its error count is 0 to 3, and skipped
	 * from the fourth failed status on.
	 */
	private static final int MAX_DIM_JOB_ERRORS = 3;
	
	/**
	 * Creates the instance on the first call. The constructor reads LIBPATH and builds the job
	 * commands.
	 */
	public static ResourceMonitor getInstance() throws ServiceException {
		if(_instance == null)
			_instance = new ResourceMonitor();
		return _instance;
	}
	
	private ResourceMonitor() throws ServiceException {
		init();
	}
	
	/**
	 * Builds two forms of each job command. The quoted "export LIBPATH=...; job" strings are only
	 * logged. The job itself is started from the token lists, with LIBPATH passed through the
	 * environment map.
	 */
	private void init() throws ServiceException {
		_libpath = System.getProperty("LIBPATH");
		log.info("LIBPATH inside AGS - Please verify that this has the database client libraries for running the sas batch jobs " + _libpath);
		log.info("Path : "+System.getenv("PATH"));
		_queueDimJobCommandStr = 
					new StringBuilder().append("\"export LIBPATH=")
					.append(_libpath ).append("; ")
					.append(QUEUE_DIM_JOB)
					.append("\"")
					.toString();
		_ruleDimJobCommandStr = 
					new StringBuilder().append("\"export LIBPATH=")
					.append(_libpath ).append("; ")
					.append(RULE_DIM_JOB)
					.append("\"")
					.toString();
		
		log.info("Queue Batch job command : " + _queueDimJobCommandStr);
		log.info("Rule Batch job command : " + _ruleDimJobCommandStr);
		
		log.info("Resource Monitor started.");
		
		// Splitting on single spaces gives the argument list. For example, "bat_run_job.sh -j 4018
		// -d SOR" becomes bat_run_job.sh, -j, 4018, -d, SOR. No shell is involved, so the script
		// must be found on PATH, and a double space would produce an empty argument.
		String[] queueTokens = QUEUE_DIM_JOB.split(" ");
		_queueDimJobCommand = Arrays.asList(queueTokens);
		String[] ruleTokens  = RULE_DIM_JOB.split(" ");
		_ruleDimJobCommand  = Arrays.asList(ruleTokens);
		
		_jobCommandEnv = new HashMap<String,String>();
		_jobCommandEnv.put("LIBPATH", _libpath);
		
	}
	
	public void close() {
	}
	
	/**
	 * Each pass calls both checks, and each one is throttled by its own interval, so the 60-second
	 * sleep only sets how often they are tried. An interrupt just ends the current sleep early;
	 * the loop stops only when shouldRun returns false.
	 */
	public void run() {
		
		while(shouldRun()) {
			
			checkRuleProcessors();
			
			refreshQueueRuleData();
			
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				;
			}
		}
	}
	
	/**
	 * Any error while reading the server state ends the monitor loop.
	 */
	private boolean shouldRun() {
		try {
			return (!Server.getInstance().isShutdownInProgress() && !Server.getInstance().isShutdownProcessorsInProgress());
		} catch (Exception e) {
			log.warn("Unexpected error checking server status " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Callers of this overload are serialised on the instance lock.
	 */
	public synchronized String refreshQueueAndRules() throws ServiceException {
		return refreshQueueAndRules(false);
	}

	/**
	 * Quiesces the server, flags every message processor to reload rules, notifies them, then
	 * refreshes queue data and launches dim jobs as needed. Failures come back as the returned
	 * message rather than an exception. Passing resetErrors clears both last-launch times, so
	 * pending shadow records launch both jobs.
	 */
	public String refreshQueueAndRules(boolean resetErrors) throws ServiceException {
		String rval = "Alert Engine queue settings have been reloaded";
		log.info("Refreshing queue data in the alert engine");
		try {

			// Every exit, including the early return when SOR is down, reaches the resume in the
			// finally block, which pairs with this call.
			Server.getInstance().quiesce();
			try { Thread.sleep(5); } catch (Exception x) { }

			List<UscMessageProcessor> uscProcs = Server.getInstance().getUscProcessors();
			List<SafMessageProcessor> safProcs = Server.getInstance().getSafProcessors();
			for(UscMessageProcessor proc : uscProcs) {
				proc._reloadRules = true;
			}
			for(SafMessageProcessor proc : safProcs) {
				proc._reloadRules = true;
			}
			Notifications.getInstance().notifyMessageProcessors(Notifications.AGS_INTERNAL_RELOAD_RULES_MQ_MESSAGE);
			
			// Restore db connections if they are down
			if(!checkAndRestoreSorConnection()) {
				String cause = (_sorconn!=null) ? _sorconn.getLastKnownError() : "";
				String errorMessage = "Unable to refresh SOR queue data in the alert engine - " + cause;
				log.error(errorMessage);
				return errorMessage;
			}
			
			if(!checkAndRestoreRhConnection()) {
				String cause = (_rhconn!=null) ? _rhconn.getLastKnownError() : "";
				String errorMessage = "Unable to refresh RH queue data  in the alert engine - " + cause;
				log.warn(errorMessage);
			}
			
			// Run a dim job when its shadow table has records, unless the job
			// has been found not complete too many times
			boolean jobRunnable = true;
			if(resetErrors) {
				queueDimJobErrors = 0;
				_lastQueueJobInvocatiomeTime = null;
				_lastRuleJobInvocatiomeTime = null;
			}
			AlertService alertService = ServiceFactory.getInstance().getAlertService();
			boolean needsUpdate = alertService.hasQueueShadowRecords();
			// The previous launch is judged only after a job has been launched since the last
			// reset. A status that is neither null nor COMPLETE counts as one error. Queue errors
			// are cleared only by resetErrors; rule errors are also cleared by a COMPLETE status.
			if(!resetErrors && _lastQueueJobInvocatiomeTime != null) {
				String jobstatus = alertService.getBatchJobStatus(QUEUE_DIM_JOB_NUM);
				jobRunnable =  (jobstatus == null || "COMPLETE".equalsIgnoreCase(jobstatus));
				if(!jobRunnable) queueDimJobErrors++;
			}
			if(needsUpdate && queueDimJobErrors <= MAX_DIM_JOB_ERRORS) {
				runQueueDimJob();
				_lastQueueJobInvocatiomeTime = new Date();
			}
			// The dim job is started without waiting for it, so this reload can run before the job
			// has written anything.
			alertService.refreshQueueData();
			
			jobRunnable = true;
			if(resetErrors) ruleDimJobErrors = 0;
			needsUpdate = alertService.hasRuleShadowRecords();
			if(!resetErrors && _lastRuleJobInvocatiomeTime != null) {
				String jobstatus = alertService.getBatchJobStatus(RULE_DIM_JOB_NUM);
				jobRunnable =  (jobstatus == null || "COMPLETE".equalsIgnoreCase(jobstatus));
				if(!jobRunnable) ruleDimJobErrors++;
				else ruleDimJobErrors = 0;
			}
			if(needsUpdate && ruleDimJobErrors <= MAX_DIM_JOB_ERRORS) {
				runRuleDimJob();
				_lastRuleJobInvocatiomeTime = new Date();
			}
		} catch (Throwable e) {
			// Dropping both connections makes the next checkAndRestore call obtain fresh ones from
			// the data sources.
			if(e instanceof SQLException || e.getCause() instanceof SQLException) {
				resetSorConnection();
				resetRhConnection();
			}
			rval = "Error reloading queue data " + e.getMessage();
			return rval;
		} finally {
			Server.getInstance().resume();
		}
		return rval; 
	}
	
	private static long _lastQueueRuleCheckTime  = -1;
	private static long _ruleProcLastCheckTime;
	
	private void refreshQueueRuleData() {
		try {
			if(_queueRuleCheckInterval == null)
				_queueRuleCheckInterval = ServiceFactory.getInstance().getPropertyHelper().getNumericProperty("ags_queuerule_refresh_interval_minutes", 60L);
		
			long now = new Date().getTime();
			// The interval is in minutes. The default of 60 gives 60*60*1000 = 3,600,000 ms. The
			// -1 start makes the first pass refresh at once.
			if(_lastQueueRuleCheckTime == -1 || now > (_lastQueueRuleCheckTime + _queueRuleCheckInterval*60*1000)) {
				// The time is recorded before the refresh runs, so a failed refresh is not retried
				// until the next interval.
				_lastQueueRuleCheckTime = now;
				refreshQueueAndRules();
			}
		} catch (Exception e) {
			log.error("Error updating queue data in alert engine", e);
		}
	}
	
	//Time interval between checks for inactive processors
	private static long _ruleProcCheckInterval = 300000; //5 minute default
	
	private static final String CRLF = "\r\n";

	private void checkRuleProcessors() {
		//loop thru MessageProcessors and shut down their inactive rule processors
		try {
			long now = new Date().getTime();
			// Runs at most once per _ruleProcCheckInterval, which is 300,000 ms. The time starts
			// at 0, so the first pass always checks.
			if(now > _ruleProcLastCheckTime + _ruleProcCheckInterval) {
				_ruleProcLastCheckTime = now;
				List<UscMessageProcessor> uscProcs = Server.getInstance().getUscProcessors();
				for(UscMessageProcessor proc : uscProcs)
					checkRuleProcessors(proc);
				List<SafMessageProcessor> safProcs = Server.getInstance().getSafProcessors();
				for(SafMessageProcessor proc : safProcs)
					checkRuleProcessors(proc);
			}
		} catch (Exception x) {
			log.warn("Error checking rule processor status", x);
		}
	}
	
	private void checkRuleProcessors(MessageProcessor proc) {
		List<RuleProcessor> ruleProcs = proc.getRuleProcessors();
		for (RuleProcessor ruleProc : ruleProcs)
			if(shouldClose(ruleProc)) {
				log.info("Shutting down (inactive)rule processor for build " + ruleProc._buildNum + " on " + proc._processorName);
				proc.shutdownRuleProcessor(ruleProc._buildNum);
			}
	}

	/**
	 * On success, the connection is bound to the calling thread under "sor", so services called
	 * from this thread use it. Returns false when no connection can be obtained or restored.
	 */
	public boolean checkAndRestoreSorConnection() {
		if(_sorconn == null) {
			BaseDataSource ds = ServiceFactory.getInstance().getDataSource("sor");
			_sorconn = ds.getRecoverableDbConnection();
			if(_sorconn != null) {
				ServiceFactory.setThreadLocalConnection(_sorconn.getConnection(), "sor");
			}
			return _sorconn != null;
		} else {
			boolean connected = _sorconn.checkAndRestoreConnection();
			if(connected)
				ServiceFactory.setThreadLocalConnection(_sorconn.getConnection(), "sor");
			return connected;
		}
	}
	
	/**
	 * Works like the SOR version, except that a missing "rh" data source also yields false.
	 */
	public boolean checkAndRestoreRhConnection() {
		if(_rhconn == null) {
			BaseDataSource ds = ServiceFactory.getInstance().getDataSource("rh");
			if(ds != null) _rhconn = ds.getRecoverableDbConnection();
			if(_rhconn != null) {
				ServiceFactory.setThreadLocalConnection(_rhconn!=null ? _rhconn.getConnection() : null, "rh");
			}
			return _rhconn != null;
		} else {
			boolean connected = _rhconn.checkAndRestoreConnection();
			if(connected)
				ServiceFactory.setThreadLocalConnection(_rhconn!=null ? _rhconn.getConnection() : null, "rh");
			return connected;
		}
	}
	
	public RecoverableDbConnection getSorConnection() {
		return  _sorconn;
	}
	
	public RecoverableDbConnection getRhConnection() {
		return  _rhconn;
	}
	
	public void resetSorConnection() {
		log.info("Reseting server SOR connection.");
		_sorconn = null;
	}
	
	public void resetRhConnection() {
		log.info("Reseting server RH connection.");
		_rhconn = null;
	}
	
	/**
	 * A rule processor closes only when it is not processing and has been accessed at least once.
	 * In addition, the latest check must fall more than the interval after that access. For
	 * example, with a last access at T, a check at T+300,001 ms closes it.
	 */
	static boolean shouldClose(RuleProcessor ruleProc) {
		return(!ruleProc._processing &&
				ruleProc._lastAccess > 0 &&    //has been accessed since start up 
				_ruleProcLastCheckTime > ruleProc._lastAccess + _ruleProcCheckInterval);  //time between checks
	}
	
	private void runQueueDimJob() {
		try {
			log.info("Invoking batch job to update queue data.");
			runOperatingSystemCommand(_queueDimJobCommand, _jobCommandEnv);
		} catch (Throwable e) {
			log.warn("Error invoking batch job command to populate queue dim records: " + e.getMessage());
		}
	}
	
	private void runRuleDimJob() {
		try {
			log.info("Invoking batch job to update rule data.");
			runOperatingSystemCommand(_ruleDimJobCommand, _jobCommandEnv);
		} catch (Throwable e) {
			log.warn("Error invoking batch job command to populate rule dim records: " + e.getMessage());
		}
	}
	
	/**
	 * Starts the process and returns at once. Its output is read and dropped on a background thread,
	 * which then waits for the process to end; the exit value is not checked. The entries in env
	 * override the variables inherited from this process.
	 */
	public void runOperatingSystemCommand(List<String> commands, Map<String,String> env) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(commands);
		Map<String,String> currentEnv = pb.environment();
		for( String key : env.keySet()) {
			String value = env.get(key);
			currentEnv.put(key, value);
		}
		pb.redirectErrorStream(true);
		final Process p = pb.start();
		p.getOutputStream().close();
		final OutHandler out = new OutHandler(p.getInputStream(), "output", commands.toString(), null, null);
		Thread waiter = new Thread() {
			public void run() {
				try {
					out.run();
					p.waitFor();
				} catch (InterruptedException x) {
				} finally {
					try { p.getInputStream().close(); } catch (IOException e) { }
					try { p.getErrorStream().close(); } catch (IOException e) { }
				}
			}
		};
		waiter.setDaemon(true);
		waiter.start();
	}


	/**
	 * Runs an operating system command and collects the results, both stdout and stderr, as a string.
	 * Output of stdout and stderr is read by separate handler threads.
	 * If a timeout is given, each stream is waited on for at most that long and
	 * the text collected up to that point is returned.
	 * If the eofString argument is non-null the collected output of a stream is that
	 * preceding the specified EOF line.
	 * @param command A string describing the command and its arguments.
	 * @param waitMillis The timeout value, the maximum time to wait for each
	 * 	output stream. If 0 or less then there is no timeout.
	 * @param eofString String which demarcates end of a stream. Can be null.
	 * @return The collected stderr output followed by the stdout output (as CRLF separated lines).
	 * I/O errors and interrupts are ignored.
	 */
	public String _runOperatingSystemCommand(String command, int waitMillis, String eofString) throws ServiceException {
		String response = null;
		OutHandler stdoutThread = null;
		OutHandler stderrThread = null;
		StringBuffer stdoutBuf = new StringBuffer();
		StringBuffer stderrBuf = new StringBuffer();
		Process proc = null;

		try {
			log.info("Executing command " + command);
			
			// Run the command. Define handler threads for stdout and stderr.
			
			proc = Runtime.getRuntime().exec(command);
			stdoutThread = new OutHandler(proc.getInputStream(), "stdout", command, stdoutBuf, eofString);
			stdoutThread.start();
			stderrThread = new OutHandler(proc.getErrorStream(), "stderr", command, stderrBuf, eofString);
			stderrThread.start();
			
		    // At this point command is executing and the output handler threads are started.
			// Wait until either the reader thread dies or the timeout elapses.
			// If the output thread (for stdout) sees the EOF string, that is the end of the join.
			
			if (waitMillis > 0)
				stdoutThread.join(waitMillis);
			else
				stdoutThread.join();
			
			// Interrupting does not unblock a readLine on a process stream. The reader notices the
			// flag only after its loop ends.
			stdoutThread.interrupt();
			if (log.isDebugEnabled()) log.info("stdout from " + command + "\n" + stdoutBuf);
			
			if (waitMillis > 0)
				stderrThread.join(waitMillis);
			else
				stderrThread.join();
				
			stderrThread.interrupt();
			if (log.isDebugEnabled()) log.info("stderr from " + command + "\n" + stderrBuf);
			
		} catch (IOException iox) {
			// If exec fails, both buffers stay empty and an empty string is returned.
			;
		} catch (InterruptedException ix) {
			;
		} finally {
			if (stdoutThread != null)
				try {stdoutThread.interrupt();
				} catch (Throwable th) {;}

			if (stderrThread != null)
				try {stderrThread.interrupt();
				} catch (Throwable th) {;}
		}
  
		// The stderr output comes first, followed by the stdout output.
		
		response = stderrBuf.append(stdoutBuf).toString();

		if (eofString == null) {
			String msg;
			try {
				if (proc == null)
					msg = "Command failed before initialization";
				else
					msg = "Command ended with exit value " + proc.exitValue();
			} catch (IllegalThreadStateException itx) {
				if (waitMillis == 0)
					msg = "Command was interrupted before normal completion";
				else
					msg = "Command was interrupted after " + waitMillis + " milliseconds";
			}
		}
		return response;
	}

	
	/**
	 * Class for handling output (or error) streams from an external operating
	 * system operation. Captures lines and appends them to a buffer.
	 * May be stdout or stderr depending on call parameters.
	 * Normally runs until end of stream or the EOF line is encountered.
	 */
	class OutHandler extends Thread
	{
		StringBuffer lines;
		InputStream is;
		String type;
		String command;
		String eofString;
		
		public OutHandler(InputStream is, String type, String command, StringBuffer lines, String eofString) {
			this.is = is;
			this.type = type;
			this.lines = lines;
			this.command = command;
			this.eofString = eofString;
		}
		
		@Override
		public void run()
		{
			long elapsedTime = System.currentTimeMillis();
			String thisThread = (String) Thread.currentThread().toString();
			String terminationReason = null;
			
			if (log.isDebugEnabled()) log.info("Start " + thisThread + " for " + type +" messages from command: " + command);
	
			try
			{	
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = null;
				
				// The EOF line itself is not stored, and reading stops there, leaving the rest of
				// the stream unread. Stored lines always end in CRLF.
				while ( (line = br.readLine()) != null) {
					if(eofString != null && line.equals(eofString)) break;
					if (lines != null) lines.append(line + CRLF);
				}
				
				// Thread.interrupted also clears the flag. If an IOException occurs, the reason
				// stays null in the log line.
				terminationReason = Thread.interrupted() ? "Interrupt" : "End";
				
			} catch (IOException ioe) {
				;
			} finally {
				elapsedTime = System.currentTimeMillis() - elapsedTime;
				if (log.isDebugEnabled()) log.info(terminationReason + " " + thisThread + " after " + elapsedTime + " msec for " + type +" messages from command: " + command);
			}
		}
	}
	
	 /**
	  * Loads the "UnitTest" configuration and constructs the instance, which only runs init.
	  */
	 public static void main(String[] args) throws Exception
	 {
		 Controller.loadConfigProperties("UnitTest");
		 ResourceMonitor.getInstance();
	 }
	 
		@Override
		public String toString() {

			final String TAB = "    ";

			String retValue = "";

			retValue = new StringBuilder().append( "ResourceMonitor ( " ).append( super.toString() ).append( TAB )
			.append( "_rhconn = " ).append( this._rhconn ).append( TAB )
			.append( "_sorconn = " ).append( this._sorconn ).append( TAB )
			.append( "_queueRuleCheckInterval = " ).append( this._queueRuleCheckInterval ).append( TAB )
			.append( "_lastRuleJobInvocatiomeTime = " ).append( this._lastRuleJobInvocatiomeTime ).append( TAB )
			.append( "_lastQueueJobInvocatiomeTime = " ).append( this._lastQueueJobInvocatiomeTime ).append( TAB )
			.append( "_libpath = " ).append( this._libpath ).append( TAB )
			.append( "_queueDimJobCommandStr = " ).append( this._queueDimJobCommandStr ).append( TAB )
			.append( "_ruleDimJobCommandStr = " ).append( this._ruleDimJobCommandStr ).append( TAB )
			.append( "_queueDimJobCommand = " ).append( this._queueDimJobCommand ).append( TAB )
			.append( "_ruleDimJobCommand = " ).append( this._ruleDimJobCommand ).append( TAB )
			.append( "_jobCommandEnv = " ).append( this._jobCommandEnv ).append( TAB )
			.append( "queueDimJobErrors = " ).append( this.queueDimJobErrors ).append( TAB )
			.append( "ruleDimJobErrors = " ).append( this.ruleDimJobErrors ).append( TAB )
			.append( " )" ).toString();

			return retValue;
		}

}
