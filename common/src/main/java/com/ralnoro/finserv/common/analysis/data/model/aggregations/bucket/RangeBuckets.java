/*
 * Package-private holder for FromToBucket, the shared bucket shape with from and to bounds and a
 * description. The private constructor means RangeBuckets itself is never created. Subclasses fix
 * V, as the histogram buckets do with Double and ComparableDateTime.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import java.util.Map;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;

/**
 * Bucket with a lower and upper bound and a description, shared by the histogram buckets.
 */
abstract class RangeBuckets {

    private RangeBuckets() {
    }

    abstract static class FromToBucket<V> extends BucketAggregation.Bucket {

        private V from;
        private V to;
        private String description;

        FromToBucket() {
        }

        /**
         * Hit count and sub-aggregation results go to BucketAggregation.Bucket. The bounds and
         * description are stored as given, with no check that from precedes to.
         */
        FromToBucket(V from, V to, String description, long hitCount, Map<String, Aggregation.Result> subAggregations) {
            super(hitCount, subAggregations);
            this.from = from;
            this.to = to;
            this.description = description;
        }

        public V getFrom() {
            return from;
        }

        public void setFrom(V from) {
            this.from = from;
        }

        public V getTo() {
            return to;
        }

        public void setTo(V to) {
            this.to = to;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
