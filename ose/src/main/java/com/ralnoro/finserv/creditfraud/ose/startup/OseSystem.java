/*
 * Boots and hosts one process-wide controller for a scoring connector. The first getInstance call
 * loads properties, can start a socket command listener whose handlers are CommandProcessor, and
 * can auto-start an OseConnector. After that the singleton answers console commands by delegating
 * to the current or last OseConnector, its ProcessorContext and measurement context, or the
 * PropertyHelper, and many of the replies are strings that begin with "OK" or "ERROR". Connector
 * start and stop share a ReentrantLock taken with tryLock, so a request that overlaps another
 * fails at once instead of waiting. The command listener and its context sit in static
 * AtomicReferences that startup, status and shutdown code all read, and exitSystem stops the
 * listener before calling System.exit.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.ApplicationContext;
import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.ConsoleInterface;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbConnector;
import com.ralnoro.finserv.creditfraud.ose.dao.DbConnectorHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccessHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.process.OseControllerContext;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasContext;
import com.ralnoro.finserv.creditfraud.ose.process.TaskConstants;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Singleton that keeps command-listener state in static fields and connector state in instance
 * fields; every public operation returns text or data for the console rather than throwing on a
 * missing connector.
 */
public class OseSystem extends InitTracer implements TaskConstants, Constants
{
	private static final Logger log = Logger.getLogger(OseSystem.class);

	public static final String COMMAND_LISTENER="CommandListener";

	/**
	 * Created eagerly at class load with an empty constructor; all real startup work happens
	 * inside getInstance, guarded by _sysState.
	 */
	private static final OseSystem _instance = new OseSystem();

	/**
	 * May be injected through setPropHelper before the first getInstance call; otherwise
	 * getInstance creates one and loads its db properties. An injected helper skips loadDbProps
	 * here.
	 */
	private static PropertyHelper _propHelper = null;
	/**
	 * These two references are published together only after a listener starts successfully, and
	 * stopCommandListener clears both with getAndSet, so only one caller gets the non-null objects
	 * to stop.
	 */
	private static final AtomicReference<OseListenerExecutor> _commandListener = new AtomicReference<OseListenerExecutor>();
	private static final AtomicReference<ConnectionServerContext> _commandListenerContext = new AtomicReference<ConnectionServerContext>();
    /**
     * getInstance runs its startup block only when start() returns true, and shutdownSystem runs
     * only when stop() returns true.
     */
    private static final AtomicState _sysState = new AtomicState("ScoreEngine");
    
	/**
	 * Fixed when the singleton is built and reported as the birthDateTime metric by
	 * getActivityMetrics.
	 */
	public final AtomicReference<Date> birthdate = new AtomicReference<Date>(new Date());

	/**
	 * Writes the note to stderr and the log, turns on lifecycle tracing, then calls exitSystem,
	 * which ends with System.exit, so control does not come back to the caller.
	 */
	private static void exitJVM(String note) 
	{
		System.err.println(note);
		log.error(note);
		SystemContext.TraceLifecycle.set(true);
		exitSystem();
	}

	/**
	 * Same as the one-argument form but also prints the stack trace and passes the exception to
	 * the logger.
	 */
	private static void exitJVM(String note, Exception e) 
	{
		System.err.println(note);
		e.printStackTrace();
		log.error(note, e);
		SystemContext.TraceLifecycle.set(true);
		exitSystem();
	}

	/**
	 * The command listener is stopped before thread info is logged and before System.exit(0), so
	 * the exit status is 0 on the error paths as well.
	 */
	private static void exitSystem() 
	{
		log.info("     exiting ");
		System.out.println("     exiting ");
		printJVMDebugInfo(OseSystem.class.getSimpleName() + " exitjvm is stopping command listener");
		stopCommandListener();
		logJVMThreadInfo();
		printJVMDebugInfo(OseSystem.class.getSimpleName() + " jvm is exiting");
		System.exit(0);

	}

	/**
	 * Only useful before the first getInstance call, because getInstance builds its own helper
	 * only when this field is still null.
	 */
	public static void setPropHelper(PropertyHelper ph) {
		_propHelper = ph;
	}

	/**
	 * On the first successful _sysState.start() this loads properties, optionally starts and
	 * checks the command listener, initialises the perf log and optionally auto-starts the
	 * connector; any later call just returns the singleton. Fatal failures end the JVM through
	 * exitJVM.
	 */
	public static OseSystem getInstance() {

		if (_sysState.start()) {

			System.err.println(_sysState.toString());
			startStaticInit(OseSystem.class.getSimpleName());

			// Attempt to load the properties
			if (_propHelper == null)
			{
				_propHelper = new PropertyHelper();
				try { 
					_propHelper.loadDbProps();
				}
				catch (Exception e) {
					// Without properties nothing else can be configured, so a load failure ends
					// the process.
					exitJVM("ERROR, OseConnector not started, unable to load properties, JVM is exiting  :(", e);
				}
			}

			// With StartCommand off, start is marked complete right away and the listener is
			// skipped; the perf log and auto-start below still run.
			if (!SystemContext.StartCommand.get()) {

				log.info("CommandListener was not started due to value of property StartCommand");
				_sysState.startComplete();
			}
			else {
				// Get the command listener settings from the property helper
				startCreating(OseSystem.class.getSimpleName() + " command listener");
				
				// Any of these three parameter objects may be null; each is printed only when
				// present and is passed on as is.
				SocketParams sock = _propHelper.getCommandInputParams();
				if (sock != null) System.out.println ("using SocketParams" + sock.toString());

				ListenerParam cmdListen = _propHelper.getCommandListenerParam();
				if (cmdListen != null) System.out.println ("using ListenerParam" + cmdListen.toString());

				ThreadPoolParam cmdThreadParam = _propHelper.getCommandThreadPoolParam();
				if (cmdThreadParam != null) System.out.println ("usingThreadPoolParam " + cmdThreadParam.toString());

				finishCreating(OseSystem.class.getSimpleName() + " command listener");
				// startCommandListener publishes the executor and context only if start succeeded,
				// so after it returns both references are either set or still null.
				startCommandListener(sock, cmdListen, cmdThreadParam);

				// A one-second pause before the listener is checked for having died.
				try { Thread.sleep(1000); } catch (InterruptedException ie) { log.info (ie); }

				printJVMDebugInfo(OseSystem.class.getSimpleName() + " done starting command listener");


				// Check to see if it started, if not then exit
				OseListenerExecutor ole = _commandListener.get();
				ConnectionServerContext csc = _commandListenerContext.get();

				// Null references mean the start failed, so the code waits 15 seconds and checks
				// again; a context already dead ends the JVM at once.
				boolean waitForListener = false;
				if ((ole == null) || (csc == null)) {
					waitForListener = true;
				}
				else {
					if (csc.isDead()) {
						exitJVM("ERROR, OseConnector not started, command listener dead, JVM is exiting  :(");
					}
				}

				// Start is marked complete before the optional 15 second wait and the second check
				// below.
				_sysState.startComplete();

				try { 
					if (waitForListener) Thread.sleep(15000); 
				} catch (InterruptedException ie) { 
					log.info (ie); 
				}

				ole = _commandListener.get();
				csc = _commandListenerContext.get();

				// Second check: both references must be present and the context alive, otherwise
				// the JVM exits.
				if ((ole != null)  && (csc != null)) {

					if (csc.isDead()) {
						exitJVM("ERROR, OseConnector not started, command listener died after initial start, JVM is exiting  :(");
					}
				}
				else {
					exitJVM("ERROR, OseConnector not started, unable to start command listener, JVM is exiting  :(");
				}
			}

			// Runs whether or not the command listener was started.
			_propHelper.initPerfLog();
			// A failed auto-start exits the JVM only when auto-stop is set; otherwise abortInit
			// records the failure and getInstance still returns the instance.
			if (_propHelper.isAutoStartOseConnector()) {
				log.info ("auto starting OSEConnector");
				_instance.startConnector();
				if (!_instance.isAppRunning()) {
					if (_propHelper.isAutoStopOseConnector()) {
						exitJVM("ERROR, OseConnector was not started, JVM is exiting  :(");
					}
					else {
						abortInit("ERROR, OseConnector was not started ");
					}

				}
			}

			finishStaticInit(OseSystem.class.getSimpleName());

		}
		return _instance;
	}
	
