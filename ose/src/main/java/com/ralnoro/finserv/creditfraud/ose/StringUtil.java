package com.ralnoro.finserv.creditfraud.ose;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

public class StringUtil

{
	public static final String CRLF = "\r\n";


	public static String camelize( String spaceName )
	{
		boolean upCaseIt = false;
		// Special characters are stripped first, so tabs and newlines vanish without starting a
		// new word. Only spaces trigger capitalization, and the first character keeps its case.
		String name = StringUtil.removeSpecialCharsForCSV(spaceName);

		StringBuilder camelName = new StringBuilder();
	
		for( int p=0; p < name.length(); p++ )
		{
			String chr = name.substring(p,p+1);
			// Spaces are dropped and a run of them capitalizes only the next character: "net
			// amount due" becomes "netAmountDue".
			if ( chr.equals(" ") )
			{
				upCaseIt = true;
			}
			else
			{
				if ( upCaseIt ) 
				{
					camelName.append(chr.toUpperCase());
					upCaseIt = false;
				}
				else
					camelName.append(chr);
			}
		}
		
		return camelName.toString();		
	}

	public static String removeSpecialCharsForCSV(Object obj)
	{
		if ( obj == null )
			return "";

        String source = null;
		if ( obj instanceof String ) 
		{
			source = (String)obj;
		}
		else 
		{
			// A toString() result of null is caught below and also yields "".
			source = obj.toString();
		}

		if ( source == null )
			return "";

        char[] src = source.toCharArray();
        StringBuffer dest = new StringBuffer(src.length);

        for ( int i = 0; i < src.length; i++ )
        {
            char ichar = src[i];
            // Strips separators that would break a CSV or semicolon-delimited line; all other
            // characters are kept.
            if (ichar != ';' && ichar != ',' &&
            	ichar != '\n' && ichar != '\t' &&
                ichar != '\r')
            {
               dest.append(src[i]);
            }
        }

        return dest.toString();
    }

	/**
     * Splits a string into tokens based on delimiter.
     * @param str string to split
     * @param dim delimiter used to split the string
     * @return array of strings containing the tokens
     */
    public static String[] split(String str, String dim)
    {
        if (str == null || str.length() == 0)
           return new String[0];

        // StringTokenizer treats every character of dim as a delimiter and skips empty tokens, so
        // "a,,b" gives [a, b]. The char overload instead keeps empty fields.
        StringTokenizer st = new StringTokenizer(str, dim);
        int count = st.countTokens();
        String[] strArray = new String[count];
        for(int ii = 0; ii < count; ii++)
            strArray[ii] = st.nextToken();
        return strArray;
    }

    /**
     * Splits a string into tokens based on <code>delim</code>.
     * Removes white space around the tokens and returns String[0] if the string contains no characters
     * other than white space.
     * @params inString string to split
     * @params delim delimiter used to split the string
     * @return array of strings containing the tokens
     */
    public static String[] splitAndTrim(String inString, char delim)
    {
        String[] fields = split(inString, delim);
        for (int i = 0; i < fields.length; i++)
            fields[i] = fields[i].trim();

        // Only a single blank field collapses to an empty array; "," still yields two empty
        // strings.
        if (fields.length == 1 && fields[0].length() == 0)
            fields = new String[0];

        return fields;
    }

    /**
     * Splits a string into tokens based on <code>delim</code>,
     * using <code>escape</code> to prevent splitting the token within an escaped delimiter.
     * Removes white space around the tokens and returns String[0] if the string contains no characters
     * other than white space.
     * @params inString string to split
     * @params delim delimiter used to split the string
     * @params escape char indicating that the next delim should be escaped
     * @return array of strings containing the tokens
     */
    public static String[] splitAndTrim(String inString, char delim, char escape)
    {
        String[] fields = split(inString, delim, escape);
        for (int i = 0; i < fields.length; i++)
            fields[i] = fields[i].trim();

        if (fields.length == 1 && fields[0].length() == 0)
            fields = new String[0];

        return fields;
    }

    /**
     * Splits a string into tokens based on <code>delim</code>.
     * @params inString string to split
     * @params delim delimiter used to split the string
     * @return array of strings containing the tokens
     */
    public static String[] split(String in, char delim)
    {
        if (in == null)
            return new String[0];
        // Only the whole input is trimmed, not each field. An empty string gives one empty field,
        // because fieldCount starts at 1 and the array always holds one more entry than there are
        // delimiters.
        String inString = in.trim();

        int fieldCount = 1;
        int newIndex = -1;

        // count how many delims
        while ((newIndex = inString.indexOf(delim, newIndex + 1)) >= 0)
        {
            fieldCount++;
        }

        // break up the string
        String[] values = new String[fieldCount];
        fieldCount = 0;
        int oldIndex = 0;
        // Adjacent and trailing delimiters produce "" entries: "a,,b," gives [a, "", b, ""].
        while ((newIndex = inString.indexOf(delim, oldIndex)) >= 0)
        {
            if (newIndex > oldIndex)
                values[fieldCount++] = inString.substring(oldIndex, newIndex);
            else
                values[fieldCount++] = "";

            oldIndex = newIndex + 1;
        }
        if (inString.length() > oldIndex)
            values[fieldCount] = inString.substring(oldIndex);
        else
            values[fieldCount] = "";

        return values;
    }

