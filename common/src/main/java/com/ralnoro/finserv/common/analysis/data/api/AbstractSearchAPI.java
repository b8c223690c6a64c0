package com.ralnoro.finserv.common.analysis.data.api;

public abstract  class AbstractSearchAPI implements SearchAPI
{
	/**
	 * Appends delimiters between AGS request attributes
	 * @param firstAttribute Is this the first attribute?
	 * @param sb Stringbuilder used to build the request URL
	 * @return always false, the value for the following attributes
	 */
	protected boolean appendAttributeDelim(boolean firstAttribute, StringBuilder sb)
	{
		if (firstAttribute)
		{
			sb.append("?");
		}
		else
		{
			sb.append("&");

		}
		// Java passes the flag by value, so callers must assign this false back to their own flag.
		firstAttribute = false;
		return firstAttribute;
	}
}
