package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;

import java.util.List;

/**
 * Handles operations for the ECMI interface, including save, retry, and error recovery.
 */
public interface MessageRecoveryService  {
  
  /**
   * Name under which this service is looked up.
   */
  String BEAN_NAME = "messageRecoveryService";
  
  /**
   * Each constant needs a label in the implementation and a matching set of queries named with
   * that label. Otherwise the query names end in "null".
   */
  public enum MessageType {
    ECMI, FULFILLMENT;
  }
  
  /**
   * Returns a list of ECMI propagation failures.
   * 
   * @return List of ECMI propagation failures.
   * @throws ServiceException
   */
  public List<DataTransferMap<String, Object>> getMessageFailures(MessageType ecmi) throws ServiceException;
  
  /**
   * Saves ECMI propagation failure object, including fields like error message
   * @param alertID
   * @param eventDefinitionID
   * @param errorCode
   * @param errorMsg
   * @throws ServiceException
   */
  public void saveMessageFailure(MessageType ecmi, Long messageID, Long alertID, String eventDefinitionID, String errorCode, String errorMsg) throws ServiceException; 
  
  
  /**
   * Saves the ECMI propagation object while updating fields like error message.
   * @param errorCode
   * @param errorMsg
   * @throws ServiceException
   */
  public void saveMessageFailure(MessageType ecmi, Long messageID, Long alertID, String errorCode, String errorMsg) throws ServiceException;

  /**
   * Retry ECMI propagation failure object.
   * 
   * @param messageFailureID -- Unique Message Failure Id.
   * @throws ServiceException
   * @throws OptimisticLockException
   */
  public void retryMessage(MessageType ecmi, Long messageFailureID) throws ServiceException, OptimisticLockException;
  
  /**
   * Ignores the ECMI propagation failure.
   * @return Number of message failures ignored
   * @throws OptimisticLockException
   */
  public Integer ignoreMessageFailure(MessageType ecmi, List<Long> messageFailureID) throws ServiceException, OptimisticLockException;

  /**
   * Returns the number of current failures for the given type, as reported by the count query.
   */
  public Integer getMessageFailuresCount(MessageType ecmi) throws ServiceException, OptimisticLockException;

}
