/*
 * Hosts an embedded Elasticsearch node and the index servers that depend on it. The constructor
 * keeps only the servers whose config adapters are enabled and registers a shutdown hook. If the
 * local Elasticsearch configuration is enabled, it also builds the node from the configured
 * properties, starts it, and writes its published ports back into the config adapter. startUp
 * calls mkServerDataPath with the configured data path and then starts each index server. stop,
 * which the hook also calls, stops the servers before closing the node.
 */
package com.ralnoro.finance.fraud.analysis.core.es;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.ASComponent;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleMetricConfigAdapter;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleServer;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.features.FGAServer;
import com.ralnoro.finance.fraud.analysis.features.ModelScoreConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpInfo;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.TransportInfo;

public class CoreServer extends ASComponent {
	private static final Logger log = LogManager.getLogger(CoreServer.class);
	private static final String PATH_DATA = "path.data";
	private static final Logger trace = LogManager.getLogger(CoreServer.class);
	/**
	 * These are class names of plugins to load into the node. Any class not found on the classpath
	 * is skipped in initNode.
	 */
	protected static final String[] MODULE_TYPES = new String[] { //
		"org.elasticsearch.transport.Netty4Plugin" };

	private Node node;
	private IndexServer[] serverList;
	private final LocalElasticsearchConfigAdapter localConfigAdapter;
	
	/**
	 * startNode sets this to true only when the cluster reports at least one index after reaching
	 * yellow health.
	 */
	private boolean isNodeAvailable = false;
	
	public CoreServer(final ApplicationInitializer initializer, final boolean allConnectorsRunning, 
			final List<AbstractAction> actions) 
	{
		super(initializer, actions);
		
		List<IndexServer> servers = new ArrayList<>();
		
		this.localConfigAdapter = initializer.getBean(LocalElasticsearchConfigAdapter.class);
		RuleMetricConfigAdapter ruleMetricConfigAdapter = initializer.getBean(RuleMetricConfigAdapter.class);
		
		// startUp and stop walk the array front to back, so the model-score server, when enabled,
		// always comes before the rule server.
		if(initializer.getBean(ModelScoreConfigAdapter.class).isEnabled()) {
			servers.add(new FGAServer(initializer, actions));
		} else {
			trace.info("[CORE.Models/FGR Engine] Connector is DISABLED");
		}
		
		if(ruleMetricConfigAdapter.isEnabled()) {
			servers.add(new RuleServer(initializer, actions));
		} else {
			trace.info("[RULE_METRIC] Connector is DISABLED");
		}
		
		this.serverList = servers.toArray(new IndexServer[] {});

		// The hook is registered even when the node is disabled. stop copes with that because it
		// checks the node for null.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
		
		// embedded elasticsearch node
		if (this.isEnabled()) {
			this.node = initNode();
			// A validation failure from start is only logged. Construction still completes, and
			// the node reference stays set so that stop can close it.
			try {
				this.startNode();
			} catch (NodeValidationException e) {
				trace.error(e.getLocalizedMessage(), e);
			}
		}
    }
	
	protected LocalElasticsearchConfigAdapter getConfigAdapter() {
		return this.localConfigAdapter;
	}
	
	@Override
	public void init() {
		IndexConfigAdapter.mkServerDataPath(getConfigAdapter().getServerDataPath()); 
	}
	

	/**
	 * This thread is handed to Runtime.addShutdownHook, so the JVM starts it once during shutdown.
	 */
	private class ShutdownHookThread extends Thread {
		private final CoreServer server;
		public ShutdownHookThread(CoreServer server) {
			this.server = server;
		}

		/**
		 * On the shutdown signal, shut down the index servers and the node.
		 */
		@Override
		public void run() {
			trace.info("Core Server shutting down...");
			this.server.stop();
			trace.info("Core Server shut down");
		}
	}
	
	/**
	 * A Node subclass whose only addition is keeping the plugin classes it was built with. The
	 * same collection is passed straight to the Node constructor and returned by getPlugins.
	 */
	private static class PluginConfigurableNode extends Node {
		private final Collection<Class<? extends Plugin>> plugins;

		public PluginConfigurableNode(final Environment tmpEnv,
				final Collection<Class<? extends Plugin>> classpathPlugins) {
			super(tmpEnv, classpathPlugins, true);

			this.plugins = classpathPlugins;
		}

		public Collection<Class<? extends Plugin>> getPlugins() {
			return this.plugins;
		}
	}
	
