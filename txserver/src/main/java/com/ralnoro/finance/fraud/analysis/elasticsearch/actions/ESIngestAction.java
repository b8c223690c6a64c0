/*
 * Streams transaction rows into an Elasticsearch-backed index, starting from the field list in the
 * explore configuration. run() first prepares the field types: RUA-only display names become their
 * underlying field names, variable field types are registered in the config registry, and the
 * schema types and an alias map are recorded on the config. It then loads per-table row bounds,
 * from a JSON state file or from a lookback window, and builds one IndexableType per distinct
 * indexable table. Rows go through a chain of transform, batch, queue, enrich and index callbacks,
 * and the index callback is closed at the end. The ActionContext entry points do no work.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.components.callbacks.BatchResultCallback;
import com.ralnoro.finance.fraud.analysis.components.callbacks.QueueCallback;
import com.ralnoro.finance.fraud.analysis.data.model.ColumnBound;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESEnrichCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESTransformCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.config.ExploreConfigAdapter;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Runs as a Runnable; the AbstractAction methods at the end are no-ops.
 */
public class ESIngestAction extends AbstractAction implements Runnable {
    private static final Logger trace = LogManager.getLogger(ESIngestAction.class);

    private final Application app;
    private final ExploreConfigAdapter cfg;
    private final Collection<TransactionType> transactionTypes;
    /**
     * Read by initRowBounds to resume from saved bounds, and passed to the index callback.
     */
    private final File stateFile;


    public ESIngestAction(IndexSessionFactory factory, Application app, ExploreConfigAdapter cfg, Collection<TransactionType> transactionTypes, File stateFile) {
        super(factory);
        this.app = app;
        this.cfg = cfg;
        this.transactionTypes = transactionTypes;
        this.stateFile = stateFile;
    }

    /**
     * Upper-cases each name and stores the registry's SchemaField for it, in input order, as the
     * config's explore field types; the map may hold null where nothing is registered. It must run
     * after the init*FieldTypes calls so that variable fields they register are found. For a
     * RUA-only name whose FieldType matches it, the upper-cased internal name maps to the
     * upper-cased display name, so "abc" whose FieldType name is "x1" yields X1 -> ABC.
     */
    private Map<String, String> setExploreFieldTypes(Set<String> exploreFields) {
        FieldTypeModel fieldTypeModel = app.getTypeModel().getFieldTypeModel();
        Map<String, SchemaField> typeMap = new LinkedHashMap<>();
        Map<String, String> aliasMap = new LinkedHashMap<>();

        for (String exploreField : exploreFields) {
            String ef = exploreField.toUpperCase();
            SchemaField registeredField = cfg.getRegistry().getRegisteredField(ef);

            typeMap.put(ef, registeredField);
            if (FieldTypeKind.isRUAOnly(ef)) {
                List<FieldType> fieldType = fieldTypeModel.find("displayName == '" + ef.toLowerCase() + "'");
                // Assertions run only with -ea; otherwise several matches silently take the first.
                assert fieldType.size() <= 1;

                if (!fieldType.isEmpty()) {
                    FieldType ft = fieldType.get(0);
                    aliasMap.put(ft.getName().toUpperCase(), ft.getDisplayName().toUpperCase());
                }
            }
        }

        cfg.setExploreFieldTypes(typeMap);
        return aliasMap;
    }

    /**
     * Returns the upper-cased explore names, with each RUA-only display name replaced by its
     * FieldType's internal name. A RUA-only name with no matching FieldType is dropped. Matched
     * FieldTypes are registered through initCustomFieldTypes, whose returned set is not used here.
     */
    private Set<String> initRUAFieldTypes(Collection<String> exploreFields) {
        FieldTypeModel fieldTypeModel = app.getTypeModel().getFieldTypeModel();
        List<FieldType> queryableFields = new ArrayList<>();

        Set<String> ruaFields = new HashSet<>();
        for (String includeField : exploreFields) {
            if (FieldTypeKind.isRUAOnly(includeField)) {
                List<FieldType> fieldType = fieldTypeModel.find("displayName == '" + includeField.toLowerCase() + "'");
                assert fieldType.size() <= 1;

                // RUA fields get converted to regular fields
                // Need fieldname -> convert to regular field
                if (!fieldType.isEmpty()) {
                    ruaFields.add(fieldType.get(0).getName().toUpperCase());
                    queryableFields.add(fieldType.get(0));
                }
            } else {
                // else a regular field
                ruaFields.add(includeField.toUpperCase());
            }
        }

        initCustomFieldTypes(exploreFields, queryableFields);

        return ruaFields;
    }

