/*
 * Reads and saves data-masking settings through the inherited _dao by passing it named commands.
 * The segment read chooses between two commands by a flag. Both save methods stamp each item with
 * the current username, run one batch update, and report failure as an OptimisticLockException
 * with a resource-keyed notSaved message.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataMaskingServiceImpl extends BaseService implements DataMaskingService{
	private static final Log log = LogFactory.getLog(DataMaskingServiceImpl.class);
	/**
	 * Fixed once at class load, so later changes to the logger level do not change the debug
	 * logging in the save methods.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();

	@Override
	public List<DataMasking> getDataMaskingList() throws ServiceException {
		return _dao.retrieveList("getDataMaskingList", null);
	}

	@Override
	public List<DataMasking> getMaskingOptions() throws ServiceException {
		return _dao.retrieveList("getMaskingOptions", null);
	}
	
	@Override
	public List<FieldDefinition> getTransactionDataMaskTypes() throws ServiceException {
		return _dao.retrieveList("getTransactionDataMaskTypes", null);
	}

	@Override
	public List<TransactionActivityType.SegmentDescription> getSegmentDescriptions(boolean isSystemSegmentList) throws ServiceException {
		// When the flag is true, the map carries allSystem=true and getSegmentDescriptions runs.
		// When it is false, an empty map goes to getFlexSegmentDescriptions.
		Map<String, Object> params = new HashMap<String, Object>();
		if (isSystemSegmentList) params.put("allSystem", true);
		return _dao.getAll(isSystemSegmentList ? "getSegmentDescriptions" : "getFlexSegmentDescriptions",
				params, TransactionActivityType.SegmentDescription.class);
	}

	@Override
	public void saveDataMasking(List<DataMasking> dataMaskings) throws ServiceException, OptimisticLockException {
		int rowsUpdated = 0;
		try {
			// The username is set on every item before the batch so the update writes it. A null
			// list throws NullPointerException here, before any DAO call.
			for (DataMasking dm : dataMaskings) {
				dm.setLastUpdateUser(_authorizationManager.getUsername());
			}
			// Both a NoRecordsUpdatedException and any other DataAccessRuntimeException become the
			// same OptimisticLockException; only the second is logged at debug level.
			rowsUpdated = _dao.updateMultiple("saveDataMasking", dataMaskings);
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
		} catch(DataAccessRuntimeException dae){ // catching optimistic lock exception while in transaction.
			if(DEBUG) log.debug(dae.getMessage());
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
		}
		
		// Catches a batch that raised no exception but did not update each row. For example, three
		// items with a count of 2 fail, and so does any count above the list size.
		if (rowsUpdated != dataMaskings.size()) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
		}
	}

	@Override
	public void saveTransactionDataMaskTypes(List<FieldDefinition> transactionDataMaskTypes) throws ServiceException, OptimisticLockException {
		int rowsUpdated = 0;
		try {
			// Same flow as saveDataMasking, with the saveTransactionDataMaskType command and its
			// own notSaved message key.
			for (FieldDefinition fd : transactionDataMaskTypes) {
				fd.setLastUpdateUser(_authorizationManager.getUsername());
			}
			rowsUpdated = _dao.updateMultiple("saveTransactionDataMaskType", transactionDataMaskTypes);
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
		} catch(DataAccessRuntimeException dae){ // catching optimistic lock exception while in transaction.
			if(DEBUG) log.debug(dae.getMessage());
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
		}
		
		if (rowsUpdated != transactionDataMaskTypes.size()) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
		}
	}
}
