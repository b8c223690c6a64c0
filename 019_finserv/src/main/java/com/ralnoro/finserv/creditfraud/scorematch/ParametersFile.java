/*
 * Reads a properties file and copies each setting it finds into the inherited ParametersImpl
 * fields, leaving that class's defaults in place for keys that are absent. File keys are turned
 * into canonical paths, and the two port settings each accept a preferred key with an older key as
 * fallback. The key names match the ones ParametersImpl.save writes, so a saved file can be loaded
 * again. maxFail, verbose and matchFields are always assigned, with fallbacks when the key is
 * missing.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Read parameters from a properties file.
 */
public class ParametersFile extends ParametersImpl{
	/**
	 * Returns null for an absent key; otherwise a relative path is resolved against the working
	 * directory and made canonical, which can throw IOException.
	 */
	private static final File loadFileProperty(Properties prop, String key) throws IOException{
		String value = prop.getProperty(key);
		return value == null ? null : new File(value).getCanonicalFile();
	}
	
	private static final String loadStringProperty(Properties prop, String key) throws IOException{
		return prop.getProperty(key);
	}
	
	/**
	 * A value that is not a whole number, such as "abc", makes Integer.valueOf throw
	 * NumberFormatException, which aborts the constructor.
	 */
	private static Integer loadIntegerProperty(Properties prop, String key){
		String value = prop.getProperty(key);
		return value == null ? null : Integer.valueOf(value);
	}
	
	/**
	 * Only "true" in any letter case gives true; any other text, such as "yes", gives false rather
	 * than an error.
	 */
	private static Boolean loadBooleanProperty(Properties prop, String key){
		String value = prop.getProperty(key);
		return value == null ? null : Boolean.valueOf(value);
	}
	
	public ParametersFile(File inputFile) throws IOException{
		InputStream in = new FileInputStream(inputFile);
		Properties prop = new Properties();
		prop.load(in);
		
		File modelInputFile = loadFileProperty(prop, "in");
		if( modelInputFile != null ){
			setModelInputFile(modelInputFile);
		}
		File modelOutputFile = loadFileProperty(prop, "out");
		if( modelOutputFile != null ){
			setModelOutputFile(modelOutputFile);
		}
		String oseHost = loadStringProperty(prop, "oseHost");
		if( oseHost != null ){
			setOseHost(oseHost);
		}
		// When both keys are present, "oseInputBatchPort" wins over "osePort".
		Integer osePort = loadIntegerProperty(prop, "oseInputBatchPort");
		if( osePort == null ){
			osePort = loadIntegerProperty(prop, "osePort");
		}
		if( osePort != null ){
			setOsePort(osePort);
		}
		// Same fallback rule as the batch port: "oseCommandPort" is preferred to "oseTelnetPort".
		Integer oseTelnetPort = loadIntegerProperty(prop, "oseCommandPort");
		if( oseTelnetPort == null ){
			oseTelnetPort = loadIntegerProperty(prop, "oseTelnetPort");
		}
		if( oseTelnetPort != null ){
			setOseTelnetPort(oseTelnetPort);
		}
		File oseOutputFile = loadFileProperty(prop, "oseOutputFile");
		if( oseOutputFile != null ){
			setOseOutputFile(oseOutputFile);
		}
		String multiOrgName = loadStringProperty(prop, "multiOrgName");
		if( multiOrgName != null ){
			setMultiOrgName(multiOrgName);
		}
		String msgVersion = loadStringProperty(prop, "msgVersion");
		if( msgVersion != null ){
			setMessageAPIVersion(msgVersion);
		}
		Integer maxFail = loadIntegerProperty(prop, "maxFail");
		setMaxFail(maxFail == null ? 1 : maxFail);
		Boolean verbose = loadBooleanProperty(prop, "verbose");
		setVerbose(verbose == null ? false : verbose);
		// Passed on even when null, so getMatchFields later supplies its built-in default list.
		String matchFields = loadStringProperty(prop, "matchFields");
		setMatchFields(matchFields);
	}
}
