/*
 * Walks a search body token by token from the parser's current token, collecting its queryString
 * value and its terms, range and histogram aggregations into a SearchPayloadDTO. The last field
 * name seen decides what each object start or string value means, and aggregation objects go to
 * one reader per kind.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.HistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket.HistogramBucketAggregationJson;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket.NumericalRangeBucketAggregationJson;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket.TermsBucketAggregationJson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parse a search body payload
 *
 */

public class SearchBodyJsonParser {
	private static final String HISTOGRAM = "histogram";
	private static final String RANGE = "range";
	private static final String TERMS = "terms";
	private static final String AGGS = "aggs";
	private static final String AGGREGATIONS = "aggregations";

	private final TermsBucketAggregationJson termsBucketAggregationJson;
	private final NumericalRangeBucketAggregationJson numericalRangeBucketAggregationJson;
	private final HistogramBucketAggregationJson histogramBucketAggregationJson;
	
	public SearchBodyJsonParser() {
		this.termsBucketAggregationJson = new TermsBucketAggregationJson();
		this.numericalRangeBucketAggregationJson = new NumericalRangeBucketAggregationJson();
		this.histogramBucketAggregationJson = new HistogramBucketAggregationJson();
	}
	
	/**
	 * If the parser has not been advanced to a first token, the loop never runs and an empty DTO
	 * is returned.
	 */
	public SearchPayloadDTO parse(JsonParser jp) throws IOException {
		String fieldName = null;
		SearchPayloadDTO dto = new SearchPayloadDTO();
		Map<String, Aggregation> aggregations = null;
		while (jp.hasCurrentToken()) {
			JsonToken currentToken = jp.getCurrentToken();
			
			// Example: for {"queryString":"a","aggs":{"x":{"terms":{...}}}}, the string sets the
			// query, the aggs object creates the map, the object under x is ignored, and the
			// object under terms goes to the terms reader.
			switch(currentToken) {
				case FIELD_NAME:
					fieldName = jp.getCurrentName();
					break;
				case START_OBJECT:
					if (AGGS.equalsIgnoreCase(fieldName) || AGGREGATIONS.equalsIgnoreCase(fieldName)) {
						// Each aggs or aggregations object starts a fresh map, so a later one
						// replaces what an earlier one collected; names match ignoring case.
						aggregations = new LinkedHashMap<String, Aggregation>();
					} else if (aggregations == null) {
						// objects before any aggs or aggregations object are not aggregations
					} else if (TERMS.equalsIgnoreCase(fieldName)) {
						TermsBucketAggregation val = termsBucketAggregationJson.read(jp);
						// Results are keyed by their field, so two aggregations on one field keep
						// only the later one, while the map keeps first-insertion order.
						aggregations.put(val.getField(), val);
					} else if (RANGE.equalsIgnoreCase(fieldName)) {
						NumericalRangeBucketAggregation val = numericalRangeBucketAggregationJson.read(jp);
						aggregations.put(val.getField(), val);
					} else if (HISTOGRAM.equalsIgnoreCase(fieldName)) {
						HistogramBucketAggregation val = histogramBucketAggregationJson.read(jp);
						aggregations.put(val.getField(), val);
					}
				    break;
				case VALUE_STRING: 
					// Unlike the aggregation names, this key is matched case-sensitively.
					if ("queryString".equals(fieldName)) {
						dto.setQueryString(jp.getText());
					}
					break;
				default:
					break;
			}
			jp.nextToken();
		}
		if (aggregations != null) {
			dto.setAggregations(aggregations);
		}
		return dto;
	}
	
}
