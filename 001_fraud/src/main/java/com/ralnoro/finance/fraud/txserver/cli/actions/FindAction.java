/*
 * Command action that runs each query in the context against a read session on one schema and
 * index, and returns all results as a single JSON string inside a JSONStringWrapper. The
 * constructor registers options for query, select, schema, index name, window and limit, and the
 * search flag selects this action. The session is opened only when the configuration reports a
 * snapshot for that schema and index, and an opened session is closed in the finally block.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.txserver.index.lucene.JSONStringCollection;
import com.ralnoro.finance.fraud.txserver.index.lucene.JSONStringWrapper;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;
import org.springframework.web.util.UriUtils;

public class FindAction extends AbstractAction {
	private static final String SEARCH_INDEX = "Search Index";
	private static final String SEARCH = "search";
	private static final String S = "s";
	private static final Logger trace = Logger.getLogger(FindAction.class);
	private final LuceneConfiguration cfg;

	public FindAction(IndexSessionFactory factory, LuceneConfiguration cfg) {
		super(factory);
		this.cfg = cfg;
		addOption(new QueryOption());
		addOption(new SelectOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
		addOption(new WindowOption());
		addOption(new LimitOption());
	}

	@Override
	protected Object execute(ActionContext ctx) throws TASException {
		int totalResults = 0;
		// The platform default charset is used to URI-encode each query before it becomes a label
		// in the output.
		String encoding = Charset.defaultCharset().name();
		SimpleIndexSession<String, String> simpleSession = null;
		String ret = "";
		// With no snapshot, the method returns the empty string itself rather than a wrapper, and
		// logs no result count.
		if (!cfg.isSnapshotAvailable(ctx.getSchemaName(), ctx.getIndexName())) {
			return ret;
		}
		try {
			simpleSession = getIndexSessionFactory().openSimpleReadSession(ctx.getSchemaName(), ctx.getIndexName(),
					String.class);

			List<String> queries = ctx.getQueries();
			for (String query : queries) {
				List<String[]> outcomeList = ctx.getOutcomes();
				// A null outcome list skips the query entirely. An empty list gets one empty array
				// added, so the query then runs once with no outcomes.
				if (outcomeList != null) {
					if (outcomeList.isEmpty())
						outcomeList.add(new String[0]);
					for (String[] outcomes : outcomeList) {
						Collection<String> find = simpleSession.find(query, outcomes);
						String encQueryStr = UriUtils.encodeQuery(query, encoding);
						// Each pass adds its labelled result to the one JSON object, so no result is dropped.
						String found = JSONStringCollection.wrapLabel(encQueryStr, find);
						// The join drops the last character of ret and the first character of
						// found and puts a comma between them; for example, "{A}" and "{B}" give
						// "{A,B}". The first result is taken as it is.
						ret = ret.isEmpty() ? found : ret.substring(0, ret.length() - 1) + "," + found.substring(1);
						// Sums result sizes across every query and outcome pair, and is used only
						// in the log line.
						totalResults = find.size() + totalResults;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, checked or not, is logged and rethrown as TASException, and the finally
			// block still closes the session.
			trace.error(e.getLocalizedMessage(), e);
			throw new TASException(e.getMessage(), e);
		} finally {
			if (simpleSession != null)
				simpleSession.close();
		}
		JSONStringWrapper wrapper = new JSONStringWrapper(ret);
		trace.info(totalResults + " results");
		return wrapper;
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
		@SuppressWarnings("static-access")
		Option opt = new Option(S, SEARCH, false, SEARCH_INDEX);
		return ret.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		return super.updateContext(ctx, line, SEARCH);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return super.updateContext(ctx, uri, query, SEARCH);
	}
}
