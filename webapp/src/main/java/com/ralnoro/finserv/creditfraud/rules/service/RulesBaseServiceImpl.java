/*
 * Provides shared plumbing for rules services: DAO and multi-organization dependencies injected
 * through setters, lookup of the current user name, localized labels for workflow states, rule
 * types and execution order types built from resource-bundle keys, and small file-name, logging
 * and stack-trace helpers. The authorization manager is looked up from the application registry on
 * first need and then kept in its field for later calls.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.AbstractService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation shared by the rules services.
 */
public class RulesBaseServiceImpl extends AbstractService  {


  protected static final String CRLF = "\r\n";

  public static final String SAS_DATA_SET_FILE_EXTENSION = ".sas7bdat";
  public static final String CSV_FILE_EXTENSION = ".csv";


  protected static final boolean IGNORE_TEST_RULES = true;

  /**
   * Read once at class load, so it follows the platform running the JVM, such as "/" on Unix.
   */
  protected static final String FILESEP = System.getProperty("file.separator");

  /**
   * Uses the runtime class name, so subclasses log under their own name rather than this one.
   */
  protected final Log log = LogFactory.getLog(this.getClass().getName());

  protected DAO _transactionRepositoryDAO;

  protected MultiOrgService _multiOrgService;

  protected DAO _reportHistoryWarehouseDAO;

  public void setReportHistoryWarehouseDAO(DAO dao) {
    this._reportHistoryWarehouseDAO = dao;
  }

  public void setMultiOrgService(MultiOrgService multiOrgService) {
    this._multiOrgService = multiOrgService;
  }


  public void setTransactionRepositoryDAO(DAO transactionRepositoryDAO) {
    this._transactionRepositoryDAO = transactionRepositoryDAO;
  }


  /**
   * Return the username or system property user.name if no user context could be retrieved.
   *
   * @return user name
   * @throws AuthorizationException
   */
  protected String getUser() throws AuthorizationException {

    String userName = null;

    // Retrieve current user context
    if (_authorizationManager == null) {
      // Only reached while no manager is held yet; later calls reuse the one stored here.
      AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
      _authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
    }

    try {
      userName = _authorizationManager.getUsername();
    } catch (AuthorizationException authEx) {
      // When the authorization lookup fails, the name comes from the JVM's operating-system
      // account instead of the current session.
      userName = System.getProperty("user.name");
    }

    return userName;
  }


  public String getLocalizedState(Workflow workflow, Enumeration<Locale> locales) {

    // The key is built from the trimmed state, so a state of " draft " yields
    // "rules.ruleState.draft.txt".
    return (getResourceBundleUtil().getString("rules.ruleState." + workflow.getState().trim() + ".txt", locales));
  }


  public String getLocalizedRuleType(RuleItem rule, Enumeration<Locale> locales) {

    return getLocalizedRuleType(rule.getRuleType(), locales);
  }


  public String getLocalizedRuleType(RuleType ruleType, Enumeration<Locale> locales) {

    return getResourceBundleUtil().getString("rules.ruleType." + ruleType.getName().trim() + ".txt", locales);
  }


  public String getLocalizedExecuationOrderType(RuleItem rule, Enumeration<Locale> locales) {

    // Checks that the stored code is a known execution order type before converting it, so codes
    // outside the map fall through to the "unknown" label instead of going through valueOf.
    if (RuleItemImpl.RuleExecutionOrderType.toMap().containsKey(rule.getExecutionOrderType())) {

      return getResourceBundleUtil().getString("rules.ruleExecutionOrderType." + RuleItemImpl.RuleExecutionOrderType.valueOf(rule.getExecutionOrderType().intValue()).getName() + ".txt", locales);
    } else {
      return getResourceBundleUtil().getString("rules.ruleExecutionOrderType.unknown.txt", locales);
    }
  }


  public RuleItemImpl updateRule(RuleItemListEntryImpl changes) throws ServiceException, OptimisticLockException {
    return null;
  }


  /**
   * Get file name without the extension
   *
   * @param fileName
   * @return the file name without the extension
   */
  protected String removeExtension(String fileName) {

    // Callers must pass a name containing a dot, because without one end is -1 and substring
    // throws; "a.b.csv" yields "a.b".
    int end = fileName.lastIndexOf(".");
    return (fileName.substring(0, end));
  }


  /**
   * Add the .sas7bdat file suffix if this file name does not have an extension
   *
   * @param fileName
   * @return file name with possible sas suffix
   */
  protected String addSasExtension(String fileName) {
    // Any dot anywhere counts as an extension, so "data" becomes "data.sas7bdat" while "dir.v2" is
    // returned unchanged.
    if (fileName.indexOf(".") < 0) {
      return (fileName + SAS_DATA_SET_FILE_EXTENSION);
    }
    return fileName;
  }


  protected void echoLine(int count, String label, byte[] bytes) {

    if (count > -1) {
      // A count of -1 marks end of input; otherwise count must be between 1 and bytes.length,
      // since bytes[count - 1] is read. A newline is added only when the text does not already end
      // in one, then the same bytes are logged in hex.
      log.info(label + "[" + count + "]: " + new String(bytes, 0, count) + (bytes[count - 1] == '\n' ? "" : "\n") + StringUtils.toHex(bytes, 0, count));
    } else {
      log.info("EOF");
    }
  }


  /**
   * Get the name of the calling method from the stack trace
   *
   * @return the method name
   */
  public static String getMethodName() {

    Exception exception = new Exception();
    // Stack element 0 is this method itself, so element 1 is the method that called it.
    String callerMethodName = exception.getStackTrace()[1].getMethodName(); // caller of this method
    return callerMethodName;
  }


}
