package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.ClusterInfo;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServerImpl;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.xml.sax.SAXException;

/**
 * An instance of the RulesService
 */
public class OseConnectorServiceImpl extends RulesBaseServiceImpl implements OseService {

	/**
	 * The logger is named after OseServerImpl, so this class's messages appear under that
	 * category.
	 */
	static final Log log = LogFactory.getLog(OseServerImpl.class.getName());
	
	/**
	 * A static list shared by every instance. It is filled on the first lookup that succeeds and
	 * kept after that.
	 */
	private static List omrIdentities = null;
	
	/** "is starting" */
	private static final String OSE_ATTSTART = "is starting";
	/** "is restarting" */
	private static final String OSE_ATTRESTART = "is restarting";
	/** "is stopping" */
	private static final String OSE_STOPPING = "is stopping";
	/** "not implemented" */
	private static final String OSE_NOTIMPLEMENTED = "not implemented";
	/** "none" */
	private static final String OSE_NORESPONSE = "none";

	/** domain for OMR */
	private final static String OSE_OMRDOMAIN = "implementation_name";
	private final static String OSE_JMXUSERID_PREF = "osejmx_";
	
	/** the rules service */
	private RulesService rulesService;
	private OSEJMXClient client;
	private OseAdmin oseAdmin;
	
	/**
	 * display nice info message about a particular ose server
	 * @param server a particular server
	 * @param status a status string
	 * @return a string
	 */
	static String rtnStatus( OseServer server, String status )
	{
		return server.getDescription() + ' ' + status;
	}
	
	/**
	 * log debug message
	 * @param msg the message
	 */
	public static void logDebugMessage(String msg) {
		log.debug(msg);
	}
	
	/**
	 * log error
	 * @param msg the message
	 * @param ex some exception
	 */
	public static void logErrorMessage(String msg, Exception ex)
	{
		log.error(msg,  ex);
	}
	
	/**
	 * simple log
	 * @param msg a message
	 */
	public static void logMessage(String msg) {
		log.info(msg);
	}
	
	/**
	 * describe a server for logging
	 * @param server an OSE server
	 * @return default string of the server
	 */
	static String toStringS(OseServerImpl server) {
		
		StringBuilder sb = new StringBuilder();
		if (server != null) {
			sb.append(server.toString());
		}
		else {
			sb.append("no server, wah");
		}
		
		return sb.toString();
	}
	
	/**
	 * Default ctor
	 */
	public OseConnectorServiceImpl() {
	}

	/**
	 * a thread that pings a server. 
	 * The instantiator starts it.
	 *
	 */
	class OseConnectorPingThread 
	extends Thread
	{
		OseServerImpl server = null;
		
		/**
		 * @param s a server to be checked
		 */
		public OseConnectorPingThread(OseServerImpl s) {
			server = s ;
		}
		
		public void run()
		{
			if (server != null && server.isTrace()) logMessage("+ + + pinging " + toStringS(server));
			
			if (server == null) return;
			
			// A server that is still starting is skipped and its status is left as it is.
			if (server.isStarting()) {
				return;
			}
			
			try {
				OseAdmin.PingCommandReply state = admin_ping(server.getHost(), server.getPort(), server.isTrace() ); 
				if (server.isTrace()) logMessage("ping reply " + state.toString() + " for server " + toStringS(server));
				if (!StringUtil.isEmpty(state.serverName)) {
					server.setServerId(state.serverName);
				}
				// Not listening gives "Not Responding", listening and running gives "Active", and
				// listening but not running gives "Down". The server id is replaced only when the
				// reply carries a name.
				if (!state.islistening)
				{
					// boom, down
					server.setStatus("Not Responding");
				}
				else
					if (state.isRunning())
					{
						server.setStatus("Active");
					}
				else
				{
					server.setStatus("Down");
				}
				// The trace flag comes from the reply, so trace logging on later pings follows the
				// server's own setting.
				server.setTrace(state.istrace);
				if (server.isTrace()) logMessage("ping status is " + toStringS(server));
			} catch (ServiceException e) {
				log.error(e);
				server.setStatus("Not Responding");
			}
		}
	}

	/**
	 * ask OseAdmin for the activity metrics
	 * @return map of key value pairs
	 * @param host server name
	 * @param port JMX port
	 * @param traceIt to trace it or not
	 * @exception ServiceException if a problem
	 */
	Map admin_getActivityMetrics(String host, int port, boolean traceIt) throws ServiceException {                
		return OseAdmin.getActivityMetrics(host, port, traceIt);
	}

	/**
	 * true if jmx server is there to reply 
	 * @param host host name
	 * @param port JMX port
	 * @param traceIt  trace if true
	 * @return true if yah
	 * @throws ServiceException
	 */
	boolean admin_isListening( String host, int port, boolean traceIt ) throws ServiceException
	{
		return OseAdmin.isListening(host, port, traceIt);
	}
	
