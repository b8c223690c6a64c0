/*
 * Boots and controls one alert engine process as a lazily created singleton. start reads enable
 * flags from properties, the RH_ENGINE environment variable and command-line arguments, validates
 * them in checkSorMehConfig, then starts the master/slave checker, command listener, error
 * handler, pools of USC and SAF message processors, the Safer thread, the resource monitor and an
 * optional XAMS batch processor. Runtime commands such as quiesce, resume, reload, ETL and trace
 * toggles change shared flags or notify processors directly; each *AllInstances variant runs
 * locally first and then forwards to every other configured instance. shutdown runs the teardown
 * on a daemon ShutdownThread in a fixed order and waits at most 30 seconds for it.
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
import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.creditfraud.ags.service.FcmSemaphore;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.ags.xams.HighlightCriteriaProcessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Implementing Thread.UncaughtExceptionHandler lets this object be installed on the master/slave
 * checker thread, so a crash there comes back to uncaughtException for a restart or error report.
 */
public class Server implements Constants, Thread.UncaughtExceptionHandler
{
	/**
	 * Replaced on every initThreadPool call, so after restartProcessors these point at fresh
	 * executors, not the ones shutdownProcessors terminated.
	 */
	private ThreadPoolExecutor messageProcessorPool;
	
	private ThreadPoolExecutor safProcessorPool;	
	
	/**
	 * May be null; initMessageProcessors then counts zero writer threads, and shutdownProcessors
	 * touches it only when ThreadPool reports a writer pool exists.
	 */
	private ThreadPoolExecutor messageWriterPool;
	
	/**
	 * Built in initMessageProcessors with one processor per maximum pool thread; flush, resume,
	 * trace toggles and shutdown all walk these same lists.
	 */
	private List<UscMessageProcessor> uscProcessors;
	
	private List<SafMessageProcessor> safProcessors;	
	
	private Connection _conn;
	
	private Safer safer;	
	
	private HighlightCriteriaProcessor xamsAlertBatchProcessor;
	
	/**
	 * Assigned in start before initResourceMonitor wraps it in a thread; reload and periodic-stats
	 * commands also call through it, so it must be set before they run.
	 */
	public ResourceMonitor resourceMonitor;
	
	private ErrorHandler errorHandler;		
	
	private CommandListener listener;
	
	/**
	 * Defaults to true and is overwritten by start, the enable/disable ETL commands and
	 * isEtlEnabled.
	 */
	public boolean etlEnabled = true;
	
	private boolean sorEnabled = true;
	
	/**
	 * Off by default; when ags_enable_sor is blank, turning this on also turns sorEnabled off in
	 * start.
	 */
	private boolean xamsEnabled = false;
	
	private boolean started;
	
	/**
	 * Becomes true only when ShutdownThread has finished every step; shutdown() returns this value
	 * to its caller.
	 */
	private boolean shutdown;
	
	/**
	 * Set by quiesce() and cleared by resume(); while true the active-processor getters report
	 * zero.
	 */
	boolean quiesce;
	
	/**
	 * Guards against a second shutdown starting while one runs, and makes uncaughtException stop
	 * restarting threads.
	 */
	private boolean shutdownInProgress;
	
	/**
	 * Recorded in initMessageProcessors just before processors are submitted, so a restart moves
	 * it forward.
	 */
	private long startTime;
	
	private long endTime;
	
	private static final Logger log = LogManager.getLogger(Server.class, LogManager.LogComponent.CONTROLLER);	
	
	private static Server instance;
	
	/**
	 * Sent a shutdown notification before the pools stop and closed only after processors are
	 * closed and writers released.
	 */
	private Notifications _uscMonitor;	
	
	private PropertyHelper propHelper;
	
	private MasterSlaveChecker masterSlaveChecker;
	
	private Thread masterSlaveCheckerThread;	
	
	/**
	 * The first call creates the Server; every later call returns that same object, so all
	 * commands share its flags and lists.
	 */
	public static Server getInstance() throws ServiceException
	{
		if (instance == null)
		{
			instance = new Server();
		}
		return instance;
	}
	
	public CommandListener getListener() {
		return listener;
	}
	
	/**
	 * Has no body; start and restartProcessors still call it at the same point in their sequences.
	 */
	public void initServiceFactory()
	{
	}
	
	/**
	 * Resets ThreadPool before taking its three executors; restartProcessors depends on this
	 * because a ThreadPoolExecutor that has been shut down rejects new tasks.
	 */
	public void initThreadPool() throws ServiceException
	{
		// initialize pool object
		ThreadPool.reset();
		messageProcessorPool = ThreadPool.getInstance().getMessageProcessorPool();
		safProcessorPool = ThreadPool.getInstance().getSafProcessorPool();
		messageWriterPool = ThreadPool.getInstance().getMessageWriterPool();
	}
	
	public void initErrorHandler() throws ServiceException
	{
	    errorHandler = ErrorHandler.getInstance();
	}
	
	/**
	 * With more than one configured instance, the checker runs on a daemon thread; with a set of
	 * one, this process declares itself master straight away and no checker exists.
	 */
	public void initMasterSlaveChecker() throws Exception
	{
		if (propHelper.getAgsInstances().size() > 1)
		{
			log.info("Starting MasterSlaveChecker");

			masterSlaveChecker = MasterSlaveChecker.getInstance();
			masterSlaveCheckerThread = new Thread(masterSlaveChecker);
			masterSlaveCheckerThread.setDaemon(true);
			masterSlaveCheckerThread.setName("MasterSlaveChecker");
			// uncaughtException recognises this thread only by the name "MasterSlaveChecker" set
			// above, so renaming it disables the automatic restart.
			masterSlaveCheckerThread.setUncaughtExceptionHandler(this);
			masterSlaveCheckerThread.start();
		}
		else
		{
			Controller.setMaster(true);
			log.info("Not starting MasterSlave Checker. Only one instance of AGS configured.");
		}
	}
	
