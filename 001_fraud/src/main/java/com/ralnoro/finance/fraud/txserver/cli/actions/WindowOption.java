/*
 * Registers a -w / --window command-line option and, when it is given, copies its value into the
 * action context's scope.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractOption;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class WindowOption extends AbstractOption {
    private static final String LONG_OPT = "window";
    private static final String ARGNAME = "window consists of population";
    private static final String DESCRIPTION = "[Option] subset to fraudulent records only";
    private static final String SHORT_OPT = "w";

    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        // The option accepts many values, but getOptionValue returns only the first, so scope gets
        // the first argument; without the option, the context is returned unchanged.
        if (line.hasOption(LONG_OPT)) {
            String scopeName = line.getOptionValue(LONG_OPT);
            ctx.setScope(scopeName);
        }
        return ctx;
    }

    @Override
    protected Options initOption(Options options) {
        // OptionBuilder holds its settings in static state until create, so these calls must run
        // in sequence right before create and never interleave with another builder use.
        OptionBuilder.withLongOpt(LONG_OPT);
        OptionBuilder.withArgName(ARGNAME);
        OptionBuilder.hasArgs(Integer.MAX_VALUE);
        OptionBuilder.withDescription(DESCRIPTION);
        Option opt = OptionBuilder.create(SHORT_OPT);
        return options.addOption(opt);
    }
}
