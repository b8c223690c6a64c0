/*
 * Base for pools of OSEChannel that also support shutdown, holding the send settings that
 * subclasses read: a pending-reply limit per channel, what to wait for, whether to flush, and a
 * timeout. Defaults are 1000 pending replies, REPLY, flush on and 1000 ms; the setters only store
 * values and do no range checks.
 */
package com.ralnoro.finance.fraud.engine.client.io;

import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;

public abstract class OSEChannelPool<T> extends Pool<OSEChannel> implements Shutdownable {

    protected int channelPendingReplyLimit = 1000;
    protected WaitFor waitFor = WaitFor.REPLY;
    protected boolean flush = true;
    protected long timeoutMillis = 1000L;

    public OSEChannelPool(int capacity, boolean fair, int concurrencyLevel, int initialChannelCount) {
        super(capacity, fair, concurrencyLevel, initialChannelCount);
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setWaitFor(WaitFor mode) {
        this.waitFor = mode;
    }

    public void setFlush(boolean mode) {
        this.flush = mode;
    }

    public void setPendingReplyLimit(int limit) {
        this.channelPendingReplyLimit = limit;
    }


}