	/**
	 * Asks the checker to stop, interrupts the thread to break any sleep, then joins it; with a
	 * single instance the checker is null and nothing happens. An interrupt during the join is
	 * swallowed.
	 */
	public void shutdownMasterSlaveChecker()
	{
		log.info("Awaiting master/slave checker shutdown");
		if (masterSlaveChecker != null)
		{
			masterSlaveChecker.shutdown();
			masterSlaveCheckerThread.interrupt();  // Interrupt in case it's sleeping
			try
			{
				masterSlaveCheckerThread.join();
			}
			catch (InterruptedException e)
			{
				//Ignore error
			}
		}
	}	
	
	/**
	 * A blank port or host only logs and returns, so startup goes on without a listener and
	 * isListenerAlive reports false. A non-numeric port throws NumberFormatException from
	 * parseInt, which start catches before shutting down and exiting.
	 */
	public void initListener() throws Exception
	{
		String portStr = propHelper.getProperty("ags_listener_port");
		String hostName = propHelper.getProperty("ags_host");
		if (StringUtil.isEmptyIgnoreSpace(portStr) || StringUtil.isEmptyIgnoreSpace(hostName))
		{
		    log.error("Alert Engine cannot be started without a valid listener port or host name definition");
			log.error("Alert Engine is terminating");
			return;
		}
		listener = new CommandListener(this, Integer.parseInt(portStr));		
		listener.start();
	}	
	
	public void initUscMonitor() throws MQException, ServiceException
	{
	    _uscMonitor = Notifications.getInstance();
	}	
	
	/**
	 * Order matters: flags are settled and validated before any service starts, and propHelper
	 * must be set before the init methods that read properties. Any failure, including Errors,
	 * ends in shutdown() followed by exit().
	 */
	void start(String[] args)
	{
		try
		{
			// Check to see if more verbose logging is wanted.
			if (Boolean.getBoolean("trace")) {
			    enableTraceLog();
			}
			propHelper = ServiceFactory.getInstance().getPropertyHelper();
			
			//Read properties to see what services we should run
			String agsEnableSor = propHelper.getProperty("ags_enable_sor");
			String agsEnableXams = propHelper.getProperty("ags_enable_xams");
			String agsEnableEtl = propHelper.getProperty("ags_enable_etl");
			
			// A blank property keeps the field default; Boolean.valueOf returns true only for
			// "true" in any case, so a value like "yes" gives false.
			if (!StringUtil.isEmptyIgnoreSpace(agsEnableEtl))
			{
			    etlEnabled = Boolean.valueOf(agsEnableEtl);
			}
			
			if (!StringUtil.isEmptyIgnoreSpace(agsEnableXams))
			{
			    xamsEnabled = Boolean.valueOf(agsEnableXams);
			}
			
			// Example: ags_enable_sor blank and ags_enable_xams=true gives sorEnabled false; an
			// explicit ags_enable_sor always wins.
			if (!StringUtil.isEmptyIgnoreSpace(agsEnableSor))
			{
			    sorEnabled = Boolean.valueOf(agsEnableSor);
			} 
			else 
			{
			    // Default: cannot have both on at the same time
			    if (xamsEnabled)  
			    {
			        sorEnabled = false;
			    }
			}
			
			boolean rhEngineProvided = false;
			String rhEngine = System.getenv("RH_ENGINE");
			if (!StringUtil.isEmptyIgnoreSpace(rhEngine))
			{
			    rhEngineProvided = true;
			}
			
			// ETL needs RH_ENGINE as well: ags_enable_etl=true with RH_ENGINE unset gives false.
			// When the property is blank this step is skipped and the default true stays, even
			// without RH_ENGINE.
			if (!StringUtil.isEmptyIgnoreSpace(agsEnableEtl))
			{
			    //Must provide rh engine if enabling etl
			    etlEnabled = Boolean.valueOf(agsEnableEtl) && rhEngineProvided;
			}

			
            // Arguments are handled after the properties, so they override them; enableEtl(false)
            // and disableEtl(false) skip validation here because checkSorMehConfig runs right
            // after on the final combination. Unknown options are logged and ignored.
            if (args != null && args.length > 0)
            {
                for (int i = 0; i < args.length; i++)
                {
	                if ("enableEtl".equalsIgnoreCase(args[i]))
	        	    {
	                    log.info("The option "+args[i]+" was supplied in the start command.");
	                    enableEtl(false);
	        	    }
	                else if ("disableEtl".equalsIgnoreCase(args[i]))
	        	    {
	                    log.info("The option "+args[i]+" was supplied in the start command.");
	                    disableEtl(false);
	        	    }
	                else
	                {
	                    log.info("The option "+args[i]+" supplied in the start command is unsupported.");
	                }
                }
                
            }
            
            // Throws ServiceException for an invalid combination, which lands in the catch below
            // and stops the process before any service starts.
            checkSorMehConfig();
            
    		shutdown = false;
    
    		// resourceMonitor must be assigned here, ahead of initResourceMonitor, which wraps
    		// this same object in a thread.
    		resourceMonitor = ResourceMonitor.getInstance();
    		initServiceFactory();	    
    		initMasterSlaveChecker();	
    		initListener();			
    		initErrorHandler();
    		initMessageProcessors();	
    		initSafer();	
    		initResourceMonitor();	
    		
    		initXamsBatchProcessor();
    		
    		log.info("Alert Engine startup class initialized successfully");	
		}
		catch (Throwable e)
		{
			// Runs shutdown(), which waits up to 30 seconds, before exit() ends the JVM with
			// status 1.
			log.fatal("Alert Engine Server startup error : " + e + "\n" + StringUtils.toString(e.getStackTrace(), "\n"), e);
			log.fatal("Alert Engine message processor has stopped message processing");			
			shutdown();
			exit();
		}
	}
	
