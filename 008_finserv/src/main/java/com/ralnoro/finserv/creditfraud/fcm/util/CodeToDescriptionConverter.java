/*
 * Turns raw codes into display descriptions, and fetches related reference data, through named DAO
 * queries. getDescription chooses its query by type. Rule alert reason codes are split into a rule
 * ID and version, country and postal codes go to one lookup query, and any other type goes to a
 * general query that can also take a parent code. The shorter overloads supply a null parent code
 * and/or the default locale. The DAO, transaction service and authorization manager come in
 * through setters and must be set before any method that uses them is called.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts the raw code of a given domain type to its description.
 */
public class CodeToDescriptionConverter {

    public  static final String BEAN_NAME = "codeToDescriptionConverter";
    private static final String RULE_ALERT_REASON = "ruleAlertReason";

    private static final String POSTAL_CODE = "postal_code";

    private static final String ISO3166_NUMERIC_COUNTRY_CODE = "iso3166_numeric";

    private static final Log log = LogFactory.getLog(CodeToDescriptionConverter.class);

    /**
     * Every query below runs through this DAO, so setDAO must be called before any lookup.
     */
    private DAO                _dao;
    private AuthorizationManager _authManager;
    private TransactionService _transactionService;

    public CodeToDescriptionConverter() {
    }

    public void init() {
    }

    public void setDAO(DAO dao) {
        _dao = dao;
    }

    public void setTransactionService(TransactionService transactionService) {
        _transactionService = transactionService;
    }

    public String getDescription(String type, String parentCode, String code, Locale locale) {
        String description = null;

        // For a code such as "12.3", baseRuleID is 12 and ruleVersion is 3. A code without a '.'
        // makes substring throw StringIndexOutOfBoundsException, and non-digit parts throw
        // NumberFormatException.
        if (RULE_ALERT_REASON.equals(type)) {
            // Code has the form "<baseRuleID>.<ruleVersion>"
            Integer baseRuleID = new Integer(code.substring(0, code.indexOf('.')));
            Integer ruleVersion = new Integer(code.substring(code.indexOf('.') + 1));

            if (log.isTraceEnabled()) { log.trace("Getting rule: baseRuleID=" + baseRuleID + ", " + "ruleVersion=" + ruleVersion); }

            Map<String,Integer> params = new HashMap<String,Integer>(2, 1.0f);
            params.put("baseRuleID", baseRuleID);
            params.put("ruleVersion", ruleVersion);

            description = (String) _dao.retrieve("getAlertReason", params);

        } else if (ISO3166_NUMERIC_COUNTRY_CODE.equals(type) || POSTAL_CODE.equals(type)) {
            Map<String,String> params = new HashMap<String,String>(3, 1.0f);
            params.put("type", type);

            // A nine-character postal code is cut to its first five characters, so "123456789"
            // becomes "12345"; codes of any other length pass unchanged. The cut value is also
            // what the trace log shows.
            if (POSTAL_CODE.equals(type) && code.length() == 9) {
                code = code.substring(0, 5);
            }

            params.put("code", code);
            // The locale is passed as its string form, for example "en_US"; a null locale throws
            // NullPointerException here.
            params.put("locale", locale.toString());

            description = (String) _dao.retrieve("getFromLOV", params);

        } else {
            Map<String,String> params = new HashMap<String,String>(4, 1.0f);
            params.put("type", type);
            params.put("code", code);

            // A null parent code is left out of the map entirely rather than stored as a null
            // entry.
            if (parentCode != null) {
                params.put("parentCode", parentCode);
            }
            params.put("locale", locale.toString());

            description = (String) _dao.retrieve("getFromEnum", params);
        }

        if (log.isTraceEnabled()) {
            log.trace("type:" + type +
                ", parentCode:" + parentCode +
                ", code:" + code +
                ", description:" + description);
        }

        return description;
    }

    public String getDescription(String type, String parentCode, String code) {
        // Uses the application's default locale.
        return getDescription(type, parentCode, code, AppConstants.DEFAULT_LOCALE);
    }

    /**
     * Convenience method for translating a code to a label.
     */
    public String getDescription(String type, String code, Locale locale) {
        return getDescription(type, null, code, locale);
    }

    public String getDescription(String type, String code) {
        return getDescription(type, null, code, AppConstants.DEFAULT_LOCALE);
    }

    public List<Map<String,String>> getRulesFired(Long tranID, String tranName, String entityType) throws ServiceException {
        // The acronym is first resolved to a table name, and that name is needed to fetch the
        // rule-firing data.
        String tranTableName = _transactionService.getTransactionTableName(tranName);

        Map<String,Object> params = _transactionService.getTransactionRuleFiringData(tranID, tranTableName, entityType);

        // A missing or empty result is logged and then raised as a ServiceException carrying a
        // resource key, so no query runs without parameters.
        if (params == null || params.isEmpty()) {
            log.error("Failed to retrive transaction data of rule firing, tran_id=" + tranID + ", table acronym=" + tranName);
            throw new ServiceException(new ResourceEntry("fcm.exp.codeToDescriptionConverter.illegalArguments.txt"));
        }

        // The map returned by the transaction service is used unchanged as the query's parameters.
        return _dao.retrieveList("getRulesFired", params);
    }

    public void setAuthManager(AuthorizationManager authManager) {
    	_authManager = authManager;
    }

    public List<Map<String,Object>> getTxnFraudAlerts(List<Long> alertIDs) throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();
        // The current user's ID and name go with the alert IDs, so the query can take the user
        // into account.
        params.put("userid", _authManager.getUserID());
        params.put("username", _authManager.getUsername());
        params.put("alertIDs", alertIDs);

        return _dao.retrieveList("getTxnFraudAlerts", params);
    }

    /*
     * Returns a map of alert type key to its label in the given locale.
     */
    public Map<String, String> getAlertTypeLabels(Locale locale) throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("locale", locale.toString());

        // Each row is expected to hold "key" and "value" entries. A later row with the same key
        // replaces an earlier one, and a null list gives an empty map.
        List<Map<String,String>> list = _dao.retrieveList("getAlertTypeLabels", params);
        Map<String, String> labels = new HashMap<String, String>();

        if(null != list){
        	for (Map<String,String> map : list) {
        		labels.put(map.get("key"), map.get("value"));
        	}
        }

        return labels;
    }

    /*
     * Returns a map of alert type key to its image.
     */
    public Map<String, String> getAlertTypeImages() throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();

        // This query takes no parameters; rows are folded into a map in the same key/value way as
        // the labels.
        List<Map<String,String>> list = _dao.retrieveList("getAlertTypeImages", params);
        Map<String, String> labels = new HashMap<String, String>();

        if(null != list){
        	for (Map<String,String> map : list) {
        		labels.put(map.get("key"), map.get("value"));
        	}
        }

        return labels;
    }
}
