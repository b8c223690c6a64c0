/*
 * Picks, on every call, one of two OseService implementations and forwards the call to it.
 * OseServiceImpl is used when an MQ host and a positive MQ port are configured, and
 * OseConnectorServiceImpl otherwise. When the configured mode changes between calls, the old
 * delegate is dropped and a fresh one is built. Any state held in the old delegate, such as its
 * cached server list, is lost.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OseSelectorServiceImpl extends RulesBaseServiceImpl implements OseService {
	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * _current holds the delegate, and _isUsc records which kind it is, true meaning
	 * OseServiceImpl.
	 */
	OseService _current = null;
	AtomicBoolean _isUsc = new AtomicBoolean(true);
	private RulesService rulesService;

	
	/**
	 * True only when ose_console_mq_host is non-blank and ose_console_mq_port, defaulting to 0, is
	 * positive. E.g. host "mq1" with port 0 gives false, and a ServiceException while reading also
	 * gives false.
	 */
	private synchronized boolean shouldUseUsc() {
		boolean result = true;
		try {
			String mqHost = rulesService.getProperty("ose_console_mq_host");
			long port = rulesService.getNumericProperty("ose_console_mq_port", 0L);
			if (StringUtil.isEmptyIgnoreSpace(mqHost) || port<=0) result = false;
		} catch (ServiceException e) {
			log.error(e);
			result = false;
		}
		return(result);
	}

    /**
     * Drops the delegate when the configured mode disagrees with _isUsc, then lazily builds one
     * for the current mode and hands it the rules service; properties are re-read on each check.
     */
    private synchronized OseService getCurrent() {
    	if (_isUsc.get()) {
    		if (!shouldUseUsc()) {
    			_current=null;
    		}
    	} else {
    		if (shouldUseUsc()) {
    			_current=null;
    		}
    	}
    	if (_current==null) {
    		if (shouldUseUsc()) {
    			_isUsc.set(true);
    			_current = new OseServiceImpl();
    			((OseServiceImpl) _current).setRulesService(rulesService);
    		} else {
    			_isUsc.set(false);
    			_current = new OseConnectorServiceImpl();
    			((OseConnectorServiceImpl) _current).setRulesService(rulesService);
    		}
    	}
        return(_current);
    }
    



	/**
	 * Each forwarding method holds this object's lock and re-checks the configuration through
	 * getCurrent before delegating.
	 */
	public synchronized boolean areServersRestartable(Collection oseServers) {
		OseService cur = getCurrent(); 
		return cur.areServersRestartable(oseServers);
	}

	public synchronized ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel) throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.getActivityMetrics(instanceName, instanceLabel);
	}

	public synchronized List<EngineInstance> getInstances() throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.getInstances();
	}

	public synchronized String[] getServerLog(OseServer oseServer) throws ServiceException {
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

	public synchronized void restartServers(Collection oseServers) throws ServiceException {
		OseService cur = getCurrent(); 
		cur.restartServers(oseServers);
	}

	/**
	 * Must be set before the first call; a delegate already built keeps the service it was given
	 * at creation.
	 */
	public final void setRulesService(RulesService r) {
		rulesService = r;
	}

	public synchronized String startServer(OseServer oseServer) throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.startServer(oseServer);
	}

	public synchronized String stopServer(OseServer oseServer) throws ServiceException {
		OseService cur = getCurrent(); 
		return cur.stopServer(oseServer);
	}

	public synchronized void updateStatus(Collection oseServers) throws ServiceException {
		OseService cur = getCurrent(); 
		cur.updateStatus(oseServers);
	}

	public synchronized void updateStatus(OseServer oseServer) throws ServiceException {
		OseService cur = getCurrent(); 
		cur.updateStatus(oseServer);
	}

}
