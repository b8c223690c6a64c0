/*
 * Stand-in for the resources a platform ConnectionFactoryManager holds. The stand-in connects in
 * the calling thread, so its thread pool has no threads to end.
 */
package com.ralnoro.services.connection;

public class ConnectionResources {
    private final ThreadPool threadPool = new ThreadPool();

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    /** The manager's worker threads; term() ends them. */
    public static class ThreadPool {
        private volatile boolean terminated;

        public void term() {
            terminated = true;
        }

        public boolean isTerminated() {
            return terminated;
        }
    }
}
