/*
 * Defines the required n/idx command-line option and copies its parsed value into the
 * ActionContext as the index name. initOption registers the definition with a commons-cli Options
 * set, and updateContext reads the parsed CommandLine. The context is left unchanged when the
 * option is absent.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class IndexNameOption extends AbstractOption {

    private final static String LONG_OPT = "idx";
    private final static String ARGNAME = "index name";
    private final static String DESCRIPTION = "[Option] required to access the correct index";
    private final static String SHORT_OPT = "n";

    @Override
    protected ActionContext updateContext(ActionContext ctx,
            CommandLine line) {
        if (line.hasOption( LONG_OPT ) ) {
            String idxName = line.getOptionValue( LONG_OPT );
            ctx.setIndexName(idxName);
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
        // Marked required, so a commons-cli parser given these Options rejects a command line that
        // lacks -n or --idx.
        builder.required();
        Option opt = builder.build();
        return options.addOption(opt );
    }
}
