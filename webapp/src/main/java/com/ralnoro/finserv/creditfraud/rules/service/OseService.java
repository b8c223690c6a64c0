/*
 * Declares the operations for managing OSE servers, extending PipelineService. These include
 * listing servers, starting, stopping and restarting one or many, refreshing their status and
 * reading a server's log. It also covers pushing a lookup-list entry change or a full reload to a
 * server, setting the JMX password, and per tenant multi-org id rule status updates and build id
 * reads.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface OseService extends PipelineService {

	public static final String BEAN_NAME = "oseService";
	public static final String SERVICE_NAME = "OSE";

	public List getServers() throws ServiceException;
	public String startServer(OseServer oseServer) throws ServiceException;
    public String stopServer(OseServer oseServer) throws ServiceException;

	/**
	 * Unlike the other server operations, this one declares no ServiceException.
	 */
	public boolean areServersRestartable(Collection oseServers);
	public String restartServer(OseServer oseServer) throws ServiceException;
	public void restartServers(Collection oseServers) throws ServiceException;

	public void updateStatus(Collection oseServers) throws ServiceException;
	public void updateStatus(OseServer oseServer) throws ServiceException;

	public String[] getServerLog(OseServer oseServer) throws ServiceException;

    public String notifyLookupListUpdateEntry(OseServer oseServer,
            LookupList lookupList, Map entry, boolean delete) throws ServiceException;
    
    public void reloadLookupList(OseServer oseServer,
            LookupList lookupList) throws ServiceException;

    public void setOseJmxPassword(String pwd);
    
    public void updateRulesStatus(int tenantMultiOrgId) throws ServiceException;
    
    public long getBuildId(int tenantMultiOrgId) throws ServiceException;

}
