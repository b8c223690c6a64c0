package com.ralnoro.finance.fraud.transaction.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * ThreadLocal wrapper of Calendar, initialized with a possibly non-default TimeZone.
 * 
 */
public class ThreadLocalCalendar extends ThreadLocal<Calendar> {

    private final TimeZone timeZone;

    public ThreadLocalCalendar(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    protected Calendar initialValue() {
        // Created once per thread, with the given time zone.
        return Calendar.getInstance(timeZone);
    }

    /**
     * @return a clear Calendar
     */
    @Override
    public Calendar get() {
        Calendar rv = super.get();
        // Every get clears the same per-thread instance, so fields set from an earlier get on this
        // thread are lost. clear does not reset the time zone.
        rv.clear();
        return rv;
    }
}
