/*
 * Base class for the server. The constructor stores the initializer and application and then runs
 * init(), which loads the Lucene configuration and registers the index fields before any subclass
 * constructor code runs. Fields come from three sources in order: a wildcard string field, the
 * column metadata of each indexable table behind a transaction type, and the configured custom
 * variable fields. A table or custom field is skipped when its name is already registered, so the
 * first source to claim a name fixes its type and flags. Subclasses supply startUp and stop, and
 * reach the shared configuration, DAO and type model through the protected getters.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.Application;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.DbField;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndexType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.SegmentTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class TAServer {
	private static final Logger trace = Logger.getLogger(TAServer.class);
	private final Application app;
	private final ApplicationInitializer ai;
	private LuceneConfiguration cfg;
	private final boolean allConnectorsRunning;

	public TAServer(ApplicationInitializer ai, boolean allConnectorsRunning) throws DbException {
		this.ai = ai;
		this.allConnectorsRunning = allConnectorsRunning;
		this.app = ai.getApplication();
		// init() can be overridden and runs from this constructor, so an override runs before its
		// own class's field initializers.
		init();
	}

	protected boolean allConnectorsRunning() {
		return allConnectorsRunning;
	}

	protected TxDAO getTxDAO() {
		return app.getDAO();
	}

	protected LuceneConfiguration getConfiguration() {
		return cfg;
	}

	protected ApplicationInitializer getInitializer() {
		return ai;
	}

	protected Application getApplication() {
		return app;
	}

	protected void init() throws DbException {
		LuceneConfiguration idxcfg = ai.getBean(LuceneConfiguration.class);
		idxcfg.init();
		this.cfg = idxcfg;
		Map<String, String> generalMetaData = getTxDAO().getGeneralMetaData();
		trace.info(generalMetaData.toString());
		LuceneIndexType type = getConfiguration().getIndexType();
		// The catch-all "*" field is registered first, as a string field, before any table or
		// custom field.
		type.registerFieldType(new LuceneField("*", Types.VARCHAR, String.class, false, true));
		cfg.callOnRegisterFields();
		// The transaction type model's init() returns the types keyed by id. The segment and field
		// models are loaded only when still empty, so a model that is already filled is not
		// reloaded.
		Map<Long, TransactionType> ttByIdList = app.getTypeModel().getTransactionTypeModel().init();
		SegmentTypeModel segmentTypeModel = app.getTypeModel().getSegmentTypeModel();
		// Ensure everything is loaded
		if (segmentTypeModel.isEmpty()) {
			segmentTypeModel.init();
		}
		FieldTypeModel fieldTypeModel = app.getTypeModel().getFieldTypeModel();
		// Ensure everything is loaded
		if (fieldTypeModel.isEmpty()) {
			fieldTypeModel.init();
		}

		List<TransactionType> list = new ArrayList<>(ttByIdList.values());
		// Several transaction types can share one table, and this set makes each table's column
		// metadata load only once. Types with no table, or with a table the configuration does not
		// accept as indexable, are skipped.
		Set<String> processed = new HashSet<>();

		for (TransactionType ttype : list) {
			String dbTable = ttype.getDbTableName();
			if (dbTable != null && idxcfg.isIndexableTable(dbTable)) {
				if (!processed.contains(dbTable)) {
					initLuceneFields(dbTable, idxcfg, fieldTypeModel);
					processed.add(dbTable);
				}
			}
		}

		// Custom fields are added after all table columns, so a column with the same name keeps
		// the column's definition.
		initCustomLuceneFields(idxcfg, fieldTypeModel);
	}

	private void initCustomLuceneFields(LuceneConfiguration idxcfg, FieldTypeModel fieldTypeModel) {
		LuceneIndexType type = idxcfg.getIndexType();
		List<String> includeIndexFields = idxcfg.getIncludeIndexFields();
		// Passes null for the tenant argument and asks for variable field types of the three
		// listed kinds, filtered by the configured include list.
		List<FieldType> customFields = fieldTypeModel.getVariableFieldTypesByTenant(null, includeIndexFields,
				FieldTypeKind.USER_VAR_KIND, FieldTypeKind.INPUT_CLIENT_VAR_KIND, FieldTypeKind.OUTPUT_CLIENT_VAR_KIND);
		for (FieldType fieldType : customFields) {
			// The upper-cased display name is used for every check and lookup and becomes the
			// registered name; for example, a display name of amount is registered as AMOUNT.
			String fieldName = fieldType.getDisplayName().toUpperCase();
			if (idxcfg.isCustomFieldIndexable(fieldName, fieldType, fieldTypeModel)
					&& !type.isRegisteredField(fieldName)) {
				LuceneField field = LuceneFieldType.valueOf(fieldName.toUpperCase(), fieldType.getVariableTypeEnum());
				// When valueOf gives null for a name and variable type, the field is skipped
				// without an error.
				if (field != null) {
					boolean isSearchable = idxcfg.isSearchable(fieldName);
					field.setSearchable(isSearchable);
					boolean storable = idxcfg.isStorable(fieldName);
					field.setStore(storable);
					// The facet check uses the LuceneField's name rather than fieldName, and the
					// flag is only switched on here.
					if (idxcfg.isFacetable(field.name())) {
						field.setFacetable(Boolean.TRUE);
					}
					type.registerFieldType(field);
				}
			}
		}
	}

	private void initLuceneFields(String dbTable, LuceneConfiguration idxcfg, FieldTypeModel fieldTypeModel)
			throws DbException {
		LuceneIndexType type = idxcfg.getIndexType();
		try {
			// Reads the column metadata of one table. Each column name is paired with its entry in
			// the field type model, and that pair decides whether the column is indexable.
			Map<String, DbField> fieldData = getTxDAO().getFieldMetaData(dbTable);
			for (String fieldName : fieldData.keySet()) {
				FieldType fieldType = fieldTypeModel.get(fieldName);
				if (idxcfg.isIndexable(fieldName, fieldType) && !type.isRegisteredField(fieldName)) {
					DbField dbField = fieldData.get(fieldName);
					LuceneField field = LuceneFieldType.valueOf(dbField);
					if (field != null) {
						boolean isSearchable = idxcfg.isSearchable(fieldName);
						field.setSearchable(isSearchable);
						boolean storable = idxcfg.isStorable(fieldName);
						field.setStore(storable);
						if (idxcfg.isFacetable(field.name())) {
							field.setFacetable(Boolean.TRUE);
						}
						type.registerFieldType(field);

					}
				}
			}
			// Logged once per table, after its columns are processed.
			trace.info(dbTable + ":" + type.registeredFieldCounts());
		} catch (SQLException e) {
			// SQL failures surface as DbException, the checked exception that init() declares.
			throw new DbException(e.getMessage(), e);
		}
	}

	public abstract void startUp() throws IndexException;

	public abstract void stop();

	/**
	 * Delegates to the configuration loaded in init().
	 */
	public boolean isEnabled(ConnectorType type) {
		return cfg.isConnectorTypeEnabled(type);
	}
}
