/*
 * Defines the database table option and copies its value into the action context as the db type,
 * which IndexAction reads to choose the table it indexes.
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
 * DBTables
 * </p>
 *
 */
public class DBTablesOption extends AbstractOption {
	private static final String DBTABLES = "dbtables";
	private static final String ARGNAME = "database table names";
	private static final String DESCRIPTION = "index the table name";
	private static final String DBTS = "dbts";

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
		// Only the first value is read, because getOptionValue returns the first of possibly many
		// values. When the option is absent, the context keeps its earlier db type.
		if (line.hasOption(DBTABLES)) {
			String dbtable = line.getOptionValue(DBTABLES);
			ctx.setDbType(dbtable);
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
		// OptionBuilder keeps its settings in static state until create() uses and resets it.
		// These calls must therefore run in sequence, with no other OptionBuilder use in between.
		// The result is -dbts/--dbtables, which takes any number of values.
		OptionBuilder.withLongOpt(DBTABLES);
		OptionBuilder.withArgName(ARGNAME);
		OptionBuilder.hasArgs(Integer.MAX_VALUE);
		OptionBuilder.withDescription(DESCRIPTION);
		Option opt = OptionBuilder.create(DBTS);
		opt.isRequired();
		return options.addOption(opt);
	}

}
