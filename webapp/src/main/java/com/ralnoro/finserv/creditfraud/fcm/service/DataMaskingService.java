package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;

import java.util.List;

/**
 * Reads and saves data masking settings and the descriptions of transaction masking types. Both
 * save methods declare OptimisticLockException for rows that changed after they were read.
 */
public interface DataMaskingService {
	/**
	 * Name under which the Spring bean is registered and looked up.
	 */
	public static final String BEAN_NAME = "dataMaskingService";
	
	/**
	 * Get a list of data masking targets and details.
	 * @return A list of data masks.
	 * @throws ServiceException
	 */
	public List<DataMasking> getDataMaskingList() throws ServiceException;
	
	/**
	 * <p>
	 * Get a list of the data masking options. These are stored in the database. Some values of DataMasking entity class
	 * are: disabled, hidden, masked, unmasked.
	 * </p>
	 * @return A list of the data masking options.
	 * @throws ServiceException
	 */
	public List<DataMasking> getMaskingOptions() throws ServiceException;
	
	/**
	 * <p>
	 * Get transaction data masking type descriptions. These are displayed in the data masking preferences view.
	 * </p>
	 * @return A list of the transaction data masking types and their descriptions.
	 * @throws ServiceException
	 */
	public List<FieldDefinition> getTransactionDataMaskTypes() throws ServiceException;
	
	/**
	 * <p>
	 * Get the all of the available segment descriptions configured in the system or flex segments in the system depending on the value passed in.
	 * </p>
	 * @return A list of the segment descriptions.
	 * @throws ServiceException
	 */
	public List<TransactionActivityType.SegmentDescription> getSegmentDescriptions(boolean isSystemSegmentList) throws ServiceException;
	
	/**
	 * Save the data masking changes.
	 * @param dataMaskings A list of DataMasking objects to update.
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void saveDataMasking(List<DataMasking> dataMaskings) throws ServiceException, OptimisticLockException;
	
	/**
	 * Saves the transaction data masking type description overrides.
	 * @param transactionDataMaskTypes A list of transaction data masking types with user defined descriptions.
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void saveTransactionDataMaskTypes(List<FieldDefinition> transactionDataMaskTypes) throws ServiceException, OptimisticLockException;
}
