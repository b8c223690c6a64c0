/*
 * Appends padding, delimited lists and aligned key/value listings to StringBuilders, and trims
 * trailing characters. Padding comes from fixed buffers of spaces and underscores, appended in
 * chunks so any count works. The Properties and Map listings sort their keys and use that padding
 * to line up the values.
 */
package com.ralnoro.finance.fraud.transaction.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.RandomAccess;

public class StringBuilders {

    private static final char[] SPACES;
    private static final char[] UNDERSCORES;

    static {

        SPACES = new char[1000];
        Arrays.fill(SPACES, ' ');

        UNDERSCORES = new char[100];
        Arrays.fill(UNDERSCORES, '_');
    }

    /**
     * Appends x spaces.
     * @param x
     */
    public static void appendSpaces(StringBuilder sb, int x) {

        // Appends at most 1000 chars per pass, so 2500 spaces go as 1000, 1000, 500; a zero or
        // negative count appends nothing.
        for (int len; x > 0; x -= len) {
            len = Math.min(SPACES.length, x);
            sb.append(SPACES, 0, len);
        }
    }

    /**
     * Appends x underscores.
     * @param x
     */
    public static void appendUnderscores(StringBuilder sb, int x) {

        for (int len; x > 0; x -= len) {
            len = Math.min(UNDERSCORES.length, x);
            sb.append(UNDERSCORES, 0, len);
        }
    }

    public static StringBuilder append(StringBuilder sb, List<?> list, String delimiter) {

        // get(i) in a loop is fast only on random-access lists; the delimiter goes only between
        // elements.
        assert list instanceof RandomAccess;

        for (int i = 0, sz = list.size(); i < sz; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(list.get(i));
        }
        return sb;
    }

    public static void append(StringBuilder sb, Object[] list, String delimiter) {

        for (int i = 0, sz = list.length; i < sz; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(list[i]);
        }
    }

    public static void trimTrailingChar(StringBuilder sb, int ch) {
        int i = sb.length() - 1;
        // Drops the whole trailing run of ch, stopping at the first other char; an empty builder
        // stays empty.
        while (i >= 0 && sb.charAt(i) == ch) {
            i--;
        }
        sb.setLength(i + 1);
    }

    public static void append(StringBuilder sb, Properties p, String entryDelimiter) {
        int maxKeyLen = 0;
        String[] keys = p.stringPropertyNames().toArray(new String[0]);
        int k = 0;
        for (String key : keys) {
            keys[k++] = key;
            if (key.length() > maxKeyLen) {
                maxKeyLen = key.length();
            }
        }
        Arrays.sort(keys);

        // The extra column gives at least one char of padding after the longest key.
        ++maxKeyLen;

        for (String s : keys) {
            sb.append(entryDelimiter);
            sb.append(s);
            int len = maxKeyLen - s.length();
            // The padding totals len chars. With keys "a" and "abcdef", maxKeyLen becomes 7: "a"
            // gets a space, four underscores and a space, while "abcdef" gets one space.
            if (len > 3) {
                sb.append(" ");
                appendUnderscores(sb, len - 2);
                sb.append(" ");
            } else {
                appendSpaces(sb, len);
            }
            String val = p.getProperty(s);
            // A value containing a newline starts on a line of its own instead of right after the
            // key.
            if (val.contains("\n")) {
                sb.append("\n");
            }
            sb.append(val);
        }

    }

    /**
     * Removes trailing whitespace and control characters.
     * 
     * @param sb
     */
    public static void trimTrailingWhite(StringBuilder sb) {
        int len = sb.length();
        // Control characters count as white here, along with every char at or below ' '.
        while (len > 0 && sb.charAt(len - 1) <= ' ') {
            --len;
        }
        sb.setLength(len);
    }

    public static void append(StringBuilder sb, Map<String, ?> map, String entryDelimiter) {
        int maxKeyLen = 0;
        String[] keys = new String[map.size()];
        int k = 0;
        for (String key : map.keySet()) {
            keys[k++] = key;
            if (key.length() > maxKeyLen) {
                maxKeyLen = key.length();
            }
        }
        Arrays.sort(keys);

        ++maxKeyLen;

        for (String s : keys) {
            sb.append(entryDelimiter);
            sb.append(s);
            int len = maxKeyLen - s.length();
            if (len > 3) {
                sb.append(" ");
                appendUnderscores(sb, len - 2);
                sb.append(" ");
            } else {
                appendSpaces(sb, len);
            }
            // A null value makes toString throw NullPointerException.
            String val = map.get(s).toString();
            if (val.contains("\n")) {
                sb.append("\n");
            }
            sb.append(val);
        }
    }

    /**
     * Appends a sorted list of properties, each preceded by entryDelimiter, key [keyValDelimiter] value.
     * 
     * @param sb
     * @param p
     * @param keyValDelimiter
     * @param entryDelimiter
     */
    public static void append(StringBuilder sb, Properties p, String keyValDelimiter, String entryDelimiter) {

        ArrayList<String> keys = new ArrayList<String>(p.stringPropertyNames());
        // Sorting makes the output order independent of the hash order.
        Collections.sort(keys);

        for (String s : keys) {
            sb.append(entryDelimiter);
            sb.append(s).append(keyValDelimiter).append(p.get(s));
        }
    }

    public static void append(StringBuilder sb, int count, String s) {
        // A count of zero or less appends nothing.
        for (int i = 0; i < count; ++i) {
            sb.append(s);
        }
    }
}