    /**
     * Splits a string into tokens based on <code>delim</code>, converting delim characters within escape sequences to be literal occurences of <code>delim</code>.
     * @params inString string to split
     * @params delim delimiter used to split the string
     * @params escape char indicating that the next delim should be escaped
     * @return array of strings containing the tokens
     */
	public static String[] split(String in, char delim, char escape)
    {
        if (isEmpty(in))
           return new String[0];

        String inString = in.trim();

        int fieldCount = 1;

        // The counting pass skips the character after each escape exactly as the splitting pass
        // does, so an escaped delimiter never adds a field and the array size matches.
        for (int idx = 0; idx < inString.length(); idx++)
        {
           if (inString.charAt(idx) == escape)
           {
              ++idx;
           }
           else if (inString.charAt(idx) == delim)
           {
              fieldCount++;
           }
        }

        // break up the string
        String[] values = new String[fieldCount];
        StringBuffer tmpstr = new StringBuffer();
        fieldCount = 0;

        for (int idx = 0; idx < inString.length(); idx++)
        {
           // The escape character itself is dropped and the next character is copied literally, so
           // with escape '\' the input "a\,b,c" gives ["a,b", "c"]. A trailing escape is dropped
           // as well.
           if (inString.charAt(idx) == escape)
           {
              ++idx;
              if (idx < inString.length())
              {
                 tmpstr.append(inString.charAt(idx));
              }
           }
           else if (inString.charAt(idx) == delim)
           {
              values[fieldCount++] = tmpstr.toString();
              tmpstr.setLength(0);
           }
           else
           {
              tmpstr.append(inString.charAt(idx));
           }
        }

        values[fieldCount] = tmpstr.toString();
        return values;
    }

	public static boolean isDigit(String str)
	{
		if ( StringUtil.isEmpty(str) )
			return false;

		for ( int i=0; i<str.length();i++)
		{
			if ( !Character.isDigit(str.charAt(i)))
				return false;
		}

		return true;
	}

	public static boolean isEmpty(String str)
	{
		// Whitespace-only strings count as empty here, the same as isEmptyIgnoreSpace.
		if (str == null || str.trim().equals(""))
			return true;
		return false;
	}

	/**
	 * Consider strings with just whitespace as empty.
	 */
	public static boolean isEmptyIgnoreSpace(String str)
	{
		if (str == null || str.trim().equals(""))
			return true;
		return false;
	}

	public static boolean isEmpty( AtomicReference<String> s )
	{
		if (s == null)
			return true;
		String str = s.get();
		
		return isEmptyIgnoreSpace(str);
	}

	/**
	 * Return a string representation of the collection by
	 * iterating over the elements and separating them with the
	 * specified separator.
	 */
	public static String toString(Collection collection, String separator)
	{
		// A null collection returns the separator itself, and an empty one returns "". Otherwise
		// the separator also follows the last element: [a, b] with "," gives "a,b,".
		if (collection == null)
			return separator;
		StringBuffer buf = new StringBuffer();
		Iterator it = collection.iterator();
		while (it.hasNext())
		{
			Object obj = it.next();
			buf.append(obj == null ? "null" : obj.toString());
			buf.append(separator);
		}
		return buf.toString();
	}

	/*
	 * Return a string representation of the collection by
	 * iterating over the elements and separating them with the
	 * default separator of a space
	 */
	public static String toString(Collection collection)
	{
		return toString(collection, " ");
	}

	/*
	 * Return a string representation of the HashMap using the
	 * default HashMap.toString behavior.
	 */
	public static String toString(HashMap map)
	{
		return (map == null) ? "" : map.toString();
	}

	/**
	 * Return a string representation of the iterator by
	 * iterating over the elements and separating them with the
	 * specified separator.
	 */
	public static String toString(Iterator iterator, String separator)
	{
		if (iterator == null)
			return separator;
		StringBuffer buf = new StringBuffer();
		while (iterator.hasNext())
		{
			buf.append(iterator.next().toString());
			buf.append(separator);
		}
		return buf.toString();
	}

