/*
 * Runs named reporting queries through one of two DAOs and builds the lookup lists that feed
 * report filters. runReport is the main path. It stamps the caller's username into the parameter
 * map and sends maps whose "db" entry is "rh" straight to the DAO set by setRhDAO. Otherwise it
 * narrows the business unit, multi-organization and alert type parameters to what the current user
 * is authorized for, then runs the statement on the inherited _dao. The other list methods each
 * build a small parameter map and run one fixed statement, and the getRH_ methods use the rh DAO
 * and add a "report" entry. getBusinessUnitIds and getMultiOrgIds supply the authorized ids that
 * the filtering compares against.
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

/**
 * Reporting Service implementation - methods used to run reporting queries.
 */
public class ReportingServiceImpl extends BaseService implements ReportingService {

	protected static final Log log = LogFactory.getLog(ReportingServiceImpl.class);

    /**
     * Second DAO, used for requests marked "rh" and by the getRH_ methods; it is null until
     * setRhDAO is called, so those paths need it set first.
     */
    private DAO _rhdao;

    /**
     * Sets the DAO used for the "rh" reporting queries.
     *
     * @param dao		the DAO this service should use to get information
     */
    public void setRhDAO(DAO dao) {
        this._rhdao = dao;
    }

    public void init() {
    }

	/**
	 * {@inheritDoc}
     */
    @Override
    public List runReport(String statement, Map parameterList)
		throws ServiceException {
		// A null map is replaced with a new one; a non-null map is the caller's own and is changed
		// in place by every put and remove below.
		if (parameterList == null) {
			parameterList = new HashMap();
		}

		// Every report, rh or not, receives the current username under "userName", overwriting any
		// value the caller supplied.
		parameterList.put("userName", _authorizationManager.getUsername());

		// "rh" reports go straight to the RH DAO
		if ("rh".equals((String) parameterList.get("db"))) {

			// Requests tagged "rh" return here, so none of the business unit, multi-organization
			// or alert type narrowing below applies to them.
			return _rhdao.retrieveList(statement, parameterList);

		} else {
			//-------------------------------
			//CHECK BUSINESS UNIT SECURITY
			//-------------------------------
			// check business unit authorization
			if ( (parameterList.get("businessUnits") != null) &&
				 ("class [Ljava.lang.String;".equals(parameterList.get("businessUnits").getClass().toString()))) {
				// Only a String[] value is narrowed, because the check compares the runtime class
				// name with that of String[]; any other type, such as a List, passes through
				// unchanged. The strings become Integers kept only if getBusinessUnitIds contains
				// them, e.g. selected {"3","9"} with authorized [3,7] gives [3]; a non-numeric
				// entry throws NumberFormatException.
				String[] businessUnits = (String[]) parameterList.get("businessUnits");
				parameterList.remove("businessUnits");
				List authBU = getBusinessUnitIds();
				parameterList.put("businessUnits", getAuthorizedList(authBU, businessUnits));
			}

			//-------------------------------
			//CHECK MULTI-ORGANIZATION SECURITY
			//-------------------------------
			// check multi-organization authorization
			if (parameterList.get("multiOrgs") == null) {
				// With no multiOrgs supplied the user's full authorized list is used; an empty or
				// null result is replaced by a one-element list holding -9999, so the parameter is
				// never empty.
				List<Integer> multiOrgs = getMultiOrgIds();
				if (multiOrgs == null || multiOrgs.size() == 0) {
					multiOrgs = Arrays.asList(new Integer[]{-9999});
				}
				parameterList.put("multiOrgs", multiOrgs);
			} else if ( (parameterList.get("multiOrgs") != null) &&
				("class [Ljava.lang.String;".equals(parameterList.get("multiOrgs").getClass().toString()))) {
				// A String[] selection is narrowed to the authorized ids the same way as business
				// units; a selection with nothing authorized yields an empty list, not the -9999
				// list.
				String[] multiOrgs = (String[]) parameterList.get("multiOrgs");
				parameterList.remove("multiOrgs");
				List<Integer> authMultiOrgs = getMultiOrgIds();
				parameterList.put("multiOrgs", getAuthorizedList(authMultiOrgs, multiOrgs));
			}

			//-------------------------------
			//CHECK ALERT TYPE
			//-------------------------------
			if (parameterList.get("alertTypes") == null) {
				// With no alertTypes supplied, every alert type the authorization manager reports
				// is used; an empty or null list becomes a one-element list holding "!".
				List<String> alertType = _authorizationManager.getAlertTypes();
				if (alertType == null || alertType.size() == 0) {
					parameterList.put("alertTypes", Arrays.asList(new String[]{"!"}));
				} else {
					parameterList.put("alertTypes", alertType);
				}
			} else if ( (parameterList.get("alertTypes") != null) &&
			("class [Ljava.lang.String;".equals(parameterList.get("alertTypes").getClass().toString()))) {
				// Each requested alert type is kept only if isAuthorizedForAlertType approves it;
				// request order is kept and an empty result is passed on as an empty list.
				String[] alertTypes = (String[]) parameterList.get("alertTypes");
				List authAlertTypes = new ArrayList();
				for (String alertType : alertTypes) {
					if (_authorizationManager.isAuthorizedForAlertType(alertType)) {
						authAlertTypes.add(alertType);
					}
				}
				parameterList.remove("alertTypes");
				parameterList.put("alertTypes", authAlertTypes);
			}

			//build params
			if (statement.equals("viewCallControl") ||
			statement.equals("viewIvrAlerts") ||
			statement.equals("viewCallControlAgentView") ||
			statement.equals("viewCallControlAgent") ||
			statement.equals("viewCallControlSup") ||
			statement.equals("viewIvrAlertsByQueue") ||
			statement.equals("viewIvrAlertsByAlertId")) {

				//BUILD PARAMS
				if (parameterList == null) {
					parameterList = new HashMap();
				}

				// For these call-control and IVR statements the business unit entry is reset to
				// every id the user is authorized for, replacing any narrowed selection made
				// above.
				parameterList.put("businessUnits", getBusinessUnitIds());

				//-------------------------------
				//RETRIEVE LIST RUN STATEMENT
				//-------------------------------
				List results = _dao.retrieveList(statement, parameterList);
				return results;

			} else if (statement.equals("viewTransByCountry")) {
				// viewTransByCountry first runs getActivityTableName with the same parameters and
				// copies SOR_TABLE_NAME from the first row into "activityType" for the main
				// statement; an empty lookup result throws IndexOutOfBoundsException.
				List name = _dao.retrieveList("getActivityTableName", parameterList);
				Map tmp = (Map) name.get(0);
				parameterList.put("activityType", tmp.get("SOR_TABLE_NAME"));

				List results = _dao.retrieveList(statement, parameterList);
				return results;

			} else {
				// Any other statement runs with the narrowed parameters as they stand.
				List results = _dao.retrieveList(statement, parameterList);
				return results;
			}
		}
	}

