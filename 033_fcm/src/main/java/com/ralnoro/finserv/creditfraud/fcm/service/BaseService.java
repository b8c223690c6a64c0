package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base class for service implementations.
 */
public class BaseService {	

	/**
	 * Fields stay null until injected, and methods that use them fail with NullPointerException
	 * before then.
	 */
	protected DAO _dao = null;	
	protected AuthorizationManager _authorizationManager = null;
	private ConfigurationService _configurationService = null;
	private TransactionTemplate _newTransactionTemplate;

	/**
	 * Used to inject DAO implementations.
	 * @param dao the dao implementation
	 */
	public void setDAO(DAO dao) {
		this._dao = dao;
	}

	/**
	 * Used to load the authorization manager
	 * @param manager the authorization manager object
	 */
	public void setAuthorizationManager(AuthorizationManager manager) {
		this._authorizationManager = manager;
	}
	
	/**
	 * Used via dependency injection to set the Configuration Service for this class
	 * @param cs the configuration service
	 */
	public void setConfigurationService(ConfigurationService cs) {
		this._configurationService = cs;
	}
	
	protected ConfigurationService getConfigurationService() {
		return this._configurationService;
	}
	
	public void setNewTransactionTemplate(TransactionTemplate transactionTemplate) {
		_newTransactionTemplate = transactionTemplate;
	}

	/**
	 * The callback cannot throw checked exceptions. Any exception from work is therefore caught,
	 * the transaction is marked rollback-only, and the exception is rethrown once the template
	 * returns, with its original type intact.
	 */
	protected final Object executeNewTransaction(final ServiceWork work) throws Exception {
		final ServiceWorkResult result = (ServiceWorkResult) _newTransactionTemplate.execute(new TransactionCallback() {
			
			public Object doInTransaction(TransactionStatus status) {
				ServiceWorkResult workResult =  new ServiceWorkResult();
				try {
					workResult.obj = work.execute();
				} catch (Exception e) {
					// Rollback is marked before the callback returns normally. Otherwise the
					// template would commit work that failed.
					status.setRollbackOnly();
					workResult.ex = e;
				}
				
				return workResult;
			}
			
		});
		
		if (result.ex != null)
			throw result.ex;
				
		return result.obj;
	}
	
	private class ServiceWorkResult {
		Object obj;
		Exception ex;
	}
	
	protected static interface ServiceWork {
		Object execute() throws Exception;
	}
}
