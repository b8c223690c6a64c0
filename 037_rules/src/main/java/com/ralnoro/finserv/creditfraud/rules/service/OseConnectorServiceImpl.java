/*
 * Keeps a list of servers described by the ose_console_server_list property and sends admin
 * commands to them through OseAdmin. getServers parses the property on each call. It reuses the
 * server objects cached from the previous call, matched by controller id, so status and trace
 * state written into them carry over. Start, restart and status update each launch a worker
 * thread. The calling method returns a "<description> <phrase>" reply at once, and the thread
 * writes the outcome into the server's status string later. Stop runs on the calling thread. The
 * public methods lock this instance, but the worker threads change the servers outside that lock.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class OseConnectorServiceImpl extends RulesBaseServiceImpl implements
		OseService {
	static final Log log = LogFactory.getLog(OseServerImpl.class.getName());
	/**
	 * Phrases that rtnStatus appends to a server's description to form the immediate reply of the
	 * start, restart and stop requests; OSE_NOTIMPLEMENTED is the whole reply of
	 * getServerStatsToSum.
	 */
	private static final String OSE_ATTSTART = "is starting";
	private static final String OSE_ATTRESTART = "is restarting";
	private static final String OSE_STOPPING = "is stopping";
	private static final String OSE_NOTIMPLEMENTED = "not implemented";
	private static final String OSE_NORESPONSE = "none";
	/**
	 * Source of every configuration property read here; it must be injected through
	 * setRulesService before getServers or getServerStatsToSum0 runs.
	 */
	RulesService rulesService;


    /**
     * Builds the reply text for callers, e.g. description "East" with OSE_ATTSTART gives "East is
     * starting".
     */
    static String rtnStatus(OseServer s, String val) {
        return(s.getDescription() + " " + val);
    }
    
    /**
     * Static level wrappers over the shared log, used by the inner worker threads and the parsing
     * loop.
     */
    public static void logDebugMessage(String msg) {
    	log.debug(msg);
    } 
    
    public static void logErrorMessage(String msg, Exception e) {
    	log.error(msg, e);
    } 
    
    public static void logMessage(String msg) {
    	log.info(msg);
    } 
    /**
     * Renders a server for trace output; a null argument yields a fixed placeholder instead of an
     * exception.
     */
    static String toStringS(OseServerImpl s) {
    	StringBuilder sb = new StringBuilder();
    	if (s!=null) {
    		sb.append(s.toString());
    	} else {
    		sb.append("no server, wah");
    	}
    	return sb.toString();
    }
	
	/**
	 * Worker started by updateStatus: pings one server once and maps the reply onto the server's
	 * status, server id and trace flag.
	 */
	class OseConnectorPingThread extends Thread {
		OseServerImpl server=null;
		
        public OseConnectorPingThread(OseServerImpl s) {
            super();
            server = s;
        }		
		
        public void run() {
        	if (server.isTrace()) logMessage("+ + + pinging " + toStringS(server));
          	if (server == null) {
          		return;
          	}
          	// A server that reports isStarting is not pinged, so its status stays as the start
          	// worker left it.
          	if (server.isStarting()) {
          		return;
          	}
          	try {
          		OseAdmin.PingCommandReply  state = admin_ping(server.getHost(), server.getPort(),
           			   server.isTrace());
           	  	if (server.isTrace()) logMessage("ping reply " + state.toString() + " for server " + toStringS(server));
          	   	// The server name from the reply replaces the configured server id only when it is
          	   	// non-empty; otherwise the id parsed from the property stays.
          	   	if (!StringUtil.isEmpty(state.serverName)) {
          	   		server.setServerId(state.serverName);
          	  	}
          	   	// Listening is checked first: a non-listening reply gives "Not Responding"
          	   	// whatever its running state, then running gives "Active", else "Down".
          	   	if (!state.islistening) server.setStatus("Not Responding");
           	   	else if (state.isRunning()) server.setStatus("Active");
           	   	else server.setStatus("Down");
           	   	// The trace flag comes from the reply, so the next log line already follows the
           	   	// server's new setting.
           	   	server.setTrace(state.istrace);
           	   	if (server.isTrace()) logMessage("ping status is " + toStringS(server));
        	} catch (ServiceException e) {
        		log.error(e);
				server.setStatus("Not Responding");
         	}
          	        	
    	}
    }
	
	
    /**
     * Worker started by restartServer: sends one restart command. Success leaves the status
     * unchanged; only a ServiceException sets "Not Responding".
     */
    class OseConnectorRestartThread extends Thread {
		OseServerImpl server;
		
		   public OseConnectorRestartThread(OseServerImpl s) {
	       super();
	       server = s;
		   }	
        public void run() {
        	if (server.isTrace()) logMessage("+ + + restarting " + toStringS(server));
        	 if (server==null) return;
           	 String response = "none";
          	try {
          		response = admin_restart(server.getHost(), server.getPort(),
 	        	   server.isTrace());
         	   if (server.isTrace()) {
	        	   logMessage(OseConnectorRestartThread.class.getCanonicalName() + response);
	        	   logMessage("restart status is " + toStringS(server));
           	   }
          	} catch (ServiceException e) {
				log.error(e);
				server.setStatus("Not Responding");
         	}
	        }

	}
	
	class OseConnectorStartThread extends Thread {
		OseServerImpl server=null;
		
        public OseConnectorStartThread(OseServerImpl s) {
            super();
            server = s;
        }		
		
        public void run() {
        	if (server.isTrace()) logMessage("+ + + starting " + toStringS(server));
        	if (server == null) {
        		return;
        	}
        	// Status moves to "Starting" before the blocking start call and to "Started" once it
        	// returns without an exception.
        	server.setStatus("Starting");
        	try {	
        		String response = admin_start(server.getHost(), server.getPort(),
        				server.isTrace());
        		if (server.isTrace()) {
        			logMessage(OseConnectorStartThread.class.getCanonicalName() + response);
        		}
        		server.setStatus("Started");
        		if (server.isTrace()) logMessage("start status is " + toStringS(server));
        	} catch (ServiceException e) {
				log.error(e);
				server.setStatus("Not Responding");
        	}
        }
}

	
	/**
	 * Instance-level delegates to the static OseAdmin calls; the worker threads and stopServer go
	 * through these.
	 */
	Map<String, Object> admin_getActivityMetrics(String h, int p, boolean traceIt) throws ServiceException {
		return(OseAdmin.getActivityMetrics(h, p, traceIt));
	}
	boolean admin_isListening(String h, int p, boolean traceIt) throws ServiceException {
		return(OseAdmin.isListening(h, p, traceIt));
	}
	OseAdmin.PingCommandReply 
	    admin_ping(String h, int p, boolean traceIt) throws ServiceException {
		return(OseAdmin.ping(h, p, traceIt));
	}	
	String admin_restart(String h, int p, boolean traceIt) throws ServiceException {
		return (OseAdmin.restart(h, p, traceIt));
	}
	String admin_start(String h, int p, boolean traceIt) throws ServiceException {
		return (OseAdmin.start(h, p, traceIt));
	}
	String admin_stop(String h, int p, boolean traceIt) throws ServiceException {
		return (OseAdmin.stop(h, p, traceIt));
	}

	/**
	 * Reports true for any collection; no server is inspected.
	 */
	public synchronized boolean areServersRestartable(Collection servers) {
		return (true);
	}


	/**
	 * Rebuilds the server list from configuration and queries each server in turn, merging every
	 * non-null result into one ActivityMetrics. instanceName is passed on to metricsFromMap;
	 * instanceLabel is not used.
	 */
	public synchronized ActivityMetrics getActivityMetrics(String instanceName,
			String instanceLabel) throws ServiceException {
		ActivityMetrics metrics = new ActivityMetrics();
		List<OseServer> servers =  getServers();
		
		for (OseServer s:servers) {
			Map <String, Object> mmap = OseAdmin.getActivityMetrics(s.getHost(), s.getPort(),
					s.isTrace());
			ActivityMetrics m = OseAdmin.metricsFromMap(instanceName, mmap, s.isTrace());
			if (m!=null) {
				metrics.addAll(m);
			}
			
		}
		return metrics;
	}

	/**
	 * Returns a single entry keyed "OSE" whose label comes from the creditfraud message bundle; no
	 * server is contacted.
	 */
	public synchronized List<EngineInstance> getInstances()
			throws ServiceException {
		List<EngineInstance> instances = new ArrayList<EngineInstance>();
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        instances.add(new EngineInstance("OSE", null, msgs.getMessage("console.monitor.pipeline.service.ose.txt")));
	    return instances;
	}


	public final RulesService getRulesService() {
		return rulesService;
	}

	/**
	 * Returns a new array of three null entries; no log is fetched.
	 */
	public synchronized String[] getServerLog(OseServer oseServer) {
		String[] log = new String[3];
		return log;
	}

	/**
	 * The list built by the last getServers call; holding it lets server objects, and the state
	 * the workers write into them, survive across calls.
	 */
	private final AtomicReference<List<OseServer>> _cachedServers = new AtomicReference<List<OseServer>>(
			new ArrayList<OseServer>());

	
	/**
	 * Linear search by controller id returning the first match, or null when none matches.
	 */
	private OseServer _findServer(String c, List<OseServer> cachedservers) {
		for (OseServer serf : cachedservers) {
			if (serf.isTrace()) logMessage("searching for " + c + ", comparing " + serf.toString());
			if (serf.getControllerId().equals(c)) {
				return(serf);
			}
		}
		return(null);
	}
  	
	/**
	 * Each comma-separated entry is split on colons as
	 * queue:controller:serverId[:host[:port[:description]]], and entries with fewer than three
	 * fields are skipped. E.g. "Q1:c1:s1:hostA:7001:East" gives queue Q1, controller c1, server id
	 * s1, host hostA, port "7001" and description East.
	 */
	public synchronized List<OseServer> getServers() throws ServiceException {
		List<OseServer> oseServers = new ArrayList<OseServer>();
		List<OseServer> cachedServers = _cachedServers.get();
		log.debug("there are currently this number of servers " + cachedServers.size());
		String value = rulesService.getProperty("ose_console_server_list");
        String[] serverDefinitions = StringUtil.split(value, ",");
        // Starts false, then takes the trace flag of the previous server parsed, so loop tracing
        // follows the last server handled.
        boolean traceIt = false;
		for (int ii = 0; ii < serverDefinitions.length; ii++) {
			if (traceIt) logMessage("Parsing " + ii + " " +serverDefinitions[ii]
			          + " " + Thread.currentThread().toString());
            String[] serverParms = StringUtil.split(serverDefinitions[ii], ":");
            if (serverParms.length > 2) {
            	String controller = serverParms[1];
            	OseServer existingone = _findServer(controller, cachedServers);
            	OseServer oseServer=null;
            	// A reused object keeps its status and trace state, while every field set below is
            	// overwritten from the property, so configuration edits apply on the next call.
            	if (existingone != null) {
            		if (traceIt) logMessage(ii +" found existing server " + existingone
            				+ " " + Thread.currentThread().toString());
            		oseServer = existingone;
            	} else {
                   oseServer = new OseServerImpl();
                   oseServer.setControllerId(controller);
                   if (traceIt) logMessage(ii +" found NEW server " + oseServer
                          + " " + Thread.currentThread().toString());
                }
                // The id is the entry's position in the property, counting skipped entries, so ids
                // can have gaps, e.g. 0 and 2.
                oseServer.setId(new Integer(ii));
                oseServer.setRequestQueueName(serverParms[0]);
                oseServer.setServerId(serverParms[2]);
                if (serverParms.length > 3) {
                     oseServer.setHost(serverParms[3]);
                }
                if (serverParms.length > 4) {
                   oseServer.setPort(serverParms[4]);
                }
                if (serverParms.length > 5) {
                    oseServer.setDescription(serverParms[5]);
                }   
                traceIt = oseServer.isTrace();
                oseServers.add(oseServer);              
                if (traceIt) logMessage(ii +" resulting server " + oseServer
                		+ " " + Thread.currentThread().toString());
            }
		    // After each entry the cache is replaced by the list built so far, which drops cached
		    // servers no longer configured.
		    _cachedServers.set(oseServers);
		}
		return oseServers;
	}

	public synchronized String getServerStatsToSum()  throws ServiceException {
		   return(OSE_NOTIMPLEMENTED);
	}
	
	/**
	 * Joins the rate, bar, counter and gauge name properties, in that order, with single spaces;
	 * this method is not part of the OseService interface.
	 */
	public String getServerStatsToSum0() throws ServiceException {
	   return rulesService.getProperty("ose_monitor_rate_names") + " "
	        		+ rulesService.getProperty("ose_monitor_bar_names") + " "
	        		+ rulesService.getProperty("ose_monitor_counter_names")  + " "
	        		+ rulesService.getProperty("ose_monitor_gauge_names");
	}

	/**
	 * Returns "<description> is restarting" before the restart runs; the result shows up only
	 * later in the server's status. The cast requires s to be an OseServerImpl.
	 */
	public synchronized String restartServer(OseServer s) {
		OseConnectorRestartThread thread = new OseConnectorRestartThread((OseServerImpl)s);
		thread.start();
		return(rtnStatus(s, OSE_ATTRESTART));
	}

	/**
	 * The raw collection is read as OseServer elements, so any other element type fails with
	 * ClassCastException in the loop; each server gets its own restart thread.
	 */
	public synchronized void restartServers(Collection servers) {
		Collection<OseServer> typed = servers;

		for (OseServer s : typed) {
			restartServer(s);
		}
	}

	public final void setRulesService(RulesService r) {
		rulesService = r;
	}

	public synchronized String startServer(OseServer s) {
		OseConnectorStartThread thread = new OseConnectorStartThread((OseServerImpl) s);
		thread.start();
		return (rtnStatus(s, OSE_ATTSTART ));
	}

	/**
	 * Unlike start and restart, the stop command runs on the calling thread while holding the
	 * lock. The server's status field is not changed; a failure shows only in the returned
	 * "<description> Not Responding".
	 */
	public synchronized String stopServer(OseServer s) {
		try {
			OseConnectorServiceImpl.this.admin_stop(s.getHost(), s.getPort(),
					s.isTrace());
		} catch (ServiceException e) {
			log.error(e);
			return rtnStatus(s, "Not Responding");
		}
		return (rtnStatus(s, OSE_STOPPING));
	}

	/**
	 * Starts one ping thread per server and returns before any ping finishes.
	 */
	public synchronized void updateStatus(Collection servers) {
		Collection<OseServer> typed = servers;

		for (OseServer s : typed) {
			updateStatus(s);
		}
	}

	/**
	 * Status becomes current only after the ping thread completes, so a read right after this call
	 * can still see the old value.
	 */
	public synchronized void updateStatus(OseServer s) {
		// admin_ping -> status
		OseConnectorPingThread thread = new OseConnectorPingThread((OseServerImpl)s);
		thread.start();
		return;	
	}
}