	public static void main(String[] args) 
	{
		OseSystem.getInstance();
	}

	/**
	 * True only when both references are set and the listener context is not dead; false after
	 * stopCommandListener or a failed start.
	 */
	public static boolean isListening() 
	{
		OseListenerExecutor ole = _commandListener.get();
		ConnectionServerContext csc = _commandListenerContext.get();
		if ((csc != null) && (ole != null)) {
			return !csc.isDead();
		}
		return false;
	}

	/**
	 * Clearing both references first makes isListening return false at once and makes a second
	 * call find nulls and do nothing; the executor is stopped before its context is closed.
	 */
	public static void stopCommandListener() {

		OseListenerExecutor ole = _commandListener.getAndSet(null);
		ConnectionServerContext csc = _commandListenerContext.getAndSet(null);
		if (ole != null)
		{
			ole.stop();	
		}
		if (csc != null) {
			csc.close();
		}
	}

	/**
	 * Synchronized and a no-op when an executor is already published. On an Exception or
	 * LinkageError the context is marked dead, the executor is stopped and nothing is published,
	 * so getInstance sees null references and exits.
	 */
	public synchronized static void startCommandListener(ConnectionParams sock, ListenerParam l, ThreadPoolParam tp)
	{ 
		OseListenerExecutor ole = _commandListener.get();
		if (ole == null) {

			if (getTraceInit(log)) printJVMDebugInfo("    creating " +  OseListenerExecutor.class.getSimpleName());
			ole = new OseListenerExecutor(500000000, sock, l, tp, null);
			ConnectionServerContext csc = new ConnectionServerContext ("Command", new ApplicationContext("Command"), 500000000);
			try
			{
				if (getTraceInit(log)) printJVMDebugInfo("    starting " +  OseListenerExecutor.class.getSimpleName());

				// CommandProcessor is the handler class the executor uses for incoming command
				// connections.
				ole.start(csc, CommandProcessor.class);
			}
			catch (Exception e) {
				log.error("    starting Command", e);
				csc.getState().dead(e);
				ole.stop();
				return;
			}
			catch (LinkageError e) {
				log.error("    starting Command " + LinkageError.class.getSimpleName(), e);
				csc.getState().dead(e);
				ole.stop();
				return;
			}
			finally {
				// Runs on both the success path and the early returns from the catch blocks, so
				// the context state is always logged.
				printJVMDebugInfo("done     creating " +  OseListenerExecutor.class.getSimpleName());
				log.info (csc.toString());
			}

			// The executor is stored before the context, so a reader can briefly see one without
			// the other; isListening and the other readers require both.
			_commandListener.set(ole);
			_commandListenerContext.set(csc);

		}
	}

	/**
	 * __app holds the running or starting connector and __lastApp the one kept after a stop or a
	 * failed start; setApp and setLastApp each clear the other slot, so after either call at most
	 * one is non-null.
	 */
	private final AtomicReference<OseConnector> __app = new AtomicReference<OseConnector>();
	private final AtomicReference<OseConnector> __lastApp = new AtomicReference<OseConnector>();
	/**
	 * Guards connector start and stop; both take it with tryLock, so an overlapping request
	 * returns an error rather than blocking.
	 */
	private final ReentrantLock _appLock = new ReentrantLock ();
	
	
	/**
	 * Built lazily by getActivityMetrics from the first available measurement context and reused
	 * afterwards, even when a later connector replaces the current one.
	 */
	private ConsoleInterface _metrics = null;

	private OseSystem()
	{
		// nothing
	}
      
    /**
     * Suffix used by most command replies; it also notes when no connector is running, as judged
     * by isAppRunning.
     */
    String appokdone() 
    {
    	if (isAppRunning()) return "OK, done ";
    	return "OK, done  note OseConnector is not currently running ";
    }

    /**
     * Example: with a running connector and n = 5 the reply is "OK, done 5 lines logged ".
     */
    String appokdonelogged(int n) {
		StringBuilder sb = new StringBuilder();
		sb.append (appokdone());
		sb.append (n);
		sb.append (" lines logged ");
		return sb.toString();
    }
    
    String appokdonewritten(int n) {
		StringBuilder sb = new StringBuilder();
		sb.append (appokdone());
		sb.append (n);
		sb.append (" lines written ");
		return sb.toString();
    }
	

	/**
	 * Falls back to the last connector, so status commands keep working after a stop;
	 * start-sensitive commands use getCurrApp instead.
	 */
	public OseConnector getApp() {
		OseConnector c = __app.get();
		if (c != null) return c;
		return getLastApp();
	}
	public OseConnector getCurrApp() {
		return __app.get();
	}
	public OseConnector getLastApp() {
		return __lastApp.get();
	}
	public void setApp(OseConnector o) {
		__app.set(o);
		__lastApp.set(null);
	}
	
	/**
	 * Moves the connector into the last slot and empties the current slot.
	 */
	public void setLastApp(OseConnector o, Exception reason) {
		__lastApp.set(o);
		__app.set(null);
	}
	
