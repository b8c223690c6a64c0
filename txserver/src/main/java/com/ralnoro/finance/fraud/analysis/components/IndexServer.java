package com.ralnoro.finance.fraud.analysis.components;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.analysis.sql.DbField;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for index components that get their config adapter as a bean and turn table columns and
 * variables into schema fields.
 */
public abstract class IndexServer extends ASComponent {
	private static final Logger trace = LogManager.getLogger(IndexServer.class);
	private final IndexConfigAdapter indexConfig;

	/**
	 * @param ai
	 * @param configClass
	 * @param actions
	 */
	public IndexServer(
	         ApplicationInitializer ai,
	         Class<? extends IndexConfigAdapter> configClass,
	         List<AbstractAction> actions) {
		super(ai, actions);
		this.indexConfig = ai.getBean(configClass);
	}

	protected IndexConfigAdapter getIndexConfigAdapter() {
		return this.indexConfig;
	}
	
	/**
	 * Initialize the config adapter and register the wildcard field
	 * in the Schema Registry
	 */
	@Override
	protected void init() throws ASComponentException {
		// The adapter is initialized before its registry is read.
		getIndexConfigAdapter().init();
		SchemaRegistry registry = getIndexConfigAdapter().getRegistry();
		// Registers a "*" field typed as SQL VARCHAR and mapped to String, so the registry always
		// holds this entry.
		registry.registerFieldType(new SchemaField("*", Types.VARCHAR, String.class, false, true));
	}
	
	@Override
	public boolean isEnabled() {
		return indexConfig.isEnabled();
	}

	
	/**
	 * @return DAO for accessing a database table
	 */
	protected TxDAO getTxDAO() {
		return this.getApplication().getTxDAO();
	}

	
	/**
	 * This will iterate through each indexable transaction table and convert its fields to index fields.
	 * This allows us to eventually perform a search on that field.
	 * 
	 * @param includedFields 
	 * @return
	 * @throws DbException 
	 */
	protected Map<String, SchemaField> initAllFields(Collection<String> includedFields) throws DbException {
		Map<String, SchemaField> ret = new HashMap<>();
		
		Collection<TransactionType> ttypes = getApplication().getTypeModel().getTransactionTypeModel().getAll();
		List<TransactionType> list = new ArrayList<>(ttypes);
		// Tracks tables already converted, so transaction types that share a table are handled
		// once.
		Set<String> processed = new HashSet<>();
		for (TransactionType ttype: list) {
			String dbTable = ttype.getDbTableName();
			// Types without a table, or whose table the adapter does not index, are skipped.
			if (dbTable == null || !getIndexConfigAdapter().isIndexableTable(dbTable)) 
				continue;
			if (processed.contains(dbTable))
				continue;
			Map<String, SchemaField> idxFields;
			// A field with the same name in a later table replaces the earlier entry in ret.
			idxFields = initFields(dbTable, getIndexConfigAdapter(), getApplication().getTypeModel().getFieldTypeModel(), includedFields);
			ret.putAll(idxFields);
			// Stops as soon as every requested field has been found; when includedFields is empty,
			// every indexable table is processed.
			if (!includedFields.isEmpty() && ret.keySet().containsAll(includedFields)) {
				trace.info("Initialized Thread with Field MetaData");
				break;
			}
			// A table is marked only after its fields are merged; on the early break it stays
			// unmarked, which is harmless because the loop ends.
			processed.add(dbTable);
		}
		return ret;
	}


	/**
	 * Return the RUA client fields
	 * 
	 * @param includeFields
	 * @param ignoreIndexableCheck 
	 * @return
	 */
	protected Map<String, SchemaField> initRUAFields(
	         Collection<String> includeFields,
	         boolean ignoreIndexableCheck) {
		FieldTypeModel fieldTypeModel = getApplication().getTypeModel().getFieldTypeModel();
		// Copies the names into a set so that added names never reach the caller's collection and
		// duplicates collapse.
		Collection<String> processFields = new HashSet<>(includeFields);
		List<FieldType> customFields = new ArrayList<>();
		// When the requested names contain the rule-accessible tag, every RUA field is added by
		// its upper-cased display name.
		if (this.getIndexConfigAdapter().containsRuleAccessibleTag(processFields)) {
			Collection<FieldType> allFieldTypes = fieldTypeModel.getAll();
			for (FieldType ft: allFieldTypes) {
				if (fieldTypeModel.isRUAField(ft))
					processFields.add(ft.getDisplayName().toUpperCase());
			}
		}
		for (String includeField: processFields) {
			//the include field name is already upper case so just lowercase it
			//but then when the match is performed, the displayName needs to be
			//converted to lowercase to ensure it matches the query
			String includeFieldLowercase = includeField.toLowerCase();
			// Matches the name against either the display name or the internal name.
			List<FieldType> fieldType = fieldTypeModel.find(
			         "displayName == '" + includeFieldLowercase + "'" +
			         " OR name == '" + includeFieldLowercase + "'");
			// At most one match is expected; with assertions disabled, only the first match is
			// used.
			assert(fieldType.size() <= 1);
			// Names with no match, or whose type is not an RUA field, are dropped without notice.
			if (!fieldType.isEmpty() && fieldTypeModel.isRUAField(fieldType.get(0))) {
				customFields.add(fieldType.get(0));
			}
		}
		return initCustomFields(getIndexConfigAdapter(), fieldTypeModel, customFields, ignoreIndexableCheck);
	}
	
