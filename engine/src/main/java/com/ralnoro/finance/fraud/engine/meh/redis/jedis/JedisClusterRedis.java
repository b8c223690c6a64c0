/*
 * Drives a JedisCluster root through ReflectiveRedis, checking its type by class name at runtime.
 * openConnectionMethod stays null, so the single synchronous connection sends get/set/del straight
 * to the cluster through handles probed by the parent constructor. INFO is collected node by node
 * instead, through each node's pool. One SyncConnection is built in the constructor and returned
 * by every synchronousConnect call. Pipelining is refused.
 */
package com.ralnoro.finance.fraud.engine.meh.redis.jedis;

import com.ralnoro.finance.fraud.engine.meh.redis.Redis;
import com.ralnoro.finance.fraud.engine.meh.redis.ReflectiveRedis;
import com.ralnoro.finance.fraud.transaction.ConfigurationException;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Concrete Redis implementation for use with the Jedis client API and a {@code JedisCluster} instance.
 */
public class JedisClusterRedis extends ReflectiveRedis {

    /**
     * These handles are used only by _info, to reach each node's pool and the Jedis it lends out.
     */
    final Method getClusterNodesMethod;
    final Method jedisPoolGetResourceMethod;

    final Method jedisInfoMethod;
    
    /**
     * Shared by all callers; its close does nothing unless a close handle is set, since none is
     * set here.
     */
    private final SynchronousConnection connection;

    public JedisClusterRedis(final Object jedisCluster, final int retryLimit) throws SecurityException,
            ClassNotFoundException, Redis.ConnectException, NoSuchMethodException {
        super(jedisCluster);
        final Class<?> jc = Class.forName("redis.clients.jedis.JedisCluster");
        if (!jc.isInstance(jedisCluster)) {
            throw new ConfigurationException(jedisCluster.getClass() + " is not " + jc);
        }
        getClusterNodesMethod = jc.getMethod("getClusterNodes");
        final Class<?> jp = Class.forName("redis.clients.jedis.JedisPool");
        jedisPoolGetResourceMethod = jp.getMethod("getResource");
        final Class<?> j = Class.forName("redis.clients.jedis.Jedis");
        jedisInfoMethod = j.getMethod("info");
        // Assigned before the SyncConnection below is built, because its constructor passes this
        // array to the base class.
        connectExceptionClass = new Class[]{
                Class.forName("redis.clients.jedis.exceptions.JedisNoReachableClusterNodeException"),
                Class.forName("redis.clients.jedis.exceptions.JedisConnectionException"),
                java.net.ConnectException.class };
        setMaxAttempts(retryLimit);
        connection = new SyncConnection();
        if (logger.isInfoEnabled()) {
            logger.info(connection.info(10));
        }
    }
    
    @Override
    public PipelineConnection pipelineConnect() throws ConnectException {
        throw new UnsupportedOperationException("JedisCluster doesn't support pipelining.");
    }
    
	@Override
	public ReflectiveRedis.SynchronousConnection synchronousConnect() {
		return connection;
	}
	
    private class SyncConnection extends ReflectiveRedis.SynchronousConnection {

        SyncConnection() {
            super();
        }

        @Override
        protected String _info() {
            // The builder is created from the first node's INFO length; for example, 3 nodes with
            // a 2000-character reply give a capacity of 8000. The output starts with the node key
            // set, then adds each node's key and INFO. An empty node map yields an empty string.
            StringBuilder sb = null;
            @SuppressWarnings("unchecked")
            final Map<String, Object> nodes = (Map<String, Object>) invoke(getClusterNodesMethod, root);
            for (final Map.Entry<String, Object> e : nodes.entrySet()) {
                // Each borrowed Jedis is closed by try-with-resources before the next node is
                // visited.
                try (final Closeable j = (Closeable) invoke(jedisPoolGetResourceMethod, e.getValue())) {
                    final String s = (String) invoke(jedisInfoMethod, j);
                    if (sb == null) {
                        // Hokey capacity computation.
                        sb = new StringBuilder((nodes.size() + 1) * s.length());
                        sb.append(nodes.keySet());
                    }
                    sb.append("\n");
                    final String key = e.getKey();
                    StringBuilders.append(sb, key.length(), "_");
                    sb.append("\n").append(key);
                    sb.append("\n\n").append(s);
                }
                catch (final IOException x) {
                    // Closeable.close declares IOException, which the reflective calls here are
                    // not expected to raise.
                    throw new AssertionError("can't happen", x);
                }
            }
            return sb == null ? "" : sb.toString();
        }
    }
}
