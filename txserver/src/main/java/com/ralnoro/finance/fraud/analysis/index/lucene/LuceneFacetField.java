/*
 * Holder for the FacetType enum; the private constructor keeps it from being instantiated.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

/**
 * Facet types.
 */
public class LuceneFacetField {
	
	private LuceneFacetField() {}
	 
	public  enum FacetType {
		TAXO_FACET_FIELD, 
		SORTED_FACET_FIELD, 
		DOCVALUE_FACET_FIELD,
		TAXO_DOCVALUE_FACET_FIELD
	};
}
