/*
 * Parses the command line into Parameters and runs a ScoreMatcher with them. Parsing takes two
 * passes. In the first, a -config file, if given, is loaded as the base set of values and removed
 * from the arguments. In the second, each remaining option overwrites a value on that same object.
 * Afterwards -saveconfig writes the merged values and ends the process; otherwise the input and
 * output files, the host and both ports must all be set. showUsage prints the help text that -h
 * triggers.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import com.ralnoro.finserv.client.messaging.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Command line entry point for the score matching tool.
 */
public class Main {

	public static final String OPTION_MODEL_INPUT_FILE = "in";
	public static final String OPTION_MODEL_OUTPUT_FILE = "out";
	public static final String OPTION_OSE_HOST_NAME = "oseHost";
	public static final String OPTION_OSE_PORT_NUMBER = "oseInputBatchPort";
	public static final String OPTION_OSE_PORT_NUMBER_ALIAS = "osePort";
	public static final String OPTION_OSE_TELNET_PORT_NUMBER = "oseCommandPort";
	public static final String OPTION_OSE_TELNET_PORT_NUMBER_ALIAS = "oseTelnetPort";
	public static final String OPTION_OSE_OUTPUT_FILE = "oseOutputFile";
	public static final String OPTION_MAX_FAIL = "maxFail";
	public static final String OPTION_MSG_API_VERSION = "msgVersion";
	public static final String OPTION_MULTI_ORG_NAME = "multiOrgName";
	public static final String OPTION_VERBOSE = "verbose";
	public static final String OPTION_HELP = "h";
	public static final String OPTION_CONFIG = "config";
	public static final String OPTION_SAVE_CONFIG = "saveconfig";
	public static final String OPTION_MATCH_FIELDS = "matchFields";

	/**
	 * Main method
	 */
	public static final void main(String[] args) {
		// An IOException or ScoreMatchException prints only its message and exits with -1; a
		// normal return from run exits with 0.
		try {
			Parameters parms = parseArgs(args);
			ScoreMatcher sm = new ScoreMatcher(parms);
			sm.run();
		} catch (IOException e) {
			System.out.println(e.getMessage());
			System.exit(-1);
		} catch (ScoreMatchException e) {
			System.out.println(e.getMessage());
			System.exit(-1);
		}
		System.exit(0);
	}

