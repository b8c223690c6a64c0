package com.ralnoro.finserv.creditfraud.ivr.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The IVR task manager bound in JNDI by ApplicationInitializer: a scheduled executor whose pool
 * size is set after it is created by name.
 */
public class ScheduledExecutorBean extends ScheduledThreadPoolExecutor {

	public ScheduledExecutorBean() {
		super(1);
	}

	public void setPoolSize(int poolSize) {
		setCorePoolSize(poolSize);
	}
}
