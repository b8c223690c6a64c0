/*
 * Starts, pauses, resumes and stops the alert engine's message processing. start reads the sor,
 * xams and etl flags from properties, the RH_ENGINE environment variable and command arguments,
 * and validates them with checkSorMehConfig. It then brings up the command listener, error
 * handler, Safer thread, processor pools and resource monitor, in that order. quiesce and resume
 * pause and wake the UscMessageProcessor and SafMessageProcessor instances, which run in pools
 * taken from ThreadPool. shutdown hands the work to ShutdownThread, and restartProcessors may only
 * follow a completed shutdownProcessors; the shared instance's flags are read and written from the
 * listener, processor and shutdown threads.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.codegen.TransactionCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.core.ErrorHandler;
import com.ralnoro.finserv.creditfraud.ags.core.MessageProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.Notifications;
import com.ralnoro.finserv.creditfraud.ags.core.ResourceMonitor;
import com.ralnoro.finserv.creditfraud.ags.core.SafMessageProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.Safer;
import com.ralnoro.finserv.creditfraud.ags.core.UscMessageProcessor;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.util.Log4jConfigurer;

/**
 * Implements Constants so the constant names declared there can be used here unqualified.
 */
public class Server implements Constants
{
   private ThreadPoolExecutor messageProcessorPool;
   private ThreadPoolExecutor safProcessorPool;
   private ThreadPoolExecutor messageWriterPool;
   private List<UscMessageProcessor> uscProcessors;
   private List<SafMessageProcessor> safProcessors;
   private Connection _conn;
   private Safer safer;
   /**
    * Obtained in start and run on resourceMonThread; shutdownProcessors closes it first, before
    * the pools stop.
    */
   public ResourceMonitor resourceMonitor;
   private Thread resourceMonThread;
   private ErrorHandler errorHandler;
   private CommandListener listener;
   /**
    * Defaults to true; start and isEtlEnabled overwrite it from ags_enable_etl and RH_ENGINE, and
    * enableEtl and disableEtl toggle it at run time.
    */
   public boolean etlEnabled = true;
   /**
    * Defaults to true, but start turns it off when ags_enable_sor is blank and xams is enabled.
    */
   private boolean sorEnabled = true;
   private boolean xamsEnabled = false;
   private boolean started;
   /**
    * Becomes true only when ShutdownThread finishes its whole sequence; shutdown() returns this
    * value.
    */
   private boolean shutdown;
   /**
    * Set by quiesce() and cleared by resume(); getActiveUscProcessors and getActiveSafProcessors
    * report zero while it is set.
    */
   boolean quiesce;
   /**
    * Makes a second shutdown() call return false at once instead of starting another
    * ShutdownThread.
    */
   private boolean shutdownInProgress;
   private long startTime;
   private long endTime;
   /**
    * Logger tagged with the CONTROLLER component, so this class's output can be routed apart from
    * the processors' output.
    */
   private static final Logger log = LogManager.
               getLogger(Server.class, LogManager.LogComponent.CONTROLLER);
   private static Server instance;
   private Notifications _uscMonitor;
   private PropertyHelper propHelper;

   /**
    * The first call creates the Server and later calls return that same object, so the listener,
    * processors and shutdown code all share one set of flags and pools.
    */
   public static Server getInstance() throws ServiceException
   {
      if (instance == null)
         instance = new Server();

      return instance;
   }

   public CommandListener getListener()
   {
      return this.listener;
   }

   public void initServiceFactory()
   {
   }

   public void initThreadPool() throws ServiceException
   {
      // Reset before the getters because restartProcessors reaches here after the previous pools
      // were shut down, and a shut-down ThreadPoolExecutor rejects new tasks.
      ThreadPool.reset();
      messageProcessorPool = ThreadPool.getInstance().getMessageProcessorPool();
      safProcessorPool = ThreadPool.getInstance().getSafProcessorPool();
      // May be null; initMessageProcessors treats a null writer pool as size 0 and
      // shutdownProcessors skips it.
      messageWriterPool = ThreadPool.getInstance().getMessageWriterPool();
   }

