/*
 * A terms aggregation: one bucket per distinct term of a field, with the minimum document count
 * handled by the superclass, plus an ordering by count or by term and a direction. Both ordering
 * settings fall back to defaults on first read. OrderBy is written to JSON in lower case and read
 * back without regard to case, and each Bucket carries its term as an Object.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.order.OrderDirection;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Provides a framework for the creation of a terms aggregation, an aggregation that creates buckets, with one bucket per unique term.
 */
public class TermsBucketAggregation extends MinDocCountBucketAggregation {

    public static enum OrderBy {
        COUNT, TERM;

        public static final OrderBy DEFAULT = COUNT;

        @Override
        @JsonValue
        public String toString() {
            // COUNT is written as "count"; fromString accepts this form back.
            return name().toLowerCase();
        }

        @JsonCreator
        public static OrderBy fromString(String jsonString) {
            // Matching ignores case, so "Term" gives TERM; a null or unknown string matches
            // nothing and throws IllegalArgumentException listing the accepted values.
            for (final OrderBy orderBy : values()) {
                if (orderBy.name().equalsIgnoreCase(jsonString)) {
                    return orderBy;
                }
            }
            throw new IllegalArgumentException(toString(values()));
        }

        private static String toString(OrderBy[] values) {
            final StringBuilder builder = new StringBuilder();
            for (final OrderBy orderBy : values) {
                builder.append(orderBy.toString());
                builder.append(", ");
            }
            // Drops the trailing ", ": "count, term, " becomes "count, term"; the enum has
            // constants, so the builder always holds at least two characters.
            return builder.substring(0, builder.length() - 2);
        }

    }

    /**
     * Also used as this class's subtype name in BucketAggregation's JSON type list.
     */
    public static final String TYPE = "terms";

    private OrderBy orderBy;
    private OrderDirection direction;

    public TermsBucketAggregation() {
    }

    public TermsBucketAggregation(String name, String field, long minDocCount) {
        super(name, field, minDocCount);
    }

    @Override
    public <T, P> T accept(BucketAggregationVisitor<T, P> visitor, P param) {
        // Double dispatch: the visitor's overload for TermsBucketAggregation runs.
        return visitor.visit(this, param);
    }

    public TermsBucketAggregation(String name, String field, long minDocCount, OrderBy orderBy, OrderDirection direction) {
        super(name, field, minDocCount);
        this.orderBy = orderBy;
        this.direction = direction;
    }

    public OrderBy getOrderBy() {
        // The default is stored on first read, so later reads return COUNT rather than null.
        if (orderBy == null) {
            orderBy = OrderBy.DEFAULT;
        }
        return orderBy;
    }

    public void setOrderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
    }

    public OrderDirection getDirection() {
        // Like getOrderBy, stores OrderDirection.DEFAULT the first time it is read unset.
        if (direction == null) {
            direction = OrderDirection.DEFAULT;
        }
        return direction;
    }

    public void setDirection(OrderDirection direction) {
        this.direction = direction;
    }

    public static final class Bucket extends BucketAggregation.Bucket {

        /**
         * Kept as Object, so it can hold whatever value type the field's terms have.
         */
        private Object term;

        public Bucket() {
        }

        public Bucket(Object term, long hitCount, Map<String, Aggregation.Result> subAggregations) {
            super(hitCount, subAggregations);
            this.term = term;
        }

        public Object getTerm() {
            return term;
        }

        public void setTerm(Object term) {
            this.term = term;
        }

        @Override
        public <T> T accept(BucketAggregationBucketVisitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public boolean equals(Object obj) {
            // Compares term and the inherited hitCount and sub-aggregation results by reflection.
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
