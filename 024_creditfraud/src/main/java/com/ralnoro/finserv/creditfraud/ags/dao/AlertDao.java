package com.ralnoro.finserv.creditfraud.ags.dao;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Each call works on the Connection passed in. Rows come back as column-to-value maps, and the
 * create methods return a Long.
 */
public interface AlertDao
{
    /**
     * Create a new alert
     */
    public Long createAlert(Map<String, Object> param, Connection con) throws Exception;

    /**
     * Get alert via a match between a column & value
     */
    public List<Map<String, Object>> getAlert(String column, String colValue, Connection con) throws Exception;

    /**
     * Get alert via alert id
     */
    public List<Map<String, Object>> getAlert(String alertId, Connection con) throws Exception;

    /**
     * Get alert via alert type
     */
    public List<Map<String, Object>> getAlertByType(Map<String, String> param, Connection con) throws Exception;

    /**
     * Create a new alert action
     */
    public Long createAlertAction(Map<String, Object> param, Connection con) throws Exception;

    /**
     * Update an existing alert
     */
    public void updateAlertOther(Map<String, Object> param, Connection con) throws Exception;

    /**
     * Update an existing alert & close
     */
    public void updateAlertClosed(Map<String, Object> param, Connection con) throws Exception;

    /**
     * Update an existing alert & queue
     */
    public void updateAlertQueue(Map<String, Object> param, Connection con) throws Exception;

    /**
     * Update an existing alert & resurface
     */
    public void updateAlertResurface(Map<String, Object> param, Connection con) throws Exception;

}
