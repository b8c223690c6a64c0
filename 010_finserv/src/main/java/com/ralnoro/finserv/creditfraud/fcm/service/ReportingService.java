package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.List;
import java.util.Map;

/**
 * Runs reports and supplies the option lists for report filters. Most methods return raw Lists, so
 * the element types depend on the implementation.
 */
public interface ReportingService {

    /**
     * Bean name used to look up this service.
     */
    static final String BEAN_NAME = "reportingService";

    /**
     * Run the report based on report type and parameters.
     * @param reportType - report type
     * @param params - parameter list of CSR ID, from/to date, group, activity type
     * @throws ServiceException
     */
    public List runReport(String reportType, Map params) throws ServiceException;

    /**
     * Get the supervisor list (CSR manager).
     * @throws ServiceException
     */
    public List getSupervisorList() throws ServiceException;
    
    /**
     * Get the list of agents (CSR).
     * @throws ServiceException
     */
    public List getAgentList() throws ServiceException;
    
    /**
     * Get the list of block codes.
     * @throws ServiceException
     */
    public List getBlockCodeList() throws ServiceException;
    
    /**
     * Get the list of country codes.
     * @throws ServiceException
     */
    public List getCountryCodeList(String type) throws ServiceException;    

    /**
     * Get the list of fraud types for the given business units.
     * @param businessUnits - business unites to pull fraud types for
     * @throws ServiceException
     */
    public List getFraudTypeList(String[] businessUnits) throws ServiceException;

    /**
     * Get the list of groups for the view.
     * @throws ServiceException
     */
    public List getGroupList() throws ServiceException;

    /**
     * Get the list of activity type.
     * @param filter activity filter type to check
     * @throws ServiceException
     */
    public List getActivityTypeList(String filter) throws ServiceException;

    /**
     * Get the list of available columns when creating report.
     * @param type - report type (activity, strategy, rule)
     * @throws ServiceException
     */
    public List getAvailCols(String type) throws ServiceException;

    /**
     * Get the list of business units.
     * @throws ServiceException
     */
    public List getBUList(String[] multiorgIds) throws ServiceException;

    /**
     * Get the list of multiorgs.
     * @throws ServiceException
     */
    public List getMultiOrgList(String[] businesssUnits) throws ServiceException;

    /**
     * Get the list of alert types.
     * @throws ServiceException
     */
    public List<String> getAlertTypeList(String[] orgId) throws ServiceException;

    /**
     * Get the list of call result type.
     * @throws ServiceException
     */
    public List getCallResultList(String[] multiOrgIds) throws ServiceException;

    /**
     * Get the list of business units.
     * @throws ServiceException
     */
    public List getRH_BUList(String[] multiorgIds, String type) throws ServiceException;

    /**
     * Get the list of multiorgs.
     * @throws ServiceException
     */
    public List getRH_MultiOrgList(String[] businesssUnits, String type) throws ServiceException;

    /**
     * Get the list of strategies.
     * @throws ServiceException
     */
    public List getRH_StrategyList(String[] businesssUnits, String type) throws ServiceException;

    /**
     * Get the list of queues.
     * @throws ServiceException
     */
    public List getRH_QueueList(String[] businesssUnits, String type) throws ServiceException;

    /**
     * Get the list of rules.
     * @throws ServiceException
     */
    public List getRH_RuleList(String[] businesssUnits, String type) throws ServiceException;

    /**
     * Get the list of alert types.
     * @throws ServiceException
     */
    public List getRH_AlertTypeList(String[] businesssUnits, String type) throws ServiceException;

    /**
     * Get the list of mcc codes
     * @throws ServiceException
     */
    public List getRH_MccList() throws ServiceException;

    /**
     * Get the list of merchant country codes
     * @throws ServiceException
     */
    public List getRH_MerCountryList() throws ServiceException;

    /**
     * Get the list of result name codes
     * @throws ServiceException
     */
    public List getRH_ResultNameList() throws ServiceException;

}