	/**
	 * Rules: with XAMS off, SOR must be on; with XAMS on, SOR or ETL must be on; Teradata with ETL
	 * only logs a warning. Example: xams false and sor false throws. The engine name comes from
	 * Controller's properties, not from the RH_ENGINE variable that start reads.
	 */
	private void checkSorMehConfig() throws ServiceException
	{
        EnvironmentProperties ep = Controller.getProperties();
        String rhEngine = ep.getRhEngine();
        
        boolean isRhTeraData = false;
        
        if ("teradata".equalsIgnoreCase(rhEngine))
        {
            isRhTeraData = true;
        }
        
        if (!xamsEnabled)
        {
            if (!sorEnabled)
            {
                throw new ServiceException("SOR is not enabled for SAMS.  Invalid configuration.");
            }
        }
        else
        {
            if (!sorEnabled && !etlEnabled)
            {
                throw new ServiceException("SOR and ETL are both disabled.  Invalid Configuration.");
            }
        }
        
        if (isRhTeraData && etlEnabled)
        {
            log.warn("ETL is enabled with Teradata database.  Performance may be impacted!");
        }
	}
	
	/**
	 * Allowed only once shutdownProcessors has completed and set shutdownProcessors; otherwise
	 * IllegalStateException goes to the caller uncaught. On success it builds new pools and
	 * processors through initMessageProcessors.
	 */
	public void restartProcessors()
	{
		if (!shutdownProcessors)
		{
			throw new IllegalStateException("Alert Engine Processors must be shutdown before they can be restarted ;");
		}
		
		try 
		{
			 shutdownProcessors = false;
			 initServiceFactory();
			 initMessageProcessors();
		}
		catch (Throwable e)
		{
			log.fatal("Alert Engine Server startup error : " + e + "\n" + StringUtils.toString(e.getStackTrace(), "\n"));
			log.fatal("Alert Engine message processor has stopped message processing");			
			shutdown();
			exit();
		}
	}
	
	/**
	 * Private so that getInstance is the only way to obtain a Server.
	 */
	private Server() throws ServiceException
	{
	}	
	
	/**
	 * Pool maximum sizes decide how many processors are created and how many database connections
	 * are opened up front; processors are submitted only after both lists and startTime are set.
	 */
	public void initMessageProcessors() throws ServiceException, InterruptedException, MQException, IOException
	{
		initThreadPool(); // create a Threadpool object
		
		initUscMonitor();	
		
		int messageProcPoolSize = messageProcessorPool.getMaximumPoolSize();
		int safProcPoolSize = safProcessorPool.getMaximumPoolSize();
		int writerPoolSize = messageWriterPool == null ? 0 : messageWriterPool.getMaximumPoolSize();
    		
		BaseDataSource sords = ServiceFactory.getInstance().getDataSource("sor");
		// Example: 8 message threads and 4 writer threads give an initial size of 8 + 4 + 20 = 32;
		// maxActive is left unbounded.
		sords.setInitialSize(messageProcPoolSize + writerPoolSize + 20);
		sords.setMaxActive(Integer.MAX_VALUE);
		
		// The "rh" data source may be absent, so it is sized only when present.
		BaseDataSource rhds = ServiceFactory.getInstance().getDataSource("rh");
		if (rhds != null)
		{
    		rhds.setInitialSize(messageProcPoolSize + writerPoolSize + 20);
    		rhds.setMaxActive(Integer.MAX_VALUE);
		}
		
		// Set up midtier charset for use on ASCII platforms
		String encoding = propHelper.getProperty("midtier_encoding_charset_name_for_java");
	    // A blank property leaves the current Encoding charset as it is; the logs below show
	    // whichever charset is in effect.
	    if (!StringUtils.isEmpty(encoding))
	    {
	        Encoding.ASCII.setCharsetName(encoding);
	    }   
	    // Set up mainframe for use on EBCDIC platforms
	    encoding = propHelper.getProperty("mainframe_encoding_charset_name_for_java");
	    if (!StringUtils.isEmpty(encoding))
	    {
	        Encoding.EBCDIC.setCharsetName(encoding);
	    }
	    log.info("Using " + Encoding.ASCII.getCharsetName() + " character set for mid-tier");
	    log.info("Using " + Encoding.EBCDIC.getCharsetName() + " character set for mainframe");    		
		
		uscProcessors = new ArrayList<UscMessageProcessor>(messageProcPoolSize);		
		
		String instanceName = System.getProperty("instance", "");
		// Example: -Dinstance=A gives processor ids "A_u0", "A_u1" and "A_s0"; a blank value gives
		// "u0" and "s0".
		instanceName = !StringUtil.isEmptyIgnoreSpace(instanceName) ? instanceName+"_" : "";
    		
		// With 3 message threads, u0 is created with shouldUnsaf false and u1 and u2 with true.
		for (int i = 0; i < messageProcPoolSize;i++)
		{
			// Don't unsaf on the first processor, unsaf on the rest.
			boolean shouldUnsaf = i != 0;
			uscProcessors.add(new UscMessageProcessor(this, "processor" + i, instanceName + "u" + i, shouldUnsaf));
			log.info("Alert Engine message processor " + i + " is alive and ready to process messages");
		}
		
		safProcessors = new ArrayList<SafMessageProcessor>(safProcPoolSize);
		for (int i = 0; i < safProcPoolSize;i++)
		{
			safProcessors.add(new SafMessageProcessor(this, "unsafProcessor" + i, instanceName + "s" + i));
			log.info("Alert Engine (Un)SAF message processor " + i + " is alive and ready to process messages");
		}		
		
		
		 // Monitor start time
		 startTime = System.currentTimeMillis();    		
		
		// Each processor is handed to its pool as one task; resume, flush and shutdown later reach
		// the same objects through the lists, not through the pools.
		for (int i = 0; i < uscProcessors.size(); i++)
		{
		    messageProcessorPool.execute(uscProcessors.get(i));
		}
		
		for (int i = 0; i < safProcessors.size(); i++)
		{
			safProcessorPool.execute(safProcessors.get(i));
		}			
	
		started = true;		
	}
	