   public void initErrorHandler() throws ServiceException
   {
       this.errorHandler = ErrorHandler.getInstance();
   }

   /**
    * Reads the port and host from properties; if either is blank it only logs errors and leaves
    * listener null, so isListenerAlive reports false. A non-numeric port makes Integer.parseInt
    * throw, which start's catch turns into shutdown and exit.
    */
   public void initListener() throws Exception
   {
      String portStr = this.propHelper.getProperty("ags_listener_port");
      String hostName = this.propHelper.getProperty("ags_host");
      if(StringUtil.isEmptyIgnoreSpace(portStr) || StringUtil.isEmptyIgnoreSpace(hostName))
      {
         log.error("Alert Engine cannot be started without a valid listener port or host name definition");
         log.error("Alert Engine is terminating");
      }
      else
      {
         this.listener = new CommandListener(this,Integer.parseInt(portStr));
         this.listener.start();
      }
   }

   public void initUscMonitor() throws MQException, ServiceException
   {
      this._uscMonitor = Notifications.getInstance();
   }


   void start(String[] args)
   {
      try
      {
         // Boolean.getBoolean reads the JVM system property trace, so -Dtrace=true turns on trace
         // logging before anything else is initialised.
         if (Boolean.getBoolean("trace"))
         {
             enableTraceLog();
         }

         this.propHelper = ServiceFactory.getInstance().getPropertyHelper();
         String agsEnableSor = propHelper.getProperty("ags_enable_sor");
         String agsEnableXams = propHelper.getProperty("ags_enable_xams");
         String agsEnableEtl = propHelper.getProperty("ags_enable_etl");
         
         // Boolean.valueOf yields true only for "true" in any case; any other non-blank value,
         // such as "yes", gives false.
         if (StringUtil.isEmptyIgnoreSpace(agsEnableEtl) == false) {
            etlEnabled = Boolean.valueOf(agsEnableEtl).booleanValue();
         }

         if (StringUtil.isEmptyIgnoreSpace(agsEnableXams) == false) {
            xamsEnabled = Boolean.valueOf(agsEnableXams).booleanValue();
         }
         
         if (StringUtil.isEmptyIgnoreSpace(agsEnableSor) == false) {
             sorEnabled = Boolean.valueOf(agsEnableSor).booleanValue();
         }
         else { // agsEnableSor is empty which defaults to true
            // With ags_enable_sor unset and ags_enable_xams=true, sorEnabled becomes false; if
            // xams is off too, it stays true.
            if (xamsEnabled) {
               sorEnabled = false;
            }
         }
         

         // Now look for RH engine
         boolean rhEngineProvided = false;
         String rhEngine = System.getenv("RH_ENGINE");
         
         if (!StringUtil.isEmptyIgnoreSpace(rhEngine)) {
            rhEngineProvided = true;
         }

         // etl stays at its default when no etl property is set
         if (!StringUtil.isEmptyIgnoreSpace(agsEnableEtl)) {
            // Recomputes the value set above so a property of true still needs RH_ENGINE:
            // ags_enable_etl=true with RH_ENGINE empty gives false.
            etlEnabled = Boolean.valueOf(agsEnableEtl).booleanValue() && rhEngineProvided;
         }

         // Arguments to Controller override start up defaults and properties
         if(args != null && args.length > 0)
         {
             for(int i = 0; i < args.length; i++)
             {
                 // Arguments are applied in order after the properties, so the last one wins:
                 // "enableEtl disableEtl" leaves ETL disabled. enableEtl here sets true even when
                 // RH_ENGINE is absent.
                 if("enableEtl".equalsIgnoreCase(args[i]))
                 {
                     log.info("The option " + args[i] + " was supplied in the start command.");
                     enableEtl(false);  // don't do MEH check here, will be done later
                 }
                 else if("disableEtl".equalsIgnoreCase(args[i]))
                 {
                     log.info("The option " + args[i] + " was supplied in the start command.");
                     disableEtl(false); // don't do MEH check here, will be done later
                 }

                 else
                     log.info("The option " + args[i] + " supplied in the start command is unsupported.");

             }
         }

         // Runs after the arguments so it validates the final combination; a ServiceException here
         // reaches the catch below and stops the process.
         checkSorMehConfig();  // verify start up config values
         
         this.shutdown = false;

         this.resourceMonitor = ResourceMonitor.getInstance();

         initServiceFactory();

         // The listener starts before any processor exists, so commands can arrive while the
         // getters still return null lists.
         initListener();

         initErrorHandler();

         initSafer();

         initMessageProcessors();

         initResourceMonitor();

         log.info("Alert Engine startup class initialized successfully");
      }
      catch (Throwable e)
      {
         log.fatal("Alert Engine Server startup error : "+e+"\n"+StringUtils.toString(e.getStackTrace(), "\n"));
         log.fatal("Alert Engine message processor has stopped message processing");
         shutdown();
         exit();
      }
   }

