package com.ralnoro.finance.fraud.analysis.elasticsearch.client;

import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequestBuilder;

/**
 * Passed to switchAliases so the caller can add aliases onto its request before execution.
 */
public interface IndexAliasAdder {
    /**
     * Adds index aliases prior to calling execute on the request builder.
     * Example of adding terms filter.
     *
     * <code>
     *     .addAlias(indexName, alias
     *         ,termFilter("alias",alias));
     * </code>
     * @param requestBuilder
     * @param indexName
     * @param aliasName
     */
    void addIndexAlias(IndicesAliasesRequestBuilder requestBuilder, String indexName, String aliasName);
}
