package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * Implementation of the RuleTest interface for the EDMRaptor detection product.
 * <p/>
 * Allows the generation of SAS statements needed to perform a rule test.
 * <p/>
 */
public class RuleTestRaptorImpl extends RuleAbstractTest {


  private String userName;
  private String baseRuleId;
  private String version;

  public static final String ESTIMATION_ALERTS_TABLE_TYPE = "estimationAlerts";
  public static final String ESTIMATION_TRANSACTIONS_TABLE_TYPE = "estimationTransactions";
  public static final String ESTIMATION_REDIST_TABLE_TYPE = "estimationRedist";

  public static final String RULE_TEST_DETAIL_TABLE_TYPE = "details";
  public static final String RULE_TEST_ALERT_DETAILS_TABLE_TYPE = "alertDetails";
  public static final String RULE_TEST_ALERT_SUMMARY_TABLE_TYPE = "alertSummary";


  protected static final Pattern ZERO_ONE_PATTERN = Pattern.compile("[0-1]");
  protected static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("[0-9]+");
  protected static final DecimalFormat NUMBER_FORMATTER = new DecimalFormat("0");
  public static final DecimalFormat ZEROS_FORMATTER_8 = new DecimalFormat("00000000");
  public static final DecimalFormat ZEROS_FORMATTER_7 = new DecimalFormat("0000000");

  protected static final String DATE_FORMAT = "MM/dd/yyyy";


  protected static final String BEGIN_RULE_SOURCE = "%Begin_Rule; /* --- Rule code follows this --- */";
  protected static final String END_RULE_SOURCE = "%End_Rule";
  protected static final String RETURN_STATEMENT = "return;\r\n\r\n";


  /**
   * Use this class to generate SAS statements for EDM raptor.
   *
   * @param username the name of the user
   */
  public RuleTestRaptorImpl(String username) {
    // A null user name becomes an empty string, so the header macro call, toString and the safe
    // directory lookup never receive null.
    this.userName = (username == null ? "" : username);
  }

/**
   * Get the base rule id
   *
   * @return base rule id
   */
  public String getBaseRuleId() {
    return baseRuleId;
  }


  /**
   * Set the base rule id
   *
   * @param baseRuleId
   */
  public void setBaseRuleId(String baseRuleId) {
    // A missing base rule id defaults to "0". getResultsTableName parses this value as a number,
    // so it must hold digits only.
    this.baseRuleId = StringUtils.isEmpty(baseRuleId) ? "0" : baseRuleId;
  }


  /**
   * Set the rule version
   *
   * @param ruleVersion
   */
  public void setVersion(String ruleVersion) {
    // A missing version defaults to "1". Like the base rule id, it is parsed as a number when
    // building test result table names.
    this.version = StringUtils.isEmpty(ruleVersion) ? "1" : ruleVersion;
  }


  /**
   * Get the rule version
   *
   * @return rule version
   */
  public String getVersion() {
    return version;
  }


  /**
   * Get a safe user directory name for use by the macros
   *
   * @return safe user directory name
   */
  public String getSafeUserDirectory() {

    // The rules service is looked up in the registry on every call, including from toString and
    // each header macro.
    AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();

    RulesService ruleService = (RulesService) appRegistry.getBean("rulesService");

    return ruleService.getSafeDirectoryName(userName);
  }


  /**
   * Get the test client user name
   *
   * @return test client user name
   */
  @Override
  protected String getUserName() {
    return userName;
  }


  /**
   * Use this code to generate the SQL setup code block for the rule test and status libraries
   *
   * @return SasBuffer containing the SQL setup code block for the rule test and status libraries.
   */
  @Override
  protected SasBuffer getSqlSetupCode() {

    if (log.isDebugEnabled()) log.debug("Entering getSqlSetupCode");

    SasBuffer sb = new SasBuffer();

    if (log.isDebugEnabled()) log.debug("Initializing IOM SQL environment for " + userName);

    // The macro takes the safe user directory, base rule id and version in this order.
    // create_fired_stub=0 is passed as given.
    sb.appendSasStmt(new String[]{"%RUL_HEADER(", getSafeUserDirectory(), ",", baseRuleId, ",", version, ", create_fired_stub=0)"});

    if (log.isDebugEnabled()) log.debug("Exiting getSqlSetupCode: " + sb);

    return sb;
  }


  /**
   * Not used for raptor detection
   * @return an empty string
   */
  @Override
  protected String getExtraGeneratedStatements() {

    return "";
  }


  /**
   * The estimate id is passed to the macro as a plain decimal integer, with no padding.
   */
  @Override
  protected SasBuffer getEstimateSqlSetupCode(int estimateId) {

    if (log.isDebugEnabled()) log.debug("Entering getEstimateSqlSetupCode: " + estimateId);

    SasBuffer sb = new SasBuffer();

    //Macro to get library name from estimate id

    sb.appendSasStmt(new String[]{"%EST_SETUP_RESULTS_LIBNAME(", Integer.toString(estimateId), ")"});

    if (log.isDebugEnabled()) log.debug("Exiting getEstimateSqlSetupCode: " + sb);

    return sb;
  }


