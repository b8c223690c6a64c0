/*
 * Streams transaction rows from the database into an Elasticsearch indexing pipeline. run first
 * registers custom variable fields with the Lucene index type and maps each upper-cased explore
 * field to its registered Lucene field. It then loads or creates per-table row bounds that mark
 * where reading starts. It chains ESTransformCallback, BatchResultCallback, QueueCallback,
 * ESEnrichCallback and ESIndexCallback, each handed the next as its target, so rows read by the
 * DAO pass through transform, batching, a queue, enrichment and indexing. The database read runs
 * through cfg.execute while the calling thread waits on queueCB.get(), and the index callback is
 * closed in the finally block whenever it was created.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.actions;

import com.ralnoro.finance.fraud.analysis.data.model.ColumnBound;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESEnrichCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESTransformCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ElasticsearchConfiguration;
import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.Application;
import com.ralnoro.finance.fraud.txserver.common.BatchResultCallback;
import com.ralnoro.finance.fraud.txserver.common.QueueCallback;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndexType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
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
import org.apache.log4j.Logger;
import org.elasticsearch.common.settings.Settings;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The work is done in run; the AbstractAction hooks at the end of the class only return fixed
 * values.
 */
public class ESIngestAction extends AbstractAction  implements Runnable
{
    private static final Logger trace = Logger.getLogger(ESIngestAction.class);
    private final Application app;
    private final ElasticsearchConfiguration cfg;
    private final Collection<TransactionType> transactionTypes;
    /**
     * Read by initRowBounds only when it exists, is readable and is non-empty, and also handed to
     * ESIndexCallback together with the same row bounds.
     */
    private final File stateFile;
    private final LuceneConfiguration lucCfg;

