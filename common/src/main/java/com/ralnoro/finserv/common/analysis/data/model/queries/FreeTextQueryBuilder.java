package com.ralnoro.finserv.common.analysis.data.model.queries;

import org.joda.time.DateTime;

/**
 * Query Builder for Free Text queries to Free Text search engine. This query builder can be used to
 * add time range criteria to a query & update the current string query if it already exists.
 */
public class FreeTextQueryBuilder {
    /**
     * These names are written into the query text through toString, so they must stay the query
     * syntax keywords.
     */
    public enum Operator {
        AND, OR, NOT
    };

    /**
     * String Query takes the form of '*:* AND time:['FROM EPOCH IN MS' TO 'TO EPOCH IN MS'] << No
     * End time -> * Regular Format -> query
     */
    private StringBuilder builder;

    private String tsField;
    private DateTime tsStart;
    private DateTime tsEnd;

    private boolean isQueryCachable = false;
    private QueryScope scope;

    /**
     * Default Constructor
     * 
     * @param queryStr String query passed in to the constructor
     */
    public FreeTextQueryBuilder(String queryStr) {
        // Whitespace-only input counts as no query. No query, or one containing "*:*" anywhere,
        // makes the result cachable; any other text does not.
        if (queryStr != null && queryStr.trim().length() > 0) {
            if (queryStr.contains("*:*"))
                this.isQueryCachable = true;

            this.builder = new StringBuilder(queryStr);
        } else {
            this.isQueryCachable = true;
            this.builder = new StringBuilder();
        }
    }

    /**
     * Set the name of the timestamp field used for the time range criteria.
     * 
     * @param tsField The name of the timestamp field
     * @return The FreeTextQueryBuilder
     */
    public FreeTextQueryBuilder setTimeField(String tsField) {
        this.tsField = tsField;
        return this;
    }

    /**
     * Set the time range criteria for a query when the start time is set, it is inserted / appended
     * to a string query if it is being set.
     * 
     * @param tsStart The start timestamp for the query
     * @return The same FreeTextQueryBuilder
     */
    public FreeTextQueryBuilder setStartTime(DateTime tsStart) {
        this.tsStart = tsStart;
        return this;
    }

    /**
     * Set the end of the time range criteria. If no end time is set, the time range is open.
     * 
     * @param tsEnd The end timestamp for the query
     * @return The same FreeTextQueryBuilder
     */
    public FreeTextQueryBuilder setEndTime(DateTime tsEnd) {
        this.tsEnd = tsEnd;
        return this;
    }

    /**
     * Set the query scope for the query builder. This will be appended to the current FreeTextQuery
     * builder if necessary
     * 
     * @param scope The scope config to impose on the query
     * @return The same FreeTextQueryBuilder
     */
    public FreeTextQueryBuilder setQueryScope(QueryScope scope) {
        this.scope = scope;
        return this;
    }

    /**
     * Generate a query for string query. This requires that the queryBuilder machine be built and
     * returned to query
     * 
     * @return The FreeTextQuery with the times updated if necessary
     */
    public FreeTextQuery build() {
        // The range is added only when both field and start are set; an end time without a start
        // is ignored.
        if (tsStart != null && tsField != null) {
            // AND is added only after existing text. Example: "a:b" with field ts, start 1000 and
            // no end gives "(a:b) AND ts:[1000 TO *]".
            if (builder.length() > 0) {
                builder.insert(0, "(").append(")");
                builder.append(" " + Operator.AND + " ");
            }

            builder.append(tsField);
            builder.append(":");

            // [1466521273899 TO *]
            builder.append("[");
            // Bounds are epoch milliseconds.
            builder.append(tsStart.getMillis());
            builder.append(" TO ");

            if (tsEnd == null) { // Time Range Query is Open
                builder.append("*");
            } else {
                builder.append(tsEnd.getMillis());
            }
            builder.append("]");
        }

        // The scope goes after the time range and is joined to it with AND when text is present.
        builder = this.appendScope(this.builder);

        String str = builder.toString();

        // An empty result becomes null text, so the built query reports isEmpty.
        str = str.isEmpty() ? null : str;

        // Queries from this builder always have wildcards enabled.
        return new FreeTextQuery(str, true, this.isQueryCachable);
    }

    /**
     * Appends the query scope to the builder if the scope is valid for the query.
     * 
     * @param builder0 The query string builder object
     * @return The updated builder with the query scope if necessary
     */
    private StringBuilder appendScope(StringBuilder builder0) {
        StringBuilder builder = builder0;

        // The scope is added only when QueryScope.isValidForQuery returns true.
        if (scope != null && scope.isValidForQuery())
            builder = scope.appendQueryScope(builder);

        return builder;
    }
}