	/**
	 * ping a server through OseAdmin
	 * @return command result
	 * @param host server name
	 * @param port JMX port
	 * @param traceIt trace if true
	 * @exception ServiceException if a problem
	 */
	OseAdmin.PingCommandReply admin_ping( String host, int port, boolean traceIt )
	throws ServiceException
	{
		return OseAdmin.ping(host, port, traceIt);
	}
	
	/**
	 * restart a server through OseAdmin
	 * @return command result
	 * @param host server name
	 * @param port JMX port
	 * @param userId uid
	 * @param password pwd
	 * @param useSSL use ssl
	 * @exception ServiceException if a problem
	 */
	String admin_restart( String host, int port, String userId, String password, boolean useSSL )
	throws ServiceException
	{
		return OseAdmin.restart(host, port, userId, password, useSSL);
	}
	
	/**
	 * start a server through OseAdmin (issues a restart)
	 * @return command result
	 * @param host server name
	 * @param port JMX port
	 * @param userId uid
	 * @param password pwd
	 * @param useSSL use ssl
	 * @exception ServiceException if a problem
	 */
	String admin_start(
			String host, 
		    int    port, 
		    String userId, 
			String password, 
			boolean useSSL )
	throws ServiceException
	{
		return OseAdmin.restart(host, port, userId, password, useSSL);
	}
	
	/**
	 * @return command result
	 * @param host server name
	 * @param port JMX port
	 * @param userId uid
	 * @param password pwd
	 * @param useSSL use ssl
	 * @exception ServiceException if a problem
	 */
	String admin_stop(
			String host, 
		    int    port, 
		    String userId, 
			String password, 
			boolean useSSL )
	throws ServiceException
	{
		return OseAdmin.stop(host, port, userId, password, useSSL);
	}
	
	/**
	 * Can you restart this set of servers automatically?
	 * 
	 * @return always true
	 * @param servers the servers to check
	 */
	public synchronized boolean areServersRestartable( Collection servers ) {
		return true;
	}

