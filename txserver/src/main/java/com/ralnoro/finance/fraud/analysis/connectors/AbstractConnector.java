/*
 * A base for connectors that run on their own thread. runNow starts a thread named after the
 * connector type; that thread calls run, which calls the subclass's runConnector and logs any
 * Exception rather than letting it escape. Constructor arguments are kept as final fields and read
 * by subclasses through the protected getters.
 */
package com.ralnoro.finance.fraud.analysis.connectors;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractConnector implements Runnable {

  private static final Logger logger = LogManager.getLogger(AbstractConnector.class);
  private final ApplicationInitializer init;
  private final boolean allConnectorsRunning;
  private final List<AbstractAction> actions;

  public AbstractConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {

    this.init = init;
    this.allConnectorsRunning = allConnectorsRunning;
    this.actions = actions;
  }

  protected ApplicationInitializer getInit(){ return this.init; }

  protected boolean isAllConnectorsRunning() {
    return allConnectorsRunning;
  }

  public abstract ConnectorType getConnectorType();

  protected List<AbstractAction> getActions(){ return this.actions;

  }

  @Override
  public void run() {
    // Only Exception is caught, so an Error still ends the thread without being logged here.
    try {
      runConnector();
    } catch (Exception e) {
      logger.error(e.getLocalizedMessage(), e);
    }
  }

  protected abstract void runConnector() throws Exception;

  /**
   * Every call starts another thread on this same instance, and getConnectorType must not return
   * null because its typeName() names the thread.
   */
  public void runNow () { new Thread(this, getConnectorType().typeName()).start(); }
 }
