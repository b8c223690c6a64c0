package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Defines a Lucene-based free text query to be sent to the search engine.
 */
public final class FreeTextQuery extends Query {

    /**
     * The query type
     */
    public static final String TYPE = "text";

    /**
     * The search string with keywords and criteria
     */
    private String text;

    /**
     * The indicator for whether the query wildcards are enabled This is used so that users can
     * search for values in the free text search server that contain '*' as part of the search
     * criteria.
     */
    private boolean wildcardsEnabled;

    /**
     * False unless set; the three-argument constructor also leaves it at the field default of
     * false.
     */
    private boolean lowercaseExpandedTermsEnabled;

    /**
     * This indicates whether or not the query can be satisfied from the generic cache. This is
     * specifically for free text queries which cannot be guaranteed for uniqueness based on the
     * id/index combination since it can include non-query components which vary, such as time
     * ranges.
     */
    private boolean isQueryCachable;

    public FreeTextQuery() {
        this.lowercaseExpandedTermsEnabled = false;
    }

    public FreeTextQuery(String text, boolean wildcardsEnabled, boolean isQueryCachable) {
        // Goes through setText so constructor text is trimmed as well.
        this.setText(text);
        this.wildcardsEnabled = wildcardsEnabled;
        this.isQueryCachable = isQueryCachable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Trimming makes whitespace-only text empty, so isEmpty reports true for it; null stays
        // null.
        this.text = text != null ? text.trim() : text;
    }

    public boolean isWildcardsEnabled() {
        return wildcardsEnabled;
    }

    public void setWildcardsEnabled(boolean wildcardsEnabled) {
        this.wildcardsEnabled = wildcardsEnabled;
    }

    public void setLowercaseExpandedTermsEnabled(boolean lowercaseExpandedTermsEnabled) {
        this.lowercaseExpandedTermsEnabled = lowercaseExpandedTermsEnabled;
    }

    public boolean isLowercaseExpandedTermsEnabled() {
        return lowercaseExpandedTermsEnabled;
    }

    public boolean isQueryCachable() {
        return isQueryCachable;
    }

    public void setQueryCachable(boolean isQueryCachable) {
        this.isQueryCachable = isQueryCachable;
    }

    /**
     * Double dispatch: the static type of this selects the visitor's FreeTextQuery overload.
     */
    @Override
    public <T> T accept(QueryVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Returns flag indicating whether or not the query contains empty query criteria.
     * 
     * @return Flag indicating whether or not the free text query criteria is empty.
     */
    public boolean isEmpty() {
        // Null, empty and whitespace-only text (trimmed by setText) all count as empty.
        if (this.text == null || this.text.isEmpty()) {
            return true;
        }
        return false;
    }
}
