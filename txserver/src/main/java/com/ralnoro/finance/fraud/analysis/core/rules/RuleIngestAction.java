/*
 * Builds rule rollup metrics from transaction rows in the configured database tables and sends
 * them to the index, resuming from saved per-table row bounds. run() first registers custom
 * variable fields in the config's registry and records the indexable field types. It then loads
 * row bounds from the state file, or from a lookback window if there is none, and builds one
 * indexable type per distinct configured table. Rows go from the transaction DAO through the
 * transform callback into the rollup counts, then through a queue callback into the index
 * callback. The same row bounds object is handed to both the transform and index callbacks.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.components.callbacks.QueueCallback;
import com.ralnoro.finance.fraud.analysis.data.model.ColumnBound;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESTransformCallback;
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
import java.util.Collections;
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
 * RuleIngestAction streams transaction data through the rule rollup counts into the index.
 *
 */
public class RuleIngestAction extends AbstractAction implements Runnable {
    private static final Logger trace = LogManager.getLogger(RuleIngestAction.class);
    private final Application app;
    private final RuleMetricConfigAdapter cfg;
    private final Collection<TransactionType> transactionTypes;
    /**
     * JSON state file: when present, readable and non-empty it seeds the row bounds, and it is
     * also passed to the index callback.
     */
    private final File stateFile;

    private final RuleIndexModel rulIdxModel;

    public RuleIngestAction(IndexSessionFactory factory, Application app, 
            RuleIndexModel rulIdxModel,
            RuleMetricConfigAdapter cfg, Collection<TransactionType> transactionTypes, File stateFile) {
        super(factory);
        this.app = app;
        this.cfg = cfg;
        this.transactionTypes = transactionTypes;
        this.stateFile = stateFile;
        this.rulIdxModel = rulIdxModel;
    }

    /**
     * Attempt to load the custom field types. the method seeks out the custom fields, incorporates them into the
     * field registry and returns the explore fields that are not custom fields.
     *
     * @param exploreFields
     *            the list of fields to explore
     * @return the explore fields without the custom field names
     */
    private Set<String> initCustomFieldTypes(Collection<String> exploreFields) {
        // The copy leaves the caller's set unchanged; custom names are removed from this copy
        // before it is returned.
        Set<String> ret = new HashSet<>(exploreFields);

        // Both tenant arguments are null; only the input-client, output-client and user variable
        // kinds are requested.
        List<FieldType> customFields = app.getTypeModel().getFieldTypeModel()
                .getVariableFieldTypesByTenant(null, null, exploreFields,
                        new FieldTypeKind[] { FieldTypeKind.INPUT_CLIENT_VAR_KIND,
                            FieldTypeKind.OUTPUT_CLIENT_VAR_KIND, FieldTypeKind.USER_VAR_KIND });

        Collection<String> customFieldNames = new ArrayList<>();
        for (FieldType customFieldType : customFields) {
            // Names are upper-cased, so the removal at the end only drops explore fields already
            // spelled in upper case; an explore field "amt" with display name "AMT" stays in the
            // result.
            String fieldName = customFieldType.getDisplayName().toUpperCase();
            customFieldNames.add(fieldName);
            // When valueOf yields null the field is not registered, but its name is still removed
            // from the returned set.
            SchemaField field = LuceneFieldType.valueOf(fieldName, customFieldType.getVariableTypeEnum());
            if (null != field) {
                final boolean isSearchable = cfg.isSearchable(fieldName);
                field.setSearchable(isSearchable);

                final boolean storable = cfg.isStorable(fieldName);
                field.setStore(storable);

                // Facetable is only ever switched on here, unlike searchable and storable, which
                // take the config value either way; the check uses the schema field's own name.
                if (cfg.isFacetable(field.name())) {
                    field.setFacetable(true);
                }

                cfg.getRegistry().registerFieldType(field);

            }
        }

        // Exclude custom fields from regular loop
        // will expose the non-custom fields that will 
        // require processing
        ret.removeAll(customFieldNames);
        return ret;

    }

