package com.ralnoro.finserv.creditfraud.scorematch;

import com.ralnoro.finserv.client.messaging.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Utility that runs the transactions of a model input file through the scoring engine
 * and reports back the differences in score results.
 *
 */
public class Main {

		/**
		 * Command line option for model input file
		 */ 
		public static final String OPTION_MODEL_INPUT_FILE = "in";

		/**
		 * Command line option for model output file
		 */
		public static final String OPTION_MODEL_OUTPUT_FILE = "out";
		
		/**
		 * Command line option to specify the OSE host name
		 */
		public static final String OPTION_OSE_HOST_NAME = "oseHost";
		
		/**
		 * Command line option to specify the OSE input batch port number
		 */
		public static final String OPTION_OSE_PORT_NUMBER = "oseInputBatchPort";
		
		/**
		 * Alternate name for OSE port number option
		 */
		public static final String OPTION_OSE_PORT_NUMBER_ALIAS = "osePort";
		
		/**
		 * Command line option to specify the OSE Telnet port number for OSE commands 
		 */
		public static final String OPTION_OSE_TELNET_PORT_NUMBER = "oseCommandPort";
		
		/**
		 * Alternate name for OSE Telnet port number option 
		 */
		public static final String OPTION_OSE_TELNET_PORT_NUMBER_ALIAS = "oseTelnetPort";
		
		/**
		 * Command line option to specify the OSE output file containing engine responses
		 */
		public static final String OPTION_OSE_OUTPUT_FILE = "oseOutputFile";
		
		/**
		 * Command line option to indicate the max mismatches to report
		 */
		public static final String OPTION_MAX_FAIL = "maxFail";
		
		/**
		 * Command line option to specify the message API version (format = RR.MM.mm)
		 */
		public static final String OPTION_MSG_API_VERSION = "msgVersion";
	
		/**
		 * Command line option to specify the multi-org name.
		 */
		public static final String OPTION_MULTI_ORG_NAME = "multiOrgName";
		
		/**
		 * Command line option to enable verbose output
		 */
		public static final String OPTION_VERBOSE = "verbose";
		
		/**
		 * Command line argument that enables displaying help and usage information
		 */
		public static final String OPTION_HELP   = "h";
		
		/**
		 * Parameters file
		 */
		public static final String OPTION_CONFIG = "config";
		
		/**
		 * Option naming a properties file to write the merged parameters to. parseArgs writes it
		 * and exits without scoring.
		 */
		public static final String OPTION_SAVE_CONFIG = "saveconfig";
		
		/**
		 * Option taking a comma-separated list of field names to compare.
		 * Parameters.DEFAULT_MATCH_FIELDS is used when it is absent.
		 */
		public static final String OPTION_MATCH_FIELDS = "matchFields";
		
		/**
		 * Option taking a boolean value. Only the text "true", in any case, turns it on.
		 */
		public static final String OPTION_CLEAR_MEH = "clearMEH";
		
		/**
		 * Main program. Parses the command line arguments and runs the score matcher.
		 * @param args command line arguments
		 */
		public static final void main ( String[] args ) {
			// An IOException or ScoreMatchException prints only its message and exits with status
			// -1. A normal run exits with 0.
			try {
				
				// parseArgs itself calls System.exit for -h and -saveconfig, so those runs never
				// reach the ScoreMatcher.
				Parameters parms = parseArgs(args);
				ScoreMatcher sm = new ScoreMatcher(parms);
				sm.run();
				
			} catch (IOException e ) {
				System.out.println(e.getMessage());
				System.exit(-1);
			} catch (ScoreMatchException e) {
				System.out.println(e.getMessage());
				System.exit(-1);
				
			}
			System.exit(0);
		}
		
		/**
		 * Parse the command line arguments and return it in a Parameters object
		 */
		
