/*
 * Manages a cluster of Java rules engine servers over JMX. getServers builds the server list from
 * either a comma-separated configured list or the cluster membership read from the deployment
 * location, and reuses cached server objects whose controller id matches. When no password is
 * configured, it takes one from identities loaded once from the user context. Status, restart,
 * stop and lookup-list calls each open a short-lived JMX or admin connection from the host, port,
 * user, password and SSL flag stored on the server object. Some methods return fixed values
 * without contacting any server.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.ClusterInfo;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.StringStat;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServerImpl;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MalformedObjectNameException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class OseJavaServiceImpl  extends RulesBaseServiceImpl implements OseService {
   static final Log log = LogFactory.getLog(OseServerImpl.class.getName());
   /**
    * Static, so the first successful load in getOmrCredsForJMX serves every later call and every
    * instance of this class; nothing here clears it.
    */
   private static List<UserIdentityInterface> _omrIdentities = null; 
   private static final String OSE_ATTSTART = "is starting"; 
   private static final String OSE_ATTRESTART = "has redeployed"; 
   private static final String OSE_STOPPING = "has stopped"; 
   private static final String OSE_NOTIMPLEMENTED = "not implemented"; 
   private static final String OSE_NORESPONSE = "none";  
   private static final String OSE_OMRDOMAIN = "implementation_name"; 
   /**
    * Prefix for the default JMX user name: for a cluster user domain of "D" the default becomes
    * "osejmx_D".
    */
   private static final String OSE_JMXUSERID_PREF = "osejmx_";
   private RulesService rulesService;
   private OSEJMXClient client; 
   private OseAdmin oseAdmin;
   
   /**
    * For a server described as "1: east" and val "has stopped", this returns "Server1: east has
    * stopped", with no space after "Server".
    */
   static String rtnStatus(OseServer s,String val){ 
       return "Server" +s.getDescription() + " " + val; 
   }
   public static void logDebugMessage(String msg){
   	log.debug(msg); 
   } 
   public static void logErrorMessage(String msg, Exception e){
   	log.error(msg, e);
   }
   public static void logMessage(String msg ){
   	log.info(msg);   	
   }
   /**
    * Null-safe description: a null server yields the text "Server not available" instead of
    * throwing.
    */
   static String toStringS( OseServerImpl s) { 
   	StringBuilder sb = new StringBuilder(); 
   	if (s!=null) sb.append(s.toString()); 
   	else sb.append("Server not available"); 
   	return sb.toString(); 
   }
   /**
    * These wrappers delegate to the static OseAdmin helpers; admin_start sends the same
    * OseAdmin.restart call as admin_restart.
    */
   String admin_restart(String h, int p, String u, String pwd, boolean useSSL) throws ServiceException{
       return OseAdmin.restart(h, p, u, pwd, useSSL); 
   }
   String admin_start(String h, int p, String u, String pwd, boolean useSSL) throws ServiceException{
       return OseAdmin.restart(h, p, u, pwd, useSSL); 
   }
   String admin_stop( String h, int p, String u, String pwd, boolean useSSL) throws ServiceException{
   	return OseAdmin.stop(h,p, u, pwd, useSSL);
   }
   synchronized public boolean areServersRestartable(Collection servers) {
      return true; 
   }
   synchronized public ActivityMetrics getActivityMetrics(String instanceName,
			String instanceLabel) throws ServiceException {
		return null;
	}
   synchronized public List<EngineInstance> getInstances() throws ServiceException {		
		return null;
	}
   public final RulesService getRulesService() {
       return rulesService;
   }
   synchronized public String[] getServerLog(OseServer oseServer) {
   	return new String[3];
   }
   /* the servers are kept in a cached list so that existing server objects are reused
    * across calls to getServers
     */
   private final AtomicReference<List<OseServer>> _cachedServers = new AtomicReference<List<OseServer>>(new ArrayList());
   /**
    * Linear search of the cached list for the first server whose controller id equals c; returns
    * null when none matches. Each comparison is logged when that server has tracing on.
    */
   private OseServer _findServer(String c, List<OseServer> cachedservers) {
   	OseServer serf = null; 
   	Iterator<OseServer> iter = cachedservers.iterator();   	
   	while(iter.hasNext()) { 
   		serf = iter.next(); 
   		if (serf.isTrace()) logMessage("searching for " + c + ", comparing " + serf.toString());
   		if (serf.getControllerId().equals(c))return serf; 
   	}   	
   	return null; 
   }
   /**
    * Rebuilds the server list on every call, reusing cached objects so callers holding earlier
    * references see updated fields.
    */
   synchronized public List<OseServer> getServers() throws ServiceException {

   	List<OseServer> oseServers = new ArrayList(); 
   	List<OseServer> cachedServers = _cachedServers.get(); 
   	log.debug("there are currently this number of servers " + cachedServers.size());
		try{
			// This will be where it gets the members from the deployment location 
			ClusterInfo clusterInfo = new ClusterInfo(rulesService.getProperty("deployment_location_webapp")); 
			List<ClusterInfo.Member> clusterMembers = clusterInfo.members; 
		
			boolean traceIt = false;
			// Used as-is for cluster members; entries in the configured list replace it with their
			// own user field.
			String username = rulesService.getProperty("engine_JMX_userName", OSE_JMXUSERID_PREF + clusterInfo.userDomain);
			String password = "";
			String engine_server_list = rulesService.getProperty("engine_JMX_serverList");
			String[] serverConnectionInfo = null; 
			int nMembers; 
			// A non-blank configured list takes precedence, and its entry count sets the number of
			// servers; otherwise the count comes from the cluster members.
			if (!StringUtil.isEmptyIgnoreSpace(engine_server_list)) { 
				serverConnectionInfo = StringUtil.split(engine_server_list, ","); 
				nMembers = serverConnectionInfo.length; 
			}
			else { 
				nMembers = clusterMembers.size();
			}
			for (int i=0; i < nMembers; i++) {
				// Ids are 1-based, so the third server is "controller3" and "Server3", and its
				// controller id is what _findServer matches on later calls.
				int id = i+1; 
				String controller = "controller" + id;
				OseServer existingone = _findServer(controller, cachedServers); 
				OseServer oseServer = null;  
				if(existingone != null) { 
					if (traceIt) logMessage(id + " found existing server " + existingone + " " + Thread.currentThread().toString());
					oseServer = existingone; 
				}
				else { 
					oseServer = new OseServerImpl();
					oseServer.setControllerId(controller);
					if (traceIt) logMessage(id + " found NEW server " + oseServer + " " + Thread.currentThread().toString());
				} 
				String host; 
				String description = ""; 
				int portnum; 
				Boolean useSSL = false;
				
				if (serverConnectionInfo != null) { 				
					// Each configured entry needs at least five colon-separated fields in the
					// order host, port, description, user, password, e.g. "h1:9000:east:u1:p1".
					String[] parts = StringUtil.split(serverConnectionInfo[i], ":"); 
					host = parts[0]; 
					// A non-numeric port throws NumberFormatException, which none of the catch
					// clauses below handle.
					portnum = Integer.parseInt(parts[1]); 
					description = parts[2]; 					
					username = parts[3]; 
					password = parts[4]; 				
					// One system property sets SSL for every configured entry; an unset (null)
					// value is treated as false.
					useSSL = _configurationService.getSystemPropertyValueAsBoolean("engine_JMX_useSSL");
					if (useSSL == null) { 
						useSSL = false; 
					}
				}
				else { 
					// The cluster path leaves password as the previous iteration set it, so the
					// credential lookup below runs only until a non-empty password is found.
					ClusterInfo.Member member = clusterMembers.get(i); 
					host = member.host; 
					portnum = member.jmxPort; 
					useSSL = member.useSSL; 
					description = clusterMembers.get(i).toString(); 
				}
	
				// Any failure in the credential lookup is only logged, leaving the password
				// unchanged, and the server is still added.
				if (StringUtil.isEmptyIgnoreSpace(password)) { 
					try { 
						password = getOmrCredsForJMX(clusterInfo.userDomain, username); 				
					} 
					catch (Exception e) { 
						log.info("Error getting OMR credentials with current cluster information."); 
					}
				}	
				
				// All connection fields are overwritten on every call, so configuration changes
				// reach reused cached objects too.
				oseServer.setId(new Integer(id)); 
				
				oseServer.setRequestQueueName("OSE"); 
		
				oseServer.setServerId("Server" + id); 
		
				oseServer.setDescription(id + ": " + description); 
		
				oseServer.setHost(host);
				
				oseServer.setPort(portnum); 
				
				oseServer.setUseSSL(useSSL);
				
				oseServer.setUID(username); 
				
				oseServer.setPwd(password);
				
				// This server's trace flag controls the "found" logging of the next iteration
				// only.
				traceIt = oseServer.isTrace(); 
				// we need to add all of them, even if it 
				// is already been added, not sure it would have changed,
				// but let's keep our eye on it. 
				
				oseServers.add(oseServer);
				// The cache is replaced with the list under construction on every pass, so after
				// the loop it holds exactly this call's servers; servers no longer configured drop
				// out, and a failure partway leaves the partial list cached.
				_cachedServers.set(oseServers);
			}
		}
		catch (XPathExpressionException e1) {
			e1.printStackTrace();
		}
		catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
		catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		catch (SAXException e1) {
			e1.printStackTrace();
		}
		
		return oseServers;
	}
   synchronized public String getServerStatsToSum() throws ServiceException {
        return OSE_NOTIMPLEMENTED; 
   }  
   /**
    * Joins the four monitor-name properties with single spaces, in the order rate, bar, counter,
    * gauge.
    */
   public String getServerStatsToSum0() throws ServiceException {
   	return 
   		rulesService.getProperty("ose_monitor_rate_names") + " " + 
   		rulesService.getProperty("ose_monitor_bar_names") + " " + 
   		rulesService.getProperty("ose_monitor_counter_names") + " " + 
   		rulesService.getProperty("ose_monitor_gauge_names"); 
   }
   synchronized public String restartServer(OseServer s) {   
       // Kept as the status text only when admin_restart throws a ServiceException, which is
       // logged instead of propagated.
       String response = OSE_ATTRESTART; 
       try {
           response = admin_restart(s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
       } catch (ServiceException e) {
           log.error(e);
       }
       return rtnStatus(s,response);  	
   }  
   synchronized public void restartServers(Collection servers) {
     // Unchecked view of the raw collection; an element that is not an OseServer throws
     // ClassCastException during iteration.
     Collection<OseServer> typed = servers; 
       for (OseServer s : typed){
          restartServer(s);
       }
   }
   public final void setRulesService(RulesService r) {
       this.rulesService = r;
   }
   synchronized public String startServer(OseServer s) {
       // Performs a restart through restartServer and wraps its already formatted status text.
       return rtnStatus(s,restartServer(s));
   }
   synchronized public String stopServer(OseServer s) {
       try {
           // The admin call's own result is ignored; success reports "has stopped", and a
           // ServiceException reports "Not Responding".
           admin_stop(s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
           return rtnStatus(s,OSE_STOPPING);
       } catch (ServiceException e) {
           log.error(e);
       }
       return rtnStatus(s,"Not Responding");
   } 
   synchronized public void updateStatus(Collection servers) {
   	Collection<OseServer> typed = servers; 
       // Failures are absorbed per server by updateStatus(OseServer), so one unreachable server
       // does not stop the others from being checked.
       for (OseServer s : typed){
           updateStatus(s);
       }
   }
   /**
    * Opens a JMX client, marks the server Active, and reads the cluster leader host from the
    * engine stats. Only a server whose host equals the leader name, ignoring case, is marked
    * leader and restartable. Any exception, including a missing stat, marks the server Not
    * Responding and not leader.
    */
   synchronized public void updateStatus(OseServer s) {
       try {
           client = new OSEJMXClient(s.getHost(),  s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
           if ( client != null)
           {
           	s.setStatus("Active");
               OSEStats stats = client.getProxy().getStats();
   			// Only the first value of the cluster-leader string stat is compared; any failure
   			// reading it lands in the catch below.
   			String clusterLeaderHostName = ((StringStat) stats.getStringStats().get(OSEStats.WellKnownName.CLUSTER_LEADER.name)).values[0];
   			if( clusterLeaderHostName.equalsIgnoreCase(s.getHost()))
   			{
   				s.setIsLeader(true);
   				// only the cluster leader is marked restartable
   				s.setRestartable(true);
   			}
   			else
   			{
   				s.setIsLeader(false);
   				s.setRestartable(false);
   			}               
   			client.close();               
           }
           else
           {
           	s.setStatus("Not Responding");
           	s.setIsLeader(false);
           }
       }
       catch(Exception e){
       	// Closing is best effort: a failure here is only debug-logged so the status update still
       	// completes.
       	if (client != null) {
       		try {
       			client.close();
       		} catch (Exception ce) {
       			log.debug(ce);
       		}
       	}
       	client = null; 
       	s.setIsLeader(false); 
       	s.setStatus("Not Responding");
       }
   }
   
   /**
    * Looks up the JMX password for a user id among the identities of the given domain. The domain
    * is used only on the first load, so later calls with another domain still search the first
    * domain's cached identities. Principals are compared trimmed and case-insensitively, and the
    * first match's credential is decoded. When nothing matches, the result is null.
    */
   public String getOmrCredsForJMX(String oseJmxAuthDomain, String oseJmxUserId) throws AuthorizationException, ServiceException, SasPasswordEncodingException {
		UserContextInterface userContext = UserContextHolder.getUserContext();
		String oseJmxPassword = null;
		if (_omrIdentities == null) {
			try {
			    
				ServerInterface authServer = userContext.getAuthServer();
				log.info("UserContext connected to auth server at host=" + authServer.getHost() + " port=" + authServer.getPort());
				// Local admin mode is enabled on the auth domain before listing its identities.
				userContext.enableLocalAdminMode(oseJmxAuthDomain);
				_omrIdentities = userContext.getIdentitiesByDomain(oseJmxAuthDomain, false, "");
				log.info("Found " + _omrIdentities.size() + " identities for UserContext " + userContext.getName() + " for " + oseJmxAuthDomain);
			} catch (Exception e) {
				// Any failure while loading becomes a ServiceException carrying the user context,
				// the domain and the cause's message; the cache stays null, so the next call tries
				// again.
				throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.getCredentailsFromOMRFailed.fmt.txt",
						new String[] { userContext + "", oseJmxAuthDomain, e.getMessage() }));
			}		
		}

		// Need to find the matching principal in the ids;
		for (UserIdentityInterface iden : _omrIdentities) {
			Object passwd = iden.getCredential();
			Object prin = iden.getPrincipal();
			if (prin.toString().trim().equalsIgnoreCase(oseJmxUserId)) {
				oseJmxPassword = SasPasswordString.decode(passwd.toString());
				break;
			}
		}

		if (StringUtil.isEmpty(oseJmxPassword)) {
			log.info("No matching credential found for: " + oseJmxUserId);
		}
		
		return oseJmxPassword;	
	}
   
   /**
    * Builds one fixed-width record for the entry and sends it to the server as an add or, when
    * delete is true, a removal. Each column occupies getByteSize bytes in column order,
    * space-padded. With widths 4 and 6 the record is 10 bytes; "AB" in the first column fills
    * bytes 0-1, bytes 2-3 stay spaces, and the second column starts at offset 4.
    */
   public String notifyLookupListUpdateEntry(OseServer oseServer, LookupList lookupList, Map entry, boolean delete) throws ServiceException {
       int nBytes = 0;
       for (LookupListColumn c : lookupList.getColumns()) {
           // todo, maybe use 1 byte for each boolean to save on hex decoding
           nBytes += c.getByteSize();
       }
       byte[] list_data = new byte[nBytes];
       Arrays.fill(list_data, (byte)' ');
       // Values are encoded in the configured mid-tier charset, falling back to the JVM default
       // charset's name.
       String midTierCharset = rulesService.getProperty("midtier_encoding_charset_name_for_java", Charset.defaultCharset().displayName());
       int destPos = 0;
       for (LookupListColumn c : lookupList.getColumns()) {
           String ucase = c.getName().toUpperCase();
           // Entry keys must be upper-case column names; a missing or null value leaves that
           // column all spaces.
           String value = (String) entry.get(ucase);
           if (value != null) {
               try {
                   byte[] valueBytes = value.getBytes(midTierCharset);
                   // A value longer than its column overwrites the following columns; past the end
                   // of the record, arraycopy throws IndexOutOfBoundsException, which propagates
                   // unwrapped because this is outside the try.
                   System.arraycopy(valueBytes, 0, list_data, destPos, valueBytes.length);
               }
               catch (UnsupportedEncodingException e) {
                   throw new ServiceException(e);
               }
           }
           destPos += c.getByteSize();
       }
       // notify the OSE
       OSEJMXClient oseJMX = null;
       // For system-of-record id 7 and list "cards", the name is "LUP_7_CARDS"; the list key sent
       // alongside is "7_" followed by the list id.
       String lookupListName = "LUP_" + rulesService.getSystemOfRecordID() + "_" + lookupList.getName().toUpperCase();
	   try {
		   oseJMX = new OSEJMXClient(oseServer.getHost(), oseServer.getPort(),
				    oseServer.getUID(), oseServer.getPwd(), oseServer.isUseSSL());
		   boolean success = oseJMX.getProxy().updateLookupList( lookupListName, rulesService.getSystemOfRecordID() + "_" + lookupList.getId(), delete, list_data);   
		   if ( !success ) {
			   // This ServiceException is itself caught by the Throwable clause below and wrapped
			   // in another ServiceException.
			   throw new ServiceException(new ResourceEntry("rules.OseService.lookupListUpdateFailed.fmt.txt", new String[] {lookupList.getName()}));
		   }
	   } catch (MalformedObjectNameException e) { 
		   ServiceException se =  new ServiceException(e);
		   throw se;    
	   } catch (IOException e) { 
	   	   ServiceException se =  new ServiceException(e);
	   	   throw se;
	   } catch (Throwable t) {
		   ServiceException se =  new ServiceException(t);
		   throw se;
	   } finally {
		   // Runs on every path once the client exists, so a failed update still closes the
		   // connection.
		   if (oseJMX != null) {
			   oseJMX.close();
		   }
	   }
       // Always returns null.
       return null;
   }

   /**
    * Asks the server to reload the lookup list under the same "LUP_" name scheme used for entry
    * updates. A false result or any failure surfaces as a ServiceException, and the client is
    * closed on every path once constructed.
    */
   public void reloadLookupList(OseServer oseServer, LookupList lookupList) throws ServiceException { 
       OSEJMXClient oseJMX = null;
	   try { 
	       oseJMX = new OSEJMXClient(oseServer.getHost(), oseServer.getPort(),
				    oseServer.getUID(), oseServer.getPwd(), oseServer.isUseSSL());
           String lookupListName = "LUP_" + rulesService.getSystemOfRecordID() + "_" + lookupList.getName().toUpperCase();
		   boolean success = oseJMX.getProxy().reloadLookupList( lookupListName );
		   if ( !success ) {
			   throw new ServiceException(new ResourceEntry("rules.OseService.lookupListReloadFailed.fmt.txt", new String[] {lookupList.getName()}));
		   }
	   } catch (MalformedObjectNameException e) { 
		   ServiceException se =  new ServiceException(e);
		   throw se;    
	   } catch (IOException e) { 
	   	   ServiceException se =  new ServiceException(e);
	   	   throw se;
	   } catch (Throwable t) {
		   ServiceException se =  new ServiceException(t);
		   throw se;
	   } finally {
		   if (oseJMX != null) {
			   oseJMX.close();
		   }
	   }
   }
}
