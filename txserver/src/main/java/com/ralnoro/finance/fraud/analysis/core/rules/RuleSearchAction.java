/*
 * Runs a rule-count search against the core schema. execute builds an Elasticsearch client from
 * the configured REST URI and turns the context's time offset and period, first query, index name,
 * page size and schema into a search request. It returns the result map for that query. The
 * updateContext overrides accept a context only when its schema is the core schema, then delegate
 * with the "search" option name that initOptionGroups registers.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.QueryOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchClient;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchRepository;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Performs rule count searches against the core schema.
 */
public class RuleSearchAction extends AbstractAction {
	/** Search option description */
	private static final String RUL_SEARCH_COUNTS = "Rule Search Counts";
	/** Search option long name */
	private static final String RUL_SEARCH = "search";
	/** Search option short name */
	private static final String RUL_S = "S";
	private static final Logger trace = LogManager.getLogger(RuleSearchAction.class);

	private final RuleMetricConfigAdapter cfg;

	/**
	 * Create a new rule search action.
	 *
	 * @param source   index session factory
	 * @param cfg rule metric configuration
	 */
	public RuleSearchAction(final IndexSessionFactory source, final RuleMetricConfigAdapter cfg) {
		super(source);
		this.cfg = cfg;
		this.addOption(new QueryOption());
		this.addOption(new SelectOption());
		this.addOption(new SchemaOption());
		this.addOption(new IndexNameOption());
	}
	@Override
	public Object execute(ActionContext ctx) throws TASException {
		Map<String, FieldValuesTreeNodeDto> ret=null;
		if (trace.isTraceEnabled()) {
			trace.info("Context:" + ctx);
		}
		try {
			// A new client and repository are built on every execute call from the REST URI in the
			// rule metric configuration.
			ClientConfig config = new ClientConfig(this.cfg.getRestURI(true));
			ElasticSearchClient client = new ElasticSearchClient(config);
			ElasticSearchRepository repo = new ElasticSearchRepository(client);
			Long tsOffset = ctx.getTsOffset();
			// The end of the search window is derived from the context's timestamp offset; the
			// period string is passed through to the request as is.
			DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
			String tsPeriod = ctx.getTsPeriod();
			DateTimeUtils.getStartDt(endDt, tsPeriod);
			int limit = ctx.getLimit();
			boolean risk = false;
			// Only the first query is used; with no queries the request carries a null query
			// string.
			String queryStr = ctx.getQueries().isEmpty() ? null : ctx.getQueries().get(0);
			String name = ctx.getIndexNameLowerCase();
			String fields = null;
			String schema = ctx.getSchemaNameLowerCase();
			FVTSearchRequest req = new FVTSearchRequest.Builder()
					.setQueryString(queryStr)
					.setTimeOffset(endDt)
					.setTimePeriod(tsPeriod)
					.setName(name)
					.setCSVFields(fields)
					.setPageSize(limit)
					.setSchema(schema)
					.build();
			FVTResponse resp = repo.search(req);
			// A null result is replaced with an empty ordered map, so callers always receive a
			// map.
			ret = resp.getResult(queryStr);
			if (ret == null) {
				ret = new LinkedHashMap<String, FieldValuesTreeNodeDto>();
			}
		} catch (Exception e) {
			// Any failure while building or running the search is rethrown as a TASException
			// carrying the original message and cause.
			throw new TASException(e.getLocalizedMessage(), e);
		}
		return ret;
	}
	@Override
	/**
	 * Adds the rule search option to the option group
	 * @param group
	 * @return option group
	 */
	public OptionGroup initOptionGroups(OptionGroup group) {
		final OptionGroup ret=super.initOptionGroups(group);
		// A flag option without an argument, short name "S" and long name "search".
		final Option opt = new Option(RUL_S, RUL_SEARCH, false, RUL_SEARCH_COUNTS);
		return ret.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		// The schema check runs first, so super.updateContext is not called for a non-core schema.
		return isValidSchema(ctx.getSchemaName(), ctx.getIndexNameLowerCase()) &&
				super.updateContext(ctx, line, RUL_SEARCH);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return isValidSchema(ctx.getSchemaName(), ctx.getIndexNameLowerCase()) &&
				super.updateContext(ctx, uri, query, RUL_SEARCH);
	}
	/**
	 * Check if schema is valid
	 *
	 * @param schemaName
	 * @param index
	 * @return true if valid, else false
	 */
	private boolean isValidSchema(final String schemaName, final String index) {
		// Case-insensitive match against the core connector's schema name; a null schema name
		// yields false.
		return ConnectorType.CORE.schemaName().equalsIgnoreCase(schemaName);
	}
}
