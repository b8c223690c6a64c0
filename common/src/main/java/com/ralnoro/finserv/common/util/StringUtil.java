package com.ralnoro.finserv.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.owasp.esapi.ESAPI;

/**
 * The StringUtil class provides a convenient set of static methods that
 * performs common operations on String's.
 */
public final class StringUtil
{
    public final static String ESCAPE = "\\";
    public final static char ESCAPE_CHAR = '\\';
    public static final String [] EMPTY_STRING_ARRAY = new String [0];
    
    /**
     * Each key maps to a two-character sequence, e.g. a tab becomes a backslash followed by t.
     * Backslash itself is doubled so that an escape sequence in the output cannot be confused with
     * a literal backslash from the input.
     */
    private static Map<Character, char[]> SPECIAL_CHARS = new HashMap<Character, char[]> ();

    static {
        SPECIAL_CHARS.put( '\\', "\\\\".toCharArray() );
        SPECIAL_CHARS.put( '\b', "\\b".toCharArray() );
        SPECIAL_CHARS.put( '\n', "\\n".toCharArray() );
        SPECIAL_CHARS.put( '\t', "\\t".toCharArray() );
        SPECIAL_CHARS.put( '\f', "\\f".toCharArray() );
        SPECIAL_CHARS.put( '\r', "\\r".toCharArray() );
    }
    
    // block construction
    private StringUtil() { }

    /**
     * Compares two Strings for equality. Returns true if both are equal and
     * false if not.
     * @param s1 a String that whose value always and only equals another
     *           String with the same value.
     * @param s2 a String that whose value always and only equals another
     *           String with the same value.
     * @return boolean indicates actual equality of <code>s1</code>
     *         and <code>s2</code>
     */
    public static boolean equals (String s1,String s2) {
        // The identity test also covers both arguments being null.
        return ((s1 == s2) || (s1 != null && s1.equals (s2)));
    }

    /**
     * Compares two Strings for equality. Returns true if both are equal and
     * false if not. The review ignores the case of the two String's during
     * the comparison
     * @param s1 a String that whose value always and only equals another
     *           String with the same value.
     * @param s2 a String that whose value always and only equals another
     *           String with the same value.
     * @return boolean indicates actual equality of <code>s1</code>
     *         and <code>s2</code>
     */
    public static boolean equalsIgnoreCase (String s1,String s2) {
        return ((s1 == s2) || (s1 != null && s1.equalsIgnoreCase (s2)));
    }
    
    /**
     * Compares two strings, treating null and empty strings as equal.
     */
    public static boolean contentEquals (String s1, String s2) {
        // null and "" are equal to each other, but a non-empty s1 never equals a null s2.
        return isEmpty (s1) ? isEmpty (s2) : s1.equals (s2);
    }

    //-------------------------------------------------------------------------
    /**
     * Returns <code>true</code> if the specified string is null or empty.
     * @param s1 the string to check for emptiness/null.
     * @return <code>true</code> if the string is null or empty.         
     */
    public static boolean isEmpty(String s1) {
       return (s1 == null || (s1.length() == 0));
    }

