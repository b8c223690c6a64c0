/*
 * Holds a date-time range whose four bounds can be set either directly as ComparableDateTime
 * values or from text that each raw setter parses into the matching bound. The raw setters keep
 * the text and replace the bound; text that DateTimeUtils.parse rejects is logged, leaves that
 * bound null and clears isValid. applyAccuracy rounds every present bound down through
 * DateTimeUtils.floor. The nested Builder forwards each call to one shared instance, so direct and
 * raw setters for the same side overwrite each other in call order.
 */
package com.ralnoro.finserv.common.analysis.data.model.range;

import com.ralnoro.finserv.common.analysis.data.model.datetime.ComparableDateTime;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeAccuracy;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class DateRange extends Range<ComparableDateTime> {

  private static final Logger logger = LogManager.getLogger(DateRange.class);

  /**
   * The raw fields keep text exactly as passed to the raw setters; setting a bound directly does
   * not touch them, so the text and the bound can disagree.
   */
  private String rawGt;
  private String rawGte;
  private String rawLt;
  private String rawLte;

  /**
   * Starts true and only parseDateTime clears it; nothing here sets it back, so one failed parse
   * leaves the range marked invalid even after that bound is replaced.
   */
  private boolean isValid = true;

  public DateRange() {
  }

  public DateRange(String description, ComparableDateTime gt, ComparableDateTime gte, ComparableDateTime lt, ComparableDateTime lte) {
    super(description, gt, gte, lt, lte);
  }

  public DateRange(String description, String gt, String gte, String lt, String lte) {
    setDescription(description);
    setRawGt(gt);
    setRawGte(gte);
    setRawLt(lt);
    setRawLte(lte);
  }

  public String getRawGt() {
    return rawGt;
  }

  public void setRawGt(String rawGt) {
    this.rawGt = rawGt;
    // Null and empty text both clear the bound without calling the parser, so neither one affects
    // isValid.
    this.setGt(rawGt != null && !rawGt.isEmpty() ? parseDateTime(rawGt) : null);
  }

  public String getRawGte() {
    return rawGte;
  }

  public void setRawGte(String rawGte) {
    this.rawGte = rawGte;
    this.setGte(rawGte != null && !rawGte.isEmpty() ? parseDateTime(rawGte) : null);
  }

  public String getRawLt() {
    return rawLt;
  }

  public void setRawLt(String rawLt) {
    this.rawLt = rawLt;
    this.setLt(rawLt != null && !rawLt.isEmpty() ? parseDateTime(rawLt) : null);
  }

  public String getRawLte() {
    return rawLte;
  }

  public void setRawLte(String rawLte) {
    this.rawLte = rawLte;
    this.setLte(rawLte != null && !rawLte.isEmpty() ? parseDateTime(rawLte) : null);
  }

  /**
   * Only IllegalArgumentException is caught and turned into a null bound; any other exception from
   * DateTimeUtils.parse propagates out of the raw setter.
   */
  private ComparableDateTime parseDateTime(String rawDateTime) {
    try {
      DateTime dateTime = DateTimeUtils.parse(rawDateTime);
      return new ComparableDateTime(dateTime);
    } catch (IllegalArgumentException ex) {
      logger.warn("Failed to parse a date time value: {}", rawDateTime, ex);
      isValid = false;
      return null;
    }
  }

  /**
   * Each non-null bound is replaced by a new ComparableDateTime floored to the given accuracy;
   * null bounds stay null and the raw strings keep their unrounded text.
   */
  public void applyAccuracy(DateTimeAccuracy accuracy) {
    if (this.getGt() != null) {
      this.setGt(new ComparableDateTime(DateTimeUtils.floor(this.getGt().getDateTime(), accuracy)));
    }
    if (this.getGte() != null) {
      this.setGte(new ComparableDateTime(DateTimeUtils.floor(this.getGte().getDateTime(), accuracy)));
    }
    if (this.getLt() != null) {
      this.setLt(new ComparableDateTime(DateTimeUtils.floor(this.getLt().getDateTime(), accuracy)));
    }
    if (this.getLte() != null) {
      this.setLte(new ComparableDateTime(DateTimeUtils.floor(this.getLte().getDateTime(), accuracy)));
    }
  }

  /**
   * Reflection covers the raw strings and isValid as well as the bounds, so two ranges with equal
   * bounds but different raw text are not equal.
   */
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

  /**
   * Every call mutates the one DateRange created up front, and build returns that same instance
   * each time, so calls made after build still change the range already returned.
   */
  public static final class Builder {

    private final DateRange range = new DateRange();

    public Builder() {
    }

    public DateRange build() {
      return range;
    }

    public Builder setDescription(String description) {
      range.setDescription(description);
      return this;
    }

    public Builder setGt(ComparableDateTime gt) {
      range.setGt(gt);
      return this;
    }

    public Builder setGte(ComparableDateTime gte) {
      range.setGte(gte);
      return this;
    }

    public Builder setLt(ComparableDateTime lt) {
      range.setLt(lt);
      return this;
    }

    public Builder setLte(ComparableDateTime lte) {
      range.setLte(lte);
      return this;
    }

    public Builder setRawGt(String rawGt) {
      range.setRawGt(rawGt);
      return this;
    }

    public Builder setRawGte(String rawGte) {
      range.setRawGte(rawGte);
      return this;
    }

    public Builder setRawLt(String rawLt) {
      range.setRawLt(rawLt);
      return this;
    }

    public Builder setRawLte(String rawLte) {
      range.setRawLte(rawLte);
      return this;
    }
  }
}
