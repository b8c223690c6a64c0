/*
 * Declares the operations for checking and controlling AGS engine instances: status pings,
 * commands sent to an instance's listener, starting an instance through an operating-system
 * command, and listing the configured instances.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.startup.AgsCommand;
import com.ralnoro.finserv.creditfraud.ags.startup.ResourceStats;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;

import java.util.List;

public interface AgsService extends PipelineService {
	public static final String BEAN_NAME = "agsService";
	/**
	 * Used as the property type when host, port and instance rows are read from properties.
	 */
	public static final String SERVICE_NAME = "AGS";

	public ResourceStats getAgsStatus() throws ServiceException;
	
	public ResourceStats getAgsStatus(String instanceName) throws ServiceException;
	
	public String controlAgs(AgsCommand command) throws ServiceException;

	public String controlAgs(AgsCommand command, String instanceName) throws ServiceException;

	public String startAgs(boolean restart, boolean trace, String instanceName) throws ServiceException;

	public List<EngineInstance> getInstances() throws ServiceException;
	
}
