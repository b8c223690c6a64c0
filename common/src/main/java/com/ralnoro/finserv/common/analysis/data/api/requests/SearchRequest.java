package com.ralnoro.finserv.common.analysis.data.api.requests;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.queries.FreeTextQuery;
import com.ralnoro.finserv.common.analysis.data.model.queries.FreeTextQueryBuilder;
import com.ralnoro.finserv.common.analysis.data.model.queries.Query;
import com.ralnoro.finserv.common.analysis.data.model.queries.QueryScope;
import com.ralnoro.finserv.common.analysis.data.model.queries.QueryScopeBuilder;
import com.ralnoro.finserv.common.analysis.data.model.queries.RequestCacheEnum;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.springframework.util.StringUtils;

/**
 * Search request that adds aggregations, paging and an external-caller flag to the base request.
 */
public class SearchRequest extends BaseSearchRequest {
  /** Requested aggregations. */
  private Map<String, Aggregation> aggregations;
  /** The number of search results */
  private long pageSize;
  /** The page number of results */
  private long pageNumber;

  /**
   * Identified whether the original request was from external caller.
   */
  private boolean externalRequest;

  /**
   * Returns the aggregations, creating an empty map on first access.
   *
   * @return the aggregations
   */
  public Map<String, Aggregation> getAggregations() {
    // Created lazily, so a null stored through the setter reads back as a new empty,
    // insertion-ordered map.
    if (this.aggregations == null) {
      this.aggregations = new LinkedHashMap<String, Aggregation>();
    }
    return aggregations;
  }

  /**
   * @param aggregations the aggregations to set
   */
  public void setAggregations(Map<String, Aggregation> aggregations) {
    this.aggregations = aggregations;
  }

  /**
   * @return the pageSize
   */
  public long getPageSize() {
    return pageSize;
  }

  /**
   * @param pageSize the pageSize to set
   */
  public void setPageSize(long pageSize) {
    this.pageSize = pageSize;
  }

  /**
   * @return the pageNumber
   */
  public long getPageNumber() {
    return pageNumber;
  }

  /**
   * @param pageNumber the pageNumber to set
   */
  public void setPageNumber(long pageNumber) {
    this.pageNumber = pageNumber;
  }

  /**
   * @return the externalRequest
   */
  public boolean isExternalRequest() {
    return externalRequest;
  }

  /**
   * @param externalRequest the externalRequest to set
   */
  public void setExternalRequest(boolean externalRequest) {
    this.externalRequest = externalRequest;
  }

  /**
   * Basic builder for the query.
   */
  public static class Builder {

    /**
     * One request per builder. Setters mutate it directly.
     */
    protected final SearchRequest request;

    /**
     * Basic Constructor
     */
    public Builder() {
      this.request = new SearchRequest();
    }

    /**
     * Lets subclasses supply their own request type, which build() then returns.
     */
    protected Builder(final SearchRequest request) {
      this.request = request;
    }

    /**
     * Build search query request.
     *
     * @return Built search query request.
     */
    public SearchRequest build() {
      // Returns the same instance every time, not a copy. Setter calls after build() still change
      // the returned request.
      return request;
    }

    /**
     * Add search query time offset.
     *
     * @param timeOffset Search query end time.
     * @return this Builder instance.
     */
    public Builder setTimeOffset(final DateTime timeOffset) {
      request.setTimeOffset(timeOffset);
      return this;
    }

    /**
     * Add search query time period, derived from a {@link Period#parse(String)} ISO format string.
     *
     * @param timePeriod Search query time period.
     * @return this Builder instance.
     */
    public Builder setTimePeriod(final String timePeriod) {
      // A null period is ignored and leaves any earlier period in place. A malformed ISO string
      // makes Period.parse throw.
      if (timePeriod != null) {
        setTimePeriod(Period.parse(timePeriod));
      }
      return this;
    }

    /**
     * Add search query time period.
     *
     * @param timePeriod Search query time period.
     * @return this Builder instance.
     */
    public Builder setTimePeriod(final Period timePeriod) {
      request.setTimePeriod(timePeriod);
      return this;
    }

    /**
     * Add search query name.
     *
     * @param name Search query name.
     * @return this Builder instance.
     */
    public Builder setName(final String name) {
      request.setName(name);
      return this;
    }