  /**
   * Used to retrieve status of a running process, such as estimation.
   *
   * @return SasBuffer containing the SAS statements needed to show the status of the running process
   */
  @Override
  protected SasBuffer getShowStatusStatements() {

    SasBuffer sb = new SasBuffer();

    sb.appendComment("Access work area for the test");
    sb.appendSasStmt(new String[]{"%RUL_HEADER(", getSafeUserDirectory(), ",", baseRuleId, ",", version, ", create_fired_stub=0)"});

    sb.appendComment("Request status info for the running process");
    // The action keyword is the only difference from getCancelProcessStatements. The closing
    // parenthesis and semicolon go on their own line.
    sb.appendLineEnd(new String[]{"%RUL_STATUS_CANCEL_PROCESS( showStatus"});
    sb.appendLineEnd(new String[]{" ,rul_baserule_id=", baseRuleId});
    sb.appendLineEnd(new String[]{");"});

    return sb;
  }


  /**
   * Return the results table name. For this detection rules, the name is simply the name of the table type, of which
   * there are 3 for test results: Rule test details, Rule test alert queue for Raptor, Rule test summary based on base rule and version

   * @return the results table name, also called test results data set
   */
  @Override
  public String getResultsTableName(boolean forEstimation) {

    if (log.isDebugEnabled()) log.info("forEstimation=" + forEstimation + " tableType=" + getTableType());

    String tableName = "";

    if (forEstimation) {

      // Estimation table types are matched case-sensitively, unlike the test result types below.
      // An unrecognised type is appended as given after "RESULTS.".
      if (ESTIMATION_ALERTS_TABLE_TYPE.equals(getTableType())) {
        tableName = "RESULTS.DETAIL_ALERT"; //estimators detail_alert (fired alerts)
      } else if (ESTIMATION_TRANSACTIONS_TABLE_TYPE.equals(getTableType())) {
        tableName = "RESULTS.DETAIL"; //estimators detail (all transactions)
      } else if (ESTIMATION_REDIST_TABLE_TYPE.equals(getTableType())) {
        tableName = "RESULTS.DETAIL_REDIST";
      } else {
        tableName = ("RESULTS."+getTableType());
      }

    } else { //test results

      // The id is zero-padded to 8 digits and the version to 7, e.g. id "42" and version "3" give
      // "_00000042" and "_0000003". Longer values are not cut. Non-numeric text throws
      // NumberFormatException.
      String ruleZ8 = ("_" + ZEROS_FORMATTER_8.format(new Double(this.baseRuleId)));
      String versionZ7 = ("_" + ZEROS_FORMATTER_7.format(new Double(this.version)));

      if (RULE_TEST_DETAIL_TABLE_TYPE.equalsIgnoreCase(getTableType())) {
        // For example, this gives TESTAREA.DETAIL_00000042_0000003.
        tableName = "TESTAREA.DETAIL" + ruleZ8 + versionZ7;
      } else if (RULE_TEST_ALERT_DETAILS_TABLE_TYPE.equalsIgnoreCase(getTableType())) {
        tableName = "TESTAREA.DETAIL" + ruleZ8 + versionZ7 + "_alert";
      } else if (RULE_TEST_ALERT_SUMMARY_TABLE_TYPE.equalsIgnoreCase(getTableType())) {
        tableName = "TESTAREA.SUMMARY" + ruleZ8 + versionZ7 + "_QUEUE";
      } else {
        // An unrecognised type keeps its own case and gets the same id and version suffix.
        tableName = ("TESTAREA." + getTableType() + ruleZ8 + versionZ7);
      }
    }

    return tableName;
  }


  /**
   * Used to cancel a running process, such as estimation.
   *
   * @return SasBuffer containing the SAS statements needed to cancel the running process.
   */
  @Override
  protected SasBuffer getCancelProcessStatements() {

    SasBuffer sb = new SasBuffer();

    sb.appendComment("Access work area for the test");
    sb.appendSasStmt(new String[]{"%RUL_HEADER(", getSafeUserDirectory(), ",", baseRuleId, ",", version, ", create_fired_stub=0)"});

    sb.appendComment("Cancel the running process");
    // This matches getShowStatusStatements except for the cancelProcess action keyword.
    sb.appendLineEnd(new String[]{"%RUL_STATUS_CANCEL_PROCESS( cancelProcess"});
    sb.appendLineEnd(new String[]{" ,rul_baserule_id=", baseRuleId});
    sb.appendLineEnd(new String[]{");"});

    return sb;
  }


  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder(super.toString());
    sb.append("baseRuleId=" + baseRuleId);

    sb.append(", ruleVersion=" + version);
    sb.append(", tableType=" + getTableType());
    sb.append(", username=" + userName);
    // Building the string calls the rules service through the registry.
    sb.append(", safeUserDirectory=" + getSafeUserDirectory());

    return sb.toString();
  }

}
