/*
 * Keeps one log4j Logger per class, each filed under the LogComponent it was first requested with,
 * and lets callers switch levels between DEBUG and INFO for all loggers, one component or one
 * class. The init methods load log4j.properties from the classpath and point the root logger at
 * either the console appender or the rolling file appender. getLogger gives a new logger a level
 * by checking the class map, then the component map, then the default. Global and component level
 * changes update the loggers already cached and also store the new level, so loggers created later
 * inherit it.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogManager 
{
   // Log components
   public static enum LogComponent {CONTROLLER, MESSAGEPROC, DBACCESS, MQACCESS, OMRACCESS, CODEGEN, UTIL, METADATA};

   /**
    * The manager's own logger, set by either init method and filed under CONTROLLER.
    */
   private static Logger log;

   /**
    * Every component gets an empty list here and in reset, so getLogger and _setLogLevel can use
    * the list without a null check.
    */
   private static Map<LogComponent, List<Logger>> logComponents = 
         new HashMap<LogComponent, List<Logger>>();

   /**
    * Keyed by class only, so if a class is later requested with another component it gets its
    * first logger back and stays in the first component's list.
    */
   private static Map<Class, Logger> logs = 
         new HashMap<Class, Logger>();

   /**
    * Level for a new logger when neither its class nor its component has a stored level; INFO
    * until a global change replaces it.
    */
   private static Level defaultLogLevel; 

   private static Map<LogComponent, Level> componentLogLevel; 
   /**
    * Checked before the component level in _getLevel.
    */
   private static Map<Class, Level> classLogLevel; 

   /**
    * The leading slash makes getResourceAsStream resolve from the classpath root rather than this
    * class's package.
    */
   final static String logConfigFile = "/log4j.properties";

   static 
   {
      for ( LogComponent logComp : LogComponent.values() ) 
      {
         List<Logger> loggers = new ArrayList<Logger>();
         logComponents.put(logComp, loggers); 
      }

      defaultLogLevel = Level.INFO; 
      componentLogLevel = new HashMap<LogComponent, Level>();
      classLogLevel = new HashMap<Class, Level>();
   }

   /**
    * Only loggers created afterwards get this level; cached loggers keep theirs.
    */
   static void setDefaultLogLevel(Level level)
   {
      defaultLogLevel = level;
   }

   // Initialize log to console
   public static void initLogToConsole()
         throws IOException 
   {
      InputStream  stream = LogManager.class.getResourceAsStream(logConfigFile);
      Properties   logProps = new Properties();

      logProps.load(stream);

      String rootAppenderProp = "log4j.rootLogger";

      // Replaces any root logger setting from the file, so the file must define an appender named
      // stdout.
      logProps.put(rootAppenderProp, "INFO, stdout");
      PropertyConfigurator.configure(logProps);

      log = getLogger(LogManager.class, LogComponent.CONTROLLER);
   }

   // Initialize log to a file
   static void initLogToFile(String logFile)
         throws IOException 
   {
      InputStream  stream = LogManager.class.getResourceAsStream(logConfigFile);
      Properties   logProps = new Properties();

      logProps.load(stream);

      String rollingFileProp = "log4j.appender.rolling.File";
      // The file must define an appender named rolling; its File property is set to the path
      // given, and the root logger is then sent to it.
      logProps.put(rollingFileProp, logFile);

      String rootAppenderProp = "log4j.rootLogger";
      logProps.put(rootAppenderProp, "INFO, rolling");
      PropertyConfigurator.configure(logProps);

      log = getLogger(LogManager.class, LogComponent.CONTROLLER);
   }

   /**
    * Shuts log4j down and empties both caches so the next getLogger builds fresh loggers; the
    * stored default, component and class levels are kept, so the new loggers get the earlier
    * settings back.
    */
   static void reset()
   {
      org.apache.log4j.LogManager.shutdown();
      logComponents =  new HashMap<LogComponent, List<Logger>>();
      logs =  new HashMap<Class, Logger>();

      for ( LogComponent logComp : LogComponent.values() ) 
      {
         List<Logger> loggers = new ArrayList<Logger>();
         logComponents.put(logComp, loggers); 
      }
   }

   /**
    * Synchronized lookup-or-create. Example: the first call for class A with DBACCESS and no
    * stored levels creates a logger at INFO and adds it to the DBACCESS list; later calls return
    * that same instance.
    */
   public synchronized static Logger getLogger(Class theClass, LogComponent logComp)
   {
      Logger logger = logs.get(theClass);

      if ( logger == null ) 
      {
         logger = Logger.getLogger(theClass);

         logger.setLevel(_getLevel(theClass, logComp));
         logs.put(theClass, logger);
         List<Logger> loggers = logComponents.get(logComp);
         loggers.add(logger);
      }

      return logger;
   }

   /**
    * Class level beats component level, which beats the default. Example: after
    * enableTrace(DBACCESS), a new DBACCESS logger with no class entry gets DEBUG.
    */
   private static Level _getLevel(Class theClass, LogComponent logComp)
   {
      Level level = classLogLevel.get(theClass);

      if ( level == null ) 
      {
         level = componentLogLevel.get(logComp);
      }

      if ( level == null ) 
      {
         level = defaultLogLevel;
      }
      return level;
   }

   public static void enableTrace()
   {
      _setLogLevel(Level.DEBUG);
   }

   /**
    * Only changes a logger already in the cache; the level is not stored, so a logger for that
    * class created later gets the usual lookup.
    */
   public static void enableTrace(Class theClass)
   {
      _setLogLevel(theClass, Level.DEBUG);
   }

   public static void enableTrace(LogComponent logComp) 
   {
      _setLogLevel(logComp, Level.DEBUG);
   }

   public static void disableTrace()
   {
      _setLogLevel(Level.INFO);
   }

   public static void disableTrace(Class theClass)
   {
      _setLogLevel(theClass, Level.INFO);
   }

   public static void disableTrace(LogComponent  logComp)
   {
      _setLogLevel(logComp, Level.INFO);
   }

   /**
    * Sets every cached logger, stores the level for every component, then makes it the default;
    * entries in the class map still take precedence for loggers created later.
    */
   private static void _setLogLevel(Level level)
   {
      for(Class theClass: logs.keySet())
      {
         Logger logger = logs.get(theClass); 
         logger.setLevel(level);
      }

      for (LogComponent logComp: logComponents.keySet())
      {
         _setLogLevel(logComp, level); 
      }
      defaultLogLevel = level;
   }

   private static void _setLogLevel(Class theClass, Level level)
   {
      Logger logger = logs.get(theClass); 
      if ( logger != null )
      {
         logger.setLevel(level);
      }
   }

   private static void _setLogLevel(LogComponent logComp, Level level)
   {
      // The level is stored before the loop so that loggers created later for this component
      // inherit it.
      componentLogLevel.put(logComp, level);
      List<Logger> loggers = logComponents.get(logComp);
      for ( Logger logger : loggers ) 
      {
         logger.setLevel(level);
      }
   }
}