   /**
    * Enforces two rules: with xams disabled sor must be enabled, and with xams enabled at least
    * one of sor and etl must be. For example, xams=true, sor=false, etl=false throws, while
    * etl=true passes. The RH engine check only logs a warning and never throws.
    */
   private void checkSorMehConfig() throws ServiceException
   {
       // The RH engine name here comes from Controller's environment properties, not from the
       // RH_ENGINE variable that start reads.
       EnvironmentProperties ep = Controller.getProperties();
       
       String rhEngine = ep.getRhEngine();
       boolean isRhTeraData = false;
       
       if ("teradata".equals(rhEngine)) {
          isRhTeraData = true;
       }
       
       // Check SOR settings
       if (!xamsEnabled) {
          if (!sorEnabled) { // invalid when xams disabled and sor disabled
             throw new ServiceException("SOR is not enabled for SAMS.  Invalid configuration.");
          }
       }
       else {  // sor disabled with xams enabled is only valid while etl is enabled
          if (!sorEnabled && !etlEnabled) {
             throw new ServiceException("SOR and ETL are both disabled.  Invalid Configuration.");
          }
       }
       
       
       if (isRhTeraData && etlEnabled) {
            log.warn("ETL is enabled with Teradata database.  Performance may be impacted!");
       }
   }
   public void restartProcessors()
   {
      // shutdownProcessors sets this flag only at the end of its finally block, so calling
      // restartProcessors before that completes throws IllegalStateException.
      if(!shutdownProcessors)
      {
         throw new IllegalStateException("Alert Engine Processors must be shutdown before they can be restarted ;");
      }
      try
      {
         // Cleared before rebuilding so a second restart call fails its precondition. The listener
         // and Safer are not restarted here; they are left running.
         shutdownProcessors = false;
         initServiceFactory();

         initMessageProcessors();

         // The monitor thread ends if it saw the shutdown; start it again only then.
         if (resourceMonThread == null || !resourceMonThread.isAlive())
            initResourceMonitor();
      }
      catch (Throwable e)
      {
         log.fatal("Alert Engine Server startup error : "+e+"\n"+StringUtils.toString(e.getStackTrace(), "\n"));
         log.fatal("Alert Engine message processor has stopped message processing");
         shutdown();
         exit();
      }
   }

   private Server() throws ServiceException
   {
   }

