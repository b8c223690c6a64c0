package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.io.socket.SocketServerConfig;
import com.ralnoro.finance.fraud.transaction.MessageContent;

import java.util.concurrent.TimeUnit;

/**
 * Defaults: 3 slots per connection, one started process, a 1 minute start wait, a 10 ms wait for a
 * free channel and a 100 ms reply wait.
 */
public class SocketSASConfig extends SocketServerConfig
{
    /**
     * When true, a start timeout does not log started processes' exit values.
     */
    protected boolean loopback;

    /**
     * How long to wait for some input to arrive before retrying to get input, this is used only if loopback is enabled.
     */
    protected int loopbackSpinMillis;

    /**
     * Whether or not the loopback logic should log interaction with the event loop thread, this is used only if loopback is enabled.
     */
    protected boolean loopbackEventLoggingEnabled;

    /**
     * Whether or not the loopback logic should log messages, this is used only if loopback is enabled.
     */
    public boolean loopbackMessageLoggingEnabled;

    /**
     * Maximum number of bytes that loopback logic can keep in memory between inbound and outbound queues
     * before the reader will block until loopback writes these bytes out to the writer.
     */
    public int loopbackRecvBufferLength =65536;

    /**
     * Maximum number of bytes that loopback logic can keep in memory between inbound and outbound queues
     * before the writer will block until loopback reads these bytes to the reader.
     */
    public int loopbackSendBufferLength =65536;

    /**
     * Creates processes
     */
    protected final SASProcessBuilder processBuilder;
    protected boolean fair =true;
    protected boolean pipelineWriteFairLock =true;
    /**
     * Number of times each connection is entered in the channel pool. A value of 1 adds it once,
     * without sprinkling.
     */
    protected int pipelineLength =3;
    /**
     * At 0, start does not wait for a first channel.
     */
    protected int startCount =1;
    /**
     * Also used as the start timeout. 0 disables the wait.
     */
    protected long awaitFirstChannelNanos = TimeUnit.MINUTES.toNanos(1);
    protected long awaitSASChannelNanos = TimeUnit.MILLISECONDS.toNanos(10);
    public long awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(100);

    public void setAwaitReplyMillis(long millis)
    {
        this.awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public SocketSASConfig()
    {
        name ="Socket SAS";
        processBuilder =new SASProcessBuilder();
        messageContent =MessageContent.OSE;
        // Defaults to one channel per available processor.
        channelLimit =Runtime.getRuntime().availableProcessors();
    }

    public SASProcessBuilder getProcessBuilder()
    {
        return this.processBuilder;
    }

    /**
     * Whole minutes only. Example: 2 gives 120,000,000,000 ns.
     */
    public void setStartTimeoutMinutes( final int minutes)
    {
        this.awaitFirstChannelNanos = TimeUnit.MINUTES.toNanos(minutes);
    }

    public void setAvailableChannelTimeoutMillis( final long millis)
    {
        this.awaitSASChannelNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public void setStartCount( final int startCount)
    {
        this.startCount =startCount;
    }

    public void setLoopback( final boolean loopback)
    {
        this.loopback =loopback;
    }

    public void setLoopbackEventLoggingEnabled( final boolean enabled)
    {
        loopbackEventLoggingEnabled =enabled;
    }

    public void setLoopbackSpinMillis( final int loopbackSpinMillis)
    {
        this.loopbackSpinMillis =loopbackSpinMillis;
    }

    public void setFair( final boolean fair)
    {
        this.fair =fair;
    }

    public void setPipelineWriteFairLock( final boolean pipelineWriteFairLock)
    {
        this.pipelineWriteFairLock =pipelineWriteFairLock;
    }

    public void setPipelineLength( final int pipelineLength)
    {
        this.pipelineLength =pipelineLength;
    }
}
