/*
 * Converts numerical range bucket aggregations between the model and Elasticsearch JSON. write
 * emits a "range" request with one entry per configured NumericalRange. The two read methods
 * rebuild an aggregation from a JSON definition, where low, high and interval settings can replace
 * an explicit "ranges" array. When the base class parses a response bucket, the setFrom and setTo
 * overloads store each bound as gt or gte, or lt or lte, to match the configured range with the
 * same description. getGt, getLte and getTerm give the base class Double-valued bounds and terms
 * to compare against the companion limits aggregation.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NumericalRangeBucketAggregationJson extends RangeBucketAggregationJson {

    /**
     * Write a numerical range bucket aggregation as a range JSON object, followed by its sub aggregations.
     */
    void write(NumericalRangeBucketAggregation aggregation, BucketAggregationJsonWriter writer, JsonGenerator jg, Set<Aggregation> aggregationsToAdd) throws IOException {
        Set<Object> limits = new LinkedHashSet<Object>();
        openRanges("range", aggregation.getField(), jg);
        for (NumericalRange range : aggregation.getRanges()) {
            // A range holds an exclusive (gt) or an inclusive (gte) lower bound, and the exclusive
            // one wins when both are set; a null result leaves the range open below, and
            // writeRange then omits "from".
            Number from = range.getGt() == null ? range.getGte() : range.getGt();
            // Same choice for the upper bound: lt wins over lte, and null leaves the range open
            // above.
            Number to = range.getLt() == null ? range.getLte() : range.getLt();
            // These flags reach the JSON only when writeRange sees isTASRequest set.
            final boolean fromIncl = range.isFromGtIncl();
            final boolean toIncl = range.isToLtIncl();
            from = adjustLimit(from, range.getGt() == null ? false : true);
            to = adjustLimit(to, range.getLte() == null ? false : true);
            writeRange(range.getDescription(), from, to, fromIncl, toIncl, jg);
        }
        // closeRanges must run after the loop, so that the ranges array and the "range" object are
        // closed before writeAggregations adds the sub-aggregations.
        closeRanges(jg);
        writeAggregations(jg, aggregation.getSubAggregations());
    }

    private final Number adjustLimit(Number val, boolean addVal) {
        Number ret = val;

        return ret;
    }

    @Override
    protected BucketAggregation.Bucket createBucket() {
        // Each bucket starts with an empty NumericalRange, so setDescription, setFrom and setTo
        // can fill it in without null checks.
        NumericalRangeBucketAggregation.Bucket bucket = new NumericalRangeBucketAggregation.Bucket();
        bucket.setRange(new NumericalRange());
        return bucket;
    }

    /**
     * The description stored here is what setFrom and setTo match against the configured ranges,
     * so a response bucket's "key" must come before its "from" and "to" or their values are not
     * stored.
     */
    @Override
    protected void setDescription(BucketAggregation.Bucket bucket, String description) {
        com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange range = ((NumericalRangeBucketAggregation.Bucket) bucket).getRange();
        range.setDescription(description);
    }

    /**
     * Finds the configured range whose description equals this bucket's and copies its kind of
     * lower bound: a configured range without gte gets the value as gt, and otherwise as gte. For
     * example, configured gt=10 with response from=10.0 gives the bucket gt=10.0. If no
     * description matches, the bound is left unset.
     */
    @Override
    protected void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Double from) {
        com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange bucketRange = ((NumericalRangeBucketAggregation.Bucket) bucket).getRange();
        Set<NumericalRange> ranges = ((NumericalRangeBucketAggregation) aggregation).getRanges();
        for (NumericalRange range : ranges) {
            if (range.getDescription().equals(bucketRange.getDescription())) {
                if (range.getGte() == null)
                    bucketRange.setGt(from);
                else
                    bucketRange.setGte(from);
                break;
            }

        }

    }

    /**
     * Same lookup as setFrom, for the upper bound: a configured range without lte gets the value
     * as lt, and one with lte gets it as lte.
     */
    @Override
    protected void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Double to) {
        com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange bucketRange = ((NumericalRangeBucketAggregation.Bucket) bucket).getRange();
        Set<NumericalRange> ranges = ((NumericalRangeBucketAggregation) aggregation).getRanges();
        for (NumericalRange range : ranges) {
            if (range.getDescription().equals(bucketRange.getDescription())) {
                if (range.getLte() == null)
                    bucketRange.setLt(to);
                else
                    bucketRange.setLte(to);
                break;
            }
        }
    }

    /**
     * Normalizes a limits term to Double, so "12.5" becomes 12.5 and Long 20 becomes 20.0. Map
     * lookups by equals can then match the Double bounds that setFrom and setTo store. Other types
     * pass through unchanged, and a non-numeric string makes Double.valueOf throw
     * NumberFormatException.
     */
    @Override
    protected Object getTerm(TermsBucketAggregation.Bucket termsBucket) {
        final Object term = termsBucket.getTerm();
        if (term instanceof String) {
            return Double.valueOf((String) term);
        } else if (term instanceof Long) {
            return ((Long) term).doubleValue();
        }
        return term;
    }

    /**
     * Only numerical range buckets report a bound; any other bucket yields null, which
     * updateRangeBucket treats as no lower limit to correct.
     */
    @Override
    protected Object getGt(BucketAggregation.Bucket bucket) {
        if (bucket instanceof NumericalRangeBucketAggregation.Bucket) {
            return ((NumericalRangeBucketAggregation.Bucket) bucket).getRange().getGt();
        }
        return null;
    }

    /**
     * Null for other bucket types means updateRangeBucket leaves the upper side alone.
     */
    @Override
    protected Object getLte(BucketAggregation.Bucket bucket) {
        if (bucket instanceof NumericalRangeBucketAggregation.Bucket) {
            return ((NumericalRangeBucketAggregation.Bucket) bucket).getRange().getLte();
        }
        return null;
    }

    /**
     * String, Long and Double bounds from a response all end in the Double overload, so the stored
     * bound always comes from a Double.
     */
    @Override
    protected void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, String from) {
        setFrom(bucket, aggregation, Double.parseDouble(from));
    }

    @Override
    protected void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, String to) {
        setTo(bucket, aggregation, Double.parseDouble(to));
    }

    @Override
    protected void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Long from) {
        setFrom(bucket, aggregation, from.doubleValue());
    }

    @Override
    protected void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Long to) {
        setTo(bucket, aggregation, to.doubleValue());
    }

    /**
     * Reads tokens until the END_OBJECT that closes the definition; "field", "low", "high" and
     * "interval" are taken only when they are given as JSON strings.
     */
    public NumericalRangeBucketAggregation read(JsonParser jp) throws IOException {
        String fieldName = null;
        String name = null;
        Double low = null;
        Double high = null;
        Double interval = null;
        Set<NumericalRange> ranges = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final JsonToken currentToken = jp.getCurrentToken();
            switch (currentToken) {
                case FIELD_NAME:
                    fieldName = jp.getCurrentName();
                    break;
                case VALUE_STRING:
                    if (fieldName.equalsIgnoreCase("field")) {
                        name = jp.getText();
                    } else if (fieldName.equalsIgnoreCase("low")) {
                        // getValueAsDouble returns the given default (0, 100 or 10 here) when the
                        // string does not parse as a number.
                        low = jp.getValueAsDouble(0D);
                    } else if (fieldName.equalsIgnoreCase("high")) {
                        high = jp.getValueAsDouble(100D);
                    } else if (fieldName.equalsIgnoreCase("interval")) {
                        interval = jp.getValueAsDouble(10D);
                    }
                    break;
                case START_ARRAY:
                    // readNumericRangeValue consumes tokens through the array's END_ARRAY, so this
                    // loop resumes after the whole array.
                    if (fieldName != null && fieldName.equalsIgnoreCase("ranges")) {
                        ranges = readNumericRangeValue(jp);
                    }
                    break;
                case START_OBJECT:
                    // skipChildren moves past the nested sub-aggregations object, so its closing
                    // END_OBJECT does not end this loop early.
                    if (fieldName != null && fieldName.equalsIgnoreCase("subAggregations")) {
                        jp.skipChildren();
                    }
                    break;
            }
        }
        // Ranges generated from low, high and interval replace an explicit "ranges" array whenever
        // the builder returns any. Otherwise ranges stays as the parsed array, or null if neither
        // was given.
        final Set<NumericalRange> uniformRanges = new NumericalRange.MultiRangeBuilder().build(low, high, interval);
        if (!uniformRanges.isEmpty()) {
            ranges = uniformRanges;
        }
        // The "field" value is passed as both of the first two constructor arguments.
        return new NumericalRangeBucketAggregation(name, name, ranges);
    }

    /**
     * Builds one NumericalRange per object in the array and reads until END_ARRAY. The builder is
     * created by the first recognized field and is built and reset at each END_OBJECT, so an
     * object with no recognized field adds nothing. The LinkedHashSet keeps array order and drops
     * a range equal to an earlier one.
     */
    public static Set<NumericalRange> readNumericRangeValue(JsonParser jp) throws IOException {
        String fieldName = null;
        final Set<NumericalRange> ranges = new LinkedHashSet<NumericalRange>();
        NumericalRange.Builder range = null;
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            final JsonToken currentToken = jp.getCurrentToken();
            switch (currentToken) {
                case FIELD_NAME:
                    fieldName = jp.getCurrentName();
                    break;
                case VALUE_STRING:
                    if (fieldName.equalsIgnoreCase("key")) {
                        if (range == null) range = new NumericalRange.Builder();
                        range.setDescription(jp.getText());
                    } else if (fieldName.equalsIgnoreCase("displayName")) {
                        if (range == null) range = new NumericalRange.Builder();
                        range.setDisplayName(jp.getText());
                    }
                    break;
                case VALUE_FALSE:
                case VALUE_TRUE:
                    if (fieldName.equalsIgnoreCase("fromIncl")) {
                        if (range == null) range = new NumericalRange.Builder();
                        range.setFromInclusive(jp.getBooleanValue());
                    } else if (fieldName.equalsIgnoreCase("toIncl")) {
                        if (range == null) range = new NumericalRange.Builder();
                        range.setToInclusive(jp.getBooleanValue());
                    }
                    break;
                case VALUE_NUMBER_FLOAT:
                    // "from" always becomes an inclusive lower bound (gte) and "to" an exclusive
                    // upper bound (lt); fromIncl and toIncl are stored separately on the builder.
                    if (fieldName.equalsIgnoreCase("from")) {
                        if (range == null) range = new NumericalRange.Builder();
                        range.setGte(jp.getDoubleValue());
                    } else if (fieldName.equalsIgnoreCase("to")) {
                        if (range == null) range = new NumericalRange.Builder();
                        range.setLt(jp.getDoubleValue());
                    }
                    break;
                case VALUE_NUMBER_INT:
                    if (fieldName.equalsIgnoreCase("from")) {
                        if (range == null) range = new NumericalRange.Builder();
                        range.setGte(jp.getLongValue());
                    } else if (fieldName.equalsIgnoreCase("to")) {
                        if (range == null) range = new NumericalRange.Builder();
                        range.setLt(jp.getLongValue());
                    }
                    break;
                case END_OBJECT:
                    if (range != null) {
                        ranges.add(range.build());
                        range = null;
                    }
                    break;
            }
        }
        return ranges;
    }
}
