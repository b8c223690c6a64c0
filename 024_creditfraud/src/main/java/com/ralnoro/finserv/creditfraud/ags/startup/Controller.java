/*
 * Reads a command name from the "command" system property, checks it against a fixed list, sets up
 * console or file logging, and then either runs a local tool launcher or talks to a running
 * engine's listener. Each listener call is one-shot: open a socket, write the command and any
 * params as UTF strings, read back one serialized object, and close everything. Start, trace and
 * restart probe the listener first, write a pid file, and then hand off to the Server singleton.
 * Static state such as the logger, environment properties, build info and log file name is filled
 * in by main and read by the later steps.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.data.MessageGenerator;
import com.ralnoro.finserv.creditfraud.ags.data.MessageRecycler;
import com.ralnoro.finserv.creditfraud.ags.data.MessageViewer;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.ags.util.TestConnectivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Controller commandline for launching and issuing commands to Alert Generation
 * System
 */
public class Controller implements Constants {

	/**
	 * Stays null until one of the init methods runs; _log falls back to console initialisation
	 * while it is still null.
	 */
	private static Logger log;

	public final static Date BIRTH_DATE_TIME = new Date();

	public static final boolean WRITE_RANDOM_MESSAGES = true;

	/**
	 * Commands that this process carries out itself instead of forwarding to a listener: the three
	 * that launch the engine and the two message generator tools.
	 */
	public static String[] AGS_START_COMMANDS = {
		"start",
		"restart",
		"trace",
		"messageGen",
		"messagePut"
	};

	// Following commands are supported dynamically at an AGS node
	public static String[] AGS_LISTENER_COMMANDS = { 
		"ping", 
		"active",
		"listening",
		"shutdown", 
		"abort",
		"getStats", 
		"quiesce", 
		"resume", 
		"reloadQueue", 
		"traceOn",
		"traceOff", 
		"enableEtl", 
		"disableEtl", 
		"recycleTran",
		"test",
		"browseQueue"
	};

	/**
	 * Combined list used for validation and for the help listing. With 5 start and 16 listener
	 * commands it has 21 slots, start commands first.
	 */
	public static String[] AGS_CONTROLLER_COMMANDS = new String[AGS_START_COMMANDS.length + AGS_LISTENER_COMMANDS.length];
	static {
		// This relies on both source arrays being initialised already, which holds because their
		// declarations come before this static block.
		System.arraycopy(AGS_START_COMMANDS, 0, AGS_CONTROLLER_COMMANDS, 0, AGS_START_COMMANDS.length);
		System.arraycopy(AGS_LISTENER_COMMANDS, 0, AGS_CONTROLLER_COMMANDS, AGS_START_COMMANDS.length, AGS_LISTENER_COMMANDS.length);
	}

	/**
	 * Read from the jar manifest in main; null when the package carries no such attribute, which
	 * then shows up as "null" in the start banner.
	 */
	private static String buildInfo;

	private static String title;

	/**
	 * Both flags start true and can only be switched off; nothing here turns them back on.
	 */
	private static boolean transactionCodegen = true;
	private static boolean alertCodegen = true;

	/**
	 * Cached configuration: loadConfigProperties fills it at most once, and setProperties can
	 * replace it.
	 */
	private static EnvironmentProperties _ep;

	/**
	 * Stays empty unless _initFileLog finds the log directory; logToFile then tells startAgs
	 * whether to point the user at the file.
	 */
	private static String logFileName = "";
	private static boolean logToFile = false;

	public static String getBuildInfo() {
		return buildInfo;
	}

	public static String getTitle() {
		return title;
	}

	public static void disableTransactionCodegen() {
		transactionCodegen = false;
	}

	public static void disableAlertCodegen() {
		alertCodegen = false;
	}

	public static boolean shouldCodegenTransaction() {
		return transactionCodegen;
	}

	public static boolean shouldCodegenAlerts() {
		return alertCodegen;
	}

