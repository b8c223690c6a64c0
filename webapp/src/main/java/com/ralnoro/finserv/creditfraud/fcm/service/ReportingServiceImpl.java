/*
 * Builds the parameter maps for named report and lookup queries and runs them through two DAOs: a
 * main one held as _dao and a TDR one set through setTdrDAO. runReport is the central path. It
 * adds the current user's name and id, narrows business units, multi-orgs and alert types to what
 * the user holds, attaches call result data for some reports, and then picks one of three query
 * paths by report name. Most of the list lookups scope their query by the user's business unit ids
 * or user name. getBusinessUnitIds and getMultiOrgIds supply the held id lists that
 * getAuthorizedList and getAuthorizedMap intersect with a user's selection.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.domain.ReportAlertPerformance;
import com.ralnoro.finserv.creditfraud.fcm.domain.ReportUserCount;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to render the Report pages for the
 * user based on the inputs parameter List.
 */
public class ReportingServiceImpl
        extends BaseService
        implements ReportingService {

     protected static final Log log = LogFactory.getLog(ReportingServiceImpl.class);

  /** The tdrDAO. */
  private DAO _tdrdao;

  /**
   * The TDR DAO must be set before getAvailCols is called, and before runReport is called with db
   * "tdr" or with report viewTransByCountry, since those are the paths that read it.
   */
  public void setTdrDAO(DAO tdrdao) {
    _tdrdao = tdrdao;
  }

  /**
  * constructor.
  */
  public ReportingServiceImpl() {}

   public void init() {
   }

  /**
   * Writes into the given map, so a caller's map comes back holding userName, userId and the
   * narrowed filter entries. Returns one of three things: TDR rows, the raw rows of the named
   * query, or, for the call-control reports, rows that are filtered and deduplicated in memory.
   */
  public List<?> runReport(String report, Map parameterList)
      throws ServiceException {

    // A null map is replaced by an empty one so the puts below have somewhere to go; the caller
    // then sees none of the added entries.
    if (parameterList == null){
    	parameterList = new HashMap();
    }

    // Add the username as part of the parameter map, The user whose view report is the part of criteria for 'content by users'
    parameterList.put("userName", _authorizationManager.getUsername());
    
    // Add the user id into the parameter map, the user id represents the user whose results are being viewed. 
    // Not the LDAP user
    parameterList.put("userId", _authorizationManager.getUserID());
    
    // TDR DatabaseType Check 
    if("tdr".equals(parameterList.get("db"))){
    	// This branch returns before the business unit, multi-org, alert type and call result
    	// entries below are added, so the TDR query gets only the caller's entries plus userName
    	// and userId.
    	return _tdrdao.getAll(report, parameterList, Object.class);
    }
    
   // business unit
    List authBU = getBusinessUnitIds();
    // The class-name test matches only a String array, the form multi-valued request parameters
    // take. Any other value, including null or a List, falls to the else branch and is replaced by
    // every business unit id the user holds. Example: a user holding [10, 20] who selects {"20",
    // "30"} gets [20].
    if ((parameterList.get("businessUnits") != null) && ("class [Ljava.lang.String;".equals(parameterList.get("businessUnits").getClass().toString()))) {
        String[] businessUnits = (String[]) parameterList.get("businessUnits");
        parameterList.remove("businessUnits");
        parameterList.put("businessUnits", getAuthorizedList(authBU, businessUnits));
    }
    else {
        parameterList.put("businessUnits", getAuthorizedList(authBU, null));
    }

    List authMultiOrgs = getMultiOrgIds();
    // Unlike businessUnits, a multiOrgs value that is neither null nor a String array is left
    // unchanged.
    if (parameterList.get("multiOrgs") == null) {
        parameterList.put("multiOrgs", getAuthorizedList(authMultiOrgs, null));
    }
    else if ((parameterList.get("multiOrgs") != null) && ("class [Ljava.lang.String;".equals(parameterList.get("multiOrgs").getClass().toString()))) {
        String[] multiOrgs = (String[]) parameterList.get("multiOrgs");
        parameterList.remove("multiOrgs");
        parameterList.put("multiOrgs", getAuthorizedList(authMultiOrgs, multiOrgs));
    }
   // alert type
   if(parameterList.get("alertTypes") == null) {
      // When the user holds no alert types, a one-element list containing "!" is put instead of an
      // empty list.
      List alertType = _authorizationManager.getAlertTypes();
      if(alertType == null || alertType.size() == 0 )
         parameterList.put("alertTypes", Arrays.asList("!"));
      else
        parameterList.put("alertTypes", alertType);
    }
    else if ((parameterList.get("alertTypes") != null) && ("class [Ljava.lang.String;".equals(parameterList.get("alertTypes").getClass().toString()))) {
        // Each selected code is kept only if the authorization manager accepts it, in selection
        // order; rejected codes are dropped without error.
        String[] alertTypes = (String[]) parameterList.get("alertTypes");
        List authAlertTypes = new ArrayList();
        for (String alertType :alertTypes) {
            if(_authorizationManager.isAuthorizedForAlertType(alertType))
        	authAlertTypes.add(alertType);
        }
        parameterList.remove("alertTypes");
        parameterList.put("alertTypes", authAlertTypes);
    }

    // For these reports, the call result rows from getCallResults are fetched with no parameters
    // and passed twice: as a list of their RESULT_ID values under callResults, and as the full
    // rows under callResultsMap.
    if(
    	report.equals("viewFullFSR")
    	|| report.equals("viewFSRByStrategy")
    	|| report.equals("viewNewCasesSchedFull")
    	|| report.equals("viewNewCasesSchedByStrategy")
    	|| report.equals("viewFullFP")
    	|| report.equals("viewFPByStrategy")
    	|| report.equals("viewFullWUFSR")
    	|| report.equals("viewWUFSRByStrategy")
    	|| report.equals("viewFPFraudType")
    	|| report.equals("viewContactsByTeam")
    	|| report.equals("viewContactsBySupervisor")
    	|| report.equals("viewContactsByAgent")
     ) {

       List<Map<String, Object>> callResults = _dao.getAll("getCallResults", null, ITypeLiteral.MAP_SO.refClass());
       List resultIDs = new ArrayList();
       for(int i = 0; i < callResults.size(); i++) {
           resultIDs.add(callResults.get(i).get("RESULT_ID"));
       }
       parameterList.put("callResults", resultIDs);
       parameterList.put("callResultsMap", callResults);
    }
    /*
     * if report called from the Call Control Queries,
     * will call another Query
     */
    if ( (!report.equals("viewCallControl"))
            && (!report.equals("viewIvrAlerts"))
            && (!report.equals("viewCallControlAgentView"))
            && (!report.equals("viewCallControlAgent"))
            && (!report.equals("viewCallControlSup"))
            && (!report.equals("viewIvrAlertsByQueue"))
            && (!report.equals("viewIvrAlertsByAlertId"))
          )
    {
      if (report.equals("viewTransByCountry")) {
          // Expects at least one row from getActivityTableName; an empty result makes get(0) throw
          // IndexOutOfBoundsException. That row's TDR_TABLE_NAME is passed to the TDR query as
          // activityType.
          List<?> name = _dao.getAll("getActivityTableName", parameterList, Object.class);
          Map tmp = (Map)name.get(0);
          parameterList.put("activityType",tmp.get("TDR_TABLE_NAME"));
          List<Map<String, Object>> results =  _tdrdao.getAll(report, parameterList, ITypeLiteral.MAP_SO.refClass());
          if(results !=null){
         if(results.size()>0){
             
             // Each row gets SMH_MULTI_ORG_NAME from getMultiorgNodeName. The name looked up for
             // the first row is reused for every row with the same multi-org id, and any other row
             // does its own lookup. Example: ids 5, 5, 7, 7 make one lookup shared by both 5s and
             // two separate lookups for the 7s.
             HashMap param = new HashMap();
             param.put("multiOrgId",results.get(0).get("SMH_MULTI_ORG_ID"));
             String nodeName = _dao.get("getMultiorgNodeName", param, String.class);
             for (int i=0;i<results.size();i++){
             	Map result = results.get(i);
                	if(results.get(0).get("SMH_MULTI_ORG_ID").equals(results.get(i).get("SMH_MULTI_ORG_ID"))) {
                        result.put("SMH_MULTI_ORG_NAME",nodeName);
                	}	else {
                        param = new HashMap();
                        param.put("multiOrgId",results.get(i).get("SMH_MULTI_ORG_ID"));
                	String nName = _dao.get("getMultiorgNodeName", param, String.class);
                        result.put("SMH_MULTI_ORG_NAME",nName);
                      }
                }
          }
          }

         // A null result from the TDR DAO is returned as null, and an empty list skips the naming
         // step.
         return results;
         
      }
       
      // Every other non-call-control report runs the named query on the main DAO with the map as
      // built above.
      List<?> results = _dao.getAll(report, parameterList, Object.class);
      return results;
    }
    /*
     * Used for the list of QUery's used for Call Control Pages
     */

    if (parameterList == null) {
        parameterList = new HashMap();
    }
    List<Integer> selMultiOrgList = null;
    // The call-control path drops the business unit selection narrowed above and puts back every
    // business unit id the user holds.
    parameterList.remove("businessUnits");
    parameterList.put("businessUnits", getBusinessUnitIds());
    parameterList.remove("multiOrgs");
    // Without selMultiOrgs, multiOrgs becomes all of the user's multi-org ids. A String array is
    // passed on as multiOrgs as it stands and is also parsed into selMultiOrgList for the row
    // filter; a non-numeric entry makes Integer.valueOf throw NumberFormatException. A value of
    // any other type leaves multiOrgs absent from the map.
    if (parameterList.get("selMultiOrgs") == null) {
        parameterList.put("multiOrgs", getMultiOrgIds());
    }
    else if ((parameterList.get("selMultiOrgs") != null) && ("class [Ljava.lang.String;".equals(parameterList.get("selMultiOrgs").getClass().toString()))) {
        parameterList.put("multiOrgs", parameterList.get("selMultiOrgs"));
        String[] selMultiOrgs = (String[]) parameterList.get("selMultiOrgs");
        selMultiOrgList = new ArrayList<Integer>();
        for (String selMultiOrg : selMultiOrgs) {
            Integer s = Integer.valueOf(selMultiOrg);
            selMultiOrgList.add(s);
        }
    }
    List<Map<String, Object>> results = _dao.getAll(report, parameterList, ITypeLiteral.MAP_SO.refClass());
    // Collects the strategies of rows that have a real multi-org id, so that later rows without
    // one can be dropped when their strategy is already listed.
    List<String> strategyNames = new ArrayList();
    for (int i=0; i<results.size();i++ ) {
        Integer moId = (Integer) results.get(i).get("multiOrgID");
        // A null id or -9999 marks a row without a real multi-org. Other rows are kept only if
        // their id is in the selection, when a selection was given.
        if(moId!=null && moId.intValue() != -9999) {
            if(selMultiOrgList != null) {
                if(selMultiOrgList.contains(moId)) {
                   strategyNames.add((String)results.get(i).get("strategy"));
                } else {
                    results.remove(results.get(i));
                    // Stepping i back after a removal makes the next pass look at the row that
                    // slid into index i.
                    i--;
                }
            } else
            strategyNames.add((String)results.get(i).get("strategy"));
        } else {
            // These two reports keep their multiOrg value; every other call-control report blanks
            // it on rows without a real multi-org.
            if(
                !report.equals("viewIvrAlertsByQueue")
                && !report.equals("viewCallControlAgentView")
              )
               results.get(i).put("multiOrg", "");
            String s = (String)results.get(i).get("strategy");
            // Only strategies from rows earlier in the list count, so order matters. Example: rows
            // (7,"A"), (-9999,"A"), (-9999,"B") keep the first and third. If the (-9999,"A") row
            // came first, it would stay.
            if(strategyNames.contains(s)) {
             results.remove(results.get(i));
             i--;
            }
        }
    }
    return results;
  } 

    /*************** Calculates the list of supervisors to be seen by current user*************
     * @return the List of Supervisors
     *
     */
    public List getSupervisorList() throws ServiceException {

        // Scopes supervisors to the current user's business unit ids, fetched fresh on each call.
        Map params = new HashMap();
        params.put("buList",getBusinessUnitIds());
        List supervisorList = null;
        supervisorList = _dao.getAll("getSupervisorList", params, Object.class);

       return supervisorList;
    }

    /*************** Calculates the list of agent to be seen by current user*************
     * @return the List of Agents
     */
    public List getAgentList() throws ServiceException {

        // Uses the same scoping as getSupervisorList: the user's business unit ids under buList.
        Map params = new HashMap();
        params.put("buList",getBusinessUnitIds());
        List agentList = _dao.getAll("getAgentList", params, Object.class);

        return agentList;
    }

    /*************** Return User Id ***************************************************
     * @return the user Id
     */
    public int getuserId() throws ServiceException {

        Map params = new HashMap();
        params.put("userName",_authorizationManager.getUsername());
        // Expects the getUserID query to return at least one row whose first element is an
        // Integer. An empty result throws IndexOutOfBoundsException, and another type throws
        // ClassCastException.
        List userId = _dao.getAll("getUserID", params, Object.class);
        return (Integer)userId.get(0);

    }

    /*************** Get Block Code List ***************************************************
     * @return the List of Block Codes
     *
     *
     */

    public List getBlockCodeList() throws ServiceException {

        Map params = new HashMap();
        params.put("userName",_authorizationManager.getUsername());
        List blockCodeList = _dao.getAll("getBlockCodeList", params, Object.class);
        return blockCodeList;

    }

    /*************** Get Fraud Types Code List ***************************************************
     * @return the List of Fraud Types
     */


    public List getFraudTypeList(String[] selectedFraudTypes) throws ServiceException {

        Map params = new HashMap();
        params.put("userName",_authorizationManager.getUsername());
        // With no selection, the fraudTypes key is absent rather than present with a null value.
        if(selectedFraudTypes !=null)
        params.put("fraudTypes",selectedFraudTypes);
        List fraudTypeList = _dao.getAll("getFraudTypeList", params, Object.class);
        return fraudTypeList;
    }


    /*************** Get Country Code List ***************************************************
     * @return the List of Country Codes
     */
    public List getCountryCodeList(String countryCode) throws ServiceException {

        Map params = new HashMap();
        // countryCode is passed as given, null included, and no user scoping is added here.
        params.put("countryCode",countryCode);
        List countryCodeList = _dao.getAll("getCountryCodeList", params, Object.class);
        return countryCodeList;
    }

      /*************** Get Group List ***************************************************
     * @return the List of Groups belonging to current user Business units
     *
     */
    public List getGroupList() throws ServiceException {

        Map params = new HashMap();        
        // Groups are limited to the current user's business unit ids under buList.
        List<Integer> buIDs = getBusinessUnitIds();
        params.put("buList", buIDs);
        List groupList = _dao.getAll("getGroupList", params, Object.class);
        return groupList;
    }

    /*************** Get Activity Type List ***************************************************
     * @return the List of Activity types
     *
     */
    public List getActivityTypeList(String transactionType) throws ServiceException {

        Map params = new HashMap();
        // The transaction type goes into the query under the key activityType.
        params.put("activityType",transactionType);
        List transactionTypeList = _dao.getAll("getActivityTypeList", params, Object.class);
        return transactionTypeList;
    }


    /*************** Returns the List of Business units belong to current user------**********
     * @return the List of Business units belong to current user
     *
     */

    public List getBUList(String[] selectedbuList) throws ServiceException {
        Map params = new HashMap();
        // A null selection passes every business unit id the user holds as buList; otherwise the
        // numeric selection is intersected with those ids.
        params = getAuthorizedMap(getBusinessUnitIds(), selectedbuList, params, "buList");
        params.put("userName",_authorizationManager.getUsername());
        List<Map<String, Object>> buList = _dao.getAll("getBUList", params, ITypeLiteral.MAP_SO.refClass());
        return buList;
    }

    /*************** get MultiOrg List ***************************************************
     * @return the List of MultiOrgs belong to current user
     *
     */
    public List<Map<String, Object>> getMultiOrgList(String[] selectedMultiOrgList) throws ServiceException {
        Map params = new HashMap();
        // Applies the same intersection as getBUList over the user's multi-org ids, under
        // multiOrgList; no userName is added.
        params = getAuthorizedMap(getMultiOrgIds(), selectedMultiOrgList, params, "multiOrgList");
        List<Map<String, Object>> moList = _dao.getAll("getMultiOrgList", params, ITypeLiteral.MAP_SO.refClass());
        return moList;
    }

    /*************** get Alert Type List ***************************************************
     * @return the List of AlertType belong to current user
     *
     */

    public List<String> getAlertTypeList(String[] alertTypeCodes) throws ServiceException {
        List<String> userAlertTypes = new ArrayList();
        // A null array returns whatever getAlertTypes gives. An array returns only the codes the
        // authorization manager accepts, in order, which may be an empty list.
        if (alertTypeCodes == null) {
            return _authorizationManager.getAlertTypes();
        } else {
            for (String alertTypeCode : alertTypeCodes) {
                if (_authorizationManager.isAuthorizedForAlertType(alertTypeCode))
                    userAlertTypes.add(alertTypeCode);
            }
        }
        return userAlertTypes;
    }

    /*************** get TransactionType Columns List ***************************************************
     * @return the List of Transaction Type Columns
     *
     */

    public List getAvailCols(String transactionType) throws ServiceException {

        Map params = new HashMap();
        params.put("transType",transactionType);
        // Works in two steps: the main DAO maps the transaction type to a TDR table name, then the
        // TDR DAO lists that table's columns using tableName.
        String tdrTableName = _dao.get("getTdrTableName",params , String.class);
        params.put("tableName",tdrTableName);
        List colsList =  _tdrdao.getAll("getAvailCols",params , Object.class);
        return colsList;
    }


    /*************** get CallResults List ***************************************************
     * @return the List of Call Results List
     *
     */

    public List getCallResultList(String[] resultIDs) throws ServiceException {

        Map params = new HashMap();
        // The array goes in as given under resultID; a null array still puts the key, with a null
        // value.
        params.put("resultID",resultIDs);
        List callResultList =  _dao.getAll("getCallResults",params , Object.class);
        return callResultList;
    }


    /*************** get Business unit List from Routing History ***************************************************
     * @return the List of Business units, Limited to current user's business units
     *
     */
    public List getRH_BUList(String[] selectedBUList, String report) throws ServiceException {
        Map params = new HashMap();
        // The selected names are copied as they stand into a list under buList; with no selection
        // the key is not set.
        params = getAuthBUNamesMap(selectedBUList, params, "buList");
        params.put("userName",_authorizationManager.getUsername());
        params.put("report", report);
        return _dao.getAll("getRH_BUList", params, Object.class);
    }

    /*************** get MultiOrg List from Routing History ***************************************************
     * @return the List of Multiorgs, Limited to current user's BU
     *
     */
    public List getRH_MultiOrgList(String[] selectedMultiOrgList, String report) throws ServiceException {
        Map params = new HashMap();
        // Selected ids are parsed to Integers, and a non-numeric entry throws
        // NumberFormatException. The user id goes in under userId.
        if(selectedMultiOrgList != null) {
        	List<Integer> userMultiOrgs = new ArrayList();

            for (String selectedMultiOrg : selectedMultiOrgList) {
                userMultiOrgs.add(Integer.valueOf(selectedMultiOrg));
            }
            params.put("multiOrgList", userMultiOrgs);
         }

        params.put("userId", _authorizationManager.getUserID());
        params.put("report", report);
        return _dao.getAll("getRH_MultiOrgList", params, Object.class);
    }

    /*************** get Strategy List from Routing History ***************************************************
     * @return the List of Strategies
     */
    public List getRH_StrategyList(String[] selectedStrategies, String report) throws ServiceException {
        Map params = new HashMap();
        // The strategy selection is passed as the raw array and only when present; the queue and
        // rule lists below follow the same pattern.
        if( selectedStrategies != null)
        params.put("selectedStrategies", selectedStrategies);
        params.put("userName",_authorizationManager.getUsername());
        params.put("report", report);
        return _dao.getAll("getRH_StrategyList", params, Object.class);
    }
    
    /*************** get Queue List from Routing History ***************************************************
     * @return the List of Queues
     * @throws ServiceException
     */
    public List getRH_QueueList(String[] selectedQueues, String report) throws ServiceException {
        Map params = new HashMap();
        if( selectedQueues != null)
        params.put("selectedQueues", selectedQueues);
        params.put("userName",_authorizationManager.getUsername());
        params.put("report", report);
        return _dao.getAll("getRH_QueueList", params, Object.class);
    }

    /*************** get Rule List from Routing History ***************************************************
     * @return the List of Rules
     * @throws ServiceException
     */
    public List getRH_RuleList(String[] selectedRules, String report) throws ServiceException {
        Map params = new HashMap();
        if( selectedRules != null)
        params.put("selectedRules", selectedRules);
        params.put("userName",_authorizationManager.getUsername());
        params.put("report", report);
        return _dao.getAll("getRH_RuleList", params, Object.class);
    }
    
    /*************** get  Alert Type List from Routing History ***************************************************
     * @return the List of  Alert Types limited to current user
     *
     */
    public List getRH_AlertTypeList(String[] selectedAlertTypes, String report) throws ServiceException {
        Map params = new HashMap();
        // Only codes the authorization manager accepts are sent. A selection where none pass sends
        // an empty list, while no selection leaves alertTypes out.
        if (selectedAlertTypes != null) {
            List<String> userAlertTypes = new ArrayList();
            for (String selectedAlertType : selectedAlertTypes) {
                if (_authorizationManager.isAuthorizedForAlertType(selectedAlertType))
                    userAlertTypes.add(selectedAlertType);
            }
        params.put("alertTypes", userAlertTypes);
        }
        params.put("userName",_authorizationManager.getUsername());
        params.put("userId", _authorizationManager.getUserID());
        params.put("report", report);

        return _dao.getAll("getRH_AlertTypeList", params, Object.class);
    }
    
    /**
     * Runs getMerchantCountryCodes with no parameters and no user scoping.
     */
    public List getRH_MerCountryList() throws ServiceException {
        return _dao.getAll("getMerchantCountryCodes", null, Object.class);
    }
    
    public List getRH_ResultNameList() throws ServiceException {
        return _dao.getAll("getResultNames", null, Object.class);
    }

    /*************** get Business Unit ID List of LDAP User ***************************************************
    * @return the List of BusinessUnit IDs
    */
   public List<Integer> getBusinessUnitIds() throws ServiceException {
       Map params = new HashMap();
       params.put("userName",_authorizationManager.getUsername());
       // Each row's buID must be an Integer or the cast throws ClassCastException; an empty result
       // gives an empty list.
       List<Map<String, Object>> buIDMaps = _dao.getAll("getBUIDList",params, ITypeLiteral.MAP_SO.refClass());
       List<Integer> buIDs = new ArrayList();
       for(int i = 0; i < buIDMaps.size(); i++) {
           buIDs.add((Integer)buIDMaps.get(i).get("buID"));
       }
       return buIDs;
   }

   /*************** get MULTIORG ID List of LDAP User ***************************************************
   * @return the List of MULTIORG IDs
   */
    public List<Integer> getMultiOrgIds() throws ServiceException {
        Map params = new HashMap();
        params.put("userName",_authorizationManager.getUsername());
        // Mirrors getBusinessUnitIds, using the moID column of getMOIDList.
        List<Map<String, Object>> moIDMaps = _dao.getAll("getMOIDList",params, ITypeLiteral.MAP_SO.refClass());
        List<Integer> moIDs = new ArrayList();
        for(int i = 0; i < moIDMaps.size(); i++) {
            moIDs.add((Integer)moIDMaps.get(i).get("moID"));
        }
        return moIDs;
    }


    /*************** get BU Names List selected by the User ***************************************************
    * @return the parameter map with the selected BU names
    */
    private Map getAuthBUNamesMap(String[] selectedList, Map params, String paramName) {
        // Returns the same map it was given, with paramName added only for a non-null selection.
        if(selectedList != null) {
            List<String> userAuth = new ArrayList();
            for (String selected : selectedList) {
                userAuth.add(selected);
            }
        params.put(paramName, userAuth);
        }
        return params;
    }

    /*************** get Authorized List ***************************************************
    * @return the List of Authorized List related to the User
    */
  private Map getAuthorizedMap(List<Integer> authObj, String[] selectedList, Map params, String paramName) {
      // Example: authObj [1, 2, 3] with selectedList {"3", "9", "1"} puts [3, 1], so selection
      // order is kept, ids not held are dropped, and duplicates are kept. A null selection puts
      // the authObj list itself. Non-numeric entries throw NumberFormatException.
      List<Integer> userObj = new ArrayList<Integer>();
      if(selectedList == null) {
           params.put(paramName, authObj);
      } else {
          for (String selected : selectedList) {
             Integer s = Integer.valueOf(selected);
             if (authObj.contains(s))
                 userObj.add(s);
          }
          params.put(paramName, userObj);
      }
      return params;
  }

  /**
   * Performs the same intersection as getAuthorizedMap but returns a new list. With a null
   * selection it copies every held id in order, so a user holding none gets an empty list.
   */
  private List<Integer> getAuthorizedList(List<Integer> authObj,
      String[] selectedList) {
    List<Integer> authList = new ArrayList<Integer>();
    if (selectedList != null) {
      for (String selected : selectedList) {
        Integer s = Integer.valueOf(selected);
        if (authObj.contains(s))
          authList.add(s);
      }
    } else {
      for (int i = 0; i < authObj.size(); i++) {
        authList.add(authObj.get(i));
      }
    }
    return authList;
  }


  public List<ReportAlertPerformance> getAlertPerformance(String startTS, String endTS,
      String[] multiOrgs, String[] businessUnits) throws ServiceException {
    Map params = new HashMap();
    params.put("startTS", startTS);
    params.put("endTS", endTS);
    // Null and zero-length arrays are treated alike and leave the key out.
    if (multiOrgs != null && multiOrgs.length > 0)
      params.put("multiOrgs", multiOrgs);
    if (businessUnits != null && businessUnits.length > 0)
      params.put("businessUnits", businessUnits);
    return _dao.getAll("getAlertPerformance", params, ReportAlertPerformance.class);
  }

  public List<ReportUserCount> getUserCount() throws ServiceException {
    Map params = new HashMap();
    // The map is empty but not null, unlike the null parameters passed for merchant countries and
    // result names.
    return _dao.getAll("getUserCount", params, ReportUserCount.class);
  }

}