	/**
	 * If the Safer singleton is already active this returns, so a second call never starts a
	 * second Safer thread. The flag is set before start so isSaferAlive reads true at once.
	 */
	public void initSafer() throws ServiceException, MQException, UnsupportedEncodingException
	{
	    safer = Safer.getInstance();
	    
	    if (safer._isActive)
	    {
	        return;
	    }
	    
		Thread saferThread = new Thread(safer);
		safer._isActive= true;
		saferThread.setDaemon(true);
		saferThread.setName("Safer");
		saferThread.start();	    
	}	
	
	/**
	 * A daemon thread, so it never keeps the JVM alive at exit.
	 */
	public void initResourceMonitor() throws ServiceException
	{
		Thread resourceMonThread = new Thread(resourceMonitor);
		resourceMonThread.setDaemon(true);
		resourceMonThread.setName("ResourceMonitor");        
		resourceMonThread.start();
	}
	
	/**
	 * When XAMS is disabled the field stays null, which runXamsBatch and
	 * shutdownXamsBatchProcessor both check.
	 */
	public void initXamsBatchProcessor()
	{
		if (xamsEnabled)
		{
			xamsAlertBatchProcessor = new HighlightCriteriaProcessor(this);
		}
	}	
	
    /**
     * Calling it again while quiesced only returns a message. The flag is set before flushing;
     * resume clears it.
     */
    public synchronized String quiesce()
    {
        if (quiesce)
        {
            return "The Alert Engine is already in quiesce mode";
        }
        
        quiesce = true;
        
        flushMessageBuffers();
        
        StringBuffer buf = new StringBuffer();
        buf.append("Alert Engine is going into quiesce mode").append("\n");
        buf.append("Alert Engine message processors will be inactive during this time").append("\n");
        buf.append("Alert Engine SAF will be active").append("\n");        
        log.info(buf);
        return buf.toString();
    }
    
    /**
     * Asks every USC and SAF processor's transaction processor to flush its batch with
     * updateBatch(true). A failure on one processor goes to the error handler and the loop moves
     * on to the next.
     */
    private void flushMessageBuffers()
    {
    	List<MessageProcessor> msgProcs = new ArrayList<MessageProcessor>();
    	msgProcs.addAll(getUscProcessors());
    	msgProcs.addAll(getSafProcessors());
    	
    	for (MessageProcessor msgProc : msgProcs)
    	{
    		try
    		{
    			msgProc.getTranProcessor().updateBatch(true);
    			log.info("Initating request to flush (aged out) transactions on processor: " + msgProc._processorName);
    		} 
    		catch (Exception e)
    		{
    			errorHandler.processErrors(" Error flushing batch transactions " + e.getMessage());
    		}
    	}
    }
    
    /**
     * Quiesces locally first, then forwards to each other instance. A send failure is written into
     * the result text instead of being thrown, giving lines like "A::<reply>" and "B::Error
     * sending to AGS B : <reason>".
     */
    public synchronized String quiesceAllInstances()
    {
        StringBuilder buf = new StringBuilder();
    		
    	buf.append(propHelper.getAgsInstance() + "::" + quiesce() + "\n");

        for (String agsInstance : propHelper.getAgsInstances())
        {
        	if (agsInstance.equals(propHelper.getAgsInstance())) continue;
            
            try {
                buf.append(agsInstance + "::" + sendCommandToListener(AgsCommand.QUIESCE, null, agsInstance) + "\n");
            } catch (Exception e) {
                log.warn("Error sending command to AGS " + agsInstance, e);
                buf.append("Error sending to AGS " + agsInstance + " : " + e.getMessage() + "\n");
            }
        }

        return buf.toString();
    }

    /**
     * The flag is cleared before notifyAll, so a woken processor already sees that quiesce has
     * ended. notifyAll runs inside synchronized(proc) because Java requires the caller to hold the
     * monitor, otherwise it throws IllegalMonitorStateException.
     */
    public synchronized String resume()
    {
        if (!quiesce)
        {
            return "The Alert Engine message processors are active and not in quiesce mode";
        }
        
        quiesce = false;
        
        for (int i = 0;i < uscProcessors.size(); i++)
        {
            MessageProcessor proc = uscProcessors.get(i);
            if (proc != null)
            {
                log.info("Sending resume(from quiesce) notification to processor " + proc._processorName);
                synchronized(proc)
                {
                    proc.notifyAll();
                }
            }
        }
        
        for (int i = 0;i < safProcessors.size(); i++)
        {
            MessageProcessor proc = safProcessors.get(i);
            if (proc != null)
            {
                log.info("Sending resume(from quiesce) notification to processor " + proc._processorName);
                synchronized(proc)
                {
                    proc.notifyAll();
                }
            }
        }
        
        // Error counts are reset on resume, so errors counted before the quiesce do not carry
        // over.
        errorHandler.resetErrorCounts();
        
        String rval = "The Alert Engine message processors are now active";
        log.info(rval);
        return rval;
    }	
	
    public synchronized String resumeAllInstances()
    {
        StringBuilder buf = new StringBuilder();

        buf.append(propHelper.getAgsInstance() + "::" + resume() + "\n");

        for (String agsInstance : propHelper.getAgsInstances())
        {
        	if (agsInstance.equals(propHelper.getAgsInstance())) continue;
        	
            try {
                buf.append(agsInstance + "::" + sendCommandToListener(AgsCommand.RESUME, null, agsInstance) + "\n");
            } catch (Exception e) {
                log.warn("Error sending command to AGS " + agsInstance, e);
                buf.append("Error sending to AGS " + agsInstance + " : " + e.getMessage() + "\n");
            }
        }

        return buf.toString();
    }	
    
