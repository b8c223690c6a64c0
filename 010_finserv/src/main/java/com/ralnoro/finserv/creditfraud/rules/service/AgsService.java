package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.startup.AgsCommand;
import com.ralnoro.finserv.common.ags.startup.ResourceStats;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.Collection;
import java.util.List;

/**
 * Service contract for querying and controlling AGS instances and their OseServers.
 */
public interface AgsService extends PipelineService {

  /**
   * Bean name under which this service is registered.
   */
  public final static String BEAN_NAME = "agsService";
  /**
   * Scope passed with per-instance property lookups, such as ags_host and ags_listener_port, and
   * used in log text.
   */
  public final static String SERVICE_NAME = "AGS";
  
  /**
   * Gets an instance of { @link ResourceStats } with the system status read from the AGS Controller
   *  
   * @return Resource stats for the AGS controller
   */
  public ResourceStats getAgsStatus() throws ServiceException;
  
  /**
   * Gets an instance of { @link ResourceStats } with the system status read from the AGS Controller
   *  
   * @return AGS system stats for a particular instance name
   */
  public ResourceStats getAgsStatus(String instanceName) throws ServiceException;
  
  /**
   * Passes an { @link AgsCommand } command to the Controller client to perform.
   *  
   * @param command The command to control the AGS controller with.
   * @return The output of the command
   */
  public String controlAgs(AgsCommand command) throws ServiceException;
  
  /**
   * Passes an { @link AgsCommand } command to the Controller client to perform for a particular instance
   *  
   * @param command The command to control the AGS controller with.
   *            instanceName AGS instance to send command to.
   * @return The output of the command
   */
  public String controlAgs(AgsCommand command, String instanceName) throws ServiceException;
  
  /**
   * Starts the AGS Controller
   *  
   * @param restart Restart the controller 
   * @param trace   Start with tracing enabled
   * @param instanceName  AGS instance to send command to
   * 
   * @return The output from starting the AGS Controller
   */
  public String startAgs(boolean restart, boolean trace, String instanceName) throws ServiceException;

  /**
   * Returns the list of OseServers as an instance of List.
   * 
   * @return List   list of OseServers
   */
  List getInstances() throws ServiceException;

  /**
   * Updates the status of each OseServer in the collection.
   */
  void updateStatus(Collection servers) throws ServiceException;

  /**
   * Updates the status of a single OseServer.
   */
  void updateStatus(OseServer s) throws ServiceException;

  /**
   * Stops the given OseServer.
   *
   * @return The status returned when stopping the server
   */
  String stopServer(OseServer s) throws ServiceException;
}
