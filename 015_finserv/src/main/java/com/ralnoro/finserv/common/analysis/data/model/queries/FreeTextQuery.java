/*
 * Holds a free-text query string and two flags, one for wildcards and one for lowercasing expanded
 * terms. It dispatches itself to a QueryVisitor under the type name "text".
 */
package com.ralnoro.finserv.common.analysis.data.model.queries;

public final class FreeTextQuery extends Query {

    public static final String TYPE = "text";

    private String text;

    private boolean wildcardsEnabled;

    private boolean lowercaseExpandedTermsEnabled = false;

    public FreeTextQuery() {
    }

    public FreeTextQuery(String text, boolean wildcardsEnabled) {
        // Goes through setText so constructor input is trimmed the same way as later updates.
        setText(text);
        this.wildcardsEnabled = wildcardsEnabled;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Trims on every set, so " abc " is stored as "abc" and a whitespace-only string becomes
        // empty; null stays null.
        this.text = text != null ? text.trim() : null;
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

    @Override
    public <T> T accept(QueryVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public boolean isEmpty() {
        // Null or empty after trimming counts as empty, so a text of "   " reports true.
        if (text == null || text.isEmpty()) {
            return true;
        }
        return false;
    }

}
