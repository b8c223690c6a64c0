package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

/**
 * Aggregate queries over one index: distinct values with tallies, distinct-value counts, document
 * counts and single-value frequencies. All counts are int, so tallies above Integer.MAX_VALUE
 * cannot be expressed. The value-returning methods take a limit on how many values come back, and
 * the filtered variant combines its filters with AND. getFrequencyCount declares no checked
 * exception, unlike the other methods, so it cannot raise IndexException.
 */
public interface FacetIndexDAO{
    /**
     * This method returns the distinct values and the tally for each one of
     * them that a field has in an index.
     *
     * @param field
     *            Field name that will allow Lucene to hit the index.
     * @param limit
     *            maximiun number of values to retrieve.
     * @return Map of with the values and count for each value. It results
     *         severely affected if the field values are different per each
     *         document. If the field are predefine elements this Map should be
     *         small and can be easily in memory. You should enable
     *         setIndexedFacet in the controller and manipulate it here
     * @throws IndexException
     *             If the field cannot be found in the Index this exception is
     *             thrown.
     */
    com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto getDistinctValuesAndCounts(String field, int limit) throws IndexException;

    /**
     * This method returns the number of distinct elements that has a field in
     * the index.
     *
     * @param field
     *            The identifier for luecene hit the index.
     * @return distinct values that the field contains in the Lucene index.
     * @throws IndexException
     */
    int getDistinctCount(String field) throws IndexException;

    /**
     * This method returns the amount of document that are in the index.
     *
     * @return the amount of document that are in the index.
     * @throws IndexException
     */
    int getDocumentCount() throws IndexException;

    /**
     * This method returns the amount of document that have no null value to
     * specific field.
     *
     * @param field
     *            name of the field to checked if a document has a value
     *            assigned.
     * @return amount of document that are in the index and have no value in the
     *         field.
     * @throws IndexException
     */
    int getDocumentCount(String field) throws IndexException;

    /**
     * This method will get the values and the tally of values for a field. You
     * can filter this data by the value in other fields. Similar to SPL
     *
     * @param field
     *            Field name that will allow Lucene to hit the index.
     * @param payload
     *            Transactionfield value paired with the document id for
     *            parameterize.
     * @param filters
     *            Array of 'and' filters in the Lucene format, example, it might be :name:James where name is the field and
     *            James is the value searched.
     * @param text
     * @param scope
     * @param limit
     * @return A map of values and tally for a field.
     * @throws IndexException
     */
    com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto getFilteredValuesAndCounts(String field, SearchPayloadDTO payload, String[] filters, String text, Scope scope, int limit)
        throws IndexException;

    /**
     * This will obtain how many values are query with the specific parameters.
     * @param field
     * @param value
     * @param <T>
     * @return
     */
    <T> int getFrequencyCount(String field, T value);
}
