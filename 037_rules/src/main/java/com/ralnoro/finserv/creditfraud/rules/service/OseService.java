/*
 * Adds server control to PipelineService's monitoring calls: listing servers, starting, stopping
 * and restarting them, refreshing status and fetching a server log.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.Collection;
import java.util.List;

public interface OseService extends PipelineService {
	/**
	 * BEAN_NAME hides PipelineService.BEAN_NAME, so through this type it resolves to "oseService".
	 */
	public static final String BEAN_NAME = "oseService";
	public static final String SERVICE_NAME = "OSE";

	public List getServers() throws ServiceException;

	public String startServer(OseServer oseServer) throws ServiceException;

	public String stopServer(OseServer oseServer) throws ServiceException;

	public boolean areServersRestartable(Collection oseServers);

	public String restartServer(OseServer oseServer) throws ServiceException;

	public void restartServers(Collection oseServers) throws ServiceException;

	public void updateStatus(Collection oseServers) throws ServiceException;
	
	public void updateStatus(OseServer oseServer) throws ServiceException;

	public String[] getServerLog(OseServer oseServer) throws ServiceException;

}
