/*
 * Thread that owns its own ByteBufInputStream in a public field, so code running on it can reuse
 * one stream per thread.
 */
package com.ralnoro.finance.fraud.engine.client.io;

import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufInputStream;
import com.ralnoro.finance.fraud.engine.client.utils.LoggingThread;

public class IOThread extends LoggingThread {

    public ByteBufInputStream istream = new ByteBufInputStream();

    public IOThread(Runnable runnable, String name, ThreadGroup threadGrp) {
        super(threadGrp, runnable, name);
    }

}
