package com.ralnoro.finserv.creditfraud.ecm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;

import java.util.List;

/**
 * Service API for loading ECM configuration info.
 * 
 * @see ECMEventSetting
 */
public interface ECMConfigService {
  /**
   * The service must be registered under exactly this name for lookups by it to succeed.
   */
  public static final String BEAN_NAME = "ecmConfigService";

  /**
   * Gets a list of ECMEventSettings that can be pushed to ECM.
   * 
   * @return a list of ECMEventSetting instances
   * @throws ServiceException if an internal error occurs
   */
  public List<ECMEventSetting> getECMEventSettings() throws ServiceException;
  
  /**
   * Gets an ECMEventSetting instance with an ID matching the specified value.
   * 
   * @param eventId the event ID to find
   * @return the matching ECMEventSetting instance
   * @throws ServiceException if an internal error occurs
   */
  public ECMEventSetting getECMEventSettingByID(Long eventId) throws ServiceException;
  
  /**
   * Gets the checkout ECMEventSetting instance with the specified name.
   * 
   * @param eventName the name of the event to find.
   * @return the matching ECMEventSetting instance
   * @throws ServiceException if an internal error occurs
   */
  public ECMEventSetting getECMCheckoutEventSettingByName(String eventName) 
    throws ServiceException;
}
