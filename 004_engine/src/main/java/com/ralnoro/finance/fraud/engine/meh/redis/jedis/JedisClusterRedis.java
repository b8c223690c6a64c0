/*
 * Adapts a JedisCluster client to the Redis base class as a synchronous-only backend. A single
 * Connection built in the constructor is returned to every synchronousConnect caller; its connect
 * and close do nothing, so the cluster client stays open until shutdown closes it. Pipelining is
 * refused, and INFO is gathered by querying each cluster node in turn.
 */
package com.ralnoro.finance.fraud.engine.meh.redis.jedis;

import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.redis.Redis;

import java.util.Map;

import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class JedisClusterRedis
extends Redis {
  
  public JedisClusterRedis(JedisCluster jedisCluster, int retryLimit)
  throws SecurityException, MEHConnectException {
    this.jedisCluster = jedisCluster;
    setMaxAttempts(retryLimit);
    connection = new Connection();
    // Guarded so the per-node INFO queries run only when the result would be logged.
    if (logger.isInfoEnabled()) 
      logger.info(connection.info(10));
  }

  @Override
  public PipelineConnection pipelineConnect()
  throws MEHConnectException {
    throw new UnsupportedOperationException("JedisCluster doesn't support pipelining.");
  }

  @Override
  public SynchronousConnection synchronousConnect() {
    return connection;
  }
  
  private final class Connection
  extends SynchronousConnection {
    
    Connection() {
      super(JedisConnectionException.class);
    }

    protected @Override Object _del(byte[] key) {
      return jedisCluster.del(key);
    }

    protected @Override byte[] _get(byte[] k) {
      return jedisCluster.get(k);
    }

    protected @Override String _info() {
      StringBuilder sb = null;
      // A connection is borrowed from each node's pool and returned by try-with-resources; a null
      // INFO reply becomes a placeholder so the node still appears in the report.
      Map<String, ConnectionPool> nodes = jedisCluster.getClusterNodes();
      for (Map.Entry<String, ConnectionPool> e : nodes.entrySet()) {
        try (redis.clients.jedis.Connection j = e.getValue().getResource()) {
          Object info = j.executeCommand(Protocol.Command.INFO);
          String s;
          if (info != null) {
            s = new String((byte[])info);
          }
          else {
            s = "Node Info is not available\n";
          }
          if (sb == null)
            sb = new StringBuilder((nodes.size() + 1) * s.length());
          else
            sb.append("\n");
          sb.append(e.getKey()).append("\n\n");
          sb.append(s);
        }
      }
      // An empty node map leaves sb null and yields an empty string.
      return sb == null ? "" : sb.toString();
    }

    protected @Override Object _set(byte[] key, byte[] val) {
      return jedisCluster.set(key, val);
    }

    @Override public void close() {
      // NOOP
    }

    @Override protected void connect() {
      // NOOP
    }
  }
  
  @Override
  public void shutdown() {
    try {
      jedisCluster.close();
    } catch (Exception e) {
      logger.debug("close() failed", e);
    }
  }
  
  final JedisCluster jedisCluster;

  private final Connection connection;
  
}
