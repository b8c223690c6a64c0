/*
 * Default lists of schema field names, grouped by purpose: guided-rule fields and the fields
 * excluded from guided rules, rule-metric fields, score fields, identity fields, prime fields, and
 * a single wildcard entry. Each list is built once from literals and shared as a static constant.
 * Lists from Arrays.asList are fixed-size, so add or remove throws UnsupportedOperationException,
 * while set changes the shared list for every reader.
 */
package com.ralnoro.finance.fraud.analysis.configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every field declared here is implicitly public, static and final, so the interface holds only
 * constants.
 */
public interface DefaultSchemaFieldTypes {


  /**
   * WILDCARD is the only entry of defaultWildcardField.
   */
  String WILDCARD = "*";

  /**
   * RULE_ACCESSIBLE begins with '@', unlike the plain column names, and is the last entry of
   * defaultGuidedRuleFields.
   */
  String RULE_ACCESSIBLE = "@RULEACCESSIBLE";

  /**
   * These three markers use the same '@' form but appear in none of the lists declared here.
   */
  String IXX_ACCESSIBLE = "@IXXACCESSIBLE";
  String VXX_ACCESSIBLE = "@VXXACCESSIBLE";
  String OXX_ACCESSIBLE = "@OXXACCESSIBLE";

  /**
   * The list holds 27 entries: 12 USER_FRAUD indicators, 10 CF_ALERT ids, 4 SCORE tags and the
   * RULE_ACCESSIBLE marker.
   */
  List<String> defaultGuidedRuleFields = Arrays.asList("WAX_USER_FRAUD_A_IND",
      "WAX_USER_FRAUD_B_IND", "WAX_USER_FRAUD_C_IND", "WAX_USER_FRAUD_D_IND", "WAX_USER_FRAUD_H_IND",
      "WAX_USER_FRAUD_M_IND", "WAX_USER_FRAUD_O_IND", "WAX_USER_FRAUD_P_IND", "WAX_USER_FRAUD_R_IND",
      "WAX_USER_FRAUD_T_IND", "WAX_USER_FRAUD_W_IND", "WAX_USER_FRAUD_X_IND",
      "WAX_CF_ALERT_A_ID", "WAX_CF_ALERT_B_ID", "WAX_CF_ALERT_C_ID", "WAX_CF_ALERT_D_ID", "WAX_CF_ALERT_H_ID",
      "WAX_CF_ALERT_M_ID", "WAX_CF_ALERT_O_ID", "WAX_CF_ALERT_P_ID", "WAX_CF_ALERT_R_ID", "WAX_CF_ALERT_T_ID",
      "WAX_SCORE_1_TAG", "WAX_SCORE_2_TAG", "WAX_SCORE_3_TAG", "WAX_SCORE_4_TAG",

      RULE_ACCESSIBLE
  );