    /**
     * Looks up host and port for the named instance and sends through Controller. A
     * ServiceException becomes the reply "Unable to execute command". A non-numeric port throws
     * NumberFormatException out of this method to the caller.
     */
    Object sendCommandToListener(AgsCommand agsCommand, String args, String agsInstance)
    {
        String host =  propHelper.getProperty("ags_host", agsInstance);
        String portStr = propHelper.getProperty("ags_listener_port", agsInstance);

        int port = new Integer(portStr).intValue();
        try 
        {
            return Controller.sendCommandToListener(agsCommand, args, host, port);    			
        }
        catch (ServiceException se)
        {
            return "Unable to execute command";
        }
    }
    
    /**
     * Runs the refresh with both resetErrors and reloadRules false.
     */
    public synchronized String reloadQueueAndRules() throws ServiceException
    {
    	return reloadQueueAndRules(false, false);
    }
    
    public synchronized String reloadQueueAndRules(boolean resetErrors, boolean reloadRules) throws ServiceException
    {
    	// Refreshes queue and rule settings through the resource monitor, passing resetErrors
    	// and reloadRules through.
    	resourceMonitor.refreshQueueAndRules(resetErrors, reloadRules);
    	String rval = "Alert Engine queue and rule settings have been refreshed";
    	log.info(rval);
    	return rval;
    }
    
	/**
	 * The resetErrors and reloadRules values apply only locally; remote instances get the
	 * RELOAD_QUEUE_RULE command with the argument "localOnly" and nothing else.
	 */
	public synchronized String reloadQueueAndRulesAllInstances(boolean resetErrors, boolean reloadRules) throws ServiceException
	{
        Set<String> agsInstances = propHelper.getAgsInstances();
        String thisInstance = propHelper.getAgsInstance();
        StringBuilder result = new StringBuilder();

        result.append(thisInstance + "::" + reloadQueueAndRules(resetErrors, reloadRules) + "\n");

        for (String agsInstance : agsInstances) {
            if (thisInstance.equals(agsInstance)) continue;

            result.append(agsInstance + "::");
            result.append(sendCommandToListener(AgsCommand.RELOAD_QUEUE_RULE, "localOnly", agsInstance));
            result.append("\n");
        }

        return result.toString();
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
     * shutdownProcessors becomes true after a shutdownProcessors run and is the precondition
     * checked by restartProcessors; shutdownProcessorsInProgress stops a second concurrent run.
     */
    boolean shutdownProcessors = false;
    boolean shutdownProcessorsInProgress = false;
    
    /**
     * Tears down in order: resource monitor, USC notification, message and SAF pools, then the
     * writer pool, then processor close, writer release and USC monitor close. A second call while
     * one is running returns at once.
     */
    public void shutdownProcessors() throws ServiceException
    {
    	if (isShutdownProcessorsInProgress())
    	{
    		return;
    	}    	
    	
    	shutdownProcessorsInProgress = true;    	
    	
    	// If quiesced, resume first so any processor waiting on its monitor is notified instead of
    	// staying blocked while its pool is shut down.
    	if (isQuiescing())
    	{
    		resume();
    	}
    	
    	boolean messageWriterExists = ThreadPool.getInstance().existsMessageWriterPool();    	
    	
    	try
	    {		
	        shutdownResourceMonitor();
    		
    		if (_uscMonitor != null)
    		{
    		    _uscMonitor.sendShutdownNotification();
    		}
    		
    		if (messageProcessorPool != null)
    		{
    			messageProcessorPool.shutdown(); //calls shutdown on the pool, but this only sets a shutdown flag. The shutdown will take place when the threads complete
    		}
    		
    		if (safProcessorPool != null)
    		{
    			safProcessorPool.shutdown();
    		}
    		
    		
    		log.info("Awaiting messag processor pool shutdown");
    		if (messageProcessorPool != null)
    		{
    		    // Integer.MAX_VALUE seconds means no practical timeout: the call returns only once
    		    // every processor task has ended.
    		    messageProcessorPool.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
    		}
    		
    		log.info("Awaiting saf processor pool shutdown");
    		if (safProcessorPool != null)
    		{
    			safProcessorPool.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
    		}
    		
    		log.info("Awaiting message writer pool shutdown");
    		// The writer pool is shut down only after both processor pools have finished, so
    		// writers stay available while processors drain.
    		if (messageWriterExists && messageWriterPool != null)
    		{    		              
    			messageWriterPool.shutdown();
    			messageWriterPool.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);		
    		}
    		
    		// endTime is recorded only on the normal path, not when an exception ends the try
    		// block.
    		setEndTime(System.currentTimeMillis());
	    }
	    catch (InterruptedException e)
	    {
	    	log.error("Error shutting down Alert Engine message/saf processor", e);
	    	return; 
	    }
	    catch (Exception e)
	    {
	    	log.error("Error shutting down Alert Engine message/saf processor", e);  
	    	return;
	    }
	    finally
	    {
	    	// isShutdown is already true after a normal shutdown() call, so shutdownNow fires only
	    	// when an exception occurred before a pool's shutdown ran. Example: if
	    	// sendShutdownNotification throws, both processor pools are forced.
	    	if (messageProcessorPool != null && ! (messageProcessorPool.isShutdown()) )
	        {
	    		log.error("Alert Engine Message Procesor thread pool terminated forcefully");
	            messageProcessorPool.shutdownNow();
	        }
	    	
	    	if (safProcessorPool != null && ! (safProcessorPool.isShutdown()) )
	        {
	    		log.error("Alert Engine SAF Procesor thread pool terminated forcefully");
	            safProcessorPool.shutdownNow();
	        }
	    	
	    	if (messageWriterExists && messageWriterPool != null && ! (messageWriterPool.isShutdown()) )
	        {
	    		log.error("Alert Engine Message Writer thread pool terminated forcefully");
	    		messageWriterPool.shutdownNow();
	        }
	    	
	    	//this causes the processor to exit
	    	if (uscProcessors != null && uscProcessors.size() > 0)
	    	{
		    	for (int i=0; i< uscProcessors.size(); i++)
		    	{
		    	    MessageProcessor processor = uscProcessors.get(i);
		    	    if (processor != null)
		    	    {
		    	        processor.close();
		    	    }
		    	}	    		
	    	}
	    	
	    	if (safProcessors != null && safProcessors.size() > 0)
        	{
		    	for (int i=0; i< safProcessors.size(); i++)
		    	{
		    	    MessageProcessor processor = safProcessors.get(i);
		    	    if (processor != null)
		    	    {
		    	        processor.close();
		    	    }
		    	}	    		
	    	}
	    	
	    	if (uscProcessors != null && uscProcessors.size() > 0)
	    	{
		    	//release the writers held by each processor once its tasks are done
		    	for (int i=0; i< uscProcessors.size(); i++)
		    	{
		    	    MessageProcessor processor = uscProcessors.get(i);
		    	    if (processor != null)
		    	    {
		    	        processor.getTranProcessor().releaseWriters();
		    	    }
		    	}	    		
	    	}
	    	
	    	if (safProcessors != null && safProcessors.size() > 0)
	    	{
		    	for (int i=0; i< safProcessors.size(); i++)
		    	{
		    	    MessageProcessor processor = safProcessors.get(i);
		    	    if (processor != null)
		    	    {
		    	        processor.getTranProcessor().releaseWriters();
		    	    }
		    	}	    		
	    	}
	    	
	    	shutdownUscMonitor();
	    	
	    	// Both flags are flipped on every path, success or error, so restartProcessors is
	    	// allowed afterwards.
	    	shutdownProcessorsInProgress = false;
	    	shutdownProcessors = true;
	    }    	
    }
    
