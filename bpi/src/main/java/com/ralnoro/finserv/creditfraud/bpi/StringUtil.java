package com.ralnoro.finserv.creditfraud.bpi;

/**
 * Class <code>StringUtil</code> is a collection of String helper methods.
 */
public class StringUtil {

    /**
     * Concatenates the specified arguments by trimming any whitespace around each argument and putting a single blank
     * between each trimmed argument
     *
     * @param args the command line command tokens
     *
     * @return the concatenated string
     */
    public static String concatenate(String[] args) {

        StringBuffer sb = new StringBuffer();

        for (String arg : args) {
            if (arg != null) {
                String trimmed = arg.trim();

                // Null and blank arguments are skipped, so they never produce double blanks.
                if (!trimmed.equals("")) {
                    sb.append(' ');
                    sb.append(trimmed);
                }
            }
        }

        // This removes the blank put before the first token, so {" a ", null, "", "b"} gives "a
        // b".
        final String s = sb.toString().trim();

        return s;
    }

    /**
     * Test for whether the input string is null or empty, ignoring whitespace.
     *
     * @param str The input string.
     *
     * @return true if the specified string is null or blank
     */
    public static boolean isEmpty(String str) {
        // A string of only whitespace counts as empty.
        if (str == null || str.trim().equals("")) {
            return true;
        } else {
            return false;
        }
    }
}
