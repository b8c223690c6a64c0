/*
 * Turns a date-range bucket aggregation into an Elasticsearch "date_range" request block and maps
 * the returned bucket keys back onto the model's DateRange bounds. When writing, each lower bound
 * uses gte if set, otherwise gt, and each upper bound uses lt if set, otherwise lte; a gt or lte
 * bound is moved with DateTimeUtils.increment unless accuracy is MILLISECOND. When reading, the
 * setFrom/setTo overloads find the model range with the same description, restore the kind of
 * bound it used and reverse that move with DateTimeUtils.decrement. String and numeric keys,
 * whether bounds or terms, become ComparableDateTime values, and Double keys are routed through
 * the Long path.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.datetime.ComparableDateTime;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeAccuracy;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.analysis.data.model.range.DateRange;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.joda.time.DateTime;

public final class DateRangeBucketAggregationJson extends RangeBucketAggregationJson {

    /**
     * The limits set is filled during the range loop and only read by writeLimits at the end, so
     * writeLimits must stay after the loop; LinkedHashSet keeps insertion order and drops repeated
     * limits.
     */
    void write(DateRangeBucketAggregation aggregation, BucketAggregationJsonWriter writer, JsonGenerator jg, Set<Aggregation> aggregationsToAdd) throws IOException {
        Set<Object> limits = new LinkedHashSet<>();

        // begin aggregation
        openRanges("date_range", aggregation.getField(), jg);                                                           // begin date_range

        // Each model range becomes one entry whose bounds are ISO strings at the aggregation's
        // accuracy; a side with neither bound set yields a null string.
        for (DateRange range : aggregation.getRanges()) {

            // write range bounds (keeping track of limits)
            String from = getDateTimeString(range.getGte(), range.getGt(), aggregation.getAccuracy());
            String to = getDateTimeString(range.getLt(), range.getLte(), aggregation.getAccuracy());
            boolean fromIncl = range.isFromGtIncl();
            boolean toIncl = range.isToLtIncl();

            // Only at MILLISECOND accuracy, where a gt bound is written without the increment, is
            // that bound flagged for updateLimits; addTo does the same for an lte bound.
            boolean addFrom = aggregation.getAccuracy() == DateTimeAccuracy.MILLISECOND && range.getGt() != null;
            boolean addTo = aggregation.getAccuracy() == DateTimeAccuracy.MILLISECOND && range.getLte() != null;
            updateLimits(from, to, addFrom, addTo, limits);

            writeRange(range.getDescription(), from, to, fromIncl, toIncl, jg);
        }

        // The date_range object is closed before the sub-aggregations are written, so they go out
        // after it rather than inside its ranges.
        closeRanges(jg);                                                                                                // end date_range

        // write sub-aggs
        writeAggregations(jg, aggregation.getSubAggregations());

        // write all limits
        writeLimits(aggregation.getName(), aggregation.getField(), limits, writer, jg, aggregationsToAdd);
    }

    @Override
    protected BucketAggregation.Bucket createBucket() {

        // The bucket gets an empty DateRange here because setDescription, setFrom and setTo all
        // read bucket.getRange() and would fail on a null range.
        final DateRangeBucketAggregation.Bucket bucket = new DateRangeBucketAggregation.Bucket();

        bucket.setRange(new DateRange());

        return bucket;
    }

    @Override
    protected void setDescription(BucketAggregation.Bucket bucket, String description) {

        DateRange range = ((DateRangeBucketAggregation.Bucket) bucket).getRange();

        range.setDescription(description);
    }

    @Override
    protected void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, String from) {

        // The bucket's description is matched against the model's ranges to learn which kind of
        // lower bound the request used, since the response key alone does not carry that.
        DateRange bucketRange = ((DateRangeBucketAggregation.Bucket) bucket).getRange();

        Set<DateRange> ranges = ((DateRangeBucketAggregation) aggregation).getRanges();

        ComparableDateTime fromDateTime = new ComparableDateTime(DateTimeUtils.parse(from));

        for (DateRange range : ranges) {

            // The first range with an equal description wins; if none matches, the bucket's lower
            // bound stays unset.
            if (range.getDescription().equals(bucketRange.getDescription())) {

                // A range without gte was written from its gt bound (or had no lower bound), so
                // the key is stored back as gt after the increment added on write is reversed.
                if (range.getGte() == null) {
                    bucketRange.setGt(undoPreviousAdjustment(fromDateTime, ((DateRangeBucketAggregation) aggregation).getAccuracy()));
                } else {
                    bucketRange.setGte(fromDateTime);
                }

                break;
            }
        }
    }

    @Override
    protected void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, String to) {

        DateRange bucketRange = ((DateRangeBucketAggregation.Bucket) bucket).getRange();

        Set<DateRange> ranges = ((DateRangeBucketAggregation) aggregation).getRanges();

        ComparableDateTime toDateTime = new ComparableDateTime(DateTimeUtils.parse(to));

        for (DateRange range : ranges) {

            if (range.getDescription().equals(bucketRange.getDescription())) {

                // The upper side mirrors setFrom: a range without lte was written from lt and is
                // stored unchanged, while an lte bound was incremented on write and is decremented
                // here.
                if (range.getLte() == null) {
                    bucketRange.setLt(toDateTime);
                } else {
                    bucketRange.setLte(undoPreviousAdjustment(toDateTime, ((DateRangeBucketAggregation) aggregation).getAccuracy()));
                }

                break;
            }
        }
    }

    @Override
    protected void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Long from) {

        DateRange bucketRange = ((DateRangeBucketAggregation.Bucket) bucket).getRange();

        Set<DateRange> ranges = ((DateRangeBucketAggregation) aggregation).getRanges();

        // Same matching as the String overload; only the key is parsed from a long with
        // DateTimeUtils.parse instead of from text.
        ComparableDateTime fromDateTime = new ComparableDateTime(DateTimeUtils.parse(from.longValue()));

        for (DateRange range : ranges) {

            if (range.getDescription().equals(bucketRange.getDescription())) {

                if (range.getGte() == null) {
                    bucketRange.setGt(undoPreviousAdjustment(fromDateTime, ((DateRangeBucketAggregation) aggregation).getAccuracy()));
                } else {
                    bucketRange.setGte(fromDateTime);
                }

                break;
            }
        }
    }

    @Override
    protected void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Long to) {

        DateRange bucketRange = ((DateRangeBucketAggregation.Bucket) bucket).getRange();

        Set<DateRange> ranges = ((DateRangeBucketAggregation) aggregation).getRanges();

        ComparableDateTime toDateTime = new ComparableDateTime(DateTimeUtils.parse(to.longValue()));

        for (DateRange range : ranges) {

            if (range.getDescription().equals(bucketRange.getDescription())) {

                if (range.getLte() == null) {
                    bucketRange.setLt(toDateTime);
                } else {
                    bucketRange.setLte(undoPreviousAdjustment(toDateTime, ((DateRangeBucketAggregation) aggregation).getAccuracy()));
                }

                break;
            }
        }
    }

    @Override
    protected void setFrom(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Double from) {

        // numeric keys of a date range are timestamps; delegate as a Long
        setFrom(bucket, aggregation, Long.valueOf(from.longValue()));
    }

    @Override
    protected void setTo(BucketAggregation.Bucket bucket, BucketAggregation aggregation, Double to) {

        // numeric keys of a date range are timestamps; delegate as a Long
        setTo(bucket, aggregation, Long.valueOf(to.longValue()));
    }

    @Override
    protected Object getTerm(TermsBucketAggregation.Bucket termsBucket) {

        // String and Long terms are parsed into ComparableDateTime so they compare like the range
        // bounds; any other term type is passed through unchanged.
        Object term = termsBucket.getTerm();

        if (term instanceof String) {
            return new ComparableDateTime(DateTimeUtils.parse((String) term));
        } else if (term instanceof Long) {
            return new ComparableDateTime(DateTimeUtils.parse(((Long) term).longValue()));
        } else {
            return term;
        }
    }

    @Override
    protected Object getGt(BucketAggregation.Bucket bucket) {

        // A bucket of another aggregation type has no date range, so null is returned instead of
        // failing the cast.
        if (bucket instanceof DateRangeBucketAggregation.Bucket) {
            return ((DateRangeBucketAggregation.Bucket) bucket).getRange().getGt();
        } else {
            return null;
        }
    }

    @Override
    protected Object getLte(BucketAggregation.Bucket bucket) {

        if (bucket instanceof DateRangeBucketAggregation.Bucket) {
            return ((DateRangeBucketAggregation.Bucket) bucket).getRange().getLte();
        } else {
            return null;
        }
    }

    /**
     * The "supported" bound is written as it is, and the other bound is used only when the first
     * is null; when both are null the result is null.
     */
    private String getDateTimeString(ComparableDateTime supportedLimit, ComparableDateTime unsupportedLimit, DateTimeAccuracy accuracy) {

        String isoDateTime = null;

        if (supportedLimit != null) {
            isoDateTime = DateTimeUtils.toIsoDateFormatString(supportedLimit.getDateTime(), accuracy);
        } else if (unsupportedLimit != null) {
            isoDateTime = adjustIfRequired(unsupportedLimit.getDateTime(), accuracy);
        }

        return isoDateTime;
    }

    /**
     * At MILLISECOND accuracy the value is formatted unchanged; at any other accuracy it is first
     * moved with DateTimeUtils.increment, so an exclusive-lower or inclusive-upper bound is
     * expressed with the opposite inclusiveness at that accuracy.
     */
    private String adjustIfRequired(DateTime dateTime, DateTimeAccuracy accuracy) {

        if (accuracy == DateTimeAccuracy.MILLISECOND) {
            return DateTimeUtils.toIsoDateFormatString(dateTime, accuracy);
        } else {
            DateTime adjustedDateTime = DateTimeUtils.increment(dateTime, accuracy);

            return DateTimeUtils.toIsoDateFormatString(adjustedDateTime, accuracy);
        }
    }

    /**
     * This is the inverse of adjustIfRequired, applied to values read back from the response:
     * MILLISECOND values are returned unchanged, and all others are moved back with
     * DateTimeUtils.decrement.
     */
    private ComparableDateTime undoPreviousAdjustment(ComparableDateTime dateTime, DateTimeAccuracy accuracy) {

        if (accuracy == DateTimeAccuracy.MILLISECOND) {
            return dateTime;
        } else {
            DateTime adjustedDateTime = DateTimeUtils.decrement(dateTime.getDateTime(), accuracy);

            return new ComparableDateTime(adjustedDateTime);
        }
    }
}
