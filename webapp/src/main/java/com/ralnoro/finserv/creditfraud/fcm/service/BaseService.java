/*
 * Service base class that adds a way to run a unit of work inside the injected
 * TransactionTemplate. executeNewTransaction wraps a ServiceWork in a TransactionCallback, marks
 * the transaction rollback-only when the work throws, and rethrows that same exception after the
 * template returns.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.webapp.service.AbstractService;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class BaseService extends AbstractService {
	
	private TransactionTemplate _newTransactionTemplate;
	
	/**
	 * Required setter for springframework to perform dependency injection.
	 * 
	 * @param value
	 *            newTransactionTemplate to set
	 */
	public void setNewTransactionTemplate(final TransactionTemplate value) {
		_newTransactionTemplate = value;
	}
	
    /**
     * setNewTransactionTemplate must have been called first; otherwise _newTransactionTemplate is
     * null here.
     */
    protected final Object executeNewTransaction(final ServiceWork work) throws Exception {
    	ServiceWorkResult result = (ServiceWorkResult)_newTransactionTemplate.execute( new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
            	ServiceWorkResult workResult = new ServiceWorkResult();

            	try {
            		workResult.obj = work.execute();
            	} catch (Exception e) {
            		status.setRollbackOnly();
            		workResult.ex = e;
            	}
                return workResult;
            }
        });
        if (result.ex != null) {
            throw result.ex;
        }
        return result.obj;
    }

    private class ServiceWorkResult {
        Object obj;
        Exception ex;
    }

    protected static interface ServiceWork {
        public Object execute() throws Exception;
    }
    
}
