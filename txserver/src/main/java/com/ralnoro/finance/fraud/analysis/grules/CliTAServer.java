/*
 * Runs a line-based console over the index server: after the inherited startUp finishes, commands
 * are read from standard input until "exit" or end of input. Each line becomes an argument array
 * whose first word is turned into an option name. That array is parsed against options collected
 * from every registered action and then handed to all actions in turn. Options are rebuilt on each
 * use, so actions appended to the list during startup appear in both parsing and help.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CliTAServer extends LuceneIndexServer {
	private static final Logger trace = LogManager.getLogger(com.ralnoro.finance.fraud.analysis.grules.CliTAServer.class);
	private static final String HELP = "help";
	private static final String EXIT = "exit";
	/**
	 * Splits on a run of whitespace only when an even number of double quotes follows it up to the
	 * end of the line, so quoted text stays one token with its quotes kept; for example, find "a
	 * b" c gives find, "a b" and c.
	 */
	private static final String SPLIT_ON_WHITESPACES_ONLY_IF_NOT_IN_QUOTES="\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	private static final String PROMPT = "tas%> ";

	public CliTAServer(ApplicationInitializer ai, List<AbstractAction> actions) {
		super(ai, actions);

		initOptions();
	}

	private Options initOptions() {
		Options opts = new Options();
		OptionGroup actionGroup = new OptionGroup();
		
		for (AbstractAction action: getActions()) {
			action.initOptionGroups(actionGroup);
			action.initOptions(opts);
		}
		opts.addOptionGroup(actionGroup);
		return opts;
	}

	public void interactive(final PrintStream out) {
		Scanner scanner = new Scanner(System.in);
		System.out.print(PROMPT);
		// End of input before any command is treated like exit.
		String cmd = scanner.hasNextLine() ? scanner.nextLine() : EXIT;
		while (!cmd.equals(EXIT)) {
			if (cmd.equals(HELP)) {
		        HelpFormatter formatter = new HelpFormatter();
		        formatter.printHelp(PROMPT, initOptions());				
				System.out.print(PROMPT);
			} else {
				// A limit of -1 keeps trailing empty strings instead of dropping them.
				String[] cmdArgs = cmd.split(SPLIT_ON_WHITESPACES_ONLY_IF_NOT_IN_QUOTES, -1);
				// The first word becomes an option, so "find x" is parsed as "-find x".
				cmdArgs[0] = "-"+cmdArgs[0];
				parse(cmdArgs);
				out.println();
				out.println(Arrays.asList(cmdArgs));
				out.print(PROMPT);
			}
			if (!scanner.hasNextLine()) {
				break;
			}
			cmd = scanner.nextLine();
		}
		scanner.close();
	}

	public void parse(final String[] args) {
		try {
			DefaultParser parser = new DefaultParser();
			Options opts = initOptions();			
			// A parse error is logged and swallowed, so the console returns to the prompt;
			// otherwise every non-null action gets the same fresh context and parsed line, in list
			// order.
			CommandLine line = parser.parse(opts, args);
			ActionContext ctx = new ActionContext();
			for (AbstractAction action: getActions()) {
				if (action != null) {
					action.run(ctx, line);
				}
			}
		} catch (ParseException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public void startUp() throws ASComponentException {
		// The inherited startUp runs first, so the console opens only after the index actions were
		// added and the indexing thread, if any, was started.
		super.startUp();
		interactive(System.out);
	}
	
	@Override
	public void stop() {
	}
}
