/*
 * Declares the contract for alert lookups and writes, queue reference data, and rule and multi-org
 * lookups, with rows passed in and out as maps of column name to value. Alerts can be fetched by
 * contact, by type and status, or by a map of search parameters, each capped by a limit. Queue
 * data has its own refresh call and update timestamp, and the queue, call result and six BBW
 * lookups are keyed by ids. Only updateAlert and the three rule and multi-org lookups declare
 * ServiceException.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.metadata.MultiOrg;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AlertService {
	
	/**
	 * Interface fields are implicitly static and final, so every implementation shares this one
	 * name.
	 */
	public static final String BEAN_NAME = "agsAlertService";
	
	public List<Map<String, Object>> getAlertForContact(String contactMethod, String objid, int limit);
	
	public List<Map<String, Object>> getAlertForType(String alertTypes, String status, int limit);
	
	/**
	 * Overload that takes arbitrary search parameters in a map instead of the fixed alert types
	 * and status of the other form.
	 */
	public List<Map<String, Object>> getAlertForType(Map<String, String> searchParms, int limit);
	
	public Double getGmtOffset(String countryCode, String provinceState, Integer merchantId);
	
	public boolean hasQueueShadowRecords();

	public boolean hasRuleShadowRecords();

	public String getBatchJobStatus(Integer jobId);
	
	public Map<String, Object> createAlert(Map<String, Object> newAlert);

	public Map<String, Object> updateAlert(Map<String, Object> updatedAlert) throws ServiceException;

	public Map<String, Object> createAlertAction(Map<String, Object> newAlertAction);

	
	/* Methods used to support queue processing */
	public void refreshQueueData();
	
	public Date getQueueUpdateTimestamp();

	public Map<Long, Map<String, Object>> getQueues();

	public Map<String, Object> getQueue(Long queueId);

	public Map<String, Object> getQueueCallResult(Long queueCallResultId, Integer callResultId);

	public Map<String, Object> getCallResult(Integer callResultId);

	public Map<String, Object> getMerchantBBWIn(Long bbwStructId, Integer mid);

	public Map<String, Object> getMerchantBBWNotIn(Long bbwStructId, Integer mid);

	public Map<String, Object> getSicBBWIn(Long bbwStructId, Integer sicc);

	public Map<String, Object> getSicBBWNotIn(Long bbwStructId, Integer sicc);

	public Map<String, Object> getArdBBW(Long bbwStructId, Integer ard);

	public Map<String, Object> getPosBBW(Long bbwStructId, Integer pos);

	/* Rule and multi-org lookups */
	
	public List<Map<String, Object>> getDeployedRules(Integer multiOrgId, Integer ruleType) throws ServiceException;

	public MultiOrg getMultiOrg(Integer mid) throws ServiceException;
	
	public Integer getTenantRootMultiOrgId(Float tenantId) throws ServiceException;
	
}
