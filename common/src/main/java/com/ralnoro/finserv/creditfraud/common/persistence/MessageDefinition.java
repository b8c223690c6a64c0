package com.ralnoro.finserv.creditfraud.common.persistence;

import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

/**
 * Definition of a message: its name, the destination requests are sent to,
 * the destination responses are received from, an optional
 * {@link MessageModifier} and the JMS template used to send it.
 */
public class MessageDefinition
{
	/**
	 * Key under which a MessagingDAO looks up this definition.
	 */
	private String _name;
	private Destination _sendDestination;
	/**
	 * The spelling recieve is used the same way in the constructor, getter and setter, so any
	 * rename must cover all of them.
	 */
	private Destination _recieveDestination;
	private MessageModifier _messageModifier;

	/**
	 * Not set by either constructor, so it stays null until setJmsTemplate is called.
	 */
	private JmsTemplate _jmsTemplate;
	
	/**
	 * default constructor
	 */
	public MessageDefinition()
	{ }
	
	/**
	 * constructor
	 * 
	 * @param name
	 */
	public MessageDefinition(
		String name,
		Destination sendDestination,
		Destination recieveDestination,
		MessageModifier messageModifier)
	{
		// The four-argument constructor sets every field except the JMS template.
		_name = name;
		
		_sendDestination = sendDestination;
		_recieveDestination = recieveDestination;
		
		_messageModifier = messageModifier;
	}

	/**
	 * get the name of this message definition (for lookup in DAO)
	 * 
	 * @return name of this message definition
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * set the name of this message definition (for lookup in DAO)
	 * 
	 * @param name of this message definition
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * get the destination for the request (sent) message
	 * 
	 * @return the destination for the sent request message
	 */
	public Destination getSendDestination()
	{
		return _sendDestination;
	}
	
	/**
	 * set the destination for the request (sent) message
	 */
	public void setSendDestination(Destination sendDestination)
	{
		_sendDestination = sendDestination;
	}

	/**
	 * @return the recieveDestination
	 */
	public Destination getRecieveDestination()
	{
		return _recieveDestination;
	}

	/**
	 * @param recieveDestination the recieveDestination to set
	 */
	public void setRecieveDestination(Destination recieveDestination)
	{
		_recieveDestination = recieveDestination;
	}
	
	/**
	 * get the message modifier for this message definition
	 * 
	 * @return the message modifier for this message definition
	 */
	public MessageModifier getMessageModifier()
	{
		return _messageModifier;
	}
	
	/**
	 * set the message modifier for this message definition
	 * 
	 * @param messageModifier - message modifier for this definition
	 */
	public void setMessageModifier(MessageModifier messageModifier)
	{
		_messageModifier = messageModifier;
	}
	
	/**
	 * check if this is a valid request for this message definition
	 * 
	 * @param request to test
	 * @return true if this is a valid request (or there is no message modifier)
	 */
	public boolean isValidRequest(Object request)
	{
		// With no modifier, every request is accepted, including null.
		if (_messageModifier != null)
		{
			return _messageModifier.isValidRequest(request);
		}
		else
		{
			return true;
		}
	}

	public JmsTemplate getJmsTemplate()
	{
		return _jmsTemplate;
	}
	
	public void setJmsTemplate(JmsTemplate jmsTemplate)
	{
		_jmsTemplate = jmsTemplate;
	}
}
