/*
 * Numeric ranges and two ways to build them. Builder collects a lower and an upper value and only
 * at build decides, from the range's inclusivity flags, which Range fields receive them, then
 * writes a default label when no description was given. MultiRangeBuilder cuts an interval into
 * consecutive half-open buckets of equal width, each made through Builder.
 */
package com.ralnoro.finserv.common.analysis.data.model.range;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class NumericalRange extends Range<Number> {

    public NumericalRange() {
        super();
    }

    public NumericalRange(String description, Double gt, Double gte, Double lt, Double lte) {
        super(description, gt, gte, lt, lte);
    }

    public NumericalRange(String description, Long gt, Long gte, Long lt, Long lte) {
        super(description, gt, gte, lt, lte);
    }

    public NumericalRange(String description, Number gt, Number gte, Number lt, Number lte) {
        super(description, gt, gte, lt, lte);
    }

    /**
     * Reflection covers the bounds, flags and description inherited from Range; a Long 5 and a
     * Double 5.0 bound are not equal because Number equality depends on type.
     */
    @Override
    public boolean equals(Object obj) {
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

    /**
     * Always returns null; use {@code new NumericalRange.Builder()} instead.
     * @return null
     */
    public static NumericalRange Builder() {
        return null;
    }

    /**
     * setGt and setGte both write fromValue, and setLt and setLte both write toValue, so the last
     * call wins and the method name does not pick the field; build picks it from the inclusivity
     * flags, which default to an inclusive lower and exclusive upper bound.
     */
    public final static class Builder {

        private final NumericalRange range = new NumericalRange();
        private Number fromValue;
        private Number toValue;
        private String displayName;

        public NumericalRange build() {

            //pick the correct value
            if (this.range.isFromGtIncl()) {
                this.range.setGte(this.fromValue);
            }
            else {
                this.range.setGt(this.fromValue);
            }

            //pick the correct value
            if (this.range.isToLtIncl()) {
                this.range.setLte(this.toValue);
            }
            else {
                this.range.setLt(this.toValue);
            }

            //check if the description is already set
            if(this.range.getDescription() == null){
                // Only fills the label when none was set; with lower 0.0 inclusive, upper 2.5
                // exclusive and no display name the result is "[0.0 TO 2.5}".
                this.setDefaultDescription(this.displayName);
            }

            //return the range
            return range;
        }

        private Builder setDefaultDescription(String displayName) {
            this.range.setDefaultDescription(displayName);
            return this;
        }

        public Builder setDescription(String description) {
            this.range.setDescription(description);
            return this;
        }

        public Builder setGt(Number gt) {
            this.fromValue = gt;
            return this;
        }

        public Builder setGte(Number gte) {
            this.fromValue = gte;
            return this;
        }

        public Builder setLt(Number lt) {
            this.toValue = lt;
            return this;
        }

        public Builder setLte(Number lte) {
            this.toValue = lte;
            return this;
        }

        public void setFromInclusive(boolean booleanValue) {
            this.range.setFromGtIncl(booleanValue);
        }

        public void setToInclusive(boolean booleanValue) {
            this.range.setToLtIncl(booleanValue);
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    public final static class MultiRangeBuilder{

        /**
         * Returns an empty set when any argument is null or t1 equals t2; reversed bounds are
         * swapped first. Each edge is computed as low + k * step rather than by repeated addition,
         * so rounding error does not build up. Example: t1 = 0, t2 = 9, step = 2.5 gives
         * [0.0,2.5), [2.5,5.0), [5.0,7.5), [7.5,10.0); the last bucket runs past high because a
         * bucket starts whenever its lower edge is below high.
         */
        public Set<NumericalRange> build(Number t1, Number t2, Double step){
            // Insertion order is kept, and ranges equal by reflection are stored once.
            Set<NumericalRange> ret = new LinkedHashSet<>();

            Number low = t1;
            Number high = t2;

            //check if the input is valid
            if(t1 != null && t2 != null && step != null){

                //check if t1 is greater than t2
                if(t1.doubleValue() > t2.doubleValue()){
                    low = t2;
                    high = t1;
                }

                //keep adding ranges
                for(long k = 0; low.doubleValue() + k * step < high.doubleValue(); k++){
                    double i = low.doubleValue() + k * step;

                    //calculate the next range
                    double j = low.doubleValue() + (k + 1) * step;

                    //construct a range
                    NumericalRange.Builder rangeBuilder = new NumericalRange.Builder();
                    rangeBuilder.setGte(i).setLt(j);

                    //add to the return set
                    ret.add(rangeBuilder.build());
                }
            }

            //return
            return ret;
        }
    }

}
