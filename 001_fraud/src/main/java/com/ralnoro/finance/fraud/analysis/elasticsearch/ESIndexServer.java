/*
 * Server that wires up and launches the Elasticsearch ingest job. init reads the Elasticsearch
 * configuration and the state file path, and builds the index session factory that startUp and
 * isNodeAvailable depend on, so init must run first. startUp resolves the explore fields to their
 * registered Lucene types and checks that a node is reachable. Only then does it hand an
 * ESIngestAction to the ingest cron and run the cron on its own thread.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.cron.ESIngestCron;
import com.ralnoro.finance.fraud.analysis.elasticsearch.actions.ESIngestAction;
import com.ralnoro.finance.fraud.txserver.cli.TAServer;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.NoNodeAvailableException;

public class ESIndexServer extends TAServer {

    private static final String ES_INDEXER = "es-indexer";
    private static final Logger trace = Logger.getLogger(ESIndexServer.class);
    private ElasticsearchConfiguration esCfg;
    private File stateFile;
    private IndexSessionFactory factory;
    private ESIngestCron cron;

    public ESIndexServer(ApplicationInitializer ai, boolean allConnectorsRunning) throws DbException {
        super(ai, allConnectorsRunning);
        // Registered in the constructor so that stop runs on JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
    }

    @Override
    protected void init() throws DbException {
        super.init();
        esCfg = getInitializer().getBean(ElasticsearchConfiguration.class);
        String stateFileLoc = esCfg.getStateFileLocation();
        stateFile = new File(stateFileLoc);
        factory = new IndexSessionFactory(esCfg);


    }

    /**
     * Non-static inner thread that logs before and after the server's stop call when the JVM shuts
     * down.
     */
    private class ShutdownHookThread extends Thread {

        private final ESIndexServer server;

        public ShutdownHookThread(ESIndexServer server) {
            this.server = server;
        }

        @Override
        public void run() {
            trace.info("Server shutting down...");
            server.stop();
            trace.info("Server shut down");
        }
    }

    /**
     * Probes the cluster by opening a write session and a resource with no index name. Only
     * NoNodeAvailableException makes the result false; any other failure is logged and the node is
     * still reported as available. The resource is closed in finally whenever it was obtained.
     */
    public boolean isNodeAvailable() {
        boolean isNodeAvailable = true;
        SimpleIndexSession<ESIndexableMap, Serializable> sess = null;
        IndexResource<ESIndexableMap, Serializable> ir = null;
        try {
            sess = factory.openSimpleWriteSession(null, null, ESIndexableMap.class);
            ir = sess.getReadWriteIndexResource(null, null, ESIndexableMap.class);
            ir = ir.open();
        } catch (NoNodeAvailableException nnae) {
            isNodeAvailable = false;
            trace.warn(nnae.getLocalizedMessage());
        } catch (Exception ex) {
            trace.error(ex.getLocalizedMessage(), ex);
        } finally {

            if (ir != null) {
                try {
                    ir.close();
                } catch (IndexException ex) {
                    trace.warn(ex.getLocalizedMessage());
                }
            }
        }
        return isNodeAvailable;
    }

    @Override
    public void startUp() throws IndexException {
        esCfg.setStartedConnector();
        cron = getInitializer().getBean(ESIngestCron.class);
        Collection<TransactionType> transactionTypes = getApplication().getTypeModel().getTransactionTypeModel()
                .getAll();
        LuceneConfiguration lucCfg = getInitializer().getBean(LuceneConfiguration.class);
        Set<String> exploreFields = getApplication().getSorDAO().getExploreFields("explore_fields");
        trace.info("exploreFields:" + exploreFields);
        Map<String, LuceneField> typeMap = new LinkedHashMap<>();
        // Field names are upper-cased before the lookup, and the LinkedHashMap keeps them in the
        // iteration order of the returned set. Names that differ only in case end up as one entry,
        // and the last one wins.
        for (String exploreField : exploreFields) {
            String ef = exploreField.toUpperCase();
            LuceneField registeredField = lucCfg.getIndexType().getRegisteredField(ef);
            typeMap.put(ef, registeredField);
        }
        // The field types are stored on the configuration before the node check, so they are set
        // even when ingest does not start.
        esCfg.setExploreFieldTypes(typeMap);
        // With no reachable node the method returns without starting the cron, and nothing here
        // retries.
        if (!isNodeAvailable()) {
            return;
        }
        final ESIngestAction cronAction = new ESIngestAction(factory,
                getApplication(),
                esCfg, lucCfg, transactionTypes, stateFile);
        cron.setCronAction(cronAction);

        // The cron runs on a separate thread named es-indexer, so startUp returns right after
        // starting it.
        Thread thr = new Thread(cron);
        thr.setName(ES_INDEXER);
        thr.start();
    }

    @Override
    public void stop() {
    }
}
