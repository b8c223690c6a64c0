/*
 * Holds one page of search results: the total hit count of the whole search, the page size and
 * number, and the hits on that page. generateEmptyPage copies the size and number from a
 * SearchRequest and sets the total to zero.
 */
package com.ralnoro.finserv.common.analysis.data.model.search;

import java.util.ArrayList;
import java.util.List;

import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;

/**
 * One page of search hits and the total number of hits of the search.
 */
public class HitsPage {

    private long totalHits;
    private long pageSize;
    private long pageNumber;
    private List<Hit> hits;

    public HitsPage() {
    }

    public HitsPage(long totalHits, long pageSize, long pageNumber, List<Hit> hits) {
        this.totalHits = totalHits;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        // The list is stored as given, not copied, so later changes to it show in this page.
        this.hits = hits;
    }

    /** A page without hits for the page size and number of the request. */
    public static HitsPage generateEmptyPage(SearchRequest request) {
        // The new ArrayList is mutable, so hits added later go into this page only.
        return new HitsPage(0L, request.getPageSize(), request.getPageNumber(), new ArrayList<Hit>());
    }

    public long getTotalHits() {
        return totalHits;
    }

    public void setTotalHits(long totalHits) {
        this.totalHits = totalHits;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public long getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public List<Hit> getHits() {
        // A null list, from the no-arg constructor or setHits(null), is replaced by an empty list
        // kept in the field. Hits added to the returned list therefore stay in the page.
        if (hits == null) {
            hits = new ArrayList<Hit>();
        }
        return hits;
    }

    public void setHits(List<Hit> hits) {
        this.hits = hits;
    }
}
