/*
 * Routes every OseService call to one of two backing implementations, chosen by the rules property
 * ose_os_type. The value zos selects OseMainframeServiceImpl; any other value, or a failed lookup,
 * selects OseJavaServiceImpl. Each delegating method first calls getCurrent, which re-reads the
 * property and rebuilds the delegate when the choice has changed, so a property change takes
 * effect on the next call. The delegate and the flag recording its kind are read and written here
 * only inside the synchronized getCurrent. setRulesService must be called before any delegating
 * method, because the property is read through that service.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service that selects the correct OseService implementation based on the target OS platform.
 */
public class OseSelectorServiceImpl extends RulesBaseServiceImpl implements
        OseService {

    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * _current holds the delegate built by getCurrent, and null means none is built or the last
     * one was dropped. _isUsc records whether that delegate is the mainframe kind. It starts true,
     * so on the first call the comparison step changes nothing and the build step creates
     * whichever kind the property selects.
     */
    OseService _current = null;
    AtomicBoolean _isUsc = new AtomicBoolean(true);
    
    private RulesService rulesService;
    
    /**
     * Internal method to determine which implementation to use. Basically, if the OS platform is zos,
     * we delegate work to the Mainframe service - otherwise we just use the java implementation.
     * 
     * @return true if the USC (Mainframe) OSE Service implementation should be used.
     */
    private synchronized boolean shouldUseUsc() {
        // A ServiceException from the lookup is logged and not rethrown, so the method falls
        // through to false and the Java implementation is chosen. The match is exact and
        // case-sensitive, so only zos returns true; ZOS, or the default unix when the property is
        // absent, returns false.
        try {
            // get the property from the rules properties file
            // if it's missing, it returns defaults (unix)
            String serverOS = rulesService.getProperty("ose_os_type", "unix");

            // if it is "zos", we should use mainframe implementation
            if (serverOS != null && serverOS.equals("zos")) {
                return true;
            }    
        } catch (ServiceException se) {
            // if we got an exception getting the property,
            // log it, but don't propagate (just use default)
            log.error(se);
        }    
        return false;
    }
            
    /**
     * Compares the kind recorded in _isUsc with a fresh reading of the property and drops the
     * delegate on a mismatch. Example: _isUsc is false with a Java delegate and ose_os_type
     * becomes zos. The first check nulls _current, then the build step creates an
     * OseMainframeServiceImpl and sets _isUsc to true.
     */
    private synchronized OseService getCurrent() {
        if (_isUsc.get()) {
            if (!shouldUseUsc()) {
                _current = null;
            }    
        } else {
            if (shouldUseUsc()) {
                _current = null;
            }    
        }
        
        if (_current == null) {
            // The property is read again here, so the kind built follows this later reading. Both
            // branches give the new delegate the same rules and configuration services before it
            // is returned.
            if (shouldUseUsc()) {
                _isUsc.set(true);
                _current = new OseMainframeServiceImpl();
                ((OseMainframeServiceImpl) _current).setRulesService(rulesService);
                ((OseMainframeServiceImpl) _current).setConfigurationService(_configurationService);
            } else {
                _isUsc.set(false);
                _current = new OseJavaServiceImpl();
                ((OseJavaServiceImpl) _current).setRulesService(rulesService);
                ((OseJavaServiceImpl) _current).setConfigurationService(_configurationService);
            }
        }
        
        return _current;
    }
    
    
    /*
     * Service interface methods -- delegate to the configured OseService implementation
     */
    
    
    public synchronized boolean areServersRestartable(Collection oseServers) {
        OseService cur = getCurrent();
        return cur.areServersRestartable(oseServers);
    }

    public synchronized ActivityMetrics getActivityMetrics(String instanceName,
            String instanceLabel) throws ServiceException {
        OseService cur = getCurrent();
        return cur.getActivityMetrics(instanceName, instanceLabel);
    }

    public synchronized List<EngineInstance> getInstances() throws ServiceException {
        OseService cur = getCurrent();
        return cur.getInstances();
    }

    public synchronized String[] getServerLog(OseServer oseServer)
            throws ServiceException {
        OseService cur = getCurrent();
        return cur.getServerLog(oseServer);
    }

    public synchronized List getServers() throws ServiceException {
        OseService cur = getCurrent();
        return cur.getServers();
    }

    public synchronized String getServerStatsToSum() throws ServiceException {
        OseService cur = getCurrent();
        return cur.getServerStatsToSum();
    }

    public synchronized String restartServer(OseServer oseServer) throws ServiceException {
        OseService cur = getCurrent();
        return cur.restartServer(oseServer);
    }

    public synchronized void restartServers(Collection oseServers)
            throws ServiceException {
        OseService cur = getCurrent();
        cur.restartServers(oseServers);
    }
        
    // the RulesService is passed on to the selected underlying implementation
    final public void setRulesService(RulesService r) {
        // shouldUseUsc reads ose_os_type through this field, so getCurrent cannot run before it is
        // set.
        this.rulesService = r;
    }
    
    public synchronized String startServer(OseServer oseServer) throws ServiceException {
        OseService cur = getCurrent();
        return cur.startServer(oseServer);
    }

    public synchronized String stopServer(OseServer oseServer) throws ServiceException
    {
        OseService cur = getCurrent();
        return cur.stopServer(oseServer);
    }

    public synchronized void updateStatus(Collection oseServers) throws ServiceException
    {
        OseService cur = getCurrent();
        cur.updateStatus(oseServers);
    }

    public synchronized void updateStatus(OseServer oseServer) throws ServiceException
    {
        OseService cur = getCurrent();
        cur.updateStatus(oseServer);
    }
    
    /**
     * This method and the ones below are not synchronized themselves. They obtain the delegate
     * under getCurrent's lock, and the forwarded call then runs outside this object's monitor.
     */
    public String notifyLookupListUpdateEntry(OseServer oseServer,
            LookupList lookupList, Map entry, boolean delete)
            throws ServiceException {
        OseService cur = getCurrent();
        return cur.notifyLookupListUpdateEntry(oseServer, lookupList, entry, delete);        
    }

    public void reloadLookupList(OseServer oseServer,
            LookupList lookupList) throws ServiceException {
        OseService cur = getCurrent();
        cur.reloadLookupList(oseServer, lookupList);        
    }
    
    public void setOseJmxPassword(String pwd) {
        OseService cur = getCurrent();
        cur.setOseJmxPassword(pwd);
    }

    public void updateRulesStatus(int tenantMultiOrgId) throws ServiceException {
        OseService cur = getCurrent();
        cur.updateRulesStatus(tenantMultiOrgId);
    }
    
    public long getBuildId(int tenantMultiOrgId) throws ServiceException {
        OseService cur = getCurrent();
        return cur.getBuildId(tenantMultiOrgId);
    }
}
