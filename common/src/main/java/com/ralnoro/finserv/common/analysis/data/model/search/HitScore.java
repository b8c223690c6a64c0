/*
 * Wraps a nullable Double relevance score with ordering, equality and hashing that treat null the
 * same way. Two null scores are equal, hash to 0 and compare as 0, and a null score sorts before
 * any scored one in ascending order.
 */
package com.ralnoro.finserv.common.analysis.data.model.search;

/**
 * Relevance score of a hit; a hit without a score ranks below any scored hit.
 */
public class HitScore implements Comparable<HitScore> {

    private Double value;

    public HitScore() {
    }

    public HitScore(Double value) {
        this.value = value;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    @Override
    public int compareTo(HitScore o) {
        if (value == null) {
            return o.value == null ? 0 : -1;
        }
        // A non-null pair uses Double.compareTo, so 1.5 against 2.0 gives a negative result. NaN
        // sorts above every other value.
        return o.value == null ? 1 : value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HitScore && (value == null ? ((HitScore) o).value == null : value.equals(((HitScore) o).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
