package com.ralnoro.finserv.rest.utils.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Wrapper POJO for a value serialized through
 * {@link MappingJacksonValueSerializer}, which maps it to a JSON string
 * restricted to the given include fields.
 * It can also carry a Jackson Serialization View and/or a custom Jackson
 * Filter Provider.
 */
@JsonSerialize(using = MappingJacksonValueSerializer.class)
public class MappingJacksonValue<T> {
   

	private T value;

	@Nullable
	private Class<?> serializationView;

	@Nullable
	private FilterProvider filters;
	
	
	private final DataMapper mapper;
	
	@Autowired
	@Qualifier("jacksonObjectMapper")
	private final ObjectMapper objectMapper;
	
	private final String[] includeFields;
	
	
	/**
	 * Create a new instance without a value or object mapper.
	 */
	public MappingJacksonValue() {
		// The empty varargs make includeFields an empty array, not null; value and object mapper
		// stay null until set.
		this(null, null);
	}

	/**
	 * Create a new instance with the given value to be serialized.
	 * 
	 * @param value
	 *            the Object to be serialized
	 */
	public MappingJacksonValue(T value,ObjectMapper jackonMapper,String... includeFields) {
		this.value = value;
		this.mapper = new DataMapper();
		this.objectMapper = jackonMapper;
		// The array is kept as given, not copied, so later changes by the caller show up in the
		// JSON output.
		this.includeFields = includeFields;
	}
	
	public void setValue(T value) {
		this.value = value;
	}
	
	
	/** 
	 * Return the object to serialize.
	 */
	public Object getValue() {
		return value;
	}
	
	public String getStringValue() throws ValidatorException {
		// Only includeFields restrict this output. A fresh DataMapper per instance does the
		// mapping to a String through the stored object mapper.
		return mapper.map(getValue(), String.class, null, new FieldFilter.JacksonFilter(getObjectMapper(), includeFields));
	}


	private ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	/**
	 * Set the Jackson serialization view for the
	 * {@link #getValue() value}.
	 * 
	 * @param serializationView
	 *            the view to use
	 */
	public MappingJacksonValue<T> setSerializationView(@Nullable Class<?> serializationView) {
		this.serializationView = serializationView;
		return this;
	}

	/**
	 * Provide access to the Jackson serialization view.
	 */
	@Nullable
	public Class<?> getSerializationView() {
		return this.serializationView;
	}

	/**
	 * Set the Jackson filter provider for the
	 * {@link #getValue() value}.
	 * 
	 * @param filters
	 *            the filter provider to use
	 */
	public MappingJacksonValue<T> setFilters(@Nullable FilterProvider filters) {
		this.filters = filters;
		return this;
	}

	/**
	 * Provide access to the Jackson filter provider.
	 */
	@Nullable
	public FilterProvider getFilters() {
		return this.filters;
	}

	/**
	 * Return an empty list if the input is null. Otherwise, return a list
	 * wrapping each of the given values.
	 */
	public	static <T> List<MappingJacksonValue<T>> asList(Collection<T> values,ObjectMapper jackonMapper,String[] includeFields) {
	    // Always returns a new list: a null collection gives an empty one, and null elements are
	    // still wrapped.
	    List<MappingJacksonValue<T>> ret = new ArrayList<>();
		if (values != null) {
			// Every wrapper shares the same mapper and includeFields array.
			for (T value: values)
				ret.add(new MappingJacksonValue<T>(value, jackonMapper, includeFields));
		}
		return ret;
    }
}
