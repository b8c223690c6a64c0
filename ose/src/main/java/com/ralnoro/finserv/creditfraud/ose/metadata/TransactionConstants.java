/*
 * Shared constants for reading transactions: four-character command codes, role names, one-letter
 * indicator codes, number format patterns, segment field names in lowercase acronym_field form,
 * uppercase segment acronyms and variable type names. Fields declared in an interface are
 * implicitly public, static and final, so callers read them as TransactionConstants.X or inherit
 * them by implementing the interface. The ROLE enum pairs a short display string, returned by
 * toString, with a destination name returned by getsmhdestname. Several names share one value, so
 * a value alone cannot always tell which constant it came from.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

/**
 * The TransactionConstants interface contains the references to the constants used to decipher the contents of transactions.
 */
public interface TransactionConstants {
	String SMH_MSGVERSION = "smh_msg_version";
	String CONCAT_KEY_DELIMITER = " "; // used when concating values to create a transfer key

	/**
	 * Command codes are zero-padded four-character strings and are compared as text, not parsed as
	 * numbers; the sequence has no entries for 0006 or 0007.
	 */
	String CMDCODE_PING = "0000";
	String CMDCODE_SETOPTION = "0001";
	String CMDCODE_SENDSTATUS = "0002";
	String CMDCODE_STARTSERVER = "0003";
	String CMDCODE_STOPSERVER = "0004";
	String CMDCODE_RESTARTSERVER = "0005";
	String CMDCODE_SENDMETADATA = "0008";
	String CMDCODE_FORKSAS = "0009";
	String CMDCODE_GETBLDNUMS = "0010";
	String CMDCODE_GETLOGNAME = "0011";

	/**
	 * Each role carries two strings: for example R_DEST_OSE.toString() gives "Mod" and
	 * getsmhdestname() gives "FMCP", while R_SRC_CLIENT has an empty destination name. R_PP_AGS
	 * and R_PP_OBDE both give "SFME", so a destination name cannot be mapped back to a single
	 * role.
	 */
	enum ROLE {
		R_SRC_CLIENT("Cli", ""), R_ODR("Odr", ""),
		R_DEST_OSE("Mod", "FMCP"), R_DEST_AGE("Rul", "age"),
		R_PP_AGS("AlertQ", "SFME"), R_PP_SUM("SumQ", ""), R_PP_LOGE("LogQ", ""), R_PP_LOGT("LogQt", ""),
		R_PP_OBDE("ObdeQ", "SFME");
		private final String s;
		private final String smh_destname;

		private ROLE(String n, String d) {
			s = n;
			smh_destname = d;
		}

		public String getsmhdestname() {
			return smh_destname;
		}

		/**
		 * Overriding toString means string concatenation yields the short form ("Mod"), while
		 * name() still returns the constant name ("R_DEST_OSE").
		 */
		public String toString() {
			return s;
		}
	}

	/**
	 * ROLE_AGS and ROLE_OBDE are both "SFME", and the ROLE_DEST_* values repeat the destination
	 * names held by the enum entries, so equality checks on these strings match more than one
	 * role.
	 */
	String CALL_SAS_TECH_SUPPORT = "call technical support";
	String ROLE_API = "api";
	String ROLE_USC = "JOSE";
	String ROLE_OSE = "FMCP";
	String ROLE_AGS = "SFME";
	String ROLE_OBDE = "SFME";
	String ROLE_AGE = "age";

	String ROLE_SRC_JOSE = "JOSE";
	String ROLE_DEST_OSE = "FMCP";
	String ROLE_DEST_AGE = "age";
	String ROLE_DEST_AGS = "SFME";
	String ROLE_DEST_OBD = "SFME";

	/**
	 * IO_NULL is a null reference, so compare IO codes with Objects.equals or ==; calling
	 * IO_NULL.equals(...) throws NullPointerException.
	 */
	String IO_NULL = null;
	String IO_READ = "R";
	String IO_WRITE = "W";
	String IO_SKIP = "S";
	String IO_UPDATE = "U";

	String PERSISTIND_TRUE = "Y";
	String PERSISTIND_FALSE = "N";
	String PERSISTIND_TRUE2 = "M"; // indicates reference from another ose segment
	String PERSISTIND_DELETE = "X";

	String ENTITY_ISNEW = "1";
	String ENTITY_ISNOTNEW = "0";

	String SMH_TRANTYPE_CMD = "CMD";