    /**
     * Creates fieldTypes variable and registers the fields with the Registry.
     *
     * @param exploreFields
     * @return Remaining fields (non VIOXX)
     */
    private Set<String> initVIOXXFieldTypes(Collection<String> exploreFields) {
        // Fetches only field types of the input-client, output-client and user variable kinds
        // whose names are among the given fields.
        List<FieldType> customFields = app.getTypeModel().getFieldTypeModel().getVariableFieldTypesByTenant(null, null, exploreFields, new FieldTypeKind[]{FieldTypeKind.INPUT_CLIENT_VAR_KIND, FieldTypeKind.OUTPUT_CLIENT_VAR_KIND, FieldTypeKind.USER_VAR_KIND});
        return initCustomFieldTypes(exploreFields, customFields);
    }

    /**
     * Builds a SchemaField for each custom type from its upper-cased display name and variable
     * type, and registers it when one can be built. Searchable and storable are set from the
     * config either way, but facetable is only ever set to true. Every custom display name is
     * removed from a copy of the input, including those with no SchemaField. Removal is
     * case-sensitive, so input must already be upper-cased: {"AMOUNT","VAR1"} with custom "var1"
     * gives {"AMOUNT"}.
     */
    private Set<String> initCustomFieldTypes(Collection<String> exploreFields, List<FieldType> customFields) {
        Set<String> ret = new HashSet<>(exploreFields);
        Collection<String> customFieldNames = new ArrayList<>();

        for (FieldType customFieldType : customFields) {
            String fieldName = customFieldType.getDisplayName().toUpperCase();
            customFieldNames.add(fieldName);

            // Setup registered types
            SchemaField field = LuceneFieldType.valueOf(fieldName, customFieldType.getVariableTypeEnum());
            if (field != null) {
                boolean isSearchable = cfg.isSearchable(fieldName);
                field.setSearchable(isSearchable);

                boolean storable = cfg.isStorable(fieldName);
                field.setStore(storable);

                // If this field is available for faceting, set property explicitly here
                if (cfg.isFacetable(field.name())) {
                    field.setFacetable(Boolean.TRUE);
                }

                cfg.getRegistry().registerFieldType(field);
            }
        }

        ret.removeAll(customFieldNames);
        return ret;
    }

    @Override
    public void run() {
        Set<String> exploreFields = cfg.getFields(app.getSorDAO(), app.getTypeModel());
        trace.info("(pre) exploreFields:" + exploreFields);

        // The RUA-converted, upper-cased names are what the variable-field pass compares against.
        Set<String> postExploreFields = initRUAFieldTypes(exploreFields);
        trace.info("(post) exploreFields:" + postExploreFields);

        // The fields left here become the plain columns requested per table.
        Set<String> exploreFieldsWithoutVIOXXFields = initVIOXXFieldTypes(postExploreFields);

        // Uses the list from before RUA conversion, so the alias map is keyed by internal names
        // that map to display names.
        Map<String, String> aliasMap = setExploreFieldTypes(exploreFields);
        // Kept null until construction, so the finally block closes it only if it was created.
        ESIndexCallback indexCB = null;

        try {
            RowBounds rbsState = initRowBounds(this.transactionTypes);
            final List<IndexableType> indexableTypes = initIndexableTypes(this.transactionTypes, rbsState, exploreFieldsWithoutVIOXXFields, aliasMap, cfg);

            // The chain is built inside out. Rows enter tcb, then pass to batching, the queue,
            // enrichment and finally indexing. rbsState is shared by the transform and index
            // callbacks.
            indexCB = new ESIndexCallback(getSessionFactory(IndexSessionFactory.class), this.cfg, this.stateFile, rbsState, null);
            ESEnrichCallback enrichCB = new ESEnrichCallback(indexCB, this.cfg, exploreFields, app.getTypeModel());
            QueueCallback queueCB = new QueueCallback(enrichCB, cfg.getQueueSize());
            BatchResultCallback bcb = new BatchResultCallback(cfg.getMaxBulkActions().intValue(), queueCB);
            ESTransformCallback tcb = new ESTransformCallback(rbsState, cfg, bcb);

            // When the config does not choose a single query, one DAO call is made per table and
            // only the last call flushes. With three tables, calls 0 and 1 pass false and call 2
            // passes true. With no indexable tables, no call and no flush happen. The single-query
            // path sends all tables in one call that always flushes.
            Runnable dbr = new Runnable() {
                @Override
                public void run() {
                    ArrayList<IndexableType> singleType = new ArrayList<IndexableType>(1);
                    boolean flushOnFinish = false;

                    if (!cfg.isSingleQueryStrategy()) {
                        int len = indexableTypes.size();

                        for (int i = 0; i < len; i++) {
                            IndexableType indexableType = indexableTypes.get(i);
                            singleType.clear();
                            singleType.add(indexableType);

                            if ((i + 1) >= len) {
                                flushOnFinish = true;
                            }

                            app.getTxDAO().getTransactionsForAllTypes(singleType, "YYYY-MM-dd HH:mm:ss.SSSSSS", null, null, tcb, flushOnFinish);
                        }

                    } else {
                        app.getTxDAO().getTransactionsForAllTypes(indexableTypes, "YYYY-MM-dd HH:mm:ss.SSSSSS", null, null, tcb, /*flushOnFinish*/true);
                    }
                }
            };

            // The config decides how and where dbr runs. get() on the queue callback follows
            // before cleanup.
            cfg.execute(dbr);
            queueCB.get();

        } catch (Exception e) {
            trace.error(e.getLocalizedMessage(), e);
        } finally {
            if (indexCB != null) {
                indexCB.close();
            }

            trace.info("Completed Streaming Data");
        }
    }

