package com.ralnoro.finserv.common.analysis.data.model.queries;

import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.utils.TimeUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This enum is the URI Generator for Elastic requests. It is organized by contexts and has various
 * levels of filter-passing and URL generation based on its state
 * 
 *
 */
public enum URIGenerator {


    /**
     * This URI Query generator is for the ability to get a total count of a query. This is to
     * facilitate the implementation of Pagination.
     */
    TOTAL_COUNT_URI("_count") {

        @Override
        public String getURI(SearchRequest request, Collection<String> indices) {
            return getQueryScopeContextURI(request, null);
        }

    },

    /**
     * Count context over the matching indices
     */
    COUNT_URI("_count") {
        /**
         * Always guarantees the following URL: "<Index_List>/<Context>/<Param>"
         * 
         * @return The URI for a count query
         */
        @Override
        public String getURI(SearchRequest request, Collection<String> indices) {
            // COUNT_URI and SEARCH share one path shape: "/<indices>/<context>/" followed by the
            // optional "?<query>".
            return getContextURI(request, indices);
        }
    },

    /**
     * Search context over the matching indices
     */
    SEARCH("_search") {
        /**
         * Builds the index list, context and query parameter
         * 
         * @return The URI for a search query
         */
        @Override
        public String getURI(SearchRequest request, Collection<String> indices) {
            return getContextURI(request, indices);
        }
    },

    /**
     * Alias context
     */
    ALIAS("_aliases") {
        /**
         * Here we add on "/" then context in order to manipulate the aliasing feature
         * for Elasticsearch
         */
        @Override
        public String getURI(SearchRequest request, Collection<String> indices) {
            // ALIAS and FACETS ignore the request and the indices and return "/_aliases" or
            // "/facets".
            return PATH_SEPARATOR + this.getContext();
        }
    },

    /**
     * Facets context
     */
    FACETS("facets") {
        @Override
        public String getURI(SearchRequest request, Collection<String> indices) {
            return PATH_SEPARATOR + this.getContext();
        }
    };

    /**
     * Typical Path separator used in URL construction
     */
    private static final String PATH_SEPARATOR = "/";

    /**
     * ElasticSearch URI Context Append path
     */
    private final String context;

    private static final Logger logger = LogManager.getLogger(URIGenerator.class);

    /**
     * Sets up the context
     * 
     * @param context0 The context name that will ultimately be appended to the index list
     */
    URIGenerator(String context0) {
        this.context = context0;
    }

    /**
     * Returns the context path of this generator
     * 
     * @return Context Path for resource
     */
    String getContext() {
        return this.context;
    }

    public abstract String getURI(SearchRequest request, Collection<String> indices);

    /**
     * Generates the URI with the QueryScope as query parameter
     * 
     * @param request The search request object with the SOLE QueryScope
     * @return The URI string based on the context
     */
    String getQueryScopeContextURI(SearchRequest request, Collection<String> indices) {
        StringBuilder ret = new StringBuilder();

        IndexList il = this.generateIndexList(request, indices);

        ret.append(il.indexData()); // BASE
        ret.append(PATH_SEPARATOR);// "/*";
        ret.append(context);

        QueryScope queryScope = request.getQueryScope();

        // Without a scope the URI has no query string.
        if (queryScope != null)
            ret.append(queryScope.getQParamQueryScopeURI());


        return ret.toString();
    }

    /**
     * Simple URI builder, Simply generates index list and context set by enum default
     * 
     * @return Just the index list and context given by the URI generator
     */
    StringBuilder getSimpleContextURI(SearchRequest request, Collection<String> indices) {
        StringBuilder ret = new StringBuilder();

        IndexList il = this.generateIndexList(request, indices);

        ret.append(il.indexData()); // BASE
        ret.append(PATH_SEPARATOR);// "/*";
        ret.append(context);

        ret.append(PATH_SEPARATOR);

        return ret;
    }

    String getContextURI(SearchRequest request, Collection<String> indices) {
        // The index list is generated again inside getSimpleContextURI. Both calls get the same
        // inputs, so the path and this match ratio agree.
        IndexList il = this.generateIndexList(request, indices);

        StringBuilder ret = getSimpleContextURI(request, indices);

        ret.append(this.generateParamComponents(request, il.getMatchRatio()));

        if (logger.isTraceEnabled())
            logger.trace("URI CALLED:" + ret.toString() + " match-ratio:" + il.getMatchRatio());

        return ret.toString();
    }

