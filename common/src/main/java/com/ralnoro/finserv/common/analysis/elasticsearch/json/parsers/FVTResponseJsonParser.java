/*
 * Turns a search response into a tree of FieldValuesTreeNodeDto nodes under one root, which is
 * wrapped in an FVTResponse. parse walks the token stream and hands the hits object to
 * HitsJsonParser, and each hit is copied into the root as a map of fields. When a request is
 * present, the aggregations are parsed with its definitions. Under the root hangs a field node per
 * bucket aggregation, with a value node per bucket below it and a sub size taken from nested terms
 * buckets. The root's count, total and size come from the hits total, an integer count field and
 * the number of top-level aggregations.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.HistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.search.Hit;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket.BucketAggregationJson;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FVTResponseJsonParser extends ResponseJsonParser<FVTResponse> {

	private static final Logger logger = LogManager.getLogger(FVTResponseJsonParser.class);

	private static final String SCROLL_ID = "_scroll_id";
	private static final String HITS = "hits";
	private static final String AGGREGATIONS = "aggregations";
	private static final String AGGS = "aggs";
	
    /**
     * May be null, and then aggregations are skipped and only hits and counts are read.
     */
    private final SearchRequest request;
    private static final String ID_ESC_SEPARATOR = "\\|";
    private static final String ID_SEPARATOR = "|";
    /**
     * Each parser has its own instance, and every hit map passes through it before reaching the
     * root.
     */
    private final TransactionUniqueKey uniqueKey;
    private static final Object COUNT ="count";

	public FVTResponseJsonParser(FVTSearchRequest request ) {
		this.request = request;
	    this.uniqueKey =new TransactionUniqueKey();
	}
	
	public FVTResponseJsonParser(SearchRequest request) {
		this.request = request;
	    this.uniqueKey =new TransactionUniqueKey();
	}

	/**
	 * Starts at the parser's current token, so the caller must already have advanced it; with no
	 * current token the loop never runs and an empty root is returned. The loop ends once
	 * nextToken moves past the end of input.
	 */
	@Override
	public FVTResponse parse(final JsonParser jp) throws IOException {
        final RootFieldValuesTreeNodeDto root = new RootFieldValuesTreeNodeDto();
		FieldValuesTreeNodeDto parent = root;
		String fieldName = null;

		while (jp.hasCurrentToken()) {
			if (logger.isTraceEnabled()) {
				logger.trace(jp.getCurrentToken().toString().trim() +"/"+jp.getText().trim());
			}
			switch (jp.getCurrentToken()) {
				case FIELD_NAME:
					fieldName = jp.getCurrentName();
					break;
				case VALUE_NUMBER_INT:
					// Matches any integer whose last seen key is count, at whatever depth, since
					// objects not handed off below are walked into token by token.
					if (COUNT.equals(fieldName)) {
						root.setTotal(jp.getIntValue());
					}

					break;
				case START_OBJECT:
					if (HITS.equals(fieldName)) {
						// HitsJsonParser.parse stops on the hits object's END_OBJECT, and the
						// nextToken at the end of the loop moves past it.
						final HitsPage hitsPage = HitsJsonParser.parse(jp);
						addHits(hitsPage, root);
						// This replaces the count that addHits took from the page length. The root
						// count therefore ends as the total hit count, even when the page holds
						// fewer hits.
						long total = hitsPage.getTotalHits();
						root.setCount(Long.valueOf(total));

					} else if (request != null
							&& (AGGREGATIONS.equals(fieldName) || AGGS.equals(fieldName))){

						// Add data to root fvt node
						Map<String, Aggregation.Result> aggregations = BucketAggregationJson.parseAggregations(request.getAggregations(), jp);
						// Counts only the top-level aggregation results, not their buckets.
						root.setSize(aggregations.size());
                        // The summed count this returns is not used here, and parent is always the
                        // root.
                        handleAggregations(parent, aggregations);
                    }
			}
			jp.nextToken();
		}
		return new FVTResponse(root);

	}

	@Override
	public FVTResponse parse(final Object obj) throws IOException {
		// Any other type, null included, is rejected.
		if (obj instanceof JsonParser) {
			return parse((JsonParser) obj);
		}
		throw new IllegalArgumentException("type not supported: " + obj);
	}

    @SuppressWarnings("unchecked")
    private int handleAggregations(FieldValuesTreeNodeDto parent, Map<String, Aggregation.Result> aggregations) {

        int count = 0;
        for (Map.Entry<String, Aggregation.Result> entry : aggregations.entrySet()) {
            if (entry.getValue() instanceof BucketAggregation.Result) {
                final BucketAggregation.Result bucketResult = (BucketAggregation.Result) entry.getValue();
                // The tally starts with the aggregation's other count, and handleBuckets then adds
                // each bucket's hit count; for an other count of 5 and buckets of 10 and 20 the
                // result is 35.
                count += bucketResult.getOtherCount();
                // Only bucket results get a field node; other result types add nothing.
                FieldValuesTreeNodeDto fNode = new FieldValuesTreeNodeDto(entry.getKey(), parent);
                List<BucketAggregation.Bucket> buckets = bucketResult.getBuckets();
                fNode.setSize(buckets.size());
                count = handleBuckets(count, fNode, buckets);
            }
        }
        return count;
    }

    /**
     * Takes the running count and returns it increased by the hit count of each supported bucket.
     */
    private int handleBuckets(int count, FieldValuesTreeNodeDto fNode, List<BucketAggregation.Bucket> buckets) {

        for (BucketAggregation.Bucket bucket : buckets) {
            String name = null;
            Long hitCount = null;

            if (bucket instanceof TermsBucketAggregation.Bucket) {
                final TermsBucketAggregation.Bucket termsBucketResult = (TermsBucketAggregation.Bucket) bucket;
                // By bucket type, the node name is the term's string form, the histogram
                // description or the range description.
                name = termsBucketResult.getTerm().toString();
                hitCount = termsBucketResult.getHitCount();
            } else if (bucket instanceof HistogramBucketAggregation.Bucket) {
                final HistogramBucketAggregation.Bucket histoBucketResult = (HistogramBucketAggregation.Bucket) bucket;
                name = histoBucketResult.getDescription();
                hitCount = histoBucketResult.getHitCount();
            } else if (bucket instanceof NumericalRangeBucketAggregation.Bucket) {
                final NumericalRangeBucketAggregation.Bucket numRangeBucketResult = (NumericalRangeBucketAggregation.Bucket) bucket;
                name = numRangeBucketResult.getRange().getDescription();
                hitCount = numRangeBucketResult.getHitCount();
            } else {
                // Unsupported buckets add no node and nothing to the count.
                logger.info("Unsupported Bucket Result:" + bucket.getClass());
                continue;
            }
            final FieldValuesTreeNodeDto vNode = new FieldValuesTreeNodeDto(name, fNode);
            // The hit count is narrowed to int, so both the node size and the running count use
            // the int value.
            vNode.setSize(hitCount.intValue());
            count += vNode.getSize();

            Map<String, Aggregation.Result> subAggregations = bucket.getSubAggregations();

            handleSubAggregations(vNode, subAggregations);
        }
        return count;
    }

    /**
     * Sets the value node's sub size from any nested terms bucket whose term equals the String
     * "1". If several match, the last one wins, and with none the sub size is left untouched.
     */
    private void handleSubAggregations(FieldValuesTreeNodeDto vNode, Map<String, Aggregation.Result> subAggregations) {
        for (Map.Entry<String, Aggregation.Result> subEntry : subAggregations.entrySet()) {
            if (subEntry.getValue() instanceof BucketAggregation.Result) {
                final BucketAggregation.Result subBucketResult = (BucketAggregation.Result) subEntry.getValue();
                final List<BucketAggregation.Bucket> subBuckets = subBucketResult.getBuckets();

                for (BucketAggregation.Bucket subBucket : subBuckets) {
                    if (subBucket instanceof TermsBucketAggregation.Bucket) {
                        final TermsBucketAggregation.Bucket termsSubBucketResult = (TermsBucketAggregation.Bucket) subBucket;
                        if ("1".equals(termsSubBucketResult.getTerm())) {
                            vNode.setSubSize(termsSubBucketResult.getHitCount());
                        }
                    }
                }
            }
        }
    }

	private void addHits(final HitsPage page, RootFieldValuesTreeNodeDto parent) {

		List<Hit> hits = page.getHits();
		// Sets the total first, then, if the page has hits, replaces it with the number of hits on
		// the page.
		parent.setCount(Long.valueOf(page.getTotalHits()));
		if (!hits.isEmpty()) {
			parent.setCount(Integer.valueOf(hits.size()));
			Map<String, Object> item;
			for (Hit hit : hits) {

				Map<String, Object> fields = hit.getFields();
				// The fields are copied so that the keys added below do not change the hit's own
				// map; because they are put after the copy, _id, _type and _index replace any
				// field of the same name.
				item = fields.isEmpty()? new LinkedHashMap<String, Object>(): new LinkedHashMap<String, Object>(fields);
				String id = hit.getId();
				item.put("_id", id);
				item.put("_type", hit.getType());
				item.put("_index", hit.getIndex());
				// The map returned by valueOf, not the one built above, is what the root stores.
				item = this.uniqueKey.valueOf(id, item);
				parent.addItem(item);
			}
		}

	}
}
