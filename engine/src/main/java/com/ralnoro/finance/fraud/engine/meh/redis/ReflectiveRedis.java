/*
 * Adapts a Redis client library that is reached only through reflection to the Redis base class.
 * Method handles for opening connections and pipelines, for get/set/del/info, and for sync, await,
 * close and shutdown are kept in fields. They are invoked on the root object or on objects those
 * calls return. The constructor probes the root for get/set/del/info/close, so a root that serves
 * commands itself needs no further setup; the setters replace handles after checking parameter
 * types. The inner connection classes read these shared fields when they connect and run, so
 * handles and connectExceptionClass must be set before connecting.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;

import java.beans.ConstructorProperties;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

/**
 * Redis implementation that uses reflection to invoke Redis client API methods.
 * 
 */
public class ReflectiveRedis extends Redis {

    /**
     * A null open handle means the root or the connection itself is used as the target; a null
     * close, sync, await or shutdown handle means that step is skipped.
     */
    protected Method openConnectionMethod;
    protected Method connectionInfoMethod;
    protected Method connectionGetMethod;
    protected Method connectionSetMethod;
    protected Method connectionDelMethod;
    protected Method openPipelineMethod;
    protected Method pipelineGetMethod;
    protected Method pipelineSetMethod;
    protected Method pipelineDelMethod;
    protected Method pipelineSyncMethod;
    protected Method pipelineAwaitMethod;
    protected Method connectionCloseMethod;
    protected Method shutdownMethod;

    /**
     * Every open call starts from this object, and it becomes the connection itself when
     * openConnectionMethod is null.
     */
    protected final Object root; // of the client API, say a JedisPool instance
    /**
     * Handed to the base connection constructors each time a connection is built, so a change
     * affects only connections created afterwards.
     */
    protected Class<? extends Exception>[] connectExceptionClass;

    /**
     * Returns null instead of throwing when the root's class has no public method with exactly
     * these parameter types, so the constructor can probe for optional handles.
     */
    private static Method getMethod(final Object root, final String name, final Class<?>... parameterTypes) {
        try {
            return root.getClass().getMethod(name, parameterTypes);
        }
        catch (final NoSuchMethodException e) {
            assert (e != null);
            return null;
        }
    }

    @ConstructorProperties("object")
    public ReflectiveRedis(final Object object) {
        root = object;
        // For example, a root with a public get(byte[]) gets a working get handle here with no
        // setter call; a handle that is not found stays null.
        connectionGetMethod = getMethod(root, "get", byte[].class);
        connectionSetMethod = getMethod(root, "set", byte[].class, byte[].class);
        connectionDelMethod = getMethod(root, "del", byte[].class);
        connectionInfoMethod = getMethod(root, "info");
        shutdownMethod = getMethod(root, "close");
    }