    /**
     * Helper method for generating an initial string that is appended together
     * 
     * @param request The search request with the Index List & Time & Count
     * @param indexList The complete list of indices
     * @return The index list
     */
    IndexList generateIndexList(SearchRequest request, Collection<String> indexList) {
        IndexList resultList = null;
        StringBuilder ret = new StringBuilder(PATH_SEPARATOR);

        // Quick check to verify that there are element to include in the index list
        // That is if no time is specified or no index list is specified
        if ((request.getTimeOffset() == null) || (request.getTimePeriod() == null) || indexList == null
                || indexList.isEmpty()) {
            // Wildcard fallback, giving "/<name>-*". No ratio is set, so it stays 0 and the reset
            // rules are not applied.
            ret.append(request.getName());
            ret.append("-");
            ret.append("*");

            return new IndexList(ret);
        }

        // Get the indices -> sort them in descending order since we want to start at the latest
        // and iterate all the way to the base index if necessary
        indexList = new TreeSet<String>(indexList).descendingSet();

        // Create the start and stop time index
        DateTimeFormatter format = DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss");

        DateTime endTime = request.getTimeOffset();
        // The window runs from the floored start to the offset. Index names built from both bounds
        // compare as strings, which follows time order only because the pattern is fixed-width and
        // zero-padded.
        DateTime startTime = TimeUtils.dateTimeFloor(endTime, request.getTimePeriod());

        String startIndexName = request.getName() + "-" + format.print(startTime);
        String endIndexName = request.getName() + "-" + format.print(endTime);

        // Simple Linear Scan, collecting the Index Hit List
        Collection<String> indexHitList = new LinkedHashSet<String>();
        for (String index : indexList) {
            // Keeps indices named at or after the start; an index named exactly at the start is
            // included.
            int startVal = startIndexName.compareTo(index);

            // Keep the indices that are not before the start index
            if (startVal <= 0) {
                indexHitList.add(index);
            }
        }

        // Now we must remove the elements of the hit list that are not before the end index
        Iterator<String> iter = indexHitList.iterator();
        while (iter.hasNext()) {
            String index = iter.next();

            // Drops indices named at or after the end, so the end bound is exclusive.
            int endVal = endIndexName.compareTo(index);

            if (endVal <= 0) { // Not before the end
                iter.remove();
            }
        }

        // The list is non-empty here, so no division by zero. For example, 3 hits out of 12
        // indices gives 0.25.
        float ratio = ((float) indexHitList.size()) / ((float) indexList.size());
        // No hits also falls back to the wildcard, but with ratio 0. All indices hit gives ratio
        // exactly 1.0, which enables the reset rules.
        if (indexHitList.isEmpty() || (ratio == 1)) { // Values match -> full match
            ret.append(request.getName());
            ret.append("-");
            ret.append("*");
        } else {
            Iterator<String> it = indexHitList.iterator();

            while (it.hasNext()) {
                String index = it.next();

                ret.append(index);

                // Comma-separated, newest first, as in "/t-b,t-a".
                if (it.hasNext())
                    ret.append(",");
            }
        }

        if (logger.isTraceEnabled())
            logger.trace("IDX_HIT_LIST:" + indexHitList);

        resultList = new IndexList(ret);
        resultList.setMatchRatio(ratio);

        return resultList;
    }

    /**
     * Private Helper method to generate the parameter options for the request. Current parameters
     * are set to Rules and cacheable
     * 
     * @param req The search request
     * @param matchRatio The ratio of matching indices
     * @return The parameter component of the URI
     */
    private String generateParamComponents(SearchRequest req, float matchRatio) {
        StringBuilder builder = new StringBuilder();
        boolean firstAttribute = true;

        // With no query the URI ends at the trailing "/".
        if (req == null || req.getQuery() == null)
            return builder.toString(); // If no query at all, return b4 continuing.

        // The reset rules are only applied on a full index match
        Map<String, String> queryComponentResetRules =
                (matchRatio == 1) ? req.getQueryComponentResetRules() : null;

        // Reset rules are passed only when every index was hit (ratio == 1). With size equal to
        // size the float division is exact.
        String queryComponent = req.getQuery()
                .accept(new URIQueryGenerator(req.getIsRequestCacheable(), queryComponentResetRules));

        // A null component adds no "?" at all.
        if (queryComponent != null) {
            firstAttribute = appendAttributeDelim(firstAttribute, builder);
            builder.append(queryComponent);
        }

        return builder.toString();
    }

    /**
     * Returns false so any later attribute would be joined with "&".
     */
    private boolean appendAttributeDelim(boolean firstAttribute, StringBuilder builder) {
        if (firstAttribute)
            builder.append("?");
        else
            builder.append("&");
        return false;
    }

    /**
     * A wrapper class for the Index URI Generation which has the properties of the string and
     * a "matchRatio" of the indices that were hit.
     * 
     *
     */
    private static class IndexList {

        /**
         * Stays 0 unless set, which is the case for the wildcard fallback with no time window or
         * no indices.
         */
        private float matchRatio;
        private StringBuilder indexData;

        /*
         * Default Constructor
         */
        public IndexList(StringBuilder indexData) {
            this.indexData = indexData;
        }

        /**
         * Called to retrieve match ratio (between 0 & 1) to indicate that the result list is empty
         * or not
         * 
         * @return The match ratio
         */
        public float getMatchRatio() {
            return this.matchRatio;
        }

        /**
         * Called to retrieve index-data to facilitate the URI Generation
         * 
         */
        public String indexData() {
            return indexData.toString();
        }

        /**
         * Set the match ratio for the object
         * 
         * @param matchRatio The float to represent query matching
         */
        public void setMatchRatio(float matchRatio) {
            this.matchRatio = matchRatio;
        }

        @Override
        public String toString() {
            return this.indexData.toString();
        }
    }
}
