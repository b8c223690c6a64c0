/*
 * Holds the common parameters of a search request: a name, schema name, query, the fields to
 * return, a time offset and period, a cache setting, reset rules for query components, and a query
 * scope. The class is abstract, so concrete request types extend it and inherit these plain
 * accessors. No setter validates or copies its argument.
 */
package com.ralnoro.finserv.common.analysis.data.api.requests;

import com.ralnoro.finserv.common.analysis.data.model.queries.Query;
import com.ralnoro.finserv.common.analysis.data.model.queries.QueryScope;
import com.ralnoro.finserv.common.analysis.data.model.queries.RequestCacheEnum;

import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.springframework.util.StringUtils;

public abstract class BaseSearchRequest extends Request {

    /**
     * Protected, so only subclasses create instances; every field starts null except the cache
     * setting.
     */
    protected BaseSearchRequest() {
    }

    private String name;
    private String schemaName;
    private Query query;

    /**
     * Being a Set, repeated field names collapse to one entry; the CSV order follows whatever Set
     * implementation the caller passes.
     */
    private Set<String> fields;

    private DateTime timeOffset;
    private Period timePeriod;

    /**
     * Defaults to OFF, so a request is treated as not cacheable unless a caller sets another
     * value.
     */
    private RequestCacheEnum isRequestCacheable = RequestCacheEnum.OFF;

    // Reset rules for query components
    private Map<String, String> queryComponentRestRules;

    private QueryScope queryScope;

    public String getName() {
        return this.name;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public Set<String> getFields() {
        return fields;
    }

    /**
     * Joins the fields with commas, e.g. a set iterating "a" then "b" gives "a,b"; Spring's helper
     * returns an empty string when fields is null or empty.
     */
    public String getFieldsAsCSV() {
        return StringUtils.collectionToCommaDelimitedString(this.fields);
    }

    public void setFields(Set<String> fields) {
        this.fields = fields;
    }

    public DateTime getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(DateTime timeOffset) {
        this.timeOffset = timeOffset;
    }

    public Period getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(Period timePeriod) {
        this.timePeriod = timePeriod;
    }

    public RequestCacheEnum getIsRequestCacheable() {
        return isRequestCacheable;
    }

    public void setIsRequestCacheable(RequestCacheEnum isRequestCacheable) {
        this.isRequestCacheable = isRequestCacheable;
    }

    /**
     * Stores the caller's map reference directly, so later changes to that map show through the
     * getter.
     */
    public void setQueryComponentResetRules(Map<String, String> resetRules) {
        this.queryComponentRestRules = resetRules;
    }

    public Map<String, String> getQueryComponentResetRules() {
        return queryComponentRestRules;
    }

    public QueryScope getQueryScope() {
        return queryScope;
    }

    public void setQueryScope(QueryScope scope) {
        this.queryScope = scope;
    }



}