    /**
     * Add URL query string.
     *
     * @param queryStr URL query string.
     * @return this Builder instance.
     */
    public Builder setQueryString(final String queryStr) {
      // Delegates with no time field or bounds.
      return setQueryString(queryStr, null, null, null);
    }

    public Builder setQueryScope(final String queryStr, final String scopeField,
        final String... defaultScopeValues) {
      final QueryScope queryScope =
          new QueryScopeBuilder(queryStr, scopeField, defaultScopeValues).build();
      setQueryScope(queryScope);

      return this;
    }

    public Builder setQueryScope(final QueryScope scope) {
      request.setQueryScope(scope);
      return this;
    }

    /**
     * Add URL query string.
     *
     * @param queryStr URL query string.
     * @return this Builder instance.
     */
    public Builder setQueryString(final String queryStr, final String tsField,
        final DateTime tsStart, final DateTime tsEnd) {
      // The query captures the scope present on the request at this moment. setQueryScope must
      // therefore be called before this method for the scope to apply.
      String queryString = queryStr;
      // An empty string is treated the same as no query string.
      if (queryString != null && queryString.isEmpty()) {
        queryString = null;
      }

      /* set query scope fields if present */
      final FreeTextQuery ftq = new FreeTextQueryBuilder(queryString)
          .setQueryScope(request.getQueryScope()).setTimeField(tsField).setStartTime(tsStart)
          .setEndTime(tsEnd).build();

      setQuery(ftq);

      return this;
    }

    /**
     * Add search query
     * 
     * @param query the query to use
     * @return this Builder instance.
     */
    public Builder setQuery(final Query query) {
      request.setQuery(query);

      return this;
    }

    /**
     * Add search query aggregations.
     *
     * @param aggregations Search query aggregations.
     * @return this Builder instance.
     */
    public Builder setAggregations(final Map<String, Aggregation> aggregations) {
      // A null or empty map is ignored and keeps the current aggregations. A non-empty map
      // replaces them wholesale and is stored by reference, not merged.
      if (aggregations != null && !aggregations.isEmpty()) {
        request.setAggregations(aggregations);
      }
      return this;
    }

    /**
     * Add search query aggregations.
     *
     * @param aggregations Search query aggregations.
     * @return this Builder instance.
     */
    public Builder setAggregations(final Aggregation... aggregations) {
      // Unlike the map variant, this adds to the existing aggregations. A later aggregation with
      // an existing name overwrites the earlier one.
      for (final Aggregation aggregation : aggregations) {
        addAggregation(aggregation);
      }
      return this;
    }

    /**
     * Add search query aggregations for each field name in a comma delimited list using term values
     * as the buckets.
     *
     * @param minDocCount Minimum count of documents per aggregation bucket, e.g. 1 would prevent
     *        zero length aggregation buckets.
     * @param csvFields Comma seperated list of field names to aggregate on.
     * @param subField field to pick the top bucket from
     * @return this Builder instance.
     */
    public Builder setTermAggregationsFromCSVField(final long minDocCount, final String csvFields,
        final String subField) {
      // The set removes duplicates before trimming. For example, "a, a" gives "a" and " a", both
      // of which become aggregations named "a", so only one survives. The array is still sized 2.
      final Set<String> commaDelimitedListToSet = StringUtils.commaDelimitedListToSet(csvFields);
      final Aggregation[] aggs = new Aggregation[commaDelimitedListToSet.size()];
      int i = 0;
      for (final String field : commaDelimitedListToSet) {
        final String fieldTrimse = field.trim();
        final TermsBucketAggregation agg =
            new TermsBucketAggregation(fieldTrimse, fieldTrimse, minDocCount);
        // Each field bucket gets a nested terms aggregation on subField, using the same minimum
        // document count.
        if (subField != null) {
          agg.addSubAggregation(new TermsBucketAggregation(subField, subField, minDocCount));
        }
        aggs[i++] = agg;
      }
      setAggregations(aggs);
      return this;
    }

    /**
     * Add aggregation to the request.
     *
     * @param aggregation The aggregation to add.
     * @return The Builder.
     */
    public Builder addAggregation(final Aggregation aggregation) {
      // Keyed by aggregation name, so a duplicate name replaces the earlier entry.
      request.getAggregations().put(aggregation.getName(), aggregation);
      return this;
    }

