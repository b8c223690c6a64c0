/*
 * Wraps one value so Jackson serializes it through MappingJacksonValueSerializer, which asks
 * getStringValue for JSON text. That method hands the value to a DataMapper with a field filter
 * built from the wrapper's ObjectMapper and include-field names, so each wrapper controls which
 * fields appear in its output. The view and filter provider are only stored and returned, through
 * fluent setters and plain getters. asList wraps every element of a collection with the same
 * mapper and field names.
 */
package com.ralnoro.finserv.rest.utils.support;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * A holder for an Object to serialize, along with additional serialization directives for use with
 * Jackson's {@link ObjectMapper}. 
 */
@JsonSerialize(using = MappingJacksonValueSerializer.class)
public class MappingJacksonValue<T> 
{
    private T value;
    @Nullable
    private Class<?> serializationView;
    @Nullable
    private FilterProvider filters;
    private final DataMapper mapper;
    @Autowired
    @Qualifier("jacksonObjectMapper")
    private final ObjectMapper objectMapper;
    /**
     * These field names are passed to the Jackson field filter. The same array reference is shared
     * by every wrapper that asList builds.
     */
    private final String[] includeFields;
    
    public MappingJacksonValue()
    {
        // No varargs are passed here, so value and ObjectMapper are null and includeFields is an
        // empty array.
        this(null, null);
    }
 
    public MappingJacksonValue(T value, ObjectMapper jackonMapper, String ... includeFields)
    {
        this.value = value;
        this.mapper = new DataMapper();
        this.objectMapper = jackonMapper;
        this.includeFields = includeFields;
    }
 
    public void setValue(T value)
    {
        this.value = value;
    }
 
    public Object getValue()
    {
        return this.value;
    }
    
    public String getStringValue() throws ValidatorException
    {
        // A ValidatorException from the mapper propagates to the serializer, which turns it into a
        // JsonGenerationException.
        return mapper.map(this.getValue(), String.class, null, new FieldFilter.JacksonFilter(getObjectMapper(), this.includeFields));
    }
    
    private ObjectMapper getObjectMapper()
    {
        return objectMapper;
    }
 
    public MappingJacksonValue<T> setSerializationView(@Nullable
    Class<?> serializationView)
    {
        this.serializationView = serializationView;
        return this;
    }
 
    @Nullable
    public Class<?> getSerializationView()
    {
        return this.serializationView;
    }
 
    public MappingJacksonValue<T> setFilters(@Nullable
    FilterProvider filters)
    {
        this.filters = filters;
        return this;
    }
 
    @Nullable
    public FilterProvider getFilters()
    {
        return this.filters;
    }
    
    public static <T> List<MappingJacksonValue<T>> asList(Collection<T> values, ObjectMapper jackonMapper, String[] includeFields)
    {
        List<MappingJacksonValue<T>> ret = new ArrayList<>();
        // A null collection yields an empty list rather than null.
        if (values != null)
        {
            for (T value : values)
            {
                ret.add(new MappingJacksonValue<>(value, jackonMapper, includeFields));
            }
        }
        return ret;
    }
}
