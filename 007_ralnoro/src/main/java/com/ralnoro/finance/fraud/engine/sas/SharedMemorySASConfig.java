package com.ralnoro.finance.fraud.engine.sas;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

/**
 * Settings for running SAS instances over shared memory. Every field has a default, so a config
 * only needs the setters for values that differ. No setter checks its range.
 */
public class SharedMemorySASConfig {

    /**
     * The number of instances to start.
     */
    protected int startCount = 2;

    /**
     * The first shared memory key.
     */
    protected long sharedMemoryKey = 2000;

    /**
     * The number of consecutive shared memory key numbers to try.
     */
    protected int sharedMemoryKeyNumRetry = 25;

    /**
     * The timeout in seconds for starting SAS.
     */
    protected int startSASTimeoutSecs = 600;
    
    /**
     * The timeout in milliseconds for writes.
     */
    protected int writeTimeoutMillis = 5;
    
    /**
     * The timeout in milliseconds for reading a reply from a SAS process.
     */
    protected int replyTimeoutMillis = 5;
    
    /**
     * The timeout in milliseconds when a writer has to wait for an empty queue in order to fork a transaction.
     */
    protected int forkTimeoutMillis = 5;
    
    /**
     * The timeout in milliseconds when a writer has to wait for empty queues in order to submit all.
     */
    protected int submitAllTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(5);
    
    /**
     * Whether access to shared memory SAS is granted in fair order.
     */
    protected boolean fair = false;
    
    /**
     * Number of milliseconds to delay for a started SAS process to set its exit value.
     */
    protected long startSasExitValueCheckDelayMillis = TimeUnit.SECONDS.toMillis(10);

	/**
	 * Time in nanos to wait for an available SAS channel.
	 * Used as the BlockingQueue poll delay.
	 */
	protected long awaitSASChannelNanos = TimeUnit.MILLISECONDS.toNanos(20);

    /**
     * The name of this shared memory sas configuration
     */
    protected final String name;
    
    /**
     * Sets whether to process messages with an in-process loopback instead of SAS.
     */
    protected boolean loopback;
    
    /**
     * Number of milliseconds of loopback artificially spinning before replying.
     */
    protected int loopbackSpinMillis;

    /**
     * Used to create processes for each instance of SAS
     */
    protected final SASProcessBuilder processBuilder;

	/**
	 * Sets whether access to shared memory SAS is granted in fair order.
	 */
	public void setFair(boolean fair) {
		this.fair = fair;
	}

    public SASProcessBuilder getProcessBuilder() {
    	return processBuilder;
    }

    public void setStartCount(int count) {
        startCount = count;
    }

    public void setSharedMemoryKey(long key) {
        sharedMemoryKey = key;
    }

    public void setSharedMemoryKeyNumRetry(int retry) {
        sharedMemoryKeyNumRetry = retry;
    }

	/**
	 * Unlike the other timeouts, this one is kept in seconds.
	 */
	public void setStartSASTimeoutSeconds(int seconds) {
        startSASTimeoutSecs = seconds;
    }

    /**
     * Set the timeout for writes
     */
    public void setWriteTimeoutMillis(int millis) {
    	writeTimeoutMillis = millis;
    }

    /**
     * Set the timeout for awaiting a reply from a SAS process
     */
    public void setReplyTimeoutMillis(int millis) {
    	replyTimeoutMillis = millis;
    }

	public void setForkTimeoutMillis(int millis) { 
		forkTimeoutMillis = millis;
	}

    public void setSubmitAllTimeoutMillis(int submitAllTimeoutMillis) {
		this.submitAllTimeoutMillis = submitAllTimeoutMillis;
	}

    /**
     * Bean tools can build this through the "name" property. Each config gets its own process
     * builder, and getProcessBuilder always returns that one instance.
     */
    @ConstructorProperties( {"name"})
    public SharedMemorySASConfig(String name) { 
    	this.name = name;
        processBuilder = new SASProcessBuilder();        
    }

    /**
     * Without a name the config is called "SAS".
     */
    public SharedMemorySASConfig() {
    	this("SAS");
    }
    
    /**
     * Sets the delay in seconds before checking the exit value of a started SAS process.
     */
    public void startSasExitValueCheckDelaySeconds(int seconds) {
    	// Stored in milliseconds, so 10 seconds becomes 10000.
    	startSasExitValueCheckDelayMillis = TimeUnit.SECONDS.toMillis(seconds);
    }

	public void setAvailableChannelTimeoutMillis(long millis) {
		// Stored in nanoseconds for the queue poll, so 20 ms becomes 20,000,000 ns.
		awaitSASChannelNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}
	
    /**
     * Causes inline loopback processing of messages, without requiring the presence of external SAS processes
     */
	public void setLoopback(boolean loopback) {
		this.loopback = loopback;
	}
	
	public void setLoopbackSpinMillis(int loopbackSpinMillis) {
		this.loopbackSpinMillis = loopbackSpinMillis;
	}
}
