package com.ralnoro.finserv.creditfraud.common.jms;

import javax.jms.Message;

public interface MessageSelector {

	/**
	 * Standard JMS header name, used on the left side of selector expressions.
	 */
	String JMSCORRELATION_ID = "JMSCorrelationID";
	
	/**
	 * Builds a message selector expression used to pick the reply to the
	 * sent message
	 */
	String getMessageSelection(Message sentMessage);
}