  /**
   * Most entries name date, time or datetime columns, but not all of them do, for example
   * HDF_DEV_TIME_OFFSET and RDK_CPP_EXP_DATE_PRX.
   */
  List<String> defaultGuidedRuleExcludedFields = Arrays.asList("DBA_APPROVAL_DATE", "DBA_APPROVAL_TIME",
      "DBA_CREATE_DATE", "DBA_CREATE_TIME", "DBA_TEMPLATE_CREATE_DATE", "DBA_TEMPLATE_CREATE_TIME",
      "DBA_TEMPLT_APPROVAL_DATE", "DBA_TEMPLT_APPROVAL_TIME", "DBA_TEMPLT_LAST_EDIT_DATE",
      "DBA_TEMPLT_LAST_EDIT_TIME", "DCC_BK_DATE", "DCC_CHG_OFF_DATE", "DCC_PYMT_DUE_DATE", "DCH_PURCHASE_DATE",
      "DCH_PURCHASE_TIME", "DCQ_PRESENT_DATE", "DMX_DATE_01", "DMX_DATE_02", "DMX_DATE_03",
      "DMX_DATETIME_01_TAG", "DMX_DATETIME_02_TAG", "DMX_DATETIME_03_TAG", "DMX_TIME_01", "DMX_TIME_02",
      "DMX_TIME_03", "DNO_LAST_ACTIVE_DATE", "DPD_DATE_01", "DPD_DATE_02", "DPD_DATE_03", "DPD_DATETIME_01_TAG",
      "DPD_DATETIME_02_TAG", "DPD_DATETIME_03_TAG", "DPD_TIME_01", "DPD_TIME_02", "DPD_TIME_03", "HBP_DATE", "HCP_DATE",
      "HCT_XMIT_DATETIME", "HDF_DEV_DATE", "HDF_DEV_TIME", "HDF_DEV_TIME_OFFSET", "HDF_SERVER_DATE",
      "HDF_SERVER_TIME", "HFC_FROM_DATE", "HFC_TO_DATE", "HOB_LOGON_DATE", "HOB_LOGON_TIME",
      "RDK_CPP_EXP_DATE_PRX", "RDK_CPP_LIST_DATE", "RDK_CPP_LIST_TIME", "ROB_ACTION_UNTIL_DATE",
      "ROB_ACTION_UNTIL_TIME", "ROB_DATE", "ROB_DND_DATE", "ROB_DND_TIME", "ROB_PRELIM_DEC_UNTIL_DATE",
      "ROB_PRELIM_DEC_UNTIL_TIME", "ROB_TIME", "RQO_TRAN_DATE", "RQO_TRAN_DATE_ALT", "RQO_TRAN_DATE_CLIENT",
      "RQO_TRAN_TIME", "RQO_TRAN_TIME_ALT", "RQO_TRAN_TIME_CLIENT", "RRR_ACTION_UNTIL_DATE",
      "RRR_ACTION_UNTIL_TIME", "RRR_DND_DATE", "RRR_DND_TIME", "RRR_PRELIM_DEC_UNTIL_DATE",
      "RRR_PRELIM_DEC_UNTIL_TIME", "TAB_CREATE_DATE", "TAB_CREATE_TIME", "TAB_DESC_DATE", "TAB_EFF_DATE",
      "TAB_IMMEDIDATE_ORIGIN", "TCP_PURCHASE_DATE", "TCP_PURCHASE_TIME",
      "TMB_CUST_SINCE_DATE", "TMB_STATUS_DATE", "TMB_XFR_CUST_DATE",
      "TMC_EXP_DATE", "TMC_ISS_DATE", "TMC_LST_EXP_DATE", "TMC_STATUS_DATE", "TMC_XFR_CARD_DATE",
      "TMD_OPEN_DATE", "TMD_STATUS_DATE", "TMD_XFR_ACCT_DATE", "TME_STAFF_SINCE_DATE",
      "TME_STAFF_STATUS_DATE", "TMI_CUST_SINCE_DATE", "TMI_STATUS_DATE", "TMI_XFR_CUST_DATE",
      "TML_EXP_DATE", "TML_OPEN_DATE", "TML_STATUS_DATE", "TML_XFR_ACCT_DATE", "TMM_TERM_OWNER_AGRMT_DATE",
      "TMM_TERM_OWNER_OPEN_DATE", "TMO_REG_DATE", "TMO_STATUS_DATE", "TMO_XFR_USER_DATE",
      "TMP_REG_DATE", "TMP_STATUS_DATE", "TMP_XFR_USER_DATE", "TMR_CL_CHANGE_DATE", "TMR_OPEN_DATE",
      "TMR_STATUS_DATE", "TMR_XFR_ACCT_DATE", "TMS_MAT_DATE", "TMS_ORIG_DATE", "TMS_STATUS_DATE",
      "TMS_XFR_ACCT_DATE", "TMT_TERM_INSTALL_DATE", "TNG_EFF_DATE", "TNG_EXP_DATE", "TSH_SCH_END_DATE",
      "TSH_SCH_START_DATE", "TST_EXPIRATION_DATE", "UCM_CARD_EXP_DATE", "UCM_MSG_EXP_DATE");

  /**
   * Entries are not unique: SMH_ACCT_TYPE and SMH_ACTIVITY_TYPE each appear twice, so size()
   * returns 16 while only 14 names are distinct.
   */
  List<String> defaultRuleMetricFields = Arrays.asList("SMH_MULTI_ORG_NODE_KEY", "SMH_ACCT_TYPE",
          "SMH_ACTIVITY_TYPE","RRF_BUILD_NUM",  "RRF_RULE_DATA",
          "RRF_RULE_ID",  "SMH_MULTI_ORG_ID",  "SMH_TRAN_TYPE",  "SMH_CUST_TYPE",
          "SMH_ACCT_TYPE",  "SMH_AUTHENTICATE_MTD",  "SMH_CHANNEL_TYPE",  "SMH_ACTIVITY_TYPE",
          "SMH_ACTIVITY_DETAIL1",  "SMH_ACTIVITY_DETAIL2",  "SMH_ACTIVITY_DETAIL3"
  );


  /**
   * The list starts with the same three SMH fields that open defaultRuleMetricFields, then four
   * groups of score, model id, model version and model score for indexes 1 to 4, giving 19
   * entries.
   */
  List<String> defaultScoreFields = Arrays.asList("SMH_MULTI_ORG_NODE_KEY",
      "SMH_ACCT_TYPE",
      "SMH_ACTIVITY_TYPE",
      "RRR_SCORE_1",  "RRR_MODEL_ID_1",  "RRR_MODEL_VERSION_1",  "RRR_MODEL_SCORE_1",
      "RRR_SCORE_2",  "RRR_MODEL_ID_2",  "RRR_MODEL_VERSION_2",  "RRR_MODEL_SCORE_2",
      "RRR_SCORE_3",  "RRR_MODEL_ID_3",  "RRR_MODEL_VERSION_3",  "RRR_MODEL_SCORE_3",
      "RRR_SCORE_4",  "RRR_MODEL_ID_4",  "RRR_MODEL_VERSION_4",  "RRR_MODEL_SCORE_4"
  );

  /**
   * The list pairs the transaction id with the UTC processing datetime.
   */
  List<String> defaultIdentityFields = Arrays.asList(
          "CMX_TRAN_ID",
          "RQO_PROC_UTC_DATETIME");

  List<String> defaultPrimeFields = Arrays.asList(
          "HCT_TERM_CITY",
          "HCT_ACQ_CNTRY_CODE",
          "TCA_CLIENT_AMT",
          "HCT_TERM_OWNER_NAME");


  /**
   * Collections.singletonList is fully immutable, so set also throws here, unlike the
   * Arrays.asList lists above.
   */
  List<String> defaultWildcardField = Collections.singletonList(WILDCARD);

 }
