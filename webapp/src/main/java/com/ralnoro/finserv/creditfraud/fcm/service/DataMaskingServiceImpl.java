/*
 * Data masking service that reads masking settings, masking options, maskable transaction fields
 * and segment descriptions through the shared _dao, and saves edited masking rows and field
 * definitions. Each save stamps every item with the current username, sends the whole list in one
 * updateMultiple call, and treats a NoRecordsUpdatedException, any other
 * DataAccessRuntimeException, or a row count different from the list size as an
 * OptimisticLockException carrying that method's notSaved message.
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

/**
 * Provides data masking information for display and editing.
 */
public class DataMaskingServiceImpl extends BaseService implements DataMaskingService {

    /** 
     * Classic-Logging 
     */
    private static final Log log = LogFactory.getLog(DataMaskingServiceImpl.class);
    
    /**
     * Read once when the class loads, so turning debug logging on later does not enable the
     * messages guarded by DEBUG.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Load the data masking list 
     * 
     * @return A List of <code>DataMasking</code> items
     */
	public List<DataMasking> getDataMaskingList() throws ServiceException {
		return _dao.getAll("getDataMaskingList", null, DataMasking.class);
	}

	/**
     * Obtain the list of possible values for the data masking
     * 
     * @return A List of <code>DataMasking</code> items
     */
    public List<com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking> getMaskingOptions() throws ServiceException {
    	return _dao.getAll("getMaskingOptions", null, DataMasking.class);
    }
    

	public List<FieldDefinition> getTransactionDataMaskTypes() throws ServiceException {
		return _dao.getAll("getTransactionDataMaskTypes", null, FieldDefinition.class);
	}

	public List<TransactionActivityType.SegmentDescription> getSegmentDescriptions(boolean system) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		// With system true the map carries allSystem and getSegmentDescriptions is used; with
		// false the map stays empty and getFlexSegmentDescriptions is used instead.
		if (system) {
			params.put("allSystem", true);
		}
		return _dao.getAll(system ? "getSegmentDescriptions" : "getFlexSegmentDescriptions", params, TransactionActivityType.SegmentDescription.class);
	}

	public void saveDataMasking(List<DataMasking> dataMaskings) throws ServiceException, OptimisticLockException {
		
		int rowsUpdated = 0; 
		
		try {
			// Items are changed in place, so the caller's objects keep the new lastUpdateUser even
			// when the save then fails.
			for(DataMasking dm: dataMaskings )
				dm.setLastUpdateUser(_authorizationManager.getUsername());
			 
			rowsUpdated = _dao.updateMultiple("saveDataMasking", dataMaskings);
			
		} catch ( NoRecordsUpdatedException e ) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
		} catch ( DataAccessRuntimeException dae ) {
			// Every DataAccessRuntimeException ends in the OptimisticLockException; only whether
			// its message is logged depends on DEBUG.
			if (DEBUG ) 
				log.debug(dae.getMessage());
				throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
		}

		// Saving four rows where updateMultiple reports three fails the whole save, while an empty
		// list gives zero on both sides and passes.
		if (rowsUpdated != dataMaskings.size()) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
		}

	}

	public void saveTransactionDataMaskTypes(List<FieldDefinition> transactionDataMaskTypes) throws ServiceException, OptimisticLockException {
		
		int rowsUpdated = 0; 
		
		try {  
			for(FieldDefinition fd: transactionDataMaskTypes ) {
				fd.setLastUpdateUser(_authorizationManager.getUsername());
			}
			// Follows the same stamping, exception mapping and row count rule as saveDataMasking,
			// using the saveTransactionDataMaskType command and its own notSaved message.
			rowsUpdated = _dao.updateMultiple("saveTransactionDataMaskType", transactionDataMaskTypes);
		} catch ( NoRecordsUpdatedException e ) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
		} catch ( DataAccessRuntimeException dae ) {
			if (DEBUG ) 
				log.debug(dae.getMessage());
				throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
		}

		if (rowsUpdated != transactionDataMaskTypes.size()) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
		}

		
	}

}
