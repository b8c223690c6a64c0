/*
 * Defines an abstract Redis client whose subclasses open pipelined or synchronous connections.
 * Each public connection command logs its key in hex at trace level and calls the subclass's
 * underscore primitive. On a RuntimeException it reconnects and retries until an attempt counter
 * passes its limit; pipelined commands skip the retry. Failures leave through handle, which turns
 * exceptions matching the connection's configured connect-exception classes into
 * MEHConnectException and rethrows all others unchanged. The outer instance supplies the shared
 * maxAttempts value and caches whether pipelining works.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.util.Utils;

import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Redis {

    protected final Logger logger = LogManager.getLogger(getClass());

    /**
     * Null means not probed yet; once a probe gets a definite answer, TRUE or FALSE stays cached
     * for the life of this instance.
     */
    private volatile Boolean supportsPipeline;


    /**
     * Retry limit used by connections. With the default 3, a retried command runs at most 4 times,
     * because the counter is compared before it is incremented.
     */
    protected int maxAttempts = 3;

    public abstract PipelineConnection pipelineConnect() throws MEHConnectException;

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public abstract void shutdown();

    /**
     * Probes once by opening and immediately closing a pipeline connection: success caches TRUE
     * and UnsupportedOperationException caches FALSE. Other runtime exceptions propagate and leave
     * the cache null, so the next call probes again.
     */
    synchronized boolean supportsPipeline() {
        if (supportsPipeline == null) {
            try (PipelineConnection cnxn = pipelineConnect()) {
                supportsPipeline = Boolean.TRUE;
            } catch (final UnsupportedOperationException uoe) {
                supportsPipeline = Boolean.FALSE;
            } catch (final MEHConnectException mehce) {
                return false; //don't set supportsPipeline if connection fails. Test again later.
            }
        }
        return supportsPipeline.booleanValue();
    }

    public abstract SynchronousConnection synchronousConnect() throws MEHConnectException;

    /**
     * Inner, non-static class, so del and get read the enclosing Redis's maxAttempts on each
     * failure and set reads it once per call. A setMaxAttempts change therefore also affects
     * connections already open.
     */
    abstract class Connection implements AutoCloseable {

        /**
         * Exception types that mark a failure as connection-related; handle and await test thrown
         * exceptions against them.
         */
        private final Class<? extends Exception>[] connectExceptionClass;

        /**
         * Named after the runtime subclass, and hides the outer logger inside connections.
         */
        protected final Logger logger = LogManager.getLogger(getClass());

        Connection(final Class<? extends Exception>... connectExceptionClass) {
            this.connectExceptionClass = connectExceptionClass;
        }

        protected abstract Object _del(byte[] key);

        protected abstract Object _get(byte[] key);

        protected abstract Object _set(byte[] key, byte[] val);

        public abstract void close();

        /**
         * Called after a failed attempt, before the retry. If it throws a RuntimeException, that
         * exception leaves the retry loop at once and goes to handle.
         */
        protected abstract void connect();

        /**
         * DEL single value for key
         */
        public final Object del(final byte[] key) throws MEHConnectException {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("DEL " + print(key));
                }
                return delWithRetry(key);
            } catch (RuntimeException e) {
                throw handle("DEL failed.", e);
            }
        }

        /**
         * Counts failures in i. With maxAttempts 3, failures at i = 0, 1 and 2 each reconnect and
         * retry, and the fourth failure (i = 3) throws maxAttemptsReached carrying the last
         * exception. A maxAttempts of 0 or less gives one attempt and no reconnect.
         */
        protected Object delWithRetry(final byte[] key) throws MEHConnectException {
            int i = 0;
            while (true) {
                try {
                    return _del(key);
                } catch (final RuntimeException re) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(i + " DEL failed", re);
                    }
                    if (i++ >= Redis.this.maxAttempts) {
                        throw maxAttemptsReached(re, Redis.this.maxAttempts);
                    }
                    connect();
                }
            }
        }

        /**
         * GET single value for key
         */
        public final Object get(final byte[] key) throws MEHConnectException {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("GET " + print(key));
                }
                return getWithRetry(key);
            } catch (RuntimeException e) {
                throw handle("GET failed.", e);
            }
        }

        protected Object getWithRetry(final byte[] key) throws MEHConnectException {
            int i = 0;
            while (true) {
                try {
                    return _get(key);
                } catch (final RuntimeException re) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(i + " GET failed", re);
                    }
                    if (i++ >= Redis.this.maxAttempts) {
                        throw maxAttemptsReached(re, Redis.this.maxAttempts);
                    }
                    connect();
                }
            }
        }

        /**
         * Returns a MEHConnectException for the caller to throw when e matches a connect-exception
         * class. Otherwise it throws e itself, so non-connection failures reach the caller
         * unwrapped.
         */
        protected MEHConnectException handle(final String msg, RuntimeException e) {
            if (isConnectException(e)) {
                return new MEHConnectException(msg, e);
            }
            throw e;
        }

        protected boolean isConnectException(Throwable e) {
            return Utils.isCausedBy(e, connectExceptionClass);
        }

        protected MEHConnectException maxAttemptsReached(Throwable t, int cnt) {
            return new MEHConnectException("maxAttempts (" + cnt + ") reached", t);
        }

        /**
         * Hex-encodes bytes for log lines, e.g. {0x01, 0xAB} becomes 01ab.
         */
        String print(byte[] bytes) {
            return Hex.encodeHexString(bytes);
        }

        /**
         * SET single key/val
         */
        public final Object set(final byte[] key, final byte[] val) throws MEHConnectException {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("SET " + print(key) + " " + print(val));
                }
                // Takes the outer maxAttempts once, here, and passes it on as the limit.
                return set(key, val, maxAttempts);
            } catch (final RuntimeException re) {
                throw handle("SET failed.", re);
            }
        }

        /**
         * Same loop as delWithRetry but with the limit as a parameter, so the limit can differ per
         * call; tryLimit 2 allows up to 3 attempts.
         */
        protected Object set(final byte[] key, final byte[] val, int tryLimit) throws MEHConnectException {
            int i = 0;
            while (true) {
                try {
                    return _set(key, val);
                } catch (final RuntimeException re) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(i + " SET failed", re);
                    }
                    if (i++ >= tryLimit) {
                        throw maxAttemptsReached(re, tryLimit);
                    }
                    connect();
                }
            }
        }

    }

    /**
     * Adds flush and await, and disables retries for del, get and set, so a single failed
     * primitive goes straight to handle; tryLimit and maxAttempts are ignored here.
     */
    public abstract class PipelineConnection extends Connection {

        protected PipelineConnection(final Class<? extends Exception>... connectExceptionClass) {
            super(connectExceptionClass);
        }

        protected abstract Object _await(Object cmd) throws InterruptedException, ExecutionException;

        protected abstract void _flush();

        /**
         * AWAIT result of a pipelined command.
         */
        public final Object await(final Object awaitable) throws MEHConnectException {
            try {
                try {
                    return _await(awaitable);
                } catch (final InterruptedException ie) {
                    Thread.currentThread().interrupt(); // set interrupt flag
                    // The flag is restored before wrapping in MEHException, so code further up the
                    // stack can still see the interruption.
                    throw new MEHException("shutting down", ie);
                } catch (final ExecutionException ee) {
                    // The command's own failure arrives wrapped in ExecutionException. A
                    // connection-related cause becomes MEHConnectException; any other cause is
                    // logged and yields null, so a null result can also mean the command failed.
                    if (isConnectException(ee.getCause())) {
                        throw new MEHConnectException("AWAIT failed.", ee);
                    }
                    logger.error(ee, ee);
                    return null;
                }
            } catch (RuntimeException e) {
                throw handle("AWAIT failed.", e);
            }
        }

        @Override
        protected Object delWithRetry(final byte[] key) {
            // pipelined commands are not retried
            return _del(key);
        }

        /**
         * FLUSH pipeline connection
         */
        public final void flush() throws MEHConnectException {
            try {
                _flush();
            } catch (final RuntimeException t) {
                throw handle("FLUSH failed.", t);
            }
        }

        @Override
        protected Object getWithRetry(final byte[] key) {
            // pipelined commands are not retried
            return _get(key);
        }

        @Override
        protected Object set(final byte[] key, final byte[] val, int tryLimit) {
            // pipelined commands are not retried
            return _set(key, val);
        }


    }

    /**
     * Connection for direct request and reply use; it keeps the inherited retry loops and adds
     * INFO.
     */
    public abstract class SynchronousConnection extends Connection {

        protected SynchronousConnection(final Class<? extends Exception>... connectExceptionClass) {
            super(connectExceptionClass);
        }

        /**
         * Narrows the GET primitive to byte[], so synchronous subclasses must return the raw
         * value.
         */
        @Override
        protected abstract byte[] _get(byte[] key);

        protected abstract String _info();

        /**
         * INFO
         */
        public final String info(int retryCnt) throws MEHConnectException {
            if (logger.isTraceEnabled()) {
                logger.trace("INFO");
            }
            // Retries against the caller's retryCnt instead of maxAttempts. retryCnt 0 means one
            // call; retryCnt 2 means up to three calls, with a reconnect before each retry.
            try {
                int i = 0;
                while (true) {
                    try {
                        return _info();
                    } catch (final RuntimeException re) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(i + " INFO failed", re);
                        }
                        if (i++ >= retryCnt) {
                            throw maxAttemptsReached(re, retryCnt);
                        }
                        connect();
                    }
                }
            } catch (RuntimeException e) {
                throw handle("INFO failed.", e);
            }
        }
    }


}
