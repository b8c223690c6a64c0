/*
 * Holds a date range whose four bounds can be given either as ComparableDateTime values or as raw
 * strings. Each raw setter keeps the string and at once parses it through DateTimeUtils into the
 * matching Range bound, so raw and parsed fields stay in step until applyAccuracy rewrites the
 * parsed ones. A failed parse leaves the bound null and clears isValid. The nested Builder fills
 * one shared instance through the same setters.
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
     * Raw strings exactly as supplied; they are kept next to the parsed bounds and take part in
     * equals, hashCode and toString through reflection.
     */
    private String rawGt;
    private String rawGte;
    private String rawLt;
    private String rawLte;

    //cleared when a raw value fails to parse
    private boolean isValid = true;

    public DateRange() {
        //empty
    }

    public DateRange(String description, ComparableDateTime gt,
                     ComparableDateTime gte, ComparableDateTime lt,
                     ComparableDateTime lte) {
        super(description, gt, gte, lt, lte);
    }

    /**
     * Routes each string through its raw setter so every bound is parsed; the ComparableDateTime
     * constructor leaves all raw fields null.
     */
    public DateRange(String description, String gt, String gte, String lt, String lte) {
        this.setDescription(description);
        this.setRawGt(gt);
        this.setRawGte(gte);
        this.setRawLt(lt);
        this.setRawLte(lte);
    }

    public String getRawGt() {
        return rawGt;
    }

    /**
     * Null and empty strings set the bound to null without touching isValid; any other string goes
     * to parseDateTime, which also yields null when parsing fails.
     */
    public void setRawGt(String rawGt) {
        this.rawGt = rawGt;

        //parse the date
        this.setGt(rawGt == null || rawGt.isEmpty()? null : parseDateTime(rawGt));
    }

    public String getRawGte() {
        return rawGte;
    }

    public void setRawGte(String rawGte) {
        this.rawGte = rawGte;

        //parse the date
        this.setGte(rawGte == null || rawGte.isEmpty()? null : parseDateTime(rawGte));
    }

    public String getRawLt() {
        return rawLt;
    }

    public void setRawLt(String rawLt) {
        this.rawLt = rawLt;

        //parse the date
        this.setLt(rawLt == null || rawLt.isEmpty()? null : parseDateTime(rawLt));
    }

    public String getRawLte() {
        return rawLte;
    }

    public void setRawLte(String rawLte) {
        this.rawLte = rawLte;

        //parse the date
        this.setLte(rawLte == null || rawLte.isEmpty()? null : parseDateTime(rawLte));
    }

    /**
     * Returns null instead of throwing when DateTimeUtils.parse raises IllegalArgumentException,
     * so a bad string never stops construction; the cleared isValid flag is the only lasting
     * trace, and nothing in this class sets it back to true.
     */
    private ComparableDateTime parseDateTime(String rawDateTime) {
        try {
            //parse the date time
            DateTime dateTime = DateTimeUtils.parse(rawDateTime);

            //return the comparable
            return new ComparableDateTime(dateTime);
        }
        catch(IllegalArgumentException ex) {
            // Logged at warn level, so a parse failure is visible at normal log levels.
            logger.warn("Failed to parse a date time value: {}", rawDateTime, ex);

            //flag this as invalid
            this.isValid = false;

            //return null
            return null;
        }
    }

    /**
     * Replaces each non-null bound with a new ComparableDateTime built from DateTimeUtils.floor at
     * the given accuracy; null bounds stay null and raw strings are untouched, so afterwards raw
     * and parsed values can disagree.
     */
    public void applyAccuracy(DateTimeAccuracy accuracy) {
        //flatten all the entries
        if(this.getGt() != null){
            this.setGt(new ComparableDateTime(DateTimeUtils.floor(this.getGt().getDateTime(), accuracy)));
        }
        if(this.getGte() != null){
            this.setGte(new ComparableDateTime(DateTimeUtils.floor(this.getGte().getDateTime(), accuracy)));
        }
        if(this.getLt() != null){
            this.setLt(new ComparableDateTime(DateTimeUtils.floor(this.getLt().getDateTime(), accuracy)));
        }
        if(this.getLte() != null){
            this.setLte(new ComparableDateTime(DateTimeUtils.floor(this.getLte().getDateTime(), accuracy)));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Reflection compares every non-static field, including those inherited from Range, the
        // raw strings and isValid, so two ranges with equal bounds but different raw text are not
        // equal.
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
     * Wraps one DateRange created up front; build returns that same instance each time, so setter
     * calls made after build still change the range already handed out.
     */
    public static final class Builder {

        private final DateRange range = new DateRange();

        public DateRange build() {
            return this.range;
        }

        public Builder setDescription(String description) {
            this.range.setDescription(description);
            return this;
        }

        public Builder setGt(ComparableDateTime gt) {
            this.range.setGt(gt);
            return this;
        }

        public Builder setGte(ComparableDateTime gte) {
            this.range.setGte(gte);
            return this;
        }

        public Builder setLt(ComparableDateTime lt) {
            this.range.setLt(lt);
            return this;
        }

        public Builder setLte(ComparableDateTime lte) {
            this.range.setLte(lte);
            return this;
        }

        /**
         * Goes through DateRange.setRawGt, so the string is parsed here and a failure clears
         * isValid on the range being built.
         */
        public Builder setRawGt(String rawGt) {
            this.range.setRawGt(rawGt);
            return this;
        }

        public Builder setRawGte(String rawGte) {
            this.range.setRawGte(rawGte);
            return this;
        }

        public Builder setRawLt(String rawLt) {
            this.range.setRawLt(rawLt);
            return this;
        }

        public Builder setRawLte(String rawLte) {
            this.range.setRawLte(rawLte);
            return this;
        }
    }
}
