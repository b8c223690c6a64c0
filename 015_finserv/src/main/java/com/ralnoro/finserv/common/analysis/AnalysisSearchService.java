/*
 * Routes each search, count, aggregate, facet and field-count call to a SearchAPI backend chosen
 * by schema name. The constructor registers four schema keys: three on the same TAS repository and
 * one on the Elasticsearch repository. Every public operation finds its backend through
 * getRepository, which upper-cases the name and rejects unknown ones, then passes the criteria on
 * unchanged.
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

public class AnalysisSearchService {

    public static final String ESDB = "ESDB";
    private static final String TASDB = "TASDB_0";
    private static final String FGDB = "FGDB";
    private static final String FMCORE_RULES = "FMCORE.RULES";
    public static final String BEAN_NAME = "analysisSearchService";

    /**
     * Keys are stored upper-case to match the upper-casing in getRepository, so a key added in
     * lower case here could never be found.
     */
    private Map<String, SearchAPI> repositories = new HashMap<>();

    @Inject
    public AnalysisSearchService(TASRepository tasRepository, ElasticSearchRepository elasticSearchRepository) {
        this.repositories.put(TASDB, tasRepository);
        this.repositories.put(ESDB, elasticSearchRepository);
        this.repositories.put(FGDB, tasRepository);
        this.repositories.put(FMCORE_RULES, tasRepository);
    }

    /**
     * The overload is chosen by the static type of the criteria, so a TASSearchRequest goes to the
     * TAS search method of whichever backend the schema names.
     */
    public SearchResponse search(String schema, SearchRequest criteria) throws IOException {
        return getRepository(schema).search(criteria);
    }

    public FVTResponse search(String schema, FVTSearchRequest criteria) throws IOException {
        return getRepository(schema).search(criteria);
    }
    
    public TASSearchResponse search(String schema, TASSearchRequest criteria) {
    	return getRepository(schema).search(criteria);
    }

    public SearchAPI getRepository(String schema) {
        // Lookup ignores case, so "fgdb" becomes "FGDB" and yields the TAS repository. A null
        // schema throws NullPointerException here.
        SearchAPI searchAPI = this.repositories.get(schema.toUpperCase());
        if (searchAPI == null) {
            // The message lists the registered keys in HashMap order, so callers can see which
            // schema names are accepted.
            throw new IllegalArgumentException(schema + " is not supported - only" + repositories.keySet());
        }
        return searchAPI;
    }

	public TASSearchResponse aggregate(String schema, TASSearchRequest criteria) {
		return getRepository(schema).aggregate(criteria);
	}

	public TASSearchResponse facets(String schema, TASSearchRequest criteria) {
		return getRepository(schema).facets(criteria);
	}

	public FieldCountResponse fieldCounts(String schema, FieldCountRequest criteria) {
		return getRepository(schema).fieldCounts(criteria);
	}

	public FVTResponse count(String schema, FVTSearchRequest criteria) throws IOException {
		return getRepository(schema).count(criteria);
	}

}
