package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>Description:This service is responsible for interacting with the OSE servers</p>
 * 
 */

public interface OseService extends com.ralnoro.finserv.creditfraud.rules.service.PipelineService
{
	/**
	 * The Java implementation also uses "OSE" as each server's request queue name. Its start, stop
	 * and restart calls log admin failures and report them in the returned status text rather than
	 * throwing ServiceException, and its getServers prints parse or read failures instead of
	 * throwing.
	 */
	String SERVICE_NAME = "OSE";
	
	/** Spring bean name */
	String BEAN_NAME = "oseService";
	
	/**
	 * Get OSE servers listed in the OSE configuration.
	 * 
	 * @return the configured servers
	 * @throws ServiceException : if no servers can be retrieved
	 * @ejb.interface-method view-type = "local"
	 */
	List getServers() throws ServiceException;

	/**
	 * Starts the given OSE server.
	 * 
	 * @return a status message
	 * @throws ServiceException : if the server can not be started
	 * @ejb.interface-method view-type = "local"
	 */
	
	String startServer(OseServer oseServer) throws ServiceException;
	
	/**
	 * Stops the given OSE server.
	 * 
	 * @return a status message
	 * @throws ServiceException : if the server can not be stopped
	 * @ejb.interface-method view-type = "local"
	 */
	String stopServer(OseServer oseServer) throws ServiceException;

	/**
	 * Determines whether the given servers can be restarted.
	 * 
	 * @ejb.interface-method view-type = "local"
	 */
	boolean areServersRestartable(Collection oseServers);

	/**
	 * Restarts the given OSE server.
	 * 
	 * @return a status message
	 * @throws ServiceException : if the server can not be restarted
	 * @ejb.interface-method view-type = "local"
	 */
	String restartServer(OseServer oseServer) throws ServiceException;
	
	/**
	 * Restarts the given OSE servers.
	 * 
	 * @throws ServiceException : if the servers can not be restarted
	 * @ejb.interface-method view-type = "local"
	 */
	void restartServers(Collection oseServers) throws ServiceException;
		
	/**
	 * 
	 * @param oseServers
	 * @throws ServiceException : if servers can not be updated
	 * @ejb.interface-method view-type = "local"
	 */
	public void updateStatus(Collection oseServers) throws ServiceException;
	
	/**
	 * 
	 * @param oseServer
	 * @throws ServiceException : if server can not be updated
	 * @ejb.interface-method view-type = "local"
	 */
	public void updateStatus(OseServer oseServer) throws ServiceException;
	
	/**
	 * Retrieves the contents of the server log 
	 * 
	 * @param oseServer
	 * @return String array with the log contents
	 * @ejb.interface-method view-type = "local"
	 * @throws ServiceException 
	 */	
	public String[] getServerLog(OseServer oseServer) throws ServiceException;
  
  /**
	 * notifies the ose of update to local data
	 * 
	 * @return String - the metadata results of the notification, may be null
	 * @ejb.interface-method view-type = "local"
	 * @throws ServiceException if the notify fails
	 */	
  public String notifyLookupListUpdateEntry(OseServer oseServer, LookupList lookupList, Map entry, boolean delete) throws ServiceException;
  
  /**
	 * notifies the ose of reload to local data
	 * 
	 * @ejb.interface-method view-type = "local"
	 * @throws ServiceException if the notify fails
	 */	
  public void reloadLookupList(OseServer oseServer, LookupList lookupList) throws ServiceException;
  
}
