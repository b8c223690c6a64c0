/*
 * Console front end over LuceneIndexServer. After the base startup, it reads lines from standard
 * input, turns each into command-line arguments, and passes them to every registered action. Each
 * action checks whether its own option is present. Options are rebuilt from the actions for every
 * help request and every parsed line.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class CliTAServer extends LuceneIndexServer {

	private static final Logger trace = Logger.getLogger(CliTAServer.class);
	
	
	private static final String HELP = "help";
	private static final String EXIT = "exit";
	/**
	 * Splits at whitespace only when an even number of double quotes follows, that is, outside
	 * quoted text: search "a b" gives [search, "a b"] with the quotes kept.
	 */
	private static final String SPLIT_ON_WHITESPACES_ONLY_IF_NOT_IN_QUOTES =
			"\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	private static final String PROMPT = "tas%> ";
	
	
 	public CliTAServer(ApplicationInitializer ai, boolean allConnectorsRunning) throws DbException {
 		super(ai,allConnectorsRunning);
 		initOptions();
	}

	/**
	 * All actions share one OptionGroup. Each action may add to it through initOptionGroups before
	 * the group is registered.
	 */
	private Options initOptions() {
		Options opts = new Options();
		
			final OptionGroup actionGroup = new OptionGroup();
		for(AbstractAction action : actions) {
			action.initOptionGroups(actionGroup);
			action.initOptions(opts);	
		}
		
		
		opts.addOptionGroup(actionGroup);

		return opts;
	}
	public void interactive(PrintStream out) throws IndexException {
		
		Scanner scanner = new Scanner(System.in);
	       // The first prompt and the help output go to System.out; the later prompts go to out.
	       System.out.print(PROMPT);

	        String cmd = scanner.nextLine();
	        // Only the exact text "exit" ends the loop, and "help" prints usage for all current
	        // options.
	        while (!cmd.equals(EXIT)) {
	            if (cmd.equals(HELP)) {
	        		HelpFormatter formatter = new HelpFormatter();
	   			formatter.printHelp(PROMPT, initOptions());
	   			System.out.print(PROMPT);
	            } else {
	            	String[] cmdArgs = cmd.split(SPLIT_ON_WHITESPACES_ONLY_IF_NOT_IN_QUOTES,-1);
	            	
	            	// Prefixes the first word so it parses as an option: "search x" becomes
	            	// ["-search","x"].
	            	cmdArgs[0] = "-" + cmdArgs[0];
					parse(cmdArgs);
	            	out.println();
	            	out.println(Arrays.asList(cmdArgs));
					out.print(PROMPT);		            	
	            }

	            cmd = scanner.nextLine();
	            if (cmd == null) {
	                break;
	            }
	        }
	        scanner.close();
	   
	}
	
	/**
	 * A parse error is logged and no action runs. Otherwise each action receives the same parsed
	 * line and one shared context.
	 */
	public void parse(String[] args) throws IndexException {
		
		CommandLine line;
		try {
			final GnuParser parser = new GnuParser();
			Options opts = initOptions();
			line = parser.parse( opts, args);
			ActionContext ctx = new ActionContext();
	       for(AbstractAction action : actions) {
	    	   if(action != null) {
	    		   action.run(ctx, line);
	    	   }
	       }

		} catch (ParseException e) {
			trace.error(e.getLocalizedMessage(),e);

		}
		
	}
	
	
	@Override
    public void startUp() throws IndexException {
		// The base startup must finish before the prompt opens, and this call does not return
		// until the loop ends.
		super.startUp();
		 interactive(System.out);
    }

	@Override
	public void stop() {}


}
