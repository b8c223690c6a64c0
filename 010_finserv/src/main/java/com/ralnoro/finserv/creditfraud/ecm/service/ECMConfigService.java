/*
 * Contract for reading the list of ECM event settings, plus the bean name its implementation
 * registers under.
 */
package com.ralnoro.finserv.creditfraud.ecm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;

import java.util.List;

public interface ECMConfigService {

    String BEAN_NAME = "ecmConfigService";

    List<ECMEventSetting> getECMEventSettings() throws ServiceException;

}
