/*
 * Shared base for range aggregations: it writes Elasticsearch range request JSON, parses range
 * buckets from the response, and corrects bucket counts using a companion limits aggregation. On
 * the request side, openRanges, then the writeRange calls, then closeRanges must run in that
 * order. writeLimits can then add a sibling aggregation under the "_limits" suffix that counts
 * documents whose field equals a collected boundary value. On the response side, parseBucket
 * passes bounds to the subclass setters. processLimitsAggregationIfRequired later finds the limits
 * result, removes it from the result map and shifts each range bucket's hit count by the counts at
 * its gt and lte bounds.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.FilteredBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.filters.TermsFilter;
import com.ralnoro.finserv.common.analysis.data.model.order.OrderDirection;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public abstract class RangeBucketAggregationJson extends MultiBucketAggregationJson {

    /**
     * Suffix added to the range aggregation's name; the limits aggregation is named with it both
     * in the request and in the response map.
     */
    private static final String LIMITS_AGGREGATION_NAME = "_limits";
    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String FROM_INCLUSIVE = "fromIncl";
    private static final String TO_INCLUSIVE = "toIncl";

    /**
     * Leaves the aggregation object and its "ranges" array open for writeRange; closeRanges closes
     * both.
     */
    protected final void openRanges(String aggregation, String field, JsonGenerator jg) throws IOException {
        jg.writeObjectFieldStart(aggregation);
        jg.writeStringField("field", field);
        jg.writeArrayFieldStart("ranges");
    }

    /**
     * Collects boundary values for writeLimits; the set ignores repeats, so a bound shared by
     * adjacent ranges appears once.
     */
    protected final void updateLimits(Object from, Object to, boolean addFrom, boolean addTo, Set<Object> limits) {
        if (addFrom) limits.add(from);
        if (addTo) limits.add(to);
    }

    /**
     * Writes one entry such as {"key": "low", "from": 0, "to": 10}. A null bound is left out,
     * which leaves that side open, and the inclusive flags are written only when isTASRequest is
     * set.
     */
    protected final void writeRange(String description, Object from, Object to, boolean fromIncl, boolean toIncl, JsonGenerator jg) throws IOException {
        jg.writeStartObject();

        jg.writeStringField("key", description);
        if (from != null) {
            if (isTASRequest) {
                jg.writeBooleanField("fromIncl", fromIncl);

            }
            jg.writeObjectField(FROM, from);
        }

        if (to != null) {
            if (isTASRequest) {
                jg.writeBooleanField("toIncl", toIncl);
            }
            jg.writeObjectField(TO, to);
        }

        jg.writeEndObject();
    }

    protected final void closeRanges(JsonGenerator jg) throws IOException {
        jg.writeEndArray();
        jg.writeEndObject();
    }

    /**
     * Does nothing for an empty set. Otherwise it first closes the object the caller has open,
     * then starts a field named aggregationName plus "_limits", so the limits aggregation sits
     * beside the range aggregation. Its filter keeps documents whose field equals a collected
     * limit, and its terms sub-aggregation under the same name is what retrieveLimitsAggregation
     * reads back. The new aggregation is also recorded in aggregationsToAdd.
     */
    protected final void writeLimits(String aggregationName, String field, Set<Object> limits, BucketAggregationJsonWriter writer, JsonGenerator jg, Set<Aggregation> aggregationsToAdd) throws IOException {
        if (!limits.isEmpty()) {
            jg.writeEndObject();
            jg.writeObjectFieldStart(aggregationName + LIMITS_AGGREGATION_NAME);
            FilteredBucketAggregation filteredBucketAggregation = new FilteredBucketAggregation(aggregationName + LIMITS_AGGREGATION_NAME, new TermsFilter(field, new LinkedList(limits)));
            filteredBucketAggregation.addSubAggregation(new TermsBucketAggregation(aggregationName + LIMITS_AGGREGATION_NAME, field, 1L, TermsBucketAggregation.OrderBy.DEFAULT, OrderDirection.DEFAULT));
            aggregationsToAdd.add(filteredBucketAggregation);
            filteredBucketAggregation.accept(writer, jg);
        }
    }

    /**
     * Returns a new, empty bucket of the subclass's type for each parsed response bucket.
     */
    protected abstract BucketAggregation.Bucket createBucket();

    protected abstract void setDescription(BucketAggregation.Bucket bucket, String description);

    /**
     * One setter per JSON type a response can use for "from" and "to"; aggregation is the
     * requested definition, which subclasses may consult.
     */
    protected abstract void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, String from);

    protected abstract void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, String to);

    protected abstract void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Long from);

    protected abstract void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Long to);

    protected abstract void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Double from);

    protected abstract void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Double to);

    /**
     * Converts a limits terms key into the type of the bounds from getGt and getLte, so equal
     * values match as map keys.
     */
    protected abstract Object getTerm(TermsBucketAggregation.Bucket termsBucket);

    /**
     * Bounds used to look up limit counts; null means that side of the bucket is not adjusted.
     */
    protected abstract Object getGt(BucketAggregation.Bucket bucket);

    protected abstract Object getLte(BucketAggregation.Bucket bucket);


    /**
     * Parse a range bucket, which has the following structure:
     * <p/>
     * <pre>
     *    {
     *      "key": "in",
     *      "doc_count": 51576,
     *      "from": 1343029391755,
     *      "to": 1343642679848
     *    }
     * </pre>
     */
    @Override
    protected final BucketAggregation.Bucket parseBucket(BucketAggregation aggregation, MetricAggregationJsonParser metricAggregationParser, BucketAggregationJsonParser bucketAggregationParser, JsonParser jp) throws IOException {

        final BucketAggregation.Bucket bucket = createBucket();
        String fieldName = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {

            switch (jp.getCurrentToken()) {

                case FIELD_NAME:
                    fieldName = jp.getCurrentName();
                    break;

                case VALUE_STRING:
                    // A quoted "from" or "to" goes to the String overloads, and numeric ones go to
                    // the Long or Double overloads by token type.
                    if ("key".equals(fieldName)) {
                        setDescription(bucket, jp.getText());
                    } else if (FROM.equals(fieldName)) {
                        setFrom(bucket, aggregation, jp.getText());
                    } else if (TO.equals(fieldName)) {
                        setTo(bucket, aggregation, jp.getText());
                    }
                    break;

                case VALUE_NUMBER_INT:
                    if ("doc_count".equals(fieldName)) {
                        bucket.setHitCount(jp.getLongValue());
                    } else if (FROM.equals(fieldName)) {
                        setFrom(bucket, aggregation, jp.getLongValue());
                    } else if (TO.equals(fieldName)) {
                        setTo(bucket, aggregation, jp.getLongValue());
                    }
                    break;
                case VALUE_NUMBER_FLOAT:
                    if (FROM.equals(fieldName)) {
                        setFrom(bucket, aggregation, jp.getDoubleValue());
                    } else if (TO.equals(fieldName)) {
                        setTo(bucket, aggregation, jp.getDoubleValue());
                    }
                    break;
                // A nested object is parsed as a sub-aggregation named by the preceding field, and
                // a null result is not stored. The END_OBJECT test of this loop relies on
                // parseAggregation consuming the whole nested object.
                case START_OBJECT:
                    final Aggregation.Result result = parseAggregation(fieldName, aggregation.getSubAggregations(), metricAggregationParser, bucketAggregationParser, jp);
                    if (result != null) {
                        bucket.getSubAggregations().put(fieldName, result);
                    }
                    break;

            }
        }
        return bucket;
    }

    /**
     * Adjusts the hit counts of the range aggregation named aggregationName in results, and
     * returns unchanged when no limits result or no terms bucket is found. Example: a bucket with
     * gt 10, lte 20 and doc_count 50, with limit counts 10.0 to 3 and 20.0 to 4, ends with 50 - 3
     * + 4 = 51.
     */
    void processLimitsAggregationIfRequired(String aggregationName, Map<String, Aggregation.Result> results) {
        Aggregation.Result limitsAggregationResult = findLimitsAggregation(aggregationName, results);
        if (limitsAggregationResult == null) {
            return;
        }
        Map<Object, Long> limitCounts = getLimitHitCounts(limitsAggregationResult);
        if (limitCounts.isEmpty()) {
            return;
        }
        updateAggregationResult(aggregationName, results, limitCounts);
    }

    /**
     * Decides from the first bucket that is filtered or numerical range. For a filtered bucket it
     * searches again inside that bucket's sub-aggregations, and for a range bucket it looks in the
     * current map. Other bucket types are passed over, and a result that is missing or is not a
     * bucket result gives null.
     */
    private Aggregation.Result findLimitsAggregation(String aggregationName, Map<String, Aggregation.Result> results) {
        Aggregation.Result result = results.get(aggregationName);
        if (result instanceof BucketAggregation.Result) {
            BucketAggregation.Result bucketResult = (BucketAggregation.Result) result;
            for (BucketAggregation.Bucket bucket : bucketResult.getBuckets()) {
                if (bucket instanceof FilteredBucketAggregation.Bucket) {
                    FilteredBucketAggregation.Bucket filterBucket = (FilteredBucketAggregation.Bucket) bucket;
                    return findLimitsAggregation(aggregationName, filterBucket.getSubAggregations());
                } else if (bucket instanceof NumericalRangeBucketAggregation.Bucket) {
                    return retrieveLimitsAggregation(aggregationName, results);
                }
            }
        }
        return null;
    }

    /**
     * Returns the terms result stored under the suffixed name inside the first filtered bucket of
     * the suffixed entry. It removes that entry from results at the same time, so a second call
     * finds nothing.
     */
    private Aggregation.Result retrieveLimitsAggregation(String aggregationName, Map<String, Aggregation.Result> results) {
        Aggregation.Result limitsResult = results.get(aggregationName + LIMITS_AGGREGATION_NAME);
        if (limitsResult instanceof BucketAggregation.Result) {
            BucketAggregation.Result limitsBucketResult = (BucketAggregation.Result) limitsResult;
            for (BucketAggregation.Bucket limitsBucket : limitsBucketResult.getBuckets()) {
                if (limitsBucket instanceof FilteredBucketAggregation.Bucket) {
                    Aggregation.Result limitsAggregation = limitsBucket.getSubAggregations().get(aggregationName + LIMITS_AGGREGATION_NAME);
                    results.remove(aggregationName + LIMITS_AGGREGATION_NAME);
                    return limitsAggregation;
                }
            }
        }
        return null;
    }

    /**
     * Maps each normalized term to its hit count in bucket order; a repeated term keeps the later
     * count.
     */
    private Map<Object, Long> getLimitHitCounts(Aggregation.Result limitsAggregationResult) {
        Map<Object, Long> limitCounts = new LinkedHashMap<Object, Long>();
        if (limitsAggregationResult instanceof BucketAggregation.Result) {
            for (BucketAggregation.Bucket bucket : ((BucketAggregation.Result) limitsAggregationResult).getBuckets()) {
                if (bucket instanceof TermsBucketAggregation.Bucket) {
                    limitCounts.put(getTerm((TermsBucketAggregation.Bucket) bucket), bucket.getHitCount());
                }
            }
        }
        return limitCounts;
    }

    /**
     * Walks the same nesting as findLimitsAggregation, descending through filtered buckets, and
     * adjusts every other bucket using its gt and lte bounds.
     */
    private void updateAggregationResult(String aggregationName, Map<String, Aggregation.Result> results, Map<Object, Long> limitCounts) {
        Aggregation.Result result = results.get(aggregationName);
        if (result instanceof BucketAggregation.Result) {
            for (BucketAggregation.Bucket bucket : ((BucketAggregation.Result) result).getBuckets()) {
                if (bucket instanceof FilteredBucketAggregation.Bucket) {
                    updateAggregationResult(aggregationName, bucket.getSubAggregations(), limitCounts);
                } else {
                    updateRangeBucket(bucket, getGt(bucket), getLte(bucket), limitCounts);
                }
            }
        }
    }

    /**
     * Subtracts the documents equal to the gt bound and adds those equal to the lte bound; a null
     * bound, or one absent from limitCounts, leaves that side untouched.
     */
    private void updateRangeBucket(BucketAggregation.Bucket bucket, Object from, Object to, Map<Object, Long> limitCounts) {
        Long lowerCount = limitCounts.get(from);
        if (from != null && lowerCount != null) {
            bucket.setHitCount(bucket.getHitCount() - lowerCount);
        }
        Long upperCount = limitCounts.get(to);
        if (to != null && upperCount != null) {
            bucket.setHitCount(bucket.getHitCount() + upperCount);
        }
    }
}
