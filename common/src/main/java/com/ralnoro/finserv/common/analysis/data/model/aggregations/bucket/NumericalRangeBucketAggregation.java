/*
 * Describes a numeric range aggregation over one field: a set of NumericalRange values, with one
 * result Bucket holding the range it counts. Accept, on the aggregation and on the bucket, calls
 * the visitor overload for that class.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import java.util.LinkedHashSet;
import java.util.Set;

import com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange;

/**
 * One bucket for each given numeric range of a field.
 */
public class NumericalRangeBucketAggregation extends FieldedBucketAggregation {

    private Set<NumericalRange> ranges;

    public NumericalRangeBucketAggregation() {
    }

    public NumericalRangeBucketAggregation(String name, String field, Set<NumericalRange> ranges) {
        super(name, field);
        this.ranges = ranges;
    }

    public Set<NumericalRange> getRanges() {
        // A missing set is replaced by an empty LinkedHashSet that is stored. Callers can add
        // ranges to the returned set; they keep insertion order, and a range equal to one already
        // present is not added twice.
        if (ranges == null) {
            ranges = new LinkedHashSet<NumericalRange>();
        }
        return ranges;
    }

    public void setRanges(Set<NumericalRange> ranges) {
        this.ranges = ranges;
    }

    @Override
    public <T, P> T accept(BucketAggregationVisitor<T, P> visitor, P param) {
        return visitor.visit(this, param);
    }

    /** The bucket of one range. */
    public static final class Bucket extends BucketAggregation.Bucket {

        private NumericalRange range;

        public Bucket() {
        }

        public NumericalRange getRange() {
            return range;
        }

        public void setRange(NumericalRange range) {
            this.range = range;
        }

        @Override
        public <T> T accept(BucketAggregationBucketVisitor<T> visitor) {
            return visitor.visit(this);
        }
    }
}
