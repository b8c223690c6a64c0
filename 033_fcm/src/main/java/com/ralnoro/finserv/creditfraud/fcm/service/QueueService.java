package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.RuleItemCommon;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Service contract for queues and their lookup data. BEAN_NAME is the key under which the
 * implementation is registered.
 */
public interface QueueService {
  /** This is the spring bean name used for the interface reference */
  public static final String BEAN_NAME = "queueService";

  /**
   * Shared, stateless comparator that orders queues by ascending id, e.g. for Collections.sort.
   */
  public static final Comparator<Queue> queueIdComparator = new Comparator<Queue>() {
    public int compare(Queue q1, Queue q2){
      // The difference of the two ids is cast to int. Ids 5 and 3 give 2, so the queue with id 5
      // sorts after the one with id 3.
      return (int)(q1.getId()-q2.getId());
    }
  };
  /**
   * Shared, stateless comparator that orders queues by ascending priority, so lower numbers come
   * first.
   */
  public static final Comparator<Queue> queuePriorityComparator = new Comparator<Queue>() {
    public int compare(Queue q1, Queue q2){
      // Priorities 1 and 3 give -2, so the queue with priority 1 sorts ahead of the one with
      // priority 3. Equal priorities give 0 and keep no fixed order between them.
      return q1.getPriority()-q2.getPriority();
    }
  };

  /**
   * Passed to getQueueList to choose whether the result is limited to a business unit (BU_FILTER)
   * or covers all of them (NO_FILTER).
   */
  public enum QueueFilter {
    BU_FILTER, NO_FILTER;
  }

  /**
   * This method returns the specifed queue object.
   * @param queueId  the id of the queue to retrieve.
   * @return the queue object.
   * @throws ServiceException If something goes wrong retrieving the queue.
   */
  public Queue getQueue(Long queueId) throws ServiceException;

  /**
   * This method is used to query the database and return the
   * specified queue.   The fields in the Queue objects
   * that can be set are:
   * id, businessUnit, name, processOrder, processGroup
   * @param queueName  the name of the queue to retrieve
   * @return  a queue that was found in the database.
   * @throws ServiceException If something goes wrong when retrieving the queue.
   */
  public Queue getQueue(String queueName) throws ServiceException;

  /**
   * This method is used to query the database and return all the
   * queue object in the database.   The fields in the queue objects
   * that can be set are:
   * id, businessUnit, name, processOrder, processGroup
   * @return  a list of Queue objects.
   * @throws ServiceException If something goes wrong when retrieving the queues.
   */
  public List<Queue> getQueueList() throws ServiceException;

  /**
   * This method is used to retrieve a list of all of the current queues.  The
   * fields in the Queue objects can be set to the user's selected business unit
   * or all business units depending on the QueueFilter selection (BU_FILTER or NO_FILTER
   * respectively).
   * Queue objects are ordered by process group, then process order as default.
   * @param filter business unit filter.
   * @return  a list of Queue objects.
   * @throws ServiceException If something goes wrong when retrieving the queues.
   */
  public List<Queue> getQueueList(QueueFilter filter) throws ServiceException;

  /**
   * This method is used to find all of the queues that
   * have a processGroup equal to the CASE_ROUTING PROCESS_GROUP.
   *  NOTE:  It is expected that all of the queues in the
   *  CASE_ROUTING process group are within the user's current business unit.
   * @return  a list containing one item for each queue...   The fields that
   *  are populated by this method are:
   *   PROCESS_ORDER, BUSINESS_UNIT_ID, and QUEUE_ID.
   * @throws ServiceException If something goes wrong when retrieving the routing queues.
   */
  public List<Map<String, Object>> getRoutingQueues() throws ServiceException;

  /**
   * This is the same functionality as the original getRoutingQueues() method, but allows
   * a BU to be specified, so it can be used by the stratgey builder so that queue drop-down
   * lists are populated correctly when a strategy is being edited.
   * @param bu  the business unit id, if null then use the user's current bu...
   * @throws ServiceException If something goes wrong when retrieving the routing queues.
   */
  public List<Map<String, Object>> getRoutingQueues(Long bu) throws ServiceException;


  /**
   * This method returns true if the specified queue is active in our system (i.e. routing to it),
   * and false otherwise.  It returns false if any problems occur looking this up as well.
   * @param queueID queue id to check on
   * @return true if the specified queue is active and a routing destination; false otherwise or if an error occurs
   * @throws ServiceException If something goes wrong when retrieving the queue.
   */
  public Boolean isQueueActive(Long queueID) throws ServiceException;

  /**
   * This method takes a Queue object and destroys it in the database.
   * The queue fields that are used from by this method include the
   * queue_id and lastUpdateDate
   * @param queue The queue to delete from the database.
   * @throws ServiceException If something goes wrong when deleting the queue
   * @throws OptimisticLockException If the queue being deleted is out of date.  (i.e. more recent data
   * has already been saved to the database).
   */
  public void deleteQueue(Queue queue) throws ServiceException, OptimisticLockException;

  /**
   * This code saves all fields for the Queue object in the database.
   * In order for this to work, the following fields in the Queue
   * object must be set:
   * queueId, lastUpdateDate, businessUnit, name, processGroup, processOrder
   * @param queue The queue to save to the database.
   * @throws ServiceException If something goes wrong when saving the queue.
   * @throws OptimisticLockException If some other user has saved queue information to the database
   * after the current queue data was retrieved.
   */
  public void saveQueue(Queue queue) throws ServiceException, OptimisticLockException;

  /**
   * Takes the whole list in one call. It declares OptimisticLockException as well as
   * ServiceException, so callers must handle stale queue data separately from other failures.
   */
  public void saveQueuePriorities(List<Queue> queues) throws ServiceException, OptimisticLockException;

