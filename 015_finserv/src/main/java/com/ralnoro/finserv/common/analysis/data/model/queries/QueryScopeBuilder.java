package com.ralnoro.finserv.common.analysis.data.model.queries;

public class QueryScopeBuilder
{
		/**
		 * Scope is a field to prevent users from removing default search scope.
		 */
		private QueryScope scope;
		
		/**
		 * We want to add the scope field/value to the query when:
		 * 1. The query field scope field is not explicitly mentioned by the user
		 *    with a schema field  that expects values.
		 * 2. Or if the user explicitly wildcards the field name
		 * @param queryStr the free text query entered by the user
		 * @param scopeField the field the scope applies to
		 * @param defaultScopeValues the default values of the scope field
		 */
		public QueryScopeBuilder(String queryStr, String scopeField, String... defaultScopeValues)
		{
			// A blank query counts as no query, which makes the scope valid.
			if (queryStr != null  && queryStr.trim().isEmpty()) queryStr = null;
			// A null values array becomes a single empty value, so the scope still has one element
			// to iterate.
			if (defaultScopeValues == null) defaultScopeValues = new String[] {""};
			
			scope = new QueryScope()
					.setScopeField(scopeField)
					.setScopeValues(defaultScopeValues)
					.setValidForQuery(false); //resets depending on conditions below...
			
			//2. Or if the user explicitly wildcards the field name
			if (queryStr == null || queryStr.matches(scopeField + ":\\s*[*]"))
			{
				// matches() needs the whole query to fit, so "f:*" or "f: *" qualifies but "f:*
				// AND x" does not.
				scope.setValidForQuery(true);
			}
			//1. The query field scope field is not explicitly mentioned by the user with a schema field.
			else if (!queryStr.matches(scopeField + ":[^*]+") )
			{
				// Valid unless the whole query is the scope field followed by star-free text.
				// "f:open" stays invalid, while "f:op*" and "g:x" are valid.
				scope.setValidForQuery(true);
			}
		}
		
		public QueryScope build()
		{
			return scope;
		}

}
