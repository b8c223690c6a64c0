package com.ralnoro.finserv.creditfraud.ecm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;

import java.util.List;

/**
 * Service to access configuration data
 */
public interface ECMConfigService {

    /**
     * Bean name for this service; lookups by name must use this exact string.
     */
    public final static String BEAN_NAME = "ecmConfigService";

    /**
     * Returns a list of objects that defines when ECM broadcasts are performed.
     */
    List<ECMEventSetting> getECMEventSettings() throws ServiceException;

    /**
     * Get the ECMEventSetting by ID.
     */
    ECMEventSetting getECMEventSettingByID(Long eventId) throws ServiceException;

    /**
     * Get the ECMEventSetting by eventType and eventName.
     */
    ECMEventSetting getECMEventSettingByName(String eventType, String eventName) throws ServiceException;
}
