/*
 * Creates LoggingThreads in a fixed thread group, each with the configured daemon flag and a name
 * made of the base plus a running number.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple implementation of a {@link ThreadFactory} that names threads and sets their daemon status.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNum = new AtomicInteger();
    private final String name;
    protected final boolean daemon;
    protected final ThreadGroup threadGroup;

    public NamedThreadFactory(String name, boolean daemon) {
        // The group defaults to that of the thread constructing the factory.
        this(name, daemon, Thread.currentThread().getThreadGroup());
    }

    public NamedThreadFactory(String name, boolean daemon, ThreadGroup threadGroup) {
        this.name = name;
        this.daemon = daemon;
        this.threadGroup = threadGroup;
    }

    protected String getNextThreadName() {
        int num = threadNum.getAndIncrement();
        // Numbers start at 0 and are padded so names line up to 99: two spaces give "pool  7", one
        // gives "pool 12".
        String padding = num < 10 ? "  " : " ";
        return name + padding + num;
    }

    @Override
    public Thread newThread(Runnable r) {
        final Thread t = new LoggingThread(threadGroup, r, getNextThreadName());
        t.setDaemon(daemon);
        return t;
    }
}
