/*
 * Implements the reporting service by turning each request into a parameter map and handing it to
 * a named query on one of two DAOs: _dao from the base service, or _rhdao for requests routed to
 * the rh database. Before querying, most methods add the current username or the user's authorized
 * business units, multi-orgs or alert types from the authorization manager. They also narrow any
 * user selections down to the authorized ones. runReport does this filtering on the caller's map
 * in place, then picks extra parameters by report name.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportingServiceImpl extends BaseService implements ReportingService {
    protected static final Log log = LogFactory.getLog(ReportingServiceImpl.class);

    /**
     * Second DAO, set through setRhDAO; runReport with db set to rh and every getRH_ method query
     * through it instead of _dao.
     */
    private DAO _rhdao;

    public void setRhDAO (DAO dao) {
        this._rhdao = dao;
    }

    public void init () {}

    /**
     * returns list for the given model
     * @param report
     * @param parameterList
     * @return
     * @throws ServiceException
     */
    public List runReport (String report, Map parameterList) throws ServiceException {
        // A null map is replaced so the username can always be added; otherwise the caller's own
        // map is changed in place, since every put below goes into it.
        if (parameterList == null) {
            parameterList = new HashMap();
        }
        parameterList.put("userName", _authorizationManager.getUsername());

        // rh reports return here with only userName added, skipping all the business unit,
        // multi-org and alert type filtering below.
        if ("rh".equals(parameterList.get("db"))) {
            return _rhdao.retrieveList(report, parameterList);
        }

        //Add Auth Bu and multiOrg filter

        if (parameterList.get("businessUnits") != null
                && "class [Ljava.lang.String;".equals(parameterList.get("businessUnits").getClass().toString())) {
            // Only a String[] value, recognized by its class name, is filtered; a value of any
            // other type, such as a list already built, is left as it is. Each entry is parsed
            // with Long.valueOf, so a non-numeric entry throws NumberFormatException. For example,
            // selections {"10", "20"} where only 10 is authorized become the list [10].
            String[] businessUnits = (String[]) parameterList.get("businessUnits");
            List<Long> authBusinessUnits = new ArrayList<Long>();
            for (String businessUnit : businessUnits) {
                Long bu = Long.valueOf(businessUnit);
                if (_authorizationManager.isAuthorizedForBusinessUnit(bu)) {
                    authBusinessUnits.add(bu);
                }
            }
            parameterList.remove("businessUnits");
            parameterList.put("businessUnits", authBusinessUnits);
        }

        // With no multi-org selection, all of the user's multi-orgs are used; if the user has
        // none, the list [-9999] is sent rather than an empty list.
        if (parameterList.get("multiOrgs") == null) {
            List<Integer> multiOrgs = _authorizationManager.getMultiOrgs();
            if (multiOrgs == null || multiOrgs.size() == 0) {
                multiOrgs = Arrays.asList(-9999);
            }
            parameterList.put("multiOrgs", multiOrgs);
        }
        else {
            if (parameterList.get("multiOrgs") != null
                    && "class [Ljava.lang.String;".equals(parameterList.get("multiOrgs").getClass().toString())) {
                // Filtered the same way as business units but parsed with Integer.valueOf; if
                // every entry is unauthorized, the list stays empty.
                String[] multiOrgs = (String[]) parameterList.get("multiOrgs");
                List<Integer> authMultiOrgs = new ArrayList<Integer>();
                for (String multiOrg : multiOrgs) {
                    Integer mo = Integer.valueOf(multiOrg);
                    if (_authorizationManager.isAuthorizedForMultiOrg(mo)) {
                        authMultiOrgs.add(mo);
                    }
                }
                parameterList.remove("multiOrgs");
                parameterList.put("multiOrgs", authMultiOrgs);
            }
        }

        // With no alert type selection, the user's authorized alert types are used, or the
        // one-element list ["!"] when there are none.
        if (parameterList.get("alertTypes") == null) {
            List<String> alertType = _authorizationManager.getAlertTypes();
            if (alertType == null || alertType.size() == 0) {
                parameterList.put("alertTypes", Arrays.asList("!"));
            }
            else {
                parameterList.put("alertTypes", alertType);
            }
        }
        else {
            if (parameterList.get("alertTypes") != null
                    && "class [Ljava.lang.String;".equals(parameterList.get("alertTypes").getClass().toString())) {
                // Keeps only the selected codes the user is authorized for, compared as strings
                // with no parsing.
                String[] alertTypes = (String[]) parameterList.get("alertTypes");
                List authAlertTypes = new ArrayList<String>();

                for (String alertType : alertTypes) {
                    if (_authorizationManager.isAuthorizedForAlertType(alertType)) {
                        authAlertTypes.add(alertType);
                    }
                }

                parameterList.remove("alertTypes");
                parameterList.put("alertTypes", authAlertTypes);
            }
        }

        // For these call control and IVR reports, businessUnits is replaced with every business
        // unit the user is authorized for, which discards any filtered selection made above.
        if (report.equals("viewCallControl")
                || report.equals("viewIvrAlerts")
                || report.equals("viewCallControlAgentView")
                || report.equals("viewCallControlAgent")
                || report.equals("viewCallControlSup")
                || report.equals("viewIvrAlertsByQueue")
                || report.equals("viewIvrAlertsByAlertId")) {

            if (parameterList == null) {
                parameterList = new HashMap();
            }
            parameterList.put("businessUnits", _authorizationManager.getBusinessUnitIds());

            List results = _dao.retrieveList(report, parameterList);
            return results;
        }

        else if (report.equals("viewTransByCountry")) {
            // Looks up the activity table name first and passes the first row's SOR_TABLE_NAME as
            // activityType; an empty lookup result makes name.get(0) throw
            // IndexOutOfBoundsException.
            List name = _dao.retrieveList("getActivityTableName", parameterList);
            Map tmp = (Map) name.get(0);
            parameterList.put("activityType", tmp.get("SOR_TABLE_NAME"));
            List results = _dao.retrieveList(report, parameterList);
            return results;
        }

        else {
            // Any other report runs with the filtered map as it stands.
            List results = _dao.retrieveList(report, parameterList);
            return results;
        }
    }

    /**
     * @return a list of supervisors
     */
    public List getSupervisorList () throws ServiceException {
        Map params = new HashMap();
        // Supervisors, agents and groups are each restricted to the user's authorized business
        // units, passed as buList.
        params.put("buList", _authorizationManager.getBusinessUnitIds());

        List supervisorList = null;
        supervisorList = _dao.retrieveList("getSupervisorList", params);
        return supervisorList;
    }

    /**
     * @return a list of agents
     */
    public List getAgentList () throws ServiceException {
        Map params = new HashMap();
        params.put("buList", _authorizationManager.getBusinessUnitIds());
        List agentList = _dao.retrieveList("getAgentList", params);
        return agentList;
    }
    
    /**
     * Returns the first row of the getUserID query cast to Integer; if there is no row, get(0)
     * throws IndexOutOfBoundsException.
     */
    public int getuserId() throws ServiceException{
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List userId = _dao.retrieveList("getUserID",params);
        return (Integer) userId.get(0);
    }

    /**
     * @return a list of block codes
     */
    public List getBlockCodeList () throws ServiceException {
        Map params = new HashMap();
        // Block codes and fraud types are scoped by username instead of by business units.
        params.put("userName", _authorizationManager.getUsername());
        List blockCodeList = _dao.retrieveList("getBlockCodeList", params);
        return blockCodeList;
    }

    public List getFraudTypeList (String[] selectedFraudTypes) throws ServiceException {
        Map params = new HashMap();

        params.put("userName", _authorizationManager.getUsername());

        // Without a selection, fraudTypes is left out of the map entirely rather than set to null
        // or empty.
        if (selectedFraudTypes != null) {
            params.put("fraudTypes", selectedFraudTypes);
        }
        List fraudTypeList = _dao.retrieveList("getFraudTypeList", params);
        return fraudTypeList;
    }

    /**
     * @return a list of countries
     */
    public List getCountryCodeList (String countryCode) throws ServiceException {
        Map params = new HashMap();
        params.put("countryCode", countryCode);

        List countryCodeList = _dao.retrieveList("getCountryCodeList", params);
        return countryCodeList;
    }

    /**
     * @return a list of groups
     */
    public List getGroupList () throws ServiceException {
        Map params = new HashMap();
        params.put("buList", _authorizationManager.getBusinessUnitIds());
        List groupList = _dao.retrieveList("getGroupList", params);
        return groupList;
    }

    public List getActivityTypeList (String transactionType) throws ServiceException {
        Map params = new HashMap();
        params.put("activityType", transactionType);

        List transactionTypeList = _dao.retrieveList("getActivityTypeList", params);
        return transactionTypeList;
    }

    public List getBUList (String[] SelectedbuList) throws ServiceException {
        Map params = new HashMap();
        // authBUList always carries all authorized ids. buList holds the same ids when nothing is
        // selected, or else the authorized subset of the selection, parsed with Long.valueOf.
        params.put("authBUList", _authorizationManager.getBusinessUnitIds());
        if (SelectedbuList == null) {
            params.put("buList", _authorizationManager.getBusinessUnitIds());
        }

        else {
            List<Long> userBusinessUnits = new ArrayList<Long>();
            for (String selectedbu : SelectedbuList) {
                Long sbu = Long.valueOf(selectedbu);
                if (_authorizationManager.isAuthorizedForBusinessUnit(sbu)) {
                    userBusinessUnits.add(sbu);
                }
            }
            params.put("buList", userBusinessUnits);
        }
        List buList = _dao.retrieveList("getBUList", params);
        return buList;
    }

    public List getMultiOrgList (String[] SelectedMultiOrgList) throws ServiceException {
        Map params = new HashMap();
        if (SelectedMultiOrgList == null) {
            // No selection means all of the user's multi-orgs; unlike runReport, an empty list is
            // not replaced.
            params.put("multiOrgList", _authorizationManager.getMultiOrgs());
        }

        else {
            List<Integer> userMultiOrgs = new ArrayList<Integer>();
            for (String SelectedMultiOrg : SelectedMultiOrgList) {
                Integer smo = Integer.valueOf(SelectedMultiOrg);
                if (_authorizationManager.isAuthorizedForMultiOrg(smo)) {
                    userMultiOrgs.add(smo);
                }
            }
            params.put("multiOrgList", userMultiOrgs);
        }

        List buList = _dao.retrieveList("getMultiOrgList", params);
        return buList;
    }

    public List<String> getAlertTypeList (final String[] alertTypeCodes) throws ServiceException {
        List<String> userAlertTypes = new ArrayList<String>();
        if (alertTypeCodes == null) {
            // Without codes, returns the authorization manager's own list without querying;
            // otherwise returns the authorized subset of the codes in their given order.
            return _authorizationManager.getAlertTypes();
        }

        else {
            for (String alertTypeCode : alertTypeCodes) {
                if (_authorizationManager.isAuthorizedForAlertType(alertTypeCode)) {
                    userAlertTypes.add(alertTypeCode);
                }
            }

            return userAlertTypes;
        }
    }

    public List<Strategy> getStrategyList () throws ServiceException {
        Map params = new HashMap();
        // Strategies are restricted to the user's authorized business units.
        params.put("businessUnits", _authorizationManager.getBusinessUnitIds());
        return _dao.retrieveList("getStrategyListForReports", params);
    }

    public List getAvailCols (String transactionType) throws ServiceException {
        Map params = new HashMap();
        params.put("transType", transactionType);
        List colsList = _dao.retrieveList("getAvailCols", params);
        return colsList;
    }

    public List getRH_BUList (String[] SelectedbuList, String report) throws ServiceException {
        Map params = new HashMap();
        params.put("authBUList", _authorizationManager.getBusinessUnitIds());
        if (SelectedbuList != null) {
            // Selected codes are copied as strings, unparsed and unchecked, alongside authBUList
            // holding the authorized ids.
            List<String> userBusinessUnits = new ArrayList<String>();
            for (String SelectedBU : SelectedbuList) {
                String sbu = SelectedBU;
                userBusinessUnits.add(sbu);
            }
            params.put("buList", userBusinessUnits);
        }
        // Every getRH_ method adds userName and report and queries _rhdao; a null selection leaves
        // its own key out of the map.
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_BUList", params);
    }

    public List getRH_MultiOrgList (String[] selectedMultiOrgList, String report) throws ServiceException {
        Map params = new HashMap();
        // Selections are parsed and filtered as in getMultiOrgList, but when none are given, no
        // multiOrgList is sent at all.
        if (selectedMultiOrgList != null) {
            List<Integer> userMultiOrgs = new ArrayList<Integer>();
            for (String selectedMultiOrg : selectedMultiOrgList) {
                Integer smo = Integer.valueOf(selectedMultiOrg);
                if (_authorizationManager.isAuthorizedForMultiOrg(smo)) {
                    userMultiOrgs.add(smo);
                }
            }
            params.put("multiOrgList", userMultiOrgs);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_MultiOrgList", params);
    }
    
    public List getRH_StrategyList(String[] selectedStrategies, String report) throws ServiceException{
        Map params = new HashMap();
        if (selectedStrategies != null) {
            // Strategy, queue and rule selections are passed as the raw array, with no
            // authorization filtering.
            params.put("selectedStrategies", selectedStrategies);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_StrategyList", params);
    }
    
    public List getRH_QueueList(String[] selectedQueues, String report) throws ServiceException{
        Map params = new HashMap();
        if (selectedQueues != null) {
            params.put("selectedQueues", selectedQueues);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_QueueList", params);
    }
    
    public List getRH_RuleList(String[] selectedRules, String report) throws ServiceException{
        Map params = new HashMap();
        if (selectedRules != null) {
            params.put("selectedRules", selectedRules);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);
        return _rhdao.retrieveList("getRH_RuleList", params);
    }

    public List getRH_AlertTypeList(final String[] selectedAlertTypes, final String report) throws ServiceException{
        final Map params = new HashMap();
        // Keeps only authorized alert types; with no selection, alertTypes is left out of the map.
        if (selectedAlertTypes != null) {
            final List<String> userAlertTypes = new ArrayList<String>();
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
}