	/**
	 * Any Throwable escaping command processing prints its trace and ends with exit code -1, while
	 * the help/invalid path exits with 1.
	 */
	public static void main(String[] args) throws Throwable {
		buildInfo = Controller.class.getPackage().getImplementationVersion();
		title = Controller.class.getPackage().getImplementationTitle();

		String command = System.getProperty("command");
		try {
			_processCommand(command, args);
		}
		catch (Throwable e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	public static Object sendCommandToListener(String command, String host, int listenerPort) throws ServiceException {
		return _sendCommandToListener(command, null, host, listenerPort);
	}

	public static Object sendCommandToListener(String command, String params, String host, int listenerPort) throws ServiceException {
		return _sendCommandToListener(command, params, host, listenerPort);
	}

	/**
	 * A live engine answers ping with a ResourceStats; connect or I/O failures return a message
	 * String instead, so the result is false without an exception.
	 */
	public static boolean isAlive(String host, int listenerPort) throws ServiceException {
		Object response = sendCommandToListener("ping", host, listenerPort);
		return response instanceof ResourceStats;
	}

	public static boolean isListening(String host, int listenerPort) throws ServiceException {
		Object response = sendCommandToListener("listening", host, listenerPort);
		return ((Boolean) response).booleanValue();
	}

	public static EnvironmentProperties getProperties() {
		return _ep;
	}

	public static void setProperties(EnvironmentProperties ep) {
		_ep = ep;
	}

	/**
	 * Once properties are cached, later calls return early, so the launch command recorded is the
	 * one from the first call.
	 */
	public static void loadConfigProperties(String command) throws ServiceException, IOException {
		if (_ep != null) {
			return;
		}
		EnvironmentProperties ep = EnvironmentProperties.loadConfigProperties();
		_ep = ep;
		_ep.setLaunchCommand(command);
	}

	private static void _initConsoleLog() throws Exception {
		LogManager.initLogToConsole();
		log = LogManager.getLogger(Controller.class, LogManager.LogComponent.CONTROLLER);
	}

	private static void _initFileLog() throws Exception {
		String logDir = System.getProperty("logDir");
		logToFile = false;
		File file = new File(logDir);
		logToFile = file.exists();
		if (!logToFile) {
			System.out.println(" Log location " + logDir + " does not exist. Output will be redirected to the console.");
		}

		if (logToFile) {
			String instanceName = System.getProperty("instance", "");
			// The instance name plus "_" goes into the file name only when it is non-blank. For
			// example, logDir "/logs/" with instance "n1" gives
			// "/logs/jvm_n1_<yyyyMMdd_HHmmss>.log".
			instanceName = (!StringUtil.isEmptyIgnoreSpace(instanceName) ? instanceName + "_" : "");
			DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

			// logDir is joined without a separator, so the property value must end with one.
			logFileName = logDir + "jvm_" + instanceName + df.format(new Date()) + ".log";
			LogManager.initLogToFile(logFileName);
		} else {
			LogManager.initLogToConsole();
		}
		log = LogManager.getLogger(Controller.class, LogManager.LogComponent.CONTROLLER);
	}

	private static void _processCommand(String command, String[] args) throws Throwable {
		// Blank, "help" and unknown commands all print the command list and exit with 1. The null
		// check comes first so that trim is never called on null, and the "invalid" message is
		// left out only for an explicit help request.
		if (StringUtil.isEmptyIgnoreSpace(command) || "help".equalsIgnoreCase(command.trim()) || !isSupportedCommand(command)) {
			if (command == null || !"help".equalsIgnoreCase(command.trim())) {
				System.out.println("A invalid or empty  command option " + command + " was supplied.");
			}
			System.out.println("The following commands are supported: ");
			for (int i = 0; i < AGS_CONTROLLER_COMMANDS.length; i++) {
				System.out.println(AGS_CONTROLLER_COMMANDS[i]);
			}
			System.exit(1);
		}
		command = command.trim();

		// Only start and trace log to a file from the outset; restart switches to file logging
		// later, after the old engine is down.
		if ("start".equalsIgnoreCase(command) || "trace".equalsIgnoreCase(command)) {
			_initFileLog();
		}
		else {
			_initConsoleLog();
		}

		// These tools run without loading the engine configuration or contacting a listener.
		if ("browseQueue".equalsIgnoreCase(command)) {
			MessageViewer.launch(args);
		}
		else if ("recycleTran".equalsIgnoreCase(command)) {
			MessageRecycler.launch(args);
		}
		else if ("test".equalsIgnoreCase(command)) {
			TestConnectivity.launch(args);
		}
		else if ("messageGen".equalsIgnoreCase(command)) {
			MessageGenerator.launchMessageGen(args);
		}
		else if ("messagePut".equalsIgnoreCase(command)) {
			MessageGenerator.launchMessagePut(args);
		}
		else {
			// Every remaining command needs the listener's host and port from configuration; a
			// missing or non-numeric port makes parseInt throw, and main then exits with -1.
			loadConfigProperties(command);
			ServiceFactory.setAdminUseOnly();
			String listenerPort = ServiceFactory.getInstance().getPropertyHelper().getProperty("ags_listener_port");
			String host = ServiceFactory.getInstance().getPropertyHelper().getProperty("ags_host");

			if ("start".equalsIgnoreCase(command)) {
				startAgs(host, Integer.parseInt(listenerPort), args);
			}
			else if ("trace".equalsIgnoreCase(command)) {
				// Trace is the start path with the "trace" system property set to true first, so
				// code started afterwards can see it.
				System.setProperty("trace", "true");
				startAgs(host, Integer.parseInt(listenerPort), args);
			}
			else if ("restart".equalsIgnoreCase(command)) {
				// Starts out assuming the engine is alive, so a failed probe still leads to a
				// shutdown attempt.
				boolean isAlive = true;
				try {
					Boolean respos = (Boolean) sendCommandToListener("listening", host, Integer.parseInt(listenerPort));
					isAlive = respos.booleanValue();
				}
				catch (Exception ex) {
				}
				if (isAlive) {
					_log(Level.INFO, "Sending command : shutdown to server");
					Object response = sendCommandToListener("shutdown", host, Integer.parseInt(listenerPort));
					_log(Level.INFO, response);
				}
				// Polls "listening" up to 5 times, 5 s apart, waiting roughly 25 s plus probe
				// time. An exception ends the loop with isAlive unchanged, which makes the restart
				// fail below.
				for (int i = 0; i < 5 && isAlive; i++) {
					try {
						Boolean respos = (Boolean) sendCommandToListener("listening", host, Integer.parseInt(listenerPort));
						isAlive = respos.booleanValue();
						if (isAlive) {
							Thread.sleep(5000);
						}
					}
					catch (Exception ex) {
						break;
					}
				}
				if (isAlive) {
					_log(Level.ERROR, "The Alert Engine at host " + host + " listener port" + listenerPort + " could not be shutdown.");
					_log(Level.ERROR, "Alert Engine restart failed.");
					System.exit(-1);
				}

				// Restart began with console logging; logging is reset and reopened on file before
				// the new engine starts.
				LogManager.reset();
				_initFileLog();

				startAgs(host, Integer.parseInt(listenerPort), args);
			}
			else {
				// Other listener commands go through the config-based overload; the reply is
				// printed and the process exits with 1 whatever the reply is.
				Object response = sendCommandToListener(command);
				System.out.println(response);
				System.exit(1);
			}
		}
	}

	/**
	 * Matching ignores case but not surrounding spaces; blank input is never supported.
	 */
	static boolean isSupportedCommand(String command) {
		if (StringUtil.isEmptyIgnoreSpace(command)) {
			return false;
		}
		boolean rval = false;
		for (int i = 0; i < AGS_CONTROLLER_COMMANDS.length; i++) {
			if (AGS_CONTROLLER_COMMANDS[i].equalsIgnoreCase(command)) {
				rval = true;
				break;
			}
		}
		return rval;
	}

	/**
	 * Same matching as isSupportedCommand, but only against the commands a listener accepts.
	 */
	static boolean isSupportedListenerCommand(String command) {
		if (StringUtil.isEmptyIgnoreSpace(command)) {
			return false;
		}
		boolean rval = false;
		for (int i = 0; i < AGS_LISTENER_COMMANDS.length; i++) {
			if (AGS_LISTENER_COMMANDS[i].equalsIgnoreCase(command)) {
				rval = true;
				break;
			}
		}
		return rval;
	}

	private static void startAgs(String host, int listenerPort, String[] args) throws Throwable {
		// Check if ags is already alive
		try {
			// A refused connection yields Boolean.FALSE rather than an exception, so a stopped
			// engine passes this check; any other failure is wrapped and rethrown.
			Boolean alive = (Boolean) sendCommandToListener("listening", host, listenerPort);
			if (alive.booleanValue()) {
				System.out.println("The Alert Engine cannot be started because it is already alive");
				Thread.currentThread().sleep(10);
				String errorStr = "Invalid operation: Attempting to start Alert Engine while it is already running";
				System.out.println(errorStr);
				// Goes through the config-based overload, so host and port are read again from
				// ServiceFactory rather than taken from the arguments.
				Object response = sendCommandToListener("echo", errorStr);
				System.exit(-1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException("Unexpected error checking ags status ", e);
		}

		System.out.println(title + " version " + buildInfo + " is starting");

		// With file logging, the banner is written to the log as well, and the console shows the
		// log file path.
		if (logToFile) {
			_log(Level.INFO, title + " version " + buildInfo + " is starting");
			System.out.println("See further messages at " + logFileName);
		}

		ServiceFactory.reset();
		_log(Level.INFO, "Alert Engine starting on user directory: " + System.getProperty("user.dir"));

		// The pid file is written before the server starts, so it exists while the engine runs.
		lookupPid();
		// Recorded as "start" even for trace and restart, so the properties report the same launch
		// command on every path.
		_ep.setLaunchCommand("start");
		Server main = null;
		try {
			main = Server.getInstance();
			main.start(args);
		}
		catch (Throwable ex) {
			// Failures from Server.start are logged at FATAL and not rethrown; one level of cause
			// is unwrapped so the log shows the underlying error's stack.
			Throwable cause = ex.getCause();
			Throwable error = (cause != null ? cause : ex);
			_log(Level.FATAL, "Unexpected error launching Alert Engine\n" + StringUtils.toString(error.getStackTrace(), "\n"));
		}

	}

	public static void lookupPid() {
		InputStream stdin = null;
		FileOutputStream fos = null;
		try {
			// Write the pid of the parent shell that launched this JVM ($PPID of /bin/sh) to ags.pid
			fos = new FileOutputStream("ags.pid");
			String[] cmd = {
				"/bin/sh",
				"-c",
				"echo $PPID"
			};
			Process p = Runtime.getRuntime().exec(cmd);

			stdin = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(stdin);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			StringBuffer buf = new StringBuffer();
			while ((line = br.readLine()) != null) {
				buf.append(line);
			}
			// readLine strips line endings, so the file holds only the digits, encoded in the
			// platform default charset.
			fos.write(buf.toString().getBytes());

			// ags.pid may be created by either the process user or the admin user, so all permissions
			// are granted to let either user work with it.
			String[] cmd2 = {
				"/bin/sh",
				"-c",
				"chmod 777 ags.pid"
			};
			// The chmod process is started but not waited for, so the permissions may change after
			// this method returns.
			p = Runtime.getRuntime().exec(cmd2);
		}
		catch (Throwable e) {
			_log(Level.WARN, "Unable to obtain Alert Engine process id " + e.getMessage());
		}
		finally {
			// Each stream is closed only if it was opened; a failure while closing is swallowed,
			// so lookupPid never throws.
			try {
				if (stdin != null) {
					stdin.close();
				}
				stdin = null;

				if (fos != null) {
					fos.close();
				}
				fos = null;
			}
			catch (Exception ex) {
				stdin = null;
				fos = null;
			}
			finally {
				stdin = null;
				fos = null;
			}
		}
	}

	public static Object sendCommandToListener(String command) throws ServiceException {
		return sendCommandToListener(command, null);
	}

	/**
	 * Host and port come from configuration. The "sor" data source is closed after every call,
	 * including failed ones, so a one-off command does not leave it open.
	 */
	static Object sendCommandToListener(String command, String params) throws ServiceException {
		try {
			String listenerPort = ServiceFactory.getInstance().getPropertyHelper().getProperty("ags_listener_port");
			String host = ServiceFactory.getInstance().getPropertyHelper().getProperty("ags_host");
			return _sendCommandToListener(command, params, host, Integer.parseInt(listenerPort));
		}
		finally {

			BaseDataSource ds = ServiceFactory.getInstance().getDataSource("sor");
			if (ds != null) {
				try {
					ds.close();
				}
				catch (Exception ex) {
					System.out.println("Error closing data source:" + ex);
				}
			}
		}
	}

	/**
	 * The wire format is one UTF command string, an optional UTF params string, then one
	 * serialized object back. The listener must know from the command whether params follow,
	 * because nothing marks their presence.
	 */
	private static Object _sendCommandToListener(String command, String params, String host, int listenerPort) throws ServiceException {
		ObjectOutputStream dos = null;
		ObjectInputStream din = null;
		Socket socket = null;

		try {
			command = command.trim();
			SocketAddress sockaddr = new InetSocketAddress(host, listenerPort);
			socket = new Socket();
			// The connect attempt gives up after 3 s, and the read of the reply after 30 s.
			socket.connect(sockaddr, 3000); // 3 seconds timeout
			socket.setSoTimeout(30000);
			// The output stream is built before the input stream because ObjectInputStream's
			// constructor blocks until the peer's stream header arrives.
			dos = new ObjectOutputStream(socket.getOutputStream());
			din = new ObjectInputStream(socket.getInputStream());
			dos.writeUTF(command);
			if (params != null) {
				dos.writeUTF(params);
			}
			dos.flush();
			_log(Level.DEBUG, "Issued command : " + command + " to server");

			Object response = din.readObject();

			return response;
		}
		catch (ConnectException e) {
			if ("ping".equalsIgnoreCase(command)) {
				return "Unable to connect to the Alert Engine";
			}
			else if ("listening".equalsIgnoreCase(command)) {
				return Boolean.FALSE;
			}
			else {
				throw new ServiceException("Unable to connect to the Alert Engine");
			}
		}
		catch (IOException e) {

			if ("ping".equalsIgnoreCase(command)) {
				return "The Alert Engine is not responding";
			}
			else if ("listening".equalsIgnoreCase(command)) {
				return Boolean.FALSE;
			}
			else {
				throw new ServiceException("The Alert Engine is not responding");
			}
		}
		catch (Exception e) {
			// Reached, for example, by a ClassNotFoundException from readObject; the full stack is
			// logged and carried in the exception message.
			String stackTrace = StringUtils.toString(e.getStackTrace(), "\n\t");
			String msg = "Unexpected error executing command: " + command + " " + e + "\n" + stackTrace;
			_log(Level.ERROR, msg);
			throw new ServiceException(msg, e);
		}
		finally {
			// Each close is guarded on its own, so a failure closing one stream still lets the
			// others and the socket be closed.
			if (dos != null) {
				try {
					dos.close();
				}
				catch (Exception e) {
					System.out.println("Error closing socket output stream" + e);
				}
			}
			if (din != null) {
				try {
					din.close();
				}
				catch (Exception e) {
					System.out.println("Error closing socket input stream" + e);
				}
			}
			if (socket != null) {
				try {
					socket.close();
				}
				catch (Exception e) {
					System.out.println("Error closing socket" + e);
				}
			}
		}
	}

	/**
	 * Starts console logging on first use if no logger exists; if that fails, the message goes to
	 * stdout with the init error. Levels other than DEBUG, ERROR, WARN and FATAL are logged as
	 * INFO.
	 */
	private static void _log(Level level, Object obj) {
		if (log == null) {
			try {
				_initConsoleLog();
			}
			catch (Throwable th) {
				System.out.println(level + " Controller: " + obj + " [" + th.getMessage() + "]");
			}
		}

		if (log != null) {
			if (Level.DEBUG.equals(level)) {
				log.debug(obj);
			}
			else if (Level.ERROR.equals(level)) {
				log.error(obj);
			}
			else if (Level.WARN.equals(level)) {
				log.warn(obj);
			}
			else if (Level.FATAL.equals(level)) {
				log.fatal(obj);
			}
			else {
				log.info(obj);
			}
		}
	}
}