	//---------------------------------------------------------------
	//SUPERVISOR LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getSupervisorList() throws ServiceException {
		// Supervisors, like agents and groups below, are scoped by the user's authorized business
		// unit ids under "buList" rather than by username.
		Map params = new HashMap();

		//BUILD PARAMS
		params.put("buList", getBusinessUnitIds());
		List supervisorList = null;

		supervisorList = _dao.retrieveList("getSupervisorList", params);
		return supervisorList;
	}

	//---------------------------------------------------------------
	//AGENT LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getAgentList() throws ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS
		params.put("buList", getBusinessUnitIds());
		//RETRIEVE LIST RUN THE STATEMENT
		List agentList = _dao.retrieveList("getAgentList", params);
		return agentList;
	}

	//---------------------------------------------------------------
	//USERID
	//---------------------------------------------------------------
	public int getuserId() throws ServiceException {
		Map params = new HashMap();
		//BUILD PARAMS

		params.put("userName", _authorizationManager.getUsername());
		//RETRIEVE LIST RUN THE STATEMENT
		List userId = _dao.retrieveList("getUserID", params);

		// Reads the first row as an Integer; an empty result throws IndexOutOfBoundsException and
		// a row of another type throws ClassCastException.
		return ( (Integer) userId.get(0)).intValue();
	}

	//---------------------------------------------------------------
	//BLOCKCODE LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getBlockCodeList() throws ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS
		params.put("userName", _authorizationManager.getUsername());
		//RETRIEVE LIST RUN STATEMENT
		List blockCodeList = _dao.retrieveList("getBlockCodeList", params);
		return blockCodeList;
	}

	//---------------------------------------------------------------
	//FRAUDTYPE LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getFraudTypeList(String[] selectedFraudTypes) throws
		ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS
		params.put("userName", _authorizationManager.getUsername());
		// The fraud type selection is added only when given; otherwise the statement receives just
		// the username.
		if (selectedFraudTypes != null) {
			params.put("fraudTypes", selectedFraudTypes);
		}

		//RETRIEVE LIST RUN STATEMENT
		List fraudTypeList = _dao.retrieveList("getFraudTypeList", params);
		return fraudTypeList;
	}

	//---------------------------------------------------------------
	//FILTER COUNTRY
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getCountryCodeList(String countryCode) throws ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS
		params.put("countryCode", countryCode);
		//RETRIEVE LIST RUN THE STATEMENT
		List countryCodeList = _dao.retrieveList("getCountryCodeList", params);
		return countryCodeList;
	}

	//---------------------------------------------------------------
	//GROUP LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getGroupList() throws ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS
		params.put("buList", getBusinessUnitIds());
		//RETRIEVE LIST RUN STATEMENT
		List groupList = _dao.retrieveList("getGroupList", params);
		return groupList;
	}

	//---------------------------------------------------------------
	//TRANSACTION TYPE LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getActivityTypeList(String transactionType) throws
		ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS

		params.put("activityType", transactionType);
		//RETRIEVE LIST RUN THE STATEMENT
		List transactionTypeList = _dao.retrieveList("getActivityTypeList",
			params);
		return transactionTypeList;
	}

	//---------------------------------------------------------------
	//BUSINESS UNIT LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getBUList(String[] selectedbuList) throws ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS
		params = getAuthorizedMap(getBusinessUnitIds(), selectedbuList, params, "buList");

		// By now "buList" holds either all authorized business unit ids (no selection) or the
		// selected ids that are also authorized; the username is added in both cases.
		params.put("userName", _authorizationManager.getUsername());

		//RETRIEVE LIST
		List<Map> buList = _dao.retrieveList("getBUList", params);
		return buList;
	}

	//---------------------------------------------------------------
	//MULTI ORGANIZATION LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getMultiOrgList(String[] selectedMultiOrgList) throws ServiceException {
		// The "moList" entry follows the same rule as getBUList, using multi-organization ids, but
		// no username is passed to this statement.
		Map params = new HashMap();

		//BUILD PARAMS
		params = getAuthorizedMap(getMultiOrgIds(), selectedMultiOrgList, params, "moList");

		//RETRIEVE LIST
		List moList = _dao.retrieveList("getMultiOrgList", params);
		return moList;
	}

	//---------------------------------------------------------------
	//ALERT TYPE LIST
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getAlertTypeList(String[] alertTypeCodes) throws ServiceException {
		List<String> userAlertTypes = new ArrayList<String>();
		// A null request returns the authorization manager's own list directly; otherwise only
		// codes approved by isAuthorizedForAlertType are returned, in request order.
		if (alertTypeCodes == null) {
			return _authorizationManager.getAlertTypes();
		}
		for (String alertTypeCode : alertTypeCodes) {
			if (_authorizationManager.isAuthorizedForAlertType(alertTypeCode)) {
				userAlertTypes.add(alertTypeCode);
			}
		}
		return userAlertTypes;
	}

	//---------------------------------------------------------------
	//TRANS COLUMNS
	//---------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List getAvailCols(String transactionType) throws ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS
		params.put("transType", transactionType);
		//RETRIEVE LIST RUN THE STATEMENT
		List colsList = _dao.retrieveList("getAvailCols", params);
		return colsList;
	}

	//---------------------------------------------------------------
	//RH SPECIFIC METHODS
	//---------------------------------------------------------------
	@Override
	public List getRH_BUList(String[] selectedBUList, String report) throws
		ServiceException {
		// Selected business units go in under "buList" as unparsed strings via getAuthBUNamesMap;
		// "report" tells the rh statement which report the list is for.
		Map params = new HashMap();

		//BUILD PARAMS
		params = getAuthBUNamesMap(selectedBUList, params, "buList");

		//BUILD PARAMS
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);

		//RETRIEVE LIST FROM RH DAO
		return _rhdao.retrieveList("getRH_BUList", params);
	}

	@Override
	public List getRH_MultiOrgList(String[] selectedMultiOrgList, String report) throws ServiceException {

		Map params = new HashMap();

		//BUILD PARAMS
		if (selectedMultiOrgList != null) {
			List<Integer> userMultiOrgs = new ArrayList<Integer>();
			for (String selectedMultiOrg : selectedMultiOrgList) {
				// Each selected value must parse as an integer; otherwise NumberFormatException is
				// thrown before any query runs.
				userMultiOrgs.add(Integer.valueOf(selectedMultiOrg));
			}
			params.put("multiOrgList", userMultiOrgs);
		}

		//BUILD PARAMS
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);

		//RETRIEVE LIST FROM RH DAO
		return _rhdao.retrieveList("getRH_MultiOrgList", params);
	}

	@Override
	public List getRH_StrategyList(String[] selectedStrategies, String report) throws
		ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS

		if (selectedStrategies != null) {
			// The strategy, queue and rule lists pass their selection on as the raw String[] only
			// when it is non-null.
			params.put("selectedStrategies", selectedStrategies);
		}

		//BUILD PARAMS
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);

		//RETRIEVE LIST FROM RH DAO
		return _rhdao.retrieveList("getRH_StrategyList", params);
	}

	@Override
	public List getRH_QueueList(String[] selectedQueues, String report) throws
		ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS

		if (selectedQueues != null) {
			params.put("selectedQueues", selectedQueues);
		}

		//BUILD PARAMS
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);

		//RETRIEVE LIST FROM RH DAO
		return _rhdao.retrieveList("getRH_QueueList", params);
	}

	@Override
	public List getRH_RuleList(String[] selectedRules, String report) throws
		ServiceException {
		Map params = new HashMap();

		//BUILD PARAMS

		if (selectedRules != null) {
			params.put("selectedRules", selectedRules);
		}

		//BUILD PARAMS
		params.put("userName", _authorizationManager.getUsername());
		params.put("report", report);

		//RETRIEVE LIST FROM RH DAO
		return _rhdao.retrieveList("getRH_RuleList", params);
	}
	@Override
	public List getRH_AlertTypeList(String[] selectedAlertTypes, String report) throws
	ServiceException {
	Map params = new HashMap();

	// Alert types are filtered through isAuthorizedForAlertType before they reach the rh DAO; a
	// null selection leaves "alertTypes" out of the map.
	if (selectedAlertTypes != null) {
		List<String> userAlertTypes = new ArrayList<String>();
		for(String selectedAlertType : selectedAlertTypes) {
			if (_authorizationManager.isAuthorizedForAlertType(selectedAlertType)) {
				userAlertTypes.add(selectedAlertType);
			}
		}
		params.put("alertTypes", userAlertTypes);
	}

	//BUILD PARAMS
	params.put("userName", _authorizationManager.getUsername());
	params.put("report", report);

	//RETRIEVE LIST FROM RH DAO
	return _rhdao.retrieveList("getRH_AlertTypeList", params);
}
	/**
	 * Get a list of the business unit IDs the user is authorized for
	 * @return List<Integer> of IDs
	 * @throws ServiceException
	 */
	public List<Integer> getBusinessUnitIds() throws ServiceException {
		Map params = new HashMap();
		params.put("userName", _authorizationManager.getUsername());
		// Each row is a map whose "buID" entry is cast to Integer, so the statement must return
		// Integer values under that key; no rows gives an empty list.
		List<Map> buIDMaps = _dao.retrieveList("getBUIDList", params);
		List buIDs = new ArrayList();
		for (int i=0; i<buIDMaps.size();i++) {
			buIDs.add((Integer)((Map)buIDMaps.get(i)).get("buID"));
		}
		return buIDs;
	}

	/**
	 * Get a list of the multi-organization IDs the user is authorized for
	 * @return List<Integer> of IDs
	 * @throws ServiceException
	 */
	public List<Integer> getMultiOrgIds() throws ServiceException {
		Map params = new HashMap();
		params.put("userName", _authorizationManager.getUsername());
		// Same extraction as getBusinessUnitIds, reading "moID" from each row of getMOIDList.
		List<Map> moIDMaps = _dao.retrieveList("getMOIDList", params);
		List moIDs = new ArrayList();
		for (int i=0; i<moIDMaps.size();i++) {
			moIDs.add((Integer)((Map)moIDMaps.get(i)).get("moID"));
		}
		return moIDs;
	}

	/**
	 * Copies the selected strings into a new list under paramName without parsing them; a null
	 * selection leaves params untouched, and the same map is returned.
	 */
	private Map getAuthBUNamesMap(String[] selectedList, Map params, String paramName) {
		if (selectedList != null) {
			List<String> userAuth = new ArrayList<String>();
			for (String selected : selectedList) {
				userAuth.add(selected);
			}
			params.put(paramName, userAuth);
		}
		return params;
	}

	/**
	 * Puts the ids the user may use under paramName. With no selection this is all of authObj;
	 * otherwise it is the selected strings parsed to Integers and kept only when authObj contains
	 * them. For authObj [3,7] and selection {"7","9"} the entry is [7]. Returns the same map it
	 * was given.
	 */
	private Map getAuthorizedMap(List authObj, String[] selectedList, Map params, String paramName) {
		List<Integer> userObj = new ArrayList<Integer>();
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
	 * Returns the selected ids that appear in authObj, in selection order; unlike
	 * getAuthorizedMap, a null selection yields an empty list rather than all authorized ids, and
	 * a repeated selection such as {"7","7"} gives [7,7].
	 */
	private List getAuthorizedList(List authObj, String[] selectedList) {
		List authList = new ArrayList();
		if (selectedList != null) {
			for (String selected : selectedList) {
				Integer s = Integer.valueOf(selected);
				// keep only the ids the user is authorized for
				if (authObj.contains(s)) {
					authList.add(s);
				}
			}
		}
		return authList;
	}

}
