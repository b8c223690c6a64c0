package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.MessageContent;

public class OSESocketClientConfig extends OSEClientConfig
{
	// ===============================================================

	public boolean flush = true;

	public String host;

	/**
	 * When set, start() uses it instead of host.
	 */
	public ClusterInfo clusterInfo;

	public int initialChannelCount = 1;

	// bidirectional communication logging
	public boolean logPipelineEvents, logPipelineMessages;

	/**
	 * The default of 0 is rejected by createBootstrap as unset.
	 */
	public int port;

	// socket buffer sizes
	public int recvBufferLength = 64 * 1024;
	/**
	 * 64 * 1024 = 65,536 bytes, passed as SO_RCVBUF and SO_SNDBUF.
	 */
	public int sendBufferLength = 64 * 1024;

	// if > 0 then the indicated number of retries will be made when the send indicates a network
	// level problem that might cause the message to be dropped or never submitted to the remote
	// address
	public int sendRetryLimit = 1;

	// The following settings depend on an understanding of thread management regarding how
	// blocking is avoided when using pools of Channel and thread.

	// L aka MAXC
	public int channelLimit = 10;

	// Pn aka N aka CONC
	public int channelPendingReplyLimit = 1000;

	public boolean channelPoolFairLock = true;

	/**
	 * Evaluated when the config is constructed, from the processor count at that moment.
	 */
	public int channelPoolConcurrencyLevel = Runtime.getRuntime().availableProcessors();

	// T
	public int threadCount = -1;

	/**
	 * Passed to every MessageEncoder the client creates.
	 */
	public MessageContent messageContent = MessageContent.ALL_INTERNAL;

	// ===============================================================

	public OSESocketClientConfig(){
	}

	public OSESocketClientConfig(final String host, final int port){
		this.host = host;
		this.port = port;
	}

	// ===============================================================

	public void setMessageContent(final MessageContent mc){
		messageContent = mc;
	}

	public void setThreadCount(final int threadCount){
		this.threadCount = threadCount;
	}

	public void setChannelLimit(final int channelLimit){
		this.channelLimit = channelLimit;
	}

	public void setChannelPendingReplyLimit(final int channelPendingReplyLimit){
		this.channelPendingReplyLimit = channelPendingReplyLimit;
	}

	public void setChannelPoolConcurrencyLevel(final int channelPoolConcurrencyLevel){
		this.channelPoolConcurrencyLevel = channelPoolConcurrencyLevel;
	}

	public void setChannelPoolFairLock(final boolean channelPoolFairLock){
		this.channelPoolFairLock = channelPoolFairLock;
	}

	// ===============================================================

	public void setFlush(final boolean flush){
		this.flush = flush;
	}

	public void setHost(final String host){
		this.host = host;
	}

	public void setClusterInfo(final ClusterInfo clusterInfo){
		this.clusterInfo = clusterInfo;
	}
	
	public void setInitialChannelCount(final int initialChannelCount){
		this.initialChannelCount = initialChannelCount;
	}

	public void setLogPipelineEvents(final boolean logPipelineEvents){
		this.logPipelineEvents = logPipelineEvents;
	}

	public void setLogPipelineMessages(final boolean logPipelineMessages){
		this.logPipelineMessages = logPipelineMessages;
	}

	public void setPort(final int port){
		this.port = port;
	}

	public void setRecvBufferLength(final int recvBufferLength){
		this.recvBufferLength = recvBufferLength;
	}

	public void setSendBufferLength(final int sendBufferLength){
		this.sendBufferLength = sendBufferLength;
	}

	public void setSendRetryLimit(final int sendRetryLimit){
		this.sendRetryLimit = sendRetryLimit;
	}

	/* Parses "host:port". */
	public void setTarget(final String target){
		// Only the last colon splits, so "node1:7000" gives host "node1" and port 7000. Without a
		// colon, c is -1 and substring throws StringIndexOutOfBoundsException.
		final int c = target.lastIndexOf(':');

		host = target.substring(0, c);
		// A non-numeric port throws NumberFormatException after host has already been assigned.
		port = Integer.parseInt(target.substring(c+1));
	}

	// ---------------------------------------------------------------

	@Override
	public OSESocketClientConfig clone(){
		try {
			// Shallow copy, so clusterInfo and the codecs are shared with the original.
			return (OSESocketClientConfig)super.clone();
		}
		catch(final CloneNotSupportedException e){
			throw new AssertionError(e); // cannot happen, Cloneable is implemented
		}
	}

	// ===============================================================
}
