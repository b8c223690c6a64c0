package com.ralnoro.finserv.common.ags.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of utilities on strings. But very common things like
 * concatenating arrays of various types became part of this collection as well.
 */

public class StringUtils {

    /** Carriage return line feed (<b>\r\n</b>) */
	public static final String CRLF = "\r\n";
    private static final Pattern LINE_FEED_PATTERN = Pattern.compile("\n");
    private static final Pattern CARRIAGE_RETURN_LINE_FEED_PATTERN = Pattern.compile(CRLF);
    private static final Pattern CARRIAGE_RETURN_PATTERN = Pattern.compile("\r");
    private static final Pattern BACK_SLASH_PATTERN = Pattern.compile("\\\\"); // slashes themselves have to be escaped in regex
    private static final Pattern DOUBLE_QUOTE_PATTERN = Pattern.compile("\"");
    private static final Pattern APOSTROPHE_PATTERN = Pattern.compile("\'");
    private static final String BLANKS32 = "                                "; // 32 spaces
    private static final String LINE_END = System.getProperty("line.separator");

    /**
     * Returns the supplied string <i>space</i> delimited with all duplicate
     * spaces removed. White space on either side is trimmed as well.
     * @param str the space delimited string to compress
     * @param dim the dimension (can be string or char or space)
     * @return the compressed string
     */
	public static String compress(String str, String dim) {
		// Runs of any dim character collapse when splitting, and the whole dim goes back between
		// words, so "  a   b " becomes "a b". With a multi-character dim, each character splits
		// but the full dim rejoins.
		return join (split(str, dim), dim);
	}

	public static String compress(String str) {
		return compress(str, " ");
	}

	/**
	 * Returns the dim delimited token'th word of the str string.
	 * Note that if dim is omitted, 'space' is the default.
	 * Usage:
	 * <pre>
	 *   word3 = scan(str, 3)
	 *   word3 = scan(str, 3, dim)
	 * </pre>
	 */
	public static String scan(String str, int token, String dim) {
		String rStr = null;

		if (token == 0) {
			return(rStr);
		}

		if (str == null || str.length() == 0) {
			return(rStr);
		}

		// dim is a set of delimiter characters, not a separator string. Runs of them never yield
		// empty tokens.
		StringTokenizer st = new StringTokenizer(str, dim);
		int count = st.countTokens();

		if (token < 0) {
			if (((-1) * token) > count) {
				return(rStr);
			}
			// Negative tokens count from the end. With 5 words, -1 is word 5 and -2 is word 4.
			token = count + token + 1;
		}

		if (token > count) {
			return(rStr);
		}

		for (int ii = 1; ii <= token; ++ii) {
			rStr = st.nextToken();
		}

		return(rStr);
	}

/**
 * Returns the blank space delimited token'th word of the str string.
 * If the token'th word referred to in <i>str</i> does not exist,
 * null is returned.
 */
	public static String scan(String str, int token) {
		return scan(str, token, " ");
	}
	
	// A length of -1 means up to the end of the bytes
	public static final String toHex(Object obj, int offset, int length) {
	    if (obj == null) return "null";

	    byte[] bits = toByteArray(obj);
	    if (bits == null) return obj.toString();

	    // From here on, length is an exclusive end index: offset 2 with length 3 shows bytes 2, 3
	    // and 4. The -1 sentinel maps to Integer.MAX_VALUE, so the loop stops at the end of the
	    // array.
	    if (length == -1) length = Integer.MAX_VALUE;
	    else length += offset;

	    StringBuilder sb = new StringBuilder();
	    // The ellipsis marks that bytes remain past the end index.
	    String possibleEllipsis = length < bits.length ? "..." : "";

	    for (int i = offset; i < Math.min(length, bits.length); i++) {
	                // Integer.toHexString sign-extends a negative byte, so -128 gives "ffffff80"
	                // and only the last two characters are kept. A value below 16, such as 5,
	                // gives "5" and is padded to "05".
	                String bstr = Integer.toHexString(bits[i]);
	                sb.append(bstr.length() == 1 ? "0" + bstr : bstr.substring(bstr.length() - 2));
	                // Grouping follows the absolute index, not the offset. With offset 2, the
	                // first space comes after two bytes.
	                if ((i % 4) == 3) sb.append(" ");
	    }
	    return sb.toString() + possibleEllipsis;
	}

