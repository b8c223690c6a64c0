/*
 * Parses a search response into a ScrollResponse holding the scroll id, the page of hits and the
 * aggregation results. The loop walks every token from the parser's current one to the end of
 * input. It passes the hits object to HitsJsonParser and, only when a request was given, the
 * aggregations object to BucketAggregationJson with the request's definitions.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket.BucketAggregationJson;
import com.ralnoro.finserv.common.analysis.elasticsearch.responses.ScrollResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SearchResponseJsonParser extends ResponseJsonParser<ScrollResponse> {

	private static final String SCROLL_ID = "_scroll_id";
	private static final String HITS = "hits";
	private static final String AGGREGATIONS = "aggregations";
	private static final String AGGS = "aggs";
	
    private final SearchRequest request;

	public SearchResponseJsonParser() {
		// Without a request, aggregations are never parsed and the page size and number are left
		// unset.
		this(null);

	}
	
	public SearchResponseJsonParser(final SearchRequest request) {

		this.request = request;
	}

	@Override
	public ScrollResponse parse(final JsonParser jp) throws IOException {
		String scrollInfo = null;
		// These defaults are returned when the response has no hits or no aggregations section.
		HitsPage hitsPage = new HitsPage();
		Map<String, Aggregation.Result> aggregations = new LinkedHashMap<>();
		String fieldName = null;

		while (jp.hasCurrentToken()) {

			switch (jp.getCurrentToken()) {
			case FIELD_NAME:
				fieldName = jp.getCurrentName();
				break;
			case VALUE_STRING:
				if (SCROLL_ID.equals(fieldName)) {
					scrollInfo = jp.getText();
				}
				break;
			case START_OBJECT:
				if (HITS.equals(fieldName)) {
					hitsPage = HitsJsonParser.parse(jp);

				} else if (request != null && (AGGREGATIONS.equals(fieldName) || AGGS.equals(fieldName))) {

					aggregations = BucketAggregationJson.parseAggregations(request.getAggregations(), jp);
				}
			}
			jp.nextToken();
		}
		if (request != null) {
			// Page size and number come from the request, not from the response.
			hitsPage.setPageSize(request.getPageSize());
			hitsPage.setPageNumber(request.getPageNumber());
		}
		return new ScrollResponse(scrollInfo, hitsPage, aggregations);
	}

	@Override
	public ScrollResponse parse(final Object obj) throws IOException {
		// Any other argument, null included, throws IllegalArgumentException.
		if (obj instanceof JsonParser) {
			return parse((JsonParser) obj);
		}
		throw new IllegalArgumentException("type not supported: " + obj);
	}
}