		public static final Parameters parseArgs ( String[] args ) 
			throws IOException, ParameterException {
			
			ParametersImpl parms = new ParametersImpl();
			
			//Is there a properties file with default values?
			int i;
			// The first pass looks only for -config, so file values form the base and every other
			// option overrides them, wherever -config appears. The loop is forced to end after the
			// first -config, so a second one is left in args and is rejected as unrecognized in
			// the second pass.
			for (i = 0; i < args.length; i++ ) {
				String arg = args[i];
				if ( arg.equals("-" + OPTION_CONFIG)) {
					i++;
					if ( i >= args.length) {
						throw new ParameterException (arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						File file = new File(nextArg).getCanonicalFile();
						if ( !file.exists()) {
							throw new FileNotFoundException(nextArg + " file not found");
						} else if ( !file.isFile()) {
							throw new IOException(nextArg + " is a directory");
						} else {
							// Replaces the empty ParametersImpl before any command-line option is
							// applied.
							parms = new ParametersFile(file);
							
							//Create a new args array minus the -config param
							String[] remainingArgs = new String[args.length-2];
							int j = 0;
							int k = 0;
							for (; k < args.length; k++ ) {
								if ( k != i && k != i-1) {
									remainingArgs[j++] = args[k];
								}
							}
							args = remainingArgs;
							//Be sure to stop the parent loop!
							i = args.length;
						}
					}
				}
			}
			// In the second pass each option overrides any value loaded from the config file.
			// Options that take a value consume the next argument.
			File saveConfigFile = null;
			for ( i = 0; i < args.length; i++ ) {
				String arg = args[i];
				// This uses startsWith, so any argument beginning with "-h" prints usage and exits
				// with status -1, and later arguments are never examined.
				if ( arg.startsWith("-" + OPTION_HELP )) {
					showUsage(System.out);
					System.exit(-1);
				} else if ( arg.equals("-" + OPTION_VERBOSE ) ) {
					parms.setVerbose( true ) ;
				} else if ( arg.equals("-" + OPTION_MODEL_INPUT_FILE)) {
					i++;
					if ( i >= args.length) {
						throw new ParameterException (arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						// The input and output model files must already exist and be regular
						// files. Paths are canonicalised, so a saved config holds absolute paths.
						File file = new File(nextArg).getCanonicalFile();
						if ( !file.exists()) {
							throw new FileNotFoundException(nextArg + " file not found");
						} else if ( !file.isFile()) {
							throw new IOException(nextArg + " is a directory");
						} else {
							parms.setModelInputFile(file);
						}
					}
				} else if (arg.equals("-" + OPTION_MODEL_OUTPUT_FILE)) {
					i++;
					if ( i >= args.length) {
						throw new ParameterException (arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						File file = new File(nextArg).getCanonicalFile();
						if ( !file.exists()) {
							throw new FileNotFoundException(nextArg + " file not found");
						} else if ( !file.isFile()) {
							throw new IOException(nextArg + " is a directory");
						} else {
							parms.setModelOutputFile(file);
						}
					}
				} else if (arg.equals("-" + OPTION_OSE_HOST_NAME)) {
					i++;
					if ( i >= args.length) {
						throw new ParameterException (arg + " option specified but not followed by a value");
					} 
					String nextArg = args[i];
					parms.setOseHost(nextArg);
				} else if (arg.equals("-" + OPTION_OSE_PORT_NUMBER)||
						(arg.equals("-" + OPTION_OSE_PORT_NUMBER_ALIAS))) {
					i++;
					if ( i >= args.length) {
						throw new ParameterException (arg + " option specified but not followed by a value");
					} else { 
						String nextArg = args[i];
						try {
							// There is no range check, so any int, including 0 or a negative
							// number, is accepted as a port.
							int osePort=Integer.parseInt(nextArg);
							parms.setOsePort(osePort);
						} catch (NumberFormatException e) {
							throw new ParameterException("Invalid OSE input batch port number [" + nextArg + "]");
						}
					} 
				} else if (arg.equals("-" + OPTION_OSE_TELNET_PORT_NUMBER) ||
						(arg.equals("-" +OPTION_OSE_TELNET_PORT_NUMBER_ALIAS))) {
					i++;
					if ( i >= args.length) {
						throw new ParameterException (arg + " option specified but not followed by a value");
					} else { 
						String nextArg = args[i];
						try {
							int oseTelnetPort = Integer.parseInt(nextArg);
							parms.setOseTelnetPort(oseTelnetPort);
						} catch (NumberFormatException e) {
							throw new ParameterException("Invalid OSE command port number [" + nextArg + "]");
						}
					}
				} else if (arg.equals("-" + OPTION_MULTI_ORG_NAME)) {
					i++;
					if ( i >= args.length) {
						throw new ParameterException (arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						parms.setMultiOrgName(nextArg);
					}
				} else if (arg.equals("-" + OPTION_MSG_API_VERSION)) {
					i++;
					if ( i >= args.length ) {
						throw new ParameterException(arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						//Validate! Will throw a NumberFormatException if invalid.
						try {
							// This only validates the format. The original string is stored, not
							// the parsed Version.
							Version.parse(nextArg);
						} catch (NumberFormatException e) {
							throw new ParameterException(e);
						}
						parms.setMessageAPIVersion(nextArg);
					}
				} else if ( arg.equals("-" + OPTION_MATCH_FIELDS)) {
					i++;
					if ( i >= args.length ) {
						throw new ParameterException(arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						parms.setMatchFields(nextArg);
					}
				} else if (arg.equals("-" + OPTION_MAX_FAIL)) {
					//Set the max fail
					i++;
					if ( i >= args.length) {
						throw new ParameterException(arg + " option specified by not followed by a value");
					} else {
						String nextArg = args[i];
						try {
							// 0 means unlimited (Parameters.UNLIMITED). Negative values are not
							// rejected here.
							int maxFail=Integer.parseInt(nextArg);
							parms.setMaxFail(maxFail);
						} catch (NumberFormatException e) {
							throw new ParameterException("Invalid max fail parameter [" + nextArg + "]");
						}
					}
				} else if (arg.equals("-" + OPTION_OSE_OUTPUT_FILE)) { 
					i++;
					if ( i >= args.length ) {
						throw new ParameterException(arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						// Unlike -in and -out, this file need not exist. It is only canonicalised.
						File file = new File(nextArg).getCanonicalFile();
						parms.setOseOutputFile(file);
					}
				}  else if (arg.equals("-" + OPTION_CLEAR_MEH)) { 
					i++;
					if ( i >= args.length ) {
						throw new ParameterException(arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						// Boolean.valueOf gives false for anything except "true" ignoring case, so
						// a misspelled value turns clearing off.
						boolean clearMEH = Boolean.valueOf(nextArg);
						parms.setClearMEH(clearMEH);
					}
				} else if ( arg.equals("-" + OPTION_SAVE_CONFIG) ) {
					i++;
					if ( i >= args.length ) {
						throw new ParameterException(arg + " option specified but not followed by a value");
					} else {
						String nextArg = args[i];
						File file = new File(nextArg).getCanonicalFile();
						// The file is only remembered here. It is written after all options are
						// parsed, so it reflects the final merged values.
						saveConfigFile = file;
					}
				} else {
					throw new ParameterException( "Unrecognized command line option " + arg );
				}
			}
			
			// Saving happens before the required-parameter checks, so an incomplete set can still
			// be saved. The program then exits with status -1 without scoring.
			if ( saveConfigFile != null ) {
				//Write out the properties and exit
				parms.save(saveConfigFile);
				System.exit(-1);
			}
			// Required parameters are checked in this order and the first missing one is reported.
			// Each may come from the command line or the config file.
			if ( parms.getModelInputFile() == null ) {
				throw new ParameterException("No model input file specified. Try -h for help");
			} else if ( parms.getModelOutputFile() == null) {
				throw new ParameterException("No model output file specified. Try -h for help");
			} else if ( parms.getOseHost() == null ) {
				throw new ParameterException("No OSE host name specified. Try -h for help");
			} else if ( parms.getOsePort() == null ) {
				throw new ParameterException("No OSE input batch port number specified. Try -h for help");
			} else if ( parms.getOseTelnetPort() == null ) {
				throw new ParameterException("No OSE command port number specified. Try -h for help");
			}
			return parms;
		}
		
		/**
		 * Display usage and help information for this command to an output stream
		 * @param out an output stream to send text
		 */
		static final void showUsage ( PrintStream out ) {
			// Keep this text in step with the option constants and with parseArgs.
			final String[] textLines = 
			{
					"usage: scorematch.sh <options>",
					"",
					"where options are:",
					"",
					"-" + OPTION_HELP + "                           Displays this help text",
					"-" + OPTION_VERBOSE +"                     Verbose output. Dumps mismatched segments in hex",
					"-" + OPTION_MODEL_INPUT_FILE + " <filename>               Path to the model transaction input file",
					"-" + OPTION_MODEL_OUTPUT_FILE + " <filename>              Path to the model transaction output file",
					"-"+ OPTION_OSE_HOST_NAME + " <hostname>          Name of OSE host",
					"-"+ OPTION_OSE_PORT_NUMBER + " <integer> Port number for OSE batch input on OSE host",
					"-"+ OPTION_OSE_TELNET_PORT_NUMBER + " <integer>    Port number for commands to OSE host",
					"-"+ OPTION_OSE_OUTPUT_FILE + " <filename>    (Optional) Output file containing OSE responses",
					"-"+ OPTION_MULTI_ORG_NAME + " <name>         (Optional) Overrides the multiorg name to the specified value",
					"-"+ OPTION_MSG_API_VERSION + " <RR.MM.mm>       (Optional) Overrides the message API version",
					"-"+ OPTION_MAX_FAIL + " <integer>           (Optional) Maximum mismatches printed (default = 1)",
					"                             Specify 0 to show all mismatches",
					"-" + OPTION_MATCH_FIELDS + " <csv list>      (Optional) Comma-separated list of names of fields on which to match",
					"-" + OPTION_CLEAR_MEH + " <boolean>          (Optional) If true (default), clears the MEH database at start",
					"-" + OPTION_CONFIG + "        <filename>    (Optional) Default values for parameters (as properties)",
					"-" + OPTION_SAVE_CONFIG + "    <filename>    (Optional) Saves parameters in properties file format",
					"                          and exits"
			};
			for ( String line : textLines ) {
				out.println(line);
			}
		}
}
