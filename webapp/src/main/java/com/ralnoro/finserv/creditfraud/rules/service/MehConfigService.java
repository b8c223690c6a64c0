package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;

import java.util.List;

/**
 * This interface defines the services provided for managing MEH configuration.
 */
public interface MehConfigService {
	/**
	 * Name under which the implementation is registered as a bean.
	 */
	static final String BEAN_NAME = "mehConfigService";
	static final String SERVICE_NAME = "MEH";

	public List<String> getMehPropertyTypes() throws ServiceException;
	/**
	 * The prefix selects which property type to return.
	 */
	public List<SystemProperty> getMehPropertiesByType(String prefix) throws ServiceException;
	/**
	 * Throws OptimisticLockException when not every property could be saved.
	 */
	public void saveMehProperties(List<SystemProperty> mehProperties) throws ServiceException, OptimisticLockException;
	/** 
	 * Gets this MEH's partition count as a simple java Long.
 	 * @return the partition count
 	 * @throws ServiceException
 	 */
	public Long getMehPartitionCount() throws ServiceException;
}
