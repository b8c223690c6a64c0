/*
 * Backs the Redis base class with a JedisPool, giving each connection its own Jedis borrowed from
 * the pool. Both connection kinds borrow in their constructor through connect, which first closes
 * any held Jedis so a reconnect returns the old instance before taking a new one; close hands it
 * back. Pipeline connections queue commands as Response handles that only yield values after
 * _flush has run sync, so callers must queue, flush, then await. Shutdown closes the whole pool.
 */
package com.ralnoro.finance.fraud.engine.meh.redis.jedis;

import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.redis.Redis;

import java.beans.ConstructorProperties;
import java.net.ConnectException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class JedisRedis
extends Redis {

  @ConstructorProperties("jedisPool")
  public JedisRedis(JedisPool jedisPool)
  throws SecurityException, MEHConnectException {
    this.jedisPool = jedisPool;
    // Set before the first connection on the next line, since each connection constructor passes
    // this array to its base class.
    connectExceptionClasses = new Class[]{JedisConnectionException.class, ConnectException.class};
    // The probe connection is closed by try-with-resources, returning its Jedis to the pool once
    // INFO is logged.
    try(SynchronousConnection c = synchronousConnect()) {
      String s = c.info(20);
      logger.info("Redis INFO\n\n" + s);
    }
  }

  @Override
  public PipelineConnection pipelineConnect()
  throws MEHConnectException {
    return new PipelineConnection();
  }

  @Override
  public void shutdown() {
    jedisPool.close();
  }

  @Override
  public SynchronousConnection synchronousConnect()
  throws MEHConnectException {
    return new SynchronousConnection();
  }

  private class PipelineConnection
  extends Redis.PipelineConnection {

    PipelineConnection() {
      super(connectExceptionClasses);
      connect();
    }

    @Override
    protected Object _await(Object o) {
      @SuppressWarnings("unchecked")
      Response<Object> r = (Response<Object>)o;
      // Response.get only returns a value after the pipeline has been synced, so _flush must run
      // first.
      return r.get();
    }

    @Override protected Response<Long> _del(byte[] key) {
      return pipeline.del(key);
    }

    @Override protected void _flush() {
      pipeline.sync();
    }

    @Override protected Response<byte[]> _get(byte[] key) {
      return pipeline.get(key);
    }

    @Override protected Response<String> _set(byte[] key, byte[] val) {
      return pipeline.set(key, val);
    }

    @Override
    public void close() {
      if (jedis != null)
        jedis.close();
    }

    @Override
    protected void connect() {
      // Returning any current Jedis first keeps a reconnect from holding two pool resources.
      close();
      jedis = jedisPool.getResource();
      pipeline = jedis.pipelined();
    }

    private Jedis jedis;
    private Pipeline pipeline;
  }

  private class SynchronousConnection
  extends Redis.SynchronousConnection {

    SynchronousConnection() {
      super(connectExceptionClasses);
      connect();
    }

    protected @Override Object _del(byte[] key) {
      return jedis.del(key);
    }

    protected @Override byte[] _get(byte[] key) {
      return jedis.get(key);
    }

    protected @Override String _info() {
      return jedis.info();
    }

    protected @Override Object _set(byte[] key, byte[] val) {
      return jedis.set(key, val);
    }
    
    @Override
    public void close() {
      if (jedis != null)
        jedis.close();
    }

    @Override
    protected void connect() {
      close();
      jedis = jedisPool.getResource();
    }

    private Jedis jedis;
  }

  final Class<? extends Exception>[] connectExceptionClasses;
  
  private final JedisPool jedisPool;
}
