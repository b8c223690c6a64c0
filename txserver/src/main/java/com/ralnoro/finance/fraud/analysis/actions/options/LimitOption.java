/*
 * Defines the optional l/limit command-line option and passes its value into the ActionContext.
 * initOption registers the definition with a commons-cli Options set without marking it required,
 * and updateContext reads the parsed CommandLine afterwards.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class LimitOption extends AbstractOption {

    private final static String LONG_OPT = "limit";
    private final static String ARGNAME = "Limit the results";
    private final static String DESCRIPTION = "[Option] limit the results";
    private final static String SHORT_OPT = "l";
    /**
     * Fallback limit handed to ActionContext.setLimit together with the raw option text.
     */
    private final static int DEFAULT_LIMIT_VALUE = 100;
    @Override
    protected ActionContext updateContext(ActionContext ctx,
            CommandLine line) {
        if (line.hasOption( LONG_OPT ) ) {
            // Kept as unparsed text, and only the first value is read even though hasArgs accepts
            // several.
            String limit = line.getOptionValue( LONG_OPT );
            ctx.setLimit(limit, DEFAULT_LIMIT_VALUE);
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
