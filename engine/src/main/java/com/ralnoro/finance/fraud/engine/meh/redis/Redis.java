/*
 * An abstract Redis client whose inner connection classes wrap subclass driver calls in logging
 * and retry. The public del, get, set and info methods log at trace level and call a retry helper.
 * That helper runs the matching underscore method and, after each RuntimeException, calls
 * connect() and tries again until its counter passes the limit. A final catch passes failures to
 * handle(), which maps connect-related causes to the checked ConnectException. Pipeline
 * connections skip retries and collect results through await, while supportsPipeline probes
 * pipeline support and caches the result.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.util.Utils;

import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public abstract class Redis {
	public static class ConnectException extends Exception {
		private static final long serialVersionUID = 1L;

		ConnectException(Throwable t) {
			super(t);
		}
	}

	/**
	 * Inner (non-static), so each connection reads the enclosing client's current maxAttempts at
	 * call time.
	 */
	abstract class Connection implements AutoCloseable {

		/**
		 * Exception types that mark a failure as a lost connection; isConnectException checks each
		 * failure's cause chain against them.
		 */
		private final Class<? extends Exception>[] connectExceptionClass;
		/**
		 * Named after the runtime subclass, and hides the outer class's static logger inside
		 * connections.
		 */
		protected final Logger logger = Logger.getLogger(getClass());
		@SuppressWarnings("unchecked")
		Connection(Class<? extends Exception> ... connectExceptionClass) {
			this.connectExceptionClass = connectExceptionClass;
		}
		@Override
		public abstract void close();
		protected abstract void connect();

		protected abstract Object _del(byte[] key);

		protected abstract Object _get(byte[] key);

		protected abstract Object _set(byte[] key, byte[] val);

		public final Object del(byte[] key) throws ConnectException {
			try {
				if (logger.isTraceEnabled()) logger.trace("DEL " + print(key));
				return delWithRetry(key);
			} catch (RuntimeException e) {
				throw handle(e);
			}
		}

		/**
		 * With maxAttempts 3, failures at i = 0, 1 and 2 each reconnect and the failure at i = 3
		 * throws, so _del runs at most four times; with 0 it runs once. An exception thrown by
		 * connect() itself leaves the loop.
		 */
		protected Object delWithRetry(byte[] key) {
			int i = 0;
			do {
				try {
					return _del(key);
				} catch (RuntimeException e) {
					if (logger.isDebugEnabled()) logger.debug(i + " DEL failed", e);
					if (i++ >= maxAttempts) throw maxAttemptsReached(e, maxAttempts);
					connect();
				}
			} while (true);
		}

		public final Object get(byte[] key) throws ConnectException {
			try {
				if (logger.isTraceEnabled()) logger.trace("GET " + print(key));
				return getWithRetry(key);
			} catch (RuntimeException e) {
				throw handle(e);
			}
		}

		protected Object getWithRetry(byte[] key) {
			int i = 0;
			do {
				try {
					return _get(key);
				} catch (RuntimeException e) {
					if (logger.isDebugEnabled()) logger.debug(i + " GET failed", e);
					if (i++ >= maxAttempts) throw maxAttemptsReached(e, maxAttempts);
					connect();
				}
			} while (true);
		}

		/**
		 * Returns the ConnectException so callers can write throw handle(e); any other exception
		 * is rethrown here unchanged.
		 */
		protected ConnectException handle(RuntimeException e) {
			if (isConnectException(e)) return new ConnectException(e);
			throw e;
		}

		protected boolean isConnectException(Throwable e) {
			return Utils.isCausedBy(e, connectExceptionClass);
		}

		protected MEHConnectException maxAttemptsReached(Throwable e, int cnt) {
			return new MEHConnectException("maxAttempts (" + cnt + ") reached", e);
		}

		String print(byte[] b) {
			return Hex.encodeHexString(b);
		}

		public final Object set(byte[] key, byte[] val) throws ConnectException {
			try {
				if (logger.isTraceEnabled()) logger.trace("SET " + print(key) + " " + print(val));
				return set(key, val, maxAttempts);
			} catch (RuntimeException e) {
				throw handle(e);
			}
		}

		/**
		 * Takes an explicit limit so subclasses have one method to override; the public set passes
		 * maxAttempts.
		 */
		protected Object set(byte[] key, byte[] val, int tryLimit) {			
			int i = 0;
			do {
				try {
					return _set(key, val);
				} catch (RuntimeException e) {
					if (logger.isDebugEnabled()) logger.debug(i + " SET failed", e);
					if (i++ >= tryLimit) throw maxAttemptsReached(e, tryLimit);
					connect();
				}
			} while (true);
		}
	}

	/**
	 * Overrides the retry helpers below to make a single attempt with no reconnect, so any failure
	 * goes straight to handle().
	 */
	public abstract class PipelineConnection extends Connection {

		protected PipelineConnection(Class<? extends Exception> ... connectExceptionClass) {
			super(connectExceptionClass);
		}

		protected abstract Object _await(Object future) throws InterruptedException, ExecutionException;

		protected abstract void _flush();

		/**
		 * An interrupt is re-asserted on the thread before it becomes MEHException; a
		 * connect-related cause of an ExecutionException becomes ConnectException.
		 */
		public final Object await(Object future) throws ConnectException {
			try {
				try {
					return _await(future);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new MEHException("shutting down", e);
				} catch (ExecutionException e) {
					if (isConnectException(e.getCause())) throw new ConnectException(e);
					/* other execution failures are logged and yield null */
					logger.error(e, e);
					return null;
				}
			} catch (RuntimeException e) {
				throw handle(e);
			}
		}

		@Override
		protected Object delWithRetry(byte[] key) {
			return _del(key);
		}

		public final void flush() throws ConnectException {
			try {
				_flush();
			} catch (RuntimeException e) {
				throw handle(e);
			}
		}

		@Override
		protected Object getWithRetry(byte[] key) {
			return _get(key);
		}

		@Override
		protected Object set(byte[] key, byte[] val, int tryLimit) {
			return _set(key, val);
		}
	}

	public abstract class SynchronousConnection extends Connection {

		protected SynchronousConnection(Class<? extends Exception> ... connectExceptionClass) {
			super(connectExceptionClass);
		}

		/**
		 * Narrows the result so synchronous callers receive raw bytes.
		 */
		@Override
		protected abstract byte[] _get(byte[] key);

		protected abstract String _info();

		/**
		 * Same loop as the retry helpers but bounded by retryCnt, so a retryCnt of 2 allows three
		 * calls to _info().
		 */
		public final String info(int retryCnt) throws ConnectException {
			if (logger.isTraceEnabled()) logger.trace("INFO");
			try {
				int i = 0;
				do {
					try {
						return _info();
					} catch (RuntimeException e) {
						if (logger.isDebugEnabled()) logger.debug(i + " INFO failed", e);
						if (i++ >= retryCnt) throw maxAttemptsReached(e, retryCnt);
						connect();
					}
				} while (true);
			} catch (RuntimeException e) {
				throw handle(e);
			}
		}
	}

	protected static final Logger logger = Logger.getLogger(Redis.class);

	/**
	 * Stays null until a probe succeeds or ends with UnsupportedOperationException, and is written
	 * only inside the synchronized supportsPipeline.
	 */
	private volatile Boolean supportsPipeline;

	/**
	 * Counts reconnects allowed per call, not total tries: the default 3 permits four tries.
	 */
	protected int maxAttempts = 3;

	public void setMaxAttempts(int attempts) {
		maxAttempts = attempts;
	}

	public abstract PipelineConnection pipelineConnect() throws ConnectException;

	public abstract void shutdown();

	synchronized boolean supportsPipeline() {
		/* probe once by opening a pipeline connection; the result is cached unless the connect fails */
		if (supportsPipeline != null) return supportsPipeline.booleanValue();
		// The connection is opened only to see whether it can be created, and try-with-resources
		// closes it at once.
		try (PipelineConnection cnxn = pipelineConnect()) {
		} catch (UnsupportedOperationException e) {
			supportsPipeline = Boolean.FALSE;
			return false;
		} catch (ConnectException e) {
			return false;
		}
		supportsPipeline = Boolean.TRUE;
		return supportsPipeline.booleanValue();
	}

	public abstract SynchronousConnection synchronousConnect() throws ConnectException;

}
