/*
 * Registers a -d/--schema option and copies its value into the ActionContext schema name, which
 * the actions here use to pick the snapshot or index resource to work on.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractOption;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class SchemaOption extends AbstractOption {
  private static final String LONG_OPT = "schema";
  private static final String ARGNAME = "current schema name";
  private static final String DESCRIPTION = "[Option] snapshot of the indices";
  private static final String SHORT_OPT = "d";

  @Override
  protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
    if (line.hasOption(LONG_OPT)) {
      // Only the first value is kept; without the option the context's schema name is left as it
      // was.
      String schemaName = line.getOptionValue(LONG_OPT);
      ctx.setSchemaName(schemaName);
    }
    return ctx;
  }

  @Override
  protected Options initOption(Options options) {

    // OptionBuilder holds these settings statically until create consumes them, so no other option
    // may be built between these calls.
    OptionBuilder.withLongOpt(LONG_OPT);
    OptionBuilder.withArgName(ARGNAME);
    OptionBuilder.hasArgs(Integer.MAX_VALUE);
    OptionBuilder.withDescription(DESCRIPTION);

    Option opt = OptionBuilder.create(SHORT_OPT);

    return options.addOption(opt);
  }

}
