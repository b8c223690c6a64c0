/*
 * Runs named report queries through two DAOs: `_dao`, inherited from BaseService, and `_tdrdao`,
 * which is injected here. It also supplies the lookup lists that report filter screens use.
 * `runReport` first writes the caller's identity into the parameter map. It then either sends the
 * map straight to the TDR DAO or narrows the business unit, multi-org and alert type filters to
 * what `_authorizationManager` allows. After that it adds call result data for some reports and
 * runs the query. Most lookup methods build a fresh map holding the username or the user's
 * authorized ids and run one named query. `setTdrDAO` must be called before any path that touches
 * `_tdrdao`.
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
    protected static final Log log = LogFactory.getLog(ReportingServiceImpl.class);
    /**
     * Second data source, used for `db=tdr` reports, `viewTransByCountry` and `getAvailCols`; it
     * stays null until `setTdrDAO` is called.
     */
    private DAO _tdrdao;

    public void setTdrDAO(DAO tdrdao) {
        _tdrdao = tdrdao;
    }

    public void init() {
    }

    /**
     * A non-null map is changed in place, so the caller sees every key added or replaced here. The
     * order matters: identity keys go in first, then the filters are narrowed, then call results
     * are added, and the report name picks the DAO last.
     */
    @Override
    public List runReport(String report, Map parameterList)
            throws ServiceException {
        // A null map is replaced so that the `put` calls below cannot fail.
        if (parameterList == null)
            parameterList = new HashMap();

        // `userName` and `userId` always overwrite whatever the caller passed under those keys.
        parameterList.put("userName", _authorizationManager.getUsername());
        parameterList.put("userId", _authorizationManager.getUserID());

        // A `db` value of exactly "tdr" returns here, before any filter narrowing, with only the
        // identity keys added.
        if ("tdr".equals(parameterList.get("db"))) {
            return _tdrdao.retrieveList(report, parameterList);
        }

        // Filters submitted as String arrays are replaced by lists of ids.
        if (parameterList.get("businessUnits") != null
                && "class [Ljava.lang.String;".equals(parameterList.get("businessUnits")
                        .getClass().toString())) {
            // Only String[] values are narrowed; a List or any other type is left as supplied, and
            // a missing `businessUnits` stays missing.
            String[] businessUnits = (String[]) parameterList.get("businessUnits");
            parameterList.remove("businessUnits");
            List authBU = getBusinessUnitIds();
            // Keeps only selected ids found in the user's business unit ids. For example,
            // selections {"3","7"} with authorized [3,5] give [3]. A non-numeric entry throws
            // NumberFormatException, and an empty array gives an empty list.
            parameterList.put("businessUnits", getAuthorizedList(authBU, businessUnits));
        }

        // With no `multiOrgs` given, every multi-org id of the user is used. An empty result
        // becomes the single-element list [-9999], so the parameter is never an empty list.
        if (parameterList.get("multiOrgs") == null) {
            List<Integer> multiOrgs = getMultiOrgIds();
            if (multiOrgs == null || multiOrgs.size() == 0)
                multiOrgs = Arrays.asList(-9999);
            parameterList.put("multiOrgs", multiOrgs);
        } else if (parameterList.get("multiOrgs") != null && "class [Ljava.lang.String;".equals(parameterList.get("multiOrgs")
                .getClass().toString())) {
            String[] multiOrgs = (String[]) parameterList.get("multiOrgs");
            parameterList.remove("multiOrgs");
            List<Integer> authMultiOrgs = getMultiOrgIds();
            parameterList.put("multiOrgs", getAuthorizedList(authMultiOrgs, multiOrgs));
        }

        // Missing alert types default to all types the user holds, or to ["!"] when the user has
        // none, so the list is again never empty.
        if (parameterList.get("alertTypes") == null) {
            List<String> alertType = _authorizationManager.getAlertTypes();
            if (alertType == null || alertType.size() == 0)
                parameterList.put("alertTypes", Arrays.asList("!"));
            else
                parameterList.put("alertTypes", alertType);
        } else if (parameterList.get("alertTypes") != null && "class [Ljava.lang.String;".equals(parameterList.get("alertTypes")
                .getClass().toString())) {
            // Each submitted alert type is kept only if the authorization manager approves it;
            // input order and duplicates are preserved.
            String[] alertTypes = (String[]) parameterList.get("alertTypes");
            List authAlertTypes = new ArrayList();
            for (String alertType : alertTypes) {
                if (_authorizationManager.isAuthorizedForAlertType(alertType))
                    authAlertTypes.add(alertType);
            }
            parameterList.remove("alertTypes");
            parameterList.put("alertTypes", authAlertTypes);
        }

        // These reports also receive the ids of all call results (`callResults`) and the full
        // result rows (`callResultsMap`).
        if (report.equals("viewFullFSR") || report.equals("viewFSRByStrategy") || report.equals("viewNewCasesSchedFull")
                || report.equals("viewNewCasesSchedByStrategy") || report.equals("viewFullFP")
                || report.equals("viewFPByStrategy") || report.equals("viewFullWUFSR")
                || report.equals("viewWUFSRByStrategy") || report.equals("viewFPFraudType")
                || report.equals("viewContactsByTeam") || report.equals("viewContactsBySupervisor")
                || report.equals("viewContactsByAgent")) {
            // The query runs with no parameters, and `RESULT_ID` is read from each returned row.
            List<HashMap> callResults = _dao.retrieveList("getCallResults", null);
            List resultIDs = new ArrayList();
            for (int i = 0; i < callResults.size(); i++) {
                resultIDs.add(callResults.get(i).get("RESULT_ID"));
            }
            parameterList.put("callResults", resultIDs);
            parameterList.put("callResultsMap", callResults);
        }

        // For these call control and IVR reports, `businessUnits` is overwritten with all of the
        // user's business unit ids, replacing any narrowed selection made above.
        if (report.equals("viewCallControl") || report.equals("viewIvrAlerts")
                || report.equals("viewCallControlAgentView") || report.equals("viewCallControlAgent")
                || report.equals("viewCallControlSup") || report.equals("viewIvrAlertsByQueue")
                || report.equals("viewIvrAlertsByAlertId")) {
            if (parameterList == null)
                parameterList = new HashMap();
            parameterList.put("businessUnits", getBusinessUnitIds());
            List results = _dao.retrieveList(report, parameterList);
            return results;
        } else if (report.equals("viewTransByCountry")) {
            List name = _dao.retrieveList("getActivityTableName", parameterList);
            Map tmp = (Map) name.get(0);
            parameterList.put("activityType", tmp.get("TDR_TABLE_NAME"));
            List<HashMap> results = _tdrdao.retrieveList(report, parameterList);

            // Adds `SMH_MULTI_ORG_NAME` to each row. The name for the first row's org id is
            // fetched once and reused for matching rows. Every other row triggers its own lookup,
            // so ids 10,10,20,20 cost one lookup for 10 and two for 20.
            if (results != null && results.size() > 0) {
                HashMap param = new HashMap();
                param.put("multiOrgId", results.get(0).get("SMH_MULTI_ORG_ID"));
                String nodeName = (String) _dao.retrieve("getMultiorgNodeName", param);

                for (int i = 0; i < results.size(); i++) {
                    HashMap result = results.get(i);
                    if (results.get(0).get("SMH_MULTI_ORG_ID").equals(results.get(i).get("SMH_MULTI_ORG_ID"))) {
                        result.put("SMH_MULTI_ORG_NAME", nodeName);
                    } else {
                        param = new HashMap();
                        param.put("multiOrgId", results.get(i).get("SMH_MULTI_ORG_ID"));
                        String nName = (String) _dao.retrieve("getMultiorgNodeName", param);
                        result.put("SMH_MULTI_ORG_NAME", nName);
                    }
                }
            }
            return results;
        } else {
            // All remaining reports run on the main DAO with the prepared map.
            List results = _dao.retrieveList(report, parameterList);
            return results;
        }
    }

    /**
     * Supervisors are limited to the user's business units, passed under `buList`.
     */
    @Override
    public List getSupervisorList() throws ServiceException {
        Map params = new HashMap();
        params.put("buList", getBusinessUnitIds());

        List supervisorList = null;
        supervisorList = _dao.retrieveList("getSupervisorList", params);
        return supervisorList;
    }

    @Override
    public List getAgentList() throws ServiceException {
        // Agents are scoped the same way as supervisors, by the user's business unit ids.
        Map params = new HashMap();
        params.put("buList", getBusinessUnitIds());

        List agentList = _dao.retrieveList("getAgentList", params);
        return agentList;
    }

    /**
     * Returns the first row of `getUserID` cast to Integer. An empty result throws
     * IndexOutOfBoundsException, and a null value fails on unboxing.
     */
    public int getuserId() throws ServiceException {
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List userId = _dao.retrieveList("getUserID", params);
        return (Integer) userId.get(0);
    }

    @Override
    public List getBlockCodeList() throws ServiceException {
        // Block codes are looked up by the current username only.
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List blockCodeList = _dao.retrieveList("getBlockCodeList", params);
        return blockCodeList;
    }

    @Override
    public List getFraudTypeList(String[] selectedFraudTypes)
            throws ServiceException {
        // The selected fraud types are passed as the raw array and are added only when not null.
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());

        if (selectedFraudTypes != null)
            params.put("fraudTypes", selectedFraudTypes);

        List fraudTypeList = _dao.retrieveList("getFraudTypeList", params);
        return fraudTypeList;
    }

    @Override
    public List getCountryCodeList(String countryCode) throws ServiceException {
        Map params = new HashMap();
        params.put("countryCode", countryCode);
        List countryCodeList = _dao.retrieveList("getCountryCodeList", params);
        return countryCodeList;
    }

    @Override
    public List getGroupList() throws ServiceException {
        Map params = new HashMap();
        params.put("buList", getBusinessUnitIds());
        List groupList = _dao.retrieveList("getGroupList", params);
        return groupList;
    }

    @Override
    public List getActivityTypeList(String transactionType)
            throws ServiceException {
        // The argument is sent to the query under the key `activityType`.
        Map params = new HashMap();
        params.put("activityType", transactionType);
        List transactionTypeList = _dao.retrieveList("getActivityTypeList", params);
        return transactionTypeList;
    }

    @Override
    public List getBUList(String[] selectedbuList) throws ServiceException {
        // A null selection passes all of the user's business unit ids; otherwise only the selected
        // ids the user is authorized for are passed.
        Map params = new HashMap();
        params = getAuthorizedMap(getBusinessUnitIds(), selectedbuList, params, "buList");
        params.put("userName", _authorizationManager.getUsername());

        List<Map> buList = _dao.retrieveList("getBUList", params);
        return buList;
    }

    @Override
    public List getMultiOrgList(String[] selectedMultiOrgList)
            throws ServiceException {
        // Works like `getBUList` but on multi-org ids, under the key `moList`, and without a
        // username.
        Map params = new HashMap();
        params = getAuthorizedMap(getMultiOrgIds(), selectedMultiOrgList, params, "moList");

        List moList = _dao.retrieveList("getMultiOrgList", params);
        return moList;
    }

    @Override
    public List<String> getAlertTypeList(String[] alertTypeCodes)
            throws ServiceException {
        List<String> userAlertTypes = new ArrayList<String>();
        // A null selection returns the authorization manager's own list directly instead of a
        // filtered copy.
        if (alertTypeCodes == null)
            return _authorizationManager.getAlertTypes();

        for (String alertTypeCode : alertTypeCodes) {
            if (_authorizationManager.isAuthorizedForAlertType(alertTypeCode))
                userAlertTypes.add(alertTypeCode);
        }
        return userAlertTypes;
    }

    @Override
    public List getAvailCols(String transactionType) throws ServiceException {
        // Two steps: the main DAO turns the transaction type into a table name, then the TDR DAO
        // lists that table's columns. The same map carries both `transType` and `tableName`.
        Map params = new HashMap();
        params.put("transType", transactionType);
        String tdrTableName = (String) _dao.retrieve("getTdrTableName", params);

        params.put("tableName", tdrTableName);
        List colsList = _tdrdao.retrieveList("getAvailCols", params);
        return colsList;
    }

    @Override
    public List getCallResultList(String[] resultIDs) throws ServiceException {
        Map params = new HashMap();
        // The id array goes in as-is under `resultID`; a null array is still put under that key.
        params.put("resultID", resultIDs);

        List callResultList = _dao.retrieveList("getCallResults", params);
        return callResultList;

    }

    @Override
    public List getRH_BUList(String[] selectedBUList, String report)
            throws ServiceException {
        // Selected business unit names are copied as plain strings; no id parsing or authorization
        // lookup happens here.
        Map params = new HashMap();
        params = getAuthBUNamesMap(selectedBUList, params, "buList");
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);

        return _dao.retrieveList("getRH_BUList", params);
    }

    @Override
    public List getRH_MultiOrgList(String[] selectedMultiOrgList, String report)
            throws ServiceException {
        Map params = new HashMap();

        // Selected multi-org values are parsed to Integer, so a non-numeric value throws
        // NumberFormatException. A null selection leaves `multiOrgList` out, and the user is
        // identified by id rather than by name.
        if (selectedMultiOrgList != null) {
            List<Integer> userMultiOrgs = new ArrayList<Integer>();
            for (String selectedMultiOrg : selectedMultiOrgList)
                userMultiOrgs.add(Integer.valueOf(selectedMultiOrg));
            params.put("multiOrgList", userMultiOrgs);
        }
        params.put("userId", _authorizationManager.getUserID());
        params.put("report", report);

        return _dao.retrieveList("getRH_MultiOrgList", params);
    }

    @Override
    public List getRH_StrategyList(String[] selectedStrategies, String report)
            throws ServiceException {
        Map params = new HashMap();

        // The strategy selection is passed only when not null, together with the username and the
        // report name.
        if (selectedStrategies != null)
            params.put("selectedStrategies", selectedStrategies);
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);

        return _dao.retrieveList("getRH_StrategyList", params);
    }

    @Override
    public List getRH_QueueList(String[] selectedQueues, String report)
            throws ServiceException {
        Map params = new HashMap();

        // The queue selection follows the same pattern as strategies: the raw array, when present,
        // with the username and report.
        if (selectedQueues != null)
            params.put("selectedQueues", selectedQueues);
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);

        return _dao.retrieveList("getRH_QueueList", params);
    }

    @Override
    public List getRH_RuleList(String[] selectedRules, String report)
            throws ServiceException {
        Map params = new HashMap();

        // The rule selection follows the same pattern, passed as the raw array when present.
        if (selectedRules != null)
            params.put("selectedRules", selectedRules);
        params.put("userName", _authorizationManager.getUsername());
        params.put("report", report);

        return _dao.retrieveList("getRH_RuleList", params);
    }

    @Override
    public List getRH_AlertTypeList(String[] selectedAlertTypes, String report)
            throws ServiceException {
        Map params = new HashMap();
        // Unlike the other filter lists, alert types are narrowed one by one through the
        // authorization manager before the query runs.
        if (selectedAlertTypes != null) {
            List<String> userAlertTypes = new ArrayList<String>();
            for (String selectedAlertType : selectedAlertTypes) {
                if (_authorizationManager.isAuthorizedForAlertType(selectedAlertType))
                    userAlertTypes.add(selectedAlertType);
            }
            params.put("alertTypes", userAlertTypes);
        }
        params.put("userName", _authorizationManager.getUsername());
        params.put("userId", _authorizationManager.getUserID());
        params.put("report", report);

        return _dao.retrieveList("getRH_AlertTypeList", params);
    }

    @Override
    public List getRH_MerCountryList() throws ServiceException {
        // Runs with no parameters, so every user gets the same country list.
        return _dao.retrieveList("getMerchantCountryCodes", null);
    }

    @Override
    public List getRH_ResultNameList() throws ServiceException {
        return _dao.retrieveList("getResultNames", null);
    }

    /**
     * Queries `getBUIDList` again on every call, with no caching, so one `runReport` call can run
     * this lookup more than once. Each row's `buID` value is cast to Integer.
     */
    public List<Integer> getBusinessUnitIds() throws ServiceException {
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List<Map> buIDMaps = _dao.retrieveList("getBUIDList", params);
        List buIDs = new ArrayList();

        for (int i = 0; i < buIDMaps.size(); i++)
            buIDs.add((Integer) buIDMaps.get(i).get("buID"));
        return buIDs;
    }

    /**
     * Mirrors `getBusinessUnitIds`, reading `moID` from the rows of `getMOIDList`.
     */
    public List<Integer> getMultiOrgIds() throws ServiceException {
        Map params = new HashMap();
        params.put("userName", _authorizationManager.getUsername());
        List<Map> moIDMaps = _dao.retrieveList("getMOIDList", params);
        List moIDs = new ArrayList();

        for (int i = 0; i < moIDMaps.size(); i++)
            moIDs.add((Integer) moIDMaps.get(i).get("moID"));
        return moIDs;
    }

    /**
     * Puts the selections under `paramName` only when non-null, then returns the same map it was
     * given.
     */
    private Map getAuthBUNamesMap(String[] selectedList, Map params, String paramName) {
        if (selectedList != null) {
            List<String> userAuth = new ArrayList<String>();
            for (String selected : selectedList)
                userAuth.add(selected);
            params.put(paramName, userAuth);
        }
        return params;
    }

    /**
     * A null selection stores `authObj` itself; otherwise it stores only the selected ids
     * contained in `authObj`. For example, {"4","9"} with authorized [4] stores [4].
     */
    private Map getAuthorizedMap(List authObj, String[] selectedList, Map params, String paramName) {
        List<Integer> userObj = new ArrayList<Integer>();

        if (selectedList == null) {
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
     * Unlike `getAuthorizedMap`, a null selection gives an empty list rather than every authorized
     * id. A null `authObj` also gives an empty list, while a non-numeric selection still throws
     * NumberFormatException.
     */
    private List getAuthorizedList(List authObj, String[] selectedList) {
        List authList = new ArrayList();

        if (selectedList != null) {
            for (String selected : selectedList) {
                Integer s = Integer.valueOf(selected);
                if (authObj != null && authObj.contains(s))
                    authList.add(s);
            }
        }
        return authList;
    }
}
