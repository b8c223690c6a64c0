/*
 * Command action that returns the Lucene index description for the schema and index name held in
 * the request context. It registers the schema and index-name options and adds a counts flag to
 * the action group. It passes counts as its name when the base class updates the context from a
 * command line or a URI.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneSnapshot;

import java.net.URI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;

public class CountAction extends AbstractAction {
	private static final Logger trace = Logger.getLogger(CountAction.class);

	private static final String COUNT_DATA = "Count Data";

	private static final String COUNTS = "counts";

	private static final String C = "c";

	private final TxDAO dao;
	private final LuceneConfiguration cfg;

	public CountAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg) {
		super(factory);
		this.dao = dao;
		this.cfg = cfg;
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
	}

	@Override
	protected Object execute(ActionContext ctx) throws TASException {
		// Starts from a bare index built from the requested name with a null second argument. This
		// object is what gets returned when the schema has no snapshot.
		LuceneIndex index = new LuceneIndex(ctx.getIndexName(), null);
		LuceneSnapshot snapshot = cfg.getIndexType().getSnapshot(ctx.getSchemaName());
		// When a snapshot exists, the snapshot's index for that name replaces the placeholder.
		if (snapshot != null) {
			index = snapshot.getLuceneIndex(ctx.getIndexName());
		}
		return index;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finance.fraud.txserver.cli.AbstractAction#initOptionGroups(org
	 * .apache.commons.cli.OptionGroup)
	 */
	@Override
	protected OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		// Adds a flag option -c/--counts, which takes no argument, to the group built by the base
		// class.
		@SuppressWarnings("static-access")
		Option opt = new Option(C, COUNTS, false, COUNT_DATA);
		return ret.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		// Both updateContext overloads pass the same long name, counts, so command-line and URI
		// requests use one key for this action.
		return super.updateContext(ctx, line, COUNTS);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return super.updateContext(ctx, uri, query, COUNTS);
	}
}
