/*
 * Defines the optional w/window command-line option and copies its parsed value into the
 * ActionContext through setScope. initOption registers the definition with a commons-cli Options
 * set, not marked required. updateContext reads the parsed CommandLine and leaves the context
 * untouched when the option is missing.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class WindowOption extends AbstractOption {

    private final static String LONG_OPT = "window";
    private final static String ARGNAME = "window consists of population";
    private final static String DESCRIPTION = "[Option] subset to fraudulent records only";
    private final static String SHORT_OPT = "w";

    @Override
    protected ActionContext updateContext(ActionContext ctx,
            CommandLine line) {
        if (line.hasOption( LONG_OPT ) ) {
            // Only the first value reaches setScope, even though hasArgs allows several after the
            // flag.
            String scopeName = line.getOptionValue( LONG_OPT );
            ctx.setScope(scopeName);
        }
        return ctx;
    }

    @SuppressWarnings("static-access")
    @Override
    protected org.apache.commons.cli.Options initOption( org.apache.commons.cli.Options options) {
        Option.Builder builder = Option.builder( SHORT_OPT );
        builder.longOpt( LONG_OPT );
        builder.argName( ARGNAME );
        builder.hasArgs();
        builder.desc( DESCRIPTION );
        Option opt = builder.build();
        return options.addOption(opt );
    }
}
