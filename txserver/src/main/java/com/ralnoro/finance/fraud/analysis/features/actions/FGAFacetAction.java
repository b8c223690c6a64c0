/*
 * Runs a facet (aggregation) count query against Elasticsearch and returns the results as a map of
 * tree nodes. execute builds a new client from the configured REST URI, derives a time window from
 * the context's offset and period, and sends a search whose aggregations come from the request
 * body. initOptionGroups adds an "f"/"facets" command-line switch. Both updateContext overloads
 * accept a context only when its schema name matches the native Elasticsearch connector's schema.
 */
package com.ralnoro.finance.fraud.analysis.features.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.QueryOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.features.ModelScoreConfigAdapter;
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

public class FGAFacetAction extends AbstractAction {
	/**
	 * Description text shown for the facets switch in the command-line help.
	 */
	private static final String FGA_FACET_COUNTS = "FGA Facet Counts";
	/**
	 * Long option name, also passed to the parent's updateContext as the key that identifies this
	 * action.
	 */
	private static final String FGA_FACETS = "facets";
	/**
	 * Short option name of the facets switch.
	 */
	private static final String F = "f";
	private static final Logger trace = LogManager.getLogger(FGAFacetAction.class);
	/**
	 * Supplies the REST URI that execute builds its Elasticsearch client from.
	 */
	private final ModelScoreConfigAdapter cfg;
	
	public FGAFacetAction(IndexSessionFactory factory,
			ModelScoreConfigAdapter cfg) {
		super(factory);
		this.cfg=cfg;
		addOption(new QueryOption());
		addOption(new SelectOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
	}

	@Override
	/* 
	 * ES Aggregation items
	 */
	public Object execute(ActionContext ctx) throws TASException {
		// Stays null until the search returns; a null result is replaced by an empty map before
		// returning.
		Map<String,FieldValuesTreeNodeDto> ret=null;
		if ( trace.isTraceEnabled() ) {
			trace.info("Context:"+ctx);
		}
		// Any failure while building or running the search is rethrown as a TASException that
		// keeps the original message and cause.
		try {
			// A new client and repository are built on every call; nothing is cached between
			// executions.
			ClientConfig config=new ClientConfig(cfg.getRestURI(true));
			ElasticSearchClient client=new ElasticSearchClient(config);
			ElasticSearchRepository repo=new ElasticSearchRepository(client);
			// The offset may be null. In that case the end time is still computed, but null is
			// passed as the query's upper bound, so only the start time limits the range.
			Long tsOffset = ctx.getTsOffset();
			DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
			String tsPeriod = ctx.getTsPeriod();

			// The start of the window is derived from the end time and the period string.
			DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);
			// Only the first query is used; an empty query list sends a null query string.
			String queryStr = ctx.getQueries().isEmpty() ? null : ctx.getQueries().get(0);
			String name = ctx.getIndexNameLowerCase();
			ctx.getLimit();
			String fields = null;
			String schema = ctx.getSchemaNameLowerCase();
			boolean risk = false;
			// Page size is zero and no CSV fields are set; the aggregations are taken as given
			// from the request body.
			FVTSearchRequest req = new FVTSearchRequest.Builder()
					.setQueryString(queryStr,"CMX_CREATE_TIMESTAMP", startDt, (tsOffset == null) ? null : endDt)
					.setTimeOffset(endDt)
					.setTimePeriod(tsPeriod)
					.setName(name)
					.setCSVFields(fields)
					.setPageSize(0L)
					.setSchema(schema)
					.setAggregations(ctx.getBody().getAggregations())
					.build();
			FVTResponse resp = repo.search(req);
			// Results are looked up with the same query string that was sent, which may be null.
			ret = resp.getResult(queryStr);
			// Callers always get a map, never null; an empty result becomes an empty
			// insertion-ordered map.
			if (ret == null) {
				ret = new LinkedHashMap<>();
			}
		}catch (Exception e) {
			throw new TASException(e.getLocalizedMessage(),e);
		}
		return ret;

	}

	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		// The switch takes no argument.
		Option opt = new Option(F, FGA_FACETS, false, FGA_FACET_COUNTS);
		return ret.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		// The schema check runs first, so the parent's updateContext is never called for other
		// schemas.
		return isValidSchema(ctx.getSchemaName()) && super.updateContext(ctx, line, FGA_FACETS);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return isValidSchema(ctx.getSchemaName()) && super.updateContext(ctx, uri, query, FGA_FACETS);
	}

	/**
	 * Compares case-insensitively; a null schema name gives false.
	 */
	private boolean isValidSchema(String schemaName) {
		return ConnectorType.FGR_NATIVE_ES_CLIENT.schemaName().equalsIgnoreCase(schemaName);
	}


}
