/*
 * Turns codes into display text and lists by running named DAO queries. getDescription picks a
 * query according to the code type. The other methods fetch the rules fired on a transaction, the
 * current user's fraud alerts, and alert-type label and image maps. The DAO and the authorization
 * manager are injected through setters and must be set before any method that uses them is called.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CodeToDescriptionConverter
{
	public static final String BEAN_NAME = "codeToDescriptionConverter";

	private static final String RULE_ALERT_REASON = "ruleAlertReason";
	private static final String POSTAL_CODE = "postal_code";
	private static final String ISO3166_NUMERIC_COUNTRY_CODE = "iso3166_numeric";

	private static final Log log = LogFactory.getLog(CodeToDescriptionConverter.class);
	/**
	 * Read once at class load, so a later change to the log level does not switch tracing here.
	 */
	private static final boolean _traceOn = log.isTraceEnabled();

	private DAO _dao;
	private AuthorizationManager _authManager; 
	public void init()
	{
	}

	public void setDAO(DAO dao)
	{
		_dao = dao;
	}

	/**
	 * Rule alert reasons use getAlertReason, and country and postal codes use getFromLOV. Every
	 * other type uses getFromEnum, which can also take a parent code.
	 */
	public String getDescription(String type, String parentCode, String code, Locale locale)
	{
		String description = null;

		if(RULE_ALERT_REASON.equals(type))
		{
			// code has the form "baseRuleID.ruleVersion"
			Integer baseRuleID = new Integer(code.substring(0, code.indexOf('.')));
			// Example: "105.3" gives baseRuleID 105 and ruleVersion 3. A code with no dot makes
			// substring throw, and a part that is not a number throws NumberFormatException.
			Integer ruleVersion = new Integer(code.substring(code.indexOf('.')+1));
			if(_traceOn)
				log.trace("Getting rule: baseRuleID=" + baseRuleID + ", " +
						"ruleVersion=" + ruleVersion);

			Map<String,Integer> params = new HashMap<String, Integer>(2,1.0f);
			params.put("baseRuleID", baseRuleID);
			params.put("ruleVersion", ruleVersion);

			description = (String)_dao.retrieve("getAlertReason",params);
		}
		else if(ISO3166_NUMERIC_COUNTRY_CODE.equals(type) || POSTAL_CODE.equals(type))
		{
			Map<String,String> params = new HashMap<String, String>(3,1.0f);
			params.put("type", type);

			if(POSTAL_CODE.equals(type))
			{
				// A nine-character postal code is cut to its first five characters, so 123456789
				// becomes 12345. Other lengths pass unchanged.
				if(code.length() == 9)
				{
					code = code.substring(0, 5);
				}
			}
			params.put("code", code);
			params.put("locale", locale.toString());

			description = (String)_dao.retrieve("getFromLOV",params);
		}
		else
		{
			Map<String,String> params = new HashMap<String, String>(4,1.0f);
			params.put("type", type);
			params.put("code", code);
			// When parentCode is null, the key is left out of the parameters rather than passed
			// with a null value.
			if(parentCode != null)
			{
				params.put("parentCode", parentCode);
			}
			params.put("locale",locale.toString());

			description = (String)_dao.retrieve("getFromEnum",params);
		}
		if(_traceOn) log.trace("type:" + type + ", parentCode:" + parentCode + ", code:" +
				code + ", description:" + description);
		return description;
	}

	/**
	 * The shorter overloads fill in AppConstants.DEFAULT_LOCALE and, where not given, a null
	 * parent code.
	 */
	public String getDescription(String type, String parentCode, String code)
	{
		return getDescription(type,parentCode,code,AppConstants.DEFAULT_LOCALE);
	}

	public String getDescription(String type, String code, Locale locale)
	{
		return getDescription(type,null,code,locale);

	}

	public String getDescription(String type, String code)
	{
		return getDescription(type,null,code,AppConstants.DEFAULT_LOCALE);
	}

	public List<Map<String,String>> getRulesFired(String entityType, String tranName, String tranID) throws ServiceException
	{
		// The acronym is resolved to a table name first, because the getRulesFired query takes the
		// table name.
		String tranTableName = (String) _dao.retrieve("getSORTranTableByAcronym", tranName);

		Map<String,Object> params = new HashMap<String,Object>();
		params.put("entityType", entityType);
		params.put("tranTableName", tranTableName);
		params.put("tranID", tranID);

		return (List<Map<String,String>>)_dao.retrieveList("getRulesFired",params);
	}

	public void setAuthManager(AuthorizationManager authManager)
	{
		_authManager = authManager;
	}

	public List<Map<String,Object>> getTxnFraudAlerts(List<Long> alertIDs) throws ServiceException
	{
		Map<String,Object> params = new HashMap<String,Object>();
		// Scopes the query to the current user from the authorization manager.
		params.put("userid", _authManager.getUserID());
		params.put("username", _authManager.getUsername());
		params.put("alertIDs", alertIDs);

		return (List<Map<String,Object>>)_dao.retrieveList("getTxnFraudAlerts",params);
	}

	public Map<String,String> getAlertTypeLabels(Locale locale) throws ServiceException
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("locale", locale.toString());

		List<Map<String,String>> list = (List<Map<String,String>>)_dao.retrieveList("getAlertTypeLabels",params);

		Map<String,String> labels = new HashMap<String,String>();

		// Each row supplies a key and a value column. A repeated key keeps the last row's value,
		// and a null result gives an empty map.
		if(list != null)
		{
			for(Map<String,String> map : list)
			{
				labels.put(map.get("key"),map.get("value"));
			}
		}

		return labels;
	}
	
	public Map<String,String> getAlertTypeImages() throws ServiceException
	{
		Map<String,Object> params = new HashMap<String,Object>();
		
		// Rows are folded into the map the same way as in getAlertTypeLabels, but the query takes
		// an empty parameter map and no locale.
		List<Map<String,String>> list = (List<Map<String,String>>)_dao.retrieveList("getAlertTypeImages",params);

		Map<String,String> labels = new HashMap<String,String>();

		if(list != null)
		{
			for(Map<String,String> map : list)
			{
				labels.put(map.get("key"),map.get("value"));
			}
		}

		return labels;
	}
}
