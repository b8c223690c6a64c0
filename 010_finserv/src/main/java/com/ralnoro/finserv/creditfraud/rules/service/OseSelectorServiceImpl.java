/*
 * Picks one of two OseService implementations on every call and forwards the request to it.
 * getCurrent reads the MQ host and port properties, drops the held delegate when the configured
 * mode differs from the one recorded in _isUsc, and builds a fresh delegate wired only with this
 * object's RulesService. setRulesService must therefore be called before any service method.
 * Switching modes discards the old delegate and any state it held, such as the connector's server
 * cache.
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

/**
 * Delegates to the USC based OSE service when the OSE console MQ host and port
 * are configured, otherwise to the cluster connector service.
 */
public class OseSelectorServiceImpl extends RulesBaseServiceImpl implements OseService {

  private final Log      log   = LogFactory.getLog( getClass().getName() );
  OseService             _current = null;
  /**
   * Starts true, so the first call builds whichever delegate the configuration selects.
   */
  AtomicBoolean          _isUsc = new AtomicBoolean(true);
  private RulesService   rulesService;

  /**
   * USC mode needs a non-blank host and a port above zero; a missing port defaults to 0 and a
   * property read failure falls back to the connector.
   */
  private synchronized boolean shouldUseUsc() {
    try {
      String mqHost = this.rulesService.getProperty( "ose_console_mq_host" );
      long port = this.rulesService.getNumericProperty( "ose_console_mq_port", 0L );
      if ((StringUtil.isEmptyIgnoreSpace( mqHost )) || (port <= 0))
        return false;
      return true;
    } catch (ServiceException e) {
      log.error( e );
      return false;
    }
  }

  /**
   * Configuration is re-read on each call, so property changes take effect on the next request
   * without a restart.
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

    // Reached on the first call or after a mode change; the delegate type and _isUsc are set
    // together so the next comparison is consistent.
    if (_current == null) {
      if (shouldUseUsc()) {
        _isUsc.set(true);
        _current = new OseServiceImpl();
        ((OseServiceImpl) _current).setRulesService( this.rulesService );
      } else {
        _isUsc.set(false); 
        _current = new OseConnectorServiceImpl();
        ((OseConnectorServiceImpl) _current).setRulesService( this.rulesService );
      }
    }
    return _current;
  }

  @Override
  public synchronized boolean areServersRestartable( Collection oseServers ) {
    // Each forwarding method is synchronized here and again on the delegate, so calls through this
    // selector are serialized.
    OseService cur = getCurrent();
    return cur.areServersRestartable( oseServers );
  }

  @Override
  public synchronized ActivityMetrics getActivityMetrics( String instanceName, String instanceLabel ) throws ServiceException {
    OseService cur = getCurrent();
    return cur.getActivityMetrics( instanceName, instanceLabel );
  }

  @Override
  public synchronized List<EngineInstance> getInstances() throws ServiceException {
    OseService cur = getCurrent();
    return cur.getInstances();
  }

  @Override
  public synchronized String[] getServerLog( OseServer oseServer ) throws ServiceException {
    OseService cur = getCurrent();
    return cur.getServerLog( oseServer );
  }

  @Override
  public synchronized List getServers() throws ServiceException {
    OseService cur = getCurrent();
    return cur.getServers();
  }

  @Override
  public synchronized String getServerStatsToSum() throws ServiceException {
    OseService cur = getCurrent();
    return cur.getServerStatsToSum();
  }

  @Override
  public synchronized String restartServer( OseServer oseServer ) throws ServiceException {
    OseService cur = getCurrent();
    return cur.restartServer( oseServer );
  }

  @Override
  public synchronized void restartServers( Collection oseServers ) throws ServiceException {
    OseService cur = getCurrent();
    cur.restartServers( oseServers );
  }

  public final void setRulesService( RulesService r ) {
    this.rulesService = r;
  }

  @Override
  public synchronized String startServer( OseServer oseServer ) throws ServiceException {
    OseService cur = getCurrent();
    return cur.startServer( oseServer );
  }

  @Override
  public synchronized String stopServer( OseServer oseServer ) throws ServiceException {
    OseService cur = getCurrent();
    return cur.stopServer( oseServer );
  }

  @Override
  public synchronized void updateStatus( Collection oseServers ) throws ServiceException {
    OseService cur = getCurrent();
    cur.updateStatus( oseServers );
  }

  @Override
  public synchronized void updateStatus( OseServer oseServer ) throws ServiceException {
    OseService cur = getCurrent();
    cur.updateStatus( oseServer );
  }

}
