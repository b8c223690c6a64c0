/*
 * Thread factory that builds IOThread instances, named by the parent's getNextThreadName and
 * placed in its thread group, so each worker thread gets its own ByteBufInputStream.
 */
package com.ralnoro.finance.fraud.engine.client.io;

import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;

import java.beans.ConstructorProperties;

public class IOThreadFactory extends NamedThreadFactory {

    @ConstructorProperties({ "name", "daemon" })
    public IOThreadFactory(String name, boolean daemon) {
        super(name, daemon);
    }

    @ConstructorProperties({ "name", "daemon", "threadGroup" })
    public IOThreadFactory(String name, boolean daemon, ThreadGroup threadGroup) {
        super(name, daemon, threadGroup);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread rv = new IOThread(r, getNextThreadName(), this.threadGroup);
        // The daemon flag comes from the factory, so these threads keep the JVM running only when
        // the factory was built with daemon false.
        rv.setDaemon(this.daemon);
        return rv;
    }
}
