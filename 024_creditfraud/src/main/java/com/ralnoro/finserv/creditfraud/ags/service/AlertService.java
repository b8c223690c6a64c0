/*
 * Declares the alert, queue and rule lookup operations an alert service must provide. It holds no
 * state and fixes no order of calls. Most results come back as untyped maps or lists of maps.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.metadata.MultiOrg;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Service interface for alert data - related methods.
 */
public interface AlertService {

	/**
	 * The name this service is registered under; InternalAlertServiceImpl declares its own name,
	 * "agsAlertServiceInternal".
	 */
	public static final String BEAN_NAME = "agsAlertService";


	// Alert API

	public List<Map<String, Object>> getAlertForCustomer(String custId);

	public List<Map<String, Object>> getAlertForType(String custId, String tranType);

	/**
	 * Overload that takes its criteria as one map of strings instead of the two separate arguments
	 * above.
	 */
	public List<Map<String, Object>> getAlertForType(Map<String,String> filter);

	public Double getGmtOffset(String timezone);

	public boolean hasQueueShadowRecords();

	public boolean hasRuleShadowRecords();

	public String getBatchJobStatus(Integer ruleId);

	public Map createAlert(Map alertData);

	/**
	 * Among the alert create and update methods, only this one declares ServiceException.
	 */
	public Map updateAlert(Map hm) throws ServiceException;

	public Map createAlertAction(Map data);

	// Queue API

	public void refreshQueueData();

	public Date getQueueUpdateTimestamp();

	public Map getQueues();

	public Map getQueue(Long orgId);

	public Map getQueueCallResult(Long orgId, Integer queueId);
	
	public Map<String, Object> getCallResult(Integer callId);

	/**
	 * Each lookup comes as an In and NotIn pair with the same customer id and Integer arguments.
	 */
	public Map<String, Object> getMerchantBBWIn(Long custId, Integer q);
	public Map<String, Object> getMerchantBBWNotIn(Long custId, Integer q);

	public Map<String, Object> getSicBBWIn(Long custId, Integer q);
	public Map<String, Object> getSicBBWNotIn(Long custId, Integer q);

	public Map<String, Object> getArdBBW(Long custId, Integer q);
	public Map<String, Object> getPosBBW(Long custId, Integer q);

	/**
	 * Like the two dimension lookups below, this can fail with a checked ServiceException.
	 */
	public List<Map<String, Object>> getDeployedRules(Integer rgId) throws ServiceException;

	public Map<String, Object> getQueueDimension(Long queueId);
	public Map<String, Object> getRuleDimension(Integer rgId, Integer ruleId) throws ServiceException;
	public com.ralnoro.finserv.creditfraud.metadata.MultiOrg getMultiOrg(Integer orgId) throws ServiceException;
		
	
}
