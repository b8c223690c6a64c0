/*
 * Wraps a Runnable action set after construction and runs it from a scheduled subclass method.
 * runAction does nothing when no action is set, logs and skips a call that arrives while a
 * previous run is still in progress, and otherwise runs the action, logging any exception it
 * throws.
 */
package com.ralnoro.finance.fraud.analysis.cron;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
public abstract class SpringCron<V extends Runnable> implements Runnable {

	private static final Logger trace = Logger.getLogger(SpringCron.class);

	private V cronAction;
	
	private volatile boolean inProgress;
	
	public SpringCron() {
		this.inProgress = false;
	}


	public void setCronAction(V cronAction) {
		this.cronAction = cronAction;
	}

	protected void runAction() {
		
		if(cronAction != null && !inProgress) {
			inProgress = true;
			trace.info("Index executed Current time is :: " + new Date() + " thread=" + Thread.currentThread() + " action=" + this.getClass().getSimpleName());
			try {
				cronAction.run();
			} catch (Exception e) {
				trace.error(e.getLocalizedMessage(), e);
			} finally {
				// Cleared in finally so that a failing run does not cause every later call to be
				// skipped.
				inProgress = false;
			}
		}else if(cronAction != null){
			trace.info("[Index request ignored] -  Current time is :: " + new Date() + " thread=" + Thread.currentThread() + " action=" + this.getClass().getSimpleName());
			
		}
	}
}
