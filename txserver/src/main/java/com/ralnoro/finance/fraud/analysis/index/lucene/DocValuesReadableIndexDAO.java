/*
 * Read-only facet DAO over a Lucene index resource: searches run on the resource's IndexSearcher,
 * and facetsOnly counts facet values from sorted-set doc values for the documents matching a
 * query, then hands the counts to the inherited getResults. The resource must be a
 * LuceneReadableIndexResource, since both the constructor and the configuration helper cast it.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.MultiFacets;
import org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class DocValuesReadableIndexDAO<V, PK extends Serializable> extends LuceneFacetReadableIndexDAO<V, PK> {
	
	private final LuceneReadableIndexResource<V, PK> ir;
	
	public DocValuesReadableIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
		super(resource, type, getLuceneConfiguration(resource));
		
		this.ir = (LuceneReadableIndexResource<V, PK>) resource;
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <V,PK extends Serializable> GuidedRuleConfigAdapter getLuceneConfiguration(ReadableIndexResource<V,PK> resource) {
		LuceneReadableIndexResource<V,PK> ir = (LuceneReadableIndexResource<V,PK>) resource;
		return (GuidedRuleConfigAdapter) ir.getIndexConfiguration();
	}
	
	@Override
	public IndexSearcher getLuceneSearcher() throws IndexException
	{
		return ir.getIndexSearcher();
	}

	@Override
	public List<FacetResult> facetsOnly(Query query, SearchPayloadDTO payload, int limit, String... outputFields) throws IndexException, IOException, ParseException {
		FacetsCollector fc = new FacetsCollector();
		
		ir.getIndexSearcher().search(query, fc);

		// Retrieve results
		int maxDoc = ir.getIndexSearcher().getIndexReader().maxDoc();
		// An empty index (maxDoc 0) returns getResults with no facets and no output fields, before
		// any doc-values reader state is built.
		if ( maxDoc==0 ) return getResults((Facets) null, limit, (String[]) null);
		
		System.out.println("maxDoc=" + maxDoc);

		Map<String, Facets> dimToFacets = new HashMap<String, Facets>();
		SortedSetDocValuesReaderState state = new DefaultSortedSetDocValuesReaderState(ir.getIndexSearcher().getIndexReader());
		Facets counts = new SortedSetDocValuesFacetCounts(state, fc);
		// A single counts object serves all dimensions: each dimension found in the reader state
		// maps to it, so MultiFacets answers every dimension from the same counts.
		for (String dim : state.getPrefixToOrdRange().keySet()) {
			dimToFacets.put(dim, counts);
		}
		Facets facets = new MultiFacets(dimToFacets);

		return getResults(facets, limit, outputFields);
	}
}
