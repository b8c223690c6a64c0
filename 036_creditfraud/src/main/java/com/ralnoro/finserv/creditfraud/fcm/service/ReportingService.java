/*
 * Declares the reporting operations: running a named report with a parameter map, and fetching the
 * option lists that report forms offer, such as supervisors, agents, business units, multi-orgs,
 * alert types and strategies. Methods whose names start with RH_ also take the report name, and
 * the array parameters carry the user's current selections.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;

import java.util.List;
import java.util.Map;

/**
 * Service methods to run reports.
 */
public interface ReportingService {
    /**
     * Name under which the implementation is registered as a bean.
     */
    public static final String BEAN_NAME = "reportingService";

    /**
     * report names the query to run, and parameterList holds its filter values.
     */
    public List runReport (String report, Map parameterList) throws ServiceException;

    public List getSupervisorList () throws ServiceException;

    public List getAgentList () throws ServiceException;

    public List getBlockCodeList () throws ServiceException;

    public List getCountryCodeList (String countryCode) throws ServiceException;

    public List getFraudTypeList (String[] selectedFraudTypes) throws ServiceException;

    public List getGroupList () throws ServiceException;

    public List getActivityTypeList (String transactionType) throws ServiceException;

    public List getAvailCols (String transactionType) throws ServiceException;

    public List getBUList (String[] selectedbuList) throws ServiceException;

    public List getMultiOrgList (String[] SelectedMultiOrgList) throws ServiceException;

    /**
     * Unlike the other list methods, returns alert type codes as strings rather than query rows.
     */
    public List<String> getAlertTypeList (final String[] alertTypeCodes) throws ServiceException;

    public List<Strategy> getStrategyList () throws ServiceException;

    public List getRH_BUList (String[] selectedBUList, String report) throws ServiceException;

    public List getRH_MultiOrgList (String[] selectedMultiOrgList, String report) throws ServiceException;

    public List getRH_StrategyList (String[] selectedStrategies, String report) throws ServiceException;

    public List getRH_QueueList (String[] selectedQueues, String report) throws ServiceException;

    public List getRH_RuleList (String[] selectedRules, String report) throws ServiceException;

    public List getRH_AlertTypeList (String[] selectedAlertTypes, String report) throws ServiceException;
}