    /**
     * Exceptions are logged and swallowed so the remaining ShutdownThread steps still run.
     */
    void shutdownSafer()
    {        
        try 
        {
        	if (safer != null)
        	{
        		safer.close();    
        	}
        }
    	catch (Exception e)
    	{
    		log.error("Error closing saf :", e);
    	}
    }
    
    void shutdownXamsBatchProcessor()
    {        
        // Null when XAMS was never enabled.
        if (xamsAlertBatchProcessor != null)
        {
        	xamsAlertBatchProcessor.close();
        }
    }    
    
    void shutdownResourceMonitor()
    {
    	try
    	{
    		if (resourceMonitor != null)
    		{
    			resourceMonitor.close();    
    		}
    	}
    	catch (Exception e)
    	{
    		log.error("Error closing resource monitor :", e);
    	}    	
    }
    
    void shutdownUscMonitor()
    {
       try 
       {
    	   	if (_uscMonitor != null)
    	   	{
    	   		_uscMonitor.close();    
    	   	}
       }
   	   catch (Exception e)
   	   {
   		   log.error("Error closing usc monitor:", e);
   	   }     	
    }    
    
    /**
     * Only the "sor" data source is closed here; a close failure is logged and does not stop the
     * caller.
     */
    void shutdownDataSource() throws ServiceException
    {
    	// Free db connection
    	BaseDataSource ds = ServiceFactory.getInstance().getDataSource("sor");
    	if (ds != null)
    	{	    		
    	    log.info("Closing data source");
    		try
    		{
    			ds.close();
    		}
    		catch (Exception e)
    		{
    			log.error("Error closing data source:", e);
    		}
    	}    	
    }
    
    // Exit the VM
    void exit()
    {
    	// In the shown code this is reached only after a startup or restart failure, and it always
    	// exits with status 1.
    	log.info("Alert Engine is shutting down...");
    	System.out.println("Alert Engine is shutting down...");
        System.exit(1);
    }    
        
    // Set end time of servers shutdown
    void setEndTime(long endTime)
    {
    	this.endTime = endTime;
    }
    
    public List<UscMessageProcessor> getUscProcessors()
    {
    	return uscProcessors;
    }
    
    public List<SafMessageProcessor> getSafProcessors()
    {
    	return safProcessors;
    }    
    
    public Safer getSafer()
    {
        return safer;
    }
    
    public int getActiveUscProcessors()
    {
        // Reports the list size, not live threads, and reports 0 while quiesced or before the list
        // exists. Example: 4 processors quiesced gives 0.
        return (!isQuiescing() && uscProcessors != null) ? uscProcessors.size() : 0;
    }
    
    public int getActiveSafProcessors()
    {
        return (!isQuiescing() && safProcessors != null) ? safProcessors.size() : 0;
    }
    
    public boolean isListenerAlive()
    {
        // False when initListener returned early without creating a listener.
        return listener != null && listener.isActive;
    }
    
    public boolean isSaferAlive()
    {
        return safer != null && safer._isActive;
    }
    
    /**
     * Checks to see if ETL is enabled and a healthy database is available
     * to drive ETL processing.
     */
    public boolean isEtlActive()
    {
        // Readiness of the rh side comes from the transaction code generator; the flag and
        // readiness must both be true.
        TransactionCodeGenerator tc = ServiceFactory.getInstance().getTransactionCodeGenerator();
        boolean rhReady = tc.isRhReady();
        
        return etlEnabled && rhReady;
    }
    