	public static final String toHex(Object obj) {
	    return toHex(obj, 0, -1);
	}

	public static final byte[] toByteArray(Object obj) {
			if (obj == null) return null;

	        // String.getBytes uses the platform default charset. The numeric conversions are
	        // big-endian: int 0x01020304 gives {1, 2, 3, 4}.
	        if (obj instanceof String) return toByteArray(((String)obj).getBytes());
	        if (obj instanceof byte[]) return (byte[])obj;

	        if (obj instanceof Byte) return toByteArray(((Byte)obj).byteValue());
	        if (obj instanceof Short) return toByteArray(((Short)obj).shortValue());
	        if (obj instanceof Integer) return toByteArray(((Integer)obj).intValue());
	        if (obj instanceof Long) return toByteArray(((Long)obj).longValue());
	        if (obj instanceof Float) return toByteArray(((Float)obj).floatValue());
	        if (obj instanceof Double) return toByteArray(((Double)obj).doubleValue());
	        // Other types give null, and toHex then shows obj.toString().
	        return null;
	}

	public static final byte[] toByteArray(byte value) {
	    byte[] sb = new byte[1];
	    sb[0] = value;
	    return sb;
	}

	public static final byte[] toByteArray(short value) {
	    byte[] sb = new byte[2];
	    sb[0] = (byte) (value >>> 8);
	    sb[1] = (byte) (value & 0xFF);
	    return sb;
	}

	public static final byte[] toByteArray(int value) {
	    byte[] sb = new byte[4];
	    sb[0] = (byte) (value >>> 24);
	    sb[1] = (byte) (value >> 16 & 0xFF);
	    sb[2] = (byte) (value >> 8 & 0xFF);
	    sb[3] = (byte) (value & 0xFF);
	    return sb;
	}

	public static final byte[] toByteArray(long value) {
	    byte[] sb = new byte[8];
	    sb[0] = (byte) (value >>> 56);
	    sb[1] = (byte) (value >> 48 & 0xFF);
	    sb[2] = (byte) (value >> 40 & 0xFF);
	    sb[3] = (byte) (value >> 32 & 0xFF);
	    sb[4] = (byte) (value >> 24 & 0xFF);
	    sb[5] = (byte) (value >> 16 & 0xFF);
	    sb[6] = (byte) (value >> 8 & 0xFF);
	    sb[7] = (byte) (value & 0xFF);
	    return sb;
	}

	public static final byte[] toByteArray(double value) {
	        // Doesn't change bits
	        long z = Double.doubleToRawLongBits(value);
	        return toByteArray(z);
	}

	public static final byte[] toByteArray(float value) {
	        // Doesn't change bits
	        int z = Float.floatToRawIntBits(value);
	        return toByteArray(z);
	}


	public static String concatenate(Object[] o, String dim) {
		if (o == null || o.length == 0) return "";

		StringBuilder sb = new StringBuilder();
		for (int token = 0; token < o.length; ++token) {
			// The separator goes only between elements. A null element becomes an empty string
			// here, while the String[] overload writes "null".
			if (token != 0) {sb.append(dim);};
			sb.append(o[token]==null?"":o[token].toString());
		}
		return sb.toString();
	}

	public static String concatenate(char[] o, String dim) {
		if (o == null || o.length == 0) return "";

		StringBuilder sb = new StringBuilder();
		for (int token = 0; token < o.length; ++token) {
			if (token != 0) {sb.append(dim);};
			sb.append(o[token]);
		}
		return sb.toString();
	}

    public static String concatenate(long[] o, String dim) {
        if (o == null || o.length == 0) return "";

        StringBuilder sb = new StringBuilder();
        for (int token = 0; token < o.length; ++token) {
                if (token != 0) {sb.append(dim);};
                sb.append(o[token]);
        }
        return sb.toString();
    }

