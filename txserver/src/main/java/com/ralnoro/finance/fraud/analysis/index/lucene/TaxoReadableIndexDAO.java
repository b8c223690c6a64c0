/*
 * Runs faceted searches against a taxonomy-backed index. Each method collects matching hits into a
 * FacetsCollector using the searcher that TaxoReadableIndexResource provides, builds Facets from
 * them, and passes these to the inherited getResults with the limit and output fields. facetsOnly
 * derives the facets from the request's aggregations through MultiFacetsCreator. facetsWithSearch
 * parses a query string. drillDownFacets and drillSidewaysFacets build a DrillDownQuery from
 * strings that the configuration turns into a dimension and its paths.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregationVisitor;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class TaxoReadableIndexDAO<V, PK extends Serializable> extends LuceneFacetReadableIndexDAO<V, PK> {

	private final TaxoReadableIndexResource<V, PK> ir;

	public TaxoReadableIndexDAO(FacetReadableIndexResource<V, PK> resource, Class<V> type) {
		// The configuration is obtained by a static helper because nothing can use the instance
		// before the super call.
		super(resource, type, getLuceneConfiguration(resource));
		ir = (TaxoReadableIndexResource<V, PK>) resource;
	}

	private static <V, PK extends Serializable> GuidedRuleConfigAdapter getLuceneConfiguration(
			FacetReadableIndexResource<V, PK> resource) {
		// Throws ClassCastException unless the resource is a TaxoReadableIndexResource.
		return (GuidedRuleConfigAdapter) ((TaxoReadableIndexResource<V, PK>) resource).getIndexConfiguration();
	}

	@Override
	public List<FacetResult> facetsOnly(Query query, SearchPayloadDTO payload, int limit, String... outputFields)
			throws IndexException, IOException, ParseException {
		FacetsCollector fc = new FacetsCollector();
		// Every match is collected for counting, and no top hits are kept.
		ir.getIndexSearcher().search(query, fc);

		// A new creator is made on each call, so dimensions from one request never leak into
		// another.
		BucketAggregationVisitor<Facets, MultiFacetsCreator.MultiFacetsParams> visitor = new MultiFacetsCreator(
				super.getLuceneConfiguration().getRegistry());
		MultiFacetsCreator.MultiFacetsParams params = new MultiFacetsCreator.MultiFacetsParams(ir, fc, query, null);
		Facets facets = null;

		if (payload == null || payload.getAggregations() == null || payload.getAggregations().isEmpty()) {
			// Without aggregations, counts cover every taxonomy dimension.
			facets = new FastTaxonomyFacetCounts(ir.getTaxoReader(), ir.getFacetConfig(), fc);
		} else {
			Map<String, Aggregation> aggregations = payload.getAggregations();
			if (aggregations != null) {
				if (outputFields == null || outputFields.length == 0) {
					// By default the aggregation names become the output fields. For example,
					// aggregations "merchant" and "amount" with no fields given yield ["merchant",
					// "amount"].
					outputFields = aggregations.keySet().toArray(new String[0]);
				}
				// Only the last non-null visitor result is kept. Non-bucket aggregations are ignored, so
				// facets stays null when none is a bucket aggregation.
				for (Map.Entry<String, Aggregation> entry : aggregations.entrySet()) {
					Aggregation agg = entry.getValue();
					if (agg instanceof BucketAggregation) {
						Facets visited = ((BucketAggregation) agg).accept(visitor, params);
						if (visited != null) {
							facets = visited;
						}
					}
				}
			}
		}

		return getResults(facets, limit, outputFields);
	}

	public List<FacetResult> facetsWithSearch(String queryStr, int limit, String... outputFields)
			throws IndexException, IOException, ParseException {
		Query query = getLuceneConfiguration().getQuery(queryStr);
		FacetsCollector fc = new FacetsCollector();
		// Unlike facetsOnly, this also gathers the top N hits, with N taken from the
		// configuration.
		FacetsCollector.search(ir.getIndexSearcher(), query, getLuceneConfiguration().getSearchableTopN(), fc);
		Facets facets = new FastTaxonomyFacetCounts(ir.getTaxoReader(), ir.getFacetConfig(), fc);
		return getResults(facets, limit, outputFields);
	}

	public List<FacetResult> drillDownFacets(String[] outputFields, int limit, String... facetsWithValuePaths)
			throws IOException, IndexException {

		DrillDownQuery q = new DrillDownQuery(ir.getFacetConfig());
		// Lucene ORs the values added under one dimension and ANDs different dimensions.
		for (String dimWithValuePaths : facetsWithValuePaths) {
			GuidedRuleConfigAdapter.LabelAndValues paths = getLuceneConfiguration().getPaths(dimWithValuePaths);
			q.add(paths.dim, paths.paths);
		}

		FacetsCollector fc = new FacetsCollector();
		FacetsCollector.search(ir.getIndexSearcher(), q, getLuceneConfiguration().getSearchableTopN(), fc);
		Facets facets = new FastTaxonomyFacetCounts(ir.getTaxoReader(), ir.getFacetConfig(), fc);
		return getResults(facets, limit, outputFields);
	}

	public List<FacetResult> drillSidewaysFacets(String[] outputFields, int limit, String... facetsWithValuePaths)
			throws IOException, IndexException {

		DrillDownQuery q = new DrillDownQuery(ir.getFacetConfig());
		for (String dimWithValuePaths : facetsWithValuePaths) {
			GuidedRuleConfigAdapter.LabelAndValues paths = getLuceneConfiguration().getPaths(dimWithValuePaths);
			q.add(paths.dim, paths.paths);
		}
		// Drill sideways counts each drilled dimension as if its own constraint were absent, so
		// sibling values keep their counts.
		DrillSideways ds = new DrillSideways(ir.getIndexSearcher(), ir.getFacetConfig(), ir.getTaxoReader());
		DrillSideways.DrillSidewaysResult result = ds.search(q, getLuceneConfiguration().getSearchableTopN());
		return getResults(result.facets, limit, outputFields);
	}

	@Override
	public IndexSearcher getLuceneSearcher() throws IndexException {
		// May return null when no underlying index resource was given.
		return ir.getIndexSearcher();
	}

}
