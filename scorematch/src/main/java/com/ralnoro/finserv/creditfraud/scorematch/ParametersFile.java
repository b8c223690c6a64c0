/*
 * Reads a properties file of default parameters into the same fields the command line fills, using
 * Main's option names as keys. Each typed loader turns a missing or blank value into null. For
 * most fields the constructor calls the setter only when the value is non-null, so
 * ParametersImpl's defaults survive. Main builds this from -config and then applies the remaining
 * command-line options over these values.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ParametersFile extends ParametersImpl  {

	/**
	 * Blank and missing both mean unset; a set value is resolved to a canonical path, which can
	 * throw IOException.
	 */
	private static final File loadFileProperty(Properties prop, String key)
			throws IOException {
		String value = prop.getProperty(key);
		return ( value != null && !value.trim().equals("")) ? new File(value).getCanonicalFile(): null;
	}
	private static final String loadStringProperty(Properties prop, String key) 
			throws IOException {
		String value = prop.getProperty(key);
		return (value != null && !value.trim().equals("")) ? value: null;
	}
	/**
	 * Non-numeric text throws NumberFormatException, which propagates out of the constructor.
	 */
	private static Integer loadIntegerProperty ( Properties prop, String key ) {
		String value = prop.getProperty(key);
		return ( value != null && !value.trim().equals("")) ? new Integer(value) : null;
	}
	/**
	 * Any text other than "true" in any letter case yields false; for example, "yes" gives false.
	 */
	private static Boolean loadBooleanProperty (Properties prop, String key) {
		String value = prop.getProperty(key);
		return ( value != null && !value.trim().equals("")) ? new Boolean(value) : null;
	}
	
	public ParametersFile ( File inputFile ) 
		throws IOException {
		InputStream in = new FileInputStream(inputFile);
		Properties prop = new Properties();
		prop.load(in);
		File modelInputFile = loadFileProperty(prop,Main.OPTION_MODEL_INPUT_FILE);
		if ( modelInputFile != null ) {
			setModelInputFile(modelInputFile);
		}
		File modelOutputFile = loadFileProperty(prop,Main.OPTION_MODEL_OUTPUT_FILE);
		if ( modelOutputFile != null ) {
			setModelOutputFile(modelOutputFile);
		}
		String oseHost = loadStringProperty(prop,Main.OPTION_OSE_HOST_NAME);
		if ( oseHost != null ) {
			setOseHost(oseHost);
		}

		// The primary key wins, and the alias is read only when the primary is missing or blank,
		// so a file with osePort=9000 and oseInputBatchPort=8000 gives 8000.
		Integer osePort = loadIntegerProperty(prop, Main.OPTION_OSE_PORT_NUMBER);
		if ( osePort == null ){
			osePort = loadIntegerProperty(prop, Main.OPTION_OSE_PORT_NUMBER_ALIAS);
		}
		if ( osePort != null ) {
			setOsePort(osePort);
		}

		Integer oseTelnetPort = loadIntegerProperty(prop,Main.OPTION_OSE_TELNET_PORT_NUMBER);
		if ( oseTelnetPort == null ) {
			oseTelnetPort = loadIntegerProperty(prop,Main.OPTION_OSE_TELNET_PORT_NUMBER_ALIAS);
		}
		if ( oseTelnetPort != null ) {
			setOseTelnetPort(oseTelnetPort);
		}
		File oseOutputFile = loadFileProperty(prop,Main.OPTION_OSE_OUTPUT_FILE);
		if ( oseOutputFile != null ) {
			setOseOutputFile(oseOutputFile);
		}
		Boolean clearMEH = loadBooleanProperty(prop,Main.OPTION_CLEAR_MEH);
		if ( clearMEH != null ) {
			setClearMEH(clearMEH);
		}
		String multiOrgName = loadStringProperty(prop,Main.OPTION_MULTI_ORG_NAME);
		if ( multiOrgName != null ) {
			setMultiOrgName(multiOrgName);
		}
		String msgVersion = loadStringProperty(prop,Main.OPTION_MSG_API_VERSION);
		if ( msgVersion != null ) {
			setMessageAPIVersion(msgVersion);
		}
		Integer maxFail = loadIntegerProperty(prop,Main.OPTION_MAX_FAIL);
		// Unlike the other fields, maxFail and verbose are always set, falling back to 1 and
		// false.
		setMaxFail( maxFail == null ? 1 : maxFail );
		
		Boolean verbose = loadBooleanProperty(prop,Main.OPTION_VERBOSE);
		setVerbose(verbose == null ? false : verbose);
		
		String matchFields = loadStringProperty(prop,Main.OPTION_MATCH_FIELDS);
		// A null here leaves matchFields unset, so getMatchFields later returns
		// DEFAULT_MATCH_FIELDS.
		setMatchFields(matchFields);
	}

}
