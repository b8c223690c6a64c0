/*
 * Base for scheduled jobs: a subclass's scheduled method calls runAction, which runs the injected
 * action unless an earlier run is still in progress. A failing action is logged and does not stop
 * later ticks.
 */
package com.ralnoro.finance.fraud.analysis.cron;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
public abstract class SpringCron<V extends Runnable> implements Runnable {

	private static final Logger trace = LogManager.getLogger(SpringCron.class);

	private V cronAction;

	/**
	 * Volatile so a tick on another scheduler thread sees the flag that a running tick set.
	 */
	private volatile boolean inProgress = false;

	public void setCronAction(V cronAction) {
		this.cronAction = cronAction;
	}

	protected void runAction() {
		// With no action set, a tick does nothing and logs nothing.
		if ((cronAction != null) && ((inProgress == false))) {
			inProgress = true;
			trace.info("Index executed Current time is :: " + new Date() + " thread=" + Thread.currentThread()
			+ " action=" + this.getClass().getSimpleName());
			try {
				cronAction.run();
			} catch (Exception e) {
				trace.error(e.getLocalizedMessage(), e);
			} finally {
				// Cleared in finally so an exception in the action never leaves later ticks
				// skipped.
				inProgress = false;
			}
		} else if (cronAction != null) {
			trace.info("[Index request ignored] -  Current time is :: " + new Date() + " thread=" + Thread.currentThread()
			+ " action=" + this.getClass().getSimpleName());
		}
	}
}
