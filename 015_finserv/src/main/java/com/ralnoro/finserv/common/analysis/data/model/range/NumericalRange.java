/*
 * Models a numeric range over Number bounds whose constructors pass all four bounds straight to
 * Range. The nested Builder stores only one lower and one upper value and decides at build time,
 * from the range's inclusivity flags, whether each becomes an inclusive or an exclusive bound.
 * MultiRangeBuilder walks from the smaller to the larger of two numbers and emits consecutive
 * ranges of a fixed width, each built with that Builder and kept in creation order.
 */
package com.ralnoro.finserv.common.analysis.data.model.range;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class NumericalRange extends Range<Number> {

  public NumericalRange() {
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

  @Override
  public boolean equals(final Object obj) {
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

  public static final class Builder {

    private final NumericalRange range = new NumericalRange();

    private Number fromValue;
    private Number toValue;

    private String displayName;

    public Builder() {
    }

    /**
     * Example: after setFromInclusive(true), both setGt(5) and setGte(5) put 5 into gte, while
     * with the flag false the 5 goes into gt; the upper value is handled the same way through
     * isToLtIncl. The default description from displayName is applied only when no description was
     * set.
     */
    public NumericalRange build() {

      if (range.isFromGtIncl()) {
        range.setGte(fromValue);
      } else {
        range.setGt(fromValue);
      }
      if (range.isToLtIncl()) {
        range.setLte(toValue);
      } else {
        range.setLt(toValue);
      }
      if (range.getDescription() == null) {
        setDefaultDescription(displayName);
      }
      return range;
    }

    private Builder setDefaultDescription(final String displayName) {
      range.setDefaultDescription(displayName);
      return this;
    }

    public Builder setDescription(String description) {
      range.setDescription(description);
      return this;
    }

    /**
     * setGt and setGte both write fromValue, and setLt and setLte both write toValue, so the last
     * call wins and the setter name never decides inclusivity.
     */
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
      range.setFromGtIncl(booleanValue);
    }

    public void setToInclusive(boolean booleanValue) {
      range.setToLtIncl(booleanValue);
    }

    public void setDisplayName(String displayName) {
      this.displayName = displayName;
    }

  }

  public static NumericalRange Builder() {
    return null;
  }

  public static final class MultiRangeBuilder {

    public MultiRangeBuilder() {
    }

    /**
     * Returns an empty set when any argument is null. Example: build(10, 0, 3.0) swaps to low 0
     * and high 10, then yields [0,3), [3,6), [6,9) and [9,12), because a range is added whenever
     * its start is below high, so the last one can reach past high.
     */
    public Set<NumericalRange> build(Number t1, Number t2, Double step) {

      Set<NumericalRange> ret = new LinkedHashSet<>();

      Number low = t1;
      Number high = t2;

      if (t1 != null && t2 != null && step != null) {

        // Swap if the initial numbers are in reverse order
        if (t1.doubleValue() > t2.doubleValue()) {
          low = t2;
          high = t1;
        }

        // The loop ends only when low plus k times step reaches high, so step must be positive
        // whenever low is below high.
        for (long k = 0; low.doubleValue() + k * step < high.doubleValue(); k++) {// NOPMD
// NOSONAR
          final double i = low.doubleValue() + k * step;
          final double j = low.doubleValue() + (k + 1) * step;
          final Builder rangeBuilder = new Builder();
          // These setters only store the values, so inclusivity comes from the new range's default
          // flags rather than from the names setGte and setLt.
          rangeBuilder.setGte(i).setLt(j);
          ret.add(rangeBuilder.build());
        }
      }
      return ret;
    }
  }

}