    public
    ESIngestAction(
        IndexSessionFactory factory, Application app, ElasticsearchConfiguration cfg,LuceneConfiguration lucCfg,
        Collection<TransactionType> transactionTypes, File stateFile
    ) {
        super(factory);
        this.app = app;
        this.cfg = cfg;
        this.lucCfg = lucCfg;
        this.transactionTypes = transactionTypes;
        this.stateFile = stateFile;
    }
    /**
     * Looks up tenant-independent variable field types of the three client and user kinds among
     * the explore fields. For each one it registers a Lucene field, taking the searchable,
     * storable and facetable flags from lucCfg. It returns the explore fields minus the custom
     * fields' upper-cased display names. For example, explore fields {AMOUNT, MERCH_ID} with one
     * custom field displayed as "merch_id" yield {AMOUNT}. The removal is case-sensitive against
     * the names as given, so an explore field spelled "merch_id" would stay.
     */
    private
    Set<String>
    initCustomFieldTypes(Collection<String> exploreFields)
    {
        Set<String>ret=new HashSet<String>(exploreFields);
        List<FieldType> customFields = app.getTypeModel().getFieldTypeModel()
                .getVariableFieldTypesByTenant(
                        null, exploreFields, new FieldTypeKind[]{FieldTypeKind.INPUT_CLIENT_VAR_KIND, FieldTypeKind.OUTPUT_CLIENT_VAR_KIND, FieldTypeKind.USER_VAR_KIND});
        LuceneIndexType type=lucCfg.getIndexType();
        Collection<String>customFieldNames=new ArrayList<>();
        for (FieldType  customFieldType: customFields)
        {
            // The display name is upper-cased so registration, the lucCfg lookups, the removal set
            // and the later getRegisteredField lookups in run all use the same key.
            String fieldName = customFieldType.getDisplayName().toUpperCase();
            customFieldNames.add(fieldName);
            // Fields for which valueOf yields null are not registered, but their names were
            // already added to customFieldNames, so they are still removed from the result.
            LuceneField field=LuceneFieldType.valueOf(fieldName,customFieldType.getVariableTypeEnum());
            if(field!=null && field !=null){

                boolean isSearchable=lucCfg.isSearchable(fieldName);
                field.setSearchable(isSearchable);
                boolean storable=lucCfg.isStorable(fieldName);
                field.setStore(storable);
                // Unlike searchable and storable, which are set either way, facetable is only ever
                // switched on here.
                if(lucCfg.isFacetable(field.name()))
                {
                    field.setFacetable(Boolean.TRUE);
                }
                type.registerFieldType(field);
            }
        }
        // The reduced set feeds only the column bounds in initIndexableTypes; the full explore
        // field set still goes to the type map and to enrichment.
        ret.removeAll(customFieldNames);
        return ret;
    }
    @Override
    public void run()
    {
        Set<String> exploreFields = app.getSorDAO().getExploreFields("explore_fields");
        trace.info("exploreFields:"+exploreFields);
        Set<String> exploreFieldsWithoutCustomFields = initCustomFieldTypes(exploreFields);
        // The LinkedHashMap keeps the explore fields in the order the DAO returned them.
        Map<String, LuceneField> typeMap = new LinkedHashMap<String, LuceneField>();
        for(String  exploreField:exploreFields)
        {
            String ef = exploreField.toUpperCase();
            LuceneField registeredField = lucCfg.getIndexType()
                .getRegisteredField(ef);
            typeMap.put(ef, registeredField);
        }
        cfg.setExploreFieldTypes(typeMap);
        // Built before the indexable types and callbacks because both take this same RowBounds
        // object and share its state.
        RowBounds rbsState=initRowBounds(transactionTypes);

        // Declared outside the try so the finally block can close it even when a later step
        // throws.
        ESIndexCallback indexCB=null;
        try {

            List<IndexableType> indexableTypes = initIndexableTypes(transactionTypes, rbsState , exploreFieldsWithoutCustomFields,cfg);
            indexCB=new ESIndexCallback(getIndexSessionFactory(), cfg,stateFile, rbsState);
            ESEnrichCallback enrichCB=new ESEnrichCallback(indexCB,cfg.getEnrichmentBulkActions(), exploreFields, app.getTypeModel());

            QueueCallback queueCB=new QueueCallback(enrichCB, cfg.getQueueSize());
            BatchResultCallback bcb = new BatchResultCallback(cfg.getMaxBulkActions().intValue(), queueCB);
            ESTransformCallback tcb=new ESTransformCallback(rbsState, cfg, bcb);

            // Two read strategies are possible. Without the single-query strategy, each table is
            // queried on its own, reusing one single-element list, and only the last call flushes.
            // For example, three tables give calls with flush false, false and true. With the
            // single-query strategy, one call covers every table and flushes at the end.
            Runnable dbr = new Runnable()
            {
                @Override
                public void run() {
                    ArrayList<IndexableType> singleType = new ArrayList<>(1);
                    boolean flushOnFinish=false;
                    if(!cfg.isSingleQueryStrategy())
                    {
                        int len = indexableTypes.size();
                        for(int i=0;i<len;i++){
                            IndexableType indexableType = indexableTypes.get(i);
                            singleType.clear();
                            singleType.add(indexableType);

                            // flush only after the last table has been read
                            if(i+1>=len)
                            {
                                flushOnFinish=true;
                            }
                            app.getDAO().getTransactionsForAllTypes(singleType, "YYYY-MM-dd HH:mm:ss.SSSSSS", null, null, tcb, flushOnFinish);
                        }
                    }else{
                        app.getDAO().getTransactionsForAllTypes(indexableTypes, "YYYY-MM-dd HH:mm:ss.SSSSSS", null, null, tcb, true);
                    }
                }
            };
            // The read is started through cfg, and queueCB.get() keeps run from returning or
            // closing the index callback before the queue is done.
            cfg.execute(dbr);
            queueCB.get();
            // Returning from inside the try still runs the finally block, so the completion log
            // and close happen on success too.
            return;

        }catch(Exception e)
        {
            // Failures are logged and swallowed, so run returns normally to whatever thread
            // invoked it.
            trace.error(e.getLocalizedMessage() ,e);
        }finally
        {
            trace.info("Completed Streaming Data");
            if(indexCB!=null) {
                indexCB.close();
            }
        }

        return;
    }


