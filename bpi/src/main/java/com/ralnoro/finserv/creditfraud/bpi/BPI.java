/*
 * Holds the process-wide service objects and the threads that run them as static fields, so all
 * parts of the program share one set. init must run first: it stores the configuration and builds
 * each service, mostly through factories. startCommandService then runs the command service on a
 * non-daemon thread, and startBPIService checks that the OSE host answers before running
 * BPIService on a daemon thread. A null thread field means that service is not running; the stop
 * methods clear these fields, and BPIService clears its own through the setters.
 * isCommandServiceRunning checks over a socket for a command service that is already listening.
 */
package com.ralnoro.finserv.creditfraud.bpi;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.BatchWindowService;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.BatchWindowServiceFactory;
import com.ralnoro.finserv.creditfraud.bpi.command.CommandService;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadataFactory;
import com.ralnoro.finserv.creditfraud.bpi.os.OperatingSystem;
import com.ralnoro.finserv.creditfraud.bpi.os.OperatingSystemFactory;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.OSEClient;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.OSEClientFactory;
import com.ralnoro.finserv.creditfraud.bpi.transaction.TransactionProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * BPI Singleton object.  Provides access to global BPI application objects.
 */
public class BPI {
	private static final Logger log = Logger.getLogger(BPI.class);

	// GLOBAL APPLICATION OBJECTS /////////////////////////////////////////////////////
	private static Configuration              config        = null;
	/**
	 * Each of these stays null until init assigns it.
	 */
	private static OperatingSystem            os            = null;
	private static OSEClient                  oseClient     = null;
	private static TransactionMetadata        tmd           = null;
	private static BPIService                 bpiService    = null;
	private static BatchWindowService         bws           = null;
	private static TransactionProcessor       tps           = null;
	private static CommandService             commandService = null;
	
	// BACKGROUND INFRASTRUCTURE THREADS //////////////////////////////////////////////
	private static Thread commandServiceThread = null;

	// SERVICE THREADS ///////////////////////////////////////////////////////////////////
	private static Thread bpiServiceThread = null;
	/**
	 * Assigned and cleared from outside through the setters; BPIService sets these as it starts
	 * the batch window service and as batch windows start and end.
	 */
	private static Thread batchWindowServiceThread = null;
	private static Thread transactionProcessorThread = null;

	// ACCESSOR METHODS ///////////////////////////////////////////////////////////////

	public static Configuration getConfiguration() {
		return config;
	}

	public static OperatingSystem getOperatingSystem() {
		return os;
	}
	
	public static OSEClient getOSEClient() {
		return oseClient;
	}
	
	public static TransactionMetadata getTransactionMetadata() {
		return tmd;
	}
	
	public static BPIService getBPIService() {
		return bpiService;
	}
	
	public static BatchWindowService getBatchWindowService() {
		return bws;
	}
	
	public static TransactionProcessor getTransactionProcessor() {
		return tps;
	}
	
	public static CommandService getCommandService() {
		return commandService;
	}

	// INFRASTRUCTURE THREAD ACCESSOR METHODS ///////////////////////////////////////

	public static Thread getCommandServiceThread() {
		return commandServiceThread;
	}

	public static void setCommandServiceThread(Thread thread) {
		commandServiceThread = thread;
	}
	
	// SERVICE THREAD ACCESSOR METHODS ///////////////////////////////////////////////

	public static Thread getBPIServiceThread() {
		return bpiServiceThread;
	}

	public static void setBPIServiceThread(Thread thread) {
		bpiServiceThread = thread;
	}
	
	public static Thread getBatchWindowServiceThread() {
		return batchWindowServiceThread;
	}

	public static void setBatchWindowServiceThread(Thread thread) {
		batchWindowServiceThread = thread;
	}
	
	public static Thread getTransactionProcessorThread() {
		return transactionProcessorThread;
	}
	
	public static void setTransactionProcessorThread(Thread thread) {
		transactionProcessorThread = thread;
	}
	
	
	// INITIALIZATION METHODS ///////////////////////////////////////////////////////
	
	
	public static void init(Configuration config) {
		// Stored before any service is built, so the configuration is set even if a later factory
		// throws.
		BPI.config = config;
		
		// Services are built in this order; if a factory throws ConfigurationException, objects
		// created before it keep their values and the rest stay null, and the error is only
		// logged, not rethrown to the caller.
		try {
			os = OperatingSystemFactory.newInstance().newOperatingSystem();
			log.info(MessageFormat.format("Operating system is {0}", os));
			oseClient = OSEClientFactory.newInstance().newOSEClient();
			log.info(MessageFormat.format("OSE client is {0}", oseClient));
			tmd = TransactionMetadataFactory.newInstance().newTransactionMetadata();
			log.info(MessageFormat.format("Transaction metadata is {0}", tmd));
			// BPIService, TransactionProcessor and CommandService are constructed directly rather
			// than through a factory.
			bpiService = new BPIService();
			bws = BatchWindowServiceFactory.newInstance().newBatchWindowService();
			log.info(MessageFormat.format("Batch window service is {0}", bws));
			tps = new TransactionProcessor();
			commandService = new CommandService();
		} catch (ConfigurationException ce) {
			log.error("Could not initialize BPI service", ce);
		}
	}
	
	
	// LIFE CYCLE METHODS - COMMAND TELNET SERVER ///////////////////////////////////

	public static void startCommandService() {
		// Only the configuration is checked here, so calling this before init logs an error and
		// starts nothing.
		if (config == null) {
			log.info("No configuration object found");
			log.error("Could not start BPI");
		} else {
			log.info("Starting command service");
			
			commandServiceThread = new Thread(commandService);
			// Non-daemon, so this thread keeps the JVM alive after BPIMain.main returns.
			commandServiceThread.setDaemon(false);
			commandServiceThread.start();
			log.info("Command service thread started");
		}
	}
	
