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
 * Queue Management Service.
 */
public interface QueueService {

    /** Bean name for this service so the factory can load it.  Value = "queueService" */
    public static final String BEAN_NAME = "queueService";

    /**
     * Defines the BU parameter used in queue list queury.
     */
    public enum QueueFilter {
        /** Filter based on the Business Units for the active user account. */
        BU_FILTER,
        /** No BU filter is applied. */
        NO_FILTER
    }

    /**
     * Comparator used to order Queue objects by ID.
     */
    public static final Comparator<Queue> queueIdComparator = new Comparator<Queue>() {
        // Orders queues by ascending id.
        public int compare(Queue q1, Queue q2) {
            // The long difference is narrowed to int. The sign reflects the order only while two
            // ids differ by less than 2^31. For example, ids 7 and 3 give 4, so the first queue
            // sorts after the second.
            return  (int)(q1.getId() - q2.getId());
        }
    };

    /**
     * Comparator used to order Queue objects by Priority.
     */
    public static final Comparator<Queue> queuePriorityComparator = new Comparator<Queue>() {
        // Orders queues by ascending priority value. Priorities 1 and 4 give -3, so priority 1
        // sorts first.
        public int compare(Queue q1, Queue q2) {
            // Int subtraction keeps the correct sign only while the difference fits in an int, as
            // it does for non-negative priorities.
            return  q1.getPriority() - q2.getPriority();
        }
    };

    /**
     * Fetch the queue for a specific queue id
     * 
     * @param queueId FCM Queue ID
     * @return A Queue instance containing the Queue information
     */
    public Queue getQueue(Long queueId) throws ServiceException;

    /** 
     * Fetch the queue based on that name.
     * @param name Queue name.
     * @return A Queue instance for the given name
     */
    public Queue getQueue(String name) throws ServiceException;

    /**
     * Get a list fraud queues.
     * @return A list of Queue instances
     */
    public List<Queue> getQueueList() throws ServiceException;

    /**
     * Get a list of Fraud Queues configured for a select group of business units. Optionally 
     * the no filter (i.e. all queue records) can be requested.
     * @param filter Defines what level of filtering will be applied to the queue query.
     * @return A list of queues.
     * @throws ServiceException
     */
    public List<Queue> getQueueList(QueueFilter filter) throws ServiceException;

    /**
     * Get a list of queue records configured for routing.  The returned
     * list of maps will contain only these queue attributes: Queue ID, Queue Name, Group Name. 
     * 
     * @return A List of HashMap instances, each HashMap instance represents a queue
     */
    public List<Map<String, Object>> getRoutingQueues() throws ServiceException;
    
    /**
     * Get a list of queue records configured for routing.  The returned
     * list of maps will contain only these queue attributes: Queue ID, Queue Name, Group Name. 
     * 
     * @param businessUnit Queues filtered by this Business Unit
     * @return A List of HashMap instances, each HashMap instance represents a queue
     */
    public List<Map<String, Object>> getRoutingQueues(Long businessUnit) throws ServiceException;
    
    /**
     * Test to see if a queue is active and includes all the fraud types for the selected
     * business unit.
     * @param queueId The queue to test for active queue.
     * @return True if the queue is active, False if not.
     */
    public Boolean isQueueActive(Long queueId) throws ServiceException;

    /**
     * Remove a queue
     * @param queue The queue to delete
     */
    public void deleteQueue(Queue queue) throws ServiceException, OptimisticLockException;


    /**
     * Save changes to an existing queue. The queue ID will be set.
     * @param queue Queue to be saved.
     */
    public void saveQueue(Queue queue) throws ServiceException, OptimisticLockException;

    /** 
     * Save the order of queue priorities
     * @param priorityQueues Ordered list of queues to save.
     */
    public void saveQueuePriorities(List<Queue> priorityQueues) throws ServiceException, OptimisticLockException;

