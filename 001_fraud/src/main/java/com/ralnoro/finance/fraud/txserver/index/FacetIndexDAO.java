package com.ralnoro.finance.fraud.txserver.index;

import com.ralnoro.finance.fraud.txserver.index.stream.Scope;

/**
 * Facet lookups over one index, where every count is a number of documents. Methods that declare
 * IndexException report search failures through it. getFrequencyCount declares none, so its
 * implementations must handle index errors themselves or throw unchecked. For min and max the
 * caller passes the numeric class, and the result comes back as that type, for example Long or
 * Double. getFilteredValuesAndCounts returns at most numberToReturn distinct values.
 */
public interface FacetIndexDAO
{
	/**
	 * Lookup the values and counts from the facet index for the given field.
	 *
	 * @param field
	 *            - The field for which distinct values and
	 *            incident counts are returned.
	 * @return FieldNode object whose children contain the values and count.
	 */
	FieldValuesTreeNode getDistinctValuesAndCounts(String field, int count) throws IndexException;

	/**
	 * Count the number of distinct values of the field
	 *
	 * @param field
	 *            the field
	 * @return the number of distinct values
	 */
	int getDistinctCount(String field) throws IndexException;

	/**
	 * Count the number of documents in the index.
	 *
	 * @return the number
	 * @throws IndexException 
	 */
	int getDocumentCount() throws IndexException;

	/**
	 * Count the number of documents in the index for a given queryString.
	 *
	 * @param queryString
	 *            the query string to use for searching for documents that match
	 *            the selection
	 * @return the number of documents in the population and selection
	 * @throws IndexException 
	 */
	int getDocumentCount(String queryString) throws IndexException;

	/**
	 * Contextual lookup of the values and counts from the Facet index filtered
	 * by a queryString for fields
	 *
	 * @param field
	 *            - the field to lookup
	 * @param selected
	 *            - the selection array
	 * @param queryString
	 *            the query string to use in searching for the documents
	 * @param scope
	 *            - the scope of the lookup
	 * @param numberToReturn
	 *            - number of distinct values to return
	 * @return FieldNode object whose children contains the subset of values and
	 *         counts for the document population and selection
	 * @throws IndexException 
	 */
	FieldValuesTreeNode getFilteredValuesAndCounts(String field, String[] selected, String queryString, Scope scope, int numberToReturn)
			throws IndexException;

	/**
	 * Returns the number of documents containing a specific term
	 * indexed in the facet index.
	 *
	 * @param field - the field to lookup
	 * @param term - the term to retrieve the frequency for
	 * @return frequency
	 */
	<T> int getFrequencyCount(String field, T term);
	
	/**
	 * Retrieves the maximum value for a given field.
	 * 
	 * @param field - the field name
	 * @param type The numeric type of the value (for example Long, Double, etc )
	 * @return the maximum value.
	 * @throws IndexException Error during the searching
	 */
	<T extends Number> T  max(String field, Class<T> type) throws IndexException;
	
	/**
	 * Retrieves the minimum value for a given field.
	 * 
	 * @param field - the field name
	 * @param type The numeric type of the value (for example Long, Double, etc )
	 * @return the minimum value.
	 * @throws IndexException Error during the searching
	 */
	<T extends Number> T min(String field, Class<T> type) throws IndexException;
}
