package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.CaseMgtEvent;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Service methods for manipulating queues.
 * 
 */
public interface QueueService {
    /** the bean name of this service */
    public static final String BEAN_NAME = "queueService";

    /** filter options for getting the queue list */
    public enum QueueFilter {
        /**
         * These are the options for getQueueList(QueueFilter). getQueueList() takes no filter.
         */
        BU_FILTER, NO_FILTER
    }

    /**
     * Comparator to order queues by ID.
     */
    public static final Comparator<Queue> queueIdComparator = new Comparator<Queue>() {
        public int compare(Queue q1, Queue q2) {
            // Orders queues by ascending ID. The long difference is cast to int. For example, IDs
            // 7 and 3 give 4, so queue 7 sorts after queue 3. The comparator holds no state, so
            // the single shared instance can serve every caller.
            return (int) (q1.getId() - q2.getId());
        }
    };

    /**
     * Comparator to order queues by priority.
     */
    public static final Comparator<Queue> queuePriorityComparator = new Comparator<Queue>() {
        public int compare(Queue q1, Queue q2) {
            // Orders queues by ascending priority value, so a lower number sorts first. For
            // example, priorities 2 and 5 give -3, so the queue with 2 comes before the one with
            // 5. Equal priorities give 0, which leaves those queues in the order the sort keeps
            // for ties.
            return q1.getPriority() - q2.getPriority();
        }
    };

    /**
     * Retrieves the queue with the given ID.
     * @param queueId queue ID
     * @return queue
     * @throws ServiceException wraps a lower-level database access error
     */
    public Queue getQueue(Long queueId) throws ServiceException;

    /**
     * Retrieves the queue with the given name.
     * @param queueName queue name
     * @return queue
     * @throws ServiceException wraps a lower-level database access error
     */
    public Queue getQueue(String queueName) throws ServiceException;

    /**
     * Retrieves the list of queues.
     * @return the queues
     * @see #getQueueList(QueueFilter)
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<Queue> getQueueList() throws ServiceException;

    /**
     * Retrieves the list of queues.
     * @param filter filter options
     * @return the queues
     * @see #getQueueList()
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<Queue> getQueueList(QueueFilter filter) throws ServiceException;

    /**
     * Retrieves the list of routing queues.
     * @return routing queue list
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<Map<String, Object>> getRoutingQueues() throws ServiceException;

    /**
     * Retrieves the list of routing queues for the given business unit.
     * @param businessUnit business unit ID
     * @return routing queue list
     * @throws ServiceException wraps a lower-level database access error
     * @see #getRoutingQueues()
     */
    public List<Map<String, Object>> getRoutingQueues(Long businessUnit) throws ServiceException;

    /**
     * Indicates if the given queue is active or not.
     * @param queueId queue ID
     * @return true if the queue is active or false if not
     * @throws ServiceException wraps a lower-level database access error
     */
    public Boolean isQueueActive(Long queueId) throws ServiceException;

    /**
     * Deletes the given queue.
     * @param queue queue to delete
     * @throws ServiceException wraps a lower-level database access error
     * @throws OptimisticLockException version of the queue is not the latest 
     *             because of a concurrent transaction
     */
    public void deleteQueue(Queue queue) throws ServiceException, OptimisticLockException;

    /**
     * Saves the given queue.
     * @param queue queue to save
     * @throws ServiceException wraps a lower-level database access error
     * @throws OptimisticLockException version of the queue is not the latest 
     *             because of a concurrent transaction
     */
    public void saveQueue(Queue queue) throws ServiceException, OptimisticLockException;

    /**
     * Updates the priorities of the given queues.
     * @param queues all queues in the new priority order
     * @throws ServiceException wraps a lower-level database access error
     * @throws OptimisticLockException version of a queue is not the latest 
     *             because of a concurrent transaction
     */
    public void saveQueuePriorities(List<Queue> queues) throws ServiceException, OptimisticLockException;

    /**
     * Retrieves the call result settings.
     * @return the call results
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<ResultSetting> getCallResultSettings() throws ServiceException;

    /**
     * Retrieves the call result with the given name.
     * @param name call result name
     * @return call result
     * @throws ServiceException wraps a lower-level database access error
     */
    public ResultSetting getCallResultSetting(String name) throws ServiceException;

    /**
     * Retrieves the call result with the given ID.
     * @param resultId call result ID
     * @return call result
     * @throws ServiceException wraps a lower-level database access error
     */
    public ResultSetting getCallResultSetting(Integer resultId) throws ServiceException;