	/**
	 * Return the user and client variable fields
	 * 
	 * @param includeIndexFields
	 * @param ignoreIndexableCheck
	 * @return
	 */
	protected Map<String, SchemaField> initCustomFields(
	         List<String> includeIndexFields,
	         boolean ignoreIndexableCheck) {
		FieldTypeModel fieldTypeModel = getApplication().getTypeModel().getFieldTypeModel();
		// Fetches only user, input client and output client variable kinds, limited to
		// includeIndexFields.
		List<FieldType> customFields = fieldTypeModel.getVariableFieldTypesByTenant(null, null, includeIndexFields, new FieldTypeKind[]{
		         FieldTypeKind.USER_VAR_KIND,
		         FieldTypeKind.INPUT_CLIENT_VAR_KIND,
		         FieldTypeKind.OUTPUT_CLIENT_VAR_KIND});
		return initCustomFields(getIndexConfigAdapter(), fieldTypeModel, customFields, ignoreIndexableCheck);
	}

	/**
	 * This will register fields defined as "custom fields"
	 * into the Schema Registry and return the newly registered ones.
	 * 
	 * @param tasCfg
	 * @param fieldTypeModel 
	 * @param customFields
	 * @param ignoreIndexableCheck
	 * @return
	 */
	private Map<String, SchemaField> initCustomFields(
	         IndexConfigAdapter tasCfg,
	         FieldTypeModel fieldTypeModel,
	         List<FieldType> customFields,
	         boolean ignoreIndexableCheck) {
		Map<String, SchemaField> ret = new HashMap<>();

		SchemaRegistry registry = tasCfg.getRegistry();

		for (FieldType fieldType: customFields) {
			// The upper-cased display name is the key both in the registry and in the returned
			// map.
			String fieldName = fieldType.getDisplayName().toUpperCase();
			// When ignoreIndexableCheck is true, every given field is registered regardless of the
			// adapter's indexable decision.
			boolean customFieldIndexable =
			         ignoreIndexableCheck ||
			         tasCfg.isCustomFieldIndexable(fieldName, fieldType, fieldTypeModel);
			// Fields that are already registered are skipped and left out of the result, so only
			// newly registered fields are returned.
			if (customFieldIndexable && !registry.isRegisteredField(fieldName)) {
				SchemaField field = LuceneFieldType.valueOf(fieldName.toUpperCase(),
						fieldType.getVariableTypeEnum());
				// A null from valueOf skips the field without registering it.
				if (field != null) {
					boolean isSearchable = tasCfg.isSearchable(fieldName);
					field.setSearchable(isSearchable);
					boolean storable = tasCfg.isStorable(fieldName);
					field.setStore(storable);
					// Facetability is checked against the field's own name, while searchable and
					// storable use the upper-cased display name.
					if (tasCfg.isFacetable(field.name())) {
						field.setFacetable(Boolean.TRUE);
					}

					registry.registerFieldType(field);
					// add to field map
					ret.put(fieldName, field);
				}
			}
		}

		return ret;
	}

	/**
	 * This will initialize each of the standard system fields to an index field
	 * for the specified table of transactions.
	 * This may load more fields than are needed but doesn't contain the custom fields.
	 * 
	 * @param dbTable
	 * @param tasCfg
	 * @param fieldTypeModel 
	 * @param includedFields 
	 * @return
	 * @throws DbException 
	 */
	private Map<String, SchemaField> initFields(String dbTable, IndexConfigAdapter tasCfg,
	         FieldTypeModel fieldTypeModel, Collection<String> includedFields) throws DbException {
		Map<String, SchemaField> ret = new HashMap<>();

		SchemaRegistry registry = tasCfg.getRegistry();
		try {
			// One metadata lookup per table; an SQLException is rethrown as DbException with the
			// same message.
			Map<String, DbField> fieldData = getTxDAO().getFieldMetaData(dbTable);
			for (Map.Entry<String, DbField> entry: fieldData.entrySet()) {
				String fieldName = entry.getKey();
					//skip fields that are neither included nor indexable
					FieldType fieldType = fieldTypeModel.get(fieldName);
					// A column is kept when it is explicitly included or when the adapter reports
					// it as indexable.
					if (!(includedFields.contains(fieldName) || tasCfg.isIndexable(fieldName, fieldType, getApplication(), includedFields)))
						continue;
					
					// double check
					// these fields may already be registered as part of a big initialization
					// this will save time later when we go to initialize other tables
					SchemaField rf = registry.getRegisteredFieldOrNull(fieldName);
					// A field registered by an earlier table is reused as is, keeping its earlier
					// searchable, store and facet settings.
					if (rf == null) {
						DbField dbField = fieldData.get(fieldName);
						// Columns that valueOf cannot map yield null and are left out of the
						// result.
						SchemaField field = LuceneFieldType.valueOf(dbField);
						if (field != null) {
							boolean isSearchable = tasCfg.isSearchable(fieldName);
							field.setSearchable(isSearchable);
							boolean storable = tasCfg.isStorable(fieldName);
							field.setStore(storable);
							if (tasCfg.isFacetable(field.name())) {
								field.setFacetable(Boolean.TRUE);
							}
	
							registry.registerFieldType(field);
							rf = field;
						}
					}
					

					// may not be time to register, but want to add column to the
					// map
					if (rf != null) {
						// Unlike the custom-field path, already registered fields are still
						// returned, so every kept column of this table appears in the map.
						ret.put(fieldName, rf);
					}
			}
			// Logs the table name with the registry's field counts after each table.
			trace.info(dbTable + ":" + registry.registeredFieldCounts());
		} catch (SQLException e) {
			throw new DbException(e.getMessage(), e); 
		}
		return ret;
	}

	
	/**
	 * Initialize any statically held resources
	 */
	@Override
    public abstract void startUp() throws ASComponentException;

	/**
	 * Shutdown any statically held resources
	 */
	@Override
    public abstract void stop();

}
