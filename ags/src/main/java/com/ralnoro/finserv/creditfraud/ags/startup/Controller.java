package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.service.FcmSemaphore;
import com.ralnoro.finserv.creditfraud.ags.service.SemaphoreService;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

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

public class Controller implements Constants {

	private static Logger log;

	public static final Date BIRTH_DATE_TIME = new Date();
	public static final boolean WRITE_RANDOM_MESSAGES = true;
	private static String buildInfo;
	private static String title;

	public static String getBuildInfo() {
		return buildInfo;
	}

	public static String getTitle() {
		return title;
	}

	private static boolean transactionCodegen = true;
	private static boolean alertCodegen = true;
	private static volatile boolean master = false;

	private static EnvironmentProperties _ep;

	/**
	 * Disable transaction generation.
	 */
	public static void disableTransactionCodegen() {
		transactionCodegen = false;
	}

	/**
	 * Disable alert generation.
	 */
	public static void disableAlertCodegen() {
		alertCodegen = false;
	}

	/**
	 * Returns true if transactions should be generated.
	 * 
	 * @return
	 */
	public static boolean shouldCodegenTransaction() {
		return transactionCodegen;
	}

	/**
	 * Returns true if alerts should be generated.
	 * 
	 * @return
	 */
	public static boolean shouldCodegenAlerts() {
		return alertCodegen;
	}

