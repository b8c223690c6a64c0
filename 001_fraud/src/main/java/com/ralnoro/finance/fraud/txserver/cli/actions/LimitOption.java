/*
 * Defines the optional result limit option -l/--limit and passes its first value, together with a
 * default of 100, to the action context.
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
 * LimitOption
 * </p>
 *
 */
public class LimitOption extends AbstractOption {

	private static final String LONG_OPT = "limit";
	private static final String ARGNAME = "Limit the results";
	private static final String DESCRIPTION = "[Option] limit the results";
	private static final String SHORT_OPT = "l";
	/**
	 * Passed along with the raw text to ActionContext.setLimit, which decides how the two are
	 * combined.
	 */
	private static final int DEFAULT_LIMIT_VALUE = 100;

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
			String limit = line.getOptionValue(LONG_OPT);
			// The text is passed without being parsed. Without the option, setLimit is not called
			// at all and the context keeps whatever limit it already held.
			ctx.setLimit(limit, DEFAULT_LIMIT_VALUE);
		}
		return ctx;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.txserver.cli.AbstractOption#initOption(org.apache.commons.cli.Options)
	 */
	@SuppressWarnings("static-access")
	@Override
	protected Options initOption(Options options) {
		OptionBuilder.withLongOpt(LONG_OPT);
		OptionBuilder.withArgName(ARGNAME);
		OptionBuilder.hasArgs(Integer.MAX_VALUE);
		OptionBuilder.withDescription(DESCRIPTION);
		// The option is created without being marked required, so searches can leave it out.
		Option opt = OptionBuilder.create(SHORT_OPT);
		return options.addOption(opt);
	}
}
