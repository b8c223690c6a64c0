/*
 * Routes every OseService call to one of two backends chosen from the "ose_os_type" property. A
 * value of "zos" selects the mainframe implementation, and anything else, including the default
 * "unix", selects the Java implementation. getCurrent rechecks the property on every call, builds
 * a new backend whenever the choice changes, and passes it this object's rules and configuration
 * services. A switch therefore discards the old backend together with any state it held, such as
 * cached servers.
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

public class OseSelectorServiceImpl extends RulesBaseServiceImpl implements OseService {	
	private final Log log = LogFactory.getLog(getClass().getName());
	OseService _current = null; 
	/**
	 * Starts true, so the first call with a non-"zos" setting discards the null backend and builds
	 * the Java one.
	 */
	AtomicBoolean _isUsc = new AtomicBoolean(true); 
	private RulesService rulesService; 
	/**
	 * A failure reading the property is logged and yields false, which selects the Java backend.
	 */
	private synchronized boolean shouldUseUsc() { 
		try { 
			String serverOS = rulesService.getProperty("ose_os_type", "unix"); 
			if (serverOS != null && serverOS.equals("zos")) {
				return true; 
			}
		}
		catch (ServiceException e) { 
			log.error(e); 
		}
		return false; 
	}
	/**
	 * If the stored flag disagrees with the current setting, the backend is dropped and rebuilt.
	 * For example, with the flag true and the setting "unix", _current is cleared, an
	 * OseJavaServiceImpl is created and the flag becomes false.
	 */
	private synchronized OseService getCurrent() { 
		
		/*
		 * check that we are pointing to the right back end based on current config
		 */
		if (_isUsc.get()) { 
			if (!shouldUseUsc()) { 
				_current = null; 
			}
		}
		else { 
			if (shouldUseUsc()) {
				_current = null; 
			}
		}
		if (_current == null) { 
			if (shouldUseUsc()) {
				_isUsc.set(true); 
				_current = new OseMainframeServiceImpl();
				((OseMainframeServiceImpl)_current).setRulesService(this.rulesService);
				((OseMainframeServiceImpl)_current).setConfigurationService(_configurationService); 
			}
			else { 
				_isUsc.set(false); 
				_current = new OseJavaServiceImpl(); 
				((OseJavaServiceImpl)_current).setRulesService(this.rulesService);
				((OseJavaServiceImpl)_current).setConfigurationService(_configurationService);
			}
		}
		return _current; 
	}
	synchronized public boolean areServersRestartable(Collection oseServers) {
		OseService cur = getCurrent(); 
		return cur.areServersRestartable(oseServers);
	}
	synchronized public ActivityMetrics getActivityMetrics(String instanceName, 
			String instanceLabel) throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.getActivityMetrics(instanceName,instanceLabel);
	}
	synchronized public List<EngineInstance> getInstances()throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.getInstances();
	}
	synchronized public String[] getServerLog(OseServer oseServer)throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.getServerLog(oseServer);
	}
	
	synchronized public List getServers() throws ServiceException
	{
		OseService cur = getCurrent(); 
		return cur.getServers();
	}
	synchronized public String getServerStatsToSum() throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.getServerStatsToSum();
	}
	synchronized public String restartServer(OseServer oseServer)
			throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.restartServer(oseServer);
	}
	synchronized public void restartServers(Collection oseServers)
			throws ServiceException {
		OseService cur = getCurrent(); 
		cur.restartServers(oseServers);
	}
	/**
	 * Must be set before any delegated call, since shouldUseUsc and each newly built backend read
	 * it.
	 */
	public final void setRulesService(RulesService r) {
	  this.rulesService = r; 
	}
	synchronized public String startServer(OseServer oseServer)
			throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.startServer(oseServer);
	}
	synchronized public String stopServer(OseServer oseServer)
			throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.stopServer(oseServer);
	}
	synchronized public void updateStatus(Collection oseServers)
			throws ServiceException {
		OseService cur = getCurrent(); 
		cur.updateStatus(oseServers);
	}
	synchronized public void updateStatus(OseServer oseServer)
			throws ServiceException {
		OseService cur = getCurrent(); 
		cur.updateStatus(oseServer); 
	}
	public String notifyLookupListUpdateEntry(OseServer oseServer,
			LookupList lookupList, Map entry, boolean delete) throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.notifyLookupListUpdateEntry(oseServer, lookupList, entry, delete);
	}
	public void reloadLookupList(OseServer oseServer, LookupList lookupList)
			throws ServiceException { 
		OseService cur = getCurrent(); 
		cur.reloadLookupList(oseServer, lookupList);
	}
}
