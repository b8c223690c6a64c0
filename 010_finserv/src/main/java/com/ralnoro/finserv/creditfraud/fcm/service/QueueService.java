package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.CaseMgtEvent;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.webapp.domain.RuleItemCommon;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Retrieves and saves operational settings for a Queue and Inbound Source.
 */
public interface QueueService {
    /**
     * Bean name used to look up this service.
     */
    public static final String BEAN_NAME = "queueService";
    
    /**
     * Argument to getQueueList(QueueFilter).
     */
    public enum QueueFilter {
        BU_FILTER, NO_FILTER
    }

    /*
     * Comparators for sorting a List of Queue records
     */
    public static final Comparator<Queue> queueIdComparator = new Comparator<Queue>() {
        /*
         * Compares two Queue objects based on their id field 
         * (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Queue q1, Queue q2) {
            return (int)(q1.getId() - q2.getId());
        }
    };
    
    /**
     * Orders queues by ascending priority value, so the lowest number sorts first.
     */
    public static final Comparator<Queue> queuePriorityComparator = new Comparator<Queue>() {
        /*
         * Compares two Queue objects based on their display order/priority 
         * (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Queue q1, Queue q2) {
            // Priorities 3, 1 and 2 sort as 1, 2, 3, because a negative difference puts q1 first.
            return q1.getPriority() - q2.getPriority();
        }
    };
    
    /**
     * Retrieve a Queue based on its id
     * @throws ServiceException
     */
    public Queue getQueue(Long queueId) throws ServiceException;

    /**
     * Retrieve a Queue based on its name
     * @param queueName - a String with the Queue's name
     * @return - a Queue, or null if no Queue of the matching name can be found
     * @throws ServiceException
     */
    public Queue getQueue(String queueName) throws ServiceException;
    
    /**
     * Retrieves all Queues within the system (does not include Inbound Sources).
     * @throws ServiceException
     */
    public List<Queue> getQueueList() throws ServiceException;
    
    /**
     * Overload of getQueueList() that takes a QueueFilter.
     */
    public List<Queue> getQueueList(QueueFilter filter) throws ServiceException;

    /**
     * Retrieves all routing Queue names.
     * @throws ServiceException
     */
    public List<Map<String, Object>> getRoutingQueues() throws ServiceException;
    

    /**
     * Retrieves all routing Queue names for the given business unit.
     * @param businessUnitId - the business unit ID to get 
     * @throws ServiceException
     */
    public List<Map<String, Object>> getRoutingQueues(Long businessUnitId) throws ServiceException;
    

    /**
     * Get a value indicating if a Queue is active and available for
     * CSR's to work.
     * @param queueId - the ID of the Queue to retrieve the active status
     * @return - <code>true</code> if the Queue is active
     */
    public Boolean isQueueActive(Long queueId) throws ServiceException;

    /**
     * Deletes a Queue from the system.  Note: This will cause any assignment
     * to that queue by strategy to be removed as well.
     * @param queue
     * @throws ServiceException
     */
    public void deleteQueue(Queue queue) throws ServiceException, OptimisticLockException;

    /**
     * @param queue
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void saveQueue(Queue queue) throws ServiceException, OptimisticLockException;
    
    /**
     * @param queueList
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void saveQueuePriorities(List<Queue> queueList) throws ServiceException, OptimisticLockException;

    /**
     * Retrieves all call result settings within the system.
     * @throws ServiceException
     */
    public List<ResultSetting> getCallResultSettings() throws ServiceException;

    /**
     * Gets a result setting by name.
     * @param resultName - case sensitive name of the result to retrieve
     * (name is a unique key)
     * @throws ServiceException
     */
    public ResultSetting getCallResultSetting(String resultName) throws ServiceException;
    
    /**
     * Gets a result setting by ID.
     * @throws ServiceException
     */
    public ResultSetting getCallResultSetting(Integer resultId) throws ServiceException;

    /**
     * Takes an organisation ID and returns result settings, like getCallResultSettings.
     */
    public List<ResultSetting> getInitCallResultSettings(Long orgId) throws ServiceException;
    
    /**
     * Retrieves all of the configured call results for the queue management
     * maintenance page.
     * @throws ServiceException
     */
    public List<ResultSetting> getCallResultConfigs() throws ServiceException;

    
    /**
     * Retrieves all of the auto-configured alert based events
     * @return
     * @throws ServiceException
     */
    public List<CaseMgtEvent> getCaseMgtEventConfigs() throws ServiceException;
    
    /**
     * Save call results including alert status and initial alert status.  
     * NOTE: This will save remove permissions of results for roles that do not
     * have permission for updates allowed.
     * @param resultSettings - List containing call results to save
     * @param updateAllowedRoles - List containing RoleIDs for roles that have
     * superuser and CSR manager permission.
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void saveCallResults(List<ResultSetting> resultSettings, 
            List<Integer> updateAllowedRoles) 
    throws ServiceException, OptimisticLockException;

    /**
     * Saves a list of case management event settings and declares OptimisticLockException, like
     * saveCallResults.
     */
    public void saveCaseMgtEvents(List<CaseMgtEvent> caseMgtEvents) 
    throws ServiceException, OptimisticLockException;
    
    /**
     * @param queueId
     * @return
     * @throws ServiceException
     */
    public List<RuleItemCommon> getRulesForQueue(Long queueId) throws ServiceException;

    /**
     * @param queue
     * @return
     * @throws ServiceException
     */
    public Boolean isQueueEligibleForDeletion(Queue queue) throws ServiceException;
    /**
     * @param queueId
     * @return
     * @throws ServiceException
     */
    public Integer getActiveAlertCount(Long queueId) throws ServiceException;

    /**
     * 
     * @return
     * @throws ServiceException
     */
    public List<Map<String, String>> getCountries() throws ServiceException;
    
    /**
     * Gets all blocks that can be used in various Queue blocking lists for the Queue Management
     * blocks page.
     * @param segment -- blocking segment the blocks are desired for
     * @return the list of blocks for the segment
     * @throws ServiceException
     */
    public List<Map<String, String>> getBlocks(String segment) throws ServiceException;

     /**
     * Gets active POS codes for Queue Management blocks page.
     * @return
     * @throws ServiceException
     */
    public List<Map<String, String>> getPOSCodes() throws ServiceException;
    
    /**
     * Gets Merchant Card Acceptor blocking codes.
     * @return the list of merchant card acceptor IDs
     * @throws ServiceException
     */
    public List<Map<String, String>> getARDCodes() throws ServiceException;

     /**
     * Gets the list of default auto-closure alert types associated with call results
     * that have auto-close = true.
     * @return the list
     * @throws ServiceException
     */
    public List<Map<String, Object>> getDefaultAutoClose() throws ServiceException;

    /**
     * Gets a list of all available fraud types.
     * @param businessUnitId the business unit ID
     * @param actionType the action type
     * @return a list containing fraud type ID, fraud type code, and fraud
     * type name.
     * @throws ServiceException
     */
    public List<Map<String, String>> getFraudTypeList(Long businessUnitId, Long actionType) 
    throws ServiceException;
    
    /**
     * Gets a list of all available fraud types.
     * @return a list containing fraud type ID, fraud type code, and fraud
     * type name.
     * @throws ServiceException
     */
    public List<Map<String, String>> getFraudTypeList() throws ServiceException;

    /**
     * Retrieves a list of queues for the Queue Management page of the WebApp.
     * @return list of inbound Queues.
     * @throws ServiceException For failure fetching inbound queues.
     */
    public List<Map<String, Object>> getInboundQueues() throws ServiceException;

    /**
     * Creates a new <code>Queue</code> for a specified <code>Strategy</code>.
     * @param strategy The <code>Strategy</code> that owns the
     * <code>Queue</code>.
     * @return A <code>Queue</code> containing the hierchical information associated
     * with the <code>Strategy</code>.
     * @throws ServiceException For failure in creating the <code>Queue</code>.
     */
    public Queue createQueue(Strategy strategy) throws ServiceException;
    
    /**
     * Takes a group ID and a customConfig string and returns one map per block code row.
     */
    public List<Map<String, Object>> getQueueBlockCodesForGroup(Long groupId, String customConfig)
    throws ServiceException;
    
   /**
     * Retrieves the usage counts of the call results.
     * @return List of java Maps
     */
    public List<Map<String, Object>> getCallResultUsageCounts() throws ServiceException;

   /**
     * Retrieves the AuthenticationCodes for all rules that use the call result in 
     * the authent_code action.
     * @param resultId call result identifier
     * @return List of java Maps
     */
    public List<Map<String, Object>> getCallResultUsage(Integer resultId) throws ServiceException;
}
