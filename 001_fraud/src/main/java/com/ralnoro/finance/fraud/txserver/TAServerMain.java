/*
 * Reads the command-line arguments into a map from flag to value, chooses which connectors to
 * build from it, then runs each one in list order. With "-start", an Elasticsearch connector and
 * an HTTP Lucene connector on the given port are both added in bundled mode. The Elasticsearch
 * client option alone adds only the Elasticsearch connector. Without the VIYA client option, the
 * interactive CLI Lucene connector is the default; with it, nothing starts.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ElasticsearchConnector;
import com.ralnoro.finance.fraud.txserver.cli.CliLuceneConnector;
import com.ralnoro.finance.fraud.txserver.cli.HttpLuceneConnector;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TAServerMain {

	static final Logger trace = Logger.getLogger(TAServerMain.class);
	
	/**
	 * Every argument is lower-cased. A token starting with "-" becomes a key with a null value,
	 * and a later plain token is stored under the most recent key, so "-start 8080" gives
	 * {"-start"="8080"}. A second plain token overwrites the first, and a value that comes before
	 * any flag lands under a null key.
	 */
	private static final Map<String, Object> toMap(String[] args) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		String argParam = null; 
		if(args != null) {
			for (String arg : args) {
				arg = arg != null ? arg.toLowerCase() : arg;
				if(arg.startsWith("-")) {
					map.put(arg, null);
					argParam = arg;
				} else {
					map.put(argParam, arg);
				}
			}
		}
		return map;
	}
	
	public static void main(String[] args) throws IndexException, DbException {
		final ApplicationInitializer init = ApplicationInitializer.instance().init();
		Map<String, Object> argMap = toMap(args);
		
		boolean allConnectorsRunning = false;
		List<AbstractConnector> connectors = new ArrayList<>();
		if(argMap.containsKey("-start")) {
			 
			Object portValue = argMap.get("-start");
			allConnectorsRunning=true;
			// A bare "-start" passes port "0", which HttpLuceneConnector logs as "-".
			if(portValue == null) {
				portValue = "0";
			}
			connectors.add(new ElasticsearchConnector(init, allConnectorsRunning));
			connectors.add(new HttpLuceneConnector(init, allConnectorsRunning, String.valueOf(portValue)));
		} else if(argMap.containsKey(ConnectorType.ELASTICSEARCH_CLIENT.getOption())) {
			connectors.add(new ElasticsearchConnector(init, allConnectorsRunning));
		} else if(!argMap.containsKey(ConnectorType.VIYA_CLIENT.getOption())) {
			connectors.add(new CliLuceneConnector(init, allConnectorsRunning));
		}
		
		if(!connectors.isEmpty()) {
			
			for(AbstractConnector connector : connectors) {
				connector.runNow();
			}
		}

	}

}
