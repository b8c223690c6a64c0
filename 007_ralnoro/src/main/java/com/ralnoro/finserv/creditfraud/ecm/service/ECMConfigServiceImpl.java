/*
 * Looks up ECM event settings through the inherited `_dao` by named query: all settings as a list,
 * one setting by ID, or one by the pair of event type and event name.
 */
package com.ralnoro.finserv.creditfraud.ecm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service to access configuration data
 * 
 * Config data is NOT cached, so all calls are read-through
 */
public class ECMConfigServiceImpl extends BaseService implements ECMConfigService {

    private static final Log log = LogFactory.getLog(ECMConfigServiceImpl.class);

    /**
     * Returns a list of objects that defines when ECM broadcasts are performed.
     */
    @Override
    public List<ECMEventSetting> getECMEventSettings() throws ServiceException {
        // The null argument means the named query is run with no parameters.
        return _dao.retrieveList("getECMEventSettings", null);
    }

    @Override
    public ECMEventSetting getECMEventSettingByID(Long eventId) throws ServiceException {
        return _dao.get("getECMEventSettingByID", eventId, ECMEventSetting.class);
    }

    @Override
    public ECMEventSetting getECMEventSettingByName(String eventType, String eventName) throws ServiceException {
        // Both values go in one map, keyed "eventType" and "eventName", so the query can refer to
        // them by those keys.
        Map<String, String> params = new HashMap<String, String>();
        params.put("eventType", eventType);
        params.put("eventName", eventName);
        return _dao.get("getECMEventSettingByName", params, ECMEventSetting.class);
    }
}
