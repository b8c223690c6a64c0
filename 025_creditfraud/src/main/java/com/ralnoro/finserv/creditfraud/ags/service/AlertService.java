package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.metadata.MultiOrg;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AlertService {

    /**
     * Shared lookup name for implementations of this interface, so callers need not repeat the
     * literal.
     */
    public static final String BEAN_NAME = "agsAlertService";

    /**
     * Get Alert Summaries for a given Account or Card credit card fraud
     * financial service.
     *
     *
     * @param contactNbr The Account or Card Number.
     * @param contactType Whether the number is in reference to an Account or a
     * Card.
     * @return list of data maps containing the alert summaries.
     */
    public List<Map<String, Object>> getAlertForContact(String contactNbr, String contactType);

    /**
     * When viewing a queue, and selecting a specific type get alert summaries.
     *
     * @param alertType the type of alert to return
     * @param agsQueueIdStr the queue id to pickup.
     *
     * @return list of data maps of Alert data.
     */
    public List<Map<String, Object>> getAlertForType(String alertType, String agsQueueIdStr);

    /**
     * Search for Alert Summaries
     *
     * @param params The search parameter
     * @return list of data maps containing the alert summaries.
     */
    public List<Map<String, Object>> getAlertForType(Map<String, String> params);

    public Double getGmtOffset(String timezone, String agsQueueIdStr);

    public boolean hasQueueShadowRecords();

    public boolean hasRuleShadowRecords();

    /**
     * Queue ids arrive as a String in getAlertForType and getGmtOffset, as an Integer here and in
     * getQueueCallResult, and as a Long in getQueue, so callers must convert for each method.
     */
    public String getBatchJobStatus(Integer agsQueueId);

    public Map createAlert(Map alertMap);

    /**
     * Unlike createAlert, this declares the checked ServiceException, so every caller must catch
     * or rethrow it.
     */
    public Map updateAlert(Map alertMap) throws ServiceException;

    public Map createAlertAction(Map agsAlertActionMap);

    public void refreshQueueData();

    public Date getQueueUpdateTimestamp();

    public Map getQueues();

    public Map getQueue(Long CheckQueueId);

    public Map getQueueCallResult(Long rulesetId, Integer queueId);

    public Map<String, Object> getCallResult(Integer callResultId);

    /**
     * The BBW lookups come in In and NotIn pairs for merchant and SIC, each keyed by ruleset id
     * plus rule id.
     */
    public Map<String, Object> getMerchantBBWIn(Long rulesetId, Integer ruleId);

    public Map<String, Object> getMerchantBBWNotIn(Long rulesetId, Integer ruleId);

    public Map<String, Object> getSicBBWIn(Long rulesetId, Integer ruleId);

    public Map<String, Object> getSicBBWNotIn(Long rulesetId, Integer ruleId);

    public Map<String, Object> getArdBBW(Long rulesetId, Integer ruleId);

    public Map<String, Object> getPosBBW(Long rulesetId, Integer ruleId);

    public List<Map<String, Object>> getDeployedRules(Integer currentVersion) throws ServiceException;

    public Map<String, Object> getQueueDimension(Long checkId);

    public Map<String, Object> getRuleDimension(Integer dimensionActvlId, Integer version) throws ServiceException;

    public MultiOrg getMultiOrg(Integer orgId) throws ServiceException;
}
