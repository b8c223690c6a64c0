/*
 * Answers the settings lookup by running a named query on the DAO inherited from BaseService, with
 * no caching or filtering of its own.
 */
package com.ralnoro.finserv.creditfraud.ecm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ECMConfigServiceImpl extends BaseService implements ECMConfigService {

    private static final Log log = LogFactory.getLog(ECMConfigServiceImpl.class);

    public List<ECMEventSetting> getECMEventSettings() throws ServiceException {
        // Passes null as the parameter object, so this query receives no criteria.
        return _dao.retrieveList("getECMEventSettings", null);
    }
}
