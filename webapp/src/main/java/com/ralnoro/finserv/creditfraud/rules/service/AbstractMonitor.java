/*
 * Subclasses supply the test, the name of the wait-minutes property and the service name. The run
 * loop re-reads the wait value through the rules service, runs the test while the value is
 * positive and sleeps for its absolute value in minutes. Events go to the connection-monitor table
 * through rulesService.addConnectionMonitorRow, tagged with host name plus application identifier.
 * The rules service, log, host name and application identifier are static, so every monitor shares
 * them; log is assigned only in run, so the logging methods rely on run having started.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polling thread base for one service monitor. The wait-minutes value is the monitor's state:
 * positive means run the test every N minutes, negative means suspended and re-read the property
 * every |N| minutes, and zero or null ends the thread. The wait-minutes value and the running
 * flag are held per monitor instance.
 */
public abstract class AbstractMonitor extends Thread
{
	/**
	 * Called with user monitor on each pass whose wait value is positive.
	 */
	abstract protected void runTest(String userName);
	abstract protected String getMonitorWaitMinutesPropertyName();
	abstract protected String getServiceName();
	
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	throw new CloneNotSupportedException();
    }
    
    public final synchronized void setRulesService(RulesService newRulesService)
    {
        rulesService = newRulesService;
    }
    
    /**
     * The loop checks this flag only at the top of each pass, so a sleeping monitor finishes its
     * sleep first unless it is interrupted.
     */
    public synchronized void setIsMonitorRunning(boolean isRunning)
    {
        isMonitorRunning = isRunning; 
    }
    
    @Override
    public void run()
    {
        // Each starting monitor overwrites the shared static log with a logger named for its own
        // class.
        log         = LogFactory.getLog(this.getClass().getName());
        
        String monitorUser = "monitor";

        try
        {
            // Falls back to unknown when the local host cannot be resolved; every monitor shares
            // the result.
            hostName  = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Throwable th)
        {
            hostName = "unknown";
        }
        try { Thread.sleep(5000); } catch (InterruptedException ex) {}

        while( isMonitorRunning )
        {
            // If the refresh throws, the monitor falls back to the suspended default of -15, so
            // the loop keeps polling instead of ending.
            try { refreshMonitorWaitMinutes(getMonitorWaitMinutesPropertyName()); }    // get wait time from property table every time through loop
            catch (Throwable th)
            {
                String msg = "Error reading monitor_wait_minutes: " + th;
                log.error(msg );
                logFailure(monitorUser, msg);
                monitorWaitMinutes = MONITOR_DEFAULT_SUSPENDED_WAIT_MINUTES;
            }
        	
            if (monitorWaitMinutes == null || monitorWaitMinutes == 0)
            {
            	setIsMonitorRunning(false);
            	break;
            }
            
        	// if monitoring is "on", run the test, 
            if ( monitorWaitMinutes > 0 )
            {
                runTest(monitorUser);
            }
            
            // The wait time can be affected by the outcome of runTest, so don't
            // combine the cases for (interrupted) and (wait-time !> 0).
            if ( interrupted() )
            {
                if ( log.isDebugEnabled() )
                {
                    log.debug(getServiceName() + " monitor interrupted while testing " + getServiceName());
                }
                continue;
            }
            
            if ( log.isDebugEnabled() )
            {
                log.debug(getServiceName() + " monitor will sleep " + monitorWaitMinutes + " minutes");
            }
            try
            {
                // Negative values sleep too, e.g. -15 gives 15 * 60 * 1000 = 900000 ms before the
                // property is read again.
                Thread.sleep(Math.abs(monitorWaitMinutes) * 60 * 1000 );
            }
            catch ( InterruptedException ioe )
            {
                // An interrupted sleep just ends the pass early.
                log.debug(getServiceName() + " monitor interrupted while sleeping");
            }
            catch (Throwable th)
            {
            	log.error("Error waiting " + monitorWaitMinutes + " minutes to monitor " + getServiceName() + ": " + th );
            }
        }
        log.info(getServiceName() + " monitor is exiting");
    }
    
    public synchronized void setMonitorWaitMinutes(int waitMinutes)
    {
        // Writes this monitor's value. The next refresh overwrites it from the
        // property.
        monitorWaitMinutes = new Integer(waitMinutes);
    }
    
    /**
     * Although it is called on an instance, this sets the static identifier for all monitors; it
     * is appended straight after hostName, with no separator, in each event's host field.
     */
    public void setApplicationIdentifier(String applicationIdentifier)
    {
        AbstractMonitor.applicationIdentifier = applicationIdentifier;
    }

    /* Call this to re-read the wait time from the property table and
     * log any change in the monitoring state
     */
    protected synchronized void refreshMonitorWaitMinutes(String monitorWaitMinutesPropertyName)
    {
        if ( log.isDebugEnabled() )
        {
            log.debug("Entering refreshMonitorWaitMinutes for " + getServiceName() ); 
        }

        // This local shadows the field, which is referred to below with the this prefix.
        Integer monitorWaitMinutes = MONITOR_DEFAULT_SUSPENDED_WAIT_MINUTES;
        
        // When not injected, the service is looked up lazily from the application registry and
        // then kept in the shared static field.
        if (rulesService == null)
        {
            rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        }
        
        try
        {
        	monitorWaitMinutes = new Integer (rulesService.getProperty(monitorWaitMinutesPropertyName) );
        }
        catch (Throwable th)
        {
            monitorWaitMinutes = MONITOR_DEFAULT_SUSPENDED_WAIT_MINUTES;
    		log.error("Exception reading " + monitorWaitMinutesPropertyName + " from FCM_PROPERTY. " + getServiceName() + " monitoring suspended for " + (- monitorWaitMinutes) + " minutes");
    		log.error(th);
        }
        
        boolean areBothNull = this.monitorWaitMinutes == null && monitorWaitMinutes == null;
        boolean areBothSame = this.monitorWaitMinutes != null && this.monitorWaitMinutes.equals(monitorWaitMinutes);
        // State changes are logged only when the value differs, e.g. 10 to -15 logs previously
        // active (testing every 10 minutes) and now suspended (polling for restart every 15
        // minutes); a previous 0 or null gets no previously line.
        if (!areBothNull && !areBothSame)
        {
        	if ( this.monitorWaitMinutes != null && this.monitorWaitMinutes != 0 )
        	{
                log.info(getServiceName() + " monitoring was previously " + getMonitorMessage(this.monitorWaitMinutes));
        	}
            log.info(getServiceName() + " monitoring is now " + getMonitorMessage(monitorWaitMinutes)); 
        }
        
        this.monitorWaitMinutes = monitorWaitMinutes;
        
        if ( log.isDebugEnabled() )
        {
            log.debug("Exiting refreshMonitorWaitMinutes: " + getServiceName() + " monitorWaitMinutes=" + this.monitorWaitMinutes);
        }
    }

    public void logFailure(String userName, String msg)
    {
    	logEvent("ERROR", userName, getServiceName(), msg);
    }

    public void logSuccess(String userName, String msg, boolean isFromMonitor)
    {
    	if (isFromMonitor)
    	{
    		logEvent("ACTIVE", userName, getServiceName(), msg);
    	}
    }

    protected void logEvent(String eventName, String userName, String serviceName, String eventMsg)
    {
    	// Events are dropped while the monitor is suspended or its wait value is unset, so only
    	// active monitoring writes rows.
    	if (monitorWaitMinutes == null || monitorWaitMinutes < 0)
    	{
    		return;
    	}
        if (log.isDebugEnabled())
        {
            log.debug(eventName + " " + getServiceName() + " " + monitorWaitMinutes + " " + hostName + applicationIdentifier + " " + userName + " " + eventMsg);
        }
        
        if ( rulesService == null )
        {
            rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        }
        // A non-empty user name is put in front as user: message, and the result is cut to its
        // first 256 characters.
        eventMsg = (userName.equals("") ? "" : userName + ": ") + eventMsg;   
        eventMsg = eventMsg.length() > 256 ? eventMsg.substring(0, 256) : eventMsg;
        
    	Calendar cal = Calendar.getInstance();
    	// Subtracting the zone and daylight offsets gives a Date whose local reading is the GMT
    	// clock time, e.g. 14:00 in a UTC+2 zone without DST is stored as 12:00.
    	Date connDate = new Date(cal.getTimeInMillis() - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));	// GMT time

        try
        {
        	// A failed insert is only logged, so monitoring carries on.
        	rulesService.addConnectionMonitorRow (eventName, serviceName, hostName + applicationIdentifier, connDate, eventMsg);
        }
        catch (Throwable th)
        {
            log.error("Exception encountered attempting to log connection monitor info: " + th + '\n' +
                      eventName + " " + serviceName + " " + hostName + applicationIdentifier + " " + eventMsg);
        }
    }

    private String getMonitorMessage(Integer minutes)
    {
    	String msg;
    	if (minutes == null)
    	{
            msg = "stopped (restart application with positive wait minutes value to restart monitoring)";
    	}
    	else if (minutes == 0)
    	{
            msg = "suspended (no further polling of the server or of the monitor-wait-minutes value)";
    	}
    	else if (minutes <= 0)
    	{
            msg = "suspended (polling for restart every " + -minutes + " minutes)"; 
    	}
    	else
    	{
    		msg = "active (testing every " + minutes + " minutes)";
    	}
    	return msg;
    }

    /**
     * Calling setRulesService on any monitor replaces this for all of them, and that setter
     * synchronizes on the instance rather than the class.
     */
    protected static RulesService rulesService = null;
    protected static final Integer MONITOR_DEFAULT_SUSPENDED_WAIT_MINUTES = new Integer (-15);	// negative: suspended, polling for restart
    protected Integer monitorWaitMinutes = null;
    protected static Log log = null;
    protected static String applicationIdentifier;
    protected static String hostName;
    protected boolean isMonitorRunning = true;
}
