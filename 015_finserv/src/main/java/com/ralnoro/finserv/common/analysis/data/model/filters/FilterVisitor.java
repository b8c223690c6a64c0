/*
 * Visitor over filters; TermsFilter is the only case, yielding T.
 */
package com.ralnoro.finserv.common.analysis.data.model.filters;

@SuppressWarnings("javadoc")
public interface FilterVisitor<T> {

    T visit(TermsFilter termsFilter);

}
