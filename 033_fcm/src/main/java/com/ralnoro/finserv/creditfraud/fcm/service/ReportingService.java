package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.List;
import java.util.Map;

/**
 * Most methods return raw Lists, so callers must cast the elements themselves. runReport takes its
 * query parameters as a raw Map.
 */
public interface ReportingService {
  // This is the spring bean name used for the interface reference
  public static final String BEAN_NAME = "reportingService";

  /** Runs a report and returns the data
   * @param reportName   the core name of the report query
   * @param params    the parameters to feed the query
   * @return   the list of data for the report
   */
  public List runReport( String reportName, Map params ) throws ServiceException;

  /**
   * This method returns a list of all of group leaders.
   * @return a list of users that are group leaders.
   * @throws ServiceException If something goes wrong returning the supervisor list.
   */
  public List getSupervisorList() throws ServiceException;

  /**
   * This method returns a list of all of the agents/users in the system.
   * @return a list of users.
   * @throws ServiceException If something goes wrong returning the agent list.
   */
  public List getAgentList() throws ServiceException;

  /**
   * This method returns a list of all of the activity block codes in the database.
   * @return a list of block codes.
   * @throws ServiceException If something goes wrong returning the block code list.
   */
  public List getBlockCodeList() throws ServiceException;

  /**
   * This method returns a list of all of the activity country codes in the database.
   * @return a list of country codes.
   * @throws ServiceException If something goes wrong returning the country code list.
   */
  public List getCountryCodeList(String locale) throws ServiceException;

  /**
   * This method is used to return a list of the user group names.
   * @return a list of user group names.
   * @throws ServiceException If something goes wrong returning the group list.
   */
  public List getGroupList() throws ServiceException;

  /** avail columns for report */
  public List getAvailCols(String columnNames)throws ServiceException;


  /**
   * This method is used to return a list of the activity types currently in the database.
   * @param mode only display items that use said mode (if this value is null/empty, all are displayed)
   * @return a list of activity type objects.
   * @throws ServiceException If something goes wrong returning the activity type list.
   */
  public List getActivityTypeList(String mode) throws ServiceException;


  /**
   * This method is used to retrieve the available business units.
   * @param selectedBusinessUnits the list of currently selected business units.
   * @return a list of business units.
   * @throws ServiceException If something goes wrong returning the business unit list.
   */
  public List getBUList(String[] selectedBusinessUnits) throws ServiceException;


  /**
   * This method is used to retrieve the available businness units in a multi-org enviroment.
   * @param selectedBusinessUnits the list of currently selected business units to flag
   *              the currently defined business units.
   * @return a list of business units.
   * @throws ServiceException If something goes wrong returning the business unit list.
   */
  public List getMultiOrgList(String[] selectedBusinessUnits)throws ServiceException;



  /**
   * This method is a convenience method that returns the whole list of fraud types available in the system.
   * @param currentSelections the list of current fraud types selected by the user (e.g. used
   * to mark the selected options on the html page).
   * @return a list of fraud type objects.
   * @throws ServiceException If something goes wrong returning the fraud type list.
   */
  public List getFraudTypeList(String[] currentSelections) throws ServiceException;


  /**
   * This method is a convenience method that returns the whole list of alert types available in the system.
   * @param currentSelections the list of current alert types selected by the user (e.g. used
   * to mark the selected options on the html page).
   * @return a list of alert type objects.
   * @throws ServiceException If something goes wrong returning the alert type list.
   */
  public List<String> getAlertTypeList(String[] currentSelections) throws ServiceException;


  /**
   * This method returns the list of business units available for rhFilter type
   * (based on the ones available for the current user, so it is not possible to show
   *  a bu that they don't have permission for)
   * @param currentSelections a list of currently selected business units for given rhFilter...
   * @param rhFilter String form of RHFilterEnum value, which may be: alert, case, queue, strategy, or agent
   * @return  returns a list containing business units that apply for the specified rhFilter type
   * @throws ServiceException If something goes wrong returning the RH business unit list.
   */
  public List getRH_BUList(String[] currentSelections, String rhFilter) throws ServiceException;

  /**
   * This method returns the list of multi-organizations available for the given rhFilter
   * (based on the ones available for the current user, so it is not possible to show
   *  a multi-org that they don't have permission for)
   * @param currentSelections a list of currently selected organizations for given rhFilter...
   * @param rhFilter String form of RHFilterEnum value, which may be: alert, case, queue, strategy, or agent
   * @return  returns a list containing business units the specified rhFilter type
   * @throws ServiceException If something goes wrong returning the RH multi org list.
   */
  public List getRH_MultiOrgList(String[] currentSelections, String rhFilter) throws ServiceException;

  /**
   * Takes the same pair as getRH_BUList: the currently selected values, and the rhFilter string
   * form of an RHFilterEnum value.
   */
  public List getRH_StrategyList(String[] currentSelections, String rhFilter) throws ServiceException;

  /**
   * Takes the same pair as getRH_BUList: the currently selected values, and the rhFilter string.
   */
  public List getRH_QueueList(String[] currentSelections, String rhFilter) throws ServiceException;

  /**
   * Takes the same pair as getRH_BUList: the currently selected values, and the rhFilter string.
   */
  public List getRH_RuleList(String[] currentSelections, String rhFilter) throws ServiceException;

  /**
   * Takes the same pair as getRH_BUList: the currently selected values, and the rhFilter string.
   */
  public List getRH_AlertTypeList(String[] currentSelections, String rhFilter) throws ServiceException;


}
