package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl
						implements RuleRepositoryService, SystemNoteCodes {

	private final Log log = LogFactory.getLog(this.getClass().getName());
	
	private final boolean _isDebug = log.isDebugEnabled();

	/**
	 * Check if a Transaction Definition's description is already used
	 * 
	 * @param desc The Transaction Definition's description to search for a duplicate
	 * @param id An identifier of the Transaction Definition to exclude when searching for a duplicate
	 * @return a Boolean true if a duplicate exists, false otherwise
	 * @throws ServiceException
	 */
	public Boolean isDuplicateDesc(String desc, long id) throws ServiceException {

		// The given id is left out of the search, so a definition keeping its own description is
		// not a duplicate. The search covers only the working business unit.
		boolean isDup = false;
		Map params = new HashMap();
		params.put("desc", desc);
		params.put("id", id);
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		List dups = _dao.retrieveList("getDuplicateDescs", params);
		if (dups.size() > 0) {
			isDup = true;
		}
		return isDup;
	}

	/**
	 * Check if a Transaction Definition's components are already used
	 * 
	 * @param transaction Transaction Definition to search for a duplicate
	 * @return TransactionDefinition Transaction Definition record that matches the component list provided otherwise null
	 * @throws ServiceException
	 */
	public TransactionDefinition checkForDuplicates(TransactionDefinition transaction) throws ServiceException {
		Integer dupTranId = null;
		TransactionDefinition transactionType = null;
		Map params = new HashMap();
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		params.put("currTranId", transaction.getId());
		List<Integer> tranIds = _dao.getAll("getTransactionsAssociatedWithComponents", params, Integer.class);
		params.put("transactionIds", tranIds);

		// Candidates come from the first query, and the loop stops at the first one that matches.
		// With no candidates the result is null.
		for (int i = 0; i < tranIds.size(); i++) {
			params.put("id", tranIds.get(i));
			// The same map is reused, so "id" is overwritten on each pass while the other entries
			// stay unchanged.
			int componentCount =
				(Integer) _dao.retrieve("getComponentCount", params);

			// Counts are compared first so that the containsAll test can only succeed when the
			// stored set is the same size as the new set. Without it, a candidate with extra
			// components would also match.
			if (componentCount == transaction.getComponents().size()) {
				List components = _dao.retrieveList("getComponentValues", params);
				// Component ids arrive as one space-separated string. Any token that is not an
				// integer is dropped, so "12 x 7" becomes [12, 7].
				List compListStr = Arrays.asList(transaction.getComponentIds().split(" "));
				List compListInt = new ArrayList();
				for (int j = 0; j < compListStr.size(); j++) {
					try {
						compListInt.add(Integer.parseInt((String) compListStr.get(j)));
					} catch (NumberFormatException nfe) {
					}
				}
				// Stored values must be Integers to match the parsed ids, because containsAll uses
				// equals.
				if (components.containsAll(compListInt)) {
					dupTranId = tranIds.get(i);
					break;
				}
			}

		}
		if (dupTranId != null) {
			transactionType = getTransactionDefinition(dupTranId.longValue());
		}
		return transactionType;
	}
	
	/**
	* Create a new transaction type
	 * @param   desc    The new transaction type's description.
	 * @return  a transaction type
	 */
	@Override
	public TransactionDefinition createTransactionType(String desc)
		throws ServiceException {
	
		TransactionDefinition newTxn;
	
		newTxn = new TransactionDefinition();
		newTxn.setLstupdtUser(_authorizationManager.getUsername());
		newTxn.setDesc(desc);
		_dao.create("createTransactionType", newTxn);
		log.debug("...TransactionType Created.");

		// The business unit id has to be set before the two updates below, because both read it
		// from newTxn.
		newTxn.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
		
		_dao.update("createTransactionBusinessUnit", newTxn);
		
		_dao.update("createTransactionActions", newTxn);
		

		log.debug(
			"............Newly inserted new transaction type key: "
				+ newTxn.getId());
		
		return newTxn;
	}

	@Override
	public void saveTransactionType(TransactionDefinition transaction) throws ServiceException,
			OptimisticLockException {
		// make sure desc isn't blank
		if (StringUtil.isEmpty(transaction.getDesc())) {
			throw new ServiceException(
					new ResourceEntry("rules.ruleReposService.missingDesc.txt"));
		}
		
		// make sure desc is unique
		if (isDuplicateDesc(transaction.getDesc(), transaction.getId())) {
			throw new ServiceException(
					new ResourceEntry("rules.ruleReposService.duplicateDesc.txt"));
		}
		
		// make sure tables exist
		if (checkForTables(transaction)) {
			throw new ServiceException(
					new ResourceEntry("rules.ruleReposService.noTables.txt"));
		}

		// make sure the components aren't already used by another transaction type
		if (checkForDuplicates(transaction) != null) {
			throw new ServiceException(
					new ResourceEntry("rules.ruleReposService.duplicate.txt"));
		}

		transaction.setLstupdtUser(_authorizationManager.getUsername());
		
		try {
			_dao.update("updateTransactionType", transaction);
			log.debug("...Transaction Type Updated.");	
			
			_dao.updateMultiple("updateTransactionComponents", transaction);
			log.debug("............transaction/components Updated.");

		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry("rules.ruleReposService.save.notSaved.txt"));
		}
	}
	
	/**
	* Delete the specific transaction type
	 * @param   transaction to be deleted.
	 * @throws  ServiceException, OptimisticLockException.
	 */
	@Override
	public List deleteTransactionType(TransactionDefinition transaction)
		throws ServiceException, OptimisticLockException {

		// A type still referenced by rules is not deleted. Those rules are returned instead, and
		// null means the delete went ahead.
		List<Map> rules = _dao.getAll("getRulesAssociatedWithTransactionType", transaction.getId(), Map.class);
		if (rules.size() > 0) {
			return rules;
		} else {

			//If the transaction type is not associated with any rule then the 
			//transaction type can be deleted.

			_dao.delete("deleteTransactionBusinessUnit", transaction);
			
			int rowsDeleted = _dao.deleteMultiple("updateTransactionComponents_delete", transaction);
			
			// _isDebug is read once when the object is built, so later log level changes do not
			// affect this line.
			if (_isDebug)
				log.info("Transaction/component records deleted :" + rowsDeleted);

			transaction.setLstupdtUser(_authorizationManager.getUsername());
			
			try {
				_dao.update("deleteTransactionType", transaction);
				log.debug("Transaction type deleted.");
				_dao.update("deleteTransactionActions", transaction.getId());
				return null;
			} //if no record was updated
			catch (NoRecordsUpdatedException dar) {
				throw new OptimisticLockException(new ResourceEntry("rules.ruleReposService.delete.notDeleted.txt"));
			}
		}
	}
	
	public Boolean checkForTables(TransactionDefinition transaction) throws ServiceException 
	{
		// Returns true when the list is null or empty.
		Boolean noTables = false;
		
		List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
		
		if (tableNames == null || tableNames.size() == 0) {
			noTables = true;
		}
		
		return noTables;
	}

	/**
	 * Get a list of the table names that are associated with the transaction defintion
	 * 
	 * @param transaction The Transaction Definition for which to list tables
	 * @throws ServiceException
	 */
    @Override
    public List<String> getTableNamesForTransactionDefinition(TransactionDefinition transaction) throws ServiceException {
          
    	List<TransactionDefinition> transactions = getStockTransactionsForTransactionType(transaction);
        // The set removes repeated table names, so the order of the returned list is not defined.
        Set<String> tableNames = new HashSet();
        for (TransactionDefinition t : transactions) {
        	String tableName = t.getTdrTableName();
        	// Blank or whitespace-only table names are skipped.
        	if (!StringUtil.isEmptyIgnoreSpace(tableName)) {
        		tableNames.add(t.getTdrTableName());
        	}
        }
        List<String> tables = new ArrayList(tableNames);
        return tables;
    }
	
    @Override
    public List getActionList() throws ServiceException,
    OptimisticLockException {
    	
    	Map params = new HashMap();
    	params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
    	
    	return _dao.retrieveList("getActionList", params);
    }
    
    @Override
    public List<String> getTransactionActionList(String transactionId) throws ServiceException,
    OptimisticLockException {
    	
    	Map params = new HashMap();
    	params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
    	params.put("transactionId", transactionId);
    	
    	return _dao.retrieveList("getTransactionActionList", params);
    }
    
    @Override
    public void saveTransactionActions(List<String> actionIds, String transactionId)
	 throws ServiceException, OptimisticLockException {
		
		Map params = new HashMap();
		params.put("username", _authorizationManager.getUsername());
		params.put("transactionId", transactionId);
		params.put("actions", actionIds);
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());

		_dao.update("updateTransactionActions", params);
    }
	
}
