package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Holds collaborators injected through setters. Subclasses use _dao and _authorizationManager
 * directly, so both must be set before any service method runs.
 */
public class BaseService  {

	protected DAO _dao;
	protected AuthorizationManager _authorizationManager;
	private ConfigurationService _configurationService;

	private TransactionTemplate _newTransactionTemplate;
	
	public void setDAO(DAO dao) {
	    this._dao = dao;
	}

	public void setAuthorizationManager(AuthorizationManager authorizationManager) {
		this._authorizationManager = authorizationManager;
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this._configurationService = configurationService;
	}
	
	/**
	 * @return the _configurationService
	 */
	protected ConfigurationService getConfigurationService() {
		return _configurationService;
	}
	
	public void setNewTransactionTemplate( TransactionTemplate transactionTemplate) {
		_newTransactionTemplate = transactionTemplate;		
	}

	/**
	 * This method will run the given business method with a new transaction.
	 * The transaction is rolled back and the exception rethrown if the
	 * work fails.
	 * @param work
	 * @return the result of the work
	 * @throws Exception
	 */
	protected final Object executeNewTransaction( final ServiceWork work) throws Exception {
		// TransactionCallback cannot throw checked exceptions. Failures are therefore caught
		// inside, the transaction is marked rollback-only, and the exception is rethrown after the
		// template returns.
		ServiceWorkResult result = (ServiceWorkResult) _newTransactionTemplate.execute( new TransactionCallback() {
			public Object doInTransaction( TransactionStatus status) {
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

		// ex is set only on failure; a successful work may still return null.
		if (result.ex != null) {
			throw result.ex;
		} else {
			return result.obj;
		}
	}


	/**
	 * Container for the result and/or exception thrown from a
	 * new-transaction business method.
	 * @see BaseService#executeNewTransaction
	 */
	private class ServiceWorkResult {
		Object obj;
		Exception ex;
	}
	
	/**
	 * Business method run by executeNewTransaction.
	 * @see BaseService#executeNewTransaction
	 */
	protected interface ServiceWork {
		public Object execute() throws Exception;
	}
	
}
