/*
 * Pairs one page of search hits with a map of aggregation results, and compares, hashes and prints
 * itself by reflecting over those two fields.
 */
package com.ralnoro.finserv.common.analysis.data.api.responses;

import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class SearchResponse extends Response
{
    private final HitsPage hitsPage;
    /**
     * The empty response supplies a LinkedHashMap, so its iteration follows insertion order.
     */
    private final Map<String, Aggregation.Result> aggregations;

    /**
     * Generates a response containing an empty HitsPage and empty hash map of aggregations.
     */
    public static SearchResponse generateEmptyResponse(SearchRequest request)
    {
        // The request is passed on so the empty page can be built for it; the map starts empty but
        // can still be filled, since getAggregations hands out this same map.
        return new SearchResponse(HitsPage.generateEmptyPage(request), new LinkedHashMap<String,Aggregation.Result>());
    }

    public SearchResponse(HitsPage hitsPage, Map<String, Aggregation.Result> aggregations)
    {
        this.hitsPage = hitsPage;
        this.aggregations = aggregations;
    }

    public HitsPage getHitsPage() {
        return hitsPage;
    }

    public Map<String, Aggregation.Result> getAggregations() {
        return aggregations;
    }

    @Override
    public boolean equals(Object obj) {
        // Reflection compares each field, so two responses are equal only when their hit pages and
        // aggregation maps are equal by their own equals methods.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
