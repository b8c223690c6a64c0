/*
 * Defines the index-name option -n/--idx and copies its value into the action context, where the
 * actions read it to choose which index to open or search.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractOption;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * <p>
 * IndexNameOption
 * </p>
 * 
 */
public class IndexNameOption extends AbstractOption {

	private static final String LONG_OPT = "idx";
	private static final String ARGNAME = "index name";
	private static final String DESCRIPTION = "[Option] required to access the correct index";
	private static final String SHORT_OPT = "n";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finance.fraud.txserver.cli.AbstractOption#updateContext(com.ralnoro
	 * .finance.fraud.txserver.cli.ActionContext,
	 * org.apache.commons.cli.CommandLine)
	 */
	@Override
	protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
		if (line.hasOption(LONG_OPT)) {
			// Only the first value is taken, even though the option accepts any number. Without
			// the option, the context's index name stays as it was.
			String idxName = line.getOptionValue(LONG_OPT);
			ctx.setIndexName(idxName);
		}
		return ctx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finance.fraud.txserver.cli.AbstractOption#initOption(org.apache
	 * .commons.cli.Options)
	 */
	@SuppressWarnings("static-access")
	@Override
	protected Options initOption(Options options) {
		// These static OptionBuilder calls must stay together and in this order, because create()
		// consumes and clears the builder's static state.
		OptionBuilder.withLongOpt(LONG_OPT);
		OptionBuilder.withArgName(ARGNAME);
		OptionBuilder.hasArgs(Integer.MAX_VALUE);
		OptionBuilder.withDescription(DESCRIPTION);
		Option opt = OptionBuilder.create(SHORT_OPT);
		opt.isRequired();
		return options.addOption(opt);
	}
}
