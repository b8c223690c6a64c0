/*
 * Static helpers for parsing integer strings with binary size suffixes, interning strings,
 * checking by reflection that a class redeclares its superclass's overridable methods, printing
 * bytes as hex, and comparing primitives. parseInt builds on parseLong, and the array form of
 * intern calls the single-string form.
 */
package com.ralnoro.finance.fraud.transaction.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public final class Utils {
    /**
     * Splits on a comma with any whitespace around it, or on a run of whitespace, so "a, b c"
     * yields a, b and c.
     */
    public static final String LIST_SPLIT_REGEX = "(\\s*,\\s*|\\s+)";
    public static final long MILLIS_1960_TO_1970 = 315619200000L;
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    static {
        GregorianCalendar cal70 = new GregorianCalendar(1970, Calendar.JANUARY, 1, 0, 0, 0);
        long milli70 = cal70.getTimeInMillis();
        GregorianCalendar cal60 = new GregorianCalendar(1960, Calendar.JANUARY, 1, 0, 0, 0);
        long milli60 = cal60.getTimeInMillis();
        // Runs only with assertions enabled, and checks the constant against calendars built in
        // the default time zone.
        assert((milli70 - milli60) == MILLIS_1960_TO_1970);
    }

    public static int parseInt(String s) {
        long rv = parseLong(s);
        // The value keeps its value through the int cast only if it fits; "3G" gives 3221225472,
        // which does not, so it throws.
        if (rv != (int)rv) {
            throw new NumberFormatException("'" + s + "' is too big for an int");
        }
        return (int)rv;
    }
    public static long parseLong(String s) {
        // Can't use {@link Long.parseLong} because it doesn't accept units
        long rv = 0;
        boolean negative = false;
        String ss = s.trim();
        int e = ss.length();
        if (e == 0) {
            throw new NumberFormatException(s);
        }
        for (int i = 0; i < e; i++) {
            int c = ss.charAt(i);
            if (c >= '0' && c <= '9') {
                rv = 10 * rv + (c - '0');
                continue;
            }
            if (i == 0 && c == '-') {
                negative = true;
                continue;
            }
            // A non-digit other than a leading minus must be the last character, where it acts as
            // a binary size suffix: "2k" returns 2048 and "-1m" returns -1048576.
            if (i != e - 1) {
                throw new NumberFormatException(s);
            }
            switch (c) {
                case 'g': case 'G': case 'b': case 'B': return (negative ? -rv : rv) * 1024 * 1024 * 1024;
                case 'm': case 'M': return (negative ? -rv : rv) * 1024 * 1024;
                case 'k': case 'K': return (negative ? -rv : rv) * 1024;
                default: throw new NumberFormatException(s);
            }
        }
        // With assertions enabled, this catches digit accumulation that wrapped past
        // Long.MAX_VALUE.
        assert(rv >= 0) : s + " became " + rv;
        return negative ? -rv : rv;
    }

    public static @CheckForNull String intern(@CheckForNull String s) {
        return s == null ? null : s.intern();
    }
    public static String[] intern(String... s) {
        int e = s.length;
        for (int i = 0; i < e; i++) {
            // Entries are replaced in place, so the caller's array is changed and then returned.
            s[i] = intern(s[i]);
        }
        return s;
    }

    public static boolean allMethodsAreOverridden(Class<?> c) {
        Class<?> supr = c.getSuperclass();
        boolean rv = true;
        for (Method method : supr.getDeclaredMethods()) {
            int mod = method.getModifiers();
            // Only methods a subclass could override are checked; each missing one is logged and
            // the loop goes on, so all gaps are reported.
            if (Modifier.isPrivate(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            try {
                c.getDeclaredMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException | SecurityException e) {
                Logger.getLogger(c).warn(method.toGenericString(), e);
                rv = false;
            }
        }
        return rv;
    }

    private static char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static String toHex(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder(bytes.length << 1);
        sb.append("[");
        for (byte b: bytes) {
            sb.append(" ");
            // The mask drops the sign-extension bits, so byte -1 prints ff; {10, -1} gives "[ 0a
            // ff ]".
            sb.append(hex[(b >>> 4) & 0xf]);
            sb.append(hex[b & 0xf]);
        }
        sb.append(" ]");
        return sb.toString();
    }

    @Java7
    public static int compare(long x, long y) {
        return x < y ? -1 : x == y ? 0 : 1;
    }
    @Java7
    public static int compare(int x, int y) {
        return x < y ? -1 : x == y ? 0 : 1;
    }
    @Java7
    public static int compare(short x, short y) {
        // Both operands widen to int from a 16-bit range, so the difference cannot overflow.
        return x - y;
    }
    @Java7
    public static int compare(char x, char y) {
        // chars are unsigned, so 'a' against 'b' gives -1.
        return x - y;
    }

    private Utils() {}
}
