package com.ralnoro.finserv.common.analysis.data.model.queries;

import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.utils.TimeUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Each constant builds the request path for one Elasticsearch endpoint.
 */
public enum URIGenerator {
    /**
     * The URI API used to determine the total count of available records.
     */
    TOTAL_COUNT_URI("_count") {
        public String getURI(SearchRequest request, Collection<String> indices) {
            // Passes no indices, so the index part always falls back to the schema wildcard and no
            // time window narrows the count.
            return getContextURI(request, null);
        }
    },
    /**
     * The URI API used to return the count of filtered elements.
     */
    COUNT_URI("_count") {
        public String getURI(SearchRequest request, Collection<String> indices) {
            return getContextURI(request, indices);
        }
    },
    /**
     * the URI API used to retrieve records from Elastic Search.
     */
    SEARCH("_search") {
        public String getURI(SearchRequest request, Collection<String> indices) {
            return getContextURI(request, indices);
        }
    },
    /**
     * The URI API used to perform Elastic Search aliasing
     */
    ALIAS("_aliases") {
        public String getURI(SearchRequest request, Collection<String> indices) {
            // No index part and no query string: always "/_aliases".
            return "/" + getContext();

        }
    };

    private static final String PATH_SEPARATOR = "/";

    private final String context;

    private URIGenerator(String context) {
        this.context = context;
    }

    /**
     * Returns the path for the type of endpoint.
     * e.g.: _count or _search
     * @return the endpoint path component.
     */
    String getContext() {
        return context;
    }

    /**
     * helper function that gets the URI associated with the URIGenerator
     * @param request THe search request to genrate the URI towards.
     * @param indices The list of valid indexes.
     * @return The URI for the request.
     */
    abstract public String getURI(SearchRequest request,  Collection<String> indices);

    String getContextURI(SearchRequest request, Collection<String> indices) {
        final StringBuilder ret = new StringBuilder();
        final IndexList il = generateIndexList(request, indices);

        ret.append(il.indexData());
        ret.append(PATH_SEPARATOR);
        ret.append(context);
        ret.append(PATH_SEPARATOR);
        ret.append(generateParamComponents(request, il.getMatchRatio()));
        return ret.toString();
    }

    /**
     * Gets the valid index list for the request and teh URI type.
     *
     * @param request The request to obtain the index list for.
     * @param indexList The list of valid indexes.
     * @return The index list in Elastic Search format (i.e., _index1_,index2,_index3_
     */
    IndexList generateIndexList(SearchRequest request, Collection<String> indexList) {

        IndexList resultList = null;
        final StringBuilder ret = new StringBuilder("/");
        if ((request.getTimeOffset() != null) && (request.getTimePeriod() != null) &&
            ((indexList != null) && (!indexList.isEmpty()))) {

            // Sorted descending copy; duplicates are dropped and the hit list keeps this order.
            indexList = new TreeSet<>(indexList).descendingSet();
            // Index names are schema + "-" + a timestamp in this pattern, so plain string
            // comparison orders them by time.
            final DateTimeFormatter format = DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss");
            final DateTime endTime = request.getTimeOffset();
            // The window runs from the offset floored to the time period, up to the offset itself.
            final DateTime startTime = TimeUtils.dateTimeFloor(endTime, request.getTimePeriod());
            final String startIndexName = request.getSchemaName() + "-" + format.print(startTime);
            final String endIndexName = request.getSchemaName() + "-" + format.print(endTime);

            final Collection<String> indexHitList = new LinkedHashSet<>();

            // Keeps indices whose names sort at or after the window start.
            for (final String index : indexList) {

                final int startVal = startIndexName.compareTo(index);
                if (startVal <= 0) {
                    indexHitList.add(index);
                }
            }

            // Then drops those at or after the window end, leaving start <= name < end.
            Iterator<String> iter = indexHitList.iterator();
            while (iter.hasNext()) {
                final String index = iter.next();
                final int endVal = endIndexName.compareTo(index);
                if (endVal <= 0) {
                    iter.remove();
                }
            }

            // Fraction of the given indices inside the window, e.g. 2 of 4 gives 0.5. The list is
            // non-empty here, so there is no division by zero.
            final float ratio = (float) indexHitList.size() / (float) indexList.size();
            // With no hit, or with every index hit, the schema wildcard is used. Otherwise the
            // hits are joined with commas in descending order.
            if (((indexHitList == null) || (indexHitList.isEmpty())) || (ratio == 1)) {
                ret.append(request.getSchemaName());
                ret.append("-");
                ret.append("*");
            }
            else {
                for (final Iterator<String> it = indexHitList.iterator(); it.hasNext(); ) {
                    final String index = it.next();
                    ret.append(index);

                    if (it.hasNext()) {
                        ret.append(",");
                    }
                }
            }
            resultList = new IndexList(ret);
            resultList.setMatchRatio(ratio);
        }
        else {
            ret.append(request.getSchemaName());
            ret.append("-");
            ret.append("*");
            // The match ratio stays 0 on this path.
            resultList = new IndexList(ret);

        }

        return resultList;
    }

    /**
     * Returns the optional attributes for the URI request to query string. This includes the query string itself.
     * @param req the request to grab the query string and options.
     * @return The attribute portion of teh Elastic Search query string.
     */
    private String generateParamComponents(SearchRequest req, float matchRatio) {

        final StringBuilder builder = new StringBuilder();
        boolean firstAttribute = true;
        if (req != null) {

            if (req.getQuery() != null) {
                // Reset rules apply only when the ratio is exactly 1, that is when the window
                // covered every index. Without a time window the ratio is 0 and no rules apply.
                final Map<String, String> queryComponentResetRules = (matchRatio == (float) 1) ?
                                req.getQueryComponentResetRules() : null;
                final String queryComponent = req.getQuery()
                                .accept(new URIQueryGenerator(req.getIsRequestCacheable(), queryComponentResetRules));

                if (queryComponent != null) {
                    firstAttribute = appendAttributeDelim(firstAttribute, builder);
                    builder.append(queryComponent);
                }
            }
            // Always appended for a non-null request, even when the query adds nothing.
            firstAttribute = appendAttributeDelim(firstAttribute, builder);
            builder.append("lowercase_expanded_terms=");
            builder.append(Boolean.FALSE.booleanValue());
        }
        return builder.toString();
    }

    /**
     * Writes "?" before the first attribute and "&" before later ones. It always returns false, so
     * callers store the result for the next call.
     */
    protected boolean appendAttributeDelim(boolean firstAttribute, final StringBuilder builder) {

        boolean isFirstAttribute = firstAttribute;
        if (firstAttribute) {
            builder.append("?");
        }
        else {
            builder.append("&");
        }
        isFirstAttribute = false;
        return isFirstAttribute;
    }

    /**
     * Index path for the URI plus the fraction of indices that fell inside the time window.
     */
    private class IndexList {

        private float matchRatio;
        private StringBuilder indexData;

        public IndexList(StringBuilder indexData) {
            this.indexData = indexData;
        }

        public void setMatchRatio(float matchRatio) {
            this.matchRatio = matchRatio;
        }

        public float getMatchRatio() {
            return matchRatio;
        }

        public String indexData() {
            return indexData.toString();
        }

        @Override
        public String toString() {
            return indexData.toString();
        }
    }
}
