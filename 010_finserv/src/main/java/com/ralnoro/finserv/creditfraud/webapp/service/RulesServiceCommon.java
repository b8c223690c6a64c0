package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.Collection;

/**
 * Service interface for rule lookups.
 */
public interface RulesServiceCommon {
    
    /** bean name for use with ServiceFactory. */
    public static final String BEAN_NAME = "rulesService";

    /**
     * Gets associated rules for a Transaction Group based on given queueId 
     * 
     * @param queueId id 
     * @return Collection of rules assigned to the Queue
     * @throws ServiceException
     */
     public Collection getRulesForQueueId(Integer queueId) throws ServiceException;
    
}
