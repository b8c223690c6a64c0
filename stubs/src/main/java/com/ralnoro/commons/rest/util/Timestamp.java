// Stand-in for the vendor REST platform's time helper (com.ralnoro.commons.rest.util.Timestamp):
// formats a time as an HTTP date (RFC 1123) for Last-Modified headers.
package com.ralnoro.commons.rest.util;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class Timestamp {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.US).withZone(DateTimeZone.UTC);

    private Timestamp() {
    }

    public static String headerTimestamp(DateTime time) {
        return time == null ? null : HTTP_DATE.print(time);
    }
}
