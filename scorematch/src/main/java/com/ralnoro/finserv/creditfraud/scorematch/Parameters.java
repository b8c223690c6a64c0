package com.ralnoro.finserv.creditfraud.scorematch;

import java.io.File;

/**
 * Read-only view of the score matching settings. Getters for optional settings may return null.
 */
public interface Parameters {

	/**
	 * Default value for max fail parameters. Use 0 to remove all limits
	 */
	public static final int DEFAULT_MAX_FAIL = 1;
	
	/**
	 * Used when no matchFields value is given on the command line or in a config file.
	 */
	public static final String DEFAULT_MATCH_FIELDS = 
			"smh_tran_type,smh_cust_type,smh_acct_type,smh_authenticate_mtd,smh_channel_type,smh_activity_type,smh_activity_detail1,smh_activity_detail2,smh_activity_detail3,rrr_model_id_1,rrr_model_version_1,rrr_score_1,rrr_model_trace_1,rrr_risk_reason1_1,rrr_risk_reason2_1,rrr_risk_reason3_1,rrr_score_2,rrr_mod_rtn_code,rrr_mod_err_code";
	
	
	/**
	 * Value to use to indicate unlimited max fail
	 */
	public static final int UNLIMITED = 0;
	
	/**
	 * The file of model transactions to be scored. parseArgs rejects a run without it.
	 */
	public File getModelInputFile();
	
	/**
	 * The file containing previously scored transactions
	 */
	public File getModelOutputFile();

	/**
	 * if set true, produce verbose output.
	 */
	public boolean isVerbose();

	/**
	 * The name of the OSE host to use for scoring the input messages
	 */
	public String getOseHost();

	/**
	 * The OSE input batch port for the OSE host
	 */
	public Integer getOsePort();
	/**
	 * The OSE command port for the OSE host
	 */
	public Integer getOseTelnetPort();
	/**
	 * The multi-org name to use for scoring (optional)
	 */
	public String getMultiOrgName();

	/**
	 * The message API version of the messages in the input file (optional)
	 */
	public String getMessageAPIVersion();

	/**
	 * The maximum number of mismatches to report (0 = unlimited)
	 */
	public Integer getMaxFail();
	
	/**
	 * Output file for OSE responses (optional)
	 */
	public File getOseOutputFile();
	
	/**
	 * Comma delimited list of fields to match on
	 */
	public String getMatchFields();
	
	/**
	 * Whether the MEH database is cleared at start
	 */
	public boolean getClearMEH();

}
