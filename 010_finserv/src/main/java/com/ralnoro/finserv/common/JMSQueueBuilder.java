/*
 * Configures an MQ queue from a JSON node in the constructor and returns that same object from
 * build(). All five keys are required, and errors from the setters surface as JMSException from
 * the constructor.
 */
package com.ralnoro.finserv.common;

import com.ibm.mq.jms.MQQueue;

import javax.jms.JMSException;

import org.codehaus.jackson.JsonNode;

public class JMSQueueBuilder {
	
	private MQQueue queue = null;
	
	public JMSQueueBuilder(JsonNode node) throws JMSException{
		queue = new MQQueue();
		queue.setBaseQueueName(node.get("baseQueueName").asText());
		queue.setExpiry(node.get("expiry").asLong());
		queue.setTargetClient(node.get("targetClient").asInt());
		queue.setPersistence(node.get("persistence").asInt());
		queue.setPriority(node.get("priority").asInt());
	}
	
	public MQQueue build(){
		return queue;
	}
	
}
