/*
 * Declares the service that lists OSE servers, probes and records their status, stops one, and
 * fetches the alert generation server's ResourceStats.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.Collection;
import java.util.List;

public interface AgsService extends PipelineService
{
  public static final String BEAN_NAME = "agsService";
  public static final String SERVICE_NAME = "AGS";

  /**
   * The implementation fills this list with OseServer elements.
   */
  public List getInstances() throws ServiceException;

  /**
   * Every element must be an OseServer; the implementation casts each one.
   */
  public void updateStatus(Collection instances) throws ServiceException;

  /**
   * Sets the status to Active when a JMX connection opens and to Not Responding when it fails.
   */
  public void updateStatus(OseServer instance) throws ServiceException;

  public String stopServer(OseServer instance) throws ServiceException;

  /**
   * Returns null when the controller port is not listening; the implementation reads the host and
   * port from settings and ignores instanceName.
   */
  public com.ralnoro.finserv.common.ags.startup.ResourceStats getAgsStatus(String instanceName) throws ServiceException;
}