    /**
     * Add fields to be returned as a comma seperated string.
     *
     * @param fieldStr Comma seperated list of fields to be returned.
     * @return this Builder instance.
     */
    public Builder setCSVFields(final String fieldStr) {
      // Entries are not trimmed: "a, b" yields "a" and " b". This replaces the field set, whereas
      // setFields(String...) merges into it.
      final Set<String> commaDelimitedListToSet = StringUtils.commaDelimitedListToSet(fieldStr);
      setFields(commaDelimitedListToSet);
      return this;
    }

    /**
     * Add fields to be returned.
     *
     * @param fields Collection of fields to be returned.
     * @return this Builder instance.
     */
    public Builder setFields(final Set<String> fields) {
      request.setFields(fields);
      return this;
    }

    /**
     * Add fields to be returned.
     *
     * @param fields Array of fields to be returned.
     * @return this Builder instance.
     */
    public Builder setFields(final String... fields) {
      // Merges into the current set, adding to it in place when one exists. Otherwise a new
      // unordered HashSet is used.
      Set<String> existingFields = request.getFields();
      if (existingFields == null) {
        existingFields = new HashSet<String>();
      }
      if (fields != null) {
        for (final String field : fields) {
          existingFields.add(field);
        }
      }
      // Runs even when fields is null, so the request always holds a non-null set after this call.
      request.setFields(existingFields);
      return this;
    }
    /**
     * adds the collection of fields to the request fields.
     *
     * @param fieldNames - collection of fields requested
     * @return this build
     */
    public Builder addAllFields(final Collection<String> fieldNames) {
      if (fieldNames != null) {
        // A null collection leaves the fields untouched. Otherwise names are appended in place to
        // the existing set, or to a new insertion-ordered set.
        Set<String> fields = request.getFields();
        if (fields == null) {
          fields = new LinkedHashSet<String>();
          request.setFields(fields);
        }
        fields.addAll(fieldNames);
      }
      return this;
    }

    /**
     * Return page size.
     *
     * @return Page size.
     */
    public long getPageSize() {
      return request.getPageSize();
    }

    /**
     * Add the page size.
     *
     * @param pageSize number of records to return in response.
     * @return this Builder instance.
     */
    public Builder setPageSize(final long pageSize) {
      request.setPageSize(pageSize);
      return this;
    }

    /**
     * Return page number.
     *
     * @return Page number.
     */
    public long getPageNumber() {
      return request.getPageNumber();
    }

    /**
     * Add the page number.
     *
     * @param pageNumber current page number of the results.
     * @return this Builder instance.
     */
    public Builder setPageNumber(final long pageNumber) {
      request.setPageNumber(pageNumber);
      return this;
    }

    /**
     * Add index or alias to be queried.
     *
     * @param schema Index or alias to be queried.
     * @return this Builder instance.
     */
    public Builder setSchema(final String schema) {
      request.setSchemaName(schema);
      return this;
    }

    /**
     * Add Cache Settings.
     *
     * @param isRequestCacheable usage of request cache key when querying Elastic.
     * @return this Builder instance.
     */
    public Builder setIsRequestCacheable(final RequestCacheEnum isRequestCacheable) {
      request.setIsRequestCacheable(isRequestCacheable);
      return this;
    }

    /**
     * Return cache settings.
     *
     * @return usage of request cache key when querying Elastic.
     */
    public RequestCacheEnum getIsRequestCacheable() {
      return request.getIsRequestCacheable();
    }

    /**
     * Match patterns and substitute values for query components.
     *
     * @param resetRules pattern to replacement value map
     * @return this Builder
     */
    public Builder setQueryComponentResetRules(final Map<String, String> resetRules) {
      // The map is stored by reference. FVTSearchRequest.Builder passes its shared static map
      // here.
      request.setQueryComponentResetRules(resetRules);
      return this;
    }

    /**
     * Match patterns and substitute values for query components.
     *
     * @return the reset rules
     */
    public Map<String, String> getQueryComponentResetRules() {
      return request.getQueryComponentResetRules();
    }
  }
}