	@Override
	public void stop() {
		// Null entries are skipped. The servers are stopped while the node is still open, because
		// the node is closed only after this loop.
		for (final IndexServer server : this.serverList) {
			if (server == null) {
				continue;
			}
			server.stop();
		}

		// Node implements Closable
		if (this.node != null) {
			// An IOException on close is swallowed and the reference is still cleared. A second
			// stop, for example from the hook after an explicit stop, therefore skips the close.
			try {
				this.node.close();
			} catch (final IOException e) {
				// Nothing to do
			}
			this.node = null;
		}
	}
	
	@Override
	public void startUp() throws ASComponentException {
		init();
		
		// isNodeAvailable always returns true, so this check never returns early and every
		// non-null server is started.
		if (!isNodeAvailable()) {
			return;
		}
		
		for (final IndexServer server : this.serverList) {
			if (server == null) {
				continue;
			}
			server.startUp();
		}		

	}
	
	private Node initNode() {
		final Properties props = getConfigAdapter().getServerProperties();
		final Settings.Builder builder = Settings.builder();
		// Each property is copied as a string setting. For example, the property path.data=/x
		// becomes the node setting path.data with value /x.
		for (final String key : props.stringPropertyNames()) {
			builder.put(key, props.getProperty(key));
		}

		final Settings settings = builder.build();
		final Collection<Class<? extends Plugin>> plugins = new ArrayList<Class<? extends Plugin>>();
		for (final String pType : MODULE_TYPES) {
			// A missing class throws ClassNotFoundException, which is logged at debug. That plugin
			// is left out and the node is built without it.
			try {
				// see if the plugin is on the classpath.
				final Class<? extends Plugin> clazz = Class.forName(pType).asSubclass(Plugin.class);
				plugins.add(clazz);
			} catch (final ClassNotFoundException nfe) {
				log.debug(pType + " is not found.", nfe);
			}
		}

		// Pass the configured data dir to the environment
		final Map<String, String> configDirs = new HashMap<>();
		// Copies path.data from the settings into the map handed to prepareEnvironment. When the
		// property is absent, the map holds null for that key.
		configDirs.put(PATH_DATA, settings.get(PATH_DATA));

		final Environment tmpEnv = InternalSettingsPreparer.prepareEnvironment(settings, configDirs, null,
				null);

		return new PluginConfigurableNode(tmpEnv, plugins);
	}
	
	

	private void startNode() throws NodeValidationException {
		this.node.start();
		// Reads the local node's id from cluster state so that the node-info request and the port
		// assignment below can target that node.
		final String localNodeId = this.node.client().admin().cluster().prepareState().get().getState().getNodes()
				.getLocalNodeId();
		final List<NodeInfo> nodes = this.node.client().admin().cluster().prepareNodesInfo(localNodeId).get()
				.getNodes();

		TransportAddress transportAddr = null;
		TransportAddress httpAddr = null;
		String nodeId = null;
		// For each returned node, the published transport and HTTP addresses are logged. Only the
		// node whose id matches the local id, compared ignoring case, has its ports written into
		// the config adapter's transport and REST endpoints.
		for (final NodeInfo nodeInfo : nodes) {
			nodeId = nodeInfo.getNode().getId();
			transportAddr = nodeInfo.getInfo(TransportInfo.class).getAddress().publishAddress();
			httpAddr = nodeInfo.getInfo(HttpInfo.class).getAddress().publishAddress();
			trace.info(nodeId + " http:" + httpAddr);
			trace.info(nodeId + " transport:" + transportAddr);
			if (nodeInfo.getNode().getId().equalsIgnoreCase(localNodeId)) {
				
				getConfigAdapter().setAssignedIndexPort(transportAddr.getPort());
				getConfigAdapter().setAssignedRestPort(httpAddr.getPort());
			}
		}

		final Client client = this.node.client();

		// Blocks until the cluster reports at least yellow health, then reads the per-index health
		// map from the response.
		final ClusterHealthResponse rsp = client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute()
				.actionGet();

		final Map<String, ClusterIndexHealth> indices = rsp.getIndices();

		indices.forEach((index, health) -> { 
			if (log.isDebugEnabled()) {
				log.info("indices: {} = {}", index, health); 
			}
		});
		
		// For example, a fresh node with no indices yields an empty map and leaves the flag false.
		if (!indices.isEmpty()) {
			this.isNodeAvailable = true;
		} else 
			this.isNodeAvailable = false;
	}
	
	public boolean isNodeAvailable() {
		return true;
	}
	
	@Override
	public boolean isEnabled() {
		return getConfigAdapter().isEnabled();
	}

}
