/*
 * Monitoring contract for pipeline services: list engine instances, collect activity metrics for
 * one instance, and report the statistics to sum.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;

import java.util.List;

public interface PipelineService {
	public static final String BEAN_NAME = "pipelineService";

	public ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel) throws ServiceException;

	public List<EngineInstance> getInstances() throws ServiceException;
	
    public String getServerStatsToSum() throws ServiceException;
}