	/**
	 * A null or non-positive task id is reported as an unknown property. Task id 920000018 is
	 * routed to oseVerboseOff, with s1 as the task name and s2 as the count; every other id goes
	 * to disable(int).
	 */
	public String disable (String taskName, String s1, String s2)
	{
		Integer taskId = ProcessorContext.getTaskId(taskName);
		if ((taskId != null) && (taskId.intValue()>0)) {
			if (taskId.intValue() == 920000018) return oseVerboseOff(s1, s2);
			return disable(taskId.intValue());
		}
		return "ERROR, " + CommandHelper.unknownProperty(taskName);
	}
	
	/**
	 * Mirror of disable(String, String, String): task id 920000018 goes to oseVerboseOn and other
	 * ids go to enable(int).
	 */
	public String enable (String taskName, String s1, String s2)
	{
		Integer taskId = ProcessorContext.getTaskId(taskName);
		if ((taskId != null) && (taskId.intValue()>0)) {
			if (taskId.intValue() == 920000018) return oseVerboseOn(s1, s2);
			return enable(taskId.intValue());
		}
		return "ERROR, " + CommandHelper.unknownProperty(taskName);
	}
	
	/**
	 * Uses getCurrApp, so a stopped last connector is not changed; with no current connector the
	 * change is written into the processor params held by the property helper.
	 */
	public String disable (int task)
	{
		String taskName = ProcessorContext.getTaskName(task);
		OseConnector app = getCurrApp();
		if (app != null) {
			return app.disable(task, 6, "OseSystem");
		}
		_propHelper.getProcessorParams().disable(task, 6, "OseSystem");
		return taskName + "  disabled  OK, done  note OseConnector is not currently running ";
	}

	/**
	 * Like disable(int), but after enabling task 913000012 or 913000017 it also asks the property
	 * helper to set up the perf log if it is not yet set up.
	 */
	public String enable (int task)
	{
		String taskName = ProcessorContext.getTaskName(task);
		OseConnector app = getCurrApp();
		String rtn = " ";
		if (app != null) {
			rtn = app.enable(task, 6, "OseSystem");
		}
		else {
			_propHelper.getProcessorParams().enable(task, 6, "OseSystem");
			rtn = taskName + "  enabled   OK, done  note OseConnector is not currently running ";
		}
		if ((task == 913000012) || (task == 913000017))	{
			_propHelper.initPerfLogIfNecessary();
		}
		return rtn;
	}

	/**
	 * Empty names are rejected before lookup, and a null value from the property helper is
	 * reported as an unknown property.
	 */
	public String getPropUsingFullName (boolean doWritable, boolean doHidden, String name)
	{
		StringBuilder sb = new StringBuilder();
		if (StringUtil.isEmpty(name)) {
			sb.append ("ERROR, ");
			sb.append (CommandHelper.noPropertyName());
			return sb.toString();
		}
		Object val = _propHelper.getPropUsingFullName(doWritable, doHidden, name);
		if (val == null) {
			sb.append ("ERROR, ");
			sb.append(CommandHelper.unknownProperty(name));
		}
		else {
			sb.append(CommandHelper.propertyValue(name, val.toString()));
		}
		return sb.toString();
	}

	/**
	 * Both name and value must be non-empty. An exception from setPropValue is returned as "ERROR,
	 * " plus its message, and a null previous value counts as an unknown property; on success the
	 * reply shows the name with its old and new value.
	 */
	public String setWritableProperty  (String name, String val)
	{
		StringBuilder sb = new StringBuilder();
		if (StringUtil.isEmpty(name)) {
			sb.append ("ERROR, ");
			sb.append (CommandHelper.noPropertyName());
			return sb.toString();
		}

		if (StringUtil.isEmpty(val)) {
			sb.append ("ERROR, ");
			sb.append (CommandHelper.noPropertyValue(name));
			return sb.toString();
		}

		String prev = null;
		try {
			prev = _propHelper.setPropValue(name, val);
		} catch (Exception e) {
			sb.append ("ERROR, ");
			sb.append(e.getMessage());
			return sb.toString();
		}

		if (prev == null) {
			sb.append ("ERROR, ");
			sb.append(CommandHelper.unknownProperty(name));
		}
		else {
			sb.append ("OK, done ");
			sb.append(CommandHelper.propertyNewValue(name, prev, val));
		}

		return sb.toString();
	}
	
	/**
	 * Returns null when there is no current or last connector. Otherwise it enables task 911000015
	 * when the processor context reports it disabled, creates _metrics once, and on every call
	 * refreshes the tod, birthDateTime, elapsedMsec and serverName metrics, with "Processor0"
	 * appended to the server name.
	 */
	public ConsoleInterface getActivityMetrics()
	{
		OseConnector app = getApp();
		if (app == null) return null;
		if (app != null) {
			ProcessorContext pCtx = getProcessorContext();
			if ((pCtx != null) && !pCtx.isEnabled(911000015)) {
				app.enable(911000015, 7, "OseSystem");
			}
			app.getErrorContext().throttleInfo(log, "9202", "");
			ProcessorMeasContext mCtx = getMeasContext();
			if ((_metrics == null) && (mCtx != null)){
				_metrics = new ConsoleMetrics(mCtx);
				_metrics.getConsoleMetrics();
			}
			if (_metrics != null) {
				_metrics.addServerMetric (log, "tod", new Date());
				_metrics.addServerMetric (log, "birthDateTime", birthdate.get());
				if (mCtx != null) {
					_metrics.addServerMetric (log, "elapsedMsec", new Long(mCtx.getElapsedRunningTime()));
				}
				 _metrics.addServerMetric (log, "serverName", SystemContext.getServerName() + "Processor0");
			}
			return _metrics;
		}
		_propHelper.getProcessorParams().enable(911000015, 7, "OseSystem");
		return null;
	}

	/**
	 * Each name-list getter goes through getActivityMetrics, so it carries the same side effects,
	 * and returns the shared CommandProcessor.emptyList when there are no metrics.
	 */
	public List<String> getConsoleBarNames()
	{
		ConsoleInterface metr = getActivityMetrics();
		if (metr == null) return CommandProcessor.emptyList;
		return metr.getConsoleBarNames();
	}

	public List<String> getConsoleConfigNames()
	{
		ConsoleInterface metr = getActivityMetrics();
		if (metr == null) return CommandProcessor.emptyList;
		return metr.getConsoleConfigNames();
	}

	public List<String> getConsoleCountNames()
	{
		ConsoleInterface metr = getActivityMetrics();
		if (metr == null) return CommandProcessor.emptyList;
		return metr.getConsoleCountNames();
	}

