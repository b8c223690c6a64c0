/*
 * Holds the settings for a score-matching run in mutable fields, reached through getters and
 * setters. A null in a boxed field means the setting was never given; only verbose and maxFail
 * start with values. getMatchFields fills in a default field list on first read when none was set.
 * save writes the current settings as a properties file, using the key names that ParametersFile
 * reads.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;

public class ParametersImpl implements Parameters{
	private File modelInputFile;
	private File modelOutputFile;
	private File oseOutputFile;
	/**
	 * Boxed, but the setter takes a primitive, so it never becomes null; isVerbose unboxes it.
	 */
	private Boolean verbose = false;
	private String oseHost;
	/**
	 * Stays null until setOsePort is called, so getOsePort can return null.
	 */
	private Integer osePort;
	private Integer oseTelnetPort;
	private String multiOrgName;
	private String msgVersion;
	/**
	 * Starts at 1 and can only be replaced through the primitive setter, so it is never null.
	 */
	private Integer maxFail = 1;
	/**
	 * A null value stands for the default list that getMatchFields supplies.
	 */
	private String matchFields;
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#isVerbose()
	 */
	@Override
	public boolean isVerbose() {
		return verbose;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setVerbose(boolean)
	 */
	@Override
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#getModelInputFile()
	 */
	@Override
	public File getModelInputFile() {
		return modelInputFile;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setModelInputFile(java.io.File)
	 */
	@Override
	public void setModelInputFile(File modelInputFile) {
		this.modelInputFile = modelInputFile;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#getModelOutputFile()
	 */
	@Override
	public File getModelOutputFile() {
		return modelOutputFile;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setModelOutputFile(java.io.File)
	 */
	@Override
	public void setModelOutputFile(File modelOutputFile) {
		this.modelOutputFile = modelOutputFile;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#getOseHost()
	 */
	@Override
	public String getOseHost() {
		return oseHost;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setOseHost(java.lang.String)
	 */
	@Override
	public void setOseHost(String oseHost) {
		this.oseHost = oseHost;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#getOsePort()
	 */
	@Override
	public Integer getOsePort() {
		return osePort;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setOsePort(int)
	 */
	@Override
	public void setOsePort(int osePort) {
		this.osePort = osePort;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#getOseTelnetPort()
	 */
	@Override
	public Integer getOseTelnetPort() {
		return oseTelnetPort;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setOseTelnetPort(int)
	 */
	@Override
	public void setOseTelnetPort(int oseTelnetPort) {
		this.oseTelnetPort = oseTelnetPort;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#getMultiOrgName()
	 */
	@Override
	public String getMultiOrgName() {
		return multiOrgName;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setMultiOrgName(java.lang.String)
	 */
	@Override
	public void setMultiOrgName(String multiOrgName) {
		this.multiOrgName = multiOrgName;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#getMessageAPIVersion()
	 */
	@Override
	public String getMessageAPIVersion() {
		return msgVersion;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setMessageAPIVersion(java.lang.String)
	 */
	@Override
	public void setMessageAPIVersion(String msgVersion) {
		this.msgVersion = msgVersion;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#getMaxFail()
	 */
	@Override
	public Integer getMaxFail() {
		return maxFail;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.scorematch.Parameters#setMaxFail(int)
	 */
	@Override
	public void setMaxFail(int maxFail) {
		this.maxFail = maxFail;
	}

	public File getOseOutputFile() {
		return oseOutputFile;
	}

	public void setOseOutputFile(File oseOutputFile) {
		this.oseOutputFile = oseOutputFile;
	}

	@Override
	public String getMatchFields(){
		// The default is stored in the field, so every later call returns that same string until
		// setMatchFields replaces it; a later null set brings the default back on the next call.
		if( matchFields == null ){
			// default to core model fields
			matchFields = 
				"smh_tran_type,smh_cust_type,smh_acct_type,smh_authenticate_mtd,smh_channel_type,"+
				"smh_activity_type,smh_activity_detail1,smh_activity_detail2,smh_activity_detail3,"+ 
				"rrr_model_id_1,rrr_model_version_1,rrr_score_1,rrr_model_trace_1,"+
				"rrr_risk_reason1_1,rrr_risk_reason2_1,rrr_risk_reason3_1,"+
				"rrr_score_2,rrr_mod_rtn_code,rrr_mod_err_code";
		}
		return matchFields;
	}
	public void setMatchFields(String matchFields) {
		this.matchFields = matchFields;
	}

	/**
	 * Each line is written as key=value, and values are written as they stand, without escaping.
	 * The header lines start with "#", so Properties.load skips them when the file is read back.
	 * The port keys are written under the preferred names "oseInputBatchPort" and
	 * "oseCommandPort". Because the host name lookup can fail with UnknownHostException, which is
	 * an IOException, a failure there surfaces through the declared throws.
	 */
	public void save(File saveConfigFile) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(saveConfigFile));
		String userID = System.getProperty("user.name");
		String hostName = InetAddress.getLocalHost().getHostName();
		// The timestamp is a year-month-day date, 24-hour time and zone abbreviation, based on the
		// current clock.
		String dateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz").format(System.currentTimeMillis());
		out.printf("# Score matching properties\n");
		out.printf("# Saved by %s at %s on %s\n", userID, hostName, dateTimeString);
		if( modelInputFile != null ){
			// A File prints as its path, which ParametersFile turns back into a canonical file.
			out.printf("%s=%s\n", "in", modelInputFile);
		}
		if( modelOutputFile != null ){ 
			out.printf("%s=%s\n", "out", modelOutputFile);
		}
		if( oseHost != null ){
			out.printf("%s=%s\n", "oseHost", oseHost);
		}
		if( osePort != null ){
			out.printf("%s=%s\n", "oseInputBatchPort", osePort);
		}
		if( oseTelnetPort != null ){
			out.printf("%s=%s\n", "oseCommandPort", oseTelnetPort);
		}
		if( oseOutputFile != null ){
			out.printf("%s=%s\n", "oseOutputFile", oseOutputFile);
		}
		if( multiOrgName != null ){
			out.printf("%s=%s\n", "multiOrgName", multiOrgName);
		}
		if( msgVersion != null ){
			out.printf("%s=%s\n", "msgVersion", msgVersion);
		}
		// maxFail and verbose always hold values, so these two lines are written every time.
		if( maxFail != null ){
			out.printf("%s=%s\n", "maxFail", maxFail);
		}
		if( verbose != null ){
			out.printf("%s=%s\n", "verbose", verbose);
		}
		// The field list is always written, with the default list if none was set, so a reloaded
		// file reproduces the same list.
		out.printf("%s=%s\n", "matchFields", getMatchFields());
		// The buffered text reaches the file only once it is flushed and closed.
		out.flush();
		out.close();
		System.out.printf("Parameters written to %s\n", saveConfigFile);
	}
	
}
