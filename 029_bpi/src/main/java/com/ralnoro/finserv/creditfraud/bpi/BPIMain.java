package com.ralnoro.finserv.creditfraud.bpi;

import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Mainline for BPI Service.
 */
public class BPIMain {

    private static final Logger log = Logger.getLogger(BPIMain.class);

    public static void main(String[] args) {

    	// Establish logging defaults.   Instead of relying exclusively on
    	// the presence of log4j.properties file on the classpath, use our own
    	// properties if they are not found.  Write the log file to the directory
    	// named by the logFilePrefix system property, or the temp directory.
    	startLogging();
    	log.debug("Entering BPIMain mainline");
        
    	// Step 1. Get a configuration object
    	Configuration config = null;
    	try {
    		ConfigurationFactory factory = ConfigurationFactory.newInstance();
    		config = factory.newConfiguration();
    	} catch (ConfigurationException ce) {
    		String message = "Could not create configuration object";
    		log.fatal("Could not create configuration object", ce);
    		System.err.println("Could not create configuration object");
    		// Exiting here guarantees that config is non-null below.
    		System.exit(-1);
    	}
    	log.debug("Configuration object created");

    	// Step 2.  If the command service is not yet running, init the
    	// BPI bootstrap, then start the command telnet server.
    	int telnetPort = config.getTelnetPort();
    	// Only one instance serves the telnet port. If something already answers "ping" there,
    	// this process does nothing and exits. Otherwise main returns after starting the
    	// non-daemon command thread, which keeps the process running.
    	if (!BPI.isCommandServiceRunning("localhost", telnetPort)) {
    		log.info("Command service is not yet running.  Starting it now");

    		// Initialize the BPI global application objects
    		BPI.init(config);
    		BPI.startCommandService();
    		log.info("Command service has been started");
    	}
    }
    
    /**
     * Does nothing when log4j.properties is at the classpath root, leaving log4j's own
     * initialization in charge.
     */
    static final void startLogging() {

    	URL log4jURL = BPIMain.class.getResource("/log4j.properties");     	

    	if (log4jURL != null) {
    		return;
    	}
    	
    	try {
    		// logFilePrefix names a directory and defaults to java.io.tmpdir. The mkdirs result is
    		// not checked.
    		String logFilePrefix = System.getProperty("logFilePrefix", System.getProperty("java.io.tmpdir"));
    		File logFileDir = new File(logFilePrefix).getCanonicalFile();
    		logFileDir.mkdirs();
    		String simpleName = "bpi.log";
    		File logFile = new File(logFileDir, "bpi.log");
    		Properties prop = new Properties();
    		prop.put("log4j.rootLogger", "INFO,A");
    		prop.put("log4j.appender.A", "org.apache.log4j.DailyRollingFileAppender");
    		// A pattern of months means the log rolls once per month, and the closed file gets a
    		// ".yyyy-MM" suffix.
    		prop.put("log4j.appender.A.DatePattern", "'.'yyyy-MM");
    		prop.put("log4j.appender.A.file", logFile.getCanonicalPath());
    		prop.put("log4j.appender.A.layout", "org.apache.log4j.PatternLayout");
    		prop.put("log4j.appender.A.layout.ConversionPattern", "%d [%t] %-5p %C{1}.%M():%L %m%n");
    		// The root logger is at INFO, but this package logs at DEBUG, so its debug messages
    		// are written too.
    		prop.put("log4j.logger.com.sas.finserv.creditfraud.bpi", "DEBUG");
    		PropertyConfigurator.configure(prop);
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    	}
	}
    
}
