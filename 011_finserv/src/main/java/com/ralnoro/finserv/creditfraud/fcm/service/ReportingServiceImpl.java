/*
 * Runs named reports through two DAOs, one for "tdr" queries and one inherited from the base
 * service, after fitting the caller's parameter map to what the current user may see. runReport
 * puts the user's name and id into the map, then cuts business units, multi-orgs and alert types
 * down to the user's authorized values. Some report groups get extra handling: call-result
 * lookups, row filtering for call-control reports, and multi-org name lookups for the country
 * report. The other public methods fill pick lists for report screens, scoped by user name, user
 * id or authorized ids. Each authorized-id list comes from a fresh query per call.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the reports requested.
 * 
 */
public class ReportingServiceImpl extends BaseService implements
		ReportingService {
	protected static final Logger log = LogManager
			.getLogger(ReportingServiceImpl.class);

	/**
	 * DAO for "tdr" queries; it is used by the tdr branch of runReport, by viewTransByCountry and
	 * by getAvailCols, and must be set through setTdrDAO before any of them run.
	 */
	private DAO _tdrdao;

	public void setTdrDAO(DAO dao) {
		this._tdrdao = dao;
	}

	public void init() {
		// no initialization required
		
	}

	/**
	 * Returns a List of Maps or Objects for displaying on the report screen.
	 * 
	 * @param report
	 *            The internal report identifier
	 * @param parameterList
	 *            A Map of the parameters selected
	 * 
	 * @return A list of Maps or Objects for the report
	 * @throws ServiceException
	 *             if there's a problem running the report
	 */
	public List<?> runReport(String report, Map parameterList)
			throws ServiceException {
		// set the current user name and id
		if (parameterList == null)
			parameterList = new HashMap();
		// The caller's map is changed in place, so these entries and every filtered value below
		// stay visible to the caller after the call.
		parameterList.put("userName",
				_authorizationManager.getUsername());
		parameterList.put("userId",
				_authorizationManager.getUserID());
		// TDR reports run the query directly
		if ("tdr".equals(parameterList.get("db")))
			return _tdrdao.getAll(report, parameterList, Object.class);

		// set business units to authorized and chosen
		// if nothing selected, set to authorized
		List<Integer> authBU = getBusinessUnitIds();

		// The class-name string matches only a String[] value, which is how multi-select inputs
		// arrive here; any other non-null value is replaced by the full authorized list.
		if (parameterList.get("businessUnits") != null
				&& "class [Ljava.lang.String;".equals(parameterList.get(
						"businessUnits").getClass().toString())) {

			String[] businessUnits = (String[]) parameterList
					.get("businessUnits");
			parameterList.remove("businessUnits");
			parameterList.put("businessUnits",
					getAuthorizedList(authBU, businessUnits));
		} else
			parameterList.put("businessUnits",
					getAuthorizedList(authBU, null));

		// set multiorgs to authorized and chosen
		// if nothing selected, set to authorized
		List<Integer> authMultiOrgs = getMultiOrgIds();
		// Unlike businessUnits, a non-null multiOrgs value that is not a String[] is left
		// unchanged.
		if (parameterList.get("multiOrgs") == null)
			parameterList.put("multiOrgs",
					getAuthorizedList(authMultiOrgs, null));
		else if (parameterList.get("multiOrgs") != null
				&& "class [Ljava.lang.String;".equals(parameterList.get(
						"multiOrgs").getClass().toString())) {

			String[] multiOrgs = (String[]) parameterList.get("multiOrgs");
			parameterList.remove("multiOrgs");
			parameterList.put("multiOrgs",
					getAuthorizedList(authMultiOrgs, multiOrgs));
		}

		// set alertType list for reports using alert_types
		// if nothing selected, set to authorized
		if (parameterList.get("alertTypes") == null){
			// With no selection, the user's own alert types are used; an empty or null list
			// becomes the single value "!" so the query always receives a non-empty list.
			List<String> alertType = _authorizationManager.getAlertTypes();
			if( alertType == null || alertType.size() == 0){
				parameterList.put("alertTypes", Arrays.asList("!"));
			}else{
				parameterList.put("alertTypes", alertType);
			}
		}		
		else if (parameterList.get("alertTypes") != null
				&& "class [Ljava.lang.String;".equals(parameterList.get(
						"alertTypes").getClass().toString())) {

			// Each selected alert type is kept only if the authorization manager allows it, so a
			// selection with no authorized types yields an empty list.
			String[] alertTypes = (String[]) parameterList.get("alertTypes");
			List authAlertTypes = new ArrayList();
			for (String alertType : alertTypes)
				if (_authorizationManager
						.isAuthorizedForAlertType(alertType))
					authAlertTypes.add(alertType);
			parameterList.remove("alertTypes");
			parameterList.put("alertTypes", authAlertTypes);
		}

		// All reports that use call results

		if (report.equals("viewFullFSR") || report.equals("viewFSRByStrategy")
				|| report.equals("viewNewCasesSchedFull")
				|| report.equals("viewNewCasesSchedByStrategy")
				|| report.equals("viewFullFP")
				|| report.equals("viewFPByStrategy")
				|| report.equals("viewFullWUFSR")
				|| report.equals("viewWUFSRByStrategy")
				|| report.equals("viewFPFraudType")
				|| report.equals("viewContactsByTeam")
				|| report.equals("viewContactsBySupervisor")
				|| report.equals("viewContactsByAgent")) {
			// Call results are loaded with no parameters; both the bare RESULT_ID values and the
			// full rows go into the map for the report query.
			List<Map<String, Object>> callResults = _dao.getAll(
					"getCallResults", null,
					ITypeLiteral.MAP_SO.refClass());

			List resultIDs = new ArrayList();
			for (int i = 0; i < callResults.size(); i++)
				resultIDs.add(callResults.get(i).get("RESULT_ID"));

			parameterList.put("callResults", resultIDs);
			parameterList.put("callResultsMap", callResults);
		}

		// Call Control Export
		if (report.equals("viewCallControl")
				|| report.equals("viewIvrAlerts")
				|| report.equals("viewCallControlAgentView")
				|| report.equals("viewCallControlAgent")
				|| report.equals("viewCallControlSup")
				|| report.equals("viewIvrAlertsByQueue")
				|| report.equals("viewIvrAlertsByAlertId")) {

			if (parameterList == null)
				parameterList = new HashMap();

			List<Integer> selMultiOrgList = null;

			// Call-control reports drop the business-unit filtering done above and use every
			// business unit the user is authorized for.
			parameterList.remove("businessUnits");
			parameterList.put("businessUnits", getBusinessUnitIds());
			parameterList.remove("multiOrgs");
			// The selection for these reports comes from selMultiOrgs, not multiOrgs, which was
			// filtered earlier and is removed here.
			if (parameterList.get("selMultiOrgs") == null)
				parameterList.put("multiOrgs", getMultiOrgIds());
			else if (parameterList.get("selMultiOrgs") != null
					&& "class [Ljava.lang.String;".equals(parameterList.get(
							"selMultiOrgs").getClass().toString())) {
				// A selected id is kept only if it is among the authorized multi-orgs;
				// Integer.valueOf throws NumberFormatException for a non-numeric entry. For
				// example, authorized [4, 9] and selection ["9", "12"] gives selMultiOrgList [9]
				// and multiOrgs {"9"}.
				String[] selMultiOrgs = (String[]) parameterList
						.get("selMultiOrgs");
				selMultiOrgList = new ArrayList<Integer>();
				List<String> authSelMultiOrgs = new ArrayList<String>();
				for (String selMultiOrg : selMultiOrgs) {
					Integer s = Integer.valueOf(selMultiOrg);
					if (authMultiOrgs.contains(s)) {
						selMultiOrgList.add(s);
						authSelMultiOrgs.add(selMultiOrg);
					}
				}
				// Here multiOrgs is stored as a String[] of the kept ids, while selMultiOrgList
				// keeps the same ids as Integers for the row filter below.
				parameterList.put("multiOrgs", authSelMultiOrgs
						.toArray(new String[authSelMultiOrgs.size()]));
			}

			List<Map<String, Object>> results = _dao.getAll(report, parameterList,
					ITypeLiteral.MAP_SO.refClass());

			List<String> strategyNames = new ArrayList<String>();

			// Rows are filtered in place, and i is stepped back after each removal so the row that
			// moves into slot i is not skipped.
			for (int i = 0; i < results.size(); i++) {
				Integer moId = (Integer) results.get(i).get("multiOrgID");

				// A row with an id that is neither null nor -9999 records its strategy, or is
				// dropped when a selection exists and does not include the id.
				if (moId != null && moId != -9999) {
					if (selMultiOrgList != null) {
						if (selMultiOrgList.contains(moId)) {
							strategyNames.add((String) results.get(i).get(
									"strategy"));
						} else {
							// remove(Object) deletes the first row equal to this one, found by map
							// equality.
							results.remove(results.get(i));
							i--;
						}
					} else {
						strategyNames
								.add((String) results.get(i).get("strategy"));
					}
				} else {
					// A row with a null or -9999 id has its multiOrg blanked except in two
					// reports, and is dropped if an earlier org row already recorded its strategy.
					// For example, rows (5, "A"), (-9999, "A"), (-9999, "B") with no selection
					// keep rows one and three; the result depends on row order, since such a row
					// before its org row is kept.
					if (!report.equals("viewIvrAlertsByQueue")
							&& !report.equals("viewCallControlAgentView"))
						results.get(i).put("multiOrg", "");
					String s = (String) results.get(i).get("strategy");
					if (strategyNames.contains(s)) {
						results.remove(results.get(i));
						i--;
					}
				}
			}
			return results;
		}

		if (report.equals("viewTransByCountry")) {
			// The first row of the table-name query gives the table used by the tdr query; an
			// empty result throws IndexOutOfBoundsException.
			List<?> name = _dao.getAll("getActivityTableName", parameterList,
					Object.class);
			Map tmp = (Map) name.get(0);
			parameterList.put("activityType", tmp.get("TDR_TABLE_NAME"));
			List<Map<String, Object>> results = _tdrdao.getAll(report, parameterList, ITypeLiteral.MAP_SO.refClass());
			if (results != null && results.size() > 0) {
				HashMap param = new HashMap();
				// The first row's multi-org name is fetched once and reused for every row with the
				// same id; rows with other ids each need their own lookup.
				param.put("multiOrgId", results.get(0).get("SMH_MULTI_ORG_ID"));
				String nodeName = (String) _dao.get("getMultiorgNodeName",
						param, String.class);

				for (int i = 0; i < results.size(); i++) {
					Map result = results.get(i);
					// The first row's id is compared with equals, so a null id in the first row
					// throws NullPointerException.
					if (results.get(0).get("SMH_MULTI_ORG_ID").equals(
							results.get(i).get("SMH_MULTI_ORG_ID")))
						result.put("SMH_MULTI_ORG_NAME", nodeName);
					else {
						param = new HashMap();
						param.put("multiOrgId", results.get(i).get(
								"SMH_MULTI_ORG_ID"));
						String nName = (String) _dao.get("getMultiorgNodeName",
								param, String.class);
						result.put("SMH_MULTI_ORG_NAME", nName);
					}
				}

			}
			return results;
		}
		else{
			// Every other report is run directly against the main DAO using the filtered
			// parameters.
			List<?> results = _dao.getAll(report, parameterList, Object.class);
			return results;
		}

	}

	public List getSupervisorList() throws ServiceException {
		Map params = new HashMap();
		// Supervisors, like agents and groups below, are limited to the business units the user is
		// authorized for.
		params.put("buList", getBusinessUnitIds());
		List supervisorList = null;
		supervisorList = (List) _dao.getAll(
				"getSupervisorList", params, Object.class);
		return supervisorList;
	}

	public List getAgentList() throws ServiceException {
		Map params = new HashMap();
		params.put("buList", getBusinessUnitIds());
		List agentList = null;
		agentList = (List) _dao.getAll(
				"getAgentList", params, Object.class);
		return agentList;
	}
	
	public int getuserId() throws ServiceException {
		Map params = new HashMap();
		params.put("userName", _authorizationManager.getUsername());
		List userId = _dao.getAll("getUserID", params, Object.class);
		// The first row is cast to Integer; an empty result throws IndexOutOfBoundsException and
		// another type throws ClassCastException.
		return (Integer) userId.get(0);
	}
	
	public List getBlockCodeList() throws ServiceException {
		Map params = new HashMap();
		params.put("userName", _authorizationManager.getUsername());
		List blockCodeList = null;
		blockCodeList = (List) _dao.getAll(
				"getBlockCodeList", params, Object.class);
		return blockCodeList;
	}

	public List getFraudTypeList(String[] selectedFraudTypes)
			throws ServiceException {
		Map params = new HashMap();
		params.put("userName", _authorizationManager.getUsername());
		// A null selection leaves fraudTypes out of the parameters instead of passing null.
		if (selectedFraudTypes != null)
			params.put("fraudTypes", selectedFraudTypes);
		List fraudTypeList = (List) _dao.getAll(
				"getFraudTypeList", params, Object.class);
		return fraudTypeList;
	}
	
	public List getCountryCodeList(String countryCode)
			throws ServiceException {
		Map params = new HashMap();
		params.put("countryCode", countryCode);
		List countryCodeList = (List) _dao
				.getAll("getCountryCodeList", params, Object.class);
		return countryCodeList;
	}

	public List getGroupList() throws ServiceException {
		Map params = new HashMap();
		params.put("buList", getBusinessUnitIds());
		List groupList = null;
			groupList = (List) _dao.getAll(
					"getGroupList", params, Object.class);
		return groupList;
	}

	public List getActivityTypeList(String transactionType)
			throws ServiceException {
		Map params = new HashMap();
		params.put("activityType", transactionType);
		List transactionTypeList = null;
			transactionTypeList = (List) _dao.getAll(
					"getActivityTypeList", params, Object.class);
		return transactionTypeList;
	}

	public List getBUList(String[] selectedbuList) throws ServiceException {
		Map params = new HashMap();
		// A null selection passes every authorized business unit; a given selection keeps only the
		// authorized ids in it, so an empty array gives an empty list.
		params = getAuthorizedMap(getBusinessUnitIds(), selectedbuList, params,
				"buList");
		params.put("userName", _authorizationManager.getUsername());
		List<Map<String, Object>> buList = (List) _dao.getAll(
				"getBUList", params, ITypeLiteral.MAP_SO.refClass());
		return buList;
	}

	public List<Map<String, Object>> getMultiOrgList(String[] selectedMultiOrgList)
			throws ServiceException {
		Map params = new HashMap();
		params = getAuthorizedMap(getMultiOrgIds(), selectedMultiOrgList,
				params, "multiOrgList");
		List<Map<String, Object>> moList = (List) _dao.getAll(
				"getMultiOrgList", params, ITypeLiteral.MAP_SO.refClass());
		return moList;
	}

	/**
	 * A null input returns the authorization manager's own list, not a copy; otherwise only
	 * authorized codes are kept, in input order.
	 */
	public List<String> getAlertTypeList(String[] alertTypeCodes) throws ServiceException {
		List<String> userAlertTypes = new ArrayList<String>();
		if (alertTypeCodes == null)
			return _authorizationManager.getAlertTypes();
		for (String alertTypeCode : alertTypeCodes)
			if (_authorizationManager
					.isAuthorizedForAlertType(alertTypeCode))
				userAlertTypes.add(alertTypeCode);
		return userAlertTypes;
	}

	public List getAvailCols(String transactionType) throws ServiceException {
		Map params = new HashMap();
		params.put("transType", transactionType);
		// The transaction type is first mapped to a table name through the main DAO, and that name
		// is then used for the column query on the tdr DAO.
		String tdrTableName = (String) _dao.get("getTdrTableName", params, String.class);
		params.put("tableName", tdrTableName);
		List colsList = null;
			colsList = (List) _tdrdao.getAll("getAvailCols", params,
					Object.class);
		return colsList;
	}

	public List<ReportAlertPerformance> getAlertPerformance(String startTS, String endTS,
			String[] multiOrgs, String[] businessUnits) throws ServiceException {
		Map params = new HashMap();
		params.put("startTS", startTS);
		params.put("endTS", endTS);
		// Null or empty arrays leave their key out of the map, so the query can tell a missing
		// filter from a given one.
		if (multiOrgs != null && multiOrgs.length > 0)
			params.put("multiOrgs", multiOrgs);
		if (businessUnits != null && businessUnits.length > 0)
			params.put("businessUnits", businessUnits);
		List<ReportAlertPerformance> alertPerfList = _dao.getAll("getAlertPerformance",
				params, ReportAlertPerformance.class);
		return alertPerfList;
	}

	public List<ReportUserCount> getUserCount() throws ServiceException {
		Map params = new HashMap();
		List<ReportUserCount> userCountList = _dao.getAll("getUserCount", params,
				ReportUserCount.class);
		return userCountList;
	}

	public List getCallResultList(String[] resultIDs) throws ServiceException {
		Map params = new HashMap();
		params.put("resultID", resultIDs);
		List callResultList = _dao.getAll("getCallResults", params,
				Object.class);

		return callResultList;
	}

	public List getRH_BUList(String[] selectedBUList, String report) throws ServiceException {
		Map params = new HashMap();
		// Selected business units are passed as a list of the given strings with no authorization
		// check; a null selection leaves buList unset.
		params = getAuthBUNamesMap(selectedBUList, params, "buList");
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);
		return _dao.getAll("getRH_BUList", params, Object.class);
	}

	public List getRH_MultiOrgList(String[] selectedMultiOrgList, String report)
			throws ServiceException {
		Map params = new HashMap();
		// Selected ids are parsed to Integers without checking authorization; the user id goes in
		// alongside, and a non-numeric entry throws NumberFormatException.
		if (selectedMultiOrgList != null) {
			List<Integer> userMultiOrgs = new ArrayList<Integer>();
			for (String selectedMultiOrg : selectedMultiOrgList)
				userMultiOrgs.add(Integer.valueOf(selectedMultiOrg));
			params.put("multiOrgList", userMultiOrgs);
		}
		params.put("userId", _authorizationManager.getUserID());
		params.put("report", report);
		return _dao.getAll("getRH_MultiOrgList", params, Object.class);
	}

	public List getRH_StrategyList(String[] selectedStrategies, String report)
			throws ServiceException {
		Map params = new HashMap();
		if (selectedStrategies != null)
			params.put("selectedStrategies", selectedStrategies);
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);
		return _dao.getAll("getRH_StrategyList", params, Object.class);
	}

	public List getRH_QueueList(String[] selectedQueues, String report)
			throws ServiceException {
		Map params = new HashMap();
		if (selectedQueues != null)
			params.put("selectedQueues", selectedQueues);
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);
		return _dao.getAll("getRH_QueueList", params, Object.class);
	}

	public List getRH_RuleList(String[] selectedRules, String report)
			throws ServiceException {
		Map params = new HashMap();
		if (selectedRules != null)
			params.put("selectedRules", selectedRules);
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);
		return _dao.getAll("getRH_RuleList", params, Object.class);
	}

	public List getRH_AlertTypeList(String[] selectedAlertTypes, String report)
			throws ServiceException {
		Map params = new HashMap();
		// Only a non-null selection is filtered down to authorized types; a null selection leaves
		// alertTypes unset.
		if (selectedAlertTypes != null) {
			List<String> userAlertTypes = new ArrayList<String>();
			for (String selectedAlertType : selectedAlertTypes)
				if (_authorizationManager
						.isAuthorizedForAlertType(selectedAlertType))
					userAlertTypes.add(selectedAlertType);
			params.put("alertTypes", userAlertTypes);
		}
		params.put("userName", _authorizationManager.getUsername());
		params.put("userId", _authorizationManager.getUserID());
		params.put("report", report);
		return _dao.getAll("getRH_AlertTypeList", params, Object.class);
	}

	public List getRH_MerCountryList() throws ServiceException {
		return _dao.getAll("getMerchantCountryCodes", null,
				Object.class);
	}

	public List getRH_ResultNameList() throws ServiceException {
		return _dao.getAll("getResultNames", null, Object.class);
	}

	public List<Integer> getBusinessUnitIds() throws ServiceException {
		Map params = new HashMap();
		params.put("userName", _authorizationManager.getUsername());
		List<Map<String, Object>> buIDMaps = (List) _dao.getAll(
				"getBUIDList", params, ITypeLiteral.MAP_SO.refClass());
		List<Integer> buIDs = new ArrayList<Integer>();
		// Each row's buID value is cast to Integer, so the query must return that key with an
		// Integer value.
		for (int i = 0; i < buIDMaps.size(); i++)
			buIDs.add((Integer) buIDMaps.get(i).get("buID"));
		return buIDs;
	}

	public List<Integer> getMultiOrgIds() throws ServiceException {
		Map params = new HashMap();
		params.put("userName", _authorizationManager.getUsername());
		List<Map<String, Object>> moIDMaps = (List) _dao.getAll(
				"getMOIDList", params, ITypeLiteral.MAP_SO.refClass());
		List<Integer> moIDs = new ArrayList<Integer>();
		// Same pattern as getBusinessUnitIds, reading moID from each row of the user's multi-org
		// query.
		for (int i = 0; i < moIDMaps.size(); i++)
			moIDs.add((Integer) moIDMaps.get(i).get("moID"));
		return moIDs;
	}

	private Map getAuthBUNamesMap(String[] selectedList, Map params,
			String paramName) {

		// A null list leaves params untouched; otherwise every entry is copied as given into a
		// list under paramName.
		if (selectedList != null) {
			List<String> userAuth = new ArrayList<String>();
			for (String selected : selectedList) {
				userAuth.add(selected);
			}
			params.put(paramName, userAuth);
		}
		return params;
	}

	private Map getAuthorizedMap(List<Integer> authObj, String[] selectedList,
			Map params, String paramName) {
		// Null selection stores authObj itself under paramName; otherwise selected ids are parsed
		// and kept only if in authObj. For example, authObj [1, 2, 3] and selection ["2", "7"]
		// gives [2].
		List<Integer> userObj = new ArrayList<Integer>();
		if (selectedList == null)
			params.put(paramName, authObj);
		else {
			for (String selected : selectedList) {
				Integer s = Integer.valueOf(selected);
				if (authObj.contains(s))
					userObj.add(s);
			}
			params.put(paramName, userObj);
		}
		return params;
	}

	private List<Integer> getAuthorizedList(List<Integer> authObj,
			String[] selectedList) {

		// Always returns a new list: a copy of authObj when nothing is selected, else the
		// authorized subset of the selection in selection order, with duplicates kept.
		List<Integer> authList = new ArrayList<Integer>();
		if (selectedList != null) {
			for (String selected : selectedList) {
				Integer s = Integer.valueOf(selected);
				if (authObj.contains(s))
					authList.add(s);
			}
		} else {
			for (int i = 0; i < authObj.size(); i++)
				authList.add(authObj.get(i));
		}
		return authList;
	}

}
