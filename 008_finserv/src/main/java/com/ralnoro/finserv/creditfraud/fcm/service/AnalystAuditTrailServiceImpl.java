/*
 * Records analyst audit events and alert pause state through named DAO statements, stamping each
 * record with the current username from the inherited _authorizationManager. Creating methods rely
 * on the DAO writing the generated key back into the same parameter map under "id". Each update
 * method turns a NoRecordsUpdatedException into an OptimisticLockException with its own message
 * key. The ID that login returns is what logout later expects, and enterStrategy's ID is what
 * leaveStrategy expects, so each pair must be called in that order.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.util.HashMap;
import java.util.Map;

public class AnalystAuditTrailServiceImpl extends BaseService implements AnalystAuditTrailService {

    @Override
    public Long login() throws ServiceException { 
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        
        // The map is handed to the DAO rather than copied, so the generated key can be read back
        // from it on the next line; if the statement sets no "id", null is returned.
        _dao.create("createUserAudit", params);
        return (Long) params.get("id");
    }

    @Override
    public Long logout(Long auditId) throws ServiceException, OptimisticLockException {
        try {
            // The bare ID is the statement's only parameter; if zero rows match, the caller gets
            // an OptimisticLockException instead of a silent no-op.
            _dao.update("updateUserAudit", auditId);
        } catch (NoRecordsUpdatedException dar) {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.analystAuditTrailServiceImpl.logout.msg1.txt"));
        }
        return auditId;
    }

    @Override
    public Long enterStrategy(Long strategyId) throws ServiceException {
        Map<String, Object> auditMap = new HashMap<String, Object>();
        auditMap.put("username", _authorizationManager.getUsername());
        auditMap.put("strategyId", strategyId);
        _dao.create("createUserStrategyAudit", auditMap);
        return (Long) auditMap.get("id");
    }

    @Override
    public Long leaveStrategy(Long auditId, Long strategyId) throws ServiceException,
            OptimisticLockException {

        // Both IDs go to the statement, so a row is updated only if the audit entry and the
        // strategy agree.
        Map<String, Long> auditMap = new HashMap<String, Long>();
        auditMap.put("auditId", auditId);
        auditMap.put("strategyId", strategyId);
        try {
            _dao.update("updateUserStrategyAudit", auditMap);
        } catch (NoRecordsUpdatedException dar) {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.analystAuditTrailServiceImpl.leaveStrategy.msg1.txt"));
        }
        return auditId;
    }
    
    @Override
    public void pauseAlert(Long alertID, int alertVersion) throws ServiceException, OptimisticLockException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertID", alertID);
        params.put("username", _authorizationManager.getUsername());
        // The caller's version goes into the statement, and a failed update is reported as a
        // status change of the alert.
        params.put("alertVersion", alertVersion);
        
        try {
            _dao.update("pauseAlert", params);
        }
        catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        }
    }
    
    @Override
    public int unpauseAlert(Long alertID, int alertVersion) throws ServiceException, OptimisticLockException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertID", alertID);
        params.put("username", _authorizationManager.getUsername());
        params.put("alertVersion", alertVersion);
        
        try {
            _dao.update("unpauseAlert", params);
        }
        catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        }
        
        // The version comes back through the map under "newVersion"; if the statement leaves it
        // unset, unboxing null throws a NullPointerException.
        return (Integer) params.get("newVersion");
    }

}