   /**
    * Recreates the pools and USC monitor, sizes the data sources, builds every processor, then
    * submits them all. It is shared by start and restartProcessors.
    */
   public void initMessageProcessors() throws ServiceException,
                                InterruptedException, MQException,
                                IOException
   {
      initThreadPool();
      initUscMonitor();

      int messageProcPoolSize = messageProcessorPool.getMaximumPoolSize();
      int safProcPoolSize = safProcessorPool.getMaximumPoolSize();
      int writerPoolSize = messageWriterPool == null ? 0: messageWriterPool.getMaximumPoolSize();
      // Size the connection pools for the processors and writers plus spare connections
      BaseDataSource sords = ServiceFactory.getInstance().getDataSource("sor");
      // Initial size covers one connection per processor and writer thread plus 20 spare; for
      // example, 10 processors and 5 writers give 35. SAF processors are not counted.
      sords.setInitialSize(messageProcPoolSize + writerPoolSize + 20);
      sords.setMaxActive(Integer.MAX_VALUE);
      BaseDataSource rhds = ServiceFactory.getInstance().getDataSource("rh");
      // The rh data source is optional; without it only sor is sized.
      if (rhds != null)
      {
         rhds.setInitialSize(messageProcPoolSize + writerPoolSize + 20);
         rhds.setMaxActive(Integer.MAX_VALUE);
      }

      uscProcessors = new ArrayList<UscMessageProcessor>(messageProcPoolSize);
      String instanceName = System.getProperty("instance", "");
      // A non-blank instance property of A turns processor ids into A_u0, A_u1, ... and A_s0, ...;
      // a blank one leaves them as u0 and s0.
      instanceName = !StringUtil.isEmptyIgnoreSpace(instanceName) ? instanceName+"_" : "";
      for (int i=0; i<messageProcPoolSize; i++)
      {
         // Only the first USC processor is created with shouldUnsaf false; all others get true.
         boolean shouldUnsaf = i == 0 ? false : true;
         uscProcessors.add(new UscMessageProcessor(this, "processor"+i, instanceName+"u"+i, shouldUnsaf));
         log.info("Alert Engine message processor "+i+" is alive and ready to process messages");
      }

      safProcessors = new ArrayList<SafMessageProcessor>(safProcPoolSize);
      for (int i=0; i<safProcPoolSize; i++)
      {
         safProcessors.add(new SafMessageProcessor(this, "unsafProcessor"+i, instanceName+"s"+i));
         log.info("Alert Engine (Un)SAF message processor "+i+" is alive and ready to process messages");
      }

      // Reset on every call, so after restartProcessors it reports the restart time rather than
      // the first start.
      startTime = System.currentTimeMillis();

      // All processors are constructed before any is submitted, so a constructor failure leaves no
      // processor half-started in a pool.
      for (int i=0; i<uscProcessors.size(); i++)
      {
         messageProcessorPool.execute(uscProcessors.get(i));
      }

      for (int i=0; i<safProcessors.size(); i++)
      {
         safProcessorPool.execute(safProcessors.get(i));
      }

      // Set only after both pools received their tasks.
      started = true;
   }

   public void initSafer() throws ServiceException, MQException,
               UnsupportedEncodingException
   {
      this.safer = Safer.getInstance();
      // _isActive makes this idempotent: a restart or repeated call reuses the running Safer
      // thread instead of starting a second one.
      if(safer._isActive)
         return;

      Thread saferThread = new Thread(safer);
      // Marked active before the thread starts, so a concurrent second call already sees it as
      // running.
      safer._isActive = true;
      // Daemon thread, so it does not by itself keep the JVM alive after the main threads end.
      saferThread.setDaemon(true);
      saferThread.start();
   }

   public void initResourceMonitor() throws ServiceException
   {
      // Creates a new thread on every call; restartProcessors calls this only when the previous
      // monitor thread is missing or dead.
      resourceMonThread = new Thread(resourceMonitor);
      resourceMonThread.setDaemon(true);
      resourceMonThread.start();
   }