	/**
	 * Main function
	 * 
	 * @param args
	 * @throws Throwable
	 */
	public static void main(String[] args) throws Throwable {
		buildInfo = Controller.class.getPackage().getImplementationVersion();
		title = Controller.class.getPackage().getImplementationTitle();
		
		String command = System.getProperty("command");

		try {
			_processCommand(command, args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Sends a command without parameters to the AGS listener at the given
	 * host and listenerPort.
	 * 
	 * @param command
	 * @return
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	public static Object sendCommandToListener(AgsCommand command, String host, int listenerPort)
			throws ServiceException {
		return _sendCommandToListener(command, null, host, listenerPort);
	}

	/**
	 * Sends a command to the AGS listener using the parameters specified on the
	 * host and listenerPort arguments. The params argument should be a
	 * space-delimited set of values.
	 * 
	 * @param command
	 * @param params
	 * @param host
	 * @param listenerPort
	 * @return
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	public static Object sendCommandToListener(AgsCommand command, String params, String host, int listenerPort)
			throws ServiceException {
		return _sendCommandToListener(command, params, host, listenerPort);
	}

	/**
	 * Check if the AGS listener at the given host and listenerPort is alive.
	 * 
	 * @return
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	public static boolean isAlive(String host, int listenerPort) throws ServiceException {
		Object response = sendCommandToListener(AgsCommand.PING, host, listenerPort);
		return response instanceof ResourceStats;
	}

	public static boolean isMaster() {
		return master;
	}

	protected static boolean setMaster(boolean master) {
		if (master == Controller.master) {
			return master;
		}
		if (master) {
			log.info("Becoming Master AGS");
			SemaphoreService semService = ServiceFactory.getInstance().getSemaphoreService();
			FcmSemaphore sem = semService.getSemaphore("ags_highlights_active_semaphore");
			if (sem != null) {
				semService.deleteSemaphore(sem);
			}
		} else {
			log.info("Becoming Slave AGS");
		}
		boolean prevValue = Controller.master;
		Controller.master = master;
		return prevValue;
	}

	/**
	 * Check if the AGS listener at the given host and listenerPort is
	 * listening.
	 * 
	 * @return
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	public static boolean isListening(String host, int listenerPort) throws ServiceException {
		Object response = sendCommandToListener(AgsCommand.LISTENING, host, listenerPort);
		return (Boolean) response;
	}

	public static EnvironmentProperties getProperties() {
		return _ep;
	}

	public static void setProperties(EnvironmentProperties ep) {
		_ep = ep;
	}

	/**
	 * Load the configuration properties if not already loaded.
	 * 
	 */
	public static void loadConfigProperties(String command) throws ServiceException, IOException {
		if (_ep != null) {
			return;
		}
		
		_ep = EnvironmentProperties.loadConfigProperties();
		_ep.setLaunchCommand(command);
	}

	/**
	 * Initialize logging for the Controller
	 */
	private static void _initConsoleLog() throws Exception {
		LogManager.initLogToConsole();
		log = LogManager.getLogger(Controller.class, LogManager.LogComponent.CONTROLLER);
	}

	private static String logFileName = "";
	private static boolean logToFile = false;
	/**
	 * Initialize logging for the Controller
	 */
	private static void _initFileLog() throws Exception {
		String logDir = System.getProperty("logDir");
		logToFile = false;
		File file = new File(logDir);
		logToFile = file.exists();
		if(!logToFile){
			System.out.println(" Log location "+ logDir + " does not exist. Output will be redirected to the console.");
		}
		if(logToFile){
			String instanceName = System.getProperty("instance", "");
			instanceName = !StringUtil.isEmptyIgnoreSpace(instanceName) ? instanceName+"_" : "";
			
			DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			logFileName = logDir+"jvm_"+instanceName+df.format(new Date())+".log";
			LogManager.initLogToFile(logFileName);
		}
		else {
			LogManager.initLogToConsole();
		}
		log = LogManager.getLogger(Controller.class, LogManager.LogComponent.CONTROLLER);
	}

	/**
	 * Executes the given command, passing in the command-line arguments.
	 * 
	 * @param command
	 * @param args
	 * @throws Throwable
	 */
	private static void _processCommand(String command, String[] args) throws Throwable {
		AgsCommand agsCommand = AgsCommand.getAgsCommand(command);
		if (agsCommand == null) {
			agsCommand = AgsCommand.HELP;
			System.out.println("An invalid or empty  command option \"" + command + "\" was supplied.");
		}
		if (agsCommand == AgsCommand.HELP) {
			for (AgsCommand cmd : AgsCommand.values()) {
				System.out.println(cmd.getCommand() + " -- " + cmd.getDescription());
			}
			System.exit(1);
		}

		switch (agsCommand) {
		case START:
		case TRACE:
			// in these cases we write to the log file always
			_initFileLog();
			break;
		default:
			_initConsoleLog();
		}

		Class<? extends CommandHandler> handlerClass = agsCommand.getCommandHandlerClass();
		CommandHandler handler = null;
		if (handlerClass != null) {
			handler = handlerClass.newInstance();
		}

		switch (agsCommand) {
		case BROWSEQUEUE:
		case RECYCLE_TRANSACTIONS:
		case TEST:
		case MESSAGEGEN:
		case MESSAGEPUT:
			// run the command without loading config properties or starting
			// server
			handler.processCommand(args, null);
			break;
		default:
			loadConfigProperties(command);
			ServiceFactory.setAdminUseOnly();
			String listenerPort = ServiceFactory.getInstance().getPropertyHelper()
					.getProperty("ags_listener_port");
			String host = ServiceFactory.getInstance().getPropertyHelper().getProperty("ags_host");

			/*
			 * trap special commands that we handle here rather than by
			 * calling methods on Server
			 */
			switch (agsCommand) {
			case START:
				break;
			case TRACE:
				// enable global trace before starting
				System.setProperty("trace", "true");
				break;
			case RESTART:
				restartAgs(host, Integer.parseInt(listenerPort), args);
				return;
			default:
				// forward command to AGS server
				Object response = sendCommandToListener(agsCommand, convertArgsToString(args));
				System.out.println(response);
				System.exit(1);
				return;
			}

			startAgs(host, Integer.parseInt(listenerPort), args);
		}
	}

	public static String convertArgsToString(String[] args) {
		StringBuffer bfr = new StringBuffer();
		if (args != null) {
			for (String arg : args) {
				bfr.append(" ");
				bfr.append(arg);
			}
		}
		return bfr.toString();
	}

	/**
	 * Shuts down AGS (if running) and starts it again.
	 * 
	 * @param host
	 * @param listenerPort
	 * @throws Throwable
	 */
	private static void restartAgs(String host, int listenerPort, String[] args) throws Throwable {
		// try to see if alive
		boolean isAlive = true;
		// need to know listener
		try {
			Boolean respos = (Boolean) sendCommandToListener(AgsCommand.LISTENING, host, listenerPort);
			isAlive = respos.booleanValue();
		} catch (Exception exp) {
			// assume no listener if exception?
		}
		if (isAlive) {
			_log(Level.INFO, "Sending command : " + AgsCommand.SHUTDOWN.getCommand() + " to server");
			Object response = sendCommandToListener(AgsCommand.SHUTDOWN, host, listenerPort);
			_log(Level.INFO, response);
		}
		// wait for server to shutdown
		for (int i = 0; i < 5; i++) {
			if (!isAlive) {
				break;
			}
			// need to know listener
			try {
				Boolean respos = (Boolean) sendCommandToListener(AgsCommand.LISTENING, host, listenerPort);
				isAlive = respos.booleanValue();
				if (isAlive) {
					Thread.sleep(5000);
				}
			} catch (Exception exp) {
				break; // assume not alive if exception
			}
		}
		if (isAlive) {
			// issue
			_log(Level.ERROR, "The Alert Engine at host " + host + " listener port" + listenerPort
					+ " could not be shutdown.");
			_log(Level.ERROR, "Alert Engine restart failed.");
			// exit
			System.exit(-1);
		}
		
		LogManager.reset();
		_initFileLog();
		startAgs(host, listenerPort, args);
	}

	/**
	 * Starts the AGS Server.
	 * 
	 * @param args
	 * @throws Throwable
	 */
	private static void startAgs(String host, int listenerPort, String[] args) throws Throwable {
		
	    try {
			Boolean alive = (Boolean) sendCommandToListener(AgsCommand.LISTENING, host, listenerPort);
			
			if (alive) {
				// There is another instance of the Alert Engine Server running
				System.out.println("The Alert Engine cannot be started because it is already alive");

				Thread.currentThread();
				Thread.sleep(10);		 
				String errorStr = "Invalid operation: Attempting to start Alert Engine while it is already running";

				// print the error to the console
				System.out.println(errorStr);

				// send the error to the server so it can be written to the log
				// there
				sendCommandToListener(AgsCommand.ECHO, errorStr);
				System.exit(-1);
			} 
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException("Unexpected error checking ags status ",e);
		}
	    
		System.out.println(title +" version "+buildInfo +" is starting");
		if(logToFile){
			_log(Level.INFO, title +" version "+buildInfo +" is starting");
			System.out.println("See further messages at "+logFileName);
		}
		
		ServiceFactory.reset();

		// print current dir to logs
		_log(Level.INFO, "Alert Engine starting on user directory: " + System.getProperty("user.dir"));

		lookupPid();
		
		_ep.setLaunchCommand(AgsCommand.START.getCommand());
		
		try 
		{
			Server main = Server.getInstance();
			main.start(args);
		} 
		catch (Throwable e) 
		{
			Throwable cause = e.getCause();
			Throwable error = (cause != null) ? cause : e;
			
			_log(Level.FATAL, "Unexpected error launching Alert Engine\n" + StringUtils.toString(error.getStackTrace(), "\n"));			
			System.exit(-1);
		}
		
	}

	public static void lookupPid() {

		InputStream stdin = null;
		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream("ags.pid");
			// get process id
			String[] cmd = {
					"/bin/sh",
					"-c",
					"echo $PPID" };
			Process p = Runtime.getRuntime().exec(cmd);

			stdin = p.getInputStream();

			InputStreamReader isr = new InputStreamReader(stdin);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			StringBuffer buf = new StringBuffer();
			while ((line = br.readLine()) != null) {
				buf.append(line);
			}

			fos.write(buf.toString().getBytes());
			// change permissions of ags.pid to allow others to read
			String[] cmd2 = { "/bin/sh", "-c", "chmod 644 ags.pid" };
			p = Runtime.getRuntime().exec(cmd2);

		} catch (Throwable exp) {
			_log(Level.WARN, "Unable to obtain Alert Engine process id " + exp.getMessage());
		} finally {
			try {
				if (stdin != null) {
					stdin.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception exp) {
				// don't care
			}
		}

	}

	public static Object sendCommandToListener(AgsCommand command) throws ServiceException {
		return sendCommandToListener(command, null);
	}

	static Object sendCommandToListener(AgsCommand command, String params) throws ServiceException {
		try {
			String listenerPort = ServiceFactory.getInstance().getPropertyHelper()
					.getProperty("ags_listener_port");
			String host = ServiceFactory.getInstance().getPropertyHelper().getProperty("ags_host");
			return _sendCommandToListener(command, params, host, Integer.parseInt(listenerPort));
		} finally {
			// close the datasource manually
			BaseDataSource ds = ServiceFactory.getInstance().getDataSource("sor");
			if (ds != null) {
				try {
					ds.close();
				} catch (Exception exp) {
					System.out.println("Error closing data source:" + exp);
				}
			}
		}
	}

	private static Object _sendCommandToListener(AgsCommand command, String params, String host, int listenerPort)
			throws ServiceException {
		
		ObjectOutputStream dos = null;
		ObjectInputStream din = null;
		Socket socket = null;
		try {
			SocketAddress sockaddr = new InetSocketAddress(host, listenerPort);

			socket = new Socket();
			// timeout after 3 seconds
			socket.connect(sockaddr, 3000);
			// wait 30 seconds for a response
			socket.setSoTimeout(30000);

			dos = new ObjectOutputStream(socket.getOutputStream());
			din = new ObjectInputStream(socket.getInputStream());

			AgsCommandRequest req = new AgsCommandRequest(command, params);
			dos.writeObject(req);
			dos.flush();

			_log(Level.DEBUG, "Issued command : " + command.getCommand() + " to server");

			Object response = din.readObject();
			return response;
		} catch (ConnectException exp) {
			switch (command) {
			case PING:
				return "Unable to connect to the Alert Engine";
			case LISTENING:
				return Boolean.FALSE;
			default:
				throw new ServiceException("Unable to connect to the Alert Engine");
			}
		} catch (IOException ioe) {
			switch (command) {
			case PING:
				return "Unable to connect to the Alert Engine";
			case LISTENING:
				return Boolean.FALSE;
			default:
				throw new ServiceException("The Alert Engine is not responding");
			}
		} catch (Exception e) {
			String stackTrace = StringUtils.toString(e.getStackTrace(), "\n\t");
			String msg = "Unexpected error executing command: "+command.getCommand()+" "+e+"\n"+stackTrace; 
			_log(Level.ERROR, msg );
			throw new ServiceException(msg, e );
		} finally {
			// close the streams
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception exp) {
					System.out.println("Error closing socket output stream" + exp);
				}
			}
			if (din != null) {
				try {
					din.close();
				} catch (Exception exp) {
					System.out.println("Error closing socket input stream" + exp);
				}
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (Exception exp) {
					System.out.println("Error closing socket" + exp);
				}
			}
		}
	}

	private static void _log(Level level, Object obj) {
		if (log == null) {
			try {
				_initConsoleLog();
			} catch (Throwable th) {
				System.out.println(level + " Controller: " + obj + " [" + th.getMessage() + "]");
			}
		}

		if (log != null) {
			if (Level.DEBUG.equals(level)) {
				log.debug(obj);
			} else if (Level.ERROR.equals(level)) {
				log.error(obj);
			} else if (Level.WARN.equals(level)) {
				log.warn(obj);
			} else if (Level.FATAL.equals(level)) {
				log.fatal(obj);
			} else
				log.info(obj);
		}
	}

}
