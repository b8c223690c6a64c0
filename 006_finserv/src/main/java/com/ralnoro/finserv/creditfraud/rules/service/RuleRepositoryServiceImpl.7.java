/*
 * Serves the rules repository by reading and writing through the inherited `_dao`, mostly scoped
 * to the working business unit that `_authorizationManager` reports. It loads segment field
 * definitions into per-instance caches and builds field type lists either from alert table
 * metadata or from the application type model. It also manages transaction type definitions, whose
 * saves pass through ordered validations that rely on `getTransactionTypeDictionary` and
 * `checkForDuplicates`. Rule methods create rule items in the coding workflow, move a rule's score
 * association between models and attach legal prerequisite rules. `segFieldsMap` and `fieldMap`
 * live on the instance, so every caller of `getFieldsForSegmentDefinition` on one instance shares
 * them.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.alerts.AlertConstants;
import com.ralnoro.finserv.common.model.domain.ComponentType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TransactionTypeDetachedCollection;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.VariableType;
import com.ralnoro.finserv.common.model.domain.filters.ContainsNameFilter;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.ColumnMeta;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements
		RuleRepositoryService {

	private final Log log = LogFactory.getLog(getClass().getName());
	private final boolean _isDebug = log.isTraceEnabled();	
	
	/**
	 * Field definitions grouped by segment id; it is cleared and refilled on each call to
	 * `getFieldsForSegmentDefinition` that has a non-null segment definition.
	 */
	Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<Integer, List<FieldDefinition>>();
	/**
	 * Field definitions keyed by trimmed, upper-cased name; the shown code only adds to it and
	 * never clears it, so entries from earlier calls stay.
	 */
	Map<String, FieldDefinition> fieldMap = new HashMap<String, FieldDefinition>();


    /**
     * Queries field definitions in position order for the build, segment and the caller's business
     * units, then regroups them into `segFieldsMap` and returns the list for the requested
     * segment. With a null segment definition no query runs and null is returned.
     */
    @Override
    public List<FieldDefinition> getFieldsForSegmentDefinition(
			String fieldId,  SegmentDefinition segmentDefinition, 
    		int buildId, int segmentLength) throws AuthorizationException {
    	List<FieldDefinition> fields = null;
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	params.put("buildId", buildId);
    	if(segmentDefinition != null) {
	    	params.put("segmentId", segmentDefinition.getSegmentId());
	    	// The segment length is passed to the query under the key "segmentHeader".
	    	params.put("segmentHeader", segmentLength);
			params.put("businessUnitIDs", _authorizationManager.getBusinessUnitIds());
			// When fieldId is given, the query gets an extra key that narrows the result.
			if(fieldId != null)
				params.put("fieldId", fieldId);
	    	fields = _dao.getAll("getFieldDefinitionInPositionOrderForSegment", params, FieldDefinition.class);
	    	
	    	// Clearing first means the returned list holds only rows from this query; for example,
	    	// rows for segments 3 and 5 give two keys, and asking for segment 3 returns its rows
	    	// in query order.
	    	segFieldsMap.clear();
	    	for (FieldDefinition field : fields) {
				Integer segmentId = field.getSegmentId();
				List<FieldDefinition> segFields = segFieldsMap.get(segmentId);
				if (segFields == null) {
					segFields = new ArrayList<FieldDefinition>();
					segFieldsMap.put(segmentId, segFields);
				}
				segFields.add(field);
				String fieldName = field.getName();
				// The name is trimmed and written back before keying, so " Amount " and "AMOUNT"
				// land on the same `fieldMap` key and the later one replaces the earlier.
				fieldName = fieldName.trim();
				field.setName(fieldName);
				fieldMap.put(fieldName.toUpperCase(), field);
			}
    	} 

    	// If the query returned no rows for this segment, the map lookup yields null rather than
    	// an empty list.
    	return (segmentDefinition != null)?segFieldsMap.get(segmentDefinition.getSegmentId()):null;
	}

	@Override
	public Integer getSegmentLength(String segmentIdVersion) {
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("segmentIdVersion", segmentIdVersion);
		return (Integer) _dao.get("getSegmentLength", params, Integer.class);
	}

	
	/**
	 * Resolved on every call through the application initializer's web setup, so each method sees
	 * the current type model.
	 */
	private TypeModel getTypeModel() {
		return ApplicationInitializer.instance().initWeb().getTypeModel();
	}

	/**
	 * Only the ALERTS table type, matched case-insensitively, produces entries; any other name
	 * returns an empty list. name must not be null.
	 */
	@Override
	public List<FieldType> getFieldTypes(String name) {
		List<FieldType> ret = new ArrayList<FieldType>();
		if(name.equalsIgnoreCase(AlertConstants.TableType.ALERTS.name())) {
			// Column metadata of the alert and queue tables is extended with three named columns
			// that carry fixed SQL types.
			List<ColumnMeta> columnMetas = getDAO().getColumnMeta(new String[]{ AlertConstants.TableNames.FCM_ALERT.name(), AlertConstants.TableNames.FCM_QUEUE.name() });
			columnMetas.add(new ColumnMeta(null ,
					AlertConstants.TableFields.TRANSACTION_COUNT.name() ,
					java.sql.Types.INTEGER));
			columnMetas.add(new ColumnMeta(null ,
					AlertConstants.TableFields.MULTI_ORG_NODE.name() ,
					java.sql.Types.VARCHAR));
			columnMetas.add(new ColumnMeta(null ,
					AlertConstants.TableFields.TENANT_MULTI_ORG_NODE.name() ,
					java.sql.Types.VARCHAR));
			// Ids run from 0 in list order, so the fourth column gets id 3.
			long id=0;
			for(ColumnMeta columnMeta : columnMetas) {
				FieldType ft = new FieldType();
				ret.add(ft);
				ft.setId(id++);
				ft.setAltName(columnMeta.getColumnName());
				ft.setName(columnMeta.getColumnName());
				
				int type = columnMeta.getSqlType();
				// Maps JDBC type codes onto the rule variable types.
				switch(type) {
				case java.sql.Types.REAL:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.BIGINT:
				case java.sql.Types.FLOAT:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.INTEGER:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.TINYINT:
				case 101:
					// `matches` tests the whole name, so "TXN_AMT" becomes currency while
					// "TXN_AMOUNT" stays numeric.
					if(columnMeta.getColumnName().matches(".*_AMT"))
						ft.setVariableType(VariableType.CURRENCY.toString());
					else
						ft.setVariableType(VariableType.NUMERIC.toString());
					break;
				case java.sql.Types.DATE:
					ft.setVariableType(VariableType.DATE.toString());
					break;
				case java.sql.Types.TIME:
					ft.setVariableType(VariableType.TIME.toString());
					break;
				case java.sql.Types.TIMESTAMP:
					ft.setVariableType(VariableType.DATETIME.toString());
					break;
				// Every other code, VARCHAR included, becomes character; the two appended VARCHAR
				// columns therefore become character, and `TRANSACTION_COUNT` becomes numeric.
				default:
					ft.setVariableType(VariableType.CHARACTER.toString());
				}				
			}			
		}
		return ret;
	}
	
	/**
	 * With a transaction type, the type model filters by tenant, business unit and filter. Without
	 * one, all field types are taken through a `ContainsNameFilter` and then the caller's filter,
	 * which must be non-null in that branch.
	 */
	@Override
	public List<FieldType> getFieldTypes(TransactionType txnType, Integer tenantId, Long businessUnitId, Filter<FieldType> filter, String schema) throws ServiceException {
		List<FieldType> fieldTypes = new ArrayList<FieldType>();
		if(txnType != null) {
			fieldTypes = getTypeModel().getAllFieldsByTxnTypeName(txnType.getName(), tenantId, businessUnitId, filter);
		} else {
			fieldTypes = new ArrayList<FieldType>(getTypeModel().getFieldTypeModel().getAll(new ContainsNameFilter()));
			fieldTypes = filter.apply(fieldTypes);
		}
		return fieldTypes;
	}

	@Override
	public List<FieldType> getFieldTypes(List<Long> fieldIds)
			throws ServiceException {
		return getTypeModel().getFieldTypeModel().getByIDs(fieldIds);
	}

	/**
	 * Resolves the rule revision, turns each of its components into a component type key, and asks
	 * the type model for the matching field types. It throws when the rule is not found and never
	 * returns null.
	 */
	@Override
	public List<FieldType> getFieldTypes(Long businessUnitId, Integer baseRuleId, Integer revisionId, Filter<FieldType> filter, String schema) throws ServiceException {
		List<FieldType> ret = null;
		List<String> compKeys = new ArrayList<String>();
		
		RuleItemListEntry rule = getRepositoryRule(baseRuleId, revisionId);
		if(rule == null)
			throw new ServiceException(resourceBundleUtil.getString("rules.ruleAction.ruleRepoService.invalidRuleId.fmt.txt", 
					new Object[]{baseRuleId, revisionId, businessUnitId}));
		
		List<Component> comps = getRuleComponents(rule.getId());
		for (Component comp : comps) {
			// Each key combines the component value with its component field id.
			String createKey = ComponentType.createKey(comp.getComponentValue(), comp.getComponentFieldId());
			compKeys.add(createKey);
		}
		ret = getTypeModel().getFieldTypesByCompTypeNames(compKeys,businessUnitId, filter);
		if (ret == null) {
			ret = new ArrayList<FieldType>(0);
		}

		return ret;
	}
	
	@Override
	public List<TransactionType> getTransactionTypes(Long businessUnitId) throws ServiceException {
		List<TransactionType> ret = getTypeModel().getTransactionTypeModel().getAllByBusinessUnitId(businessUnitId);
		//Sort a detached copy of the transaction types, each by its acronym, or by its name when it has none
		List<TransactionType>copy = new TransactionTypeDetachedCollection(ret);
		Collections.sort( copy, new Comparator() {
		    @Override
		    public int compare(Object o1, Object o2) {
		      TransactionType t1 = (TransactionType) o1;
		      TransactionType t2 = (TransactionType) o2;
		      // If either acronym is missing, each side compares by its acronym or else its name;
		      // for example, acronym "POS" against a type named "ATM Withdrawal" with no acronym
		      // sorts "ATM Withdrawal" first. The comparison is case-sensitive.
		      if(t1.getAcronym()==null || t2.getAcronym()==null)
		    	  return (t1.getAcronym()!=null ? t1.getAcronym() : t1.getName()).compareTo(t2.getAcronym()!=null ? t2.getAcronym() : t2.getName());
		      else 
		    	  return t1.getAcronym().compareTo(t2.getAcronym());
		    }
		  } );
		
		return copy;
	}
	
	@Override
	public List<Map<String, Object>>getTransactionList(String stock, Long businessUnit) {
		// With a business unit, the list is filtered by stock and unit; without one, the stock
		// list is read with no parameters and stock is not passed.
		if( businessUnit!= null ){
    		Map<String,Object> params = new HashMap<String,Object>();
    		params.put("stock", stock);
    		params.put("businessUnit", businessUnit);
    		return _dao.getAll("getTransactionList", params, ITypeLiteral.MAP_SO.refClass() );
		}else{
    		return _dao.getAll("getStockTransactionList", null, ITypeLiteral.MAP_SO.refClass() );
		}
	}
		
	@Override
	public TransactionDefinition getTransactionDefinition(Long id) throws ServiceException {
		return (TransactionDefinition) _dao.get("getTxnDefinition", id, TransactionDefinition.class);
	}

	@Override
	public String createTransactionType(TransactionDefinition transaction) throws ServiceException {
		return createTransactionType(transaction, _authorizationManager.getWorkingBusinessUnitItem(), null);
		
	}
	
	/**
	 * Updates the type and its component links only when `checkForDuplicates` finds no other type
	 * with the same components, and returns "success" or "duplicate". A null reference map makes
	 * `checkForDuplicates` load one for the given unit.
	 */
	@Override
	public String createTransactionType(TransactionDefinition transaction, BusinessUnitItem bu, Map allTransactionReference) throws ServiceException {
		String message = "";
		if(checkForDuplicates(transaction, bu, allTransactionReference) == null) {
			_dao.update("updateTransactionType", transaction);
			
			// The count of component rows updated is only logged.
			int recs = _dao.updateMultiple("updateTransactionComponents", transaction);
			if (_isDebug) {
				log.info("records updated :" + recs);
				}
			message = "success";
		} else {
			message = "duplicate";
		}
		return message;
	}																															
	
	@Override
	public void saveStockTransactionBusinessUnit(List<String> transactionIds) throws ServiceException, OptimisticLockException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		params.put("transactions", transactionIds);
		_dao.updateMultiple("updateStockTransactionBusinessUnit", params);
	}
	
	/**
	 * Reports a duplicate when the query returns at least one row for this description, id and
	 * working business unit.
	 */
	public Boolean isDuplicateDesc(String desc, long id) throws ServiceException {
		boolean isDup = false;
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("desc", desc);
		params.put("id", id);
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		List dups = _dao.getAll("getDuplicateDescs", params, ITypeLiteral.MAP_SO.refClass());
		if (!dups.isEmpty()) {
			isDup = true;
		}
		return isDup;
	}
	
	/**
	 * Walks a map of transaction id to component ids and returns the definition of the first other
	 * transaction whose components cover this one's, or null. `HashMap` iteration order decides
	 * which match is first when several exist.
	 */
	@Override
	public TransactionDefinition checkForDuplicates(TransactionDefinition transaction, BusinessUnitItem bu, Map<Integer, List<Integer>> allTransactionReference) throws ServiceException {
		//compare the transaction id's with existing txn/comps
		Integer dupTranId = null;
		TransactionDefinition transactionType = null;
		if(allTransactionReference == null) {
			allTransactionReference = getTransactionTypeDictionary(bu.getBuId());			
		}
		Iterator<Entry<Integer, List<Integer>>> entries = allTransactionReference.entrySet().iterator();
		while(entries.hasNext()) {
		    Entry<Integer, List<Integer>> entry = entries.next();
		    List components = entry.getValue();
		    // Only entries with the same component count as `getComponents()` are compared, so a
		    // superset with more components never matches.
		    if(components.size() == transaction.getComponents().size()) {			    	
			    // Component ids come from a space-separated string; for "12 15 x" the list becomes
			    // [12, 15], since "x" fails to parse and is skipped.
			    List compListStr = Arrays.asList(transaction.getComponentIds().split(" "));
			    List compListInt = new ArrayList();
			    //parse the component ids; tokens that are not numbers are skipped
			    for (int j = 0; j < compListStr.size(); j++) {
			    	try {
				    	compListInt.add(Integer.parseInt((String) compListStr.get(j)));
			    	} catch(NumberFormatException nfe) {
			    		;
			    	}
				}

			    // For example, entry 7 → [12, 15] against transaction 9 with components "12 15"
			    // makes 7 the duplicate. An entry whose key equals this transaction's own id is
			    // passed over, so a type never matches itself; getId() must be non-null.
			    if(components.containsAll(compListInt)) {
			    	if(!(((Integer)entry.getKey()).intValue() == transaction.getId().intValue())) {
			    		dupTranId = (Integer)entry.getKey();
					    break;			    		
			    	}
			    }
		    } 
		}
		if(dupTranId != null) {
			transactionType = getTransactionDefinition(dupTranId.longValue());
		}
		return transactionType;
	}
	
	/**
	 * Inserts a new type carrying the description and current user, then links it to the business
	 * unit and creates its actions. The unit id is set on the same object after the insert so that
	 * the two follow-up statements can read it.
	 */
	@Override
	public TransactionDefinition createTransactionType(BusinessUnitItem bu, String desc) throws ServiceException {
		TransactionDefinition newTxn = new TransactionDefinition();
		newTxn.setLstupdtUser(_authorizationManager.getUsername());
		newTxn.setDesc(desc);
		_dao.create("createTransactionType", newTxn);
		log.debug("...TransactionType Created.");
		newTxn.setBusinessUnitId(bu.getBuId());
		_dao.update("createTransactionBusinessUnit", newTxn);
		_dao.update("createTransactionActions", newTxn);
		log.debug("............Newly inserted new transaction type key: " + newTxn.getId());
		return newTxn;
	}
	
	
	@Override
	public void saveTransactionType(TransactionDefinition transaction) throws ServiceException, OptimisticLockException {
		// Checks run in a fixed order: missing description, duplicate description, no tables,
		// duplicate components. The first one that fails throws a `ServiceException` carrying its
		// resource key.
		if (StringUtil.isEmpty(transaction.getDesc())) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.missingDesc.txt"));
		}
		if (isDuplicateDesc(transaction.getDesc(), transaction.getId())) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.duplicateDesc.txt"));
		}
		if (checkForTables(transaction)) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.noTables.txt"));
		}
		if (checkForDuplicates(transaction, _authorizationManager.getWorkingBusinessUnitItem(),null) != null) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.duplicate.txt"));
		}
		
		// The last-update user is set before both updates.
		transaction.setLstupdtUser(_authorizationManager.getUsername());
		try
		{
			_dao.update("updateTransactionType", transaction);
			log.debug("...Transaction Type Updated.");
				
			_dao.updateMultiple("updateTransactionComponents", transaction);
			log.debug("............transaction/components Updated.");
		}
		catch(NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry("rules.ruleReposService.save.notSaved.txt"));
		}
		
	}

	/**
	 * Returns the rules that still use the type and deletes nothing if there are any. Otherwise it
	 * removes the business unit link, the component links, the type and its actions, and returns
	 * null.
	 */
	@Override
	public List deleteTransactionType(TransactionDefinition transaction) throws ServiceException, OptimisticLockException{
		//check for rules using this transaction type
		List<Map> rules = _dao.getAll("getRulesAssociatedWithTransactionType", transaction.getId(), Map.class);
		if(rules.size() > 0) {
			return rules;
		} else {
			_dao.delete("deleteTransactionBusinessUnit", transaction);
	
			int rowsDeleted = _dao.deleteMultiple("updateTransactionComponents_delete", transaction);
			if (_isDebug) {
				log.info("Transaction/component records deleted :" + rowsDeleted);
				}
			transaction.setLstupdtUser(_authorizationManager.getUsername());
	
			// The business unit and component rows have already been deleted by this point when
			// either of these updates reports no rows and becomes an `OptimisticLockException`.
			try
			{
				_dao.update("deleteTransactionType", transaction);
				log.debug("Transaction type deleted.");
				_dao.update("deleteTransactionActions", transaction.getId());
			}
			catch(NoRecordsUpdatedException dar) {
				throw new OptimisticLockException(new ResourceEntry("rules.ruleReposService.delete.notDeleted.txt"));
			}
		}
		return null;
	}
	
	/**
	 * Returns true when the type has no tables; `saveTransactionType` rejects that case.
	 */
	public Boolean checkForTables(TransactionDefinition transaction) throws ServiceException {
		Boolean noTables = false;
		List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
		if(tableNames == null || tableNames.size() == 0) {
			noTables = true;
		}
		return noTables;
	}
	
	/**
	 * Collects the distinct non-blank table names of the type's stock transactions. The list order
	 * follows the `HashSet` and is not defined.
	 */
	@Override
	public List<String> getTableNamesForTransactionDefinition(TransactionDefinition transaction) throws ServiceException {
		List<TransactionDefinition> transactions = getStockTransactionsForTransactionType(transaction);
		Set<String> tableNames = new HashSet<String>();
		for (TransactionDefinition t : transactions) {
			String tableName = t.getTdrTableName();
			if(!StringUtil.isEmptyIgnoreSpace(tableName)) {
				tableNames.add(tableName);
			}
		}
		List<String> tables = new ArrayList<String>(tableNames);
		return tables;
	}
	
	/**
	 * Actions offered to the working business unit.
	 */
	@Override
	public List getActionList() throws ServiceException, OptimisticLockException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("businessUnitId",_authorizationManager.getWorkingBusinessUnitItem().getBuId());
    	return _dao.getAll("getActionList", params, ITypeLiteral.MAP_SO.refClass());		
	}
	
	@Override
	public List<String> getTransactionActionList(Long transactionId) throws ServiceException, OptimisticLockException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("businessUnitId",_authorizationManager.getWorkingBusinessUnitItem().getBuId());
		params.put("transactionId", transactionId);
    	return _dao.getAll("getTransactionActionList", params, String.class);		
	}

	/**
	 * Sends the action ids for one transaction together with the user and working business unit in
	 * a single update.
	 */
	@Override
	public void saveTransactionActions(List<String> actionIds, Long transactionId) throws ServiceException, OptimisticLockException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
		params.put("transactionId", transactionId);
		params.put("actions", actionIds);
		params.put("businessUnitId",_authorizationManager.getWorkingBusinessUnitItem().getBuId());
		_dao.update("updateTransactionActions", params);		
	}
	
	@Override
	public List getActionsUsedByRules(Long transactionId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("transactionId", transactionId);
		return _dao.getAll("getActionsUsedByRules", params, Integer.class);
	}	
	
	@Override
	public List getTxnTypesUsedByRules(Long businessUnitId, Long transactionId)
      throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("buId", businessUnitId);
    params.put("transactionId", transactionId);
    return _dao.getAll("getTxnTypesUsedByRules", params, Integer.class);
  }	

	/**
	 * Saves the rule code, moves the rule's score association from the old model's first result
	 * field to the new model's, and then for guided rules saves the expression JSON. The same
	 * params map is reused, so the association statements also receive the "rule" entry.
	 */
	@Override
	public void saveNewRuleModelScore(RuleItem rule, Long oldModelId, Long newModelId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		//save the rule code first
		params.put("rule", rule);
		_dao.update("updateRuleCode", params);
		
		//then move the rule's score association from the old model to the new one
		params.put("ruleId", rule.getId());
		params.put("newModelId", newModelId);
		params.put("oldModelId", oldModelId);
		
		ModelScore oldModel = getModelScoreService().getModelScore(oldModelId);
		ModelScore newModel = getModelScoreService().getModelScore(newModelId);

		// Only the result field at index 0 of each model is compared and moved.
		int oldScoreId = oldModel.getResultFieldId(0);
		int newScoreId = newModel.getResultFieldId(0);
		
		//Delete the previous association with the NEW model
		try {
			// When both models share a score field, for example 40 and 40, no delete runs and only
			// the association update follows.
			if(oldScoreId != newScoreId)
			{
				params.put("oldScoreId", oldScoreId);
				params.put("newScoreId", newScoreId);
				_dao.delete("deleteIfExists", params);
			}
		} catch(NoRecordsUpdatedException e)
		{
			// Absence of a prior association is logged, not thrown.
			log.error("No existing association with the new score field.");
		}

		try {
			_dao.update("updateRuleModelScore", params);
		} catch(NoRecordsUpdatedException e)
		{
			log.error("This rule is already associated with the new model's score field. No records were updated");
		}
		
      if (rule.isGuidedRule()) {
        try
        {
          // Cleared so that the guided rule update sees only the expression JSON and id. Reading
          // the expression JSON can raise `ExpressionException`, which is rethrown as a
          // `ServiceException`.
          params.clear();
          params.put("expressionJson", rule.getExpressionJson());
          params.put("id", rule.getId());
        }
        catch(ExpressionException e)
        {
          throw new ServiceException(e.getLocalizedMessage(), e);
        }
        _dao.updateAssociations("updateGuidedRule",params);
      }		
	}
	
	/**
	 * Builds the dictionary that `checkForDuplicates` reads. It makes one query for the
	 * transaction ids and then one query per id for its component values, reusing params with "id"
	 * overwritten each time.
	 */
	@Override
	public Map<Integer, List<Integer>> getTransactionTypeDictionary(Long buId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("businessUnitId", buId);
		List<Integer> tranIds = _dao.getAll("getTransactionsAssociatedWithComponents", params, Integer.class);
		Map<Integer, List<Integer>> transactionDefinitionDictionary = new HashMap<Integer, List<Integer>>();
		for(int i=0 ; i<tranIds.size(); i++) {
			params.put("id", tranIds.get(i));
			List<Integer> components = _dao.getAll("getComponentValues", params, Integer.class);
			transactionDefinitionDictionary.put(tranIds.get(i), components);
		}
		return transactionDefinitionDictionary;
	}

	/**
	 * Allocates a base rule when none is set, stamps the current user as creator, updater and
	 * checkout holder with the current time, and starts the rule in the coding workflow, not
	 * pending, at lock version 0. The rule is inserted, then its multi-org rows are written, and
	 * only then are rule slots acquired.
	 */
	@Override
	public void createItem(RuleItemImpl rule) throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException {
		if (rule.getBaseRuleId() == null) {
			rule.setBaseRuleId(addBaseRule().getId());
		}
		Date date = new Date();
		rule.setCreateUser(getUser());
		rule.setLastUpdateUser(getUser());
		rule.setCheckoutUser(getUser());
		rule.setCheckoutTime(date);
		rule.setWorkflow(Workflow.CODING);
		rule.setPendingApproval(Boolean.FALSE);
		rule.setLockVersion(new Short(Short.parseShort("0")));
		_dao.create("createRule", rule);
		_dao.updateMultiple("updateRuleMultiOrgs", rule);
		acquireRuleSlots(rule);
	}
	
	
	/**
	 * Loads the rule's dependencies from storage when the rule has none in memory, marks each one
	 * strong, and links each to the first possible rule with the same base rule id.
	 */
	private void setStrongDependencies(RuleItemImpl rule) throws ServiceException {
		
		List<RuleDependencyImpl> ruleDependencies = rule.getRuleDependencyList();
		if(ruleDependencies == null || ruleDependencies.isEmpty()) {
			ruleDependencies = getRuleDependencies(rule.getId());
			rule.setRuleDependencies(new HashSet<RuleDependencyImpl>(ruleDependencies));
		}
		List<RuleItemImpl> possibles = getPossibles(rule);
		for (RuleDependencyImpl ruleDependency : ruleDependencies) {
			ruleDependency.setDependencyType(RuleDependencyImpl.DependencyTypes.STRONG);
			for(RuleItemImpl possible : possibles) {
				// Base rule ids are compared by their `toString` text, so ids of different numeric
				// types with equal text, such as 42 and 42, match.
				if(ruleDependency.getBaseRuleId().toString().equals(possible.getBaseRuleId().toString())){
					ruleDependency.setRule(possible);
					break;
				}
			}
		}
	}
	
	/**
	 * For each rule, reloads the repository rule by id, computes its possible rules from that
	 * reloaded copy, and adds them to the rule object from the list.
	 */
	@Override
	public void setLegalPreReqRules(List<RuleItemImpl> xRules) throws ServiceException {
		for(int i=0; i<xRules.size(); i++) {
			RuleItemImpl rule = xRules.get(i);
			RuleItem ruleWithComponents = getRepositoryRule(xRules.get(i).getId());
			List<RuleItemImpl> possibles = getPossibles(ruleWithComponents);
			rule.addAllLegalPreReqRules(possibles);
		}
	}

}