	/**
	 * SMH_RESP_REQ_YES and SMH_RESP_REQ_SCORE are both "1", so a field value of "1" matches both
	 * constants.
	 */
	String SMH_RESP_REQ_YES = "1";
	String SMH_RESP_REQ_NO = "0";
	String SMH_RESP_REQ_SCORE = "1";
	String SMH_RESP_REQ_RESOLVE = "2";
	String SMH_RESP_REQ_ONCOMPLETION = "3";
	String SMH_RESP_REQ_ASYNC = "4";

	/**
	 * Offset and length select the leading characters of a field, for example value.substring(0,
	 * 8).
	 */
	int SEGIDVERSIONOFFSET = 0;
	int SEGIDVERSIONLEN = 8;

	/**
	 * String.format(SMC_MSG_CNT_FORMAT, 42) gives "00000042"; CMX_TRAN_ID_FORMAT pads to 14 digits
	 * and adds four trailing spaces, giving 18 characters. Values with more digits than the width
	 * are not cut, so the output grows longer.
	 */
	String SMC_MSG_CNT_FORMAT = "%08d";
	String SMC_USC_INST_ID_FORMAT = "%010d";
	String CMX_TRAN_ID_FORMAT = "%014d    ";

	/// segment names these should equal segacronym_fieldname in transaction metadata table
	String SCC_CMD_CODE = "scc_cmd_code";
	String SCC_CMD_INFO = "scc_cmd_info";
	String SMC_MSG_CNT = "smc_msg_cnt";
	String SMC_USC_INST_ID = "smc_usc_inst_id";

	String SRP_HOP1_STIME = "srp_hop1_stime";
	String SRP_HOP1_ETIME = "srp_hop1_etime";
	String SRP_HOP3_STIME = "srp_hop3_stime";
	String SRP_HOP3_ETIME = "srp_hop3_etime";
	String SRP_TIMESTAMP1 = "srp_timestamp_1";
	String SRP_TIMESTAMP2 = "srp_timestamp_2";
	String SRP_TIMESTAMP3 = "srp_timestamp_3";
	String SRP_TIMESTAMP4 = "srp_timestamp_4";
	String SRP_TIMESTAMP7 = "srp_timestamp_7";
	String SRP_TIMESTAMP8 = "srp_timestamp_8";

	String CQV_VARIABLE_DATA_LEN = "cqv_variable_data_length";

	String SMH_RTN_CODE = "smh_rtn_code";
	String SMH_REASON_CODE = "smh_reason_code";
	String SMH_INFO1_CODE = "smh_info1_code";
	String SMH_INFO2_CODE = "smh_info2_code";
	String SMH_BUILD_NUM = "smh_build_num";
	String SMH_CHANNEL_TYPE = "smh_channel_type";
	String SMH_CUST_TYPE = "smh_cust_type";
	String SMH_ACCT_TYPE = "smh_acct_type";
	String SMH_AUTH_TYPE = "smh_authenticate_mtd";
	String SMH_ACTIVITY_TYPE = "smh_activity_type";
	String SMH_ACTIVITY_DET1 = "smh_activity_detail1";
	String SMH_ACTIVITY_DET2 = "smh_activity_detail2";
	String SMH_ACTIVITY_DET3 = "smh_activity_detail3";
	String SMH_MULTI_ORG_ID = "smh_multi_org_id";
	String SMH_RESPONSE_REQ = "smh_resp_req";
	/**
	 * Same value as SMH_MSGVERSION, declared under a second name.
	 */
	String SMH_MSG_VERSION = "smh_msg_version";
	String SMH_SEG_ID_VERSION = "smh_seg_id_version";
	String SMH_CLIENT_TRAN_TYPE = "smh_client_tran_type";

	String SCC_SEG_ID_VERSION = "scc_seg_id_version";
	String SMH_MULTI_ORG_NAME = "smh_multi_org_name";
	String SMH_MULTI_ORG_NODE_KEY = "smh_multi_org_node_key";
	String SMH_MULTI_ORG_VERSION = "smh_multi_org_version";
	String SMH_PRIORITY = "smh_priority";
	String SMH_MSG_TYPE = "smh_msg_type";

	/**
	 * A value for the smh_msg_type field, not a field name; SMH_RESP_REQ here repeats the
	 * declaration of the same name and value a few lines above.
	 */
	String SMH_MSG_TYPE_response = "2";
	String SMH_RESP_REQ = "smh_resp_req";
	String SMH_SOURCE = "smh_source";
	String SMH_DEST = "smh_dest";
	String SMH_TRAN_TYPE = "smh_tran_type";

	/// segment field data
	String CMX_TRAN_ID = "cmx_tran_id";