	/*
	 * Return a string representation of the Iterator with a default
	 * separator of a space.
	 */
	public static String toString(Iterator iterator)
	{
		return toString(iterator, " ");
	}

	/**
	 * Return a string representation of the map by
	 * iterating over the map keys and values and separating
	 * them with the specified separator.
	 */
	public static String toString(Map map, String separator)
	{
		if (map == null)
			return separator;
		StringBuffer buf = new StringBuffer();
		Object obj;
		Iterator it = map.keySet().iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			// Keys appear in the map's own iteration order, and a null value renders as "null".
			buf.append(key + "=");
			obj = map.get(key);
			if (obj instanceof Collection)
			{
				// Nested collections and arrays use the separator plus a space, so their elements
				// read apart from the map entries.
				buf.append(toString((Collection) obj, separator + " "));
			}
			else if (obj instanceof Object[])
			{
				buf.append(toString((Object[]) obj, separator + " "));
			}
			else
			{
				buf.append(obj);
			}
			buf.append(separator);
		}
		return buf.toString();
	}

	/*
	 * Return a string representation of the map with a default
	 * separator of a space.
	 */
	public static String toString(Map map)
	{
		return toString(map, " ");
	}

	/**
	 * Return a string representation of the array by iterating over
	 * the elements and separating them with the specified separator.
	 */
	public static String toString(Object[] objects, String separator)
	{
		return toString(objects, separator, false);
	}

	/**
	 * Return a string representation of the array by iterating over
	 * the elements and separating them with the specified separator.
	 * Trailing white space of each element can be trimmed as well.
	 */
	public static String toString(Object[] objects, String separator, boolean trim)
	{
		if (objects == null)
		{
			return separator;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < objects.length; i++)
		{
			Object obj = objects[i];
			if (obj == null)
				buf.append("null");
			else if (trim)
				buf.append(objects[i].toString().replaceAll("\\s+$", ""));
			else
				buf.append(objects[i].toString());
			buf.append(separator);
		}
		return buf.toString();
	}

	/*
	 * Return a string representation of the array with a default
	 * separator of a space.
	 */
	public static String toString(Object[] objects)
	{
		return toString(objects, " ");
	}

	/**
	 * Return a string representation of a boolean array by iterating
	 * over the booleans and adding a separator after every "digits"
	 * elements and a newline after every "numPerLine" elements.
	 */
	public static String toString(boolean[] bools, int digits, int numPerLine)
	{
		if (bools == null || bools.length == 0)
			return " ";

		// Output always starts with a newline. digits and numPerLine must be non-zero, or the
		// modulo throws ArithmeticException. For example, 8 values with digits 4 and numPerLine 8
		// give "\n1010 1100 \n".
		StringBuffer buf = new StringBuffer("\n");

		for (int i = 0; i < bools.length; i++)
		{
			buf.append(bools[i] ? "1" : "0");
			if (i % digits == digits - 1)
				buf.append(" ");
			if (i % numPerLine == numPerLine - 1)
				buf.append("\n");
		}
		return buf.toString();
	}

	/*
	 * Return a string representation of a boolean array by iterating
	 * over the booleans and adding the specified separator.
	 */
	public static String toString(boolean[] bools, String separator)
	{
		if (bools == null)
			return separator;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bools.length; i++)
		{
			buf.append(Boolean.toString(bools[i]));
			buf.append(separator);
		}
		return buf.toString();
	}

	/*
	 * Return a string representation of a boolean array by iterating
	 * over the boolean and separating them with a space.
	 */
	public static String toString(boolean[] bools)
	{
		return toString(bools, " ");
	}

	/*
	 * Return a string representation of a boolean
	 */
	public static String toString(boolean i)
	{
		return Boolean.toString(i);
	}

	/*
	 * Return a string representation of an int array by iterating
	 * over the integers and adding the specified separator.
	 */
	public static String toString(int[] ints, String separator)
	{
		if (ints == null)
			return separator;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ints.length; i++)
		{
			buf.append(Integer.toString(ints[i]));
			buf.append(separator);
		}
		return buf.toString();
	}

	/*
	 * Return a string representation of a integer array by iterating
	 * over the integers and separating them with a space.
	 */
	public static String toString(int[] ints)
	{
		return toString(ints, " ");
	}

	/*
	 * Return a string representation of an integer.
	 */
	public static String toString(int i)
	{
		return Integer.toString(i);
	}

	/*
	 * Return a string representation of the object.  If the object is null, it returns an
	 * empty string.
	 */
	public static String toString(Object obj, String value)
	{
		if (obj == null)
			return "";
		return obj.toString();
	}

	public static String toString(Object obj)
	{
		return toString(obj, " ");
	}
}
