/*
 * Holds the settings SharedMemorySAS reads directly from its protected fields. Defaults are two
 * forked processes, shared-memory keys from 2000 with 25 tries per buffer, a ten-minute startup
 * wait, a ten-second exit check and a 20 ms channel wait. Setters convert seconds or millis into
 * the stored units.
 */
package com.ralnoro.finance.fraud.engine.sas;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class SharedMemorySASConfig {

	protected final String name;

	protected final SASProcessBuilder processBuilder;

	protected boolean loopback;
	protected int loopbackSpinMillis;
	/**
	 * Number of forked processes; one extra buffer is taken for the primordial.
	 */
	protected int startCount = 2;
	protected long sharedMemoryKey = 2000L;
	protected int sharedMemoryKeyNumRetry = 25;
	protected int startSASTimeoutSecs = 60 * 10;
	protected int writeTimeoutMillis = 5;
	protected int replyTimeoutMillis = 5;
	protected int forkTimeoutMillis = 5;
	protected boolean fair = false;
	protected long startSasExitValueCheckDelayMillis = TimeUnit.SECONDS
			.toMillis(10);
	/**
	 * Stored in nanoseconds because the channel poll waits in nanoseconds.
	 */
	protected long awaitSASChannelNanos = TimeUnit.MILLISECONDS.toNanos(20);

	public SharedMemorySASConfig() {
		this("SAS");
	}

	public void setStartCount(int startCount) {
		this.startCount = startCount;
	}

	public void setSharedMemoryKey(long key) {
		this.sharedMemoryKey = key;
	}

	public void setSharedMemoryKeyNumRetry(int numRetry) {
		this.sharedMemoryKeyNumRetry = numRetry;
	}

	public void setStartSASTimeoutSeconds(int secs) {
		this.startSASTimeoutSecs = secs;
	}

	public void setWriteTimeoutMillis(int writeTimeoutMillis) {
		this.writeTimeoutMillis = writeTimeoutMillis;
	}

	public void setReplyTimeoutMillis(int awaitTimeoutMillis) {
		this.replyTimeoutMillis = awaitTimeoutMillis;
	}

	public void setForkTimeoutMillis(int forkTimeoutMillis) {
		this.forkTimeoutMillis = forkTimeoutMillis;
	}

	@ConstructorProperties({ "name" })
	public SharedMemorySASConfig(String name) {
		super();
		this.name = name;
		this.processBuilder = new SASProcessBuilder();
	}

	public void startSasExitValueCheckDelaySeconds(int seconds) {
		this.startSasExitValueCheckDelayMillis = TimeUnit.SECONDS
				.toMillis(seconds);
	}

	public void setAvailableChannelTimeoutMillis(long millis) {
		awaitSASChannelNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}

	public SASProcessBuilder getProcessBuilder() {
		return processBuilder;
	}

	public void setLoopback(boolean loopback) {
		this.loopback = loopback;
	}

	public void setLoopbackSpinMillis(int loopbackSpinMillis) {
		this.loopbackSpinMillis = loopbackSpinMillis;
	}

	public void setFair(boolean fair) {
		this.fair = fair;
	}
}
