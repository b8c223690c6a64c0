package com.ralnoro.finserv.common.analysis.data.model.queries;

import org.joda.time.DateTime;

/**
 * Builds a FreeTextQuery from a raw query string plus an optional time-range clause. Wildcards are
 * always enabled on the result.
 */
public class FreeTextQueryBuilder{
    
    public static enum Operator{
        AND, OR, NOT;
    }
    
    private StringBuilder builder;
    private String tsField;
    private DateTime tsStart, tsEnd;
    private boolean isQueryCachable = false;

    public FreeTextQueryBuilder(String queryStr) {
        // A null or blank string means match everything, so the result is cachable. A non-blank
        // string is kept untrimmed here; FreeTextQuery trims it later.
        if ((queryStr != null) && (queryStr.trim().length() > 0)) {
            // If query string contains *:*, then treat it as query all.
            // Entire query and results are then cachable.
            if (queryStr.contains("*:*")) {
                isQueryCachable = true;
            }
            this.builder = new StringBuilder(queryStr);
        }
        else {
            isQueryCachable = true;
            this.builder = new StringBuilder();
        }
    }
    
    public FreeTextQueryBuilder setTimeField(String tsField){
        this.tsField = tsField;
        return this;
    }
    
    public FreeTextQueryBuilder setStartTime(DateTime tsStart){
        this.tsStart = tsStart;
        return this;
    }
    
    public FreeTextQueryBuilder setEndTime(DateTime tsEnd){
        this.tsEnd = tsEnd;
        return this;
    }

    /**
     * Appends to this builder's buffer, so each call adds the time clause again; call it once per
     * instance.
     */
    public FreeTextQuery build(){
        // The range is added only when both the field and the start are set; an end time alone is
        // ignored. For example, "x" with field "ts", start 1000 ms and no end gives "(x) AND
        // ts:[1000 TO *]".
        if ((tsStart != null) && (tsField != null)){
            if (builder.length() > 0){
                builder.insert(0, "(").append(")");
                builder.append(" " + Operator.AND + " ");
            }
            
            builder.append(tsField);
            builder.append(":");
            builder.append("[");
            builder.append(tsStart.getMillis());
            builder.append(" TO ");
                
            if (tsEnd == null){
                builder.append("*");
            }else{
                builder.append(tsEnd.getMillis());
            }
            builder.append("]");
        }
        
        String str = builder.toString();
        // An empty result becomes null so the query reports isEmpty.
        str = (str.isEmpty())? null: str;
        final FreeTextQuery ret = new FreeTextQuery(str, true, isQueryCachable);
        return ret;
    }
}
