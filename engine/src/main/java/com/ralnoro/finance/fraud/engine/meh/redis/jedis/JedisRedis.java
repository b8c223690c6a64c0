/*
 * Configures ReflectiveRedis for a JedisPool root. Each connection is borrowed with getResource
 * and runs commands on Jedis. Pipelines come from pipelined() and are flushed with sync, and
 * results are read with Response.get. Every handle goes through its setter, so a signature
 * mismatch stops construction with ConfigurationException. The constructor then opens and closes
 * one synchronous connection to log server INFO.
 */
package com.ralnoro.finance.fraud.engine.meh.redis.jedis;

import com.ralnoro.finance.fraud.engine.meh.redis.Redis;
import com.ralnoro.finance.fraud.engine.meh.redis.ReflectiveRedis;
import com.ralnoro.finance.fraud.transaction.ConfigurationException;

/**
 * Redis implementation that uses Jedis to invoke Redis client API methods.
 * 
 */
public class JedisRedis extends ReflectiveRedis {

    public JedisRedis(final Object jedisPool) throws NoSuchMethodException, SecurityException,
    	ClassNotFoundException, Redis.ConnectException {
        super(jedisPool);
        final Class<?> jp = Class.forName("redis.clients.jedis.JedisPool");
        if (!jp.isInstance(jedisPool)) {
            throw new ConfigurationException(jedisPool.getClass() + " is not " + jp);
        }
        // The pool's getResource becomes the open handle, so each connection is a fresh Jedis
        // rather than the pool itself.
        setOpenConnectionMethod(jp.getMethod("getResource"));
        setShutdownMethod(jp.getMethod("close"));
        final Class<?> j = Class.forName("redis.clients.jedis.Jedis");
        setConnectionGetMethod(j.getMethod("get", byte[].class));
        setConnectionSetMethod(j.getMethod("set", byte[].class, byte[].class));
        setConnectionDelMethod(j.getMethod("del", byte[].class));
        setConnectionInfoMethod(j.getMethod("info"));
        setOpenPipelineMethod(j.getMethod("pipelined"));
        setConnectionCloseMethod(j.getMethod("close"));
        final Class<?> p = Class.forName("redis.clients.jedis.Pipeline");
        setPipelineGetMethod(p.getMethod("get", byte[].class));
        setPipelineSetMethod(p.getMethod("set", byte[].class, byte[].class));
        setPipelineDelMethod(p.getMethod("del", byte[].class));
        setPipelineSyncMethod(p.getMethod("sync"));
        final Class<?> r = Class.forName("redis.clients.jedis.Response");
        setPipelineAwaitMethod(r.getMethod("get"));
        // Assigned before synchronousConnect below, so the logging connection already receives
        // these exception types.
        connectExceptionClass = new Class[]{
        		Class.forName("redis.clients.jedis.exceptions.JedisConnectionException"),
        		java.net.ConnectException.class};
		// Try-with-resources closes this connection, invoking Jedis close on it.
		try (final SynchronousConnection connection = synchronousConnect()) {
			// Show some details in the log @ INFO
			final String s = connection.info(20);
			logger.info("Redis INFO\n\n" + s);
		}
    }

}
