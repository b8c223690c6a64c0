package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility for converting a code to a description.
 */
public class CodeToDescriptionConverter {

    public static final String BEAN_NAME = "codeToDescriptionConverter";
    private static final String RULE_ALERT_REASON = "ruleAlertReason";
    private static final String POSTAL_CODE = "postal_code";
    private static final String ISO3166_NUMERIC_COUNTRY_CODE = "iso3166_numeric";
    private static final Log log = LogFactory.getLog(CodeToDescriptionConverter.class);

    private DAO _dao;
    private AuthorizationManager _authManager;
    private TransactionService _transactionService;

    public void init() {

    }

    /**
     * Set the DAO for this class.
     *
     * @param dao the DAO.
     */
    public void setDAO(DAO dao) {

        _dao = dao;
    }

    public void setTransactionService(TransactionService transactionService) {
        _transactionService = transactionService;
    }

    /**
     * Get description for code.
     *
     * @param type type of code
     * @param parentCode parent code, or null
     * @param code code to get description for
     * @param locale locale of description to get
     * @return requested description or null if no description found
     */
    public String getDescription(String type, String parentCode, String code, Locale locale) {

        String description = null;
        if (RULE_ALERT_REASON.equals(type)) {
            // A rule alert reason code has the form base.version; for example, "1234.2" gives rule
            // 1234, version 2. A code without a dot throws StringIndexOutOfBoundsException. A
            // non-numeric part throws NumberFormatException. The locale is not used on this path.
            Integer baseRuleID = new Integer(code.substring(0, code.indexOf('.')));
            Integer ruleVersion = new Integer(code.substring(code.indexOf('.') + 1));

            if (log.isTraceEnabled()) {
                log.trace("Getting rule: baseRuleID=" + baseRuleID + ", " + "ruleVersion=" + ruleVersion);
            }

            // Initial capacity equals the entry count with load factor 1.0, so the map never
            // resizes.
            Map<String, Integer> params = new HashMap<String, Integer>(2, 1.0f);
            params.put("baseRuleID", baseRuleID);
            params.put("ruleVersion", ruleVersion);

            description = _dao.get("getAlertReason", params, String.class);
        }
        else if (ISO3166_NUMERIC_COUNTRY_CODE.equals(type) || POSTAL_CODE.equals(type)) {
            Map<String, String> params = new HashMap<String, String>(3, 1.0f);
            params.put("type", type);
            // A nine-character postal code is cut to its first five characters; for example,
            // "123456789" becomes "12345". Every other length is looked up unchanged.
            if (POSTAL_CODE.equals(type) && code.length() == 9) {
                code = code.substring(0, 5);
            }
            params.put("code", code);
            // The locale is passed as its string form, for example "en_US". A null locale throws
            // NullPointerException.
            params.put("locale", locale.toString());
            description = _dao.get("getFromLOV", params, String.class);
        }
        else {
            Map<String, String> params = new HashMap<String, String>(4, 1.0f);
            params.put("type", type);
            params.put("code", code);
            // parentCode is added only when present, so the query can distinguish an absent parent
            // from a given one.
            if (parentCode != null) {
                params.put("parentCode", parentCode);
            }
            params.put("locale", locale.toString());
            description = _dao.get("getFromEnum", params, String.class);
        }

        if (log.isTraceEnabled()) {
            // Logs the code after any postal truncation, that is, the value actually queried.
            log.trace("type:" + type + ", parentCode:" + parentCode + ", code:" + code + ", description:" +
                description);
        }

        return description;
    }

    /**
     * Get description for code.
     *
     * @param type type of code
     * @param parentCode parent code, or null
     * @param code code to get description for
     *
     * @return requested description or null if no description found
     */
    public String getDescription(String type, String parentCode, String code) {

        // This overload and those below default parentCode to null and the locale to
        // AppConstants.DEFAULT_LOCALE.
        return getDescription(type, parentCode, code, AppConstants.DEFAULT_LOCALE);
    }

