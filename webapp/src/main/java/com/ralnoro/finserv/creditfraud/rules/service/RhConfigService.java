package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;

import java.util.List;

/**
 * The service interface for RH system properties
 */
public interface RhConfigService {

  /**
   * These constants are part of the interface and are shared by every implementation, so changing
   * them affects every lookup that uses them.
   */
  public static final String BEAN_NAME = "rhConfigService";

  static public final String SERVICE_NAME = "RH";
  
  /**
   * Get a list of the RH property types
   */
  public List<String> getRhPropertyTypes() throws ServiceException;

  /**
   * Get a list of the SystemProperties of a given type
   */
  public List<SystemProperty> getRhPropertiesByType(String type) throws ServiceException;

  /**
   * Save RH properties
   */
  public void saveRhProperties(List<SystemProperty> propList) throws ServiceException, OptimisticLockException;

}