	/**
	 * Parses command line arguments for invocation of ScoreMatcher
	 */
	public static final Parameters parseArgs(String[] args) throws IOException, ParameterException {
		// Holds plain defaults unless the first pass replaces it with values read from a config
		// file.
		ParametersImpl parms = new ParametersImpl();
		// First pass: see if "-config {filename}" is specified
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Matches only the exact flag, and its value must name an existing regular file.
			if (arg.equals("-" + Main.OPTION_CONFIG)) {
				i++;
				if (i >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[i];
				File file = new File(nextArg).getCanonicalFile();
				if (!file.exists())
					throw new FileNotFoundException(nextArg + " file not found");
				if (!file.isFile())
					throw new IOException(nextArg + " is a directory");
				parms = new ParametersFile(file);
				// Rebuilds args without the -config flag and its value so the second pass never
				// sees them; for example, [-in, a, -config, c, -verbose] with i = 3 skips indexes
				// 2 and 3 and leaves [-in, a, -verbose].
				String[] remainingArgs = new String[args.length - 2];
				int writeIndex = 0;
				for (int readIndex = 0; readIndex < args.length; readIndex++) {
					if ((readIndex == i) || (readIndex == i - 1))
						continue;
					remainingArgs[writeIndex++] = args[readIndex];
				}
				args = remainingArgs;
				// Only the first -config is used; a later one reaches the second pass, which has
				// no branch for it and rejects it as unrecognized.
				break;
			}
		}
		File saveConfigFile = null;
		// Second pass: parse the remainder of the arguments
		for (int argIndex = 0; argIndex < args.length; argIndex++) {
			String arg = args[argIndex];
			// Tested first and by prefix, so any argument beginning with -h, such as -help, prints
			// usage and exits with -1 before anything else is parsed.
			if (arg.startsWith("-h")) {
				showUsage(System.out);
				System.exit(-1);
			} else if (arg.equals("-" + Main.OPTION_VERBOSE)) {
				parms.setVerbose(true);
			} else if (arg.equals("-" + Main.OPTION_MODEL_INPUT_FILE)) {
				// Each option that takes a value advances the index past it, so a value is never
				// read as an option, and a flag left with no value at the end of the array is
				// rejected.
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				// The model input and output files must both already exist as regular files, and
				// the stored path is the canonical one.
				File file = new File(nextArg).getCanonicalFile();
				if (!file.exists())
					throw new FileNotFoundException(nextArg + " file not found");
				if (!file.isFile())
					throw new IOException(nextArg + " is a directory");
				parms.setModelInputFile(file);
			} else if (arg.equals("-" + Main.OPTION_MODEL_OUTPUT_FILE)) {
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				File file = new File(nextArg).getCanonicalFile();
				if (!file.exists())
					throw new FileNotFoundException(nextArg + " file not found");
				if (!file.isFile())
					throw new IOException(nextArg + " is a directory");
				parms.setModelOutputFile(file);
			} else if (arg.equals("-" + Main.OPTION_OSE_HOST_NAME)) {
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				parms.setOseHost(nextArg);
			} else if (arg.equals("-" + Main.OPTION_OSE_PORT_NUMBER) ||
					arg.equals("-" + Main.OPTION_OSE_PORT_NUMBER_ALIAS)) {
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				// Non-numeric text becomes a ParameterException naming the port; the command port
				// and maxFail follow the same pattern.
				try {
					int osePort = Integer.parseInt(nextArg);
					parms.setOsePort(osePort);
				} catch (NumberFormatException e) {
					throw new ParameterException("Invalid OSE input batch port number [" + nextArg + "]");
				}
			} else if (arg.equals("-" + Main.OPTION_OSE_TELNET_PORT_NUMBER) ||
					arg.equals("-" + Main.OPTION_OSE_TELNET_PORT_NUMBER_ALIAS)) {
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				try {
					int oseTelnetPort = Integer.parseInt(nextArg);
					parms.setOseTelnetPort(oseTelnetPort);
				} catch (NumberFormatException e) {
					throw new ParameterException("Invalid OSE command port number [" + nextArg + "]");
				}
			} else if (arg.equals("-" + Main.OPTION_MULTI_ORG_NAME)){
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				parms.setMultiOrgName(nextArg);
			} else if (arg.equals("-" + Main.OPTION_MSG_API_VERSION)){
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				try {
					// Version.parse serves only to validate the text; its result is dropped and
					// the original string is stored.
					Version.parse(nextArg);
				} catch (NumberFormatException e) {
					throw new ParameterException(e);
				}
				parms.setMessageAPIVersion(nextArg);
			} else if (arg.equals("-" + Main.OPTION_MATCH_FIELDS)){
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				// The list is stored as one string; the field names in it are not checked here.
				parms.setMatchFields(nextArg);
			} else if (arg.equals("-" + Main.OPTION_MAX_FAIL)) {
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified by not followed by a value");
				String nextArg = args[argIndex];
				try {
					// 0 is accepted and, as the usage text states, means all mismatches are shown.
					int maxFail = Integer.parseInt(nextArg);
					parms.setMaxFail(maxFail);
				} catch (NumberFormatException e) {
					throw new ParameterException("Invalid max fail parameter [" + nextArg + "]");
				}
			} else if (arg.equals("-" + Main.OPTION_OSE_OUTPUT_FILE)) {
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				File file = new File(nextArg).getCanonicalFile();
				// output does not have to exist yet
				parms.setOseOutputFile(file);
			} else if (arg.equals("-" + Main.OPTION_SAVE_CONFIG)) {
				argIndex++;
				if (argIndex >= args.length)
					throw new ParameterException(arg + " option specified but not followed by a value");
				String nextArg = args[argIndex];
				File file = new File(nextArg).getCanonicalFile();
				// File is allowed to exist or not. It is or will be saved.
				saveConfigFile = file;
			} else {
				// Any token that is not a known option, including a stray value, stops parsing
				// with an exception.
				throw new ParameterException("Unrecognized command line option " + arg);
			}
		}
		// Saving happens after all options are read, so the file holds the config-file values
		// merged with command-line overrides. The process then exits with -1 before the
		// required-value checks, so an incomplete set can still be saved.
		if (saveConfigFile != null) {
			parms.save(saveConfigFile);
			System.exit(-1);
		}
		// Required values are checked only after both passes, so each may come from either the
		// config file or the command line; a null getter result counts as unset.
		if (parms.getModelInputFile() == null)
			throw new ParameterException("No model input file specified. Try -" + Main.OPTION_HELP + " for help");
		if (parms.getModelOutputFile() == null)
			throw new ParameterException("No model output file specified. Try -" + Main.OPTION_HELP + " for help");
		if (parms.getOseHost() == null)
			throw new ParameterException("No OSE host name specified. Try -" + Main.OPTION_HELP + " for help");
		if (parms.getOsePort() == null)
			throw new ParameterException("No OSE input batch port number specified. Try -" + Main.OPTION_HELP + " for help");
		if (parms.getOseTelnetPort() == null)
			throw new ParameterException("No OSE command port number specified. Try -" + Main.OPTION_HELP + " for help");
		return parms;
	}

	/**
	 * Prints one line per array element; the maxFail default comes from Parameters, so the help
	 * text follows the constant.
	 */
	static final void showUsage(PrintStream out) {
		String [] textLines = {
			"usage: scorematching.sh <options>",
			"",
			"where options are:",
			"",
			"-" + OPTION_HELP + "                           Displays this help text",
			"-" + OPTION_VERBOSE + "                     Verbose output. Dumps mismatched segments in hex",
			"-" + OPTION_MODEL_INPUT_FILE + " <filename>               Path to the model transaction input file",
			"-" + OPTION_MODEL_OUTPUT_FILE + " <filename>              Path to the model transaction output file",
			"-" + OPTION_OSE_HOST_NAME + " <hostname>          Name of OSE host",
			"-" + OPTION_OSE_PORT_NUMBER + " <integer> Port number for OSE batch input on OSE host",
			"-" + OPTION_OSE_TELNET_PORT_NUMBER + " <integer>    Port number for commands to OSE host",
			"-" + OPTION_OSE_OUTPUT_FILE + " <filename>    (Optional) Output file containing OSE responses",
			"-" + OPTION_MULTI_ORG_NAME +  " <name>         (Optional) Overrides the multiorg name to the specified value",
			"-" + OPTION_MSG_API_VERSION + " <RR.MM.mm>       (Optional) Overrides the message API version",
			"-" + OPTION_MAX_FAIL + " <integer>           (Optional) Maximum mismatches printed (default = " + Parameters.DEFAULT_MAX_FAIL + ")",
			"                             Specify 0 to show all mismatches",
			"-" + OPTION_MATCH_FIELDS + " <csv list>      (Optional) Comma-separated list of names of fields on which to match",
			"-" + OPTION_CONFIG + "        <filename>    (Optional) Default values for parameters (as properties)",
			"-" + OPTION_SAVE_CONFIG + "    <filename>    (Optional) Saves parameters in properties file format",
			"                          and exits"
		};
		for (String line : textLines) {
			out.println(line);
		}
	}
}
