/*
 * Configures an IBM MQ queue from a JSON node in the constructor, and build() hands back that
 * instance.
 */
package com.ralnoro.finserv.common;

import com.ibm.mq.jms.MQQueue;

import javax.jms.JMSException;

import org.codehaus.jackson.JsonNode;

public class JMSQueueBuilder {
	private MQQueue queue = null;
	
	public JMSQueueBuilder(JsonNode node) throws JMSException {
		queue = new MQQueue();
		queue.setBaseQueueName(node.get("baseQueueName").asText());
		// Absent optional keys fall back to defaults: expiry 300000, persistence -1, priority -1.
		// baseQueueName and targetClient are required.
		JsonNode valueNode = node.get("expiry");
		queue.setExpiry(valueNode != null ? valueNode.asLong(): 300000);
		queue.setTargetClient(node.get("targetClient").asInt());
		valueNode = node.get("persistence");
		queue.setPersistence(valueNode != null ? valueNode.asInt(): -1);
		valueNode = node.get("priority");
		queue.setPriority(valueNode != null ? valueNode.asInt(): -1);
	}

	public MQQueue build() {
		return queue;
	}
}
