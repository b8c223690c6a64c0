/*
 * Declares JedisClusterRedisC, a public class with no members.
 */
package com.ralnoro.finance.fraud.engine.meh.redis.jedis;

public class JedisClusterRedisC {
}
