/*
 * Builds the query-string part of a search URI by visiting a query. A free-text query becomes "q="
 * plus its text, after regex substitutions from the replacement map and optional percent-encoding,
 * followed by a request_cache parameter when a cache mode is set. A match-all query yields no
 * part. The map and cache mode are fixed at construction and shared by every visit.
 */
package com.ralnoro.finserv.common.analysis.data.model.queries;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class URIQueryGenerator implements QueryVisitor<String> {

    private RequestCacheEnum defaultReqCache;
    private Map<String, String> replaceQueryParams;
    private boolean encodeQuery = true;

    public URIQueryGenerator() {
        this(null, null);
    }

    /**
     * @param encodeQuery false when the query text goes into a JSON body rather than a URI, so it
     *        is not URL-encoded
     */
    public URIQueryGenerator(boolean encodeQuery) {
        this(null, null);
        this.encodeQuery = encodeQuery;
    }

    public URIQueryGenerator(RequestCacheEnum defaultReqCache,
                             Map<String, String> replaceQueryParams) {
        this.defaultReqCache = defaultReqCache;
        // A null or empty map becomes an empty HashMap so replaceQueryText can loop without a null
        // check; a non-empty map is wrapped read-only.
        if ((replaceQueryParams != null) && (!replaceQueryParams.isEmpty())) {
            this.replaceQueryParams = Collections.unmodifiableMap(replaceQueryParams);
        }
        else {
            this.replaceQueryParams = new HashMap<>();
        }
    }

    @Override
    public String visit(FreeTextQuery query) {

        String ret = null;
        if ((query == null) || (query.isEmpty())) {
            // With no cache mode this returns null so no parameter is added; otherwise only
            // request_cache is emitted, with PARTIAL treating the empty query as cachable (true).
            ret = (defaultReqCache == null) ? null : defaultReqCache.getURIParameter(true).toString();
        }
        else {
            final StringBuilder builder = new StringBuilder("q=");
            builder.append(encodeQuery ? URLParamEncoder.encode(replaceQueryText(query)) : replaceQueryText(query));
            if (defaultReqCache != null) {
                builder.append("&");
                // Only PARTIAL uses the query's flag to choose true or false; ON and OFF ignore
                // it.
                builder.append(defaultReqCache.getURIParameter(query.isQueryCachable()));
            }
            ret = builder.toString();
        }

        return ret;
    }

    private String replaceQueryText(FreeTextQuery query) {

        String ret = query.getText();
        // Null or empty text falls back to the match-all "*:*" before substitutions run.
        ret = ((ret == null) || (ret.isEmpty())) ? ret = "*:*" : ret;

        // Each key is a regular expression and only its first match is replaced; keys apply in map
        // order, so a later key can match text inserted by an earlier one.
        for (final String pattenMatch : replaceQueryParams.keySet()) {
            final String replaceValue = replaceQueryParams.get(pattenMatch);
            ret = ret.replaceFirst(pattenMatch, replaceValue);
        }

        return ret;
    }


    @Override
    public String visit(MatchAllQuery query) {
        //There is no search criteria in the URI for a Match all query.
        return null;
    }

    static class URLParamEncoder {

        public static String encode(String input) {

            final StringBuilder resultStr = new StringBuilder();
            // Listed characters and non-ASCII characters become '%' plus two hex digits per UTF-8
            // byte, e.g. ' ' (32) gives "%20" and ':' (58) gives "%3A". So "*:*" encodes as "*%3A*".
            for (final byte b : input.getBytes(StandardCharsets.UTF_8)) {
                // Masking turns the signed byte into 0..255, so a non-ASCII byte such as 0xC3
                // (-61) becomes 195 and is written as "%C3".
                final int ch = b & 0xFF;
                if (isUnsafe((char) ch)) {
                    resultStr.append('%');
                    // Division and remainder by 16 give the high and low hex digits, e.g. 58 gives
                    // 3 and 10, so "3A".
                    resultStr.append(toHex(ch / 16));
                    resultStr.append(toHex(ch % 16));
                }
                else {
                    resultStr.append((char) ch);
                }
            }
            return resultStr.toString();
        }

        private static char toHex(int ch) {
            return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
        }

        private static boolean isUnsafe(char ch) {
            if (ch >= 128 || ch < 0)
                return true;
            // The listed characters, including '%' itself, are encoded; letters, digits and others
            // such as '*', '-' and '(' pass through unchanged.
            return " %$&+,/:;=?@<>#%\"{}\\".indexOf(ch) >= 0;
        }
    }
}
