/*
 * Declares the alert persistence operations: creating alerts and alert actions, finding alerts by
 * triggering alert, by contact or by a criteria map, and updating alerts in four ways. Every
 * method takes the JDBC Connection from its caller, and records pass as String-keyed maps rather
 * than typed objects.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface AlertDao 
{
	
	Long createAlert( Map< String, Object > alert, Connection con ) 
			throws Exception;

	List<Map<String, Object>> getAlertByAlert(String triggerAlertIdentifier, String triggerAlertDataObject, Connection con) 
			throws Exception;
	
	List<Map<String, Object>> getAlertByContact(String contactType, String contactNumber, Connection con) 
			throws Exception;
	
	/**
	 * Criteria are String to String, unlike the Object-valued record maps that the create and
	 * update methods take.
	 */
	List<Map<String, Object>> getAlertByType(Map< String, String > alertCriteria, Connection con) 
			throws Exception;
	
	Long createAlertAction( Map< String, Object > alertAction, Connection con ) 
			throws Exception;
	
	void updateAlertOther( Map< String, Object > alert, Connection con ) 
	        throws Exception;
	
	void updateAlertClosed( Map< String, Object > alert, Connection con ) 
	        throws Exception;
	
	void updateAlertQueue( Map< String, Object > alert, Connection con ) 
	        throws Exception;
	
	void updateAlertResurface( Map< String, Object > alert, Connection con ) 
	        throws Exception;
	
}
