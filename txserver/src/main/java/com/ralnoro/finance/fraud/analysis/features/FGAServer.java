/*
 * Index server that prepares the feature index and starts the periodic ingest of features and
 * scores into Elasticsearch. The constructor builds a session factory, adds a facet action and
 * registers a shutdown hook. startUp runs init, which prepares the data path and indexable fields,
 * drops the index when the state file is empty, and rebuilds the factory. startUp then probes the
 * cluster with that factory. If the cluster answers, it hands a new ingest action to the cron bean
 * and runs the cron on its own named thread.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.features.actions.FGAFacetAction;
import com.ralnoro.finance.fraud.analysis.features.actions.FGAIngestAction;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.transport.NoNodeAvailableException;

public class FGAServer extends IndexServer {

    private static final String FGR_INDEXER = "fg-indexer";

    private static final Logger trace = LogManager.getLogger(FGAServer.class);
    private File stateFile;
    private IndexSessionFactory factory;
    private FGAIngestCron cron;

    public FGAServer(ApplicationInitializer ai, List<AbstractAction> actions){
        // The adapter class given to the superclass is what getIndexConfigAdapter later casts to.
        super(ai, ModelScoreConfigAdapter.class, actions);

        factory = new IndexSessionFactory(getIndexConfigAdapter());
        // The facet action keeps this first factory instance. init later replaces the field with a
        // new factory, which the facet action does not see.
        getActions().add(new FGAFacetAction(factory, getIndexConfigAdapter()));

        // The hook calls stop when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
    }

    @Override
    protected ModelScoreConfigAdapter getIndexConfigAdapter() {
        // The cast matches the ModelScoreConfigAdapter class handed to the superclass constructor.
        return (ModelScoreConfigAdapter) super.getIndexConfigAdapter();
    }

    private class ShutdownHookThread extends Thread{

        private final FGAServer server;

        public ShutdownHookThread(FGAServer server){
            this.server = server;
        }

        @Override
        public void run() {
            trace.info("FGA Server shutting down...");
            server.stop();
            trace.info("FGA Server shut down");
        }

    }

    @Override
    protected void init() throws ASComponentException {
        super.init();
        IndexConfigAdapter.mkServerDataPath(getIndexConfigAdapter().getServerDataPath());

        Set<String> allfields = getIndexConfigAdapter().getFields(getApplication().getTypeModel());
        Map<String, SchemaField> fixedFields = super.initAllFields(allfields);

        Map<String, SchemaField> indexableFields = new HashMap<>();
        // The fixed fields are copied into a new map, so the map given to setExploreFieldTypes is
        // separate from the one initAllFields returned.
        indexableFields.putAll(fixedFields);

        getIndexConfigAdapter().setExploreFieldTypes(indexableFields);
        trace.info("Indexable Fields:" + indexableFields.keySet());

        // on every initialization, load the state file for last indexed value
        stateFile = getIndexConfigAdapter().getStateFile();

        ModelScoreConfigAdapter adapter = getIndexConfigAdapter();
        // File.length is 0 both for an empty file and for one that does not exist. Either case
        // drops the index so indexing starts from scratch.
        if (stateFile.length() == 0) {
            //empty state file: destroy the index
            WritableIndexResource<ESIndexableMap, Serializable> resource = adapter.newWritableResource(null, adapter.getIndexName(), ESIndexableMap.class);
            try {
                //first make sure it exists
                resource.open();
                //now delete it
                resource.destroy();

                //now close it
                resource.close();
            }
            catch (IndexException e) {
                // An IndexException is logged, not rethrown, so init still completes. If open or
                // destroy throws, close is not reached.
                trace.error(e.getMessage(), e);
            }
        }

        // factory is rebuilt on each init. isNodeAvailable and the ingest action both depend on it.
        factory = new IndexSessionFactory(adapter);
    }

    @Override
    public void stop() {
    }

    @Override
    public void startUp() throws ASComponentException {
        // init must run first, because it sets stateFile and the factory used by isNodeAvailable
        // and the ingest action below.
        init();
        cron = getInitializer().getBean(FGAIngestCron.class);

        Collection<TransactionType> transactionTypes = getApplication().getTypeModel().getTransactionTypeModel().getAll();
        boolean nodeAvailable = isNodeAvailable();
        if (!nodeAvailable) {
            // When the cluster is unreachable, startUp returns quietly and no indexing thread is
            // started.
            return;
        }

        // node is available.
        // Kick-off the Cron
        FGAIngestAction cronAction = new FGAIngestAction(factory, getApplication(), getIndexConfigAdapter(), transactionTypes, stateFile);
        cron.setCronAction(cronAction);
        // The cron is run as a Runnable on a dedicated thread named fg-indexer, so startUp returns
        // without waiting for ingestion.
        Thread thr = new Thread(cron);
        thr.setName(FGR_INDEXER);
        thr.start();
    }

    /**
     * Probes the cluster by opening a write session and its read/write resource;
     * try-with-resources closes the session afterwards. Only NoNodeAvailableException yields
     * false. Any other exception is logged and the result stays true. The narrower catch must come
     * before the general one.
     */
    private boolean isNodeAvailable(){
        boolean isNodeAvailable = true;
        try (SimpleIndexSession<ESIndexableMap,Serializable> sess = factory.openSimpleWriteSession(null, null, ESIndexableMap.class)) {
            IndexResource<ESIndexableMap, Serializable> ir = sess.getReadWriteIndexResource(null, null, ESIndexableMap.class);
            ir = ir.open();
        }
        catch (NoNodeAvailableException e ) {
            isNodeAvailable = false;
            trace.warn(e.getLocalizedMessage());
        }
        catch (Exception e ) {
            trace.error(e.getLocalizedMessage(), e);
        }
        return isNodeAvailable;
    }
}
