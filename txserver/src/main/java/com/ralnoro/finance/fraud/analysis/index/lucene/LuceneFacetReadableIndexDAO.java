/*
 * Answers facet and count queries over a Lucene index. Subclasses supply the searcher and the
 * Query-based facetsOnly. This class parses query strings through the config, combines them with
 * window scopes into BooleanQuery filters, and pairs base results with numerator results as
 * RatioFacetResult. It then turns them into a FieldValuesTreeNodeDto tree: a root, one node per
 * facet dimension and one per label, with counts and a total that percentages use.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.AbstractIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finance.fraud.analysis.index.stream.Window;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNodeDto;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public abstract class LuceneFacetReadableIndexDAO<V, PK extends Serializable>
	implements FacetIndexDAO {

	/**
	 * Supplies the schema and index names used to look up the LuceneIndex in the config's current
	 * snapshot.
	 */
	private final AbstractIndexResource<V, PK> resource;
	private final Class<V> type;
	private final GuidedRuleConfigAdapter cfg;
	
	public LuceneFacetReadableIndexDAO(AbstractIndexResource<V, PK> resource,
			Class<V> type, GuidedRuleConfigAdapter cfg) {
		super();
		this.resource = resource;
		this.type = type;
		this.cfg = cfg;
	}
	
	public abstract IndexSearcher getLuceneSearcher() throws IndexException;
	
	public abstract List<FacetResult> facetsOnly(Query query, SearchPayloadDTO payload,
			int limit, String... outputFields) throws IndexException, IOException, ParseException;
	
	/**
	 * Parses the string with the config's parser, then delegates to the abstract Query overload.
	 */
	public List<FacetResult> facetsOnly(String queryStr, SearchPayloadDTO payload,
			int limit, String... outputFields) throws IndexException, IOException, ParseException {
		Query query = getLuceneConfiguration().getQuery(queryStr);
		return facetsOnly(query, payload, limit, outputFields);
	}
	
	
	protected GuidedRuleConfigAdapter getLuceneConfiguration() {
		return cfg;
	}

	protected List<FacetResult> getResults(Facets facets, int limit, String... outputFields)
			throws IOException {
		List<FacetResult> results = new ArrayList<>();
		// A null field array yields an empty list, and blank names are skipped after trimming.
		if (outputFields != null) {
			for (String field : outputFields) {
				String trimField = field.trim();
				if (!trimField.isEmpty()) {
					FacetResult allResults = null;
					try {
						// An empty path asks for the top labels directly under the dimension; a
						// RuntimeException whose message contains "invalid dim" skips the field,
						// and any other is rethrown.
						allResults = facets.getTopChildren(limit, trimField, new String[0]);
					}
					catch (RuntimeException e) {
						// skip fields that are not valid facet dimensions
						if (e.getMessage().contains("invalid dim")) {
							continue;
						}
						throw e;
					}
					// Null results are dropped, so the list can be shorter than outputFields.
					if (allResults != null) {
						results.add(allResults);
					}
				}
			}
		}
		return results;
	}
	
	protected FieldValuesTreeNodeDto getFacetResults(List<IFacetResult> facetResults, RootFieldValuesTreeNodeDto root, Window dataWindow) {
		// matchCount and total start at 0; total is filled only when a new root is built here, and
		// every call in this class passes a null root.
		int matchCount = 0;
		int total      = 0;
		if (root == null) {
			root = new RootFieldValuesTreeNodeDto();
			root.setScoreRanges(getLuceneConfiguration().getScoreRanges());
			LuceneIndex index = getLuceneConfiguration().getIndexType().getSnapshot(resource.getSchemaName()).getLuceneIndex(resource.getName());
			total = index.getNumDocuments();
			if (dataWindow != null) {
				// A window switches total from the index document count to the scope's size; with
				// 1000 documents and a scope of 200 the total is 200, while -1 keeps 1000.
				int pwSize = index.getScopeSize(dataWindow.getName());
				if (pwSize > -1) {
					total = pwSize;
				}
			}
			root.setTotal(total);
		}
		
		if (facetResults != null) {
			// Size is the number of results, null entries included.
			root.setSize(facetResults.size());
			for (IFacetResult facetResult : facetResults) {
				if (facetResult != null) {
					FieldValuesTreeNodeDto fieldNode  = new FieldValuesTreeNodeDto(facetResult.dim(), root);
					LabelAndValue[]        labelValues = facetResult.labelValues();
					if (labelValues != null) {
						for (LabelAndValue labelAndValue : labelValues) {
							FieldValuesTreeNodeDto node = new FieldValuesTreeNodeDto(labelAndValue.label, fieldNode);
							// Each label node gets its count, the numerator count recorded for
							// that label, and a percentage from total.
							node.setSize(labelAndValue.value.intValue());
							node.setSubSize(facetResult.getSubSizeByLabel(labelAndValue.label));
							node.setPercent(total);
						}
						fieldNode.setSize(labelValues.length);
					}
					// The root count is the largest dimension value, not a sum; dimensions with
					// values 40 and 55 give 55.
					matchCount = Math.max(matchCount, facetResult.value().intValue());
				}
			}
		}
		root.setCount(matchCount);
		return root;
		
	}
	
	@Override
	public FieldValuesTreeNodeDto getDistinctValuesAndCounts(String fieldName,
			int limit) throws IndexException {
		FieldValuesTreeNodeDto root = null;
		List<FacetResult> facetResults;
		try {
			// Uses the query string "*" with no payload, limited to one field.
			facetResults = facetsOnly("*", null, limit, fieldName);
		} catch (IOException | ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		// An empty ratio list wraps each result with no numerator data.
		root = getFacetResults(merge(facetResults, new ArrayList<>()), null, null);
		return root;
	}

	@Override
	public int getDistinctCount(String fieldName) throws IndexException {
		int ret= 0;
		try {
	    // childCount is summed per returned dimension; for one field this is its number of
	    // distinct labels.
	    List<FacetResult> facetResults = facetsOnly("*", null, Integer.MAX_VALUE, fieldName);
		for (FacetResult facetResult : facetResults) {
			ret += facetResult.childCount;
		}
		return ret;
	  	} catch (IOException | ParseException e) {
	    		throw new IndexException(e.getLocalizedMessage(), e);
	    	}
	}

	@Override
	public int getDocumentCount() throws IndexException {
		// IndexReader.numDocs counts live documents, excluding deleted ones.
		return getLuceneSearcher().getIndexReader().numDocs();
	}
	@Override
	public int getDocumentCount(String queryStr) throws IndexException {
	 	int count = 0; 
	    	try {
	    		  
	    		  Query query = getLuceneConfiguration().getQuery(queryStr);
	    		  count = getLuceneSearcher().count(query);
	    		  return count;
	    	}catch(IOException | ParseException  e) {
	    		throw new IndexException(e.getLocalizedMessage(), e);
	    	}
	}
	
	@Override
	public FieldValuesTreeNodeDto getFilteredValuesAndCounts(String queryStr, SearchPayloadDTO payload,
			String[] outputFields, String numeratorQueryStr, Scope scope, int limit)
			throws IndexException {
		// Computes base facets for queryStr and, if given, numerator facets for numeratorQueryStr
		// AND queryStr, both filtered by the scope's query. If a scope is given but the index has
		// no query for it, both searches are skipped and the tree has only the root.
		List<IFacetResult> allFacetResults = null;
		try {
			List<FacetResult> facetResults    = new ArrayList<>(0);
			Query             query           = null;
			Query             queryScope      = null;
			BooleanQuery.Builder scopeQuery 	= new BooleanQuery.Builder();
			if (scope != null) {
				queryScope = getQueryScope(scope);
				if (queryScope != null) {
					// FILTER restricts matches without affecting scores.
					scopeQuery.add(queryScope, BooleanClause.Occur.FILTER);
				}
			}
			if ((scope == null) || (queryScope != null)) {
				query			  = getLuceneConfiguration().getQuery(queryStr);
				scopeQuery.add(query, BooleanClause.Occur.MUST);
				
				facetResults = facetsOnly(scopeQuery.build(), payload, limit, outputFields);
			}
			
			List<FacetResult> numeratorFacetResults = new ArrayList<>(0);
			// Cleared so the numerator search looks the scope up again on its own.
			queryScope      = null;
			if (numeratorQueryStr != null) {
				BooleanQuery.Builder ratioQuery 	= new BooleanQuery.Builder();
				if (scope != null) {
					queryScope = getQueryScope(scope);
					if (queryScope != null) {
						ratioQuery.add(queryScope, BooleanClause.Occur.FILTER);
					}
				}
				if ((scope == null) || (queryScope != null)) {
					Query 			  numeratorQuery  = getLuceneConfiguration().getQuery(numeratorQueryStr);
					ratioQuery.add(numeratorQuery, BooleanClause.Occur.MUST);
					if (query != null) {
						// ANDs in the base query, so with base A and numerator B the numerator
						// counts documents matching scope, A and B.
						ratioQuery.add(query, BooleanClause.Occur.MUST);
					}
					numeratorFacetResults = facetsOnly(ratioQuery.build(), payload, limit, outputFields);
				}
			}
			allFacetResults = merge(facetResults, numeratorFacetResults);
		} catch (IOException | ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		// The scope is passed as the window, so its size becomes the total.
		return getFacetResults(allFacetResults, null, scope);
	}

	/**
	 * Returns null when the window is null or the index defines no scope by that name.
	 */
	private Query getQueryScope(Window dataWindow) {
		Query ret = null;
		LuceneIndex index = getLuceneConfiguration().getIndexType().getSnapshot(resource.getSchemaName()).getLuceneIndex(resource.getName());
		if (dataWindow != null) {
			Scope scope = index.getScope(dataWindow.getName());
			if (scope != null) {
				ret = scope.getQuery();
			}
		}
		return ret;
	}
	
	/**
	 * Ignores numeratorQuery and does not filter by the window; the window only sets the total.
	 */
	public FieldValuesTreeNodeDto getFilteredValuesAndCountsSimple(String queryStr,
			SearchPayloadDTO payload, String[] outputFields, String numeratorQuery, Window dataWindow, int limit) throws IndexException {
		List<FacetResult> facetResults = null;
		try {
			facetResults = facetsOnly(queryStr, payload, limit, outputFields);
		} catch (IOException | ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		return getFacetResults(merge(facetResults, new ArrayList<>()), null, dataWindow);
	}
	
	
	/**
	 * Each base result is wrapped in a RatioFacetResult, and every numerator result is offered to
	 * it; addEnrichDataIfValid decides which ones match. facetResults must be non-null, while a
	 * null ratio list is allowed.
	 */
	protected List<IFacetResult> merge(List<FacetResult> facetResults, List<FacetResult> ratioFacetResults) {
		int facetResultSize = facetResults.size();
		int numeratorFacetResultSize = ratioFacetResults != null ? ratioFacetResults.size() : 0;
		List<IFacetResult> ret = new ArrayList<>(Math.max(facetResultSize, numeratorFacetResultSize));
		
		for (FacetResult facetResultElem : facetResults) {
			RatioFacetResult ffr = new RatioFacetResult(facetResultElem);
			ret.add(ffr);
			if (ratioFacetResults != null) {
				for (FacetResult fraudFacetResultElem : ratioFacetResults) {
					ffr.addEnrichDataIfValid(fraudFacetResultElem);
				}
			}			
		}

		return ret;
	}
	
	@Override
	public <T> int getFrequencyCount(String fieldName, T value) {
		// Returns 0 for every field and value.
		return 0;
	}
	
	public Class<V> getType() {
		return type;
	}	

}
