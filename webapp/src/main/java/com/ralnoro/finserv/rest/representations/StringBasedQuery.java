/*
 * Holds a query's string, field list, name, schema, scope and risk flag as Jackson-mapped fields
 * and renders them as request URLs. The public getUrls joins each host spec to the context with
 * "/", and the private getUrls then adds a query string built from the fields that are set. It
 * writes them in a fixed order, using appendAttributeDelim for the ? and & separators and
 * URLParamEncoder to escape each value. defaultField is mapped to JSON but never written into a
 * URL.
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
 * A string based query with its field list, name, schema, scope and risk
 * flag, which can be turned into request URLs.
 */
public class StringBasedQuery implements Serializable
{
	@JsonProperty("default_field")
	private String defaultField;

	@JsonProperty("query")
	private String queryString;

	/**
	 * Starts as an empty list so addCSVFields can append without a null check; getUrls leaves out
	 * the fields parameter when the list is null or empty.
	 */
	@JsonProperty("fields")
	private List<String> fields = new ArrayList<String>();

	@JsonProperty("name")
	private String name;

	@JsonProperty("schema")
	private String schema;

	@JsonProperty("scope")
	private String scope;
	
    /**
     * Boxed so an unset flag stays null and the risk parameter is omitted from URLs; setRisk
     * always stores a non-null value.
     */
    @JsonProperty("risk")
    private Boolean risk; 
	
	private static final long serialVersionUID = -1027475107904583168L;

	public String getDefaultField()
	{
		return defaultField;
	}

	public void setDefaultField(final String defaultField)
	{
		this.defaultField = defaultField;
	}

	public String getQueryString()
	{
		return queryString;
	}

	public void setQueryString(String queryString)
	{
		this.queryString = queryString;
	}

	public List<String> getFields()
	{
		return fields;
	}

	public void setFields(List<String> fields)
	{
		this.fields = fields;
	}

	/**
	 * Joins the list with commas, the same form that addCSVFields accepts.
	 */
	public String getFieldsAsCSV()
	{
		return StringUtils.collectionToCommaDelimitedString(fields);
	}

	/**
	 * Splits the CSV into a Set, so repeats within one call collapse ("a,b,a" adds two entries);
	 * entries already in the list are not checked, so a second call can add duplicates.
	 */
	public void addCSVFields(String fields)
	{
		Set<String> commaDelimitedListToSet = StringUtils.commaDelimitedListToSet(fields);
		this.fields.addAll(commaDelimitedListToSet);
	}

	/**
	 * Returns one URL per host spec, in the order given; spec "H" with context "C" gives the base
	 * "H/C" before parameters. No specs gives an empty array.
	 */
	public URL[] getUrls(String context, String... hostAndPortURL) throws MalformedURLException, URISyntaxException
	{

		List<URL> urls = new ArrayList<URL>();
		for (String spec : hostAndPortURL)
		{
			URL url = getUrls(spec + "/" + context);
			urls.add(url);
		}
		return urls.toArray(new URL[0]);
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	private URL getUrls(String hostAndPortAndContextURL) throws MalformedURLException, URISyntaxException
	{

		StringBuilder builder = new StringBuilder();
		builder.append(hostAndPortAndContextURL);

		// Set to false by the first parameter written, so only that parameter gets "?" and every
		// later one gets "&".
		boolean firstAttribute = true;

		// Parameter order is fixed: q, fields, name, schema, scope, risk. Values are
		// percent-encoded; the commas between fields are kept as they are.
		if (getQueryString() != null)
		{
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("q=");
			builder.append(URLParamEncoder.encode(getQueryString()));
		}

		if ((getFields() != null) && !getFields().isEmpty())
		{
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("fields=");
			boolean firstField = true;
			for (String field : getFields())
			{
				if (!firstField)
				{
					builder.append(',');
				}
				// String.valueOf turns a null element into the text "null" instead of throwing.
				builder.append(URLParamEncoder.encode(String.valueOf(field)));
				firstField = false;
			}
		}

		if (name != null)
		{
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("name=");
			builder.append(URLParamEncoder.encode(name));
		}

		if (schema != null)
		{
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("schema=");
			builder.append(URLParamEncoder.encode(schema));
		}

		if (scope != null)
		{
			firstAttribute = appendAttributeDelim(firstAttribute, builder);
			builder.append("scope=");
			builder.append(URLParamEncoder.encode(scope));
		}
		
        if (risk != null)
        {
            firstAttribute = appendAttributeDelim(firstAttribute, builder);
            builder.append("risk=");
            // Written unencoded as "true" or "false", which need no escaping.
            builder.append(risk);
        }
		// MalformedURLException comes from this constructor when the host spec does not form a
		// valid URL.
		return new URL(builder.toString());
	}

	/**
	 * Writes "?" when firstAttribute is true and "&" otherwise, and always returns false; callers
	 * must store the result for the next parameter to get "&".
	 */
	private boolean appendAttributeDelim(boolean firstAttribute, StringBuilder builder)
	{
		boolean isFirstAttribute = firstAttribute;
		if (firstAttribute)
		{
			builder.append("?");
		}
		else
		{
			builder.append("&");
		}
		isFirstAttribute = false;
		return isFirstAttribute;
	}

	private static class URLParamEncoder
	{

		/**
		 * Works on UTF-8 bytes, not chars, so a multi-byte character becomes one %XX group per
		 * byte; safe bytes are copied as they are.
		 */
		public static String encode(String input)
		{
			StringBuilder resultStr = new StringBuilder();
			for (byte b : input.getBytes(Charset.forName("UTF-8")))
			{
				// Masking maps the signed byte to 0..255: byte -61 becomes 195, which is escaped
				// as %C3 (195/16=12 gives 'C', 195%16=3 gives '3').
				char ch = (char) (b & 0xFF);
				if (isUnsafe(ch))
				{
					resultStr.append('%');
					resultStr.append(toHex(ch / 16));
					resultStr.append(toHex(ch % 16));
				}
				else
				{
					resultStr.append(ch);
				}
			}
			return resultStr.toString();
		}

		private static char toHex(int ch)
		{
			// Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F', so escapes use uppercase hex; a space
			// (32) becomes %20.
			return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
		}

		private static boolean isUnsafe(char ch)
		{
			// UTF-8 bytes from 128 up, control characters and the listed delimiters are escaped;
			// all other characters are copied as they are.
			if (ch >= 128 || ch < 32 || ch == 127)
				return true;
			return " %$&+,/:;=?@<>#%\"{}".indexOf(ch) >= 0;
		}
	}
	
    public void setScope(String scope) {
        this.scope = scope;
    }
    
    public void setRisk(boolean risk) {
        this.risk = risk;
    }
}