    /**
     * Keeps one IndexableType per indexable table name; later transaction types that share a table
     * are skipped, so the first one wins. Each type gets that table's row bound and a column
     * bound. The column bound is built from the explore fields valid for the table, held sorted in
     * a TreeSet, together with the alias map and the full field type model.
     */
    private List<IndexableType> initIndexableTypes(Collection<TransactionType> transactionTypes, RowBounds rbsState, Set<String> exploreFields, Map<String, String> aliasMap, ExploreConfigAdapter cfg) {
        List<IndexableType> ret = new ArrayList<>();
        Set<String> observedDbTable = new HashSet<>();

        for (TransactionType transactionType : transactionTypes) {
            String dbTableName = transactionType.getDbTableName();

            if (!cfg.isIndexableTable(dbTableName)) {
                continue;
            }

            // Eliminate dup db table names
            if (observedDbTable.contains(dbTableName)) {
                continue;
            }
            observedDbTable.add(dbTableName);

            IndexableType itype = new IndexableType(dbTableName);
            RowBound rb = rbsState.get(dbTableName);
            itype.addRowBound(rb);

            ColumnBound cb = new ColumnBound(dbTableName);

            Set<String> allowedFields = new TreeSet<>(app.getTypeModel().getTransactionTypeModel().getValidColumns(exploreFields, dbTableName));
            FieldTypeModel allFieldTypes = app.getTypeModel().getFieldTypeModel();
            cb.setFields(allowedFields, exploreFields, aliasMap, allFieldTypes);

            itype.addColumnBound(cb);
            ret.add(itype);
        }

        return ret;
    }

    /**
     * Uses the state file only when it exists, is readable and non-empty; parse errors propagate
     * as IOException. Otherwise each table starts at now in UTC minus the configured lookback,
     * written in ISO form. With a lookback of PT6H, lastExecutionTime is six hours before now, and
     * a zero period leaves it at now. Duplicate table names overwrite the entry with an equal map.
     */
    private RowBounds initRowBounds(Collection<TransactionType> transactionTypes) throws IOException {
        RowBounds rbsState = null;

        if (this.stateFile.exists() && this.stateFile.canRead() && this.stateFile.length() > 0) // file exists and we can read it
        {
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> stateMap = objectMapper.readValue(this.stateFile, Map.class);
            rbsState = new RowBounds(stateMap);

        } else {

            DateTime nowUTC = org.joda.time.DateTime.now().toDateTime(DateTimeZone.UTC);
            String lastExecutionTime = nowUTC.toString(ISODateTimeFormat.dateTime());
            Period lookbackPeriod = cfg.getTimeSeriesInitialLookbackISOPeriodAsPeriod();

            if (!lookbackPeriod.equals(Period.ZERO)) {
                lastExecutionTime = nowUTC.minus(lookbackPeriod).toString(ISODateTimeFormat.dateTime());
            }

            trace.info("Lookback Time is " + lastExecutionTime);
            // Initialize state map
            Map<String, Object> processedDatabaseTable = new HashMap<String, Object>();

            for (TransactionType transactionType : transactionTypes) {
                Map<String, String> propertyMap = new HashMap<String, String>();
                propertyMap.put("lastExecutionTime", lastExecutionTime);

                // preserve whatever case we were given
                processedDatabaseTable.put(transactionType.getDbTableName(), propertyMap);
            }

            // Creating new state in memory as there is no usable state file
            rbsState = new RowBounds(processedDatabaseTable);
        }

        ESIngestAction.trace.info("INIT:" + rbsState.toProperties(".", "YYYY-MM-dd HH:mm:ss.SSSSSS"));
        return rbsState;
    }


    /**
     * Does nothing; the work is done in run().
     */
    @Override
    public Object execute(ActionContext ctx) throws TASException {
        return null;
    }

    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        return false;
    }

    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return false;
    }
}
