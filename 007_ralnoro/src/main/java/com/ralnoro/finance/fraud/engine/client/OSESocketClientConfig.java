package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.MessageContent;

/**
 * Socket version of OSEClientConfig. Useful for clients that submit message through socket.
 *
 */
public class OSESocketClientConfig extends OSEClientConfig
{
    /**
     * The host address to the ose server.
     */
    String host;

    /**
     * Use this if the client should round-robin OSE cluster member hostnames.
     *
     */
    ClusterInfo clusterInfo;

    /**
     * Use 'port' along with 'host' and 'clusterInfo' for the single SMH hostname or the OSE socket servers'
     * listening port.
     */
    int port;

    /**
     * Flush setting passed to each channel. Default true.
     */
    boolean flush = true;

    /**
     * Sizes in bytes, 64 KiB each, passed to the socket as SO_RCVBUF and SO_SNDBUF.
     */
    int recvBufferLength = 65536;
    int sendBufferLength = 65536;

    /**
     * True if the channel pipeline should log events. Default is false.
     */
    boolean logPipelineEvents;

    /**
     * Takes effect only when logPipelineEvents is true, because the pipeline logger is added only
     * then.
     */
    public boolean logPipelineMessages;

    /**
     * Number of times to retry send on error. Default is 1 (yes: retry once).
     */
    int sendRetryLimit = 1;

    /**
     * The maximum number of OSE channels to allow. Default is 10.
     */
    public int channelLimit = 10;

    /**
     * The number of channels to initialize when starting. Default is 1.
     */
    public int initialChannelCount = 1;

    /**
     * Limit on the number of requests that can be submitted to a particular channel
     * pending replies from the server. Default is 1000.
     */
    int channelPendingReplyLimit = 1000;

    /**
     * Fairness policy for the channel pool. Default is true.
     */
    public boolean channelPoolFairLock = true;

    /**
     * Concurrency level for the channel pool. Default is
     * number of processors.
     */
    public int channelPoolConcurrencyLevel = Runtime.getRuntime().availableProcessors();

    /**
     * The number of client threads to allow. Default is -1, which sets the number to
     * equal the smaller of the number of CPUs * 2, and the channel limit.
     */
    int threadCount = -1;

    /**
     * The subset of SegmentTypes that the server should include.
     * Default is {@link MessageContent#ALL}.
     */
    MessageContent requestMessageContent = MessageContent.ALL;

    /**
     * Create a new instance.
     */
    public OSESocketClientConfig()
    {
    }

    /**
     * Create a new instance associated with the specified hostname and port number.
     *
     * @param host The OSE server's hostname
     * @param port The OSE server's port number
     */
    public OSESocketClientConfig(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * Configures the MessageContent that the client should request in
     * its "variant code". The default is {@link MessageContent#ALL}.
     * @see #requestMessageContent
     */
    public void setRequestMessageContent(MessageContent mc)
    {
        // When bootstraps are built, YYY is inserted after SMH if absent. A YYY placed anywhere
        // other than directly after SMH makes connecting fail with ConfigurationException. The
        // client writes the adjusted value back into this field.
        this.requestMessageContent = mc;
    }

    /**
     * Configures {@link #threadCount}.
     */
    public void setThreadCount(int threadCount)
    {
        // A negative value makes the client derive the count from the CPU count and channelLimit.
        this.threadCount = threadCount;
    }

    /**
     * Configures {@link #channelLimit}.
     */
    public void setChannelLimit(int channelLimit)
    {
        // Also caps the derived thread count when threadCount is negative.
        this.channelLimit = channelLimit;
    }

    /**
     * Configures {@link #channelPendingReplyLimit}.
     */
    public void setChannelPendingReplyLimit(int channelPendingReplyLimit)
    {
        this.channelPendingReplyLimit = channelPendingReplyLimit;
    }

    /**
     * Configures {@link #channelPoolConcurrencyLevel}.
     */
    public void setChannelPoolConcurrencyLevel(int channelPoolConcurrencyLevel)
    {
        this.channelPoolConcurrencyLevel = channelPoolConcurrencyLevel;
    }

    /**
     * Configures {@link #channelPoolFairLock}.
     */
    public void setChannelPoolFairLock(boolean channelPoolFairLock)
    {
        this.channelPoolFairLock = channelPoolFairLock;
    }

    /**
     * Configures {@link #flush}.
     */
    public void setFlush(boolean flush)
    {
        this.flush = flush;
    }

    /**
     * Sets the "host" property.
     * <p>See {@link #host}</p>
     * @param host A valid hostname identifying an OSE server
     */
    public void setHost(String host)
    {
        // A null or blank host makes connecting fail with ConfigurationException.
        this.host = host;
    }

    /**
     * Sets the "clusterInfo" property.
     * <p>See {@link #clusterInfo}</p>
     * @param clusterInfo Cluster members
     */
    public void setClusterInfo(ClusterInfo clusterInfo)
    {
        // When set, this overrides host, and port is used for every member.
        this.clusterInfo = clusterInfo;
    }

    /**
     * Configures {@link #initialChannelCount}.
     */
    public void setInitialChannelCount(int initialChannelCount)
    {
        this.initialChannelCount = initialChannelCount;
    }

    /**
     * If true, the channel pipeline will log events. Default is false.
     * @param logPipelineEvents An indicator to enable or disable channel pipeline logging
     */
    public void setLogPipelineEvents(boolean logPipelineEvents)
    {
        this.logPipelineEvents = logPipelineEvents;
    }

    /**
     * If true, the channel pipeline will log messages. Default is false.
     * @param logPipelineMessages An indicator to enable or disable channel pipeline logging
     */
    public void setLogPipelineMessages(boolean logPipelineMessages)
    {
        this.logPipelineMessages = logPipelineMessages;
    }

    /**
     * Sets the "port" property.
     * <p>See {@link #port}</p>
     * @param port OSE server's listening port number
     */
    public void setPort(int port)
    {
        // Must be greater than 0, or connecting fails with ConfigurationException.
        this.port = port;
    }

    /**
     * Configures {@link #recvBufferLength}.
     * @param recvBufferLength The length in bytes for the receive buffer
     */
    public void setRecvBufferLength(int recvBufferLength)
    {
        this.recvBufferLength = recvBufferLength;
    }

    /**
     * Configures {@link #sendBufferLength}.
     * @param sendBufferLength The length in bytes for the send buffer
     */
    public void setSendBufferLength(int sendBufferLength)
    {
        this.sendBufferLength = sendBufferLength;
    }

    /**
     * Configures {@link #sendRetryLimit}.
     */
    public void setSendRetryLimit(int sendRetryLimit)
    {
        // The total number of attempts is this value plus one, and a value of 0 or less means a
        // single attempt.
        this.sendRetryLimit = sendRetryLimit;
    }


    /**
     * Sets the "host" and "port" properties from a string in the form
     * [hostname]:[port number], such as "203.0.113.10:52311".
     */
    public void setTarget(String target)
    {
        // lastIndexOf lets the host part contain colons. Example: "hostA:9000" gives host "hostA"
        // and port 9000. With no colon, substring throws StringIndexOutOfBoundsException, and a
        // non-numeric port throws NumberFormatException.
        int c = target.lastIndexOf(':');
        this.host = target.substring(0, c);
        this.port = Integer.parseInt(target.substring(c + 1));
    }

    /**
     * @see Object#clone()
     */
    @Override
    public OSESocketClientConfig clone()
    {
        try
        {
            // This is a shallow copy, so clusterInfo and requestMessageContent are shared with the
            // original.
            return (OSESocketClientConfig)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
