/*
 * Looks up field types for repository rules and maintains transaction types: their descriptions,
 * component sets, business-unit links and deletion. Field types for a rule come from turning each
 * of the rule's components into a type key and passing the keys to the type model. Saving a
 * transaction type runs its checks in a fixed order (description present, description unique, at
 * least one stock table, no other transaction with the same components) before it updates the
 * definition row and its component links. Database access goes through the shared `_dao`, and the
 * acting user and working business unit come from `_authorizationManager`. An update that changes
 * no record is reported as OptimisticLockException.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.model.domain.ComponentType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.MessageTypeDetachedCollection;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.tas.TASClient;
import com.ralnoro.finserv.common.tas.TASClientException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.rest.representations.Queries;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes {

	
	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * Read once when the instance is built, so a later change of log level does not turn the
	 * guarded info messages on or off.
	 */
	private final boolean _isDebug = log.isDebugEnabled();
	
	@SuppressWarnings("unused")
	@Override
	public List<FieldType> getFieldTypes(Long businessUnitId, Integer baseRuleId, Integer revisionId,
			final Filter<FieldType> filter, TASClient client, String schema)
			throws ServiceException {
		List<FieldType> ret = null;
		List<String> compKeys = new ArrayList<String>();

		 // An unknown base rule and revision pair stops here with a message that names both ids
		 // and the business unit.
		 RuleItemListEntry rule = getRepositoryRule(baseRuleId, revisionId);
	        if (rule == null)
	        {
	          throw new ServiceException(ResourceBundleUtil.getString("rules.ruleAction.ruleRepoService.invalidRuleId.fmt.txt", new Object[] { baseRuleId, revisionId, businessUnitId }));
	        }
		
		List<Component> comps = getRuleComponents(rule.getId());
		for (Component comp : comps) {
			// Each key joins the component's value with its field id, so one key is produced per
			// rule component.
			String createKey = ComponentType.createKey(
					comp.getComponentValue(), comp.getComponentFieldId());
			compKeys.add(createKey);
		}
		ret = getTypeModel().getFieldTypesByCompTypeNames(compKeys, businessUnitId, filter);
		// A null answer from the type model becomes an empty list, so callers never get null back.
		if (ret == null)
			ret = new ArrayList<FieldType>(0);

		return ret;
	}

	private List<FieldType> getCounts(String schema, String name, List<FieldType> fieldTypes, TASClient client) throws ServiceException{
		
		// Only the name and schema are set on the query; the client fills counts into the passed
		// list, and that same list is returned.
		Queries jsonBody = Queries.valueOf(null, null, null, name, schema);

		try {
			client.counts(jsonBody, fieldTypes);
		} catch (MalformedURLException | TASClientException | URISyntaxException e) {
			// Client and URL failures are rethrown as ServiceException with the original exception
			// kept as the cause.
			throw new ServiceException(e.getLocalizedMessage(), e);
		}
        
		return fieldTypes;
		
	}
	

	
	@Override
	public List<TransactionType> getTransactionTypes() throws ServiceException {
		TypeModel mm = getTypeModel();

		@SuppressWarnings("unchecked")
		Collection<TransactionType> ret = mm.getTransactionTypeModel()
				.getAll();

		// The type model's collection is returned wrapped in a MessageTypeDetachedCollection, not
		// as the raw collection.
		return new MessageTypeDetachedCollection(ret);

	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<HashMap> getTransactionList(String stock, Long businessUnit) {
        List<HashMap> retList = null;
		
		// With a business unit, the query is filtered by stock and unit; without one, the stock
		// list is read with no parameters and `stock` is ignored.
		if (businessUnit != null) {

	        Map params = new HashMap();
                                  
	        params.put("stock",stock);
	        params.put("businessUnit",businessUnit);
	  
	        retList = _dao.retrieveList("getTransactionList", params);
		}
		else {
			
		    retList = _dao.retrieveList("getStockTransactionList", null);
		}

		return retList;
	}
	
	@Override
	public TransactionDefinition getTransactionDefinition(Long id) throws ServiceException {
		TransactionDefinition transaction = (TransactionDefinition)_dao.retrieve("getTxnDefinition", id);
        
		return transaction;

	}
	
	public String getTransactionTypeLabel(TransactionDefinition transaction) throws ServiceException{

		// A null component id string causes a NullPointerException at the first comparison below,
		// unless the selector map is empty.
		String txnCompIds = transaction.getComponentIds();
		if(_isDebug)
			log.info("txnCompIds=" + txnCompIds);
		
		Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(transaction.getBusinessUnitId());
		Map tranCompsMap = (Map)sasEditorSelectorMaps.get("tranCompsMap");
		
		Iterator<String> it = tranCompsMap.keySet().iterator();
		while(it.hasNext())
		{
			String tranId = it.next();
			String tranCompIds = StringUtils.join(((Set<String>)tranCompsMap.get(tranId)), " ");
			if(_isDebug)
				log.info("tranCompIds=" + tranCompIds);
			
			// The match is an exact string compare against the set joined with spaces, so it
			// depends on the set's iteration order: ids "3 7" do not match a set that joins as "7
			// 3".
			if(txnCompIds.equals(tranCompIds))
			{
				Map tranLabelMap = (Map)sasEditorSelectorMaps.get("tranLabelMap");
				
				// The label for the first matching transaction is returned; if nothing matches,
				// the method returns null.
				return (String)tranLabelMap.get(tranId);
			}
		}
		
		return null;
		
		
	}

	@Override
	public String createTransactionType(TransactionDefinition transaction) throws ServiceException {
		String message = "";
		// Nothing is written when another transaction already has the same components; the outcome
		// is reported as "success" or "duplicate" rather than thrown.
		if (this.checkForDuplicates(transaction) == null) {
			_dao.update("updateTransactionType", transaction);
	        int recs = _dao.updateMultiple("updateTransactionComponents", transaction);
	        
	        if(_isDebug)
	        	log.info("records updated :" + recs);
	        
        	message = "success";
		} else {
			message = "duplicate";
		}
		
		return message;
		
	}

	@Override
	public void saveStockTransactionBusinessUnit(List<String> transactionIds) throws ServiceException, OptimisticLockException {
        Map params = new HashMap();
        
        // The acting user and working business unit are added to the given transaction ids so the
        // stock transactions are linked in one multi-row update.
        params.put("username",_authorizationManager.getUsername());
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        params.put("transactions", transactionIds);
  
        _dao.updateMultiple("updateStockTransactionBusinessUnit", params);
		
	}
	
	public Boolean isDuplicateDesc(String desc, long id) throws ServiceException
	{
		boolean isDup = false;
        Map params = new HashMap();
        
        params.put("desc",desc);
        params.put("id",id);
  
        // Any returned row counts as a duplicate; the current id is sent with the description to
        // the query.
        List dups = _dao.retrieveList("getDuplicateDescs", params);
        
        if(dups.size() > 0)
        	isDup = true;
        
        return isDup;
		
	}

	@SuppressWarnings("rawtypes")
	public TransactionDefinition checkForDuplicates(TransactionDefinition transaction) throws ServiceException { 
		Integer dupTranId = null;
		TransactionDefinition transactionType = null;
        List tranIds = null;
        
		Map params = new HashMap();
        
        // Candidates are limited to the working business unit, and the current transaction id is
        // passed so the query can take it into account.
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
	    params.put("currTranId", transaction.getId());
		
		tranIds = _dao.retrieveList("getTransactionsAssociatedWithComponents", params);
		
		// The same parameter map is reused for every query in the loop, and "id" is overwritten on
		// each pass.
		params.put("transactionIds", tranIds);
		
		for(int i = 0; i<tranIds.size(); i++)
		{
			params.put("id", tranIds.get(i));
			
			int componentCount = (Integer)_dao.retrieve("getComponentCount", params);
			// A candidate is examined further only when its stored component count equals the size
			// of this transaction's component list.
			if(componentCount == transaction.getComponents().size())
			{
				List components = _dao.retrieveList("getComponentValues", params);
				List compListStr = Arrays.asList(transaction.getComponentIds().split(" "));
				List compListInt = new ArrayList();
				for(int j=0; j<compListStr.size(); j++)
				{
					try
			        {
						// Tokens that are not integers are skipped silently, so "4 x 9" is checked
						// as the components 4 and 9.
						compListInt.add(Integer.parseInt((String)compListStr.get(j)));
			
			        } catch (NumberFormatException nfe) {};
					
				}
				// containsAll compares with equals, so stored values match only when the DAO
				// returns them as Integer objects. Example: a candidate with count 2 that holds 4
				// and 9 matches ids "4 9".
				if(components.containsAll(compListInt))
				{
					dupTranId = (Integer)tranIds.get(i);
					break;
				}
			}
			
		}	
		if(dupTranId != null)
		{
			// The first matching candidate is reloaded as a full definition; the method returns
			// null when no candidate matches.
			transactionType = getTransactionDefinition(dupTranId.longValue());
			
		}
		
		return transactionType;
	}


	@Override
	public TransactionDefinition createTransactionType(String desc) throws ServiceException {
		TransactionDefinition newTxn = new TransactionDefinition();
		newTxn.setLstupdtUser(_authorizationManager
				.getUsername());
		newTxn.setDesc(desc);

		//insert transaction definition
		_dao.create("createTransactionType", newTxn);
		log.debug("...TransactionType Created.");

		//link the new transaction type to the working business unit
		newTxn.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
		_dao.update("createTransactionBusinessUnit", newTxn);
		log.debug("............Newly inserted new transaction type key: "+ newTxn.getId());

		
        return newTxn;		
	}

	@Override
	public void saveTransactionType(TransactionDefinition transaction)
	throws ServiceException, OptimisticLockException {

		// The checks run in this order, and the first one that fails throws a ServiceException
		// with its resource key, so nothing is written.
		if (StringUtil.isEmpty(transaction.getDesc())) {
			throw new ServiceException(new ResourceEntry(
			"rules.ruleReposService.missingDesc.txt"));
		}
       
		if (isDuplicateDesc(transaction.getDesc(), transaction.getId())) {
			throw new ServiceException(new ResourceEntry(
			"rules.ruleReposService.duplicateDesc.txt"));
		}
        
		// A true result means the transaction type has no stock tables.
		if (checkForTables(transaction)) {
			throw new ServiceException(new ResourceEntry(
			"rules.ruleReposService.noTables.txt"));
		}
        
		if (checkForDuplicates(transaction) != null) {
			throw new ServiceException(new ResourceEntry(
			"rules.ruleReposService.duplicate.txt"));
		}

		transaction.setLstupdtUser(_authorizationManager.getUsername());
		try {
			_dao.update("updateTransactionType", transaction);
			log.debug("...Transaction Type Updated.");
			
	        _dao.updateMultiple("updateTransactionComponents", transaction);
	        log.debug("............transaction/components Updated.");
	        
		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry(
			"rules.ruleReposService.save.notSaved.txt"));
		}
	}
	

	@SuppressWarnings("rawtypes")
	@Override
	public List deleteTransactionType(TransactionDefinition transaction)
	throws ServiceException, OptimisticLockException {

		//make sure there are no rules associated with this transaction...if there are they need to be deleted first
		List rules =  _dao.retrieveList("getRulesAssociatedWithTransactionType", transaction.getId());
		
		// When any rule still refers to the type, those rules are returned and nothing is deleted;
		// on a successful delete the method returns null.
		if (rules.size() > 0)
		{
			// return the associated rules instead of deleting
			return rules;
		}
		
	
		//delete transaction/business units
		_dao.delete("deleteTransactionBusinessUnit", transaction);

		//delete transaction/component associations
        int rowsDeleted = _dao.deleteMultiple("updateTransactionComponents_delete", transaction);
        
        if(_isDebug)
        	log.info("Transaction/component records deleted :" + rowsDeleted);
	
        transaction.setLstupdtUser(_authorizationManager.getUsername());
        
		try {
			//delete the transaction
			_dao.update("deleteTransactionType", transaction);
			 
			log.debug("Transaction type deleted.");
			
		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry(
			"rules.ruleReposService.delete.notDeleted.txt"));
		}
		
		return null;
	}

	// returns true when the transaction type has no tables
	public Boolean checkForTables(TransactionDefinition transaction) 
		throws ServiceException 
	{ 
		Boolean noTables = false;
		List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
		
		// A null list and an empty list are both treated as having no tables.
		if(tableNames == null || tableNames.size() == 0)
			noTables = true;
		
		return noTables;
	}

	@Override
	public List<String> getTableNamesForTransactionDefinition(TransactionDefinition transaction) throws ServiceException {
		List<TransactionDefinition> transactions = getStockTransactionsForTransactionType(transaction);
		
		// A HashSet removes repeated table names, so the returned order is not defined. Example:
		// stocks with tables "A", "A" and " " yield ["A"], because blank names are skipped.
		Set<String> tableNames = new HashSet<String>();
		for(TransactionDefinition t:transactions)
		{
			String tableName = t.getTdrTableName();
			if(!StringUtil.isEmptyIgnoreSpace(tableName))
				tableNames.add(tableName);			
		}
		List<String> tables = new ArrayList<String>(tableNames);
		return tables;
	}
}
