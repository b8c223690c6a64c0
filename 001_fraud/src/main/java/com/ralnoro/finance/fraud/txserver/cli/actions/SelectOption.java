/*
 * Registers a -o/--out option taking a list of field names and adds them to the ActionContext as
 * one outcome array, which StatsAction reads as a set of fields and TaxoFindAction pairs with its
 * queries.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractOption;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class SelectOption extends AbstractOption {
  private static final String OUT = "out";
  private static final String O = "o";
  private static final String ARGNAME = "list of fields";
  private static final String DESCRIPTION = "[Option] list of fields to output";

  @Override
  protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
    String[] ret = null;
    // All values from one parse go in as a single array; when the option is absent nothing is
    // added.
    if (line.hasOption(OUT)) {
      ret = line.getOptionValues(OUT);
    }
    if (ret != null) {
      ctx.addOutcomes(ret);
    }

    return ctx;
  }

  @Override
  protected Options initOption(Options options) {
    OptionBuilder.withLongOpt(OUT);
    OptionBuilder.withArgName(ARGNAME);
    OptionBuilder.hasArgs(Integer.MAX_VALUE);
    OptionBuilder.withDescription(DESCRIPTION);
    Option opt = OptionBuilder.create(O);
    opt.isRequired();
    return options.addOption(opt);
  }

}
