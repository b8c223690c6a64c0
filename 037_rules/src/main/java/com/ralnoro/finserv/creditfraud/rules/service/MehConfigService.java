package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.service.SystemProperty;

import java.util.List;

/**
 * The interface defining the MehConfigService actions.
 *
 */
public interface MehConfigService {
  
  /** 
   * Name of the bean in the application registry of this service.   
   */ 
  public static final String BEAN_NAME = "mehConfigService";
  /**
   * Short name of the service, separate from BEAN_NAME, which is the registry lookup key.
   */
  public static final String SERVICE_NAME = "MEH";
 
  /**
   * Returns the available MEH property types.
   */
  public List<String> getMehPropertyTypes()
          throws ServiceException;


  /**
   * Returns the MEH properties of the given type.
   */
  public List<SystemProperty> getMehPropertiesByType(String propertyType)
          throws ServiceException;

  /**
   * Saves the given MEH properties.
   */
  public void saveMehProperties(
          List<SystemProperty> propertyList)
          throws ServiceException, OptimisticLockException;

}
