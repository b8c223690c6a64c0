/*
 * Abstract base for aggregations that group hits into buckets; Jackson chooses the subclass from a
 * "type" property using the listed names. Each aggregation keeps named sub-aggregations in
 * insertion order, and its output is a Result holding a list of Bucket objects, each with a hit
 * count and sub-aggregation results keyed by name. Callers work through visitors: accept on an
 * aggregation or a bucket calls the visitor overload for the concrete class, as
 * TermsBucketAggregation does.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Provides a framework for the creation of a bucket aggregation (an aggregation that groups objects in buckets).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = DateHistogramBucketAggregation.class, name = "dateHistogram"),
                @JsonSubTypes.Type(value = DateRangeBucketAggregation.class, name = "dateRange"),
                @JsonSubTypes.Type(value = FilteredBucketAggregation.class, name = "filter"),
                @JsonSubTypes.Type(value = HistogramBucketAggregation.class, name = "histogram"),
                @JsonSubTypes.Type(value = NumericalRangeBucketAggregation.class, name = "range"),
                @JsonSubTypes.Type(value = TermsBucketAggregation.class, name = TermsBucketAggregation.TYPE) })
public abstract class BucketAggregation extends Aggregation implements NestableAggregation {

    // Stays null until a sub-aggregation is added or the getter is called.
    private Map<String, Aggregation> subAggregations;

    protected BucketAggregation() {
    }

    protected BucketAggregation(String name) {
        super(name);
    }

    @Override
    public Aggregation getSubAggregation(final String key) {
        // Reads without creating the map, so a lookup on a fresh aggregation returns null and
        // leaves the field null.
        if (this.subAggregations == null) {
            return null;
        }
        return subAggregations.get(key);
    }

    @Override
    public Map<String, Aggregation> getSubAggregations() {
        // Creates an empty LinkedHashMap on first call so that callers can add to it directly;
        // iteration then follows the order of addition.
        if (subAggregations == null) {
            subAggregations = new LinkedHashMap<String, Aggregation>();
        }
        return subAggregations;
    }

    // Stores the given map as is, including null or a map with another iteration order.
    public void setSubAggregations(final Map<String, Aggregation> subAggregations) {
        this.subAggregations = subAggregations;
    }

    @Override
    public void addSubAggregation(final Aggregation subAggregation) {
        // Keyed by getName: adding a second sub-aggregation with the same name replaces the first
        // and keeps its original position.
        getSubAggregations().put(subAggregation.getName(), subAggregation);
    }

    // Subclasses call the visitor overload for their own type, passing param through.
    public abstract <T, P> T accept(BucketAggregationVisitor<T, P> visitor, P param);

    // One group of hits; subclasses add the value that defines the group.
    public abstract static class Bucket {

        private long hitCount;
        private Map<String, Aggregation.Result> subAggregations;

        protected Bucket() {
        }

        protected Bucket(long hitCount, Map<String, Aggregation.Result> subAggregations) {
            this.hitCount = hitCount;
            this.subAggregations = subAggregations;
        }

        public final long getHitCount() {
            return hitCount;
        }

        public final void setHitCount(long hitCount) {
            this.hitCount = hitCount;
        }

        /**
         * Created on demand so sub-aggregation results can be added without a null check.
         */
        public final Map<String, Aggregation.Result> getSubAggregations() {
            if (subAggregations == null) {
                subAggregations = new LinkedHashMap<String, Aggregation.Result>();
            }
            return subAggregations;
        }

        public final void setSubAggregations(final Map<String, Aggregation.Result> subAggregations) {
            this.subAggregations = subAggregations;
        }

        public abstract <T> T accept(BucketAggregationBucketVisitor<T> visitor);

    }

    // hitCount figures stay per bucket; otherCount is a separate total set by the producer of the
    // result.
    public static final class Result extends Aggregation.Result {

        private List<Bucket> buckets;
        private int otherCount;

        public Result() {
        }

        public Result(final List<Bucket> buckets) {
            this.buckets = buckets;
        }

        /**
         * Creates an empty LinkedList on first call, so the getter never returns null.
         */
        public List<Bucket> getBuckets() {
            if (this.buckets == null) {
                this.buckets = new LinkedList<Bucket>();
            }
            return buckets;
        }

        public void setBuckets(final List<Bucket> buckets) {
            this.buckets = buckets;
        }

        /**
         * Returns this so the call can be chained after construction.
         */
        public Result setOtherCount(int otherCount) {
            this.otherCount = otherCount;
            return this;
        }

        public int getOtherCount() {
            return otherCount;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares all fields by reflection, including inherited ones, so results are equal
            // when their bucket lists and otherCount match.
            return EqualsBuilder.reflectionEquals(this, obj);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

}