	public static void stopCommandService() {
		if (commandService == null ) {
			log.warn("No command service was found");
		} else {
			// A null or NEW thread was never started, and a TERMINATED one has already left its
			// run method; only a thread in any other state gets shutdown called.
			if (commandServiceThread == null || commandServiceThread.getState() == Thread.State.NEW) {
				log.warn("The command service was never started");
			} else if (commandServiceThread.getState() == Thread.State.TERMINATED) {
				log.info("Command service thread was already terminated");
			} else {
				log.info("Stopping the command service");
				commandService.shutdown();
				// Clearing the field marks the command service as stopped.
				commandServiceThread = null;
				log.info("Command service stopped");	
			}
		}
	}
	
	
	// LIFE CYCLE METHODS - BPI SERVICE (BATCH WINDOW SERVER) ////////////////////////
	
	public static void startBPIService() {
		// A non-null thread field counts as running; BPIService.run clears this field in its
		// finally block when it exits, so a service that has ended can be started again.
		if (bpiServiceThread != null) {
			String message = "BPI service is already running";
			log.info("BPI service is already running");
			return;
		}
		log.info("Verifying OSE host availability");
		// Uses the configuration from init; an unreachable host ends this call before any thread
		// is created.
		String hostName = config.getOSEHost();
		boolean reachable = verifyOSEisReachable(hostName);
		if (!reachable) {
			String template = "''{0}'' is not a reachable host name";
			String message = MessageFormat.format("''{0}'' is not a reachable host name", hostName);
			log.error(message);
			return;
		}
		if (log.isInfoEnabled()) {
			String template = "OSE host name is ''{0}''";
			String message = MessageFormat.format("OSE host name is ''{0}''", hostName);
			log.info(message);
		}

		// Start the BPI service
		bpiServiceThread = new Thread(bpiService);
		// Daemon, unlike the command service thread, so this thread alone does not keep the JVM
		// running.
		bpiServiceThread.setDaemon(true);
		bpiServiceThread.start();
	}

	public static void stopBPIService() {
		if (bpiService == null) {
			log.warn("No BPI service was found");
		} else {
			if (bpiServiceThread == null || bpiServiceThread.getState() == Thread.State.NEW) {
				log.warn("The BPI service was never started");
			} else if (bpiServiceThread.getState() == Thread.State.TERMINATED) {
				log.info("BPI service thread was already terminated");
			} else {
				log.info("Stopping the BPI service");
				// BPIService.shutdown interrupts the BPI service thread, whose run method then
				// stops any transaction processor and clears the thread fields it set.
				bpiService.shutdown();
				bpiServiceThread = null;
				log.info("BPI service stopped");	
			}
		}
	}
	
	public static final boolean verifyOSEisReachable(String hostName) {
		log.info("Verifying OSE host availability");
		boolean reachable = false;
		try {
			InetAddress hostAddr = InetAddress.getByName(hostName);
			// Waits up to 5000 ms for a reply; an unknown host name or an I/O error is logged as a
			// warning and leaves the result false.
			reachable = hostAddr.isReachable(5000);
		} catch (UnknownHostException uhe) {
			String template = "{0} is an unknown host name";
			String message = MessageFormat.format("{0} is an unknown host name", hostName);
			log.warn(message);
		} catch (IOException ioe) {
			String template = "I/O exception occurred trying to reach {0}";
			String message = MessageFormat.format("I/O exception occurred trying to reach {0}", hostName);
			log.warn(message, ioe);
		}
		return reachable;
	}
	
	
	// UTILITY METHODS ///////////////////////////////////////////////////////////////

	public static boolean isCommandServiceRunning(String host, int port) {
		
		log.debug(String.format("Entry: host=%s port=%d", host, port));
		boolean isRunning = false;
		
		Socket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		
		try {
			// The inner finally closes the reader, the writer and then the socket. Any
			// IOException, whether from connecting, reading or closing, reaches the outer catch
			// and leaves isRunning at the value it held, so a failed close after a reply still
			// returns true.
			try {
				// Step 1. Open a connection to the server.
				log.debug(String.format("Trying to open connection to %s port %d", host, port));
				// If nothing listens on the port, the connection fails with an IOException and the
				// method returns false.
				socket = new Socket(host, port);
				log.debug("Opened socket");
				
				// Get an output stream on the socket
				out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
				log.debug("Opened output stream");
				
				// Get an input stream from the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				log.debug("Opened input stream");
				
				// Invoke the PING command
				out.println("ping");
				out.flush();
				log.debug("Sent PING command");
				
				// Read the response.  Any response line means the service is running.
				String line = in.readLine();
				log.debug("Read response.  Response is " + line);
				// Any line, even an empty one, counts as running; null means the server closed the
				// stream without replying.
				isRunning = (line != null) ? true : false;
				log.debug("isRunning is now " + isRunning);
			} finally {
				if (in != null) {
					in.close();
					log.debug("Closed input stream");
				}
				if (out != null) {
					out.close();
					log.debug("Closed output stream");
				}
				if (socket != null) {
					socket.close();
					log.debug("Closed socket");
				}
			}
		} catch (IOException ioe) {
			log.debug("IO Exception " + ioe.getMessage());
		}

		log.debug("Exit - isRunning=" + isRunning);
		return isRunning;
	}

	public static boolean isBPIServiceRunning() {
		// Only the thread field is checked; stopBPIService and the finally block in BPIService.run
		// are what set it back to null.
		return (bpiServiceThread != null);
	}
}