    /**
     *  Returns true if ETL is enabled, false if it is not.
     */
    public boolean isEtlEnabled()
    {
        // propHelper is null only before start has run; in that case the flag is derived from
        // properties, with the engine name from Controller instead of RH_ENGINE. After start, the
        // field is returned as commands have left it.
        if (propHelper == null)
        {
            PropertyHelper propHelp = ServiceFactory.getInstance().getPropertyHelper();
            String agsEnableEtl = propHelp.getProperty("ags_enable_etl");
            boolean rhEngineAvail = false;
            String rhEngine = Controller.getProperties().getRhEngine();
            if (!StringUtil.isEmptyIgnoreSpace(rhEngine))
            {
                rhEngineAvail = true;
            }
            
            if (!StringUtil.isEmptyIgnoreSpace(agsEnableEtl))
            {
                //Must provide rh engine if enabling etl
                etlEnabled = Boolean.valueOf(agsEnableEtl) && rhEngineAvail;
            }
        }
        return etlEnabled;
    }    
    
    public boolean isSorEnabled()
    {
        return sorEnabled;
    }
    
    public String enableEtl()
    {
    	return enableEtl(true);
    }
    
    /**
     * Enables ETL processing.  If doCheck is true, then restrictions on enabling ETL
     * apply.
     * 
     * @return a message indicating if etl was enabled or the reason why not
     */
    public synchronized String enableEtl(boolean doCheck)
    {
    	// The reply is chosen from the state before the change, then the flag is set so
    	// checkSorMehConfig validates the new state. Example: XAMS off and SOR off throws, so the
    	// flag goes back to false and the reason is returned.
    	String response = etlEnabled ? "Alert Engine ETL processing is already enabled" : "Alert Engine ETL processing will be enabled";
    	
        etlEnabled = true;

        
        // If not enough configuration or conditions to enable etl, come back and log why.
        if (doCheck)
        {
            try 
            {
                checkSorMehConfig();
            }
            catch (Exception ex)
            {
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
    
    /**
     * Disables ETL processing.  If doCheck is true, then restrictions on disabling ETL
     * apply.
     * 
     * @return a message indicating if etl was disabled or the reason why not
     */    
    public synchronized String disableEtl(boolean doCheck)
    {
        // Same pattern as enableEtl. Example: XAMS on and SOR off makes disabling ETL fail the
        // check, so the flag goes back to true.
        String response = etlEnabled ? "Alert Engine ETL processing will be disabled" : "Alert Engine ETL processing is already disabled";
        
        etlEnabled = false;

        
        // If not enough configuration or conditions to disable etl, come back and log why.
        if (doCheck)
        {
            try 
            {
                checkSorMehConfig();
            }
            catch (Exception ex)
            {
                etlEnabled = true;
                response = "ETL not disabled.  Reason: " + ex.getMessage();
            }
        }
        
        log.info(response);
        return response;
    }    
    
    boolean traceEnabled = false;
    boolean sasDebugEnabled = false;
    boolean sasTraceEnabled = false;
    
    
    /**
     * Counted on every uncaught exception and never reset; checker restarts are allowed only while
     * the count stays below 10.
     */
    private int uncaughtCount;
	private int maxUncaughtCount = 10;
	
	public static final String TRACE_LOG_LOCATION = "classpath:log4jTrace.properties";
	public static final String LOG_LOCATION = "classpath:log4j.properties";    
    
    public boolean isTraceEnabled()
    {
        return traceEnabled;
    }
    
    /**
     * Called from start before processors exist, so the null checks skip the lists then. Each
     * existing processor is flagged with _reloadRules so it picks up the new debug settings.
     */
    synchronized String enableTraceLog()
    {
        String response = null;
        
        try {
        	LogManager.enableTrace();
            response = "Alert Engine trace logging has been enabled";
            traceEnabled = true;
            sasDebugEnabled = true;
            sasTraceEnabled = true;            
            
            log.info(response);

            List<UscMessageProcessor> uscProcs = getUscProcessors();
            
            if (uscProcs != null)
            {
                for (UscMessageProcessor proc : uscProcs)
                {
                    proc._reloadRules = true;
                }
            }
            
            List<SafMessageProcessor> safProcs = getSafProcessors();
            if (safProcs != null)
            {
                for (SafMessageProcessor proc : safProcs)
                {
                    proc._reloadRules = true;
                }
            }            
        }
        catch (Exception e)
        {
            response = "Alert Engine trace logging could not be enabled: " + e.getMessage();
            log.error(response);
        }

        return response;
    }
    
    /**
     * An unknown level changes no flags but still flags every processor and echoes the level in
     * the reply. This method only turns flags on; disableTraceLog clears them.
     */
    synchronized String enableSasTrace(String level)
    {
        
        if ("ALL".equalsIgnoreCase(level))
        {
            sasDebugEnabled = true;
            sasTraceEnabled = true;            
        }
        else if ("DEBUG".equalsIgnoreCase(level))
        {
            sasDebugEnabled = true;
        }
        else if ("TRACE".equalsIgnoreCase(level))
        {
            sasTraceEnabled = true;
        }

        //Set processors to reapply new debug settings to sas code
        List<UscMessageProcessor> uscProcs = getUscProcessors();
        
        if (uscProcs != null)
        {
            for (UscMessageProcessor proc : uscProcs)
            {
                proc._reloadRules = true;
            }
        }
        
        List<SafMessageProcessor> safProcs = getSafProcessors();
        if (safProcs != null)
        {
            for (SafMessageProcessor proc : safProcs)
            {
                proc._reloadRules = true;
            }
        }
        
        return "SAS AGE trace enabled.  Level = " + level;
    }    
    
    /**
     * Clears all three trace flags together and flags processors to reload, mirroring
     * enableTraceLog.
     */
    synchronized String disableTraceLog()
    {
        String response = null;
        try {
        	LogManager.disableTrace();
            response = "Alert Engine default log level  has been restored";
            traceEnabled = false;
            sasDebugEnabled = false;
            sasTraceEnabled = false;            
            
            List<UscMessageProcessor> uscProcs = getUscProcessors();
            
            if (uscProcs != null)
            {
                for (UscMessageProcessor proc : uscProcs)
                {
                    proc._reloadRules = true;
                }
            }
            
            List<SafMessageProcessor> safProcs = getSafProcessors();
            if (safProcs != null)
            {
                for (SafMessageProcessor proc : safProcs)
                {
                    proc._reloadRules = true;
                }
            }               
            log.info(response);
        }
        catch (Exception e)
        {
            response = "Alert Engine default log level could not be restored: " + e.getMessage();
            log.error(response);            
        }
        return response;
    } 
    
    public synchronized String runXamsBatch()
    {
    	String response = null;
    	if (xamsAlertBatchProcessor != null)
    	{
    		// Starts the batch with executeBatch(true); being synchronized, it cannot overlap
    		// another synchronized command on this Server.
    		xamsAlertBatchProcessor.executeBatch(true);
    		response = "XAMS batch processing started";
    	}
    	else
    	{
    		response = "XAMS batch processing is not enabled";
    	}
    	
        log.info(response);
        return response;  	
    }
    
    /**
     * The batch always runs on this instance. The reply is labelled with this instance's name
     * and this instance is the one skipped in the loop.
     */
    public synchronized String runXamsBatchAllInstances() throws ServiceException
    {
    	Set<String> agsInstances = propHelper.getAgsInstances();
    	String masterAgs = propHelper.getAgsInstance();
    	String thisInstance = propHelper.getAgsInstance();
    	StringBuilder result = new StringBuilder();
    	
    	// get the semaphore, see if a master exists
        FcmSemaphore sem = ServiceFactory.getInstance().getSemaphoreService().getSemaphore("ags_master_semaphore");
        if (sem != null) 
        {
           	// get master AGS
           	masterAgs = sem.getSemaphoreValue();
        }
    	
        result.append(thisInstance + "::");
        result.append(runXamsBatch()+"\n");
    	
        // Other instances receive RESOLVEHIGHLIGHTCRITERIA with "localOnly", and each reply is
        // written on its own line after the local result.
        for (String agsInstance : agsInstances)
        {
            if (thisInstance.equals(agsInstance)) continue;

            result.append(agsInstance + "::");
            result.append(sendCommandToListener(AgsCommand.RESOLVEHIGHLIGHTCRITERIA, "localOnly", agsInstance));
            result.append("\n");
        }
    	
    	return result.toString();
    }
    
    public long getStartTime()
    {
    	return startTime;
    }
    
    /**
     * Returns false at once if a shutdown is already running. Otherwise it waits up to 30000 ms
     * and returns the shutdown flag, so a teardown slower than 30 seconds returns false while the
     * daemon thread keeps working.
     */
    public boolean shutdown()
    {
    	if (isShutdownInProgress())
    	{
    		return false;
    	}

	    shutdownInProgress = true;
	    log.info("Received request to initiate shutdown");
		Thread shutdownThread = new Thread(new ShutdownThread());
		shutdownThread.setDaemon(true);
		shutdownThread.setName("ShutdownThread");
		log.info(" Starting shutdown task...");
	    shutdownThread.start();
	    
	    long timeoutMsec = 30000;
	    
	    try
		{
			shutdownThread.join(timeoutMsec);
		}
		catch (InterruptedException e)
		{
			//ignore error
		}
	    return shutdown;
    }
    
    /**
     * Runs teardown off the caller's thread; any Throwable is logged in run. If a step throws, the
     * flags below are not updated.
     */
    class ShutdownThread implements Runnable
    {
		public void run()
		{		
			try
			{
				shutdown();
			}
			catch (Throwable t)
			{
				log.error("Error shutting down Alert Engine ", t);
			}
		}
		
		void shutdown() throws ServiceException
		{		
			ThreadPool.getInstance().existsMessageWriterPool();    
			// Steps run in order: checker, processors and pools, Safer, sor data source, XAMS
			// processor. The in-progress flag is cleared and shutdown set only after all of them
			// succeed.
			shutdownMasterSlaveChecker();
			shutdownProcessors();			
			shutdownSafer();
			shutdownDataSource();
			shutdownXamsBatchProcessor();
			shutdownInProgress = false;
			Server.this.shutdown = true;
		}
    }
    
	/**
	 * The count rises even during shutdown, when the method returns right after. A checker crash
	 * with fewer than 10 counted exceptions restarts the checker; otherwise, including the 10th
	 * exception, the error goes to the error handler.
	 */
	public void uncaughtException(Thread t, Throwable e)
	{
		log.error("Uncaught Exception occured in thread " + t.getName(), e);
		uncaughtCount++;
		
		//Check if server is shutting down
		if (shutdown || shutdownInProgress)
		{
			return;
		}
		
		//Handle case to restart MasterSlaveChecker thread
		if (uncaughtCount < maxUncaughtCount)
		{
			if ("MasterSlaveChecker".equals(t.getName()))
			{
				try
				{
					initMasterSlaveChecker();
				}
				catch (Exception e1)
				{
					log.error("Unable to start Master-Slave Checker thread", e1);
				}
				return;
			}
		}		
		errorHandler.processErrors("Uncaught Exception " + e.getMessage() + " occured in thread " + t.getName());
	}
	
	/**
	 * Enables/disables periodic logging of thread pool statistics by the resource monitor.
	 * 
	 * @param active 
	 * @param incrementalStats
	 * @param detailed
	 * @param frequency
	 */
	public void printPeriodicStats(boolean active, boolean incrementalStats, boolean detailed, long frequency)
	{
		//tell monitor to enable/disable printing stats
		resourceMonitor.setPrintStats(active, incrementalStats, detailed, frequency);
	}	
}