    /**
     * Check if  String <code>orig</code> contains the substring
     * <code>sub</code>.  The review is case insentitive.
     * @param orig the string to search
     * @param sub the substring to find in the original string
     * @return true if there's a match.
     *
     */
    public static boolean isSubString (String orig,String sub) {
        boolean match = false;
        char [] origc = orig.toCharArray ();
        char [] subc = sub.toCharArray ();

        for (int i = 0; i < origc.length; i++) {
            // Setting j to subc.length below ends the inner loop at the first mismatch with match
            // left false. The bound check on i + j stops a partial match at the end of orig from
            // counting.
            if (subc.length == 0)
                return true;
            if (Character.toLowerCase (origc[i]) == Character.toLowerCase (subc[0])) {
            for (int j = 0; j < subc.length; j++) {
                if (i + j < origc.length && Character.toLowerCase (origc[i+j]) == Character.toLowerCase (subc [j]))
                    match = true;
                else {
                    match = false;
                    j = subc.length;
                }
            }
            if (match)
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all space characters from the string inString
     *
     * @param source The source string to remove space characters from
     *
     * @return The new String with space characters removed.
     */

    public static String removeBlanks (String source) {
        if (source == null) {
            return null;
        }

        char [] src = source.toCharArray ();
        StringBuffer dest = new StringBuffer (src.length);

        for (int i = 0; i < src.length; i++) {
            // Only the space character is removed. Tabs and other whitespace stay.
            if (src [i] != ' ') dest.append (src [i]);
        }

        return dest.toString ();
    }


    /**
     * Wrap the source string at the given position
     *
     * @param source The source string to wrap
     * @param width The number of characters that should be per line in the
     *              given String
     * @return The new String wrapped at the given width.
     */
    public static String wrap (String source, int width) {
        if (source == null) return null;

        char [] src = source.toCharArray ();

        //sets the capacity to hold all of source plus newline characters
        StringBuffer dest = new StringBuffer (src.length + (src.length / width));

        int lineLength = 0;
        int lastSeparator = -1;

        for (int i = 0; i < src.length; i++) {
            dest.append (src [i]);
            if ((src [i] == ' ') || (src [i] == '\t') ||
                (src [i] == '\n') || (src [i] == '\r'))
            {
                lastSeparator = i;
            }

            if (lineLength >= width && lastSeparator >= 0) {
                // A break overwrites the last separator in place rather than inserting a newline,
                // so dest and src keep the same indices and lastSeparator addresses the matching
                // character. For example wrap("aa bb cc", 4) gives "aa", "bb" and "cc" on separate
                // lines.
                dest.setCharAt (lastSeparator,'\n');
                // The new line already holds the characters after the separator, so counting
                // restarts from there instead of from zero.
                lineLength = i - lastSeparator;
            }

            lineLength++;
        }

        return dest.toString ();
    }

    /**
     * Splits the string at the delimiter and trims each field. A single
     * empty field yields an empty array.
     */
    public static String[] splitAndTrim(String inString, char delim){
        String[] fields = split(inString, delim);
        for (int i=0;i<fields.length;i++)
            fields[i] = fields[i].trim();

        // split returns [""] for empty or blank input, which becomes an empty array here. A lone
        // delimiter still gives two empty fields.
        if ((fields.length == 1) && (fields[0].length() == 0)) {
            fields = new String[0];
        }

        return fields;
    }
    
    /**
     * Splits the string at the delimiter, honouring the escape character,
     * and trims each field. A single empty field yields an empty array.
     */
    public static String[] splitAndTrim(
        String inString, char delim, char escape)
    {
        String[] fields = split(inString, delim, escape);
        for (int i=0;i<fields.length;i++)
            fields[i] = fields[i].trim();

        if ((fields.length == 1) && (fields[0].length() == 0)) {
            fields = new String[0];
        }

        return fields;
    }


    /**
     * Convenience method for splitting a string which is delimited by the
     * specified <i>delim</i> character.  Opposed to the java.util.StringTokenizer
     * this class handles the split ok even if there are repeating delimiters
     * inside the string.  Also it checks for null inputstring.
     */
    public static String[] split (String in, char delim)
    {
        if (in == null)
            return new String[0];
        // Only the whole string is trimmed, not each field. An empty or all-blank input gives one
        // empty field, not an empty array.
        String inString = in.trim ();
        // Determine length of field array
        int fieldCount = 1;
        int newIndex = -1;

        // The field count is one more than the number of delimiters, so consecutive, leading or
        // trailing delimiters each produce an empty field. For example "a,,b" gives ["a", "", "b"]
        // and "a," gives ["a", ""].
        while ((newIndex = inString.indexOf (delim,newIndex + 1)) >= 0) {
            fieldCount++;
        }
        String[] values = new String[fieldCount];

        // parse substrings into lists
        fieldCount = 0;

        int oldIndex = 0;

        while ((newIndex = inString.indexOf (delim,oldIndex)) >= 0) {
            if (newIndex > oldIndex)
                values[fieldCount++] = inString.substring (oldIndex, newIndex);
            else
                values[fieldCount++] = "";
            oldIndex = newIndex + 1;
        }

        if (inString.length () > oldIndex)
            values[fieldCount] = inString.substring (oldIndex);
        else
            values[fieldCount] = "";

        return values;
    }

    /**
     * Splits a string at the delimiter. The character following the escape
     * character is taken literally and the escape character itself is dropped.
     */
    public static String[] split(String in, char delim, char escape){
        String[] fieldList = null;
        if (!isEmpty(in)){
          String inString = in.trim ();

          // Determine length of field array
          int idx = 0;
          int fieldCount = 1;
          // This counting pass must skip the character after an escape exactly as the parsing pass
          // below does, or an escaped delimiter would be counted and the array sized wrong.
          while(idx < inString.length ()){
             if (inString.charAt (idx) == escape){
                idx++;
             }
             else if (inString.charAt (idx) == delim){
                fieldCount++;
             }

            idx++;
          }

          fieldList = new String[fieldCount];

          // parse substrings into list
          fieldCount = 0;
          idx = 0;

          StringBuffer tmpstr = new StringBuffer();
          while(idx < inString.length ()){
             // The escape character is dropped and the next character is kept literally, so with
             // ',' and backslash, "a\,b,c" gives ["a,b", "c"]. An escape at the very end is
             // dropped with nothing after it.
             if (inString.charAt (idx) == escape){
                idx++;
                if (idx < inString.length ()) {
                	tmpstr.append(inString.charAt (idx));
                }

             }
             else if (inString.charAt (idx) == delim){
                fieldList[fieldCount++] = tmpstr.toString();
                tmpstr.setLength (0);
             }
             else{
                tmpstr.append(inString.charAt (idx));
             }

             idx++;
          }


            fieldList[fieldCount] = tmpstr.toString();

        }
        else
           fieldList = new String[0];

        return fieldList;
    }

    /**
     * Splits a string into space separated tokens. Text in single or double
     * quotes forms one token; an escaped quote is kept as a double quote.
     */
    public static String[] parse (String str)
    {
        ArrayList tokens = new ArrayList ();
        char[] chars = str.toCharArray ();

        boolean haveQuote = false;
        StringBuffer lastToken = null;

        for (int i = 0; i < chars.length; i++)
        {
            // An escaped quote always adds a double quote, even when the escaped character was a
            // single quote.
            if (
                ((chars[i] == ESCAPE_CHAR) && (i + 1 < chars.length)) &&
                (isQuote( chars[i + 1])))
            {
                if (lastToken == null) lastToken = new StringBuffer ();
                lastToken.append ('"');
                i++;
            }
            else if (isQuote (chars[i]))
            {
                // Single and double quotes are interchangeable here, so an opening ' can be closed
                // by ". Text before the opening quote joins the quoted token, and an empty quoted
                // pair yields no token.
                if (haveQuote)
                {
                    if ((lastToken != null) && (lastToken.length () > 0))
                    {
                        // Quoted tokens keep their inner spaces and are not trimmed. Unquoted
                        // tokens are trimmed.
                        tokens.add (lastToken.toString ());
                    }
                    haveQuote = false;
                    lastToken = null;
                }
                else
                {
                    haveQuote = true;
                }
            }
            else if (chars[i] == ' ')
            {
                if (! haveQuote)
                {
                    if ((lastToken != null) && (lastToken.length () > 0))
                    {
                        tokens.add (lastToken.toString ().trim ());
                        lastToken = null;
                    }
                }
                else
                {
                    if (lastToken == null) lastToken = new StringBuffer ();
                    lastToken.append (chars[i]);
                }
            }
            else
            {
                if (lastToken == null) lastToken = new StringBuffer ();
                lastToken.append (chars[i]);
            }
        }

        // An unterminated quote leaves its text as the final token. str must not be null.
        if ((lastToken != null) && (lastToken.length () > 0))
        {
            tokens.add (lastToken.toString ().trim ());
        }

        return (String[]) tokens.toArray (new String[] {});
    }

    private static boolean isQuote (char ch)
    {
    	return ((ch == '\'') || (ch == '"'));
    }



    /**
     * Escape all occurances of the keys of <code>escapeChars</code> in
     * <code>inString</code>.
     * @param inString the string to escape
     * @param escapeChars a map of characters to escape. The key is the
     * character of which instances are to be escaped. The value is the string
     * to insert in place of the individual character. The escape string is
     * created with <code>toCharArray</code>.
     * @return the escaped String
     */
    private static String escape (
        String inString, Map<Character, char[]> escapeChars)
    {
        String outString;

        // remove occurances and escape strings in inString parameter
        if (inString == null) {
            return null;
        }

        int stringLen = inString.length ();
        char [] arrayBuffer = inString.toCharArray ();

        char [] escapedChars;
        StringBuilder builder = null;
        int start = 0;

        for (int idx = 0; idx < stringLen; idx++) {
            escapedChars = escapeChars.get (arrayBuffer[idx]);
            if (escapedChars != null) {
                // start is 0 only until the first escaped character, so the builder is created
                // lazily, and input with nothing to escape is returned as the same instance.
                // Capacity covers one escape, e.g. "a\nb" reserves 3 + 2 = 5, and grows if more
                // follow.
                if (start == 0) {
                    int maxExpectedEscapedLength = stringLen + escapedChars.length;
                    builder = new StringBuilder (maxExpectedEscapedLength);
                }
                if (start < idx) {
                    builder.append (arrayBuffer, start, idx - start);
                }
                start = idx + 1;
                builder.append (escapedChars);
            }
        }
        if (start == 0) {
            // nothing was escaped
            return inString;
        } else if (start < stringLen) {
            builder.append (arrayBuffer, start, stringLen - start);
        }
        outString = builder.toString ();

        return outString;
    }

    public static String escape (String inString) {
        return escape( inString, SPECIAL_CHARS );       
    }
    
    /**
     * Escapes all occurances of the characters given in <code>escapeList</code>.
     * @param inString The String to escape
     * @param escapeList The characters to escape (if null the input is
     *                   returned unchanged). Each occurrence is prefixed
     *                   with the escape string ("\\").
     * @return The escaped string.
     */
    public static String escape (String inString,String escapeList)
    {
        return escape( inString, escapeList, ESCAPE );
    }
    
    public static String escape (String inString, String list, String escapeString) {
        String outString;

        // remove occurances and escape strings in inString parameter
        if (inString == null) {
            return null;
        } else if (list == null) {
            return inString;
        }

        int stringLen = inString.length ();
        StringBuffer sbuff = new StringBuffer (stringLen);

        char c;
        for (int idx = 0; idx < stringLen; idx++) {
            c = inString.charAt (idx);
            // escapeString is put before every character found in list. A character not in list,
            // including escapeString itself, is copied unchanged. For example escape("a.b", ".")
            // gives a backslash before the dot.
            if (list.indexOf (c) != -1) {
                sbuff.append (escapeString);
            }
            sbuff.append (c);
        }

        outString = sbuff.toString ();

        return outString;
    }
    
    /**
     * Encode input for JavaScript consumption.
     */
    public static String escapeForScript (String inString) {
        return ESAPI.encoder ().encodeForJavaScript (inString);

    }

    public static String escapeForXML (String inString) {
        return ESAPI.encoder ().encodeForXML (inString);
    }

    
    /**
     * Substitute the first occurance of a string with another string    
     */
    public static String substitute(String inString, String from, String to) {
        String s1 = (from == null) ? "" : from;
        String s2 = (to == null) ? "" : to;

        String outString = null;
    
        int stringLen = inString.length();
        StringBuffer sbuff = new StringBuffer(stringLen);
    
        // Only the first occurrence is replaced. A null or empty from returns the input unchanged,
        // and a null to removes the match. For example substitute("abcabc", "bc", "X") gives
        // "aXabc".
        int start = inString.indexOf(s1);
        int end = (start == -1) ? start : (start + s1.length());
    
        if (StringUtil.isEmpty(s1) || (start == -1))
           return inString;
        else {
    
           for (int i = 0; i < stringLen; i++) {
              // The replacement goes in at the match start, and the remaining characters of the
              // match are skipped.
              if (i == start)
                    sbuff.append(s2);
              else if (i > start && i < end)
                    continue;
              else
                    sbuff.append(inString.charAt(i));
           }
           outString = sbuff.toString();
           return outString;
        }
     }
    
    /**
     * Replicate the input String a certain number of times. Example: <code>
     * StringUtil.replicate("A", 3);</code> will yield the following String:
     * "AAA".
     * @param string the string to replicate
     * @param numTimes the number of times the string should be replicated
     * @return the new replicated string.
     */
    public static String replicate (String string, int numTimes) {
        StringBuffer buf = new StringBuffer ();

        // numTimes of zero or less yields "".
        for (int i = 0; i < numTimes; i++)
            buf.append (string);

        return buf.toString ();
    }

    /**
     * Converts the array of passed in strings to an array of lowercase
     * strings.
     * @param strings the strings to be converted to lowercase.
     * @return the converted strings.
     */
    public static String[] toLowerCase (String[] strings) {
        String[] newStrings = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            newStrings[i] = strings[i].toLowerCase ();
        }

        return newStrings;
    }

    /**
     * Converts the array of passed in strings to an array of uppercase
     * strings.
     * @param strings the strings to be converted to uppercase.
     * @return the converted strings. 
     */
    public static String[] toUpperCase (String[] strings) {
        String[] newStrings = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            newStrings[i] = strings[i].toUpperCase ();
        }

        return newStrings;
    }

    /**
     * Places the specified string within double quotes.
     * @param str the string to quote.
     * @return the quoted string.
     */
    public static String quote (String str) {
        // preallocate 2 for the quotes
        StringBuffer sb = new StringBuffer ((str.length ()) +
            ("\"\"".length ()));
        // Quotes already inside str are not escaped.
        sb.append ('"').append (str).append ('"');
        return sb.toString ();
    }

    /** 
     * Computes the checksum value for a given String.
     * @param string the string for which the checksum should be
     *        computed
     * @return the checksum value
     */
    public static long getChecksum (String string) {
        CRC32 crc = new CRC32 ();

        // getBytes uses the platform default charset, so the checksum of non-ASCII text depends on
        // that charset.
        byte[] bytes = string.getBytes ();
        CheckedInputStream stream = new CheckedInputStream(
            new ByteArrayInputStream (bytes), crc);
        int data = -1;
        // The stream must be read to the end so that every byte passes through the CRC32. Reading
        // stops at -1 or on an IOException.
        while (true) {
            try {
                data = stream.read ();
            } catch (IOException e) {
                break;
            }
            if (data == -1) {
                break;
            }
        }

        return crc.getValue ();
    }

    /**
     * Formats a non-null Collection as a comma separated list.
     * @param c the Collection to format.
     * @return the formatted string.
     */
    public static String formatCollection (Collection c) {
        StringBuffer buf = new StringBuffer ();

        Iterator iterator = c.iterator ();

        int count = 0;
        while (iterator.hasNext ()) {
            buf.append (iterator.next ().toString ());
            buf.append (", ");
            count++;
        }

        String value = buf.toString ();
        if (count > 0) {
            // Cutting at the last comma drops the trailing ", " added after the final element,
            // even if an element's text contains commas. An empty collection gives "".
            value = value.substring (0, value.lastIndexOf (','));
        }

        return value;
    }

    /**
     * Formats a Throwable.
     * @param throwable the Throwable to format.
     * @return the formatted string.
     */
    public static String formatThrowable (Throwable throwable) {
        StringWriter writer = new StringWriter ();
        throwable.printStackTrace (new PrintWriter (writer));

        try {
            writer.close ();
        } catch (IOException ex) {
            Logger.global.log (Level.SEVERE, ex.getMessage (), ex);
        }

        return writer.toString ();
    }

    /**
     * Convenience method for returning simple name (without package) of an
     * <code>Class</code> object.
     *
     * @param cls  Class on which function operates
     *
     * @return String Value of passed in <code>java.lang.Class</code> less the
     *                package
     */
    public static String getClassName (Class cls)
    {
        String className = "";

        try
        {
            // A class with no package, or a null cls, throws NullPointerException here, which is
            // caught and yields "". A nested class keeps its outer prefix, e.g. Outer$Inner.
            int lenPack = cls.getPackage().getName().length() + 1;

            className = cls.getName().substring(lenPack);
        }
        catch (NullPointerException npe)
        {
            // return the empty className
        }
        return className;
    }

    /**
     * Convenience method for scanning a location in a string
     *
     * @param str   string to evaluate
     * @param location
     *
     * @return String   Value at the location in string
     */
    public static String scan(String str, int location, String dim)
    {
        String rStr = null;
        if (location == 0)
            return rStr;
        else
        {
            // Check the string
            if ((str == null) || (str.length() == 0))
                return rStr;
            else
            {
                // StringTokenizer treats dim as a set of delimiter characters and collapses runs
                // of them, so no empty tokens are counted.
                StringTokenizer st = new StringTokenizer(str, dim);
                int count = st.countTokens();
                int loc = 0;

                if (location < 0)
                {
                    // A negative location counts from the end, so -1 is the last token. For "a b
                    // c", -1 gives loc = 3 + (-1) + 1 = 3, i.e. "c". Location 0, or one beyond the
                    // token count, returns null.
                    if ((-1 * location) > count)
                        return rStr;
                    else
                        loc = count + location + 1;
                }
                else
                    loc = location;

                // verify the position
                if (loc > count)
                    return rStr;
                else
                {
                    // scan the location
                    for (int ii=1; ii<=loc; ii++)
                        rStr = st.nextToken();

                    return rStr;
                }
            }
        }
    }


    /**
     * Convenience method for scanning a location in a string
     *
     * @param str   string to evaluate
     * @param location
     *
     * @return String   Value at the location in string
     */
    public static String scan(String str, int loc)
    {
        return scan(str, loc, " ");
    }


    /**
     * Split a string into an array of strings given a dimensional delimeter
     */
    public static String[] split(String str, String dim)
    {
        // check the string
        if ((str == null) || (str.length() == 0))
            return new String[0];
        else
        {
            // parse the string
            StringTokenizer st = new StringTokenizer(str, dim);
            // Unlike split(String, char), runs of delimiters give no empty fields, e.g. "a,,b"
            // with "," gives ["a", "b"].
            int count = st.countTokens();

            String[] strArray = new String[count];

            for (int ii=0; ii<count; ii++)
                strArray[ii] = st.nextToken();

            // return the string array
            return strArray;
        }
    }


    /**
     * String concatenation
     */
    public static String concatenate(String[] strArray, String dim)
    {
        // check the string array
        if ((strArray == null) || (strArray.length == 0))
            return "";
        else
        {
            // concatenate the external string
            StringBuffer sb = new StringBuffer();

            // loop thru each element
            for (int ii=0; ii<strArray.length; ii++)
            {
                // append the delimeter if needed
                if (ii != 0)
                    sb.append(dim);

                // append the string
                sb.append(strArray[ii]);
            }

            return sb.toString();
        }
    }


    /**
     * For checking if a string is a blank string or length is 0
     */
    public static boolean isEmptyIgnoreSpace(String str)
    {
        // trim drops every character up to and including space, so control characters also count
        // as blank.
        if ((str == null) || (str.length() == 0) || (str.trim().length() == 0))
            return true;
        else
            return false;
    }


    /**
     * Compares two strings after trimming leading and trailing blanks
     */
    public static boolean equalsIgnoreTrailingSpaces(String s1, String s2)
    {
        // Unlike equals, two nulls compare as not equal here. trim removes leading as well as
        // trailing whitespace.
        if ((s1 == null) || (s2 == null))
            return false;
        else if (s1 == s2)
            return true;
        else
            return s1.trim().equals(s2.trim());
    }



    /**
     * This routine is used to format column names so that CAMEL_CASE
     * column names can be turned into camelCase.  Runs of the delimiter are
     * dropped and the character following them is upper-cased; all other
     * characters are lower-cased.
     *
     * @param in        the input string
     * @param delim     the delimiting character
     * @return          the camel cased string, or null for null input
     */
    public static String camelCase (String in, char delim)
    {
        String out = in;
        if (in != null)
        {
            StringBuilder strBuild = new StringBuilder();
            char[] chars = in.toCharArray();
            int pos = -1,end = chars.length;
            while (pos < end)
            {
                // The first loop lower-cases up to the next delimiter. The second skips the whole
                // run of delimiters, and the character after the run is upper-cased, unless
                // nothing has been written yet. For example "CUSTOMER_ID" with '_' gives
                // "customerId", and "_ab" gives "ab".
                while (++pos < end && chars[pos] != delim)
                    strBuild.append (Character.toLowerCase (chars[pos]));
                while (++pos < end && chars[pos] == delim)
                    // skip over successive chars
                    ;
                if (pos < end) strBuild.append ((strBuild.length() > 0) ?
                        Character.toUpperCase(chars[pos]) : Character.toLowerCase(chars[pos]));
            }
            out = strBuild.toString ();
        }
        return out;
    }
    
    public static boolean equalsIgnoreCase (Collection<String> src, String what) {
        // An empty collection returns false, as does a null what. A null element throws.
        for (String str : src) {
            if (str.equalsIgnoreCase (what)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Encodes SQL LIKE operator target string.  Put it in the form usable as a target
     * of a like operator by making the following changes to the specified string:
     * <ul>
     * <li>Replace single backslash with two occurrences of backslash</li>
     * <li>Replace single percent characters with single occurrence of backslash followed by single occurrence of
     *     percent</li>
     * <li>Replace single underscore characters with single occurrence of backslash followed by single occurrence of
     *     underscore</li>
     * </ul>
     * @param s1 specifies the string to encode.
     * @return the encoded string.
     */
    public static String encodeSqlLikeOperatorTarget (String s1) {
        // The order matters: backslashes are doubled first, so the backslashes added before % and
        // _ are not doubled again. Both the regex and the replacement text need doubled escaping,
        // so "\\\\" matches one backslash and "\\\\\\\\" writes two. For example 50%_a becomes 50,
        // backslash, %, backslash, _a. s1 must not be null.
        return s1.replaceAll ("\\\\", "\\\\\\\\").replaceAll ("%", "\\\\%").replaceAll ("_", "\\\\_");
    }

}
