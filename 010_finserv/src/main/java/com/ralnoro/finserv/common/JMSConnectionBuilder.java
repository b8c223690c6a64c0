/*
 * Configures an IBM MQ connection factory from a JSON node in the constructor, and build() returns
 * that same object on every call. All seven keys must be present, because a missing key makes
 * get() return null and the following asText/asInt call throw.
 */
package com.ralnoro.finserv.common;

import com.ibm.mq.jms.MQConnectionFactory;

import javax.jms.JMSException;

import org.codehaus.jackson.JsonNode;

public class JMSConnectionBuilder {
	
	private MQConnectionFactory jmsFactory = null;
	
	public JMSConnectionBuilder(JsonNode node) throws JMSException{
		jmsFactory = new MQConnectionFactory();
		jmsFactory.setHostName(node.get("hostname").asText());
		jmsFactory.setPort(node.get("port").asInt());
		jmsFactory.setChannel(node.get("channel").asText());
		jmsFactory.setQueueManager(node.get("queueManager").asText());
		jmsFactory.setPollingInterval(node.get("pollingInterval").asInt());
		jmsFactory.setUseConnectionPooling(node.get("useConnectionPooling").asBoolean());
		jmsFactory.setTransportType(node.get("transportType").asInt());
	}
	
	public MQConnectionFactory build(){
		return jmsFactory;
	}
	
}
