/*
 * Defines the required d/schema command-line option and stores its parsed value in the
 * ActionContext as the schema name. initOption registers the definition with a commons-cli Options
 * set, and updateContext reads the parsed CommandLine. It returns the context it was given.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class SchemaOption extends AbstractOption {

    private final static String LONG_OPT = "schema";
    private final static String ARGNAME = "current schema name";
    private final static String DESCRIPTION = "[Option] snapshot of the indices";
    private final static String SHORT_OPT = "d";

    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        if (line.hasOption(LONG_OPT)) {
            String schemaName = line.getOptionValue(LONG_OPT);
            ctx.setSchemaName(schemaName);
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
        // required(true) has the same effect as required(), so a commons-cli parser rejects input
        // without -d or --schema.
        builder.required(true);
        Option opt = builder.build();
        return options.addOption(opt );
    }
}