    @Override
    public void run() {
        // These are the fields to index; run() reads the custom ones through the registry rather
        // than the column bounds.
        Set<String> exploreFields = cfg.getFields(app.getSorDAO(), app.getTypeModel());
        trace.info("exploreFields:" + exploreFields);
        // Exclude custom fields from regular loop
        // will expose the non-custom fields that will
        // require processing
        Set<String> exploreFieldsWithoutCustomFields = initCustomFieldTypes(exploreFields);
        // Built from the full explore set, custom fields included, so it must follow
        // initCustomFieldTypes, which registers them; the linked map keeps the explore set's
        // iteration order and keys are upper-cased.
        Map<String, SchemaField> typeMap = new LinkedHashMap<>();
        for (String exploreField : exploreFields) {
            String ef = exploreField.toUpperCase();
            SchemaField registeredField = cfg.getRegistry().getRegisteredField(ef);
            typeMap.put(ef, registeredField);
        }

        cfg.setIndexableFieldTypes(typeMap);

        ESIndexCallback indexCB = null;
        try {

            // Load the initial RowBounds

            RowBounds rbsState = initRowBounds(transactionTypes);
            // Required to support multiple db tables
            List<IndexableType> indexableTypes = initIndexableTypes(transactionTypes, rbsState,
                    exploreFieldsWithoutCustomFields, Collections.emptyMap(), cfg);
            // No configured table matched, so nothing runs; the finally block still logs
            // completion, and indexCB is still null.
            if (indexableTypes.isEmpty()) {
                return;
            }

            // The row bounds loaded above are passed to the index callback along with the state
            // file.
            indexCB = new ESIndexCallback(getSessionFactory(IndexSessionFactory.class), this.cfg, this.stateFile,
                    rbsState, null);
            // The rollup counts write into this queue callback, whose get() below is what run()
            // waits on.
            QueueCallback queueCB = new QueueCallback(indexCB, 1);

            RuleRollupCounts tfcb = new RuleRollupCounts(cfg, queueCB, this.app.getTypeModel(), rulIdxModel,
                    getSessionFactory(IndexSessionFactory.class));

            // First stage for rows from the DAO; it passes them to the rollup counts and shares
            // rbsState with the index callback.
            ESTransformCallback tcb = new ESTransformCallback(rbsState, this.cfg, tfcb);

            Runnable dbr = new Runnable() {
                @Override
                public void run() {
                    ArrayList<IndexableType> singleType = new ArrayList<>(1);
                    boolean flushOnFinish = false;
                    // In per-table mode each type gets its own query and only the last one
                    // flushes; with three types, calls for i=0 and i=1 pass false and i=2 passes
                    // true. Single-query mode sends every type in one call that flushes.
                    if (!cfg.isSingleQueryStrategy()) {
                        int len = indexableTypes.size();
                        for (int i = 0; i < len; i++) {
                            IndexableType indexableType = indexableTypes.get(i);
                            singleType.clear();
                            singleType.add(indexableType);
                            if ((i + 1) >= len) {
                                flushOnFinish = true;
                            }
                            // The timestamp pattern matches the one used when logging the row
                            // bounds in initRowBounds.
                            app.getTxDAO().getTransactionsForAllTypes(singleType, "YYYY-MM-dd HH:mm:ss.SSSSSS", null, null, tcb, flushOnFinish);
                        }
                    } else {
                        app.getTxDAO().getTransactionsForAllTypes(indexableTypes, "YYYY-MM-dd HH:mm:ss.SSSSSS", null, null, tcb, true);
                    }

                }
            };
            
            // The reader runs through the config's execute method; queueCB.get() then waits until
            // the queued data has been indexed.
            cfg.execute(dbr);
            // Blocks until the queued data has been indexed
            queueCB.get();

        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers of run() see no error.
            trace.error(e.getLocalizedMessage(), e);

        } finally {
            // Closed in finally so the index callback is released after success, failure or the
            // early return.
            if (null != indexCB) {
                indexCB.close();
            }
            trace.info("Completed Streaming Data");

        }
    }