   /**
    * Only sets the flag and reports; the processors themselves decide how to react to isQuiescing.
    * A second call returns the already-quiesced message unchanged.
    */
   public synchronized String quiesce()
   {
      if(quiesce)
         return "The Alert Engine is already in quiesce mode";

      quiesce = true;

      StringBuffer buf = new StringBuffer();
      buf.append("Alert Engine is going into quiesce mode").append("\n");
      buf.append("Alert Engine message processors will be inactive during this time").append("\n");
      buf.append("Alert Engine SAF will be active").append("\n");
      log.info(buf);
      return buf.toString();
   }

   public synchronized String resume()
   {
      if(!quiesce)
         return "The Alert Engine message processors are active and not in quiesce mode";
      // The flag is cleared before notifying, so a woken processor that re-checks isQuiescing sees
      // false.
      quiesce  = false;

      for (int i=0; i<uscProcessors.size(); i++)
      {
          MessageProcessor proc = uscProcessors.get(i);
          if(null !=proc)
          {
              log.info("Sending resume(from quiesce) notification to processor "+proc._processorName);

              // notifyAll needs the processor's own monitor, or it throws
              // IllegalMonitorStateException.
              synchronized(proc)
              {
                  proc.notifyAll();
              }
          }
      }

      for (int i=0; i<safProcessors.size(); i++)
      {
          MessageProcessor proc = safProcessors.get(i);
          if(null !=proc)
          {
              log.info("Sending resume(from quiesce) notification to processor "+proc._processorName);

              synchronized(proc)
              {
                  proc.notifyAll();
              }
          }
      }

      // Error counts start from zero after a resume, so errors counted before the pause do not
      // carry over.
      errorHandler.resetErrorCounts();
      String rval = "The Alert Engine message processors are now active";
      log.info(rval);
      return rval;
   }

   public synchronized String reloadQueueAndRules() throws ServiceException
   {
      return reloadQueueAndRules(false);
   }

   /**
    * The no-argument overload passes false, so the error counts stay as they are unless the caller
    * asks to reset them.
    */
   public synchronized String reloadQueueAndRules(boolean resetErrors) throws ServiceException
   {
      resourceMonitor.refreshQueueAndRules(resetErrors);
      String rval = "Alert Engine queue and rule settings have been refreshed";
      log.info(rval);
      return rval;
   }

   public boolean isQuiescing()
   {
      return quiesce;
   }

   public boolean isShutdownInProgress()
   {
      return shutdownInProgress;
   }

   public boolean isShutdownProcessorsInProgress()
   {
      return shutdownProcessorsInProgress;
   }

   /**
    * Separate from the method of the same name, which Java allows; it is true only after a
    * completed shutdownProcessors and gates restartProcessors.
    */
   boolean shutdownProcessors = false;
   boolean shutdownProcessorsInProgress = false;
   public static final String TRACE_LOG_LOCATION = "classpath:log4jTrace.properties";
   public static final String LOG_LOCATION = "classpath:log4j.properties";

