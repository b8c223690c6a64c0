/*
 * Mutable holder behind Parameters, filled through its setters by Main's argument parser or by
 * ParametersFile, then handed to ScoreMatcher. A null field means unset, and after parsing Main
 * rejects a null input file, output file, host or either port. verbose, maxFail and clearMEH start
 * at false, 1 and true. save writes the current values as a properties file that ParametersFile
 * can load back.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;

public class ParametersImpl implements Parameters {

	private File modelInputFile;
	private File modelOutputFile;
	private File oseOutputFile;
	private Boolean verbose = false;
	private String oseHost;
	/**
	 * Boxed so that null can mark a port never given; the int setters autobox, so once a port is
	 * set it cannot return to null.
	 */
	private Integer osePort;
	private Integer oseTelnetPort;
	private String multiOrgName;
	private String msgVersion;
	/**
	 * Matches Parameters.DEFAULT_MAX_FAIL; 0 means no limit on reported mismatches.
	 */
	private Integer maxFail = 1;
	private String matchFields;
	private Boolean clearMEH = true;

	@Override
	public boolean isVerbose() {
		return this.verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	@Override
	public File getModelInputFile() {
		return modelInputFile;
	}
	public void setModelInputFile(File modelInputFile) {
		this.modelInputFile = modelInputFile;
	}
	@Override
	public File getModelOutputFile() {
		return modelOutputFile;
	}
	public void setModelOutputFile(File modelOutputFile) {
		this.modelOutputFile = modelOutputFile;
	}
	@Override
	public String getOseHost() {
		return oseHost;
	}
	public void setOseHost(String oseHost) {
		this.oseHost = oseHost;
	}
	@Override
	public Integer getOsePort() {
		return osePort;
	}
	public void setOsePort(int osePort) {
		this.osePort = osePort;
	}
	@Override
	public Integer getOseTelnetPort() {
		return oseTelnetPort;
	}
	public void setOseTelnetPort(int oseTelnetPort) {
		this.oseTelnetPort = oseTelnetPort;
	}
	@Override
	public String getMultiOrgName() {
		return multiOrgName;
	}
	public void setMultiOrgName ( String multiOrgName ) {
		this.multiOrgName = multiOrgName;
	}
	@Override
	public String getMessageAPIVersion() {
		return msgVersion;
	}
	public void setMessageAPIVersion ( String msgVersion ) {
		this.msgVersion = msgVersion;
	}
	@Override
	public Integer getMaxFail() {
		return this.maxFail;
	}
	public void setMaxFail ( int maxFail ) {
		this.maxFail = maxFail;
	}
	@Override
	public File getOseOutputFile() {
		return this.oseOutputFile;
	}
	public void setOseOutputFile ( File oseOutputFile ) {
		this.oseOutputFile = oseOutputFile;
	}
	@Override
	public String getMatchFields() {
		// Lazily stores the default list on first read when none was set, so save writes
		// DEFAULT_MATCH_FIELDS explicitly instead of omitting it.
		if (this.matchFields == null) {
			this.matchFields = DEFAULT_MATCH_FIELDS;
		}
		return this.matchFields;
	}
	public void setMatchFields( String matchFields ) {
		this.matchFields = matchFields;
	}
	public void setClearMEH (boolean value) {
		this.clearMEH = value;
	}
	public boolean getClearMEH () {
		return this.clearMEH;
	}
	/**
	 * Save the non-null parameters to the specified properties file. Properties that are null
	 * are not set in the properties file
	 */
	public void save(File saveConfigFile) 
			throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(saveConfigFile));
		String userID = System.getProperty("user.name");
		// getLocalHost can throw UnknownHostException, an IOException, which Main prints before
		// exiting with -1.
		String hostName = InetAddress.getLocalHost().getHostName();
		String dateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz")
										.format(Long.valueOf(System.currentTimeMillis()));
		out.printf("# Score matching properties\n");
		out.printf("# Saved by %s at %s on %s\n",
				userID,
				hostName,
				dateTimeString);
		// Each line uses the primary option name, never an alias, so ParametersFile finds it on
		// its first lookup; null fields are skipped and keep their defaults on reload.
		if ( this.modelInputFile != null ) {
			out.printf("%s=%s\n", Main.OPTION_MODEL_INPUT_FILE, this.modelInputFile);
		}
		if ( this.modelOutputFile != null ) {
			out.printf("%s=%s\n", Main.OPTION_MODEL_OUTPUT_FILE, this.modelOutputFile);
		}
		if ( this.oseHost != null ) {
			out.printf("%s=%s\n", Main.OPTION_OSE_HOST_NAME, this.oseHost);
		}
		if ( this.osePort != null ) {
			out.printf("%s=%s\n", Main.OPTION_OSE_PORT_NUMBER, this.osePort);
		}
		if ( this.oseTelnetPort != null ) {
			out.printf("%s=%s\n", Main.OPTION_OSE_TELNET_PORT_NUMBER, this.oseTelnetPort);
		}
		if ( this.oseOutputFile != null ) {
			out.printf("%s=%s\n", Main.OPTION_OSE_OUTPUT_FILE, this.oseOutputFile);
		}
		if ( this.multiOrgName != null ) {
			out.printf("%s=%s\n",Main.OPTION_MULTI_ORG_NAME,this.multiOrgName );
		}
		if ( this.msgVersion != null ) {
			out.printf("%s=%s\n",Main.OPTION_MSG_API_VERSION, this.msgVersion);
		}
		// maxFail, verbose and clearMEH start non-null and their setters take primitives, so these
		// checks always pass and all three are always written.
		if ( this.maxFail != null ) {
			out.printf("%s=%s\n", Main.OPTION_MAX_FAIL, this.maxFail);
		}
		if ( this.verbose != null) {
			out.printf("%s=%s\n", Main.OPTION_VERBOSE, this.verbose);
		}
		out.printf("%s=%s\n",Main.OPTION_MATCH_FIELDS, this.getMatchFields());
		if ( this.clearMEH != null) {
			out.printf("%s=%s\n",Main.OPTION_CLEAR_MEH, this.clearMEH);
		}
		// Flushed and closed before the confirmation, so the file is complete when Main exits
		// right after save returns.
		out.flush();
		out.close();
		System.out.printf("Parameters written to %s\n", saveConfigFile);
	}
}