    /**
     * Builds one IndexableType per distinct explorable table. Tables that cfg does not mark
     * explorable are skipped. Several transaction types can share a table, and only the first of
     * them produces an entry. Each entry gets that table's row bound from rbsState and a column
     * bound limited to the explore fields valid for that table; the TreeSet sorts them by name.
     */
    private
    List<IndexableType>
    initIndexableTypes(Collection<TransactionType> transactionTypes, RowBounds rbsState, Set<String> exploreFields, ElasticsearchConfiguration cfg)
    {
        List<IndexableType> ret = new ArrayList<>();
        Set<String> observedDbTable=new HashSet<>();
        for (TransactionType transactionType : transactionTypes)
        {
            String dbTableName = transactionType.getDbTableName();
            if (!cfg.isExplorableTable(dbTableName))
            {
                continue;
            }
            if (observedDbTable.contains(dbTableName))
            {
                continue;
            }
            observedDbTable.add(dbTableName);

            final IndexableType itype = new IndexableType(dbTableName);
            RowBound rb = rbsState.get(dbTableName);
            itype.addRowBound(rb);
            ColumnBound cb = new ColumnBound(dbTableName);
            Set<String> allowedFields = new TreeSet<>(
                app.getTypeModel().getTransactionTypeModel().getValidColumns(exploreFields, dbTableName)
            );
            cb.setFields(allowedFields, exploreFields);
            itype.addColumnBound(cb);
            ret.add(itype);
        }


        return ret;
    }

    /**
     * Prefers saved state. A readable, non-empty state file is parsed as Elasticsearch Settings
     * into a structured map. Otherwise every table starts at a lastExecutionTime of now in UTC
     * minus the configured lookback. For example, a lookback of P7D gives seven days before now in
     * ISO form, and Period.ZERO leaves it at now. Transaction types sharing a table collapse into
     * one map entry with the same value.
     */
    private
    RowBounds
    initRowBounds(Collection<TransactionType> transactionTypes)
    {
        RowBounds rbsState = null;
        if(stateFile.exists() && stateFile.canRead() && stateFile.length()>0)
        {
            Settings.Builder builder = Settings.settingsBuilder().loadFromPath(stateFile.toPath());
            Settings settings = builder.build();
            Map<String, Object> stateMap = settings.getAsStructuredMap();
            rbsState=new RowBounds(stateMap);
        }else {
            DateTime nowUTC = DateTime.now().toDateTime(DateTimeZone.UTC);
            String lastExecutionTime = nowUTC.toString(ISODateTimeFormat.dateTime());
            Period lookbackPeriod = cfg.getTimeSeriesInitialLookbackISOPeriodAsPeriod();
            if(!lookbackPeriod.equals(Period.ZERO)) {
                lastExecutionTime=nowUTC.minus(lookbackPeriod).toString(ISODateTimeFormat.dateTime());
            }
            trace.info("Lookback Time is "+lastExecutionTime);
            Map<String,Object> processedDatabaseTable=new HashMap<>();
            for(TransactionType transactionType: transactionTypes)
            {
                Map<String, String> propertyMap = new HashMap<>();
                propertyMap.put("lastExecutionTime", lastExecutionTime);

                 processedDatabaseTable.put(
                    transactionType.getDbTableName(),
                    propertyMap
                );
            }
            rbsState = new RowBounds(processedDatabaseTable);
        }
        // The bounds are logged as properties joined with "." so the starting point of each table
        // can be checked in the log.
        trace.info("INIT:"+rbsState.toProperties(".","YYYY-MM-dd HH:mm:ss.SSSSSS"));
        return rbsState;
    }



    /**
     * No work happens through the action framework's execute path; the ingest only runs through
     * run.
     */
    @Override
    protected
    Object
    execute(ActionContext ctx) throws TASException {
        return null;
    }
    @Override
    protected
    boolean
    updateContext(ActionContext ctx, CommandLine line)
    {
        return false;
    }
    @Override
    protected
    boolean
    updateContext(ActionContext ctx, URI uri, String query)
    {
        return false;
    }
}
