package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.io.socket.SocketServerConfig;
import com.ralnoro.finance.fraud.transaction.MessageContent;

import java.util.concurrent.TimeUnit;

/**
 * Settings for SocketSAS. The constructor fixes the name, full reply content, and a channelLimit
 * equal to the number of available processors.
 */
public class SocketSASConfig extends SocketServerConfig {

	/**
	 * Causes inline loopback processing of messages, without requiring the presence of external SAS processes
	 */
	boolean loopback;
	/**
	 * Number of milliseconds of loopback artificially spinning before replying.
	 */
	int loopbackSpinMillis;
	/**
	 * Whether to log loopback events
	 */
	boolean loopbackEventLoggingEnabled;
	/**
	 * Receive buffer size of loopback sockets.
	 */
	int loopbackRecvBufferLength = 64 * 1024;
	/**
	 * Send buffer size of loopback sockets.
	 */
	int loopbackSendBufferLength = 64 * 1024;
	/**
	 * Whether loopback messages are logged.
	 */
	boolean loopbackMessageLoggingEnabled;
	
	/**
	 * Whether the available channel queue grants channels in fair order.
	 */
	boolean fair =  true;

	/**
	 * Whether pipelined writes use a fair lock.
	 */
	boolean pipelineWriteFairLock = true;
	
    /**
     * Used to create processes for each instance of SAS
     */
    final SASProcessBuilder processBuilder;

	/**
	 * Number of times each channel is placed on the available channel queue.
	 */
	int pipelineLength = 3;
	
	/**
	 * The number of instances to start.
	 */
	int startCount = 1;

	/**
	 * Elapsed time in nanos to wait for the first SAS process.
	 * Process exit values are logged on timeout.
	 */
	long awaitFirstChannelNanos = TimeUnit.MINUTES.toNanos(1);

    /**
	 * Time in nanos to wait for an available SAS channel.
	 * Used as the blocking queue poll delay.
	 */
	long awaitSASChannelNanos =	TimeUnit.MILLISECONDS.toNanos(10);

	/**
	 * Elapsed time in nanos to wait for a SAS process' reply transaction.
	 */
	long awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(100);
	
	/**
	 * The timeout in milliseconds for executing submit all transactions.
	 */
	int submitAllTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(5);
	
    /**
     * channelLimit follows the processor count. For example, 8 processors and pipelineLength 3
     * give a 24-slot available channel queue.
     */
    public SocketSASConfig() {
    	name = "Socket SAS";
        processBuilder = new SASProcessBuilder();
        super.replyMessageContent = MessageContent.ALL;
        super.channelLimit = Runtime.getRuntime().availableProcessors();
    }

	public void setAwaitReplyMillis(long millis) {
		awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}

    public SASProcessBuilder getProcessBuilder() {
    	return processBuilder;
    }

    /**
     * Stored in nanoseconds, so 2 minutes is 120,000,000,000 ns.
     */
    public void setStartTimeoutMinutes(int minutes) {
    	awaitFirstChannelNanos = TimeUnit.MINUTES.toNanos(minutes);
    }

	public void setAvailableChannelTimeoutMillis(long millis) {
		awaitSASChannelNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}

	/**
	 * Zero starts no SAS and skips the wait for a first channel.
	 */
	public void setStartCount(int startCount) {
		this.startCount = startCount;
	}
	
	/**
     * Causes inline loopback processing of messages, without requiring the presence of external SAS processes
     */
	public void setLoopback(boolean loopback) {
		this.loopback = loopback;
	}
	
	public void setLoopbackEventLoggingEnabled(boolean loopbackEventLoggingEnabled) {
		this.loopbackEventLoggingEnabled = loopbackEventLoggingEnabled;
	}
	
	public void setLoopbackSpinMillis(int loopbackSpinMillis) {
		this.loopbackSpinMillis = loopbackSpinMillis;
	}
	
	/**
	 * Passed to the ArrayBlockingQueue, where fair serves waiting threads in FIFO order.
	 */
	public void setFair(boolean fair) {
		this.fair = fair;
	}

	public void setPipelineWriteFairLock(boolean pipelineWriteFairLock) {
		this.pipelineWriteFairLock = pipelineWriteFairLock;
	}
	
	/**
	 * Must be at least 1, since it sizes the queue and is a divisor in sprinkleDecoder.
	 */
	public void setPipelineLength(int pipelineLength) {
		this.pipelineLength = pipelineLength;
	}
	
	/**
	 * Applies to each channel's submit, not to the whole submitAll.
	 */
	public void setSubmitAllTimeoutMillis(int submitAllTimeoutMillis) {
		this.submitAllTimeoutMillis = submitAllTimeoutMillis;
	}
}
