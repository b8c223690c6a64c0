/*
 * Creates a MyBatis PooledDataSource from one database entry of init.json, such as sordb, in the
 * constructor, and build() returns it. main loads config.contexts.default.dbase.sordb from the
 * same resource and builds a pool from it.
 */
package com.ralnoro.finserv.common;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class PooledDataSourceBuilder {
	private PooledDataSource ds = null;
	
	public PooledDataSourceBuilder(JsonNode node) {
		JsonNode driverNode = node.get("driver");
		// The driver comes from driver when that key exists, else from driverClassName. url,
		// username, password, maxActive, maxIdle and defaultTransactionIsolation are required,
		// because a missing key makes get return null.
		String driver = driverNode != null ? driverNode.asText() : node.get("driverClassName").asText();
		String url = node.get("url").asText();
		String username = node.get("username").asText();
		String password = node.get("password").asText();
		
		ds = new PooledDataSource(driver, url, username, password);
		ds.setPoolMaximumActiveConnections(node.get("maxActive").asInt());
		ds.setPoolMaximumIdleConnections(node.get("maxIdle").asInt());
		JsonNode defaultAutoCommit = node.get("defaultAutoCommit");
		// Autocommit defaults to true when defaultAutoCommit is absent.
		ds.setDefaultAutoCommit(defaultAutoCommit != null ? defaultAutoCommit.asBoolean(): Boolean.TRUE);
		ds.setDefaultTransactionIsolationLevel(node.get("defaultTransactionIsolation").asInt());
	}

	public PooledDataSource build() {
		return ds;
	}
	
	/**
	 * Only constructs the pool and requests no connection.
	 */
	public static void main(String[] args) throws JsonProcessingException, IOException {
        InputStream resourceAsStream = ApplicationInitializer.class.getResourceAsStream("init.json") ;
        ObjectMapper mapper = new ObjectMapper();
        JsonNode actualObj = mapper.readTree(resourceAsStream);
        JsonNode node = actualObj.get("config").get("contexts").get("default").get("dbase").get("sordb");
        PooledDataSourceBuilder builder = new PooledDataSourceBuilder(node);
        builder.build();
    }

}