    /**
     * Retrieves the initial list of call result codes.
     * @param businessUnit business unit ID
     * @return the call result codes
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<ResultSetting> getInitCallResultSettings(Long businessUnit) throws ServiceException;

    /**
     * Retrieves the call result configuration data.
     * @return the call result codes
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<ResultSetting> getCallResultConfigs() throws ServiceException;

    /**
     * Returns the case management event configuration data.
     * @return list of case management events
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<CaseMgtEvent> getCaseMgtEventConfigs() throws ServiceException;

    /**
     * Updates the given call results.
     * @param toDelete updates to call results
     * @param assignTo call results to assign to by code
     * @throws ServiceException wraps a lower-level database access error
     * @throws OptimisticLockException version of a call result is not the latest 
     *             because of a concurrent transaction
     */
    public void saveCallResults(List<ResultSetting> toDelete, List<Integer> assignTo) throws ServiceException,
        OptimisticLockException;

    /**
     * Updates the case management events (if any).
     * @param caseMgtEvents case management event updates
     * @throws ServiceException wraps a lower-level database access error
     * @throws OptimisticLockException version of an event is not the latest 
     *             because of a concurrent transaction
     */
    public void saveCaseMgtEvents(List<CaseMgtEvent> caseMgtEvents) throws ServiceException, OptimisticLockException;

    /**
     * Retrieves the list of rule definitions associated with the given queue.
     * @param queueId queue ID
     * @return rule list
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<IRule> getRulesForQueue(Long queueId) throws ServiceException;

    /**
     * Indicates if the given queue can be deleted.
     *
     * @param queue the queue to be checked
     * @return true if deletable false otherwise
     * @throws ServiceException wraps a lower-level database access error
     */
    public Boolean isQueueEligibleForDeletion(Queue queue) throws ServiceException;

    /**
     * Returns the number of active alerts for the queue.
     *
     * @param queueId - the queue ID
     * @return Integer - the number of active alerts for the given queue
     * @throws ServiceException wraps a lower-level database access error
     */
    public Integer getActiveAlertCount(Long queueId) throws ServiceException;

    /** 
     * Gets all country codes and names.
     * @return a list of maps with country code and description
     * @throws ServiceException wraps a lower-level data access exception
     */
    public List<Map<String, String>> getCountries() throws ServiceException;

    /** 
     * Gets all block codes and values for the given block type
     * @param blockType block type
     * @return a list of maps with block code and description
     * @throws ServiceException wraps a lower-level data access exception
     */
    public List<Map<String, String>> getBlocks(String blockType) throws ServiceException;

    /**
     * Returns the list of supported sort fields for a queue.
     * @return sort fields
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<Map<String, String>> getAlertSortFields() throws ServiceException;

    /**
     * Retrieves the SIC codes for queues.
     * @return SIC codes
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<Map<String, String>> getSICCodes() throws ServiceException;

    /**
     * Retrieves the POS codes for queues.
     * @return POS codes
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<Map<String, String>> getPOSCodes() throws ServiceException;

    /**
     * Retrieves the ARD codes and descriptions.
     * @return ARD codes
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<Map<String, String>> getARDCodes() throws ServiceException;

    /**
      * Returns a list of default auto-close configurations.
    * @throws ServiceException wraps lower-level service exceptions
      * @return List<Map<String, Object>>
    */
    public List<Map<String, Object>> getDefaultAutoClose() throws ServiceException;

    /**
     * Return a list of fraud types available for a customer
     * @param groupId Long id for the customer to retrieve fraud types from
     * @param useForQueueId Long id to only retrieve fraud types that can be associated with this queue id
     * @return a list of Maps containing the fraud classifications
     * @throws ServiceException wraps a lower-level data access exception
     */
    public List<Map<String, String>> getFraudTypeList(Long groupId, Long useForQueueId) throws ServiceException;

    /**
     * Return a list of fraud types
     * @return a list of Maps containing the fraud classifications
     * @throws ServiceException wraps a lower-level data access exception
     */
    public List<Map<String, String>> getFraudTypeList() throws ServiceException;

    /**
     * Returns the inbound queues.
     * @return inbound queues
     * @throws ServiceException wraps lower-level service exceptions
     */
    public List<Map<String, Object>> getInboundQueues() throws ServiceException;

    /**
     * Creates a queue for the given strategy.
     * @param strategy strategy for which to create a call queue
     * @param callsText description for the call queue
     * @return queue created
     * @throws ServiceException wraps a lower-level database access error
     */
    public Queue createQueue(Strategy strategy, String callsText) throws ServiceException;

    /**
     * Retrieves the queue block codes for the given group and block type.
     * @param groupId group ID
     * @param type block type
     * @return queue block codes
     * @throws ServiceException wraps a lower-level database access error
     */
    public List<Map<String, Object>> getQueueBlockCodesForGroup(Long groupId, String type) throws ServiceException;

    /**
     * Returns usage counts for all call results.
     * @return call result usage counts
     * @throws ServiceException wraps a lower-level service exceptions
     */
    public List<Map<String, Object>> getCallResultUsageCounts() throws ServiceException;

    /**
     * Returns properties representing usage of the given call result.
     * @param resultId call result ID
     * @return usages of the given call result
     * @throws ServiceException wraps a lower-level service exceptions
     */
    public List<Map<String, Object>> getCallResultUsage(Integer resultId) throws ServiceException;

}
