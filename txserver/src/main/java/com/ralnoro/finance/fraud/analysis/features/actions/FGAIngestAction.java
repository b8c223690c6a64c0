/*
 * Copies transactions from the database into an Elasticsearch index, resuming from saved per-table
 * row bounds. run resolves the explore fields, registers custom field types, and builds a
 * field-type map and an alias map on the config. It then loads or creates row-bound state and
 * builds one indexable type per distinct indexable table. Next it wires a callback chain:
 * transform, then batch, then queue, then enrich, then index. It hands a database reader to
 * cfg.execute, waits on the queue callback, and closes the index callback. The ActionContext entry
 * points do nothing: execute returns null and both updateContext overloads return false.
 */
package com.ralnoro.finance.fraud.analysis.features.actions;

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
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.features.ModelScoreConfigAdapter;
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

/* 
 * Streams the transactions of the indexable transaction types into the index.
 */
public class FGAIngestAction extends AbstractAction implements Runnable {

    private static final Logger trace = LogManager.getLogger(FGAIngestAction.class);

    private final Application app;
    private final ModelScoreConfigAdapter cfg;
    private final Collection<TransactionType> transactionTypes;
    /**
     * JSON file holding the row-bound state; it is read at start-up and also handed to the index
     * callback.
     */
    private final File stateFile;

    public FGAIngestAction(IndexSessionFactory factory, Application app, 
    			ModelScoreConfigAdapter cfg, Collection<TransactionType> transactionTypes,
                File stateFile) {
        super(factory);
        this.app=app;
        this.cfg=cfg;
        this.transactionTypes=transactionTypes;
        this.stateFile = stateFile;
    }

