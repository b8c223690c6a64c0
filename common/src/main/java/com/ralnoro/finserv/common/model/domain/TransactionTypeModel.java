/*
 * Loads transaction types through the main DAO and answers lookups by name from a map built in
 * init, which TypeModel.init calls before it links types to components. Business unit queries go
 * to the DAO on every call instead of using that map. Column checks use the separate transactional
 * DAO, and acronym lookup uses the inherited find filter.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

public class TransactionTypeModel extends MessageTypeModel<Long, String, TransactionType> {
    /**
     * Map would be used to lookup transaction types
     */
    private Map<String, TransactionType> transactionTypes;
    private final DAO txDao;
	private static final String GET_VALID_COLUMNS = "getValidColumns";
	private static final String GET_ALL_TRANSACTION_TYPES = "getAllTransactionTypes";
	private static final String GET_TRANSACTION_TYPE_BUSINESS_UNIT_MAPPINGS = "getTransactionTypeBusinessUnitMappings";
	
    public TransactionTypeModel(@Named("frameworkdao") DAO dao, @Named("frameworkTxdao") DAO txDao, TypeModel model) {
        super(dao, model);
        this.txDao = txDao;
    }

    /**
     * The map stays null until init runs, so getByKey and getAll throw NullPointerException if
     * called first, while isEmpty tolerates that state. Keys are the exact names.
     */
    @Override
    public TransactionType getByKey(String name) {
        return transactionTypes.get(name);
    }

	@Override
	public Collection<TransactionType> getAll() {
		// Returns a view backed by the name map, so types without a name are not included.
		return transactionTypes.values();
	}
	
    /* (non-Javadoc)
     * @see com.ralnoro.finserv.common.model.domain.MessageTypeModel#init()
     */
    @Override
    public Map<Long, TransactionType> init() {
        List<TransactionType> transactionTypes;
        transactionTypes = getDao().getAll(GET_ALL_TRANSACTION_TYPES, null, TransactionType.class);
        // One read feeds two maps: the ID map is returned for TypeModel to wire up mappings, and
        // the name map is kept here. Types with a null name are left out of the name map, and when
        // two share a name, the later one wins.
        Map<Long, TransactionType> transactionTypeMap = getTypeModel().getMessageTypeMapById(transactionTypes);
        this.transactionTypes = getTypeModel().getMessageTypeMapByBusinessKey(transactionTypes);
        return transactionTypeMap;		
	}

    public List<TransactionType> getAllByBusinessUnitId(Long businessUnitId) {
        // Each business unit query binds the ID under business_unit_id and goes to the DAO on
        // every call, without caching.
        Map<String, Long> params = new HashMap<>();
        params.put("business_unit_id", businessUnitId);
        return getDao().getAll(GET_TRANSACTION_TYPE_BUSINESS_UNIT_MAPPINGS, params, TransactionType.class);
    }

    public List<TransactionType> getAllTransactionsByBusinessUnitId(Long businessUnitId) {
        Map<String, Long> params = new HashMap<>();
        params.put("business_unit_id", businessUnitId);
        List<TransactionType> allForBU =
                getDao().getAll("getTransactionTypesForBusinessUnit", params, TransactionType.class);
        return allForBU;
    }
    
    public List<TransactionType> getPredefinedTransactionsByBusinessUnitId(Long businessUnitId) {
        Map<String, Long> params = new HashMap<>();
        params.put("business_unit_id", businessUnitId);
        List<TransactionType> allForBU =
                        getDao().getAll("getStockTransactionTypesForBusinessUnit", params, TransactionType.class);
        return allForBU;
    }    
    
    public List<TransactionType> getCustomTransactionsByBusinessUnitId(Long businessUnitId) {
        Map<String, Long> params = new HashMap<>();
        params.put("business_unit_id", businessUnitId);
        List<TransactionType> allForBU =
                        getDao().getAll("getCustomTransactionTypesForBusinessUnit", params, TransactionType.class);
        return allForBU;
    }
    
	public DAO getTxDao() {
		return txDao;
	}
	
	public Set<String> getValidColumns(final Collection<String> listOfFields, String databaseTableName) {
		Map<String, Object> p = new HashMap<>();
		p.put("fields", listOfFields);
		p.put("tableName", databaseTableName);
		// Sends the field names and table name to the getValidColumns query on the transactional
		// DAO; the LinkedHashSet keeps the DAO's order and drops repeated names.
		List<String> validValues = getTxDao().getAll(GET_VALID_COLUMNS, p, String.class);
        return new LinkedHashSet<>(validValues);
	}
	
	@Override
	public boolean isEmpty() {
		
		return transactionTypes == null || transactionTypes.isEmpty();
	}
	
	public TransactionType getTransactionTypeByAcronym(String acroynm) {

		TransactionType ret = null;
		
		if (acroynm == null) {
			return ret;
		}
		
		// The acronym is put between single quotes in the filter text exactly as given; only the
		// first element of the result is returned, or null when there is none.
		List<TransactionType> res = super.find("acronym=='" + acroynm + "'");
		
		if (res != null && !res.isEmpty()) {
			
			ret = res.get(0);
		}

		return ret;
	}

}