	/**
	 * TransactionMetadataParams registers masking defaults for the account, card and customer
	 * number fields and the user id field.
	 */
	String AQO_ACCT_NUM = "aqo_acct_num";
	String HQO_CARD_NUM = "hqo_card_num";
	String XQO_CUST_NUM = "xqo_cust_num";
	String HQO_OB_USERID = "hqo_ob_userid";
	String AQO_NEW_ACCT_FLAG = "aqo_new_acct_flag";
	String HQO_NEW_CARD_FLAG = "hqo_new_card_flag";
	String XQO_NEW_CUST_FLAG = "xqo_new_cust_flag";
	String AQO_ACCT_RAND_DIG = "aqo_acct_rand_dig";
	String XQO_CUST_RAND_DIG = "xqo_cust_rand_dig";
	String HQO_CARD_RAND_DIG = "hqo_card_rand_dig";
	String HQO_OB_USERID_RAND_DIG = "hqo_ob_userid_rand_dig";
	String AQO_SAS_ACCT_RAND_DIG = "aqo_sas_acct_rand_dig";
	String XQO_SAS_CUST_RAND_DIG = "xqo_sas_cust_rand_dig";
	String HQO_SAS_CARD_RAND_DIG = "hqo_sas_card_rand_dig";
	String HQO_SAS_OB_USERID_RAND_DIG = "hqo_sas_ob_userid_rand_dig";

	/**
	 * The random-digit names drop "id_" (dee_entity_1_rand_dig next to dee_entity_id_1), so they
	 * cannot be built by appending a suffix to the id constant.
	 */
	String DEE_ENTITY_ID_1 = "dee_entity_id_1";
	String DEE_ENTITY_ID_1_RAND_DIG = "dee_entity_1_rand_dig";
	String DEE_SAS_ENTITY_ID_1_RAND_DIG = "dee_sas_entity_1_rand_dig";
	String DEE_ENTITY_ID_2 = "dee_entity_id_2";
	String DEE_ENTITY_ID_2_RAND_DIG = "dee_entity_2_rand_dig";
	String DEE_SAS_ENTITY_ID_2_RAND_DIG = "dee_sas_entity_2_rand_dig";
	String DEE_ENTITY_ID_3 = "dee_entity_id_3";
	String DEE_ENTITY_ID_3_RAND_DIG = "dee_entity_3_rand_dig";
	String DEE_SAS_ENTITY_ID_3_RAND_DIG = "dee_sas_entity_3_rand_dig";
	String DEE_ENTITY_ID_4 = "dee_entity_id_4";
	String DEE_ENTITY_ID_4_RAND_DIG = "dee_entity_4_rand_dig";
	String DEE_SAS_ENTITY_ID_4_RAND_DIG = "dee_sas_entity_4_rand_dig";
	String DEE_ENTITY_ID_5 = "dee_entity_id_5";
	String DEE_ENTITY_ID_5_RAND_DIG = "dee_entity_5_rand_dig";
	String DEE_SAS_ENTITY_ID_5_RAND_DIG = "dee_sas_entity_5_rand_dig";
	String DEE_ENTITY_ID_6 = "dee_entity_id_6";
	String DEE_ENTITY_ID_6_RAND_DIG = "dee_entity_6_rand_dig";
	String DEE_SAS_ENTITY_ID_6_RAND_DIG = "dee_sas_entity_6_rand_dig";

	String RQO_PROC_UTC_DATETIME = "rqo_proc_utc_datetime";
	String RQO_TRAN_DATE = "rqo_tran_date";
	String RQO_TRAN_TIME = "rqo_tran_time";

	String RRR_SYS_RTN_CODE = "rrr_sys_rtn_code";
	String RRR_SYS_ERR_CODE = "rrr_sys_err_code";
	String RRR_MOD_RTN_CODE = "rrr_mod_rtn_code";
	String RRR_MOD_ERR_CODE = "rrr_mod_err_code";
	String RRR_PROCESS_IND = "rrr_process_ind";

	String ZMD_sector01 = "zmd_sector01";
	String ZMD_selected_pckg_1 = "zmd_selected_pckg_1";
	//
	// acro specific field const field values
	//
	String SMH_ACTIVITY_TYPE_ae = "AE";
	String SMH_ACTIVITY_TYPE_ab = "AB";
	String SMH_ACTIVITY_DET1_dba = "DBA";
	String SMH_ACTIVITY_DET1_dmx = "DMX";
	String SMH_ACTIVITY_DET1_dnx = "DNX";

