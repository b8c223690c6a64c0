package com.ralnoro.finserv.common.model.domain.filters;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default filter for {@link T} entities.
 *
 * @param <T> descriptor of the {@link T} entities that the filter can apply
 * to.
 *
 */
public class DefaultFilter<T> implements QueryFilter<T> {

    private Filters<T> filters;
    /**
     * Filled only by the two-argument constructor; the default constructor leaves both fields
     * null, so apply returns its input unchanged.
     */
    private final Map<String, String> mappings; // <JsonProperty name, property name>

    /**
     * Default constructor.
     *
     */
    public DefaultFilter() {
        mappings = null;
        filters = null;
    }

    /**
     * Creates a filter from a filter string passed in as a query parameter.
     *
     * @param filterString the filter given as a query parameter
     * @param cls the resource type
     */
    public DefaultFilter(String filterString, Class<T> cls) {
        mappings = new HashMap<>();

        // Populate the mappings map with JsonProperty name to property name
        final Field[] declaredFields = cls.getDeclaredFields();
        // Only fields declared directly on cls are mapped; if two fields share a JsonProperty
        // value, the one seen last wins.
        for (Field declaredField : declaredFields ) {
            final JsonProperty annotations = declaredField.getAnnotation(JsonProperty.class);
            if (annotations != null) {
                final String value = declaredField.getName();
                final String key = annotations.value();
                mappings.put(key, value);
            }
        }
        // Replace the JsonProperty name in the filter with the property name
        if (filterString != null && !filterString.trim().isEmpty()) {
            for (String mappingKey: mappings.keySet()) {
                // Plain text substitution: every occurrence of the JSON name in the string is
                // replaced, in the map's iteration order.
                filterString = filterString.replace(mappingKey, mappings.get(mappingKey));
            }
            filters = new Filters<>(filterString, cls);
        }
    }

    /**
     * Without a filter the input is returned as the same object cast to List, so callers must pass
     * a List in that case.
     */
    @Override
    public List<T> apply(Collection<T> t) {

        if (filters != null) {
            return filters.apply(t);
        }
        else {
            return (List<T>) t;
        }
    }

}
