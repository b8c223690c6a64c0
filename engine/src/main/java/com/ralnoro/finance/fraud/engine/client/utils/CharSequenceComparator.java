/*
 * Orders any two CharSequence values char by char, optionally ignoring case, using two shared
 * instances that valueOf picks between.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import java.util.Comparator;

/**
 * Compares character sequences char by char, so a String and a StringBuilder holding the same
 * characters compare equal.
 */
public class CharSequenceComparator implements Comparator<CharSequence> {

    public static final CharSequenceComparator comparator = new CharSequenceComparator(false);

    private static final CharSequenceComparator ignoreCaseComparator = new CharSequenceComparator(true);

    private final boolean ignoreCase;

    private CharSequenceComparator(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Returns one of the two preallocated instances, so no comparator is created per call.
     */
    public static CharSequenceComparator valueOf(boolean ignoreCase) {
        return ignoreCase ? ignoreCaseComparator : comparator;
    }

    @Override
    public int compare(CharSequence a, CharSequence b) {
        final int n = Math.min(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            char c1 = a.charAt(i);
            char c2 = b.charAt(i);
            if (c1 != c2) {
                // Case folding runs only after a raw mismatch; for example, 'a' and 'A' both
                // become 'A' and the loop continues.
                if (ignoreCase) {
                    c1 = Character.toUpperCase(c1);
                    c2 = Character.toUpperCase(c2);
                    if (c1 == c2) {
                        continue;
                    }
                }
                return c1 - c2;
            }
        }
        // When one sequence is a prefix of the other, the shorter sorts first; "ab" against "abc"
        // gives -1.
        return a.length() - b.length();
    }
}
