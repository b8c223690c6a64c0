/*
 * Declares the reporting operations as one generic runner plus many lookup lists. runReport takes
 * a report type string and an untyped parameter map and returns rows. The lookups supply values
 * that a report's query parameters can be built from. Each lookup stands alone, so no call order
 * is required. Every method may throw ServiceException.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.ReportAlertPerformance;
import com.ralnoro.finserv.creditfraud.fcm.domain.ReportUserCount;

import java.util.List;
import java.util.Map;

/**
 * Reporting service.
 */
public interface ReportingService {

    /** Bean name for this service so the factory can load it.  Value = "reportingService" */
    public static final String BEAN_NAME = "reportingService";


    /**
     * Run a report.
     * @param reportType report type
     * @param queryParams query parameters
     * @return A list of report rows
     * @throws ServiceException
     */
    public List runReport(String reportType, Map queryParams) throws ServiceException;


    public List getSupervisorList() throws ServiceException;
    
    public List getAgentList() throws ServiceException;
    
    public List getBlockCodeList() throws ServiceException;
    
    public List getCountryCodeList(String ctryType) throws ServiceException;
    
    /**
     * Filters from here on take ids as String arrays, not the Long ids that the messaging and
     * queue services use.
     */
    public List getFraudTypeList(String[] ftIds) throws ServiceException;
    
    public List getGroupList() throws ServiceException;
    
    public List getActivityTypeList(String atType) throws ServiceException;
    
	public List getAvailCols(String cfgType) throws ServiceException;
	
	public List getBUList(String[] buIds) throws ServiceException;
	
	public List getMultiOrgList(String[] moIds) throws ServiceException;
	
	public List<String> getAlertTypeList(String[] alertIds) throws ServiceException;
	
	public List getCallResultList(String[] resultIds) throws ServiceException;
	
	/**
	 * Each RH_ lookup that takes an id array also takes a culture string; getRH_MerCountryList and
	 * getRH_ResultNameList take neither.
	 */
	public List getRH_BUList(String[] buIds, String culture) throws ServiceException;
	
	public List getRH_MultiOrgList(String[] moIds, String culture) throws ServiceException;
	
	public List getRH_StrategyList(String[] stratIds, String culture) throws ServiceException;

	public List getRH_QueueList(String[] queueIds, String culture) throws ServiceException;
	
	public List getRH_RuleList(String[] ruleIds, String culture) throws ServiceException;
	
	public List getRH_AlertTypeList(String[] alertIds, String culture) throws ServiceException;
	
	public List getRH_MerCountryList() throws ServiceException;
	
	public List getRH_ResultNameList() throws ServiceException;

	/**
	 * The time bounds are plain strings, so their format is up to the implementation.
	 */
	public List<ReportAlertPerformance> getAlertPerformance(String startTS, String endTS, String[] multiOrgs, String[] businessUnits) throws ServiceException;

	/**
	 * Only this method, getAlertPerformance and getAlertTypeList give an element type; every other
	 * list here is raw, so callers must cast its elements.
	 */
	public List<ReportUserCount> getUserCount() throws ServiceException;
}