    /**
     * Returns one indexable type per distinct configured table, each with its row bound and a
     * column bound limited to valid columns.
     */
    private List<IndexableType> initIndexableTypes(Collection<TransactionType> transactionTypes, RowBounds rbsState,
            Set<String> exploreFields, Map<String, String> aliasMap, RuleMetricConfigAdapter cfg) {
        List<IndexableType> ret = new ArrayList<>();

        Set<String> observedDbTable = new HashSet<>();
        for (TransactionType transactionType : transactionTypes) {
            String dbTableName = transactionType.getDbTableName();
            // SKIP tables that are not configured in the configuration
            if (!cfg.isIndexableTable(dbTableName)) {
                continue;
            }

            /**
             * Only allow one database table name per indexable type.
             */
            if (observedDbTable.contains(dbTableName)) {
                continue;
            }
            observedDbTable.add(dbTableName);
            IndexableType itype = new IndexableType(dbTableName);
            RowBound rb = rbsState.get(dbTableName);
            itype.addRowBound(rb);
            ColumnBound cb = new ColumnBound(dbTableName);
            // Only explore fields that are valid columns of this table are kept; the TreeSet sorts
            // them.
            Set<String> allowedFields = new TreeSet<>(this.app.getTypeModel().getTransactionTypeModel()
                    .getValidColumns(exploreFields, dbTableName));
            FieldTypeModel allFieldTypes = this.app.getTypeModel().getFieldTypeModel();
            // aliasMap is always empty here, since run() passes an empty map.
            cb.setFields(allowedFields, exploreFields, aliasMap, allFieldTypes);
            itype.addColumnBound(cb);
            ret.add(itype);
        }

        return ret;
    }

    private RowBounds initRowBounds(Collection<TransactionType> transactionTypes) throws IOException {
        RowBounds rbsState = null;

        // A missing, unreadable or empty state file falls through to a fresh start computed from
        // the lookback period.
        if (stateFile.exists() && stateFile.canRead() && stateFile.length() > 0) {
            @SuppressWarnings("unchecked")
            Map<String, Object> stateMap = new ObjectMapper().readValue(stateFile, Map.class);
            rbsState = new RowBounds(stateMap);
        } else {
            // Times are in UTC; with a lookback of P7D every table starts seven days before now,
            // and with a zero period it starts at the current time.
            DateTime nowUTC = DateTime.now().toDateTime(DateTimeZone.UTC);

            // A zero period means starting from the current time,
            // otherwise work backwards from the current date
            String lastExecutionTime = nowUTC.toString(ISODateTimeFormat.dateTime());
            Period lookbackPeriod = cfg.getTimeSeriesInitialLookbackISOPeriodAsPeriod();
            if (!lookbackPeriod.equals(Period.ZERO)) {
                lastExecutionTime = nowUTC.minus(lookbackPeriod).toString(ISODateTimeFormat.dateTime());
            }
            trace.info("Lookback Time is " + lastExecutionTime);
            Map<String, Object> processedDatabaseTable = new HashMap<>();
            // Every transaction type gets the same start time; types sharing a table overwrite one
            // entry with an equal map.
            for (TransactionType transactionType : transactionTypes) {
                Map<String, String> propertyMap = new HashMap<>();
                propertyMap.put("lastExecutionTime", lastExecutionTime);
                processedDatabaseTable.put(transactionType.getDbTableName(), propertyMap);
            }

            rbsState = new RowBounds(processedDatabaseTable);
        }
        // Logs the starting bounds with the same timestamp pattern the reader passes to the DAO.
        trace.info("INIT:" + rbsState.toProperties(".", "YYYY-MM-dd HH:mm:ss.SSSSSS"));

        return rbsState;
    }

    /**
     * Not used; the class is driven through run() and always returns null here.
     */
    @Override
    public Object execute(ActionContext ctx) throws TASException {
        // DO NOT USE
        return null;
    }

    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        // DO NOT USE
        return false;
    }

    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        // DO NOT USE
        return false;
    }

}
