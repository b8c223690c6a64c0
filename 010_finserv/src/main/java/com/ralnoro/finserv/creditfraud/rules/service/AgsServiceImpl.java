/*
 * Runs operations on AGS controller instances and OSE servers: controller commands go through
 * ControllerClient to a listener, and servers are probed over JMX. Each instance's host and
 * listener port are read from the injected RulesService, so setRulesService must be called before
 * any method that reads properties. getActivityMetrics, getAgsStatus and controlAgs first check
 * that the listener answers, then send a command and reshape or return the reply. Listing and
 * stopping servers go through a new OseConnectorServiceImpl that is given the same RulesService.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finserv.common.ags.Constants;
import com.ralnoro.finserv.common.ags.startup.AgsCommand;
import com.ralnoro.finserv.common.ags.startup.ControllerClient;
import com.ralnoro.finserv.common.ags.startup.ResourceStats;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class AgsServiceImpl
    extends RulesBaseServiceImpl
    implements AgsService,Constants
{
  
  private RulesService rulesService;
  /**
   * Shared by both updateStatus methods; they are synchronized so one probe cannot replace
   * another's client before it is closed.
   */
  private OSEJMXClient client;
  /**
   * Supplies the error text added to metrics when an instance's listener does not answer.
   */
  private MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
  private final Log log = LogFactory.getLog( getClass().getName() );

  
  public ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel) throws ServiceException
  {    
    
    ActivityMetrics metrics = new ActivityMetrics();
    

    String host = getHost(instanceName);
    // getPort parses the configured port with Integer.parseInt, so a missing or non-numeric
    // ags_listener_port throws NumberFormatException before any connection is tried.
    int listenerPort = getPort(instanceName);

    if( ControllerClient.isListening(host, listenerPort) ) 
    { 
      if (log.isDebugEnabled()) log.debug("Sending request type " +
                                          AgsCommand.GET_STATS + " to " + SERVICE_NAME + " " + instanceName);
      
      final Object response = ControllerClient.sendCommandToListener(
                                                                            AgsCommand.GET_STATS,
                                                                            host,
                                                                            listenerPort);
      // The GET_STATS reply is treated as a map with String keys; keys starting with "processor"
      // hold one processor's stats map, and the key "server" holds server-wide stats.
      final Map data = (Map) response;
      
      if (log.isDebugEnabled()) log.debug("Received response for request type " + AgsCommand.GET_STATS +
                                           " from " + SERVICE_NAME + " " + instanceName);
      
      final List processors = new ArrayList();
      // Stays an empty map if the reply has no "server" key.
      Map serverStats = new HashMap();
      
      
      for (final Iterator it = data.keySet().iterator();it.hasNext();)
      {
        final String key = (String) it.next();
        if (key.startsWith("processor"))
        {
          final Map processorStats = (Map) data.get(key);
          
          // For instance "east" and PROCESSOR_NAME "auth" the name becomes "auth_east"; when
          // StringUtil.isEmptyIgnoreSpace reports the instance name empty it stays "auth".
          final String instancedProcessorName = getInstancedName(instanceName, (String) processorStats.get("PROCESSOR_NAME")); 
          processorStats.put("PROCESSOR_NAME", instancedProcessorName);
          
          // Copies the controller's keys into PROCESS_* keys in the reply's own map; the original
          // keys are kept alongside them.
          processorStats.put("PROCESS_NAME",instancedProcessorName);
          processorStats.put("PROCESS_PROC_COUNT",processorStats.get("procCount"));
          processorStats.put("PROCESS_READ_COUNT",processorStats.get("readCount"));
          processorStats.put("PROCESS_SAF_COUNT",processorStats.get("safMessageCount"));
          processorStats.put("PROCESS_UNSAF_COUNT",processorStats.get("unsafMessageCount"));
          
          processors.add(processorStats);
        }
        else if (key.equals("server"))
        {
          serverStats = (Map) data.get(key);
        }
      }
      
      metrics.setProcessors(processors);
      metrics.setServerStats(serverStats);       
      
    }
    else
    {   
      // In this case no processors or server stats are set on the metrics, only this message
      // naming the instance label.
      metrics.addErrorMsg(msgs.getMessage("console.ags.not.responding.fmt.txt", instanceLabel));
    }   
    return metrics;
  }  
  

  private String getInstancedName(String instanceName, String baseName)
  {
    return StringUtil.isEmptyIgnoreSpace(instanceName) ? baseName : baseName + "_" + instanceName;
  }  
  

  public String getServerStatsToSum() throws ServiceException
  {
    // Four fixed stat names are followed by four space-separated lists read from configuration.
    return "agsActiveThreadCount agsActiveSafThreadCount writeThreadCount totalErrorCount " +
      rulesService.getProperty(AGS_MONITOR_RATE_NAMES) + " " + rulesService.getProperty(AGS_MONITOR_BAR_NAMES) + " " + 
      rulesService.getProperty(AGS_MONITOR_COUNTER_NAMES) + " " + rulesService.getProperty(AGS_MONITOR_GAUGE_NAMES);
  }
  
  

 public List getInstances() throws ServiceException
  {
    List<OseServer> agsServers =new ArrayList<OseServer>();
    // Each call builds its own connector service rather than reusing a shared one.
    OseConnectorServiceImpl oseConnectorServiceImpl = new OseConnectorServiceImpl();
    oseConnectorServiceImpl.setRulesService(rulesService);
    agsServers = oseConnectorServiceImpl.getServers();
    return  agsServers;
  }

   
  public synchronized void updateStatus( Collection servers  )
  {
    for( Iterator i = servers.iterator(); i.hasNext(); )
    {
      OseServer s = (OseServer) i.next();
      updateStatus( s );
    }
        
  }
  
  public synchronized void updateStatus( OseServer s )
  {


    // A server counts as active if a JMX connection can be opened to it
    try
    {   
      // A server is marked Active only if this constructor returns; any exception leaves client
      // null and the status becomes Not Responding.
      client = new OSEJMXClient( s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL() );
    }
    catch ( Exception e )
    {
      client = null;
    }

    if( client != null )
    { 
      s.setStatus( "Active" );
      // The probe connection is closed at once, so the field holds no open client afterwards.
      client.close();
    }
    else
    { 
	  s.setStatus( "Not Responding" );
    }

  }
  

  private String getHost(String instanceName) throws ServiceException
  {
    return getRulesService().getProperty("ags_host", SERVICE_NAME, instanceName);
  }
  
  private int getPort(String instanceName) throws ServiceException
  {
    String listenerPortStr = getRulesService().getProperty("ags_listener_port", SERVICE_NAME, instanceName);
    // Integer.parseInt throws NumberFormatException when the property is null or not numeric.
    return Integer.parseInt(listenerPortStr);
  }
  
  
  
  public final RulesService getRulesService()
  {
    return rulesService;
  }
  
  public final void setRulesService(RulesService rulesService)
  {
    this.rulesService = rulesService;
  }
  
  public ResourceStats getAgsStatus() throws ServiceException
  {
    // Passes a null instance name on to the property lookups unchanged.
    return getAgsStatus(null);
  }

  public ResourceStats getAgsStatus(String instanceName) throws ServiceException
  {
    // Host and port are read again for the check and for the send, so each call does three of each
    // lookup.
    if( ControllerClient.isListening(getHost(instanceName), getPort(instanceName)) ) 
    { 
      final ResourceStats resourceStats =
        (ResourceStats) ControllerClient.sendCommandToListener(
          AgsCommand.PING,
          getHost(instanceName),
          getPort(instanceName));
    
      return resourceStats;
    }
    // Returns null rather than throwing when the listener is not answering, so callers must check
    // for null.
    return null;
  }

  public String startAgs(boolean restart, boolean trace, String instanceName) throws ServiceException
  {   
    // Restart takes precedence: when restart and trace are both true, only " restart " is
    // appended, so a base command "cmd" becomes "cmd restart ".
    final StringBuffer command = new StringBuffer(rulesService.getProperty("ags_start_command_from_webapp", SERVICE_NAME, instanceName));
    if (restart) 
    {
      command.append(" restart ");
    } 
    else if (trace)
    { 
      command.append(" -Dtrace=true");
    }
    
    try
    {
      return "Issuing Command " +
             command.toString() + "\n" + 
             rulesService.runOperatingSystemCommand(
                          command.toString(),
                          3000,
                          "EOF");
    }
    catch (OperatingSystemCommandFailedException osx)
    {
      // A failed command is reported through its log messages instead of as an exception.
      return osx.getLogMessages();
    }
  }

  public String controlAgs(AgsCommand command) throws ServiceException {
    return controlAgs(command,null);
  }

  public String controlAgs(AgsCommand command, String instanceName) throws ServiceException
  {
    // Reports the problem as text rather than throwing; with a null instance name the text reads
    // "The alert engine null is not responding".
    if (!ControllerClient.isListening(getHost(instanceName), getPort(instanceName)))
      return " The alert engine " + instanceName + " is not responding";

    // The listener's reply is cast to String, so a reply of any other type raises
    // ClassCastException.
    return "Issuing Command to AGS " + instanceName + " " + command.toString() + "\n" + (String) ControllerClient
        .sendCommandToListener(command, getHost(instanceName), getPort(instanceName));
  }
  
  
  
  public synchronized String stopServer( OseServer s )
  {
    // Stopping is done by a new connector service given this service's RulesService.
    OseConnectorServiceImpl oseConnectorServiceImpl = new OseConnectorServiceImpl();
    oseConnectorServiceImpl.setRulesService(rulesService);
        String status = oseConnectorServiceImpl.stopServer(s);
        return status;
       
  }
}
