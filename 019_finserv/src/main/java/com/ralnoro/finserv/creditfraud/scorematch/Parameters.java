/*
 * Read-only view of the settings a score-matching run needs, with defaults for the fields compared
 * and for the mismatch limit. Object-typed getters allow a value to be absent.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import java.io.File;

/**
 * Interface for holding configuration parameters for this batch job
 */
public interface Parameters {

	/**
	 * Each name starts with a three-letter segment acronym; smh_tran_type, for example, belongs to
	 * SMH, and FieldMetadataProvider resolves it that way.
	 */
	public static final String DEFAULT_MATCH_FIELDS =
		"smh_tran_type,smh_cust_type,smh_acct_type,smh_authenticate_mtd,smh_channel_type," +
		"smh_activity_type,smh_activity_detail1,smh_activity_detail2,smh_activity_detail3," +
		"rrr_model_id_1,rrr_model_version_1,rrr_score_1,rrr_model_trace_1,rrr_risk_reason1_1," +
		"rrr_risk_reason2_1,rrr_risk_reason3_1,rrr_score_2,rrr_mod_rtn_code,rrr_mod_err_code"
		;
	public static final int DEFAULT_MAX_FAIL = 1;
	/**
	 * 0 means no limit on printed mismatches, matching the usage text for maxFail.
	 */
	public static final int UNLIMITED = 0;

	public File getModelInputFile();

	public File getModelOutputFile();

	public String getOseHost();

	public Integer getOsePort();

	public Integer getOseTelnetPort();

	public File getOseOutputFile();

	public String getMultiOrgName();

	public String getMessageAPIVersion();

	public Integer getMaxFail();

	public boolean isVerbose();

	public String getMatchFields();

}
