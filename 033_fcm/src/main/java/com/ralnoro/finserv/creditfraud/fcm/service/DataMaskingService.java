package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;

import java.util.List;

/**
 * Reads and saves data masking definitions and the mask type of each transaction field. The save
 * methods report any row left unupdated as OptimisticLockException, whatever the cause.
 */
public interface DataMaskingService {

    public static final String BEAN_NAME = "dataMaskingService";

    /**
     * @return a list of Data Masking definitions
     * @throws ServiceException
     */
    public List<DataMasking> getDataMaskingList() throws ServiceException;

    /**
     * @return returns a list of DataMasking objects, populated with valid data masking options
     * @throws ServiceException
     */
    public List<DataMasking> getMaskingOptions() throws ServiceException;

    /**
     * @return a list of FieldDefinition objects, representing all of the transaction fields and their associated Data Masking Type
     * @throws ServiceException
     */
    public List<FieldDefinition> getTransactionDataMaskTypes() throws ServiceException;

    /**
     * @param dataMaskings the list of data masking definitions to save
     * @throws ServiceException
     */
    public void saveDataMasking(List<DataMasking> dataMaskings) throws ServiceException, OptimisticLockException;

    /**
     * Saves the transaction data mask type changes to the database
     * 
     * @param transactionDataMaskTypes
     */
    public void saveTransactionDataMaskTypes(List<FieldDefinition> transactionDataMaskTypes) throws ServiceException, OptimisticLockException;

}
