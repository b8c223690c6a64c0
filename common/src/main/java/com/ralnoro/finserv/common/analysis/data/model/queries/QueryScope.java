package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * This is the object that represents a scope that is imposed on the query An example is
 * '(abc:d OR abc:e)' Holds the overall scope of the query and the overall validity
 */
public class QueryScope {
    /** The field that is being used to limit results */
    private String scopeField;

    /** The values of the scope e.g. -> { 'xyz', 'abc' } */
    private String[] scopeValues;

    private boolean isValidForQuery;

    /**
     * A new scope is not applied to queries until it is marked valid.
     */
    public QueryScope() {
        this.setValidForQuery(false);
    }

    public String getScopeField() {
        return scopeField;
    }

    public QueryScope setScopeField(String scopeField) {
        this.scopeField = scopeField;
        return this;
    }

    public String[] getScopeValues() {
        return scopeValues;
    }

    public QueryScope setScopeValues(String[] scopeValues) {
        this.scopeValues = scopeValues;
        return this;
    }

    /**
     * The scope is rendered into a new builder, so it stands alone after "?q=" with no leading
     * AND.
     */
    public StringBuilder getQParamQueryScopeURI() {
        StringBuilder uriBuilder = new StringBuilder("?q=");

        // The query needs to be URL encoded at this point.
        uriBuilder.append(URIQueryGenerator.URLParamEncoder
                .encode(this.appendQueryScope(null).toString()));

        return uriBuilder;
    }

    /**
     * Appends the scope to the query like so: (nhc_id:99488 OR nhc_id:8493 OR nhc_id:1234), joined
     * to an existing query with AND
     */
    public StringBuilder appendQueryScope(StringBuilder builder) {
        if (builder == null)
            builder = new StringBuilder();

        // Scope values must be set. An empty array appends nothing, not even the parentheses.
        int len = this.getScopeValues().length;

        for (int i = 0; i < len; i++) {
            if (i == 0) {
                // AND is added only after existing text. Field f with values {x, y} applied to "q"
                // gives "q AND (f:x OR f:y)".
                if (builder.length() > 0)
                    builder.append(" " + FreeTextQueryBuilder.Operator.AND + " ");

                builder.append("("); // Before
            }
            builder.append(this.getScopeField());
            builder.append(":");
            builder.append(this.getScopeValues()[i]);

            if (i < len - 1)
                builder.append(" " + FreeTextQueryBuilder.Operator.OR + " ");

            if (i == len - 1)
                builder.append(")");
        }

        return builder;
    }

    public boolean isValidForQuery() {
        return isValidForQuery;
    }

    public QueryScope setValidForQuery(boolean isValidForQuery) {
        this.isValidForQuery = isValidForQuery;
        return this;
    }
}
