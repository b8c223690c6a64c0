/*
 * Holds one string query that Jackson serializes under the JSON names shown below and that can
 * also be rendered as GET URLs. getUrls joins each base with a context path. The private overload
 * then appends q, fields, name and schema, each only when set, percent-encoded and separated by
 * '?' and then '&'.
 */
package com.ralnoro.finserv.rest.representations;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.util.StringUtils;

/**
@formatter:off
{
    "query_string" : {
        "default_field" : "content",
        "query" : "this AND that OR thus",
        "fields" :["PRI","PRI1"]
    }
}
@formatter:on
*/
public class StringBasedQuery implements Serializable {

	@JsonProperty("default_field")
	private String defaultField;
	@JsonProperty("query")
	private String queryString;
	/**
	 * Starts as an empty list so addCSVFields can append without a null check; setFields can
	 * replace it, even with null.
	 */
	@JsonProperty("fields")
	private List<String> fields  = new ArrayList<String>();
	@JsonProperty("name")
	private String name;
	@JsonProperty("schema")
	private String schema;
	
	private static final long serialVersionUID = -1027475107904583168L;



	/**
	 * @return the defaultField
	 */
	public String getDefaultField() {
		return defaultField;
	}

	/**
	 * @param defaultField the defaultField to set
	 */
	public void setDefaultField(String defaultField) {
		this.defaultField = defaultField;
	}

	/**
	 * @return the queryString
	 */
	public String getQueryString() {
		return queryString;
	}

	/**
	 * @param queryString the queryString to set
	 */
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * @return the fields
	 */
	public List<String> getFields() {
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	/**
	 * Joins with commas, e.g. ["x","y"] gives "x,y".
	 */
	public String getFieldsAsCSV() {
		return StringUtils.collectionToCommaDelimitedString(fields);
	}
	
	/**
	 * Goes through a set, so duplicates within one call are dropped, e.g. "x,y,x" adds x and y
	 * once; a field already in the list can still be added again.
	 */
	public void addCSVFields(String fields) {
		Set<String> commaDelimitedListToSet = StringUtils.commaDelimitedListToSet(fields);
		this.fields.addAll(commaDelimitedListToSet);
	}
	
	public URL[] getUrls(String context, String...hostAndPortURL) throws MalformedURLException, URISyntaxException {
		List<URL> urls = new ArrayList<URL>();
		for (String spec: hostAndPortURL) {
			URL url = this.getUrls(spec +"/" + context);
			urls.add(url);
		}
		return urls.toArray(new URL[0]);
	}
	

	/**
	 * @param schema the schema to set
	 */
	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	private URL getUrls(String hostAndPortAndContextURL) throws MalformedURLException, URISyntaxException {
		StringBuilder builder = new StringBuilder();
		builder.append(hostAndPortAndContextURL);
		// Tracks whether the next parameter is the first, so the first one present gets '?' and
		// every later one '&'.
		boolean firstAttribute = true;
		if (this.getQueryString() != null) {
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("q=");
			builder.append(URLParamEncoder.encode(this.getQueryString()));
		}
		
		// A null or empty list adds no fields parameter.
		if (this.getFields() != null && !this.getFields().isEmpty()) {
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("fields=");
			builder.append(URLParamEncoder.encode(this.getFieldsAsCSV()));
		}

		if (this.name != null) {
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("name=");
			builder.append(URLParamEncoder.encode(this.name));
		}

		if (this.schema != null) {
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("schema=");
			builder.append(URLParamEncoder.encode(this.schema));
		}

		return new URL(builder.toString());
	}
	
	
	private boolean appendAttributeDelim(boolean firstAttribute, StringBuilder builder) {
		boolean isFirstAttribute = firstAttribute;
		if (firstAttribute) {
			builder.append("?");
			
		} else {
			builder.append("&");
		}
		// The result is false on every call, since after any parameter the next one is no longer
		// the first.
		isFirstAttribute = false;
		return isFirstAttribute;
	}
	private static class URLParamEncoder {
	    /**
	     * Percent-encodes the characters that are unsafe in a url parameter
	     * @param input
	     * @return the encoded string
	     */
	    public static String encode(String input) {
	        StringBuilder resultStr = new StringBuilder();
	        for (byte b : input.getBytes(Charset.forName("UTF-8"))) {
	            // Masks the signed byte to 0–255, so the bytes of non-ASCII characters come out
	            // above 127 and are escaped.
	            int ch = b & 0xFF;
	            if (isUnsafe((char) ch)) {
	                resultStr.append('%');
	                // Two hex digits come from each UTF-8 byte value: space is 32, and 32/16=2 with
	                // 32%16=0, giving %20.
	                resultStr.append(toHex(ch / 16));
	                resultStr.append(toHex(ch % 16));
	            } else {
	                resultStr.append((char) ch);
	            }
	        }
	        return resultStr.toString();
	    }

	    private static char toHex(int ch) {
	        // Maps 0–9 to '0'–'9' and 10–15 to 'A'–'F', so escapes use uppercase hex; e.g. 200
	        // gives 12 and 8, i.e. %C8.
	        return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
	    }

	    private static boolean isUnsafe(char ch) {
	        if (ch > 127 || ch < 0) {
	    		return true;
	    	}
	        // Apart from the listed characters, every value at or below 127 is copied as is.
	        return " %$&+,/:;=?@<>#%\"{}".indexOf(ch) > -1;
	    }
	}


}
