/*
 * Holds settings for the Python worker processes and their socket connections, filled in through
 * setters after construction and printed by toString. Each instance owns its own
 * PythonProcessBuilder, created in the name constructor, and the no-argument constructor uses the
 * name "Python". Fields are protected or package-private, so classes in this package read them
 * directly rather than through getters.
 */
package com.ralnoro.finance.fraud.engine.python;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class PythonConfig {
	protected final String name;
	protected String logDir = " ";
	protected String msgAPIdir = " ";
	protected final PythonProcessBuilder processBuilder;
	protected boolean tcpNoDelay = true;
	protected boolean dynaProto = true;
	protected int startCount = 1;
	protected int restartCount = 5;
	protected int queueSize = 0;
	protected int serverPort = 3978;
	protected int threadPoolSize = 0;
	/**
	 * Defaults are a 2 s socket timeout, a 1 s Python timeout and 2 s stop and redeploy waits. The
	 * socket timeout is an int because it is passed to Socket.setSoTimeout.
	 */
	protected int socketTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(2L);
	protected long pythonTimeoutMillis = TimeUnit.SECONDS.toMillis(1L);
	protected long stopPythonWaitMillis = TimeUnit.SECONDS.toMillis(2L);
	protected long redeployPythonWaitMillis = TimeUnit.SECONDS.toMillis(2L);
	/**
	 * Kept in nanoseconds. setAwaitReplyMillis converts its argument, so 100 ms becomes
	 * 100,000,000 ns.
	 */
	long awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(100L);

	public PythonConfig() {
		this("Python");
	}

	public void setStartCount(int startCount) {
		this.startCount = startCount;
	}

	public void setRestartCount(int restartCount) {
		this.restartCount = restartCount;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public void setThreadPoolSize(int poolSize) {
		this.threadPoolSize = poolSize;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}

	public void setsocketTimeoutMillis(int socketTimeout) {
		this.socketTimeoutMillis = socketTimeout;
	}

	public void setpythonTimeoutMillis(long pythonTimeout) {
		this.pythonTimeoutMillis = pythonTimeout;
	}

	/**
	 * Takes an int that widens into the long field, as does setStopPythonWaitMillis.
	 */
	public void setRedeployPythonWaitMillis(int redeployPythonWait) {
		this.redeployPythonWaitMillis = redeployPythonWait;
	}

	public void setStopPythonWaitMillis(int stopPythonWait) {
		this.stopPythonWaitMillis = stopPythonWait;
	}

	public void setTcpNoDelay(boolean val) {
		this.tcpNoDelay = val;
	}

	public void setlogDir(String dir) {
		// Appends a slash when one is missing, so a file name can be concatenated directly: "logs"
		// becomes "logs/", while "logs/" is kept as is. A null dir throws NullPointerException.
		this.logDir = dir + (dir.endsWith("/") ? "" : "/");
	}

	public void setmsgAPIdir(String dir) {
            this.msgAPIdir = dir + (dir.endsWith("/") ? "" : "/");
        }

        public void setdynaProto(boolean val) {
                this.dynaProto=val;
        }

	@ConstructorProperties({ "name" })
	public PythonConfig(String name) {
		this.name = name;
		this.processBuilder = new PythonProcessBuilder();
	}

	public void setAwaitReplyMillis(long millis) {
		awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}

	public PythonProcessBuilder getProcessBuilder() {
		return processBuilder;
	}

	@Override
	public String toString() {
		// Begins with a space and leaves out name, tcpNoDelay, awaitReplyNanos and the process
		// builder.
		return " configuration: Log directory=" + logDir + ", Message API directory=" + msgAPIdir + ", Process count=" + startCount
				+ ", Restart count=" + restartCount + ", Queue size=" + queueSize + ", FixedThreadPool size="
				+ threadPoolSize + ", Dynamic Protobuf=" + dynaProto + ", Server port=" + serverPort + ", Socket timeout(ms)="
				+ socketTimeoutMillis + ", Python timeout(ms)=" + pythonTimeoutMillis + ", Python stop wait(ms)="
				+ stopPythonWaitMillis + ", Python redeploy wait(ms)=" + redeployPythonWaitMillis;
	}
}
