/*
 * Service for the alert generation servers. Listing and stopping delegate to a new
 * OseJavaServiceImpl configured with this service's rules and configuration services. Status
 * checks try to open a JMX client to each server and mark it "Active" or "Not Responding".
 * getAgsStatus pings the controller listener at a host and port read from properties, and the
 * activity metrics and server stats calls return null.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finserv.common.ags.Constants;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * This class implements service functionality such as listing the OSE java servers, checking their status and stopping them.
 */

public class AgsServiceImpl extends RulesBaseServiceImpl implements AgsService, Constants
{
  private RulesService rulesService;
  /**
   * Replaced on every status check; the synchronized methods serialise use of this shared field.
   */
  private OSEJMXClient client;

  private MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
  private final Log log = LogFactory.getLog(getClass().getName());

  // Activity metrics are not provided for the java tier.
  public ActivityMetrics getActivityMetrics(String host, String logDir) throws ServiceException
  {
    return null;
  }

  public String getServerStatsToSum() throws ServiceException
  {
    return null;
  }

  public List getInstances() throws ServiceException
  {
    List<OseServer> agsServers = new ArrayList<OseServer>();

    // A new delegate is created per call and needs both the rules and the configuration service
    // set before getServers.
    com.ralnoro.finserv.creditfraud.rules.service.OseJavaServiceImpl oseJavaServiceImpl = new com.ralnoro.finserv.creditfraud.rules.service.OseJavaServiceImpl();
    oseJavaServiceImpl.setRulesService(rulesService);
    // AGS servers are handled by the OSE service.
    oseJavaServiceImpl.setConfigurationService(_configurationService); // also setting the config service

    agsServers = oseJavaServiceImpl.getServers();

    return agsServers;
  }

  public synchronized void updateStatus(Collection instances)
  {
    // Unchecked cast: every element must be an OseServer, or a ClassCastException is thrown.
    for (OseServer s : (Collection<OseServer>) instances)
    {
      updateStatus(s);
    }
  }

  public synchronized void updateStatus(OseServer s)
  {
    try
    {
      // Reachability is judged only by whether the client constructor succeeds; any exception
      // leaves client null and marks the server "Not Responding".
      this.client = new OSEJMXClient(s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
    }
    catch (Exception e)
    {
      client = null;

    }
    if (client != null)
    {
      s.setStatus("Active");
      // The connection is closed immediately, since it was opened only as a probe.
      client.close();
    }
    else
    {
      s.setStatus("Not Responding");
    }

  }

  // the alert generation server's controller port (settings ags_host, ags_listener_port)
  private String getHost(String instanceName) throws ServiceException
  {
    // instanceName is not used, so every instance resolves to the same ags_host.
    return getRulesService().getProperty("ags_host");
  }

  private int getPort(String instanceName) throws ServiceException
  {
    // A non-numeric or null property value makes parseInt throw NumberFormatException.
    return Integer.parseInt(getRulesService().getProperty("ags_listener_port"));
  }

  /**
   * The running alert generation server's status (its ping over the controller port), null when it
   * is not listening.
   */
  public com.ralnoro.finserv.common.ags.startup.ResourceStats getAgsStatus(String instanceName) throws ServiceException
  {
    // Sends the PING only when the listener answers, reading host and port again for the send;
    // returns null when nothing is listening.
    if (com.ralnoro.finserv.common.ags.startup.ControllerClient.isListening(getHost(instanceName), getPort(instanceName)))
    {
      return (com.ralnoro.finserv.common.ags.startup.ResourceStats) com.ralnoro.finserv.common.ags.startup.ControllerClient
          .sendCommandToListener(com.ralnoro.finserv.common.ags.startup.AgsCommand.PING, getHost(instanceName), getPort(instanceName));
    }
    return null;
  }

  public final RulesService getRulesService()
  {
    return rulesService;
  }

  public final void setRulesService(RulesService rulesService)
  {
    this.rulesService = rulesService;
  }

  @Override
  public synchronized String stopServer(OseServer s)
  {
    // Stopping uses the same delegate setup as getInstances.
    com.ralnoro.finserv.creditfraud.rules.service.OseJavaServiceImpl oseJavaServiceImpl = new com.ralnoro.finserv.creditfraud.rules.service.OseJavaServiceImpl();
    oseJavaServiceImpl.setRulesService(rulesService);
    oseJavaServiceImpl.setConfigurationService(_configurationService); // also setting the config service

    return oseJavaServiceImpl.stopServer(s);

  }
}
