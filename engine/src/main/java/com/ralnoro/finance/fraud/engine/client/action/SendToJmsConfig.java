/*
 * Holds the settings for sending messages over JMS as a mutable bean: every field is public, most
 * start with a default, and the setters assign values without checking them.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.MessageContent;

import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

public class SendToJmsConfig
{
	/**
	 * Two counts declared together, defaulting to 50 and 1; they have no setters, so they change
	 * only by direct field access.
	 */
	public int channelLimit = 50, initialChannelCount = 1;
	/** Settings of the pool of message creators. */
	public boolean fairLock = false;
	public int concurrencyLevel = 1;

	public void setFairLock(boolean fairLock)
	{
		this.fairLock = fairLock;
	}

	public void setConcurrencyLevel(int concurrencyLevel)
	{
		this.concurrencyLevel = concurrencyLevel;
	}
	/**
	 * Stays null until set; nothing here checks that it or destination has been given.
	 */
	public JmsTemplate jmsTemplate;
	/**
	 * Milliseconds; the default 5000 is five seconds.
	 */
	public long replyTimeoutMillis = 5000;
	public Destination destination;
	public MessageContent messageContent = MessageContent.JMS;
	
	public JmsTemplate getJmsTemplate()
	{
		return jmsTemplate;
	}
	
	public void setReplyTimeoutMillis(long replyTimeoutMillis)
	{
		this.replyTimeoutMillis = replyTimeoutMillis;
	}

	public void setJmsTemplate(JmsTemplate jmsTemplate)
	{
		this.jmsTemplate = jmsTemplate;
	}
	
	public Destination getDestination()
	{
		return destination;
	}
	
	public void setDestination(Destination destination)
	{
		this.destination = destination;
	}
	
	public MessageContent getMessageContent()
	{
		return messageContent;
	}
	
	public void setMessageContent(MessageContent messageContent)
	{
		this.messageContent = messageContent;
	}
}
