/*
 * Defines the required dbts/dbtables command-line option and moves its parsed value into the
 * ActionContext. initOption adds the definition to a commons-cli Options set, and updateContext
 * later reads the parsed CommandLine. It returns the same context it was given, changed in place.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class DBTablesOption extends AbstractOption {

    private final static String DBTABLES = "dbtables";
    private final static String ARGNAME = "database table names";
    private final static String DESCRIPTION = "index the table name";
    private final static String DBTS = "dbts";

    @Override
    protected ActionContext updateContext(ActionContext ctx,
            CommandLine line) {
        if (line.hasOption( DBTABLES ) ) {
            // Only the first value is taken, although hasArgs lets several follow the flag, and it
            // goes to setDbType.
            String dbtable = line.getOptionValue(DBTABLES);
            ctx.setDbType(dbtable);
        }
        return ctx;
    }

    @SuppressWarnings("static-access")
    @Override
    protected org.apache.commons.cli.Options initOption(org.apache.commons.cli.Options options) {
        Option.Builder builder = Option.builder( DBTS );
        builder.longOpt( DBTABLES );
        builder.argName( ARGNAME );
        builder.hasArgs();
        builder.desc( DESCRIPTION );
        builder.required();
        Option opt = builder.build();
        return options.addOption(opt );
    }
}