   /**
    * Returns at once if another shutdown of the processors is already running. Otherwise it stops
    * the monitor, notifies through the USC monitor, drains both processor pools and then the
    * writer pool. The finally block then force-stops leftovers, closes processors, releases
    * writers and marks the processors as shut down.
    */
   public void shutdownProcessors() throws ServiceException
   {
      if(isShutdownProcessorsInProgress())
         return;

      shutdownProcessorsInProgress = true;

      // A quiesced engine is resumed first, which clears quiesce and notifies every processor's
      // monitor before the pools are shut down and awaited.
      if(isQuiescing())
         resume();

      // Checked once up front, and the same answer governs both the orderly and the forced writer
      // shutdown.
      boolean messageWriterExists = ThreadPool.getInstance().existsMessageWriterPool();

      try
      {
         shutdownResourceMonitor();

         if(_uscMonitor != null)
         {
            _uscMonitor.sendShutdownNotification();
         }

         if (messageProcessorPool != null)
         {
            // Both processor pools are told to stop before either is awaited, so they drain
            // concurrently rather than one after the other.
            messageProcessorPool.shutdown();
         }

         if (safProcessorPool != null)
         {
            safProcessorPool.shutdown();
         }

         log.info("Awaiting messag processor pool shutdown");
         if (messageProcessorPool != null)
         { 
            // Integer.MAX_VALUE seconds makes this wait effectively unbounded until every running
            // processor returns.
            messageProcessorPool.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
         }         
         log.info("Awaiting saf processor pool shutdown");
         if (safProcessorPool != null)
         {
            safProcessorPool.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
         }
         log.info("Awaiting message writer pool shutdown");
         // The writer pool is stopped only after both processor pools have terminated.
         if (messageWriterExists && messageWriterPool != null)
         {
            messageWriterPool.shutdown();
            messageWriterPool.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
         }         
         
         setEndTime(System.currentTimeMillis());
      }
      catch(InterruptedException e)
      {
         log.error("Error shutting down Alert Engine message/saf processor",e);
         // The return still runs the finally block, so cleanup and the shutdownProcessors flag
         // happen on failure too, but endTime is not set.
         return;
      }
      catch(Exception e)
      {
         log.error("Error shutting down Alert Engine message/saf processor",e);
          return;
      }
      finally
      {
         if (messageProcessorPool != null)
         {
            // isShutdown is true whenever shutdown() above was reached, so shutdownNow only runs
            // when an exception struck before that call.
            if(!messageProcessorPool.isShutdown())
            {
               log.error("Alert Engine Message Procesor thread pool terminated forcefully");
               messageProcessorPool.shutdownNow();
            }
         }
         if (safProcessorPool != null)
         {
            if(!safProcessorPool.isShutdown())
            {
               log.error("Alert Engine SAF Procesor thread pool terminated forcefully");
               safProcessorPool.shutdownNow();
            }
         }

         if (messageWriterExists && messageWriterPool != null)
         {
            if(!messageWriterPool.isShutdown())
            {
               log.error("Alert Engine Message Writer thread pool terminated forcefully");
               messageWriterPool.shutdownNow();
            }
         }

         // Every processor is closed in one pass before any writers are released in the next, and
         // null entries are skipped.
         if(uscProcessors != null && uscProcessors.size() > 0)
         {
            for (int i=0; i<uscProcessors.size(); i++)
            {
               MessageProcessor processor = uscProcessors.get(i);
               if (processor != null)
                  processor.close();
            }
         }
         if(safProcessors != null && safProcessors.size() > 0)
         {
            for (int i=0; i<safProcessors.size(); i++)
            {
               MessageProcessor processor = safProcessors.get(i);
               if (processor != null)
                  processor.close();
            }
         }

         if(uscProcessors != null && uscProcessors.size() > 0)
         {
            for (int i=0; i<uscProcessors.size(); i++)
            {
               MessageProcessor processor = uscProcessors.get(i);
               if (processor != null)
                  processor.getTranProcessor().releaseWriters();
            }
         }
         if(safProcessors != null && safProcessors.size() > 0)
         {
            for (int i=0; i<safProcessors.size(); i++)
            {
               MessageProcessor processor = safProcessors.get(i);
               if (processor != null)
                  processor.getTranProcessor().releaseWriters();
            }
         }
         
         shutdownUscMonitor();

         // In-progress is cleared before the done flag is set, so another call made in between may
         // start a second shutdown.
         shutdownProcessorsInProgress = false;

         shutdownProcessors = true;
      }
   }

   void shutdownSafer()
   {
      try
      {
         // Failures are logged and swallowed so the data source step after this still runs.
         if(safer != null)
            safer.close();
      }
      catch(Exception e)
      {
         log.error("Error closing saf :",e);
      }
   }

   void shutdownResourceMonitor()
   {
      try
      {
         if(resourceMonitor != null)
            resourceMonitor.close();
      }
      catch(Exception e)
      {
         log.error("Error closing resource monitor :",e);
      }
   }

