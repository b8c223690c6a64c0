/*
 * Configures an IBM MQ connection factory from a JSON node inside the constructor. build() returns
 * that same configured instance on every call.
 */
package com.ralnoro.finserv.common;

import com.ibm.mq.jms.MQConnectionFactory;

import javax.jms.JMSException;

import org.codehaus.jackson.JsonNode;

public class JMSConnectionBuilder {
	private MQConnectionFactory jmsFactory = null;
	
	public JMSConnectionBuilder(JsonNode node) throws JMSException {
		jmsFactory = new MQConnectionFactory();
		jmsFactory.setHostName(node.get("hostName").asText());
		jmsFactory.setPort(node.get("port").asInt());
		jmsFactory.setChannel(node.get("channel").asText());
		jmsFactory.setQueueManager(node.get("queueManager").asText());
		// pollingInterval defaults to 5000 and connection pooling to true when the key is absent.
		// hostName, port, channel, queueManager and transportType must all be present, or get
		// returns null and the call throws.
		JsonNode pollingInterval = node.get("pollingInterval");
		jmsFactory.setPollingInterval(pollingInterval != null ? pollingInterval.asInt() : 5000);
		JsonNode useConnectionPolling = node.get("useConnectionPooling");
		jmsFactory.setUseConnectionPooling(useConnectionPolling != null ? useConnectionPolling.asBoolean() : Boolean.TRUE);
		jmsFactory.setTransportType(node.get("transportType").asInt());
	}

	public MQConnectionFactory build() {
		return jmsFactory;
	}
}