    /**
     * Get description for code.
     *
     * @param type type of code
     * @param code code to get description for
     * @param locale locale of description to get
     *
     * @return requested description or null if no description found
     */
    public String getDescription(String type, String code, Locale locale) {

        return getDescription(type, null, code, locale);
    }

    /**
     * Get description for code.
     *
     * @param type type of code
     * @param code code to get description for
     *
     * @return requested description or null if no description found
     */
    public String getDescription(String type, String code) {

        return getDescription(type, null, code, AppConstants.DEFAULT_LOCALE);
    }

    /**
     * This Method Get Rules Fired from database.
     *
     * @param tranID the id of transaction for which rule fired data is required
     * @param tranName the acronym of the transaction
     * @param entityType the entity type
     * @return list of records of rule firing data
     */
    public List<Map<String, String>> getRulesFired(Long tranID, String tranName, String entityType) throws ServiceException {
        // The table name must be resolved from the acronym before the firing data can be read from
        // that table.
        String tranTableName = _transactionService.getTransactionTableName(tranName); //get the table name of transaction
        Map<String, Object> params =_transactionService.getTransactionRuleFiringData(tranID, tranTableName, entityType); //get the record for rule fired map
        // Missing firing data is an error, logged and thrown, rather than an empty result.
        if (params == null || params.isEmpty()) {
            log.error("Failed to retrive transaction data of rule firing, tran_id=" + tranID + ", table acronym=" + tranName);
            throw new ServiceException(new ResourceEntry("fcm.exp.codeToDescriptionConverter.illegalArguments.txt"));
        }
        // The map from the transaction service is passed unchanged as the query parameters.
        return _dao.getAll("getRulesFired", params, ITypeLiteral.MAP_SS.refClass());
    }

    /**
     *
     * @param authManager the AuthorizationManager instance to set
     */
    public void setAuthManager(AuthorizationManager authManager) {

        this._authManager = authManager;
    }

    /**
     *  Obtain fraud alert details for the given alert IDs.
     *
     * @param alertIDs list of alert IDs for which alert details are required
     * @return alert details for the given alert IDs
     */
    public List<Map<String, Object>> getTxnFraudAlerts(List<Long> alertIDs) throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        // The query receives the current user's id and name from the authorization manager
        // alongside the alert ids.
        params.put("userid", _authManager.getUserID());
        params.put("username", _authManager.getUsername());
        params.put("alertIDs", alertIDs);
        List<Map<String, Object>> result = _dao.getAll("getTxnFraudAlerts", params, ITypeLiteral.MAP_SO.refClass());
        return result;
    }

    /**
     * Get the localized alert type labels.
     *
     * @param locale Locale
     * @return map of alert type keys to labels.
     */
    public Map<String, String> getAlertTypeLabels(Locale locale) throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("locale", locale.toString());

        // Rows are expected to carry "key" and "value" columns. A later row with a duplicate key
        // overwrites an earlier one, and a null list yields an empty map.
        List<Map<String, String>> list = _dao.getAll("getAlertTypeLabels", params, ITypeLiteral.MAP_SS.refClass());
        Map<String, String> labels = new HashMap<String, String>();
        if (list != null) {
            for (Map<String, String> map : list) {
                labels.put(map.get("key"), map.get("value"));
            }
        }
        return labels;
    }

    /**
     * Get the alert type images.
     *
     * @return map of alert type keys to images.
     */
    public Map<String, String> getAlertTypeImages() throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();

        // No parameters are needed. Rows have the same key/value shape as the labels query.
        List<Map<String, String>> list = _dao.getAll("getAlertTypeImages", params, ITypeLiteral.MAP_SS.refClass());
        Map<String, String> labels = new HashMap<String, String>();
        if (list != null) {
            for (Map<String, String> map : list) {
                labels.put(map.get("key"), map.get("value"));
            }
        }
        return labels;

    }
}
