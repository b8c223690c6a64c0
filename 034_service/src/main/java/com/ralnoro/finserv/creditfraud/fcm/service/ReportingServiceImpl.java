/*
 * Builds query parameter maps that are limited to what the current user is authorized for, and
 * runs named queries through a DAO. runReport is the central path: it always adds the user name
 * and then routes. When "db" is "rh" it goes to the rh DAO. Otherwise it narrows or defaults
 * business units, multi orgs and alert types, then adds extra parameters for some reports before
 * querying the inherited _dao. The lookup methods each build a fresh map and run one named query.
 * getBusinessUnitIds and getMultiOrgIds supply the authorized id lists that the filtering helpers
 * check selections against.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportingServiceImpl extends BaseService implements ReportingService {
    /** Commons' logging. */
    protected static final Log log = LogFactory.getLog(ReportingServiceImpl.class);

    /** The DAO used when the "rh" database is requested. */
    private DAO _rhdao;

    /**
     * Sets the DAO used for "rh" reports by this <code>ReportingServiceImpl</code>.
     * 
     * @param dao
     *            The DAO used for "rh" reports.
     */
    public void setRhDAO(DAO dao) {
        // Must be set before any "rh" report or getRH_* lookup runs, since those call this DAO
        // directly.
        this._rhdao = dao;
    }

    /**
     * Initialize the service.
     */
    public void init() {
    }

    /**
     * Method to generate the data for the selected report
     * 
     * @see com.ralnoro.finserv.creditfraud.fcm.service.ReportingService#runReport(java.lang.String, java.util.Map)
     */
    public List runReport(String report, Map parameterList) throws ServiceException {
        // add current user to the parameterList
        if (parameterList == null) {
            // A null map is replaced so the user name can still be added. A non-null map passed in
            // by the caller is modified in place and keeps the added entries.
            parameterList = new HashMap();
        }
        // Added before routing, so both the "rh" DAO and the default DAO receive the user name.
        parameterList.put("userName", _authorizationManager.getUsername());
        if ("rh".equals(parameterList.get("db"))) {
            // The "rh" path returns at once and skips all the business unit, multi org and alert
            // type narrowing below.
            return this._rhdao.retrieveList(report, parameterList);
        } else {
            // add business units
            if (parameterList.get("businessUnits") != null && 
                "class [Ljava.lang.String;".equals(parameterList.get("businessUnits").getClass().toString())) {                
                // The class-name test matches only a String[] value. A value of any other type,
                // such as a List, stays in the map unchanged.
                String[] businessUnits = (String[])parameterList.get("businessUnits");
                parameterList.remove("businessUnits");
                List authBU = getBusinessUnitIds();
                // Keeps only the requested ids the user holds. For example, a request of {"3","7"}
                // with authorized ids [3,5] becomes [3]. A non-numeric entry makes Integer.valueOf
                // throw NumberFormatException. If businessUnits is absent, unlike multi orgs, no
                // default is added.
                parameterList.put("businessUnits", getAuthorizedList(authBU,businessUnits));
            }

            // add multi orgs
            if (parameterList.get("multiOrgs") == null) {
                // With no multi orgs requested, the query is scoped to every multi org the user is
                // authorized for.
                List<Integer> multiOrgs = getMultiOrgIds();
                
                if (multiOrgs == null || multiOrgs.size() == 0) {
                    // With no authorized multi orgs, a single -9999 entry keeps the list
                    // non-empty.
                    multiOrgs = Arrays.asList(new Integer[]{-9999});
                }
                parameterList.put("multiOrgs", multiOrgs);
            } else if (parameterList.get("multiOrgs") != null && 
                    "class [Ljava.lang.String;".equals(parameterList.get("multiOrgs").getClass().toString())) {
                    String[] multiOrgs = (String[])parameterList.get("multiOrgs");
                    parameterList.remove("multiOrgs");
                    List<Integer> authMultiOrgs = getMultiOrgIds();
                    // Filters the requested multi orgs the same way as business units, so the
                    // result can be an empty list.
                    parameterList.put("multiOrgs", getAuthorizedList(authMultiOrgs,multiOrgs));
            }
            // no alert types requested: use the user's authorized ones
            if (parameterList.get("alertTypes") == null) {
                List<String> alertType = _authorizationManager.getAlertTypes();
                if (alertType == null || alertType.size() == 0) {
                    // no authorized alert types: use a placeholder value
                    parameterList.put("alertTypes", Arrays.asList(new String[] {"!"}));
                } else {
                    parameterList.put("alertTypes", alertType);
                }
                
            } else if (parameterList.get("alertTypes") != null && 
                    "class [Ljava.lang.String;".equals(parameterList.get("alertTypes").getClass().toString())) {
                // Each requested code is checked on its own. Unlike the default branch above, the
                // resulting list may be empty.
                String[] alertTypes = (String[])parameterList.get("alertTypes");
                List authAlertTypes = new ArrayList();
                for (String alertType : alertTypes) {
                    if (_authorizationManager.isAuthorizedForAlertType(alertType)) { 
                        authAlertTypes.add(alertType);
                    }
                }
                parameterList.remove("alertTypes");
                parameterList.put("alertTypes",authAlertTypes);
            }
            // These seven reports always receive every authorized business unit id. This
            // overwrites any filtered businessUnits selection made above.
            if (report.equals("viewCallControl")
                  || report.equals("viewIvrAlerts")
                  || report.equals("viewCallControlAgentView")
                  || report.equals("viewCallControlAgent")
                  || report.equals("viewCallControlSup")
                  || report.equals("viewIvrAlertsByQueue")
                  || report.equals("viewIvrAlertsByAlertId")) {

              if(parameterList == null) {
                parameterList = new HashMap();
              }
              parameterList.put("businessUnits", getBusinessUnitIds());
            
              List results = this._dao.retrieveList(report, parameterList);
              return results;
            } else if (report.equals("viewTransByCountry")){
                // Runs two queries. The first row's SOR_TABLE_NAME from getActivityTableName
                // becomes the activityType parameter for the report query. An empty first result
                // makes get(0) throw IndexOutOfBoundsException.
                List name = _dao.retrieveList("getActivityTableName" , parameterList);
                Map tmp = (Map)name.get(0);
                parameterList.put("activityType", tmp.get("SOR_TABLE_NAME"));
                List results = this._dao.retrieveList(report, parameterList);
                return results;
            } else {
                // All other reports run with the narrowed map unchanged.
                List results = this._dao.retrieveList(report, parameterList);
                return results;
            }
        
        }
    }

    /**
     * Lists supervisors limited to the user's authorized business unit ids, passed as buList.
     */
    public List getSupervisorList() throws ServiceException {
        Map params = new HashMap();
        params.put("buList", getBusinessUnitIds());
        List supervisorList = null;
        supervisorList = _dao.retrieveList("getSupervisorList", params);
        return supervisorList;
    }

    /**
     * Lists agents limited to the user's authorized business unit ids, in the same way as
     * getSupervisorList.
     */
    public List getAgentList() throws ServiceException {
        Map params = new HashMap();
        params.put("buList", getBusinessUnitIds());
        List agentList = _dao.retrieveList("getAgentList", params);
        return agentList;
    }
    /**
     * Looks up the current user's id and casts the first row to Integer. An empty result throws
     * IndexOutOfBoundsException.
     */
    public int getuserId() throws ServiceException{
    	Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List userId = _dao.retrieveList("getUserID", params);
        return (Integer)userId.get(0);
    	
    } 
    /**
     * Lists the block codes available to the current user, passing only the user name.
     */
    public List getBlockCodeList() throws ServiceException{
    	Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List blockCodeList = _dao.retrieveList("getBlockCodeList", params);
        return blockCodeList;
    }

    /**
     * fraudTypes is added only when a selection exists. A null selection leaves the key absent
     * rather than mapping it to null.
     */
    public List getFraudTypeList(String[] selectedFraudTypes) throws ServiceException {
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        if (selectedFraudTypes != null) {
            params.put("fraudTypes", selectedFraudTypes);
        }
        List fraudTypeList = _dao.retrieveList("getFraudTypeList", params);
        return fraudTypeList;
    }
    
    /**
     * Lists country codes for the given code, passed unchanged as countryCode.
     */
    public List getCountryCodeList(String countryCode) throws ServiceException {
        Map params = new HashMap();
        params.put("countryCode", countryCode);
        List countryCodeList = _dao.retrieveList("getCountryCodeList", params);
        return countryCodeList;
    }
   
    /**
     * Lists groups limited to the user's authorized business unit ids, passed as buList.
     */
    public List getGroupList() throws ServiceException {
        Map params = new HashMap();
        params.put("buList", getBusinessUnitIds());
        List groupList = _dao.retrieveList("getGroupList", params);
        return groupList;
    }
    
    /**
     * The transaction type is passed to the query under the key activityType.
     */
    public List getActivityTypeList(String transactionType) throws ServiceException {
        Map params = new HashMap();
        params.put("activityType", transactionType);
        List transactionTypeList = _dao.retrieveList("getActivityTypeList", params);
        return transactionTypeList;
    }
     
    /**
     * A null selection means every authorized business unit. Otherwise only the selected ids the
     * user holds are kept.
     */
    public List getBUList(String[] selectedbuList) throws ServiceException {
        Map params = new HashMap();
        // get authorized business units
        params = getAuthorizedMap(getBusinessUnitIds(), selectedbuList, params, "buList");
        params.put("userName", _authorizationManager.getUsername());
        List<Map> buList = _dao.retrieveList("getBUList", params);
        return buList;
    }

    /**
     * Same authorization rule as getBUList, under the key moList. No user name is added here.
     */
    public List getMultiOrgList(String[] selectedMultiOrgList) throws ServiceException {
        Map params = new HashMap();
        // get authorized multi orgs
        params = getAuthorizedMap(getMultiOrgIds(), selectedMultiOrgList, params, "moList");
            
        List moList = _dao.retrieveList("getMultiOrgList", params);
        return moList;
    }

    /**
     * A null selection returns the authorization manager's own alert type list directly. An empty
     * array yields an empty list.
     */
    public List<String> getAlertTypeList(String[] alertTypeCodes) throws ServiceException {
        List<String> userAlertTypes = new ArrayList();
        //if no alert codes were selected by the user, assume all.
        if (alertTypeCodes == null) {
            return _authorizationManager.getAlertTypes();
        } else {
            for (String alertTypeCode : alertTypeCodes) {
                if (_authorizationManager.isAuthorizedForAlertType(alertTypeCode)) {
                    userAlertTypes.add(alertTypeCode);
                }
            }
        }
        return userAlertTypes;
    }
 
    /**
     * Retrieves the available columns for the given transaction type.
     * 
     * @param transactionType the transaction type
     * 
     * @return List of available columns
     */
    public List getAvailCols(String transactionType) throws ServiceException {
        // The transaction type is passed to the query as transType.
        Map params = new HashMap();
        params.put("transType", transactionType);
        List colsList = _dao.retrieveList("getAvailCols", params);
        return colsList;
    }
    /**
     * The selected business unit names are copied as given into buList. The user name and report
     * name are added before querying the rh DAO.
     */
    public List getRH_BUList(String[] selectedBUList, String report) throws ServiceException {
        Map params = new HashMap();
        params = getAuthBUNamesMap(selectedBUList, params, "buList");
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_BUList", params);
    }

    /**
     * Selected multi orgs are converted to Integer but not compared to the user's authorized ids.
     * A non-numeric entry throws NumberFormatException.
     */
    public List getRH_MultiOrgList(String[] selectedMultiOrgList, String report) throws ServiceException {
        Map params = new HashMap();
        // add selected multi orgs
        if (selectedMultiOrgList != null) {
            List<Integer> userMultiOrgs = new ArrayList();                              
            for (String selectedMultiOrg : selectedMultiOrgList) { 
                userMultiOrgs.add(Integer.valueOf(selectedMultiOrg));
            }
            params.put("multiOrgList", userMultiOrgs);
        }
            
        params.put("userName", _authorizationManager.getUsername());        
        params.put("report", report);
        return _rhdao.retrieveList("getRH_MultiOrgList", params);        
    }

    /**
     * The selected strategies, when present, go to the rh DAO as a raw array, along with the user
     * name and report.
     */
    public List getRH_StrategyList(String[] selectedStrategies, String report) throws ServiceException {
        Map params = new HashMap();
        if (selectedStrategies != null) {
            params.put("selectedStrategies", selectedStrategies);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_StrategyList", params);                
    }
    /**
     * Same pattern as getRH_StrategyList, using selectedQueues.
     */
    public List getRH_QueueList(String[] selectedQueues, String report) throws ServiceException {
        Map params = new HashMap();
        if (selectedQueues != null) {
            params.put("selectedQueues", selectedQueues);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_QueueList", params);                
    }
    /**
     * Same pattern as getRH_StrategyList, using selectedRules.
     */
    public List getRH_RuleList(String[] selectedRules, String report) throws ServiceException {
        Map params = new HashMap();
        if (selectedRules != null) {
            params.put("selectedRules", selectedRules);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_RuleList", params);                
    }
 
    /**
     * Unlike the other getRH_* lookups, this drops selected alert types the user is not authorized
     * for before querying.
     */
    public List getRH_AlertTypeList(String[] selectedAlertTypes, String report) throws ServiceException {
        Map params = new HashMap();
        if (selectedAlertTypes != null) {
            List<String> userAlertTypes = new ArrayList();
            for (String selectedAlertType : selectedAlertTypes) { 
                if (_authorizationManager.isAuthorizedForAlertType(selectedAlertType)) { 
                    userAlertTypes.add(selectedAlertType);
                }
            }
            params.put("alertTypes", userAlertTypes);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_AlertTypeList", params);                
    }
    
    /**
     * Returns the ids of the business units the current user is authorized for.
     */
    public List<Integer> getBusinessUnitIds() throws ServiceException {
        // Reads the buID of each returned row. Each value must be an Integer or the cast throws
        // ClassCastException.
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List<Map> buIDMaps = _dao.retrieveList("getBUIDList", params);
        List buIDs = new ArrayList();
        for (int i=0; i<buIDMaps.size(); i++) {
            buIDs.add(((Integer)buIDMaps.get(i).get("buID")));
        }
        return buIDs;
    }
    
    /**
     * Returns the ids of the multi orgs the current user is authorized for.
     */
    public List<Integer> getMultiOrgIds() throws ServiceException {
        // Reads the moID of each returned row, in the same way as getBusinessUnitIds.
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List<Map> moIDMaps = _dao.retrieveList("getMOIDList", params);
        List moIDs = new ArrayList();
        for (int i=0; i<moIDMaps.size(); i++) {
            moIDs.add(((Integer)moIDMaps.get(i).get("moID")));
        }
        return moIDs;
    }
    
    /**
     * Copies the names into a new list under paramName. A null selection leaves the map untouched.
     */
    private Map getAuthBUNamesMap(String[] selectedList, Map params, String paramName) {
        if (selectedList != null) {
            List<String> userAuth = new ArrayList();                  
            for (String selected : selectedList) {
                userAuth.add(selected);
            }            
            params.put(paramName, userAuth);
        } 
        return params;              
    }
    /**
     * A null selection stores the full authorized list under paramName. A non-null selection, even
     * an empty one, stores only the matching ids.
     */
    private Map getAuthorizedMap(List authObj, String[] selectedList, Map params, String paramName) {
        List<Integer> userObj = new ArrayList();        
        if (selectedList == null) {             
            params.put(paramName, authObj);
        } else {
            for (String selected : selectedList) {
                Integer s = Integer.valueOf(selected);                        
                if (authObj.contains(s)) {
                    userObj.add(s);
                }           
            }            
            params.put(paramName, userObj);
        } 
        return params;              
    }
    /**
     * Unlike getAuthorizedMap, a null selection here yields an empty list, not the full authorized
     * list. Matching uses equals on Integer, so the authorized list must hold Integer values.
     */
    private List getAuthorizedList(List authObj, String[] selectedList) {
        List authList = new ArrayList();
        if (selectedList != null) {
            for (String selected : selectedList) {
                Integer s = Integer.valueOf(selected);
                if (authObj.contains(s)) {
                    authList.add(s);
                }
            }
        }
        return authList ;              
    }
 }
