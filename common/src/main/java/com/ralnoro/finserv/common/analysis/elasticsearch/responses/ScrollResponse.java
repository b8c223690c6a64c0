package com.ralnoro.finserv.common.analysis.elasticsearch.responses;

import java.util.Map;

import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;

/**
 * A search response that also carries the scroll id with which the next page is fetched.
 */
public class ScrollResponse extends SearchResponse {

    private final String scrollInfo;

    public ScrollResponse(String scrollInfo, HitsPage hitsPage, Map<String, Aggregation.Result> aggregations) {
        super(hitsPage, aggregations);
        this.scrollInfo = scrollInfo;
    }

    public String getScrollInfo() {
        return scrollInfo;
    }
}
