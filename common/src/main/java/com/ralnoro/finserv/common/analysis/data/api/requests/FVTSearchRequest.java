/*
 * Builds search requests flagged as external by wrapping the generic search request builder, so
 * each fluent setter returns this builder type and chained calls can still reach the two-argument
 * setName. The constructor hands a new FVTSearchRequest to the parent, so every parent setter
 * writes into that one instance, which build() then returns. Construction also installs an
 * insertion-ordered map of regex patterns to replacements for clauses on the timestamp field.
 */
package com.ralnoro.finserv.common.analysis.data.api.requests;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.queries.RequestCacheEnum;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;

public class FVTSearchRequest extends SearchRequest {

  public FVTSearchRequest() {
    // Every request made here, including those from the builder, starts with the external flag set
    // to true.
    setExternalRequest(true);
  }

  /**
   * Builder for FVTSearchRequest.
   */
  public static final class Builder extends SearchRequest.Builder {

    /**
     * The query component reset rules.
     */
    public static final Map<String, String> QUERY_COMPONENT_RESET_RULES = MapUtils.putAll(
        new LinkedHashMap<String, String>(), new String[][]{new String[]{"\\s+[A-Za-z]+\\s+CMX_CREATE_TIMESTAMP.*]", ""},
            new String[]{"^CMX_CREATE_TIMESTAMP.*]", "*:*"}});

    /**
     * The timestamp field name used in the reset rules.
     */
    private static final String CMX_CREATE_TIMESTAMP = "CMX_CREATE_TIMESTAMP";

    /**
     * Constructor
     */
    public Builder() {
      // Passing the subtype instance to the parent is what makes the cast in build() hold.
      super(new FVTSearchRequest());
      // The default rules are set once here; a later call to setQueryComponentResetRules replaces
      // the whole map.
      this.setQueryComponentResetRules(QUERY_COMPONENT_RESET_RULES);
    }

    @Override
    public Builder setTimeOffset(final DateTime timeOffset) {
      super.setTimeOffset(timeOffset);
      return this;
    }

    @Override
    public Builder setTimePeriod(final String timePeriod) {
      // A null string leaves the period unchanged; otherwise the parent parses an ISO period, e.g.
      // "P1D", and calls the Period overload.
      super.setTimePeriod(timePeriod);
      return this;
    }

    @Override
    public Builder setTimePeriod(final Period timePeriod) {
      super.setTimePeriod(timePeriod);
      return this;
    }

    @Override
    public Builder setQueryString(final String queryStr) {
      // The parent sends this to the four-argument form with nulls and turns an empty string into
      // null.
      super.setQueryString(queryStr);
      return this;
    }

    @Override
    public Builder setQueryString(final String queryStr, final String tsField,
        final DateTime tsStart, final DateTime tsEnd) {
      // The parent reads the query scope already on the request, so setQueryScope must be called
      // before this for the scope to apply.
      super.setQueryString(queryStr, tsField, tsStart, tsEnd);
      return this;
    }

    @Override
    public Builder setQueryScope(final String queryStr, final String scopeField,
        final String... scopeValues) {
      super.setQueryScope(queryStr, scopeField, scopeValues);
      return this;
    }

    @Override
    public Builder setCSVFields(final String fieldStr) {
      super.setCSVFields(fieldStr);
      return this;
    }

    @Override
    public Builder setName(final String name) {
      super.setName(name);
      return this;
    }

    /**
     * Method that takes a name of the FVT request and a default name
     *
     * @param name The name of the request
     * @param defaultName The default name
     * @return The FVT search request builder
     */
    public Builder setName(final String name, final String defaultName) {
      String nameStr = name;
      // Only null falls back to the default; an empty name is kept as is.
      if (nameStr == null) {
        nameStr = defaultName;
      }
      super.setName(nameStr);
      return this;
    }

    @Override
    public Builder setFields(final String... fields) {
      // Fields are merged into any existing set, not swapped in.
      super.setFields(fields);
      return this;
    }

    @Override
    public Builder setPageSize(final long pageSize) {
      super.setPageSize(pageSize);
      return this;
    }

    @Override
    public Builder setAggregations(final Map<String, Aggregation> aggregations) {
      // A null or empty map is ignored, keeping earlier aggregations.
      super.setAggregations(aggregations);
      return this;
    }

    @Override
    public Builder setAggregations(final Aggregation... aggregations) {
      // Each aggregation is stored under its name, so a duplicate name replaces the earlier entry.
      super.setAggregations(aggregations);
      return this;
    }

    @Override
    public Builder setTermAggregationsFromCSVField(final long minDocCount, final String csvFields,
        final String subField) {
      // Field names are trimmed, so "a, b" yields term aggregations on "a" and "b".
      super.setTermAggregationsFromCSVField(minDocCount, csvFields, subField);
      return this;
    }

    @Override
    public FVTSearchRequest build() {
      return (FVTSearchRequest) super.build();
    }

    @Override
    public Builder setSchema(final String schema) {
      super.setSchema(schema);
      return this;
    }

    @Override
    public Builder setIsRequestCacheable(final RequestCacheEnum isRequestCacheable) {
      super.setIsRequestCacheable(isRequestCacheable);
      return this;
    }

    @Override
    public Builder setQueryComponentResetRules(final Map<String, String> resetRules) {
      super.setQueryComponentResetRules(resetRules);
      return this;
    }
  }
}
