package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * This class serves as a generic container for query scope parameters
 * for use in any combination in any free text query.
 * 
 */
public class QueryScope
{
	private String scopeField;
	private String[] scopeValues;
	private boolean isValidForQuery;
	
	/**
	 * A new scope is not valid for a query until setValidForQuery(true) is called.
	 */
	public QueryScope()
	{
		
		setValidForQuery(false);
	}
	
	public String getScopeField()
	{
		return scopeField;
	}

	public QueryScope setScopeField(String scopeField)
	{
		this.scopeField = scopeField;
		return this;
	}

	public String[] getScopeValues()
	{
		return scopeValues;
	}

	public QueryScope setScopeValues(String[] scopeValues)
	{
		this.scopeValues = scopeValues;
		return this;
	}
	
	public StringBuilder getQParamQueryScopeURI()
	{
		// appendQueryScope(null) starts a fresh builder, so the q value never begins with the AND
		// operator.
		StringBuilder uriBuilder = new StringBuilder("?q=");
		
		// The scope clause is URL encoded before being used as the q parameter
		uriBuilder.append(URIQueryGenerator.URLParamEncoder.encode(appendQueryScope(null).toString()));
		
		return uriBuilder;
	}
	
	/**
	 * Field f with values {a, b} gives "(f:a OR f:b)" using the FreeTextQueryBuilder operators. A
	 * non-empty builder first gets the AND operator. Values go in as given. An empty values array
	 * appends nothing, not even parentheses.
	 */
	public StringBuilder appendQueryScope(StringBuilder builder)
	{
		if (builder == null)
		{
			builder = new StringBuilder();
		}
		
		int len = getScopeValues().length;
		for (int i =0; i < len; i++)
		{
			
			if (i == 0)
			{
				if (builder.length() > 0)
				{
					builder.append(" " + FreeTextQueryBuilder.Operator.AND + " ");
				}
				builder.append("(");
			}
			builder.append(getScopeField());
			builder.append(":");
			
			builder.append(getScopeValues()[i]);
			if (i < len - 1)
			{
				builder.append(" " + FreeTextQueryBuilder.Operator.OR + " ");
			}
			if (i == len - 1)
			{
				builder.append(")");
			}
		}
		return builder;
	}

	public boolean isValidForQuery()
	{
		return isValidForQuery;
	}

	public QueryScope setValidForQuery(boolean isValidForQuery)
	{
		this.isValidForQuery = isValidForQuery;
		return this;
	}

}
