/*
 * Runs each query in the context against a read session over the named on-disk index, once per
 * outcome set, and merges the labelled results into one JSON string that is wrapped for the
 * caller. An index whose snapshot is unavailable yields a bare empty string instead of a wrapper.
 * The session is closed whether the search succeeds or fails. Query, select, schema, index-name,
 * window and limit options fill the context, and the -s/--search flag selects the action.
 */
package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.LimitOption;
import com.ralnoro.finance.fraud.analysis.actions.options.QueryOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.actions.options.WindowOption;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.lucene.JSONStringCollection;
import com.ralnoro.finance.fraud.analysis.index.lucene.JSONStringWrapper;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.UriUtils;

/**
 * The find action for exemplar interrogation from on disk indexes
 * 
 *
 * @see IndexSessionFactory
 * @see SimpleIndexSession
 * @see AbstractAction
 */
public class FindAction extends AbstractAction {

	private static final String SEARCH_INDEX = "Search Index";
	private static final String SEARCH = "search";
	private static final String S = "s";

	private static final Logger trace = LogManager.getLogger(FindAction.class);
	private final GuidedRuleConfigAdapter cfg;

	public FindAction(IndexSessionFactory factory, GuidedRuleConfigAdapter cfg) {
		super(factory);
		this.cfg = cfg;
		addOption(new QueryOption());
		addOption(new SelectOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
		addOption(new WindowOption());
		addOption(new LimitOption());
	}

	/**
	 * Executes the exemplar search request, iterates the queries by the
	 * user's outcome configuration obtaining set of results from an on disk
	 * index, then returns a JSON block of results
	 */
	@Override
	public Object execute(ActionContext ctx) throws TASException {

		int totalResults = 0;
		// Labels are URI-encoded with the JVM's default charset, not a fixed one.
		String encoding = Charset.defaultCharset().name();
		SimpleIndexSession<String, String> simpleSession = null;
		String ret = "";
		try {
			// Checked before any session is opened, so nothing needs closing on this early return
			// of an empty string.
			if (cfg.unavailableSnapshot(ctx.getSchemaName(), ctx.getIndexName())) {
				return ret;
			}
			simpleSession = getSessionFactory(IndexSessionFactory.class).openSimpleReadSession(ctx.getSchemaName(),
					ctx.getIndexName(), String.class);
			List<String> queries = ctx.getQueries();
			for (String query : queries) {
				List<String[]> outcomeList = ctx.getOutcomes();
				if (outcomeList != null) {
					//add a use case of no outcome at all
					if(outcomeList.isEmpty()){
						// The empty array is added to the context's own list, so it stays there
						// for later queries in this loop and for any later reader of the context;
						// each query then runs once with no outcomes.
						outcomeList.add(new String[]{});
					}
					for (String[] outcomes : outcomeList) {
						Collection<String> find = simpleSession.find(query, outcomes);
						String encQueryStr = UriUtils.encodeQuery(query, encoding);
						// Each pass adds its labelled result to the one JSON object, so no result is dropped.
						String found = JSONStringCollection.wrapLabel(encQueryStr, find);
						// Splices the new object into the accumulated one by dropping the last
						// character of ret and the first character of found and joining them with
						// a comma, so {"a":[1]} and {"b":[2]} become {"a":[1],"b":[2]}.
						ret = ret.isEmpty() ? found : ret.substring(0, ret.length() - 1) + "," + found.substring(1);
						// Counts the found items over all queries and outcomes; the total is used
						// only for the log line.
						totalResults = find.size() + totalResults;
					}
				}
			}
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
			// Any failure, including one from the session or from encoding, is logged and rethrown
			// as TASException, and the finally block still closes the session.
			throw new TASException(e.getMessage(), e);
		} finally {
			if (simpleSession != null) {
				simpleSession.close();
			}
		}

		// An empty ret, from no queries or a null outcome list, is still wrapped, unlike in the
		// unavailable-snapshot case.
		JSONStringWrapper wrapper = new JSONStringWrapper(ret);

		trace.info(totalResults + " results");

		return wrapper;
	}

	/**
	 * Initialize the option groups for the action
	 */
	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		// A flag with no argument, -s/--search; both updateContext overloads pass the same long
		// name to the base class.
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
