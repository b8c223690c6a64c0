package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Free-text query whose text is always stored trimmed. It dispatches to a QueryVisitor through
 * accept.
 */
public final class FreeTextQuery extends Query {

    public static final String TYPE = "text";

    private String text;
    private boolean wildcardsEnabled;
    private boolean lowercaseExpandedTermsEnabled;
    private boolean isQueryCachable;

    /**
     * Default constructor.
     */
    public FreeTextQuery() {
        // This constructor leaves text null, so the query counts as empty, and leaves it
        // non-cachable.
        lowercaseExpandedTermsEnabled = false;
    }

    /**
     * Constructor that requires a text string and a flag indicating whether to enable wildcard support.
     *
     * @param text String value of the query.
     * @param wildcardsEnabled <code>true</code> if wildcards in the query string are to be supported.
     * @param isQueryCachable boolean to signal if underlying elasticsearch query is cachable.
     */
    public FreeTextQuery(final String text, final boolean wildcardsEnabled, final boolean isQueryCachable){
        // Goes through setText so text passed to the constructor is trimmed the same way.
        setText(text);
        this.wildcardsEnabled = wildcardsEnabled;
        this.isQueryCachable = isQueryCachable;
    }

    /**
     * Gets the text of the query.
     *
     * @return query text.
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text of the query.
     *
     * @param text query text.
     */
    public void setText(String text) {
        // Null stays null. Surrounding whitespace is removed, so "  " becomes "" and the query
        // then counts as empty.
        this.text = (text != null) ? text.trim() : null;
    }

    /**
     * Flag indicating whether wildcards are enabled in the query string.
     *
     * @return <code>true</code> if wildcard support in the query string is enabled.
     */
    public boolean isWildcardsEnabled() {
        return wildcardsEnabled;
    }

    /**
     * Sets the wildcard enabled flag to the specified value.
     *
     * @param wildcardsEnabled input parameter flag.
     */
    public void setWildcardsEnabled(boolean wildcardsEnabled) {
        this.wildcardsEnabled = wildcardsEnabled;
    }

    /**
     * Sets the lowercase expanded terms to be enabled or not enabled.
     * @param lowercaseExpandedTermsEnabled input parameter flag.
     */
    public void setLowercaseExpandedTermsEnabled(boolean lowercaseExpandedTermsEnabled) {
        this.lowercaseExpandedTermsEnabled = lowercaseExpandedTermsEnabled;
    }

    /**
     * Flag indicating whether the terms in the query string are lowercase.
     *
     * @return <code>true</code> if query terms should be lowercase even if mixed case query string is provided.
     */
    public boolean isLowercaseExpandedTermsEnabled() {
        return lowercaseExpandedTermsEnabled;
    }

    /**
     * Does the underlying Elastic Search query support caching
     * @return True if queries to Elastic Search should be cachable
     */
    public boolean isQueryCachable(){
        return isQueryCachable;
    }

    /**
     * Set caching support for underlying query.
     *
     * @param isQueryCachable boolean to set Elastic Search query cachable
     */
    public void setQueryCachable(boolean isQueryCachable){
        this.isQueryCachable = isQueryCachable;
    }

    /**
     * Double dispatch, so the visitor picks its FreeTextQuery overload.
     */
    @Override
    public <T> T accept(final QueryVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * True for null or empty text. Because setText trims, whitespace-only text is empty too.
     */
    public boolean isEmpty() {

        if (text == null || text.isEmpty()) {
            return true;
        }

        return false;
    }
}