    /* get the custom field types for this tenant and register them in the config;
	 * returns the explore fields that are not custom fields.
	 */
 	private Set<String> initCustomFieldTypes(Collection<String> exploreFields) {
 		// Works on a copy so that the caller's set is left unchanged.
 		Set<String> ret = new HashSet(exploreFields);
		// Looks up the variable field types of the three client and user kinds among the explore
		// fields, with null tenant arguments.
		List<FieldType> customFields = app.getTypeModel().getFieldTypeModel().getVariableFieldTypesByTenant(null, null, exploreFields, new FieldTypeKind[] {FieldTypeKind.INPUT_CLIENT_VAR_KIND,FieldTypeKind.OUTPUT_CLIENT_VAR_KIND,FieldTypeKind.USER_VAR_KIND});
		Collection<String> customFieldNames = new ArrayList();
		for(FieldType customFieldType:customFields) {
				// Names are upper-cased before removeAll, so an explore field spelled in another
				// case stays in the returned set.
				String fieldName=customFieldType.getDisplayName().toUpperCase();
				customFieldNames.add(fieldName);
				// A null result means no schema field maps this variable type; the field is then
				// not registered, but its name is still removed from the result.
				SchemaField field = LuceneFieldType.valueOf(fieldName,customFieldType.getVariableTypeEnum());
				if ( field != null) {
					boolean isSearchable = cfg.isSearchable(fieldName);
					field.setSearchable(isSearchable);
					boolean storable = cfg.isStorable(fieldName);
					field.setStore(storable);
					// Facetable is only ever set to true here; when the config says no, the
					// field's existing value is kept.
					if ( cfg.isFacetable(field.name())) {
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
        // Explore fields as configured; the custom-field lookup and the type map both start from
        // this set.
        Set<String> exploreFields = cfg.getFields(app.getTypeModel());
        trace.info("exploreFields:"+exploreFields);
        // adds the custom fields to the registry.
        Set<String> exploreFieldsWithoutCustomFields = initCustomFieldTypes(exploreFields);
        Map<String,SchemaField> typeMap = new LinkedHashMap<>();
        Map<String,String> aliasMap = new LinkedHashMap<>();
        	// Iterates the full set, custom fields included; an unregistered name is stored with a
        	// null value.
        	for ( String exploreField : exploreFields ) {
        		String ef = exploreField.toUpperCase();
        		SchemaField registeredField = cfg.getRegistry().getRegisteredField(ef);
        		typeMap.put(ef,registeredField);

        		// populate the alias map
        		FieldType fieldType = app.getTypeModel().getFieldTypeModel().get(ef);
        		// Only user fields of the RUA kind get an alias, mapped to their alternate name.
        		if ( fieldType != null && FieldTypeKind.isNameMatches(fieldType.getName(),FieldTypeKind.RUA_USERFIELD_KIND) ) {
        			aliasMap.put(ef, fieldType.getAltName());
        		}
        	}

	        // The field-type map is set on the config before any callback is built from that
	        // config.
	        cfg.setExploreFieldTypes(typeMap);
	
	        // Declared outside the try so that the finally block can close it.
	        ESIndexCallback indexCB=null;
	        try {
	        	// initialize the row bounds state.
	        	RowBounds rbsState = this.initRowBounds(transactionTypes);
	              
	            // Passes the explore fields without custom fields, so column bounds are built only
	            // from non-custom fields.
	            List<IndexableType> indexableTypes = initIndexableTypes(transactionTypes,rbsState,exploreFieldsWithoutCustomFields,aliasMap,cfg);
	            // Returning here still runs the finally block, which logs completion with nothing
	            // to close.
	            if ( indexableTypes.isEmpty()) {
	            	return;
	            }

	        	
	        	// The last link of the chain; it receives the state file and the shared row-bound
	        	// state.
	        	indexCB = new ESIndexCallback(getSessionFactory(IndexSessionFactory.class),cfg,stateFile,rbsState,null);
	        	
	            // Enrich next.  needs to provide explorFields
	            ESEnrichCallback enrichCB = new ESEnrichCallback(indexCB,cfg,exploreFields,app.getTypeModel());
	
	            // Queue next.
	            QueueCallback queueCB = new QueueCallback(enrichCB,cfg.getQueueSize());

	            // Bulk Barrier before indexing;
	            BatchResultCallback bcb = new BatchResultCallback(cfg.getMaxBulkActions().intValue(),queueCB);
	
	            // Transformer
	        	ESTransformCallback tcb = new ESTransformCallback(rbsState,cfg,bcb);
	        	
	        	// The chain is built back to front because each callback takes its successor. This
	        	// reader feeds rows into the transformer at the head of the chain.
	        	Runnable dbr = new Runnable() {
					@Override
					public void run() {
			            ArrayList<IndexableType> singleType=new ArrayList<>(1);
			            // Only the last per-type call asks for a flush. For example, with three
			            // types, types 0 and 1 pass false and type 2 passes true.
			            boolean flushOnFinish=false;
						// The choice is between one query per table and a single query over all
						// tables.
						if ( ! cfg.isSingleQueryStrategy() ) {
				            int len=indexableTypes.size();
				            for ( int i=0; i< len; ++i ) {
				            	IndexableType indexableType=indexableTypes.get(i);
				            	singleType.clear();
				            	singleType.add(indexableType);
				            	// Set FlushOnFinish if this is the last element
				            	if ( (i+1) >= len) {
				            		flushOnFinish=true;
				            	}
								app.getTxDAO().getTransactionsForAllTypes(singleType, "YYYY-MM-dd HH:mm:ss.SSSSSS",null,null,tcb,flushOnFinish);
				            }
						}
						else {
							// transactions for all types in one call
		                	app.getTxDAO().getTransactionsForAllTypes(indexableTypes, "YYYY-MM-dd HH:mm:ss.SSSSSS",null,null,tcb,true);// set flushOnFinish
						}
					}
	        		
	        	};
	            // follow the reverse order of the chain!
	            cfg.execute(dbr);
	            
	            // Wait for completion
	            queueCB.get();
	        }
	        catch(Exception e) {
	        	// Failures are logged and swallowed; run returns normally either way.
	        	trace.error(e.getLocalizedMessage(),e);
	        }
	        finally {
	        	if ( indexCB != null ) {
	        		// Closed on every path once it has been created, including after an exception.
	        		indexCB.close();
	        	}
	        	trace.info("Completed Streaming Data");
	        }
        
    }
    
	private List<IndexableType> initIndexableTypes(Collection<TransactionType> transactionTypes, RowBounds rbsState,
			Set<String> exploreFields,Map<String,String> aliasMap,ModelScoreConfigAdapter cfg) {
 		
        List<IndexableType> ret = new ArrayList<>();
 
        // Several transaction types can share a table. Only the first indexable one produces an
        // IndexableType.
        Set<String> observedDbTable = new HashSet<>();
	    for (TransactionType transactionType : transactionTypes) {
	    	String dbTableName=transactionType.getDbTableName();
	    	// Tables that are not indexable are skipped before being recorded, so they never enter
	    	// the set of seen tables.
	    	if ( ! cfg.isIndexableTable(dbTableName) ) {
	    		continue;
	    	}
	        if (observedDbTable.contains(dbTableName)) {
	            continue;
	        }
	        observedDbTable.add(dbTableName);
	
	        IndexableType itype = new IndexableType(dbTableName);
	        // Row bound for this table from the loaded or freshly built state.
	        RowBound rb = rbsState.get(dbTableName);
	        itype.addRowBound(rb);
	        
	        ColumnBound cb = new ColumnBound(dbTableName);
            // A TreeSet keeps the valid columns in sorted order.
            Set<String> allowedFields = new TreeSet(app.getTypeModel().getTransactionTypeModel().getValidColumns(exploreFields,dbTableName));
        	FieldTypeModel allFieldTypes = app.getTypeModel().getFieldTypeModel();
	        cb.setFields(allowedFields,exploreFields, aliasMap,allFieldTypes);
	    	itype.addColumnBound(cb);

	    	ret.add(itype);
	    }
	    
	    return ret;
	}


	private RowBounds initRowBounds(Collection<TransactionType> transactionTypes) throws IOException {
		RowBounds rbsState=null;
        // Saved state is used only if the file exists, is readable and is non-empty; otherwise
        // fresh state is built.
        if ( stateFile.exists() && stateFile.canRead() &&  stateFile.length()> 0) {
     	   // The file's JSON object is read as a plain map and wrapped as RowBounds.
     	   Map<String,Object> stateMap=(Map<String,Object>)new ObjectMapper().readValue(stateFile, Map.class);
     	   rbsState=new RowBounds(stateMap);
        }
        else {
            DateTime nowUTC = DateTime.now().toDateTime(DateTimeZone.UTC);
            
            // Initialize to now()
            String lastExecutionTime = nowUTC.toString(ISODateTimeFormat.dateTime());

            // if there is a timeseries lookback period defined only then do
            Period lookbackPeriod=cfg.getTimeSeriesInitialLookbackISOPeriodAsPeriod();
            // With a zero period the start stays at now. With P1D at 12:00 UTC, it becomes 12:00
            // UTC on the previous day.
            if ( ! lookbackPeriod.equals(Period.ZERO) ) {
            	lastExecutionTime = nowUTC.minus(lookbackPeriod).toString(ISODateTimeFormat.dateTime());
            }
            trace.info("Lookback Time is "+ lastExecutionTime);
            Map<String,Object> processedDatabaseTable = new HashMap<>();
            // Every table starts from the same lastExecutionTime; a table shared by several types
            // is simply written again with the same value.
            for (TransactionType transactionType : transactionTypes) {

            	Map<String,String> propertyMap=new HashMap<>();
                propertyMap.put("lastExecutionTime", lastExecutionTime);
            	processedDatabaseTable.put(transactionType.getDbTableName(), propertyMap);
            }
            rbsState=new RowBounds(processedDatabaseTable);
        }
        trace.info("INIT:"+rbsState.toProperties(".","YYYY-MM-dd HH:mm:ss.SSSSSS"));
		return rbsState;
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		// Rejects every command-line context without reading it.
		return false;
	}

 	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return false;
	}

	@Override
	public Object execute(ActionContext ctx) throws TASException {
		// Returns null; the streaming work happens only through run.
		return null;
	}
	
}
