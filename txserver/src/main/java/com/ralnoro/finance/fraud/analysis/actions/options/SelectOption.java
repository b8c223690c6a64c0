/*
 * Defines the required o/out command-line option that lists the fields to output, and adds every
 * parsed value to the ActionContext. initOption registers the definition with a commons-cli
 * Options set, and updateContext reads the parsed CommandLine.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class SelectOption extends AbstractOption {

    private final static String OUT = "out";
    private final static String O = "o";
    private final static String ARGNAME = "list of fields";
    private final static String DESCRIPTION = "[Option] list of fields to output";

    @Override
    protected ActionContext updateContext(ActionContext ctx,
            CommandLine line) {
        String[] ret = null;
        if (line.hasOption( OUT ) ) {
            ret = line.getOptionValues( OUT );
        }
        // All values are passed on here, not just the first. Nothing is added when the option is
        // absent, because ret then stays null.
        if (ret != null)
            ctx.addOutcomes(ret);
        return ctx;
    }

    @SuppressWarnings("static-access")
    @Override
    protected org.apache.commons.cli.Options initOption( org.apache.commons.cli.Options options) {
        Option.Builder builder = Option.builder( O );
        builder.longOpt( OUT );
        builder.argName( ARGNAME );
        builder.hasArgs();
        builder.desc( DESCRIPTION );
        builder.required();
        Option opt = builder.build();
        return options.addOption(opt );
    }
}