   void shutdownUscMonitor()
   {
      try
      {
         if(_uscMonitor != null)
            _uscMonitor.close();
      }
      catch(Exception e)
      {
         log.error("Error closing usc monitor:",e);   
      }      
   }
   
   /**
    * Only the sor data source is closed here; the rh data source sized in initMessageProcessors is
    * left open.
    */
   void shutdownDataSource() throws ServiceException
   {
      BaseDataSource ds = ServiceFactory.getInstance().getDataSource("sor");
      if(ds != null)
      {
         log.info("Closing data source");
         try
         {
            ds.close();
         }
         catch(Exception e)
         {
            log.error("Error closing data source:",e);
         }
      }
   }

   /**
    * Always exits with status 1, since it is reached only from failed startup or restart.
    */
   void exit()
   {
      log.info("Alert Engine is shutting down...");
      System.out.println("Alert Engine is shutting down...");
      System.exit(1);
   }

   void setEndTime(long endTime)
   {
      this.endTime = endTime;
   }

   public List<UscMessageProcessor> getUscProcessors()
   {
      return this.uscProcessors;
   }

   public List<SafMessageProcessor> getSafProcessors()
   {
      return this.safProcessors;
   }

   public Safer getSafer()
   {
      return this.safer;
   }

   /**
    * Reports zero while quiescing and before processors exist; otherwise it returns the list size,
    * not a count of live threads.
    */
   public int getActiveUscProcessors()
   {
      return isQuiescing() ? 0 : (uscProcessors != null ? uscProcessors.size() : 0);
   }

   public int getActiveSafProcessors()
   {
      return isQuiescing() ? 0 : (safProcessors != null ? safProcessors.size() : 0);
   }

   public boolean isListenerAlive()
   {
      // Both a listener object and its isActive flag are needed; a listener that failed to start
      // reports false.
      return this.listener != null && this.listener.isActive;
   }

   public boolean isSaferAlive()
   {
      return this.safer != null && this.safer._isActive;
   }

   public boolean isEtlActive()
   { 
      // RH processing needs both etlEnabled (from ags_enable_etl, default true)
      // and an RH engine that the transaction code generator reports as ready
      TransactionCodeGenerator tc = ServiceFactory.getInstance().getTransactionCodeGenerator();
      // Asked on every call, so the answer follows the generator's current RH state rather than a
      // value cached at start.
      boolean rhReady = tc.isRhReady();
      return etlEnabled && rhReady;
   }

   public boolean isEtlEnabled()
   {
      // A null propHelper means start has not run yet, so the value is computed from
      // ags_enable_etl and RH_ENGINE just as start does; otherwise the current field is returned.
      if (propHelper == null) {
          PropertyHelper propHelp = ServiceFactory.getInstance().getPropertyHelper();
          String agsEnableEtl = propHelp.getProperty("ags_enable_etl");
          
          boolean rhEngineAvail = false;
          String rhEngine = System.getenv("RH_ENGINE");

          if (!StringUtil.isEmptyIgnoreSpace(rhEngine)) {
             rhEngineAvail = true;
          }

          if (!StringUtil.isEmptyIgnoreSpace(agsEnableEtl)) {
             etlEnabled = Boolean.valueOf(agsEnableEtl).booleanValue() && rhEngineAvail;
          }
      }
      return etlEnabled;
   }
   
    public boolean isSorEnabled()
    {
       return sorEnabled;
    }
    
   public String enableEtl(){
       return enableEtl(true);
   }

   public synchronized String enableEtl(boolean doCheck)
   {
       // The message is chosen from the state before the change, so the caller learns whether
       // anything changed.
       String response = etlEnabled? "Alert Engine ETL processing is already enabled":"Alert Engine ETL processing will be enabled";
       etlEnabled = true;
       
       if (doCheck) {
           try {
               checkSorMehConfig();
           }
           catch (Exception ex) {
               // Rolls back to false when validation fails; for example, with xams off and sor off
               // the check throws the SOR message.
               etlEnabled = false;
               response = "ETL not enabled.  Reason: " + ex.getMessage();
           }
       }
       log.info(response);
       return response;
   }

