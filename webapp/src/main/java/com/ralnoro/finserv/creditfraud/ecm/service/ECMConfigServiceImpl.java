/*
 * Reads event settings through the data access object inherited from the base service, passing
 * each call a statement name, a single parameter and the class to map rows into. Settings can be
 * fetched as a full list, by numeric id, or by a type and name pair.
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

public class ECMConfigServiceImpl extends BaseService implements
		ECMConfigService {

	private static final Log log = LogFactory
			.getLog(ECMConfigServiceImpl.class);

	@Override
	public List<ECMEventSetting> getECMEventSettings() throws ServiceException {
		return _dao.getAll("getECMEventSettings", null, ECMEventSetting.class);
	}

	@Override
	public ECMEventSetting getECMEventSettingByID(Long eventId) throws ServiceException {
		return _dao.get("getECMEventSettingByID", eventId, ECMEventSetting.class);
	}
	
	@Override
	public ECMEventSetting getECMEventSettingByName(String eventType, String eventName) throws ServiceException {
		// Both values travel in one map keyed by name, because the data access call accepts only
		// one parameter object.
		Map<String , String> params = new HashMap<String ,String>();
		params.put("eventType", eventType);
		params.put("eventName", eventName);
		return _dao.get("getECMEventSettingByName", params, ECMEventSetting.class);
	}

}
