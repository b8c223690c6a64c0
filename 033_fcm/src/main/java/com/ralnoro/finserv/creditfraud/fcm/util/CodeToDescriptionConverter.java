/*
 * Looks up display descriptions for coded values and some alert lists through named DAO queries.
 * getDescription picks the query by type: rule alert reasons go to getAlertReason, country and
 * postal codes to getFromLOV, and any other type to getFromEnum. The shorter overloads fill in a
 * null parent code and AppConstants.DEFAULT_LOCALE. The DAO and authorization manager come through
 * setters and must be set before the methods that use them run. The label and image lookups turn
 * key/value rows into maps.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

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
     * Read once at class load, so later log level changes do not switch tracing on or off.
     */
    private static final boolean _traceOn = log.isTraceEnabled();

    private DAO _dao;
    private AuthorizationManager _authManager;

    public void init()
    {

    }

    public void setDAO(DAO dao)
    {
        this._dao = dao;
    }

    public String getDescription(String type, String parentCode, String code, Locale locale)
    {
        String description = null;

        if (RULE_ALERT_REASON.equals(type))
        {
            // A rule alert reason code has the form base.version, e.g. "12.3" gives baseRuleID 12
            // and ruleVersion 3. A code without a dot makes substring throw
            // StringIndexOutOfBoundsException, and a non-numeric part throws
            // NumberFormatException.
            Integer baseRuleID = Integer.valueOf(code.substring(0, code.indexOf('.')));
            Integer ruleVersion = Integer.valueOf(code.substring(code.indexOf('.') + 1));

            if (_traceOn)
            {
                log.trace("Getting rule: baseRuleID=" + baseRuleID + ", " + "ruleVersion=" + ruleVersion);
            }

            Map<String, Integer> params = new HashMap<String, Integer>(2, 1.0f);
            params.put("baseRuleID", baseRuleID);
            params.put("ruleVersion", ruleVersion);

            description = (String) _dao.retrieve("getAlertReason", params);
        }
        else if (ISO3166_NUMERIC_COUNTRY_CODE.equals(type) || POSTAL_CODE.equals(type))
        {
            Map<String, String> params = new HashMap<String, String>(3, 1.0f);
            params.put("type", type);

            // Nine-character postal codes are cut to their first five characters, e.g. "123456789"
            // becomes "12345"; other lengths pass through unchanged.
            if (POSTAL_CODE.equals(type) && code.length() == 9)
            {
                code = code.substring(0, 5);
            }

            params.put("code", code);
            params.put("locale", locale.toString());

            description = (String) _dao.retrieve("getFromLOV", params);
        }
        else
        {
            Map<String, String> params = new HashMap<String, String>(4, 1.0f);
            params.put("type", type);
            params.put("code", code);
            // A null parentCode is left out of the params entirely rather than sent as null.
            if (parentCode != null)
            {
                params.put("parentCode", parentCode);
            }
            params.put("locale", locale.toString());

            description = (String) _dao.retrieve("getFromEnum", params);
        }

        if (_traceOn)
        {
            log.trace("type:" + type + ", parentCode:" + parentCode + ", code:" + code + ", description:" + description);
        }

        return description;
    }

    public String getDescription(String type, String parentCode, String code)
    {
        return getDescription(type, parentCode, code, AppConstants.DEFAULT_LOCALE);
    }

    public String getDescription(String type, String code, Locale locale)
    {
        return getDescription(type, null, code, locale);
    }

    public String getDescription(String type, String code)
    {
        return getDescription(type, null, code, AppConstants.DEFAULT_LOCALE);
    }

    /**
     * Passes the three filter values to the getRulesFired query and returns its rows unchanged.
     */
    public List<Map<String, String>> getRulesFired(String entityType, String tranName, String tranID) throws ServiceException
    {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityType", entityType);
        params.put("tranName", tranName);
        params.put("tranID", tranID);

        return _dao.retrieveList("getRulesFired", params);
    }

    public void setAuthManager(AuthorizationManager authManager)
    {
        this._authManager = authManager;
    }

    /**
     * Sends the current user's ID and name from the authorization manager along with the alert
     * IDs, so setAuthManager must have been called first.
     */
    public List<Map<String, Object>> getTxnFraudAlerts(List<Long> alertIDs) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", _authManager.getUserID());
        params.put("username", _authManager.getUsername());
        params.put("alertIDs", alertIDs);
        
        return _dao.retrieveList("getTxnFraudAlerts", params);
    }

    /**
     * Turns each row's key and value columns into a map entry; on a duplicate key the later row
     * wins, and a null list gives an empty map.
     */
    public Map<String, String> getAlertTypeLabels(Locale locale) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("locale", locale.toString());
        List<Map<String, String>> list = _dao.retrieveList("getAlertTypeLabels", params);
        Map<String, String> labels = new HashMap<String, String>();
        if (list != null)
        {
            for (Map<String, String> map : list)
            {
                labels.put(map.get("key"), map.get("value"));
            }
        }
        return labels;
    }

    /**
     * Same row-to-map conversion as getAlertTypeLabels, but the query gets no parameters, so the
     * result does not vary by locale.
     */
    public Map<String, String> getAlertTypeImages() throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        List<Map<String, String>> list = _dao.retrieveList("getAlertTypeImages", params);
        Map<String, String> labels = new HashMap<String, String>();
        if (list != null)
        {
            for (Map<String, String> map : list)
            {
                labels.put(map.get("key"), map.get("value"));
            }
        }
        return labels;
    }
}