    /**
     * Makes one call per server, one after another under this object's lock. A ServiceException
     * from any server ends the whole call, and servers that give no metrics are skipped.
     */
    public synchronized ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel) throws ServiceException {
        ActivityMetrics metrics = new ActivityMetrics();
        List<OseServer> servers = getServers();
        for (OseServer server : servers) {
            Map<String, Object> mmap = OseAdmin.getActivityMetrics(server.getHost(), server.getPort(), server.isTrace());
            ActivityMetrics m = OseAdmin.metricsFromMap(instanceName, mmap, server.isTrace());
            if (m != null) metrics.addAll(m);
        }
        return metrics;
    }
    
    /**
     * Always a single fixed "OSE" instance, whatever servers are configured.
     */
    @Override
    public synchronized List<EngineInstance> getInstances() throws ServiceException {
        List instances = new ArrayList();
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud"); 
        instances.add(new EngineInstance("OSE", null, msgs.getMessage("console.monitor.pipeline.service.ose.txt")));
        return instances;
    }

	/**
	 * @return Returns the rulesService.
	 */
	public final RulesService getRulesService() {
		return this.rulesService;
	}
	
	/**
	 * query log for a server; free form results
	 * @param oseServer server to ask
	 * @return the results, free form
	 */
	public synchronized String[] getServerLog(OseServer oseServer)
	{
		String [] rtn = new String[3];
		return rtn;
	}

	/**
	 * Starts out empty and is replaced as a whole by getServers; server objects in it are reused
	 * by controller id.
	 */
	private final AtomicReference<List<OseServer>> _cachedServers = new AtomicReference<List<OseServer>>(new ArrayList<OseServer>());
	
	/**
	 * Linear search by controller id, returning null when nothing matches.
	 */
	private OseServer _findServer(String controllerId, List<OseServer> cachedservers) {
		
		for ( Iterator i = cachedservers.iterator(); i.hasNext(); ) {
			OseServer server = (OseServer)i.next();
			if (server.isTrace())  logMessage("searching for " + controllerId + ", comparing " + server.toString() );
			if ( server.getControllerId().equals(controllerId) ) return server;
		}

		return null;
	}
	
	/**
	 * make a cache of OSE servers, for faster service
	 * @return list of server wrappers
	 * @throws ServiceException a problem
	 */
	public synchronized List<OseServer> getServers() throws ServiceException {
		
		// A new list is built on each call, but server objects already cached keep their status
		// and trace state.
		List<OseServer> oseServers = new ArrayList<OseServer>();
		List<OseServer> cachedServers = this._cachedServers.get();
		log.debug("there are currently this number of servers " + cachedServers.size());
		
		try {
			// The XML and I/O exceptions from reading cluster info are caught below, and the
			// servers built up to that point are returned.
			ClusterInfo clusterInfo = new ClusterInfo(rulesService.getProperty("deployment_location_webapp"));
			List<ClusterInfo.Member> clusterMembers = clusterInfo.members;
			boolean traceIt = false;
			// "osejmx_" plus the cluster user domain is passed as the fallback user name.
			String username = rulesService.getProperty("engine_JMX_userName", "osejmx_" + clusterInfo.userDomain);
			String password = rulesService.getProperty("engine_JMX_password");

			//if engine_JMX_password property is not set, then try return from OMR
			if(StringUtil.isEmptyIgnoreSpace(password) ){
				// try OK to return the password from the OMR.
							
				try {
					// Any failure here is only logged, so the password can stay blank and getting
					// the server list still goes ahead.
					password = this.getOmrCredsForJMX(clusterInfo.userDomain, username);
				} catch (Exception e) {
					log.info("Error getting OMR credentials with current cluster information.");
				}							
			}
			
			
			// if the server list property is set, use its "host:port" entries,
			// else use the cluster members.
			String engine_server_list = rulesService.getProperty("engine_JMX_serverList");
			// The loop reads clusterMembers.get(i) for SSL and the description when that member
			// exists; list entries beyond the cluster members use the host and port instead.
			int nMembers = 0;
			String serverConnectionInfo[] = null;
			if ( ! StringUtil.isEmptyIgnoreSpace(engine_server_list) ) {
				serverConnectionInfo = StringUtil.split(engine_server_list, ",");
				nMembers = serverConnectionInfo.length;
			} else {
				nMembers = clusterMembers.size();
			}
			
			for (int i=0; i<nMembers; i++)
			{
				// the controller id must be unique
				int id = i+1;
				// Ids follow position ("controller1", "controller2", ...), so cached objects are
				// matched by order, not by host. Reordering the list maps a cached object onto a
				// different host.
				String controller = "controller" + (id);
				OseServer existingone = _findServer(controller, cachedServers);
				OseServer oseServer = null;
				ClusterInfo.Member member = (i < clusterMembers.size()) ? clusterMembers.get(i) : null;
				
				if (existingone != null)
				{
					if (traceIt) logMessage(id + " found existing server " + existingone + " " + Thread.currentThread().toString());
					oseServer = existingone;
				}
				else
				{
					oseServer = new OseServerImpl();
					oseServer.setControllerId(controller);
					if (traceIt) logMessage(id + " found NEW server " + oseServer + " " + Thread.currentThread().toString());
				}
				
				String host = null;
				int portnum = 0;
				if (serverConnectionInfo  != null) {
					// use the split variables
					String parts[] = StringUtil.split(serverConnectionInfo[i], ":");
					host = parts[0];
					portnum = Integer.parseInt(parts[1]);
				} else {
					// use the value we got via clusterinfo
					host = member.host;
					portnum = member.jmxPort;
				}
				
				// take user-supplied attribute IF THERE, else the one we slurped from XML.
				boolean useSSL = false;
				// The property overrides the member's SSL setting only when it is non-blank.
				String useSSLvalue = rulesService.getProperty("engine_JMX_useSSL");
				if (  ! StringUtil.isEmptyIgnoreSpace(useSSLvalue) ) {
					useSSL = rulesService.getBooleanProperty("engine_JMX_useSSL");
				} else if (member != null) {
					useSSL = member.useSSL;
				}
				
				// Id, server id and description are reset on every call, so a server name taken
				// from a ping reply goes back to "ServerN" here.
				oseServer.setId(new Integer(id));
				oseServer.setRequestQueueName("OSE");
				oseServer.setServerId("Server" + (id));
				// accept changes
				oseServer.setDescription(id+ ": " + (member != null ? member.toString() : host + ":" + portnum));
				
				oseServer.setHost(host);
				oseServer.setPort(portnum);
				oseServer.setUseSSL(useSSL);
				oseServer.setUID(username);
				oseServer.setPwd(password);
				
				// traceIt is read after logging, so the "found" message for server i follows the
				// trace flag of server i-1, and the first server never logs it.
				traceIt = oseServer.isTrace();
				
				oseServers.add(oseServer);
				
				// rebuild the cache
				this._cachedServers.set(oseServers);				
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
	 * performance statistics to be summed; not implemented
	 * @return "not implemented"
	 * @throws ServiceException if a problem
	 */
	public synchronized String getServerStatsToSum() throws ServiceException {
		return OSE_NOTIMPLEMENTED;
	}

	public String getServerStatsToSum0() throws ServiceException {
		
		return 
        rulesService.getProperty("ose_monitor_rate_names") + ' ' + 
    	rulesService.getProperty("ose_monitor_bar_names") + ' ' + 
    	rulesService.getProperty("ose_monitor_counter_names") + ' ' + 
    	rulesService.getProperty("ose_monitor_gauge_names");
	}
	
	/**
	 * restart an ose server.
	 * @param server a server
	 * @return the server description with the restart response
	 */
	public synchronized String restartServer(OseServer server) 
	 {
		// If the restart throws, the exception is logged and the description is returned with "Not
		// Responding".
		String response = OSE_ATTRESTART ;
		try {
			response = admin_restart(server.getHost(), server.getPort(), server.getUID(), server.getPwd(), server.isUseSSL());
		} catch (ServiceException e) {
			log.error(e);
			response = "Not Responding";
		}	
		return rtnStatus( server, response );
	}

	/**
	 * Restart each of the given servers.
	 * @param servers collection of server wrappers
	 */
	public synchronized void restartServers( Collection servers ) {
		Collection<OseServer> typed = servers;
		for ( OseServer server : typed )
		{
			restartServer(server);
		}
	}

	/**
	 * Sets the rulesService.
	 * 
	 * @param service
	 */
	public final void setRulesService(RulesService service) {
		this.rulesService = service;
	}

	/**
	 * start a server by restarting it.
	 * @param server a server
	 * @return the server description with the restart status
	 */
	public synchronized String startServer(OseServer server) {
		// restartServer already prefixes the description, so it shows twice; for example "1: m"
		// gives "1: m 1: m is restarting".
		return rtnStatus( server, restartServer(server) );
	}

	/**
	 * stop a server.
	 * @param server a server
	 * @return the server description with "is stopping", or "Not Responding" on failure
	 */
	public synchronized String stopServer(OseServer server)
	{
		try {
			admin_stop(server.getHost(), server.getPort(), server.getUID(), server.getPwd(), server.isUseSSL());
			// The reply from the stop command is discarded; success always reports "is stopping".
			return rtnStatus( server, OSE_STOPPING );
		} catch (ServiceException e) {
			log.error(e);
			return rtnStatus( server, "Not Responding" );		
		}
	}

	/**
	 * update status. Recall this is usually called in background
	 * @param servers collection of OseServer
	 */
	public synchronized void updateStatus(Collection servers) {
		Collection<OseServer> typed = servers;
		for ( OseServer server : typed )
		{
			this.updateStatus(server);
		}
	}
	
	/**
	 * The status only reflects whether a JMX client could be built: any exception from the
	 * constructor gives "Not Responding". The shared client field is closed right away, and this
	 * method is synchronized because it writes that field.
	 */
	public synchronized void updateStatus(OseServer server) {
		try {
			client = new OSEJMXClient ( 
					server.getHost(), server.getPort(), server.getUID(), server.getPwd(), server.isUseSSL()
			);

		} catch (Exception e) {
			client = null;
		}
        
		if ( client != null ) {
			server.setStatus("Active");
			client.close();
		} else {
			server.setStatus("Not Responding");				
		}
	}
	
    /**
     * Principals are compared after trimming and ignoring case, and the first match wins; its
     * credential is decoded. With no match the result is null and an info line is logged.
     */
    public String getOmrCredsForJMX(String oseJmxAuthDomain, String oseJmxUserId)
    throws AuthorizationException, ServiceException, SasPasswordEncodingException {
		UserContextInterface userContext =  UserContextHolder.getUserContext();
		String oseJmxPassword = null;
        // Identities are fetched only once, for the domain given on the first call; later calls
        // search that same list whatever domain they pass.
        if (omrIdentities == null) {
            try {
                ServerInterface authServer = userContext.getAuthServer();
                log.info("UserContext connected to auth server at host=" + authServer.getHost() + " port=" + authServer.getPort());
                
            	userContext.enableLocalAdminMode(oseJmxAuthDomain);
                omrIdentities = userContext.getIdentitiesByDomain(oseJmxAuthDomain, false, "");
                log.info("Found " + omrIdentities.size() + " identities for UserContext " + userContext.getName() + " for " + oseJmxAuthDomain);
            } catch (Exception e) {
            	// The message arguments are the user context, the domain and the cause's message.
            	throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.getCredentailsFromOMRFailed.fmt.txt",
        				new String[] {"" + userContext ,  oseJmxAuthDomain,  e.getMessage()} ));
            }
        }

        
        for ( Iterator i = omrIdentities.iterator(); i.hasNext(); ) {
            UserIdentityInterface iden = (UserIdentityInterface)i.next();
            Object passwd = iden.getCredential();
            Object prin = iden.getPrincipal();
            
            if ( prin.toString().trim().equalsIgnoreCase(oseJmxUserId) ) {
            	oseJmxPassword = SasPasswordString.decode(passwd.toString());
                break;
            }
        }        

        if ( StringUtil.isEmpty(oseJmxPassword) ) {
        	log.info("No matching credential found for: " + oseJmxUserId);
        }
        
        return oseJmxPassword;
    }
    
}