	public static String join(Object[] o, String dim) {return concatenate(o, dim);}
	public static String join(char[] o, String dim) {return concatenate(o, dim);}
    public static String join(long[] o, String dim) {return concatenate(o, dim);}
	
	public static String concatenate(List o, String dim) {
		// Unlike join(List, ...), this does not check for a null list.
		Object[] oo = o.toArray();
		return concatenate(oo, dim);
	}

	public static String join(List o, String dim) {
		if (o==null) return "";
		Object[] oo = o.toArray();
		return concatenate(oo, dim);
	}
	
	public static String concatenate(String[]o, String dim) {
		if (o == null || o.length == 0) return "";

		StringBuilder sb = new StringBuilder();
		for (int token = 0; token < o.length; ++token) {
			if (token != 0) {sb.append(dim);};
			sb.append(o[token]);
		}
		return sb.toString();
	}

	public static String join(String[]o, String dim) {return concatenate(o, dim);}

	public static String join(Map o, String dim) {	
		StringBuilder sb = new StringBuilder();

		String sep = "";
		Iterator it = o.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();			
			if (o.get(key) instanceof Object[]) {
				// The cast selects toString(Object[]) so array elements are listed, each followed
				// by a space.
				sb.append(sep).append(key).append("=").append(toString((Object[]) o.get(key)));
			} else {
				sb.append(sep).append(key).append("=").append(toString(o.get(key)));
			}
			sep = dim;
		}
		return sb.toString();		
	}

	public static String join(Set o, String dim) {	
		StringBuilder sb = new StringBuilder();

		String sep = "";
		Iterator it = o.iterator();
		while (it.hasNext()) {
			Object key = it.next();			
			sb.append(sep).append(key);
			sep = dim;
		}
		return sb.toString();		
	}	
	
	public static String[] split(String str, String dim) {
		// Null or empty input gives an empty array, which compress and join turn into "".
		if (str == null || str.length() == 0) return new String[0];

		StringTokenizer st = new StringTokenizer(str, dim);
		int count = st.countTokens();
		String[] ss = new String[count];

		for (int ii = 0; ii < count; ++ii)
			ss[ii] = st.nextToken();

		return ss;
	}
	
	public static boolean isEmpty(String str) {
	    if (str == null || str.trim().equals("")) return true;
	    return false;
	}
	
	// Trim white space from both sides
	 public static String crop(Object leftString) {
		 if (leftString == null) return "";
		 String str = (leftString instanceof String ? (String) leftString : leftString.toString());
		 for (int i = 0; i < str.length(); i++) {
			 if (str.charAt(i) != ' ') return str.substring(i).trim();
		 }
		 return str.trim();	 		
	 }
	
	 // Strips tabs, line feeds and spaces from both ends
	 public static String chomp(Object o) {
	        if (o == null) return "";

	        String str = (o instanceof String ? (String)o : o.toString());

	        int st = 0;
	        int end = str.length() - 1;

	        // Only LF, tab and space are stripped, never CR, so "x\r\n" becomes "x\r". An
	        // all-blank string leaves st past end and yields "".
	        while ((st <= end) && ((str.charAt(st) == '\n') || (str.charAt(st) == '\t') || (str.charAt(st) == ' ')))
	            st++;

	        while ((end > st) && ((str.charAt(end) == '\n') || (str.charAt(end) == '\t') || (str.charAt(end) == ' ')))
	            end--;

	        return str.substring(st, end + 1);
	    }
	 

    public static String toString(Collection o, String dim) {
		// The delimiter follows every element, so [a, b] gives "a b ". A null collection gives the
		// delimiter itself, and an empty one gives "".
		if (o == null) return dim;

		StringBuilder sb = new StringBuilder();
		Iterator it = o.iterator();
		while (it.hasNext()) {
			Object k = it.next();
			sb.append(k==null ? "null" : k.toString());
			sb.append(dim);
		}
		return sb.toString();
    }

    public static String toString(Collection o) {return toString(o, " ");}

    public static String toString (HashMap o) {return (o==null ? "" : o.toString());}

    public static String toString(Iterator o, String dim) {
		if (o == null) return dim;

		StringBuilder sb = new StringBuilder();
		while (o.hasNext()) {
			// This consumes the iterator, and elements must not be null.
			sb.append(o.next().toString());
			sb.append(dim);
		}
		return sb.toString();
    }

    public static String toString(Iterator o) {return toString(o, " ");}

    public static String toString(Map o, String dim) {
		if (o == null) return dim;

		StringBuilder sb = new StringBuilder();
		Iterator it = o.keySet().iterator();

		while (it.hasNext()) {
			Object k = it.next();
			sb.append(k + "=");

			Object w = o.get(k);
			if (w instanceof Collection)
				sb.append(toString((Collection)w, dim + " "));
			else if (w instanceof Object[])
				sb.append(toString((Object[])w, dim + " "));
			else
				sb.append(w);
			sb.append(dim);
		}

		return sb.toString();
    }

    public static String toString(Map o) {return toString(o, " ");}

	/**
	 * Converts an object array (of any kind) into a string delimited
	 * with the delimiter specified.
	 *
	 * Example;
	 *      String str = StringUtils.toString(
	 *                      new Object[] {"one", "two", new Integer("3")}, " ")
	 *      str = "one two 3 "
	 * @param o object to convert
	 * @param dim delimiter
	 * @return delimiter delimited list of objects in their toString format
	 *
	 *
	 */
	public static String toString(Object[] o, String dim) {return toString(o, dim, false);}
	public static String toString(Object[] o, String dim, boolean truncateTrailingWhite) {
		if (o == null) return dim;

		StringBuilder sb = new StringBuilder();
		for (int token = 0; token < o.length; ++token) {
			Object k = o[token];
			if (k == null) {
				sb.append("null");
			} else if (truncateTrailingWhite) {
				// Only each element's trailing whitespace is removed, not the delimiter.
				sb.append(toString(o[token]).replaceAll("\\s+$", ""));
			} else {
				sb.append(toString(o[token]));
			}

			sb.append(dim);
		}
		return sb.toString();
	}

	public static String toString(Object[] o) {return toString(o, " ");}

	public static String toString(byte[] o) {return toString(o, " ");}
	public static String toString(byte[] o, String dim) {return toHex(o);} // the delimiter is ignored, bytes are shown as hex
	
    /** 
     * Returns the array as 1s and 0s, with a space after every 'digitsPerClump'
     * digits and a line break after every 'digitsPerLine' digits.
     * A null or empty array gives a single space.
     */
    public static String toString(boolean[] a, int digitsPerClump, int digitsPerLine) {
  	    if (a == null || a.length == 0) return " ";

  	    StringBuilder sb = new StringBuilder("\n");
  	    for (int i=0; i < a.length; i++) {
  	        sb.append(a[i] ? "1" : "0");
  	        // Both sizes must be positive. With 4 and 8, bits 01011100 give "\n0101 1100 \n", and
  	        // the text always starts with a line feed.
  	        if (i% digitsPerClump == digitsPerClump-1) sb.append(" ");
  	        if (i% digitsPerLine == digitsPerLine-1) sb.append("\n");
  	    }
  	    return sb.toString();
      }

	public static String toString(boolean[] o, String dim) {
		if (o == null) return dim;

		StringBuilder sb = new StringBuilder();
		for (int token = 0; token < o.length; ++token) {
			sb.append(Boolean.toString(o[token]));
			sb.append(dim);
		}
		return sb.toString();
	}

	public static String toString(boolean[] o) {return toString(o, " ");}

	public static String toString(boolean i) {return Boolean.toString(i);}

	public static String toString(int[] o, String dim) {
		if (o == null) return dim;

		StringBuilder sb = new StringBuilder();

		for (int token = 0; token < o.length; ++token) {
			sb.append(Integer.toString(o[token]));
			sb.append(dim);
		}
		return sb.toString();
	}

	public static String toString(int[] o) {return toString(o, " ");}

	public static String toString(int i) {return Integer.toString(i);}

	public static int search(String[] stringArray, String needle) {
		if (stringArray == null) {return -1;}
		if (needle == null) {return -1;}

		for (int i = 0; i < stringArray.length; i++) {
			// Elements must not be null, and the match is exact and case-sensitive.
			if (stringArray[i].equals(needle)) {return i;}
		}

		return -1;
	}
	
	/** Return the index of the first occurrence of needle in haystack where needle is surrounded by spaces or the ends of haystack */
	public static int indexWord(Object haystack, Object needle) {
	    if (haystack == null) return -1;
	    // A null needle returns 0, as if found at the start.
	    if (needle == null) return 0;

	    // Padding both sides with a space lets a word at either end match. The returned index is
	    // also the word's start in the unpadded haystack: "abc def" with needle "def" gives 4.
	    // Only the needle is cropped.
	    return (" " + haystack.toString() + " ").indexOf(" " + crop(needle) + " ");
	}
	
	public static String toString(byte o, String dim) {return toHex(Byte.valueOf(o));}
	
	public static String toString(Object o, String dim) {
	    if (o==null) return "";
	    return o.toString();
	}

	public static String toString(Object o) {
	    return toString(o, " ");
	}	
	
    public static String getXmlEncode(String stringToEncode) {
		stringToEncode = (stringToEncode == null ? "" : stringToEncode);
		int len = stringToEncode.length();
		StringBuilder encoded = new StringBuilder(stringToEncode.length());
		for (int i=0; i<len; i++) {
			char c = stringToEncode.charAt(i);
			switch (c) {
			case '<':
				encoded.append("&lt;");
				break;
			case '>':
				encoded.append("&gt;");
				break;
			case '&':
				encoded.append("&amp;");
				break;
			case '"':
				encoded.append("&quot;");
				break;
			case '\'':
				// Apostrophes become "&#39;". Characters from 128 up are written as decimal
				// references, one per UTF-16 char, so a supplementary character gives two
				// references. getXmlDecode reads both forms back.
				encoded.append("&#" + (int)c + ";");
				break;
			case '\\':
				encoded.append("&#92;");
				break;
			default:
				if (c >= 128) {
					encoded.append("&#" + (int)c + ";");
				} else {
					encoded.append(c);
				}
			}
		}
        return encoded.toString();
	}
	
	public static String getXmlDecode(String stringToDecode) {
		stringToDecode = (stringToDecode == null ? "" : stringToDecode);
		int len = stringToDecode.length();
		StringBuilder decoded = new StringBuilder(stringToDecode.length());
		for (int i=0; i<len; i++) {
			if (stringToDecode.substring(i).startsWith("&lt;")) {
				decoded.append("<");
				// Each skip is the entity length minus one, because the for loop adds the last
				// step.
				i=i+3;
			} else if (stringToDecode.substring(i).startsWith("&gt;")) {
				decoded.append(">");
				i=i+3;
			} else if (stringToDecode.substring(i).startsWith("&amp;")) {
				decoded.append("&");
				i=i+4;
			} else if (stringToDecode.substring(i).startsWith("&quot;")) {
				decoded.append("\"");
				i=i+5;
			} else if (stringToDecode.substring(i).startsWith("&apos;")) {
				decoded.append("\'");
				i=i+5;
			} else if (stringToDecode.substring(i).startsWith("&#")) {
				// semiPos is counted from i+2. For "&#39;" it is 2, the digits are "39", and i
				// moves onto the ';', which the loop increment then skips. The digits must be
				// decimal and end with ';', otherwise parsing or substring throws.
				int semiPos = stringToDecode.substring(i+2).indexOf(";");
				String digits = stringToDecode.substring(i+2,i+semiPos+2);
				char ch = (char) Integer.parseInt(digits);
				decoded.append(ch);
				i= i +semiPos+2;
			} else {
				decoded.append(stringToDecode.substring(i, i+1));
			}
		}
		return decoded.toString();
    }
	
	public static String escapeForShare(Connection conn, String notEscaped) {
        // The connection is recognised only by its toString text, and conn must not be null.
        if (conn.toString().toLowerCase().indexOf("sharenet") >= 0) {
            //only escape when there are " and '
            if (notEscaped!=null && notEscaped.indexOf("\"") >= 0 && notEscaped.indexOf("\'") >= 0) {
                return  APOSTROPHE_PATTERN.matcher(notEscaped).replaceAll("\'\'");
            } else {
                return notEscaped;
            }
        }

		String databaseName = "";
		// Any failure while reading metadata leaves the name empty, and the text comes back
		// unchanged.
		try {databaseName = conn.getMetaData().getDatabaseProductName();} catch (Throwable th) {}
		if (databaseName.equals("SAS")) {
			return notEscaped == null ? null : DOUBLE_QUOTE_PATTERN.matcher(notEscaped).replaceAll("\"\""); // only double quotes are escaped for SAS
		}
		return notEscaped;
    }
	
    /**
     * Turns Camelized parameter names into Underized column names
     *
     * @param camelObj
     * @return underized string
     */

    public static String deCamelize(Object camelObj) {
        String   camelName = (String)camelObj;
        StringBuilder underName = new StringBuilder();
        underName.append(camelName.substring(0,1).toUpperCase());
        for (int p=1; p<camelName.length(); p++) {
            String chr = camelName.substring(p,p+1);
            // Every character equal to its own uppercase gets an underscore in front, digits
            // included. "accountId" gives "ACCOUNT_ID" and "acct2" gives "ACCT_2". The argument
            // must be a non-empty String.
            if (chr.equals(chr.toUpperCase()))
                underName.append("_");
            underName.append(chr.toUpperCase());
        }
        return underName.toString();
    }

    /**
     * Turns underized column names into Camelized parameter names
     *
     * @param underName
     * @return camelName String
     */

    public static String camelize(String underName) {
        boolean upCaseIt = false;
        StringBuilder camelName = new StringBuilder();
        // Underscores are dropped and only raise the next character, so "ACCOUNT_ID" gives
        // "accountId". A trailing underscore disappears.
        for (int p=0; p<underName.length(); p++) {
            String   chr = underName.substring(p,p+1);
            if(chr.equals("_"))
                upCaseIt = true;
            else if (upCaseIt) {
                camelName.append(chr.toUpperCase());
                upCaseIt = false;
            }
            else
                camelName.append(chr.toLowerCase());
        }

        return camelName.toString();
    }
    
    /**
     * Uppercases the first character of a string
     *
     * @param string
     * @return String 
     */

    public static String capitalizeFirstChar(Object string) {
    	// The length is taken on the cropped value, but the uncropped string is the one changed,
    	// so surrounding blanks remain. A blank or null value gives "". Any other value must be a
    	// String.
    	switch (crop(string).length()) {
    	case 0:
    		return "";
    	case 1:
    		return ((String)string).toUpperCase();
    	default:
    		return ((String)string).substring(0,1).toUpperCase() + ((String)string).substring(1);
    	}
    }
    
    /**
     * Returns a descriptive string with name components capitalized
     * and separated by spaces.
     * 
     * In more detail:
     * split at each underscore, lowercase each piece and uppercase its first character,
     * EXCEPT when piece is "id", "pb" or "ob" (fully uppercased) or "ids" (becomes "IDs").
     * A three-letter first piece other than "raw" or "lst" is fully uppercased.
     * Every piece is preceded by a space.
     */
    public static String getLabelFromColumnName(String columnName) {
    	if (columnName==null) return null;
    	// "ACCT_ID" gives " ACCT ID" and "raw_ids" gives " Raw IDs". Every label starts with a
    	// space, and doubled underscores give an empty piece and an extra space.
    	String[] tokens = columnName.split("_");
        StringBuilder sb = new StringBuilder();
    	for (int i=0; i<tokens.length; i++) {
    		String tok = tokens[i].toLowerCase();
        	
    		String word = "";
        	if (i==0 && tok.length()==3 && !tok.equals("raw") && !tok.equals("lst")) {
        		word = tok.toUpperCase();
        	} else if (tok.equals("id") || tok.equals("pb") || tok.equals("ob")) {
        		word = tok.toUpperCase();
        	} else if (tok.equals("ids")) {
        		word = tok.substring(0,2).toUpperCase() + tok.substring(2).toLowerCase();
        	} else {
        		word = (tok.length() > 0 ? tok.substring(0,1).toUpperCase() : "") + (tok.length() > 0 ? tok.substring(1) : "");
        	}
        	sb.append(" " + word);
    	}
    	
    	return sb.toString();
    }
    
    /**
     *  Inserts the splitter before the first space that comes after more than maxLineLength
     *  characters of the current line. Line feeds in the input start a new line count.
     * @param longLine
     * @param maxLineLength
     * @param splitter
     * @return String
     */
	public static String flowLine(String longLine, int maxLineLength, String splitter) {
		int len = longLine.length();
        StringBuilder sb = new StringBuilder();

        int lastBeginning = 0;   // relative position within the flow line, not absolute position within the long line

        for (int p=0; p<len; p++) {
           	char chr = longLine.charAt(p);
           	switch (chr) {
           	case '\n':
           		sb.append(chr);
           		lastBeginning = -1; //will increment this during bookkeeping at tail end of loop
           		break;
           	case ' ':
           		// The count covers characters since the last line start, so the split comes at the
           		// first space after more than maxLineLength characters. A word is never broken.
           		// The splitter goes before the space, and the space falls through to open the new
           		// line.
           		if (lastBeginning > maxLineLength) {
           			sb.append(splitter);
           			lastBeginning = -1; //will increment this during bookkeeping at tail end of loop
               	}
               	// Notice there's no 'break' statement
           	default:
           		sb.append(chr);
           		break;
           	}

            // increment/tracking at end of loop
	        lastBeginning++;
        }
        return sb.toString();
	}
	
	/**
	 *  Returns string representation of the first several lines of the stack trace of an exception.
	 * @param t  the Throwable 
	 * @return   a string of stack trace, and a line at the end indicating number of total lines of stack trace
	 */
	public static String getPartialStackTrace(Throwable t) {
		return getPartialStackTrace(t, 4);
	}
	public static String getPartialStackTrace(Throwable t, int lines) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		String[] stackTrace = sw.toString().split("\n");
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<Math.min(stackTrace.length, lines); i++) {
			sb.append(stackTrace[i]+"\r\n");
		}
		// The total in this note counts every printed line, including any "Caused by" sections.
		if (stackTrace.length > lines) {
		    sb.append("\t("+stackTrace.length+" line stack trace truncated after "+lines+" lines)"+CRLF);
		}
		return sb.toString();
	}
	
	/**
	 *  String manipulation to transform a string into something filename safe. Each non-word character
	 *  is replaced by '^', its hex bytes and 'v', so transformed file names are a little bit ugly.
	 */
	public String getFileNameSafeString(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<str.length(); i++) {
			String c = str.substring(i,i+1);
			if (c.matches("[\\W]")) {
				// Characters outside [A-Za-z0-9_] become '^', their hex bytes and 'v', so "a b"
				// gives "a^20vb". toHex groups bytes with spaces, which are removed here. A
				// character needing several bytes in the default charset gives all of them.
				sb.append("^").append(toHex(c).replace(" ", "")).append("v");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a copy of the map with its String keys and values made safe for JavaScript strings.
	 */
	public static Map escapeKeysAndValuesForJavascript(Map keyValueMap) {
		Map escapedMap = new HashMap();
		Iterator it = keyValueMap.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = keyValueMap.get(key);
			if (value != null && value instanceof String) {
				value = getJavascriptSafeString((String)value);
			}
			if (key != null && key instanceof String) {
				key = getJavascriptSafeString((String)key);
			}
			// Different keys can escape to the same text, such as one holding a line feed and one
			// holding a space in its place. Only one of them survives, and which one depends on
			// HashMap iteration order.
			escapedMap.put(key, value);
		}
		return escapedMap;
	}
	public static String getJavascriptSafeString(String value) {
		Matcher backSlash = BACK_SLASH_PATTERN.matcher(value);
		// Backslashes are doubled before quotes are escaped, so the backslash put in front of each
		// quote is not doubled again. A replacement string needs two backslashes per literal
		// backslash, so this writes two backslashes for each match.
		if (backSlash.find()) {value = backSlash.replaceAll("\\\\\\\\");}
		Matcher doubleQuote = DOUBLE_QUOTE_PATTERN.matcher(value);
		if (doubleQuote.find()) {value = doubleQuote.replaceAll("\\\\\"");}
		// The CRLF pair is replaced before lone LF and CR, so it becomes one space rather than
		// two. Apostrophes are left as they are, so the result fits only a double-quoted
		// JavaScript literal.
		Matcher carriageReturnLineFeed = CARRIAGE_RETURN_LINE_FEED_PATTERN.matcher(value);
		if (carriageReturnLineFeed.find()) {value = carriageReturnLineFeed.replaceAll(" ");}
		Matcher lineFeed = LINE_FEED_PATTERN.matcher(value);
		if (lineFeed.find()) {value = lineFeed.replaceAll(" ");}
		Matcher carriageReturn = CARRIAGE_RETURN_PATTERN.matcher(value);
		if (carriageReturn.find()) {value = carriageReturn.replaceAll(" ");}
		return value;
	}
	public static String getContinuedString(String stringToContinue, int maxDataLength) {
		StringBuilder sb = new StringBuilder();
		int i=0;
		// Every chunk but the last gets "+\n", and the last one, which may itself be full, ends
		// with "\n". At 71 per line, 150 characters give 71, 71 and 8, while exactly 142 give 71
		// and 71 with one "+". An empty string gives "\n". maxDataLength must be positive, or the
		// loop never advances.
		for (i=0; i<stringToContinue.length()-maxDataLength;i=i+maxDataLength) {
			sb.append(stringToContinue.substring(i,i+maxDataLength)).append("+\n");
		}
		sb.append(stringToContinue.substring(i)).append("\n");
		return sb.toString();
	}
	public static String getContinuedString(String stringToContinue) {
		return getContinuedString(stringToContinue, 71);
	}
	
	  /**
     * Takes a list of strings and wraps them so that each line is about maxLineLength long,
     * passing a word off to the next line (without truncating) if it does not fit.
     * Words starting with a line break start a new line.
     *
     * Returns the output in a multiline string.
     *
     * @param prefix		the prefix for the first line in the list (!)
     * @param wordList		the list of words to wrap up.
     * @param maxLineLength 	not exactly - but approximately the maximum length for any line.
     */
    public static String getWrappedNames(String prefix, List wordList, int maxLineLength) {
        	StringBuilder lines = new StringBuilder();
        	StringBuilder line = new StringBuilder();

    	// A lone word with a blank prefix is returned without the leading line break.
    	if (wordList.size() > 1 || !prefix.trim().equals(""))
    		line.append(LINE_END).append(prefix);

    	for (int i=0; i<wordList.size(); i++) {
    		Object item = wordList.get(i);
    		String word = item == null ? "null" : item.toString();
    		if (word.startsWith("\n") || word.startsWith(CRLF)) {
    			// some strings may have CRLF which we should honor to make manual line breaks.
    			word = word.startsWith(CRLF) ? word.substring(2) : word.substring(1);
    			if (line.length() > prefix.length()) {
    				lines.append(line).append(LINE_END);
    				// Continuation lines are indented by prefix-length spaces cut from BLANKS32,
    				// so the prefix must be at most 32 characters.
    				line = new StringBuilder(BLANKS32.substring(0, prefix.length()));
    			}
    		} else if (line.length() + word.length() > maxLineLength) {
    			lines.append(line).append(LINE_END);
    			line = new StringBuilder(BLANKS32.substring(0, prefix.length()));
    		}
    		line.append(word).append(" ");
    	}
        	lines.append(line);        // necessary - a single line may be returned (without trailing line separator)

         return lines.toString();
    }
}
