/*
 * Manages the rule engine servers and talks to each of them over JMX. getServers builds server
 * entries either from the comma-separated "engine_JMX_serverList" property or from the cluster
 * description under the webapp deployment location. It reuses cached entries by their
 * "controllerN" id, so flags set on them by later calls carry over. Missing passwords are looked
 * up once from the identities of the auth domain and kept in a static field shared by all
 * instances. Status, restart and stop, lookup list pushes, rule status updates and build id
 * queries each open a JMX client from an entry's host, port, user, password and SSL flag, then
 * close it.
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
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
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

public class OseJavaServiceImpl extends RulesBaseServiceImpl implements OseService {
    static final Log log = LogFactory.getLog(OseServerImpl.class.getName());
    /**
     * Identities of the auth domain, loaded on the first successful lookup and then kept for the
     * life of the class, across all instances.
     */
    private static List<UserIdentityInterface> omrIdentities = null;
    /**
     * Cached JMX password shared by every instance; once non-null, getOmrCredsForJMX returns it
     * for any domain or user id.
     */
    private static String _oseJmxPassword = null;

    private static final String OSE_ATTSTART = "is starting";
    private static final String OSE_ATTRESTART = "has redeployed";
    private static final String OSE_STOPPING = "has stopped";
    private static final String OSE_NOTIMPLEMENTED = "not implemented";
    private static final String OSE_NORESPONSE = "none";
    private static final String OSE_OMRDOMAIN = "implementation_name";
    /**
     * Prefix of the default JMX user id; the cluster's user domain is appended, so domain "d"
     * gives "osejmx_d".
     */
    public static final String OSE_JMXUSERID_PREF = "osejmx_";

    private RulesService rulesService;


    /**
     * No space follows "Server", so description "1: east" with "has stopped" gives "Server1: east
     * has stopped".
     */
    static String rtnStatus(OseServer s, String val) {
        return "Server" + s.getDescription() + " " + val;
    }

    public static void logDebugMessage(String msg) {
        log.debug(msg);
    }

    public static void logErrorMessage(String msg, Exception e) {
        log.error(msg, e);
    }

    public static void logMessage(String msg) {
        log.info(msg);
    }

    static String toStringS(OseServerImpl s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            sb.append(s.toString());
        } else {
            sb.append("Server not available");
        }
        return sb.toString();
    }


    /**
     * These wrappers hand the connection details taken from an OseServer entry to OseAdmin.
     */
    String admin_restart(String h, int p, String u, String pwd, boolean useSSL) throws ServiceException {
        return OseAdmin.restart(h, p, u, pwd, useSSL);

    }

    String admin_start(String h, int p, String u, String pwd, boolean useSSL) throws ServiceException {
        return OseAdmin.restart(h, p, u, pwd, useSSL);
    }

    String admin_stop(String h, int p, String u, String pwd, boolean useSSL) throws ServiceException {
        return OseAdmin.stop(h, p, u, pwd, useSSL);

    }


    @Override
    public synchronized boolean areServersRestartable(Collection servers) {
        return true;
    }

    @Override
    public synchronized ActivityMetrics getActivityMetrics(String n, String l) throws ServiceException {
        return null;
    }

    @Override
    public synchronized List<EngineInstance> getInstances() throws ServiceException {
        return null;
    }

    public final RulesService getRulesService() {
        return rulesService;
    }

    @Override
    public synchronized String[] getServerLog(OseServer oseServer) {
        return new String[3];
    }

    /**
     * Last list built by getServers. The list is replaced, not edited, on each rebuild, but the
     * entries in it are reused.
     */
    private final AtomicReference<List<OseServer>> _cachedServers = new AtomicReference<List<OseServer>>(new ArrayList<OseServer>());

    /**
     * Linear search by controller id that returns null when nothing matches; each comparison is
     * logged when the entry being compared has tracing on.
     */
    private OseServer _findServer(String c, List<OseServer> cachedservers) {
        for (OseServer serf : cachedservers) {
            if (serf.isTrace()) logMessage("searching for " + c + ", comparing " + serf.toString());
            if (serf.getControllerId().equals(c)) return serf;
        }
        return null;
    }

    @Override
    public synchronized void setOseJmxPassword(String pwd) {
        _oseJmxPassword = pwd;
    }

    @Override
    public synchronized List<OseServer> getServers() throws ServiceException {

        // A fresh list is returned on every call, even though it holds cached entries.
        List<OseServer> oseServers = new ArrayList<OseServer>();
        List<OseServer> cachedServers = _cachedServers.get();
        log.debug("there are currently this number of servers " + cachedServers.size());

        try {

            String engine_server_list = rulesService.getProperty("engine_JMX_serverList");
            // The cluster description (cluster.xml of the deployment folder) is read only when no
            // server list is set, as the list takes precedence over the cluster members.
            ClusterInfo clusterInfo = StringUtil.isEmptyIgnoreSpace(engine_server_list)
                    ? new ClusterInfo(rulesService.getProperty("deployment_location_webapp")) : null;
            List<ClusterInfo.Member> clusterMembers = clusterInfo == null ? null : clusterInfo.members;
            boolean traceIt = false;
            String username = rulesService.getProperty("engine_JMX_userName", OSE_JMXUSERID_PREF + (clusterInfo == null ? "" : clusterInfo.userDomain));
            String password = "";
            int i;
            int nMembers;
            String[] serverConnectionInfo = null;
            // The property list wins over the cluster: its entry count sets how many servers are
            // built.
            if (!StringUtil.isEmptyIgnoreSpace(engine_server_list)) {
                serverConnectionInfo = StringUtil.split(engine_server_list, ",");
                nMembers = serverConnectionInfo.length;
            } else {
                nMembers = clusterMembers.size();
            }
            // Ids are positional: the i-th entry becomes id i+1 and "controller"+(i+1), so
            // reordering the list hands cached entries, with their flags, to different hosts.
            for (i = 0; i < nMembers; i++) {
                int id = i + 1;
                String controller = "controller" + id;
                OseServer existingone = _findServer(controller, cachedServers);
                OseServer oseServer = null;
                if (existingone != null) {
                    if (traceIt) logMessage(id + " found existing server " + existingone + " " + Thread.currentThread().toString());
                    oseServer = existingone;
                } else {
                    oseServer = new OseServerImpl();
                    oseServer.setControllerId(controller);
                    if (traceIt) logMessage(id + " found NEW server " + oseServer + " " + Thread.currentThread().toString());
                }
                String description = "";

                Boolean useSSL = false;
                String host;
                int portnum;

                // each entry of the server list is host:port:description:user:password
                if (serverConnectionInfo != null) {
                    // "h1:9999:east:u:p" yields host h1, port 9999, description east, user u and
                    // password p. An entry with fewer than five fields, or a non-numeric port,
                    // throws out of this method, because only the XML and I/O exceptions are
                    // caught below.
                    String[] parts = StringUtil.split(serverConnectionInfo[i], ":");
                    host = parts[0];
                    portnum = Integer.parseInt(parts[1]);
                    description = parts[2];
                    username = parts[3];
                    password = parts[4];
                    // Every list entry takes SSL from the same system property, and an absent
                    // property means false.
                    useSSL = _configurationService.getSystemPropertyValueAsBoolean("engine_JMX_useSSL");
                    if (useSSL == null) useSSL = false;
                } else {
                    ClusterInfo.Member member = clusterMembers.get(i);
                    host = member.host;
                    portnum = member.jmxPort;
                    useSSL = member.useSSL;
                    description = clusterMembers.get(i).toString();
                }
                // An empty password triggers the domain lookup. Any exception there is only
                // logged, and the password stays empty.
                if (StringUtil.isEmptyIgnoreSpace(password)) {
                    try {
                        // this method will save in the static var _oseJmxPassword
                        password = getOmrCredsForJMX(clusterInfo.userDomain, username);
                    } catch (Exception e) {
                        logMessage("Error getting OMR credentials with current cluster information.");
                    }

                }
                oseServer.setId(new Integer(id));
                oseServer.setRequestQueueName("OSE");
                oseServer.setServerId("Server" + id);
                // The stored description is prefixed with the id, so "east" becomes "1: east".
                oseServer.setDescription(id + ": " + description);
                oseServer.setHost(host);
                oseServer.setPort(portnum);
                oseServer.setUseSSL(useSSL);
                oseServer.setUID(username);
                oseServer.setPwd(password);
                // The trace flag of this entry decides whether the next entry's cache lookup is
                // logged.
                traceIt = oseServer.isTrace();
                oseServers.add(oseServer);
                // Publishing the list inside the loop means an exception partway through leaves
                // the cache holding only the entries built so far.
                _cachedServers.set(oseServers);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return oseServers;
    }

    @Override
    public synchronized String getServerStatsToSum() throws ServiceException {
        return OSE_NOTIMPLEMENTED;
    }

    /**
     * Joins the four monitor name properties, separated by single spaces.
     */
    public String getServerStatsToSum0() throws ServiceException {
        return rulesService.getProperty("ose_monitor_rate_names") + " " + rulesService.getProperty("ose_monitor_bar_names")
                + " " + rulesService.getProperty("ose_monitor_counter_names") + " "
                + rulesService.getProperty("ose_monitor_gauge_names");
    }


    @Override
    public synchronized String restartServer(OseServer s) {
        // This default reply is kept when the restart call throws; the error is logged and not
        // passed on.
        String response = OSE_ATTRESTART;

        try {
            response = admin_restart(s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
        } catch (ServiceException e) {
            log.error(e);
        }
        return rtnStatus(s, response);
    }

    @Override
    public synchronized void restartServers(Collection servers) {
        // Servers are restarted one after another, and their replies are discarded.
        for (Iterator serfI = servers.iterator(); serfI.hasNext(); ) {
            OseServer serf = (OseServer) serfI.next();
            restartServer(serf);
        }

    }

    public final void setRulesService(RulesService s) {
        rulesService = s;
    }

    @Override
    public synchronized String startServer(OseServer s) {
        return rtnStatus(s, restartServer(s));
    }


    @Override
    public synchronized String stopServer(OseServer s) {
        try {
            // The stop reply is ignored; success is reported with the fixed "has stopped" text.
            admin_stop(s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
            return rtnStatus(s, OSE_STOPPING);
        } catch (ServiceException e) {
            log.error(e);
            return rtnStatus(s, "Not Responding");
        }
    }


    @Override
    public synchronized void updateStatus(Collection servers) {
        for (Iterator serfI = servers.iterator(); serfI.hasNext(); ) {
            OseServer serf = (OseServer) serfI.next();
            updateStatus(serf);
        }
    }

    /**
     * Holds the client of the latest updateStatus call. It is overwritten on each call and set to
     * null on failure.
     */
    private OSEJMXClient client;
    private OseAdmin oseAdmin;

    /**
     * Connects to the server over JMX and records whether it is active and whether it is the cluster leader.
     *
     * @param s the server to update
     */
    @Override
    public synchronized void updateStatus(OseServer s) {

        try {
            // Opening the connection counts as the liveness check, so the server is marked Active
            // before any stats are read.
            client = new OSEJMXClient(s.getHost(), s.getPort(), s.getUID(), s.getPwd(), s.isUseSSL());
            if (client != null) {
                s.setStatus("Active");
                OSEStats stats = client.getProxy().getStats();
                StringStat clusterLeader = stats.getStringStats() == null ? null : stats.getStringStats().get("Cluster.Leader" /* the stat OSEStats.WellKnownName.CLUSTER_LEADER names; the built engine has no such constant */);
                // an engine outside a cluster publishes no leader (nor string stats): it leads itself
                String clusterLeaderHostName = clusterLeader != null ? clusterLeader.values[0] : s.getHost();

                // Host names are compared without regard to case, so host "ENG1" with leader
                // "eng1" is the leader. Only the leader is marked restartable.
                if (clusterLeaderHostName.equalsIgnoreCase(s.getHost())) {
                    s.setIsLeader(true);
                    s.setRestartable(true);
                } else {
                    s.setIsLeader(false);
                    s.setRestartable(false);
                }
                client.close();
            } else {
            	s.setStatus("Not Responding");
            	s.setIsLeader(false);
            }
        } catch (Exception e) {
            // Any failure, including one from the stats read after "Active" was set, resets the
            // status to Not Responding and clears the leader flag. The restartable flag keeps its
            // previous value.
            client = null;
        	s.setIsLeader(false);
            s.setStatus("Not Responding");
            log.info(new ResourceEntry("console.updateStatus.error.fmt.txt", new String[]{s.getHost() + "", e.getMessage()}));
        }
    }
    /**
     * Returns the cached password when one exists. Otherwise it loads the domain identities once,
     * takes the first principal matching the user id (trimmed, case-insensitive), decodes its
     * credential and caches the result.
     */
    public  String  getOmrCredsForJMX(String oseJmxAuthDomain, String oseJmxUserId)
            throws AuthorizationException, ServiceException, SasPasswordEncodingException {


        if (_oseJmxPassword != null) {
            log.debug("return _oseJmxPassword");
            return _oseJmxPassword;
        }
        // The auth server and admin mode come from the user context of the current thread.
        UserContextInterface userContext = UserContextHolder.getUserContext();

        String oseJmxPassword = null;
        // look up the OMR identities just once.
        if (omrIdentities == null) {

            try {
                ServerInterface authServer = userContext.getAuthServer();

                log.info("UserContext connected to auth server at host=" + authServer.getHost() + " port=" + authServer.getPort());

                // Local admin mode is enabled for the domain before its identities are listed.
                userContext.enableLocalAdminMode(oseJmxAuthDomain);


                // get the set of user identities by the domain
                omrIdentities = userContext.getIdentitiesByDomain(oseJmxAuthDomain, false, "");
                log.info("Found " + omrIdentities.size() + " identities for UserContext " + userContext.getName() + " for " + oseJmxAuthDomain);
            } catch (Exception e) {

                // A lookup failure reports the user context, the domain and the cause message, and
                // leaves the identity list unset so the next call tries again.
                throw new ServiceException(
                        new ResourceEntry("rules.ruleAction.buildService.getCredentailsFromOMRFailed.fmt.txt",
                                new String[]{userContext + "", oseJmxAuthDomain, e.getMessage()}));
            }
        }
        for (UserIdentityInterface iden : omrIdentities) {
            Object passwd = iden.getCredential();
            Object prin = iden.getPrincipal();

            if (prin.toString().trim().equalsIgnoreCase(oseJmxUserId)) {
                oseJmxPassword = SasPasswordString.decode(passwd.toString());
                break;
            }
        }
        // When nothing matches, the password stays null and is cached as null, so the next call
        // searches the cached identities again.
        if (StringUtil.isEmpty(oseJmxPassword)) {
            logMessage("No matching credential found for: " + oseJmxUserId);
        }
        setOseJmxPassword(oseJmxPassword);
        return oseJmxPassword;
    }
  @Override
  public String notifyLookupListUpdateEntry(OseServer oseServer, LookupList lookupList, Map entry, boolean delete) throws ServiceException  {

        // The two lists stay parallel to the lookup list's columns: one value and one byte size
        // per column, in column order.
        List<Integer> fieldLengths = new ArrayList<Integer>();
        List<String> values = new ArrayList<String>();

       for (LookupListColumn c : lookupList.getColumns()) {
            String ucase = c.getName().toUpperCase();
           // Entry keys must be the upper-case column names; a missing key puts null in that
           // column's slot.
           String value = (String) entry.get(ucase);
            values.add(value);
            fieldLengths.add(Integer.valueOf(c.getByteSize()));
        }

      String[] arrValues = values.toArray(new String[0]);
      Integer[] arrFieldLengths = fieldLengths.toArray(new Integer[0]);

      OSEJMXClient oseJMX = null;
      // System of record id 12 and list "cards" give the name "LUP_12_CARDS".
      String lookupListName = "LUP_" + rulesService.getSystemOfRecordID() + "_" + lookupList.getName().toUpperCase();

       try {
          oseJMX = new OSEJMXClient(oseServer.getHost(), oseServer.getPort(), oseServer.getUID(), oseServer.getPwd(), oseServer.isUseSSL());

                // The row key is the system of record id, an underscore and the list id, such as
                // "12_5"; delete chooses between removing and updating that row.
                boolean success = oseJMX.getProxy().updateLookupList(lookupListName,rulesService.getSystemOfRecordID() + "_" + lookupList.getId(), delete, arrValues, arrFieldLengths);
                if (!success) {
                    throw new ServiceException(
                            new ResourceEntry("rules.OseService.lookupListUpdateFailed.fmt.txt",
                                    new String[]{lookupList.getName()}));
                }

        } catch (MalformedObjectNameException e) {
            ServiceException se = new ServiceException(e);
           throw se;
        } catch (IOException e) {
            ServiceException se = new ServiceException(e);
            throw se;
        }catch (Throwable t) {
            ServiceException se = new ServiceException(t);
            throw se;
        }finally {
            // The client is closed on every path, including failure.
            if (oseJMX != null) { 
                oseJMX.close();
            }
        }

       // Success returns null.
       return null;
    }

    @Override
    public void reloadLookupList(OseServer oseServer, LookupList lookupList) throws ServiceException {
      OSEJMXClient oseJMX = null;
        try {
            oseJMX = new OSEJMXClient(oseServer.getHost(), oseServer.getPort(), oseServer.getUID(), oseServer.getPwd(), oseServer.isUseSSL());
            String lookupListName = "LUP_" + rulesService.getSystemOfRecordID() + "_" + lookupList.getName().toUpperCase();
            // The engine reloads the whole list by name; a false reply becomes a ServiceException
            // that the Throwable branch wraps again.
            boolean success = oseJMX.getProxy().reloadLookupList(lookupListName);
            if (!success) {
                throw new ServiceException(
                        new ResourceEntry("rules.OseService.lookupListReloadFailed.fmt.txt",
                                new String[]{lookupList.getName()}));
            }
        } catch (MalformedObjectNameException e) {
            ServiceException se = new ServiceException(e);
           throw se;
        } catch (IOException e) {
            ServiceException se = new ServiceException(e);
            throw se;
        }catch (Throwable t) {
            ServiceException se = new ServiceException(t);
            throw se;
        }finally {
            if (oseJMX != null) { 
                oseJMX.close();
            }
        }

    }

    @Override
    public void updateRulesStatus(int tenantMultiOrgId) throws ServiceException {
        OSEJMXClient oseJMX = null;
        // getServers rebuilds the server entries before they are used, so list or cluster changes
        // take effect here.
        Collection<OseServer> oseServers = getServers();
        boolean noSuccess = true;
        if (oseServers == null) {
           return;
        }
        ServiceException exceptionEncountered = null;
        // Every server is tried. One success is enough, and the failures of the others are only
        // remembered.
        for (OseServer oseServer : oseServers) {
            try {
                oseJMX = new OSEJMXClient(oseServer.getHost(), oseServer.getPort(), oseServer.getUID(), oseServer.getPwd(), oseServer.isUseSSL());
                oseJMX.getProxy().updateRulesStatus(tenantMultiOrgId);
                noSuccess = false;
            } catch (MalformedObjectNameException e) {
                exceptionEncountered = new ServiceException(e);
            } catch (IOException e) {
                exceptionEncountered = new ServiceException(e);
            } catch (UndeclaredThrowableException e) {
                exceptionEncountered = new ServiceException(e);

            } finally {
                if (oseJMX != null) {
                    oseJMX.close();
                }
            }
        }
        // Only when no server succeeded is the last recorded failure thrown; an empty server list
        // also ends here, with no cause. Other runtime exceptions leave the loop immediately.
        if (noSuccess) {
            throw new ServiceException(exceptionEncountered);
        }
    }

    @Override
    public long getBuildId(int tenantMultiOrgId) throws ServiceException {

        // -1 marks that no build id has been read yet, since any value read is expected to be
        // higher.
        long buildId = -1;
        OSEJMXClient oseJMX = null;
        Collection<OseServer> oseServers = getServers();
        if (oseServers == null) {
            return buildId;
        }
        ServiceException exceptionEncountered = null;
        for (OseServer oseServer : oseServers) {
            try {
                oseJMX = new OSEJMXClient(oseServer.getHost(), oseServer.getPort(), oseServer.getUID(), oseServer.getPwd(), oseServer.isUseSSL());
            } catch (Exception e) {
                exceptionEncountered = new ServiceException(e);

            }
            if (oseJMX != null) {
                try {
                    // The highest build id across servers wins: replies of 5 and 7 give 7. An
                    // exception from this call is not caught here; it propagates once the finally
                    // has closed the client.
                    long thisBuildId = oseJMX.getProxy().getBuildId(tenantMultiOrgId);
                    if (thisBuildId > buildId) {

                        buildId = thisBuildId;
                    }
                } finally {
                    oseJMX.close();
                    oseJMX = null;
                }
            }
        }
        // No reachable server, or only negative ids, throws with the last connection failure as
        // the cause.
        if (buildId < 0) {
            throw new ServiceException(exceptionEncountered);
        }
        return buildId;

    }
}
