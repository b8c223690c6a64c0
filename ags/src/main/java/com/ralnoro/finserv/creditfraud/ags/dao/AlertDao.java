/*
 * Declares the data operations for alerts. They create alerts and alert actions, find a customer's
 * alerts by an alert field, by a contact field or by a map of type parameters, and apply five
 * kinds of alert update. Records are passed as maps, and every method works on a JDBC connection
 * that the caller supplies and keeps.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface AlertDao {

	Long createAlert(Map<String, Object> alert, Connection con) throws Exception;
	List<Map<String,Object>> getAlertByAlert(Number custId, String fieldName, String fieldValue, Connection con) throws Exception;
	List<Map<String,Object>> getAlertByContact(Number custId, String fieldName, String fieldValue, Connection con) throws Exception;
	List<Map<String,Object>> getAlertByType(Number custId,Map<String,String> params, Connection con) throws Exception;

	Long createAlertAction(Map<String, Object> alertAction, Connection con) throws Exception;

	void updateAlertOther(Map<String, Object> alert, Connection con) throws Exception;
	void updateAlertClosed(Map<String, Object> alert, Connection con) throws Exception;
	void updateAlertQueue(Map<String, Object> alert, Connection con) throws Exception;
	void updateAlertResurface(Map<String, Object> alert, Connection con) throws Exception;
	void updateAlertAutoClose(Map<String, Object> alert, Connection con) throws Exception;

}