    /**
     * Fetch list of fraud call result setting objects. This is a preconfigured list of call result values.
     * @return A list of call result objects.
     * @throws ServiceException
     */
    public List<ResultSetting> getCallResultSettings() throws ServiceException;

    /** 
     * Fetch the call results setting based on that name.
     * @param name Call result name.
     * @return Call result object.
     * @throws ServiceException
     */
    public ResultSetting getCallResultSetting(String name) throws ServiceException;

    /** 
     * Fetch the call results setting based on that id.
     * @param id Call result id.
     * @return Call result object.
     * @throws ServiceException
     */
    public ResultSetting getCallResultSetting(Integer id) throws ServiceException;

    /**
     * Fetch list of initial fraud call result setting objects. This is a preconfigured list of call result values
     * used as initial data for the setting of call result.
     * 
     * @param businessUnit The business unit context or logical business unit id.
     * @return A list of call result initial data objects.
     * @throws ServiceException
     */
    public List<ResultSetting> getInitCallResultSettings(Long businessUnit) throws ServiceException;

    /** 
     * Fetch the key fields of all call results. This is a list of objects with a subset of the fields of a call result setting. 
     * @return A list of call result data.
     * @throws ServiceException
     */
    public List<ResultSetting> getCallResultConfigs() throws ServiceException;

    /** 
     * Fetch the key fields of all case management events. This is a list of objects with a subset of the fields of a case management event 
     * (i.e. an initial CME list. This list is used as the initial data of a call result setting for the primary call result (i.e. prev only).
     * @return A list of case management event data.
     * @throws ServiceException
     */

    public List<CaseMgtEvent> getCaseMgtEventConfigs() throws ServiceException;

    /**
     * Save changes to the call result setting. The call result settings ID will be set and the data will be persisted
     * to the the backend database.
     * @param resultSettings list of call result setting objects.
     * @param activeCRIds list of ids of call results that will be marked as active. Others will be set to inactive/unused.
     */
    public void saveCallResults(List<ResultSetting> resultSettings, List<Integer> activeCRIds) throws ServiceException, OptimisticLockException;

    /**
     * Deactive existing cases and create alerts for case management events.
     * @param cases list of case management event objects.
     */
    public void saveCaseMgtEvents(List<CaseMgtEvent> cases) throws ServiceException, OptimisticLockException;


    /**
     * Attempts to find all of the rules that have the specified queue as a primary or secondary
     * assigned queue and all of the rules that are associated with the queue via optional queue criteria.
     * 
     * This result does not cover all scenarios, it can not be used as a logical statement that the queue is 
     * not used during routing. For example a query using dynamic SQL via queue criteria will not be picked up, 
     * a rule without a primary/secondary assigned queue but uses the queue ID would not be picked up, a rule that 
     * is superseded by a newer revision will not be caught, and queue criteria that bachmarks an activity criteria,
     * then the list of queues for the activity criteria  has to be examined to see if the queue of interest is contained
     * in that list.
     * 
     * @param queueId This queues id. Used to find all rules that have this queue assigned as a primary/secondary queue.
     * @return a list of rules; can be of zero length
     * @throws ServiceException
     */
    public List<RuleItemCommon> getRulesForQueue(Long queueId) throws ServiceException;

    /**
     * Test to see if a queue can be deleted or not. A fraud queue can not be deleted if used in a rule.
     * 
     * @param queue The queue
     * @throws ServiceException
     * 
     * @return True if this queue can be deleted.
     */
    public Boolean isQueueEligibleForDeletion(Queue queue) throws ServiceException;

    /**
     * Returns the count of open alerts (case status = 1) assigned to a queue.
     * @param queueId The queue id.
     * @return Count of alerts.
     */
    public Integer getActiveAlertCount(Long queueId) throws ServiceException;

    /**
     * Get a list of the approved countries for this user's logical business unit.
     * @return A list of countries.
     */
    public List<Map<String, String>> getCountries() throws ServiceException;

