package com.ralnoro.finserv.common.analysis.data.model.queries;

import org.joda.time.DateTime;

public class FreeTextQueryBuilder {

    public static enum Operator {
        AND, OR, NOT;
    }

    private StringBuilder builder;
    private String tsField;
    private DateTime tsStart;
    private DateTime tsEnd;

    public FreeTextQueryBuilder(String queryStr) {
        // A blank query string is dropped so that build does not put " AND " in front of the range
        // clause. A non-blank string is kept as given, untrimmed.
        if (queryStr != null && queryStr.trim().length() > 0) {
            builder = new StringBuilder(queryStr);
        } else {
            builder = new StringBuilder();
        }
    }

    public FreeTextQueryBuilder setTimeField(String tsField) {
        this.tsField = tsField;
        return this;
    }

    public FreeTextQueryBuilder setStartTime(DateTime tsStart) {
        this.tsStart = tsStart;
        return this;
    }

    public FreeTextQueryBuilder setEndTime(DateTime tsEnd) {
        this.tsEnd = tsEnd;
        return this;
    }

    /**
     * A range clause is added only when the field, start and end are all set. For example "x"
     * becomes "(x) AND ts:[1000 TO 2000]", with both bounds in epoch millis. Each call appends to
     * the same buffer, so a second call adds the clause again.
     */
    public FreeTextQuery build() {
        if (tsStart != null && tsEnd != null && tsField != null) {
            if (this.builder.length() > 0) {
                this.builder.insert(0, "(").append(")");
                this.builder.append(" " + Operator.AND + " ");
            }
            this.builder.append(tsField);
            this.builder.append(":");
            this.builder.append("[");
            this.builder.append(this.tsStart.getMillis());
            this.builder.append(" TO ");
            this.builder.append(this.tsEnd.getMillis());
            this.builder.append("]");
        }

        String queryString = this.builder.toString();
        // An empty query becomes null text, so the result reports isEmpty.
        queryString = queryString.isEmpty() ? null : queryString;
        FreeTextQuery ret = new FreeTextQuery(queryString, true);

        return ret;
    }

}
