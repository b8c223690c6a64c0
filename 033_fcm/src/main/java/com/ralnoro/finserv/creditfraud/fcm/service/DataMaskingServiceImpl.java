/*
 * Reads data masking definitions, masking options and the mask types of transaction fields through
 * named DAO queries, and saves definitions and field mask types back as batches. Each save stamps
 * the current username as last update user on every element, runs a single batch update, and then
 * requires the updated row count to equal the list size. Any DAO failure or shortfall is reported
 * as an OptimisticLockException carrying one message key per save method.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataMaskingServiceImpl extends BaseService implements DataMaskingService {

    private static final Log log = LogFactory.getLog(DataMaskingServiceImpl.class);
    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService#getDataMaskingList()
     */
    @Override
    public List<DataMasking> getDataMaskingList() throws ServiceException {
        // A null parameter is passed because the query takes no arguments.
        return this._dao.retrieveList("getDataMaskingList", null);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService#getMaskingOptions()
     */
    @Override
    public List<DataMasking> getMaskingOptions() throws ServiceException {
        return this._dao.retrieveList("getMaskingOptions", null);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService#getTransactionDataMaskTypes()
     */
    @Override
    public List<FieldDefinition> getTransactionDataMaskTypes() throws ServiceException {
        return this._dao.retrieveList("getTransactionDataMaskTypes", null);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService#saveDataMasking(java.util.List)
     */
    @Override
    public void saveDataMasking(List<DataMasking> dataMaskings) throws ServiceException, OptimisticLockException {
        int rowsUpdated = 0;

        try {
            for (DataMasking dm : dataMaskings) {
                // This changes the caller's own objects, and the stamp stays on them even if the
                // save then fails.
                dm.setLastUpdateUser(this._authorizationManager.getUsername());
            }
            rowsUpdated = this._dao.updateMultiple("saveDataMasking", dataMaskings);
        } catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
        } catch (DataAccessRuntimeException dae) {
            if (DEBUG) log.debug(dae.getMessage());
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
        }

        // For example, if 3 definitions are passed and 2 rows are updated, an exception is thrown
        // after the batch has already run. Whether those 2 rows persist depends on the surrounding
        // transaction.
        if (rowsUpdated != dataMaskings.size()) {
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveDataMasking.notSaved.txt"));
        }
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService#saveTransactionDataMaskTypes(java.util.List)
     */
    @Override
    public void saveTransactionDataMaskTypes(List<FieldDefinition> transactionDataMaskTypes) throws ServiceException, OptimisticLockException {
        int rowsUpdated = 0;

        try {
            for (FieldDefinition fd : transactionDataMaskTypes) {
                fd.setLastUpdateUser(this._authorizationManager.getUsername());
            }
            // The statement name is singular and runs once per list element.
            rowsUpdated = this._dao.updateMultiple("saveTransactionDataMaskType", transactionDataMaskTypes);
        } catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
        } catch (DataAccessRuntimeException dae) {
            if (DEBUG) log.debug(dae.getMessage());
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
        }

        // Applies the same shortfall rule as saveDataMasking: any count other than the list size
        // is treated as an optimistic lock failure.
        if (rowsUpdated != transactionDataMaskTypes.size()) {
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveTransactionDataMaskTypes.notSaved.txt"));
        }
    }

}
