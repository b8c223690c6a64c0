/*
 * Wraps a Joda DateTime so it can serve as a range bound. Ordering, equality and hashing all use
 * the instant in milliseconds, not the time zone.
 */
package com.ralnoro.finserv.common.analysis.data.model.datetime;

import org.joda.time.DateTime;

/**
 * A date-time that can be a range bound: ordered by instant.
 */
public class ComparableDateTime implements Comparable<ComparableDateTime> {

    private final DateTime dateTime;

    public ComparableDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    /** Parses an ISO-8601 date-time (see DateTimeUtils.parse). */
    public ComparableDateTime(String dateTime) {
        this(DateTimeUtils.parse(dateTime));
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    @Override
    public int compareTo(ComparableDateTime o) {
        return dateTime.compareTo(o.dateTime);
    }

    @Override
    public boolean equals(Object o) {
        // Uses isEqual rather than equals, so one instant seen in two zones counts as equal,
        // matching compareTo and hashCode.
        return o instanceof ComparableDateTime && dateTime.isEqual(((ComparableDateTime) o).dateTime);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(dateTime.getMillis());
    }

    @Override
    public String toString() {
        return dateTime.toString();
    }
}
