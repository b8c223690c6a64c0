/*
 * Declares the transaction operations: reading transaction rows or a single activity record from a
 * TransactionParams, fetching rule-firing and reclassification data as name-value maps, and
 * recording analyst markings one at a time or in bulk. It also covers lookups of supported alert
 * types, live analyst lists and entity values on a transaction. Every method except
 * getTransactionTableName declares ServiceException.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.AnalystList;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Transaction processing service interface. 
 */
public interface TransactionService 
{
    public static final String BEAN_NAME = "transactionService";

    public List<TransactionData> getTransactionData(TransactionParams param) throws ServiceException;
    
    /**
     * Variant that adds a flag for whether alert history is associated with the returned rows.
     */
    public List<TransactionData> getTransactionData(
							TransactionParams transParams, 
							boolean associateAlertHistory) throws ServiceException;
    
    public TransactionData getTransactionActivityData(TransactionParams transParams) throws ServiceException;
    
    public TransactionData getTransactionActivityData(
							TransactionParams transParams, 
							List<AnalystList> lists) throws ServiceException;

    public Map<String, Object> getTransactionRuleFiringData(Long ruleInfoID,String tableName, String alertType) throws ServiceException;

    public Map<String, Object> getTransactionReclassfyAlertData (Long alertID,String caseActivation,String caseActivationValue, String alertTypeValue, String alertRuleValue) throws ServiceException;

    public String getTransactionTableName(String alertType);

    /**
     * Two marking forms: one keyed by alert transaction id with a boxed Boolean, the other keyed
     * by transaction id with activity type, conversation id, alert id and version, and an
     * adjudication date.
     */
    public void saveAnalystMarking(Long alertTransID, Boolean analystMarked) throws ServiceException;
    
    public void saveAnalystMarking(Long transactionID, String activityType, String conversationId,  boolean analystMarking, long alertID, int alertVersion, Date adjudicationDate) throws ServiceException;
       
    public void saveAnalystMarkings(List<TransactionMarkingParams> markings) throws ServiceException;
    
    public List<String> getSupportedAlertTypes(String businessUnit) throws ServiceException;
    
    /**
     * Analyst lists are looked up either by case id and version or by entity type and multi-org
     * name.
     */
    public List<AnalystList> getLiveAnalystLists(Long caseID, Integer caseVersion) throws ServiceException;
    
    public List<AnalystList> getLiveAnalystLists(EntityType entityType, String multiOrgName) throws ServiceException;
    
    public Map<String, Object> getEntityValuesOnTransaction(Long altTransID, String activityAcronym, List<EntityType> aliasedEntityTypes) throws ServiceException;
}
