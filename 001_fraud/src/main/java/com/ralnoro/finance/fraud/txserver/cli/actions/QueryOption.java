/*
 * Registers a -q/--query option that accepts any number of values and, on parsing, joins them into
 * one query string that is added to the shared ActionContext.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractOption;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class QueryOption extends AbstractOption {

  private static final String Q    = "q";
  private static final String QUERY_EXPRESSION = "[Option] query expression";
  private static final String EXPRESSION       = "expression";
  private static final String QUERY            = "query";

  @Override
  protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
    // Each value is followed by a space, so values a and b give "a b "; when --query is absent, an
    // empty string is still passed to addQuery.
    StringBuilder ret = new StringBuilder();
    if(line.hasOption(QUERY)) {
      String []optionValues = line.getOptionValues(QUERY);
      if(optionValues != null) {
        for(int i = 0; i < optionValues.length; i++) {
          ret.append(optionValues[i]);
          ret.append(" ");
        }
      }
    }
    ctx.addQuery(ret.toString());
    return ctx;
  }

  @Override
  protected Options initOption(Options options) {
    // OptionBuilder keeps these settings in static state until create consumes and resets them, so
    // they must be set right before create and not mixed with another option's build.
    OptionBuilder.withLongOpt(QUERY);
    OptionBuilder.withArgName(EXPRESSION);
    OptionBuilder.hasArgs(Integer.MAX_VALUE);
    OptionBuilder.withDescription(QUERY_EXPRESSION);
    Option opt = OptionBuilder.create(Q);
    opt.isRequired();
    return options.addOption(opt);
  }

}
