/*
 * A filter on one field holding the terms to match. Accept calls the visitor overload for this
 * class.
 */
package com.ralnoro.finserv.common.analysis.data.model.filters;

import java.util.List;

/**
 * Passes the documents whose field holds one of the terms.
 */
public class TermsFilter extends Filter {

    private String field;
    private List<Object> terms;

    public TermsFilter() {
    }

    @SuppressWarnings("unchecked")
    public TermsFilter(String field, List<?> terms) {
        this.field = field;
        // The unchecked cast keeps the caller's own list, with no copy made here.
        this.terms = (List<Object>) terms;
    }

    public String getField() {
        return field;
    }

    public List<Object> getTerms() {
        return terms;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
