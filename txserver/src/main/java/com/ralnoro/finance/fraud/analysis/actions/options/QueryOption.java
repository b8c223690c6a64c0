/*
 * Defines the required q/query command-line option and joins all of its values into one query
 * expression added to the ActionContext. initOption registers the definition with a commons-cli
 * Options set, and updateContext builds the expression from the parsed CommandLine.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class QueryOption extends AbstractOption {

    private final static String Q = "q";
    private final static String QUERY_EXPRESSION = "[Option] query expression";
    private final static String EXPRESSION = "expression";
    private final static String QUERY = "query";

    @Override
    protected ActionContext updateContext(ActionContext ctx,
            CommandLine line) {
        StringBuilder ret = new StringBuilder();
        if (line.hasOption( QUERY ) ) {
            String[] optionValues = line.getOptionValues(QUERY);
            if (optionValues != null) {
                for (int i = 0; i < optionValues.length; i++) {
                    // Each value is followed by one space, so the values amount, > and 5 become
                    // "amount > 5 " with a trailing space.
                    ret.append( optionValues[i] ); ret.append( " " );
                }
            }
        }
        // This runs even when the option is absent, and then adds an empty string to the context.
        ctx.addQuery(ret.toString());
        return ctx ;
    }

    @SuppressWarnings("static-access")
    @Override
    protected org.apache.commons.cli.Options initOption( org.apache.commons.cli.Options options) {
        Option.Builder builder = Option.builder( Q );
        builder.longOpt( QUERY );
        builder.argName( EXPRESSION );
        builder.hasArgs();
        builder.desc( QUERY_EXPRESSION );
        builder.required();
        Option opt = builder.build();
        opt.isRequired();
        return options.addOption(opt );
    }
}
