package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.alerts.AlertConstants;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TransactionTypeDetachedCollection;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.VariableType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.ColumnMeta;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService
{
    private final Logger log = LogManager.getLogger(this.getClass().getName());
    /**
     * The trace level is read once when the object is built. These flags gate the log.info calls,
     * so later level changes are not seen.
     */
    private final boolean _isDebug = log.isTraceEnabled();
    
    /** Map rec segmentId level list of FieldDefinition */
    Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<Integer, List<FieldDefinition>>();
    
    /** Map of upper-case field name to FieldDefinition */
    Map<String, FieldDefinition> fieldMap = new HashMap<String,FieldDefinition>();

    /** Map rec segIdVersion level SegmentDefinition */
    Map<String, SegmentDefinition> segIdVerSegmentMap = new HashMap<String, SegmentDefinition>();

    @Override
    public SegmentDefinition getSegmentForTenant(String segmentIdVersion) throws ServiceException
    {
        Map params = new HashMap();
        params.put("tenantMultiOrgId", getRulesService().getUsableTenantNode().getId());
        params.put("segmentIdVersion", segmentIdVersion);
        List<SegmentDefinition> segmentDefinitions = _dao.getAll("getSegmentDefinitionForTenant", params, SegmentDefinition.class);
        // Only the first matching segment is used, and null means the tenant has none.
        if (segmentDefinitions.size() > 0) {
            return segmentDefinitions.get(0);
        }

        return null;
    }
    
    @Override
    public SegmentDefinition getSegmentForSegId(String segIdVersion)
    { 
        // The lookup key is the first six characters of the trimmed id, so input shorter than six
        // characters after trimming returns null. For example, "ABCD12 " gives the key "ABCD12".
        if ( StringUtil.isEmptyIgnoreSpace(segIdVersion) || segIdVersion.trim().length() < 6) return null;
        String segIdV = segIdVersion.trim().substring(0, 6);
        SegmentDefinition sd = segIdVerSegmentMap.get(segIdV);
        if ( sd == null ) {
            //try internal SegId with ##
            String segIdVInternal = org.apache.commons.lang.StringUtils.overlay(segIdVersion.trim(),"##", 4, 6);
            try
            {
                // If there is no exact entry, characters 4 and 5 are replaced with "##" and the
                // cache is searched for that generic entry. For example, "ABCD12" is looked up as
                // "ABCD##".
                sd = segIdVerSegmentMap.get(segIdVInternal.substring(0, 6));
                if ( sd != null ){
                    // The generic entry is cloned before it is changed, so the cached "##"
                    // template keeps its own id and acronym. The clone takes the full trimmed id,
                    // the two variable characters (here "12") as its identifier, and those
                    // characters written over acronym positions 1 and 2.
                    sd = (SegmentDefinition)sd.clone();
                    sd.setSegIdVersion(segIdVersion.trim());
                    sd.setVarSegIdentifier(segIdV.substring(4, 6));
                    sd.setAcronym(org.apache.commons.lang.StringUtils.overlay(sd.getAcronym(), sd.getVarSegIdentifier(), 1, 3));
                }
            }
            catch (CloneNotSupportedException e)
            {
            }
        }
        return sd;
    }
    
    /**
     * Retrieve a list of FieldDefinition records for a particular segmentDefinition
     * @param fieldId the fieldId of a specific field we want (pass
     * null to get all fields)
     * @param segmentDefinition the segmentDefinition for the fields
     * we want
     * @return List<FieldDefinition> the list of fields that belong to the
     * specified segment.
     * @throws AuthorizationException 
     */
    @Override
    public List<FieldDefinition> getFieldsForSegmentDefinition(String fieldId, SegmentDefinition segmentDefinition, int buildId, int segmentLength) throws AuthorizationException
    {
        HashMap params = new HashMap();
        params.put("buildId", buildId);
        if(segmentDefinition != null) {
            params.put("segmentId", segmentDefinition.getSegmentId());
            params.put("segmentHeader", segmentLength);
            params.put("businessUnitIDs", _authorizationManager.getBusinessUnitIds());
            if(fieldId != null){
                params.put("fieldId", fieldId);
            }
            List <FieldDefinition> fields = _dao.getAll("getFieldDefinitionInPositionOrderForSegment", params, FieldDefinition.class);
            
            // The grouping is rebuilt on every call, so a list returned earlier is no longer held
            // here after the next call. fieldMap is not cleared, so it keeps fields from every
            // call, and a later field with the same upper-case name replaces the earlier one.
            segFieldsMap.clear();
            for (FieldDefinition field : fields)
            {
                Integer segmentId = field.getSegmentId();
                List<FieldDefinition> segFields = segFieldsMap.get(segmentId);
                if(segFields == null) {
                    segFields = new ArrayList<FieldDefinition>();
                    segFieldsMap.put(segmentId, segFields);
                }
                segFields.add(field);
                // Names are trimmed on the returned objects themselves. fieldMap keys are the
                // trimmed, upper-cased names, so lookups must be upper case.
                String fieldName = field.getName();
                fieldName = fieldName.trim();
                field.setName(fieldName);
                fieldMap.put(fieldName.toUpperCase(), field);
            }
        }
        // This returns null when segmentDefinition is null, and also when the query returned no
        // fields for that segment id.
        return (segmentDefinition != null ? segFieldsMap.get(segmentDefinition.getSegmentId()) : null);
    }

    @Override
    public Integer getSegmentLength(String segmentIdVersion)
    {
        Map params = new HashMap();
        params.put("segmentIdVersion", segmentIdVersion);
        return (Integer) _dao.get("getSegmentLength", params, Integer.class);
    }

    private TypeModel getTypeModel()
    {
        return ApplicationInitializer.instance().initWeb().getTypeModel();
    }

    @Override
    public List<FieldType> getFieldTypes(String name)
    {
        List<FieldType> ret = new ArrayList<FieldType>();
        // Only the ALERTS table type, matched case-insensitively, yields fields. Any other name
        // gives an empty list, and a null name throws.
        if (name.equalsIgnoreCase(AlertConstants.TableType.ALERTS.name())) {
            List<ColumnMeta> columnMetas = this.getDAO().getColumnMeta(new String[] { AlertConstants.TableNames.FCM_ALERT.name(), AlertConstants.TableNames.FCM_QUEUE.name() });
            // Three computed alert fields are added after the real columns. They use
            // java.sql.Types 4 (INTEGER) and 12 (VARCHAR).
            columnMetas.add(new ColumnMeta(null, AlertConstants.TableFields.TRANSACTION_COUNT.name(), 4));
            columnMetas.add(new ColumnMeta(null, AlertConstants.TableFields.MULTI_ORG_NODE.name(), 12));
            columnMetas.add(new ColumnMeta(null, AlertConstants.TableFields.TENANT_MULTI_ORG_NODE.name(), 12));
            // Ids are positions in the list, starting at 0 in column order, so they change if the
            // column order changes.
            long id = 0;
            for (ColumnMeta columnMeta : columnMetas) {
                FieldType ft = new FieldType();
                ret.add(ft);
                ft.setId(id++);
                ft.setAltName(columnMeta.getColumnName());
                ft.setName(columnMeta.getColumnName());
                int type = columnMeta.getSqlType();
                // Numeric SQL types become CURRENCY when the column name ends in "_AMT", compared
                // case-sensitively, and NUMERIC otherwise. DATE, TIME and TIMESTAMP map to their
                // own types, and all other types become CHARACTER.
                switch (type) {
                    case Types.TINYINT:
                    case Types.BIGINT:
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE:
                    case 101:
                        // should be smarter when determining the variable type.
                        if (columnMeta.getColumnName().matches(".*_AMT")) {
                            ft.setVariableType(VariableType.CURRENCY.toString());
                        } else {
                            ft.setVariableType(VariableType.NUMERIC.toString());
                        }
                        break;
                    case Types.DATE:
                        ft.setVariableType(VariableType.DATE.toString());
                        break;
                    case Types.TIME:
                        ft.setVariableType(VariableType.TIME.toString());
                        break;
                    case Types.TIMESTAMP:
                        ft.setVariableType(VariableType.DATETIME.toString());
                        break;
                    default:
                        ft.setVariableType(VariableType.CHARACTER.toString());
                }
            }
        }
        return ret;
    }

    @Override
    public List<FieldType> getFieldTypes(TransactionType txnType, Integer tenantId, Long businessUnitId, Filter<FieldType> filter, String schema)
            throws ServiceException
    {
        List<FieldType> fieldTypes = new ArrayList<FieldType>();
        // filter is applied directly only when txnType is null, so it must not be null in that
        // case. tenantId is used only when a transaction type is given.
        if (txnType != null) {
            // only get fields for the transaction type specified.
            fieldTypes = getTypeModel().getAllFieldsByTxnTypeName(txnType.getName(), tenantId, businessUnitId, filter);
        } else {
            fieldTypes = getTypeModel().getFieldTypeModel().getUpdatedFields();
            fieldTypes = filter.apply(fieldTypes);
        }
        return fieldTypes;
    }

    @Override
    public List<FieldType> getFieldTypes(List<Long> fieldIds) throws ServiceException
    {
        return getTypeModel().getFieldTypeModel().getByIDs(fieldIds);
    }

    /*
     * Retrieve the types of fields available for a particular rule. (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService#getFieldTypes(java.lang.Long, java.lang.Integer,
     * java.lang.Integer, com.ralnoro.finserv.common.model.domain.filters.Filter, java.lang.String)
     */
    @Override
    public List<FieldType> getFieldTypes(Long businessUnitId, Integer baseRuleId, Integer revisionId, Filter<FieldType> filter, String schema)
            throws ServiceException
    {
        List<FieldType> ret = null;
        List<String> compKeys = new ArrayList<String>();
        String createKey;

        RuleItemListEntry rule = getRepositoryRule(baseRuleId, revisionId);
        if (rule == null) {
            // An unknown base rule and revision pair is an error rather than an empty result.
            throw new ServiceException(
                    resourceBundleUtil.getString("rules.ruleAction.ruleRepoService.invalidRuleId.fmt.txt", new Object[] { baseRuleId, revisionId,
                            businessUnitId }));
        }
        // One key is built per rule component from its value and field id. Field types are then
        // resolved from those keys, and a null result is replaced by an empty list.
        List<Component> comps = getRuleComponents(rule.getId());
        for (Component comp : comps) {
            createKey = com.ralnoro.finserv.common.model.domain.ComponentType.createKey(comp.getComponentValue(), comp.getComponentFieldId());
            compKeys.add(createKey);
        }
        ret = getTypeModel().getFieldTypesByCompTypeNames(compKeys, businessUnitId, filter);
        if (ret == null) {
            ret = new ArrayList<FieldType>(0);
        }
        return ret;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService#getTransactionTypes(java.lang.Long)
     */
    @Override
    public List<TransactionType> getTransactionTypes(Long businessUnitId) throws ServiceException
    {
        List<TransactionType> ret = (List<TransactionType>) getTypeModel().getTransactionTypeModel().getAllByBusinessUnitId(businessUnitId);
        // The TransactionTypeDetachedCollection wrapper is sorted, not the list taken from the
        // type model.
        List copy = new TransactionTypeDetachedCollection(ret);
        // Acronyms are compared when both types have one, otherwise names, so the name must not be
        // null when either acronym is missing.
        Collections.sort(copy, new Comparator() {
            @Override
            public int compare(Object o1, Object o2)
            {
                TransactionType t1 = (TransactionType) o1;
                TransactionType t2 = (TransactionType) o2;
                if ((t1.getAcronym() != null) && (t2.getAcronym() != null)) {
                    return t1.getAcronym().compareTo(t2.getAcronym());
                }
                return t1.getName().compareTo(t2.getName());
            }
        });
        return copy;
    }

    /**
     * Retrieves the transactions of a business unit, or the stock transactions when no business unit is given
     * 
     * @param businessUnit
     * @return List transactionList
     */
    @Override
    public List<Map<String, Object>> getTransactionList(String stock, Long businessUnit)
    {
        List<Map<String, Object>> transactionList;
        // The stock flag is sent only with a business unit. Without one, the stock list is fetched
        // and stock is ignored.
        if (businessUnit != null) {
            Map params = new HashMap();
            params.put("stock", stock);
            params.put("businessUnit", businessUnit);
            transactionList = (List<Map<String, Object>>) _dao.getAll("getTransactionList", params, ITypeLiteral.MAP_SO.refClass());
        } else {
            transactionList = (List<Map<String, Object>>) _dao.getAll("getStockTransactionList", null, ITypeLiteral.MAP_SO.refClass());
        }
        return transactionList;
    }

    /*
     * Retreives the details of a transaction
     * @param id
     * @return TransactionDefinition transaction
     */
    @Override
    public TransactionDefinition getTransactionDefinition(Long id) throws ServiceException
    {
        return (TransactionDefinition) _dao.get("getTxnDefinition", id, TransactionDefinition.class);
    }

    /**
     * calls method to create the Transaction Type
     */
    @Override
    public String createTransactionType(TransactionDefinition transaction) throws ServiceException
    {
        return createTransactionType(transaction, this._authorizationManager.getWorkingBusinessUnitItem(), null);
    }

    @Override
    public String createTransactionType(TransactionDefinition transaction, BusinessUnitItem bu, Map allTransactionReference)
            throws ServiceException
    {
        String message = "";

        // The result is the literal "success" or "duplicate". When a duplicate is found, no update
        // is made.
        if (checkForDuplicates(transaction, bu, allTransactionReference) == null) {
            _dao.update("updateTransactionType", transaction);

            int recs = _dao.updateMultiple("updateTransactionComponents", transaction);
            if (_isDebug)
                log.info("records updated :" + recs);
            message = "success";
        } else {
            message = "duplicate";
        }
        return message;
    }

    /**
     * calls the dao to save the transaction types that are selected for the business unit
     * 
     * @param transactionIds
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    @Override
    public void saveStockTransactionBusinessUnit(List<String> transactionIds) throws ServiceException, OptimisticLockException
    {
        Map params = new HashMap();
        params.put("username", _authorizationManager.getUsername());
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        params.put("transactions", transactionIds);
        _dao.updateMultiple("updateStockTransactionBusinessUnit", params);
    }

    /**
     * checks to see if a description is unique or is not used by any other transactions
     * 
     * @param desc
     * @param id
     * @return Boolean true if the description is already used
     * @throws ServiceException
     */
    public Boolean isDuplicateDesc(String desc, long id) throws ServiceException
    {
        boolean isDup = false;
        Map params = new HashMap();
        params.put("desc", desc);
        params.put("id", id);
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        // Any returned row means the description is taken within the working business unit.
        List dups = (List) _dao.getAll("getDuplicateDescs", params, ITypeLiteral.MAP_SO.refClass());
        if (!dups.isEmpty())
            isDup = true;
        return isDup;
    }

    /**
     * checks to see if the TransactionDefintion is unique or it is a duplicate of another transaction.
     * 
     * @param transaction
     * @param bu
     * @param allTransactionReference
     * @return TransactionDefinition transactionType
     * @throws ServiceException
     */
    @Override
    public TransactionDefinition checkForDuplicates(TransactionDefinition transaction, BusinessUnitItem bu,
            Map<Integer, List<Integer>> allTransactionReference) throws ServiceException
    {
        Integer dupTranId = null;
        TransactionDefinition transactionType = null;

        // A null map means the component dictionary of the given business unit is loaded. Callers
        // checking many transactions can pass one map in to avoid reloading it.
        if (allTransactionReference == null) {
            /* key is transaction/composition id and Value is List of associated component ids */
            allTransactionReference = getTransactionTypeDictionary(bu.getBuId());
        }

        List compListStr;
        List compListInt;
        /* Loop over map to check if selected component combination already exists */
        for (Map.Entry<Integer, List<Integer>> entry : allTransactionReference.entrySet()) {
            List components = entry.getValue();
            if (components.size() != transaction.getComponents().size()) {
                continue;
            }
            // The ids are split on single spaces. Tokens that are not integers, such as empty ones
            // from doubled spaces, are dropped, so they do not count toward containsAll.
            compListStr = Arrays.asList(transaction.getComponentIds().split(" "));
            compListInt = new ArrayList<Integer>();
            for (int j = 0; j < compListStr.size(); j++) {
                try {
                    compListInt.add(Integer.parseInt((String) compListStr.get(j)));
                } catch (NumberFormatException nfe) {
                }
            }
            if (components.containsAll(compListInt)) {
                // The transaction's own entry is skipped so that re-saving an unchanged type is
                // not reported as its own duplicate. getId() must not be null here.
                if (entry.getKey().intValue() != transaction.getId().intValue()) {
                    dupTranId = entry.getKey();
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
	 * Create new transaction type for a given business unit
	 * 
	 * @param bu
	 * @param desc
	 * @return newTxn
	 * @throws ServiceException
	 */
	@Override
	public TransactionDefinition createTransactionType(BusinessUnitItem bu, String desc) throws ServiceException {

		TransactionDefinition newTxn = new TransactionDefinition();
		newTxn.setLstupdtUser(_authorizationManager.getUsername());
		newTxn.setDesc(desc);

		/*
		 * Create new transaction type and transaction/business unit mapping
		 */
		_dao.create("createTransactionType", newTxn);
		log.debug("...TransactionType Created.");

		// These inserts run after create, so they use the key on newTxn that the log line below
		// also reads.
		newTxn.setBusinessUnitId(bu.getBuId());
		_dao.update("createTransactionBusinessUnit", newTxn);

		/* Create the actions of the new transaction type */
		_dao.update("createTransactionActions", newTxn);

		log.debug("............Newly inserted new transaction type key: " + newTxn.getId());

		return newTxn;

	}

	/**
	 * Updates a transaction type. Check for duplicates and no tables before
	 * updating.
	 * 
	 * @param transaction
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	@Override
	public void saveTransactionType(TransactionDefinition transaction)
			throws ServiceException, OptimisticLockException {

		// The checks run in a fixed order: empty description, description already used, no tables,
		// then same component set. The first failure throws, and nothing is written before all of
		// them pass.
		if (StringUtil.isEmpty(transaction.getDesc())) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.missingDesc.txt"));
		}

		if (isDuplicateDesc(transaction.getDesc(), transaction.getId())) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.duplicateDesc.txt"));
		}

		// checkForTables returns true when none of the matching stock transactions has a table
		// name, so true rejects the save.
		if (checkForTables(transaction)) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.noTables.txt"));
		}

		/*
		 * check is to see if the transaction is duplicate
		 */
		if (checkForDuplicates(transaction, _authorizationManager.getWorkingBusinessUnitItem(), null) != null) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.duplicate.txt"));
		}

		transaction.setLstupdtUser(_authorizationManager.getUsername());

		// If either update changes no rows, it surfaces as an OptimisticLockException and the
		// caller sees a concurrent-change failure.
		try {
			/* update transaction type description */
			_dao.update("updateTransactionType", transaction);
			log.debug("...Transaction Type Updated.");

			/* Update transaction components. */
			_dao.updateMultiple("updateTransactionComponents", transaction);
			log.debug("............transaction/components Updated.");

		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry("rules.ruleReposService.save.notSaved.txt"));
		}
	}

    /**
     * Deletes a transaction type with its business unit mapping and components, unless rules still use it.
     * 
     * @param transaction
     * @return rules the rules using the transaction type, or null once it is deleted
     * @throws ServiceException
     */
    @Override
    public List deleteTransactionType(TransactionDefinition transaction) throws ServiceException, OptimisticLockException
    {
        /* Get list of rules that use given transaction then use optimistic locking */
        List<Map> rules = (List<Map>) _dao.getAll("getRulesAssociatedWithTransactionType", transaction.getId(), Map.class);
        // If any rule still uses the type, the list of those rules is returned and nothing is
        // deleted. A null return means the type was deleted.
        if (rules.size() > 0)
            return rules;

        // The business unit mapping and the components are deleted before the type record. These
        // two deletes are outside the try below, so a zero-row result from them is not turned into
        // an OptimisticLockException.
        _dao.delete("deleteTransactionBusinessUnit", transaction);

        /* Remove transaction components associated with this transaction type */
        int rowsDeleted = _dao.deleteMultiple("updateTransactionComponents_delete", transaction);
        if (_isDebug)
            log.info("Transaction/component records deleted :" + rowsDeleted);

        transaction.setLstupdtUser(_authorizationManager.getUsername());

        // Only a zero-row delete of the type record or of its actions is reported as an optimistic
        // lock conflict. By that point the mapping and components have already been removed.
        try {
            // delete the transaction type record.
            _dao.update("deleteTransactionType", transaction);
            log.debug("Transaction type deleted.");

            /* Delete the actions of the transaction type. */
            _dao.update("deleteTransactionActions", transaction.getId());
        } catch (NoRecordsUpdatedException dar) {
            throw new OptimisticLockException(new ResourceEntry("rules.ruleReposService.delete.notDeleted.txt"));
        }

        return null;
    }

    /**
     * Checks to see if there are any tables associated with this tx type
     * 
     * @param transaction
     * @return noTables
     * @throws ServiceException
     */
    public Boolean checkForTables(TransactionDefinition transaction) throws ServiceException
    {
        // The name is inverted: true means no table names were found. A null list counts as no
        // tables.
        Boolean noTables = false;
        List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
        if (tableNames == null || tableNames.size() == 0) {
            noTables = true;
        }
        return noTables;
    }

    /**
     * Return a list of distinct table names for all transactions that match the provided transaction definition.
     * 
     * @param transaction
     *            the transaction definition to match transactions against.
     * @return List<String> the list of distinct table names for all transactions that match -- empty list if no transactions match.
     * @throws ServiceException
     */
    @Override
    public List<String> getTableNamesForTransactionDefinition(TransactionDefinition transaction) throws ServiceException
    {
        List<TransactionDefinition> transactions = this.getStockTransactionsForTransactionType(transaction);
        // Table names are de-duplicated and blank ones are skipped. The order of the returned list
        // is not defined.
        Set<String> tableNames = new HashSet<String>();
        for (TransactionDefinition t : transactions) {
            String tableName = t.getTdrTableName();
            if (!StringUtil.isEmptyIgnoreSpace(tableName)) {
                tableNames.add(tableName);
            }
        }
        List<String> tables = new ArrayList<String>(tableNames);
        return tables;
    }

    /**
     * Get a list of action definitions
     * 
     * @return
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    @Override
    public List getActionList() throws ServiceException, OptimisticLockException
    {
        Map params = new HashMap();
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        return (List<Map<String, Object>>) _dao.getAll("getActionList", params, ITypeLiteral.MAP_SO.refClass());
    }

    /**
     * Get list of Actions associated with this Transaction Type
     */
    @Override
    public List<String> getTransactionActionList(Long transactionId) throws ServiceException, OptimisticLockException
    {
        Map params = new HashMap();
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        params.put("transactionId", transactionId);
        return (List<String>) _dao.getAll("getTransactionActionList", params, String.class);
    }

    /**
     * calls the dao to save the action types that are selected for the business unit
     * 
     * @param actionIds
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    @Override
    public void saveTransactionActions(List<String> actionIds, Long transactionId) throws ServiceException, OptimisticLockException
    {
        Map params = new HashMap();
        params.put("username", _authorizationManager.getUsername());
        params.put("transactionId", transactionId);
        params.put("actions", actionIds);
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        _dao.update("updateTransactionActions", params);
    }

    @Override
    public List getActionsUsedByRules(Long transactionId) throws ServiceException
    {
        Map params = new HashMap();
        params.put("transactionId", transactionId);
        return (List) _dao.getAll("getActionsUsedByRules", params, Integer.class);
    }

    @Override
    public List getTxnTypesUsedByRules(Long businessUnitId, Long transactionId) throws ServiceException
    {
        Map params = new HashMap();
        params.put("buId", businessUnitId);
        params.put("transactionId", transactionId);
        return (List) _dao.getAll("getTxnTypesUsedByRules", params, Integer.class);
    }

}
