/*
 * Turns the bucket aggregations of a search request into Lucene Facets by visiting each one. Every
 * visit that succeeds puts its Facets into dimToFacets under a dimension key and returns the
 * MultiFacets that was built over that map. One creator can therefore gather several aggregations,
 * and all its visits return the same object. MultiFacetsParams carries the taxonomy resource, the
 * hit collector, the query and an optional value source to each visit. Terms aggregations become
 * taxonomy counts, numerical ranges become range counts chosen by the registered schema field
 * type, histogram and filtered aggregations add nothing, and date aggregations return null.
 * Failures are logged, and the dimension is left out.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregationVisitor;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateHistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.FilteredBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.HistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.MultiFacets;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.Query;

public class MultiFacetsCreator implements BucketAggregationVisitor<Facets, MultiFacetsCreator.MultiFacetsParams> {

	private static final Logger trace = LogManager.getLogger(MultiFacetsCreator.class);

	private final MultiFacets facets;
	/**
	 * Keyed by aggregation name for terms and by upper-cased field name for ranges. A second entry
	 * with the same key replaces the first.
	 */
	private final Map<String, Facets> dimToFacets = new HashMap<>();
	private final SchemaRegistry registry;

	/**
	 * Read-only bundle of inputs for one visit. TaxoReadableIndexDAO passes null for the value
	 * source.
	 */
	static class MultiFacetsParams {
		TaxoReadableIndexResource<?, ?> ir;
		FacetsCollector fc;
		Query query;
		ValueSource vs;

		public MultiFacetsParams(TaxoReadableIndexResource<?, ?> ir, FacetsCollector fc, Query query, ValueSource vs) {
			this.ir = ir;
			this.fc = fc;
			this.query = query;
			this.vs = vs;
		}

	}

	public MultiFacetsCreator(SchemaRegistry registry) {
		facets = new MultiFacets(dimToFacets);
		this.registry = registry;
	}

	@Override
	public Facets visit(HistogramBucketAggregation aggregation, MultiFacetsParams param) {
		return facets;
	}

	@Override
	public Facets visit(FilteredBucketAggregation aggregation, MultiFacetsParams param) {
		return facets;
	}

	@Override
	public Facets visit(TermsBucketAggregation aggregation, MultiFacetsParams param) {
		String name = aggregation.getName();
		try {
			// Counts every taxonomy dimension over the hits gathered in the collector, stored
			// under the aggregation name. getTaxoReader opens the taxonomy reader if needed.
			dimToFacets.put(name,
					new FastTaxonomyFacetCounts(param.ir.getTaxoReader(), param.ir.getFacetConfig(), param.fc));
		} catch (Exception e) {
			// On failure no entry is added, but the MultiFacets is still returned.
			handleException(aggregation.getClass(), e);
		}
		return facets;
	}

	@Override
	public Facets visit(NumericalRangeBucketAggregation aggregation, MultiFacetsParams param) {
		Set<NumericalRange> ranges = aggregation.getRanges();
		Facets rangeFacet = null;
		// Registry lookups use the upper-cased name, so a field "amount" is looked up as "AMOUNT".
		String fieldName = aggregation.getField().toUpperCase();
		SchemaField registeredField = registry.getRegisteredField(fieldName);
		// An unregistered field or an unmapped field type adds nothing and logs nothing.
		if (registeredField != null) {
			LuceneFieldType fieldType = LuceneFieldType.valueOf(registeredField);
			if (fieldType != null) {
				try {
					rangeFacet = fieldType.toRangeFacetCounts(registeredField, param, ranges);
				} catch (IOException e) {
					handleException(aggregation.getClass(), e);
				}
			}
		}
		// rangeFacet is also null after a logged IOException, so no entry is added in that case.
		if (rangeFacet != null) {
			dimToFacets.put(fieldName, rangeFacet);
		}
		return facets;
	}

	private void handleException(Class<? extends Aggregation> clazz, Exception e) {
		trace.error("Failed to create multifacets " + clazz.getSimpleName() + " from request", e);
	}

	@Override
	public Facets visit(DateHistogramBucketAggregation aggregation, MultiFacetsParams param) {
		// Returns null, and TaxoReadableIndexDAO skips null results, so date aggregations never
		// replace facets gathered earlier.
		return null;
	}

	@Override
	public Facets visit(DateRangeBucketAggregation aggregation, MultiFacetsParams param) {
		return null;
	}

}
