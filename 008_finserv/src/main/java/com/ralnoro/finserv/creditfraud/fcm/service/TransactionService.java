package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.util.ActionWrapper;

import java.util.List;
import java.util.Map;

public interface TransactionService {
    /**
     * Lookup key for this service. It must match the name the implementation is registered under.
     */
    public static final String BEAN_NAME = "transactionService";

    /**
	 * Retrieves a list of transactions based on the parameters passed in. The
	 * transaction data is dependent on the {@link com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate}
	 * passed in as a field in the parameters object.
	 *
	 * @param transactionParams the transaction parameter
	 * @return a list of transactions
	 * @throws ServiceException
	 */
	public List<TransactionData> getTransactionData(TransactionParams transactionParams) throws ServiceException;

   /**
    * Retrieves the transaction activity data based on the parameters passed in.
    *
  	* @param transactionParams the transaction parameter
	  * @return the transaction activity data
	  * @throws ServiceException
    */
public TransactionData getTransactionActivityData(TransactionParams transactionParams) throws ServiceException;

	/**
	 * final on interface method parameters has no effect; implementations are free to declare them
	 * or not.
	 */
	Map<String,Object> getTransactionRuleFiringData(final Long alertTxId, final String activityAcronym, final String mdbID) throws ServiceException;

	Map<String,Object> getTransactionReclassfyAlertData(final Long alertID, final String analystID, final String transUID,
														final String activityAcronym, final String mdbID) throws ServiceException;

	/**
	 * Unlike the other methods, this one declares no ServiceException, so implementations cannot
	 * throw that checked exception from it.
	 */
	public String getTransactionTableName(String acronym);

	/**
	 * Saves the marking of transactions based on the {@link ActionWrapper} type.
	 * @param actionWrapper the action wrapper
	 * @throws ServiceException
	 */
	void saveTransactionMarkings(ActionWrapper actionWrapper) throws ServiceException;
}