	public List<String> getConsoleGuageNames()
	{
		ConsoleInterface metr = getActivityMetrics();
		if (metr == null) return CommandProcessor.emptyList;
		return metr.getConsoleGuageNames();
	}

	public List<String> getConsoleRateNames()
	{
		ConsoleInterface metr = getActivityMetrics();
		if (metr == null) return CommandProcessor.emptyList;
		return metr.getConsoleRateNames();
	}

	/**
	 * The write methods are synchronized, return "ProcessorContext is not available " when there
	 * is no measurement context, and report the count from the measurement context through
	 * appokdonewritten.
	 */
	public synchronized String writeMeasAccum (BufferedWriter o, boolean ascsv) throws IOException
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = mCtx.writeMeasAccum(o, ascsv);
		return appokdonewritten(num);
	}

	public synchronized String writeMeasCurrent (BufferedWriter o, boolean ascsv) throws IOException
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = mCtx.writeMeasCurrent(o, ascsv);
		return appokdonewritten(num);
	}
	
	public synchronized String writeMeasHist (BufferedWriter o, boolean ascsv) throws IOException
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = mCtx.writeMeasHist(o, ascsv);
		return appokdonewritten(num);
	}
	
	public synchronized String writeMeasFully (BufferedWriter o, boolean ascsv) throws IOException
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = mCtx.write(o, ascsv);
		return appokdonewritten(num);
	}
	
	
	
	/**
	 * dohist selects the per-connection history output instead of the current values.
	 */
	public synchronized String writeConnTPS (BufferedWriter o, boolean ascsv, boolean dohist) throws IOException
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = 0;
		if (dohist) {
			num = mCtx.writeTPSConnHist (o, ascsv);
		}
		else {
			num = mCtx.writeTPSConn (o, ascsv);
		}
		return appokdonewritten(num);
	}
	
	
	/**
	 * Same selection as writeConnTPS, but for TPS totals rather than per-connection values.
	 */
	public synchronized String writeTPS (BufferedWriter o, boolean ascsv, boolean dohist) throws IOException
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = 0;
		if (dohist) {
			num = mCtx.writeTPSHist (o, ascsv);
		}
		else {
			num = mCtx.writeTPS (o, ascsv);
		}
		return appokdonewritten(num);
	}

	public Object[] getParamsAsList (boolean doWritable, boolean doHidden)
	{
		return  _propHelper.getParamsAsList(doWritable, doHidden, true);
	}
	
	public Object[] getParamNames (boolean doWritable, boolean doHidden)
	{
		return  _propHelper.getParamNames(doWritable, doHidden);
	}

	
	/**
	 * With no connector it builds a reply marked not running and listening; with one, the
	 * connector builds the reply. In both cases the server name and trace flag are overwritten
	 * from SystemContext.
	 */
	public PingCommandReply getPingReply() 
	{
		PingCommandReply p = null;
		OseConnector app = getApp();
		if (app == null) {
			p = new PingCommandReply();
			p.isrunning = false;
			p.islistening= true;
		}
		else {
			p = app.getPingReply();
			app.getErrorContext().throttleInfo(log, "9201", "");
		}
		p.serverName = SystemContext.getServerName();
		p.istrace = SystemContext.TraceConsole.get();
		return p;
	}
	

	public ProcessorMeasContext getMeasContext ()
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return null;
		return pCtx.getMeasContext();
	}
	
	/**
	 * Every call also stores the current command listener context into the measurement context's
	 * cmd reference, so each accessor that passes through here refreshes that link, which is null
	 * after stopCommandListener.
	 */
	public ProcessorContext getProcessorContext ()
	{
		OseConnector app = getApp();
		if (app == null) return null;
		ProcessorContext pCtx = app.getProcessorContext();
		if (pCtx != null) {
			ProcessorMeasContext mCtx = pCtx.getMeasContext();
			if (mCtx != null) {
				mCtx.cmd.set(_commandListenerContext.get());
			}
		}
		return pCtx;
	}
	
	public PropertyHelper getPropHelper() {
		return _propHelper;
	}

	/**
	 * Returns the init-state name when no connector has ever been recorded.
	 */
	public synchronized String getConnectorRunState() 
	{
    	OseConnector app = getApp();
    	if (app == null) return AtomicState.getInitStateName();
    	return app.getRunState().toString(true);
	}
	

	/**
	 * The first line is the AtomicReference's own text, which shows the listener context or null.
	 */
	public synchronized List<String> getStatusSummary ()
	{
		List<String> lines = new ArrayList<String>();
		
    	OseConnector app = getApp();
    	if (app != null) {
    		lines.add(_commandListenerContext.toString());
    		lines.addAll (app.getStatusSummary());
    	}
    	else {
    		lines.add (AtomicState.getInitStateName());
    	}
    	return lines;
		
	}

	/**
	 * Falls back to a single line holding the init-state name when there is no connector or no
	 * processor context.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<String> getState()
	{
    	OseConnector app = getApp();
    	if (app != null) {
    		ProcessorContext pCtx = getProcessorContext();
    		if (pCtx != null) {
    			return pCtx.getState();
    		}
    	}
		List<String> lines = new ArrayList<String>();
    	lines.add (AtomicState.getInitStateName());
    	return lines;
	}

	
	/**
	 * Uses getApp, so a stopped last connector is asked as well and reports its own state.
	 */
	public boolean isAppRunning()
	{
		OseConnector app = getApp();
		if (app == null) return false;
		return app.isRunning();
	}

	public synchronized String log (String s)
	{
		log.info(s);		
		return appokdone();
	}

	public String logErrorCounts()
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		pCtx.logErrorCounts("OseSystem");
		return appokdone();
	}


	/**
	 * jvmonly switches to JVM-only logging, which uses doprops and ignores onebucket.
	 */
	public String logMeasCurrent (boolean ascsv, boolean onebucket, boolean jvmonly, boolean doprops)
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = 0;
		if (jvmonly) {
			num =  mCtx.logMeasCurrentForJvm(log, doprops, ascsv);
		}
		else {
			num =  mCtx.logMeasCurrent(log, "OseSystem", ascsv, onebucket);
		}
		return appokdonelogged(num);
	}

	/**
	 * The reported count is the sum of the lines from the full log and from the history log.
	 */
	public synchronized String logMeasFully (boolean ascsv, boolean onebucket)
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = mCtx.logAll(log, "OseSystem", ascsv, onebucket);
		int num2 = mCtx.logMeasHistory(log, "OseSystem", ascsv, onebucket);
		return appokdonelogged(num+num2);
	}

	public synchronized String logAccumMeas (boolean ascsv, boolean onebucket)
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num =  mCtx.logMeasAccum(log, "OseSystem", ascsv, onebucket);
		return appokdonelogged(num);
	}

	/**
	 * Logs only the history part of what logMeasFully writes.
	 */
	public synchronized String logMeasHistory (boolean ascsv, boolean onebucket)
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num =  mCtx.logMeasHistory(log, "OseSystem", ascsv, onebucket);
		return appokdonelogged(num);
	}
	
	/**
	 * dohist chooses TPS history over current TPS; each branch returns its own line count.
	 */
	public synchronized String logTPS (boolean ascsv, boolean dohist)
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = 0;
		if (!dohist) {
			num =  mCtx.logTPS(log, "OseSystem", ascsv);
			return appokdonelogged(num);
		}
		num =  mCtx.logTPSHist(log, "OseSystem", ascsv);
		return appokdonelogged(num);
	}
	
	/**
	 * Same choice as logTPS, but for per-connection TPS.
	 */
	public synchronized String logConnTPS (boolean ascsv, boolean dohist)
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		int num = 0;
		if (!dohist) {
			num =  mCtx.logTPSConn(log, "OseSystem", ascsv);
			return appokdonelogged(num);
		}
		num =  mCtx.logTPSConnHist(log, "OseSystem", ascsv);
		return appokdonelogged(num);
	}

	public String logOseStatus()
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		pCtx.getOseControllerContext().logStatus("OseSystem");
		return appokdone();
	}

	/**
	 * The metadata lookups below need a processor context and controller metadata; each missing
	 * step returns its own message.
	 */
	public String logOrgMetadata (boolean ascsv)
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		TransactionMetadata meta = pCtx.getOseControllerContext().getMetadata();
		if (meta == null) return "no metadata available ";
		meta.logOrgMetadata (log, "OseSystem", ascsv);
		return appokdone();
	}
	
	public String logSorOrgMetadata (boolean ascsv)
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		TransactionMetadata meta = pCtx.getOseControllerContext().getMetadata();
		if (meta == null) return "no metadata available ";
		meta.logSorOrgMetadata (log, "OseSystem", ascsv);
		return appokdone();
	}

	/**
	 * acro selects the segment whose metadata is logged, and the flags are passed straight through
	 * to TransactionMetadata.
	 */
	public String logSegMetadata (String acro, boolean udonly, boolean dofields, boolean piionly, boolean ascsv)
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		TransactionMetadata meta = pCtx.getOseControllerContext().getMetadata();
		if (meta == null) return "no metadata available ";
		meta.logSegmentMetadata(log, acro, udonly, dofields, piionly, ascsv);
		return appokdone();
	}

	public String logMetadata (boolean udonly, boolean piionly, boolean ascsv)
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		TransactionMetadata meta = pCtx.getOseControllerContext().getMetadata();
		if (meta == null) return "no metadata available ";
		meta.logMetadata (log, "OseSystem", ascsv);
		return appokdone();
	}
	
	public String logMetrics()
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
		mCtx.logMetrics(log, "OseSystem");
		return appokdone();
	}

	/**
	 * Does not need a connector, because parameters come only from the property helper.
	 */
	public String logParams (String substr, boolean doWritable, boolean doHidden, boolean asList)
	{
		_propHelper.logParams (substr, doWritable, doHidden, asList, "OseSystem");
		return appokdone();
	}

	public String logPpContent()
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		pCtx.logPpContent("OseSystem");
		return appokdone();
	}

	/**
	 * Logs the queue state before the queue counts.
	 */
	public String logPpInfo()
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		pCtx.logPpQueueState("OseSystem");
		pCtx.logPpQueueCounts("OseSystem");
		return appokdone();
	}

	/**
	 * The command listener's connections are logged even when no processor context is available.
	 */
	public String logApiConnectionInfo()
	{
		ConnectionServerContext csc = _commandListenerContext.get();
		if (csc != null) {
			csc.logConnections(log);
		}
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		pCtx.logApiConnectionInfo("OseSystem");
		return appokdone();
	}

	public String logDbConnectionInfo()
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		pCtx.logDbConnectionInfo("OseSystem");
		return appokdone();
	}

	public String logState() 
	{
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) return "ProcessorContext is not available ";
		pCtx.logState("OseSystem");
		return appokdone();
	}

	/**
	 * Logs every part that is present and skips missing ones, then always returns appokdone.
	 */
	public String logStatusFully()
	{
		LogHelper.logMessage(log, CommandProcessor.getLoggers());		
		
		log.info(_sysState.toString());
		OseListenerExecutor ole = _commandListener.get();
		ConnectionServerContext csc = _commandListenerContext.get();
		if (ole != null) {
			ole.logStatus();	
		}
		if (csc != null) {
			csc.logConnections(log);
		}
		ProcessorContext pCtx = getProcessorContext();
		if (pCtx != null) {
			pCtx.logStatus("OseSystem");			
		}
    	OseConnector app = getApp();
    	if (app != null) {
    		app.logStatus("OseSystem");
    	}
		return appokdone();
	}

	public String logStatusSummary()
	{
    	OseConnector app = getApp();
    	if (app == null) return "OseConnector is not running ";
    	app.logStatusSummary("OseSystem");
		return appokdone();
	}

	/**
	 * The command executor's status is logged even when no connector exists.
	 */
	public String logThreadPool() 
	{
		OseListenerExecutor cmd = _commandListener.get();
		if (cmd != null) {
			cmd.logStatus();	
		}
    	OseConnector app = getApp();
    	if (app == null) return "OseConnector is not running ";
    	app.logStatus("OseSystem");
		return appokdone();
	}

	public TransactionMetadata pingOseMetadata() 
	{
    	OseConnector app = getApp();
    	if (app == null) return null;
    	return app.pingOseMetadata();
	}

	public TransactionMetadata getMetadata() {
    	OseConnector app = getApp();
    	if (app == null) return null;
    	return app.getProcessorContext().getOseControllerContext().getMetadata();
	}

	/**
	 * c must be non-null because it is trimmed. A trimmed count such as " 25 " is parsed as 25
	 * when StringUtil.isDigit accepts it, otherwise the count is 0. A null taskId from an unknown
	 * name is passed through to the connector.
	 */
	public String oseVerboseOn (String taskName, String c)
	{
		Integer taskId = ProcessorContext.getTaskId(taskName);
    	OseConnector app = getCurrApp();
    	if (app == null) return "OseConnector is not running ";
		
		String cnum = c.trim();
		int icnum = 0;
		if (StringUtil.isDigit(cnum)) {
			icnum = Integer.parseInt(cnum);
		}
    	return app.oseVerboseOn(taskId, icnum);
	}

	public String oseVerboseOff (String taskName, String c)
	{
		Integer taskId = ProcessorContext.getTaskId(taskName);
    	OseConnector app = getCurrApp();
    	if (app == null) return "OseConnector is not running ";
		
		String cnum = c.trim();
		int icnum = 0;
		if (StringUtil.isDigit(cnum)) {
			icnum = Integer.parseInt(cnum);
		}
    	return app.oseVerboseOff (taskId, icnum);
	}

	/**
	 * clearMeas passes true; resetMeas calls the measurement context's separate reset instead.
	 */
	public String clearMeas() 
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
  		mCtx.clearMeas(true);
		return appokdone();
	}
	
	public String resetMeas() 
	{
		ProcessorMeasContext mCtx = getMeasContext();
		if (mCtx == null) return "ProcessorContext is not available ";
  		mCtx.resetMeas();
		return appokdone();
	}
	
	/**
	 * Acts only when getActivityMetrics has already built _metrics; otherwise it just replies OK.
	 */
	public String resetMetrics() 
	{
		if (_metrics != null) _metrics.resetMetrics();
		return appokdone();
	}
	
	/**
	 * Needs a current, running connector; the connector's reply is logged and returned unchanged.
	 */
	public String restartOse()
	{
		OseConnector app = getCurrApp();
		if (app == null) return "OseConnector is not running ";
		if (!app.isRunning()) return "ERROR, OseConnector" + app.getRunState().toString();
    	String msg = app.restartOse();
		log.info (msg);
    	return msg;
	}
	
	/**
	 * Only when no connector is running does it call getMehParams and report its failure; the
	 * loaded params are not kept here, and a running connector gets "OK, done " without any
	 * loading.
	 */
	public String loadParams() 
	{
		OseConnector app = getCurrApp();
		if (app == null || !app.isRunning()) {
			try {
				PropertyHelper.getMehParams();
			}
			catch (OseCodedException e) {
				LogHelper.logMessageWarn(log, "loadparams", e);
				return "ERROR, " + e.getMessage();
			}
		}
		return "OK, done ";
	}
	
	/**
	 * Runs once when _sysState.stop() allows it: the connector is stopped with measurement
	 * clearing, then exitSystem stops the listener and calls System.exit.
	 */
	public void shutdownSystem() {
		if (_sysState.stop()) {
			stopConnector(true);
			exitSystem();
			_sysState.stopComplete();
		}
	}
	
	/**
	 * The staging commands share one pattern: they need a current, running connector, delegate to
	 * it, and log and return its reply.
	 */
	public String stageOse(int sync, int async, int batch)
	{
		OseConnector app = getCurrApp();
		if (app == null) return "OseConnector is not running ";
		if (!app.isRunning()) return "ERROR, OseConnector" + app.getRunState().toString();
    	String msg = app.stageOse(sync, async, batch);
		log.info (msg);
    	return msg;
	}
	
	public String stageOseCommit()
	{
		OseConnector app = getCurrApp();
		if (app == null) return "OseConnector is not running ";
		if (!app.isRunning()) return "ERROR, OseConnector" + app.getRunState().toString();
    	String msg = app.stageOseCommit();
		log.info (msg);
    	return msg;
	}
	
	public String unStageOse()
	{
		OseConnector app = getCurrApp();
		if (app == null) return "OseConnector is not running ";
		if (!app.isRunning()) return "ERROR, OseConnector" + app.getRunState().toString();
    	String msg = app.unStageOse();
		log.info (msg);
    	return msg;
	}
	
	public String stageOseVersion()
	{
		OseConnector app = getCurrApp();
		if (app == null) return "OseConnector is not running ";
		if (!app.isRunning()) return "ERROR, OseConnector" + app.getRunState().toString();
    	String msg = app.stageOseVersion();
		log.info (msg);
    	return msg;
	}


	/**
	 * Synchronized and guarded by tryLock. It refuses when a connector is running or stopping,
	 * makes a new connector when none exists or the last one stopped or died, and starts it if it
	 * is in the init state. It then polls once a second while the connector is starting and stores
	 * it as current even when it did not reach running.
	 */
	public synchronized String startConnector()
	{
    	String msg = "    starting OseConnector";
    	if (!_appLock.tryLock()) {
    		msg = "unable to obtain run state lock ";
    		return "ERROR, " + msg;
    	}
    	OseConnector app = getApp();
    	try {
        	if (app != null && app.isRunning()) {
        		msg = "ERROR, OseConnector is already started";
        		return msg;
        	}
        	if (app != null && app.isStopping()) {
        		msg = "ERROR, OseConnector is currently stopping ";
        		return msg;
        	}
        	// A connector that is neither stopped nor dead is reused as is, for example one still
        	// starting, and only waited on below.
        	if (app == null || app.isStopped() || app.isDead()) {
		    	app = new OseConnector (getPropHelper(), SystemContext.StartReaders.get());
        	}
        	
        	if (app != null && app.isInit()) {
        		try {
					msg = app.start();
				} catch (RuntimeException e) {
		    		msg = "unable to start due to " + e.getMessage();
		    		abortInit(msg);
		    		log.error(msg, e);
		    		app.shutdown();
		    		setLastApp(app, e);
		    		return "ERROR, " + msg;
				}
        	}
        	if (app.isStarting()) {
    			while (app.isStarting()) {
    				// An interrupt ends the wait early; the connector's state is then judged as it
    				// stands.
    				try { Thread.sleep(1000); } catch (InterruptedException e) {
    		    		msg = "OseConnector start was interrupted";
    		    		log.error(msg, e);
    		    		break;
                	}					
				}
        	}
	        
			setApp(app);
        	
        	if (app.isRunning()) {
        		msg = "OK, OseConnector was started. " + msg;
        	}
        	else {
		    	msg = "ERROR, OseConnector was not started " + msg;
        	}
        	
		}
    	finally {
    		// Runs on every return path, including the early refusals, so the lock is always
    		// released and msg is always logged.
    		log.info(msg);
    		_appLock.unlock();
    		jvm.logJVMMemoryInfo();
    	}
    	return msg;
	}

	public String stopConnector()
	{
		return stopConnector(false);
	}

	/**
	 * Stops the current connector, or the last one when none is current. It waits out a start in
	 * progress, shuts down a running connector, then polls while it is stopping; an interrupt
	 * there is logged and the polling goes on.
	 */
	public String stopConnector(boolean clearmeas)
	{
		String msg = "    stopping OseConnector";
    	if (!_appLock.tryLock()) {
        	log.info(msg + " " + "unable to obtain run state lock ");
    		return "ERROR, " + msg;
    	}
    	
    	boolean isCurrApp = true;
    	OseConnector app = getCurrApp();
    	if (app == null) {
        	isCurrApp = false;
        	app = getLastApp();
    	}
    	
    	try {
        	// Returning inside the try still runs the finally block, so the lock is released.
        	if (app == null) return "OseConnector is not running ";
        	if (app.isStarting()) {
    			while (app.isStarting()) {
    				try { Thread.sleep(1000); } catch (InterruptedException e) {
    		    		msg = "OseConnector was starting when a stop request came in, while waiting for the start to finish there was an interruption";
    		    		log.error(msg, e);
    		    		break;
                	}					
				}
        	}

        	if (app.isRunning()) {
        		try {
					msg = app.shutdown();
				} catch (RuntimeException e) {
		    		msg = "unable to stop due to " + e.getMessage();
		    		log.error(msg, e);
				}
        	}

        	if (app.isStopping()) {
    			while (app.isStopping()) {
    				try { Thread.sleep(1000); } catch (InterruptedException e) {
    		    		msg = "OseConnector stop was interrupted";
    		    		log.error(msg, e);
                	}					
				}
        	}

        	// A dead connector counts as stopped for the reply.
        	if (app.isStopped() || app.isDead()) {
        		msg = "OK, OseConnector was stopped. " + msg;
        	}
        	else {
		    	msg = "ERROR, OseConnector was not stopped " + msg;
        	}
        	// Only a connector taken from the current slot is moved to the last slot; one already
        	// in the last slot stays there.
        	if (isCurrApp) setLastApp(app, null);
	        
		}
    	finally {
    		log.info(msg);
    		_appLock.unlock();
    	}
    	return msg;
	}

	/**
	 * Adds the number to the processor params without checking its format; traceAcct does the same
	 * for account numbers.
	 */
	public String traceCard (String n)
	{
		_propHelper.getProcessorParams().addTraceCardNum(n);
		return appokdone();	
	}


	public String traceAcct (String n)
	{
		_propHelper.getProcessorParams().addTraceAcctNum(n);
		return appokdone();	
	}


	/**
	 * Only logs and returns the "doing" message built by LogHelper; no connection is opened here.
	 */
	public String verifyAgs(String tag)
	{
		String noun = "AGS connection";
		String verb = "   verifying ";
		String msg = LogHelper.logMessageDoing(log, verb, noun);
		return msg;
	}

	
	/**
	 * Loads the db params, connects, and logs the database info and metadata; the connector is
	 * closed in the finally block on both success and failure.
	 */
	public String verifyMeh()
	{
    	String noun = "MEH tables";
    	String verb = "   verifying ";
    	String msg = " ";
    	DbParams p = null;
    	try {
			p = PropertyHelper.getMehParams();
		} catch (OseCodedException e) {
			msg = LogHelper.logMessageOkDoneNot(log, verb, noun + e.getMessage());
			log.error(msg, e);
			return msg;
		}
    	if (p == null) {
    		msg = LogHelper.logMessageOkDoneNot(log, verb, noun + "no db params");
    		log.error(msg);
    		return msg;
		}

		noun = noun + p.toString();
		LogHelper.logMessageDoing(log, verb, noun);
		DbConnector m = new DbConnector(p);
		try {
			m.connect();
			m.logDbInfo();
			m.logDatabaseMetaData();
			msg = LogHelper.logMessageOkDone(log, verb, noun);
		}
		catch (Exception e) {
			msg = LogHelper.logMessageOkDoneNot(log, verb, noun + e.getMessage());
			log.error(msg, e);
			return msg;
		}
		finally {
			m.close();
		}
		return msg;
	}

	/**
	 * Builds the table set from the metadata, but a non-empty tableName replaces that set with
	 * just the one name. The connection is rolled back before clearing and committed once after
	 * all tables, so a failure on any table skips the commit. Example: names {"A1","L01"} with an
	 * empty tableName clear only A1, and any name containing "L" anywhere is skipped.
	 */
	public synchronized String clearMeh(String tableName)
	{
    	String noun = "MEH tables";
    	String verb = "    clearing ";
    	String msg = " ";
    	DbParams p = null;
    	try {
			p = PropertyHelper.getMehParams();
		} catch (OseCodedException e) {
			msg = LogHelper.logMessageOkDoneNot(log, verb, noun + e.getMessage());
			log.error(msg, e);
			return msg;
		}
		TransactionMetadata meta = getMetadata();
		if (meta == null) {
			msg = LogHelper.logMessageOkDoneNot(log, verb, noun + " no metadata available ");
			log.error(msg);
			return msg;
		}
		
		LogHelper.logMessageDoing(log, verb, noun + p.toString());
		DbConnectorHelper m = new DbConnectorHelper(p);
		Set<String> tbls = new HashSet<String>();
		Set<String> alltbls = meta.getMehTableNames();
		// L tables are never cleared
		for (String s1 : alltbls) {
			if (s1.contains("L")) continue;
			tbls.add (s1);
		}
		if (!StringUtil.isEmpty(tableName)) {
			tbls = new HashSet<String>();
			tbls.add (tableName);
		}
		StringBuilder sb = new StringBuilder();
		try {
			m.connect();
			m.rollback();
			for (String s1 : tbls) {
				msg = LogHelper.logMessageDoing(log, verb, s1);
				sb.append (msg);
				m.clearTable(s1);
				msg = LogHelper.logMessageOkDone(log, verb, s1);
				sb.append (msg);
			}
			m.commit();
			m.close();
		}
		catch (Exception e) {
			// The reply keeps the per-table messages gathered so far, so it shows which tables
			// were done before the failure.
			msg = LogHelper.logMessageOkDoneNot(log, verb, noun + sb.toString() + e.getMessage());
			log.error(msg, e);
			return msg;
		}
		finally {
			m.close();
		}
		return "OK, done " + sb.toString();
	}

	/**
	 * Builds the target description. Example: acro "ABC", segidx null, col null and colval 7 give
	 * "MEH records ABC NOSEGIDX 7".
	 */
	private String getAsString (String acro, String segidx, MehAccessHelper.MehColumn col, Object colval)
	{
    	StringBuilder sb = new StringBuilder();
    	sb.append ("MEH records");
    	sb.append (" ");
		sb.append (acro);
		sb.append (" ");
		if (segidx != null) {
			sb.append (segidx);
		}
		else {
			sb.append ("NOSEGIDX");
		}
		if (col != null) {
			sb.append (" ");
			sb.append (col);
		}
		if (colval != null) {
			sb.append (" ");
			sb.append (colval.toString());
		}
		return sb.toString();
	}


	/**
	 * num stays -1 when countRows throws, and the reply is built from it anyway; the helper is
	 * closed in the finally block.
	 */
	public String countDbRecords (String acro, String segidx, MehAccessHelper.MehColumn col, Object colval)
	{
		String info = getAsString(acro, segidx, col, colval);
		String msg = LogHelper.logMessageDoing(log, "    counting ", info);
		int num = -1;
		MehAccessHelper m = getMehAccess();
		if (m == null) {
			return LogHelper.logMessageOkDoneNot(log, "    counting ", "unable to obtain database connection " + info);
		}
		try {
			num = m.countRows (acro, segidx, col, colval);
		} catch (Exception e) {
			log.error(msg, e);
		}
		finally {
			m.close();
		}
		return LogHelper.logMessageOkDone(log, "    counting ", num + " rows counted" + msg);
	}

	public String deleteDbRecords (String acro, String segidx, MehAccessHelper.MehColumn col, Object colval)
	{
		String info = getAsString(acro, segidx, col, colval);
		
		// L00 segment records are refused before any database connection is opened.
		if (SegmentDefinition.isL00SegmentAcronym(acro)){
			log.info ("cannot modify L segment records");
			return LogHelper.logMessageOkDoneNot(log, "    deleting ", "no permission to modify L tables " + info);
		}
		
		String msg = LogHelper.logMessageDoing(log, "    deleting ", info);
		int num = -1;
		MehAccessHelper m = getMehAccess();
		if (m == null) {
			return LogHelper.logMessageOkDoneNot(log, "    deleting ", "unable to obtain database connection " + info);
		}
		try {
			num = m.deleteRows (acro, segidx, col, colval);
		} catch (Exception e) {
			log.error(msg, e);
		}
		finally {
			m.close();
		}
		return LogHelper.logMessageOkDone(log, "    deleting ", num + " rows delteted" + msg);
	}

	public String logDbRecords (String acro, String segidx, MehAccessHelper.MehColumn col, Object colval, int limit, boolean ascsv, boolean dohexdump)
	{
		String info = getAsString(acro, segidx, col, colval);
		String msg = LogHelper.logMessageDoing(log, "     logging ", info);
		int num = -1;
		MehAccessHelper m = getMehAccess();
		if (m == null) {
			return LogHelper.logMessageOkDoneNot(log, "     logging ", "unable to obtain database connection " + info);
		}
		// A limit of zero or less becomes 10. Only SQLException is caught; anything else passes up
		// after the finally block closes the helper.
		int lim = limit;
		if (limit <= 0) lim = 10;
		try {
			num = m.logRows(acro, segidx, col, colval, lim, ascsv, dohexdump);
		} catch (SQLException e) {
			log.error(msg, e);
		}
		finally {
			m.close();
		}
		return LogHelper.logMessageOkDone(log, "     logging ", num + " rows logged" + msg);
	}

	/**
	 * vfyorgid takes precedence over verifyidx, and the org-id check ignores col and colval by
	 * passing nulls. With neither flag the helper is only closed and the reply reports -1 rows.
	 */
	public String vfyDbRecords (String acro, String segidx, MehAccessHelper.MehColumn col, Object colval, int limit, boolean ascsv, boolean dohexdump, boolean verifyidx, boolean vfyorgid)
	{
		String info = getAsString(acro, segidx, col, colval);
		String msg = LogHelper.logMessageDoing(log, "   verifying ", info);
		int num = -1;
		MehAccessHelper m = getMehAccess();
		if (m == null) {
			return LogHelper.logMessageOkDoneNot(log, "   verifying ", "unable to obtain database connection " + info);
		}
		int lim = limit;
		if (limit <= 0) lim = 10;
		if (vfyorgid){
			try {
				num = m.validateMultiOrgId(acro, segidx, null, null, lim, true, ascsv, dohexdump);
			} catch (SQLException e) {
				log.error(msg, e);
			}
			finally {
				m.close();
			}
		}
		else if (verifyidx) {
			try {
				num = m.validatePartitionIndex(acro, segidx, col, colval, lim, true, ascsv, dohexdump);
			} catch (SQLException e) {
				log.error(msg, e);
			}
			finally {
				m.close();
			}
		}
		else {
			m.close();
		}
		return LogHelper.logMessageOkDone(log, "   verifying ", num + " rows invalid" + msg);
	}

	public String writeDbRecords (BufferedWriter o, String acro, String segidx, MehAccessHelper.MehColumn col, Object colval, int limit, boolean ascsv, boolean dohexdump)
	{
		String info = getAsString(acro, segidx, col, colval);
		String msg = LogHelper.logMessageDoing(log, "     writing ", info);
		int num = -1;
		MehAccessHelper m = getMehAccess();
		if (m == null) {
			return LogHelper.logMessageOkDoneNot(log, "     writing ", "unable to obtain database connection " + info);
		}
		// A limit of zero or less becomes 10, and both SQL and IO failures leave num at -1.
		int lim = limit;
		if (limit <= 0) lim = 10;
		try {
			num = m.writeRows (o, acro, segidx, col, colval, lim, ascsv, dohexdump);
		} catch (SQLException e) {
			log.error(msg, e);
		} catch (IOException e) {
			log.error(msg, e);
		}
		finally {
			m.close();
		}
		m.close();
		return LogHelper.logMessageOkDone(log, "     writing ", num + " rows written" + msg);
	}

	/**
	 * Returns null when the MEH params, processor context, controller context or metadata are
	 * missing, each case logged. A connect failure is logged and the helper is closed. Callers
	 * close the helper they receive.
	 */
	private MehAccessHelper getMehAccess ()
	{
		String msg = "getting MehAccess";
		DbParams p = null;
		try {
			p = PropertyHelper.getMehParams();
		} catch (OseCodedException e) {
			log.error(msg, e);
			return null;
		}

		ProcessorContext pCtx = getProcessorContext();
		if (pCtx == null) {
			log.error("ERROR, " + msg + "ProcessorContext is not available ");
			return null;
		}
		OseControllerContext oseCtx = pCtx.getOseControllerContext();
		if (oseCtx == null) {
			log.error("ERROR, " + msg + "ProcessorContext is not available ");
			return null;
		}
		TransactionMetadata meta = oseCtx.getMetadata();
		if (meta == null) {
			log.error("ERROR, " + msg + "no metadata is available ");
			return null;
		}
		
		MehAccessHelper m = new MehAccessHelper(p, meta);
		try {
			m.connect();
		} catch (Exception e) {
			log.error (msg, e);
			m.close();
		}

		return m;
	}
	

	
}
