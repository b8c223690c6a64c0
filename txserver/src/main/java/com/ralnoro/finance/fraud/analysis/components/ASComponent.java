/*
 * Base for server components built from an ApplicationInitializer and a list of actions.
 * Subclasses report whether they are enabled and supply init, startUp and stop. The base only
 * keeps the shared references and hands them out through protected getters.
 */
package com.ralnoro.finance.fraud.analysis.components;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

public abstract class ASComponent {

	private final Application app;
	private final ApplicationInitializer ai;
	private final List<AbstractAction> actions;
	
	public ASComponent(ApplicationInitializer ai, List<AbstractAction> actions) {
		this.ai = ai;
		this.actions = actions;
		// The Application is fetched once here, so the initializer must already provide it when
		// the component is constructed.
		this.app = ai.getApplication();
	}
	
	/**
	 * The component initialization is dependent upon some configuration.
	 * @return true if component is enabled.
	 */
	abstract public boolean isEnabled();
	
	protected ApplicationInitializer getInitializer() {
		return this.ai;
	}
	
	protected Application getApplication() {
		return this.app;
	}
	
	protected List<AbstractAction> getActions() {
		return this.actions;
	}
	
	/**
	 * Initialize the component
	 */
	abstract protected void init() throws ASComponentException;
	
	abstract public void startUp() throws ASComponentException;
	
	abstract public void stop(); 
}
