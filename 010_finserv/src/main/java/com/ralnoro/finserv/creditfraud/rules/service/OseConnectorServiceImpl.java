/*
 * Tracks OSE engine servers found in a cluster description and runs admin operations against them.
 * getServers reads the cluster members from the deployment location property, reuses cached server
 * objects matched by a controller id based on position, and fills in host, JMX port, SSL flag and
 * credentials fetched for the current user. The other operations take those server objects and act
 * through OseAdmin static calls or an OSEJMXClient connection, returning status strings built from
 * each server's description. Every overridden service method is synchronized on the instance,
 * which guards the shared client field.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.ClusterInfo;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServerImpl;
import com.ralnoro.services.user.UserContextInterface;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.xml.sax.SAXException;

public class OseConnectorServiceImpl extends RulesBaseServiceImpl implements OseService {

  static final Log              log                   = LogFactory.getLog( OseServerImpl.class.getName() );
  private static final String   OSE_ATTSTART          = "is starting";
  private static final String   OSE_ATTRESTART        = "is restarting";
  private static final String   OSE_STOPPING          = "is stopping";
  private static final String   OSE_NOTIMPLEMENTED    = "not implemented";
  private static final String   OSE_NORESPONSE        = "none";
  private static final String   OSE_OMRDOMAIN         = "implementation_name";
  private static final String   OSE_JMXUSERID_PREF    = "osejmx_"; 
  private RulesService          rulesService;
  private OSEJMXClient          client;
  private OseAdmin              oseAdmin;

  /**
   * Refreshes one server's status from a ping reply; run does nothing for a null server or one
   * whose start is already in progress.
   */
  class OseConnectorPingThread extends Thread {

    OseServerImpl server = null;

    public OseConnectorPingThread( OseServerImpl s ) {
      this.server = s;
    }

    @Override
    public void run() {
      if (this.server == null)
        return;
      if (this.server.isTrace())
        logMessage( "+ + + pinging " + toStringS( this.server ) );
      if (this.server.isStarting()) // a start of this server is already in progress
        return;
      try {
        OseAdmin.PingCommandReply state;
        // The server's own trace flag decides whether the admin call traces, and the reply then
        // overwrites that flag.
        state = admin_ping( this.server.getHost(), this.server.getPort(), this.server.isTrace() );
        if (this.server.isTrace())
          logMessage( "ping reply " + state.toString() + " for server " + toStringS( this.server ) );

        // The reported name replaces the server id only when it is non-empty, so a blank reply
        // keeps the "ServerN" id set by getServers.
        if (!StringUtil.isEmpty( state.serverName ))
          this.server.setServerId( state.serverName );
        // Listening is checked first, so a server that is not listening shows "Not Responding"
        // whatever its running state; listening but not running gives "Down".
        if (!state.islistening)
          this.server.setStatus( "Not Responding" );
        else if (state.isRunning())
          this.server.setStatus( "Active" );
        else
          this.server.setStatus( "Down" );
        this.server.setTrace( state.istrace );
        if (this.server.isTrace())
          logMessage( "ping status is " + toStringS( this.server ) );
      }
      catch (ServiceException e) {
        log.error( e );
        // A failed ping is shown the same way as a server that is not listening.
        this.server.setStatus( "Not Responding" );
      }
    }
  }

  /**
   * Prefixes a status phrase with the server description, e.g. "OSE1: <member>" and "is stopping"
   * give "OSE1: <member> is stopping".
   */
  static String rtnStatus( OseServer s, String val ) {
    return s.getDescription() + " " + val;
  }

  public static void logDebugMessage( String msg ) {
    log.debug( msg );
  }

  public static void logErrorMessage( String msg, Exception e ) {
    log.error( msg, e );
  }

  public static void logMessage( String msg ) {
    log.info( msg );
  }

  /**
   * Null-tolerant string form for log messages; a null server yields a fixed placeholder instead
   * of throwing.
   */
  static String toStringS( OseServerImpl s ) {
    StringBuilder sb = new StringBuilder();
    if (s != null)
      sb.append( s.toString() );
    else
      sb.append( "no server, wah" );
    return sb.toString();
  }

  /**
   * Instance wrappers around the static OseAdmin calls, giving the rest of the class one place per
   * admin command.
   */
  Map<String, Object> admin_getActivityMetrics( String h, int p, boolean traceIt ) throws ServiceException {
    return OseAdmin.getActivityMetrics( h, p, traceIt );
  }

  boolean admin_isListening( String h, int p, boolean traceIt ) throws ServiceException {
    return OseAdmin.isListening( h, p, traceIt );
  }

  OseAdmin.PingCommandReply admin_ping( String h, int p, boolean traceIt ) throws ServiceException {
    return OseAdmin.ping( h, p, traceIt );
  }

  String admin_restart( String h, int p, String u, String pwd, boolean useSSL ) throws ServiceException {
    return OseAdmin.restart( h, p, u, pwd, useSSL );
  }

  /**
   * Start sends the same OseAdmin.restart command as restart.
   */
  String admin_start( String h, int p, String u, String pwd, boolean useSSL ) throws ServiceException {
    return OseAdmin.restart( h, p, u, pwd, useSSL );
  }

  String admin_stop( String h, int p, String u, String pwd, boolean useSSL ) throws ServiceException {
    return OseAdmin.stop( h, p, u, pwd, useSSL );
  }

  /**
   * Returns true for any collection, including an empty one, without looking at its contents.
   */
  @Override
  public synchronized boolean areServersRestartable( Collection servers ) {
    return true;
  }

  /**
   * Sums metrics over the current server list, so each call rebuilds that list through getServers
   * first.
   */
  @Override
  public synchronized ActivityMetrics getActivityMetrics( String n, String l ) throws ServiceException {
    ActivityMetrics metrics = new ActivityMetrics();
    List<OseServer> servers = getServers();
    Map<String, Object> mmap = null;
    ActivityMetrics m = null;
    for (OseServer s : servers) {
      // A ServiceException from any server propagates and ends the loop, so no partial total is
      // returned.
      mmap = OseAdmin.getActivityMetrics( s.getHost(), s.getPort(), s.isTrace() );
      m = OseAdmin.metricsFromMap( n, mmap, s.isTrace() );
      // Servers whose map yields no metrics for instance n are skipped.
      if (m != null)
        metrics.addAll( m );
    }
    return metrics;
  }

  /**
   * Always one engine instance, labelled "OSE", whose display text comes from the credit fraud
   * resource bundle.
   */
  @Override
  public synchronized List<EngineInstance> getInstances() throws ServiceException {
    List<EngineInstance> instances = new ArrayList<EngineInstance>();
    MessageResources msgs = MessageResources.getMessageResources( "com.ralnoro.finserv.application-resources-creditfraud" );
    instances.add( new EngineInstance( "OSE", null, msgs.getMessage( "console.monitor.pipeline.service.ose.txt" ) ) );
    return instances;
  }

  public final RulesService getRulesService() {
    return this.rulesService;
  }

  /**
   * Returns a three-element array whose entries are all null.
   */
  @Override
  public synchronized String[] getServerLog( OseServer oseServer ) {
    return new String[3];
  }

  /**
   * Server objects from the last getServers call; starts empty and is replaced wholesale, never
   * edited in place.
   */
  private final AtomicReference<List<OseServer>> _cachedServers = new AtomicReference<List<OseServer>>(new ArrayList<OseServer>());

  /**
   * Linear search for the first cached server with controller id c; null when none matches.
   */
  private OseServer _findServer(String c, List<OseServer> cachedservers) {
    for (OseServer serf : cachedservers) 
    {
      if (serf.isTrace())
        logMessage("searching for " + c + ", comparing " + serf.toString());
      if (serf.getControllerId().equals(c))
      {
        return serf; 
      }
    }
    return null; 
  }
  
  /*
   * Builds the server list from the cluster members, reusing cached server
   * objects matched by controller id.
   */
  @Override
  public synchronized List<OseServer> getServers() throws ServiceException {
    List<OseServer> oseServers = new ArrayList<OseServer>();

    List<OseServer> cachedServers =  _cachedServers.get(); 
    
    log.debug("there are currently this number of servers " + cachedServers.size());
    
    
    try {
      // Parsing the cluster description can throw the XML, URL and IO exceptions caught at the end
      // of this method.
      ClusterInfo clusterInfo = new ClusterInfo(this.rulesService.getProperty("deployment_location_webapp"));
      List<ClusterInfo.Member> clusterMembers = clusterInfo.members;

      
      boolean traceIt = false;
      for (int i = 0; i < clusterMembers.size(); i++) {
        ClusterInfo.Member member = clusterMembers.get(i);
        // Ids are 1-based by position: the member at index 0 gets id 1, controller id
        // "controller1", server id "Server1" and description "OSE1: " plus the member text.
        int id = i + 1;


        
        String controller = "controller" + id; 
        // Matching by position-based controller id means a reused object keeps state from the same
        // list position, even if the member there has changed.
        OseServer existingone = _findServer(controller, cachedServers); 
        OseServer oseServer = null; 
        if (existingone != null) 
        {
          if (traceIt)
            logMessage(id + " found existing server " + existingone + " " + Thread.currentThread().toString()); 
          oseServer = existingone;
        }
        else 
        {
            oseServer = new OseServerImpl();
            oseServer.setControllerId(controller);
            if (traceIt)
              logMessage(id + " found NEW server " + oseServer + " " + Thread.currentThread().toString());
        }
        
        // These fields are reassigned on every call, so a reused object always carries the current
        // member's host, port and SSL flag.
        oseServer.setId(new Integer(id));
        oseServer.setRequestQueueName("OSE");
        oseServer.setServerId("Server" + id);
        oseServer.setDescription("OSE" + id + ": " + clusterMembers.get(i).toString());
        oseServer.setHost(member.host);
        oseServer.setPort(member.jmxPort);
        
        
        oseServer.setUseSSL(member.useSSL);
          try
          {
            // Credentials are looked up for the current user; this needs a user context on the
            // calling thread.
            UserContextInterface userContext = UserContextHolder.getUserContext();
            if (userContext == null)
            {
              throw new ServiceException("Cannot obtain UserContext"); 
            }
            RuleTestRaptorImpl ruleTest = new RuleTestRaptorImpl(userContext.getName());
            String userName = OSE_JMXUSERID_PREF + clusterInfo.userDomain; 
            String credentials = ruleTest.getOmrCredsForJMX(clusterInfo.userDomain, userName);
            // The credential string is expected as "uid:password"; a missing context, a lookup
            // failure or a string without ':' lands in the catch below and leaves the object's
            // existing UID and password unchanged.
            String[] creds = StringUtil.split(credentials, ":"); 
            oseServer.setUID(creds[0]);
            oseServer.setPwd(creds[1]);
          }
          catch (Exception e)
          {
            log.info("Error getting OMR credentials with current cluster information.");
          }
        
        

        // traceIt holds the previous server's trace flag, so log lines for member N depend on
        // member N-1 and the first member never logs.
        traceIt = oseServer.isTrace();
        oseServers.add(oseServer);
        
        // The cache is replaced after each member, so if an exception ends the loop early it holds
        // the members processed up to then.
        _cachedServers.set(oseServers);
      }
    } catch (XPathExpressionException e1) {
      e1.printStackTrace();
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    } catch (ParserConfigurationException e1) {
      e1.printStackTrace();
    } catch (SAXException e1) {
      e1.printStackTrace();
    }
    return oseServers;
  }

  /**
   * Returns the fixed "not implemented" text.
   */
  @Override
  public synchronized String getServerStatsToSum() throws ServiceException {
    return OSE_NOTIMPLEMENTED;
  }

  /**
   * Joins the four monitor name properties with single spaces.
   */
  public String getServerStatsToSum0() throws ServiceException {
    return this.rulesService.getProperty( "ose_monitor_rate_names" ) + " " + this.rulesService.getProperty( "ose_monitor_bar_names" ) + " " + this.rulesService.getProperty( "ose_monitor_counter_names" ) + " " + this.rulesService.getProperty( "ose_monitor_gauge_names" );
  }

  @Override
  public synchronized String restartServer( OseServer s ) {
    // The default stays in place when the restart call fails, so the caller gets "<description> is
    // restarting" either way.
    String response = OSE_ATTRESTART;

      try {
        response = admin_restart( s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL() );
      } catch (ServiceException e1) {
        log.error( e1 );
      }
    return rtnStatus( s, response );
  }

  /**
   * The raw collection is assumed to hold only OseServer items; restarts run one at a time in
   * iteration order.
   */
  @Override
  public synchronized void restartServers( Collection servers ) {
    Collection<OseServer> typed =  servers;
    for (OseServer s : typed) {
      restartServer( s );
    }
  }

  public final void setRulesService( RulesService r ) {
    this.rulesService = r;
  }

  /**
   * The restartServer result already carries the description, and rtnStatus prefixes it once more.
   */
  @Override
  public synchronized String startServer( OseServer s ) {
    return rtnStatus( s, restartServer( s) );
  }

  @Override
  public synchronized String stopServer( OseServer s ) {

    try {
      // The reply text from stop is discarded; success is reported as "is stopping" and failure as
      // "Not Responding".
      admin_stop( s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
      return rtnStatus( s, OSE_STOPPING );
    } catch (ServiceException e) {
      log.error( e );
      return rtnStatus( s, "Not Responding" );
    }
  }

  @Override
  public synchronized void updateStatus( Collection servers ) {
    Collection<OseServer> typed = servers;
    for (OseServer s : typed) {
      updateStatus( s );
    }
  }

  /**
   * Status comes only from whether a JMX connection with the server's credentials can be opened:
   * any exception while connecting means "Not Responding".
   */
  @Override
  public synchronized void updateStatus( OseServer s ) {
      try 
      {
        this.client = new OSEJMXClient(s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
      }
      catch (Exception e)
      {
        this.client = null;
      }
   
      if (this.client != null)
      {
        s.setStatus("Active");
        // The probe connection is closed straight away; only its successful creation is used.
        this.client.close();
      }
      else 
      {
        s.setStatus("Not Responding");
      }
  }

}
