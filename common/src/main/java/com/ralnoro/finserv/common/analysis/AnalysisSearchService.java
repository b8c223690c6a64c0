/*
 * Routes each analysis request to a SearchAPI backend chosen by schema name. The constructor fills
 * a name-to-repository map once: the Elasticsearch repository serves ESDB, and the TAS repository
 * serves TASDB_0, FGDB and FMCORE.RULES. Every public operation resolves the schema through
 * getRepository and then passes the request unchanged to the matching SearchAPI method. Results
 * and exceptions therefore come straight from that repository.
 */
package com.ralnoro.finserv.common.analysis;

import com.ralnoro.finserv.common.analysis.data.api.SearchAPI;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchRepository;
import com.ralnoro.finserv.common.analysis.tas.TASRepository;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * This class is a facade for the analysis data service APIs, selecting the repository by schema name
 */
public class AnalysisSearchService
{
	public static final String ESDB = "ESDB";
	public static final String TASDB = "TASDB_0";
	private static final String FGDB = "FGDB";
	private static final String FMCORE_RULES = "FMCORE.RULES";
	public static final String BEAN_NAME = "analysisSearchService";

	/**
	 * Keys are upper-case schema names, and several keys share one repository instance.
	 */
	private Map<String, SearchAPI> repositories = new HashMap<>();

	@Inject
	public AnalysisSearchService(TASRepository tasRepository, ElasticSearchRepository elasticSearchRepository)
	{

		repositories.put(TASDB, tasRepository);
		repositories.put(ESDB, elasticSearchRepository);
		repositories.put(FGDB, tasRepository);
		repositories.put(FMCORE_RULES, tasRepository);
	}

	//search methods for resource based API approach

	public SearchResponse search(final String schema, final SearchRequest request)
			throws IOException
	{
		// The request's static type picks the overload, so one schema can serve SearchRequest,
		// FVTSearchRequest or TASSearchRequest.
		return getRepository(schema).search(request);
	}

	public FVTResponse search(final String schema, final FVTSearchRequest request)
			throws IOException
	{
		return getRepository(schema).search(request);
	}

	public TASSearchResponse search(final String schema, final TASSearchRequest request)
	{
		return getRepository(schema).search(request);
	}

	public SearchAPI getRepository(String schema)
	{
		// Lookup ignores the caller's case because only the argument is upper-cased, so
		// 'fmcore.rules' finds FMCORE.RULES; this needs every key to be stored in upper case. A
		// null schema throws NullPointerException here.
		SearchAPI searchAPI = repositories.get(schema.toUpperCase());
		if ( searchAPI == null )
		{
			// An unknown schema fails at once, and the message lists the supported keys taken from
			// the map.
			throw new IllegalArgumentException(schema + " is not supported - only" + repositories.keySet());
		}
		return searchAPI;
	}

	public TASSearchResponse aggregate(final String schema, final TASSearchRequest request)
	{
		return getRepository(schema).aggregate(request);
	}

	public TASSearchResponse facets(final String schema, final TASSearchRequest request)
	{
		return getRepository(schema).facets(request);
	}

	public FieldCountResponse fieldCounts(final String schema, final FieldCountRequest request)
	{
		return getRepository(schema).fieldCounts(request);
	}

	public FVTResponse count(final String schema, final FVTSearchRequest request)
			throws IOException
	{
		return getRepository(schema).count(request);
	}

}
