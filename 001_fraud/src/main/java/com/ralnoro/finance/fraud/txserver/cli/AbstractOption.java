/*
 * Contract for a single command-line option: register it in Options, then copy its parsed value
 * into a context.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public abstract class AbstractOption {
	protected abstract ActionContext updateContext(ActionContext ctx, CommandLine line);
	protected abstract Options initOption(Options opts);
}
