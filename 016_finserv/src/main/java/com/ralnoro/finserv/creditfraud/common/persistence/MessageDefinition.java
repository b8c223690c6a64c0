/*
 * Pairs a name with a JMS destination for sending and one for receiving, plus an optional
 * MessageModifier that decides whether a request is acceptable. Instances can be built in one step
 * with the four-argument constructor, or filled through setters after the no-argument one.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import javax.jms.Destination;

public class MessageDefinition  
{
  private String 		 _name;
  private Destination  	 _sendDestination;
  private Destination  	 _recieveDestination;
  private MessageModifier _messageModifier;
  
  /**
   * Leaves all fields null, so isValidRequest accepts anything until a modifier is set.
   */
  public MessageDefinition() {}
  
  public MessageDefinition( String name,  
		  					Destination sendDestination, 
		  					Destination recieveDestination,
		  					MessageModifier messageModifier ) {
	  _name = name;
	  _sendDestination = sendDestination;
	  _recieveDestination = recieveDestination;
	  _messageModifier = messageModifier;
  } 

public String getName() {
	return _name;
}

public void setName(String name) {
	_name = name;
}

/**
 * @return Returns the sendDestination.
 */
public Destination getSendDestination() {
	return _sendDestination;
}
/**
 * @param sendDestination The sendDestination to set.
 */
public void setSendDestination(Destination sendDestination) {
	_sendDestination = sendDestination;
}
/**
 * @return Returns the recieveDestination.
 */
public Destination getRecieveDestination() {
	return _recieveDestination;
}
/**
 * @param recieveDestination The recieveDestination to set.
 */
public void setRecieveDestination(Destination recieveDestination) {
	_recieveDestination = recieveDestination;
}

public MessageModifier getMessageModifier() {
	return _messageModifier;
}

public void setMessageModifier(MessageModifier messageModifier) {
	_messageModifier = messageModifier;
}

public boolean isValidRequest(Object request) {
	// With no modifier set, every request is accepted; otherwise the modifier alone decides.
	if( _messageModifier != null ) {
		return _messageModifier.isValidRequest(request);
	} else {
		return true;
	}
}

}
