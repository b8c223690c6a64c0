package com.ralnoro.finserv.creditfraud.fcm.jms;

/**
 * JMS Constants
 */
public class JMSConstants {
	
	/**
	 * system.properties property name for the systemSiteID property in the external request messages.
	 */
	public static final String SITE_ID_PROPERTY_NAME = "jms.request.systemSiteID";

	/**
	 * Protect the constructor for this utility class 
	 */
	private JMSConstants() {}
	
} /* end JMSConstants */
