/*
 * Streams transaction data into an index through a chain of callbacks in which ESTransformCallback
 * feeds RuleRollupCounts, which feeds an ESIndexCallback either directly or through a
 * QueueCallback. The batch run() loads row bounds and builds the indexable types, then runs the
 * database query on the config's executor and waits on the queue callback before closing the index
 * callback. run(IndexableMap) handles one pushed record under a fair lock, builds the chain lazily
 * and restarts a stopwatch. A scheduled DelayedIndexCloseTask takes the same lock and closes the
 * index connection once the stopwatch passes the quiescent time, and the next pushed record then
 * rebuilds the chain.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.components.callbacks.QueueCallback;
import com.ralnoro.finance.fraud.analysis.data.model.ColumnBound;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESTransformCallback;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.lang.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;

public class RuleIndexAction extends AbstractAction implements Runnable,Closeable {
    final private static Logger trace = LogManager.getLogger(RuleIndexAction.class);
    final private Application app;
    final private RuleMetricConfigAdapter cfg;
    final private Collection<TransactionType> transactionTypes;
    final private File stateFile;
    final private RuleIndexModel rulIdxModel;
    final private Set<String> indexableFields;
    /**
     * Long name of the command-line flag, and also the key handed to both updateContext overloads.
     */
    private static final String STREAMING_INDEX="streamIndex";
    private static final String SI="s";
    // service on demand
    private ESIndexCallback indexCB=null;
    private ESTransformCallback startCB=null;
    /**
     * Row bounds for the pushed-record path only, loaded on the first record and reused; the batch
     * run() keeps its own local copy.
     */
    private RowBounds rbsState;
    /**
     * Fair lock that keeps a pushed record from interleaving with the timed close task.
     */
    private final ReentrantLock re=new ReentrantLock(true);
    /**
     * Measures silence since the last pushed record. Before any record it is unstarted and reads
     * 0, so the close task does nothing until traffic has started.
     */
    private final StopWatch sw=new StopWatch();
    //keep track of processed
    private final AtomicLong processed=new AtomicLong(0);

    /**
     * Resolves the indexable fields once, then schedules the close check 1 second after
     * construction and every 30 seconds after that, with this action passed as the Closeable.
     */
    public RuleIndexAction(final IndexSessionFactory factory, final Application app,final RuleIndexModel rulIdxModel,final RuleMetricConfigAdapter cfg,final Collection<TransactionType> transactionTypes,final File stateFile) {
        super(factory);
        this.app=app;
        this.cfg=cfg;
        this.transactionTypes=transactionTypes;
        this.stateFile=stateFile;
        this.rulIdxModel=rulIdxModel;
        this.indexableFields=cfg.getFields(app.getSorDAO(),app.getTypeModel());
        trace.info("{}",indexableFields);
        // disconnect from index after quiescent time of silence
        this.cfg.scheduleAtFixedRate(new DelayedIndexCloseTask(this,cfg.getQuiescentTime(),processed), 1, 30, TimeUnit.SECONDS);
    }
    public void run() {
        try {
            // A local that hides the field, so a batch pass never changes the bounds used by
            // run(IndexableMap).
            RowBounds rbsState=initRowBounds(transactionTypes);
        	List<IndexableType>  indexableTypes=initIndexableTypes(transactionTypes,rbsState,indexableFields,Collections.<String,String>emptyMap(),this.cfg);
        	// With no indexable types it returns before any callback is created; the finally block
        	// still logs completion.
        	if (indexableTypes.isEmpty())
        	    return;
        	// install callback OUTSIDE of ExecutorService thread
        	this.indexCB=new ESIndexCallback(getSessionFactory(IndexSessionFactory.class),this.cfg,this.stateFile,rbsState,null);
    		// The batch path puts a QueueCallback in front of the index callback, and
    		// queueCB.get() below is what this thread waits on before the finally block closes
    		// indexCB.
    		QueueCallback queueCB=new QueueCallback(indexCB,1);
    		RuleRollupCounts tfcb=new RuleRollupCounts(cfg,queueCB,app.getTypeModel(),rulIdxModel,getSessionFactory(IndexSessionFactory.class));
	        // Final so that the anonymous Runnable can capture it.
	        final ESTransformCallback tcb=new ESTransformCallback(rbsState,this.cfg,tfcb);
    		// query each type separately OR all types in a single query
            Runnable dbr=new Runnable() {
                public void run() {
                    // One list, cleared and refilled for each type, so each query sees exactly one
                    // type.
                    ArrayList<IndexableType> singleType=new ArrayList<IndexableType>(1);
                    boolean flushOnFinish=false;
                    if (!cfg.isSingleQueryStrategy()) {
                        for (int i=0, len=indexableTypes.size();i<len;i++) {
                            final IndexableType indexableType=indexableTypes.get(i);
                            singleType.clear();
                            singleType.add(indexableType);
                            // Only the last per-type query asks for a flush. With three types, i=0
                            // and i=1 pass false and i=2 passes true.
                            if (i+1>=len) flushOnFinish=true;
                            app.getTxDAO().getTransactionsForAllTypes(singleType,"YYYY-MM-dd HH:mm:ss.SSSSSS",null,null,tcb,flushOnFinish);
                        }
                    } else
                        app.getTxDAO().getTransactionsForAllTypes(indexableTypes,"YYYY-MM-dd HH:mm:ss.SSSSSS",null,null,tcb,true);
                }
            };
            // The query runs on the config's executor, while this thread goes on to wait on the
            // queue callback.
            this.cfg.execute(dbr);
            queueCB.get();
        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers of run() never see them.
            trace.error(e.getLocalizedMessage(),e);
        } finally {
            // Closing and nulling the shared field also affects the pushed-record path, which will
            // build a fresh index callback on its next record.
            if (this.indexCB!=null) {
                this.indexCB.close();
                this.indexCB=null;
            }
            trace.info("Completed Streaming Data");
        }
    }
    public void run(IndexableMap data) {
    	//perform/support a callback
        try {
            // Checked before the lock is taken, so a failure reading the state file leaves the
            // lock unheld.
            if (rbsState==null)
                rbsState=initRowBounds(transactionTypes);
            this.re.lock();
	    	// install callback OUTSIDE of ExecutorService thread
	    	if (this.indexCB==null) {
	    	    // Unlike the batch path, this index callback gets no row bounds but does get the
	    	    // rule index model.
	    	    this.indexCB=new ESIndexCallback(getSessionFactory(IndexSessionFactory.class),this.cfg,this.stateFile,null,this.rulIdxModel);
	    		// No queue here: the rollup callback writes straight to the index callback.
	    		RuleRollupCounts tfcb=new RuleRollupCounts(cfg,this.indexCB,app.getTypeModel(),rulIdxModel,getSessionFactory(IndexSessionFactory.class));
		        this.startCB=new ESTransformCallback(rbsState,this.cfg,tfcb);
	    	}
    		// startCB is only created together with indexCB, so it stays non-null while indexCB
    		// is.
    		this.startCB.callback(data);
        } catch (Exception e) {
            trace.error(e.getLocalizedMessage(),e);
        } finally {
        	// keep track of time silent...in a way which can safely be abandoned for a shutdown
            this.sw.reset();
        	this.sw.start();
            // the lock is not held when initializing the row bounds failed
            if (this.re.isHeldByCurrentThread())
                this.re.unlock();
            // Counts every pushed record, failures included; the close task only reports this
            // count.
            this.processed.incrementAndGet();
            trace.info("Completed Streaming Data:"+this.sw.getTime()+" id:"+data.id());
        }
    }
    /**
     * Builds one IndexableType per distinct indexable acronym. A type is skipped when its acronym
     * is not indexable, or when an earlier type already used that acronym. Example: if two types
     * share acronym X, only the first one's table decides the allowed columns.
     */
    private List<IndexableType> initIndexableTypes(Collection<TransactionType> transactionTypes,RowBounds rbsState,Set<String> exploreFields,Map<String,String> aliasMap,RuleMetricConfigAdapter cfg) {
        List<IndexableType> ret=new ArrayList<IndexableType>();
        Set<String> observedDbTable=new HashSet<String>();
        for (TransactionType transactionType:transactionTypes) {
            String acronymn=transactionType.getAcronym();
            if (!cfg.isIndexableTable(acronymn))
                continue;
            if (observedDbTable.contains(acronymn))
                continue;
            // collect valid(indexable) logic--as defined by rule and schema
            observedDbTable.add(acronymn);
            IndexableType itype=new IndexableType(acronymn);
            // The row bound is looked up by acronym, the same key that initRowBounds uses.
            RowBound rb=rbsState.get(acronymn);
            itype.addRowBound(rb);
            ColumnBound cb=new ColumnBound(acronymn);
            // The TreeSet keeps the allowed columns in sorted order.
            Set<String> allowedFields=new TreeSet<String>(app.getTypeModel().getTransactionTypeModel().getValidColumns(exploreFields, transactionType.getDbTableName()));
            FieldTypeModel allFieldTypes=app.getTypeModel().getFieldTypeModel();
            cb.setFields(allowedFields,exploreFields,aliasMap,allFieldTypes);
            itype.addColumnBound(cb);
            ret.add(itype);
        }
        return ret;
    }
    /**
     * Uses the JSON state file only if it exists, is readable and is non-empty. Otherwise every
     * acronym starts from the current UTC time minus the configured lookback. Example: at 12:00Z
     * with a PT1H lookback, each table starts at 11:00Z; a zero period starts them at the current
     * time.
     */
    private RowBounds initRowBounds(Collection<TransactionType> transactionTypes) throws IOException {
        RowBounds rbsState=null;
        if (this.stateFile.exists() && this.stateFile.canRead() && this.stateFile.length()>0) {
            // The JSON top-level object is read as an untyped map and handed to RowBounds.
            Map<String,Object> stateMap=(Map<String, Object>) new ObjectMapper().readValue(this.stateFile, Map.class);
            rbsState=new RowBounds(stateMap);
        } else {
            // initialize the last execution time of each table when the stateFile doesn't exist
            DateTime nowUTC=DateTime.now().toDateTime(DateTimeZone.UTC);
            // ISO date-time with milliseconds and the UTC offset.
            String lastExecutionTime=nowUTC.toString(ISODateTimeFormat.dateTime());
            Period lookbackPeriod=cfg.getTimeSeriesInitialLookbackISOPeriodAsPeriod();
            if (!lookbackPeriod.equals(Period.ZERO))
                lastExecutionTime=nowUTC.minus(lookbackPeriod).toString(ISODateTimeFormat.dateTime());
            trace.info("Lookback Time is "+lastExecutionTime);
            Map<String,Object> processedDatabaseTable=new HashMap<String,Object>();
            for (TransactionType transactionType:transactionTypes) {
                Map<String,String> propertyMap=new HashMap<String,String>();
                propertyMap.put("lastExecutionTime",lastExecutionTime);
                // Every table starts from the same time. Types that share an acronym collapse
                // into one entry.
                processedDatabaseTable.put(transactionType.getAcronym(), propertyMap);
            }
            rbsState=new RowBounds(processedDatabaseTable);
        }
        // Logs the starting bounds using the same timestamp pattern that the queries receive.
        trace.info("INIT:"+rbsState.toProperties(".","YYYY-MM-dd HH:mm:ss.SSSSSS"));
        return rbsState;
    }
    /**
     * A context without an indexable map does nothing and returns null; otherwise the same map is
     * returned after being processed.
     */
    @Override
    public Object execute(ActionContext ctx) throws TASException {
        IndexableMap data=ctx.getIndexableMap();
        if (data!=null) {
            this.run(data);
        }
        return data;
    }

    /**
     * Adds the -s/--streamIndex switch, which takes no argument, to the inherited option group.
     */
    @Override
    public OptionGroup initOptionGroups(OptionGroup group) {
        OptionGroup ret=super.initOptionGroups(group);
        Option opt=new Option(SI,STREAMING_INDEX,false,"Streaming Index");
        return ret.addOption(opt);
    }

    /**
     * Delegates to the base class, with the streaming-index option as the key.
     */
    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
       return super.updateContext(ctx,line,STREAMING_INDEX);
    }

    /**
     * Same delegation for URI-based requests.
     */
    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return super.updateContext(ctx, uri, query, STREAMING_INDEX);
    }
    /**
     * caller is responsible for serializing calls
     */
    @Override
    public void close() throws IOException {
        //explicit time-based termination
        if (this.indexCB!=null) {
        	trace.info("close index connection: "+this.indexCB);
        	this.indexCB.close();
        	// Nulling the field makes the next pushed record rebuild the whole callback chain.
        	this.indexCB=null;
        }
    }
    /**
     * Runs on the config's scheduler, and closes whatever Closeable it was given after a period of
     * silence.
     */
    private class DelayedIndexCloseTask implements Runnable {
         private final Closeable c;
         private final AtomicLong processed;
         private final long quiescentPeriod;
         public DelayedIndexCloseTask(Closeable c,long quiescentPeriod,AtomicLong processed) {
              this.c=c;
              this.processed=processed;
              this.quiescentPeriod=quiescentPeriod;
         }
         public void run() {
         		// Taken before reading the stopwatch, so a close cannot happen in the middle of a
         		// record.
         		RuleIndexAction.this.re.lock();
    	        try {
                   // The quiescent period is compared with stopwatch milliseconds and checked
                   // every 30 seconds. With 60000 the connection therefore closes between 60 and
                   // 90 seconds after the last record.
                   if (RuleIndexAction.this.sw.getTime()>=this.quiescentPeriod) {
                        c.close();
                        // The reset makes the stopwatch read 0 again, so later ticks do not close
                        // again until a new record restarts it.
                        RuleIndexAction.this.sw.reset();
                        trace.info("timed task closed connection to index (processed:"+this.processed.get()+") [silence]"+RuleIndexAction.this.sw.getTime());
                   }
	            } catch (IOException e) {
	                trace.error(e.getLocalizedMessage(),e);
	            } finally {
	            	RuleIndexAction.this.re.unlock();
	            }
         }
    }
}
