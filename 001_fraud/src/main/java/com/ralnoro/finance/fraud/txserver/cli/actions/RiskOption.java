/*
 * Registers a -r/--risk option and, when it appears on a parsed command line, stores its value on
 * the ActionContext through setRisk.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractOption;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class RiskOption extends AbstractOption {
  private static final String LONG_OPT = "risk";
  private static final String ARGNAME = "fraud ovelay with facets";
  private static final String DESCRIPTION = "[Option] risk scores ";
  private static final String SHORT_OPT = "r";

  @Override
  protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
    if (line.hasOption(LONG_OPT)) {
      // getOptionValue yields only the first value, so further values allowed by hasArgs are not
      // stored; without the option the context is left unchanged.
      String risk = line.getOptionValue(LONG_OPT);
      ctx.setRisk(risk);
    }
    return ctx;
  }

  @Override
  protected Options initOption(Options options) {

    // Builder settings are static and consumed by create, so they must all be set just before it.
    OptionBuilder.withLongOpt(LONG_OPT);
    OptionBuilder.withArgName(ARGNAME);
    OptionBuilder.hasArgs(Integer.MAX_VALUE);
    OptionBuilder.withDescription(DESCRIPTION);

    Option opt = OptionBuilder.create(SHORT_OPT);

    return options.addOption(opt);
  }

}