   public String disableEtl()
   {
       return disableEtl(true);
   }
   
   public synchronized String disableEtl(boolean doCheck)
   {
       String response =  etlEnabled? "Alert Engine ETL processing will be disabled":"Alert Engine ETL processing is already disabled";
       etlEnabled = false;
       
       if (doCheck) {
           try {
               checkSorMehConfig();
           }
           catch (Exception ex) {
               // Rolls back to true when validation fails; for example, with xams on and sor off,
               // disabling ETL would leave both disabled.
               etlEnabled = true;
               response = "ETL not disabled.  Reason: " + ex.getMessage();
           }
       }
       log.info(response);
       return response;
   }   
   
  boolean traceEnabled = false;

  public boolean isTraceEnabled() {
      return traceEnabled;
  }
  
   synchronized String enableTraceLog() {
       String response = null;

       try {
          // From start this runs before any processor exists, so the null lists below are skipped.
          LogManager.enableTrace();          
          response = "Alert Engine trace logging has been enabled";
          traceEnabled = true;
          log.info(response);
          
          List<UscMessageProcessor> uscProcs = getUscProcessors();
          if (uscProcs != null) {
             for (MessageProcessor proc : uscProcs) {
                 // Every existing processor gets _reloadRules set when tracing is switched on;
                 // disableTraceLog does not set it.
                 proc._reloadRules = true;
             }
          }
          
          List<SafMessageProcessor> safProcs = getSafProcessors();
          if (safProcs != null) {
             for (MessageProcessor proc : safProcs) {
                 proc._reloadRules = true;
             }
          }

                    
       } catch (Exception e) {
          response = "Alert Engine trace logging could not be enabled: "+e.getMessage();
          log.error(response);
       }
       return response;
   }

   synchronized String disableTraceLog() {
       String response = null;

       try {
          // Reloads the default log4j configuration from the classpath, replacing whatever levels
          // tracing had set.
          Log4jConfigurer.initLogging(LOG_LOCATION);
          response = "Alert Engine default log level  has been restored";
          traceEnabled = false;
          log.info(response);
       } catch (Exception e) {
          response = "Alert Engine default log level could not be restored: "+e.getMessage();
          log.error(response);
       }
       return response;
   }


   public long getStartTime()
   {
      return startTime;
   }
   /**
    * @return true if shutdown was executed within the timeout
    *         false if shutdown did not complete within the timeout
    */
   public boolean shutdown()
   {
      if(isShutdownInProgress())
         return false;

      shutdownInProgress = true;
      log.info("Received request to initiate shutdown");
      Thread shutdownThread = new Thread(new ShutdownThread());
      shutdownThread.setDaemon(true);

      log.info(" Starting shutdown task...");
      shutdownThread.start();

      long timeoutMsec = 30*1000;
      try
      {
         shutdownThread.join(timeoutMsec);
      }
      catch(InterruptedException e)
      {
         //ignore...return the current shutdown state at the end
      }
      return shutdown;
   }

   /**
    * Inner class so it can reach the Server's private shutdown steps and flags through
    * Server.this.
    */
   class ShutdownThread implements Runnable
   {
      public void run()
      {
          try
          {
              // Any Throwable is logged here, which leaves shutdownInProgress set and shutdown
              // false.
              shutdown();
          }
          catch(Throwable t)
          {
              log.error("Error shutting down Alert Engine ",t);
          }
      }

      void shutdown() throws ServiceException
      {
         ThreadPool.getInstance().existsMessageWriterPool();

         // Order matters: processors stop before the Safer is closed, and the data source is
         // closed last, after nothing uses its connections.
         shutdownProcessors();

         shutdownSafer();


         shutdownDataSource();

         Server.this.shutdownInProgress = false;

         Server.this.shutdown = true;
      }
   }
}