  /**
   * This method returns a list of Call Results (e.g. no contact message, fraud call, etc) that
   * the system allows the user to choose from for any given call result (e.g. Initial Call, Call 1,
   * etc).  This method returns the list of result settings from the database table which has been
   * marked as active in the database.
   * @return a list of ResultSetting objects that are marked as active in the database.
   * @throws ServiceException If something goes wrong when retrieving the call result settings.
   */
  public List<ResultSetting> getCallResultSettings() throws ServiceException;

  /**
   * This method is used to query the database and return a list of rules that
   * are associated with the given queue.  The rule and five most recent change
   * entries are returned.
   *
   * @param queueId the queueId we would like to find the rules for
   * @return a list of Rules associated with the given queueId
   * @throws ServiceException If something goes wrong when retrieving the rules.
   */
  public List<RuleItemCommon> getRulesForQueue(Long queueId) throws ServiceException;

  /**
   * This method returns a boolean indicating if the specified queue can be deleted
   * such that it has no strategies, rules, etc pointing to it.
   * @param queue the queue to check for eligibility on for deletion
   * @return true if the queue can be deleted (i.e. no references to it)
   * @throws ServiceException If something goes wrong when checking on the status of the queue to see if
   * it is eligible for deletion.
   */
  public Boolean isQueueEligibleForDeletion(Queue queue) throws ServiceException;


  /**
   * This method is used to return the number of open alerts that are currently assigned to
   * the specified queue.
   * @param queueID the queue id you are interested in.
   * @return  the number of open alerts in the specified queue or -1 if an error has occurred.
   * @throws ServiceException If something goes wrong when retrieving the number of alerts in the queue.
   */
  public Integer getActiveAlertCount(Long queueID) throws ServiceException;


  /**
   * This method is used to retrieve a list of country codes from the database.
   * @return a list of country objects.
   * @throws ServiceException If something goes wrong retrieving the country codes.
   */
  public List<Map<String, String>> getCountries() throws ServiceException;

  /**
   * This method is used to retrieve a list of BIN blocks for the country code passed in.
   * @param country  the ISO country code identifying the country.
   * @return a list of Bin blocks where each Object in the list is a Map</String, Object>
   * with entries for blocks and descriptions.
   * @throws ServiceException If something goes wrong retrieving the block codes for the country specified.
   */
  public List<Map<String, String>> getBlocks(String country) throws ServiceException;



  /**
   * This method returns a list of POIN (Plastic Order) codes.   A Plastic Order Code (POIN)
   * is a 3-character code identifying the reason for ordering a plastic card.
   * @return a list of POIN codes where the key value is the POIN value plus the description
   * of the POIN value.   The POIN string appears in the string before the first space character.
   * @throws ServiceException If something goes wrong retrieving the POIN codes.
   */
  public List<Map<String, String>> getPOSCodes() throws ServiceException;

  /**
   * This method is used to obtain a list of all of the Account Replacement Date
   * (ARD) codes used by the application.   An ARD code is a 4-character
   * date (MMYY) that specifies the date that the front of a card was embossed.
   * @return a list of ARD codes and descriptions.
   * @throws ServiceException If something goes wrong retrieving the ART codes.
   */
  public List<Map<String, String>> getARDCodes() throws ServiceException;

  /**
   * This method returns the default auto-close settings for the queues.
   * @return a list of maps containing 1.) automated_closure_reason_cd, 2.) description, 3.) auto_close_days
   * @throws ServiceException If something goes wrong retrieving the default auto-close settings.
   */
  public List<Map<String, Object>> getDefaultAutoClose() throws ServiceException;


  /**
   * This method returns a list of the fraud types that are applicable for the provided business unit.
   * @param bu The business unit to get the fraud types for.
   * @param locale the locale of the descriptions.
   * @return  a list of the fraud types with the database primary ID and description as a map.
   * @throws ServiceException If something goes wrong retrieving the fraud types.
   */
  public List<Map<String, String>> getFraudTypeList(Long bu, Locale locale) throws ServiceException;

  /**
   * This method returns a fraud type for the current business unit.
   *
   * @return  a list of the fraud types with the database primary ID and description as a map.
   * @throws ServiceException If something goes wrong retrieving the fraud types.
   */
  public List<Map<String, String>> getFraudTypeList() throws ServiceException;

  /**
   * This method is used to retrieve of list of queues that are used for routing cases between
   * Crisma Plus or UDS.  The queues that are returned are:   ORIGINATION,Referrals, ...
   * Possible Fraud,Bankcard Assignment,Application Takeover,ID Theft
   * @return a list of queues used for routing cases between Crisma or UDS.
   */
  public List<Map<String, Object>> getInboundQueues() throws ServiceException;


  /**
   * This is a convienience method that creates a queue or returns the
   * queueId of an existing queue for the given strategy.  The queue that is
   * created is based on the strategy's name where <strategyname>_INIT is
   * used for the queue name.  If the queue already exists a new one
   * will not be created.   The queue that is retrieved will have the
   * strategy's Mode and process group.   If an existing queue is retrieved,
   * then the new mode and process group will be added.
   *
   * @param strategy  the strategy to create a queue for.
   * @return the created queue
   * @throws ServiceException If something goes wrong attempting to find or create the queue.
   */
  public Queue createQueue(Strategy strategy) throws ServiceException;



  /**
   * Takes a business unit id and a name, and returns one map per row, with keys set by the
   * underlying query.
   */
  public List<Map<String, Object>> getQueueBlockCodesForGroup(Long bu, String name) throws ServiceException;


}
