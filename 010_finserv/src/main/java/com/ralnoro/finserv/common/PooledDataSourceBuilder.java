/*
 * Builds a MyBatis pooled data source from one database subsection of init.json. Driver, url,
 * credentials, pool limits, auto-commit and isolation are all applied in the constructor, and
 * build() returns that instance.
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
		String driver = node.get("driver").asText();
		String url = node.get("url").asText();
		String username = node.get("dbuser").asText();
		String password = node.get("dbpassword").asText();
		ds = new PooledDataSource(driver, url, username, password);
		ds.setPoolMaximumActiveConnections(node.get("maxActive").asInt());
		ds.setPoolMaximumIdleConnections(node.get("maxIdle").asInt());
		ds.setDefaultAutoCommit(node.get("autoCommit").asBoolean());
		ds.setDefaultTransactionIsolationLevel(
				node.get("defaultTransactionIsolation").asInt());
	}

	public PooledDataSource build() {
		return ds;
	}

	/**
	 * Standalone check that reads the same init.json as ApplicationInitializer, follows the dbase
	 * indirection to the sordb subsection and builds a pool from it; nothing is bound or returned.
	 */
	public static void main(String[] args) throws JsonProcessingException,
			IOException {
		InputStream resourceAsStream = ApplicationInitializer.class
				.getResourceAsStream("init.json");
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = mapper.readTree(resourceAsStream);
		JsonNode defaultNode = actualObj.get("config").get("contexts").get("default");
		// "dbase" names the database section to use
		JsonNode node = defaultNode.get(defaultNode.get("dbase").asText())
				.get("sordb");
		PooledDataSourceBuilder builder = new PooledDataSourceBuilder(node);
		builder.build();
	}

}
