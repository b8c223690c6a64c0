package com.ralnoro.finserv.creditfraud.bpi;

import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The main program.
 */
public class BPIMain {
   private static final Logger log = Logger.getLogger(BPIMain.class);

   /**
    * The main program
    *
    * @param args the command line arguments
    */
   public static void main(String[] args) {
      // Logging is configured before anything else so that every later log call in main goes to
      // the chosen appender.
      startLogging();

      StringBuilder sb = new StringBuilder();

      final String title = BPIMain.class.getPackage().getImplementationTitle();
      if (!StringUtil.isEmpty(title)) {
         sb.append(title);
      }

      final String buildInfo = BPIMain.class.getPackage().getImplementationVersion();
      if (!StringUtil.isEmpty(buildInfo)) {
         sb.append(" version ");
         sb.append(buildInfo);
      }

      // Either value is null when the jar manifest lacks it, and string concatenation then writes
      // the text null.
      log.info(title + " version " + buildInfo + " is starting");

      log.debug("Entering BPIMain mainline");

      Configuration config = null;

      try {
         ConfigurationFactory factory = ConfigurationFactory.newInstance();

         config = factory.newConfiguration();

      } catch (ConfigurationException e) {
         String message = "Could not create configuration object";
         log.fatal(message, e);
         System.err.println(message);
         // Exiting here keeps the code below from reaching config while it is still null.
         System.exit(-1);
      }

      log.debug("Configuration object created");

      // The command service is started only when nothing answers on the telnet port on localhost,
      // so a second launch just returns from main.
      if (!BPI.isCommandServiceRunning("localhost", config.getTelnetPort())) {
         log.info("Command service is not yet running.  Starting it now");

         BPI.init(config);

         BPI.startCommandService();

         log.info("Command service has been started");
      }
   }

   /**
    * Start Log4j logging. If no log4j.properties resource is on the classpath, a rolling file appender is configured
    * in the directory given by the logFilePrefix system property (default: java.io.tmpdir).
    */
   static final void startLogging() {
      URL log4jURL = BPIMain.class.getResource("/log4j.properties");

      // A log4j.properties on the classpath takes precedence, and log4j then reads it through its
      // own default setup.
      if (log4jURL!=null) {
         System.out.println(" props found"+log4jURL.toString());
         return;
      }

      try {

         String logFilePrefix = System.getProperty("logFilePrefix", System.getProperty("java.io.tmpdir"));

         // I want the canonical path name for the log file directory
         File logFileDir = new File(logFilePrefix).getCanonicalFile();

         // This creates the directory tree if it is absent, so the appender can open its file.
         logFileDir.mkdirs();

         DateFormat df = new SimpleDateFormat("yyyyMMdd");

         // The name carries the startup date in yyyyMMdd form and stays fixed for the life of the
         // process.
         String simpleName = "bpi" + df.format(new Date()) + ".log";

         File logFile = new File(logFileDir, simpleName);

         Properties prop = new Properties();
         prop.put("log4j.rootLogger", "INFO,A");
         prop.put("log4j.appender.A", "org.apache.log4j.RollingFileAppender");
         prop.put("log4j.appender.A.DatePattern", "'.'yyyyMMdd");
         prop.put("log4j.appender.A.file", logFile.getCanonicalPath());
         prop.put("log4j.appender.A.layout", "org.apache.log4j.PatternLayout");
         prop.put("log4j.appender.A.layout.ConversionPattern", "%d [%t] %-5p %C{1}.%M():%L %m%n");
         prop.put("log4j.logger.com.sas.finserv.creditfraud.bpi", "DEBUG");		
		 int maxfilemb=30; //maximum logfile size, then it will be rolled
		 int maxfiles=40; //maximum number of backup log files kept
         // when max file size is reached, the current log file will be copied to a backup, and then cleared
		 prop.put("log4j.appender.A.MaxFileSize", new Integer(maxfilemb).toString()+"MB");
         prop.put("log4j.appender.A.MaxBackupIndex", new Integer(maxfiles).toString());

         PropertyConfigurator.configure(prop);

      } catch (IOException e) {
         // A failure to resolve a canonical path leaves log4j unconfigured, and main carries on
         // with only this stack trace on stderr.
         e.printStackTrace();
      }
   }


}
