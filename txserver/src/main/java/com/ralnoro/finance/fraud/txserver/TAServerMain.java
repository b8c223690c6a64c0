/*
 * Starts the server from the command line. It builds the Spring context, prepares the DAOs and the
 * type model, then picks a set of connectors from the first matching option and runs each of them
 * in turn. Every connector gets the same ApplicationInitializer and the same CopyOnWriteArrayList
 * of actions.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.core.es.CoreConnector;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ElasticsearchConnector;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.grules.CliLuceneConnector;
import com.ralnoro.finance.fraud.analysis.grules.LuceneConnector;
import com.ralnoro.finance.fraud.analysis.http.NettyHttpConnector;
import com.ralnoro.finance.fraud.analysis.rtm.NettyRtmConnector;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Startup Class And Main.
 * @see CliLuceneConnector
 * @see #main(String[])
 */
public class TAServerMain {

	/**
	 * Trace logger
	 */
	static final Logger trace = LogManager.getLogger(TAServerMain.class);

	/**
	 * Lowercases every argument. An argument starting with "-" becomes a key with a null value,
	 * and later plain arguments overwrite that key's value, so only the last one stays; arguments
	 * before the first key are dropped. For example, "x -Start 8080 9000" gives {"-start"="9000"},
	 * and "-start" alone gives {"-start"=null}.
	 */
	private static final Map<String, Object> toMap(String[] args) {
		Map<String, Object> map = new LinkedHashMap<>();
		String argParam = null;
		if (args != null) {
			for (String arg : args) {
				arg = (arg != null) ? arg.toLowerCase() : arg;
				if (arg == null || !arg.startsWith("-")) {
					if (argParam != null)
						map.put(argParam, arg);
				}
				else {
					map.put(arg, null);
					argParam = arg;
				}
			}
		}
		return map;
	}

	/**
	 * @param args are pairs of key/value starting with "-" for the key.
	 * @throws DbException 
	 */
	public static void main(String[] args) throws DbException {
		// This runs before the arguments are parsed, so every option, including an unknown one,
		// first loads the context, sets the schemas and reads the DAO metadata; a DbException from
		// that read ends main.
		ApplicationInitializer init = ApplicationInitializer.instance().init();
		init.getApplication().setAllCurrentSchema();
		
		trace.info(init.getApplication().getDaoMetadata());
		
		init.getApplication().initUnconnectedModel();
		Map<String, Object> argMap = toMap(args);
		boolean allConnectorsRunning = false;
		List<AbstractAction> actions = new CopyOnWriteArrayList<>();
		List<AbstractConnector> connectors = new ArrayList<>();
		Object portValue = "0";
		// Run all connectors
		if (argMap.containsKey("-start")) {
			// Then lets start everything
			portValue = argMap.get("-start");
			allConnectorsRunning = true;
			// A bare -start maps to null, so the port falls back to "0", the same string used when
			// no option supplies one; both Netty connectors receive this value.
			portValue = (portValue != null) ? portValue : "0";

			// Add the connectors (they are runnable) to the actions
			connectors.add(new CoreConnector(init, allConnectorsRunning, actions));
			connectors.add(new ElasticsearchConnector(init, allConnectorsRunning, actions));
			connectors.add(new LuceneConnector(init, allConnectorsRunning, actions));
			connectors.add(new NettyRtmConnector(init, allConnectorsRunning, String.valueOf(portValue), actions));
			connectors.add(new NettyHttpConnector(init, allConnectorsRunning, String.valueOf(portValue), actions));
			connectors.add(new RestControllerConnector(init, allConnectorsRunning, actions));
		}
		else if (argMap.containsKey(ConnectorType.ELASTICSEARCH_CLIENT.getOption())) {
			// -start is checked first, so it wins when combined with this option; here a missing
			// port defaults to "9090" and allConnectorsRunning stays false.
			portValue = argMap.get(ConnectorType.ELASTICSEARCH_CLIENT.getOption());
			portValue = (portValue != null) ? portValue : "9090";
			connectors.add(new ElasticsearchConnector(init, allConnectorsRunning, actions));
			connectors.add(new NettyHttpConnector(init, allConnectorsRunning, String.valueOf(portValue), actions));
		}
		else if (argMap.containsKey(ConnectorType.FGR_NATIVE_ES_CLIENT.getOption()) || argMap.containsKey(ConnectorType.RULES.getOption())) {
			// No option value is read in this branch, so portValue is still the initial "0".
			connectors.add(new CoreConnector(init, allConnectorsRunning, actions));
			connectors.add(new NettyHttpConnector(init, allConnectorsRunning, String.valueOf(portValue), actions));
			connectors.add(new NettyRtmConnector(init, allConnectorsRunning, String.valueOf(portValue), actions));
		}
		else if (argMap.containsKey(ConnectorType.VIYA_CLIENT.getOption())) {
			// No connectors are started for the Viya client option
		}
		else {
			connectors.add(new CliLuceneConnector(init, allConnectorsRunning, actions));
		}

		// Connectors run in list order through runNow; when the chosen option adds none, the loop
		// is skipped and main returns with only the context loaded.
		if (connectors.isEmpty() == false) {
			// Now run the connectors
			for (AbstractConnector connector : connectors) {
				connector.runNow();
			}
		}
	}
}
