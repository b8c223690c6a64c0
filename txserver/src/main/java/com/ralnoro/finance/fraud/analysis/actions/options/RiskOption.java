/*
 * Defines the optional r/risk command-line option and copies its parsed value into the
 * ActionContext through setRisk. initOption registers the definition with a commons-cli Options
 * set, not marked required. updateContext reads the parsed CommandLine and leaves the context
 * untouched when the option is missing.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class RiskOption extends AbstractOption {

    private final static String LONG_OPT = "risk";
    private final static String ARGNAME = "fraud ovelay with facets";
    private final static String DESCRIPTION = "[Option] risk scores ";
    private final static String SHORT_OPT = "r";

    @Override
    protected ActionContext updateContext(ActionContext ctx,
            CommandLine line) {
        if (line.hasOption( LONG_OPT ) ) {
            // Only the first value is read, although hasArgs allows several after the flag.
            String risk = line.getOptionValue( LONG_OPT );
            ctx.setRisk(risk);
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
