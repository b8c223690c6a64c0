package com.ralnoro.finserv.common.model.domain.filters;

import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.util.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * Class for defining and applying {@link FieldType} filters.
 *
 */
public class TransactionFieldsFilter implements Filter<FieldType> {

    private Filters<FieldType> filters;

    /**
     * Creates a filter from a filter string passed in as a query parameter.
     *
     * @param filterString the filter given as a query parameter
     */
    public TransactionFieldsFilter(@Nullable String filterString) {

        // A null or blank string leaves filters null, so apply returns its input unchanged.
        if (filterString != null && !filterString.trim().isEmpty()) {
            // Rewrites the shorthand into a SpEL getter comparison before Filters parses it, e.g.
            // ruleAccessible=true becomes isRuleAccessible()==true.
            filterString = filterString.replace("ruleAccessible=", "isRuleAccessible()==");
            filterString = filterString.replace("dateTimeType=", "isDateTimeType()==");
            filters = new Filters<>(filterString, FieldType.class);
        }
    }

    @Override
    public List<FieldType> apply(Collection<FieldType> values) {
        if (filters == null) {
            return (List<FieldType>) values;
        }
        else {
            return filters.apply(values);
        }
    }

}
