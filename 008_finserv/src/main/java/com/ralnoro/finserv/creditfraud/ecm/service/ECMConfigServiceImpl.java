/*
 * Implements ECMConfigService by passing each call to the _dao inherited from BaseService, using a
 * query named after the method. The list query takes no parameter. The two lookups pass the ID or
 * the name and cast the result to ECMEventSetting.
 */
package com.ralnoro.finserv.creditfraud.ecm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service for loading ECM configuration data.
 * 
 */
public class ECMConfigServiceImpl  extends BaseService  implements ECMConfigService {
  private static final Log log = LogFactory.getLog(ECMConfigServiceImpl.class);

  @Override
  public List<ECMEventSetting> getECMEventSettings() throws ServiceException {
    return _dao.retrieveList("getECMEventSettings", null);
  }
  
  @Override
  public ECMEventSetting getECMEventSettingByID(Long eventId) throws ServiceException {
    // The cast relies on the DAO returning an ECMEventSetting for this query.
    return (ECMEventSetting) _dao.get("getECMEventSettingByID", eventId, ECMEventSetting.class);
  }
  
  @Override
  public ECMEventSetting getECMCheckoutEventSettingByName(String eventName) 
    throws ServiceException {
    return (ECMEventSetting) _dao.get("getECMCheckoutEventSettingByName", eventName, ECMEventSetting.class);
  }
}
