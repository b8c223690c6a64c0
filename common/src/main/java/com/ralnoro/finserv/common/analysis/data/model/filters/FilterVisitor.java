/*
 * Visitor yielding a T per filter; it declares only a TermsFilter case.
 */
package com.ralnoro.finserv.common.analysis.data.model.filters;

public interface FilterVisitor<T> {
	T visit(TermsFilter termsFilter);
}
