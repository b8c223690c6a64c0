/*
 * Contract for listing reporting-history property types, reading the properties of one type and
 * saving a list of them back. A save can fail with OptimisticLockException.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.service.SystemProperty;

import java.util.List;

public interface RhConfigService {
	public static final String BEAN_NAME = "rhConfigService";
	public static final String SERVICE_NAME = "RH";

	public List<String> getRhPropertyTypes() throws ServiceException;
	public List<SystemProperty> getRhPropertiesByType(String type) throws ServiceException;
	public void saveRhProperties(List<SystemProperty> properties, String jndiName) throws ServiceException, OptimisticLockException;
}