    /**
     * Access and argument errors become IllegalArgumentException. An exception thrown by the
     * target is unwrapped, so callers see the original RuntimeException or Error; a checked cause
     * is logged and wrapped in RuntimeException.
     */
    protected Object invoke(final Method method, final Object target, final Object... args) {
        try {
            return method.invoke(target, args);
        }
        catch (IllegalAccessException | IllegalArgumentException e) {
            throw new IllegalArgumentException(method + " invocation failed", e);
        }
        catch (final InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof java.lang.Error) {
                throw (java.lang.Error) cause;
            }
            final String s = method + " invocation failed";
            Redis.logger.error(s, cause);
            throw new RuntimeException(s, cause);
        }
    }

    /**
     * Each call builds a new PipelineConnection, which opens its connection and pipeline in its
     * constructor.
     */
    @Override
    public PipelineConnection pipelineConnect() throws ConnectException {
        return new PipelineConnection();
    }
    
	/**
	 * The array is stored as given and is read only when a connection is constructed.
	 */
	public void setConnectExceptionClass(final Class<? extends Exception>... classes) {
        connectExceptionClass = classes;
    }

    public void setConnectionCloseMethod(final Method method) {
        validateParameterTypes(method);
        connectionCloseMethod = method;
    }

    public void setConnectionDelMethod(final Method method) {
        validateParameterTypes(method, byte[].class);
        connectionDelMethod = method;
    }

    public void setConnectionGetMethod(final Method method) {
        validateParameterTypes(method, byte[].class);
        connectionGetMethod = method;
    }

    public void setConnectionInfoMethod(final Method method) {
        validateParameterTypes(method);
        connectionInfoMethod = method;
    }

    public void setConnectionSetMethod(final Method method) {
        validateParameterTypes(method, byte[].class, byte[].class);
        connectionSetMethod = method;
    }

    public void setOpenConnectionMethod(final Method method) {
        validateParameterTypes(method);
        openConnectionMethod = method;
    }

    public void setOpenPipelineMethod(final Method method) {
        validateParameterTypes(method);
        openPipelineMethod = method;
    }

    public void setPipelineAwaitMethod(final Method method) {
        validateParameterTypes(method);
        pipelineAwaitMethod = method;
    }

    public void setPipelineDelMethod(final Method method) {
        validateParameterTypes(method, byte[].class);
        pipelineDelMethod = method;
    }

    /**
     * Count and order must match exactly: a set handle must take (byte[], byte[]), so a
     * one-argument or String-typed method throws ConfigurationException. The return type is not
     * checked.
     */
    protected static void validateParameterTypes(final Method method, final Class<?>... types) {
        if (!Arrays.equals(types, method.getParameterTypes())) {
            throw new ConfigurationException("expecting parameter types: "
                    + Arrays.toString(types));
        }
    }

    public void setPipelineGetMethod(final Method method) {
        validateParameterTypes(method, byte[].class);
        pipelineGetMethod = method;
    }

    public void setPipelineSetMethod(final Method method) {
        validateParameterTypes(method, byte[].class, byte[].class);
        pipelineSetMethod = method;
    }

    public void setPipelineSyncMethod(final Method method) {
        validateParameterTypes(method);
        pipelineSyncMethod = method;
    }

    public void setShutdownMethod(final Method method) {
        validateParameterTypes(method);
        shutdownMethod = method;
    }

    @Override
    public void shutdown() {
        // Failures that are Exceptions are only logged at debug level, so shutdown does not pass
        // them on.
        if (shutdownMethod != null) {
            try {
				invoke(shutdownMethod, root);
            }
            catch (final Exception e) {
                logger.debug("shutdown() failed executing " + shutdownMethod, e);
            }
        }
    }

    @Override
    public SynchronousConnection synchronousConnect() throws ConnectException {
        return new SynchronousConnection();
    }

    /**
     * Holds one connection object, opened in the constructor, and runs each command handle against
     * it.
     */
    protected class SynchronousConnection extends Redis.SynchronousConnection {

        private Object connection;

        protected SynchronousConnection() {
            super(connectExceptionClass);
            connect();
        }

        @Override
        protected Object _del(final byte[] key) {
            return invoke(connectionDelMethod, connection, (Object) key);
        }

        @Override
        protected byte[] _get(final byte[] key) {
            // The get handle must return a byte[] or null; anything else fails this cast.
            return (byte[]) invoke(connectionGetMethod, connection, (Object) key);
        }

        @Override
        protected String _info() {
            return (String) invoke(connectionInfoMethod, connection);
        }

        @Override
        protected Object _set(final byte[] key, final byte[] val) {
            return invoke(connectionSetMethod, connection, key, val);
        }

        @Override
        public void close() {
            // When the connection is the root itself, the close handle is invoked on the root.
            // Without a close handle the field is left as it is.
            if (connection != null && connectionCloseMethod != null) {
                invoke(connectionCloseMethod, connection);
                connection = null;
            }
        }

        @Override
        protected void connect() {
            // Closing first releases any earlier connection before a new one is opened, so
            // reconnecting does not keep two open.
            close();
            connection = (openConnectionMethod == null) ? root : invoke(
                    openConnectionMethod, root);
        }
    }

    /**
     * Commands are issued on the pipeline object, and the objects they return are resolved later
     * through _await.
     */
    public class PipelineConnection extends Redis.PipelineConnection {

        private Object connection;
        private Object pipeline;

        protected PipelineConnection() {
            super(connectExceptionClass);
            connect();
        }

        @Override
        protected Object _await(final Object result) throws InterruptedException,
                ExecutionException {
            // With an await handle, the value is read by invoking that handle on the result object
            // itself; otherwise the result is returned unchanged.
            return (pipelineAwaitMethod == null) ? result : invoke(pipelineAwaitMethod, result);
        }

        @Override
        protected Object _del(final byte[] key) {
            return invoke(pipelineDelMethod, pipeline, key);
        }

        @Override
        protected void _flush() {
            // Skipped after close, when the pipeline is null, or when no sync handle is
            // configured.
            if (pipeline != null && pipelineSyncMethod != null) {
                invoke(pipelineSyncMethod, pipeline);
            }
        }

        @Override
        protected Object _get(final byte[] key) {
            return invoke(pipelineGetMethod, pipeline, key);
        }

        @Override
        protected Object _set(final byte[] key, final byte[] val) {
            return invoke(pipelineSetMethod, pipeline, key, val);
        }

        @Override
        public void close() {
            // Unlike the synchronous close, both fields are cleared even without a close handle,
            // so the connection must reconnect before it can be used again.
            if (connection != null) {
                if (connectionCloseMethod != null) {
                    invoke(connectionCloseMethod, connection);
                }
                connection = null;
                pipeline = null;
            }
        }

        @Override
        protected void connect() {
            close();
            connection = (openConnectionMethod == null) ? root : invoke(
                    openConnectionMethod, root);
            // The pipeline is opened from the connection, not from the root; with both open
            // handles null, the root serves as connection and pipeline alike.
            pipeline = (openPipelineMethod == null) ? connection : invoke(
                    openPipelineMethod, connection);
        }
    }
}
