package com.ralnoro.finserv.common.analysis.data.utils;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Time window helpers for searches over time-named indices.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The start of the window of the given length that ends at {@code end}: end minus the period,
     * rounded down to the finest unit that the period names (a period of days starts at midnight,
     * one of hours at the full hour, and so on).
     */
    public static DateTime dateTimeFloor(DateTime end, Period period) {
        DateTime start = end.minus(period);
        if (period.getMillis() != 0) {
            return start;
        }
        if (period.getSeconds() != 0) {
            return start.secondOfMinute().roundFloorCopy();
        }
        if (period.getMinutes() != 0) {
            return start.minuteOfHour().roundFloorCopy();
        }
        if (period.getHours() != 0) {
            return start.hourOfDay().roundFloorCopy();
        }
        if (period.getDays() != 0 || period.getWeeks() != 0) {
            return start.dayOfMonth().roundFloorCopy();
        }
        if (period.getMonths() != 0) {
            return start.monthOfYear().roundFloorCopy();
        }
        if (period.getYears() != 0) {
            return start.year().roundFloorCopy();
        }
        return start;
    }
}
