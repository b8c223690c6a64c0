/*
 * Looks up the Lucene index held in the configured index type's snapshot for the context's schema
 * and index name, and returns it unchanged without reading any data from it. The constructor
 * registers the schema and index-name options that fill the context. The -c/--counts flag, added
 * to the option group, selects this action on the command line or in a request URI.
 */
package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneSnapshot;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;

import java.net.URI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CountAction extends AbstractAction {

	private static final Logger trace = LogManager.getLogger(CountAction.class);

	private static final String COUNT_DATA = "Count Data";

	private static final String COUNTS = "counts";
	private static final String C = "c";

	private final TxDAO dao;
	private final GuidedRuleConfigAdapter cfg;

	public CountAction(IndexSessionFactory factory, TxDAO dao, GuidedRuleConfigAdapter cfg) {
		super(factory);
		this.dao = dao;
		this.cfg = cfg;

		addOption(new SchemaOption());
		addOption(new IndexNameOption());
	}

	@Override
	public Object execute(ActionContext ctx) throws TASException {
		Object index = null;

		// The snapshot is keyed by schema name; when that schema has none, execute returns null
		// rather than failing.
		LuceneSnapshot snapshot = cfg.getIndexType().getSnapshot(ctx.getSchemaName());
		if (snapshot != null)
			index = snapshot.getLuceneIndex(ctx.getIndexName());

		return index;
	}

	/**
	 * Initialize the option groups for the action
	 */
	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		// A flag that takes no argument, -c or --counts, described by the text "Count Data".
		Option opt = new Option(C, COUNTS, false, COUNT_DATA);
		return ret.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		// Both overloads pass the same long option name as initOptionGroups registers, so the two
		// must stay in step.
		return super.updateContext(ctx, line, COUNTS);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return super.updateContext(ctx, uri, query, COUNTS);
	}

}
