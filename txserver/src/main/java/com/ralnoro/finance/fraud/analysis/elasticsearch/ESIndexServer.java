/*
 * Starts the Elasticsearch indexing side of the server: it resolves which fields are indexable,
 * checks that the configured cluster is reachable, then runs the ingest cron on its own thread.
 * startUp calls init, which prepares the data path, the field types, the state file and the
 * session factory. startUp then rebuilds the field types from the registry and, only if the
 * cluster matches, wires an ESIngestAction into the cron. A shutdown hook registered at
 * construction calls stop.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.cron.ESIngestCron;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.actions.ESIngestAction;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finance.fraud.analysis.elasticsearch.config.ExploreConfigAdapter;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.ClusterApi;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.ElasticsearchRestTemplate;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ESIndexServer extends IndexServer {

	private static final Logger log = LogManager.getLogger(ESIndexServer.class);

	private static final String ES_INDEXER = "es-indexer";

	private File stateFile;

	private IndexSessionFactory factory;

	private ESIngestCron cron;

	public ESIndexServer(ApplicationInitializer ai, List<AbstractAction> actions) {
		super(ai, ExploreConfigAdapter.class, actions);
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
	}

	@Override
	protected ExploreConfigAdapter getIndexConfigAdapter() {
		return (ExploreConfigAdapter) super.getIndexConfigAdapter();
	}

	@Override
	protected void init() throws ASComponentException {
		super.init();
		IndexConfigAdapter.mkServerDataPath(getIndexConfigAdapter().getServerDataPath());

		// INDEX FIELDS INITIALIZATION

		// All Fields defined in SOR
		Set<String> allfields = getIndexConfigAdapter().getFields(//
				getApplication().getSorDAO(), //
				getApplication().getTypeModel());

		// Fixed, RUA and custom fields are each derived from the same SOR field set.
		Map<String, SchemaField> fixedFields = super.initAllFields(allfields);
		Map<String, SchemaField> ruaFields = super.initRUAFields(allfields, true);
		Map<String, SchemaField> customFields = super.initCustomFields(new ArrayList<>(allfields), true);

		// Later putAll calls win on shared names, so a custom field overrides a RUA field, which
		// overrides a fixed one.
		Map<String, SchemaField> indexableFields = new HashMap<>();
		indexableFields.putAll(fixedFields);
		indexableFields.putAll(ruaFields);
		indexableFields.putAll(customFields);

		getIndexConfigAdapter().setExploreFieldTypes(indexableFields);
		log.info("Indexable Fields:" + indexableFields.keySet());

		stateFile = getIndexConfigAdapter().getStateFile();

		factory = new IndexSessionFactory(getIndexConfigAdapter());

	}

	private class ShutdownHookThread extends Thread {
		private final ESIndexServer server;

		public ShutdownHookThread(ESIndexServer server) {
			this.server = server;
		}

		@Override
		public void run() {
			log.info("Server shutting down...");
			server.stop();
			log.info("Server shut down");
		}

	}

	/**
	 * Opens a fresh REST client for each check and closes it in the finally block. Returns true
	 * only when the remote cluster name equals the configured one; an IOException or a name
	 * mismatch yields false.
	 */
	public boolean isNodeAvailable() {
		ElasticsearchRestTemplate ops = new ElasticsearchRestTemplate(RestClients.create(getIndexConfigAdapter()));

		boolean nodeAvailable = false;
		try {
			ClusterApi.InfoSummary info = ops.getClusterApi().infoSummary();
			log.info(info.toString());
			String remoteClusterName = info.getClusterName();
			String configuredClusterName = getIndexConfigAdapter().getConfig().getElasticsearch().getClusterName();
			if (remoteClusterName.equals(configuredClusterName)) {
				nodeAvailable = true;
			} else {
				log.warn("Remote cluster name {} does not match configured name {}", remoteClusterName,
						configuredClusterName);
			}
		} catch (IOException e) {
			log.error(e.getLocalizedMessage(), e);
		} finally {
			try {
				ops.close();
			} catch (IOException e) {
				log.warn(e.getLocalizedMessage());
			}
		}
		log.info("NODE AVAILABLE:" + nodeAvailable);

		return nodeAvailable;
	}

	@Override
	public void startUp() throws ASComponentException {

		// init must run first because it sets stateFile and factory, which the ingest action below
		// needs.
		init();
		// Load CRON Bean from the app context initializer
		cron = getInitializer().getBean(ESIngestCron.class);

		// Getting Transaction Types from TypeModel API
		Collection<TransactionType> transactionTypes = getApplication().getTypeModel().getTransactionTypeModel()
				.getAll();

		// Getting Field names from the SOR and the TypeModel
		Set<String> exploreFields = getIndexConfigAdapter().getFields(getApplication().getSorDAO(),
				getApplication().getTypeModel());

		log.info("exploreFields:" + exploreFields);
		// Rollup the configuration to the application exploreConfigAdapter
		Map<String, SchemaField> typeMap = new LinkedHashMap<>();
		// Keys are upper-cased before lookup, so fields differing only in case collapse into one
		// entry. The map stores whatever the registry returns for each key and replaces the field
		// types set during init.
		for (String exploreField : exploreFields) {
			String ef = exploreField.toUpperCase();
			SchemaField registeredField = getIndexConfigAdapter().getRegistry().getRegisteredField(ef);
			typeMap.put(ef, registeredField);
		}

		getIndexConfigAdapter().setExploreFieldTypes(typeMap);

		// If the cluster is unreachable or its name differs, startUp returns without starting the
		// cron, and nothing here retries.
		if (!isNodeAvailable()) {
			return;
		}
		// Setting Action Builder DataSource Action with its proper configuration and
		// field information
		ESIngestAction cronAction = new ESIngestAction(factory, //
				getApplication(), //
				getIndexConfigAdapter(), //
				transactionTypes, //
				stateFile//
		);
		cron.setCronAction(cronAction);

		// Start this in a new thread, not using ThreadPool
		Thread thr = new Thread(cron);
		// The cron runs on a dedicated thread named for the indexer rather than on a pool thread.
		thr.setName(ES_INDEXER);
		thr.start();
	}

	@Override
	public void stop() {

	}

}