    /**
     * Get a list of merchant blocks from the blocklists table. The search criteria is at the merchant ID and 
     * merchant name level.
     * @param orgId This is the Logical businessUnit ID.
     * @return A list of found blocks
     * @throws ServiceException
     */
    public List<Map<String, String>> getBlocks(String orgId) throws ServiceException;

    /**
     * Get a list of the Point of Service codes from the CODES table with a code_type of POS CODE.
     * @return A list of point of service codes..
     * @throws ServiceException
     */
    public List<Map<String, String>> getPOSCodes() throws ServiceException;

    /**
     * Get a list of the Acquirer Reference Number codes. This is gleaned from the CODES table with a code_type of ARD CODE;
     * the number portion of the code table entry is extracted in this lookup.
     * @return A list of acquirer reference number (ARD) codes.
     * @throws ServiceException
     */
    public List<Map<String, String>> getARDCodes() throws ServiceException;

    /**
     * Gets the default ui settings for auto-close. These settings are make into select boxes on
     * the FCM case detail screen.
     * @return a list where each element is a define select box of values
     * @throws ServiceException
     */
    public List<Map<String, Object>> getDefaultAutoClose() throws ServiceException;

    /**
     * Get a list of fraud types. Fraud types that have been configured by users for the logical businessUnit
     * are first returned. Next fraud types that are not configured for any businessUnit (only used in shared, public or 
     * multi-org) are returned. The result is a list of names used in the UI.
     * @param logBUId The logical businessUnit id, the businessUnit id
     * @param multiOrgId The multi-org id
     * @return A list of unique fraud type names.
     * @throws ServiceException
     */
    public List<Map<String, String>> getFraudTypeList(Long logBUId, Long multiOrgId) throws ServiceException;
    
    /**
     * Takes no business-unit or multi-org id, unlike the overload above.
     */
    public List<Map<String, String>> getFraudTypeList() throws ServiceException;

    /**
     * Get a list of queue hierarchies (grouping of queues) defined for the active user's Usergroups.
     * This list includes all of the permissions for the idenitified user; the queue permissions for these queues
     * is captured.
     * 
     * @return a list of queue group hiearchies, each elements is a map of values. 
     * 
     * @throws ServiceException
     */
    public List<Map<String, Object>> getInboundQueues() throws ServiceException;


    /** 
     * Creates a new fraud queue and returns it.  The queue will be populated with default values.
     * 
     * @param strategy The strategy to root the queue create
     * @param name The initial queue name
     * @return A Queue with default values used to create a queue.
     * @throws ServiceException
     */
    public Queue createQueue(Strategy strategy, String name) throws ServiceException;

    /**
     * Gets a list of queue block code records for a auto-close block type for the group specified. This is filter for a particular block
     * within the block group.
     * @param blockGroupId
     * @param blockType
     * @return a list of blocks.
     * @throws ServiceException
     */
    public List<Map<String, Object>> getQueueBlockCodesForGroup(Long blockGroupId, String blockType) throws ServiceException;
    
    /**
     * Gets usage records of call results. Call results are preconfigured or user configured records that identify the outcome
     * of a call back disposition.  They can be set to active or inactive. The later is marked by an entry in the cmes_not_in_use table.
     * This query will return the use of all call dispositions configured by the user. If used, it will return the number of times used
     * and the date of the most recent use.
     * 
     * @return return a list of all call results
     * @throws ServiceException
     */
    public List<Map<String, Object>> getCallResultUsageCounts() throws ServiceException;
    
    /**
     * Gets events or queue records that are using a call disposition.
     * 
     * @param resultId The call result id.
     * @return results are used to identify cases that were called back but are still open. i.e. events that are older than 
     *         the latest event for this case.
     * @throws ServiceException
     */
    public List<Map<String, Object>> getCallResultUsage(Integer resultId) throws ServiceException;
}
