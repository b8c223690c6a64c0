/*
 * Defines one command-line option, which registers itself in an Options set and later copies its
 * parsed value into an ActionContext.
 */
package com.ralnoro.finance.fraud.analysis.actions;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public abstract class AbstractOption {
    public AbstractOption() {
    }

    protected abstract ActionContext updateContext(final ActionContext ctx, final CommandLine line);
    
    protected abstract Options initOption(final Options opts);
}
