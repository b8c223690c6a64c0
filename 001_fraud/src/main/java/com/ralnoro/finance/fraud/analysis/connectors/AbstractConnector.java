/*
 * Base for connector tasks that each run on a thread of their own: runNow starts a thread over
 * this object, and run calls the subclass's runConnector, logging any exception it throws instead
 * of propagating it. Subclasses reach the initializer and the all-connectors flag through the
 * protected getters.
 */
package com.ralnoro.finance.fraud.analysis.connectors;

import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;

import org.apache.log4j.Logger;

public abstract class AbstractConnector implements Runnable {

	private static final Logger logger = Logger.getLogger(AbstractConnector.class);

	private final ApplicationInitializer init;
	
	private final boolean allConnectorsRunning;
	
	public AbstractConnector(final ApplicationInitializer init, final boolean allConnectorsRunning) {
		this.init = init;
		this.allConnectorsRunning = allConnectorsRunning;
	}
	
	protected ApplicationInitializer getInit() {
		return this.init;
	}
	
	protected boolean isAllConnectorsRunning() {
		return this.allConnectorsRunning;
	}
	
	public abstract ConnectorType getConnectorType();
	
	public void run() {
		try {
			runConnector();
			
		}catch(Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}
	
	protected abstract void runConnector() throws Exception;
	
	public void runNow() {
		// The thread is named from the type, e.g. "escConnector" for ELASTICSEARCH_CLIENT; every
		// call starts another thread on this same instance.
		Thread t = new Thread(this, getConnectorType().typeName() + "Connector");
		t.start();
	}
}