	/**
	 * Constants with a lowercase suffix hold values for the field named by their prefix constant:
	 * for example, TAB_REC_TYPE_header "H" is a value of tab_rec_type.
	 */
	String TAB_REC_TYPE = "tab_rec_type";
	String TAB_REC_TYPE_header = "H";
	String TAB_REC_TYPE_control = "C";
	String TAB_BATCH_NUMBER = "tab_batch_number";
	String TAB_ENTRY_COUNT = "tab_entry_count";
	String TAB_STATUS = "tab_status";
	String TAQ_BATCH_CATEGORY = "taq_batch_category";
	String TAQ_BATCH_TYPE = "taq_batch_type";
	String TAQ_BATCH_FILEID = "taq_file_id";
	String TAQ_BATCH_ID = "taq_batch_id";
	/**
	 * One-letter action codes and entity type codes for the dnx segment fields.
	 */
	String DNX_ACTION = "dnx_action";
	String DNX_ACTION_copy = "C";
	String DNX_ACTION_move = "M";
	String DNX_ACTION_init = "I";
	String DNX_ACTION_purge = "P";
	String DNX_ENTITY_TYPE = "dnx_entity_type";
	String DNX_ENTITY_TYPE_v = "V";
	String DNX_ENTITY_TYPE_z = "Z";
	String DNX_ENTITY_ID = "dnx_entity_id";
	String DNX_TRF_FROM_ENTITY_KEY = "dnx_trf_from_entity_key";
	String DNX_TRF_TO_ENTITY_KEY = "dnx_trf_to_entity_key";

	String RRF_RRF_RULE_DATA = "rrf_rule_data";
	String RRF_RRF_BUILD_NUM = "rrf_build_num";
	String RRF_RRF_RULE_ID = "rrf_rule_id";
	String RRF_RULE_VERSION = "rrf_rule_version";
	String RRF_IGNORE_RECOMMENDATION = "rrf_ignore_recommendation";
	String RRF_EXIT_RULES_SLOT_ID = "rrf_exit_rules_slot_id";
	String RRF_EXIT_QUEUE_RULES_SLOT_ID = "rrf_exit_queue_rules_slot_id";

	/// segment names these should equal segmentname_fieldname in transaction metadata table
	String SEGIDVERSIONNAME = "seg_id_version";
	String V00_SEGIDVERSION = "10070";
	String Z00_SEGIDVERSION = "11010";
	String L00_SEGIDVERSION = "12010";

	/**
	 * Field name constants use the lowercase form of these acronyms as their prefix, for example
	 * SMH becomes "smh_".
	 */
	String SMH_SEGMENT_ACRONYM = "SMH";
	String SRP_SEGMENT_ACRONYM = "SRP";
	String SCC_SEGMENT_ACRONYM = "SCC";
	String SMC_SEGMENT_ACRONYM = "SMC";
	String RRR_SEGMENT_ACRONYM = "RRR";
	String RUR_SEGMENT_ACRONYM = "RUR";
	String RRF_SEGMENT_ACRONYM = "RRF";
	String RQO_SEGMENT_ACRONYM = "RQO";
	String AQO_SEGMENT_ACRONYM = "AQO";
	String XQO_SEGMENT_ACRONYM = "XQO";
	String HQO_SEGMENT_ACRONYM = "HQO";
	String ZMD_SEGMENT_ACRONYM = "ZMD";
	String DNX_SEGMENT_ACRONYM = "DNX";
	String TAB_SEGMENT_ACRONYM = "TAB";
	String TAQ_SEGMENT_ACRONYM = "TAQ";
	String CMX_SEGMENT_ACRONYM = "CMX";
	String DEE_SEGMENT_ACRONYM = "DEE";
	String CQV_SEGMENT_ACRONYM = "CQV";
	String RUA_SEGMENT_ACRONYM = "RUA";
	String SUS_SEGMENT_ACRONYM = "SUS";
	String UCC_SEGMENT_ACRONYM = "UCC";
	String UCM_SEGMENT_ACRONYM = "UCM";
	String HCT_SEGMENT_ACRONYM = "HCT";
	String TCA_SEGMENT_ACRONYM = "TCA";
	/**
	 * Evaluates to "SMH RRR RUR" with single spaces. Because new String is not a compile-time
	 * constant, the value is not inlined and is a distinct object, so compare it with equals, not
	 * ==.
	 */
	String DEFAULT_ODR_ACROS = (new String(SMH_SEGMENT_ACRONYM + " " + RRR_SEGMENT_ACRONYM + " " + RUR_SEGMENT_ACRONYM));

	/// variable types
	String VARIABLE_TYPE_CHARACTER = "Character";
	/**
	 * Type names are capitalized words and must match exactly when compared.
	 */
	String VARIABLE_TYPE_DATETIME = "Datetime";
	String VARIABLE_TYPE_DATE = "Date";
	String VARIABLE_TYPE_TIME = "Time";
	String VARIABLE_TYPE_NUMERIC = "Numeric";

}
